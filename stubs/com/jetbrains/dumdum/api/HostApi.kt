// Stand-in for the navigation host's API: the types that a language provider is loaded through,
// with only the members that this project uses.
package com.jetbrains.dumdum.api

interface DumDumLanguageProvider {
    suspend fun getReferences(index: IndexedStubs, fileId: IndexedFileId, text: String): List<NavigationReference>

    suspend fun resolveReference(
        index: IndexedStubs,
        fileId: IndexedFileId,
        text: String,
        cursor: NavigationReference,
        consumer: suspend (NavigationTarget) -> Unit,
    )

    fun getStubDescriptor(): List<FileStubDescriptor>

    fun buildStub(fileId: IndexedFileId, text: String): Map<FileStubDescriptor, FileStub>
}

interface FileStub

class FileStubDescriptor(val name: String)

/** A name index: the stubs of [descriptor] that it reads, and the keys that each stub yields. */
class FileStubIndex<S : FileStub>(val descriptor: FileStubDescriptor, val keys: (S) -> Iterable<String>)

interface IndexedStubs {
    suspend fun <S : FileStub> getIndex(index: FileStubIndex<S>): FileStubIndexLookup<S>

    suspend fun getStub(descriptor: FileStubDescriptor, fileId: IndexedFileId): FileStub?
}

interface FileStubIndexLookup<S> {
    suspend fun containsKey(key: String): Boolean

    /** Calls [body] for every indexed file whose stub has [key]. */
    suspend fun lookup(key: String, body: suspend (IndexedFileId, S) -> Unit)
}

/** A file by the folder it was indexed under (one root is one assembly) and its path under it. */
data class IndexedFileId(val root: String, val path: String)

enum class NavigationReferenceType { Reference }

data class NavigationReference(val start: Int, val length: Int, val data: Long) {
    companion object {
        fun buildData(type: NavigationReferenceType, offset: Int): Long = (type.ordinal.toLong() shl 32) or offset.toLong()
    }
}

/** A declaration that a reference leads to: its file and the offset of its name there. */
data class NavigationTarget(val fileId: IndexedFileId, val coords: Int)
