/*
 * Exposes the session's ConfigDatabase from the DbClient's Koin container as a plain () ->
 * ConfigDatabase function, so consumers take a lambda rather than a Koin scope.
 */
package com.welvavex.data.repository.attachments

import com.welvavex.config.ConfigDatabase
import com.welvavex.di.DbClient
import org.koin.core.qualifier.named

internal class ConfigDatabaseInjector(private val dbClient: DbClient, private val qualifierName: String?) : () -> ConfigDatabase {
	/**
	 * Looks up ConfigDatabase in SESSION_SCOPE on every call; a null qualifierName means no
	 * qualifier.
	 */
	override fun invoke(): ConfigDatabase = dbClient.getKoin().getScope("SESSION_SCOPE").get(qualifierName?.let { named(it) })
}
