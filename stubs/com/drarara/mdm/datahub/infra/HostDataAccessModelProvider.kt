// Stand-in for the platform's DataAccessModelProvider: builds the data-access views (SA4L, SAFULL, GD, GX)
// of each entity of a data location's logical model, each read from the entity's table.
package com.drarara.mdm.datahub.infra

import com.drarara.mdm.core.domain.DataAccessViewType
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.runtime.model.common.IAttribute
import com.drarara.mdm.runtime.model.dataaccess.DataAccessModel
import com.drarara.mdm.runtime.model.dataaccess.IDataAccessModel
import com.drarara.mdm.runtime.model.dataaccess.IView
import com.drarara.mdm.runtime.model.dataaccess.IViewAttribute
import com.drarara.mdm.runtime.model.dataaccess.View
import com.drarara.mdm.runtime.model.dataaccess.ViewAttribute
import com.drarara.mdm.runtime.model.factory.HostBuiltInColumnAttribute
import com.drarara.mdm.runtime.model.factory.HostEntityTables
import com.drarara.mdm.runtime.model.logical.IEntity
import com.drarara.mdm.runtime.model.physical.TableType

/**
 * The views of an entity expose its primary key, its built-in columns, its plain attributes, the
 * sub-attributes of its complex attributes (named Complex.Sub) and one FID_<foreign attribute> per
 * reference (read from F_<role>). The record id of every view is the primary key alone.
 */
class HostDataAccessModelProvider(
    private val logicalModelProvider: DataLocationLogicalModelProvider
) : DataAccessModelProvider {

    override fun getDataModel(name: DataLocationName): IDataAccessModel {
        val model = logicalModelProvider.getLogicalModel(name)
        val views = LinkedHashMap<Pair<com.drarara.mdm.core.domain.EntityName, DataAccessViewType>, IView>()
        model.entities.forEach { entity ->
            views[entity.entityName to DataAccessViewType.SA4L] = sourceView(entity)
            views[entity.entityName to DataAccessViewType.SAFULL] = sourceView(entity)
            views[entity.entityName to DataAccessViewType.GD] = goldenView(entity, TableType.GD, HostEntityTables.gdBuiltIns(entity))
            views[entity.entityName to DataAccessViewType.GX] =
                goldenView(entity, TableType.GX, HostEntityTables.gdBuiltIns(entity) + HostEntityTables.DELETE)
        }
        return DataAccessModel(views)
    }

    private fun sourceView(entity: IEntity): IView =
        view(entity, TableType.SA, HostEntityTables.saBuiltIns(entity) + copiedFrom(entity))

    private fun goldenView(entity: IEntity, tableType: TableType, builtIns: List<HostBuiltInColumnAttribute>): IView =
        view(entity, tableType, builtIns)

    private fun copiedFrom(entity: IEntity): HostBuiltInColumnAttribute {
        val pk = entity.pkAttribute
        return HostBuiltInColumnAttribute("CopiedFrom", "B_COPIEDFROM", pk.logicalType, pk.physicalType, pk.length, pk.precision, pk.scale)
    }

    private fun view(entity: IEntity, tableType: TableType, builtIns: List<HostBuiltInColumnAttribute>): IView {
        val pk = entity.pkAttribute
        val attributes = mutableListOf<IViewAttribute<out IAttribute>>()
        attributes += ViewAttribute(pk.name, pk, pk.physicalName)
        builtIns.forEach { attributes += ViewAttribute(it.name, it, it.physicalName) }
        HostEntityTables.atomicAttributes(entity).forEach { attributes += ViewAttribute(it.name, it, it.physicalName) }
        HostEntityTables.complexAttributes(entity).forEach { complex ->
            complex.complexAtomicAttributes.forEach { attributes += ViewAttribute(it.qualifiedName, it, it.physicalName) }
        }
        HostEntityTables.foreignAttributes(entity).forEach {
            attributes += ViewAttribute("FID_" + it.name, it, HostEntityTables.fkColumnName(it))
        }
        return View(HostEntityTables.tableName(tableType, entity), attributes, listOf(pk.name))
    }
}
