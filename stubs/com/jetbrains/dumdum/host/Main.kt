// Stand-in for the navigation host: indexes folders of C# files (each folder one root) through
// CSharpLanguageProvider and prints, for each file, every reference and the declarations it leads to.
package com.jetbrains.dumdum.host

import com.jetbrains.dumdum.api.InMemoryIndexedStubs
import com.jetbrains.dumdum.api.IndexedFileId
import com.jetbrains.dumdum.csharp.CSharpLanguageProvider
import java.io.File
import kotlin.system.exitProcess

suspend fun main(args: Array<String>) {
    if (args.isEmpty() || args.any { !File(it).isDirectory }) {
        System.err.println("usage: <root folder>... (each folder is one root, an assembly, of .cs files)")
        exitProcess(2)
    }
    val files = LinkedHashMap<IndexedFileId, String>()
    for (root in args) {
        File(root).walk().filter { it.isFile && it.extension == "cs" }.sortedBy { it.path }.forEach {
            files[IndexedFileId(root.trimEnd('/'), it.relativeTo(File(root)).invariantSeparatorsPath)] = it.readText()
        }
    }
    val index = InMemoryIndexedStubs(CSharpLanguageProvider, files)
    for ((fileId, text) in files) {
        for (reference in CSharpLanguageProvider.getReferences(index, fileId, text)) {
            val targets = ArrayList<String>()
            CSharpLanguageProvider.resolveReference(index, fileId, text, reference) {
                targets += position(it.fileId, files.getValue(it.fileId), it.coords)
            }
            val name = text.substring(reference.start, reference.start + reference.length)
            println("${position(fileId, text, reference.start)} $name -> ${targets.joinToString(", ").ifEmpty { "nothing" }}")
        }
    }
}

private fun position(fileId: IndexedFileId, text: String, offset: Int): String {
    val before = text.substring(0, offset)
    return "${fileId.root}/${fileId.path}:${before.count { it == '\n' } + 1}:${offset - before.lastIndexOf('\n')}"
}
