package com.welvavex.data.sync.ebuildersync

/**
 * Limit on project fetches running at once, per its name.
 */
const val FETCH_PROJECT_CONCURRENT_LIMIT = 10
