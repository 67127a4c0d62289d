/*
 * Robolectric tests that drive ArchiveFolderActivity against the server named by archive.url. The
 * first test walks through the tagged list, premium gating, opening each item type, download and
 * removal, and load errors. The second builds view models directly with billing answers
 * overridden, then checks their live data and where item clicks lead.
 */
package uk.co.valroro.domain.archive

import android.accounts.*
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import uk.co.valroro.disciple.core.kernel.model.value.*
import uk.co.valroro.disciple.core.repository.archive.model.ArchiveItem
import uk.co.valroro.disciple.core.service.subscription.BillingService
import uk.co.valroro.disciple.core.service.subscription.dto.OwnedProductsDto

@RunWith(RobolectricTestRunner::class)
class ArchiveFolderActivityTest {
    /**
     * Fetches finish on io threads and post back to the main looper. Each attempt runs queued
     * main-looper work and then checks the condition, for up to 500 attempts 10 ms apart, about
     * five seconds, before failing.
     */
    private fun await(condition: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(10) }
        fail()
    }

    /**
     * setup drives the activity through create, start and resume, so loading has already begun; a
     * null intent gives the tagged screen.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(ArchiveFolderActivity::class.java, intent).setup().get()

    private fun list(activity: ArchiveFolderActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView

    /**
     * Adapter items are the display strings, so rows compare as text.
     */
    private fun rows(activity: ArchiveFolderActivity) = list(activity).run { List(count) { getItemAtPosition(it) } }

    /**
     * Returns the intent the click started, or null when it started nothing.
     */
    private fun tap(activity: ArchiveFolderActivity, row: Int) = shadowOf(activity).run { list(activity).performItemClick(null, row, 0); nextStartedActivity }

    /**
     * Always long-presses the first row.
     */
    private fun longPress(activity: ArchiveFolderActivity) = list(activity).run { onItemLongClickListener.onItemLongClick(this, null, 0, 0) }

    @Test
    fun listsOpensAndDownloadsTheArchive() {
        val archive = start()
        await { rows(archive) == listOf("Free", "Premium") }
        // Without an account, the premium folder opens nothing.
        assertNull(tap(archive, 1))
        AccountManager.get(archive).addAccountExplicitly(Account("user", "uk.co.valroro"), null, null)
        assertNull(tap(archive, 1))
        // With an account it still opens nothing, but an upgrade dialog shows.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        val folder = start(tap(archive, 0))
        await { rows(folder) == listOf("Clip", "Photo", "Song", "Score", "Story") }
        assertEquals("image/*", tap(folder, 1).type)
        assertEquals("audio/*", tap(folder, 2).type)
        tap(folder, 3)
        // Tapping Score ends in a permission request with code 1.
        assertEquals(1, shadowOf(folder).lastRequestedPermission.requestCode)
        assertTrue(tap(folder, 4).dataString!!.endsWith("story.html"))
        longPress(folder)
        // The label changes only after the io copy completes.
        await { "Clip (downloaded)" in rows(folder) }
        // A fresh item with id 21 finds the same copy, because the path uses only the id.
        val copy = ArchiveItemDownloader.localFile(folder, ArchiveItem("21"))
        assertEquals("clip\n", copy.readText())

        val again = start(tap(archive, 0))
        await { "Clip (downloaded)" in rows(again) }
        val tagged = start()
        // Once something is downloaded, the tagged screen lists Downloads, and that row opens a
        // list of just Clip.
        await { "Downloads" in rows(tagged) }
        val downloads = start(tap(tagged, 0))
        assertEquals(listOf("Clip (downloaded)"), rows(downloads))
        longPress(downloads)
        // Checked without waiting, so the removal must already have been applied.
        assertEquals(listOf("Clip"), rows(downloads))
        assertFalse(copy.exists())

        // A missing folder id and an unknown tag must each end in the error toast naming that
        // value.
        for ((extra, value) in mapOf("folderId" to "9", "tag" to "none")) {
            start(Intent().putExtra(extra, value))
            await { ShadowToast.getTextOfLatestToast() == "Could not load folder $value" }
        }
    }

    @Test
    fun productsFailuresAndLinksReachTheirLiveDataOrIntent() {
        val activity = start()
        // Each model has its own billing answer and is already attached and asked for products.
        fun viewModel(answer: Either<BasicError, OwnedProductsDto>) = ArchiveFolderFragment.createViewModel(activity, object : BillingService() {
            override suspend fun fetchOwnedProducts() = answer
        }).apply { attach(); getOwnedProducts() }
        val paid = viewModel(Either.Right(OwnedProductsDto(listOf("Gold"), true)))
        val failed = viewModel(Either.Left(BasicError("billing is down")))
        var listErrors = 0
        failed.archiveListErrorLiveData.observeForever { listErrors++ }
        failed.getArchiveFiles("9")
        await { listErrors == 1 && paid.onOwnedProductsLiveData.value?.isSubscribed == true }
        await { ShadowLog.getLogs().any { it.msg == "billing is down" } }
        // A billing Left is logged and leaves the owned products unset.
        assertNull(failed.onOwnedProductsLiveData.value)
        failed.detach()
        failed.getArchiveFolders("1")
        // After detach, a list request must leave items unset; the sleep gives any late emission
        // time to arrive first.
        Thread.sleep(300)
        await { failed.onItemsLoadedLiveData.value == null }

        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as ArchiveFolderFragment
        fun click(item: ArchiveItem) = shadowOf(activity).run {
            // Clicks go straight to the paid model, with nothing owned and no subscription.
            paid.onArchiveItemClicked(item, item, listOf(), "archive", fragment, activity, OwnedProductsDto(), false, false)
            nextStartedActivity
        }
        fun link(url: String?, native: Boolean = false) = click(ArchiveItem("7", meta = ArchiveItem.Meta(url, native, false)))
        // A product-gated item starts nothing and shows the fragment's toast instead.
        assertNull(click(ArchiveItem("5", "Song", productName = "Gold")))
        assertEquals("Song needs Gold", ShadowToast.getTextOfLatestToast())
        // A relative link becomes an in-app deep link that keeps its path.
        assertEquals("/folders/6", link("/folders/6").data!!.path)
        // A music-host link starts nothing.
        assertNull(link("https://open.spotify.com/album/7"))
        assertTrue(link("https://a.uk", true).getBooleanExtra("native", false))
        // The native extra appears only for links marked native.
        assertFalse(link("https://a.uk").hasExtra("native"))
        // A null link url falls back to opening the item as folder 7, with its id stored as a
        // Long.
        assertEquals(7L, link(null).getLongExtra("folderId", 0))
    }
}
