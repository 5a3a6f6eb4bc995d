/*
 * Function wrapper that hands each Runnable to SharedExecutor.runOnSharedPool for its receiver.
 */
package unnamed

internal class RunOnSharedPoolRef(private val receiver: SharedExecutor) : Function1<Runnable, Unit> {
  override operator fun invoke(runnable: Runnable) {
    SharedExecutor.runOnSharedPool(receiver, runnable)
  }
}
