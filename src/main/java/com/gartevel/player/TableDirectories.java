/*
 * Column names for the directories table: a row id and a path.
 */
package com.gartevel.player;

public class TableDirectories {
	public static final String COLUM_ID = "_id";
	public static final String COLUM_PATH = "path";
}
