package com.jetbrains.dumdum.csharp

import fleet.com.jetbrains.lang.syntax.SyntaxNode

fun resolveAsFieldExpressionReference3(
  consumer: suspend (ResolveTarget<CSharpFileStub.FieldInfo>) -> Unit,
  receiver: CSharpResolveCursorStructure,
  node: SyntaxNode,
  qualifierDot: SyntaxNode?,
): suspend (ResolveTarget<CSharpFileStub.FieldInfo>) -> Unit = { field ->
  if (fieldCommonFilter(receiver, node, field)) {
    // fieldFilter runs only after fieldCommonFilter passes, so consumer sees only fields that pass
    // both checks.
    if (fieldFilter(qualifierDot, receiver, node, field))
      consumer(field)
  }
}
