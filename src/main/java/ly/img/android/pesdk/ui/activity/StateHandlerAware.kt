package ly.img.android.pesdk.ui.activity

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Anything that knows the state handler it works with.
 */
interface StateHandlerAware {
    /**
     * Read-only here. RoxGlOperation overrides it as a settable property.
     */
    val stateHandler: StateHandler
}
