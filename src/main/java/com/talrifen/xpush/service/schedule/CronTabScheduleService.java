/*
 * Nimbus service that, on start, builds a cron4j Scheduler fed by the injected TaskCollector and
 * starts it, then stops it on service stop. setTaskCollector must be called before startService,
 * and stopService relies on startService having run, since the scheduler is only created there.
 */
package com.talrifen.xpush.service.schedule;

import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.TaskCollector;

import jp.ossc.nimbus.core.ServiceBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service running a cron4j scheduler over the configured task collector.
 */
public class CronTabScheduleService extends ServiceBase {
  private Logger                logger                = LoggerFactory.getLogger(this.getClass());
  // TaskCollector
  TaskCollector                taskCollector;
  Scheduler scheduler;

  @Override
  public void createService() throws Exception {

  }

  @Override
  public void startService() throws Exception {
    logger.info(getServiceName() + " is started");
    // Created here rather than in createService, so each start gets a new scheduler.
    scheduler = new Scheduler();
    scheduler.addTaskCollector(taskCollector);
    scheduler.start();
  }

  @Override
  public void stopService() throws Exception {
      scheduler.stop();
  }

  @Override
  public void destroyService() throws Exception {

  }

  public TaskCollector getTaskCollector() {
    return taskCollector;
  }

  public void setTaskCollector(TaskCollector taskCollector) {
    this.taskCollector = taskCollector;
  }

}
