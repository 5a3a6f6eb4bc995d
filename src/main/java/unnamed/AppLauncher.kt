package unnamed

import javafx.application.Application
import kotlin.system.exitProcess

public object AppLauncher {
    @JvmStatic
    public fun main(args: Array<String>) {
        // The puppet starts before JavaFX: a headless puppet sets glass.platform first.
        val puppet = try {
            PuppetLauncher.start(args)
        } catch (e: PuppetException) {
            System.err.println("The puppet cannot start: ${e.message}")
            exitProcess(2)
        }
        if (puppet != null) {
            System.err.println("The puppet listens at ${puppet.mcpUrl}; its token is in ${puppet.discoveryFile}")
            listOfNotNull(puppet.actualName, puppet.startupEndTarget).forEach { System.err.println(it) }
        }
        // Does not return until the JavaFX application exits. The arguments are passed on
        // unchanged.
        Application.launch(MainApplication::class.java, *args)
        PuppetLauncher.stop()
    }
}
