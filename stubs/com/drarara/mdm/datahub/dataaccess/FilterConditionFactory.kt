// Stand-in for the data hub's FilterConditionFactory: builds filter conditions on record ids and on
// the children of a parent record.
package com.drarara.mdm.datahub.dataaccess

interface FilterConditionFactory {
    /** A condition matching exactly these record ids in the context's view. */
    fun getFindByIdsFilterCondition(recordIds: Collection<RecordID?>, context: DataAccessContext): FilterCondition

    /**
     * A condition selecting the records reached from the parent record through the given
     * multi-records expression (the reference's from-role name).
     */
    fun getMultiRecordsExpressionFilterCondition(
        multiRecordsExpression: String,
        parentContext: DataAccessContext,
        parentRecordId: RecordID
    ): FilterCondition
}
