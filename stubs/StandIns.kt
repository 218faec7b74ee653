/*
 * Sets up every stand-in of this folder for a run under Robolectric: the keystore provider,
 * the telephony providers and a relay, which the phoneclone.relay setting points the app at.
 */
package com.renmerel.phoneclone.stubs

object StandIns {
    fun install(): RelayStandIn {
        AndroidKeyStoreStandIn.install()
        TelephonyStandIn.install()
        return RelayStandIn().also { System.setProperty("phoneclone.relay", it.url) }
    }
}
