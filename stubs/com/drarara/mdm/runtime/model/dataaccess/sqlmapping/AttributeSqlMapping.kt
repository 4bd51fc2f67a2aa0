// Stand-in for the runtime model's attribute SQL mapping: the table column a view attribute is read from,
// if any.
package com.drarara.mdm.runtime.model.dataaccess.sqlmapping

import java.util.Optional

class AttributeSqlMapping(column: String?) {
    val tableColumn: Optional<String> = Optional.ofNullable(column)
}
