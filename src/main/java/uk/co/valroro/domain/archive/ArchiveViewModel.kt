/*
 * Presents archive folders and media to the UI. attach subscribes to the repository's item and
 * error streams and to the downloader's status stream, and pushes each emission into a LiveData
 * field; detach drops those subscriptions. Item pages from the repository are merged with the
 * local download state before they are published. Click handling sends an item to a folder, link,
 * media viewer, article or permission request, chosen by its download-folder flag, product name,
 * access rights and file type.
 */
package uk.co.valroro.domain.archive

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.os.Build
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.subscriptions.CompositeSubscription
import uk.co.valroro.disciple.core.deeplink.DeepLinkExecutor
import uk.co.valroro.disciple.core.kernel.list.EndlessList
import uk.co.valroro.disciple.core.repository.archive.ArchiveRepository
import uk.co.valroro.disciple.core.repository.archive.model.ArchiveItem
import uk.co.valroro.disciple.core.repository.archive.model.ArchiveItemType
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbumTrack
import uk.co.valroro.disciple.core.service.subscription.BillingService
import uk.co.valroro.disciple.core.service.subscription.dto.OwnedProductsDto
import uk.co.valroro.domain.video.MediaItem
import uk.co.valroro.helpers.MusicServiceManager
import uk.co.valroro.activity.BaseActionBarActivity
import uk.co.valroro.helpers.PermissionRequester
import uk.co.valroro.helpers.ActivityNavigator
import uk.co.valroro.logging.AppLogger
import uk.co.valroro.ui.permissions.PermissionRequestCode

