/*
 * Holds a fixed catalogue of built-in column attributes, each pairing a lookup name with a
 * physical column name, a physical and a logical data type and, depending on the type, a
 * precision, scale or length. The attributes are private vals gathered into one private list, and
 * getBuiltInColumnAttribute, the only public member, scans that list for an exact match on the
 * name field. Kotlin initializes an object's properties in declaration order, so the list has to
 * stay below every val it references. Lookups compare the name, never the physical column name,
 * and the two often differ.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

import com.drarara.mdm.runtime.model.common.LogicalDataType
import com.drarara.mdm.runtime.model.dbschema.datatype.PhysicalDataType

/**
 * The list of built-in column attributes.
 */
object BuiltInColumnAttributes {

    /**
     * Integer-valued columns in this object use NUMBER with precision 38 and scale 0, in SQL terms
     * up to 38 digits with no fractional part, paired with the LONG_INTEGER logical type. LoadID
     * is the first list entry, so looking it up ends after one comparison.
     */
    private val LOAD_ID = BuiltInColumnAttribute(
            name = "LoadID",
            physicalName = "B_LOADID",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    /**
     * BatchID, FromBatchID and ToBatchID share the same NUMBER(38,0) and LONG_INTEGER shape and
     * differ only in their names.
     */
    private val BATCH_ID = BuiltInColumnAttribute(
            name = "BatchID",
            physicalName = "B_BATCHID",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    private val FROM_BATCH_ID = BuiltInColumnAttribute(
            name = "FromBatchID",
            physicalName = "B_FROMBATCHID",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    private val TO_BATCH_ID = BuiltInColumnAttribute(
            name = "ToBatchID",
            physicalName = "B_TOBATCHID",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    /**
     * The lookup name "BatchDate" maps to the physical column B_SUBMITDATE, so calling
     * getBuiltInColumnAttribute("B_SUBMITDATE") matches nothing and throws. Timestamp attributes
     * set only precision 6, with no scale or length.
     */
    private val BATCH_DATE = BuiltInColumnAttribute(
            name = "BatchDate",
            physicalName = "B_SUBMITDATE",
            physicalType = PhysicalDataType.TIMESTAMP,
            logicalType = LogicalDataType.TIMESTAMP,
            precision = 6
    )

    /**
     * String attributes set only a length on their VARCHAR column; 128 here, against 30 for
     * PublisherID below.
     */
    private val BATCH_SUBMITTER = BuiltInColumnAttribute(
            name = "BatchSubmitter",
            physicalName = "B_SUBMITTER",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 128
    )

    /**
     * PublisherID is narrower (30) than SourceID (128), so a value that fits one of these columns
     * need not fit the other.
     */
    private val PUBLISHER_ID = BuiltInColumnAttribute(
            name = "PublisherID",
            physicalName = "B_PUBID",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    private val SOURCE_ID = BuiltInColumnAttribute(
            name = "SourceID",
            physicalName = "B_SOURCEID",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 128
    )

    private val BRANCH_ID = BuiltInColumnAttribute(
            name = "BranchID",
            physicalName = "B_BRANCHID",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    private val FROM_EDITION = BuiltInColumnAttribute(
            name = "FromEdition",
            physicalName = "B_FROMEDITION",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    private val TO_EDITION = BuiltInColumnAttribute(
            name = "ToEdition",
            physicalName = "B_TOEDITION",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    /**
     * The second publisher and source pair copies the widths of the first pair, 30 and 128, under
     * names ending in 2.
     */
    private val PUBLISHER_ID_2 = BuiltInColumnAttribute(
            name = "PublisherID2",
            physicalName = "B_PUBID2",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    private val SOURCE_ID_2 = BuiltInColumnAttribute(
            name = "SourceID2",
            physicalName = "B_SOURCEID2",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 128
    )

    private val CLASSNAME = BuiltInColumnAttribute(
            name = "ClassName",
            physicalName = "B_CLASSNAME",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 128
    )

    /**
     * ConstraintName allows 257 characters, a width no other attribute in this object uses, while
     * ConstraintType keeps the common 30.
     */
    private val CONSTRAINT_NAME = BuiltInColumnAttribute(
            name = "ConstraintName",
            physicalName = "B_CONSTRAINTNAME",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 257
    )

    private val CONSTRAINT_TYPE = BuiltInColumnAttribute(
            name = "ConstraintType",
            physicalName = "B_CONSTRAINTTYPE",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    /**
     * The physical name B_MATCHGRP is shortened from the lookup name, so both spellings have to be
     * kept apart when mapping columns.
     */
    private val MATCH_GROUP_ID = BuiltInColumnAttribute(
            name = "MatchGroupID",
            physicalName = "B_MATCHGRP",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    /**
     * Although marked deprecated, this attribute stays in the lookup list, so
     * getBuiltInColumnAttribute("OldMatchGroupID") still returns it. The annotation only makes the
     * compiler warn at references such as the list entry below.
     */
    @Deprecated("OldMatchGroupID is deprecated and should not be used.")
    private val OLD_MATCH_GROUP_ID = BuiltInColumnAttribute(
            name = "OldMatchGroupID",
            physicalName = "B_OLDMATCHGRP",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    /**
     * CreationDate and UpdateDate follow the same TIMESTAMP pattern as BatchDate, with precision 6
     * and abbreviated physical names B_CREDATE and B_UPDDATE.
     */
    private val CREATION_DATE = BuiltInColumnAttribute(
            name = "CreationDate",
            physicalName = "B_CREDATE",
            physicalType = PhysicalDataType.TIMESTAMP,
            logicalType = LogicalDataType.TIMESTAMP,
            precision = 6
    )

    private val UPDATE_DATE = BuiltInColumnAttribute(
            name = "UpdateDate",
            physicalName = "B_UPDDATE",
            physicalType = PhysicalDataType.TIMESTAMP,
            logicalType = LogicalDataType.TIMESTAMP,
            precision = 6
    )

    private val CREATOR = BuiltInColumnAttribute(
            name = "Creator",
            physicalName = "B_CREATOR",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 128
    )

    /**
     * Lookups must use the exact spelling "Updator", because the name comparison is case-sensitive
     * and exact.
     */
    private val UPDATOR = BuiltInColumnAttribute(
            name = "Updator",
            physicalName = "B_UPDATOR",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 128
    )

    /**
     * "XgStatus" maps to the plain physical column B_STATUS, which does not carry the Xg part of
     * the name.
     */
    private val XG_STATUS = BuiltInColumnAttribute(
            name = "XgStatus",
            physicalName = "B_STATUS",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    private val RECORD_LOCATION = BuiltInColumnAttribute(
            name = "RecordLocation",
            physicalName = "B_RECORDLOCATION",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    private val ERROR_STATUS = BuiltInColumnAttribute(
            name = "ErrorStatus",
            physicalName = "B_ERROR_STATUS",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    private val PENDING_ACTIONS = BuiltInColumnAttribute(
            name = "PendingActions",
            physicalName = "B_PENDINGACTIONS",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    private val VIEW_TYPE = BuiltInColumnAttribute(
            name = "ViewType",
            physicalName = "B_VIEWTYPE",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    /**
     * OriginalBatchID uses the same NUMBER(38,0) shape as BatchID.
     */
    private val ORIGINAL_BATCH_ID = BuiltInColumnAttribute(
            name = "OriginalBatchID",
            physicalName = "B_ORIGINALBATCHID",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    private val MASTERS_COUNT = BuiltInColumnAttribute(
            name = "MastersCount",
            physicalName = "B_MASTERSCOUNT",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    /**
     * MatchScore is stored as a whole number with scale 0, so it holds no fractional part.
     */
    private val MATCH_SCORE = BuiltInColumnAttribute(
            name = "MatchScore",
            physicalName = "B_MATCHSCORE",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    private val MATCH_RULE = BuiltInColumnAttribute(
            name = "MatchRule",
            physicalName = "B_MATCHRULE",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 128
    )

    /**
     * UUID attributes set neither precision, scale nor length; the physical name B_XGRP is
     * abbreviated from the lookup name "ExclusionGroupID".
     */
    private val EXCLUSION_GROUP_ID = BuiltInColumnAttribute(
            name = "ExclusionGroupID",
            physicalName = "B_XGRP",
            physicalType = PhysicalDataType.UUID,
            logicalType = LogicalDataType.UUID
    )

    /**
     * ConfidenceScore is stored as a whole number, while ConfidenceScoreType below is a
     * 30-character string.
     */
    private val CONFIDENCE_SCORE = BuiltInColumnAttribute(
            name = "ConfidenceScore",
            physicalName = "B_CONFSCORE",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    private val CONFIDENCE_SCORE_TYPE = BuiltInColumnAttribute(
            name = "ConfidenceScoreType",
            physicalName = "B_CONFSCORETYPE",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    private val FUZZY_LOOKUP_SCORE = BuiltInColumnAttribute(
            name = "FuzzyLookupScore",
            physicalName = "FuzzyLookupScore",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    /**
     * Boolean attributes set only the two data types, with no precision, scale or length.
     */
    private val IS_CONFIRMED = BuiltInColumnAttribute(
            name = "IsConfirmed",
            physicalName = "B_ISCONFIRMED",
            physicalType = PhysicalDataType.BOOLEAN,
            logicalType = LogicalDataType.BOOLEAN
    )

    private val CONFIRMATION_STATUS = BuiltInColumnAttribute(
            name = "ConfirmationStatus",
            physicalName = "B_CONFIRMATIONSTATUS",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    private val HAS_SUGGESTED_MERGE = BuiltInColumnAttribute(
            name = "HasSuggestedMerge",
            physicalName = "B_HASSUGGMERGE",
            physicalType = PhysicalDataType.BOOLEAN,
            logicalType = LogicalDataType.BOOLEAN
    )

    /**
     * The suggested-merge attributes repeat the shapes of their plain counterparts: NUMBER(38,0)
     * for the ID, score and masters count, and VARCHAR(30) for the score type.
     */
    private val SUGGESTED_MERGE_ID = BuiltInColumnAttribute(
            name = "SuggestedMergeID",
            physicalName = "B_SUGGMERGEID",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    private val SUGGESTED_MERGE_CONFIDENCE_SCORE = BuiltInColumnAttribute(
            name = "SuggestedMergeConfidenceScore",
            physicalName = "B_SUGGMERGECONFSCORE",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    private val SUGGESTED_MERGE_CONFIDENCE_SCORE_TYPE = BuiltInColumnAttribute(
            name = "SuggestedMergeConfidenceScoreType",
            physicalName = "B_SUGGMERGECONFSCORETYPE",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    private val SUGGESTED_MERGE_MASTERS_COUNT = BuiltInColumnAttribute(
            name = "SuggestedMergeMastersCount",
            physicalName = "B_SUGGMERGEMASTERSCOUNT",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    /**
     * Deprecated like OldMatchGroupID, yet still in the lookup list, so it still resolves by name;
     * the same holds for the two deprecated counts below.
     */
    @Deprecated("MergedConfirmedCount is deprecated and should not be used.")
    private val MERGED_CONFIRMED_COUNT = BuiltInColumnAttribute(
            name = "MergedConfirmedCount",
            physicalName = "B_CONFIRMEDCOUNT",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    @Deprecated("MergedUnconfirmedCount is deprecated and should not be used.")
    private val MERGED_UNCONFIRMED_COUNT = BuiltInColumnAttribute(
            name = "MergedUnconfirmedCount",
            physicalName = "B_UNCONFIRMEDCOUNT",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    @Deprecated("NewMastersCount is deprecated and should not be used.")
    private val NEW_MASTERS_COUNT = BuiltInColumnAttribute(
            name = "NewMastersCount",
            physicalName = "B_NEWMASTERSCOUNT",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    /**
     * OperationID is a 128-character string while DupsOperationID below is a NUMBER(38,0), so code
     * moving values between these two columns cannot assume one type.
     */
    private val OPERATION_ID = BuiltInColumnAttribute(
            name = "OperationID",
            physicalName = "B_OPERATIONID",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 128
    )

    private val DUPS_OPERATION_ID = BuiltInColumnAttribute(
            name = "DupsOperationID",
            physicalName = "B_DUPSOPERATIONID",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    /**
     * "DupsCheckoutCause" maps to B_CHECKOUTINCLUSION, a physical name unrelated in wording to the
     * lookup name.
     */
    private val DUPS_CHECKOUT_CAUSE = BuiltInColumnAttribute(
            name = "DupsCheckoutCause",
            physicalName = "B_CHECKOUTINCLUSION",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    /**
     * Each Original attribute from here to OriginalConfidenceScoreType repeats the physical type
     * and width of the attribute without the Original prefix, for example VARCHAR(30) for both
     * confirmation statuses and UUID for both exclusion group IDs.
     */
    private val ORIGINAL_CONFIRMATION_STATUS = BuiltInColumnAttribute(
            name = "OriginalConfirmationStatus",
            physicalName = "B_ORIGINALCONFIRMATIONSTATUS",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    private val ORIGINAL_EXCLUSION_GROUP_ID = BuiltInColumnAttribute(
            name = "OriginalExclusionGroupID",
            physicalName = "B_ORIGINALXGRP",
            physicalType = PhysicalDataType.UUID,
            logicalType = LogicalDataType.UUID
    )

    private val ORIGINAL_MASTERS_COUNT = BuiltInColumnAttribute(
            name = "OriginalMastersCount",
            physicalName = "B_ORIGINALMASTERSCOUNT",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    private val ORIGINAL_CONFIDENCE_SCORE = BuiltInColumnAttribute(
            name = "OriginalConfidenceScore",
            physicalName = "B_ORIGINALCONFSCORE",
            physicalType = PhysicalDataType.NUMBER,
            logicalType = LogicalDataType.LONG_INTEGER,
            precision = 38,
            scale = 0
    )

    private val ORIGINAL_CONFIDENCE_SCORE_TYPE = BuiltInColumnAttribute(
            name = "OriginalConfidenceScoreType",
            physicalName = "B_ORIGINALCONFSCORETYPE",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    /**
     * "DupsProgress" maps to B_DUPSMGMTPROGRESS, so the physical name is longer than the lookup
     * name suggests.
     */
    private val DUPS_PROGRESS = BuiltInColumnAttribute(
            name = "DupsProgress",
            physicalName = "B_DUPSMGMTPROGRESS",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    /**
     * DupsComments is the only CLOB and LONG_TEXT attribute here and sets no length.
     */
    private val DUPS_COMMENTS = BuiltInColumnAttribute(
            name = "DupsComments",
            physicalName = "B_DUPSMGMTCOMMENTS",
            physicalType = PhysicalDataType.CLOB,
            logicalType = LogicalDataType.LONG_TEXT
    )

    private val DELETE_TYPE = BuiltInColumnAttribute(
            name = "DeleteType",
            physicalName = "B_DELETETYPE",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    private val DELETE_AUTHOR = BuiltInColumnAttribute(
            name = "DeleteAuthor",
            physicalName = "B_DELETEAUTHOR",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 128
    )

    /**
     * DeleteDate follows the same TIMESTAMP precision 6 pattern as the other dates.
     */
    private val DELETE_DATE = BuiltInColumnAttribute(
            name = "DeleteDate",
            physicalName = "B_DELETEDATE",
            physicalType = PhysicalDataType.TIMESTAMP,
            logicalType = LogicalDataType.TIMESTAMP,
            precision = 6
    )

    private val DELETE_OPERATION = BuiltInColumnAttribute(
            name = "DeleteOperation",
            physicalName = "B_DELETEOPERATION",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 128
    )

    /**
     * DeletePath allows 4000 characters, the widest VARCHAR in this object; the next widest is
     * ConstraintName at 257.
     */
    private val DELETE_PATH = BuiltInColumnAttribute(
            name = "DeletePath",
            physicalName = "B_DELETEPATH",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 4000
    )

    /**
     * HasOverride follows the boolean pattern of IsConfirmed and HasSuggestedMerge.
     */
    private val HAS_OVERRIDE = BuiltInColumnAttribute(
            name = "HasOverride",
            physicalName = "B_HASOVERRIDE",
            physicalType = PhysicalDataType.BOOLEAN,
            logicalType = LogicalDataType.BOOLEAN
    )

    private val AUTHORING_TYPE = BuiltInColumnAttribute(
            name = "AuthoringType",
            physicalName = "B_AUTHORINGTYPE",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    /**
     * GoldenType is the last list entry, so a lookup for it compares against every attribute
     * before it returns.
     */
    private val GOLDEN_TYPE = BuiltInColumnAttribute(
            name = "GoldenType",
            physicalName = "B_GOLDENTYPE",
            physicalType = PhysicalDataType.VARCHAR,
            logicalType = LogicalDataType.STRING,
            length = 30
    )

    /**
     * Scans builtInColumnAttributes in list order and returns the first entry whose name equals
     * attributeName exactly and case-sensitively, so "LoadID" matches but "loadid" does not. When
     * nothing matches, the standard first call throws NoSuchElementException, so callers passing
     * names from outside the catalogue must be ready for that exception. If two entries ever
     * shared a name, the one earlier in the list would win. The scan is linear, taking one
     * comparison for LoadID and one per entry for GoldenType. The function may stand above the
     * list because it reads the list only when called, after the object is initialized.
     */
    fun getBuiltInColumnAttribute(attributeName: String): BuiltInColumnAttribute {
        return builtInColumnAttributes.first { it.name == attributeName }
    }

    /**
     * Lists every attribute declared above, in declaration order and including the deprecated
     * ones. That order decides lookup cost and which entry wins on a duplicate name. Moving this
     * declaration above any attribute val would let the list capture that val before it is set,
     * leaving a null entry at that position.
     */
    private val builtInColumnAttributes: List<BuiltInColumnAttribute> = listOf(
            LOAD_ID,
            BATCH_ID,
            FROM_BATCH_ID,
            TO_BATCH_ID,
            BATCH_DATE,
            BATCH_SUBMITTER,
            PUBLISHER_ID,
            SOURCE_ID,
            BRANCH_ID,
            FROM_EDITION,
            TO_EDITION,
            PUBLISHER_ID_2,
            SOURCE_ID_2,
            CLASSNAME,
            CONSTRAINT_NAME,
            CONSTRAINT_TYPE,
            MATCH_GROUP_ID,
            OLD_MATCH_GROUP_ID,
            CREATION_DATE,
            UPDATE_DATE,
            CREATOR,
            UPDATOR,
            XG_STATUS,
            RECORD_LOCATION,
            ERROR_STATUS,
            PENDING_ACTIONS,
            VIEW_TYPE,
            ORIGINAL_BATCH_ID,
            MASTERS_COUNT,
            MATCH_SCORE,
            MATCH_RULE,
            EXCLUSION_GROUP_ID,
            CONFIDENCE_SCORE,
            CONFIDENCE_SCORE_TYPE,
            FUZZY_LOOKUP_SCORE,
            IS_CONFIRMED,
            CONFIRMATION_STATUS,
            HAS_SUGGESTED_MERGE,
            SUGGESTED_MERGE_ID,
            SUGGESTED_MERGE_CONFIDENCE_SCORE,
            SUGGESTED_MERGE_CONFIDENCE_SCORE_TYPE,
            SUGGESTED_MERGE_MASTERS_COUNT,
            MERGED_CONFIRMED_COUNT,
            MERGED_UNCONFIRMED_COUNT,
            NEW_MASTERS_COUNT,
            OPERATION_ID,
            DUPS_OPERATION_ID,
            DUPS_CHECKOUT_CAUSE,
            ORIGINAL_CONFIRMATION_STATUS,
            ORIGINAL_EXCLUSION_GROUP_ID,
            ORIGINAL_MASTERS_COUNT,
            ORIGINAL_CONFIDENCE_SCORE,
            ORIGINAL_CONFIDENCE_SCORE_TYPE,
            DUPS_PROGRESS,
            DUPS_COMMENTS,
            DELETE_TYPE,
            DELETE_AUTHOR,
            DELETE_DATE,
            DELETE_OPERATION,
            DELETE_PATH,
            HAS_OVERRIDE,
            AUTHORING_TYPE,
            GOLDEN_TYPE
    )
}
