/*
 * Stand-in for the phones' Bluetooth LE radio (a device, not rebuilt) and for the air between
 * phones. Robolectric's shadows hold the adapter, the LE scanner and the advertiser; these shadows
 * add the device's part that they leave out: the advertising set and its data updates with their
 * callback, a settable maximum advertising data length, and the air itself. What one phone's
 * advertising set carries reaches, with an RSSI that falls with distance, the scan callbacks of
 * the other phones in range whose filters match, as the real radio would deliver it.
 *
 * All phones of a run share one adapter. A phone is known by its radio's scan callback; its
 * advertising set is the next one started after its scan. Phones take their places on a line, in
 * the order their radios first start, from [Air.positions] (0.0 once it is empty).
 */
package il.co.belrizo.hidshetach.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.IBluetoothGatt
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.PeriodicAdvertisingParameters
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.AttributionSource
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import kotlin.math.abs

object Air {
    /** Places on a line of the phones still to start, in start order. */
    val positions = ArrayDeque<Double>()
    /** How far a phone is heard. */
    var range = 1.0
    /** The radio's maximum advertising data length; null keeps the shadow's. */
    var maxDataLength: Int? = null

    private class Phone(val scan: ScanCallback, val position: Double, val address: String) {
        var filters: List<ScanFilter> = emptyList()
        var scanning = false
        var advertiser: AdvertisingSetCallback? = null
        var set: AdvertisingSet? = null
        var legacy = true
    }
    private val phones = ArrayList<Phone>()

    /** Clears the air for the next run (Robolectric keeps this object between tests). */
    fun reset() { positions.clear(); range = 1.0; maxDataLength = null; phones.clear() }

    private fun post(r: () -> Unit) { Handler(Looper.getMainLooper()).post(r) }

    internal fun scanStarted(cb: ScanCallback, filters: List<ScanFilter>?) {
        val p = phones.find { it.scan === cb } ?: Phone(cb, positions.removeFirstOrNull() ?: 0.0,
            "02:00:00:00:00:%02X".format(phones.size + 1)).also { phones += it }
        p.filters = filters.orEmpty(); p.scanning = true
    }

    internal fun scanStopped(cb: ScanCallback) { phones.find { it.scan === cb }?.scanning = false }

    internal fun advertisingStarted(params: AdvertisingSetParameters, data: AdvertiseData?, cb: AdvertisingSetCallback) {
        val p = phones.find { it.advertiser === cb } ?: phones.last { it.advertiser == null }
        val set = ReflectionHelpers.callConstructor(AdvertisingSet::class.java,
            ClassParameter.from(IBluetoothGatt::class.java, ReflectionHelpers.createNullProxy(IBluetoothGatt::class.java)),
            ClassParameter.from(Int::class.javaPrimitiveType, phones.indexOf(p)),
            ClassParameter.from(BluetoothAdapter::class.java, BluetoothAdapter.getDefaultAdapter()),
            ClassParameter.from(AttributionSource::class.java, null))
        p.advertiser = cb; p.set = set; p.legacy = params.isLegacy
        post { cb.onAdvertisingSetStarted(set, params.txPowerLevel, AdvertisingSetCallback.ADVERTISE_SUCCESS) }
        if (data != null) broadcast(p, bytes(data))
    }

    internal fun advertisingStopped(cb: AdvertisingSetCallback) { phones.find { it.advertiser === cb }?.set = null }

    internal fun dataSet(set: AdvertisingSet, data: AdvertiseData) {
        val p = phones.find { it.set === set } ?: return // a set already stopped
        val cb = p.advertiser!!
        val bytes = bytes(data)
        val limit = if (p.legacy) 31 else BluetoothAdapter.getDefaultAdapter().leMaximumAdvertisingDataLength
        if (bytes.size > limit) {
            post { cb.onAdvertisingDataSet(set, AdvertisingSetCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) }
            return
        }
        broadcast(p, bytes)
        post { cb.onAdvertisingDataSet(set, AdvertisingSetCallback.ADVERTISE_SUCCESS) }
    }

    /** The advertisement's AD structures: each manufacturer's data as length, 0xFF, company (LE), data. */
    private fun bytes(data: AdvertiseData): ByteArray {
        var out = ByteArray(0)
        val m = data.manufacturerSpecificData
        for (i in 0 until m.size()) {
            val company = m.keyAt(i)
            // Only manufacturer-specific data is written. Service UUIDs, service data, the device
            // name and the TX power level that an AdvertiseData asks for are left out, unlike a
            // real advertiser, which includes them.
            out += byteArrayOf((3 + m.valueAt(i).size).toByte(), 0xFF.toByte(), company.toByte(), (company shr 8).toByte()) + m.valueAt(i)
        }
        return out
    }

    private fun broadcast(from: Phone, bytes: ByteArray) {
        val record = ScanRecord.parseFromBytes(bytes)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(from.address)
        for (to in phones) {
            val distance = abs(to.position - from.position)
            if (to === from || !to.scanning || distance > range) continue
            val result = ScanResult(device, record, (-40 - 20 * distance).toInt(), SystemClock.elapsedRealtimeNanos())
            if (to.filters.isEmpty() || to.filters.any { it.matches(result) })
                // Results always come as single CALLBACK_TYPE_ALL_MATCHES calls, whatever the scan
                // settings ask. Android's scanner follows the settings and batches results when a
                // report delay is set.
                post { if (to.scanning) to.scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
    }
}

@Implements(BluetoothAdapter::class)
class AirAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun getLeMaximumAdvertisingDataLength(): Int = Air.maxDataLength ?: super.getLeMaximumAdvertisingDataLength()
}

@Implements(BluetoothLeScanner::class)
class AirScanner : ShadowBluetoothLeScanner() {
    @Implementation
    override fun startScan(filters: MutableList<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        super.startScan(filters, settings, callback)
        Air.scanStarted(callback, filters)
    }

    @Implementation
    override fun stopScan(callback: ScanCallback) {
        super.stopScan(callback)
        Air.scanStopped(callback)
    }
}

@Implements(BluetoothLeAdvertiser::class)
class AirAdvertiser : ShadowBluetoothLeAdvertiser() {
    /**
     * The scan response and the periodic parameters and data are ignored here, while Android's
     * advertiser would send them as well.
     */
    @Implementation
    override fun startAdvertisingSet(parameters: AdvertisingSetParameters, advertiseData: AdvertiseData?,
        scanResponse: AdvertiseData?, periodicParameters: PeriodicAdvertisingParameters?,
        periodicData: AdvertiseData?, callback: AdvertisingSetCallback) =
        Air.advertisingStarted(parameters, advertiseData, callback)

    @Implementation
    fun stopAdvertisingSet(callback: AdvertisingSetCallback) = Air.advertisingStopped(callback)
}

@Implements(AdvertisingSet::class)
class AirAdvertisingSet {
    @RealObject lateinit var set: AdvertisingSet

    @Implementation
    fun setAdvertisingData(data: AdvertiseData) = Air.dataSet(set, data)
}
