package app.zendanix.widget.external

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The byte form signatures are made over: UTF-8 JSON with object keys sorted, no whitespace,
 * strings escaped the standard way and numbers only as integers, so key order and layout of the
 * text signed never matter.
 */
object CanonicalJson {
    class CanonicalJsonException(message: String) : Exception(message)

    fun canonicalBytes(element: JsonElement): ByteArray =
        StringBuilder().also { write(element, it) }.toString().toByteArray(Charsets.UTF_8)

    private fun write(element: JsonElement, out: StringBuilder) {
        when (element) {
            is JsonNull -> out.append("null")
            is JsonObject -> {
                out.append('{')
                element.keys.sorted().forEachIndexed { i, key ->
                    if (i > 0) out.append(',')
                    string(key, out)
                    out.append(':')
                    write(element.getValue(key), out)
                }
                out.append('}')
            }
            is JsonArray -> {
                out.append('[')
                element.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }
            is JsonPrimitive -> when {
                element.isString -> string(element.content, out)
                element.content == "true" || element.content == "false" -> out.append(element.content)
                else -> out.append(
                    element.content.toLongOrNull()?.toString()
                        ?: throw CanonicalJsonException("non-integer number ${element.content}"),
                )
            }
        }
    }

    private fun string(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c == '\b' -> out.append("\\b")
                c == '\u000C' -> out.append("\\f")
                c < ' ' -> out.append(String.format("\\u%04x", c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }
}
