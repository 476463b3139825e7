/*
 * Empty subclass: every behavior is inherited unchanged from TaskListWidgetBase.
 */
package com.quatevio.android.utl;

public class TaskListWidget2x3 extends TaskListWidgetBase {

}
