/*
 * Adapts an AudioCapture to the Recorder port, forwarding start with its success flag, and stop;
 * SpeechSession.createRecorder builds it around the onPcm callback.
 */
package app.core;

import app.livespeech.LiveSpeechSession;

import audio.AudioCapture;

public final class PlayerHandle implements LiveSpeechSession.Recorder {
    final AudioCapture capture;

    PlayerHandle(AudioCapture audioCapture) {
        this.capture = audioCapture;
    }

    @Override
    public boolean start() {
        return this.capture.start();
    }

    @Override
    public void stop() {
        this.capture.stop();
    }
}
