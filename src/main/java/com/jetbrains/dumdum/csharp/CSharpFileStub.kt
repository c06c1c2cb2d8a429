package com.jetbrains.dumdum.csharp

import com.jetbrains.dumdum.api.FileStub
import com.jetbrains.dumdum.api.FileStubDescriptor
import com.jetbrains.dumdum.api.FileStubIndex

/**
 * The classes of one file. Declarations compare by identity: a class and its members point at each
 * other, so a structural equality would recurse through them.
 */
class CSharpFileStub(val classes: List<ClassInfo>) : FileStub {

    /** Every class of the file, nested ones included. */
    fun allClasses(): List<ClassInfo> = classes.flatMap { it.withNested() }

    enum class ModifierFlags { Public, Private, Protected, Internal, Static, Sealed, Ctor, Void, Extension, Enum }

    /** [coords] is the offset of the declared name in its file. */
    abstract class DeclarationStub(val shortName: String, val modifiers: Set<ModifierFlags>, val coords: Int) {
        abstract val containingClass: ClassInfo?
    }

    class SuperTypeInfo(val shortName: String, val typeParameters: Int)

    class ClassInfo(
        shortName: String,
        modifiers: Set<ModifierFlags>,
        coords: Int,
        val namespace: String,
        val outerClass: ClassInfo?,
        val typeParameters: Int,
        val superTypes: List<SuperTypeInfo>,
    ) : DeclarationStub(shortName, modifiers, coords) {
        val methods = ArrayList<MethodInfo>()
        val fields = ArrayList<FieldInfo>()
        val nestedClasses = ArrayList<ClassInfo>()

        override val containingClass get() = outerClass

        /** The namespace, the outer classes and the name, joined by dots. */
        val fqn: String get() = (outerClass?.fqn ?: namespace.ifEmpty { null })?.let { "$it.$shortName" } ?: shortName

        fun withNested(): List<ClassInfo> = listOf(this) + nestedClasses.flatMap { it.withNested() }
    }

    class MethodInfo(
        shortName: String,
        modifiers: Set<ModifierFlags>,
        coords: Int,
        val argsLo: Int,
        val argsHi: Int,
        val typeParameters: Int,
        override val containingClass: ClassInfo,
    ) : DeclarationStub(shortName, modifiers, coords)

    class FieldInfo(shortName: String, modifiers: Set<ModifierFlags>, coords: Int, override val containingClass: ClassInfo) :
        DeclarationStub(shortName, modifiers, coords)

    companion object {
        val stubDescriptor = FileStubDescriptor("csharp")
        val classIndex = FileStubIndex<CSharpFileStub>(stubDescriptor) { stub -> stub.allClasses().map { it.shortName } }
        val methodIndex = FileStubIndex<CSharpFileStub>(stubDescriptor) { stub ->
            stub.allClasses().flatMap { clazz -> clazz.methods.map { it.shortName } }
        }
        val fieldIndex = FileStubIndex<CSharpFileStub>(stubDescriptor) { stub ->
            stub.allClasses().flatMap { clazz -> clazz.fields.map { it.shortName } }
        }
    }
}
