// Stand-in for the data hub's SqlObject: a raw SQL value found among query results; bound by its
// physical value.
package com.drarara.mdm.datahub.services.query.datamgr

interface SqlObject {
    val physicalValue: Any?
}
