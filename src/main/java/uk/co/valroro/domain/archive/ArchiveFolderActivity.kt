/*
 * Hosts an ArchiveFolderFragment in the content view, adding it only on first creation because
 * after recreation the fragment is restored.
 */
package uk.co.valroro.domain.archive

import android.os.Bundle
import uk.co.valroro.activity.BaseActionBarActivity

class ArchiveFolderActivity : BaseActionBarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) fragmentManager.beginTransaction().add(android.R.id.content, ArchiveFolderFragment()).commit()
    }
}
