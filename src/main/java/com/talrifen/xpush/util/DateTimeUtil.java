package com.talrifen.xpush.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * DateTime Format과 관련한 Util 유틸리티
 * 
 *
 */
public final class DateTimeUtil {
	/**
	 * Patterns are interpreted in the JVM default time zone, because no zone is set on any
	 * formatter here.
	 */
	public final static String DEFAULT_PATTERN = "yyyyMMddHHmmss"; //server date pattern

	private DateTimeUtil() {
	}
	
	/**
	 * 기본 patten - yyyyMMddHHmmss으로 String to long 변환
	 * @param datetime String 형식의 일시 정보
	 * @return "yyyyMMddHHmmss" 포맷으로 서버에서 작성된 일시.
	 * @throws ParseException 변환 오류 예외 발생
	 */
	public static long parseLong(String datetime) throws ParseException {
		//기본 patten - yyyyMMddHHmmss으로 String to long 변환// 
		return parseLong(datetime, DEFAULT_PATTERN);
	}

	/**
	 * String to long 변환
	 * @param datetime : String 형식의 일시 정보
	 * @param pattern : simpleDateFormat에 정의된 늘 형식. "yyyyMMddHHmmss"
	 * @return Long 형식의 일시
	 * @exception ParseException 변환 오류 예외 발생
	 */
	public static long parseLong(String datetime, String pattern) throws ParseException {
		// A new SimpleDateFormat is made on each call because the class is not safe to share
		// across threads. Parsing is lenient, so out-of-range fields roll over, for example month
		// 13 becomes January of the next year.
		SimpleDateFormat format = new SimpleDateFormat(pattern);

		Date date = format.parse(datetime);
		return date.getTime();
	}

	/**
	 * long to String 변환. 기본 pattern : yyyyMMddHHmmss 이다.
	 * @param datetime : long 형식 date time  
	 * @return String 형식의 일시
	 */
	public static String formatString(long datetime) {
		SimpleDateFormat formatter = new SimpleDateFormat(DEFAULT_PATTERN);
		// The long is taken as epoch milliseconds and formatted in the default time zone.
		return formatter.format(datetime);
	}

	/**
	 * long to String 변환
	 * @param datetime : long 형식 date time 
	 * @param pattern "yyyyMMddHHmmss" 형식의 포맷
	 * @return String 형식의 일시
	 */
	public static String formatString(long datetime, String pattern) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		return formatter.format(datetime);
	}

	/**
	 * 현재 시점으로부터 명시된 일 후의 만료 일시를 반환한다.(int형)
	 * @param day 일 후 시점
	 * @return 만료일시(Long)
	 */
	public static long dayFromNow(int day) {
		Calendar cal = Calendar.getInstance();
		// Calendar days are added in the default time zone, so across a daylight-saving change the
		// span is not exactly day*24 hours. A negative day moves backward.
		cal.add(Calendar.DAY_OF_MONTH, day);
		Date expirationDate = cal.getTime(); //만료 일시 

		return expirationDate.getTime();
	} 
	
	/**
	 * 현재 시점으로부터 명시된 시간 후의 만료 일시를 반환한다.(int형)
	 * @param hour 시간 후 시점
	 * @return 만료일시(Long)
	 */
	public static long hourFromNow(int hour) {
		Calendar cal = Calendar.getInstance();
		// For add(), HOUR moves the time by whole hours, just as HOUR_OF_DAY does. A negative hour
		// moves backward.
		cal.add(Calendar.HOUR, hour);
		Date expirationDate = cal.getTime(); //만료 일시 

		return expirationDate.getTime();
	}
}
