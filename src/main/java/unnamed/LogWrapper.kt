package unnamed

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/** Whose side a logged problem is on: the user's (network, permissions, input) or the program's. */
enum class ErrorCategory { USER, APPLICATION }

typealias LogCategory = ErrorCategory

/**
 * A log4j logger whose messages are lambdas, evaluated only when their level is enabled.
 * The short forms `d`, `i`, `w`, `c` are debug, info, warn and error (critical).
 */
class LogWrapper(val logger: Logger) {

    fun log(level: Level, t: Throwable? = null, category: ErrorCategory? = null, msg: () -> Any? = { "" }) {
        if (!logger.isEnabled(level)) return
        val text = msg()?.toString() ?: ""
        logger.log(level, if (category == null) text else "[$category] $text", t)
    }

    fun debug(msg: () -> Any?) = log(Level.DEBUG, msg = msg)
    fun info(msg: () -> Any?) = log(Level.INFO, msg = msg)
    fun warn(msg: () -> Any?) = log(Level.WARN, msg = msg)
    fun warn(t: Throwable?, msg: () -> Any?) = log(Level.WARN, t, msg = msg)
    fun error(msg: () -> Any?) = log(Level.ERROR, msg = msg)
    fun error(t: Throwable?, category: ErrorCategory? = null, msg: () -> Any?) = log(Level.ERROR, t, category, msg)

    fun d(t: Throwable? = null, category: ErrorCategory? = null, msg: () -> Any? = { "" }) = log(Level.DEBUG, t, category, msg)
    fun i(t: Throwable? = null, category: ErrorCategory? = null, msg: () -> Any? = { "" }) = log(Level.INFO, t, category, msg)
    fun w(t: Throwable? = null, category: ErrorCategory? = null, msg: () -> Any? = { "" }) = log(Level.WARN, t, category, msg)
    fun c(t: Throwable? = null, category: ErrorCategory? = null, msg: () -> Any? = { "" }) = log(Level.ERROR, t, category, msg)
}

/** The logger name of a class: a Kotlin companion logs under its outer class. */
fun loggerNameOf(type: Class<*>): String = type.name.removeSuffix("\$Companion")

/** A logger for the class of this object (called inside a companion: the outer class). */
fun Any.lazyLogger(): LogWrapper = LogWrapper(LogManager.getLogger(loggerNameOf(javaClass)))
