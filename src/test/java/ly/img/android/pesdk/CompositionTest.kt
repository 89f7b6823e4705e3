/*
 * Tests how VideoCompositionSettings turns the loaded source into video parts and keeps them.
 * load() registers a video with TestMedia, sets it as the LoadSettings source, creates the
 * composition and settles the list. The tests then check durations, trim windows, part lookup,
 * listeners, events, removal and parcelling. One test checks that DataSourceArrayList keeps each
 * item's prevItem and nextItem in step with its position. Durations are given to TestMedia in
 * microseconds and read back in nanoseconds, so 3_000_000 becomes 3 * second.
 */
package ly.img.android.pesdk

import android.net.Uri
import android.os.Parcel
import ly.img.android.pesdk.TestMedia.settle
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.VideoPart
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.utils.DataSourceArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompositionTest {
    /**
     * One second in nanoseconds, the unit of every composition time below.
     */
    private val second = 1_000_000_000L
    private val settingsList = VideoEditorSettingsList(false)
    /**
     * Lazy, so the first access creates the composition model in the settings list; load() touches
     * it before settle().
     */
    private val composition by lazy { settingsList.getStateModel(VideoCompositionSettings::class.java) }

    /**
     * durationUs is in microseconds, so the default 3_000_000 is three seconds. The returned
     * VideoSource is built from the same uri, to compare with what the editor holds.
     */
    private fun load(path: String, durationUs: Long = 3_000_000): VideoSource {
        val uri = TestMedia.addVideo(path, durationUs)
        settingsList.configure<LoadSettings> { source = uri }
        composition
        settingsList.settle()
        return VideoSource.create(uri)
    }

    @Test
    fun aLoadedSourceBecomesTheFirstPart() {
        val source = load("/media/a.mp4")

        val loadState = settingsList.getStateModel(LoadState::class.java)
        assertEquals(source, loadState.videoSource)
        assertEquals(320, loadState.sourceSize.width)
        assertEquals(1, composition.videos.size)
        // 3_000_000 µs reads back as 3 * second, and with nothing trimmed the composition reports
        // no non-defaults.
        assertEquals(3 * second, composition.durationInNano)
        assertFalse(composition.hasNonDefaults())
        // A uri with no registered media gives no format info, and Uri.EMPTY makes a source of
        // type EMPTY.
        assertNull(VideoSource.create(TestMedia.uri("/media/missing.mp4")).fetchFormatInfo())
        assertEquals(VideoSource.SOURCE_TYPE.EMPTY, VideoSource.create(Uri.EMPTY).sourceType)
    }

    /**
     * Minimal list item whose links string reads prev<name>next, with null where no neighbour is
     * set.
     */
    private class Item(val name: String) : DataSourceArrayList.ListInfo<Item> {
        override var prevItem: Item? = null
        override var nextItem: Item? = null
        val links get() = "${prevItem?.name}<$name>${nextItem?.name}"
    }

    @Test
    fun thePartListKeepsEachItemsNeighbours() {
        val (a, b, c) = listOf(Item("a"), Item("b"), Item("c"))
        // Inserting b at index 1, between a and c, must relink both neighbours, not just append.
        val list = DataSourceArrayList<Item>(true).apply { add(a); add(c); add(1, b) }
        assertEquals(listOf("null<a>b", "a<b>c", "b<c>null"), list.map { it.links })
        // swap moves the items and rewrites every link, so a, b, c becomes c, b, a.
        list.swap(0, 2)
        assertEquals(listOf("null<c>b", "c<b>a", "b<a>null"), list.map { it.links })
        // A removed item loses both its links, and its former neighbours are joined.
        list.remove(b)
        assertEquals(listOf("null<c>a", "c<a>null", "null<b>null"), listOf(c, a, b).map { it.links })
        // clear unlinks every item, including the first.
        list.clear()
        assertEquals("null<a>null", a.links)
    }

    @Test
    fun aNewSourceAfterRegistrationReplacesThePart() {
        load("/media/a.mp4")
        // A second load after the first was registered replaces the part instead of adding one,
        // leaving a single part that lasts 5 s.
        val other = load("/media/b.mp4", 5_000_000)

        assertEquals(other, composition.videos.single().videoSource)
        assertEquals(5 * second, composition.durationInNano)
    }

    @Test
    fun partsAreFoundInsideTheTrimWindowWithLoopAndOffset() {
        load("/media/a.mp4")
        val part = composition.videos.single()
        // Trim window from 1 s to 2 s on the single 3 s part.
        settingsList.getStateModel(TrimSettings::class.java).apply {
            startTimeInNanoseconds = second
            endTimeInNanoseconds = 2 * second
        }

        // Times inside the window find the part at index 0. 0.5 s is before the window and 2.5 s
        // is past it, so neither finds it.
        assertSame(part, composition.getPart(second + 1))
        assertEquals(0, composition.getPartIndex(second + 1))
        assertNull(composition.getPart(second / 2))
        assertEquals(-1, composition.getPartIndex(5 * second / 2))
        // With loop, 2.5 s wraps back into the window; with ignoreTrim, 0.5 s falls inside the
        // untrimmed part.
        assertSame(part, composition.getPart(5 * second / 2, loop = true))
        assertSame(part, composition.getPart(second / 2, ignoreTrim = true))
        // offset = 1 asks for the next part. With one part, loop wraps round to the same part, and
        // without loop there is none.
        assertSame(part, composition.getPart(second + 1, offset = 1, loop = true))
        assertNull(composition.getPart(second + 1, offset = 1))
        // 4 s maps to 3 s by default, and stays 4 s when the second argument is false.
        assertEquals(3 * second, part.getInternalPresentationTimeInNano(4 * second))
        assertEquals(4 * second, part.getInternalPresentationTimeInNano(4 * second, false))
    }

    @Test
    fun trimmingAPartUpdatesTheTimeAndTellsItsListeners() {
        load("/media/a.mp4")
        val part = composition.videos.single()
        val trim = settingsList.getStateModel(TrimSettings::class.java).apply { endTimeInNanoseconds = 2 * second }
        val updated = ArrayList<CompositionPart>()
        val listener = object : CompositionPartUpdateListener {
            override fun onCompositionPartTrimUpdated(part: CompositionPart) {
                updated.add(part)
            }
        }
        // addListener is reached by reflection through getMethod.
        part.javaClass.getMethod("addListener", CompositionPartUpdateListener::class.java)
            .apply { isAccessible = true }.invoke(part, listener)

        // Setting the part's trim start fires the listener once, with that part.
        part.trimStartInNano = second

        assertEquals(listOf(part), updated)
        // The part now runs from 1 s to its 3 s end, so the composition lasts 2 s and the video
        // state one nanosecond less. The TrimSettings end is reset to -1.
        assertEquals(2 * second, composition.durationInNano)
        assertEquals(2 * second - 1, settingsList.getStateModel(VideoState::class.java).durationInNano)
        assertEquals(-1L, trim.endTimeInNanoseconds)
        assertTrue(part.isTrimmed)
        assertTrue(composition.hasNonDefaults())
    }

    @Test
    fun removingPartsSendsTheirEvents() {
        load("/media/a.mp4")
        composition.removeCompositionPart(composition.videos.single())

        // Removal records both events on the settings list, and with no parts the video state
        // duration is 1 ns.
        assertTrue(settingsList.hasInitCall(VideoCompositionSettings.Event.VIDEO_REMOVED))
        assertTrue(settingsList.hasInitCall(VideoCompositionSettings.Event.VIDEO_LIST_CHANGED))
        assertTrue(composition.videos.isEmpty())
        assertEquals(1L, settingsList.getStateModel(VideoState::class.java).durationInNano)

        load("/media/b.mp4")
        // deleteAllVideos empties the list as read under readVideoList.
        composition.deleteAllVideos()
        assertEquals(0, composition.readVideoList { it.size })
    }

    @Test
    fun addingAPartWithoutTheLicenceOnlySetsTheSource() {
        val uri = TestMedia.addVideo("/media/c.mp4", 1_000_000)
        // On this list, built with false, adding a part only sets the LoadSettings source, creates
        // no part and sends no VIDEO_ADDED event.
        composition.addCompositionPart(VideoPart(uri))

        assertEquals(uri, settingsList.getStateModel(LoadSettings::class.java).source)
        assertTrue(composition.videos.isEmpty())
        assertFalse(settingsList.hasInitCall(VideoCompositionSettings.Event.VIDEO_ADDED))
    }

    @Test
    fun compositionAndPartsSurviveAParcel() {
        load("/media/a.mp4")
        composition.videos.single().trimEndInNano = 2 * second
        // The composition and then a loose part are written to one parcel and read back in the
        // same order, so each CREATOR starts where the previous one stopped.
        val parcel = Parcel.obtain()
        composition.writeToParcel(parcel, 0)
        // The last two arguments are the part's trim start and end; the 7 reads back as
        // trimEndInNanoseconds.
        VideoCompositionSettings.VideoPart(VideoSource.create(TestMedia.uri("/media/d.mp4")), 5, 7).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)

        val restored = VideoCompositionSettings.CREATOR.createFromParcel(parcel)
        val restoredPart = restored.videos.single()
        assertEquals(composition.videos.single(), restoredPart)
        // A 2 s trim end with no trim start gives a 2 s trim duration after the round trip.
        assertEquals(2 * second, restoredPart.trimDurationInNano)
        val videoPart = VideoPart.CREATOR.createFromParcel(parcel)
        assertEquals(TestMedia.uri("/media/d.mp4"), videoPart.videoSource.sourceAsUri)
        assertEquals(7L, videoPart.trimEndInNanoseconds)
    }
}
