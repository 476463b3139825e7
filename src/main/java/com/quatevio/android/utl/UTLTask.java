/*
 * Holds one tasks row as public fields whose defaults match the column defaults, with td_id -1
 * until the task has a server ID.
 */
package com.quatevio.android.utl;

/** One row of the tasks table. Dates are epoch ms (0 = none); priority, status and repeat are
 *  indexes into R.array.priorities, R.array.statuses and R.array.repeat_options. Tags are kept
 *  by TasksDbAdapter.getTags/setTags. */
public class UTLTask {
	public long _id = 0;
	public long account_id = 0;
	public long td_id = -1;
	public String title = "";
	public int completed = 0;
	public long completion_date = 0;
	public long folder_id = 0;
	public long context_id = 0;
	public long goal_id = 0;
	public long location_id = 0;
	/**
	 * Only 1 turns on the proximity reminder, and only while completed is 0;
	 * Util.scheduleLocationReminder applies this rule.
	 */
	public int location_reminder = 0;
	public int priority = 0;
	public int status = 0;
	public int star = 0;
	public long start_date = 0;
	public long due_date = 0;
	public int uses_due_time = 0;
	public int repeat = 0;
	public String rep_advanced = "";
	public String note = "";
	public long mod_date = 0;
	public long sync_date = 0;

	public UTLTask() {
	}
}
