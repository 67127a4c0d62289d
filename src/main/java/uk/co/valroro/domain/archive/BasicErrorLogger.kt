package uk.co.valroro.domain.archive

import uk.co.valroro.disciple.core.kernel.model.value.BasicError
import uk.co.valroro.logging.AppLogger

/**
 * Logs the error message and prints the exception's stack trace if there is one. Returns null when
 * there is no exception.
 */
object BasicErrorLogger : (BasicError) -> Unit? {

    override fun invoke(res: BasicError): Unit? {
        AppLogger.error(res.errorMessage)
        return res.exception?.let {
            it.printStackTrace()
        }
    }
}
