package unnamed

import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Reads the settings that turn the puppet on.
 *
 * Every unusable value comes back as [InvalidSettings] with a message naming the variable.
 */
internal object PuppetConfigLoader {

	fun parse(env: Map<String, String>): PuppetConfigResult {
		// Absent means off without error; only a present value is checked.
		val rawEnabled = env["DBSCHEMA_AI_PUPPET"] ?: return PuppetDisabled
		val enabled = parseBoolean(rawEnabled)
			?: return InvalidSettings(invalidBooleanMessage("DBSCHEMA_AI_PUPPET", rawEnabled))
		// An explicit false also turns the puppet off, and the other variables are then never
		// read, so they cannot make it invalid.
		if (!enabled) return PuppetDisabled

		val rawFfmpeg = env["DBSCHEMA_AI_PUPPET_FFMPEG"]
			?: return InvalidSettings(
				"DBSCHEMA_AI_PUPPET_FFMPEG is not set, and a puppet needs the full path to the ffmpeg executable")
		val ffmpegText = rawFfmpeg.trim()
		// This check comes before Path.of, which would accept the empty string as the empty path.
		if (ffmpegText.isEmpty())
			return InvalidSettings(
				"DBSCHEMA_AI_PUPPET_FFMPEG is \"$rawFfmpeg\", which is blank, and a puppet needs the full path to the ffmpeg executable")
		val ffmpegPath = try {
			Path.of(ffmpegText)
		} catch (cause: InvalidPathException) {
			return InvalidSettings(
				"DBSCHEMA_AI_PUPPET_FFMPEG is \"$rawFfmpeg\", which this operating system rejects as a path: ${cause.reason}")
		}

		// Unset means true; a present but unreadable value is an error, never the default.
		val headless = env["DBSCHEMA_AI_PUPPET_HEADLESS"]?.let {
			parseBoolean(it)
				?: return InvalidSettings(invalidBooleanMessage("DBSCHEMA_AI_PUPPET_HEADLESS", it))
		} ?: true

		val bindAddress = env["DBSCHEMA_AI_PUPPET_BIND"]?.let {
			when (val read = parseBindAddress(it)) {
				is BindRejected -> return InvalidSettings(read.message)
				is BindAddress -> read
			}
		}

		return PuppetEnabled(
			PuppetSettings(ffmpegPath, headless, bindAddress?.host, bindAddress?.port))
	}

	/** Exact after trimming: only `true` and `false` are accepted, anything else is null. */
	private fun parseBoolean(raw: String): Boolean? = when (raw.trim()) {
		"true" -> true
		"false" -> false
		else -> null
	}

	private fun invalidBooleanMessage(name: String, raw: String): String =
		"$name is \"$raw\", which is neither \"true\" nor \"false\" (matched exactly after trimming)"

	/**
	 * Reads `host:port`, not a URL.
	 *
	 * Carving with lastIndexOf is deliberate: a port has no colons, so the last one is the
	 * separator whatever the host looks like. A host containing a colon must be bracketed,
	 * and the brackets are stripped from the host that is returned.
	 */
	private fun parseBindAddress(raw: String): BindTarget {
		val malformed = BindRejected(
			"DBSCHEMA_AI_PUPPET_BIND is \"$raw\", which is not host:port (both halves are required)")

		val trimmed = raw.trim()
		val colon = trimmed.lastIndexOf(':')
		// Rejects ":80" (no host), "db:" (no port) and text with no colon at all.
		if (colon <= 0 || colon == trimmed.length - 1) return malformed
		val hostWritten = trimmed.substring(0, colon)

		val host = if (hostWritten.startsWith("[")) {
			// "[]" has length 2, so an empty bracketed host is rejected too.
			if (!hostWritten.endsWith("]") || hostWritten.length <= 2)
				return BindRejected(
					"DBSCHEMA_AI_PUPPET_BIND is \"$raw\", whose host \"$hostWritten\" must be written as a bracketed address such as [::1]")
			hostWritten.substring(1, hostWritten.length - 1)
		} else {
			if (':' in hostWritten)
				return BindRejected(
					"DBSCHEMA_AI_PUPPET_BIND is \"$raw\", whose host \"$hostWritten\" must be written as a bracketed address such as [::1]")
			hostWritten
		}

		val port = trimmed.substring(colon + 1).toIntOrNull()
		// Port 0 is allowed; e.g. "[::1]:0" gives host "::1" and port 0.
		if (port == null || port !in 0..65535)
			return BindRejected(
				"DBSCHEMA_AI_PUPPET_BIND is \"$raw\", whose port must be a whole number from 0 to 65535")

		return BindAddress(host, port)
	}
}
