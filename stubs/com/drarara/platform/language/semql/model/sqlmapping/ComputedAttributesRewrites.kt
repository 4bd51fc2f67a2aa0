// Stand-in for the platform's ComputedAttributesRewrites: for one view, the SemQL text (relative to
// that view) that replaces each computed attribute before SQL generation.
package com.drarara.platform.language.semql.model.sqlmapping

import com.drarara.platform.language.semql.model.model.SemQLAttributeQualifiedName

class ComputedAttributesRewrites(rewrites: Map<SemQLAttributeQualifiedName, String>) {
    val rewrites: Map<SemQLAttributeQualifiedName, String> = rewrites.toMap()

    fun rewriteOf(attributeName: SemQLAttributeQualifiedName): String? = rewrites[attributeName]
}
