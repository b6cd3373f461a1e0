package app.notification;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Daily quiet period of a push, e.g. {"start": "22:00", "end": "08:00", "timezone": "Asia/Tokyo"}.
 * Times are "HH:mm"; without a timezone the device's is used. A window whose end is before its
 * start runs over midnight; equal start and end make an empty window.
 */
public final class BlackoutWindow {
    private final int startMinute;
    private final int endMinute;
    private final TimeZone timeZone;

    private BlackoutWindow(int startMinute, int endMinute, TimeZone timeZone) {
        this.startMinute = startMinute;
        this.endMinute = endMinute;
        this.timeZone = timeZone;
    }

    public static BlackoutWindow parse(JSONObject blackout) throws BlackoutSchemaException {
        int start = parseMinute(blackout, "start");
        int end = parseMinute(blackout, "end");
        TimeZone timeZone = TimeZone.getDefault();
        String zoneId = blackout.optString("timezone", "");
        if (!zoneId.isEmpty()) {
            timeZone = TimeZone.getTimeZone(zoneId);
            // getTimeZone answers GMT for an unknown id instead of failing.
            if (!timeZone.getID().equals(zoneId)) {
                throw new BlackoutSchemaException("unknown timezone: " + zoneId);
            }
        }
        return new BlackoutWindow(start, end, timeZone);
    }

    private static int parseMinute(JSONObject blackout, String key) throws BlackoutSchemaException {
        String value = blackout.optString(key, "");
        String[] parts = value.split(":");
        if (parts.length != 2) {
            throw new BlackoutSchemaException("invalid " + key + ": " + value);
        }
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                throw new BlackoutSchemaException("invalid " + key + ": " + value);
            }
            return hour * 60 + minute;
        } catch (NumberFormatException e) {
            throw new BlackoutSchemaException("invalid " + key + ": " + value, e);
        }
    }

    public boolean isBlackedOut(long epochSeconds) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(epochSeconds * 1000L);
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        if (startMinute <= endMinute) {
            return minute >= startMinute && minute < endMinute;
        }
        return minute >= startMinute || minute < endMinute;
    }
}
