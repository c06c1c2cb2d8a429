// Stand-in for the host's stub index: keeps in memory, for each descriptor that the provider lists,
// the stub that it builds for each file, and builds each name index when it is first asked for.
package com.jetbrains.dumdum.api

@Suppress("UNCHECKED_CAST")
class InMemoryIndexedStubs(provider: DumDumLanguageProvider, texts: Map<IndexedFileId, String>) : IndexedStubs {
    private val descriptors = provider.getStubDescriptor()
    private val stubs = texts.mapValues { (fileId, text) -> provider.buildStub(fileId, text).filterKeys { it in descriptors } }
    private val indexes = HashMap<FileStubIndex<*>, Map<String, List<IndexedFileId>>>()

    override suspend fun getStub(descriptor: FileStubDescriptor, fileId: IndexedFileId): FileStub? = stubs[fileId]?.get(descriptor)

    override suspend fun <S : FileStub> getIndex(index: FileStubIndex<S>): FileStubIndexLookup<S> {
        val files = indexes.getOrPut(index) {
            stubs.flatMap { (fileId, byDescriptor) ->
                byDescriptor[index.descriptor]?.let { stub -> index.keys(stub as S).distinct().map { it to fileId } }.orEmpty()
            }.groupBy({ it.first }, { it.second })
        }
        return object : FileStubIndexLookup<S> {
            override suspend fun containsKey(key: String) = key in files

            override suspend fun lookup(key: String, body: suspend (IndexedFileId, S) -> Unit) {
                files[key].orEmpty().forEach { body(it, getStub(index.descriptor, it) as S) }
            }
        }
    }
}
