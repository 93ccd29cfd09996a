package zendesk.logger

import java.util.logging.Level

/**
 * Stands in for the maker's logging library, which is not served: a small replacement that
 * hands each line on to java.util.logging under its tag.
 */
object Logger {
    fun d(tag: String, message: String) = java.util.logging.Logger.getLogger(tag).fine(message)

    fun w(tag: String, message: String) = java.util.logging.Logger.getLogger(tag).warning(message)

    fun e(tag: String, message: String, throwable: Throwable? = null) =
        java.util.logging.Logger.getLogger(tag).log(Level.SEVERE, message, throwable)
}
