package unnamed

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout

/**
 * Detaches this process from the console that started it: `FreeConsole` on Windows, `setsid`
 * elsewhere.
 */
internal object ConsoleDetacher {

    /** `null` once the console has been shed, otherwise why it could not be. */
    fun detachFromConsole(): String? {
        return try {
            if (OperatingSystem.windowsCheck.value) {
                val kernel32 = SymbolLookup.libraryLookup("kernel32", Arena.global())
                callNative(kernel32, "FreeConsole")
            } else {
                // `setsid` starts a new session led by this process.
                val defaultLookup = Linker.nativeLinker().defaultLookup()
                // The int result of either call is discarded, so only a missing symbol or a
                // failing call raises.
                callNative(defaultLookup, "setsid")
            }
            // Reaching here means both lookup and call returned, which the caller reads as
            // detached.
            null
        } catch (failure: Throwable) {
            "this instance could not be detached from its console (${failure.message}), so it may exit when the console that started it closes"
        }
    }

    /** Calls a native function that takes no arguments and returns an `int`. */
    private fun callNative(symbolLookup: SymbolLookup, symbolName: String) {
        val nativeLinker = Linker.nativeLinker()
        // A missing symbol becomes an IllegalStateException, which detachFromConsole turns into
        // its message.
        val target = symbolLookup.find(symbolName)
            .orElseThrow { IllegalStateException("$symbolName is not in this process") }
        // The descriptor declares no parameters and an int return, so only functions of that shape
        // may be passed.
        nativeLinker.downcallHandle(
            target,
            FunctionDescriptor.of(ValueLayout.JAVA_INT),
        ).invokeWithArguments()
    }
}
