/*
 * Shows one archive list in a bare ListView and routes its events through an ArchiveViewModel.
 * onCreate registers the observers that fill the rows. onStart attaches the model and requests the
 * owned products, plus one of the downloads, a folder by id or the tagged folder; onStop detaches
 * it. Once a folder arrives, its id is passed to getArchiveFolders on the tagged screen, or to
 * getArchiveFiles otherwise. rows matches the adapter's strings index for index, so click
 * positions map back to items.
 */
package uk.co.valroro.domain.archive

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.*
import android.widget.*
import uk.co.valroro.activity.BaseActionBarActivity
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.kernel.list.EndlessList
import uk.co.valroro.disciple.core.repository.archive.ArchiveRepository
import uk.co.valroro.disciple.core.repository.archive.model.*
import uk.co.valroro.disciple.core.service.subscription.BillingService
import uk.co.valroro.disciple.core.service.subscription.dto.OwnedProductsDto
import uk.co.valroro.helpers.MusicServiceManager

/** Lists the folder, deep link, downloads or tag (by default "archive") in its activity's intent. */
class ArchiveFolderFragment : Fragment() {
    /**
     * Lazy, so it is built on first use in onCreate, once activity is set; each fragment builds
     * its own model and repository.
     */
    private val viewModel by lazy { createViewModel(activity) }
    private val intent get() = activity.intent
    /**
     * A deep link's last path segment wins over the folderId extra; the extra may be of any type
     * and is turned into a string, so a Long 7 becomes "7".
     */
    private val folderId get() = intent.data?.lastPathSegment ?: intent.extras?.get("folderId")?.toString()
    private val archiveTag get() = intent.getStringExtra("tag") ?: "archive"
    private val adapter by lazy {
        // Holds only the display strings; the items behind them are kept in rows.
        object : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1) {
            // Once the last row of a More list shows, the next page is loaded.
            override fun getView(position: Int, view: View?, parent: ViewGroup) = super.getView(position, view, parent)
                .also { if (hasMore && position == count - 1) viewModel.nextPage(folder.id) }
        }
    }
    /**
     * Until a folder loads, the title and the next-page id come from the downloads placeholder.
     */
    private var folder = DOWNLOADS_FOLDER
    /**
     * True only while the last list received was More; the adapter reads it when it draws the last
     * row.
     */
    private var hasMore = false
    private var rows = listOf<ArchiveItem>()
    /**
     * Nothing is owned until the products live data answers, and clicks made before then use these
     * defaults.
     */
    private var ownedProducts = OwnedProductsDto()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(viewModel) {
            onItemsLoadedLiveData.observeForever {
                hasMore = it is EndlessList.More
                // The tagged screen leads with the downloads while there are any.
                show((if (folderId == null && hasOfflineItems()) listOf(DOWNLOADS_FOLDER) else listOf()) + it.items)
            }
            onFolderLoadedLiveData.observeForever {
                folder = it
                // Contents are requested only after the folder itself arrives, using its id rather
                // than the intent's.
                if (folderId == null) getArchiveFolders(it.id) else getArchiveFiles(it.id)
            }
            // Redraws the current rows so their labels reflect the download flags as they now
            // stand.
            onItemDownloadedLiveData.observeForever { show(rows) }
            onOwnedProductsLiveData.observeForever { ownedProducts = it }
            archiveListErrorLiveData.observeForever { toast("Could not load the list") }
            showArchiveErrorLiveData.observeForever { toast("Could not load folder $it") }
        }
    }

    /**
     * Built in code with no layout file, so the ListView is the content view's first child.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        ListView(activity).apply {
            adapter = this@ArchiveFolderFragment.adapter
            // Passes the folder, all rows and the ownership facts; a null product name is never
            // found among the owned names.
            setOnItemClickListener { _, _, position, _ ->
                val item = rows[position]
                viewModel.onArchiveItemClicked(
                    folder, item, rows, archiveTag, this@ArchiveFolderFragment, activity as BaseActionBarActivity,
                    ownedProducts, ownedProducts.isSubscribed, item.productName in ownedProducts.productNames
                )
            }
            // Folders ignore long presses; any other item is removed if downloaded, otherwise
            // downloaded. Returning true consumes the press, so no click follows.
            setOnItemLongClickListener { _, _, position, _ ->
                val item = rows[position]
                if (item.fileType != ArchiveItemType.FOLDER) {
                    if (item.isDownloaded) viewModel.removeItem(item) else viewModel.downloadArchiveItem(item)
                }
                true
            }
        }

    /**
     * Runs on every start, so coming back to the screen reloads both the list and the owned
     * products.
     */
    override fun onStart() {
        super.onStart()
        with(viewModel) {
            attach()
            getOwnedProducts()
            // The downloads flag is checked first, because openFolder also puts a folderId extra
            // on that intent.
            when {
                intent.getBooleanExtra("downloads", false) -> getDownloadedItems()
                folderId != null -> getArchiveFolder(folderId!!)
                else -> getTaggedArchiveFolder(archiveTag)
            }
        }
    }

    /**
     * Detaches before the superclass stop, pairing with attach in onStart.
     */
    override fun onStop() {
        viewModel.detach()
        super.onStop()
    }

    /**
     * An item named Song with product Gold reads "Song needs Gold"; a null product prints as null.
     */
    fun openItem(item: ArchiveItem) = toast("${item.name} needs ${item.productName}")

    /**
     * Replaces rows and the adapter contents together so positions stay aligned; the title always
     * comes from the current folder.
     */
    private fun show(items: List<ArchiveItem>) {
        activity.title = folder.name
        rows = items
        adapter.clear()
        // A downloaded label wins over a downloading one, for example "Clip (downloaded)".
        adapter.addAll(items.map { it.name + if (it.isDownloaded) " (downloaded)" else if (it.isBeingDownloaded) " (downloading)" else "" })
    }

    private fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    companion object {
        // One shared instance that serves both as the default folder and as the prepended row.
        val DOWNLOADS_FOLDER = ArchiveItem("-1", "Downloads", isDownloadArchiveFolder = true)

        // Reads the server base from the archive.url system property, and the !! throws if it is
        // unset; billing can be replaced, as the test does.
        fun createViewModel(context: Context, billing: BillingService = BillingService()) = ArchiveViewModel(
            ArchiveRepository(System.getProperty("archive.url")!!), ArchiveItemDownloader(context), billing,
            MusicServiceManager(), DeepLinkExecutor(context)
        )
    }
}
