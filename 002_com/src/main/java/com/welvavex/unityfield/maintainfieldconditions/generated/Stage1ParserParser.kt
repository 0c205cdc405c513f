/*
 * Builds the condition tree by recursive descent over the lexer's tokens, with one method per
 * grammar rule. It looks one token ahead with LT(1) and consumes only what matches. The result is
 * a ConditionExpressionContext whose nodes hold their parts in fields. Each node's accept
 * dispatches to the matching visit method of a Stage1ParserVisitor, which is how JSVisitor and
 * FieldsVisitor walk it. conditionExpression consumes the stream, so it is called once per token
 * stream, and lexing errors surface from here as IllegalArgumentException too.
 */
package com.welvavex.unityfield.maintainfieldconditions.generated

import org.antlr.v4.kotlinruntime.ParserRuleContext
import org.antlr.v4.kotlinruntime.Token
import org.antlr.v4.kotlinruntime.TokenStream
import org.antlr.v4.kotlinruntime.tree.ParseTreeVisitor

/**
 * Parses a field condition into a tree of contexts. The grammar, lowest precedence first:
 *
 *     conditionExpression : orExpression EOF
 *     orExpression        : andExpression (OR andExpression)*
 *     andExpression       : notExpression (AND notExpression)*
 *     notExpression       : NOT notExpression | predicate
 *     predicate           : operand ( COMPARISON operand | NOT? LIKE operand
 *                                   | NOT? IN '(' operand (',' operand)* ')' | IS NOT? NULL )?
 *     operand             : NUMBER | STRING | TRUE | FALSE | NULL | NAME '(' arguments? ')' | NAME
 *                           | '(' orExpression ')'
 *
 * A condition that does not fit the grammar throws IllegalArgumentException.
 */
class Stage1ParserParser(private val tokens: TokenStream) {

    /**
     * The EOF check rejects trailing tokens. For example, in A = 1 B or A = B = C the parse stops
     * after the first comparison and the leftover token fails here.
     */
    fun conditionExpression(): ConditionExpressionContext {
        val expression = orExpression()
        if (tokens.LA(1) != Token.EOF) fail("end of condition")
        return ConditionExpressionContext(expression)
    }

    private fun orExpression(): ExpressionContext {
        val operands = mutableListOf(andExpression())
        while (accept(Stage1ParserLexer.OR) != null) operands += andExpression()
        // A single operand is returned as it is, so an OR or AND node always has at least two
        // operands, and A = 1 alone yields a bare ComparisonContext.
        return if (operands.size == 1) operands[0] else OrExpressionContext(operands)
    }

    private fun andExpression(): ExpressionContext {
        val operands = mutableListOf(notExpression())
        while (accept(Stage1ParserLexer.AND) != null) operands += notExpression()
        return if (operands.size == 1) operands[0] else AndExpressionContext(operands)
    }

    /**
     * NOT recurses into itself, so NOT NOT A = 1 nests two NotExpressionContexts around the
     * comparison, and NOT binds tighter than AND and OR.
     */
    private fun notExpression(): ExpressionContext =
        if (accept(Stage1ParserLexer.NOT) != null) NotExpressionContext(notExpression()) else predicate()

    /**
     * At most one comparison, IS, LIKE or IN follows the left operand, so predicates do not chain.
     * With none, the operand itself is the predicate, as in a bare Active or ISNULL(A).
     */
    private fun predicate(): ExpressionContext {
        val left = operand()
        // The operator text is kept as written, e.g. <> or ==, and is normalised only when the
        // script is written.
        accept(Stage1ParserLexer.COMPARISON)?.let { return ComparisonContext(left, it.text!!, operand()) }
        if (accept(Stage1ParserLexer.IS) != null) {
            val negated = accept(Stage1ParserLexer.NOT) != null
            expect(Stage1ParserLexer.NULL, "NULL")
            return IsNullContext(left, negated)
        }
        // A NOT after the operand belongs to LIKE or IN, as in A NOT IN (1, 2); any other token
        // after it fails.
        val negated = accept(Stage1ParserLexer.NOT) != null
        if (accept(Stage1ParserLexer.LIKE) != null) return LikeContext(left, operand(), negated)
        // IN candidates are single operands, not full expressions, and the list needs at least
        // one; IN () fails on its first operand.
        if (accept(Stage1ParserLexer.IN) != null) {
            expect(Stage1ParserLexer.LPAREN, "(")
            val values = mutableListOf(operand())
            while (accept(Stage1ParserLexer.COMMA) != null) values += operand()
            expect(Stage1ParserLexer.RPAREN, ")")
            return InContext(left, values, negated)
        }
        if (negated) fail("IN or LIKE")
        return left
    }

