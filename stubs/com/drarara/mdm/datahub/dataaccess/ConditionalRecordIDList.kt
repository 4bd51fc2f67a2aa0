// Stand-in for the data hub's ConditionalRecordIDList: the record ids selected by a filter condition.
package com.drarara.mdm.datahub.dataaccess

class ConditionalRecordIDList private constructor(val condition: FilterCondition) {

    override fun equals(other: Any?): Boolean = other is ConditionalRecordIDList && other.condition == condition

    override fun hashCode(): Int = condition.hashCode()

    override fun toString(): String = "ConditionalRecordIDList($condition)"

    companion object {
        @JvmStatic
        fun create(condition: FilterCondition): ConditionalRecordIDList = ConditionalRecordIDList(condition)
    }
}
