/*
 * Serializable wrapper holding an optional list of Script entries.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * With a null default, a missing scripts field decodes as null.
 */
@Serializable
data class ScriptChain(var scripts: List<Script>? = null)
