/*
 * Lists the search results for the query given at construction; removeAll and interruptThread do
 * nothing.
 */
package com.gartevel.player;

public class SearchDataProvider extends DataProviderBase {

    private String mQuery = null;

    public SearchDataProvider(String qurey){
        mQuery = qurey;
    }

    public void list(boolean isRefresh){
        mList.clear();
        // The list is replaced by the database's result for the stored query, and isRefresh is
        // ignored.
        mList = mDatabase.getSearchResult(mQuery);
    }

    @Override
    public void removeAll() {

    }

    @Override
    public void interruptThread() {

    }
}
