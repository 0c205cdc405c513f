/*
 * A shared exception singleton with no message or cause attached.
 */
package com.welvavex.presenter.login

object AccountLocked : Exception()
