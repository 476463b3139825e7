/*
 * Declares no members; all of its behavior is TaskListWidgetBase's, unchanged.
 */
package com.quatevio.android.utl;

public class TaskListWidget3x4 extends TaskListWidgetBase {

}
