/*
 * Lists the node types that CSharpStubBuilder.walk turns into a ClassInfo, records and enums
 * included.
 */
package com.jetbrains.dumdum.csharp

import fleet.com.jetbrains.csharp.parser.CsNode

object CSharpTokens {
    val typeDeclarationNodes = setOf(
        CsNode.CLASS_DECLARATION,
        CsNode.STRUCT_DECLARATION,
        CsNode.INTERFACE_DECLARATION,
        CsNode.RECORD_DECLARATION,
        CsNode.ENUM_DECLARATION,
    )
}
