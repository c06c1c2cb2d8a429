package com.jetbrains.dumdum.csharp

import fleet.com.jetbrains.lang.syntax.SyntaxNode

import kotlin.jvm.internal.Ref

/**
 * @param qualifierResolved: is methodReference resolved. Updated by this function.
 * @param typeArgsCount The number of type arguments given at the reference.
 * @param methodShortName The name of the invocable member that needs to be resolved (identifier).
 * @param argsCount The number of arguments that will be passed to the invocable member being resolved.
 * @param isExpressionStatement True if the method reference is standalone inside an expression statement.
 * @param node Current node to resolve
 */
fun resolveAsMethodReference2(
  qualifierResolved: Ref.BooleanRef,
  methodShortName: String,
  argsCount: Int,
  isExpressionStatement: Boolean,
  typeArgsCount: Int?,
  receiver: CSharpResolveCursorStructure,
  node: SyntaxNode,
  consumer: suspend (ResolveTarget<CSharpFileStub.MethodInfo>) -> Unit,
): suspend (ResolveTarget<CSharpFileStub.ClassInfo>) -> Unit = { qualifierTarget: ResolveTarget<CSharpFileStub.ClassInfo> ->
  qualifierResolved.element = true

  qualifierTarget.target.methods
    .filter {
      // Names must match exactly. Constructors and non-static methods are then dropped.
      // qualifierResolved is already true at this point, even if no method survives. Argument
      // count and type-argument count are checked last, by methodCommonFilter with true.
      when (methodShortName) {
        else -> it.shortName == methodShortName
      }
    }
    .filter { ! it.modifiers.contains(CSharpFileStub.ModifierFlags.Ctor) }
    .filter { it.modifiers.contains(CSharpFileStub.ModifierFlags.Static) }
    .map { method ->
      ResolveTarget(
        fileId = qualifierTarget.fileId,
        fileStub = qualifierTarget.fileStub,
        target = method,
      )
    }
    .filter { methodTarget ->
      methodCommonFilter(
        argsCount,
        isExpressionStatement,
        typeArgsCount,
        receiver, node, methodTarget, true,
      )
    }
    .forEach { x -> consumer(x) }
}
