/*
 * A playlist data provider whose list, removeAll and interruptThread methods do nothing.
 */
package com.gartevel.player;

public class PlaylistDataProvider extends DataProviderBase {

    @Override
    public void list(boolean isRefresh) {

    }

    @Override
    public void removeAll() {

    }

    @Override
    public void interruptThread() {

    }
}
