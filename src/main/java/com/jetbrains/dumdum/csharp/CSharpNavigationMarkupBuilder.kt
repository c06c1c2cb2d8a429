/*
 * Marks C# identifiers as navigable references when their name is known to the index as a class,
 * field or method. An anonymous CSharpStructuredIterator subclass walks the syntax tree
 * depth-first, visiting each node before its children and pruning some subtrees. References are
 * collected in traversal order and returned as one list.
 */
package com.jetbrains.dumdum.csharp

import com.jetbrains.dumdum.api.IndexedFileId
import com.jetbrains.dumdum.api.IndexedStubs
import com.jetbrains.dumdum.api.NavigationReference
import com.jetbrains.dumdum.api.NavigationReferenceType
import com.jetbrains.dumdum.helpers.children
import com.jetbrains.dumdum.helpers.elementType
import com.jetbrains.dumdum.helpers.fixupRange
import com.jetbrains.dumdum.helpers.parent
import com.jetbrains.dumdum.helpers.syntaxRange
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.syntax.SyntaxNode

object CSharpNavigationMarkupBuilder {
    suspend fun build(index: IndexedStubs, fileId: IndexedFileId, text: String): List<NavigationReference> {
        // init runs here, before any containsClass, containsField or containsMethod lookup made
        // during the walk.
        val csIndex = CSharpIndexFacade(index, fileId).also { it.init() }
        val cursors = ArrayList<NavigationReference>()

        val structure = object : CSharpStructuredIterator(text) {
            // Pre-order recursion: a node whose children are pruned by visitChildren is still
            // visited itself.
            suspend fun iterate(node: SyntaxNode) {
                visit(node)

                if (!visitChildren(node)) return
                node.children.forEach { iterate(it) }
            }

            suspend fun visit(node: SyntaxNode) {
                when (node.elementType) {
                    CSharpTokenType.IDENTIFIER -> {
                        val name = node.identifierName()

                        // Under a method-call parent only method names count, so a call to a name
                        // known only as a class, such as Foo(), is not marked; every other parent
                        // uses the class-or-field lookup.
                        val isToDef = when (node.parent?.elementType) {
                            CsNode.TYPE_USAGE_ROLE, CsNode.FIELD_USAGE_ROLE -> {
                                csIndex.containsClass(name) || csIndex.containsField(name)
                            }

                            CsNode.METH_CALL_ROLE -> {
                                csIndex.containsMethod(name)
                            }

                            else -> {
                                csIndex.containsClass(name) || csIndex.containsField(name)
                            }
                        }

                        if (isToDef) {
                            // The reference span comes from the adjusted text range, while its
                            // data keeps the raw node startOffset as the tree position for later
                            // resolution.
                            val range = text.fixupRange(node.syntaxRange())
                            cursors += NavigationReference(
                                range.start, range.length,
                                NavigationReference.buildData(NavigationReferenceType.Reference, node.startOffset.toInt())
                            )
                        }
                    }
                }
            }

            // Using directives and declared names are not scanned for references
            override fun visitChildren(node: SyntaxNode): Boolean {
                if (node.elementType == CsNode.USING_LIST_ROLE) return false
                if (node.elementType == CsNode.DECLARATION_ID_ROLE) return false
                return super.visitChildren(node)
            }
        }

        // The walk starts from the tree the iterator built from text; no de-duplication is done.
        structure.iterate(structure.tree)
        return cursors
    }
}
