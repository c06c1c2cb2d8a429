package com.jetbrains.dumdum.csharp

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import kotlin.jvm.internal.Ref

// Passes the first nested class of the qualifier with a matching short name and type parameter count to the consumer.
class ClassTypeReferenceResolver(
    private val resolved: Ref.BooleanRef,
    private val consumer: suspend (ResolveTarget<CSharpFileStub.ClassInfo>) -> Unit,
    private val shortName: String,
    private val structure: CSharpResolveCursorStructure,
    private val node: SyntaxNode
) {
    suspend operator fun invoke(qualifierTarget: ResolveTarget<*>) {
        val children = qualifierTarget.nestedClasses()
            .filter { it.shortName == shortName }
            .map { ResolveTarget(qualifierTarget.fileId, qualifierTarget.fileStub, it) }
        // Only the first candidate that passes the type parameter count filter is reported. Later
        // matches are dropped.
        children.firstOrNull {
            structure.classTypeParametersCountFilter(node, it)
        }?.let {
            // Set before the consumer runs and never reset here, so it stays true across later
            // calls.
            resolved.element = true
            consumer(it)
        }
    }
}
