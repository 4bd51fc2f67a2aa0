/*
 * Performs one release pass for the poller. It sets an internal admin security context and reads
 * the inactive node ids once. Then, for each data location that reports ready, it sends a release
 * command carrying those ids. The context is cleared in finally, so the pooled thread does not
 * keep admin auth between runs.
 */
package com.drarara.datahub.runtime.workflow.adapter.workitemsexec.poller

import com.drarara.datahub.runtime.workflow.service.workqueue.WorkQueueApplicationService
import com.drarara.datahub.runtime.workflow.service.workqueue.command.ReleaseWorkItemsCommand
import com.drarara.mdm.datahub.admin.DataLocationAdminService
import com.drarara.mdm.infra.security.SecurityContextHolder
import com.drarara.mdm.infra.security.UserAuth
import com.drarara.platform.noderegistry.service.inactivenodes.InactiveNodeIdsProvider
import org.slf4j.LoggerFactory

class ReleaseWorkItemsRunnable(
    private val dataLocationAdminService: DataLocationAdminService,
    private val workQueueApplicationService: WorkQueueApplicationService,
    private val inactiveNodeIdsProvider: InactiveNodeIdsProvider
): Runnable {
    private val logger = LoggerFactory.getLogger( this.javaClass)

    override fun run() {
        try {
            val userAuth = UserAuth.drararaAdmin("\$\$internal\$\$")
            SecurityContextHolder.setContextWithUserAuth(userAuth)

            // Read once per pass, so every data location in this pass is released against the same
            // set of node ids.
            val inactiveNodeIds = inactiveNodeIdsProvider.inactiveNodeIds()
            dataLocationAdminService.getDataLocationNames().forEach { dataLocationName ->
                if (!dataLocationAdminService.isReady(dataLocationName)) {
                    this@ReleaseWorkItemsRunnable.logger.debug("DataLocation ${dataLocationName.nameString()} is not ready")
                    // Skips only this data location; the loop continues with the next name.
                    return@forEach
                }

                val dataLocationCode = dataLocationName.nameString()
                workQueueApplicationService.releaseWorkItems(ReleaseWorkItemsCommand(dataLocationCode, inactiveNodeIds))
            }
        } catch (e: Exception) {
            // Any failure ends the pass, and the remaining data locations wait for the next
            // scheduled run.
            logger.error("Unexpected error during ReleaseWorkItems", e)
        } finally {
            SecurityContextHolder.clearContext()
        }
    }
}
