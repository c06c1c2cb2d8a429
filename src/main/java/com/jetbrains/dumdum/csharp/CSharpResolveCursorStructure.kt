/*
 * Resolves a C# identifier in the syntax tree to the declarations it may refer to: classes,
 * constructors, methods or fields found in the index. `resolve` picks a path from where the
 * identifier sits. Under a type usage it is a constructor or a class type. Inside a method call it
 * is a method. Anywhere else it is tried both as a class and as a field. Each path looks names up
 * in `csIndex` by short name and sends only candidates that pass the namespace, using, access,
 * arity and type-parameter filters to a suspend consumer. A qualified reference first resolves its
 * qualifier as a class, and a `Ref.BooleanRef` flag then decides whether the plain lookup by name
 * is skipped.
 */
package com.jetbrains.dumdum.csharp

import com.jetbrains.dumdum.api.IndexedFileId
import com.jetbrains.dumdum.helpers.children
import com.jetbrains.dumdum.helpers.childrenOf
import com.jetbrains.dumdum.helpers.elementType
import com.jetbrains.dumdum.helpers.firstChildOf
import com.jetbrains.dumdum.helpers.leftSiblings
import com.jetbrains.dumdum.helpers.parent
import com.jetbrains.dumdum.helpers.parents
import com.jetbrains.dumdum.helpers.rightSiblings
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import kotlin.jvm.internal.Ref

/**
 * Resolver for one file: `fileId` identifies the file being resolved, and its `root` is compared
 * with each candidate's to decide assembly membership. Enclosing classes and supertypes are
 * computed again from the tree and the index on each call; nothing is cached.
 */
class CSharpResolveCursorStructure(text: String, private val csIndex: CSharpIndexFacade, private val fileId: IndexedFileId) : CSharpStructuredIterator(text) {


  /**
   * Collects every target emitted by the consumer-based overload and returns null rather than an
   * empty reference, so callers can tell an unresolved name apart from a resolved one.
   */
  suspend fun resolve(node: SyntaxNode): CSharpResolver.ResolvedReference? {
    val targets = ArrayList<ResolveTarget<*>>()
    resolve(node, ResolveTargetCollector(targets)::invoke)
    if (targets.isEmpty()) {
      return null
    }
    else {
      return CSharpResolver.ResolvedReference(node, targets)
    }
  }

  /**
   * Only identifier tokens are resolved; any other node yields nothing. An identifier that is
   * neither a type usage nor a call name goes through both the class and the field lookups, so a
   * single name can emit classes and fields together.
   */
  suspend fun resolve(node: SyntaxNode, consumer: suspend (ResolveTarget<*>) -> Unit) {
    if (!(node.elementType == CSharpTokenType.IDENTIFIER)) {
      return
    }
    val typeUsage = node.parent?.elementType == CsNode.TYPE_USAGE_ROLE
    if (typeUsage) {
      // In `new A.B()`, A has a dot to its right and so resolves as a class type, while B has no
      // dot after it and the left sibling of its type usage is `new`, so B resolves as a
      // constructor. In `class C : Base`, Base has no `new` before it and resolves as a class
      // type.
      val isNewCtor = node.rightSiblings
        .find {
          it.elementType == CSharpTokenType.DOT
        } == null && node.parent!!
        .leftSiblings
        .dropWhile {
          it.elementType in whitespacesAndComments
        }
        .firstOrNull()?.elementType == CSharpTokenType.NEW_KEYWORD
      if (isNewCtor) {
        // new Clazz()
        resolveAsCtorReference(node, consumer)
      }
      else {
        // something : Clazz
        resolveAsClassTypeReference(node, consumer)
      }
      return
    }
    else {
      val isArgumentList = node.parent?.elementType == CsNode.METH_CALL_ROLE
      if (isArgumentList) {
        resolveAsMethodReference(node, consumer)
        return
      }
      else {
        resolveAsClassExpressionReference(node, consumer)
        resolveAsFieldExpressionReference(node, consumer)
      }
    }
  }

