/*
 * Exception for an expired token, always carrying the message "Token expired".
 */
package com.welvavex.trimbleconnect.api.repository

class WelvavexConnectTokenExpiredException(): Exception("Token expired")
