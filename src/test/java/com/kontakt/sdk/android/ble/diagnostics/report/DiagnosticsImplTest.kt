/*
 * Runs DiagnosticsImpl under Robolectric against a shadowed GATT connection. Its one service holds
 * the diagnostic characteristic and its descriptor. The test class is the GATT callback and both
 * listeners, so events, error strings and reports all land in got in arrival order. Written bytes
 * are checked through the shadow, and timing is checked by advancing the main looper.
 */
package com.kontakt.sdk.android.ble.diagnostics.report

import android.bluetooth.*
import com.kontakt.sdk.android.ble.connection.*
import com.kontakt.sdk.android.ble.diagnostics.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper.*
import java.util.*
import java.util.concurrent.TimeUnit.*

@RunWith(RobolectricTestRunner::class)
class DiagnosticsImplTest : BluetoothGattCallback(), ReportListener, DiagnosticsListener {
    val got = mutableListOf<Any>()
    override fun onEvent(event: DiagnosticsEvent) { got += event }
    override fun onError(error: String) { got += error }
    override fun onDiagnosticsReport(report: DiagnosticsReport) { got += report }
    // Reports every descriptor write back to the session as a success, whatever the status.
    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) = diagnostics.onDescriptorWriteSuccess(d)

    // Adding it to a service sets characteristic.service, which the store is built from.
    val characteristic = BluetoothGattCharacteristic(KontaktDeviceServiceStore.DIAGNOSTIC_CHARACTERISTIC, 8, 0).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        BluetoothGattService(UUID(0, 0), 0).addCharacteristic(this)
    }
    val gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB").connectGatt(null, false, this)
    val shadow = Shadows.shadowOf(gatt)
    val diagnostics = DiagnosticsImpl(this, GattController(gatt), KontaktDeviceServiceStore(listOf(characteristic.service)))

    @Test
    fun startThenClose() {
        diagnostics.start()
        assertArrayEquals(byteArrayOf(1), shadow.latestWrittenBytes)
        // At 999 ms only the first event has arrived, so the second write must wait a full second
        // after start.
        idleMainLooper(999, MILLISECONDS)
        assertEquals(1, got.size)
        idleMainLooper(1, MILLISECONDS)
        assertArrayEquals(byteArrayOf(1, 0), shadow.latestWrittenBytes)
        assertEquals(listOf(EnablingDiagnosticsMode, Enabled), got)
        diagnostics.close()
        assertTrue(shadow.isClosed)
    }

    @Test
    fun deviceWithoutDiagnostics() {
        DiagnosticsImpl(this, GattController(gatt), KontaktDeviceServiceStore(listOf())).start()
        // With no characteristic, the second entry must be an error string and nothing is written.
        assertTrue(got[1] is String)
        assertNull(shadow.latestWrittenBytes)
    }

    @Test
    fun reports() {
        diagnostics.start()
        val cycle = "0A01 02C0A80114 0001 09BA 0100 0305 0801 0401 07D6 0500 0601".split(' ')
        // The second pass lacks the slot 10 frame, so it cannot complete a report, and the
        // trailing "0100" only overwrites slot 1. That leaves one report expected.
        for (frame in cycle + cycle.drop(1) + "0100") {
            characteristic.value = HexFormat.of().parseHex(frame)
            diagnostics.onCharacteristicChanged(characteristic)
        }
        assertEquals(listOf(EnablingDiagnosticsMode, DiagnosticsReport(true, false, "192.168.1.20", true, true, false, true, -42, true, -70, true)), got)
    }
}
