// Stand-in for the C# parser: a tokenizer and a tolerant recursive-descent parser that build the tree
// of ../shared/csharp-tree.md. What it does not know stays as plain tokens in the node it is in.
package fleet.com.jetbrains.csharp.parser

import fleet.com.jetbrains.csharp.parser.CSharpTokenType.*
import fleet.com.jetbrains.lang.syntax.SyntaxNode

object CSharpParser {
    fun parse(text: String): SyntaxNode = Parser(text).file()
}

private val keywords = ("abstract as base bool break byte case catch char checked class const continue decimal default " +
    "delegate do double else enum event explicit extern false finally fixed float for foreach goto if implicit in int " +
    "interface internal is lock long namespace null object operator out override params private protected public " +
    "readonly ref return sbyte sealed short sizeof stackalloc static string struct switch this throw true try typeof " +
    "uint ulong unchecked unsafe ushort using virtual void volatile while").split(" ").toSet()
private val predefinedTypes = setOf("bool", "byte", "char", "decimal", "double", "float", "int", "long", "object",
    "sbyte", "short", "string", "uint", "ulong", "ushort")
private val modifiers = setOf("public", "private", "protected", "internal", "static", "sealed", "abstract", "virtual",
    "override", "readonly", "const", "extern", "unsafe", "volatile", "new", "async", "partial", "ref")
private val statementKeywords = setOf("if", "else", "while", "do", "for", "foreach", "switch", "case", "default",
    "return", "throw", "try", "catch", "finally", "using", "lock", "break", "continue", "goto", "checked",
    "unchecked", "unsafe", "fixed")
private val punctuation = mapOf('.' to DOT, ',' to COMMA, ';' to SEMICOLON, '(' to LPARENTH, ')' to RPARENTH,
    '<' to LT, '>' to GT, '{' to LBRACE, '}' to RBRACE, '[' to LBRACKET, ']' to RBRACKET, ':' to COLON, '=' to EQ)
private val trivia = setOf(WHITESPACE, COMMENT)
private val terminators = setOf(COMMA, SEMICOLON, RPARENTH, RBRACKET, RBRACE)

private fun tokenize(t: String): List<SyntaxNode> {
    val tokens = ArrayList<SyntaxNode>()
    var i = 0
    while (i < t.length) {
        val start = i
        val c = t[i]
        val next = t.getOrElse(i + 1) { ' ' }
        val type = when {
            c.isWhitespace() -> {
                while (i < t.length && t[i].isWhitespace()) i++
                WHITESPACE
            }
            // C# treats lines such as #if and #else as directives that decide which code is
            // compiled. Here a # starts a COMMENT that runs to the end of its line, so the code in
            // every branch of an #if is parsed.
            c == '#' || t.startsWith("//", i) -> {
                i = t.indexOf('\n', i).let { if (it < 0) t.length else it }
                COMMENT
            }
            t.startsWith("/*", i) -> {
                i = t.indexOf("*/", i + 2).let { if (it < 0) t.length else it + 2 }
                COMMENT
            }
            c == '"' || c == '\'' || (c == '$' || c == '@') && next in "\"$@" -> {
                i = skipString(t, i)
                LITERAL
            }
            c.isLetter() || c == '_' || c == '@' -> {
                i++
                while (i < t.length && (t[i].isLetterOrDigit() || t[i] == '_')) i++
                when (t.substring(start, i)) {
                    "new" -> NEW_KEYWORD
                    in keywords -> KEYWORD
                    else -> IDENTIFIER
                }
            }
            c.isDigit() -> {
                // A C# lexer reads 1e+5 and .5 as one real literal each. This loop stops at the
                // sign, so 1e+5 gives the literal 1e, an operator + and the literal 5. A leading
                // dot never gets here, so .5 gives a DOT and then the literal 5.
                while (i < t.length && (t[i].isLetterOrDigit() || t[i] == '_' || t[i] == '.' && t.getOrElse(i + 1) { ' ' }.isDigit())) i++
                LITERAL
            }
            c == '=' && next == '>' -> {
                i += 2
                OPERATOR
            }
            else -> {
                // Only => is joined into one token above. C# reads ==, !=, <=, >=, && and ++ as
                // single tokens, but here each character is its own token, so a == b holds two EQ
                // tokens and a <= b holds an LT and an EQ.
                i++
                punctuation[c] ?: OPERATOR
            }
        }
        tokens += SyntaxNode(type, start, i, emptyList())
    }
    return tokens
}

