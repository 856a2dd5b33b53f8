/*
 * Contract for a string key-value store whose put accepts a nullable value and an urgent flag and
 * reports a Boolean.
 */
package com.solvetix.tv.update

interface Notes {
    fun get(key: String): String?
    fun put(key: String, value: String?, urgent: Boolean = false): Boolean
}
