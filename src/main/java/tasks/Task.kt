package tasks

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** A background queue on one daemon thread. */
class Task : Executor by Executors.newSingleThreadExecutor({ Thread(it).apply { isDaemon = true } })
