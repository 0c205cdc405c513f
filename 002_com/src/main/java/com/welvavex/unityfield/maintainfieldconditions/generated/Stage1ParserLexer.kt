/*
 * Turns the condition text into tokens for Stage1ParserParser on demand. Each nextToken call skips
 * whitespace, reads one token from the current position and returns EOF once the text is used up.
 * The whole input is copied into a string at construction, and lastType keeps the previous token's
 * type for previousAllowsSign. Errors throw IllegalArgumentException with the start position and
 * the full text.
 */
package com.welvavex.unityfield.maintainfieldconditions.generated

import org.antlr.v4.kotlinruntime.CharStream
import org.antlr.v4.kotlinruntime.CommonToken
import org.antlr.v4.kotlinruntime.CommonTokenFactory
import org.antlr.v4.kotlinruntime.Token
import org.antlr.v4.kotlinruntime.TokenFactory
import org.antlr.v4.kotlinruntime.TokenSource
import org.antlr.v4.kotlinruntime.misc.Interval

/**
 * Splits a field condition, e.g. `Status = 'OPEN' AND (Priority > 2 OR Text1 IS NULL)`, into
 * tokens: names (dotted or in brackets), numbers, quoted strings, comparison and logical operators,
 * parentheses and commas. Keywords are matched without regard to case.
 */
class Stage1ParserLexer(private val input: CharStream) : TokenSource {

    /**
     * These are the token types shared with the parser and JSVisitor. keywords maps an upper-cased
     * word to its type, so "and", "And" and "AND" all lex as AND.
     */
    companion object {
        const val AND = 1
        const val OR = 2
        const val NOT = 3
        const val IN = 4
        const val IS = 5
        const val NULL = 6
        const val TRUE = 7
        const val FALSE = 8
        const val LIKE = 9
        const val COMPARISON = 10
        const val LPAREN = 11
        const val RPAREN = 12
        const val COMMA = 13
        const val NUMBER = 14
        const val STRING = 15
        const val NAME = 16

        private val keywords = mapOf(
            "AND" to AND, "OR" to OR, "NOT" to NOT, "IN" to IN, "IS" to IS, "NULL" to NULL,
            "TRUE" to TRUE, "FALSE" to FALSE, "LIKE" to LIKE,
        )
    }

    private val text: String = input.getText(Interval(0, input.size() - 1))
    private var position = 0

    override var line: Int = 1
    override val charPositionInLine: Int get() = position
    override val inputStream: CharStream get() = input
    override val sourceName: String get() = "condition"
    override var tokenFactory: TokenFactory<*> = CommonTokenFactory.DEFAULT

    override fun nextToken(): Token {
        while (position < text.length && text[position].isWhitespace()) position++
        if (position >= text.length) return token(Token.EOF, "<EOF>", position)
        val start = position
        val c = text[position]
        return when {
            c == '(' -> token(LPAREN, "(", position++)
            c == ')' -> token(RPAREN, ")", position++)
            c == ',' -> token(COMMA, ",", position++)
            // The closing quote must match the opening one, so "it's" needs no doubling while
            // 'it''s' does. The token's value is the text without its quotes.
            c == '\'' || c == '"' -> {
                val value = StringBuilder()
                position++
                while (position < text.length) {
                    if (text[position] == c) {
                        // A doubled quote stands for one quote inside the string.
                        if (position + 1 < text.length && text[position + 1] == c) {
                            value.append(c); position += 2; continue
                        }
                        break
                    }
                    value.append(text[position++])
                }
                if (position >= text.length) throw IllegalArgumentException("Unterminated string at $start in '$text'")
                position++
                token(STRING, value.toString(), start)
            }
            // A number may start with a digit, with a dot before a digit (.5), or with a minus
            // before a digit where an operand may begin, so in Priority > -2 the -2 is one NUMBER.
            // Digits and dots are then read greedily.
            c.isDigit() || (c == '.' && position + 1 < text.length && text[position + 1].isDigit()) ||
                (c == '-' && position + 1 < text.length && text[position + 1].isDigit() && previousAllowsSign()) -> {
                position++
                while (position < text.length && (text[position].isDigit() || text[position] == '.')) position++
                token(NUMBER, text.substring(start, position), start)
            }
            // A bracketed name is taken up to the next ], trimmed, and always typed NAME, so [And]
            // or [Submit To] is a field and never a keyword.
            c == '[' -> {
                val end = text.indexOf(']', position)
                if (end < 0) throw IllegalArgumentException("Unterminated field name at $start in '$text'")
                position = end + 1
                token(NAME, text.substring(start + 1, end).trim(), start)
            }
            // Dots are part of a word, so WorkOrder.SubmitToSid lexes as one NAME for the property
            // name converter to split.
            c.isLetter() || c == '_' -> {
                while (position < text.length && (text[position].isLetterOrDigit() || text[position] == '_' || text[position] == '.')) position++
                val word = text.substring(start, position)
                token(keywords[word.uppercase()] ?: NAME, word, start)
            }
            // && and || are accepted as AND and OR; a single & or | throws.
            c == '&' && text.startsWith("&&", position) -> { position += 2; token(AND, "&&", start) }
            c == '|' && text.startsWith("||", position) -> { position += 2; token(OR, "||", start) }
            // Two-character operators are tried before a single character, so <= is not read as <
            // then =. A lone ! becomes NOT, so !(A = 1) negates.
            c in "=!<>" -> {
                val op = listOf("==", "!=", "<>", "<=", ">=").firstOrNull { text.startsWith(it, position) } ?: c.toString()
                position += op.length
                if (op == "!") token(NOT, op, start) else token(COMPARISON, op, start)
            }
            else -> throw IllegalArgumentException("Unexpected character '$c' at $start in '$text'")
        }
    }

    private var lastType = -1

    // A minus sign starts a number only where an operand may begin.
    private fun previousAllowsSign(): Boolean = lastType !in setOf(NUMBER, STRING, NAME, RPAREN, NULL, TRUE, FALSE)

    /**
     * Every token passes through here, which keeps lastType current for previousAllowsSign.
     */
    private fun token(type: Int, value: String, start: Int): Token {
        lastType = type
        return CommonToken(type, value).also {
            it.line = line
            it.charPositionInLine = start
            it.startIndex = start
            it.stopIndex = start + value.length - 1
        }
    }
}
