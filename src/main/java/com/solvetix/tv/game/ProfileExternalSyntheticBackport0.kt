/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.solvetix.tv.game

class ProfileExternalSyntheticBackport0
