/*
 * Holds the standard JVM system property names that select the SSL trust store and its type.
 */
package com.welvavex.data

const val JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore"
const val JAVAX_NET_SSL_TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType"
