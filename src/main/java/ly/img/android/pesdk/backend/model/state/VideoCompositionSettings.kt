package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.MainThread
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.VideoSource.SOURCE_TYPE.EMPTY
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.weak
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.WeakCallSet
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.floorMod
import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Order management of multiple videos composed of videos to one surface object.
 * You can view a composite video as a simple video with a total duration.
 *
 * In most cases, the composition is only used to influence the order of the videos, or to trim or arrange the videos in a certain way.
 * In a simple case, the composition can be used to combine several videos.
 */
open class VideoCompositionSettings(parcel: Parcel? = null) : ImglySettings(parcel) {
    private val videoState: VideoState by lazy { getStateModel(VideoState::class.java) }
    private val trimSettings: TrimSettings by lazy { getStateModel(TrimSettings::class.java) }
    /**
     * The list is guarded by videoLock through these four callbacks, so the settings framework
     * locks it when it reads, writes or reverts the value.
     */
    private var videosValue: DataSourceArrayList<CompositionPart> by ImglySettings.ValueImp(
        this,
        DataSourceArrayList<CompositionPart>(true),
        DataSourceArrayList::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null,
        ::acquirePartListReadLock,
        ::releasePartListReadLock,
        ::acquirePartListWriteLock,
        ::releasePartListWriteLock)
    /**
     * A fair lock so a waiting writer is not starved by the frequent time lookups that read the
     * list.
     */
    private val videoLock = ReentrantReadWriteLock(true)

    /**
     * Gets a list of [CompositionPart]s currently part of this composition.
     *
     * This returned list is read-only!
     */
    val videos: List<CompositionPart>
        get() = videosValue

    /**
     * Falls back to 1 rather than 0 for an empty composition, so a stop time never equals the
     * start.
     */
    val stopInNano: Long
        get() = videos.lastOrNull()?.globalEndInNano ?: 1

    /**
     * Kept apart from the part list so onSourceInfoAvailable can tell a fresh source from a
     * repeated info event.
     */
    private var sourceChanged = false // Flag set by LoadSettings.SOURCE reset by LoadState.SOURCE_INFO

    /**
     * Total duration of the composition in nanoseconds
     */
    val durationInNano: Long
        get() = (videos.lastOrNull()?.globalEndInNano ?: 0) - (videos.firstOrNull()?.globalStartInNano ?: 0)

    final override fun isAllowedWithLicensed(): Boolean {
        return hasFeature(Feature.COMPOSITION)
    }

    /**
     * Returns [CompositionPart] index who exists at the given [atTimeInNano].
     * @param offset shift and end of [VideoCompositionSettings.videos] by the given offset.
     * @param loop when the loop attribute is specified, the search wraps around to the start.
     *
     * @return the index of the part who exists at the given [atTimeInNano] shifted by the offset, or -1.
     */
    fun getPartIndex(atTimeInNano: Long, offset: Int = 0, loop: Boolean = false): Int =
        videoLock.read { internalGetIndex(atTimeInNano, offset, loop, ignoreTrim = false) }

    /**
     * Returns [CompositionPart] at the given [atTimeInNano].
     * @param offset shift and end of [VideoCompositionSettings.videos] by the given offset.
     * @param loop when the loop attribute is specified, the search wraps around to the start.
     * @param ignoreTrim when true, the trim range of the composition is ignored.
     *
     * @return the part who exists at the given [atTimeInNano] or null.
     */
    fun getPart(atTimeInNano: Long, offset: Int = 0, loop: Boolean = false, ignoreTrim: Boolean = false): CompositionPart? =
        videoLock.read { videos.getOrNull(internalGetIndex(atTimeInNano, offset, loop, ignoreTrim)) }

