/*
 * Reads the running JVM's pid and start time; startedAt is null when the platform reports no start
 * instant.
 */
package unnamed

import java.time.Instant

data class CurrentProcess(val pid: Long, val startedAt: Instant?) {
  companion object {
    fun current(): CurrentProcess {
      val handle = ProcessHandle.current()
      return CurrentProcess(handle.pid(), handle.info().startInstant().orElse(null))
    }
  }
}
