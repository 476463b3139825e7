/*
 * Adds no members, so all behavior comes unchanged from TaskListWidgetBase.
 */
package com.quatevio.android.utl;

public class TaskListWidget2x2 extends TaskListWidgetBase {

}
