/*
 * Drives the device's diagnostic characteristic and turns its notifications into reports. The
 * writer sends raw bytes or turns on notifications, and reports a missing characteristic to
 * DiagnosticsListener as a string. Each notification frame holds a slot index in its first byte
 * and that slot's value after it. The iterator fills 11 slots until none is null, then builds a
 * DiagnosticsReport, and resetCycle must clear the slots before the next cycle.
 */
package com.kontakt.sdk.android.ble.diagnostics

import android.bluetooth.BluetoothGattDescriptor
import com.kontakt.sdk.android.ble.connection.*
import com.kontakt.sdk.android.ble.diagnostics.report.DiagnosticsReport
import java.util.UUID

interface DiagnosticsListener {
    fun onError(error: String)
}

class DiagnosticCharacteristicWriter(
    serviceStore: KontaktDeviceServiceStore?,
    gattController: GattController?,
    private val listener: DiagnosticsListener
) {
    private val characteristic = serviceStore?.diagnosticCharacteristic
    private val gatt = gattController?.gatt

    fun write(bytes: ByteArray) {
        // A missing characteristic ends the call with an error, but a null gatt skips the write
        // with no error.
        if (characteristic == null) return listener.onError("No diagnostic characteristic")
        characteristic.value = bytes
        gatt?.writeCharacteristic(characteristic)
    }

    fun enableDiagnosticCharacteristic() {
        if (characteristic == null) return listener.onError("No diagnostic characteristic")
        gatt?.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt?.writeDescriptor(descriptor)
    }
}

class NotificationFrame(val index: Int, val value: ByteArray) {
    companion object {
        /**
         * For example, "09BA" gives index 9 and value [0xBA]. An empty array throws here, and an
         * index outside 0..10 throws on store.
         */
        fun fromRawBytes(bytes: ByteArray) = NotificationFrame(bytes[0].toInt(), bytes.drop(1).toByteArray())
    }
}

class DiagnosticPropertyIterator {
    private val values = arrayOfNulls<ByteArray>(11)

    fun initializePropertyFromNotificationFrame(frame: NotificationFrame) {
        // A later frame with the same index overwrites the earlier value.
        values[frame.index] = frame.value
    }

    fun allPropertiesInitialized() = null !in values

    fun produceReport() = DiagnosticsReport(
        flag(0), flag(1), values[2]!!.joinToString(".") { "${it.toUByte()}" },
        flag(3), flag(4), flag(5), flag(6), byte(7), flag(8), byte(9), flag(10)
    )

    fun resetCycle() = values.fill(null)

    private fun byte(index: Int) = values[index]!![0].toInt()

    /**
     * Only the first byte is read, and any nonzero value counts as true.
     */
    private fun flag(index: Int) = byte(index) != 0
}
