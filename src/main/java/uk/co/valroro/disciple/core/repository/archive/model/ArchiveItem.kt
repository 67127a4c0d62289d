/*
 * Serializable archive entry parsed from the server, with optional link metadata and file
 * location; the download flags are mutable and are changed in place.
 */
package uk.co.valroro.disciple.core.repository.archive.model

import java.io.Serializable
import uk.co.valroro.disciple.core.repository.music.model.entity.MusicAlbum

class ArchiveItem(
    val id: String,
    val name: String = "",
    val fileType: ArchiveItemType = ArchiveItemType.FOLDER,
    val premiumOnly: Boolean = false,
    val productName: String? = null,
    val meta: Meta? = null,
    val file: File? = null,
    val isDownloadArchiveFolder: Boolean = false,
    var isDownloaded: Boolean = false,
    var isBeingDownloaded: Boolean = false
) : Serializable {
    class Meta(val androidLinkUrl: String?, val linksAppearNative: Boolean, val linksShareable: Boolean) : Serializable
    class File(val id: String, val url: String, val displayUrl: String?) : Serializable

    /**
     * The album's url is the file's url, or null when there is no file.
     */
    fun toMusicAlbum() = MusicAlbum(id, name, file?.url)
}
