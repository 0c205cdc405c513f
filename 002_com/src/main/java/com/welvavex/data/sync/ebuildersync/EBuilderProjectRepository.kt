/*
 * Constants used by project sync.
 */
package com.welvavex.data.sync.ebuildersync

const val FETCH_PROJECT_CONCURRENT_LIMIT = 10
/**
 * Milliseconds, compared with time since the last details sync: 864000000 ms is ten days.
 */
const val UPDATE_SKIP_PERIOD = 864000000
