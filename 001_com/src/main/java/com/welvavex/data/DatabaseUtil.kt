package com.welvavex.data

import app.cash.sqldelight.Query

import com.welvavex.kmp.util.warn

import org.koin.core.component.getScopeName

object DatabaseUtil {

    /**
     * Executes a query and returns its result as a single object of type [T],
     * or `null` if the query does not produce a result.
     *
     * If an [IllegalStateException] is thrown (e.g. due to multiple rows),
     * it logs a warning, calls [onException], and falls back to using the
     * first row of the result set via the [fallback] lambda.
     *
     * This function is generic and can work with any [Query] type.
     *
     * @param queryProvider A lambda to provide the query to execute.
     * @param onException A lambda to handle the exception.
     * @param fallback A lambda to provide a fallback result.
     * @param T The type of the result.
     * @return The result of the query, a fallback result, or `null`.
     */
    private inline fun <T : Any> executeSafely(
        queryProvider: () -> Query<out T>,
        onException: (IllegalStateException) -> Unit,
        fallback: (Query<out T>) -> T?,
    ): T? {
        // The query is built once so the fallback runs the same query object.
        val query = queryProvider()
        return try {
            // Zero rows give null; more than one row throws IllegalStateException.
            query.executeAsOneOrNull()
        } catch (e: IllegalStateException) {
            // Logged before the handler, so the warning appears even with the default empty
            // handler.
            warn(message = "ResultSet returned more than 1 row for ${query.getScopeName()}")
            // Runs before the fallback, so the caller learns of duplicates even though a row is
            // still returned.
            onException(e)

            // Executes the query a second time; if data changed in between, the rows can differ
            // from the failed attempt.
            fallback(query)
        }
    }

    /**
     * Returns the first row of the result set of the query.
     *
     * This function is a fallback for [executeSafely].
     *
     * @param query The query to execute.
     * @param T The type of the result.
     * @return The first row of the result set, or `null` if the result set is empty.
     */
    private fun <T : Any> fallbackToFirstOrNull(query: Query<out T>): T? = query.executeAsList().firstOrNull()

    /**
     * Executes a query and returns its result as a single object of type [T],
     * or `null` if the query does not produce a result.
     *
     * If an [IllegalStateException] is thrown (e.g. due to multiple rows),
     * it logs a warning, calls [onException], and falls back to using the
     * first row of the result set.
     *
     * This function is generic and can work with any [Query] type.
     *
     * @param onException An optional lambda to handle the exception.
     * @param T The type of the result.
     * @return The result of the query, a fallback result, or `null`.
     */
    fun <T : Any> Query<out T>.safeExecuteAsOneOrNull(
        onException: (IllegalStateException) -> Unit = { },
    ): T? =
        executeSafely({ this }, onException) { fallbackToFirstOrNull(it) }

    /**
     * The same as [safeExecuteAsOneOrNull] above, with the query passed as the first argument.
     */
    @JvmName("safeExecuteQueryAsOneOrNull")
    fun <T : Any> safeExecuteAsOneOrNull(
        query: Query<out T>,
        onException: (IllegalStateException) -> Unit = { },
    ): T? = query.safeExecuteAsOneOrNull(onException)
}
