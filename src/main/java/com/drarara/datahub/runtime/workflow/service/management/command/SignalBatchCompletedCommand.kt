/*
 * Names a batch, by numeric id, and a job within a data location.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand
import java.math.BigInteger

/**
 * The batch id is a BigInteger, so values beyond the range of Long fit.
 */
data class SignalBatchCompletedCommand(
        override val dataLocationName: String,
        val batchId: BigInteger,
        val jobName: String,
) : DataLocationAwareCommand(dataLocationName)
