/*
 * Plain holder that pairs an UpdateManifest with a list of integer places, with no logic of its
 * own.
 */
package com.solvetix.tv.update

class Offer(val manifest: UpdateManifest, val places: List<Int>)