    private fun internalGetIndex(atTimeInNano: Long, offset: Int, loop: Boolean, ignoreTrim: Boolean): Int =
        videoLock.read {
            // with ignoreTrim or an unset trim end, the whole composition is used
            val startTime = if (ignoreTrim) 0L else trimSettings.startTimeInNanoseconds
            // A negative trim end means no trim is set, so the window runs to the end of the
            // composition.
            val stopTime = if (ignoreTrim || trimSettings.endTimeInNanoseconds < 0) durationInNano else trimSettings.endTimeInNanoseconds

            val time: Long = if (loop) {
                // map time to true value between start and stop
                startTime + (atTimeInNano - startTime) % ((stopTime - startTime).butMin(1))
            } else if (atTimeInNano in startTime..stopTime) atTimeInNano else return@read -1


            var virtualGlobalTime: Long
            var firstPartIndexInWindow = -1
            var partIndex = -1
            var lastPartIndexInWindow = -1
            var currentGlobal = 0L

            // Part start times are summed from trimmed durations here instead of read from
            // globalStartInNano, so this loop does not call the nextItem and prevItem getters,
            // which take the read lock again for every part.
            videos.forEachIndexed { index, part ->
                virtualGlobalTime = currentGlobal
                // The first part whose end reaches the trim start opens the window; the -1 check
                // keeps later parts from moving it.
                if (part.globalEndInNano >= startTime && firstPartIndexInWindow == -1) {
                    firstPartIndexInWindow = index
                }

                if (virtualGlobalTime <= stopTime) {
                    lastPartIndexInWindow = index
                }

                // Parts are in time order, so the last part starting at or before the time is the
                // one holding it; -1 stays only for an empty list.
                if (virtualGlobalTime <= time) {
                    partIndex = index
                }

                currentGlobal += part.trimDurationInNano
            }

            if (partIndex < 0) return@read -1

            // With loop, the offset index wraps within the parts touching the trim window: parts
            // 1..3 as window, index 3 and offset 1 give 1 + (3 floorMod 3) = 1. floorMod keeps
            // negative offsets inside the window too.
            val partIndexWithOffsetAndLoop = if (loop) {
                firstPartIndexInWindow + ((partIndex + offset - firstPartIndexInWindow) floorMod ((lastPartIndexInWindow -
                        firstPartIndexInWindow + 1).butMin(1)))
            } else partIndex + offset

            // Without loop, an offset that leaves the parts touching the trim window returns -1
            // rather than an index outside it.
            partIndexWithOffsetAndLoop.takeIf { it in firstPartIndexInWindow..lastPartIndexInWindow } ?: -1
        }


    override fun onCreate() {
        super.onCreate()
        getStateModel(LoadState::class.java).videoSource?.let {
            // Seeds the list only when it is empty, so a list restored from a parcel is kept and
            // not doubled.
            if (it.sourceType != EMPTY && videosValue.isEmpty()) {
                // Start the composition with the initially loaded video
                videosValue.add(
                    CompositionPartImpl(
                        ly.img.android.pesdk.backend.model.VideoPart(videoSource = it)
                    )
                )
            }
        }
        // Attach this settings instance to every part
        videosValue.forEach { (it as CompositionPartImpl).settings = this }
        // Propagate states
        videoState.durationInNano = videos.lastOrNull()?.globalEndInNano ?: -1
    }

    /**
     * Adds a [CompositionPart], the source of the first added element is stored in [LoadSettings.source] if none is set
     *
     * @param videoPart the video part to add
     */
    fun addCompositionPart(videoPart: ly.img.android.pesdk.backend.model.VideoPart) {
        // The source of the first part becomes the load source only when none is set, so an
        // existing source is never overwritten.
        if (videosValue.isEmpty()) {
            val loadSettings = getStateModel(LoadSettings::class)
            if (loadSettings.source == null) {
                loadSettings.source = videoPart.videoSource.sourceAsUri
            }
        }

        // The load source is set even without the license, so the initial video still loads; only
        // the composition list stays unchanged.
        if (!isAllowedWithLicensed()) {
            return
        }
        videoLock.write {
            videosValue.add(
                CompositionPartImpl(videoPart).also { it.settings = this })
        }
        // Any change to the list resets the trim to the whole composition, since the old trim
        // times no longer fit the new length.
        onUpdateVideoTime()

        dispatchEvent(Event.VIDEO_ADDED)
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }


    /**
     * When the Uri of the Source changes we know that the source info
     * has then need to also changed
     * @see onSourceInfoAvailable
     */
    @OnEvent(LoadSettings.Event.SOURCE)
    protected fun onSourceChanged() {
        sourceChanged = true
    }

