/*
 * Desktop LoginHelper that supplies a fixed auth header prefix and application id, and opens URLs
 * in the default browser.
 */
package com.welvavex.data.repository

import com.welvavex.data.LoginHelper
import java.awt.Desktop
import java.net.URI

public class DesktopLoginHelper : LoginHelper {
    override val loginAuthHeader: String
        get() = "TufDesktop:"

    override val applicationId: Int
        get() = 8

    override fun openEBuilderWebsite(url: String) {
        Desktop.getDesktop().browse(URI(url))
    }
}
