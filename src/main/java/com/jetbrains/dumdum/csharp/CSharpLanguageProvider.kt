/*
 * Connects C# to the DumDum language-provider interface by passing each request to a C#-specific
 * object. References come from CSharpNavigationMarkupBuilder, resolution from CSharpResolver, and
 * stubs from CSharpStubBuilder under the single CSharpFileStub descriptor.
 */
package com.jetbrains.dumdum.csharp

import com.jetbrains.dumdum.api.DumDumLanguageProvider
import com.jetbrains.dumdum.api.FileStub
import com.jetbrains.dumdum.api.FileStubDescriptor
import com.jetbrains.dumdum.api.IndexedFileId
import com.jetbrains.dumdum.api.IndexedStubs
import com.jetbrains.dumdum.api.NavigationReference
import com.jetbrains.dumdum.api.NavigationTarget
import com.jetbrains.dumdum.helpers.treeOffset

object CSharpLanguageProvider : DumDumLanguageProvider {

    override suspend fun getReferences(
        index: IndexedStubs,
        fileId: IndexedFileId,
        text: String,
    ): List<NavigationReference> {
        return CSharpNavigationMarkupBuilder.build(index, fileId, text)
    }

    override suspend fun resolveReference(
        index: IndexedStubs,
        fileId: IndexedFileId,
        text: String,
        cursor: NavigationReference,
        consumer: suspend (NavigationTarget) -> Unit,
    ) {
        // Resolution is driven by the tree offset carried in the reference rather than its visible
        // range, and targets are streamed to consumer instead of returned.
        CSharpResolver.resolveCursor(index, fileId, text, cursor.treeOffset(), consumer)
    }

    override fun getStubDescriptor(): List<FileStubDescriptor> {
        return listOf(
            CSharpFileStub.stubDescriptor,
        )
    }

    override fun buildStub(fileId: IndexedFileId, text: String): Map<FileStubDescriptor, FileStub> {
        // Exactly one stub is built, keyed by the same descriptor that getStubDescriptor lists.
        return mapOf(
            CSharpFileStub.stubDescriptor to CSharpStubBuilder.buildStub(text)
        )
    }
}
