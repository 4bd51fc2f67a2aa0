// Stand-in for the runtime model's BatchCompletionStartupContextDefinition: a workflow started when a
// batch of the given integration job completes.
package com.drarara.mdm.runtime.model.logical.workflow

class BatchCompletionStartupContextDefinition(
    val jobName: String,
    val initiatedAs: String,
    val dataRecordOutputs: List<DataRecordOutput> = emptyList()
) : StartupContextDefinition()
