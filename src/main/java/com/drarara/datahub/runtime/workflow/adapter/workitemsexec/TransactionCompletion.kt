package com.drarara.datahub.runtime.workflow.adapter.workitemsexec

/**
 * A lightweight reference to the completion of a running transaction, used by
 * the Work Item acquisition resumption signal.
 *
 * To resume acquisition once a transaction completes, see the use of
 * [AcquireWorkItemRunnable.notifyWorkItemQueueChanged].
 */
fun interface TransactionCompletion {

    /**
     * @return true once the transaction has completed (committed or rolled back),
     *         false if it is still running.
     */
    fun isCompleted(): Boolean
}