// A string or character literal, with its $ and @ prefixes; an interpolated one skips its holes.
private fun skipString(t: String, from: Int): Int {
    var i = from
    var verbatim = false
    var interpolated = false
    while (i < t.length && (t[i] == '$' || t[i] == '@')) {
        if (t[i] == '@') verbatim = true else interpolated = true
        i++
    }
    val quote = t.getOrElse(i++) { '"' }
    var depth = 0
    while (i < t.length) {
        val c = t[i]
        if (depth > 0) {
            when (c) {
                '{' -> depth++
                '}' -> depth--
                '"', '\'' -> {
                    i = skipString(t, i)
                    continue
                }
            }
        }
        else if (c == '\\' && !verbatim) i++
        else if (c == quote) {
            if (verbatim && t.startsWith("\"\"", i)) i++ else return i + 1
        }
        else if (interpolated && c == '{') {
            if (t.startsWith("{{", i)) i++ else depth = 1
        }
        else if (c == '\n' && !verbatim) return i
        i++
    }
    return i
}

private class Parser(val text: String) {
    val tokens = tokenize(text)
    var pos = 0
    val out = ArrayList<SyntaxNode>()

    // The index of the k-th significant token from pos.
    fun significant(k: Int): Int {
        var i = pos
        var left = k
        while (true) {
            while (i < tokens.size && tokens[i].type in trivia) i++
            if (left-- == 0 || i >= tokens.size) return i
            i++
        }
    }

    fun type(k: Int = 0) = tokens.getOrNull(significant(k))?.type
    fun word(k: Int = 0) = tokens.getOrNull(significant(k))?.let { text.substring(it.startOffset, it.endOffset) }
    fun eof() = significant(0) >= tokens.size
    fun flush() {
        while (pos < tokens.size && tokens[pos].type in trivia) out += tokens[pos++]
    }
    fun bump() {
        flush()
        if (pos < tokens.size) out += tokens[pos++]
    }
    fun bumpIf(type: CSharpTokenType) = (type() == type).also { if (it) bump() }
    fun mark(): Int {
        flush()
        return out.size
    }
    fun done(type: CsNode, m: Int) {
        if (out.size == m) return
        val kids = out.subList(m, out.size).toList()
        out.subList(m, out.size).clear()
        out += SyntaxNode(type, kids.first().startOffset, kids.last().endOffset, kids)
    }
    fun rollback(m: Int, p: Int): Boolean {
        out.subList(m, out.size).clear()
        pos = p
        return false
    }

    fun file(): SyntaxNode {
        members(topLevel = true)
        flush()
        return SyntaxNode(CsNode.FILE, 0, text.length, out.toList())
    }

    fun members(topLevel: Boolean) {
        if (word() == "using") {
            val list = mark()
            while (word() == "using" && type(1) != LPARENTH) {
                val m = mark()
                while (!eof() && type() != SEMICOLON && type() != RBRACE) bump()
                bumpIf(SEMICOLON)
                done(CsNode.USING_DIRECTIVE, m)
            }
            done(CsNode.USING_LIST_ROLE, list)
        }
        while (!eof()) {
            if (type() != RBRACE) member() else if (topLevel) bump() else return
        }
    }

