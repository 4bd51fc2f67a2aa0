/*
 * Holds a workflow's root entities, indexed by entity name, and collects every entity name
 * reachable through their child-reference trees. The companion converts the authoring model's
 * DataScope into this one, mapping each root and recursively rebuilding its entity tree. The name
 * index is built once at construction and is not modified afterwards.
 */
package com.drarara.datahub.runtime.workflow.domain.core.definition

import com.drarara.mdm.core.domain.EntityName

class DataScope(rootEntities : Collection<RootEntity>) {

  private val rootEntitiesByName = rootEntities.associateBy { it.entityDefinition.entityName }

  init {
    // associateBy keeps only the last root for each name, so a size mismatch means two roots share
    // an entity name, and construction fails with IllegalArgumentException.
    require(rootEntities.size == rootEntitiesByName.size)
  }

  fun rootEntityOfName(name : EntityName) : RootEntity? {
    return this.rootEntitiesByName[name]
  }

  fun rootEntities() : Collection<RootEntity> {
    return this.rootEntitiesByName.values
  }

  fun allEntityNames() : Set<EntityName> {
    // toSet drops names that repeat across roots or within a tree. For example, roots A(child B)
    // and C(child B) give {A, B, C}.
    return rootEntitiesByName.values.flatMap { allEntityNames(it.entityDefinition) }.toSet()
  }



  private fun allEntityNames(entityDefinition: EntityDefinition) : Collection<EntityName> {
    // Pre-order: the entity's own name comes first, then the names of each child subtree in
    // reference order.
    return listOf(entityDefinition.entityName) + entityDefinition.toChildEntityReferences.flatMap { allEntityNames(it.childEntityDefinition) }
  }



  data class RootEntity(val cardinality : RecordCardinality, val semQLAlias : String= "", val entityDefinition: EntityDefinition, val displayCardName : String)

  data class EntityDefinition(val entityName: EntityName, val toChildEntityReferences: Collection<ToChildEntityReference> = emptyList())

  data class ToChildEntityReference(val childEntityDefinition: EntityDefinition, val referenceName: String)

  enum class RecordCardinality {
    SINGLE, BASKET
  }

  companion object {
    fun fromLogicalDataScope(logicalDataScope : com.drarara.mdm.runtime.model.logical.workflow.authoring.DataScope) : DataScope {
      return DataScope(logicalDataScope.rootEntities.map { createRootEntity(it) })
    }

    private fun createRootEntity(rootEntity: com.drarara.mdm.runtime.model.logical.workflow.authoring.RootEntity) : DataScope.RootEntity {
      // Matches by constant name, so any cardinality name other than SINGLE or BASKET throws
      // IllegalArgumentException.
      val cardinality = DataScope.RecordCardinality.valueOf(rootEntity.cardinality.name)
      return DataScope.RootEntity(cardinality, rootEntity.semQLAlias, createEntityDefinition(rootEntity.entityDefinition), rootEntity.displayCard.name)
    }

    private fun createEntityDefinition(entityDef: com.drarara.mdm.runtime.model.logical.workflow.authoring.EntityDefinition) : DataScope.EntityDefinition {
      val entityName = entityDef.entity.entityName
      val childRefs = entityDef.toChildRefs.map {
        DataScope.ToChildEntityReference(
          childEntityDefinition = createEntityDefinition(it.entityDefinition),
          referenceName = it.toEntityReference.name
        )
      }
      return DataScope.EntityDefinition(
        entityName = entityName,
        toChildEntityReferences = childRefs
      )
    }
  }



}
