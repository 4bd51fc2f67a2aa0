/*
 * Callback contract for signalling that a data location's work queue changed.
 */
package com.drarara.datahub.runtime.workflow.service.workqueue

interface WorkQueueWakeupNotifier {
    fun notifyWorkItemQueueChanged(dataLocationName: String)
}