  private suspend fun resolveAsCtorReference(node: SyntaxNode, consumer: suspend (ResolveTarget<*>) -> Unit) {
    assert(node.elementType == CSharpTokenType.IDENTIFIER)
    // Each resolved class leads to its one constructor that fits the arguments, else to the class.
    resolveAsClassTypeReference(node) { clazz ->
      resolveAsCtorReference(node, consumer, this, clazz)
    }
  }

  /**
   * Counts arguments by the commas among the list's children. "(a, b)" has one comma and gives 2.
   * With no commas, "()" gives 0 and "(x)" gives 1, because any child other than the parentheses,
   * whitespace or comments counts as one argument.
   */
  fun calculateArgumentsCount(parametersListNode: SyntaxNode): Int {
    assert(parametersListNode.elementType == CsNode.PARENT_LIST)
    val commas = parametersListNode.childrenOf(CSharpTokenType.COMMA).toList()
    if (commas.isEmpty()) {
      val hasContent = parametersListNode.children.any { it.elementType !in setOf(CSharpTokenType.LPARENTH, CSharpTokenType.RPARENTH) && it.elementType !in whitespacesAndComments }
      return if (hasContent) { 1 } else 0
    }
    else {
      return commas.size + 1
    }
  }

  /**
   * Without a generic argument list `typeArgsCount` stays null, and `methodCommonFilter` then
   * accepts any type-parameter count. Without an argument list the method returns before any
   * lookup.
   */
  private suspend fun resolveAsMethodReference(node: SyntaxNode, consumer: suspend (ResolveTarget<CSharpFileStub.MethodInfo>) -> Unit) {
    assert(node.elementType == CSharpTokenType.IDENTIFIER)
    assert(node.parent?.elementType == CsNode.METH_CALL_ROLE)
    val methodShortName = node.identifierName()
    val typeArgsCount = node.rightSiblings
      .find {
        it.elementType == CsNode.GENERIC_TYPE_ARG_LIST_ROLE
      }?.childrenOf(CsNode.TYPE_USAGE_ROLE)?.count()
    val paramsNode = node.rightSiblings.find { it.elementType == CsNode.PARENT_LIST } ?: return
    val argsCount = calculateArgumentsCount(paramsNode)
    // True for `Foo();`, where the call sits in a line statement followed by a semicolon, and
    // false for `x = Foo();`. Methods marked Void are accepted only when this is true.
    val isExpressionStatement = (node.parent?.let { methodCallNode ->
      methodCallNode.parent?.elementType == CsNode.LINE_STATEMENT
      &&
        methodCallNode.rightSiblings
          .dropWhile { it.elementType in whitespacesAndComments }
          .firstOrNull()?.elementType == CSharpTokenType.SEMICOLON
    }) ?: false
    // The dot directly before the call node, ignoring whitespace and comments. When it exists,
    // `methodFilter` does not restrict candidates to the enclosing scope.
    val qualifierDot = node.parent?.let { methodCallNode ->
      methodCallNode
        .leftSiblings
        .dropWhile { it.elementType in whitespacesAndComments }
        .firstOrNull()
        ?.takeIf { it.elementType == CSharpTokenType.DOT }
    }

    // Only a plain identifier, or the first identifier of a field usage, can serve as a class
    // qualifier. Any other left operand gives null, and only the lookup by name runs, with the dot
    // still recorded.
    val qualifierIdentifier = qualifierDot
      ?.let { dot ->
        val leftNode = dot.leftSiblings
          .dropWhile { it.elementType in whitespacesAndComments }
          .firstOrNull()
        when (leftNode?.elementType) {
          CSharpTokenType.IDENTIFIER -> leftNode
          CsNode.FIELD_USAGE_ROLE -> leftNode.firstChildOf(CSharpTokenType.IDENTIFIER)
          else -> null
        }
      }

    // `staticMethodsOfQualifierConsumer` sets the flag as soon as any class matches the qualifier,
    // even when no method of that class passes. So the lookup by name is skipped whenever the
    // qualifier names a class.
    if (qualifierIdentifier != null) {
      val qualifierResolved = Ref.BooleanRef()
      resolveAsClassExpressionReference(qualifierIdentifier,
        staticMethodsOfQualifierConsumer(qualifierResolved, methodShortName, argsCount, isExpressionStatement, typeArgsCount, this, node, consumer))
      if (qualifierResolved.element) {
        return
      }
    }
    // Fallback for unqualified calls, and for qualifiers that do not resolve to a class: every
    // indexed method with this short name is filtered and emitted.
    csIndex.lookupMethods(methodShortName,
      filteredMethodConsumer(consumer, argsCount, isExpressionStatement, typeArgsCount, this, node, qualifierDot))
  }

