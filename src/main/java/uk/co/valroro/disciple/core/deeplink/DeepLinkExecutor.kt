/*
 * Builds a view intent for an in-app path under the app's own package, optionally in a new task.
 */
package uk.co.valroro.disciple.core.deeplink

import android.content.*
import android.net.Uri

class DeepLinkExecutor(private val context: Context) {
    fun create(path: String, newTask: Boolean) = Intent(Intent.ACTION_VIEW, Uri.parse("uk.co.valroro://${context.packageName}$path"))
        .setPackage(context.packageName).addFlags(if (newTask) Intent.FLAG_ACTIVITY_NEW_TASK else 0)
}
