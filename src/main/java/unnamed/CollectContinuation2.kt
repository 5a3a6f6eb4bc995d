@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Continuation for a suspended collect on owner; the saved fields hold state between suspensions.
 */
internal class CollectContinuation2<T>(
    // The flow to collect.
    val owner: MappedFlow<T>,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label = 0
    var savedValue: Any? = null
    var savedCollector: Any? = null
    var savedFlow: Any? = null
    var result: Result<Any?>? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the top bit of label and keeps its lower bits.
        label = label or Int.MIN_VALUE
        // Resumes by calling collect again with a null first argument and this continuation.
        return owner.collect(null, this)
    }
}
