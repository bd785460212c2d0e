/*
 * Column names for guide description rows: their id and their text.
 */
package com.gartevel.player;

public class TableGuideDescription {

	public static final String COLUMN_DESCRIPTION_ID = "description_id";
	public static final String COLUMN_DESCRIPTION = "description";
}
