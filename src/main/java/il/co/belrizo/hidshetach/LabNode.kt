package il.co.belrizo.hidshetach

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import il.co.belrizo.hidshetach.mesh.BleRadio
import il.co.belrizo.hidshetach.mesh.Lab
import il.co.belrizo.hidshetach.mesh.MeshCore
import il.co.belrizo.hidshetach.mesh.Wire
import kotlin.random.Random

/**
 * A test device inside the app: its own MeshCore participant, its own
 * BLE radio and its own heartbeat loop.
 */
class LabNode(ctx: Context, val id: Int) {
  // Shared clock for the core and the lab.
  private val clock: () -> Long = { SystemClock.elapsedRealtime() }
  val core = MeshCore(id, Wire.LEGACY_BUDGET, clock)
  val lab = Lab(core, clock)
  val radio = BleRadio(ctx, { b, rssi -> core.receive(b, rssi) }, { err -> lastError = err })

  var lastError: String? = null
    private set

  /** Heartbeat period in ms. */
  var tickMs = 150L
  /** Own beacon every ~10 s (not every tick). */
  private var lastBeacon = 0L
  /** Synthetic load, payloads per second. */
  var loadPerSec = 0
  /** Leftover fractional load carried over between ticks. */
  private var loadDebt = 0.0

  private val main = Handler(Looper.getMainLooper())

  /** Ticks on which the radio was not ready and nothing was advertised. */
  var ticksSkipped = 0L
    private set
  /** Clock time of the last successful start. */
  var startedAt = 0L
    private set

  fun start(extended: Boolean, relay: Boolean, allPhy: Boolean) {
    lastError = null
    core.relay = relay
    // Tell the Lab whether the radio hardware supports extended advertising.
    lab.extendedCapable = radio.extendedSupported
    radio.start(extended, Wire.encode(id, emptyList()), allPhy)
    // Extended advertising gets maxDataLength minus 8, capped at 200 and at least 24; legacy stays
    // at 24. A maxDataLength of 251 gives 200.
    core.budget = if (radio.extended) minOf(Wire.EXTENDED_BUDGET, radio.maxDataLength - 8).coerceAtLeast(Wire.LEGACY_BUDGET) else Wire.LEGACY_BUDGET
    // If the radio failed to start, no tick is posted and startedAt keeps its old value.
    if (!radio.running) return
    startedAt = SystemClock.elapsedRealtime()
    // Zeroing forces a beacon on the first tick.
    lastBeacon = 0L
    main.post(tick)
  }

  fun stop() { main.removeCallbacks(tick); radio.stop() }

  private val tick = object : Runnable {
    override fun run() {
      // Ends the loop without rescheduling once the radio stops.
      if (!radio.running) return
      val now = SystemClock.elapsedRealtime()
      if (now - lastBeacon > 10_000) { lastBeacon = now; lab.beacon() }
      // Synthetic load: N payloads/sec.
      if (loadPerSec > 0) {
        // At 5 payloads/s and 150 ms ticks this adds 0.75 per tick; the fraction carries over, so
        // about five loads fire each second.
        loadDebt += loadPerSec * tickMs / 1000.0
        while (loadDebt >= 1.0) { lab.load(); loadDebt -= 1.0 }
      }
      // Restart the scan once it has been running for more than 5 minutes.
      if (now - radio.scanStartedAt > 5 * 60_000L) radio.refreshScan()
      // A radio that is not ready advertises nothing; the tick is counted as skipped.
      if (radio.ready) radio.update(core.nextBundle()) else ticksSkipped++
      // Add a small random 0–20 ms jitter so nodes don't tick in lockstep.
      main.postDelayed(this, tickMs + Random.nextLong(0, 20))
    }
  }
}
