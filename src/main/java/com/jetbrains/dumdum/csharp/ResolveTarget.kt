package com.jetbrains.dumdum.csharp

import com.jetbrains.dumdum.api.IndexedFileId

data class ResolveTarget<out T : CSharpFileStub.DeclarationStub>(
    val fileId: IndexedFileId,
    val fileStub: CSharpFileStub,
    val target: T,
)

/** The nested classes when the target is a class, else none. */
fun ResolveTarget<*>.nestedClasses(): List<CSharpFileStub.ClassInfo> =
    (target as? CSharpFileStub.ClassInfo)?.nestedClasses ?: emptyList()
