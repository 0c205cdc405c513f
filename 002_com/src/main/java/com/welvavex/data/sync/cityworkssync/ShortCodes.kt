/*
 * Maps each short code to a string equal to its entry name, with isExternal defaulting to true;
 * only WO is marked non-external.
 */
package com.welvavex.data.sync.cityworkssync

enum class ShortCodes(val shortCode: String, val isExternal: Boolean = true)  {
    CWC("CWC"),
    CWCT("CWCT"),
    CWCV("CWCV"),
    TWO("TWO"),
    WO("WO", false),
    LA("LA"),
    CWW("CWW"),
    CWI("CWI"),
    CWSR("CWSR"),
    WOC("WOC"),
    ASSET("ASSET"),
    FORMS("FORMS"),
    ALL("ALL");

    override fun toString() = shortCode
}
