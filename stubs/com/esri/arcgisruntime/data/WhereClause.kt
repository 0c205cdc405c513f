// Part of the stand-in for the feature queries of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.data), which is not served: reads the SQL where clause of a query and
// tests features against it. It knows comparisons, LIKE, IN, BETWEEN, IS [NOT] NULL, AND, OR,
// NOT, parentheses, UPPER, LOWER and CAST(... AS ...).
package com.esri.arcgisruntime.data

import com.esri.arcgisruntime.ArcGISRuntimeException

internal class WhereClause private constructor(private val root: Node?) {

    /** True when the attributes satisfy the clause; a blank clause matches everything. */
    fun matches(attributes: Map<String, Any?>): Boolean = root == null || truth(root.eval(attributes))

    internal sealed class Node {
        abstract fun eval(row: Map<String, Any?>): Any?
    }

    private class Literal(val value: Any?) : Node() {
        override fun eval(row: Map<String, Any?>): Any? = value
    }

    private class Column(val name: String) : Node() {
        override fun eval(row: Map<String, Any?>): Any? =
            row.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
    }

    private class Call(val name: String, val args: List<Node>) : Node() {
        override fun eval(row: Map<String, Any?>): Any? {
            val values = args.map { it.eval(row) }
            return when (name) {
                "UPPER" -> values.firstOrNull()?.toString()?.uppercase()
                "LOWER" -> values.firstOrNull()?.toString()?.lowercase()
                "CAST", "TRIM" -> values.firstOrNull()?.let { if (name == "TRIM") it.toString().trim() else it }
                else -> throw ArcGISRuntimeException(INVALID_ARGUMENT, "Unknown function $name in where clause")
            }
        }
    }

    private class Unary(val op: String, val operand: Node) : Node() {
        override fun eval(row: Map<String, Any?>): Any? = when (op) {
            "NOT" -> !truth(operand.eval(row))
            "-" -> (operand.eval(row) as? Number)?.toDouble()?.unaryMinus()
            "ISNULL" -> operand.eval(row) == null
            else -> operand.eval(row) != null
        }
    }

    private class Binary(val op: String, val left: Node, val right: Node) : Node() {
        override fun eval(row: Map<String, Any?>): Any? {
            if (op == "AND") return truth(left.eval(row)) && truth(right.eval(row))
            if (op == "OR") return truth(left.eval(row)) || truth(right.eval(row))
            val a = left.eval(row)
            val b = right.eval(row)
            // A null on either side makes a comparison or LIKE false, and a NOT around it then
            // gives true, so NOT x = 'a' matches a row where x is null. In SQL the result stays
            // unknown under NOT, and the row is left out.
            if (a == null || b == null) return false
            if (op == "LIKE") return like(a.toString(), b.toString())
            val c = compare(a, b)
            return when (op) {
                "=" -> c == 0
                "<>", "!=" -> c != 0
                "<" -> c < 0
                "<=" -> c <= 0
                ">" -> c > 0
                else -> c >= 0
            }
        }
    }

    private class InList(val operand: Node, val items: List<Node>, val negate: Boolean) : Node() {
        override fun eval(row: Map<String, Any?>): Any? {
            val value = operand.eval(row) ?: return false
            val found = items.any { item -> item.eval(row)?.let { compare(value, it) == 0 } ?: false }
            return found != negate
        }
    }

    private class Between(val operand: Node, val low: Node, val high: Node, val negate: Boolean) : Node() {
        override fun eval(row: Map<String, Any?>): Any? {
            val value = operand.eval(row) ?: return false
            val lowValue = low.eval(row) ?: return false
            val highValue = high.eval(row) ?: return false
            return (compare(value, lowValue) >= 0 && compare(value, highValue) <= 0) != negate
        }
    }

    private class Parser(private val text: String) {
        private val tokens = tokenize(text)
        private var index = 0

        fun parse(): Node {
            val node = or()
            if (index < tokens.size) fail("unexpected '${tokens[index]}'")
            return node
        }

        private fun peek(): String? = tokens.getOrNull(index)
        private fun peekUpper(): String? = peek()?.takeIf { !it.startsWith("'") }?.uppercase()
        private fun next(): String = tokens.getOrNull(index++) ?: fail("unexpected end")
        private fun accept(word: String): Boolean {
            if (peekUpper() == word) {
                index++
                return true
            }
            return false
        }

        private fun expect(word: String) {
            if (!accept(word)) fail("'$word' expected")
        }

        private fun fail(message: String): Nothing =
            throw ArcGISRuntimeException(INVALID_ARGUMENT, "Invalid where clause '$text': $message")

        private fun or(): Node {
            var node = and()
            while (accept("OR")) node = Binary("OR", node, and())
            return node
        }

        private fun and(): Node {
            var node = not()
            while (accept("AND")) node = Binary("AND", node, not())
            return node
        }

        private fun not(): Node = if (accept("NOT")) Unary("NOT", not()) else predicate()

        private fun predicate(): Node {
            val left = operand()
            if (accept("IS")) {
                val negate = accept("NOT")
                expect("NULL")
                return Unary(if (negate) "NOTNULL" else "ISNULL", left)
            }
            val negate = accept("NOT")
            when {
                accept("LIKE") -> {
                    val node = Binary("LIKE", left, operand())
                    // The character after ESCAPE is read and dropped, and like() always escapes
                    // with a backslash. In SQL, the escape is the character that ESCAPE names.
                    if (accept("ESCAPE")) next()
                    return if (negate) Unary("NOT", node) else node
                }
                accept("IN") -> {
                    expect("(")
                    val items = mutableListOf(operand())
                    while (accept(",")) items.add(operand())
                    expect(")")
                    return InList(left, items, negate)
                }
                accept("BETWEEN") -> {
                    val low = operand()
                    expect("AND")
                    return Between(left, low, operand(), negate)
                }
            }
            if (negate) fail("LIKE, IN or BETWEEN expected after NOT")
            val op = peek()
            if (op in listOf("=", "<>", "!=", "<", "<=", ">", ">=")) {
                index++
                return Binary(op!!, left, operand())
            }
            return left
        }

