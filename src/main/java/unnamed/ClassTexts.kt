package unnamed

import java.util.Properties
import kotlin.reflect.KClass

/**
 * The text bundle of one class: the plain properties file `<package>/<ClassName>.properties`
 * next to it (the convention DialogHelper reads too). `{0}`, `{1}`... take the arguments.
 */
class ClassTexts(owner: KClass<*>) {
    private val texts = Properties().apply {
        owner.java.getResourceAsStream(owner.java.simpleName + ".properties")?.reader(Charsets.UTF_8)?.use { load(it) }
    }

    /** The text under [key] (the key itself when missing) with the arguments in place. */
    fun getString(key: String, vararg args: String): String =
        args.foldIndexed(texts.getProperty(key) ?: key) { index, text, arg -> text.replace("{$index}", arg) }
}
