package com.quatevio.android.utl;

/*
 *  This data structure contains the info to display a task in the task list on the main screen.
 */
public class UTLTaskDisplay {
	public UTLTask task;
	public String firstTagName;  // name of first tag on the task, if any.
	public String accountName;
	public String folderName;
	public String contextName;
	public String goalName;
	public String locationName;
	public long numTags;
	public int level;  // indent level, starts at zero
	/**
	 * All names start as empty strings and the task as a new UTLTask, so display code never sees
	 * null here.
	 */
	public UTLTaskDisplay() {
		task = new UTLTask();
		firstTagName = "";
		accountName = "";
		folderName = "";
		contextName = "";
		goalName = "";
		locationName = "";
		numTags = 0;
		level = 0;
	}

	public String toString() {
		return "";
	}
};
