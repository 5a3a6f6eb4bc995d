/*
 * Encodes and decodes the empty argument object of app_exit. The decoding constructor ignores its
 * bitmask and writeSelf writes nothing, so there is no field to require or write.
 */
@file:OptIn(InternalSerializationApi::class)

package com.alravia.dbschema.ai.mcp.puppet.tool

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import unnamed.AppExitArgumentsSerializer

/** The arguments of `app_exit`: none. */
@Serializable(with = AppExitArgumentsSerializer::class)
class AppExitArguments() {
    @Suppress("UNUSED_PARAMETER")
    constructor(seen: Int, marker: Any?) : this()

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun writeSelf(self: AppExitArguments, output: CompositeEncoder, descriptor: SerialDescriptor) {
        }
    }
}
