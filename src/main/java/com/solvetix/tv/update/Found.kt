/*
 * Like Fetched, but also carries a nullable UpdateManifest alongside the file and the problem
 * message.
 */
package com.solvetix.tv.update

class Found<F>(val manifest: UpdateManifest?, val file: F, val problem: String?)
