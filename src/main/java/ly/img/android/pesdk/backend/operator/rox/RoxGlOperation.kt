package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.ui.activity.StateHandlerAware
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * An operation of the render chain. Whoever runs it sets its [stateHandler], calls [glSetup] while
 * [needSetup], then [doOperation] for each frame, and [onRelease] when the GL context goes.
 */
abstract class RoxGlOperation : StateHandlerAware {
    /**
     * Null until a handler is set. Reading stateHandler before then throws.
     */
    private var handler: StateHandler? = null

    /**
     * Setting it registers this operation for its events.
     */
    override var stateHandler: StateHandler
        get() = handler!!
        set(value) {
            // Every assignment registers this operation with the handler given.
            handler = value
            value.registerSettingsEventListener(this)
        }

    var needSetup = true
        private set

    /**
     * Counts the GL setups, so values made for an earlier setup are made anew.
     */
    private var setupCount = 0

    /**
     * Whether the operation wants to render again; the render host clears it when it does.
     */
    @Volatile
    var isDirty = false

    /**
     * Whether the operation renders without a preview, as for an export in the background.
     */
    var isHeadlessRendered = false

    abstract val estimatedMemoryConsumptionFactor: Float

    inline fun <reified T : StateObservable> stateHandlerResolve(): T = stateHandler.getStateModel(T::class.java)

    /**
     * Overrides should call this. It counts the setup, so SetupInit values are made anew, and it
     * clears needSetup.
     */
    open fun glSetup(): Boolean {
        setupCount++
        needSetup = false
        return true
    }

    open fun onRelease() {
        // The next run calls glSetup again before rendering.
        needSetup = true
    }

    fun flagAsDirty() {
        isDirty = true
    }

    /**
     * Renders the frame for [requested].
     */
    abstract fun doOperation(requested: Requested): GlTexture?

    /**
     * A value made on first use after a GL setup, and made anew after the next one.
     */
    protected inner class SetupInit<T>(private val factory: () -> T) : ReadOnlyProperty<Any?, T> {
        private var value: T? = null
        private var madeAtSetup = -1

        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // A value made for an earlier setup, or never made (-1), is made again here.
            if (madeAtSetup != setupCount) {
                value = factory()
                madeAtSetup = setupCount
            }
            // The cast is unchecked because T may itself be nullable.
            @Suppress("UNCHECKED_CAST")
            return value as T
        }
    }
}
