/*
 * Builds the kotlinx.serialization serializer for the sealed AiContent type, so that each value is
 * written and read as either an Attachment or a Text by that subclass's own serializer. The
 * constructor is private, so callers reach it only through the shared INSTANCE.
 */
package unnamed;

import com.alravia.common_ai.conversation.message.AiContent;

import java.lang.annotation.Annotation;

import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SealedClassSerializer;

public final class AiContentSerializers {
    public static final AiContentSerializers INSTANCE = new AiContentSerializers();

    private AiContentSerializers() {
    }

    /**
     * The subclass array and the serializer array are paired by position: Attachment goes with the
     * first serializer and Text with the second. Reordering one array without the other would
     * cross them. Each call returns a new serializer.
     */
    public final KSerializer serializer() {
        return new SealedClassSerializer(
                "com.alravia.common_ai.conversation.message.AiContent",
                Reflection.getOrCreateKotlinClass(AiContent.class),
                new KClass[]{
                        Reflection.getOrCreateKotlinClass(AiContent.Attachment.class),
                        Reflection.getOrCreateKotlinClass(AiContent.Text.class),
                },
                new KSerializer[]{AiContent.Attachment.Companion.serializer(), AiContent.Text.Companion.serializer()},
                new Annotation[0]
        );
    }
}
