package com.welvavex.data.repository

/**
 * Compile-time constants are inlined at each use, so changing one means recompiling its users.
 */
const val TUF_CLIENT_ID = "TUF"
const val TUF_CONSTRUCT_IDP_ID = 101L
const val TUF_CONSTRUCT_TID_IDP_ID = 102L
