// Stand-in for the platform's PhysicalModelFactory: builds the SA_/SF_/SD_/GD_/GX_ tables of each entity
// of a logical model, and creates them in a data location's PostgreSQL database.
package com.drarara.mdm.runtime.model.factory

import com.drarara.mdm.runtime.model.logical.IModel
import com.drarara.mdm.runtime.model.physical.EntityTableMapping
import com.drarara.mdm.runtime.model.physical.IPhysicalModel
import com.drarara.mdm.runtime.model.physical.PhysicalModel
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.JdbcTemplate
import javax.sql.DataSource

/**
 * Each entity gets SA_<physical name> (unique on B_LOADID and the primary key), SD_, GD_ (unique on
 * the primary key) and GX_ (soft-deleted golden records) tables; multi-publisher entities also get SF_.
 */
class HostPhysicalModelFactory : PhysicalModelFactory {

    private val logger = LoggerFactory.getLogger(javaClass)

    override fun createPhysicalModel(model: IModel): IPhysicalModel =
        PhysicalModel(model.entities.associate { entity ->
            entity.entityName to EntityTableMapping(entity, HostEntityTables.tables(entity))
        })

    /**
     * Creates the tables of every entity of the model in the data source's database (current schema)
     * when they do not exist, and adds the columns a table lacks. Runs each statement on its own.
     */
    fun createTables(dataSource: DataSource, model: IModel) {
        val jdbcTemplate = JdbcTemplate(dataSource)
        model.entities.forEach { entity ->
            HostEntityTables.tables(entity).values.forEach { table ->
                val columns = table.columns.joinToString(",\n    ") {
                    it.columnName + " " + it.sqlType + if (it.notNull) " not null" else ""
                }
                jdbcTemplate.execute(
                    "create table if not exists ${table.tableName} (\n    $columns,\n" +
                        "    constraint PK_${table.tableName} primary key (${table.keyColumns.joinToString(", ")})\n)"
                )
                table.columns.forEach {
                    jdbcTemplate.execute("alter table ${table.tableName} add column if not exists ${it.columnName} ${it.sqlType}")
                }
                logger.debug("Table {} ready", table.tableName)
            }
        }
    }
}
