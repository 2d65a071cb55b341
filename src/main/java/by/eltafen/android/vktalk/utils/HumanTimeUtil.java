/*
 * Formats how long ago a Date was, relative to the current clock, as short localised text. Both
 * methods take the millisecond difference from now and pick a bucket by threshold. Labels come
 * from StringUtil.getStringResource using the key constants, and the VK-style method also uses the
 * shared HH:mm and dd.MM formatters.
 */
package by.eltafen.android.vktalk.utils;

import by.eltafen.android.common.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HumanTimeUtil {

	private static final String OVER_A_YEAR_AGO = "over_a_year_ago";
	private static final String ABOUT_1_HOUR_AGO = "about_1_hour_ago";
	private static final String HOURS_AGO = "hours_ago";
	private static final String ABOUT_1_MINUTE_AGO = "about_1_minute_ago";
	private static final String MINUTES_AGO = "minutes_ago";
	private static final String SECONDS_AGO = "seconds_ago";
	private static final String RIGHT_NOW = "right_now";
	private static final String YESTERDAY = "yesterday";
	private static final String DAYS_AGO = "days_ago";

	private final static String TAG = HumanTimeUtil.class.getSimpleName();

    /**
     * Built with the default locale and time zone when the class loads; both formatters are public
     * mutable static fields shared by all callers.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");

    /**
     * Worked buckets: 45 s gives "45" followed directly by the seconds text, 90 s gives the
     * one-minute text, and 150 min gives 2 hours. Integer division already truncates, so floor
     * changes nothing. A created time in the future makes diff negative and lands in the right-now
     * bucket. A diff of exactly one day fails both the hour test and the strict yesterday test, so
     * it reads as 1 day.
     */
    public static String humanFriendlyDate(final Date created) {
        Date currentDate = new Date();

        //in milliseconds
        final Long diff = currentDate.getTime() - created.getTime();

        final long second = 1000;
        final long minute = second * 60;
        final long hour = minute * 60;
        final long day = hour * 24;
        String dateIs;

        if (diff < second * 7) {
            dateIs = StringUtil.getStringResource(RIGHT_NOW);
        } else if (diff < minute) {
            final int sec = (int) Math.floor(diff / second);
            dateIs = sec + StringUtil.getStringResource(SECONDS_AGO);
        } else if (diff < minute * 2) {
            dateIs = StringUtil.getStringResource(ABOUT_1_MINUTE_AGO);
        } else if (diff < hour) {
            final int min = (int) Math.floor(diff / minute);
            dateIs = min + StringUtil.getStringResource(MINUTES_AGO);
        } else if (diff < hour * 2) {
            dateIs = StringUtil.getStringResource(ABOUT_1_HOUR_AGO);
        } else if (diff < day) {
            final int hrs = (int) Math.floor(diff / hour);
            dateIs = hrs + StringUtil.getStringResource(HOURS_AGO);
        } else if (diff > day && diff < day * 2) {
            dateIs = StringUtil.getStringResource(YESTERDAY);
        } else if (diff < day * 365) {
            final int days = (int) Math.floor(diff / day);
            dateIs = days + StringUtil.getStringResource(DAYS_AGO);
        } else {
            dateIs = StringUtil.getStringResource(OVER_A_YEAR_AGO);
        }
        return dateIs;
    }

    /**
     * Same day-sized thresholds: under a day prints the clock time, between one and two days
     * prints the yesterday text, and under 365 days prints day and month, so 40 days ago gives
     * that date as "dd.MM". A future time prints as a clock time.
     */
    public static String humanFriendlyDateVkStyle(final Date created) {
        Date currentDate = new Date();

        //in milliseconds
        final Long diff = currentDate.getTime() - created.getTime();

        final long second = 1000;
        final long minute = second * 60;
        final long hour = minute * 60;
        final long day = hour * 24;

        //if less than 24h
        if (diff < day)
        {
            return timeFormat.format(created);
        }
        else if (diff > day && diff < day * 2)
        {
            return StringUtil.getStringResource(YESTERDAY);
        }
        else if (diff < day * 365)
        {
            return dateFormat.format(created);
        }
        return StringUtil.getStringResource(OVER_A_YEAR_AGO);
    }
}
