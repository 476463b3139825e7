/*
 * Adds no fields or methods, so TaskListWidgetBase supplies all behavior.
 */
package com.quatevio.android.utl;

public class TaskListWidget4x2 extends TaskListWidgetBase {

}
