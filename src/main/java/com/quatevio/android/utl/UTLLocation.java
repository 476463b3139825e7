/*
 * Holds one locations row; lat and lon are the degrees given to proximity alerts, and td_id -1
 * means no server ID.
 */
package com.quatevio.android.utl;

/** One row of the locations table. */
public class UTLLocation {
	public long _id = 0;
	public long td_id = -1;
	public long account_id = 0;
	public String title = "";
	public String description = "";
	public double lat = 0;
	public double lon = 0;
	public long mod_date = 0;

	public UTLLocation() {
	}
}
