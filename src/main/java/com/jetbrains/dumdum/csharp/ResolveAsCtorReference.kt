/*
 * Resolves a name used as a constructor reference. When a parenthesized argument list follows the
 * node's parent, the arguments are counted and matched against the class's constructors. The class
 * target itself is the fallback when there is no list or no unique constructor match.
 */
package com.jetbrains.dumdum.csharp

import com.jetbrains.dumdum.helpers.elementType
import com.jetbrains.dumdum.helpers.parent
import com.jetbrains.dumdum.helpers.rightSiblings

import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.syntax.SyntaxNode

internal suspend fun resolveAsCtorReference(
    node: SyntaxNode,
    consumer: suspend (ResolveTarget<*>) -> Unit,
    resolver: CSharpResolveCursorStructure,
    clazz: ResolveTarget<CSharpFileStub.ClassInfo>,
) {
    // Only the first PARENT_LIST among the parent's right siblings is used; a node with no parent
    // also ends up treated as having no list.
    val parms = node.parent
      ?.rightSiblings
      ?.firstOrNull { it.elementType == CsNode.PARENT_LIST }
    if (parms == null) {
      consumer(clazz)
      return
    }
    val argCount = resolver.calculateArgumentsCount(parms)
    // If two accessible constructors both accept the counted arguments, asCtorInClass returns null
    // and the class is reported instead.
    consumer(asCtorInClass(argCount, resolver, node, clazz) ?: clazz)
}

// Returns the constructor only when exactly one accessible constructor accepts the argument count.
private suspend fun asCtorInClass(
    argCount: Int,
    resolver: CSharpResolveCursorStructure,
    node: SyntaxNode,
    target: ResolveTarget<CSharpFileStub.ClassInfo>,
): ResolveTarget<CSharpFileStub.MethodInfo>? {
    val candidates = target.target.methods
      .filter { it.modifiers.contains(CSharpFileStub.ModifierFlags.Ctor) }
      .filter { it.argsLo <= argCount && argCount <= it.argsHi }
      .map { m -> ResolveTarget(target.fileId, target.fileStub, m) }
      .filter { x -> resolver.memberAccessRightsFilter(node, x) }

    if (candidates.size == 1) {
      return candidates.single()
    }

    return null
}
