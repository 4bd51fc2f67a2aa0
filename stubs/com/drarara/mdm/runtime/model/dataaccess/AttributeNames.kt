// Stand-in for the runtime model's AttributeNames: names of built-in attribute groups and of a view's
// user attributes.
package com.drarara.mdm.runtime.model.dataaccess

import com.drarara.mdm.runtime.model.logical.IAtomicAttribute
import com.drarara.mdm.runtime.model.logical.IComplexAtomicAttribute
import com.drarara.mdm.runtime.model.logical.IForeignAttribute

object AttributeNames {

    /** The built-in auditing attributes. */
    val AUDITING_ATTRIBUTES: List<String> = listOf("CreationDate", "UpdateDate", "Creator", "Updator")

    /** The built-in attributes describing a soft delete. */
    val DELETE_ATTRIBUTES: List<String> = listOf("DeleteType", "DeleteAuthor", "DeleteDate", "DeleteOperation", "DeletePath")

    /**
     * Names of the view attributes holding single-column user data: plain attributes (primary key
     * included), sub-attributes of complex attributes and foreign keys. Built-in attributes are left out.
     */
    fun atomicUserAttributeNames(view: IView): Set<String> =
        view.attributes
            .filter { it.attribute is IAtomicAttribute || it.attribute is IComplexAtomicAttribute || it.attribute is IForeignAttribute }
            .map { it.name }
            .toCollection(LinkedHashSet())
}
