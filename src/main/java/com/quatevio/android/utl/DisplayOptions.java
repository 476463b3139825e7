/*
 * Produces and tests the comma-separated list of field keys that a view stores to say what its
 * task rows show.
 */
package com.quatevio.android.utl;

/** Display options say which fields a task list row shows besides the title. They are stored on
 * the views row as a comma-separated list of the field keys below. */
public class DisplayOptions {
	/** The field keys, in the order a row shows them. */
	public static final String[] FIELDS = { "due_date", "start_date", "priority", "status", "star",
		"folder", "context", "goal", "location", "tags", "account" };

	/** A view keyed on one folder, context, goal or location doesn't repeat that item on each row. */
	public static String getDefaultDisplayOptions(String topLevel) {
		// "folders" gives "due_date,priority,star,context,tags"; any other value keeps all six
		// keys.
		String options = "due_date,priority,star,folder,context,tags";
		if (topLevel.equals("folders"))
			options = options.replace(",folder", "");
		else if (topLevel.equals("contexts"))
			options = options.replace(",context", "");
		return options;
	}

	public static boolean shows(String options, String field) {
		// Padding both sides with commas matches whole keys only, so "tag" is not found in "tags".
		return ("," + options + ",").contains("," + field + ",");
	}
}
