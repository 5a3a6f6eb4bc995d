package unnamed

import java.time.Instant
import kotlinx.serialization.SerialInfo

/** What a tool call came to: an answer ([Success]) or a refusal ([Failure]). */
sealed interface ToolOutcome {
    val text: String
}

/** Where a tool runs: on the JavaFX thread once the program is ready, or on the puppet's pool. */
enum class ToolThread { FX, BACKGROUND }

/** What the puppet's environment settings came to. */
sealed interface PuppetConfigResult

/** The puppet was not asked for. */
data object PuppetDisabled : PuppetConfigResult {
    override fun toString(): String = "Off"
}

/** What `DBSCHEMA_AI_PUPPET_BIND` came to. */
sealed interface BindTarget

typealias Tool2 = Tool

/** Reads when a process started; null when it is gone or the system does not tell. */
interface ProcessStartReader {
    fun processStartInstant(pid: Long): Instant?
}

/** A description of a tool's argument or result (a class or one of its properties), for the JSON schema. */
interface McpDescription : Annotation {
    val value: String
    fun annotationType(): Class<out Annotation>
}

/** Marks the argument and result classes of the puppet's tools. */
@SerialInfo
@Target(AnnotationTarget.CLASS)
annotation class McpClassAnnotationImpl

/** Marks the argument classes of tools kept for the program's own checks, not for agents. */
@SerialInfo
@Target(AnnotationTarget.CLASS)
annotation class InternalToolMarker

/** How running `ffmpeg -encoders` ended. */
internal sealed interface ProbeOutcome
