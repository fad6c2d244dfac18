package app.browser

import java.util.concurrent.atomic.AtomicInteger

/**
 * Tab ids: unique for the life of the process, so a new tab never finds an old tab's saved state.
 */
object IdGenerator {
    private val lastId = AtomicInteger()

    fun next(): Int = lastId.incrementAndGet()
}
