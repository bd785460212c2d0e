/*
 * Keeps MediaItems in an ordered list and rearranges them in place, either by a comparator
 * (alphanumeric, saved order number, last play date, or a list of IDs) or by applying a reordered
 * subset. Every rearranging method ends in resetOrderNumber. That step writes each item's new
 * index as its order number, sets saveAll false and sets dirty true, so afterwards the order
 * numbers run 0, 1, 2 and so on.
 */
package com.gartevel.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MediaItemList {

	private ArrayList<MediaItem> mMediaItemArray = new ArrayList<MediaItem>();

	public MediaItem get(int index) {
		return mMediaItemArray.get(index);
	}

	public int size() {
		return mMediaItemArray.size();
	}

	public boolean add(MediaItem item) {
		return mMediaItemArray.add(item);
	}

	public boolean remove(MediaItem item) {
		return mMediaItemArray.remove(item);
	}

	public MediaItem remove(int index) {
		return mMediaItemArray.remove(index);
	}

	/**
	 * Shifts the items from index onward one place right by carrying each displaced item forward,
	 * then appends the last one. Index equal to size returns false, so appending must use add. For
	 * example, [A, B, C] with insert(1, X) gives [A, X, B, C].
	 */
	public boolean insert(int index, MediaItem item) {
		int i;
		MediaItem temp, last;
		int count = mMediaItemArray.size();
		if (index >= count) {
			return false;
		}
		last = item;
		for (i = index; i < count; i++) {
			temp = mMediaItemArray.get(i);
			mMediaItemArray.set(i, last);
			last = temp;
		}
		mMediaItemArray.add(last);

		return true;
	}

	public MediaItem replace(int index, MediaItem item) {
		return mMediaItemArray.set(index, item);
	}

	public void clear() {
		mMediaItemArray.clear();
	}
	
	public void sort(boolean asc, boolean changeItem) {
		AlphanumComparator comparator = new AlphanumComparator();
        comparator.setASC(asc);
		Collections.sort(mMediaItemArray, comparator);
		resetOrderNumber();
	}
	
	public void sortByOrderNumber(boolean defaultAsc, boolean sortDefault) {
        boolean bHasOrderNumber = false;
	    for (MediaItem mi : mMediaItemArray) {
	        if (mi.getOrderNumber() != -1) {
	            bHasOrderNumber = true;
	            break;
	        }
	    }
	    
	    // sort() runs only when sortDefault is set and every order number is exactly -1. Otherwise
	    // the saved numbers decide: [3, -1, 0] sorts to [0, 3, -1] and is renumbered [0, 1, 2].
	    if (!bHasOrderNumber && sortDefault) {
	    	sort(defaultAsc, true);
	    } else {
	    	Comparator<MediaItem> comparator = new Comparator<MediaItem>() {
	            @Override
	            public int compare(MediaItem n1, MediaItem n2) {
	            	// Items still at -1 go after numbered ones, whichever side they are on.
	            	return (n1.getOrderNumber() == n2.getOrderNumber() ? 0 : 
						(n1.getOrderNumber() >= 0 && (n2.getOrderNumber() < 0 || n1.getOrderNumber() < n2.getOrderNumber()) ? -1 : 1));
	            }
	        };
	        
	        Collections.sort(mMediaItemArray, comparator);
	        resetOrderNumber();
	    }
	}
	
	public void sortByLastPlayTime() {
		Comparator<MediaItem> comparator = new Comparator<MediaItem>() {
			@Override
			public int compare(MediaItem n1, MediaItem n2) {
				// A larger play date compares first, so the most recently played item comes first.
				return (n1.getLastPlayDate() == n2.getLastPlayDate() ? 0 : 
					(n1.getLastPlayDate() < n2.getLastPlayDate() ? 1 : -1));
			}
		};
        
		Collections.sort(mMediaItemArray, comparator);
        resetOrderNumber();
	}
	
	public void sortWithIdList(final ArrayList<Integer> list) {
		Comparator<MediaItem> comparator = new Comparator<MediaItem>() {
			@Override
			public int compare(MediaItem n1, MediaItem n2) {
				// Items rank by the position of their ID in list. An ID that is not found gives -1
				// and so sorts ahead of every listed item: with list [7, 3], IDs 3, 9, 7 sort to
				// 9, 7, 3.
				return (getItemIndex(n1) == getItemIndex(n2) ? 0 : 
					(getItemIndex(n1) < getItemIndex(n2) ? -1 : 1));
			}
			
			private int getItemIndex(MediaItem item) {
				int index = 0;
				for (int id : list) {
					if (id == item.getID()) {
						return index;
					}
					
					index ++;
				}
				
				return -1;
			}
		};
        
		Collections.sort(mMediaItemArray, comparator);
        resetOrderNumber();
	}

	/**
	 * part holds some of this list's items, such as a category's copy, in a new order: they take
	 * the places that they hold here in that order, and the other items keep theirs.
	 */
	public void reorder(MediaItemList part) {
		int next = 0;
		for (int i = 0; i < mMediaItemArray.size(); i++) {
			// Matches by equals, and each match takes the next item of part; if more items match
			// here than part holds, part.get throws.
			if (part.mMediaItemArray.contains(mMediaItemArray.get(i))) {
				mMediaItemArray.set(i, part.get(next++));
			}
		}
		resetOrderNumber();
	}

	private void resetOrderNumber() {
		int orderNumber = 0;
		for (MediaItem mi : mMediaItemArray) {
			mi.setOrderNumber(orderNumber);
			orderNumber++;
			mi.setSaveAll(false);
			mi.setDirty(true);
		}
	}
	
	/**
	 * Copies six fields from item onto the first item with the same ID and leaves the rest
	 * untouched; with no match the list is unchanged, and the dirty flag is not set.
	 */
	public void replaceItem(MediaItem item) {
		for (MediaItem i : mMediaItemArray) {
			if (i.getID() == item.getID()) {
				i.setPosition(item.getPosition());
				i.setLastPlayDate(item.getLastPlayDate());
				i.setName(item.getName());
				i.setPath(item.getPath());
				i.setLastChapter(item.getLastChapter());
				i.setLastTitle(item.getLastTitle());
				break;
			}
		}
	}
}
