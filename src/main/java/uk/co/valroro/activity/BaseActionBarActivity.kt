/*
 * Base activity that gives its subclasses deep-link launching, a premium access check and an
 * upgrade dialog.
 */
package uk.co.valroro.activity

import android.accounts.AccountManager
import android.app.*
import android.content.Intent
import android.widget.Toast

open class BaseActionBarActivity : Activity() {
    fun launchDeepLink(intent: Intent) = startActivity(intent)

    /**
     * Passes when the content is not premium-only or when any account of this type exists; when it
     * fails, a toast is also shown.
     */
    fun checkAccess(premiumOnly: Boolean) = (!premiumOnly || AccountManager.get(this).getAccountsByType("uk.co.valroro").isNotEmpty())
        .also { if (!it) Toast.makeText(this, "Sign in to open premium content", Toast.LENGTH_SHORT).show() }

    fun showUpgradePrompt() = AlertDialog.Builder(this).setMessage("Premium folders need a subscription").show()
}
