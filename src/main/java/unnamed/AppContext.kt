package unnamed

/** The program's shared state: its build, settings and licence. */
object AppContext {
    val buildInfo: BuildInfo by lazy { BuildInfo.load() }
}