    fun member() {
        val m = mark()
        while (type() == LBRACKET) attribute()
        while (word() in modifiers) bump()
        val w = word()
        when {
            w == "namespace" -> {
                bump()
                if (type() == IDENTIFIER) declarationId()
                if (bumpIf(LBRACE)) {
                    members(topLevel = false)
                    bumpIf(RBRACE)
                }
                else if (bumpIf(SEMICOLON)) members(topLevel = true)
                done(CsNode.NAMESPACE_DECLARATION, m)
            }
            w in setOf("class", "struct", "interface", "enum") || w == "record" && type(1) != LPARENTH -> typeDeclaration(m)
            type() == IDENTIFIER && type(1) == LPARENTH -> {
                declarationId()
                parameters()
                if (bumpIf(COLON)) {
                    bump()
                    if (type() == LPARENTH) list(CsNode.PARENT_LIST, RPARENTH)
                }
                body()
                done(CsNode.CONSTRUCTOR_DECLARATION, m)
            }
            w in setOf("delegate", "event", "operator", "implicit", "explicit", "~") -> other(m)
            w == "void" || typeUsage() -> {
                if (w == "void") bump()
                when {
                    word() == "operator" || word() == "this" -> other(m)
                    type() != IDENTIFIER -> {}
                    else -> {
                        declarationId()
                        when {
                            type() == LPARENTH -> {
                                parameters()
                                while (!eof() && type() !in setOf(LBRACE, RBRACE, SEMICOLON) && word() != "=>") bump()
                                body()
                                done(CsNode.METHOD_DECLARATION, m)
                            }
                            type() == LBRACE || word() == "=>" -> {
                                if (type() == LBRACE) accessors() else body()
                                done(CsNode.PROPERTY_DECLARATION, m)
                            }
                            else -> {
                                while (true) {
                                    if (bumpIf(EQ)) expression()
                                    if (!bumpIf(COMMA) || type() != IDENTIFIER) break
                                    declarationId()
                                }
                                bumpIf(SEMICOLON)
                                done(CsNode.FIELD_DECLARATION, m)
                            }
                        }
                    }
                }
            }
            else -> if (out.size == m) bump()
        }
    }

    fun typeDeclaration(m: Int) {
        val keyword = word()
        bump()
        if (keyword == "record" && (word() == "class" || word() == "struct")) bump()
        if (type() == IDENTIFIER) declarationId()
        if (type() == LPARENTH) parameters()
        if (bumpIf(COLON)) {
            while (typeUsage() && bumpIf(COMMA)) continue
        }
        while (!eof() && type() != LBRACE && type() != SEMICOLON && type() != RBRACE) bump()
        if (bumpIf(LBRACE)) {
            if (keyword == "enum") enumMembers() else members(topLevel = false)
            bumpIf(RBRACE)
        }
        else bumpIf(SEMICOLON)
        done(CsNode.valueOf(keyword!!.uppercase() + "_DECLARATION"), m)
    }

    fun enumMembers() {
        while (!eof() && type() != RBRACE) {
            val m = mark()
            while (type() == LBRACKET) attribute()
            if (type() == IDENTIFIER) {
                declarationId()
                if (bumpIf(EQ)) expression()
                done(CsNode.ENUM_MEMBER, m)
            }
            if (!bumpIf(COMMA) && type() != RBRACE && type() != IDENTIFIER) bump()
        }
    }

    // Delegates, events, operators, indexers and destructors: names, parameters and a body.
    fun other(m: Int) {
        var statements = word() == "~"
        while (!eof() && type() !in setOf(LBRACE, SEMICOLON, RBRACE) && word() != "=>") {
            statements = statements || word() == "operator"
            when {
                type() == LPARENTH -> parameters()
                type() == IDENTIFIER && type(1) in setOf(LPARENTH, SEMICOLON, LBRACE, EQ, COMMA, RBRACKET) -> declarationId()
                !typeUsage() -> bump()
            }
        }
        if (statements || type() != LBRACE) body() else accessors()
        done(CsNode.MEMBER_DECLARATION, m)
    }

    fun accessors() {
        bump()
        while (!eof() && type() != RBRACE) {
            if (type() == LBRACE || type() == SEMICOLON || word() == "=>") body() else bump()
        }
        bumpIf(RBRACE)
        if (bumpIf(EQ)) {
            expression()
            bumpIf(SEMICOLON)
        }
    }

