/*
 * Encodes and decodes the two integers of the divide tool. writeSelf writes left at index 0 and
 * right at index 1. The decoding constructor needs both bits of seen set, so seen 1, where only
 * left was read, fails with the descriptor's missing-field error.
 */
@file:OptIn(InternalSerializationApi::class)

package com.alravia.dbschema.ai.mcp.puppet.tool

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.throwMissingFieldException
import unnamed.DivideArgumentsSerializer

/** The arguments of the `divide` tool. */
@Serializable(with = DivideArgumentsSerializer::class)
data class DivideArguments(val left: Int, val right: Int) {
    @Suppress("UNUSED_PARAMETER")
    constructor(seen: Int, left: Int, right: Int, marker: Any?) : this(left, right) {
        // An int cannot be null, so seen is the only sign that a value was read.
        if ((seen and 3) != 3) throwMissingFieldException(seen, 3, DivideArgumentsSerializer.descriptor)
    }

    companion object {
        fun writeSelf(self: DivideArguments, output: CompositeEncoder, descriptor: SerialDescriptor) {
            output.encodeIntElement(descriptor, 0, self.left)
            output.encodeIntElement(descriptor, 1, self.right)
        }
    }
}
