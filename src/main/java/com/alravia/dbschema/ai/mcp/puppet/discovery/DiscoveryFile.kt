/*
 * Encodes and decodes the puppet discovery record through DiscoveryFileSerializer. writeSelf
 * writes all seven fields at indices 0 to 6, in constructor order. The decoding constructor takes
 * a bitmask of the fields read and throws unless all seven bits (0x7F) are set, so no field is
 * optional.
 */
@file:OptIn(InternalSerializationApi::class)

package com.alravia.dbschema.ai.mcp.puppet.discovery

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.throwMissingFieldException
import unnamed.DiscoveryFileSerializer

/** The content of a driven profile's `config/puppet.json`: where the puppet listens and with which token. */
@Serializable(with = DiscoveryFileSerializer::class)
data class DiscoveryFile(
    val name: String,
    val url: String,
    val token: String,
    val pid: Long,
    val startedAtUtc: String,
    val headless: Boolean,
    val configDir: String,
) {
    @Suppress("UNUSED_PARAMETER")
    constructor(
        seen: Int, name: String?, url: String?, token: String?, pid: Long, startedAtUtc: String?, headless: Boolean,
        configDir: String?, marker: Any?,
    ) : this(name ?: "", url ?: "", token ?: "", pid, startedAtUtc ?: "", headless, configDir ?: "") {
        // Null strings become empty text only so the object can be built before this check. For
        // example, a file without token gives seen 0x7B, with bit 2 clear, and decoding fails.
        if ((seen and 0x7F) != 0x7F) throwMissingFieldException(seen, 0x7F, DiscoveryFileSerializer.descriptor)
    }

    companion object {
        fun writeSelf(self: DiscoveryFile, output: CompositeEncoder, descriptor: SerialDescriptor) {
            output.encodeStringElement(descriptor, 0, self.name)
            output.encodeStringElement(descriptor, 1, self.url)
            output.encodeStringElement(descriptor, 2, self.token)
            // pid is the only long and goes at index 3.
            output.encodeLongElement(descriptor, 3, self.pid)
            output.encodeStringElement(descriptor, 4, self.startedAtUtc)
            output.encodeBooleanElement(descriptor, 5, self.headless)
            output.encodeStringElement(descriptor, 6, self.configDir)
        }
    }
}
