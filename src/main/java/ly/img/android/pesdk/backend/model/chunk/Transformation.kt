/*
 * Reuses Matrix objects through one shared pool of at most ten. The private constructor leaves
 * obtain as the only way to get one, and obtain resets any reused matrix before handing it out.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

/**
 * A [Matrix] taken from a small pool with [obtain] and given back with [recycle].
 */
class Transformation private constructor() : Matrix() {

    fun recycle() {
        // When the pool is full, the instance is simply dropped.
        if (pool.size < POOL_SIZE) pool.add(this)
    }

    companion object {
        private const val POOL_SIZE = 10
        private val pool = ArrayList<Transformation>(POOL_SIZE)

        /**
         * A reset transformation from the pool, or a new one when the pool is empty.
         */
        fun obtain(): Transformation = pool.removeLastOrNull()?.apply { reset() } ?: Transformation()
    }
}
