/* Stand-in for the task engine's TaskContext: the context a task runs in; the backup task reads nothing from it. */
package com.adventnet.taskengine;

public class TaskContext {
}
