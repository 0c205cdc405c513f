/*
 * Singleton exception with no message or cause; all throws share one instance.
 */
package com.welvavex.presenter.login

object ExistingOpenSession : Exception()
