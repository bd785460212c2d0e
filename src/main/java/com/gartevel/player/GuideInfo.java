/*
 * Plain holder for one guide entry, with no logic beyond getters and setters. GuideDownloader
 * fills in the start time as epoch milliseconds, the program name, and the row's first link as the
 * description id. GuideDataManager orders and matches entries by that start time.
 */
package com.gartevel.player;

public class GuideInfo {
	private long mStartTime = 0;
	private String mProgramName = null;
	private String mProgramDescriptionId = null;
	private String mProgramDescription = null;
	private String mGuideId = null;

	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setProgramName(String programName) {
		mProgramName = programName;
	}

	public String getProgramName() {
		return mProgramName;
	}

	public void setProgramDescriptionId(String id) {
		mProgramDescriptionId = id;
	}

	public String getProgramDescriptionId() {
		return mProgramDescriptionId;
	}

	public void setProgramDescription(String programDescription) {
		mProgramDescription = programDescription;
	}

	public String getProgramDescription() {
		return mProgramDescription;
	}

	public void setGuideId(String guideId) {
		mGuideId = guideId;
	}

	public String getGuideId() {
		return mGuideId;
	}
}
