package core

/**
 * Decides whether a voice result is read aloud on its own: only with auto-speak on, exactly one
 * translation (as the text path) and the screen at least started.
 */
object AutoSpeakPolicy {
    fun shouldSpeak(enabled: Boolean, translationCount: Int, started: Boolean): Boolean =
        enabled && translationCount == 1 && started
}
