package com.solvetix.tv.update

/** A Java system property naming one update base (ending in `/`) to use instead of the maker's, e.g. a stand-in on this machine. */
internal const val UPDATE_BASE_PROPERTY = "solvetix.updateBase"

/**
 * The update mirrors, as base URLs ending in `/`; [Offer.places] holds indices into this list.
 * Read on every use, so [UPDATE_BASE_PROPERTY] counts from the next check.
 */
internal val UPDATE_BASE_URLS: List<String>
    get() = listOf(System.getProperty(UPDATE_BASE_PROPERTY) ?: "https://updates.example/")

/** How long background checks leave a version alone after its download failed. */
private const val FAILED_REST_MS = 6 * 60 * 60_000L

/** The manifest in [text], or null when it isn't one. */
internal fun parseManifest(text: String): UpdateManifest? =
    runCatching { helloJson.decodeFromString(UpdateManifest.serializer(), text) }.getOrNull()

/** Fetches every base; the bases that serve the same manifest make one [Offer]. A base that fails is left out. */
internal fun offers(bases: List<String>, fetch: (String) -> UpdateManifest?): List<Offer> {
    val places = LinkedHashMap<UpdateManifest, MutableList<Int>>()
    bases.forEachIndexed { i, base ->
        val manifest = runCatching { fetch(base) }.getOrNull() ?: return@forEachIndexed
        places.getOrPut(manifest) { mutableListOf() } += i
    }
    return places.map { (manifest, at) -> Offer(manifest, at) }
}

internal fun isNewer(manifest: UpdateManifest, installedCode: Long): Boolean = manifest.versionCode > installedCode

/** The offers worth fetching, newest first: above the version already waiting ([readyCode]) and passing [ok]. */
internal fun wanted(newer: List<Offer>, readyCode: Int?, ok: (versionCode: Int) -> Boolean): List<Offer> =
    newer.filter { readyCode == null || it.manifest.versionCode > readyCode }
        .filter { ok(it.manifest.versionCode) }
        .sortedByDescending { it.manifest.versionCode }

/** Whether a version whose download failed at [failedAt] (0 = never) may be tried again at [now]. */
internal fun placeRested(failedAt: Long, now: Long): Boolean =
    failedAt == 0L || now - failedAt !in 0 until FAILED_REST_MS

/**
 * Downloads the first of [offers] (newest first) that arrives from one of its places and has no
 * [problemWith]. A file with a problem is [discard]ed and the offer's next place tried; a version no
 * place delivers goes to [onFailed] and the next offer is tried. Stops with nothing once [held].
 */
internal fun <F : Any> fetchNewest(
    bases: List<String>,
    offers: List<Offer>,
    download: (String, UpdateManifest) -> F?,
    problemWith: (F, UpdateManifest) -> String?,
    discard: (F) -> Unit,
    held: () -> Boolean,
    onStart: (UpdateManifest) -> Unit,
    onFailed: (versionCode: Int) -> Unit,
): Found<F?> {
    var problem: String? = null
    for (offer in offers) {
        if (held()) return Found(null, null, null)
        onStart(offer.manifest)
        val got = fetchOffer(bases, offer, download, problemWith, discard, held)
        if (got.file != null) return Found(offer.manifest, got.file, null)
        if (held()) return Found(null, null, null)
        problem = got.problem ?: problem
        onFailed(offer.manifest.versionCode)
    }
    return Found(null, null, problem)
}

/** One offer, tried at each of its places in turn: the file that passed, or the last problem. */
private fun <F : Any> fetchOffer(
    bases: List<String>,
    offer: Offer,
    download: (String, UpdateManifest) -> F?,
    problemWith: (F, UpdateManifest) -> String?,
    discard: (F) -> Unit,
    held: () -> Boolean,
): Fetched<F?> {
    var problem: String? = null
    for (place in offer.places) {
        if (held()) break
        val base = bases.getOrNull(place) ?: continue
        val file = runCatching { download(base, offer.manifest) }.getOrNull() ?: continue
        problem = problemWith(file, offer.manifest) ?: return Fetched(file, null)
        discard(file)
    }
    return Fetched(null, problem)
}
