/*
 * Resolves C# class, method and field names for one file, checking that file's own stub first and
 * then project-wide name indexes. init must run before any other call: it fills the lateinit index
 * lookups, without which access throws, and loads the current file's stub. Each lookup reports
 * every match through a suspend callback as a ResolveTarget holding the file id, the stub and the
 * matched member. Matches from the current file are reported first, and index hits for that same
 * file id are skipped so nothing is reported twice.
 */
package com.jetbrains.dumdum.csharp

import com.jetbrains.dumdum.api.FileStubIndexLookup
import com.jetbrains.dumdum.api.IndexedFileId
import com.jetbrains.dumdum.api.IndexedStubs

class CSharpIndexFacade(val index: IndexedStubs, val fileId: IndexedFileId) {
    private lateinit var classNamesIndex: FileStubIndexLookup<CSharpFileStub>
    private lateinit var methodNamesIndex: FileStubIndexLookup<CSharpFileStub>
    private lateinit var fieldNamesIndex: FileStubIndexLookup<CSharpFileStub>

    /**
     * Stays null when the cast in init fails; every method then relies on the indexes alone.
     */
    var currentFileStub: CSharpFileStub? = null

    suspend fun init() {
        classNamesIndex = index.getIndex(CSharpFileStub.classIndex)
        methodNamesIndex = index.getIndex(CSharpFileStub.methodIndex)
        fieldNamesIndex = index.getIndex(CSharpFileStub.fieldIndex)

        // The safe cast gives null, rather than throwing, for a stub of another type.
        currentFileStub = index.getStub(CSharpFileStub.stubDescriptor, fileId) as? CSharpFileStub
    }

    suspend fun containsClass(name: String): Boolean {
        // The index is queried only when the local stub has no match, because || short-circuits; a
        // class Foo in this file returns true without touching classNamesIndex.
        val current = currentFileStub?.allClasses()?.any { it.shortName == name } ?: false
        return current || classNamesIndex.containsKey(name)
    }

    /**
     * Names match by exact shortName equality, so a stub with two classes named Foo calls body
     * twice.
     */
    suspend fun lookupClasses(name: String, body: suspend (target: ResolveTarget<CSharpFileStub.ClassInfo>) -> Unit) {
        currentFileStub?.let { fileStub ->
            fileStub.allClasses().filter { it.shortName == name }.forEach { classInfo ->
                body(ResolveTarget(fileId, fileStub, classInfo))
            }
        }

        // The index can list the current file as well; its classes were already reported from
        // currentFileStub above.
        classNamesIndex.lookup(name) { actualFileId, fileStub ->
            // skip current file (already processed above)
            if (actualFileId != fileId) {
                fileStub.allClasses().filter { it.shortName == name }.forEach { classInfo ->
                    body(ResolveTarget(actualFileId, fileStub, classInfo))
                }
            }
        }
    }

    suspend fun containsMethod(name: String): Boolean {
        // Methods of every class in the stub are flattened, so a match in any class counts.
        val current = currentFileStub?.allClasses()?.flatMap { it.methods }?.any { it.shortName == name } ?: false
        return current || methodNamesIndex.containsKey(name)
    }

    /**
     * Results come in class order, then method order, for the current file, followed by other
     * files in index order.
     */
    suspend fun lookupMethods(name: String, body: suspend (target: ResolveTarget<CSharpFileStub.MethodInfo>) -> Unit) {
        currentFileStub?.let { fileStub ->
            fileStub.allClasses().forEach { classInfo ->
                classInfo.methods.filter { it.shortName == name }.forEach { methodInfo ->
                    body(ResolveTarget(fileId, fileStub, methodInfo))
                }

            }
        }

        methodNamesIndex.lookup(name) { actualFileId, fileStub ->
            // skip current file (already processed above)
            if (actualFileId != fileId) {
                fileStub.allClasses().forEach { classInfo ->
                    classInfo.methods.filter { it.shortName == name }.forEach { methodInfo ->
                        body(ResolveTarget(actualFileId, fileStub, methodInfo))
                    }
                }
            }
        }
    }

    suspend fun containsField(name: String): Boolean {
        // Fields of every class are checked together, as for methods.
        val current = currentFileStub?.allClasses()?.flatMap { it.fields }?.any { it.shortName == name } ?: false
        return current || fieldNamesIndex.containsKey(name)
    }

    suspend fun lookupFields(name: String, body: suspend (target: ResolveTarget<CSharpFileStub.FieldInfo>) -> Unit) {
        currentFileStub?.let { fileStub ->
            fileStub.allClasses().forEach { classInfo ->
                classInfo.fields.filter { it.shortName == name }.forEach { fieldInfo ->
                    body(ResolveTarget(fileId, fileStub, fieldInfo))
                }
            }
        }

        fieldNamesIndex.lookup(name) { actualFileId, fileStub ->
            // skip current file (already processed above)
            if (actualFileId != fileId) {
                fileStub.allClasses().forEach { classInfo ->
                    classInfo.fields.filter { it.shortName == name }.forEach { fieldInfo ->
                        body(ResolveTarget(actualFileId, fileStub, fieldInfo))
                    }
                }
            }
        }
    }
}
