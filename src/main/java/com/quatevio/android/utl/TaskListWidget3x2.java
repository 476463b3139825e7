/*
 * Adds nothing of its own, so TaskListWidgetBase defines all behavior.
 */
package com.quatevio.android.utl;

public class TaskListWidget3x2 extends TaskListWidgetBase {

}
