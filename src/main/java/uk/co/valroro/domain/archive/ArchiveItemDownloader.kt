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
    val itemStatusObservable = PublishSubject.create<ArchiveItem>()

    private val items = if (listFile.exists()) ObjectInputStream(listFile.inputStream()).use { it.readObject() as ArrayList<ArchiveItem> } else ArrayList()

    fun downloadArchiveItem(item: ArchiveItem) {
        item.isBeingDownloaded = true
        items += item
        itemStatusObservable.onNext(item)
        Completable.fromAction { URL(item.file!!.url).openStream().use { input -> localFile(context, item).outputStream().use { input.copyTo(it) } } }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ update(item, true) }, {
                AppLogger.error("Download of ${item.name} failed: $it")
                update(item, false)
            })
    }

    fun removeItem(item: ArchiveItem) {
        localFile(context, item).delete()
        update(item, false)
    }

    fun loadDownloadedItems(onlyCompleted: Boolean) = items.filter { it.isDownloaded || !onlyCompleted }

    private fun update(item: ArchiveItem, downloaded: Boolean) {
        item.isBeingDownloaded = false
        item.isDownloaded = downloaded
        if (!downloaded) items.removeAll { it.id == item.id }
        ObjectOutputStream(listFile.outputStream()).use { it.writeObject(ArrayList(loadDownloadedItems(true))) }
        itemStatusObservable.onNext(item)
    }

    companion object {
        fun localFile(context: Context, item: ArchiveItem) = File(context.filesDir, "archive-${item.id}")
    }
}