class ArchiveViewModel(
    private val archiveRepository: ArchiveRepository,
    private val archiveItemDownloader: ArchiveItemDownloader,
    private val ownedProductsService: BillingService,
    private val musicServiceManager: MusicServiceManager,
    private val deepLinkExecutor: DeepLinkExecutor
) : ViewModel() {

    /**
     * Holds the subscriptions made in attach; detach clears it and replaces it with a new
     * instance.
     */
    var bag = CompositeDisposable()
    private var oldBag = CompositeSubscription()

    var onOwnedProductsLiveData = MutableLiveData<OwnedProductsDto>()
    var onItemsLoadedLiveData = MutableLiveData<EndlessList<ArchiveItem>>()
    /**
     * Carries only the fact that an error happened; its value is always set to null.
     */
    var archiveListErrorLiveData = MutableLiveData<Void>()
    var onItemDownloadedLiveData = MutableLiveData<ArchiveItem>()
    var onFolderLoadedLiveData = MutableLiveData<ArchiveItem>()
    var showArchiveErrorLiveData = MutableLiveData<String>()

    /**
     * Call once per detach: a second attach without detach adds duplicate subscriptions, so each
     * emission is posted twice.
     */
    fun attach() {
        // Each page passes through updateOfflineItems before observers see it, so download flags
        // reflect local storage.
        bag.add(
            archiveRepository.getItemsObservable().map { resultList ->
                updateOfflineItems(resultList)
            }.subscribe { archiveItems ->
                onItemsLoadedLiveData.value = archiveItems
            }
        )

        bag.add(
            archiveRepository.getErrorObservable().subscribe {
                // Void has no instance, so null is set and observers react to the update itself.
                archiveListErrorLiveData.value = null
            }
        )

        bag.add(
            archiveItemDownloader.itemStatusObservable.subscribe {
                onItemDownloadedLiveData.value = it
            }
        )

    }

    fun detach() {
        // Disposes every subscription made in attach so no further emissions reach the LiveData
        // fields.
        bag.clear()
        bag = CompositeDisposable()

        oldBag.clear()
    }

    fun removeItem(archiveItem: ArchiveItem) {
        archiveItemDownloader.removeItem(archiveItem)
    }

    /**
     * This method and nextPage and getArchiveFolders discard the repository's return; list results
     * reach onItemsLoadedLiveData only through the stream subscribed in attach.
     */
    fun getArchiveFiles(folderId: String) {
        archiveRepository.getArchiveFiles(folderId, null)
    }

    fun getDownloadedItems() {
        val items = archiveItemDownloader.loadDownloadedItems(true)
        // Wrapping in EndlessList.Loaded gives observers the same type as paged repository
        // results.
        onItemsLoadedLiveData.value = EndlessList.Loaded(items)
    }

    fun getOwnedProducts() {
        // The fetch runs in a GlobalScope coroutine, and the result is moved to the main
        // dispatcher because LiveData.value may only be set on the main thread.
        GlobalScope.launch {
            val result = ownedProductsService.fetchOwnedProducts()
            withContext(Dispatchers.Main) {
                // On failure the error is logged and nothing is posted; on success the owned
                // products are published.
                result.fold(
                    { BasicErrorLogger(it) },
                    { onOwnedProductsLiveData.value = it }
                )
            }
        }
    }

    fun hasOfflineItems(): Boolean {
        // Reads the downloader's store again on every call rather than caching.
        return archiveItemDownloader.loadDownloadedItems(true).isNotEmpty()
    }

    @SuppressLint("CheckResult")
    fun getTaggedArchiveFolder(archiveTag: String) {
        archiveRepository.getTaggedArchiveFolder(archiveTag)
            .subscribe { result ->
                result.either(
                    {
                        // Posts the tag that failed so the UI can report which folder could not be
                        // loaded.
                        showArchiveErrorLiveData.value = archiveTag
                    },
                    { folder ->
                        onFolderLoadedLiveData.value = folder
                    }
                )
            }
    }

    // Copies the download state of locally stored items onto the loaded ones.
    private fun updateOfflineItems(items: EndlessList<ArchiveItem>): EndlessList<ArchiveItem> {
        // Passes false here, whereas getDownloadedItems and hasOfflineItems pass true.
        val offlineItems: List<ArchiveItem> = archiveItemDownloader.loadDownloadedItems(false)
        // Keyed by id; if two stored items share an id, toMap keeps the later one.
        val offlineItemsHashMap = offlineItems.map { it.id to it }.toMap()
        items.items.forEach {
            // Loaded items with no stored counterpart keep whatever flags they already had.
            if (offlineItemsHashMap.containsKey(it.id)) {
                val offlineItem = offlineItemsHashMap[it.id]
                it.isDownloaded = offlineItem!!.isDownloaded
                it.isBeingDownloaded = offlineItem.isBeingDownloaded
            }
        }
        // The same list instance is returned, with its items changed in place.
        return items
    }

    fun nextPage(folderId: String) {
        archiveRepository.getNextPage(folderId)
    }

    fun getArchiveFolders(folderId: String) {
        archiveRepository.getArchiveFolders(folderId)
    }

    @SuppressLint("CheckResult")
    fun getArchiveFolder(folderId: String) {
        archiveRepository.getArchiveFolder(folderId)
            .subscribe { result ->
                result.either(
                    {
                        // Posts the folder id that failed, mirroring getTaggedArchiveFolder.
                        showArchiveErrorLiveData.value = folderId
                    },
                    { folder ->
                        onFolderLoadedLiveData.value = folder
                    }
                )
            }
    }

    fun downloadArchiveItem(archiveItem: ArchiveItem) = archiveItemDownloader.downloadArchiveItem(archiveItem)

    /**
     * Requires archiveItem.meta to be non-null; the !! throws NullPointerException otherwise.
     */
    private fun showFolder(activity: BaseActionBarActivity, archiveItem: ArchiveItem, archiveTag: String?) {
        archiveItem.meta!!.let { meta ->
            when {
                meta.androidLinkUrl != null -> {
                    when {
                        // A link such as "/path" is treated as an in-app route and handed to the
                        // deep link executor.
                        meta.androidLinkUrl!!.startsWith("/") -> {
                            activity.launchDeepLink(deepLinkExecutor.create(meta.androidLinkUrl!!, false))
                        }
                        musicServiceManager.isMusicLink(meta.androidLinkUrl) -> {
                            AppLogger.info("Opening uri")
                        }
                        // When linksAppearNative is true, the two negated arguments passed to
                        // openLink are false.
                        meta.linksAppearNative -> {
                            ActivityNavigator(activity).openLink(
                                meta.androidLinkUrl!!,
                                !meta.linksAppearNative,
                                false,
                                meta.linksShareable,
                                meta.linksAppearNative,
                                !meta.linksAppearNative,
                                ""
                            )
                        }
                        else -> {
                            ActivityNavigator(activity).openUrl(meta.androidLinkUrl)
                        }
                    }
                }
                else -> ActivityNavigator(activity).openFolder(archiveTag, archiveItem.id.toLong())
            }
        }
    }

    fun onArchiveItemClicked(
        folder: ArchiveItem,
        archiveItem: ArchiveItem,
        archiveItems: List<ArchiveItem>,
        archiveTag: String?,
        fragment: ArchiveFolderFragment,
        activity: BaseActionBarActivity,
        ownedProducts: OwnedProductsDto,
        isSubscribed: Boolean,
        canUse: Boolean
    ) {

        // Branches are checked in order: the downloads folder first, then items with a product
        // name, then everything else after an access check.
        when {
            // The downloads folder opens with an empty tag, id -1 and true.
            archiveItem.isDownloadArchiveFolder -> ActivityNavigator(activity).openFolder("", -1, true)
            // Items tied to a product skip activity.checkAccess; when canUse is false, the
            // fragment opens the item itself.
            !TextUtils.isEmpty(archiveItem.productName) -> {
                when {
                    !canUse -> {
                        fragment.openItem(archiveItem)
                    }
                    archiveItem.fileType == ArchiveItemType.FOLDER -> {
                        showFolder(activity, archiveItem, archiveTag)
                    }
                    else -> {
                        showMedia(folder, archiveItem, ownedProducts, archiveItems, activity)
                    }
                }
            }
            else -> {
                // When access is refused, the click does nothing further.
                if (!activity.checkAccess(archiveItem.premiumOnly)) return
                when {
                    archiveItem.fileType == ArchiveItemType.FOLDER -> {
                        when {
                            // Example: a premium folder opens for a subscriber but shows the
                            // upgrade prompt otherwise; a non-premium folder opens either way.
                            isSubscribed -> {
                                showFolder(activity, archiveItem, archiveTag)
                            }
                            archiveItem.premiumOnly -> activity.showUpgradePrompt()
                            else -> {
                                showFolder(activity, archiveItem, archiveTag)
                            }
                        }
                    }
                    else -> showMedia(folder, archiveItem, ownedProducts, archiveItems, activity)
                }
            }
        }
    }

    private fun showMedia(
        folder: ArchiveItem,
        archiveItem: ArchiveItem,
        ownedProducts: OwnedProductsDto,
        archiveItems: List<ArchiveItem>,
        activity: BaseActionBarActivity
    ) {
        // Yields -1 when the item is not in the list; only the video and image branch uses it.
        val index = archiveItems.indexOf(archiveItem)
        when (archiveItem.fileType) {
            ArchiveItemType.DOCUMENT -> {
                // Documents only trigger the storage permission request here.
                requestPdfAccess(activity)
            }
            ArchiveItemType.AUDIO -> {
                val album = folder.toMusicAlbum()
                val musicAlbum = archiveItem.toMusicAlbum()
                // The folder becomes the album, and the clicked item is converted on its own and
                // placed as the single entry at index 0.
                val track = MusicAlbumTrack(album, listOf(musicAlbum), 0)
                ActivityNavigator(activity).playTrack(track, false)
            }
            ArchiveItemType.VIDEO,
            ArchiveItemType.IMAGE -> {
                // The whole list is mapped in order, so index still points at the clicked item in
                // mediaItems; a missing item opens nothing.
                if (index >= 0) {
                    val mediaItems = archiveItems.map {
                        MediaItem.fromArchiveItem(it, activity)
                    }

                    ActivityNavigator(activity).showMediaItems(mediaItems, ownedProducts, index)
                }
            }
            ArchiveItemType.ARTICLE -> {
                // Articles require a non-null file; the !! throws otherwise.
                ActivityNavigator(activity).openArticle(
                    archiveItem.file!!.id,
                    true,
                    archiveItem.name,
                    archiveItem.file?.displayUrl
                )
            }
            else -> {}
        }
    }

    fun requestPdfAccess(activity: BaseActionBarActivity) {
        val permissions = arrayListOf<String>().apply {
            add(WRITE_EXTERNAL_STORAGE)
            add(READ_EXTERNAL_STORAGE)
            // ACCESS_MEDIA_LOCATION exists only from API 29 (Q), so it is requested only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(ACCESS_MEDIA_LOCATION)
            }
        }
        PermissionRequester().request(
            activity,
            permissions,
            PermissionRequestCode.ACCESS_PDF_REQUEST
        )
    }
}
