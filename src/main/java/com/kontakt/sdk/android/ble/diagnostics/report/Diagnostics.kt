/*
 * Sets out a diagnostics session: callers start and close it and feed it GATT descriptor results
 * and characteristic changes. It sends progress events, error strings and finished reports to a
 * ReportListener.
 */
package com.kontakt.sdk.android.ble.diagnostics.report

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

interface Diagnostics {
    fun start()
    fun close()
    fun onDescriptorWriteFailure(descriptor: BluetoothGattDescriptor)
    fun onDescriptorWriteSuccess(descriptor: BluetoothGattDescriptor)
    fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic)
}

interface ReportListener {
    fun onEvent(event: DiagnosticsEvent)
    fun onError(error: String)
    fun onDiagnosticsReport(report: DiagnosticsReport)
}

/**
 * Sealed, so a when over the events needs no else branch.
 */
sealed class DiagnosticsEvent

object EnablingDiagnosticsMode : DiagnosticsEvent()

object Enabled : DiagnosticsEvent()
