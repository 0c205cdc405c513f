/*
 * Detects the TMM desktop app by asking the platform Desktop to open one of its custom-scheme
 * URIs. If that fails, it can send the user to the app's store page in the default browser.
 */
package com.welvavex.tmm

import com.welvavex.kmp.util.info
import java.awt.Desktop
import java.io.IOException
import java.net.URI

/**
 * Checks whether TMM is installed by trying to open its URI scheme
 */
fun isTMMInstalled(): Boolean {
    info("TMM: Checking if TMM is installed...")
    // A browse call that returns without IOException counts as installed, so a successful check
    // also launches the app.
    return try {
        Desktop.getDesktop()
            .browse(URI("welvavexMobileManager://request/tmmOpenToReceiverSelection?callback="))
        info("TMM: installed.")
        true
    } catch (ignored: IOException) {
        info("TMM: Not installed.")
        false
    }
}

fun redirectToTMMStore() {
    info("TMM: TMM desktop app not installed, opening browser at TMM page in Microsoft Store.")
    Desktop.getDesktop().browse(URI("https://apps.microsoft.com/detail/9n2wxvp6l7gb"))
}
