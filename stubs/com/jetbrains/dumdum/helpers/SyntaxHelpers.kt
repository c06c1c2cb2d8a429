// Stand-in for the host's helper functions over the syntax tree and navigation data.
package com.jetbrains.dumdum.helpers

import com.jetbrains.dumdum.api.NavigationReference
import fleet.com.jetbrains.lang.syntax.ElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

class TextRange(val start: Int, val end: Int) {
    val length get() = end - start
}

val SyntaxNode.elementType: ElementType get() = type
val SyntaxNode.parent: SyntaxNode? get() = parentNode
/** Innermost first, without the node itself. */
val SyntaxNode.parents: Sequence<SyntaxNode> get() = generateSequence(parentNode) { it.parentNode }
val SyntaxNode.children: List<SyntaxNode> get() = childNodes

fun SyntaxNode.childrenOf(type: ElementType): Sequence<SyntaxNode> = childNodes.asSequence().filter { it.type == type }
fun SyntaxNode.firstChildOf(type: ElementType): SyntaxNode? = childNodes.firstOrNull { it.type == type }

/** Nearest first. */
val SyntaxNode.leftSiblings: Sequence<SyntaxNode>
    get() = parentNode?.childNodes?.let { it.subList(0, it.indexOf(this)).asReversed().asSequence() } ?: emptySequence()
/** Nearest first. */
val SyntaxNode.rightSiblings: Sequence<SyntaxNode>
    get() = parentNode?.childNodes?.let { it.subList(it.indexOf(this) + 1, it.size).asSequence() } ?: emptySequence()

fun SyntaxNode.syntaxRange() = TextRange(startOffset, endOffset)

/** The tree's offsets are the text's own, so the range stands as it is. */
fun String.fixupRange(range: TextRange) = range

/** The offset that NavigationReference.buildData stored. */
fun NavigationReference.treeOffset(): Int = data.toInt()
