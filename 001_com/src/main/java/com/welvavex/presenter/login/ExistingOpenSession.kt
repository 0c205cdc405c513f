/*
 * Single shared exception instance with no message, signalling an existing open session.
 */
package com.welvavex.presenter.login

object ExistingOpenSession : Exception()
