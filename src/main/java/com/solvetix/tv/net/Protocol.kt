/*
 * Holds PHONE_PAGE, which LobbyServer sends in every Welcome.
 */
package com.solvetix.tv.net

const val PHONE_PAGE = 2
