package com.solvetix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.solvetix.tv.state.LookStore
import com.solvetix.tv.ui.LocalAvatars

/** Provides the activity's avatar store as the ambient avatar source around the main content. */
@Composable
internal fun MainContent(activity: MainActivity, lookStore: LookStore) { CompositionLocalProvider(
            LocalAvatars provides activity.avatarStore,
        ) { activity.LobbyContent(lookStore) } }
