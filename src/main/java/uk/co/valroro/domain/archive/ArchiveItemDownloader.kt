/*
 * Downloads an item's file on the io scheduler into the app's files folder, and records finished
 * items in a serialized list file. Items still in progress are kept only in memory, in pending.
 * Starting a download sets the item's flag and emits the item. Success, failure and removal all go
 * through update, which resets the flags, rewrites the list and emits the item again on
 * itemStatusObservable.
 */
package uk.co.valroro.domain.archive

import android.content.Context
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.*
import java.net.URL
import uk.co.valroro.disciple.core.repository.archive.model.ArchiveItem
import uk.co.valroro.logging.AppLogger

/** Copies files into the app's files folder, listing the finished ones in a file beside them. */
class ArchiveItemDownloader(private val context: Context) {
    private val listFile = File(context.filesDir, "archive.list")
    private val pending = ArrayList<ArchiveItem>()
    val itemStatusObservable = PublishSubject.create<ArchiveItem>()

    fun downloadArchiveItem(item: ArchiveItem) {
        item.isBeingDownloaded = true
        pending += item
        itemStatusObservable.onNext(item)
        // Streams the url into archive-<id>, then update runs on the main thread.
        Completable.fromAction { URL(item.file!!.url).openStream().use { input -> localFile(context, item).outputStream().use { input.copyTo(it) } } }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ update(item, true) }, {
                AppLogger.error("Download of ${item.name} failed: $it")
                // A failure is recorded like a removal: the item leaves the saved list.
                update(item, false)
            })
    }

    fun removeItem(item: ArchiveItem) {
        // Removing an absent file is harmless, because delete then just returns false.
        localFile(context, item).delete()
        update(item, false)
    }

    // The finished ones are read each time, so that every screen sees the others' changes.
    fun loadDownloadedItems(onlyCompleted: Boolean) = (if (listFile.exists()) ObjectInputStream(listFile.inputStream())
        .use { it.readObject() as List<ArchiveItem> } else listOf()) + if (onlyCompleted) listOf() else pending

    /**
     * Replaces any saved entry that has the same id, so saved items [21, 30] become [30] when 21
     * fails, and repeat downloads never duplicate.
     */
    private fun update(item: ArchiveItem, downloaded: Boolean) {
        item.isBeingDownloaded = false
        item.isDownloaded = downloaded
        // ArchiveItem does not override equals, so only this exact object is removed.
        pending -= item
        val saved = loadDownloadedItems(true).filter { it.id != item.id } + if (downloaded) listOf(item) else listOf()
        // Wrapped in an ArrayList, which is serializable, and rewritten whole each time.
        ObjectOutputStream(listFile.outputStream()).use { it.writeObject(ArrayList(saved)) }
        itemStatusObservable.onNext(item)
    }

    companion object {
        /**
         * The path depends only on the id, so even a freshly built item with the same id finds the
         * same file.
         */
        fun localFile(context: Context, item: ArchiveItem) = File(context.filesDir, "archive-${item.id}")
    }
}