    /**
     * A literal token, a NAME or an opening parenthesis starts an operand. A NAME directly
     * followed by ( is a function call rather than a field.
     */
    private fun operand(): ExpressionContext {
        val token = tokens.LT(1) ?: fail("operand")
        return when (token.type) {
            Stage1ParserLexer.NUMBER, Stage1ParserLexer.STRING, Stage1ParserLexer.TRUE,
            Stage1ParserLexer.FALSE, Stage1ParserLexer.NULL -> {
                tokens.consume()
                LiteralContext(token.type, token.text!!)
            }
            Stage1ParserLexer.NAME -> {
                tokens.consume()
                if (accept(Stage1ParserLexer.LPAREN) != null) {
                    val arguments = mutableListOf<ExpressionContext>()
                    // An immediate ) gives a call with no arguments. Otherwise the arguments are
                    // full OR expressions, so LEN(A OR B) parses.
                    if (accept(Stage1ParserLexer.RPAREN) == null) {
                        arguments += orExpression()
                        while (accept(Stage1ParserLexer.COMMA) != null) arguments += orExpression()
                        expect(Stage1ParserLexer.RPAREN, ")")
                    }
                    FunctionCallContext(token.text!!, arguments)
                } else {
                    FieldContext(token.text!!)
                }
            }
            Stage1ParserLexer.LPAREN -> {
                tokens.consume()
                val inner = orExpression()
                expect(Stage1ParserLexer.RPAREN, ")")
                ParenthesizedContext(inner)
            }
            else -> fail("operand")
        }
    }

    /**
     * Consumes the token only when its type matches, so callers can probe optional parts without
     * backtracking.
     */
    private fun accept(type: Int): Token? =
        tokens.LT(1)?.takeIf { it.type == type }?.also { tokens.consume() }

    private fun expect(type: Int, what: String): Token = accept(type) ?: fail(what)

    /**
     * The message names what was expected, the token found (null where there is none) and the
     * whole condition text.
     */
    private fun fail(expected: String): Nothing =
        throw IllegalArgumentException("Expected $expected but found '${tokens.LT(1)?.text}' in '${tokens.text}'")
}

/** The visitor every context of a field condition dispatches to. */
interface Stage1ParserVisitor<T> : ParseTreeVisitor<T> {
    fun visitConditionExpression(ctx: ConditionExpressionContext): T
    fun visitOrExpression(ctx: OrExpressionContext): T
    fun visitAndExpression(ctx: AndExpressionContext): T
    fun visitNotExpression(ctx: NotExpressionContext): T
    fun visitComparison(ctx: ComparisonContext): T
    fun visitLike(ctx: LikeContext): T
    fun visitIn(ctx: InContext): T
    fun visitIsNull(ctx: IsNullContext): T
    fun visitLiteral(ctx: LiteralContext): T
    fun visitField(ctx: FieldContext): T
    fun visitFunctionCall(ctx: FunctionCallContext): T
    fun visitParenthesized(ctx: ParenthesizedContext): T
}

/**
 * Each subclass passes itself to one visit method; the base class only routes visitors.
 */
abstract class ExpressionContext : ParserRuleContext() {
    protected abstract fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T

    /**
     * Sub-expressions live in fields and are never added as parse-tree children, so a visitor that
     * is not a Stage1ParserVisitor reaches none of them through visitChildren.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> accept(visitor: ParseTreeVisitor<out T>): T =
        if (visitor is Stage1ParserVisitor<*>) dispatch(visitor as Stage1ParserVisitor<T>) else visitor.visitChildren(this)
}

class ConditionExpressionContext(val expression: ExpressionContext) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitConditionExpression(this)
}

class OrExpressionContext(val operands: List<ExpressionContext>) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitOrExpression(this)
}

class AndExpressionContext(val operands: List<ExpressionContext>) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitAndExpression(this)
}

class NotExpressionContext(val operand: ExpressionContext) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitNotExpression(this)
}

class ComparisonContext(val left: ExpressionContext, val operator: String, val right: ExpressionContext) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitComparison(this)
}

class LikeContext(val value: ExpressionContext, val pattern: ExpressionContext, val negated: Boolean) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitLike(this)
}

class InContext(val value: ExpressionContext, val candidates: List<ExpressionContext>, val negated: Boolean) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitIn(this)
}

class IsNullContext(val value: ExpressionContext, val negated: Boolean) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitIsNull(this)
}

/** [type] is the lexer token type: NUMBER, STRING, TRUE, FALSE or NULL. */
class LiteralContext(val type: Int, val value: String) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitLiteral(this)
}

class FieldContext(val name: String) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitField(this)
}

class FunctionCallContext(val name: String, val arguments: List<ExpressionContext>) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitFunctionCall(this)
}

class ParenthesizedContext(val expression: ExpressionContext) : ExpressionContext() {
    override fun <T> dispatch(visitor: Stage1ParserVisitor<T>): T = visitor.visitParenthesized(this)
}
