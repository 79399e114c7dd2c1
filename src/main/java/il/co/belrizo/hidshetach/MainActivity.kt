/*
 * Hosts a single Compose screen that drives a LabNode. The activity creates the node with a random
 * id, restores the saved display name, and stops the node in onDestroy. LabScreen mirrors the
 * node's settings into Compose state and requests permissions before node.start runs. A ticker
 * redraws the screen twice a second, so counters read straight from node, core, radio and lab stay
 * current. The pings, pingsHeard and peers collections are copied under their own locks before
 * they are shown. report builds the same figures as text and hands it to share through onShare,
 * and the install section delegates to Updates.
 */
package il.co.belrizo.hidshetach

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import il.co.belrizo.hidshetach.mesh.Lab
import kotlin.random.Random
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate before setContent. onDestroy calls stop on it, so every screen callback and
     * teardown assumes it exists.
     */
    private lateinit var node: LabNode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the app is open.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Only the display name is persisted; the id below is drawn fresh on every onCreate, so it
        // changes whenever the activity is recreated.
        val prefs = getSharedPreferences("lab", MODE_PRIVATE)
        // The upper bound of nextInt is exclusive, so the id falls in 1..0xFFFE and hex() always
        // renders it as exactly four digits.
        val guid = Random.nextInt(1, 0xFFFF)
        node = LabNode(applicationContext, guid)
        node.lab.name = prefs.getString("name", "") ?: ""
        setContent {
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                MaterialTheme(colorScheme = lightColorScheme(primary = Green)) {
                    Surface(Modifier.fillMaxSize()) {
                        // The name callback persists each edit with apply(), which writes
                        // asynchronously. share is passed as a function reference so the screen
                        // can open the system chooser.
                        LabScreen(node, { n -> prefs.edit().putString("name", n).apply() },
                            ::share)
                    }
                }
            }
        }
    }

    /**
     * Stops the node before calling through to the superclass.
     */
    override fun onDestroy() {
        node.stop()
        super.onDestroy()
    }

    /**
     * Wraps the text in a plain-text send intent and always shows the system chooser, so the user
     * picks the target app each time.
     */
    fun share(text: String) {
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "שיתוף תוצאות"
            )
        )
    }
}

private val Green = Color(0xFF2E7D32)

/**
 * API 31 and later use the dedicated Bluetooth scan, advertise and connect permissions, while
 * older releases request fine location instead. Every entry must be granted before the launcher
 * callback starts the node.
 */
private fun permissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= 31)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * Zero-pads to at least four upper-case hex digits; for example, 255 becomes 00FF.
 */
private fun hex(id: Int) = "%04X".format(id)

/**
 * Settings state is seeded once from the node and kept in sync by the callbacks below. Counters
 * are not held in state; they are read directly from the node on each recomposition.
 */
