// Stand-in for the platform's ViewSqlMapper: how the rows and attributes of a SemQL view are read in
// SQL. The implementations are DirectTableSqlMapper, SingleTableViewSqlMapper and DualSqlMapper.
package com.drarara.platform.language.semql.model.sqlmapping

sealed interface ViewSqlMapper