  /**
   * Mirrors `resolveAsMethodReference` for fields, but with no argument or type-argument checks.
   */
  private suspend fun resolveAsFieldExpressionReference(node: SyntaxNode, consumer: suspend (ResolveTarget<CSharpFileStub.FieldInfo>) -> Unit) {
    assert(node.elementType == CSharpTokenType.IDENTIFIER)
    val fieldShortName = node.identifierName()
    val qualifierDot = node.parent?.let { fieldUsageNode ->
      fieldUsageNode
        .leftSiblings
        .dropWhile { it.elementType in whitespacesAndComments }
        .firstOrNull()
        ?.takeIf { it.elementType == CSharpTokenType.DOT }
    }

    val qualifierIdentifier = qualifierDot
      ?.let { dot ->
        val leftNode = dot.leftSiblings
          .dropWhile { it.elementType in whitespacesAndComments }
          .firstOrNull()
        when (leftNode?.elementType) {
          CSharpTokenType.IDENTIFIER -> leftNode
          CsNode.FIELD_USAGE_ROLE -> leftNode.firstChildOf(CSharpTokenType.IDENTIFIER)
          else -> null
        }
      }

    // Whether the flag is set depends on the overload called in the lambda. When it is set, the
    // lookup of the field by name is skipped.
    if (qualifierIdentifier != null) {
      val qualifierResolved = Ref.BooleanRef()
      resolveAsClassExpressionReference(qualifierIdentifier) { qualifierClass ->
        resolveAsFieldExpressionReference(qualifierClass, qualifierResolved, fieldShortName, this, node, consumer)
      }
      if (qualifierResolved.element) {
        return
      }
    }
    csIndex.lookupFields(fieldShortName, filteredFieldConsumer(consumer, this, node, qualifierDot))
  }

  /**
   * A member passes when any one of its access modifiers grants access. For example, `protected
   * internal` passes if either the Internal or the Protected check succeeds. A member with none of
   * the four modifiers is rejected.
   */
  suspend fun memberAccessRightsFilter(node: SyntaxNode, candidate: ResolveTarget<CSharpFileStub.DeclarationStub>) : Boolean {
    val accessFlags = listOf(
      CSharpFileStub.ModifierFlags.Private,
      CSharpFileStub.ModifierFlags.Internal,
      CSharpFileStub.ModifierFlags.Protected,
      CSharpFileStub.ModifierFlags.Public)
      .filter { candidate.target.modifiers.contains(it) }
    for (flag in accessFlags) {
      val pass = when (flag) {
        // Private: the member's containing class must be one of the classes enclosing the
        // reference.
        CSharpFileStub.ModifierFlags.Private -> findContainerClasses(node).any { it.target == candidate.target.containingClass }
        CSharpFileStub.ModifierFlags.Internal -> isSameAssembly(candidate)
        // Protected: `collectSuperclasses` also contains the enclosing classes themselves, so this
        // check covers both the classes enclosing the reference and their supertypes.
        CSharpFileStub.ModifierFlags.Protected -> collectSuperclasses(node).any { it.target == candidate.target.containingClass }
        CSharpFileStub.ModifierFlags.Public -> true
        else -> {
          //todo: diagnose
          false
        }
      }
      if (pass) {
        return true
      }
    }
    return false
  }

