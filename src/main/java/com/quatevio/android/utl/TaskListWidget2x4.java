/*
 * Declares no members; TaskListWidgetBase supplies all of its behavior unchanged.
 */
package com.quatevio.android.utl;

public class TaskListWidget2x4 extends TaskListWidgetBase {

}
