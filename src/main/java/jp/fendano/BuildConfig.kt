/*
 * These are compile-time constants, so every reader gets these exact values at build time.
 */
package jp.fendano

/**
 * Build constants: the brand picks the web host and the R package, the build type its staging or
 * production host.
 */
object BuildConfig {
    const val BRAND = "girls"
    const val BUILD_TYPE = "release"
}
