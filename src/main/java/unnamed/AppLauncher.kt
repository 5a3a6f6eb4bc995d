package unnamed

import javafx.application.Application

public object AppLauncher {
    @JvmStatic
    public fun main(args: Array<String>) {
        // Does not return until the JavaFX application exits. The arguments are passed on
        // unchanged.
        Application.launch(*args)
    }
}
