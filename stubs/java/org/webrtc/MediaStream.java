// Stand-in for Android's org.webrtc.MediaStream (the Android-only WebRTC library): the streams a
// peer connection announces; the app only passes them along.
package org.webrtc;

/**
 * Empty, unlike Android's, which holds the stream's id and tracks.
 */
public class MediaStream {
}
