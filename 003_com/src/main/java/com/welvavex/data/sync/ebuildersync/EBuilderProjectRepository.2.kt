package com.welvavex.data.sync.ebuildersync

// skip updates from eBuilder if we have updated within these past 10 days (in milliseconds)
internal const val UPDATE_SKIP_PERIOD = 864000000
