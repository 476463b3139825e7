/*
 * Empty subclass whose behavior comes entirely and unchanged from TaskListWidgetBase.
 */
package com.quatevio.android.utl;

public class TaskListWidget4x3 extends TaskListWidgetBase {

}
