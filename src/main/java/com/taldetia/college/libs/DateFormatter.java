/*
 * Turns a GregorianCalendar into a Jalali one by converting on the fly. get and set on YEAR, MONTH
 * and DAY_OF_MONTH convert between the inner Gregorian fields and Jalali values with toJalali and
 * toGregorian, while all other fields pass through unchanged. getActualMaximum gives Jalali month
 * lengths, and fromTimestamp builds a FormattedDate that prints the date either with the Persian
 * month name or as numbers.
 */
package com.taldetia.college.libs;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The Persian (Jalali) calendar: a Calendar whose YEAR, MONTH (0-based) and DAY_OF_MONTH are
 * Jalali, and formatting of timestamps as Jalali dates.
 */
public class DateFormatter extends GregorianCalendar {

    /**
     * Indexed by the Jalali month minus one; defaultMonthNames holds the same months in Latin
     * letters.
     */
    public static final String[] persianMonthNames = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    public static final String[] defaultMonthNames = {"Farvardin", "Ordibehesht", "Khordad", "Tir", "Mordad", "Shahrivar",
            "Mehr", "Aban", "Azar", "Dey", "Bahman", "Esfand"};

    /** A Jalali date: year, month 1..12 and day. */
    public static class FormattedDate {
        private final int year, month, day;

        FormattedDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /** e.g. "12 مرداد 1397" */
        public String getDateString() {
            // The month must be 1..12, or the name lookup throws.
            return day + " " + persianMonthNames[month - 1] + " " + year;
        }

        /** e.g. "1397/05/12" */
        @Override
        public String toString() {
            return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
        }
    }

    /** Today, in the device's time zone. */
    public DateFormatter(Locale locale) {
        super(locale);
    }

    /** The Jalali date of a time in milliseconds, in the device's time zone. */
    public static FormattedDate fromTimestamp(long millis) {
        DateFormatter calendar = new DateFormatter(Locale.getDefault());
        calendar.setTimeInMillis(millis);
        // MONTH is 0-based here, as in Calendar, so 1 is added to store a month in 1..12.
        return new FormattedDate(calendar.get(YEAR), calendar.get(MONTH) + 1, calendar.get(DAY_OF_MONTH));
    }

    public static FormattedDate format(long millis) {
        return fromTimestamp(millis);
    }

    @Override
    public int get(int field) {
        if (field != YEAR && field != MONTH && field != DAY_OF_MONTH)
            return super.get(field);
        int[] jalali = toJalali(super.get(YEAR), super.get(MONTH) + 1, super.get(DAY_OF_MONTH));
        // Each call converts the full Gregorian date; MONTH returns the Jalali month minus one to
        // keep Calendar's 0-based rule.
        return field == YEAR ? jalali[0] : field == MONTH ? jalali[1] - 1 : jalali[2];
    }

    @Override
    public void set(int field, int value) {
        if (field != YEAR && field != MONTH && field != DAY_OF_MONTH) {
            super.set(field, value);
            return;
        }
        // The other two Jalali parts are read from the current date so that setting one part keeps
        // the rest; the triple is then converted back and stored as Gregorian fields.
        int[] jalali = {get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH)};
        jalali[field == YEAR ? 0 : field == MONTH ? 1 : 2] = field == MONTH ? value + 1 : value;
        int[] gregorian = toGregorian(jalali[0], jalali[1], jalali[2]);
        super.set(YEAR, gregorian[0]);
        super.set(MONTH, gregorian[1] - 1);
        super.set(DAY_OF_MONTH, gregorian[2]);
    }

    /** The Jalali month's length for DAY_OF_MONTH: 31, 30, and 29 or 30 for Esfand. */
    @Override
    public int getActualMaximum(int field) {
        if (field != DAY_OF_MONTH)
            return super.getActualMaximum(field);
        int month = get(MONTH) + 1;
        if (month < 12)
            return month <= 6 ? 31 : 30;
        int[] gregorian = toGregorian(get(YEAR), 12, 30);
        // Esfand 30 is converted to Gregorian and back: if that day exists, the round trip stays
        // in month 12 and the answer is 30; in a year without it, the date rolls into Farvardin of
        // the next year and the answer is 29.
        return toJalali(gregorian[0], gregorian[1], gregorian[2])[1] == 12 ? 30 : 29;
    }

    /** Gregorian year, month 1..12, day to Jalali {year, month 1..12, day}. */
    public static int[] toJalali(int gy, int gm, int gd) {
        int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + daysBeforeMonth[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // The first six months have 31 days, 6 × 31 = 186 days in all: day offset 0 gives month 1
        // day 1, and offset 186 falls to the next branch as month 7 day 1.
        if (days < 186)
            return new int[]{(int) jy, 1 + (int) (days / 31), 1 + (int) (days % 31)};
        return new int[]{(int) jy, 7 + (int) ((days - 186) / 30), 1 + (int) ((days - 186) % 30)};
    }

    /** Jalali year, month 1..12, day to Gregorian {year, month 1..12, day}. */
    public static int[] toGregorian(int jy, int jm, int jd) {
        jy += 1595;
        long days = -355668 + 365L * jy + (jy / 33) * 8 + ((jy % 33) + 3) / 4 + jd + (jm < 7 ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
        long gy = 400 * (days / 146097);
        days %= 146097;
        if (days > 36524) {
            gy += 100 * (--days / 36524);
            days %= 36524;
            if (days >= 365)
                days++;
        }
        gy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            gy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        long gd = days + 1;
        boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
        int[] monthDays = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 0;
        // Walks through the month lengths: a day of the year of 45 in a common year passes
        // January's 31 days and leaves February 14.
        while (gm < 12 && gd > monthDays[gm]) {
            gd -= monthDays[gm];
            gm++;
        }
        return new int[]{(int) gy, gm + 1, (int) gd};
    }
}
