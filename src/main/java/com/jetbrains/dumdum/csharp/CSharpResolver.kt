/*
 * Resolves the C# identifier under a cursor offset to navigation targets. It builds and
 * initializes an index facade for the file, finds the identifier token in the text, and streams
 * each resolved target to the caller's consumer.
 */
package com.jetbrains.dumdum.csharp

import com.jetbrains.dumdum.api.IndexedFileId
import com.jetbrains.dumdum.api.IndexedStubs
import com.jetbrains.dumdum.api.NavigationTarget
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode

object CSharpResolver {
    class ResolvedReference(val identifier: SyntaxNode, val targets: List<ResolveTarget<*>>)

    suspend fun resolveCursor(
        index: IndexedStubs,
        fileId: IndexedFileId,
        text: String,
        offset: Int,
        resultConsumer: suspend (NavigationTarget) -> Unit
    ) {
        val indexFacade = CSharpIndexFacade(index, fileId)
        indexFacade.init()
        val resolveCursorStructure = CSharpResolveCursorStructure(text, indexFacade, fileId)
        /**
         * With no identifier at the offset, the consumer is never called.
         */
        val node = resolveCursorStructure.findNodeInAst(CSharpTokenType.IDENTIFIER, offset) ?: return
        resolveCursorStructure.resolve(node) {
            resultConsumer(NavigationTarget(it.fileId, it.target.coords))
        }
    }
}
