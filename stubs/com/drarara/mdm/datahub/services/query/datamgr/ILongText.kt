// Stand-in for the data hub's ILongText: an unlimited text value.
package com.drarara.mdm.datahub.services.query.datamgr

interface ILongText {
    val asString: String
}
