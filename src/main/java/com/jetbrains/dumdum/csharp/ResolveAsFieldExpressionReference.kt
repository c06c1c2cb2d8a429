/*
 * Passes each static field of the qualifier class with a matching short name to the consumer, once
 * it also passes fieldCommonFilter.
 */
package com.jetbrains.dumdum.csharp

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import kotlin.jvm.internal.Ref

internal suspend fun resolveAsFieldExpressionReference(
    qualifierTarget: ResolveTarget<CSharpFileStub.ClassInfo>,
    qualifierResolved: Ref.BooleanRef,
    fieldShortName: String,
    resolver: CSharpResolveCursorStructure,
    node: SyntaxNode,
    consumer: suspend (ResolveTarget<CSharpFileStub.FieldInfo>) -> Unit
) {
    // This is set before any filtering, so the caller sees the qualifier as resolved even when no
    // field matches and the consumer is never called.
    qualifierResolved.element = true
    qualifierTarget.target.fields
      .filter { f -> f.shortName == fieldShortName }
      .filter { m -> m.modifiers.contains(CSharpFileStub.ModifierFlags.Static) }
      .map { m -> ResolveTarget(qualifierTarget.fileId, qualifierTarget.fileStub, m) }
      .filter { x -> fieldCommonFilter(resolver, node, x) }.forEach {
        consumer(it)
      }
}