  /**
   * The qualifier is an identifier among the left siblings. It is resolved through the full
   * `resolve`, so it can itself be a class or a field reference.
   */
  private suspend fun resolveAsClassTypeReference(node: SyntaxNode, consumer: suspend (ResolveTarget<CSharpFileStub.ClassInfo>) -> Unit) {
    assert(node.elementType == CSharpTokenType.IDENTIFIER)
    val shortName = node.identifierName()
    val qualifier = node.leftSiblings
      .find {
        it.elementType == CSharpTokenType.IDENTIFIER
      }
    if (qualifier != null) {
      val qualifierResolved = Ref.BooleanRef()
      resolve(qualifier, ClassTypeReferenceResolver(qualifierResolved, consumer, shortName, this, node)::invoke)
      // Unlike the method and field paths, this flag is set only when a matching nested class is
      // emitted, so a resolved qualifier without that nested class still falls back to the plain
      // lookup.
      if (qualifierResolved.element) {
        return
      }
    }
    resolveAsClassExpressionReference(node, consumer)
  }

  /**
   * Builds the qualifier text from two sources. The first is the left siblings of an enclosing
   * field usage (identifiers, dots and field usages), put back into source order with the trailing
   * dot trimmed. The second is the identifiers that are left siblings of the node itself.
   */
  private suspend fun resolveAsClassExpressionReference(node: SyntaxNode, consumer: suspend (ResolveTarget<CSharpFileStub.ClassInfo>) -> Unit) {
    assert(node.elementType == CSharpTokenType.IDENTIFIER)
    val shortName = node.identifierName()
    val qualifier = node.parent?.let { parentNode ->
      if (parentNode.elementType == CsNode.FIELD_USAGE_ROLE) {
        parentNode
          .leftSiblings
          .takeWhile {
            it.elementType in whitespacesAndComments || it.elementType == CSharpTokenType.DOT || it.elementType == CSharpTokenType.IDENTIFIER || it.elementType == CsNode.FIELD_USAGE_ROLE
          }
          .map { it.canonicalText() }
          .toList()
          .reversed()
          .joinToString("")
          .trimEnd('.')
      }
      else null
    }
    val leftSiblingsQualifier = node
      .leftSiblings
      .filter {
        it.elementType !in whitespacesAndComments &&
        it.elementType != CSharpTokenType.DOT
      }
      .takeWhile {
        it.elementType == CSharpTokenType.IDENTIFIER
      }
      .toList()
      .reversed()
      .map { it.canonicalText() }
    // For example, a qualifier part of "System.Text" and no identifier siblings give
    // "System.Text". When both parts are absent, the text is "" and the class is treated as
    // unqualified.
    val qualifierCanonicalText = (listOfNotNull(qualifier) + leftSiblingsQualifier).joinToString(".")
    csIndex.lookupClasses(shortName) { candidate ->
      if (classImportsAndAccessFilter(node, qualifierCanonicalText, candidate) &&
          classTypeParametersCountFilter(node, candidate)) {
        consumer(candidate)
      }
    }
  }

  /**
   * `List<int>` has one type usage in its argument list, so only classes with exactly one type
   * parameter match. A bare `List` matches only classes with zero type parameters.
   */
  fun classTypeParametersCountFilter(node: SyntaxNode, candidate: ResolveTarget<CSharpFileStub.ClassInfo>) : Boolean {
    assert(node.elementType == CSharpTokenType.IDENTIFIER)
    val nextNode = node.rightSiblings
      .filter { it.elementType !in whitespacesAndComments }
      .firstOrNull()
    if (nextNode?.elementType == CsNode.GENERIC_TYPE_ARG_LIST_ROLE) {
      val typeArgs = nextNode.childrenOf(CsNode.TYPE_USAGE_ROLE).count()
      return candidate.target.typeParameters == typeArgs
    }
    else {
      return candidate.target.typeParameters == 0
    }
  }

