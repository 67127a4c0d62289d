/*
 * Matches a url's exact host against a fixed set; a null url never matches.
 */
package uk.co.valroro.helpers

import android.net.Uri

class MusicServiceManager {
    private val hosts = setOf("open.spotify.com", "music.apple.com", "music.youtube.com", "soundcloud.com")

    fun isMusicLink(url: String?) = url != null && Uri.parse(url).host in hosts
}
