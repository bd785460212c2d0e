/*
 * Keeps an ordered list of categories, each with a name, id and version, that can be looked up or
 * removed by position or by id. Id lookups scan from the front and stop at the first match, and
 * contains compares the stored version to classify a category as missing, changed or current.
 */
package com.gartevel.player;

import java.util.ArrayList;

public class CategoryListBase {
    public static final int CATEGORY_ALL = 0;

    protected ArrayList<CategoryItem> mList;

    public int getCount() {
        return mList.size();
    }

    public CategoryListBase() {
        mList = new ArrayList<CategoryItem>();
    }

    /**
     * Inner (non-static) class, so each item is tied to an enclosing list instance.
     */
    public class CategoryItem {
        private String mName;
        private int mId;
        private int mVersion;

        public CategoryItem(String name, int id, int version) {
            setName(name);
            setId(id);
            setVersion(version);
        }

        public void setName(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public void setId(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public void setVersion(int version) {
            mVersion = version;
        }

        public int getVersion() {
            return mVersion;
        }
    }

    public void add(String name, int id, int version) {
        mList.add(new CategoryItem(name, id, version));
    }

    public CategoryItem getItemByIndex(int index) {
        // An index past the end yields null instead of throwing.
        if (index >= mList.size()) {
            return null;
        }

        return mList.get(index);
    }

    public void removeByIndex(int index) {
        // An index past the end is ignored.
        if (index < mList.size()) {
            mList.remove(index);
        }
    }

    public void removeById(int id) {
        // Removes only the first item with a matching id, and the break stops iteration right
        // after the list is modified.
        for (CategoryItem item : mList) {
            if (item.getId() == id) {
                mList.remove(item);
                break;
            }
        }
    }

    public CategoryItem getItemById(int id) {
        for (CategoryItem item : mList) {
            if (item.getId() == id) {
                return item;
            }
        }

        return null;
    }

    // return -1 category not exists; 0 category contains but version is
    // different; 1 category contains and version is same
    public int contains(int id, int version) {
        // The first item with a matching id decides the result. Example: with (id 3, version 2)
        // stored, contains(3, 2) is 1, contains(3, 5) is 0 and contains(4, 2) is -1.
        for (CategoryItem item : mList) {
            if (item.getId() == id) {
                return item.getVersion() == version ? 1 : 0;
            }
        }

        return -1;
    }
}
