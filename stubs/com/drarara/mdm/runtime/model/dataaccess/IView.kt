// Stand-in for the runtime model's IView: a data-access view of an entity (e.g. SA4L), its attributes,
// its identifying attributes and its SQL mapping.
package com.drarara.mdm.runtime.model.dataaccess

import com.drarara.mdm.runtime.model.common.IAttribute
import com.drarara.mdm.runtime.model.dataaccess.sqlmapping.IViewSqlMapping

interface IView {
    val attributes: Collection<IViewAttribute<out IAttribute>>

    /** The attributes making up a record id. */
    val idViewAttributes: Collection<IViewAttribute<out IAttribute>>

    val sqlMapping: IViewSqlMapping
}
