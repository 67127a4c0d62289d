/*
 * Kinds of archive entry; lowercased, the name forms a media type prefix.
 */
package uk.co.valroro.disciple.core.repository.archive.model

enum class ArchiveItemType { FOLDER, DOCUMENT, AUDIO, VIDEO, IMAGE, ARTICLE }