        private fun operand(): Node {
            val token = next()
            return when {
                token == "(" -> or().also { expect(")") }
                token == "-" -> Unary("-", operand())
                token.startsWith("'") -> Literal(token.substring(1, token.length - 1).replace("''", "'"))
                token[0].isDigit() || token[0] == '.' -> Literal(token.toDouble())
                token.uppercase() == "NULL" -> Literal(null)
                peek() == "(" -> {
                    index++
                    val args = mutableListOf<Node>()
                    if (!accept(")")) {
                        args.add(or())
                        // CAST(x AS type): the type is read and dropped
                        if (accept("AS")) next()
                        while (accept(",")) args.add(or())
                        expect(")")
                    }
                    Call(token.uppercase(), args)
                }
                else -> Column(token.trim('"', '[', ']'))
            }
        }

        private fun tokenize(text: String): List<String> {
            val result = mutableListOf<String>()
            var i = 0
            while (i < text.length) {
                val c = text[i]
                when {
                    c.isWhitespace() -> i++
                    c == '\'' -> {
                        var j = i + 1
                        while (true) {
                            if (j >= text.length) fail("unclosed text")
                            if (text[j] == '\'') {
                                if (j + 1 < text.length && text[j + 1] == '\'') j += 2 else break
                            } else j++
                        }
                        result.add(text.substring(i, j + 1))
                        i = j + 1
                    }
                    c.isDigit() || (c == '.' && i + 1 < text.length && text[i + 1].isDigit()) -> {
                        var j = i
                        while (j < text.length && (text[j].isDigit() || text[j] == '.' || text[j] == 'e' || text[j] == 'E')) j++
                        result.add(text.substring(i, j))
                        i = j
                    }
                    c.isLetter() || c == '_' || c == '"' || c == '[' -> {
                        var j = i
                        if (c == '"' || c == '[') {
                            val close = if (c == '"') '"' else ']'
                            j = text.indexOf(close, i + 1).takeIf { it > 0 } ?: fail("unclosed name")
                            j++
                        } else {
                            while (j < text.length && (text[j].isLetterOrDigit() || text[j] == '_' || text[j] == '.')) j++
                        }
                        result.add(text.substring(i, j))
                        i = j
                    }
                    text.startsWith("<>", i) || text.startsWith("!=", i) || text.startsWith("<=", i) || text.startsWith(">=", i) -> {
                        result.add(text.substring(i, i + 2))
                        i += 2
                    }
                    // Only these one-character operators are read, and '-' only as a sign, so +,
                    // *, / and subtraction fail as unexpected. SQL where clauses allow arithmetic
                    // with them.
                    c in "=<>(),-" -> {
                        result.add(c.toString())
                        i++
                    }
                    else -> fail("unexpected '$c'")
                }
            }
            return result
        }
    }

    companion object {
        private const val INVALID_ARGUMENT = 2

        fun parse(text: String?): WhereClause =
            WhereClause(if (text.isNullOrBlank()) null else Parser(text).parse())

        private fun truth(value: Any?): Boolean = when (value) {
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            null -> false
            else -> true
        }

        private fun compare(a: Any, b: Any): Int {
            val x = toComparable(a)
            val y = toComparable(b)
            // A date compares with a date text such as '2025-11-10T04:53:46.000Z'
            if (x is Double && (a is java.util.Calendar || a is java.util.Date) && y is String) dateMillis(y)?.let { return x.compareTo(it) }
            if (y is Double && (b is java.util.Calendar || b is java.util.Date) && x is String) dateMillis(x)?.let { return it.compareTo(y) }
            if (x is Double && y is Double) return x.compareTo(y)
            if (x is Double && y is String) y.toDoubleOrNull()?.let { return x.compareTo(it) }
            if (x is String && y is Double) x.toDoubleOrNull()?.let { return it.compareTo(y) }
            return x.toString().compareTo(y.toString())
        }

        private fun toComparable(value: Any): Any = when (value) {
            is Number -> value.toDouble()
            is Boolean -> if (value) 1.0 else 0.0
            is java.util.Calendar -> value.timeInMillis.toDouble()
            is java.util.Date -> value.time.toDouble()
            else -> value.toString()
        }

        private fun dateMillis(text: String): Double? =
            runCatching { java.time.OffsetDateTime.parse(text).toInstant().toEpochMilli().toDouble() }.getOrNull()
                ?: runCatching { java.time.LocalDate.parse(text).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli().toDouble() }.getOrNull()

        // SQL LIKE: % is any run of characters, _ is one character, and a backslash makes the next
        // character plain
        private fun like(value: String, pattern: String): Boolean {
            val regex = buildString {
                var escaped = false
                pattern.forEach { c ->
                    when {
                        escaped -> {
                            append(Regex.escape(c.toString()))
                            escaped = false
                        }
                        c == '\\' -> escaped = true
                        c == '%' -> append(".*")
                        c == '_' -> append('.')
                        else -> append(Regex.escape(c.toString()))
                    }
                }
            }
            return Regex(regex, RegexOption.DOT_MATCHES_ALL).matches(value)
        }
    }
}
