/*
 * Starts and stops a puppet session from static entry points. start returns null when the
 * environment parses to PuppetDisabled. Otherwise it resolves a profile directory under the user
 * home and builds a PuppetSession whose PuppetProfileStore lives in that same directory. It then
 * launches the session and stores the handle in PuppetSession.instance, which stop later shuts
 * down.
 */
package unnamed

import java.time.InstantSource

class PuppetLauncher private constructor() {

    private fun start(args: Array<String>): PuppetHandle? {
        if (PuppetConfigLoader.parse(System.getenv()) is PuppetDisabled) return null

        val profilePath = PathResolver.resolve(PathResolver.defaultPath(), System.getProperty("user.home"))
        return PuppetSession(
            environment = System.getenv(),
            arguments = args.toList(),
            profile = WorkspaceContext.currentProfile(),
            discoveryDirectory = profilePath,
            discoveryStore = PuppetProfileStore(
                baseDir = profilePath,
                processStartTime = ProcessStartInstantRef(PuppetProfileStore),
                clock = InstantSource.system(),
            ),
        ).launch().also { PuppetSession.instance = it }
    }

    private fun stop() {
        PuppetSession.instance?.shutdown()
    }

    companion object {
        fun start(args: Array<String>): PuppetHandle? = PuppetLauncher().start(args)
        /**
         * Each call makes a fresh launcher with no state of its own; stop does nothing while no
         * handle is stored in PuppetSession.instance.
         */
        fun stop() = PuppetLauncher().stop()
    }
}
