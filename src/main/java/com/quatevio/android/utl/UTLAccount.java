/*
 * Holds one accounts row as public fields whose defaults match the column defaults;
 * ToodledoInterface.signIn fills the sign-in fields.
 */
package com.quatevio.android.utl;

/** One row of the accounts table. sync_service: 0 none, 1 Toodledo, 2 other. */
public class UTLAccount {
	public long _id = 0;
	public String name = "";
	public int sync_service = 0;
	public String td_email = "";
	public String td_password = "";
	public String td_userid = "";
	public long last_sync = 0;
	public long token_expiry = 0;
	public String current_key = "";
	public String current_token = "";

	public UTLAccount() {
	}
}
