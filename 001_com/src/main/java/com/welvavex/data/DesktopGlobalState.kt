/*
 * Keeps one process-wide, mutable window reference that stays null until something assigns it.
 */
package com.welvavex.data

import java.awt.Window

object DesktopGlobalState {

    var mainAppWindow: Window? = null
}
