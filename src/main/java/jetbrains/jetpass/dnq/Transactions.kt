package jetbrains.jetpass.dnq

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

private val lock = ReentrantLock()

/**
 * Runs the block under the one global lock of the in-memory store and returns its value.
 */
fun <T> legacyTransactional(block: () -> T): T = lock.withLock(block)
