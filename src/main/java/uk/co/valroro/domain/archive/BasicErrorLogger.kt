/*
 * Logs a BasicError's message through AppLogger and prints its exception's stack trace when one is
 * present.
 */
package uk.co.valroro.domain.archive

import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.logging.AppLogger

object BasicErrorLogger : (BasicError) -> Unit? {

    override fun invoke(error: BasicError): Unit? {
        AppLogger.error(error.errorMessage)
        return error.exception?.let {
            it.printStackTrace()
        }
    }
}
