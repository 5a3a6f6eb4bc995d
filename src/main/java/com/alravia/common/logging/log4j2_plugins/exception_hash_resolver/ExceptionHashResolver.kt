package com.alravia.common.logging.log4j2_plugins.exception_hash_resolver

import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.layout.template.json.resolver.EventResolver
import org.apache.logging.log4j.layout.template.json.util.JsonWriter

/** Writes the [ExceptionHashCalculator] hash of an event's exception; events without one leave the field out. */
class ExceptionHashResolver : EventResolver {
    override fun isResolvable(event: LogEvent): Boolean = event.thrown != null

    override fun resolve(event: LogEvent, writer: JsonWriter) {
        writer.writeString(ExceptionHashCalculator.calculate(event.thrown))
    }
}
