/*
 * Renders the current frame of a multi-part video composition into a frame buffer texture, both
 * for live preview and for frame-by-frame export. doOperation picks the composition part for the
 * current presentation time and loads it into one of two alternating video textures, so the
 * following part can be decoded ahead. It then copies the requested region into resultTexture,
 * scaled to the source size. Event handlers keep the shared timing state in step: export start
 * resets the frame counter, each REQUEST_NEXT_FRAME moves the export time forward by one frame,
 * and play, seek and export events drive an audio player that is only created for interactive
 * preview.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Color
import android.graphics.Matrix
import android.opengl.GLES20

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource.Companion.durationInNanoToFrame
import ly.img.android.pesdk.backend.decoder.VideoSource.Companion.durationSnapToFrame
import ly.img.android.pesdk.backend.decoder.VideoSource.Companion.framesDurationInNano
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.roundToNextStep

open class RoxVideoCompositionOperation : RoxGlOperation() {
  private val loadState: LoadState by lazy { stateHandlerResolve() }
  private val videoState by lazy { stateHandlerResolve<VideoState>() }
  private val trimSettings by lazy { stateHandlerResolve<TrimSettings>() }
  private val editorShowState by lazy { stateHandlerResolve<EditorShowState>() }
  private val editorSaveState by lazy { stateHandlerResolve<EditorSaveState>() }
  private val videoComposition by lazy { stateHandlerResolve<VideoCompositionSettings>() }
  private val editorSaveSettings by lazy { stateHandlerResolve<SaveSettings>() }
  /**
   * The player is built on create() and released through forceDestroy, which runs onDispose and so
   * calls release on it.
   */
  private val audioSourcePlayer: SingletonReference<AudioSourcePlayer> = SingletonReference(
      onDispose = { it.release() },
      factory = {
        AudioSourcePlayer(stateHandler,
            AudioCompositionPCMData(stateHandler),
            true,
            true)
      })

  private val resultTexture: GlFrameBufferTexture by SetupInit { GlFrameBufferTexture() }

  override val estimatedMemoryConsumptionFactor = 1f

  private val videos get() = videoComposition.videos
  private val isInExportMode get() = editorSaveState.isInExportMode
  /**
   * With a part selected in preview, time counts from 0; otherwise it counts from the trim start,
   * so result times become relative to the trimmed beginning.
   */
  private val minStartTimeInNano
    get() = if (videoState.selectedPart != null) 0L else trimSettings.startTimeInNanoseconds


  /**
   * Two slots let the upcoming part preload while the current one plays; setActiveTexture swaps
   * their roles by index instead of reloading a decoder.
   */
  private val videoTextureBuffer: Array<VideoPartTexture> by SetupInit {
    Array(2) { VideoPartTexture() }
  }

  private var currentTextureIndex = 0

  private var currentTexture: VideoPartTexture
    get() = videoTextureBuffer[currentTextureIndex]
    set(value) {
      videoTextureBuffer[currentTextureIndex] = value
    }
  /**
   * (currentTextureIndex + 1) and 1 gives the other slot, so index 0 maps to slot 1 and index 1
   * maps to slot 0.
   */
  private var nextTexture: VideoPartTexture
    get() = videoTextureBuffer[(currentTextureIndex + 1) and 1]
    set(value) {
      videoTextureBuffer[(currentTextureIndex + 1) and 1] = value
    }

  private fun setCurrentTextureIndex(i: Int) {
    // Masking with 1 wraps any counter into slot 0 or 1, so passing currentTextureIndex + 1
    // toggles between the slots.
    currentTextureIndex = if (videos.isEmpty()) -1 else i and 1
  }


  private var currentVideo: CompositionPart? = null
  private var nextVideo: CompositionPart? = null
  private var oldPresentationTimeInNano: Long = 0
  private var nextExportPresentationTimeInNanoseconds: Long = 0

  private val internalPresentationTimeInNano: Long
    get() {
      // Export time counts frames from zero, so the trim start is added to reach composition time;
      // preview uses the player time directly.
      return if (isInExportMode)
        nextExportPresentationTimeInNanoseconds + trimSettings.startTimeInNanoseconds
      else
        videoState.previewPlayTimeInNano
    }

  private var compositionLoaded = false

  private var exportedFrames: Int = 0
  private val exportFrameRate: Double
    get() {
      val saveSettings = editorSaveSettings
      // An export rate of -1 means the source frame rate is used, with 60 as the fallback when it
      // is unknown; non-video save settings yield 1.0.
      return when {
        saveSettings is VideoEditorSaveSettings -> saveSettings.exportFrameRate
            .let { if (it != -1) it.toDouble() else loadState.videoSource?.fetchFormatInfo()?.frameRate }
            ?: 60.0
        else -> 1.0
      }
    }
  var exportNeedSourceReload = true

  override fun glSetup(): Boolean {
    val superGlSetup = super.glSetup()

    // Export counters resume from the current frame time rather than from zero, and hasNextFrame
    // is reset so rendering can continue.
    nextExportPresentationTimeInNanoseconds = videoState.framePresentationTimeInNano
    exportedFrames = durationInNanoToFrame(nextExportPresentationTimeInNanoseconds, exportFrameRate)
    videoState.hasNextFrame = true
    updateAudioState(true)

    return superGlSetup
  }

  @Suppress("unused")
  fun onOperatorReleased() {
    if (needSetup) return
    audioSourcePlayer.forceDestroy()
    currentTexture.decoderRelease()
    nextTexture.decoderRelease()
  }

  override fun onRelease() {
    super.onRelease()
    audioSourcePlayer.forceDestroy()
    currentTexture.releaseGlContext()
    nextTexture.releaseGlContext()
    exportNeedSourceReload = true
  }

  private fun setActiveTexture(videoSource: CompositionPart) {
    // If the next slot already holds this part (it was preloaded), the index flips so that decoded
    // texture becomes current; a source is only assigned when neither slot has it.
    if (currentTexture.source != videoSource && nextTexture.source == videoSource)
      setCurrentTextureIndex(currentTextureIndex + 1)

    if (currentTexture.source != videoSource) {
      currentTexture.source = videoSource
    }
  }

  private var firstVideoFrameIsAvailable = false
  @OnEvent("LoadSettings.SOURCE")
  @AnyThread
  fun sourceChanged() {
    // Cleared so that the first loaded frame of the new source triggers the ready notifications
    // again.
    firstVideoFrameIsAvailable = false
  }

  override fun doOperation(requested: Requested): GlTexture? {
    if (videos.isEmpty()) {
      compositionLoaded = false
      return null
    }

    // These notifications fire only once per source, on the first pass in which a frame is loaded.
    if (!firstVideoFrameIsAvailable && currentTexture.videoIsLoaded) {
      firstVideoFrameIsAvailable = true
      videoState.notifyVideoIsReadyToPlay()
      loadState.notifySourcePreloaded()
    }

    if (requested.isPreviewMode) {
      compositionLoaded = true
      val selectedVideo = videoState.selectedPart
      // Rounds the time to a 1000 ns step before it is used for the part lookup and for all later
      // time math in this pass.
      val internalPresentationTimeInNano = roundToNextStep(this.internalPresentationTimeInNano,
          1_000L)
      // Use the selected part, or search the part at the current time if none is selected.
      val currentVideo = selectedVideo
          ?: videoComposition.getPart(
              internalPresentationTimeInNano,
              loop = true,
              ignoreTrim = videoState.inSeekMode) ?: return null

      // An offset of 1 asks for the part after the current one; when there is none, the fallback
      // to currentVideo turns off preloading below.
      val nextVideo = selectedVideo
          ?: videoComposition.getPart(
              internalPresentationTimeInNano,
              1, loop = true,
              ignoreTrim = videoState.inSeekMode)
          ?: currentVideo

      oldPresentationTimeInNano = internalPresentationTimeInNano

      if (currentVideo != this.currentVideo) {
        setActiveTexture(currentVideo)
        this.currentVideo = currentVideo
      }


      // Preload only when the upcoming part differs from the current one and was not already
      // requested, decoding from its trim start or later.
      if (currentVideo != nextVideo && nextVideo != this.nextVideo) {
        if (nextTexture.source != nextVideo)
          nextTexture.source = nextVideo
        nextTexture.requestNextFrame(butMin(nextVideo.trimStartInNano,
            nextVideo.getInternalPresentationTimeInNano(minStartTimeInNano)), force = false)
        this.nextVideo = nextVideo
      }

      val videoPresentationTimeInNanoseconds: Long = currentVideo.getInternalPresentationTimeInNano(
          internalPresentationTimeInNano)

      // For example, with a trim start of 2 s and a playback time of 5 s, this reports 3 s,
      // snapped to the export frame grid.
      videoState.resultFramePresentationTimeInNano = (internalPresentationTimeInNano
          - minStartTimeInNano).durationSnapToFrame(exportFrameRate)

      currentTexture.requestNextFrame(videoPresentationTimeInNanoseconds, force = false)
    } else {
      val currentVideo = videoComposition.getPart(
          internalPresentationTimeInNano,
          loop = false)

      if (currentVideo != null) {
        compositionLoaded = true

        // Export looks parts up without looping, so running past the end yields null and ends the
        // export. The reload flag forces the source to be set again after an export start or a
        // release.
        if (currentVideo != this.currentVideo || exportNeedSourceReload) {
          exportNeedSourceReload = false
          currentTexture.source = currentVideo
          this.currentVideo = currentVideo
        }

        val videoPresentationTimeInNanoseconds: Long = currentVideo.getInternalPresentationTimeInNano(
            internalPresentationTimeInNano)

        // Waits for the frame just before the target time, hence the -1 ns. Frames remain while
        // this part still decodes or a later part follows.
        videoState.hasNextFrame = currentTexture.waitForNextFame(videoPresentationTimeInNanoseconds - 1L) || !currentVideo.isLast
        videoState.resultFramePresentationTimeInNano = nextExportPresentationTimeInNanoseconds
      } else {
        videoState.hasNextFrame = false
      }
    }

    resultTexture.changeSize(requested.width, requested.height)
    // In preview with no decoded frame yet, an empty start/stop record pass only clears the
    // result.
    if (requested.isPreviewMode && !currentTexture.videoIsLoaded)
      // No frame loaded yet, only clear the result.
      resultTexture.run {
        try {
          startRecord(true, 0)
        } catch (e: Exception) {
          e.printStackTrace()
        } finally {
          stopRecord()
        }
      }
    else {
      val inputMultiRect = MultiRect.obtain(requested.region)
      val transformation = Transformation.obtain()

      // Width and height are swapped for 90° and 270° rotations, so the centered rect matches the
      // displayed orientation inside the source size.
      val videoSize = MultiRect.generateCenteredRect(MultiRect.obtain(),
          loadState.sourceSize.width,
          loadState.sourceSize.height,
          if (currentTexture.rotation % 180 != 0) currentTexture.height.toDouble() else currentTexture.width.toDouble(),
          if (currentTexture.rotation % 180 != 0) currentTexture.width.toDouble() else currentTexture.height.toDouble(),
          withCrop = false)

      // Maps the image rect onto the video rect, then moves the requested region into texture
      // coordinates through the same transform.
      transformation.setRectToRect(editorShowState.imageRectF, videoSize, Matrix.ScaleToFit.CENTER)
      videoSize.recycle()

      transformation.mapRect(inputMultiRect)
      transformation.recycle()

      // Area outside the video is filled with black.
      resultTexture.copyChunkOf(currentTexture, inputMultiRect, 0, 0, false, Color.BLACK)
      inputMultiRect.recycle()
    }


    flagAsDirty()

    // A size of 1 px or less in either dimension is reported as no result.
    return if (resultTexture.width <= 1 || resultTexture.height <= 1) null else resultTexture
  }

  private fun updateAudioState(doCreate: Boolean = false) {
    val finishNow = editorShowState.isFinishingNow
    val videoEmpty = videos.isEmpty()
    // The player is created only for interactive, non-headless preview with videos present, and
    // destroyed when finishing or when the composition is empty; otherwise its existence is left
    // unchanged.
    if (doCreate && !isHeadlessRendered && !isInExportMode && !finishNow && !videoEmpty) {
      audioSourcePlayer.create()
    } else if (finishNow || videoEmpty) {
      audioSourcePlayer.forceDestroy()
    }

    // Plays while playback runs outside seek and export, pauses during a seek so it can resume,
    // and stops in every other case.
    audioSourcePlayer.useIfExists { player ->
      if (videoState.isPlaying && !videoState.inSeekMode && !isInExportMode) {
        if (!player.isPlaying) {
          player.play()
        }
      } else if (videoState.inSeekMode)
        player.pause()
      else
        player.stop()
    }
  }

  @OnEvent(value = [
    "VideoState.SEEK_START",
    "VideoState.SEEK_STOP",
    "VideoState.VIDEO_START",
    "VideoState.VIDEO_STOP",
    "EditorSaveState.EXPORT_START",
    "EditorSaveState.EXPORT_DONE"],
      doInitCall = false)
  fun onAudioStateShouldChange() {
    updateAudioState()
  }

  @OnEvent("EditorSaveState.EXPORT_START", doInitCall = false)
  fun onVideoExportStarts() {
    // Ignored until doOperation has loaded a composition part at least once.
    if (!compositionLoaded) return

    exportedFrames = 0
    // Export starts at frame zero; doOperation adds the trim start on top of it.
    nextExportPresentationTimeInNanoseconds = 0
    exportNeedSourceReload = true
    flagAsDirty()
  }

  @WorkerThread
  @OnEvent(value = ["EditorSaveState.EXPORT_DONE"], doInitCall = false, triggerDelay = 1_000)
  fun onVideoExportDone() {
    if (compositionLoaded && !editorShowState.isFinishingNow) {
      // Runs one second after the export finishes, so the preview resumes without a forced reload
      // and with frames available.
      exportNeedSourceReload = false
      videoState.hasNextFrame = true

      flagAsDirty()
    }
  }


  @WorkerThread
  @OnEvent("EditorShowState.RESUME", doInitCall = false)
  fun onResumeEditor() {
    if (compositionLoaded && !isInExportMode) {
      // Assigning the same part again calls setSource once more, which reloads the decoder after
      // the editor resumes.
      currentTexture.source = currentTexture.source
      updateAudioState()
    }
  }

  @OnEvent("VideoState.REQUEST_NEXT_FRAME", doInitCall = false)
  fun onVideoExportRequestNextFrame() {
    if (!compositionLoaded) return

    // The counter moves forward first, then the time of frame index exportedFrames - 1 is used, so
    // the first request after an export start targets frame index 0.
    exportedFrames++
    nextExportPresentationTimeInNanoseconds = framesDurationInNano(exportedFrames - 1,
        exportFrameRate)
    flagAsDirty()
  }

  @OnEvent(value = ["VideoCompositionSettings.VIDEO_LIST_CHANGED"], doInitCall = false)
  @WorkerThread
  fun onVideoReorder() {
    // A changed list may create or destroy the audio player; the preview then seeks back to the
    // start.
    updateAudioState(true)

    if (compositionLoaded && !isInExportMode)
      videoState.seekTimeInNano = 0
  }

  inner class VideoPartTexture : GlVideoTexture() {
    init {
      // Linear filtering is used for scaled sampling of video frames.
      setBehave(GLES20.GL_LINEAR)
    }

    /**
     * Setting a non-null part forwards its videoSource to the decoder; null only clears the field.
     */
    var source: CompositionPart? = null
      set(value) {
        field = value
        if (value != null) setSource(value.videoSource)
      }
  }
}
