package com.drarara.datahub.runtime.workflow.adapter.semql.model

import com.drarara.commons.util.lang.SystemProperties
import com.drarara.mdm.runtime.model.common.IColumnAttribute
import com.drarara.mdm.runtime.model.dataaccess.DataAccessSelectExpression
import com.drarara.mdm.runtime.model.logical.IComplexAtomicAttribute
import com.drarara.mdm.runtime.model.logical.IComplexAttribute
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.logical.IReference
import com.drarara.platform.language.semql.model.attrprovider.SemQLModelAttributeExpression
import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName
import com.drarara.platform.language.semql.model.model.SemQLView
import com.drarara.platform.language.semql.model.sqlgen.SemQLModelSemQLParser
import com.drarara.platform.language.semql.parsing.ParsingResult
import com.drarara.platform.language.semql.parsing.ast.AttributeSpecExpr
import com.drarara.platform.language.semql.parsing.ast.LanguageElement
import com.drarara.platform.language.semql.parsing.attributes.SemQLAttributeExpression
import com.drarara.platform.language.semql.rewrite.DefaultSemQLSymbolRewriteCallbck
import com.drarara.platform.language.semql.rewrite.PrefixingWithViewPathRewriteCallback
import com.drarara.platform.language.semql.rewrite.SemQLRewriteUtil

/**
 * This class rewrites expression sql snippets containing pseudo displayname attribute
 * and make them usable directly. Those "pseudo-attribute" could be of 2 types :
 *   - Complex attributes : those are concatenated strings of atomic attributes
 *   - Foreign DisplayNames : foreign display names referenced from a *Gd_<entity>
 */
