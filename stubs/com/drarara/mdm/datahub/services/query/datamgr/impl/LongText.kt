// Stand-in for the data hub's LongText: an unlimited text value read from the database.
package com.drarara.mdm.datahub.services.query.datamgr.impl

import com.drarara.mdm.datahub.services.query.datamgr.ILongText

class LongText(override val asString: String) : ILongText {

    override fun equals(other: Any?): Boolean = other is LongText && other.asString == asString

    override fun hashCode(): Int = asString.hashCode()

    override fun toString(): String = asString
}
