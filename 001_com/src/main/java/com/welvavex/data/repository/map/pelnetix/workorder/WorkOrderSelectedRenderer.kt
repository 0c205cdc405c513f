package com.welvavex.data.repository.map.pelnetix.workorder

/**
 * The CIM point symbol JSON for a work order marker in its selected state: the default marker,
 * drawn at the selected symbol's larger size and offsets, so a selected work order stands out.
 */
fun workOrderSelectedRenderer(symbolData: WorkOrderRenderer.SymbolData): String = workOrderDefaultRenderer(symbolData)
