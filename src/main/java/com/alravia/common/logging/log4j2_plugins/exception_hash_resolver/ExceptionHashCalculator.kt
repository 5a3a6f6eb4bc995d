package com.alravia.common.logging.log4j2_plugins.exception_hash_resolver

import io.seruco.encoding.base62.Base62

import java.util.Collections
import java.util.IdentityHashMap

import kotlin.text.Charsets

object ExceptionHashCalculator {

    fun calculate( e: Throwable ): String {
        val digest = SimpleHasher()
        // Identity-based, so two distinct throwables stay distinct even if a subclass overrides
        // equals or hashCode.
        val visitedThrowables = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        updateDigestWithThrowable(digest, e, visitedThrowables)
        // Base62 output uses only ASCII letters and digits, so decoding it as UTF-8 yields exactly
        // those characters.
        return String(BASE62.encode(digest.hashAsByteArray), Charsets.UTF_8)
    }

    /**
     * Marker values fed before a nested throwable, so the same throwable reached as a suppressed
     * one or as a cause gives different digests.
     */
    private val SUPPRESSED_HASH: Int = "SUPPRESSED".hashCode()

    private val CAUSE_HASH = "CAUSE".hashCode()

    private val BASE62: Base62 = Base62.createInstance()

    // class and method-name patterns of framework and proxy frames that are left out of the hash
    private val EXCLUDED_STACKTRACE_ELEMENTS: List<Regex> = arrayOf(
        "\\\$\\\$FastClassByCGLIB\\\$\\\$",
        "\\\$\\\$EnhancerBySpringCGLIB\\\$\\\$",
        """^sun\.reflect\..*\.invoke""",
        """^com\.sun\.""",
        """^sun\.net\.""",
        """^net\.sf\.cglib\.proxy\.MethodProxy\.invoke""",
        """^org\.springframework\.cglib\.""",
        """^org\.springframework\.transaction\.""",
        """^org\.springframework\.validation\.""",
        """^org\.springframework\.app\.""",
        """^org\.springframework\.aop\.""",
        """^java\.lang\.reflect\.Method\.invoke""",
        """^org\.springframework\.ws\..*\.invoke""",
        """^org\.springframework\.ws\.transport\.""",
        """^org\.springframework\.ws\.soap\.saaj\.SaajSoapMessage\.""",
        """^org\.springframework\.ws\.client\.core\.WebServiceTemplate\.""",
        """^org\.springframework\.web\.filter\.""",
        """^org\.apache\.tomcat\.""",
        """^org\.apache\.catalina\.""",
        """^org\.apache\.coyote\.""",
        """^java\.util\.concurrent\.ThreadPoolExecutor\.runWorker""",
        """^java\.lang\.Thread\.run${'$'}"""
    ).map { it.toRegex() }

    private fun updateDigestWithThrowable(digest: SimpleHasher, throwable: Throwable, visitedThrowables: MutableSet<Throwable>) {
        // Marked before its suppressed and cause are walked, so a chain that loops back ends here.
        if (!visitedThrowables.add(throwable)) {
            return
        }

        val className = throwable.javaClass.name
        // For example, "a.Xy" is skipped but its frames are still considered.
        if (!isObfuscated(className)) {
            digest.update(className)
        }

        for (stackTraceElement in throwable.stackTrace) {
            val stackTraceElementName = stackTraceElement.className
            // Some patterns name a method too, so they are matched against class and method name.
            val qualifiedMethodName = stackTraceElementName + "." + stackTraceElement.methodName
            // containsMatchIn matches anywhere, so the unanchored CGLIB patterns hit mid-name. The
            // last pattern's end anchor matches "java.lang.Thread.run" only when the method is
            // exactly run.
            val isExcluded: Boolean = EXCLUDED_STACKTRACE_ELEMENTS.any {
                it.containsMatchIn(qualifiedMethodName)
            }
            if (!isExcluded && !isObfuscated(stackTraceElementName)) {
                digest.update(stackTraceElementName)
                digest.update(stackTraceElement.methodName)
                val fileName = stackTraceElement.fileName
                // A null file name means the frame only contributes its class and method.
                if (fileName != null) {
                    digest.update(fileName)
                }
            }
        }

        // Suppressed throwables are hashed before the cause, and this order is part of the digest.
        for (suppressedThrowable in throwable.suppressed) {
            digest.update(SUPPRESSED_HASH)
            updateDigestWithThrowable(digest, suppressedThrowable, visitedThrowables)
        }

        val cause = throwable.cause
        if (cause != null) {
            digest.update(CAUSE_HASH)
            updateDigestWithThrowable(digest, cause, visitedThrowables)
        }
    }

    // a class name with no package or a simple name of at most two characters is taken as obfuscated
    private fun isObfuscated(name: String): Boolean {
        val lastPeriod = name.lastIndexOf('.') + 1
        return (lastPeriod == 0) || name.length - lastPeriod <= 2
    }

}
