/*
 * Walks the choice of an update without a network: a manifest is parsed from the server's JSON,
 * bases serving equal manifests fold into one offer, offers are filtered and ordered newest first,
 * and fetchNewest tries each offer's places through callbacks a test passes in.
 */
package com.solvetix.tv.update

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateOffersTest {
    private fun manifest(code: Int) = UpdateManifest(code, "$code.0", sha256 = "00")

    @Test
    fun theManifestIsReadInTheServersFormatAndAnythingElseIsRefused() {
        // notes is dropped; a missing apk reads as solvetix.apk and a missing size as 0, while a
        // missing sha256 or non-JSON text gives null.
        assertEquals(
            UpdateManifest(7, "1.7", "solvetix.apk", "00ff", 123),
            parseManifest("""{"versionCode":7,"versionName":"1.7","sha256":"00ff","size":123,"notes":"new"}"""),
        )
        assertEquals(
            UpdateManifest(8, "1.8", "b.apk", "00", 0),
            parseManifest("""{"versionCode":8,"versionName":"1.8","apk":"b.apk","sha256":"00"}"""),
        )
        assertNull("no sha256", parseManifest("""{"versionCode":8,"versionName":"1.8"}"""))
        assertNull(parseManifest("<html>not found</html>"))
    }

    @Test
    fun basesServingTheSameManifestMakeOneOfferAndFailingBasesAreLeftOut() {
        val served = mapOf("a/" to manifest(7), "b/" to manifest(8), "c/" to manifest(7))
        // down/ serves nothing and boom/ throws, so both drop out; 7 from a/ and c/ becomes one
        // offer at places 0 and 3, ahead of 8 from place 2.
        val found = offers(listOf("a/", "down/", "b/", "c/", "boom/")) { base ->
            if (base == "boom/") throw IOException("refused") else served[base]
        }
        assertEquals(listOf(manifest(7) to listOf(0, 3), manifest(8) to listOf(2)), found.map { it.manifest to it.places })
    }

    @Test
    fun wantedKeepsVersionsAboveTheWaitingOneNewestFirstAndRestsRecentFailures() {
        val newer = listOf(6, 9, 8, 7).map { Offer(manifest(it), listOf(0)) }
        assertEquals(listOf(9, 8, 7, 6), wanted(newer, null) { true }.map { it.manifest.versionCode })
        // With 7 already waiting only 9 survives: 6 and 7 are not above it and the predicate turns
        // 8 away.
        assertEquals(listOf(9), wanted(newer, 7) { it != 8 }.map { it.manifest.versionCode })
        assertTrue(isNewer(manifest(5), 4))
        assertFalse(isNewer(manifest(4), 4))
        val now = 1_000_000_000L
        // A last failure at time 0 counts as rested; a minute old does not, seven hours old does,
        // so the rest lies between.
        assertTrue(placeRested(0, now))
        assertFalse(placeRested(now - 60_000, now))
        assertTrue(placeRested(now - 7 * 3_600_000L, now))
    }

    @Test
    fun aBadFileIsDiscardedAndTheNextPlaceOrVersionTried() {
        val bases = listOf("bad/", "good/")
        val discarded = mutableListOf<String>()
        val started = mutableListOf<Int>()
        val failed = mutableListOf<Int>()
        // Traced: 9 has only bad/, is damaged there, discarded and reported failed; 8 fails at
        // bad/ but succeeds at good/, so it is never reported failed.
        val found = fetchNewest(
            bases, listOf(Offer(manifest(9), listOf(0)), Offer(manifest(8), listOf(0, 1))),
            { base, m -> "$base${m.versionCode}" }, { file, _ -> if (file.startsWith("bad/")) "damaged" else null },
            { discarded += it }, { false }, { started += it.versionCode }, { failed += it },
        )
        assertEquals(manifest(8), found.manifest)
        assertEquals("good/8", found.file)
        assertEquals(listOf("bad/9", "bad/8"), discarded)
        assertEquals(listOf(9, 8), started)
        assertEquals(listOf(9), failed)
    }

    @Test
    fun nothingFetchedReportsTheProblemButAHoldReportsNoFailure() {
        val failed = mutableListOf<Int>()
        val offers = listOf(Offer(manifest(9), listOf(0)), Offer(manifest(8), listOf(0)))
        val damaged = fetchNewest(listOf("a/"), offers, { _, _ -> "f" }, { _, _ -> "damaged" }, {}, { false }, {}, { failed += it })
        assertNull(damaged.file)
        assertEquals("damaged", damaged.problem)
        assertEquals(listOf(9, 8), failed)

        failed.clear()
        var held = false
        // The download callback sets the hold and yields no file; the hold check then ends the
        // search with no failure or problem.
        val stopped = fetchNewest(listOf("a/"), offers, { _, _ -> held = true; null }, { _, _ -> null }, {}, { held }, {}, { failed += it })
        assertNull(stopped.file)
        assertNull(stopped.problem)
        assertEquals(emptyList<Int>(), failed)
    }
}
