package unnamed

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Epoch milliseconds as local date-times, and whole days between two of them. */
object DayCalc {
    fun toLocalDateTime(millis: Long): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())

    fun toDateTime(millis: Long): LocalDateTime = toLocalDateTime(millis)
    fun normalize(millis: Long): LocalDateTime = toLocalDateTime(millis)

    /** The start of the day of [millis]. */
    fun toDate(millis: Long): LocalDateTime = toLocalDateTime(millis).truncatedTo(ChronoUnit.DAYS)
    fun dayOf(millis: Long): LocalDateTime = toDate(millis)

    /** Whole days from [from] to [to], negative when [to] is earlier. */
    fun daysBetween(from: LocalDateTime, to: LocalDateTime): Long = ChronoUnit.DAYS.between(from, to)
    fun days(from: LocalDateTime, to: LocalDateTime): Long = daysBetween(from, to)
}

fun Long.toLocalDateTime(): LocalDateTime = DayCalc.toLocalDateTime(this)
fun Long.normalize(): LocalDateTime = DayCalc.normalize(this)
fun LocalDateTime.normalize(): LocalDateTime = truncatedTo(ChronoUnit.MILLIS)
infix fun LocalDateTime.daysUntil(other: LocalDateTime): Long = DayCalc.daysBetween(this, other)
