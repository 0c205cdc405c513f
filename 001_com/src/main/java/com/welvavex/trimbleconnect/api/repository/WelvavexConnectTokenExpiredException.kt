/*
 * Thrown when neither the shared nor the stored access token exists.
 */
package com.welvavex.trimbleconnect.api.repository

class WelvavexConnectTokenExpiredException : Exception("Token expired")
