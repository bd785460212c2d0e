package com.gartevel.player;

import java.util.ArrayList;

/**
 * @class PlaylistArray
 * This is wrapper for an array list of playlists.
 */

public class PlaylistArray extends ArrayList<Playlist> {
    /**
     * Fixed so the serialized form of the list does not depend on a generated value.
     */
    private static final long serialVersionUID = 1L;
}