class DisplayNamesRewriter(private val semQLModelSemQLParser: SemQLModelSemQLParser,
                           private val fdnAttributes : Map<SemQLView.Name, Map<SemQLAttributeQualifiedName, Pair<IReference, SemQLView.Name>>>,
                           private val complexAttributes: Map<SemQLView.Name, Map<SemQLAttributeQualifiedName, IComplexAttribute>>,
                           private val targetIdAttributes: Map<SemQLView.Name, Collection<IColumnAttribute>>) {
  fun rewriteExpression(semQLViewName : SemQLView.Name, semQLExpression: String) : String {
    val parsingResult = semQLModelSemQLParser.parseExpression(semQLViewName, semQLExpression)
    // Top-level expressions start at depth 0. Each foreign display name followed adds one level.
    return rewriteDisplayNameAttributesToExpressionAttributes(0, parsingResult)
  }

  private fun rewriteDisplayNameAttributesToExpressionAttributes(
    currentDepth: Int,
    result: ParsingResult<out LanguageElement>): String {
    return SemQLRewriteUtil.rewriteSemQL(result, object :DefaultSemQLSymbolRewriteCallbck() {

      override fun rewriteAttribute(attributeExpr: AttributeSpecExpr, semqlAttr: SemQLAttributeExpression): String {
        if (semqlAttr is SemQLModelAttributeExpression.ModelAttribute) {
          val complexAttribute = complexAttributes[semqlAttr.viewName]?.get(SemQLAttributeQualifiedName(semqlAttr.attributeName))
          val foreignDisplayNameAttribute = fdnAttributes[semqlAttr.viewName]?.get(SemQLAttributeQualifiedName(semqlAttr.attributeName))

          return when {
            // Foreign display names are checked before complex attributes, so if a name appears in
            // both maps the foreign one wins.
            foreignDisplayNameAttribute != null -> {
              val targetViewName = foreignDisplayNameAttribute.second
              val ref = foreignDisplayNameAttribute.first
              // getValue throws if the target view has no entry. Every view named in fdnAttributes
              // needs identifier attributes in targetIdAttributes.
              rewriteForeignDisplayName(semqlAttr.pathToView, ref, targetViewName, currentDepth, targetIdAttributes.getValue(targetViewName))
            }
            complexAttribute != null -> rewriteComplexDisplayName(complexAttribute)
            else -> super.rewriteAttribute(attributeExpr, semqlAttr)
          }
        }
        // Attributes that are not model attributes keep the default rewriting.
        return super.rewriteAttribute(attributeExpr, semqlAttr)
      }
    })
  }

  /**
   * This function rewrites native display name of referenced entities. The returned String instead
   * of containing only the display attribute of the target view contains an expression involving attributes
   * starting from the source view.
   *
   * Ex :  have a view "Gd_ORDERS" with a "CUSTOMER" reference to a view "Gd_CUSTOMERS" the display name of "Gd_CUSTOMERS"
   * being "concat(NAME, concat(FIRST_NAME, ' '))"
   *
   * We get back as result :
   * "concat(CUSTOMER.NAME, concat(CUSTOMER.FIRST_NAME, ' '))" in order for the expression to be usable in the
   * context of "Gd_ORDERS"
   */
  internal fun rewriteForeignDisplayName(
    pathToView: String,
    reference: IReference,
    targetViewName: SemQLView.Name,
    currentDepth: Int,
    targetIdAttributes: Collection<IColumnAttribute>): String {
    // Bounds recursion through reference chains, which may form cycles. Calls at depths 0 through
    // the limit expand (0 to 4 with the default of 4), and anything deeper becomes the SQL literal
    // null.
    if (currentDepth > displayNameMaxDepth()) {
      return "null"
    }
    // An empty path means the reference starts at the root view. Otherwise the paths chain, so
    // ORDER plus CUSTOMER gives ORDER.CUSTOMER.
    val fullPathToTargetView = if (pathToView.isEmpty()) reference.toRoleName else
      "$pathToView.${reference.toRoleName}"
    val toEntity = reference.toEntity
    val displayNameExpressionForTarget = computeTargetDisplayNameExpression(currentDepth,
                                                                            targetViewName,
                                                                            toEntity,
                                                                            targetIdAttributes)

    // This must run after the nested rewrite. Nested references come back relative to the target
    // view (for example ADDRESS.CITY), so one prefixing pass turns them into
    // CUSTOMER.ADDRESS.CITY. The text is parsed again because the rewrite returns a plain string.
    val contextualizedDisplayName = prefixAttributesWithPath(targetViewName, displayNameExpressionForTarget, fullPathToTargetView)

    // Wrapping happens after prefixing so the null check uses the full path. For example, path
    // CUSTOMER with id ID gives "case when (CUSTOMER.ID is not null) then ... else null end".
    return wrapForNullReferencesHandling(contextualizedDisplayName, fullPathToTargetView, targetIdAttributes)
  }

  private fun computeTargetDisplayNameExpression(currentDepth: Int,
                                                 targetViewName: SemQLView.Name,
                                                 targetEntity: IEntity,
                                                 targetIdAttributes: Collection<IColumnAttribute>): String {
    val parsedTargetDisplayNameExpression = semQLModelSemQLParser.parseExpression(targetViewName,
                                                                                  getDisplayNameExpression(
                                                                                    targetEntity))
    // If the target's display card expression does not parse, the entity name plus its identifiers
    // is used instead of failing.
    if (!parsedTargetDisplayNameExpression.hasErrors()) {
      return rewriteDisplayNameAttributesToExpressionAttributes(currentDepth + 1, parsedTargetDisplayNameExpression)
    }
    else {
      return getFallbackDisplayNameExpression(targetEntity, targetIdAttributes)
    }
  }

  private fun prefixAttributesWithPath(targetViewName: SemQLView.Name,
                                       originalExpression: String,
                                       prefixingPath: String): String {
    val result = semQLModelSemQLParser.parseExpression(targetViewName, originalExpression)
    return SemQLRewriteUtil.rewriteSemQL(result,
                                         PrefixingWithViewPathRewriteCallback("$prefixingPath."));
  }

  internal fun rewriteComplexDisplayName(complexAttribute: IComplexAttribute): String {
    val complexCompositeAttributes = complexAttribute.dnAttributes
    // With no composite attributes the result is an empty string literal, so SEM_CONCAT is never
    // emitted without arguments.
    if (complexCompositeAttributes.isEmpty()) {
      return "''"
    }
    // Every element of dnAttributes must be an IComplexAtomicAttribute, otherwise the cast throws
    // ClassCastException.
    val compositeAttributesQualifiedNames = complexCompositeAttributes.joinToString(", ") {
        (it as IComplexAtomicAttribute).qualifiedName }

    val displayNamesRemoveNulls = if (isDisplayNamesRemoveNulls()) "'1'" else "'0'"

    val separator = stringLiteralEscape(complexAttribute.dnSeparator)
    // For example, separator " " with FIRST_NAME and LAST_NAME gives SEM_CONCAT(' ', '1',
    // FIRST_NAME, LAST_NAME).
    return "SEM_CONCAT($separator, $displayNamesRemoveNulls, $compositeAttributesQualifiedNames)"
  }

  private fun stringLiteralEscape(string: String?): String {
    // Doubling single quotes keeps the separator one SQL literal, so O'X becomes 'O''X'. A null
    // separator becomes SQL null.
    return if (string == null) "null" else "'${string.replace("'", "''")}'"
  }

  // We wrap the display name expression into a case construct that checks whether the identifier
  // of the display card target of the dn expression is not null (and yields null otherwise).
  private fun wrapForNullReferencesHandling(originalDisplayNameExpression: String,
                                            fullPathToTargetView: String,
                                            targetIdAttributes: Collection<IColumnAttribute>): String {
    return if (isDisplayNamesNullOnNullReferenced()) {
      val targetViewIdAttributesNotNullCondition = targetIdAttributes.joinToString(" and ") {
        col -> "$fullPathToTargetView.${col.name} is not null"
      }
      "case when ($targetViewIdAttributesNotNullCondition) then $originalDisplayNameExpression else null end"
    } else
      originalDisplayNameExpression
  }

  private fun getDisplayNameExpression(entity: IEntity) : String {
    val displayCard = entity.defaultDisplayCard
    // Entities without a default display card get a constant literal rather than an error.
    return if (displayCard == null) "'<no-display-card>'" else displayCard.primaryTextExpression
  }

  /*
   * The 'max depth' property bounds the recursion through references, as cycles are not detected.
   */
  private fun displayNameMaxDepth() : Int {
    return SystemProperties.intProp("mdm.semql.dn.maxdetph", 4)
  }

  /*
   * This function generates an sql string that will be set as the display name when the actual
   * display name is not defined. It contains a hardcoded string concatenated to the value of the
   * pkAttributes for a given target entity.
   */
  private fun getFallbackDisplayNameExpression(entity: IEntity, targetIdAttributes: Collection<IColumnAttribute>) : String {
    val pkCollection = targetIdAttributes
    val pkEntityName = entity.entityName.nameString()
    val pkRawStrings = pkCollection.map {
      DataAccessSelectExpression.wrapInToCharFunction(it.name, it.dataTypeInfo.logicalType)
    }
    val pkConcatenatedToString = pkRawStrings.joinToString(" || \'-\' || ")
    // For entity CUSTOMER with ids A and B this yields 'CUSTOMER - ' || <A as char> || '-' || <B
    // as char>. Each id is converted with wrapInToCharFunction according to its logical type.
    return "\'$pkEntityName - \' || $pkConcatenatedToString"
  }

  /*
   * This switch tells whether null attributes are skipped when building a complex display name
   * (passed as the skip-nulls flag of SEM_CONCAT).
   */
  private fun isDisplayNamesRemoveNulls() : Boolean {
    return SystemProperties.booleanProp("mdm.semql.dn.removenulls", true)
  }

  /*
   * This switch forces a foreign display name expression to be null when the identifier of the referenced record is null.
   */
  private fun isDisplayNamesNullOnNullReferenced() : Boolean {
    return SystemProperties.booleanProp("mdm.semql.dn.nullOnNullReferenced", true)
  }
}