@Composable
fun LabScreen(node: LabNode, onName: (String) -> Unit, onShare: (String) -> Unit) {
    var labName by remember { mutableStateOf(node.lab.name) }
    // A local copy of the radio flag. It is refreshed only after start in the permission callback
    // and cleared by the stop button, so it does not follow changes made elsewhere.
    var running by remember { mutableStateOf(node.radio.running) }
    var ext5 by remember { mutableStateOf(node.radio.extendedSupported) }
    // relay and coded start from fixed defaults and are only passed to node.start. Their switches
    // are hidden while running, so they cannot change mid-run.
    var relay by remember { mutableStateOf(true) }
    var coded by remember { mutableStateOf(false) }
    var tickMs by remember { mutableLongStateOf(node.tickMs) }
    var loadPerSec by remember { mutableIntStateOf(0) }
    var tick by remember { mutableIntStateOf(0) }
    var permissionDenied by remember { mutableStateOf(false) }
    var latest by remember { mutableStateOf<Updates.Latest?>(null) }
    val context = LocalContext.current
    val core = node.core
    val lab = node.lab
    // Sampled once per recomposition, so every uptime and age on screen is measured from the same
    // instant.
    val now = SystemClock.elapsedRealtime()

    // Runs once when the screen enters composition. If the fetch fails, latest stays null and the
    // update banner stays hidden.
    LaunchedEffect(Unit) { latest = Updates.latest() }
    // Increments every 500 ms for as long as the screen is composed. Its value is only read below,
    // to force recomposition.
    LaunchedEffect(Unit) { while (true) { delay(500); tick++ } }

    // The node starts only when every requested permission is granted; for example, granting scan
    // but denying connect sets permissionDenied instead. ext5, relay and coded are read when the
    // callback fires.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) { permissionDenied = false; node.start(ext5, relay, coded); running = node.radio.running }
        else permissionDenied = true
    }
    tick // reading the ticker makes the screen recompose twice a second

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {

        Text("חידשטח · ניסוי רשת", color = Green, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("מצב טיסה + בלוטות' דולק. כל הטלפונים מדברים ישירות, בלי אינטרנט.",
            color = Color.Gray, fontSize = 13.sp)

        // Update banner
        val newer = latest?.takeIf { it.code > BuildConfig.VERSION_CODE }
        // The banner appears only when the published code is greater than this build's code, which
        // the install section and the report header also show.
        if (newer != null) Card(colors = CardDefaults.cardColors(Color(0xFFFFF3CD))) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("יש גרסה חדשה ${newer.name}", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Button(onClick = { Updates.openDownload(context) }) { Text("הורדה") }
            }
        }

        // Each keystroke truncates the name to 20 characters, writes it to the node and persists
        // it.
        OutlinedTextField(labName, { labName = it.take(20); node.lab.name = labName; onName(labName) },
            modifier = Modifier.fillMaxWidth(), label = { Text("השם שלך") }, singleLine = true)

        // Capabilities are read from node.radio on each recomposition rather than held in state.
        Text("מזהה ${hex(node.id)} · בלוטות' 5: ${if (node.radio.extendedSupported) "יש" else "אין"} · Coded: ${if (node.radio.codedSupported) "יש" else "אין"} · עד ${node.radio.maxDataLength} בתים",
            color = Color.Gray, fontSize = 12.sp)

        // Settings + start
        if (!running) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The extended and Coded switches are disabled when extended support is missing.
                // They keep whatever value they already hold; ext5 starts false in that case.
                Switch(checked = ext5, onCheckedChange = { ext5 = it }, enabled = node.radio.extendedSupported)
                Spacer(Modifier.width(8.dp)); Text("שידור בלוטות' 5 (הודעות רבות בכל שידור)")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = relay, onCheckedChange = { relay = it })
                Spacer(Modifier.width(8.dp)); Text("להעביר הלאה הודעות של אחרים")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = coded, onCheckedChange = { coded = it }, enabled = node.radio.extendedSupported)
                Spacer(Modifier.width(8.dp)); Text("להאזין גם לשידור טווח ארוך (Coded)")
            }
            // Starting always goes through the permission request; the node is started by the
            // launcher callback above, not here.
            Button(onClick = { launcher.launch(permissions()) }, modifier = Modifier.fillMaxWidth().height(56.dp)) {
                Text("▶ הפעל את הניסוי", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            if (permissionDenied) Text("בלי הרשאת בלוטות' אי אפשר לבדוק.", color = Color.Red)
        } else {
            // Stops the node and clears the local flag, so the settings and the start button
            // reappear.
            OutlinedButton(onClick = { node.stop(); running = false }, modifier = Modifier.fillMaxWidth()) { Text("עצור") }
        }
        // The error is shown whether or not the node is running.
        node.lastError?.let { Text(it, color = Color.Red) }

        if (running) {
            // ── Status ──
            val uptime = (now - node.startedAt) / 1000
            // Uptime uses integer division into whole seconds; for example, 2999 ms since
            // startedAt shows as 2.
            Card { Column(Modifier.padding(12.dp)) {
                Text("פועל $uptime שניות · ${if (node.radio.extended) "בלוטות' 5" else "שידור רגיל"}${if (core.relay) " · מעביר הלאה" else ""}", fontWeight = FontWeight.Bold)
                Text("קיבלתי ${core.bundlesIn} שידורים · ${core.fresh} הודעות חדשות · ${core.dups} כפולות")
                Text("שלחתי ${core.bundlesOut} שידורים · ${core.msgsOut} הודעות · העברתי ${core.relayed} · ויתרתי על ${core.suppressed}")
                // The line turns red once any broadcast update has failed, and then it also shows
                // the last failure code.
                Text("ממתינות ${core.waiting} · דילוגים ${node.ticksSkipped} · שידורים שנכשלו ${node.radio.updatesFailed}${if (node.radio.updatesFailed > 0) " (קוד ${node.radio.lastFailCode})" else ""}",
                    color = if (node.radio.updatesFailed > 0) Color.Red else Color.Gray, fontSize = 12.sp)
            } }

            // ── Ping test ──
            Text("בדיקות", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Button(onClick = { lab.ping() }, modifier = Modifier.fillMaxWidth()) { Text("שלח פינג לכל הסביבה") }
            Text("עומס: תשובות מדומות בשנייה מהטלפון הזה", fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip click updates both the highlight state and node.loadPerSec; the value 0
                // is labelled as off.
                for (v in listOf(0, 1, 5, 20)) FilterChip(selected = loadPerSec == v,
                    onClick = { loadPerSec = v; node.loadPerSec = v },
                    label = { Text(if (v == 0) "כבוי" else "$v") })
            }
            Text("תשובות מדומות שהגיעו: ${lab.loadIn}", fontSize = 13.sp)
            Text("החלפת תוכן השידור כל:", fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The label converts milliseconds to seconds with two decimals; for example, 150
                // shows as 0.15.
                for (ms in listOf(150L, 300L, 500L)) FilterChip(selected = tickMs == ms,
                    onClick = { tickMs = ms; node.tickMs = ms },
                    label = { Text("%.2f ש׳".format(ms / 1000.0)) })
            }

            // Both lists are copied under their own lock, then the newest three entries are shown
            // newest first.
            val lastPings = synchronized(lab.pings) { lab.pings.takeLast(3).reversed() }
            val heard = synchronized(lab.pingsHeard) { lab.pingsHeard.takeLast(3).reversed() }
            if (heard.isNotEmpty()) Text("פינגים שקיבלתי: " + heard.joinToString(" · ") { "${peerName(lab, it.from)} #${it.seq} לפני ${(now - it.at) / 1000} ש׳" }, fontSize = 13.sp)
            for (p in lastPings) Card { Column(Modifier.padding(12.dp)) {
                // Acknowledgements are listed fastest round trip first.
                val acks = p.acks.values.sortedBy { it.rttMs }
                Text("פינג #${p.seq}: ענו ${acks.size} · לפני ${(now - p.sentAt) / 1000} שניות", fontWeight = FontWeight.Bold)
                for (a in acks) Text("${peerName(lab, a.from)} · ${a.rttMs} מ״ש · ${a.hopsOut}+${a.hopsBack} קפיצות", fontSize = 13.sp)
            } }

            // ── Peers ──
            val peers = synchronized(lab.peers) { lab.peers.toList() }.sortedByDescending { it.second.lastSeen }
            // A neighbor counts as directly heard when its lastSeen is less than 5000 ms before
            // now. The peer count includes every entry in lab.peers regardless of age.
            Text("טלפונים ברשת: ${peers.size} · שומע ישירות: ${core.neighbors.values.count { now - it.lastSeen < 5000 }}",
                fontWeight = FontWeight.Bold, fontSize = 18.sp)
            for ((id, p) in peers) {
                val nb = core.neighbors[id]
                // This uses the same 5-second window as the header. Because direct is true only
                // when nb is non-null, the !! below can rely on it.
                val direct = nb != null && now - nb.lastSeen < 5000
                // Delivery is scaled to a truncated percentage; for example, 0.876 shows as 87.
                Text(peerName(lab, id) + (if (p.extended) " ⁵" else "") +
                    " · הגיעו ${(p.delivery * 100).toInt()}% · עד ${p.maxHops} קפיצות" +
                    (if (direct) " · ישיר ${nb!!.rssi}dBm · שומע ${(nb.reception * 100).toInt()}% מהשידורים" else "") +
                    " · לפני ${(now - p.lastSeen) / 1000} ש׳", fontSize = 13.sp)
            }

            // The report is built at click time, so it reflects the counters at that moment.
            OutlinedButton(onClick = { onShare(report(node)) }, modifier = Modifier.fillMaxWidth()) { Text("שליחת סטטוס") }
        }

        HorizontalDivider(Modifier.padding(top = 8.dp))
        Text("התקנה ועדכון", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text("גרסה ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) · הקישור תמיד מוביל לגרסה האחרונה", color = Color.Gray, fontSize = 12.sp)
        Button(onClick = { Updates.openDownload(context) }, modifier = Modifier.fillMaxWidth()) { Text("הורדה והתקנה") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { Updates.sendWhatsApp(context) }, modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(Color(0xFF25D366))) { Text("שליחה בוואטסאפ") }
            OutlinedButton(onClick = { Updates.copy(context) }, modifier = Modifier.weight(1f)) { Text("העתקת הקישור") }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Uses the peer's announced name unless it is missing or blank; otherwise it falls back to the
 * four-digit hex id.
 */
private fun peerName(lab: Lab, id: Int) = lab.peers[id]?.name?.takeIf { it.isNotBlank() } ?: hex(id)

/**
 * Builds a multi-line text summary: the screen's counters, the device model, and per-ping and
 * per-peer detail. now is sampled once so that all the ages agree.
 */
private fun report(node: LabNode): String {
    val c = node.core; val lab = node.lab; val now = SystemClock.elapsedRealtime()
    return buildString {
        appendLine("חידשטח ניסוי ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) · ${lab.name} (${hex(node.id)})")
        appendLine("${Build.MANUFACTURER} ${Build.MODEL} · אנדרואיד ${Build.VERSION.RELEASE}")
        appendLine("בלוטות' 5: ${node.radio.extendedSupported} · משדר מורחב: ${node.radio.extended} · עד ${node.radio.maxDataLength} בתים, משתמש ב-${c.budget}, הכי גדול שנשלח ${node.radio.maxSentBytes} · סריקת Coded: ${node.radio.scanAllPhy} · החלפה כל ${node.tickMs} מ״ש · מעביר: ${c.relay} · ${(now - node.startedAt) / 1000} ש׳")
        // Elapsed seconds are floored at 1 so the per-second rates never divide by zero. For
        // example, 30 broadcasts in 0.8 s reports 30.0.
        val sec = ((now - node.startedAt) / 1000).coerceAtLeast(1).toDouble()
        appendLine("לשנייה: שלחתי %.1f שידורים, שמעתי %.1f · הסריקה חודשה %d פעמים".format(c.bundlesOut / sec, c.bundlesIn / sec, node.radio.scanRestarts))
        appendLine("שידורים: ${node.radio.updatesOk} הצליחו, ${node.radio.updatesFailed} נכשלו${if (node.radio.updatesFailed > 0) " (קוד ${node.radio.lastFailCode})" else ""}, ${node.ticksSkipped} דילוגים${node.lastError?.let { " · שגיאה: $it" } ?: ""}")
        appendLine("נכנס: ${c.bundlesIn} שידורים, ${c.fresh} חדשות, ${c.dups} כפולות · יצא: ${c.bundlesOut} שידורים, ${c.msgsOut} הודעות, העברתי ${c.relayed}, ויתרתי ${c.suppressed}")
        appendLine("עומס שהגיע: ${lab.loadIn}")
        synchronized(lab.pings) { lab.pings.toList() }.forEach { p ->
            val rtts = p.acks.values.map { it.rttMs }.sorted()
            // The median is the element at size/2 of the sorted list, so an even count takes the
            // upper middle; for example, [40, 90, 120, 300] gives 120. The hop figure is the
            // largest outbound-plus-return sum over all acknowledgements.
            val stats = if (rtts.isNotEmpty()) ", חציון ${rtts[rtts.size / 2]} מ״ש, הכי איטי ${rtts.last()} מ״ש, עד ${p.acks.values.maxOf { it.hopsOut + it.hopsBack }} קפיצות" else ""
            appendLine("פינג #${p.seq}: ${rtts.size} ענו$stats")
        }
        synchronized(lab.pingsHeard) { lab.pingsHeard.toList() }
            .forEach { appendLine("קיבלתי פינג #${it.seq} מ${peerName(lab, it.from)} (${it.hops} קפיצות)") }
        synchronized(lab.peers) { lab.peers.toList() }.forEach { (id, p) ->
            val nb = c.neighbors[id]
            // Only the if-branch string is passed to format, so its literal percent is escaped as
            // %%, while the earlier part uses a plain %. RSSI shows a dash when no neighbor entry
            // exists.
            appendLine("${peerName(lab, id)}${if (p.extended) " (בלוטות' 5)" else " (רגיל)"}: הגיעו ${(p.delivery*100).toInt()}% מההודעות (${p.got}), עד ${p.maxHops} קפיצות, RSSI ${nb?.rssi ?: "-"}" +
                if (nb != null) " · שמעתי ${(nb.reception * 100).toInt()}%% מהשידורים שלו (${nb.caught}/${nb.span}), כל אחד %.1f פעמים".format(nb.copiesEach)
                else "")
        }
    }
}
