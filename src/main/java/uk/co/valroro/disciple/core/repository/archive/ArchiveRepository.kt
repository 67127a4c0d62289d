/*
 * Fetches the archive server's JSON for folders, file pages and tags, and parses it into
 * ArchiveItem values. List requests push their result into the shared items subject, or push Unit
 * into the error subject. A PublishSubject replays nothing, so only subscribers present when a
 * response arrives receive it. Single-folder requests instead return an Observable of Either. File
 * pages accumulate in loaded, and nextPage keeps the page name the server sent last.
 * getArchiveFiles with a null page starts over, while getNextPage appends.
 */
package uk.co.valroro.disciple.core.repository.archive

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.net.URL
import org.json.JSONObject
import uk.co.valroro.disciple.core.kernel.list.EndlessList
import uk.co.valroro.disciple.core.kernel.model.value.*
import uk.co.valroro.disciple.core.repository.archive.model.*

/** Reads the archive server's JSON documents off the main thread, and emits on it. */
class ArchiveRepository(private val baseUrl: String) {
    private val itemsSubject = PublishSubject.create<EndlessList<ArchiveItem>>()
    private val errorSubject = PublishSubject.create<Unit>()
    // Every file page received since the last first-page request, in order; each emission sends a
    // copy, so later pages never change a list already delivered.
    private val loaded = mutableListOf<ArchiveItem>()
    private var nextPage: String? = null

    fun getItemsObservable() = itemsSubject

    fun getErrorObservable() = errorSubject

    fun getArchiveFiles(folderId: String, page: String?) = list("folders/$folderId/${page ?: "files"}.json") { json ->
        if (page == null) loaded.clear()
        loaded += items(json)
        // A missing or empty next field ends paging, and the result is then Loaded rather than
        // More.
        nextPage = json.optString("next").ifEmpty { null }
        if (nextPage == null) EndlessList.Loaded(loaded.toList()) else EndlessList.More(loaded.toList())
    }

    fun getNextPage(folderId: String) {
        // Taken at once, so that a second call before the page arrives loads nothing.
        getArchiveFiles(folderId, nextPage ?: return)
        // Runs before the response arrives on the main thread, so the arriving page's own next
        // field sets it again.
        nextPage = null
    }

    fun getArchiveFolders(folderId: String) = list("folders/$folderId/folders.json") { EndlessList.Loaded(items(it)) }

    fun getArchiveFolder(folderId: String) = folder("folders/$folderId.json")

    fun getTaggedArchiveFolder(archiveTag: String) = folder("tags/$archiveTag.json")

    private fun list(path: String, toList: (JSONObject) -> EndlessList<ArchiveItem>) {
        // Failures never reach the caller; they only emit Unit on the error subject.
        fetch(path).subscribe({ itemsSubject.onNext(toList(it)) }, { errorSubject.onNext(Unit) })
    }

    // Any failure, in reading or in parsing, becomes a Left naming the path, so the returned
    // Observable does not error.
    private fun folder(path: String) = fetch(path).map<Either<BasicError, ArchiveItem>> { Either.Right(item(it)) }
        .onErrorReturn { Either.Left(BasicError("Could not load $path", it)) }

    // The read is cold: each subscription fetches the whole document on the io scheduler and
    // delivers it on the main thread.
    private fun fetch(path: String) = Observable.fromCallable { JSONObject(resolve(path).readText()) }
        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    private fun resolve(path: String) = URL(URL(baseUrl), path)

    private fun items(json: JSONObject) = json.getJSONArray("items").let { List(it.length()) { i -> item(it.getJSONObject(i)) } }

    // type defaults to FOLDER, and an unknown type name makes valueOf throw. Empty product, link
    // and display values become null, and file urls are resolved against baseUrl.
    private fun item(json: JSONObject): ArchiveItem = json.run {
        val meta = optJSONObject("meta")
        val file = optJSONObject("file")
        ArchiveItem(
            optString("id"), optString("name"), ArchiveItemType.valueOf(optString("type", "FOLDER")), optBoolean("premiumOnly"),
            optString("productName").ifEmpty { null },
            meta?.run { ArchiveItem.Meta(optString("androidLinkUrl").ifEmpty { null }, optBoolean("linksAppearNative"), optBoolean("linksShareable")) },
            file?.run { ArchiveItem.File(optString("id"), "${resolve(optString("url"))}", optString("displayUrl").ifEmpty { null }?.let { "${resolve(it)}" }) }
        )
    }
}
