/*
 * Exposes the session's WorkDatabase from the DbClient's Koin container as a plain () ->
 * WorkDatabase function, so consumers take a lambda rather than a Koin scope.
 */
package com.welvavex.data.repository.attachments

import com.welvavex.di.DbClient
import com.welvavex.work.WorkDatabase
import org.koin.core.qualifier.named

internal class WorkDatabaseInjector(private val dbClient: DbClient, private val qualifierName: String?) : () -> WorkDatabase {
	/**
	 * Looks up WorkDatabase in SESSION_SCOPE on every call; a null qualifierName means no
	 * qualifier.
	 */
	override fun invoke(): WorkDatabase = dbClient.getKoin().getScope("SESSION_SCOPE").get(qualifierName?.let { named(it) })
}
