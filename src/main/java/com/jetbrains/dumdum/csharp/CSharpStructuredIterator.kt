package com.jetbrains.dumdum.csharp

import com.jetbrains.dumdum.helpers.children
import com.jetbrains.dumdum.helpers.childrenOf
import com.jetbrains.dumdum.helpers.elementType
import com.jetbrains.dumdum.helpers.firstChildOf
import com.jetbrains.dumdum.helpers.parents
import fleet.com.jetbrains.csharp.parser.CSharpParser
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.syntax.ElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/**
 * The parsed file and the questions that its walkers ask of the tree.
 */
open class CSharpStructuredIterator(private val text: String) {
    class NameAndTypeParams(val shortName: String, val typeParams: Int)

    class UsingDirectives(val namespaces: Set<String>, val static: Set<String>)

    val tree: SyntaxNode = CSharpParser.parse(text)

    val whitespacesAndComments = setOf(CSharpTokenType.WHITESPACE, CSharpTokenType.COMMENT)

    open fun visitChildren(node: SyntaxNode): Boolean = true

    fun SyntaxNode.identifierName(): String = text.substring(startOffset, endOffset).removePrefix("@")

    /** The node's text without whitespace and comments: "A . B" gives "A.B". */
    fun SyntaxNode.canonicalText(): String = when {
        children.isNotEmpty() -> children.joinToString("") { it.canonicalText() }
        elementType in whitespacesAndComments -> ""
        else -> text.substring(startOffset, endOffset)
    }

    /** On a DECLARATION_ID_ROLE: the declared name and the number of its type parameters. */
    fun SyntaxNode.asNameAndTypeParams() = NameAndTypeParams(
        childrenOf(CSharpTokenType.IDENTIFIER).last().identifierName(),
        firstChildOf(CsNode.TYPE_PARAMETER_LIST)?.let { it.childrenOf(CSharpTokenType.COMMA).count() + 1 } ?: 0,
    )

    /** The innermost node of [type] that covers [offset]. */
    fun findNodeInAst(type: ElementType, offset: Int): SyntaxNode? {
        var node: SyntaxNode? = tree
        while (node != null && node.elementType != type) {
            node = node.children.firstOrNull { offset >= it.startOffset && offset < it.endOffset }
        }
        return node
    }

    /** The enclosing namespaces' names joined by dots, "" outside any. */
    fun getNamespace(node: SyntaxNode): String = node.parents
        .filter { it.elementType == CsNode.NAMESPACE_DECLARATION }
        .toList()
        .reversed()
        .joinToString(".") { it.firstChildOf(CsNode.DECLARATION_ID_ROLE)?.canonicalText().orEmpty() }

    /** The names of the plain and of the static using directives of the file and of each enclosing namespace. */
    fun collectUsingDirectives(node: SyntaxNode): UsingDirectives {
        val namespaces = HashSet<String>()
        val static = HashSet<String>()
        for (scope in node.parents) {
            val directives = scope.firstChildOf(CsNode.USING_LIST_ROLE)?.childrenOf(CsNode.USING_DIRECTIVE) ?: continue
            for (directive in directives) {
                // An alias, "using X = A.B;", imports no namespace.
                if (directive.firstChildOf(CSharpTokenType.EQ) != null) continue
                val name = directive.children
                    .filter { it.elementType == CSharpTokenType.IDENTIFIER || it.elementType == CSharpTokenType.DOT }
                    .joinToString("") { it.canonicalText() }
                val isStatic = directive.children.any { it.elementType == CSharpTokenType.KEYWORD && it.canonicalText() == "static" }
                (if (isStatic) static else namespaces).add(name)
            }
        }
        return UsingDirectives(namespaces, static)
    }
}
