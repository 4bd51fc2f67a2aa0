// Stand-in for the platform's LanguageElement: a node of a parsed SemQL expression, with the span of
// source text it was parsed from.
package com.drarara.platform.language.semql.parsing.ast

abstract class LanguageElement(
    /** Offset of the node's first character in the parsed text. */
    val start: Int,
    /** Offset just after the node's last character in the parsed text. */
    val end: Int
) {
    /** The direct sub-nodes, in source order. */
    abstract val children: List<LanguageElement>

    /** This node and all nodes below it, depth first, in source order. */
    fun descendantsAndSelf(): Sequence<LanguageElement> = sequence {
        yield(this@LanguageElement)
        children.forEach { yieldAll(it.descendantsAndSelf()) }
    }
}
