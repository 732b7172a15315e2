package cn.task;

/***
 * A task that runs a job, such as the scheduling of the internal controls; its name tells in the
 * log which task did the work.
 */
public class Task {

	public final String name;

	public Task(String name) {
		this.name = name;
	}
}
