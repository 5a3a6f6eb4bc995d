/*
 * Implements the app_exit tool: run starts a daemon thread and returns its result at once, and
 * that thread sleeps for the constructor's delay and then calls onExit. Because the thread is a
 * daemon, it does not keep the JVM alive on its own. The delay and callback are the only state
 * shared between the caller and that thread.
 */
package unnamed

import com.alravia.dbschema.ai.mcp.puppet.tool.AppExitArguments
import com.alravia.dbschema.ai.mcp.puppet.tool.AppExitResult
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * onExit runs once [delay] has passed.
 */
class AppExitTool constructor (private val onExit: Function0<Unit>, private val delay: Duration) : McpTool<AppExitArguments, AppExitResult> {
  override val name: String = "app_exit"

  override val description: String = "Stops this DbSchema instance. It answers before it exits, and discards unsaved changes"

  override val mode: ToolThread = ToolThread.BACKGROUND

  override fun run(arguments: AppExitArguments): AppExitResult {
    startExitThread()
    return AppExitResult("DbSchema is exiting; unsaved changes are discarded and the discovery file is removed on exit")
  }

  // Exits on a daemon thread after the delay, so the answer goes out first.
  private fun startExitThread() {
    val thread = Thread({ exitAfterDelay(this) }, "puppet-app-exit")
    thread.isDaemon = true
    thread.start()
  }

  companion object {
    val exitDelay: Duration = 500.milliseconds

    private fun exitAfterDelay(tool: AppExitTool) {
      try {
        Thread.sleep(tool.delay.inWholeMilliseconds)
      } catch (e: InterruptedException) {
        // Restores the interrupt flag but still falls through to onExit, so an interrupt only cuts
        // the wait short and never cancels the exit.
        Thread.currentThread().interrupt()
      }
      tool.onExit()
    }
  }
}
