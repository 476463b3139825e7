/*
 * Empty body, so all behavior is inherited from TaskListWidgetBase unchanged.
 */
package com.quatevio.android.utl;

public class TaskListWidget3x3 extends TaskListWidgetBase {

}
