/*
 * One shared exception instance with no message, cause or extra data.
 */
package com.welvavex.presenter.login

object InvalidCredentials : Exception()
