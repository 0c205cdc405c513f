package com.welvavex.presenter.login

/**
 * Use this exception when SSO is not configured properly in organisation
 */
object InvalidSsoConfiguration : Exception()
