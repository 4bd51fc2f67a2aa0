/*
 * Attribute names for the current and previous data set, each given as an object name and with an
 * ID suffix.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

object DataSetBuiltInAttributeNames {
    const val CURRENT_DATA_SET_ATTRIBUTE = "CurrentDataSet"
    const val CURRENT_DATA_SET_ID_ATTRIBUTE = "CurrentDataSetID"
    const val PREVIOUS_DATA_SET_ATTRIBUTE = "PreviousDataSet"
    const val PREVIOUS_DATA_SET_ID_ATTRIBUTE = "PreviousDataSetID"
}
