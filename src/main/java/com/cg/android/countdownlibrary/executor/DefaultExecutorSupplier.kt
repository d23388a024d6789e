/*
 * Holds one process-wide fixed thread pool for background work, sized at twice the processor
 * count, and an executor that posts tasks to the main looper.
 */
package com.cg.android.countdownlibrary.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class DefaultExecutorSupplier private constructor() {

    private val lightWeightBackgroundTasks = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2)
    /**
     * Each task is posted through a new Handler on the main looper.
     */
    private val mainThreadTasks = Executor { Handler(Looper.getMainLooper()).post(it) }

    fun forLightWeightBackgroundTasks(): Executor = lightWeightBackgroundTasks

    fun forMainThreadTasks(): Executor = mainThreadTasks

    companion object {
        private val ourInstance = DefaultExecutorSupplier()

        fun getInstance(): DefaultExecutorSupplier = ourInstance
    }
}
