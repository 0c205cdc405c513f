/*
 * Derives a private ten-day skip period in milliseconds (864,000,000).
 */
package com.welvavex.data.sync.ebuildersync.mappers

import kotlin.time.DurationUnit
import kotlin.time.toDuration

private val UPDATE_SKIP_PERIOD = 10.toDuration(DurationUnit.DAYS).inWholeMilliseconds