    /**
     * When a new source or a new source info is available we should check if we need to build
     * a new currentCompositionGraph or not.
     */
    @OnEvent(LoadState.Event.SOURCE_INFO)
    @MainThread
    protected fun onSourceInfoAvailable() {
        val firstCompositionPart = videoLock.read { videos.firstOrNull() }
        // A repeated info event for the same source keeps the user's edits; only a changed source
        // or an empty list rebuilds it.
        if (!sourceChanged && firstCompositionPart != null) {
            return
        }
        val sourceInfo = getStateModel(LoadState::class.java).videoSource ?: return
        if (sourceInfo.sourceType != EMPTY) {
            // A different source replaces the whole list with a single part of that source.
            if (firstCompositionPart == null || firstCompositionPart.videoSource != sourceInfo) {
                // A new source is set as currentCompositionGraph source
                videoLock.write {
                    videosValue.clear()
                    videosValue.add(
                        CompositionPartImpl(ly.img.android.pesdk.backend.model.VideoPart(videoSource = sourceInfo)).also { it.settings = this }
                    )
                }
                dispatchEvent(Event.VIDEO_LIST_CHANGED)
            } else if (firstCompositionPart.isTrimmed) {
                // The same source is set but is trimmed
                firstCompositionPart.trimStartInNano = 0
                // The trim end goes back to the full source duration.
                firstCompositionPart.trimEndInNano = firstCompositionPart.durationInNano
            }
            onUpdateVideoTime()

        }
        // Cleared last, also when the source is empty, so the next info event without a new source
        // is ignored.
        sourceChanged = false
    }

    /*
     * Move the given [part] to given position of [toPos]
     *
     * @param part
     */
    fun moveCompositionParts(part: CompositionPart, toPos: Int) {
        videoLock.write {
            // Removing first shifts later indices down by one, so toPos counts positions in the
            // list without the part.
            videosValue.remove(part)
            videosValue.add(toPos, part)
        }
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }

    /*
     * Swap the positions of [part] and [with]
     *
     * @param part to swap
     * @param with swap with
     */
    fun swapCompositionParts(part: CompositionPart, with: CompositionPart) {
        videoLock.write {
            val partOneIndex = videos.indexOf(part)
            val partTwoIndex = videos.indexOf(with)

            // Unknown or equal parts leave the list as it is, but the change event is still sent.
            if (partOneIndex >= 0 && partTwoIndex >= 0 && partOneIndex != partTwoIndex) videosValue.swap(partOneIndex, partTwoIndex)
        }
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }

    /*
     * Swap the positions of with in [partOneIndex] and [partTwoIndex]
     *
     * @param partOneIndex index to swap
     * @param partTwoIndex swap with
     */
    fun swapCompositionParts(partOneIndex: Int, partTwoIndex: Int) {
        videoLock.write {
            if (partOneIndex >= 0 && partTwoIndex >= 0 && partOneIndex != partTwoIndex) videosValue.swap(partOneIndex, partTwoIndex)
        }
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
    }

    /**
     * Returns the current list of [CompositionPart] which are setted by [addCompositionPart].
     *
     * This Method returns a not writable view of your (edit) list.
     * To modify VideoParts, please use [addCompositionPart] or [removeCompositionPart]
     */
    inline fun <T> readVideoList(action: (videos: List<CompositionPart>) -> T): T {
        // The lock is held for the whole action, so the list cannot change while it is read; the
        // action must not keep the list after it returns.
        acquirePartListReadLock()
        try {
            return action(videos)
        } finally {
            releasePartListReadLock()
        }
    }

    fun acquirePartListReadLock() {
        videoLock.readLock().lock()
    }

    fun releasePartListReadLock() {
        videoLock.readLock().unlock()
    }

    internal fun acquirePartListWriteLock() {
        videoLock.writeLock().lock()
    }

    internal fun releasePartListWriteLock() {
        videoLock.writeLock().unlock()
    }

    /**
     * Removes a [CompositionPart] from your edit list.
     */
    fun removeCompositionPart(videoPart: CompositionPart?) {
        // A null part is ignored and sends no events.
        if (videoPart == null) return

        videoLock.write {
            videosValue.remove(videoPart)
        }

        dispatchEvent(Event.VIDEO_REMOVED)
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
        onUpdateVideoTime()
    }

    /**
     * Delete all video parts from state
     */
    fun deleteAllVideos() {
        videoLock.write {
            videosValue.clear()
        }

        dispatchEvent(Event.VIDEO_REMOVED)
        dispatchEvent(Event.VIDEO_LIST_CHANGED)
        onUpdateVideoTime()
    }

