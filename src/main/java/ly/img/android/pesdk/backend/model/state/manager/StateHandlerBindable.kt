package ly.img.android.pesdk.backend.model.state.manager

/**
 * Anything that is bound to a state handler.
 */
interface StateHandlerBindable {
    /**
     * Settable, unlike StateHandlerAware, so a binder can assign the handler.
     */
    var stateHandler: StateHandler
}
