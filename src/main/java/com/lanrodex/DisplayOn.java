/*
 * Activity that wakes the screen over the lock screen and keeps it on briefly. onCreate shows it
 * over the keyguard, keeps the screen on and schedules AppUtils.turnScreenOn after 300 ms. onStart
 * takes a partial wake lock kept in static fields and, unless the launching intent has the indef
 * extra, finishes after 4000 ms. Any touch finishes the activity, and onStop releases the wake
 * lock.
 */
package com.lanrodex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import util.AppUtils;

public class DisplayOn extends Activity
{
    /**
     * Static, so the lock outlives the instance. onStart creates a new one only when none is held,
     * which avoids stacking acquisitions.
     */
    public static PowerManager powerManager;
    public static WakeLock wakeLock;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        KeyguardManager km;
        View myView;

        super.onCreate(savedInstanceState);
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        /* El método wakeUpScreen debe ejecutarse desde el thread principal de android */
        mainThreadHandler.postDelayed(() -> wakeUpScreen(), 300);

        // From Android 8.1 these activity methods replace the window flags used on older releases.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            km.requestDismissKeyguard(this, null);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }

        myView=getWindow().getDecorView();
        // Keeps the display on while this window is visible; the partial wake lock keeps only the
        // CPU running.
        myView.setKeepScreenOn(true);
        myView.setOnTouchListener((view, event) -> finishOnTouch(view, event));
    }

    @SuppressLint({"InvalidWakeLockTag", "MissingPermission"})
    @Override
    protected void onStart()
    {
        super.onStart();

        boolean indef;
        Intent intent = getIntent();

        // Check whether the activity must stay open indefinitely
        indef = intent.hasExtra("indef");

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if( wakeLock==null || !wakeLock.isHeld())
            try
            {
                wakeLock= powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
                // acquire has no timeout, so the lock stays held until onStop releases it.
                wakeLock.acquire();
            }
            catch (Exception ex)
            {
                AppUtils.logError(ex);
            }

        // Only the presence of the indef extra matters, not its value. With it set, only a touch
        // closes the activity.
        if(indef)
            return;

        // Each onStart posts its own 4000 ms finish, so an activity started again after being
        // hidden gets a new timer.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        /*
         El método finish debe ejecutarse desde el thread principal.
         Finaliza tras un periodo de 4000 ms
         */
        mainThreadHandler.postDelayed(this::finish, 4000);
    }

    @Override
    public void onStop()
    {
        // The release pairs with the acquire in onStart, so each visible period holds at most one
        // lock.
        if ((wakeLock != null) && wakeLock.isHeld())
        {
            DisplayOn.wakeLock.release();
        }
        super.onStop();
    }

    private boolean finishOnTouch(View view, MotionEvent event)
    {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        /*
         El método finish debe ejecutarse desde el thread principal.
         Al tocar la pantalla se cierra la actividad.
         */
        mainThreadHandler.post(this::finish);

        // Returning true consumes the touch, so the view does not handle it further.
        return true;
    }

     private void wakeUpScreen()
     {
         AppUtils.turnScreenOn(this);
     }
}
