package com.veltanix.translator

/**
 * In-process progress bridge from the update download service to whatever
 * screen is listening.
 */
object UpdateProgress {
    sealed class State {
        object Idle : State()
        data class Downloading(val percent: Int) : State()
        data class Done(val versionCode: Int) : State()
        data class Failed(val message: String) : State()
    }

    @Volatile
    var state: State = State.Idle
        private set

    @Volatile
    private var listener: ((State) -> Unit)? = null

    fun set(s: State) {
        state = s
        // The listener runs on whatever thread calls set.
        listener?.invoke(s)
    }

    fun reset() {
        // Unlike set, reset does not notify the listener.
        state = State.Idle
    }

    /** Subscribe and immediately replay the current state. */
    fun observe(l: ((State) -> Unit)?) {
        // Only one listener is held: a new call replaces the previous one, and null unsubscribes.
        listener = l
        l?.invoke(state)
    }
}