    private fun onUpdateVideoTime() {
        // The stored duration is the last valid time, one less than the end; an empty list gives
        // 1.
        videoState.durationInNano = videos.lastOrNull()?.globalEndInNano?.minus(1) ?: 1
        trimSettings.startTimeInNanoseconds = 0
        trimSettings.endTimeInNanoseconds = -1
        dispatchEvent(Event.VIDEO_TIME_CHANGED)
    }

    open fun hasNonDefaults(): Boolean {
        val originalInfo = getStateModel(LoadState::class.java).videoSource
        val firstPart = videos.firstOrNull()
        // Any change from the single loaded source counts: more than one part, another source, or
        // a trim.
        if (videos.size > 1 || firstPart != null && (firstPart.videoSource != originalInfo || firstPart.isTrimmed)) {
            return true
        }
        return false
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "VideoCompositionSettings"
        /**
         * Component event when a new video was added to the state
         */
        const val VIDEO_ADDED = "$CLASS.VIDEO_ADDED"

        /**
         * Component event when a video was removed from the state
         */
        const val VIDEO_REMOVED = "$CLASS.VIDEO_REMOVED"

        /**
         * Component event when the composition was updated in a way that is was possible that the
         * relation to the original composition was lost (this events will be dispatched also when only
         * change from one [CompositionPartImpl] to an other must this also called for swap for example)
         */
        const val VIDEO_LIST_CHANGED = "$CLASS.VIDEO_LIST_CHANGED"

        /**
         * Component event when the start state changes.
         * This event includes changes at the trim state
         */
        const val VIDEO_TIME_CHANGED = "$CLASS.VIDEO_START_TIME"

        /**
         * Component event when the state was reverted
         */
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    }

