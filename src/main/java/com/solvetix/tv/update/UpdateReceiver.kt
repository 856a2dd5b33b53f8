package com.solvetix.tv.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Hears the package installer's result for the session [Updater] committed: asks the person when
 * the installer needs them, otherwise ends the pending session and updates the status line.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val ask = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            runCatching { context.startActivity(ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return
        }
        Updater.inFlight.getAndSet(null)?.release()
        val now = Updater.shared.value
        Updater.shared.value = if (status == PackageInstaller.STATUS_SUCCESS) {
            now.copy(text = "", canInstall = false, busy = false)
        } else {
            now.copy(text = "the install didn't go through. try again from the admin menu.", canInstall = true, busy = false)
        }
    }
}
