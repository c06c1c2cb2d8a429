/*
 * Checks, over small C# sources indexed in memory, the stubs that CSharpLanguageProvider builds
 * and where its references lead. Each source is keyed "root/path", and roots stand apart for
 * internal access. The helpers work on the first file passed. references lists the provider's
 * references in it together with the text they cover. resolve picks the occurrence-th reference of
 * a name, resolves it and renders each target as "path:line", counting lines from 1 in the trimmed
 * text, so expected lines are those of the sources as written here and the root is left out.
 */
package com.jetbrains.dumdum.csharp

import com.jetbrains.dumdum.api.InMemoryIndexedStubs
import com.jetbrains.dumdum.api.IndexedFileId
import com.jetbrains.dumdum.api.NavigationReference
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CSharpLanguageProviderTest {
    private val none = emptyList<String>()

    /** Files by "root/path"; the first one is the file that references are taken from. */
    private fun files(vararg files: Pair<String, String>) =
        files.associate { (path, text) -> IndexedFileId(path.substringBefore('/'), path.substringAfter('/')) to text.trimIndent() }

    private suspend fun references(files: Map<IndexedFileId, String>, index: InMemoryIndexedStubs): List<Pair<NavigationReference, String>> {
        // associate builds a LinkedHashMap, so the first entry is the first pair passed to files.
        val (fileId, text) = files.entries.first()
        return CSharpLanguageProvider.getReferences(index, fileId, text).map { it to text.substring(it.start, it.start + it.length) }
    }

    /** Where the [occurrence]-th reference named [name] leads: "path:line" of each target. */
    private fun resolve(files: Map<IndexedFileId, String>, name: String, occurrence: Int = 0): List<String> = runBlocking {
        val (fileId, text) = files.entries.first()
        val index = InMemoryIndexedStubs(CSharpLanguageProvider, files)
        // occurrence counts only references whose text equals name, in the order getReferences
        // gives them; with too few of them this throws IndexOutOfBoundsException instead of
        // returning an empty list.
        val reference = references(files, index).filter { it.second == name }[occurrence].first
        val targets = ArrayList<String>()
        CSharpLanguageProvider.resolveReference(index, fileId, text, reference) {
            // The line is one more than the newlines before the target's offset: a name on the
            // third line has two before it and gives 3.
            targets += "${it.fileId.path}:${files.getValue(it.fileId).take(it.coords).count { c -> c == '\n' } + 1}"
        }
        targets
    }

    @Test
    fun `a file's stub holds its classes, methods and fields, and the name indexes find them`() = runBlocking {
        val files = files("a/A.cs" to """
            namespace N {
                public sealed class Outer<T> : Base<int>, IFace {
                    public const int Limit = 1;
                    int count, total;
                    protected internal Outer(int a, int b = 0) { }
                    public static void Shout(this string s, int n, params int[] rest) { }
                    class Inner { }
                }
                enum Mood { Calm }
                interface IFace { int Run(); }
            }
        """)
        val (fileId, text) = files.entries.single()
        val index = InMemoryIndexedStubs(CSharpLanguageProvider, files)
        val stub = index.getStub(CSharpFileStub.stubDescriptor, fileId) as CSharpFileStub
        val declarations = stub.allClasses().flatMap { listOf(it) + it.methods + it.fields }
        // Every declaration's coords must point at its name, for a class the start of its name
        // node, such as "Outer" in "Outer<T>".
        assertTrue(declarations.all { text.startsWith(it.shortName, it.coords) })
        // The order follows allClasses (Outer, its nested Inner, then Mood and IFace), with
        // methods before fields within each class, and modifiers sorted by their order in
        // ModifierFlags. A class without super types ends in a space. Outer has one type parameter
        // and Base<int> one type argument.
        assertEquals(listOf(
            "N.Outer [Public, Sealed] 1 Base<1>, IFace<0>",
            "Outer [Protected, Internal, Ctor] 1..2", "Shout [Public, Static, Void, Extension] 1..2147483647",
            "Limit [Public, Static]", "count [Private]", "total [Private]",
            "N.Outer.Inner [Private] 0 ", "N.Mood [Internal, Enum] 0 ", "Calm [Public, Static]", "N.IFace [Internal] 0 ", "Run [Public] 0..0",
        ), declarations.map { d ->
            val modifiers = d.modifiers.sorted()
            when (d) {
                is CSharpFileStub.ClassInfo -> "${d.fqn} $modifiers ${d.typeParameters} " +
                    d.superTypes.joinToString { "${it.shortName}<${it.typeParameters}>" }
                is CSharpFileStub.MethodInfo -> "${d.shortName} $modifiers ${d.argsLo}..${d.argsHi}"
                else -> "${d.shortName} $modifiers"
            }
        })
        // Each name index must yield the file exactly once for a name it holds, the nested class
        // and the second declarator included.
        for ((name, nameIndex) in listOf("Inner" to CSharpFileStub.classIndex, "Shout" to CSharpFileStub.methodIndex,
            "total" to CSharpFileStub.fieldIndex)) {
            val found = ArrayList<IndexedFileId>()
            index.getIndex(nameIndex).lookup(name) { id, _ -> found += id }
            assertEquals(listOf(fileId), found, name)
        }
    }

    @Test
    fun `references are the indexed names outside usings and declarations, calls only when a method has the name`() {
        val files = files("a/A.cs" to """
            using static N.Util;
            namespace N {
                class Util {
                    static int Count;
                    static void Run() { }
                    void Use() { Run(); Count = 1; Util.Run(); Missing(); Util(); var x = new Util(); }
                }
            }
        """)
        val names = runBlocking { references(files, InMemoryIndexedStubs(CSharpLanguageProvider, files)).map { it.second } }
        // Declarations and the using directive give nothing. The list is Run(), Count, the
        // qualifier of Util.Run(), Run and new Util(). Missing() has no indexed name, and Util()
        // is left out because no method is named Util, although a class is.
        assertEquals(listOf("Run", "Count", "Util", "Run", "Util"), names)
    }

    @Test
    fun `references lead to a class, a constructor, a method and a field in another root`() {
        val files = files("app/Program.cs" to """
            using Lib;
            class Program {
                void Main() {
                    var g = new Greeter("x");
                    Greeter.Make();
                    int c = Greeter.Count;
                }
            }
        """, "lib/Greeter.cs" to """
            namespace Lib {
                public class Greeter {
                    public static int Count;
                    public Greeter(string name) { }
                    public static Greeter Make() => null;
                }
            }
        """)
        assertEquals(listOf("Greeter.cs:4"), resolve(files, "Greeter", 0))
        assertEquals(listOf("Greeter.cs:2"), resolve(files, "Greeter", 1))
        assertEquals(listOf("Greeter.cs:5"), resolve(files, "Make"))
        assertEquals(listOf("Greeter.cs:3"), resolve(files, "Count"))
    }

    @Test
    fun `classes are seen through namespaces, usings, nesting, access and arity`() {
        val files = files("a/Use.cs" to """
            using Other;
            using static Util.Tools;
            namespace Outer.Inner {
                public class Deep {
                    private class Hidden { }
                    public class Open { }
                    Hidden h;
                }
                class Sub : Deep {
                    Open o;
                    Hidden x;
                }
                class User {
                    Deep.Open q; Top t; Far f; Tools s; Outer.Top u; Other.Top v;
                    Box<int> b1; Box b2; Near n; Mine m;
                }
            }
        """, "a/Lib.cs" to """
            namespace Outer {
                public class Top { }
                public class Box<T> { }
                public class Box { }
                internal class Near { }
            }
            namespace Other { public class Far { } }
            namespace Util { public static class Tools { } }
        """, "b/Far.cs" to "namespace Outer { internal class Mine { } }")
        // Hidden is private in Deep, so it is seen inside Deep but not from the subclass Sub.
        assertEquals(listOf("Use.cs:5"), resolve(files, "Hidden", 0))
        assertEquals(none, resolve(files, "Hidden", 1))
        // Open is reached through Sub's base class Deep and through the qualifier Deep.
        assertEquals(listOf("Use.cs:6"), resolve(files, "Open", 0))
        assertEquals(listOf("Use.cs:6"), resolve(files, "Open", 1))
        assertEquals(listOf("Use.cs:4"), resolve(files, "Deep", 0))
        // Top is found through Outer, the enclosing namespace of Outer.Inner, Far through using
        // Other, and Tools, which the static using names, in namespace Util.
        assertEquals(listOf("Lib.cs:2"), resolve(files, "Top", 0))
        assertEquals(listOf("Lib.cs:7"), resolve(files, "Far"))
        assertEquals(listOf("Lib.cs:8"), resolve(files, "Tools"))
        // Outer.Top is qualified by its namespace, while Other.Top finds nothing because Other
        // holds only Far.
        assertEquals(listOf("Lib.cs:2"), resolve(files, "Top", 1))
        assertEquals(none, resolve(files, "Top", 2))
        assertEquals(listOf("Lib.cs:3"), resolve(files, "Box", 0))
        assertEquals(listOf("Lib.cs:4"), resolve(files, "Box", 1))
        // Near, internal in root a, is seen from root a; Mine, internal in root b, is not.
        assertEquals(listOf("Lib.cs:5"), resolve(files, "Near"))
        assertEquals(none, resolve(files, "Mine"))
    }

    @Test
    fun `new leads to the one constructor that fits the arguments, else to the class`() {
        val files = files("a/A.cs" to """
            class Point {
                public Point(int x, int y) { }
                public Point(int x) { }
                public Point(string s) { }
                Point a = new Point(1, 2);
                Point b = new Point();
                Point c = new Point(1);
            }
        """)
        // Even occurrences of Point are field types and odd ones are new expressions; new Point(1,
        // 2) fits only the two-parameter constructor.
        assertEquals(listOf("A.cs:2"), resolve(files, "Point", 1))
        // No constructor takes zero arguments, so new Point() leads to the class.
        assertEquals(listOf("A.cs:1"), resolve(files, "Point", 3))
        // Both Point(int x) and Point(string s) take one argument, so no single constructor fits
        // and the class is the target.
        assertEquals(listOf("A.cs:1"), resolve(files, "Point", 5))
    }

    @Test
    fun `methods are chosen by qualifier, statement, arguments, type arguments and scope`() {
        val files = files("a/A.cs" to """
            using static N.Tools;
            namespace N {
                public class Base { protected static int Inherited() => 0; }
                public class Util : Base {
                    public Util() { }
                    public static int Run() => 0;
                    public int Run(int a) => 0;
                    public static void Log() { }
                    public static int Pick<T>() => 0;
                    public static int Pick<T, U>() => 0;
                    void Use() {
                        Util.Run(1); Log(); int x = Log(); Pick<int, int>(); Inherited(); Run(1); Util(); Help();
                        Ext.Twice(this, 2); Ext.Twice(2); this.Twice(2, 3);
                    }
                }
                public static class Ext { public static int Twice(this Util u, int n) => n; }
                public static class Tools { public static int Help() => 0; }
            }
        """)
        // Called through the class, Run must be static, and the static Run takes no arguments, so
        // Util.Run(1) finds nothing.
        assertEquals(none, resolve(files, "Run", 0))
        // Log() as a statement finds the void method, but its value assigned to x finds nothing.
        assertEquals(listOf("A.cs:8"), resolve(files, "Log", 0))
        assertEquals(none, resolve(files, "Log", 1))
        assertEquals(listOf("A.cs:10"), resolve(files, "Pick"))
        // A protected static method of the base class is seen unqualified.
        assertEquals(listOf("A.cs:3"), resolve(files, "Inherited"))
        // Unqualified Run(1) reaches the instance method Run(int a).
        assertEquals(listOf("A.cs:7"), resolve(files, "Run", 1))
        // Util() is a reference because the constructor is a method named Util, yet a plain call
        // does not reach a constructor.
        assertEquals(none, resolve(files, "Util", 1))
        // Help is found through using static N.Tools.
        assertEquals(listOf("A.cs:17"), resolve(files, "Help"))
        // Twice is an extension stored with 1..1 arguments. Called through Ext with the receiver
        // passed, two arguments fit. Ext.Twice(2) is one short, and this.Twice(2, 3) is one too
        // many.
        assertEquals(listOf("A.cs:16"), resolve(files, "Twice", 0))
        assertEquals(none, resolve(files, "Twice", 1))
        assertEquals(none, resolve(files, "Twice", 2))
    }

    @Test
    fun `fields are chosen by qualifier, scope and access`() {
        val files = files("a/A.cs" to """
            namespace N {
                public enum Mood { Calm, Loud }
                public class Base { protected int shared; private int secret; }
                public class Holder : Base {
                    public static int Count;
                    public int size;
                    void Use() { var a = Holder.Count + Holder.size + Mood.Loud + size + shared + secret + size.Loud; }
                }
                class Stranger { Holder h; int Get() => h.shared + h.size; }
            }
        """)
        // Count is static and reached through Holder, but size is an instance field, so
        // Holder.size finds nothing.
        assertEquals(listOf("A.cs:5"), resolve(files, "Count"))
        assertEquals(none, resolve(files, "size", 0))
        // An enum member is found through its enum.
        assertEquals(listOf("A.cs:2"), resolve(files, "Loud", 0))
        // Inside Holder, size is its own field and shared is a protected field of Base; Base's
        // private secret is not seen.
        assertEquals(listOf("A.cs:6"), resolve(files, "size", 1))
        assertEquals(listOf("A.cs:3"), resolve(files, "shared", 0))
        assertEquals(none, resolve(files, "secret"))
        // size.Loud finds nothing, since Loud belongs to Mood and not to size.
        assertEquals(none, resolve(files, "Loud", 1))
        // From Stranger, which does not derive from Base, h.shared finds nothing because shared is
        // protected, while the public size is found through h.
        assertEquals(none, resolve(files, "shared", 1))
        assertEquals(listOf("A.cs:6"), resolve(files, "size", 3))
    }
}
