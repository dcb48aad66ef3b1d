/*
 * Wraps a GATT connection so it can be closed, and finds the diagnostic characteristic in the
 * first discovered service that has it.
 */
package com.kontakt.sdk.android.ble.connection

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import java.util.UUID

class GattController(val gatt: BluetoothGatt) {
    fun close() = gatt.close()
}

class KontaktDeviceServiceStore(services: List<BluetoothGattService>) {
    /**
     * Null when no service has the characteristic, and the writer then reports an error.
     */
    val diagnosticCharacteristic = services.firstNotNullOfOrNull { it.getCharacteristic(DIAGNOSTIC_CHARACTERISTIC) }

    companion object {
        val DIAGNOSTIC_CHARACTERISTIC = UUID.fromString("5f1a0001-9c3e-4b7d-8a21-d1a6c0de0001")
    }
}
