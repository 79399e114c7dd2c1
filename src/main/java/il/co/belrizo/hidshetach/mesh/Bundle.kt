package il.co.belrizo.hidshetach.mesh

/** חבילה: מי ששידר אותה, ההודעות שבה ומונה. */
class Bundle(val sender: Int, val msgs: List<Msg>, val counter: Int = 0)
