package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass

/**
 * Base of every state and settings model: it knows its state handler and dispatches through it.
 */
abstract class StateObservable {
    /**
     * Set by the state handler that made this model; a model made outside one dispatches nothing.
     */
    var stateHandler: StateHandler? = null
        /**
         * Only code within this module may set it.
         */
        internal set

    fun dispatchEvent(event: String) {
        stateHandler?.dispatchEvent(event)
    }

    /**
     * Throws when no state handler is set, unlike dispatchEvent, which then does nothing.
     */
    fun <T : StateObservable> getStateModel(type: Class<T>): T = stateHandler!!.getStateModel(type)

    fun <T : StateObservable> getStateModel(type: KClass<T>): T = getStateModel(type.java)

    /**
     * Called once, after the state handler has bound this model.
     */
    open fun onCreate() {}
}
