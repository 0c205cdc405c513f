/*
 * Walks the tree that Stage1ParserParser builds for a field condition in two ways: JSVisitor turns
 * it into one JavaScript boolean expression over data.values, and FieldsVisitor lists the
 * attribute names it reads. Each context calls back into its own visit method through dispatch.
 * Every visit of JSVisitor returns a String and every visit of FieldsVisitor a Set<String>, which
 * the private helpers cast. Both map names through a MaintainPropertyNameConverter, so the
 * script's keys and the collected names match when both get the same converter.
 */
package com.welvavex.unityfield.maintainfieldconditions

import com.welvavex.unityfield.maintainfieldconditions.generated.AndExpressionContext
import com.welvavex.unityfield.maintainfieldconditions.generated.ComparisonContext
import com.welvavex.unityfield.maintainfieldconditions.generated.ConditionExpressionContext
import com.welvavex.unityfield.maintainfieldconditions.generated.FieldContext
import com.welvavex.unityfield.maintainfieldconditions.generated.FunctionCallContext
import com.welvavex.unityfield.maintainfieldconditions.generated.InContext
import com.welvavex.unityfield.maintainfieldconditions.generated.IsNullContext
import com.welvavex.unityfield.maintainfieldconditions.generated.LikeContext
import com.welvavex.unityfield.maintainfieldconditions.generated.LiteralContext
import com.welvavex.unityfield.maintainfieldconditions.generated.NotExpressionContext
import com.welvavex.unityfield.maintainfieldconditions.generated.OrExpressionContext
import com.welvavex.unityfield.maintainfieldconditions.generated.ParenthesizedContext
import com.welvavex.unityfield.maintainfieldconditions.generated.Stage1ParserLexer
import com.welvavex.unityfield.maintainfieldconditions.generated.Stage1ParserVisitor
import org.antlr.v4.kotlinruntime.tree.AbstractParseTreeVisitor

/**
 * Writes a parsed field condition as a JavaScript expression over the form's values,
 * `data.values["<attribute>"]`. A construct it cannot express throws IllegalArgumentException.
 */
