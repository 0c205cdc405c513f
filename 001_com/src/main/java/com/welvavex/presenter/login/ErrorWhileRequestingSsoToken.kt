package com.welvavex.presenter.login

/**
 * Use this exception when the error encountered while requesting SSO token.
 */
object ErrorWhileRequestingSsoToken : Exception()
