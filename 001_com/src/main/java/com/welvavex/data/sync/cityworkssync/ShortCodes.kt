package com.welvavex.data.sync.cityworkssync

/**
 * Short code for different Apis like "CWC" etc
 */
enum class ShortCodes(val shortCode : String,val isExternal: Boolean = true) {
    CWC("CWC"),//PelnetixCustomer
    CWCT("CWCT"),//PelnetixCustomerTemplate
    CWCV("CWCV"),//PelnetixCustomerView
    TWO("TWO"),//PelnetixTemplateWorkOrder
    /**
     * WO is the only code marked not external; every other code takes the default true.
     */
    WO("WO", false),//PelnetixWorkOrders
    LA("LA"),//PelnetixLabor
    CWW("CWW"),//PelnetixWorkOrders
    CWI("CWI"),//PelnetixInspections
    CWSR("CWSR"),//PelnetixServiceRequest
    WOC("WOC"),//PelnetixWorkOrdersCity
    ASSET("ASSET"),
    ;

    /**
     * String templates and concatenation give the bare code, e.g. "CWC".
     */
    override fun toString() = shortCode
}
