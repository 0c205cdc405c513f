/*
 * Stateless singleton exception; every throw reuses one shared instance and stack trace.
 */
package com.welvavex.presenter.login

object ErrorWhileRequestingSsoToken : Exception()
