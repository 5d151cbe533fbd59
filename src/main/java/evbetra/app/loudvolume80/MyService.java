/*
 * Runs as a foreground service that applies the stored settings to global output-mix effects: each
 * equalizer band level from MyShared, and a LoudnessEnhancer gain taken from the speaker boost
 * unless equalizer-boost mode is on. onCreate starts the foreground notification, registers the
 * local settings receiver and the shutdown receiver, creates the effects and applies everything
 * once through turnOnAll. Each local broadcast from MainActivity repeats turnOnAll, rereading all
 * values from MyShared. onDestroy releases the effects and unregisters both receivers.
 */
package evbetra.app.loudvolume80;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class MyService extends Service {

    MyShared myShared;
    Equalizer equalizer;
    static Context context;
    private LoudnessEnhancer le;
    public static final int NOMINAL_RANGE_HIGH = 1500;
    public static final int LOUDNESS_RANGE = 750;
    int boostValue;
    final static int SERVICE_ID = 12008;

    /**
     * Used as the effect priority; a higher value takes control of the shared equalizer from
     * lower-priority instances.
     */
    private static final int PRIORITY = 87654325;
    public static String MSERVICEBROADCASTRECEIVERACTION = "evbetra.app.speakerbooster80_80001111202928";

    ShutdownReceiver shutdownReceiver;
    NotificationUtils notificationUtils;

    public MyService() {
        equalizer = null;
        le = null;
        boostValue = 0;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        notificationUtils = NotificationUtils.getInstance(context);
        // Must run in onCreate, before the settings are applied, so the service runs in the
        // foreground with its ongoing notification.
        startForeground(SERVICE_ID, notificationUtils.createInfoNotification("Loud Volume Booster"));

        myShared = new MyShared(getApplicationContext());
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceBroadcastReceiver, new IntentFilter(MSERVICEBROADCASTRECEIVERACTION));

        // Global equalizer on audio session 0, the output mix.
        equalizer = new Equalizer(PRIORITY, 0);

        // LoudnessEnhancer exists from KitKat. If creation fails, le stays null and setLoudnessGain
        // does nothing.
        if(android.os.Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT){
            try {
                le = new LoudnessEnhancer(0);
            } catch (Exception e) {
                le = null;
            }
        }

        shutdownReceiver = new ShutdownReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        registerReceiver(shutdownReceiver, filter);

        // Applies the saved settings right away, so a restarted service resumes with the user's
        // values without any broadcast.
        turnOnAll();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it, and onCreate then
        // reapplies the saved settings.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (le != null) {
            le.release();
        }
        if (equalizer != null){
            // Switches the equalizer to preset 0 before it is released.
            equalizer.usePreset((short) 0);
            equalizer.release();
        }

        unregisterReceiver(shutdownReceiver);
        notificationUtils.clearNotification();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceBroadcastReceiver);
    }

    private void turnOnAll(){
        setMyEqualizer();
        setSpeakerBoost();
    }

    private void setMyEqualizer(){
        equalizer.setEnabled(true);
        final short numberFrequencyBands = equalizer.getNumberOfBands();
        for (short i = 0; i < numberFrequencyBands; i++){
            // Stored levels are millibels written by MainActivity; a band with no stored value
            // gets 0.
            equalizer.setBandLevel(i, (short) myShared.getEqualizer(i));
        }
    }

    public void setSpeakerBoost(){
        // In equalizer-boost mode the boost is shown as band levels instead, so the loudness gain
        // is forced to 0.
        if (myShared.getIsEqualizerBoost()){
            boostValue = 0;
        }else{
            boostValue = myShared.getSpeakerBoost();
        }

        setLoudnessGain();
    }

    @SuppressLint("NewApi")
    public void setLoudnessGain() {
        if (le != null) {
            // Gain in millibels, 7.5 per boost unit, e.g. boost 200 gives 200*750/100 = 1500 and
            // boost 1500 gives 11250.
            final int gain = boostValue * LOUDNESS_RANGE / 100;
            Log.v("SpeakerBoost", "setting loudness boost to " + gain + " in state " + le.getEnabled() + " " + le.hasControl());
            try {
                // The enhancer is switched only when its state differs, so it is on exactly when
                // the gain is above zero.
                if (le.getEnabled() != (gain > 0)) le.setEnabled(gain > 0);
                if (android.os.Build.VERSION_CODES.KITKAT <= android.os.Build.VERSION.SDK_INT) {
                    le.setTargetGain(gain);
                }
            } catch (Exception e) {
                Log.e("SpeakerBoost", "le " + e);
            }
        }
    }

    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast on this action reapplies every setting; the intent's extras are not
            // read.
            turnOnAll();
        }
    };
}
