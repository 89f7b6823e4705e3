package ly.img.android.pesdk.backend.encoder

/**
 * Mixes 16-bit PCM buffers.
 */
object MultiAudio {

    /**
     * Adds [mix] into [buffer], clipped to 16 bits.
     */
    @JvmStatic
    fun mixSample(buffer: ShortArray, mix: ShortArray) = mixSample(buffer, mix, 0f)

    /**
     * Mixes [mix] into [buffer] with [level] as the balance: -1 keeps only buffer's own sound, 0
     * both at full level, 1 only mix.
     */
    @JvmStatic
    fun mixSample(buffer: ShortArray, mix: ShortArray, level: Float) {
        // Example: level 0.5 scales the buffer by 0.5 and keeps mix at full; level -0.25 keeps the
        // buffer at full and scales mix by 0.75.
        val bufferGain = if (level > 0) 1 - level else 1f
        val mixGain = if (level < 0) 1 + level else 1f
        // mix must be at least as long as buffer, or indexing it throws.
        for (i in buffer.indices) {
            val sample = buffer[i] * bufferGain + mix[i] * mixGain
            // Clipped, not wrapped: 30000 + 10000 becomes 32767. The float is truncated toward
            // zero first.
            buffer[i] = sample.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }
}