    /**
     * Part of the composition: a [VideoSource] with its trim range and its neighbours in the list.
     */
    private class CompositionPartImpl(videoPart: ly.img.android.pesdk.backend.model.VideoPart, private val uuid: String = UUID.randomUUID().toString()) :
        DataSourceArrayList.ListInfo<CompositionPart>, CompositionPart, Parcelable {
        private val listeners = ListenerSet()
        override val videoSource = videoPart.videoSource
        override val audioSource = AudioSource.create(videoSource)

        /**
         * Each trim change recomputes the whole composition time and resets the trim settings
         * through onUpdateVideoTime.
         */
        override var trimStartInNano: Long = videoPart.trimStartInNanoseconds
            set(value) {
                field = value
                onChanged()
            }
        /**
         * A non-positive trim end is replaced by the full source duration, or 0 if the format is
         * unknown.
         */
        override var trimEndInNano = (if (videoPart.trimEndInNanoseconds > 0) videoPart.trimEndInNanoseconds else videoSource.fetchFormatInfo()?.durationInNano) ?: 0
            set(value) {
                field = value
                onChanged()
            }

        /**
         * Held weakly so a part kept by a listener does not hold the settings alive.
         */
        var settings by weak<VideoCompositionSettings>()

        private var prevItemRef: CompositionPart? = null
        override var prevItem: CompositionPart?
            get() = settings?.videoLock?.read { prevItemRef }
            set(value) {
                prevItemRef = value
            }

        private var nextItemRef: CompositionPart? = null
        override var nextItem: CompositionPart?
            get() = settings?.videoLock?.read { nextItemRef }
            set(value) {
                nextItemRef = value
            }

        /**
         * Start times are chained through the previous parts, so reading one walks the list back
         * to the first part.
         */
        override val globalStartInNano: Long
            get() = prevItem?.globalEndInNano ?: 0

        constructor(parcel: Parcel) : this(
            videoPart = parcel.readParcelable<ly.img.android.pesdk.backend.model.VideoPart>(ly.img.android.pesdk.backend.model.VideoPart::class.java.classLoader)!!,
            uuid = parcel.readString()!!)

        override val isLast: Boolean
            get() = nextItem == null

        /**
         * Compared with the source duration, so a trim end set to that full duration is not
         * counted as trimmed.
         */
        override val isTrimmed: Boolean
            get() = trimStartInNano != 0L || trimEndInNano != (videoSource.fetchFormatInfo()?.durationInNano ?: 0L)

        override val globalEndInNano: Long
            get() = globalStartInNano + trimDurationInNano

        override val trimDurationInNano: Long
            get() =
                // A trim end of 0 or less means the part is untrimmed at its end
                if (trimEndInNano > 0) trimEndInNano - trimStartInNano else durationInNano

        override val durationInNano: Long
            get() = videoSource.fetchFormatInfo()?.durationInNano ?: 0

        private fun onChanged() {
            settings?.onUpdateVideoTime()
            listeners.onCompositionPartTrimUpdated(this)
        }

        fun addListener(listener: CompositionPartUpdateListener) {
            listeners.add(listener)
        }

        fun removeListener(listener: CompositionPartUpdateListener) {
            listeners.remove(listener)
        }

        /**
         * Use this to convert between internal part time (time starts between 0 and videoSource time - 1)
         * to gloable time wheres the start and trim was recalculated.
         * @see getGlobalPresentationTimeInNano for reverse action
         */
        override fun getInternalPresentationTimeInNano(globalPresentationTimeInNano: Long, clamp: Boolean): Long {
            // Global time 12s in a part starting at global 10s with trim start 3s maps to source
            // time 5s; clamp keeps it inside the trim range.
            return (globalPresentationTimeInNano - globalStartInNano + trimStartInNano).clamp(
                if (clamp) trimStartInNano else Long.MIN_VALUE,
                if (clamp) trimEndInNano else Long.MAX_VALUE
            )
        }

        /**
         * Use this to convert between gloable time (time starts behind the start of the previous part item)
         * and internal part time where the trim time range is subtracted.
         *
         * @see getInternalPresentationTimeInNano for reverse action
         */
        fun getGlobalPresentationTimeInNano(internalPresentationTimeInNano: Long): Long {
            // The reverse of the mapping above: source time 5s with trim start 3s and global start
            // 10s gives 12s.
            return internalPresentationTimeInNano + globalStartInNano - trimStartInNano
        }

        /**
         * Write to parcel
         *
         * @param dest parcel to write to
         * @param flags flags
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The trim is written back through a VideoPart, so a restored part rebuilds its trim
            // end the same way as a new one.
            dest.writeParcelable(ly.img.android.pesdk.backend.model.VideoPart(videoSource, trimStartInNano, trimEndInNano), flags)
            dest.writeString(this.uuid)
        }

        override fun describeContents() = 0

        /**
         * Identity is the uuid, so two parts of the same source and trim stay distinct in the
         * list, and a parceled part equals its original.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return uuid == (other as? CompositionPartImpl)?.uuid
        }

        override fun hashCode(): Int {
            return uuid.hashCode()
        }

        private class ListenerSet : WeakCallSet<CompositionPartUpdateListener>(), CompositionPartUpdateListener {
            override fun onCompositionPartTrimUpdated(part: CompositionPart) {
                for (listener in this) {
                    listener.onCompositionPartTrimUpdated(part)
                }
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<CompositionPartImpl> {
                override fun createFromParcel(parcel: Parcel): CompositionPartImpl = CompositionPartImpl(parcel)

                override fun newArray(size: Int): Array<CompositionPartImpl?> {
                    return arrayOfNulls(size)
                }
            }
        }

    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoCompositionSettings> {
            override fun createFromParcel(parcel: Parcel): VideoCompositionSettings = VideoCompositionSettings(parcel)

            override fun newArray(size: Int): Array<VideoCompositionSettings?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Suppress("unused")
    @Deprecated(message = "Class Moved to ly.img.android.pesdk.backend.model.VideoPart", replaceWith = ReplaceWith("ly.img.android.pesdk.backend.model.VideoPart"))
    class VideoPart : ly.img.android.pesdk.backend.model.VideoPart {
        constructor(videoSource: VideoSource,
                    trimStartInNanoseconds: Long = 0,
                    trimEndInNanoseconds: Long = -1
        ) : super(
            videoSource,
            trimStartInNanoseconds,
            trimEndInNanoseconds
        )

        constructor(uri: Uri,
                    trimStartInNanoseconds: Long = 0,
                    trimEndInNanoseconds: Long = -1
        ) : this(
            VideoSource.create(uri),
            trimStartInNanoseconds,
            trimEndInNanoseconds)
    }
}
