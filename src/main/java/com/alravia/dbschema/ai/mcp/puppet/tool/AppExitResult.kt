/*
 * Encodes and decodes the answer of app_exit. writeSelf writes message at index 0, and the
 * decoding constructor throws unless bit 0 of seen shows that message was read, so seen 0 fails. A
 * null message becomes empty text only so the object can be built before that check.
 */
@file:OptIn(InternalSerializationApi::class)

package com.alravia.dbschema.ai.mcp.puppet.tool

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.throwMissingFieldException
import unnamed.AppExitResultSerializer

/** The answer of `app_exit`. */
@Serializable(with = AppExitResultSerializer::class)
data class AppExitResult(val message: String) {
    @Suppress("UNUSED_PARAMETER")
    constructor(seen: Int, message: String?, marker: Any?) : this(message ?: "") {
        if ((seen and 1) != 1) throwMissingFieldException(seen, 1, AppExitResultSerializer.descriptor)
    }

    companion object {
        fun writeSelf(self: AppExitResult, output: CompositeEncoder, descriptor: SerialDescriptor) {
            output.encodeStringElement(descriptor, 0, self.message)
        }
    }
}
