// Stand-in for the platform's DeprecatedAttributeInfo: an attribute name kept for compatibility and
// the name that replaces it.
package com.drarara.platform.language.semql.parsing.attributes

data class DeprecatedAttributeInfo(val deprecatedName: String, val replacementName: String)
