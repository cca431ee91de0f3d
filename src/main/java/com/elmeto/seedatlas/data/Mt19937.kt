/*
 * Implements a 32-bit Mersenne Twister. The constructor fills 624 state words from the seed, twist
 * regenerates all of them, and nextInt tempers one word per call.
 */
package com.elmeto.seedatlas.data

internal class Mt19937(seed: Int) {
    private val state = IntArray(624)
    /**
     * Starting at state.size forces a twist before the first output.
     */
    private var index = state.size

    init {
        state[0] = seed
        for (i in 1 until state.size) {
            val previous = state[i - 1]
            // Int multiplication wraps mod 2^32, which matches unsigned 32-bit arithmetic.
            state[i] = (previous xor (previous ushr 30)) * 1_812_433_253 + i
        }
    }

    fun nextInt(): Int {
        if (index >= state.size) twist()
        var y = state[index++]
        y = y xor (y ushr 11)
        y = y xor ((y shl 7) and 0x9d2c5680.toInt())
        y = y xor ((y shl 15) and 0xefc60000.toInt())
        y = y xor (y ushr 18)
        return y
    }

    private fun twist() {
        for (i in state.indices) {
            val y = (state[i] and 0x80000000.toInt()) or (state[(i + 1) % state.size] and 0x7fffffff)
            var value = state[(i + 397) % state.size] xor (y ushr 1)
            if ((y and 1) != 0) value = value xor 0x9908b0df.toInt()
            state[i] = value
        }
        index = 0
    }
}
