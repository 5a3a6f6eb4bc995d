/*
 * Holds one CompletableFuture that either the started work or a timeout completes. runWith hands a
 * Runnable to the given start function, and that Runnable stores supply's value or throwable. fail
 * records a ToolTimeoutException, and await blocks until one of these outcomes arrives. The first
 * completion wins, and later ones are ignored.
 */
package unnamed

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

internal class SharedFutureResult {
  private val future: CompletableFuture<Any?> = CompletableFuture()

  fun runWith(start: Function1<Runnable, Unit>, supply: Function0<Any?>) {
    try {
      start(Runnable({ completeFrom(this, supply) }))
    } catch (x: Throwable) {
      future.completeExceptionally(x)
    }
  }

  fun fail(exception: ToolTimeoutException) {
    future.completeExceptionally(exception)
  }

  // Blocks until the work finishes and rethrows its original failure.
  fun await(): Any? {
    try {
      return future.get()
    } catch (caught: InterruptedException) {
      Thread.currentThread().interrupt()
      throw caught
    } catch (caught: ExecutionException) {
      throw caught.cause ?: caught
    }
  }

  companion object {
    private fun completeFrom(result: SharedFutureResult, supply: Function0<Any?>) {
      try {
        result.future.complete(supply.invoke())
      } catch (x: Throwable) {
        result.future.completeExceptionally(x)
      }
    }
  }
}
