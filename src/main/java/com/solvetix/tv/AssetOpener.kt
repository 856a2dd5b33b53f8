package com.solvetix.tv

import android.content.res.AssetManager
import java.io.InputStream

/** [AssetManager.open] as a function from asset path to stream. */
internal class AssetOpener(private val assets: AssetManager) : Function1<String, InputStream> { override operator fun invoke(path: String): InputStream = assets.open(path) }
