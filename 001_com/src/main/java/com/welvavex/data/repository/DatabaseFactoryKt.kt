/*
 * Database file names, which getDatabaseSchema matches exactly to pick the right schema.
 */
@file:JvmName("DatabaseFactoryKt")

package com.welvavex.data.repository

public const val CONFIG_DB: String = "config.db"

public const val WORK_DB: String = "work.db"

public const val TPSDK_DB: String = "tpsdk.db"

public const val CONNECT_DB: String = "connect.db"

public const val GLOBAL_DB: String = "global.db"
