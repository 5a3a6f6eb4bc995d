/*
 * Encodes and decodes an AzureOpenAiRequest as a four-element structure: a model string, a stream
 * flag, a stream-options object and a message list, all required. Serialization hands element
 * writing to AzureOpenAiRequest.writeSelf. Deserialization reads into locals guarded by seen flags
 * and builds the request only after all four have been read. Nested values use other serializers:
 * AzureOpenAiStreamOptionsSerializer for the options, and for the messages the lazily created
 * serializer at index 3 of AzureOpenAiRequest's childSerializers array, which both deserialize and
 * this object's childSerializers read.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class)
import com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiRequest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Serializer for AzureOpenAiRequest. The element indices 0..3 in the descriptor must stay in the
 * same order as the index branches in deserialize, the entries of childSerializers and the writes
 * in writeSelf.
 */
object AzureOpenAiRequestSerializer : GeneratedSerializer<AzureOpenAiRequest> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "com.alravia.common_ai.provider.impl.azure.openai.http.AzureOpenAiRequest",
            this,
            4
        ).apply {
            // All four elements are declared non-optional, so deserialize reports any one that is
            // absent.
            addElement("model", false)
            addElement("stream", false)
            addElement("stream_options", false)
            addElement("messages", false)
        }

    override fun serialize(encoder: Encoder, value: AzureOpenAiRequest) {
        val output = encoder.beginStructure(descriptor)
        AzureOpenAiRequest.writeSelf(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AzureOpenAiRequest {
        var decoded_model: String? = null
        var seen_model = false
        // A Boolean can't hold null, so seen_stream, not this default, records whether the element
        // arrived.
        var decoded_stream: Boolean = false
        var seen_stream = false
        var decoded_stream_options: AzureOpenAiRequest.AzureOpenAiStreamOptions? = null
        var seen_stream_options = false
        var decoded_messages: List<AzureOpenAiRequest.AzureMessage>? = null
        var seen_messages = false
        var decoded: Int
        // `decoder` now names the composite decoder and shadows the parameter for the rest of the
        // method.
        var decoder = decoder.beginStructure(descriptor)
        // Only entry 3, the message-list serializer, is used, and reading its .value creates it on
        // first access.
        var lazySerializers: Array<Lazy<KSerializer<*>>> = AzureOpenAiRequest.`childSerializers`()
        if (decoder.decodeSequentially()) {
            decoded_model = decoder.decodeStringElement(descriptor, 0);
            seen_model = true;
            decoded_stream = decoder.decodeBooleanElement(descriptor, 1);
            seen_stream = true;
            // The current value is passed as previousValue, but on this path it is still null
            // because each element is read exactly once.
            decoded_stream_options =
                decoder.decodeSerializableElement<AzureOpenAiRequest.AzureOpenAiStreamOptions>(
                    descriptor, 2, AzureOpenAiStreamOptionsSerializer, decoded_stream_options
                );
            seen_stream_options = true;
            // The lazy serializer is typed KSerializer<*>, so the result is cast back to the
            // message-list type.
            decoded_messages = (decoder.decodeSerializableElement(
                descriptor, 3, lazySerializers[3].value,
                decoded_messages
            ) as List<AzureOpenAiRequest.AzureMessage>);
            seen_messages = true;
        } else {
            var loop_continue = true;
            while (loop_continue) {
                // Keyed formats may deliver elements in any order, so -1 ends the loop and an
                // unexpected index throws UnknownFieldException. A repeated key overwrites the
                // earlier value, and for stream options the earlier value is passed as
                // previousValue.
                decoded = decoder.decodeElementIndex(descriptor);
                when (decoded) {
                    -1 -> {
                        loop_continue = false
                    }

                    0 -> {
                        decoded_model = decoder.decodeStringElement(descriptor, 0);
                        seen_model = true
                    }

                    1 -> {
                        decoded_stream = decoder.decodeBooleanElement(descriptor, 1);
                        seen_stream = true
                    }

                    2 -> {
                        decoded_stream_options =
                            decoder.decodeSerializableElement<AzureOpenAiRequest.AzureOpenAiStreamOptions>(
                                descriptor, 2, AzureOpenAiStreamOptionsSerializer,
                                decoded_stream_options
                            );
                        seen_stream_options = true
                    }

                    3 -> {
                        decoded_messages = (decoder.decodeSerializableElement(
                            descriptor, 3, lazySerializers[3].value,
                            decoded_messages
                        ) as List<AzureOpenAiRequest.AzureMessage>);
                        seen_messages = true
                    }

                    else -> throw UnknownFieldException(decoded)
                }
            }
        }
        decoder.endStructure(descriptor);
        // The nullable locals are cast to their non-null types only after every element has been
        // read.
        if (seen_model && (seen_stream && (seen_stream_options && seen_messages))) {
            return AzureOpenAiRequest(
                decoded_model as String,
                decoded_stream,
                decoded_stream_options as AzureOpenAiRequest.AzureOpenAiStreamOptions,
                decoded_messages as List<AzureOpenAiRequest.AzureMessage>
            );
        } else {
            // Example: if only stream_options was absent, the text is "stream_options, ", and
            // cutting the last two chars leaves "stream_options".
            var missing_field: String = "";
            if (!seen_model) {
                missing_field += "model, ";
            }
            if (!seen_stream) {
                missing_field += "stream, ";
            }
            if (!seen_stream_options) {
                missing_field += "stream_options, ";
            }
            if (!seen_messages) {
                missing_field += "messages, ";
            }
            throw kotlinx.serialization.MissingFieldException(
                missing_field.substring(
                    0, (missing_field.length - 2).coerceAtLeast(0)
                ), descriptor.serialName
            );
        }
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Entries must follow element indices 0..3, and the message entry comes from the same lazy
        // array that deserialize uses, so both agree on the list serializer.
        return arrayOf<KSerializer<*>>(
            String.serializer(),
            Boolean.serializer(),
            AzureOpenAiStreamOptionsSerializer,
            AzureOpenAiRequest.`childSerializers`()[3].value
        )
    }
}
