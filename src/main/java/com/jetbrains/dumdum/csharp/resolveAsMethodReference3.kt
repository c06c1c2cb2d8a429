package com.jetbrains.dumdum.csharp

import fleet.com.jetbrains.lang.syntax.SyntaxNode

/**
 * Constructors are always rejected. The checks short-circuit, so methodFilter runs only for
 * methods that pass methodCommonFilter, which is called here with false.
 */
fun resolveAsMethodReference3(
  consumer: suspend (ResolveTarget<CSharpFileStub.MethodInfo>) -> Unit,
  argsCount: Int,
  isExpressionStatement: Boolean,
  typeArgsCount: Int?,
  receiver: CSharpResolveCursorStructure,
  node: SyntaxNode,
  qualifierDot: SyntaxNode?,
): suspend (ResolveTarget<CSharpFileStub.MethodInfo>) -> Unit = { method ->
  if (!method.target.modifiers.contains(CSharpFileStub.ModifierFlags.Ctor)
    && methodCommonFilter(argsCount, isExpressionStatement, typeArgsCount, receiver, node, method, false)
    && methodFilter(qualifierDot, receiver, node, method)
  )
    consumer(method)
}
