// Stand-in for the platform's RelationshipSqlMapper: how the rows of a relationship's left and right
// views are joined in SQL. The implementations are EquijoinRelationshipSqlMapper and the three
// workflow step mappers.
package com.drarara.platform.language.semql.model.sqlmapping

sealed interface RelationshipSqlMapper
