/*
 * An album reference, and a position within a list of albums.
 */
package uk.co.valroro.disciple.core.repository.music.model.entity

class MusicAlbum(val id: String, val name: String, val url: String?)

class MusicAlbumTrack(val album: MusicAlbum, val tracks: List<MusicAlbum>, val index: Int)