  /**
   * Decides whether a candidate class is visible at `node` under the given qualifier text. For
   * top-level classes it checks namespace and assembly access; for nested classes it checks
   * enclosing classes and supertypes.
   */
  suspend fun classImportsAndAccessFilter(node: SyntaxNode, qualifier: String?, candidate: ResolveTarget<CSharpFileStub.ClassInfo>) : Boolean {
    val target = candidate.target
    if (target.outerClass == null) {
      // A qualified top-level class must sit in exactly the qualifier's namespace. It must then be
      // Public, or Internal and in the same assembly.
      if (!qualifier.isNullOrEmpty()) {
        if (qualifier == target.namespace) {
          // filter
          if (target.modifiers.contains(CSharpFileStub.ModifierFlags.Public)) {
            return true
          }
          if (target.modifiers.contains(CSharpFileStub.ModifierFlags.Internal)) {
            if (isSameAssembly(candidate)) {
              return true
            }
          }
          //todo checkaccess
          return false
        }
        else return false
      }
      // usings

      if (!target.modifiers.contains(CSharpFileStub.ModifierFlags.Public) &&
          !(target.modifiers.contains(CSharpFileStub.ModifierFlags.Internal) && isSameAssembly(candidate))) {
        return false
      }
      val thisNamespace = getNamespace(node)
      if (thisNamespace == target.namespace) {
        return true
      }
      // Code in namespace "Foo.Bar" sees classes of "Foo" and of the global namespace; the added
      // dot keeps "FooBar" from matching "Foo".
      if (target.namespace.isEmpty() || thisNamespace.startsWith(target.namespace + ".")) {
        return true
      }
      // Neither check matched, so the class is accepted only if a `using` names its namespace, or
      // a `using static` names the class itself as namespace plus "." plus short name.
      val usingDirectives = collectUsingDirectives(node)
      if (usingDirectives.namespaces.contains(target.namespace)) {
        return true
      }
      if (usingDirectives.static.contains(target.namespace + "." + target.shortName)) {
        return true
      }
    }
    else {
      // A nested class is never accepted here through a qualifier text.
      if (!qualifier.isNullOrEmpty()) return false

      // look at containers for direct nested classes
      val containers = findContainerClasses(node)
      for (currentClass in containers) {
        if (target in currentClass.nestedClasses()) {
          return true
        }
      }
      if (target.modifiers.contains(CSharpFileStub.ModifierFlags.Private)) {
        return false
      }
      val superClasses = collectSuperclasses(node)
      for (superClass in superClasses) {
        // A nested class reached through a supertype must come from the same file as that
        // supertype entry. It is then accepted if it is Public or Protected, or Internal within
        // the same assembly.
        if (superClass.fileId == candidate.fileId && target in superClass.nestedClasses()) {
          if (target.modifiers.contains(CSharpFileStub.ModifierFlags.Public)) {
            return true
          }
          else if (target.modifiers.contains(CSharpFileStub.ModifierFlags.Protected)) {
            return true
          }
          else if (target.modifiers.contains(CSharpFileStub.ModifierFlags.Internal)) {
            if (isSameAssembly(candidate)) {
              return true
            }
          }
        }
      }
    }
    return false
  }

  /**
   * Two files count as the same assembly when their file ids share the same root.
   */
  fun isSameAssembly(target: ResolveTarget<*>): Boolean {
    return target.fileId.root == fileId.root
  }

