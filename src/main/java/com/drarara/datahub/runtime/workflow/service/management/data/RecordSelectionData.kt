package com.drarara.datahub.runtime.workflow.service.management.data

import com.drarara.mdm.runtime.model.common.TypedData

/**
 * Only the condition is required: by default there are no bindings, no sort order, and a limit of
 * Int.MAX_VALUE, effectively uncapped.
 */
data class RecordSelectionData(

  /**
   * La condition SemQL, en utilisant les variables définies dans [semqlConditionBindings].
   */
  val semqlCondition: String,

  /**
   * Les variables SemQL utilisées dans [semqlCondition].
   */
  val semqlConditionBindings: Map<String, TypedData> = emptyMap(),

  /**
   * Le tri SemQL à utiliser.
   */
  val semqlSort: List<SortCriterionData> = emptyList(),

  /**
   * Le maximum d'enregistrements à renvoyer.
   */
  val limit: Int = Int.MAX_VALUE
) {

  /**
   * Un critère de tri SemQL.
   */
  data class SortCriterionData(
    val semqlExpression: String,
    val ascending: Boolean
  )

}
