package com.elreno.base.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * SimpleDateFormat keeps mutable state, so each pattern gets one instance per thread through a
 * ThreadLocal. An instance is created on a thread's first use. All patterns use the default time
 * zone and locale.
 */
public class DelFormatHelper {

    /**
     * 将字符串转为17位的日期的sdf
     */
    private static final String SDF_17_STRING = "yyyyMMddHHmmssSSS";
    /**
     * No initial value is set, so every getter below checks for null and fills the slot lazily.
     */
    private static final ThreadLocal<SimpleDateFormat> THREAD_LOCAL_SDF_17 = new ThreadLocal<>();
    /**
     * sdf14=yyyyMMddHHmmss 这种格式的日期
     */
    private static final String SDF_14_STRING = "yyyyMMddHHmmss";
    private static final ThreadLocal<SimpleDateFormat> THREAD_LOCAL_SDF_14 = new ThreadLocal<>();
    /**
     * sdf=yyyy-MM-dd HH:mm:ss 这种格式的日期
     */
    private static final String SDF_STRING = "yyyy-MM-dd HH:mm:ss";
    private static final ThreadLocal<SimpleDateFormat> THREAD_LOCAL_SDF = new ThreadLocal<>();
    /**
     * sdfsdf_year_month=yyyyMM 这种格式的日期 201610
     */
    private static final String SDF_YEAR_MONTH_STRING = "yyyyMM";
    private static final ThreadLocal<SimpleDateFormat> THREAD_LOCAL_SDF_YEAR_MONTH = new ThreadLocal<>();
    /**
     * sdfdaystring=yyyyMMdd 这种格式的日期
     */
    private static final String SDF_YEAR_MONTH_DAY_STRING = "yyyyMMdd";
    private static final ThreadLocal<SimpleDateFormat> THREAD_LOCAL_SDF_YEAR_MONTH_DAY = new ThreadLocal<>();
    /**
     * sdfdaytwostring=yyyy-MM-dd 这种格式的日期
     */
    private static final String SDF_YEAR_MONTH_DAY_2_STRING = "yyyy-MM-dd";
    private static final ThreadLocal<SimpleDateFormat> THREAD_LOCAL_SDF_YEAR_MONTH_DAY_2 = new ThreadLocal<>();
    /**
     * sdfdayhour=yyyy-MM-dd HH:mm 这种格式的日期
     */
    private static final String SDFYMDHM_STRING = "yyyy-MM-dd HH:mm";
    private static final ThreadLocal<SimpleDateFormat> THREAD_LOCAL_SDFYMDHMG = new ThreadLocal<>();

    private static SimpleDateFormat getSdf17() {
        SimpleDateFormat sdf17 = THREAD_LOCAL_SDF_17.get();
        if (sdf17 == null) {
            sdf17 = new SimpleDateFormat(SDF_17_STRING);
            THREAD_LOCAL_SDF_17.set(sdf17);
        }
        return sdf17;
    }

    private static SimpleDateFormat getSdf14() {
        SimpleDateFormat sdf14 = THREAD_LOCAL_SDF_14.get();
        if (sdf14 == null) {
            sdf14 = new SimpleDateFormat(SDF_14_STRING);
            THREAD_LOCAL_SDF_14.set(sdf14);
        }
        return sdf14;
    }

