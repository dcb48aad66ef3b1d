/*
 * Switches a device into diagnostic mode over GATT and turns its notifications into reports. start
 * writes the mode byte, then a second later enables the diagnostic characteristic. The descriptor
 * callbacks report either Enabled or an error. Each notification fills the property iterator, and
 * a full cycle yields a report for the listener.
 */
package com.kontakt.sdk.android.ble.diagnostics.report

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.kontakt.sdk.android.ble.connection.GattController
import com.kontakt.sdk.android.ble.connection.KontaktDeviceServiceStore
import com.kontakt.sdk.android.ble.diagnostics.DiagnosticCharacteristicWriter
import com.kontakt.sdk.android.ble.diagnostics.DiagnosticPropertyIterator
import com.kontakt.sdk.android.ble.diagnostics.DiagnosticsListener
import com.kontakt.sdk.android.ble.diagnostics.NotificationFrame
import com.kontakt.sdk.android.common.util.ArrayUtils
import java.util.concurrent.TimeUnit

class DiagnosticsImpl(
    private val listener: ReportListener,
    private val gattController: GattController?,
    private val serviceStore: KontaktDeviceServiceStore?
) : Diagnostics {

    /**
     * Both writer and iterator are created only in start, so any callback arriving before start
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var diagnosticPropertyIterator: DiagnosticPropertyIterator
    private lateinit var diagnosticCharacteristicWriter: DiagnosticCharacteristicWriter

    override fun start() {
        // The listener must also implement DiagnosticsListener, or this cast throws
        // ClassCastException.
        diagnosticCharacteristicWriter = DiagnosticCharacteristicWriter(serviceStore, gattController, listener as DiagnosticsListener)
        diagnosticPropertyIterator = DiagnosticPropertyIterator()

        listener.onEvent(EnablingDiagnosticsMode)
        //Set diag mode on.
        diagnosticCharacteristicWriter.write(byteArrayOf(1))
        // The enable step runs 1000 ms after the mode write, on the main thread, whatever thread
        // called start.
        Handler(Looper.getMainLooper()).postDelayed({
            //Enable diag mode
            diagnosticCharacteristicWriter.enableDiagnosticCharacteristic()
        }, TimeUnit.SECONDS.toMillis(1))
    }

    override fun close() {
        // Only the GATT controller is closed; the iterator keeps any partly filled cycle.
        gattController?.close()
    }

    override fun onDescriptorWriteFailure(descriptor: BluetoothGattDescriptor) {
        listener.onError("Error enabling descriptor for diagnostic characteristic")
    }

    override fun onDescriptorWriteSuccess(descriptor: BluetoothGattDescriptor) {
        Log.d(TAG, "Enabled diagnostic characteristics correctly")
        listener.onEvent(Enabled)
    }

    override fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        Log.d(TAG, "Got notification bytes: " + ArrayUtils.bytesToString(characteristic.value))

        val bytes = characteristic.value
        diagnosticPropertyIterator.initializePropertyFromNotificationFrame(NotificationFrame.fromRawBytes(bytes))

        if (diagnosticPropertyIterator.allPropertiesInitialized()) {
            val report = diagnosticPropertyIterator.produceReport()
            // Reset happens before delivery, so the next notification starts a fresh cycle even if
            // the listener throws.
            diagnosticPropertyIterator.resetCycle()
            listener.onDiagnosticsReport(report)
        }
    }

    companion object {
        private val TAG = "DiagnosticsImpl"

        @JvmStatic
        fun newInstance(
            listener: ReportListener,
            gattController: GattController?,
            serviceStore: KontaktDeviceServiceStore?
        ) = DiagnosticsImpl(listener, gattController, serviceStore)
    }
}
