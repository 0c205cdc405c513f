/*
 * Opens the desktop mail client with a pre-filled message if the MAIL action is supported, and
 * otherwise does nothing. Spaces in the subject and in the encoded body become %20.
 */
package com.welvavex.settings

import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder

fun sendEmail(email: String, subject: String, body: String) {
    val desktop = Desktop.getDesktop()
    if (desktop.isSupported(Desktop.Action.MAIL)) {
        val uriMailTo =
            URI("mailto:" + email + "?subject=" + subject.replace(" ", "%20") +
                "&body=" + URLEncoder.encode(body, "UTF-8").replace("+", "%20"))
        desktop.mail(uriMailTo)
    }
}
