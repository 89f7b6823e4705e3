package ly.img.android.pesdk.utils

/**
 * Audio as 16-bit PCM frames, read at any sample rate and channel count.
 */
interface IPCMAudioData {
    /**
     * Fills [buffer] with the frames from [startIndex] on.
     *
     * @return the index of the frame after the last one read.
     */
    fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long

    /**
     * After this, PCMAudioData reads only zeros.
     */
    fun release()
}
