/*
 * Builds, for one entity seen through one workflow view type, the SemQL attribute list of that
 * view, its relationships to other views and the SQL mappings behind both. The constructor fixes
 * the current view name, and each public add method appends entries to rootAttributes while
 * recording a matching mapper, going through addAndMapScalarAttribute for columns or literals and
 * addAndMapRelationshipAttribute for navigations. All state is held in mutable protected
 * collections, so the order of add calls is the order of rootAttributes and, through
 * LinkedHashMap, of the mappers. Calling the same add method twice appends a second attribute,
 * while the mapper keyed by that name is overwritten. The methods here never write idAttributes or
 * fdnAttributes; addManyToOneNodes returns its FDN entry to the caller instead.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model

import com.drarara.commons.sql.meta.SQLDialect
import com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin.BuiltInColumnAttributes
import com.drarara.mdm.runtime.model.common.IColumnAttribute
import com.drarara.mdm.runtime.model.common.LogicalDataType
import com.drarara.mdm.runtime.model.dataaccess.ColumnNames
import com.drarara.mdm.runtime.model.logical.IAtomicAttribute
import com.drarara.mdm.runtime.model.logical.IComplexAttribute
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.logical.IForeignAttribute
import com.drarara.mdm.runtime.model.logical.IReference
import com.drarara.platform.language.semql.model.model.RelationshipNavigationDirection
import com.drarara.platform.language.semql.model.model.ScalarDataType
import com.drarara.platform.language.semql.model.model.SemQLAttribute
import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName
import com.drarara.platform.language.semql.model.model.SemQLRelationship
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.model.sqlmapping.EquijoinRelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.RelationshipSqlMapper
import com.drarara.platform.language.semql.model.sqlmapping.SingleTableViewSqlMapper

import java.util.Optional

/**
 * Holds state and offers factory methods.
 */
