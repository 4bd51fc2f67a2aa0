// Stand-in for the runtime model's label provider: the labels of a model's elements (workflows, steps,
// parallel branches, transitions), keyed by element name, optionally per language ("name@fr").
package com.drarara.mdm.runtime.model.labels

import com.drarara.mdm.runtime.model.logical.workflow.ParallelBlock
import com.drarara.mdm.runtime.model.logical.workflow.Step
import com.drarara.mdm.runtime.model.logical.workflow.Workflow
import java.util.Locale

class RuntimeLabelProvider(private val labels: Map<String, String> = emptyMap()) : IRuntimeLabelProvider {

    override fun getLabel(element: Any?, locale: Locale, defaultLabel: String): String {
        val name = when (element) {
            is Workflow -> element.name
            is Step -> element.name
            is ParallelBlock.Branch -> element.name
            is Step.Transition -> element.name
            else -> return defaultLabel
        }
        return labels["$name@${locale.language}"] ?: labels[name] ?: defaultLabel
    }
}