    fun body() {
        when {
            type() == LBRACE -> block()
            word() == "=>" -> {
                bump()
                expression()
                bumpIf(SEMICOLON)
            }
            else -> bumpIf(SEMICOLON)
        }
    }

    fun declarationId() {
        val m = mark()
        bump()
        while (type() == DOT && type(1) == IDENTIFIER) {
            bump()
            bump()
        }
        if (type() == LT) {
            val list = mark()
            while (!eof() && type() !in setOf(GT, LPARENTH, LBRACE, SEMICOLON)) bump()
            bumpIf(GT)
            done(CsNode.TYPE_PARAMETER_LIST, list)
        }
        done(CsNode.DECLARATION_ID_ROLE, m)
    }

    fun attribute() {
        val m = mark()
        bump()
        while (!eof() && type() !in setOf(RBRACKET, RBRACE, SEMICOLON)) {
            if (type() == LPARENTH) list(CsNode.PARENT_LIST, RPARENTH) else if (!typeUsage()) bump()
        }
        bumpIf(RBRACKET)
        done(CsNode.ATTRIBUTE, m)
    }

    fun parameters() {
        val m = mark()
        bump()
        val stops = setOf(RPARENTH, LBRACE, RBRACE, SEMICOLON)
        while (!eof() && type() !in stops) {
            val parameter = mark()
            while (type() == LBRACKET) attribute()
            while (word() in setOf("this", "params", "ref", "out", "in")) bump()
            if (typeUsage() && type() == IDENTIFIER) declarationId()
            if (bumpIf(EQ)) expression()
            done(CsNode.PARAMETER, parameter)
            if (!bumpIf(COMMA) && type() !in stops) bump()
        }
        bumpIf(RPARENTH)
        done(CsNode.PARAMETER_LIST, m)
    }

    fun typeUsage(): Boolean {
        if (type() != IDENTIFIER && word() !in predefinedTypes) return false
        val m = mark()
        bump()
        if (type() == LT) typeArguments()
        while (type() == DOT && type(1) == IDENTIFIER) {
            bump()
            bump()
            if (type() == LT) typeArguments()
        }
        while (word() == "?" || word() == "*" || type() == LBRACKET && type(1) in setOf(RBRACKET, COMMA)) {
            if (bumpIf(LBRACKET)) while (!eof() && !bumpIf(RBRACKET)) bump() else bump()
        }
        done(CsNode.TYPE_USAGE_ROLE, m)
        return true
    }

    fun typeArguments(): Boolean {
        val m = mark()
        val p = pos
        bump()
        do {
            if (!typeUsage()) return rollback(m, p)
        } while (bumpIf(COMMA))
        if (!bumpIf(GT)) return rollback(m, p)
        done(CsNode.GENERIC_TYPE_ARG_LIST_ROLE, m)
        return true
    }

    fun block() {
        val m = mark()
        bump()
        while (!eof() && type() != RBRACE) statement()
        bumpIf(RBRACE)
        done(CsNode.BLOCK, m)
    }

    fun statement() {
        val w = word()
        when {
            type() == LBRACE -> block()
            type() == SEMICOLON -> bump()
            w in statementKeywords || w == "yield" && word(1) in setOf("return", "break") -> keywordStatement()
            localDeclaration() -> {}
            else -> {
                val m = mark()
                expression()
                bumpIf(SEMICOLON)
                if (out.size == m) bump() else done(CsNode.LINE_STATEMENT, m)
            }
        }
    }

