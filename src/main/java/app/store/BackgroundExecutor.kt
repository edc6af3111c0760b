package app.store

import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs tasks one after another on a single background thread.
 */
object BackgroundExecutor {
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "background").apply { isDaemon = true }
    }

    fun submit(task: () -> Unit): Future<*> = executor.submit(task)
}
