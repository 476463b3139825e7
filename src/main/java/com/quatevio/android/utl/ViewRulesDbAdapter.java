/*
 * Stores a view's filter rules as rows of view_rules, one rule per row, with the rule written as a
 * string plus a position. addRule appends each rule at position = current row count. queryRules
 * and getRules read the rows back ordered by position and then _id. parseRule turns each string
 * back into a rule object and skips kinds it does not know. getWhere joins the SQL conditions of
 * all parsed rules with "and" and appends their ? values to the caller's list in the same order.
 * Every method uses the one writable database handle taken from Util.dbHelper when the adapter is
 * built.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/** Access to the view_rules table (view_id, position, rule = ViewRule.getDatabaseString()). */
public class ViewRulesDbAdapter {
	private SQLiteDatabase _db;

	public ViewRulesDbAdapter() {
		_db = Util.dbHelper.getWritableDatabase();
	}

	/** Deletes every rule of a view. @return the number of rules deleted. */
	public int clearAllRules(long viewID) {
		return _db.delete("view_rules", "view_id=?", new String[] { Long.toString(viewID) });
	}

	/** The SQL where clause of the view's rules (all of them must hold), with their ? values
	 *  appended to args; null = no rules. Called by TasksDbAdapter.queryTasksForView. */
	public String getWhere(long viewID, ArrayList<String> args) {
		String where = null;
		for (ViewRule r : getRules(viewID)) {
			where = (where == null ? "" : where + " and ") + "(" + r.getSQLWhere() + ")";
			// The values are appended in rule order, so they line up with the ? placeholders in
			// the joined clause.
			for (String a : r.getSQLArgs())
				args.add(a);
		}
		return where;
	}

	/** The rule rows of a view (_id, rule), in the order they were added. */
	public Cursor queryRules(long viewID) {
		return _db.query("view_rules", new String[] { "_id", "rule" }, "view_id=?",
			new String[] { Long.toString(viewID) }, null, null, "position,_id");
	}

	/** The rules of a view, read back from their database strings. */
	public ArrayList<ViewRule> getRules(long viewID) {
		ArrayList<ViewRule> rules = new ArrayList<ViewRule>();
		Cursor c = queryRules(viewID);
		// A row whose string parseRule cannot read is skipped, so the list can be shorter than the
		// cursor.
		while (c.moveToNext()) {
			ViewRule r = parseRule(Util.cString(c, "rule"));
			if (r != null)
				rules.add(r);
		}
		c.close();
		return rules;
	}

	/** @return the new rule's _id, or -1 on failure. */
	public long addRule(long viewID, ViewRule rule) {
		Cursor c = _db.rawQuery("select count(*) from view_rules where view_id=?",
			new String[] { Long.toString(viewID) });
		c.moveToFirst();
		ContentValues v = new ContentValues();
		v.put("view_id", viewID);
		// The position is the row count before the insert. After a deletion, two rows can share a
		// position: rows 0, 1, 2, delete 1, and the next rule also gets 2. queryRules then orders
		// them by _id.
		v.put("position", c.getInt(0));
		v.put("rule", rule.getDatabaseString());
		c.close();
		return _db.insert("view_rules", null, v);
	}

	public boolean deleteRule(long ruleID) {
		return _db.delete("view_rules", "_id=?", new String[] { Long.toString(ruleID) }) > 0;
	}

	/** The rule a getDatabaseString() ("type|field|params") stands for; null if unknown. */
	public static ViewRule parseRule(String s) {
		// The limit of 3 keeps any further '|' inside the params part: "int|priority|>=|2" gives p
		// = {"int", "priority", ">=|2"} and params = {">=", "2"}.
		String[] p = s.split("\\|", 3);
		if (p.length < 3)
			return null;
		String[] params = p[2].split("\\|");
		if (p[0].equals("text"))
			return new TextViewRule(p[1], p[2]);
		if (p[0].equals("tag"))
			return new TagViewRule(p[2]);
		if (p[0].equals("bool"))
			return new BooleanViewRule(p[1], p[2].equals("1"));
		// An operator that is not in IntViewRule.OPERATORS makes the whole string unknown, so null
		// is returned.
		if (p[0].equals("int") && java.util.Arrays.asList(IntViewRule.OPERATORS).contains(params[0]))
			return new IntViewRule(p[1], params[0], Integer.parseInt(params[1]));
		if (p[0].equals("date"))
			return new DateViewRule(p[1], Integer.parseInt(params[0]), Integer.parseInt(params[1]));
		if (p[0].equals("ids")) {
			// The ID list is comma-separated: "3,7" becomes {3, 7}.
			String[] ids = p[2].split(",");
			long[] l = new long[ids.length];
			for (int i = 0; i < ids.length; i++)
				l[i] = Long.parseLong(ids[i]);
			return new IDListViewRule(p[1], l);
		}
		return null;
	}
}
