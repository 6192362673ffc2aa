package app.shelf.files

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

// Живёт, пока выполняется хоть одна задача — держит процесс (и очередь) на фоне
// и показывает состояние в шторке. Текст берёт из [Engine].
// Не работает — служба сама останавливается.
class WorkService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs on every start request from sync: it always posts the notification via startForeground
     * first, then stops itself if the engine has no work.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val engine = Engine.of(this)
        channel(this)
        runCatching {
            val note = notification(this, engine)
            // From API 29 the foreground start also declares the data-sync service type.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(1, note)
            }
        }
        // The foreground call above comes first because a service launched with
        // startForegroundService must call startForeground even when it is about to stop.
        if (!engine.busy) {
            running = false
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // After the process is killed, the system will not restart the service, so only a later
        // sync call starts it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        /**
         * Process-wide flag shared by sync and the service instance; it is cleared on self-stop
         * and in onDestroy.
         */
        private var running = false

        private fun channel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // Creating a channel that already exists does nothing, so this is called before every
            // post.
            nm.createNotificationChannel(NotificationChannel("work", "Передача и копирование", NotificationManager.IMPORTANCE_LOW))
        }

        private fun notification(ctx: Context, engine: Engine): Notification =
            Notification.Builder(ctx, "work")
                .setSmallIcon(R.drawable.ic_stat)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(
                    PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
                        PendingIntent.FLAG_IMMUTABLE)
                )
                .setContentTitle("Shelf работает")
                .setContentText(engine.headline() ?: "")
                .build()

        /** Поднимает или убирает службу по тому, есть ли ещё работа. */
        fun sync(ctx: Context, engine: Engine) {
            val intent = Intent(ctx, WorkService::class.java)
            if (engine.busy && !running) {
                // The flag is set only if the start call succeeded, so a failed start is retried
                // on the next sync.
                running = runCatching { ctx.startForegroundService(intent) }.isSuccess
            } else if (!engine.busy && running) {
                // The delivered onStartCommand finds the engine idle and stops the service.
                runCatching { ctx.startService(intent) }  // сам себя снимет
            } else if (engine.busy) {
                // Re-posting id 1 replaces the shown text in place, and setOnlyAlertOnce keeps
                // updates silent.
                runCatching {
                    // уже показана — обновляем текст, не трогая foreground
                    channel(ctx)
                    ctx.getSystemService(NotificationManager::class.java)
                        .notify(1, notification(ctx, engine))
                }
            }
        }
    }
}
