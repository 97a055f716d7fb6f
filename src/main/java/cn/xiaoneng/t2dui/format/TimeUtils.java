/*
 * Formats epoch-millisecond strings into display text in the default time zone: times from today
 * show as HH:mm:ss and other days as yyyy-MM-dd HH:mm:ss. formatByHourPeriod gets the current time
 * through getCurrentTimeString and parseDateTime, compares calendar days with isSameDay, then
 * picks formatTimeOfDay or formatDateTime. Millisecond values pass between these methods as
 * decimal strings, and padTimestamp widens short ones to 13 digits. A separate static helper moves
 * an EditText cursor to the end.
 */
package cn.xiaoneng.t2dui.format;

import android.annotation.SuppressLint;
import android.text.Selection;
import android.text.Spannable;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TimeUtils {

    public static TimeUtils instance = null;

    /**
     * Creates a fresh instance on every call and overwrites the static field; the class keeps no
     * per-instance state, so these instances are interchangeable.
     */
    public static TimeUtils getInstance() {
        instance = new TimeUtils();
        return instance;
    }

    public String getCurrentTimeString() throws ParseException {
        SimpleDateFormat d = null;
        Date date = new Date();

        // Formatting to whole seconds and parsing back drops the milliseconds, so a current time
        // ending in .789 comes back as a millis string ending in 000.
        d = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String dataStr = d.format(date);
        Date newDate = d.parse(dataStr);

        String currenTimeString = formatMillis(newDate.getTime());
        return currenTimeString;
    }

    public String formatMillis(long millis) throws NumberFormatException, ParseException {
        return millis + "";
    }

    public String formatByHourPeriod(Date date) throws ParseException {

        String timestamp = "";

        // The current time arrives as a millis string with the milliseconds cut off, and
        // parseDateTime turns it into a Date for the day comparison.
        Date sysDate = parseDateTime(TimeUtils.getInstance().getCurrentTimeString());

        boolean isSameDay = isSameDay(date, sysDate);

        // On the same calendar day, every hour from 0 to 23 matches one of these branches, and
        // each gives HH:mm:ss; any other day gets the full date and time.
        if (isSameDay) {
            if (date.getHours() < 12 && date.getHours() >= 6) {
                timestamp = formatTimeOfDay(date.getTime() + "");
            } else if (date.getHours() >= 12 && date.getHours() <= 13) {
                timestamp = formatTimeOfDay(date.getTime() + "");
            } else if (date.getHours() < 18 && date.getHours() > 13) {
                timestamp = formatTimeOfDay(date.getTime() + "");
            } else if (date.getHours() < 24 && date.getHours() >= 18) {
                timestamp = formatTimeOfDay(date.getTime() + "");
            } else if (date.getHours() < 6 && date.getHours() >= 0) {
                timestamp = formatTimeOfDay(date.getTime() + "");
            } else {
                timestamp = formatDateTime(date.getTime() + "");
            }

        } else {
            timestamp = formatDateTime(date.getTime() + "");
        }

        return timestamp;
    }

    public Date parseDateTime(String dateTime) throws ParseException {
        // The argument must be a decimal millisecond count; any other text throws
        // NumberFormatException.
        Long millis = Long.parseLong(dateTime);
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatting and then parsing with a seconds pattern truncates to whole seconds, so a
        // value ending in 500 ms comes back ending in 000.
        Date newDate = d.parse(d.format(millis));
        return newDate;

    }

    public String formatTimeOfDay(String dateTime) throws ParseException {
        Long millis = Long.parseLong(dateTime);
        SimpleDateFormat d = new SimpleDateFormat("HH:mm:ss");
        String dataStr = d.format(new Date(millis));
        return dataStr;
    }

    public String formatDateTime(String dateTime) {
        Long millis = Long.parseLong(dateTime);
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dataStr = d.format(new Date(millis));
        return dataStr;
    }

    public boolean isSameDay(Date sourceTime, Date otherTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(sourceTime);
        Calendar otherCal = Calendar.getInstance();
        otherCal.setTime(otherTime);
        // Compares year, month and day of month in the default calendar and ignores the time of
        // day.
        boolean sameDay = cal.get(Calendar.YEAR) == otherCal.get(Calendar.YEAR)
                && cal.get(Calendar.MONTH) == otherCal.get(Calendar.MONTH)
                && cal.get(Calendar.DATE) == otherCal.get(Calendar.DATE);
        return sameDay;
    }

    public static void moveCursorToEnd(EditText edittext) {
        CharSequence text = edittext.getText();
        // Only Spannable text has its selection collapsed to the end; other text is left as it is.
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    public String padTimestamp(String timestamp) {
        // Null or blank input is replaced by the current time in milliseconds.
        if (timestamp == null || timestamp.trim().length() == 0) {
            timestamp = String.valueOf(System.currentTimeMillis());
        } else {
            // Short values get zeros appended, not prefixed, so "12345" becomes "1234500000000"
            // and a 10-digit seconds value is scaled to milliseconds; values of 13 or more
            // characters pass through unchanged.
            if (timestamp.length() < 13) {
                int diff = 13 - timestamp.length();
                String tmp = "";
                for (int i = 0; i < diff; i++) {
                    tmp += "0";
                }
                timestamp += tmp;
            }
        }

        return timestamp;
    }
}
