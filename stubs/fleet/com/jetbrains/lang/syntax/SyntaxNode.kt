// Stand-in for the parser library's syntax tree: a token or an inner node, with its text offsets.
// The project reads it through com.jetbrains.dumdum.helpers.
package fleet.com.jetbrains.lang.syntax

/** The type of a token or of an inner node. */
interface ElementType

class SyntaxNode(val type: ElementType, val startOffset: Int, val endOffset: Int, val childNodes: List<SyntaxNode>) {
    var parentNode: SyntaxNode? = null
        private set

    init {
        childNodes.forEach { it.parentNode = this }
    }
}
