package unnamed

/** The process-wide profile state: the profile this run was started in, and the puppet driving it. */
object WorkspaceContext {
    /** The profile named by `DBSCHEMA_PROFILE`, or null for the main one. */
    fun currentProfile(): ProfileLayout? = System.getenv("DBSCHEMA_PROFILE")?.let { ProfileLayout(it.trim()) }

    /** The profile a running puppet drives, or null when none runs. */
    fun activePuppet(): ProfileLayout? = if (PuppetSession.instance == null) null else currentProfile()
}
