/*
 * Pairs a value of any type with a nullable problem message.
 */
package com.solvetix.tv.update

class Fetched<F>(val file: F, val problem: String?)
