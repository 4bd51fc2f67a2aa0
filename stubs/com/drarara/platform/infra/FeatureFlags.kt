// Stand-in for the platform's FeatureFlags: feature switches read from JVM system properties.
package com.drarara.platform.infra

object FeatureFlags {

    private const val DM_SUSPEND_WORK_ITEM_ACQUISITION_WHEN_NO_WORKFLOWS = "dm.workflow.suspendWorkItemAcquisitionWhenNoWorkflows"

    /** Whether work-item acquisition pauses for data locations whose model has no workflows (default: false). */
    @JvmStatic
    fun dmSuspendWorkItemAcquisitionWhenNoWorkflows(): Boolean =
        System.getProperty(DM_SUSPEND_WORK_ITEM_ACQUISITION_WHEN_NO_WORKFLOWS)?.trim().toBoolean()
}
