/*
 * Identifies which dialog button, or back navigation, ended a dialog.
 */
package com.welvavex.presenter.domainitem

enum class DialogAction
{
    POSITIVE, NEGATIVE, NEUTRAL, ON_BACK
}