    private static SimpleDateFormat getDateSdf() {
        // getSdfYearMonthDay2 returns this same per-thread instance. A caller that changes its
        // pattern, zone or leniency changes strToDate and fromDateToStr on that thread too.
        SimpleDateFormat sdf = THREAD_LOCAL_SDF_YEAR_MONTH_DAY_2.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(SDF_YEAR_MONTH_DAY_2_STRING);
            THREAD_LOCAL_SDF_YEAR_MONTH_DAY_2.set(sdf);
        }
        return sdf;
    }

    private static SimpleDateFormat getSdf() {
        SimpleDateFormat sdf = THREAD_LOCAL_SDF.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat(SDF_STRING);
            THREAD_LOCAL_SDF.set(sdf);
        }
        return sdf;
    }

    private static SimpleDateFormat getSdfYearMonth() {
        SimpleDateFormat sdfYearMonth = THREAD_LOCAL_SDF_YEAR_MONTH.get();
        if (sdfYearMonth == null) {
            sdfYearMonth = new SimpleDateFormat(SDF_YEAR_MONTH_STRING);
            THREAD_LOCAL_SDF_YEAR_MONTH.set(sdfYearMonth);
        }
        return sdfYearMonth;
    }

    /**
     * getSdfYmdhm shares THREAD_LOCAL_SDFYMDHMG, so both getters return the same instance on a
     * thread.
     */
    private static SimpleDateFormat getSdfymdhmDay() {
        SimpleDateFormat sdfymdhmDay = THREAD_LOCAL_SDFYMDHMG.get();
        if (sdfymdhmDay == null) {
            sdfymdhmDay = new SimpleDateFormat(SDFYMDHM_STRING);
            THREAD_LOCAL_SDFYMDHMG.set(sdfymdhmDay);
        }
        return sdfymdhmDay;
    }

    private static SimpleDateFormat getSdfYearMonthDay() {
        SimpleDateFormat sdfYearMonthDay = THREAD_LOCAL_SDF_YEAR_MONTH_DAY.get();
        if (sdfYearMonthDay == null) {
            sdfYearMonthDay = new SimpleDateFormat(SDF_YEAR_MONTH_DAY_STRING);
            THREAD_LOCAL_SDF_YEAR_MONTH_DAY.set(sdfYearMonthDay);
        }
        return sdfYearMonthDay;
    }

    /**
     * Gets the date string 14nums.
     *
     * @return the date string 14nums
     */
    public static String getDateStringFor14Nums() {
        return getSdf14().format(new Date(System.currentTimeMillis()));
    }

    /**
     * Gets the now time for string.
     *
     * @return the now time for string
     */
    public static String getNowTimeForString() {
        return getSdf().format(new Date(System.currentTimeMillis()));
    }

    /**
     * 将yyyy-MM-dd HH:mm:ss格式的字符串转为yyyyMMddHHmmss格式
     *
     * @param dateStr the date str
     * @return the now time for string
     * @throws ParseException the parse exception
     */
    public static String getNowTimeForString(String dateStr) throws ParseException {
        // Example: "2016-10-05 08:30:00" becomes "20161005083000". Parsing is lenient and reads
        // only a leading match, so trailing text is ignored and "2016-13-01 00:00:00" rolls into
        // January 2017. ParseException is thrown only when the start does not match.
        return getSdf14().format(getSdf().parse(dateStr));
    }

    /**
     * From sdf to date.
     *
     * @param dateStr the date str
     * @return the date
     * @throws ParseException the parse exception
     */
    public static Date fromSdfToDate(String dateStr) throws ParseException {
        return getSdf().parse(dateStr);
    }

    public static Date strToDate(String dateStr) throws ParseException {
        return getDateSdf().parse(dateStr);
    }

    /**
     * From strymdhm to date.
     *
     * @param dateStr the date str
     * @return the date
     * @throws ParseException the parse exception
     */
    public static Date fromStrymdhmToDate(String dateStr) throws ParseException {
        return getSdfymdhmDay().parse(dateStr);
    }

    /**
     * From sdf17 to date.
     *
     * @param dateStr the date str
     * @return the date
     * @throws ParseException the parse exception
     */
    public static Date fromSdf17ToDate(String dateStr) throws ParseException {
        return getSdf17().parse(dateStr);
    }

    public static Date fromSdf14ToDate(String dateStr) throws ParseException {
        return getSdf14().parse(dateStr);
    }

    /**
     * From date to sdf17.
     *
     * @param date the date
     * @return the string
     */
    public static String fromDateToSdf17(Date date) {
        return getSdf17().format(date);
    }

    /**
     * Gets the now year and month.
     *
     * @return the now year and month
     */
    public static Integer getNowYearAndMonth() {
        // Example: October 2016 gives 201610.
        return Integer.parseInt(getSdfYearMonth().format(new Date(System.currentTimeMillis())));
    }

    /**
     * Gets the now year and month day string.
     *
     * @return the now year and month day string
     */
    public static String getNowYearAndMonthDayString() {
        return getSdfYearMonthDay().format(new Date(System.currentTimeMillis()));
    }

    /**
     * Gets the six months before now.
     *
     * @return the six months before now
     */
    public static Integer[] getOldSexMonthBefNow() {
        // The calendar moves back one month per pass, so the result starts at last month and runs
        // newest first. Example: from October 2016, the result is [201609, 201608, 201607, 201606,
        // 201605, 201604]. Only year and month are formatted, so clamping the day at month ends
        // has no effect.
        Integer[] months = new Integer[6];
        SimpleDateFormat format = getSdfYearMonth();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        for (int i = 1; i < 7; i++) {
            calendar.add(Calendar.MONTH, -1);
            Date month = calendar.getTime();
            months[i - 1] = Integer.parseInt(format.format(month));
        }
        return months;
    }

    public static String getYesterdayYearMonthDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        // Crosses month and year boundaries. Example: from 20170101 this gives 20161231. A fresh
        // formatter is built here instead of the per-thread one.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(SDF_YEAR_MONTH_DAY_STRING);
        return sdf.format(date);
    }

    /**
     * get the date one day before now, formatted as yyyyMMddHHmmss
     *
     * @return the forworday
     */
    public static String getForworday() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        // The same one-day step as above, formatted with seconds. Example: 20170101093000 gives
        // 20161231093000.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(SDF_14_STRING);
        return sdf.format(date);
    }

    private static SimpleDateFormat getSdfYmdhm() {
        SimpleDateFormat sdfYearMonthDay = THREAD_LOCAL_SDFYMDHMG.get();
        if (sdfYearMonthDay == null) {
            sdfYearMonthDay = new SimpleDateFormat(SDFYMDHM_STRING);
            THREAD_LOCAL_SDFYMDHMG.set(sdfYearMonthDay);
        }
        return sdfYearMonthDay;
    }

    /**
     * Gets the now year moth day hour min.
     *
     * @return the now year moth day hour min
     */
    public static String getNowYearMothDayHourMin() {
        return getSdfYmdhm().format(new Date(System.currentTimeMillis()));
    }

    /**
     * Gets the now year and month string.
     *
     * @return the now year and month string
     */
    public static String getNowYearAndMonthString() {
        return getSdfYearMonth().format(new Date(System.currentTimeMillis()));
    }

    /**
     * get Simple date format of year month and day with dash mark
     *
     * @return SimpleDateFormat  with format "yyyy-MM-dd"
     */
    public static SimpleDateFormat getSdfYearMonthDay2() {
        SimpleDateFormat sdfYearMonthDay = THREAD_LOCAL_SDF_YEAR_MONTH_DAY_2.get();
        if (sdfYearMonthDay == null) {
            sdfYearMonthDay = new SimpleDateFormat(SDF_YEAR_MONTH_DAY_2_STRING);
            THREAD_LOCAL_SDF_YEAR_MONTH_DAY_2.set(sdfYearMonthDay);
        }
        return sdfYearMonthDay;
    }

    /**
     * Gets the now year and month day.
     *
     * @return the now year and month day
     * @throws ParseException the parse exception
     */
    public static Date getNowYearAndMonthDay() throws ParseException {
        // Formatting and then parsing drops the time of day, which gives midnight at the start of
        // today in the default time zone.
        String dateStr = getSdfYearMonthDay().format(new Date(System.currentTimeMillis()));
        return getSdfYearMonthDay().parse(dateStr);
    }

    /**
     * Gets the now year and month day.
     *
     * @param dateStr the date str
     * @return the now year and month day
     * @throws ParseException the parse exception
     */
    public static Date getNowYearAndMonthDay(String dateStr) throws ParseException {
        return getSdfYearMonthDay().parse(dateStr);
    }

    /**
     * Long to date.
     *
     * @param currentTime the current time
     * @return the date
     */
    public static Date longToDate(long currentTime) {
        return new Date(currentTime);
    }

    /**
     * From date to sdf.
     *
     * @param date the date
     * @return the string
     */
    public static String fromDateToSdf(Date date) {
        return getSdf().format(date);
    }

    /**
     * From date to str.
     *
     * @param date the date
     * @return the string
     */
    public static String fromDateToStr(Date date) {
        return getDateSdf().format(date);
    }

    /**
     * Only the calling thread's formatters are removed, and other threads keep theirs. This is an
     * instance method, so it needs an object of this class.
     */
    public void unload() {
        THREAD_LOCAL_SDF_17.remove();
        THREAD_LOCAL_SDF_14.remove();
        THREAD_LOCAL_SDF.remove();
        THREAD_LOCAL_SDF_YEAR_MONTH.remove();
        THREAD_LOCAL_SDF_YEAR_MONTH_DAY.remove();
        THREAD_LOCAL_SDF_YEAR_MONTH_DAY_2.remove();
        THREAD_LOCAL_SDFYMDHMG.remove();
    }

}
