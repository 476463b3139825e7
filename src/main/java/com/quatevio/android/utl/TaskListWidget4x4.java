/*
 * Declares nothing of its own; all behavior is inherited from TaskListWidgetBase.
 */
package com.quatevio.android.utl;

public class TaskListWidget4x4 extends TaskListWidgetBase {

}
