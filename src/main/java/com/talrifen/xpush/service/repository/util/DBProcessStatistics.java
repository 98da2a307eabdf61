package com.talrifen.xpush.service.repository.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * DB Process Statistics The measured data is calculated average, max, min,
 * active thread count.
 */
public class DBProcessStatistics {

  private AtomicInteger activeThreadCount; // Active thread count
  private String        name;             // Process name
  private AtomicInteger count;            // Current DBProcess invoked count
  private AtomicLong    sumTookTime;      // Current DBProcess took time(sum)
  private AtomicLong    maxValue;          // Current interval Max Value
  private AtomicLong    minValue;          // Current interval Min Value

  public DBProcessStatistics() {
    inital();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getMaxValue() {
    return maxValue.get();
  }

  public long getMinValue() {
    return minValue.get();
  }

  public int getCount() {
    return count.get();
  }

  public void setCount(int count) {
    this.count.set(count);
  }

  public long getSumTookTime() {
    return sumTookTime.get();
  }

  public int increaseActiveThreadCount() {
    return activeThreadCount.incrementAndGet();
  }

  public int decreaseActiveThreadCount() {
    return activeThreadCount.decrementAndGet();
  }

  public int getActiveThreadCount() {
    return activeThreadCount.get();
  }

  public void setActiveThreadCount(int activeThreadCount) {
    this.activeThreadCount.getAndSet(activeThreadCount);
  }

  /**
   * Add took time values to time statistics instance.
   * 
   * @param time
   */
  public void addTime(long time) {

    // Before the count or the sum could overflow, both restart from zero, so sum divided by count
    // is still a real average. Min and max are kept.
    if (count.get() >= Integer.MAX_VALUE || (Long.MAX_VALUE - sumTookTime.get()) < time) {
      count.set(0);
      sumTookTime.set(0);
    }

    count.incrementAndGet();
    sumTookTime.addAndGet(time);

    // minValue starts at Long.MAX_VALUE and maxValue at Long.MIN_VALUE, so the first recorded time
    // always replaces both.
    minValue.accumulateAndGet(time, Math::min);

    maxValue.accumulateAndGet(time, Math::max);

  }

  /**
   * Initializes all counters, including the active thread count.
   */
  public void inital() {

    activeThreadCount = new AtomicInteger();
    activeThreadCount.getAndSet(0);

    count = new AtomicInteger();
    count.set(0);

    sumTookTime = new AtomicLong();
    sumTookTime.set(0);

    // Until addTime runs, getMaxValue returns Long.MIN_VALUE and getMinValue returns
    // Long.MAX_VALUE.
    maxValue = new AtomicLong();
    maxValue.set(Long.MIN_VALUE);

    minValue = new AtomicLong();
    minValue.set(Long.MAX_VALUE);

  }

  /**
   * Resets the time statistics; the active thread count is kept.
   */
  public void reset() {

    // activeThreadCount is not replaced here, so increase and decrease calls that straddle a reset
    // still pair up.
    count = new AtomicInteger();
    count.set(0);

    sumTookTime = new AtomicLong();
    sumTookTime.set(0);

    maxValue = new AtomicLong();
    maxValue.set(Long.MIN_VALUE);

    minValue = new AtomicLong();
    minValue.set(Long.MAX_VALUE);

  }

}
