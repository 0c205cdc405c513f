/*
 * Supplies desktop login values that change with whether isMac() reports a Mac: the auth header
 * prefix, application id 9 or 8, and the agent name. URLs open in the system browser.
 */
package com.welvavex.data.repository

import com.welvavex.data.LoginHelper
import java.awt.Desktop
import java.net.URI
import unnamed.isMac

internal class DesktopLoginHelper: LoginHelper {
    override fun getLoginAuthHeader(): String =
        if(isMac()) "TufDesktopMac:" else "TufDesktop:"
    override fun getApplicationId(): Int =
        if(isMac()) 9 else 8
    val agentName: String
        get() = if(isMac()) "TufDesktopMac" else "TufDesktop"

    override fun openEBuilderWebsite(url: String) {
        Desktop.getDesktop().browse(URI(url))
    }
}
