/*
 * Permission request codes, each carrying the integer passed to the system.
 */
package uk.co.valroro.ui.permissions

enum class PermissionRequestCode(val code: Int) { ACCESS_PDF_REQUEST(1) }
