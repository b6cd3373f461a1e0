package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.work.impl.WorkDatabase;

import o1.m_2;

import x1.i_2;
import x1.j_2;
import x1.l_2;

import y1.k_2;

/**
 * Utilities for setting and cancelling the alarms that start work with a given id.
 */
public abstract class AlarmUtils {

    /**
     * Log tag shared by every message in this class.
     */
    public static final String TAG = m_2.i("Alarms");

    /**
     * Creates an exact alarm in order to reschedule stopped work.
     */
    public static abstract class ExactAlarmSetter {
        /**
         * Sets an exact alarm with the given type, trigger time and PendingIntent.
         */
        public static void setExactAlarm(
                AlarmManager alarmManager,
                int rtcWakeup,
                long nextAlarm,
                PendingIntent pendingIntent
                ) {
            alarmManager.setExact(rtcWakeup, nextAlarm, pendingIntent);
        }
    }

    /**
     * Cancels any already existing alarm for the given work id and removes its stored system id.
     *
     * @param context      The application {@link Context}
     * @param workDatabase The {@link WorkDatabase} that holds the system ids related
     *                     to already existing alarms
     * @param workSpecId   The identifier of the work
     */
    public static void cancelAlarm(
            Context context,
            WorkDatabase workDatabase,
            x1.m_2 workSpecId) {

        // When no system id is stored for the work, there is no alarm to cancel and the database
        // is left unchanged.
        j_2 workSpecIdDao = workDatabase.F();
        i_2 systemIdInfo = workSpecIdDao.e(workSpecId);

        if (systemIdInfo != null) {
            // Cancel first: the stored id is the request code needed to rebuild the matching
            // PendingIntent.
            cancelExistingAlarm(context, workSpecId, systemIdInfo.c);
            m_2.e().a(TAG, "Removing SystemIdInfo for workSpecId (" + workSpecId + ")");
            workSpecIdDao.b(workSpecId);
        }
    }

    public static void cancelExistingAlarm(
            Context context,
            x1.m_2 workSpecId,
            int alarmId
            ) {

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // FLAG_NO_CREATE returns null when no PendingIntent with this request code and an equal
        // intent exists, so cancelling never creates one.
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                alarmId,
                androidx.work.impl.background.systemalarm.a_2.b(context, workSpecId),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        // getSystemService may return null; with no service or no matching intent this method does
        // nothing.
        if (pendingIntent != null && alarmManager != null) {
            m_2.e().a(TAG,
                    "Cancelling existing alarm with (workSpecId, systemId) " + "("
                            + workSpecId + ", " + alarmId + ")");

            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Sets, replaces or reschedules an existing alarm.
     *
     * @param context      The application {@link Context}
     * @param workDatabase The {@link WorkDatabase} that holds the system ids related to
     *                     already existing alarms
     * @param workSpecId   The identifier of the work
     * @param triggerAt    The time when to start the alarm
     */
    public static void setDelayedAlarm(
            Context context,
            WorkDatabase workDatabase,
            x1.m_2 workSpecId,
            long triggerAt) {

        j_2 dao = workDatabase.F();
        i_2 systemIdInfo = dao.e(workSpecId);

        // Reuses the stored id, so the new alarm takes the request code of the one it replaces.
        if (systemIdInfo != null) {
            cancelExistingAlarm(context, workSpecId, systemIdInfo.c);
            setAlarm(context, workSpecId, systemIdInfo.c, triggerAt);
        } else {
            // The new id is stored before the alarm is set, so a later cancelAlarm can find it.
            k_2 idGenerator = new k_2(workDatabase);
            int alarmId = idGenerator.c();
            dao.a(l_2.a(workSpecId, alarmId));
            setAlarm(context, workSpecId, alarmId, triggerAt);
        }
    }

    /**
     * Sets an alarm given the alarm id.
     *
     * @param context the application context
     * @param workSpecId the id of the work to schedule
     * @param alarmId the alarmId
     * @param triggerAt when the alarm needs to be triggered
     */
    public static void setAlarm(
            Context context,
            x1.m_2 workSpecId,
            int alarmId,
            long triggerAt) {

        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                alarmId,
                androidx.work.impl.background.systemalarm.a_2.b(context, workSpecId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (alarmManager != null) {
            // RTC_WAKEUP reads triggerAt as wall-clock milliseconds since the epoch and wakes the
            // device.
            ExactAlarmSetter.setExactAlarm(
                    alarmManager,
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent);
        }
    }
}
