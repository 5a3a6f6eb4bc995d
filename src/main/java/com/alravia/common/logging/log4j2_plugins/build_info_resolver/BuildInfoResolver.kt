/*
 * Writes one build-metadata value into each JSON log event for the Log4j2 JSON template layout.
 * The constructor reads the template's "field" property once and maps it through
 * FieldName.getByCode, failing at configuration time when the property is missing or unknown.
 * resolve then reads AppContext.buildInfo on every event and writes the chosen value as a JSON
 * string.
 */
package com.alravia.common.logging.log4j2_plugins.build_info_resolver

import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.layout.template.json.resolver.EventResolver
import org.apache.logging.log4j.layout.template.json.resolver.TemplateResolverConfig
import org.apache.logging.log4j.layout.template.json.util.JsonWriter

import unnamed.AppContext
import unnamed.BuildInfo

class BuildInfoResolver(config: TemplateResolverConfig) : EventResolver {

    private val fieldName: FieldName

    init {
        val fieldNameStr: String = config.getString("field") ?: throw IllegalArgumentException("Property 'field' is required.")
        this.fieldName = FieldName.getByCode(fieldNameStr) ?: throw IllegalArgumentException("invalid field name [$fieldNameStr]")
    }

    /**
     * Always true, so the value is written for every event.
     */
    override fun isResolvable(event: LogEvent): Boolean = true

    override fun resolve(event: LogEvent, writer: JsonWriter) {
        // Read per event, not cached at construction.
        val buildInfo = AppContext.buildInfo
        when (fieldName) {
            FieldName.COMMIT_HASH -> writeCommitHash(buildInfo, writer)
            FieldName.BUILD_TIMESTAMP_UTC -> writeBuildTimestampUtc(buildInfo, writer)
        }
    }

    private fun writeCommitHash(buildInfo: BuildInfo, writer: JsonWriter) {
        writer.writeString(buildInfo.gitHash)
    }

    private fun writeBuildTimestampUtc(buildInfo: BuildInfo, writer: JsonWriter) {
        writer.writeString(buildInfo.buildTime.toString())
    }

}
