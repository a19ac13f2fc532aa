package com.dalnotia.phonebackup.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dalnotia.phonebackup.model.BackupProgress

/** The ongoing notification that shows a backup run's progress. */
object BackupNotifications {
    const val CHANNEL_ID = "backup_progress"

    fun ensureChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Backup progress", NotificationManager.IMPORTANCE_LOW),
        )
    }

    fun build(context: Context, progress: BackupProgress): Notification =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Phone Backup")
            .setContentText(progress.message ?: "Backing up")
            .setProgress(progress.totalItems, progress.completedItems, progress.totalItems == 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
}
