package com.gartevel.player;

/**
* The state of a {@link MediaPlayerBase}.
*/
public class MediaState
{
    /**
     * Nothing special ;-)
     */
    public static final int MediaState_NothingSpecial = 0;

    /**
     * Ready to play from a stream
     */
    public static final int MediaState_Opening = 1;

    /**
     * Playback is buffering
     */
    public static final int MediaState_Buffering = 2;

    /**
     * It is playing
     */
    public static final int MediaState_Playing = 3;

    /**
     * Playback is paused
     */
    public static final int MediaState_Paused = 4;

    /**
     * Playback is stopped
     */
    public static final int MediaState_Stopped = 5;

    /**
     * Playback is ended
     */
    public static final int MediaState_Ended = 6;

    /**
     * Playback is in an error state
     */
    public static final int MediaState_Error = 7;
}
