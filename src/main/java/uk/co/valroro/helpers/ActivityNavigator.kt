/*
 * Starts activities from one activity: archive folders by an explicit intent, everything else as
 * view intents built from a url, an optional mime type and extras.
 */
package uk.co.valroro.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbumTrack
import uk.co.valroro.disciple.core.service.subscription.dto.OwnedProductsDto
import uk.co.valroro.domain.archive.ArchiveFolderActivity
import uk.co.valroro.domain.video.MediaItem

class ActivityNavigator(private val activity: Activity) {

    /**
     * Tag, id and downloads flag become extras that ArchiveFolderFragment reads back; the id is
     * stored as a Long.
     */
    fun openFolder(tag: String?, id: Long, isDownloadFolder: Boolean = false) =
        start(Intent(activity, ArchiveFolderActivity::class.java).putExtra("tag", tag).putExtra("folderId", id).putExtra("downloads", isDownloadFolder))

    fun openUrl(url: String?) = start(view(url))

    fun openLink(url: String, notNative: Boolean, inApp: Boolean, shareable: Boolean, native: Boolean, showUrl: Boolean, title: String) =
        start(view(url).putExtra("title", title).putExtra("notNative", notNative).putExtra("inApp", inApp)
            .putExtra("shareable", shareable).putExtra("native", native).putExtra("showUrl", showUrl))

    /**
     * Opens the entry at index as audio, so index 2 opens tracks[2].
     */
    fun playTrack(track: MusicAlbumTrack, shuffle: Boolean) = start(view(track.tracks[track.index].url, "audio/*"))

    /**
     * Only the product names travel with the intent, as a string array; index must be within
     * items.
     */
    fun showMediaItems(items: List<MediaItem>, ownedProducts: OwnedProductsDto, index: Int) =
        start(view(items[index].url, items[index].type).putExtra("ownedProducts", ownedProducts.productNames.toTypedArray()))

    /**
     * Opens the display url, carrying the id and name as extras.
     */
    fun openArticle(id: String, showTitle: Boolean, name: String, displayUrl: String?) =
        start(view(displayUrl).putExtra("id", id).putExtra("name", name))

    /**
     * Data and type are set in one call, because setting either one alone clears the other.
     */
    private fun view(url: String?, type: String? = null) = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type)

    private fun start(intent: Intent) = activity.startActivity(intent)
}
