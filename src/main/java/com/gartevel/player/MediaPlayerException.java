/*
 * A checked exception for player failures; each of its four constructors passes its arguments
 * straight to the matching Exception constructor.
 */
package com.gartevel.player;

public class MediaPlayerException extends Exception{

	private static final long serialVersionUID = -1909522348226924189L;
	
	public MediaPlayerException() {
		super();
	}

	public MediaPlayerException(String detailMessage) {
		super(detailMessage);
	}

	public MediaPlayerException(Throwable throwable) {
		super(throwable);
	}

	public MediaPlayerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
