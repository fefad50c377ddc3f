package com.weltevel.app

// Compile-only placeholder of the Build commit; helper "bookparser" replaces it.
object BookParser {
    class ImportException(message: String) : Exception(message)
    data class Chapter(val name: String, val text: String)
    data class Parsed(val title: String, val format: String, val chapters: List<Chapter>, val warning: String)

    val SUPPORTED: List<String> = emptyList()

    fun parse(fileName: String, bytes: ByteArray): Parsed = TODO()
    fun stripTags(html: String): String = TODO()
    fun decodeEntities(s: String): String = TODO()
    fun attrOf(text: String, attr: String): String = TODO()
}
