package com.talrifen.xpush.service.schedule;

import it.sauronsoftware.cron4j.SchedulingPattern;
import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskCollector;
import it.sauronsoftware.cron4j.TaskTable;

/**
 * 스케줄러에서 사용될 Task 정보를 가지고 있는 클래스
 *
 */
public class ScheduleTaskCollector implements TaskCollector {
	TaskTable taskTable = new TaskTable();

	/**
	 * @param schedulePattern
	 * 임의의 Scheduler Pattern으로, minute hour dayOfMonth dayOfWeek 의 형식으로 지정한다.
	 * para) dayOfWeek : (sun-mon-tue-wed-thu-fri-sat or a range of numbers, starting from 0 to 6)
	 * @param task 실행할 task 정보
	 */
	public void add(String schedulePattern, Task task){
		// cron4j parses the pattern here and throws on a malformed string, so a bad pattern never
		// enters the table.
		SchedulingPattern pattern = new SchedulingPattern(schedulePattern);
		taskTable.add(pattern,task);
	}
	@Override
	public TaskTable getTasks() {

		// Returns the same table instance, so later add() calls are seen the next time the
		// scheduler asks.
		return this.taskTable;
	}

}
