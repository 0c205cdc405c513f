/*
 * Single shared exception instance with no message, signalling invalid login credentials.
 */
package com.welvavex.presenter.login

object InvalidCredentials: Exception()
