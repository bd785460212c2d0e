/*
 * Callback that decides whether a proposed new name may be used.
 */
package com.gartevel.player;

public interface NameChangedListener {
	boolean isValidateName(String name);
}
