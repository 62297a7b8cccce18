/*
 * Pairs a GuestSysDataCompat result with an optional GuestDevTools result that defaults to null.
 */
package app.zendanix.packages

import app.zendanix.runtime.GuestDevTools
import app.zendanix.runtime.GuestSysDataCompat

data class GuestSessionPreparation(
    val sysData: GuestSysDataCompat.Result,
    val devTools: GuestDevTools.Result? = null,
)
