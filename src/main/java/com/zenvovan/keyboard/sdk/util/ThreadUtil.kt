/*
 * Runs code on the main thread, either now or after a delay, through one main-looper Handler. Task
 * objects run in the background through AsyncTask on a fixed pool of 10 threads. A task's result
 * reaches onSuccess on the main thread. If call throws, the task is cancelled and onFailure gets
 * the exception instead.
 */
package com.zenvovan.keyboard.sdk.util

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ThreadUtil {

    private val mainHandler: Handler
    private val executor: ExecutorService

    init {
        mainHandler = Handler(Looper.getMainLooper())
        executor = Executors.newFixedThreadPool(10)
    }

    private class BackgroundTask<TResult> internal constructor(private val task: Task<TResult>) : AsyncTask<Void, Void, TResult>() {
        private var error: Exception? = null

        override fun doInBackground(vararg params: Void): TResult? {
            try {
                return task.call()
            } catch (e: Exception) {
                error = e
                cancel(true)
            }

            // This null is discarded after a failure, since the task is already cancelled.
            return null
        }

        override fun onPostExecute(result: TResult) {
            task.onSuccess(result)
        }

        /**
         * Also runs when the task is cancelled from outside through the returned AsyncTask, with
         * error then null.
         */
        override fun onCancelled() {
            task.onFailure(error)
        }
    }

    /**
     * The delay is in milliseconds, and the runnable runs on the main thread.
     */
    fun callDelayed(runnable: () -> Unit, delay: Long) {
        mainHandler.postDelayed({ runnable() }, delay)
    }

    /**
     * A null runnable is ignored.
     */
    fun callInMainThread(runnable: Runnable?) {
        runnable?.let { mainHandler.post(runnable) }
    }

    @JvmStatic
    fun <TResult> callInBackground(task: Task<TResult>): AsyncTask<Void, Void, TResult> {
        // Uses the 10-thread pool instead of AsyncTask's default serial executor, so up to 10
        // tasks run at once.
        return BackgroundTask(task).executeOnExecutor(executor)
    }

    interface Task<TResult> {
        @Throws(GooglePlayServicesNotAvailableException::class, IOException::class, InterruptedException::class, ExecutionException::class)
        fun call(): TResult?

        fun onSuccess(result: TResult?)

        fun onFailure(e: Exception?)
    }
}
