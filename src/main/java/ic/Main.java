package ic;

import cn.task.Task;

/***
 * The start: one scheduling run of the internal controls; exits with 1 when it fails.
 */
public class Main {

	public static void main(String[] args) {
		if (!Scheduler.schedule(new Task("ic.Scheduler"))) System.exit(1);
	}
}
