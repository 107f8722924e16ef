/*
 * Callback the video recorder screen runs once a clip is confirmed.
 */
package com.elrimex.media.video;

public interface IChatActivityVideoClickListener {
    void onClick();
}
