/*
 * Formats timestamps of the pattern yyyy-MM-dd HH:mm:ss for display and produces timestamps for
 * now and for a week ahead. The chat methods read the input as UTC and convert it to the device
 * zone. They then label it "yesterday", show the time for today and show day/month otherwise.
 * Every call builds its own SimpleDateFormat instances. An unparsable input makes a method print
 * or log the error and return null.
 */
package com.belvidex.model.helper;

import android.content.Context;
import android.text.format.DateFormat;

import com.belvidex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {
    /**
     * Returns the current time in the device's zone as yyyy-MM-dd HH:mm:ss.
     */
    public static String GetCurrentDateAsString()
    {
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getDefault());
        String nowAsISO = sdf.format(new Date());
        return nowAsISO;

    }

    /**
     * Date.getTime is milliseconds since the epoch, which is independent of time zone.
     */
    public static long getCurrentMillisUTC() {

        return new Date().getTime();
    }

    /**
     * Adds seven days to now and formats the result in UTC, so the string matches the UTC
     * timestamps the parsing methods expect.
     */
    public static String getDateExpirationAlert() {
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(  TimeZone.getTimeZone("UTC"));
        Calendar calendar=Calendar.getInstance(TimeZone.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR,+7);
        ErrorHelper.logError("expiration date alert",sdf.format(calendar.getTime()));
        return sdf.format(calendar.getTime());
    }

    /**
     * Reads strDate as UTC, then formats and re-parses it in the device zone to fill a local
     * Calendar. For example, 23:30 UTC seen from UTC+2 is 01:30 on the next local day, so the day
     * tests use the local day.
     */
    public static String getDateChat(Context context, String strDate) {
        try {


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            sdf.setTimeZone(  TimeZone.getTimeZone("UTC"));
           Date date = null;
            date = sdf.parse(strDate);


            SimpleDateFormat sdfb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            sdfb.setTimeZone(  TimeZone.getDefault());
            String newstrDate = sdfb.format(date);



            Calendar yesterday = Calendar.getInstance(TimeZone.getDefault());
            // Calendar.add rolls the year over as well, so comparing both YEAR and DAY_OF_YEAR
            // still matches "yesterday" across the first day of a year.
            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            Calendar calendarDate = Calendar.getInstance(TimeZone.getDefault());
            calendarDate.setTime(sdfb.parse(newstrDate));

            Calendar today = Calendar.getInstance(TimeZone.getDefault());






            if (yesterday.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.yesterday);
            } else if (today.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)) {
                SimpleDateFormat sdd = new SimpleDateFormat("HH:mm");

                sdd.setTimeZone(  TimeZone.getDefault());
                return sdd.format(date);
            } else {

                // A new SimpleDateFormat uses the device's default zone, so day/month is also
                // shown in local time.
                String time = new SimpleDateFormat("dd/MM").format(date);

                return time;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Same labelling as getDateChat, but it catches every exception, such as one from a null
     * input, and also logs it through ErrorHelper.
     */
    public static String getDateChatRoom(Context context, String strDate) {
        try {


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            sdf.setTimeZone(  TimeZone.getTimeZone("UTC"));
            Date date = null;
            date = sdf.parse(strDate);


            SimpleDateFormat sdfb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            sdfb.setTimeZone(  TimeZone.getDefault());
            String newstrDate = sdfb.format(date);



            Calendar yesterday = Calendar.getInstance(TimeZone.getDefault());
            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            Calendar calendarDate = Calendar.getInstance(TimeZone.getDefault());
            calendarDate.setTime(sdfb.parse(newstrDate));

            Calendar today = Calendar.getInstance(TimeZone.getDefault());






            if (yesterday.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.yesterday);
            } else if (today.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)) {
                SimpleDateFormat sdd = new SimpleDateFormat("HH:mm");

                sdd.setTimeZone(  TimeZone.getDefault());
                return sdd.format(date);
            } else {

                String time = new SimpleDateFormat("dd/MM").format(date);

                return time;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorHelper.logError("error date",e.toString());
        }
        return null;
    }
    /**
     * Parses strDate as UTC and formats it with the caller's pattern, e.g. "dd/MM/yyyy", in the
     * device's default zone.
     */
    public static String getDate(String strDate, String format) {
        try {


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            sdf.setTimeZone(  TimeZone.getTimeZone("UTC"));
            Date date = null;
            date = sdf.parse(strDate);


            SimpleDateFormat sdfb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            sdfb.setTimeZone(  TimeZone.getDefault());
            sdfb.format(date);


            String time = new SimpleDateFormat(format).format(date);

            return time;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Returns the "today" or "yesterday" string when the timestamp falls on that day, with all
     * three calendars set to UTC so the days are compared in UTC. Any other day is re-parsed in
     * the device zone and shown in the locale's long date format.
     */
    public  static String getDateTitle(Context context, String currentDate) {
        try {


            SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            sdfd.setTimeZone(  TimeZone.getTimeZone("UTC"));
            Date date = sdfd.parse(currentDate);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            sdf.setTimeZone( TimeZone.getTimeZone("UTC"));
            String strDate = sdf.format(date);

            Calendar yesterday = Calendar.getInstance();
            yesterday.setTimeZone( TimeZone.getTimeZone("UTC"));

            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTimeZone(  TimeZone.getTimeZone("UTC"));
            calendarDate.setTime(sdf.parse(strDate));

            Calendar today = Calendar.getInstance(TimeZone.getDefault());
            today.setTimeZone(  TimeZone.getTimeZone("UTC"));


            ErrorHelper.logError("date real utc",currentDate+"-"+yesterday.get(Calendar.DAY_OF_YEAR)+"-"+ calendarDate.get(Calendar.DAY_OF_YEAR)+"-"+today.get(Calendar.DAY_OF_YEAR)+"-"+sdf.parse(strDate) );











            if (yesterday.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.yesterday);
            } else if (today.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == calendarDate.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.today);
            } else {
                SimpleDateFormat sdfb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                sdfb.setTimeZone(TimeZone.getDefault());
                Date date1 = sdfb.parse(currentDate);


                return DateFormat.getLongDateFormat(context).format(date1);

            }
        }
        catch (Exception   e) {
            e.printStackTrace();
            ErrorHelper.logError("error date",e.toString());
        }

        return null;
    }
    /**
     * Reads strDate in the device's zone, not UTC, and returns only its HH:mm part, so no zone
     * shift takes place.
     */
    public static String getDateHour(Context context, String strDate  ) {
        try {



            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            sdf.setTimeZone(  TimeZone.getDefault());
            Date date = sdf.parse(strDate);




                SimpleDateFormat sdd = new SimpleDateFormat("HH:mm");

                return sdd.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
