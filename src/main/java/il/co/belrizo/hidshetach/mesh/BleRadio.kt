/*
 * Drives one BLE radio that both scans for and advertises mesh payloads carried as
 * manufacturer-specific data under Wire.COMPANY. start() first opens a filtered scan and then asks
 * for a non-connectable advertising set, but that set becomes usable only once advCb reports
 * success. update() swaps the advertised payload one change at a time, and the busy flag blocks
 * further changes until onAdvertisingDataSet confirms or the 1.5 s timeout in ready expires.
 * Matching scan results go to onBundle with their RSSI, failures go to onError, and the counters
 * expose diagnostics.
 */
package il.co.belrizo.hidshetach.mesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.SystemClock

/**
 * שכבת הרדיו. BLE Advertising + Scan בלבד.
 *
 * הסקאן מסונן לנתוני-יצרן 0xFFFF שהבייט הראשון שלהם 0x5B,
 * והשידור נושא את החבילה כנתוני-יצרן 0xFFFF.
 */
class BleRadio(
    ctx: Context,
    private val onBundle: (ByteArray, Int) -> Unit,   // (bytes, rssi)
    private val onError: (String) -> Unit,
) {
    /**
     * Null when the device has no BluetoothManager or adapter; available reports this, and start()
     * then fails through onError.
     */
    private val adapter: BluetoothAdapter? =
        ctx.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Assigned only by onAdvertisingSetStarted on success and cleared by stop(); update() refuses
     * to send while it is null.
     */
    private var set: AdvertisingSet? = null
    var running = false
        private set
    /**
     * Written by callers and by the advertising callback, hence volatile; true from update() until
     * onAdvertisingDataSet, so only one data change is in flight.
     */
    @Volatile private var busy = false
    @Volatile private var busySince = 0L
    var extended = false
        private set
    // מדדי-אבחון חשופים
    var updatesOk = 0L; private set
    var updatesFailed = 0L; private set
    var lastFailCode = 0; private set
    var maxSentBytes = 0; private set
    var scanRestarts = 0; private set
    var scanAllPhy = false; private set
    var scanStartedAt = 0L; private set
    // מסנני והגדרות הסקאן האחרון — נשמרים לחידוש הסקאן ב-refreshScan
    private var scanFilters: List<ScanFilter> = emptyList()
    private var scanSettings: ScanSettings? = null

    val available: Boolean get() = adapter != null
    val enabled: Boolean get() = adapter?.isEnabled == true
    val extendedSupported: Boolean get() = adapter?.isLeExtendedAdvertisingSupported == true
    val codedSupported: Boolean get() = adapter?.isLeCodedPhySupported == true
    val maxDataLength: Int get() = adapter?.leMaximumAdvertisingDataLength ?: 0
    /**
     * The getter also clears a stale busy flag: busy set at 10000 ms and read at 11600 ms gives
     * 1600 > 1500, so busy becomes false and ready may return true.
     */
    val ready: Boolean get() {
        // עדכון שלא אושר תוך 1.5 שניות לא חוסם יותר
        if (busy && SystemClock.elapsedRealtime() - busySince > 1500) busy = false
        return running && set != null && !busy
    }

    /**
     * מתחיל סקאן ושידור. [useExtended] — שידור מוארך אם המכשיר תומך.
     * [allPhy] — כשיש תמיכה במוארך, סקאן בכל ה-PHY הנתמכים ולא רק ב-1M.
     */
    fun start(useExtended: Boolean, initial: ByteArray, allPhy: Boolean = false) {
        scanAllPhy = allPhy
        val ad = adapter ?: return onError("אין בלוטות' בטלפון")
        if (!ad.isEnabled) return onError("צריך להדליק בלוטות'")

        // Extended advertising needs both the caller's request and adapter support; otherwise
        // legacy mode is used.
        extended = useExtended && extendedSupported

        // Mask 0xFF over the first data byte means only payloads starting with Wire.MAGIC match;
        // later bytes are unconstrained.
        val scanFilter = ScanFilter.Builder()
            .setManufacturerData(Wire.COMPANY, byteArrayOf(Wire.MAGIC), byteArrayOf(0xFF.toByte()))
            .build()
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)
            .also {
                // Without extended support the scanner keeps its default legacy scanning and the
                // allPhy flag has no effect.
                if (extendedSupported) {
                    // קבלת ADV_EXT_IND בנוסף לשידורים הרגילים
                    it.setLegacy(false)
                    it.setPhy(if (allPhy) ScanSettings.PHY_LE_ALL_SUPPORTED
                              else BluetoothDevice.PHY_LE_1M)
                }
            }
            .build()
        // Kept so refreshScan() can restart with identical filter and settings.
        scanFilters = listOf(scanFilter)
        this.scanSettings = scanSettings
        // With no scanner this returns after the error while running is still false.
        ad.bluetoothLeScanner?.startScan(scanFilters, scanSettings, scanCb)
            ?: return onError("אין סורק בלוטות'")
        scanStartedAt = SystemClock.elapsedRealtime()

        val params = AdvertisingSetParameters.Builder()
            .setLegacyMode(!extended)
            .setConnectable(false).setScannable(false)
            .setInterval(AdvertisingSetParameters.INTERVAL_LOW)
            .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
            .also { if (extended) {
                // שידור מוארך על 1M בשני הערוצים
                it.setPrimaryPhy(BluetoothDevice.PHY_LE_1M)
                it.setSecondaryPhy(BluetoothDevice.PHY_LE_1M)
            } }
            .build()
        // Without an advertiser the scan just started is stopped again, as stop() would.
        ad.bluetoothLeAdvertiser?.startAdvertisingSet(params, data(initial), null, null, null, advCb)
            ?: run { runCatching { ad.bluetoothLeScanner?.stopScan(scanCb) }
                     return onError("הטלפון לא יכול לשדר בבלוטות'") }
        // running is true before the set exists; ready stays false until onAdvertisingSetStarted
        // stores it.
        running = true
    }

    /**
     * מחליף את המטען — *ורק* אם הרדיו פנוי. מחזיר false כשאין שידור פעיל
     * או כשעדכון קודם עוד לא אושר.
     */
    fun update(bytes: ByteArray): Boolean {
        // Returns false until advertising has been confirmed as started.
        val s = set ?: return false
        if (busy) return false
        busy = true; busySince = SystemClock.elapsedRealtime()
        // Recorded when the change is requested, before success or failure is known.
        maxSentBytes = maxOf(maxSentBytes, bytes.size)
        s.setAdvertisingData(data(bytes))
        return true
    }

    /** stop+start מחדש של הסקאן, עם אותם מסננים והגדרות. */
    fun refreshScan() {
        val ad = adapter ?: return
        val scanner = ad.bluetoothLeScanner ?: return
        val settings = scanSettings ?: return
        if (!running) return
        // A failing stopScan is ignored so the restart is still attempted.
        runCatching { scanner.stopScan(scanCb) }
        val started = runCatching { scanner.startScan(scanFilters, settings, scanCb) }
        if (started.isFailure) onError("הסריקה לא חודשה")
        // Timestamp and restart count advance even when the restart failed.
        scanStartedAt = SystemClock.elapsedRealtime()
        scanRestarts++
    }

    fun stop() {
        // Calling stop() again, or before start() succeeded, does nothing.
        if (!running) return
        running = false
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCb) }
        runCatching { adapter?.bluetoothLeAdvertiser?.stopAdvertisingSet(advCb) }
        // Clearing busy keeps an unconfirmed update from blocking the next start.
        set = null; busy = false
    }

    /**
     * Device name and TX power are left out, so the advertisement carries only the manufacturer
     * payload.
     */
    private fun data(b: ByteArray) = AdvertiseData.Builder()
        .setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
        .addManufacturerData(Wire.COMPANY, b).build()

    private val scanCb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val rec = result.scanRecord ?: return
            // Returned bytes exclude the company identifier, which the scan record strips.
            val bytes = rec.getManufacturerSpecificData(Wire.COMPANY) ?: return
            onBundle(bytes, result.rssi)
        }
        // Each batched result is forwarded through the single-result path.
        override fun onBatchScanResults(results: MutableList<ScanResult>) =
            results.forEach { onScanResult(0, it) }
        override fun onScanFailed(errorCode: Int) { onError("הסריקה נכשלה (קוד $errorCode)") }
    }

    private val advCb = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(s: AdvertisingSet?, txPower: Int, status: Int) {
            // On failure set stays null, so update() keeps returning false and ready stays false.
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) set = s
            else onError("השידור לא התחיל (קוד $status)")
        }
        override fun onAdvertisingDataSet(s: AdvertisingSet?, status: Int) {
            // busy clears whatever the status, so a failed change does not block the next update.
            busy = false
            if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) updatesOk++
            else { updatesFailed++; lastFailCode = status }
        }
    }
}
