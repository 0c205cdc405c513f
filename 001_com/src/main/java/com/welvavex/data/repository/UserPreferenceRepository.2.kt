package com.welvavex.data.repository

const val PREF_BASEMAP = "PREF_BASEMAP"
const val PREF_LAYER_SELECTION_PREFIX = "PREF_LAYER_SELECTION_PREFIX"
const val PREF_LAYER_SEARCHABLE_PREFIX = "PREF_LAYER_SEARCHABLE_PREFIX"
/**
 * These form keys begin with the plain prefixes above, so a name-prefix match on those also
 * catches the form keys.
 */
const val PREF_LAYER_SELECTION_PREFIX_FORM = "PREF_LAYER_SELECTION_PREFIX" + "forms"
const val PREF_LAYER_SEARCHABLE_PREFIX_FORM = "PREF_LAYER_SEARCHABLE_PREFIX" + "forms"
const val PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS =
    "PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS"
