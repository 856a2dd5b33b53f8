/*
 * Holds two process-wide mutable flags, both false until set, under JVM class MainActivityKt.
 */
@file:JvmName("MainActivityKt")

package com.solvetix.tv

internal var crashWatchSet = false

internal var dropGuardSet = false
