// Stand-in for the runtime model's IRuntimeLabelProvider: gives the localized label of a model element
// (workflow, step, parallel branch, transition...). Its working implementation comes from the host.
package com.drarara.mdm.runtime.model.labels

import java.util.Locale

interface IRuntimeLabelProvider {
    /**
     * The label of the element in the locale, or defaultLabel when the element is null or has no
     * label.
     */
    fun getLabel(element: Any?, locale: Locale, defaultLabel: String): String
}
