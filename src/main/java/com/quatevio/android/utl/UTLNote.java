/*
 * Holds one note's fields; the constructor sets td_id to -1, every other number to zero and both
 * strings empty.
 */
package com.quatevio.android.utl;

public class UTLNote {
	public long _id;
	public long td_id;
	public long account_id;
	public long mod_date;
	public String title;
	public long folder_id;
	public String note;
	public long sync_date;

	public UTLNote() {
		_id = 0;
		td_id = -1;
		account_id = 0;
		mod_date = 0;
		title = "";
		folder_id = 0;
		note = "";
		sync_date = 0;
	}
}
