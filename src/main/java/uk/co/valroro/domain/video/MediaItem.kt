/*
 * Describes an archive item for playback: a file URI of its local copy once downloaded, otherwise
 * its remote URL, with a wildcard MIME type.
 */
package uk.co.valroro.domain.video

import android.content.Context
import android.net.Uri
import uk.co.valroro.disciple.core.repository.archive.model.ArchiveItem
import uk.co.valroro.domain.archive.ArchiveItemDownloader

class MediaItem(val url: String?, val type: String, val name: String) {
    companion object {
        fun fromArchiveItem(item: ArchiveItem, context: Context) = MediaItem(
            if (item.isDownloaded) "${Uri.fromFile(ArchiveItemDownloader.localFile(context, item))}" else item.file?.url,
            item.fileType.name.lowercase() + "/*",
            item.name
        )
    }
}
