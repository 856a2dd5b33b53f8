package com.solvetix.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.solvetix.tv.state.LookStore
import com.solvetix.tv.ui.localAvatars

/** Provides the activity's avatar store as the ambient avatar source around the main content. */
@Composable
internal fun MainContent(activity: MainActivity, lookStore: LookStore) { CompositionLocalProvider(
            localAvatars provides activity.avatarStore,
        ) { MainContentBody(activity, lookStore) } }
