/*
 * Runs one backup job by its id on a worker thread and reports its end to the scheduler. On a stop
 * it sets a shared flag and asks the engine to stop the same job.
 */
package app.shelf.files

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

/** Android-планировщик автоматического бэкапа: задание выполняется в отдельном потоке. */
class BackupJobService : JobService() {

    /**
     * Volatile because onStopJob writes it on the main thread while the worker thread reads it.
     */
    @Volatile private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        val id = params.extras.getString("id") ?: return false
        val engine = Engine.of(this)
        stopped = false
        thread {
            val unfinished = !engine.runJob(id)
            // Задание остановлено системой и не доведено до конца — просим перепоставить.
            jobFinished(params, unfinished && stopped)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        params.extras.getString("id")?.let { Engine.of(this).stopJob(it) }
        return true   // система перепоставит задание
    }
}
