package com.welvavex.data

/**
 * Actions mostly come in allow and forbid pairs; AssignResponsibleUser has no opposite.
 */
enum class MapLogicAction {
    Invalid,             // Invalid Action
    DoNotAddPllTask,     // Adding a PLL Task is forbidden.
    AddPllTask,          // Adding a PLL Task is allowed.
    AssignResponsibleUser,  // Require that the user assign a responsible user.
    AllowCaseCreate,     // Allow creating PLL Cases.
    DoNotAllowCaseCreate,// Do not allow creating PLL Cases.
    AllowActivityCreate,     // Allow creating AMS Activities.
    DoNotAllowActivityCreate,// Do not allow creating AMS Activities.
    DoNotAddPllFee,      // Adding a PLL Fee is forbidden.
    AddPllFee            // Adding a PLL Fee is allowed.
}
