package com.welvavex.ebuilder

/** The sample ebuilder project, its daily report in the user's court, and the report's type. */
const val PROJECT = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
const val REPORT = "3f333df6-90a4-4fda-8dd3-9485d27cee36"
const val REPORT_TYPE = "a3bb189e-8bf9-3888-9912-ace4e6543002"