open class AttributesAndSqlMappingBuilderSupport(private val entity: IEntity,
                                                 private val workflowDataAccessViewType: WorkflowDataAccessViewType,
                                                 private val sqlDialect: SQLDialect) {

    /**
     * Set once in init as "<entity name>.<view type>" and used as one side of every relationship
     * this class builds.
     */
    protected val currentSemQLViewName: SemQLView.Name
    protected val idAttributes: MutableMap<SemQLView.Name, Collection<IColumnAttribute>> = mutableMapOf()
    /**
     * Per view, maps a single-part qualified name to the complex attribute; addUserDataAttributes
     * replaces the whole entry for the current view.
     */
    protected val complexAttributes: MutableMap<SemQLView.Name, MutableMap<SemQLAttributeQualifiedName, IComplexAttribute>> = mutableMapOf()
    /**
     * Same shape as the map returned by addManyToOneNodes: FDN attribute name to the reference and
     * the target view name.
     */
    protected val fdnAttributes: MutableMap<SemQLView.Name, MutableMap<SemQLAttributeQualifiedName, Pair<IReference, SemQLView.Name>>> = mutableMapOf()

    /**
     * Top-level attributes in call order: scalar leaves, grouping attributes and navigation
     * attributes, with no duplicate check.
     */
    protected val rootAttributes: MutableList<SemQLAttribute> = arrayListOf()

    protected val semQLRelationships: MutableList<SemQLRelationship> = arrayListOf()

    /**
     * Keys are one-part names for plain attributes and two-part names (complex, sub) for complex
     * sub-attributes.
     */
    protected val sqlMappersScalarAttributes: MutableMap<SemQLAttributeQualifiedName, SingleTableViewSqlMapper.AttributeSqlMapper> = LinkedHashMap()
    protected val sqlMappersRelationships: MutableMap<SemQLRelationship.Name, RelationshipSqlMapper> = LinkedHashMap()

    init {
        // For example, entity "Customer" with a view type whose string form is "T" gives the view
        // name "Customer.T".
        this.currentSemQLViewName = buildViewName(entity.name, this.workflowDataAccessViewType)
    }


    fun addPkAttributes() {
        val attributeName = entity.pkAttribute.name
        // No column or type is given, so both come from the primary key attribute (its physical
        // name and logical type).
        addAndMapScalarAttribute(attributeName, entity.pkAttribute)
    }

    fun addGoldPkAttribute() {
        // For a primary key named "ID" this adds "Gold_ID", typed and mapped exactly like the
        // primary key column.
        val attributeName = "Gold_${entity.pkAttribute.name}"
        addAndMapScalarAttribute(attributeName, entity.pkAttribute)
    }

    fun addBuiltinAttribute(builtInAttributeName: String) {
        // The builtin name is both the lookup key and the SemQL attribute name, and the attribute
        // maps to the builtin's physical column.
        val builtInColumnAttribute = BuiltInColumnAttributes.getBuiltInColumnAttribute(builtInAttributeName)
        addAndMapScalarAttribute(builtInAttributeName, builtInColumnAttribute)
    }

    /**
     * Add several builtin Attributes.
     *
     * @param builtinAttributeNames names of builtin attributes to add
     */
    fun addBuiltinAttributes(builtinAttributeNames: List<String>) {
        // -- Add built-in attributes --------------------------------------------------------------------------
        builtinAttributeNames.forEach { builtInAttributeName -> addBuiltinAttribute(builtInAttributeName) }
    }

    fun addViewTypeAttribute() {
        val builtInColumnAttribute = BuiltInColumnAttributes.getBuiltInColumnAttribute("ViewType")
        // Produces a dialect string literal of the view type's name, so every row of the view
        // reports its own type as a constant.
        val viewTypeSqlExpression = sqlDialect.toStringLiteral(workflowDataAccessViewType.name)

        // The attribute name comes from the builtin attribute rather than the lookup key, and the
        // literal takes precedence over any column in addAndMapScalarAttribute.
        addAndMapScalarAttribute(builtInColumnAttribute.name, builtInColumnAttribute, literalExpression = Optional.of(viewTypeSqlExpression))
    }

    fun addAuthoringTypeAttribute() {
        // -- Add AuthoringTypeAttribute ---------------------------------------------------------------------------
        if (entity.isMultiPub) {
            // Multi-publisher entities store the value, so it maps to the real column.
            addBuiltinAttribute("AuthoringType")
        } else {
            val builtInColumnAttribute = BuiltInColumnAttributes.getBuiltInColumnAttribute("AuthoringType")
            // Other entities get the constant 'DATA_ENTRY' instead of a column read.
            val litteralExpression = sqlDialect.toStringLiteral("DATA_ENTRY")

            addAndMapScalarAttribute("AuthoringType", builtInColumnAttribute, literalExpression = Optional.of(litteralExpression))
        }
    }

    fun addGoldenTypeAttribute() {
        // -- Add GoldenTypeAttribute ---------------------------------------------------------------------------
        if (entity.isMultiPub) {
            // Multi-publisher entities read the stored column.
            addBuiltinAttribute("GoldenType")
        } else {
            val builtInColumnAttribute = BuiltInColumnAttributes.getBuiltInColumnAttribute("GoldenType")
            // Other entities get the constant 'DE_BASED'.
            val litteralExpression = sqlDialect.toStringLiteral("DE_BASED")

            addAndMapScalarAttribute("GoldenType", builtInColumnAttribute, literalExpression = Optional.of(litteralExpression))
        }
    }

    fun addBranchIdAttribute() {
        // -- Add BranchID as a constant column ---------------------------------------------------------------------------
        val builtInColumnAttribute = BuiltInColumnAttributes.getBuiltInColumnAttribute("BranchID")
        // A quoted string literal "0", not a numeric literal; the type still comes from the
        // builtin attribute.
        val litteralExpression = sqlDialect.toStringLiteral("0")

        addAndMapScalarAttribute("BranchID", builtInColumnAttribute, literalExpression = Optional.of(litteralExpression))
    }


    fun addFromEditionAttribute() {
        // -- Add FromEdition as a constant column ---------------------------------------------------------------------------
        val builtInColumnAttribute = BuiltInColumnAttributes.getBuiltInColumnAttribute("FromEdition")
        // Also a quoted string literal "0", with the type taken from the builtin attribute.
        val litteralExpression = sqlDialect.toStringLiteral("0")

        addAndMapScalarAttribute("FromEdition", builtInColumnAttribute, literalExpression = Optional.of(litteralExpression))
    }

    fun addToEditionAttribute() {
        // -- Add ToEdition as a constant column ---------------------------------------------------------------------------
        val builtInColumnAttribute = BuiltInColumnAttributes.getBuiltInColumnAttribute("ToEdition")
        // SQL NULL, not a quoted string literal.
        val litteralExpression = "null"

        addAndMapScalarAttribute("ToEdition", builtInColumnAttribute, literalExpression = Optional.of(litteralExpression))
    }

    fun addCopiedFromAttribute() {
        // -- Add CopiedFrom mapped to the B_COPIEDFROM column ---------------------------------------------------------------------------
        addAndMapScalarAttribute("CopiedFrom", entity.pkAttribute, columnName = Optional.of("B_COPIEDFROM"))
    }


    /**
     * Atomic attributes become scalar leaves under their own names; complex attributes become
     * grouping attributes whose sub-attributes are mapped under two-part names.
     */
    fun addUserDataAttributes() {
        // -- Add user data attributes and map them -----------------------------------------------------------------------
        val userDataComplexAttributes = mutableMapOf<SemQLAttributeQualifiedName, IComplexAttribute>()

        entity.attributes.filterIsInstance<IAtomicAttribute>().forEach { atomicAttribute ->
            addAndMapScalarAttribute(atomicAttribute.name, atomicAttribute)
        }

        entity.attributes.filterIsInstance<IComplexAttribute>().forEach { complexAttribute ->
            val complexAtomicAttributes = complexAttribute.complexAtomicAttributes
            // Each child leaf is typed from the sub-attribute's own logical type.
            val childAttributes = complexAtomicAttributes.map({ subAttribute ->
                SemQLAttribute.ScalarLeafAttribute(subAttribute.name, this.toScalarDataType(subAttribute))
            })
            // The grouping attribute itself is typed String(4000), whatever its children are.
            this.rootAttributes.add(SemQLAttribute.GroupingAttribute(SemQLAttribute.Name(complexAttribute.name), childAttributes, ScalarDataType.String(4000)))

            // -- Add SQL mapping for each sub attribute of the complex attribute -------
            complexAttribute.complexAtomicAttributes.forEach { subAttribute ->
                val semQLAttributeQualifiedName = SemQLAttributeQualifiedName(subAttribute.complexAttribute.name, subAttribute.name)
                // The column name is derived by ColumnNames from the sub-attribute, not taken from
                // a physicalName as for scalar attributes.
                val columnName = ColumnNames.columnName(subAttribute)

                this.sqlMappersScalarAttributes[semQLAttributeQualifiedName] = SingleTableViewSqlMapper.TableColumnSqlMapper(columnName)
            }

            // -- Register the complex attribute for the current view -----------------
            userDataComplexAttributes[SemQLAttributeQualifiedName(complexAttribute.name)] = complexAttribute
        }

        // Assigned after the loops, replacing any previous map for this view, so a second call
        // keeps only the latest set.
        this.complexAttributes[currentSemQLViewName] = userDataComplexAttributes

    }

    /**
     * The current view is the many side. It adds FDN_<toRole> as an unmapped string, FID_<foreign>
     * read from F_<physical role name> with the referenced key's type, and for fuzzy-matched
     * targets PublisherID_ and SourceID_ columns, then a navigation under the to-role name.
     */
    fun addManyToOneNodes(reference: IReference, targetViewType: WorkflowDataAccessViewType, leftToRightAttributes: List<Pair<SemQLAttributeQualifiedName, SemQLAttributeQualifiedName>>): Map<SemQLAttributeQualifiedName, Pair<IReference, SemQLView.Name>> {
        val foreignAttribute = reference.getForeignAttribute()
        val targetViewName = buildViewName(reference.getToEntity().name, targetViewType)

        // -- Add many-to-one foreign attributes, Drarara attributes and matching columns --
        val fdnForeignAttribute = this.addForeignDNAttribute(reference, targetViewName)
        this.addFidForeignAttributeWithFColumn(foreignAttribute)


        // Fuzzy-matched target entities also need the foreign publisher (FP_) and source (FS_)
        // columns.
        if (foreignAttribute.toEntity.isFuzzyMatched) {
            this.addPublisherIdForeignAttribute(foreignAttribute)
            this.addSourceIdForeignAttribute(foreignAttribute)
        }

        // Entity "Order", reference "Cust", current view type A and target B give
        // "Referenced_Order_Cust_A_B"; the child view type comes first.
        val relationshipName = SemQLRelationship.Name("Referenced_" + entity.name + "_" + reference.name + "_" + this.workflowDataAccessViewType + "_" + targetViewType)

        // -- Add navigation to parent entity associated---------------------------------------------------------------------------
        val toRoleName = reference.getToRoleName()
        val navigateRelationshipAttribute = SemQLAttribute.NavigateRelationshipAttribute(SemQLAttribute.Name(toRoleName), relationshipName, RelationshipNavigationDirection.LEFT_TO_RIGHT)

        // Left side is this view with zero or more rows, right side the parent view with at most
        // one; leftToRightAttributes is handed unchanged to the equijoin mapper.
        this.addAndMapRelationshipAttribute(navigateRelationshipAttribute, SemQLRelationship.RelSide.zeroOrMore(currentSemQLViewName), SemQLRelationship.RelSide.zeroOrOne(targetViewName), leftToRightAttributes)

        // The FDN entry is returned, not stored in fdnAttributes.
        return fdnForeignAttribute
    }

    fun addOneToManyNodes(reference: IReference, targetViewType: WorkflowDataAccessViewType, leftToRightAttributes: List<Pair<SemQLAttributeQualifiedName, SemQLAttributeQualifiedName>>) {
        // The target (child) view type is placed before the current one, so the child side's view
        // type is always first; entity.name here is the current, referenced entity.
        val relationshipName = SemQLRelationship.Name("Referencing_" + entity.name + "_" + reference.name + "_" + targetViewType + "_" + this.workflowDataAccessViewType)

        // -- Add navigation to child entity associated---------------------------------------------------------------------------
        val fromRoleName = reference.fromRoleName
        // Navigates RIGHT_TO_LEFT under the from-role name, because the current view is the right
        // side of this relationship.
        val navigateRelationshipAttribute = SemQLAttribute.NavigateRelationshipAttribute(SemQLAttribute.Name(fromRoleName), relationshipName, RelationshipNavigationDirection.RIGHT_TO_LEFT)
        val targetViewName = buildViewName(reference.getFromEntity().name, targetViewType)

        // The child view is the left side with zero or more rows, the current view the right side
        // with at most one.
        this.addAndMapRelationshipAttribute(navigateRelationshipAttribute,
                SemQLRelationship.RelSide.zeroOrMore(targetViewName),
                SemQLRelationship.RelSide.zeroOrOne(currentSemQLViewName),
                leftToRightAttributes)
    }

    fun addLineageToOne(attributeName: String, targetViewType: WorkflowDataAccessViewType, leftToRightAttributes: List<Pair<SemQLAttributeQualifiedName, SemQLAttributeQualifiedName>>) {

        // Relationship between two views of the same entity, named current view type first.
        val relationshipName = SemQLRelationship.Name("Lineage_" + entity.name + "_" + this.workflowDataAccessViewType + "_" + targetViewType)


        // This overload takes the attribute name as a plain String rather than a
        // SemQLAttribute.Name.
        val navigateRelationshipAttribute = SemQLAttribute.NavigateRelationshipAttribute(attributeName, relationshipName, RelationshipNavigationDirection.LEFT_TO_RIGHT)

        val targetViewName = buildViewName(entity.name, targetViewType)

        // Each row of this view links to exactly one row of the target view.
        this.addAndMapRelationshipAttribute(navigateRelationshipAttribute,
                SemQLRelationship.RelSide.zeroOrMore(currentSemQLViewName),
                SemQLRelationship.RelSide.exactlyOne(targetViewName),
                leftToRightAttributes)
    }

    fun addLineageToMany(attributeName: String, targetViewType: WorkflowDataAccessViewType, leftToRightAttributes: List<Pair<SemQLAttributeQualifiedName, SemQLAttributeQualifiedName>>) {

        // The target view type comes first, so called on view B with target A it yields
        // "Lineage_<entity>_A_B", the same name addLineageToOne builds on view A with target B.
        val relationshipName = SemQLRelationship.Name("Lineage_" + entity.name + "_" + targetViewType + "_" + this.workflowDataAccessViewType)


        val navigateRelationshipAttribute = SemQLAttribute.NavigateRelationshipAttribute(attributeName, relationshipName, RelationshipNavigationDirection.RIGHT_TO_LEFT)
        val targetViewName = buildViewName(entity.name, targetViewType)

        // Mirror of addLineageToOne: the target view is the many side and this view the
        // exactly-one side, navigated right to left.
        this.addAndMapRelationshipAttribute(navigateRelationshipAttribute, SemQLRelationship.RelSide.zeroOrMore(targetViewName), SemQLRelationship.RelSide.exactlyOne(currentSemQLViewName), leftToRightAttributes)
    }

    /**
     * The FDN attribute is added to rootAttributes only; no scalar SQL mapper is registered, and
     * the reference and target view are returned for the caller to resolve.
     */
    private fun addForeignDNAttribute(reference: IReference, targetViewName: SemQLView.Name): Map<SemQLAttributeQualifiedName, Pair<IReference, SemQLView.Name>> {
        val toRoleName = reference.getToRoleName()
        val foreignDnAttributeName = fdnAttributeName(toRoleName)
        // Always typed String(4000), independent of the referenced entity.
        val foreignSemQLAttribute = SemQLAttribute.ScalarLeafAttribute(foreignDnAttributeName, ScalarDataType.String(4000))
        this.rootAttributes.add(foreignSemQLAttribute)

        return mapOf(SemQLAttributeQualifiedName(foreignDnAttributeName) to Pair(reference, targetViewName))
    }

    private fun addFidForeignAttributeWithFColumn(foreignAttribute: IForeignAttribute) {
        val foreignAttributeName = "FID_" + foreignAttribute.name
        val foreignColumnName = "F_" + foreignAttribute.toRolePhysicalName
        // The type comes from the referenced primary key, while the column is F_ plus the role's
        // physical name.
        this.addAndMapScalarAttribute(foreignAttributeName, foreignAttribute.referencedPKAttribute, columnName = Optional.of(foreignColumnName))
    }

    private fun addPublisherIdForeignAttribute(foreignAttribute: IForeignAttribute) {
        val publisherIdForeignAttributeName = "PublisherID_" + foreignAttribute.name
        val publisherIdForeignColumnName = "FP_" + foreignAttribute.toRolePhysicalName

        // No column attribute exists here, so both the String(30) type and the FP_ column must be
        // passed to satisfy the checks in addAndMapScalarAttribute.
        this.addAndMapScalarAttribute(publisherIdForeignAttributeName,
                scalarDataType = Optional.of(ScalarDataType.String(30)),
                columnName = Optional.of(publisherIdForeignColumnName))

    }

    private fun addSourceIdForeignAttribute(foreignAttribute: IForeignAttribute) {
        val sourceIdForeignAttributeName = "SourceID_" + foreignAttribute.name
        val sourceIdForeignColumnName = "FS_" + foreignAttribute.toRolePhysicalName

        // Likewise needs an explicit type, String(128), and the FS_ column.
        this.addAndMapScalarAttribute(sourceIdForeignAttributeName,
                scalarDataType = Optional.of(ScalarDataType.String(128)),
                columnName = Optional.of(sourceIdForeignColumnName))

    }

    /**
     * Shared by all scalar additions. Without a column attribute, callers must give a type and
     * either a column or a literal; a literal wins over a column, and the column falls back to the
     * attribute's physicalName.
     */
    private fun addAndMapScalarAttribute(attributeName: String, columnAttribute: IColumnAttribute? = null, scalarDataType: Optional<ScalarDataType> = Optional.empty(), columnName: Optional<String> = Optional.empty(), literalExpression: Optional<String> = Optional.empty()) {
        if (!scalarDataType.isPresent && columnAttribute == null) {
            throw IllegalArgumentException("A ScalarDataType should be used when IColumnAttribute is null")
        }
        if (!columnName.isPresent && !literalExpression.isPresent && columnAttribute == null) {
            throw IllegalArgumentException("A columnName or a literalExpression should be used when IColumnAttribute is null")
        }

        // Reaching this lambda means no type was given, so the first check has already ensured
        // columnAttribute is not null.
        val resolvedScalarDataType = scalarDataType.orElseGet({ this.toScalarDataType(columnAttribute!!) })
        this.rootAttributes.add(SemQLAttribute.ScalarLeafAttribute(attributeName, resolvedScalarDataType))

        if (literalExpression.isPresent) {
            // The mapper is keyed by a single-part name, so a repeated attribute name overwrites
            // the earlier mapper.
            this.sqlMappersScalarAttributes[SemQLAttributeQualifiedName(attributeName)] = SingleTableViewSqlMapper.LiteralExpression(literalExpression.get())
        } else {
            // When no column name is given, the second check guarantees columnAttribute is
            // present, so the physical name is used.
            val columnNameToMap = columnName.orElseGet({ columnAttribute?.physicalName })
            this.sqlMappersScalarAttributes[SemQLAttributeQualifiedName(attributeName)] = SingleTableViewSqlMapper.TableColumnSqlMapper(columnNameToMap)
        }
    }

    /**
     * Shared by the four relationship methods: the navigation attribute's relationship name ties
     * together the attribute, the relationship and its equijoin mapper.
     */
    private fun addAndMapRelationshipAttribute(navigateRelationshipAttribute: SemQLAttribute.NavigateRelationshipAttribute, lefSide: SemQLRelationship.RelSide, rightSide: SemQLRelationship.RelSide,
                                               leftToRightAttributes: List<Pair<SemQLAttributeQualifiedName, SemQLAttributeQualifiedName>>) {
        val relationshipName = navigateRelationshipAttribute.getRelationshipName()

        // -- Add navigation attribute, relationship and its equijoin SQL mapping
        this.rootAttributes.add(navigateRelationshipAttribute)
        this.semQLRelationships.add(SemQLRelationship(relationshipName, lefSide, rightSide))
        // Keyed by relationship name, so a repeated name replaces the mapper while
        // semQLRelationships gains a second entry.
        this.sqlMappersRelationships[relationshipName] = EquijoinRelationshipSqlMapper(leftToRightAttributes)
    }


    /**
     * DECIMAL takes precision and scale, STRING takes length and TIMESTAMP takes precision from
     * the attribute; any other logical type throws UnsupportedOperationException.
     */
    private fun toScalarDataType(columnAttribute: IColumnAttribute): ScalarDataType {
        return when (columnAttribute.logicalType) {
            LogicalDataType.BINARY -> ScalarDataType.Binary
            LogicalDataType.BOOLEAN -> ScalarDataType.Boolean
            LogicalDataType.DATE -> ScalarDataType.Date
            LogicalDataType.DECIMAL -> ScalarDataType.Decimal(columnAttribute.precision, columnAttribute.scale)
            LogicalDataType.INTEGER -> ScalarDataType.Integer
            LogicalDataType.BYTE_INTEGER -> ScalarDataType.ByteInteger
            LogicalDataType.LONG_INTEGER -> ScalarDataType.LongInteger
            LogicalDataType.LONG_TEXT -> ScalarDataType.UnlimitedString
            LogicalDataType.SHORT_INTEGER -> ScalarDataType.ShortInteger
            LogicalDataType.STRING -> ScalarDataType.String(columnAttribute.length)
            LogicalDataType.TIMESTAMP -> ScalarDataType.Timestamp(columnAttribute.precision)
            LogicalDataType.UUID -> ScalarDataType.UUID
            else -> throw UnsupportedOperationException("${columnAttribute.logicalType}: unexpected data type")
        }
    }

    /**
     * Also used for target views, so the names produced for relationship sides match the current
     * view name of a builder created for that entity and view type.
     */
    private fun buildViewName(entityName: String, viewType: WorkflowDataAccessViewType): SemQLView.Name {
        return SemQLView.Name("$entityName.$viewType")
    }

    /**
     * For a role named "Customer" this gives "FDN_Customer".
     */
    private fun fdnAttributeName(foreignAttribute: String): String {
        return "FDN_$foreignAttribute"
    }


}
