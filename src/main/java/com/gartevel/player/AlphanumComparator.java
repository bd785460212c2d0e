package com.gartevel.player;

import java.util.Comparator;

/**
 * Orders media items by name in natural order: runs of digits compare by their value, so
 * "clip2" comes before "clip10". Letters compare without regard to case.
 */
public class AlphanumComparator implements Comparator<MediaItem> {
	private boolean mASC = true;

	public void setASC(boolean asc) {
		mASC = asc;
	}

	@Override
	public int compare(MediaItem item1, MediaItem item2) {
		int result = compareNames(item1.getName(), item2.getName());
		return mASC ? result : -result;
	}

	private static int compareNames(String s1, String s2) {
		int i = 0, j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = digitsEnd(s1, i);
				int end2 = digitsEnd(s2, j);
				String n1 = stripZeros(s1.substring(i, end1));
				String n2 = stripZeros(s2.substring(j, end2));
				// A longer run of significant digits is the larger number.
				if (n1.length() != n2.length()) {
					return n1.length() - n2.length();
				}
				int result = n1.compareTo(n2);
				if (result != 0) {
					return result;
				}
				i = end1;
				j = end2;
			} else {
				int result = Character.toLowerCase(c1) - Character.toLowerCase(c2);
				if (result != 0) {
					return result;
				}
				i++;
				j++;
			}
		}
		return (s1.length() - i) - (s2.length() - j);
	}

	private static int digitsEnd(String s, int start) {
		int end = start;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end;
	}

	private static String stripZeros(String digits) {
		int k = 0;
		while (k < digits.length() - 1 && digits.charAt(k) == '0') {
			k++;
		}
		return digits.substring(k);
	}
}
