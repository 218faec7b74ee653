/*
 * Holds the app version as a compile-time string constant.
 */
package com.renmerel.phoneclone

object BuildConfigLite {
    const val VERSION: String = "0.2.0"
}
