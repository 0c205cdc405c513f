package com.welvavex.data

/**
 * The kind of item a map logic check is run for.
 */
enum class MapLogicSourceType {
    Invalid, // Invalid entry point.
    PllTask, // Evaluation from a PLL Task.
    PllCase, // Evaluation from a PLL Case.
    AmsActivity, // Evaluation from an AMS Activity.
    PllFee // Evaluation from a PLL Fee.
}
