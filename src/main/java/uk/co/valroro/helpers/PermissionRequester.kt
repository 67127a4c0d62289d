/*
 * Asks the system for permissions, tagging the request with the enum's numeric code for the result
 * callback.
 */
package uk.co.valroro.helpers

import android.app.Activity
import uk.co.valroro.ui.permissions.PermissionRequestCode

class PermissionRequester {
    fun request(activity: Activity, permissions: List<String>, code: PermissionRequestCode) =
        activity.requestPermissions(permissions.toTypedArray(), code.code)
}
