/*
 * Runs a one-shot 90-second watchdog alarm. postScheduleAlarm posts scheduleAlarm to the main
 * thread, which arms a wakeup broadcast back to this receiver and clears alarmIdle; cancelAlarm
 * disarms it and sets alarmIdle again. A broadcast that arrives while the alarm is armed and
 * ServiceLoc reports the service active is passed to AppUtils as a timeout. Unless skipRestart was
 * requested, the receiver then notifies once while the alarmant flag is unset, logs the timeout
 * and restarts the service, either by a private broadcast or by a one-time WorkManager job running
 * BackgroundTask. In every other case the alarm is cancelled, and the two static flags carry state
 * between the scheduling calls and the receiver.
 */
package com.lanrodex;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import util.AppUtils;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver
{
    /**
     * True while no alarm is armed. scheduleAlarm clears it and cancelAlarm sets it, and onReceive
     * handles a timeout only while it is false.
     */
    public static boolean alarmIdle=true;

    /**
     * Overwritten on every scheduleAlarm call. When true, a firing alarm is still passed to
     * AppUtils.handleAlarmTimeout, but no notification, log entry or restart follows.
     */
    public static boolean skipRestart=false;

    @SuppressLint("UnspecifiedImmutableFlag")
    public static void cancelAlarm(Context context)
    {
        // The target class, request code 1 and flags match those in scheduleAlarm, so getBroadcast
        // yields a PendingIntent equal to the armed one, which is what AlarmManager.cancel matches
        // on.
        Intent i=new Intent(context, AlarmManagerBroadcastReceiver.class);
        @SuppressLint("UnspecifiedImmutableFlag")
        PendingIntent si=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)?
            PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
            PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(si);
        alarmIdle=true;
    }

    private static void scheduleAlarm(boolean skipRestart, Context context)
    {
        AlarmManagerBroadcastReceiver.skipRestart=skipRestart;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmManagerBroadcastReceiver.class);

        PendingIntent pi;
        pi=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)?
            PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) :
            PendingIntent.getBroadcast(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // One-shot wakeup alarm 90 000 ms after the current wall-clock time. set replaces any
        // earlier alarm with an equal PendingIntent, so repeated calls keep only the latest
        // deadline.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 90 * 1000, pi);
        alarmIdle = false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if( context==null)
            return;

        // A firing after cancelAlarm, or one while the service is inactive, takes the else branch,
        // which only disarms and marks the alarm idle.
        if ((!alarmIdle) && ServiceLoc.isServiceActive())
        {
            try
            {
                AppUtils.handleAlarmTimeout(context);

                // Si skipRestart==true no hay que reiniciar el servicio
                if( skipRestart)
                    return;

                final String TIMEOUT="Timeout";
                SharedPreferences p = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = p.edit();

                /*
                    Solo se notifica y se borran los intentos de arranque
                    si el flag alarmant no está activo
                */
                if( !p.getBoolean("alarmant", false))
                {
                    AppUtils.showNotification(context, context.getString(R.string.noGPSbkg), true, null);
                    editor.putString("pmintents", "");
                    editor.putString("startupappintents", "");
                    // With alarmant stored as true, later timeouts skip the notification and the
                    // reset of both intent lists for as long as the flag stays set.
                    editor.putBoolean("alarmant", true);
                    editor.apply();
                }

                AppUtils.writeLog(context, TIMEOUT, AppUtils.now());

                // A running service is asked to restart through a broadcast delivered only to
                // holders of the private permission. Otherwise BackgroundTask relaunches it from
                // WorkManager.
                if( ServiceLoc.serviceRunning)
                    context.sendBroadcast(new Intent("com.lanrodex.REINICIA_SERVICIO"), "com.lanrodex.PRIVATE");
                else
                {
                    // Reiniciamos el servicio con un OneTimeRequest
                    final OneTimeWorkRequest ttr = new OneTimeWorkRequest.Builder(BackgroundTask.class).build();
                    WorkManager.getInstance(context).enqueue(ttr);
                }

                // Esperamos 1 segundo y seguimos
                AppUtils.sleep(1000);

            } catch (Exception ex)
            {
                // Any exception in the timeout handling is only logged, so onReceive returns
                // normally and alarmIdle keeps its value.
                AppUtils.logError(ex);
            }
        }
        else
            cancelAlarm(context);
    }

    /*
    Programa la alarma desde el thread principal de android
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    public static void postScheduleAlarm(Context c, boolean skip)
    {
        // mainThreadHandler ejecuta scheduleAlarm desde el thread principal de android
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        mainThreadHandler.post(() -> scheduleAlarm(skip, c));
    }
}