    fun keywordStatement() {
        val m = mark()
        val w = word()
        bump()
        if (w == "yield") bump()
        if (w in setOf("if", "while", "for", "foreach", "switch", "catch", "using", "lock", "fixed") && bumpIf(LPARENTH)) {
            val stops = setOf(RPARENTH, LBRACE, RBRACE)
            while (!eof() && type() !in stops) {
                val before = pos
                if (!localDeclaration()) expression()
                if (!bumpIf(SEMICOLON) && !bumpIf(COMMA) && (pos == before || word() == "in")) bump()
            }
            bumpIf(RPARENTH)
        }
        if (w == "catch" && word() == "when") {
            bump()
            element()
        }
        when (w) {
            "case" -> {
                expression(colonEnds = true)
                bumpIf(COLON)
            }
            "default" -> bumpIf(COLON)
            in setOf("return", "throw", "yield", "goto", "break", "continue") -> {
                if (type() != SEMICOLON) expression()
                bumpIf(SEMICOLON)
            }
            else -> if (!eof() && type() != RBRACE) statement()
        }
        done(CsNode.STATEMENT, m)
    }

    fun localDeclaration(): Boolean {
        val m = mark()
        val p = pos
        if (word() == "const") bump()
        if (word() == "await" || !typeUsage() || type() != IDENTIFIER ||
            type(1) !in setOf(EQ, SEMICOLON, COMMA, RPARENTH) && word(1) != "in") return rollback(m, p)
        while (true) {
            declarationId()
            if (bumpIf(EQ)) expression()
            if (!bumpIf(COMMA) || type() != IDENTIFIER) break
        }
        bumpIf(SEMICOLON)
        done(CsNode.LOCAL_DECLARATION, m)
        return true
    }

    // One chain (element (. element)*) lies flat; anything else is wrapped in an EXPRESSION node.
    fun expression(colonEnds: Boolean = false) {
        val m = mark()
        var chain = true
        var expectElement = true
        while (!eof() && type() !in terminators && !(colonEnds && type() == COLON)) {
            val t = type()
            if (element()) {
                if (!expectElement && t != LBRACKET) chain = false
                expectElement = false
            }
            else {
                if (t == DOT && !expectElement) expectElement = true else chain = false
                bump()
            }
        }
        if (!chain) done(CsNode.EXPRESSION, m)
    }

    fun element(): Boolean {
        when (type()) {
            IDENTIFIER -> {
                val m = mark()
                bump()
                if (type() == LT) {
                    val inner = out.size
                    val p = pos
                    // In C#, type arguments also stand when the > is followed by tokens such as .
                    // ; , or ), so A<B>.C names a member of a generic type. Here they are kept
                    // only before a (, and otherwise rollback leaves < B > as plain tokens after
                    // A.
                    if (!typeArguments() || type() != LPARENTH) rollback(inner, p)
                }
                if (type() == LPARENTH) {
                    list(CsNode.PARENT_LIST, RPARENTH)
                    done(CsNode.METH_CALL_ROLE, m)
                }
                else done(CsNode.FIELD_USAGE_ROLE, m)
            }
            NEW_KEYWORD -> {
                val m = mark()
                bump()
                typeUsage()
                if (type() == LBRACKET) list(CsNode.ELEMENT_ACCESS, RBRACKET)
                if (type() == LPARENTH) list(CsNode.PARENT_LIST, RPARENTH)
                if (type() == LBRACE) list(CsNode.INITIALIZER, RBRACE)
                done(CsNode.NEW_EXPRESSION, m)
            }
            LPARENTH -> list(CsNode.EXPRESSION, RPARENTH)
            LBRACKET -> list(CsNode.ELEMENT_ACCESS, RBRACKET)
            LBRACE -> {
                val arrow = out.lastOrNull { it.type !in trivia }?.let { text.substring(it.startOffset, it.endOffset) } == "=>"
                if (arrow) block() else list(CsNode.INITIALIZER, RBRACE)
            }
            LITERAL, KEYWORD -> bump()
            else -> return false
        }
        return true
    }

    fun list(type: CsNode, close: CSharpTokenType) {
        val m = mark()
        bump()
        while (!eof() && type() != close) {
            expression()
            if (!bumpIf(COMMA)) break
        }
        bumpIf(close)
        done(type, m)
    }
}