  /**
   * The code treats the first enclosing type declaration after the reversal as the outermost one.
   * That class is matched in the index by short name, by the node's namespace, by being top-level
   * and by type-parameter count, so several candidates can match. Each inner declaration is then
   * looked up among the nested classes of the previous match. At the first miss the chain stops
   * short and does not fail. With two top-level matches A1 and A2 and an inner class B, the result
   * is [A1, A1.B, A2, A2.B].
   */
  suspend fun findContainerClasses(node: SyntaxNode): List<ResolveTarget<CSharpFileStub.ClassInfo>> {
    val typeDecls = node.parents.filter { it.elementType in CSharpTokens.typeDeclarationNodes }.toList().reversed()
    if (typeDecls.isEmpty()) {
      return emptyList()
    }
    val clazz = typeDecls.first()
    val topLevelClasses = clazz.firstChildOf(CsNode.DECLARATION_ID_ROLE)?.let { id -> id.asNameAndTypeParams() }?.let { ntp ->
      val candidates = mutableListOf<ResolveTarget<CSharpFileStub.ClassInfo>>()
      csIndex.lookupClasses(ntp.shortName) { candidate ->
        if (candidate.target.outerClass == null &&
            candidate.target.namespace == getNamespace(node) &&
            candidate.target.typeParameters == ntp.typeParams) {
          candidates.add(candidate)
        }
      }
      candidates
    } ?: return emptyList()
    return topLevelClasses.flatMap { topLevelClass ->
      val result = mutableListOf<ResolveTarget<CSharpFileStub.ClassInfo>>()
      result.add(topLevelClass)
      for (typeDecl in typeDecls.drop(1)) {
        val ntp = typeDecl.firstChildOf(CsNode.DECLARATION_ID_ROLE)?.let { id -> id.asNameAndTypeParams() } ?: break
        val info = result.last().nestedClasses().find { it.shortName == ntp.shortName && it.typeParameters == ntp.typeParams } ?: break
        // Nested entries reuse the file id and stub of the top-level class they were reached
        // through.
        result.add(ResolveTarget(topLevelClass.fileId, topLevelClass.fileStub, info))
      }
      result
    }
  }

  /**
   * Returns the enclosing classes together with the transitive closure of their supertypes. The
   * set removes duplicates, and the order of the result is not defined.
   */
  suspend fun collectSuperclasses(node: SyntaxNode): List<ResolveTarget<CSharpFileStub.ClassInfo>> {
    val result = HashSet<ResolveTarget<CSharpFileStub.ClassInfo>>()
    for (containerClass in findContainerClasses(node)) {
      addSuperclassClosure(result, containerClass)
    }
    return result.toList()
  }

  /**
   * The visited check stops the recursion on cyclic or repeated supertypes. Supertypes are matched
   * only by short name and type-parameter count, so every indexed class with that name and arity
   * is added unless it is Sealed.
   */
  private suspend fun addSuperclassClosure(result: HashSet<ResolveTarget<CSharpFileStub.ClassInfo>>, clazz: ResolveTarget<CSharpFileStub.ClassInfo>) {
    if (clazz in result) {
      return
    }
    result.add(clazz)
    for (supertypeInfo in clazz.target.superTypes) {
      csIndex.lookupClasses(supertypeInfo.shortName) { candidate ->
        if (candidate.target.typeParameters == supertypeInfo.typeParameters &&
            !candidate.target.modifiers.contains(CSharpFileStub.ModifierFlags.Sealed)) {
          addSuperclassClosure(result, candidate)
        }
      }
    }
  }
}

/**
 * Shared checks for method candidates: argument count in range, a Void method only in statement
 * position, matching type-argument count when type arguments are given, and then member access
 * rights.
 */
suspend fun methodCommonFilter(
  argsCount: Int,
  isExpressionStatement: Boolean,
  typeArgsCount: Int?,
  resolver: CSharpResolveCursorStructure,
  node: SyntaxNode,
  candidate: ResolveTarget<CSharpFileStub.MethodInfo>,
  calledAsStatic: Boolean): Boolean {
  var argsLo = candidate.target.argsLo
  var argsHi = candidate.target.argsHi
  // Called through a class qualifier, an extension method takes its receiver as one more argument;
  // for example, argsLo 1 and argsHi 1 then require exactly 2. An unbounded argsHi stays unbounded.
  if (calledAsStatic && candidate.target.modifiers.contains(CSharpFileStub.ModifierFlags.Extension)) {
    argsLo++
    if (argsHi != Int.MAX_VALUE) argsHi++
  }
  // For example, with argsLo 0 and argsHi 2, calls with 0, 1 or 2 arguments pass, and a call with
  // 3 is rejected.
  if (!(argsLo <= argsCount && argsCount <= argsHi)) {
    return false
  }

  if (candidate.target.modifiers.contains(CSharpFileStub.ModifierFlags.Void) && !isExpressionStatement) {
    return false
  }
  // A call without explicit type arguments passes a null count, so `Foo()` can match a generic
  // `Foo<T>`.
  if (typeArgsCount != null && typeArgsCount != candidate.target.typeParameters) {
    return false
  }
  return resolver.memberAccessRightsFilter(node, candidate)
}

