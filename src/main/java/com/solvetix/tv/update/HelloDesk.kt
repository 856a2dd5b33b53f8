package com.solvetix.tv.update

/** Base URL of the hello service. */
internal const val HELLO_BASE_URL = "https://updates.example/"
