package org.weldador.appstore

/**
 * Compile-time constant with no trailing slash.
 */
const val BASE = "https://store.example"   // server base URL