/**
 * For an unqualified call, the method must belong to an enclosing class or one of its supertypes,
 * or be static and declared in a class named by a `using static`.
 */
suspend fun methodFilter(qualifierDot: SyntaxNode?, resolver: CSharpResolveCursorStructure, node: SyntaxNode, candidate: ResolveTarget<CSharpFileStub.MethodInfo>): Boolean {
  if (qualifierDot != null) {
    // a qualified call is not restricted by the enclosing scope
    return true
  }
  if (resolver.findContainerClasses(node).any { it.target == candidate.target.containingClass}) {
    return true
  }
  if (resolver.collectSuperclasses(node).any { it.target == candidate.target.containingClass}) {
    return true
  }
  if (candidate.target.modifiers.contains(CSharpFileStub.ModifierFlags.Static)) {
    val usings = resolver.collectUsingDirectives(node)
    if (usings.static.contains(candidate.target.containingClass.fqn)) {
      return true
    }
  }
  return false
}

/**
 * Fields are checked only for access rights here; scope is checked separately by `fieldFilter`.
 */
suspend fun fieldCommonFilter(resolver: CSharpResolveCursorStructure, node: SyntaxNode, candidate: ResolveTarget<CSharpFileStub.FieldInfo>) : Boolean {
  return resolver.memberAccessRightsFilter(node, candidate)
}

/**
 * Applies the same scope rules as `methodFilter`, except behind a dot, where the only check is
 * whether the containing class is an enum.
 */
suspend fun fieldFilter(qualifierDot: SyntaxNode?, resolver: CSharpResolveCursorStructure, node: SyntaxNode, candidate: ResolveTarget<CSharpFileStub.FieldInfo>) : Boolean {
  if (qualifierDot != null) {
    // members of an enum are rejected behind an unresolved qualifier
    return !candidate.target.containingClass.modifiers.contains(CSharpFileStub.ModifierFlags.Enum)
  }
  if (resolver.findContainerClasses(node).any { it.target == candidate.target.containingClass}) {
    return true
  }
  if (resolver.collectSuperclasses(node).any { it.target == candidate.target.containingClass}) {
    return true
  }
  if (candidate.target.modifiers.contains(CSharpFileStub.ModifierFlags.Static)) {
    val usings = resolver.collectUsingDirectives(node)
    if (usings.static.contains(candidate.target.containingClass.fqn)) {
      return true
    }
  }
  return false
}

/**
 * @param qualifierResolved: is methodReference resolved. Updated by this function.
 * @param typeArgsCount The number of type arguments given at the reference.
 * @param methodShortName The name of the invocable member that needs to be resolved (identifier).
 * @param argsCount The number of arguments that will be passed to the invocable member being resolved.
 * @param isExpressionStatement True if the method reference is standalone inside an expression statement.
 * @param node Current node to resolve
 */
fun staticMethodsOfQualifierConsumer(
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
      // Only methods listed on the qualifier class's own info are considered, and only those that
      // are static and not constructors. Passing true as `calledAsStatic` makes extension methods
      // count their receiver as one more argument.
      it.shortName == methodShortName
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

/**
 * Builds the consumer used for the index lookup of methods by name. It drops constructors, applies
 * the common checks without the extension-receiver adjustment, and then applies the scope rules of
 * `methodFilter`.
 */
fun filteredMethodConsumer(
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

/**
 * Builds the consumer used for the index lookup of fields by name. The access check runs before
 * the scope check, and a field is emitted only when both pass.
 */
fun filteredFieldConsumer(
  consumer: suspend (ResolveTarget<CSharpFileStub.FieldInfo>) -> Unit,
  receiver: CSharpResolveCursorStructure,
  node: SyntaxNode,
  qualifierDot: SyntaxNode?,
): suspend (ResolveTarget<CSharpFileStub.FieldInfo>) -> Unit = { field ->
  if (fieldCommonFilter(receiver, node, field)) {
    if (fieldFilter(qualifierDot, receiver, node, field))
      consumer(field)
  }
}
