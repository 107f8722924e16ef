/*
 * Callback the voice recorder runs when its time limit ends a recording.
 */
package com.elrimex.media.voice;

public interface VoiceAutoSendListener {
    public void onListener();
}
