/*
 * Turns one C# source into a CSharpFileStub by parsing it and walking the tree from the root. walk
 * descends only through type and namespace declarations and keeps track of the innermost enclosing
 * class. It turns each class, method, constructor, field declarator and enum member it meets into
 * a declaration attached to that class, with classInfo, methodInfo and modifiers reading names,
 * flags and argument counts from the nodes. Members found outside every class are dropped, and
 * nothing inside method bodies is visited.
 */
package com.jetbrains.dumdum.csharp

import com.jetbrains.dumdum.csharp.CSharpFileStub.ClassInfo
import com.jetbrains.dumdum.csharp.CSharpFileStub.ModifierFlags
import com.jetbrains.dumdum.helpers.children
import com.jetbrains.dumdum.helpers.childrenOf
import com.jetbrains.dumdum.helpers.elementType
import com.jetbrains.dumdum.helpers.firstChildOf
import com.jetbrains.dumdum.helpers.rightSiblings
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.syntax.SyntaxNode

object CSharpStubBuilder {
    fun buildStub(text: String): CSharpFileStub {
        val classes = ArrayList<ClassInfo>()
        val walker = object : CSharpStructuredIterator(text) {
            fun walk(node: SyntaxNode, outer: ClassInfo?) {
                for (child in node.children) {
                    when (child.elementType) {
                        in CSharpTokens.typeDeclarationNodes -> {
                            // A type declaration without a name node gives null and is skipped
                            // together with everything nested in it.
                            val clazz = classInfo(child, outer) ?: continue
                            (outer?.nestedClasses ?: classes).add(clazz)
                            walk(child, clazz)
                        }
                        CsNode.NAMESPACE_DECLARATION -> walk(child, outer)
                        // node is the node whose children are being walked, which for a direct
                        // member is the type declaration that methodInfo checks for an interface;
                        // with no outer class methodInfo is not called at all.
                        CsNode.METHOD_DECLARATION, CsNode.CONSTRUCTOR_DECLARATION -> outer?.methods?.add(methodInfo(child, outer, node))
                        // One FieldInfo per declarator: "int count, total;" gives count and total,
                        // both with the declaration's modifiers and each at its own name's offset.
                        CsNode.FIELD_DECLARATION -> outer?.fields?.addAll(child.childrenOf(CsNode.DECLARATION_ID_ROLE).map { id ->
                            CSharpFileStub.FieldInfo(id.asNameAndTypeParams().shortName, modifiers(child, ModifierFlags.Private), id.startOffset, outer)
                        })
                        // Enum members become public static fields of the enum.
                        CsNode.ENUM_MEMBER -> child.firstChildOf(CsNode.DECLARATION_ID_ROLE)?.let { id ->
                            outer?.fields?.add(CSharpFileStub.FieldInfo(
                                id.asNameAndTypeParams().shortName, setOf(ModifierFlags.Public, ModifierFlags.Static), id.startOffset, outer))
                        }
                    }
                }
            }

            fun classInfo(node: SyntaxNode, outer: ClassInfo?): ClassInfo? {
                val id = node.firstChildOf(CsNode.DECLARATION_ID_ROLE) ?: return null
                // Unwritten access defaults to internal at top level and to private when nested; a
                // namespace is not an outer class, so its classes count as top level.
                val modifiers = modifiers(node, if (outer == null) ModifierFlags.Internal else ModifierFlags.Private)
                if (node.elementType == CsNode.ENUM_DECLARATION) modifiers += ModifierFlags.Enum
                // The base list: the type usages before the body.
                val superTypes = node.children
                    .takeWhile { it.elementType != CSharpTokenType.LBRACE }
                    .filter { it.elementType == CsNode.TYPE_USAGE_ROLE }
                    .map { typeUsage ->
                        val name = typeUsage.childrenOf(CSharpTokenType.IDENTIFIER).last()
                        // Only the node right after the last identifier counts as type arguments:
                        // "Base<int>" gives Base with 1, "IFace" gives 0, and a qualified
                        // "A.B<int>" keeps only B.
                        val typeArguments = name.rightSiblings.firstOrNull()?.takeIf { it.elementType == CsNode.GENERIC_TYPE_ARG_LIST_ROLE }
                        CSharpFileStub.SuperTypeInfo(name.identifierName(), typeArguments?.childrenOf(CsNode.TYPE_USAGE_ROLE)?.count() ?: 0)
                    }
                val nameAndTypeParams = id.asNameAndTypeParams()
                return ClassInfo(nameAndTypeParams.shortName, modifiers, id.startOffset, getNamespace(node), outer,
                    nameAndTypeParams.typeParams, superTypes)
            }

            fun methodInfo(node: SyntaxNode, clazz: ClassInfo, classNode: SyntaxNode): CSharpFileStub.MethodInfo {
                // Relies on every method and constructor declaration having a name node; without
                // one this throws.
                val id = node.firstChildOf(CsNode.DECLARATION_ID_ROLE)!!
                val inInterface = classNode.elementType == CsNode.INTERFACE_DECLARATION
                val modifiers = modifiers(node, if (inInterface) ModifierFlags.Public else ModifierFlags.Private)
                if (node.elementType == CsNode.CONSTRUCTOR_DECLARATION) modifiers += ModifierFlags.Ctor
                if ("void" in words(node)) modifiers += ModifierFlags.Void
                // Each parameter becomes its set of keywords and "=", so a default value shows as
                // "=", a receiver as "this" and a variadic one as "params".
                val parameters = node.firstChildOf(CsNode.PARAMETER_LIST)?.childrenOf(CsNode.PARAMETER)?.map { words(it) }?.toList().orEmpty()
                if (parameters.firstOrNull()?.contains("this") == true) modifiers += ModifierFlags.Extension
                val isParams = parameters.any { "params" in it }
                // An extension method's receiver is not among the arguments of a call through it.
                val receiver = if (ModifierFlags.Extension in modifiers) 1 else 0
                // Shout(this string s, int n, params int[] rest) has two parameters with neither
                // default nor params, minus the receiver gives argsLo 1, and params makes argsHi
                // Int.MAX_VALUE; Outer(int a, int b = 0) gives 1..2.
                val argsLo = parameters.count { "=" !in it && "params" !in it } - receiver
                val nameAndTypeParams = id.asNameAndTypeParams()
                return CSharpFileStub.MethodInfo(nameAndTypeParams.shortName, modifiers, id.startOffset, argsLo,
                    if (isParams) Int.MAX_VALUE else parameters.size - receiver, nameAndTypeParams.typeParams, clazz)
            }

            // The keywords and "=" directly in a declaration: its modifiers and void, a parameter's this, params and default.
            fun words(node: SyntaxNode) = node.children
                .filter { it.elementType == CSharpTokenType.KEYWORD || it.elementType == CSharpTokenType.EQ }
                .map { it.canonicalText() }
                .toSet()

            // The access written, else the default one; static (or const) and sealed as written.
            fun modifiers(node: SyntaxNode, defaultAccess: ModifierFlags): MutableSet<ModifierFlags> {
                // Only keywords before the name count, so a return type or anything after the name
                // cannot add flags.
                val words = node.children.takeWhile { it.elementType != CsNode.DECLARATION_ID_ROLE }
                    .filter { it.elementType == CSharpTokenType.KEYWORD }.map { it.canonicalText() }
                val access = listOf(ModifierFlags.Public, ModifierFlags.Private, ModifierFlags.Protected, ModifierFlags.Internal)
                    .filter { it.name.lowercase() in words }
                // Every written access word is kept, so "protected internal" gives both; the
                // default is used only when none is written.
                val result = access.ifEmpty { listOf(defaultAccess) }.toMutableSet()
                // A const field counts as static, so "public const int Limit" gives [Public,
                // Static].
                if ("static" in words || "const" in words) result += ModifierFlags.Static
                if ("sealed" in words) result += ModifierFlags.Sealed
                return result
            }
        }
        // The walk starts at the file node with no outer class.
        walker.walk(walker.tree, null)
        return CSharpFileStub(classes)
    }
}
