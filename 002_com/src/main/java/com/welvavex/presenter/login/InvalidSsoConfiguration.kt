package com.welvavex.presenter.login

/**
 * An exception for an invalid SSO configuration.
 */
object InvalidSsoConfiguration : Exception()