class JSVisitor(private val propertyNameConverter: MaintainPropertyNameConverter) :
    AbstractParseTreeVisitor<Any>(), Stage1ParserVisitor<Any> {

    override fun defaultResult(): Any = ""

    private fun js(ctx: org.antlr.v4.kotlinruntime.tree.ParseTree): String = visit(ctx) as String

    override fun visitConditionExpression(ctx: ConditionExpressionContext): Any = js(ctx.expression)
    /**
     * Each operand is parenthesised before joining, so nested chains keep their grouping; e.g. A =
     * 1 OR B = 2 with the work order converter gives ((data.values["a"] == 1)) ||
     * ((data.values["b"] == 2)).
     */
    override fun visitOrExpression(ctx: OrExpressionContext): Any = ctx.operands.joinToString(" || ") { "(${js(it)})" }
    override fun visitAndExpression(ctx: AndExpressionContext): Any = ctx.operands.joinToString(" && ") { "(${js(it)})" }
    override fun visitNotExpression(ctx: NotExpressionContext): Any = "!(${js(ctx.operand)})"
    override fun visitParenthesized(ctx: ParenthesizedContext): Any = "(${js(ctx.expression)})"

    /**
     * SQL-style = and <> become JavaScript's loose == and !=, so a form value of "2" equals the
     * literal 2; <, >, <= and >= pass through unchanged.
     */
    override fun visitComparison(ctx: ComparisonContext): Any {
        val operator = when (ctx.operator) {
            "=", "==" -> "=="
            "!=", "<>" -> "!="
            else -> ctx.operator
        }
        return "(${js(ctx.left)} $operator ${js(ctx.right)})"
    }

    /**
     * The pattern's text is needed now to build the regular expression, so only a quoted string is
     * accepted and a field or number pattern throws.
     */
    override fun visitLike(ctx: LikeContext): Any {
        val pattern = (ctx.pattern as? LiteralContext)?.takeIf { it.type == Stage1ParserLexer.STRING }
            ?: throw IllegalArgumentException("LIKE needs a string pattern")
        // % matches any text and _ one character; everything else is matched literally.
        val regex = pattern.value.map {
            // Regex metacharacters are backslash-escaped one by one; e.g. 'A.B_%' becomes A\.B..*
            // before anchoring.
            when (it) {
                '%' -> ".*"
                '_' -> "."
                in "\\^\$.|?*+()[]{}/" -> "\\$it"
                else -> it.toString()
            }
        }.joinToString("")
        // The regex is anchored at both ends and tested case-insensitively against the value as
        // text, with null or undefined read as "", so 'A%' matches "abc". quote then doubles each
        // backslash, giving the JavaScript literal "^A\\.B..*$" for the pattern above.
        val test = "new RegExp(${quote("^$regex$")}, \"i\").test(String(${js(ctx.value)} ?? \"\"))"
        return if (ctx.negated) "!($test)" else test
    }

    override fun visitIn(ctx: InContext): Any {
        // The candidates become an array literal and the value is compared with each by loose ==;
        // e.g. Status IN ('A', 'B') gives ["A", "B"].some(v => v == data.values["status"]).
        val test = "[${ctx.candidates.joinToString(", ") { js(it) }}].some(v => v == ${js(ctx.value)})"
        return if (ctx.negated) "!($test)" else test
    }

    /**
     * An empty string counts as null here, and JavaScript's == null also matches undefined, so a
     * field missing from data.values is null too.
     */
    override fun visitIsNull(ctx: IsNullContext): Any {
        val value = js(ctx.value)
        return if (ctx.negated) "($value != null && $value !== \"\")" else "($value == null || $value === \"\")"
    }

    override fun visitLiteral(ctx: LiteralContext): Any = when (ctx.type) {
        Stage1ParserLexer.STRING -> quote(ctx.value)
        Stage1ParserLexer.TRUE -> "true"
        Stage1ParserLexer.FALSE -> "false"
        Stage1ParserLexer.NULL -> "null"
        else -> ctx.value
    }

    override fun visitField(ctx: FieldContext): Any = "data.values[${quote(propertyNameConverter.convert(ctx.name))}]"

    /**
     * All arguments are converted before the name is checked, so an unsupported construct inside
     * an argument is reported ahead of an unknown function name. Function names match in any case.
     */
    override fun visitFunctionCall(ctx: FunctionCallContext): Any {
        val arguments = ctx.arguments.map { js(it) }
        fun single(): String = arguments.singleOrNull()
            ?: throw IllegalArgumentException("${ctx.name} takes one argument")
        return when (ctx.name.uppercase()) {
            "ISNULL", "ISEMPTY" -> "(${single()} == null || ${single()} === \"\")"
            "LEN", "LENGTH" -> "String(${single()} ?? \"\").length"
            "UPPER" -> "String(${single()} ?? \"\").toUpperCase()"
            "LOWER" -> "String(${single()} ?? \"\").toLowerCase()"
            "TRIM" -> "String(${single()} ?? \"\").trim()"
            else -> throw IllegalArgumentException("Unsupported function '${ctx.name}'")
        }
    }

    /**
     * Backslashes are escaped first so that the ones added for quotes and newlines are not doubled
     * again; e.g. He said "hi" becomes "He said \"hi\"".
     */
    private fun quote(text: String): String =
        "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
}

/** Collects the attribute names a parsed field condition reads. */
class FieldsVisitor(private val propertyNameConverter: MaintainPropertyNameConverter) :
    AbstractParseTreeVisitor<Any>(), Stage1ParserVisitor<Any> {

    override fun defaultResult(): Any = emptySet<String>()

    /**
     * The LinkedHashSet drops duplicates and keeps first-seen order; e.g. A = 1 OR B > A gives [a,
     * b].
     */
    @Suppress("UNCHECKED_CAST")
    private fun fields(vararg contexts: org.antlr.v4.kotlinruntime.tree.ParseTree): Set<String> =
        contexts.flatMapTo(LinkedHashSet()) { visit(it) as Set<String> }

    override fun visitConditionExpression(ctx: ConditionExpressionContext): Any = fields(ctx.expression)
    override fun visitOrExpression(ctx: OrExpressionContext): Any = fields(*ctx.operands.toTypedArray())
    override fun visitAndExpression(ctx: AndExpressionContext): Any = fields(*ctx.operands.toTypedArray())
    override fun visitNotExpression(ctx: NotExpressionContext): Any = fields(ctx.operand)
    override fun visitParenthesized(ctx: ParenthesizedContext): Any = fields(ctx.expression)
    override fun visitComparison(ctx: ComparisonContext): Any = fields(ctx.left, ctx.right)
    override fun visitLike(ctx: LikeContext): Any = fields(ctx.value, ctx.pattern)
    override fun visitIn(ctx: InContext): Any = fields(ctx.value, *ctx.candidates.toTypedArray())
    override fun visitIsNull(ctx: IsNullContext): Any = fields(ctx.value)
    override fun visitLiteral(ctx: LiteralContext): Any = emptySet<String>()
    override fun visitField(ctx: FieldContext): Any = setOf(propertyNameConverter.convert(ctx.name))
    override fun visitFunctionCall(ctx: FunctionCallContext): Any = fields(*ctx.arguments.toTypedArray())
}
