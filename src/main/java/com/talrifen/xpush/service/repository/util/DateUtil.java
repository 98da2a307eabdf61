/*
 * Formats instants as digit-only local-time strings: the current time or an epoch-millisecond
 * value as yyyyMMddHHmmss, or with three millisecond digits appended.
 */
package com.talrifen.xpush.service.repository.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtil {

  public static String getDateTime() {
    Calendar cal = Calendar.getInstance();
    // A new formatter per call, since a SimpleDateFormat is not thread-safe to share.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    return formatter.format(cal.getTime());
  }

  public static String getDateTimeString(long miliSec) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
    return formatter.format(miliSec);
  }

  public static String getDateTimeMili(long miliSec) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    return formatter.format(miliSec);
  }

}
