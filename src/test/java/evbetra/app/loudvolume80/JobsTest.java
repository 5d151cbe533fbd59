/*
 * Robolectric tests that check MainActivity and MyService against the settings they share through
 * MyShared on the test Application. Each test seeds the store first, opens the screen with open()
 * or a controller, and creates MyService directly where needed, because Robolectric only records a
 * started service and does not create it. Asserts then read the store, the views, and the
 * equalizer and loudness effects that the screen and service keep in private fields, reached by
 * reflection. idle() runs between a user action and the asserts so that work queued on the main
 * looper has finished.
 */
package evbetra.app.loudvolume80;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** One test per job of shared/JOBS.md, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The same Application backs the test's MyShared and the app's, so values set here before a
     * screen or service is created are the ones they read at start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyShared myShared = new MyShared(app);

    /**
     * Drains the main looper's queue, so local broadcasts and posted work from the screen reach
     * the service before anything is checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() drives create, start, postCreate, resume and visible; the idle afterwards lets
     * anything resume queued finish.
     */
    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** The effects the app holds privately: the screen's mEqualizer, the service's le. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's own class, so a renamed field or one declared
        // in a superclass throws NoSuchFieldException and fails the test.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static int gain(MyService service) throws ReflectiveOperationException {
        // The target gain is a float in millibels; the int cast lets tests compare exact values
        // such as 5625.
        return (int) JobsTest.<LoudnessEnhancer>field(service, "le").getTargetGain();
    }

    private static Equalizer screenEqualizer(MainActivity activity) throws ReflectiveOperationException {
        return field(activity, "mEqualizer");
    }

    /**
     * Released effects throw IllegalStateException on use, so a cheap getter is a probe that
     * changes nothing.
     */
    private static boolean released(AudioEffect effect) {
        try {
            effect.getEnabled();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /**
     * The band bars use the band index itself as their view id, so band 0 is found with id 0.
     */
    private static SeekBar band(MainActivity activity, int band) {
        return activity.findViewById(band);
    }

    @Test
    public void mainScreenShowsStoredSettingsAndOneRowPerBand() throws Exception {
        myShared.setIsOn(true);
        myShared.setEqualizer(1, 300);
        myShared.setSpeakerBoost(750);
        myShared.setIsEqualizerBoost(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Before the first resume the bars show the equalizer's own levels: 0 mB is mid-way.
        assertEquals(1500, band(controller.get(), 0).getProgress());
        // This is the equalizer built during create; resume replaces it and must release this one.
        Equalizer created = screenEqualizer(controller.get());
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        idle();
        assertTrue(released(created));

        assertTrue(activity.switchButton.isChecked());
        assertTrue(activity.switchButtonEqualizerBoost.isChecked());
        // A stored boost of 750 shows as progress 5000, a factor of 0.15 between the bar and the
        // store.
        assertEquals(5000, activity.speakerBooster.getProgress());
        LinearLayout equalizer = activity.findViewById(R.id.linearLayoutEqual);
        assertEquals("Equalizer", ((TextView) equalizer.getChildAt(0)).getText().toString());
        String[] hertz = {"60 Hz", "230 Hz", "910 Hz", "3600 Hz", "14000 Hz"};
        // One title, then a label and a row for each band: 1 + 2 × 5 = 11 children.
        assertEquals(1 + 2 * hertz.length, equalizer.getChildCount());
        for (int i = 0; i < hertz.length; i++) {
            assertEquals(hertz[i], ((TextView) equalizer.getChildAt(1 + 2 * i)).getText().toString());
            LinearLayout row = (LinearLayout) equalizer.getChildAt(2 + 2 * i);
            assertEquals("-15 dB", ((TextView) row.getChildAt(0)).getText().toString());
            assertEquals(band(activity, i), row.getChildAt(1));
            assertEquals("15 dB", ((TextView) row.getChildAt(2)).getText().toString());
        }
        // Progress is level plus 1500, so the stored 300 mB reads 1800 on a bar whose max of 3000
        // covers -1500..1500.
        assertEquals(1800, band(activity, 1).getProgress());
        assertEquals(3000, band(activity, 1).getMax());
    }

    @Test
    public void serviceSwitchStartsAndStopsTheService() {
        MainActivity activity = open().get();
        activity.switchButton.toggle(false);
        assertTrue(myShared.getIsOn());
        // The system would now create MyService from the started intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // Creating the service from that intent mirrors the system, so the second toggle stops a
        // live service.
        Robolectric.buildService(MyService.class, started).create();

        activity.switchButton.toggle(false);
        assertFalse(myShared.getIsOn());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceRunsInForegroundWithStoredEffectsAndCleansUpOnStop() throws Exception {
        // Stored values set before create are what the service applies at start.
        myShared.setEqualizer(2, 600);
        myShared.setSpeakerBoost(200);
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create();
        MyService service = controller.get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Loud Volume Booster", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Loud Volume Booster", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("booster_channel80", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(600, service.equalizer.getBandLevel((short) 2));
        // The loudness gain is the stored boost times 7.5: 200 × 7.5 = 1500.
        assertEquals(1500, gain(service));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification is the only one posted, and destroy must remove it.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        controller.destroy();
        assertTrue(released(service.equalizer));
        assertTrue(released(JobsTest.<LoudnessEnhancer>field(service, "le")));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // A receiver left registered would touch the released effects and throw.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MyService.MSERVICEBROADCASTRECEIVERACTION));
        idle();
    }

    @Test
    public void equalizerBoostSwitchStoresModeAndResetsBoost() throws Exception {
        myShared.setIsOn(true);
        myShared.setSpeakerBoost(750);
        MainActivity activity = open().get();
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // Outside boost mode, 750 × 7.5 = 5625 before the switch is flipped.
        assertEquals(5625, gain(service));

        activity.switchButtonEqualizerBoost.toggle(false);
        idle();
        assertTrue(myShared.getIsEqualizerBoost());
        assertEquals(0, activity.speakerBooster.getProgress());
        assertEquals(0, myShared.getSpeakerBoost());
        // Flipping the mode clears the boost in the bar, the store and the service together.
        assertEquals(0, gain(service));
        // A zero boost turns the screen's equalizer off.
        assertFalse(screenEqualizer(activity).getEnabled());
    }

    @Test
    public void speakerBoostBecomesLoudnessGainOutsideEqualizerBoostMode() throws Exception {
        myShared.setIsOn(true);
        MainActivity activity = open().get();
        MyService service = Robolectric.buildService(MyService.class).create().get();

        activity.speakerBooster.setProgress(5000);
        idle();
        // Progress 5000 × 0.15 stores 750, which the service turns into 750 × 7.5 = 5625.
        assertEquals(750, myShared.getSpeakerBoost());
        assertEquals(5625, gain(service));
        // Band 1 stays at 1500, a 0 mB level, so outside the mode the boost leaves the bands
        // alone.
        assertEquals(1500, band(activity, 1).getProgress());
    }

    @Test
    public void speakerBoostShapesBandsByFrequencyInEqualizerBoostMode() throws Exception {
        myShared.setIsOn(true);
        myShared.setIsEqualizerBoost(true);
        MainActivity activity = open().get();
        MyService service = Robolectric.buildService(MyService.class).create().get();

        activity.speakerBooster.setProgress(5000);
        idle();
        // For a boost of 750 each band takes a share by frequency: 0, half (375), full (750),
        // full, and three quarters (562.5 truncated to 562).
        int[] shaped = {0, 375, 750, 750, 562};
        for (short i = 0; i < shaped.length; i++) {
            assertEquals(shaped[i], myShared.getEqualizer(i));
            // Each bar shows its shaped level offset by 1500, and the service holds the same
            // level.
            assertEquals(shaped[i] + 1500, band(activity, i).getProgress());
            assertEquals(shaped[i], service.equalizer.getBandLevel(i));
        }
        assertTrue(screenEqualizer(activity).getEnabled());
        // The mode gives no loudness gain, whatever the stored boost.
        assertEquals(0, gain(service));
    }

    @Test
    public void nothingReachesTheServiceWhileTheSwitchIsOff() throws Exception {
        MainActivity activity = open().get();
        MyService service = Robolectric.buildService(MyService.class).create().get();

        // The store still takes both changes while the switch is off; only the service stays at
        // zero.
        activity.speakerBooster.setProgress(5000);
        band(activity, 3).setProgress(2500);
        idle();
        assertEquals(750, myShared.getSpeakerBoost());
        // Progress 2500 minus the 1500 offset stores 1000 mB for band 3.
        assertEquals(1000, myShared.getEqualizer(3));
        assertEquals(0, gain(service));
        assertEquals(0, service.equalizer.getBandLevel((short) 3));
    }

    @Test
    public void volumeSliderSetsMusicStream() {
        MainActivity activity = open().get();
        activity.volumeController.setProgress(5000);
        // The numbers fit a slider of 10000 over 15 music steps: 5000 is halfway and lands on step
        // 8.
        assertEquals(8, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeKeysStepTheStreamAndSliderOtherKeysGoOn() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        MainActivity activity = open().get();

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Key presses move the slider by the same rule: step 9 gives 9 × 10000 / 15 = 6000 and
        // step 8 gives 5333.
        assertEquals(6000, activity.volumeController.getProgress());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5333, activity.volumeController.getProgress());

        // Keys other than volume return false, so they go on to the default handling and the
        // volume is left as it was.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void bandSliderStoresAbsoluteLevelThatTheServiceApplies() {
        myShared.setIsOn(true);
        MainActivity activity = open().get();
        MyService service = Robolectric.buildService(MyService.class).create().get();

        band(activity, 3).setProgress(2500);
        idle();
        assertEquals(1000, myShared.getEqualizer(3));
        // The service applies the stored absolute level as it is, with no offset.
        assertEquals(1000, service.equalizer.getBandLevel((short) 3));
    }

    @Test
    public void pauseReleasesAndResumeRestoresFromStore() throws Exception {
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        Equalizer first = screenEqualizer(activity);
        // Pausing must release the screen's equalizer, so no effect stays held while the screen is
        // away.
        controller.pause();
        assertTrue(released(first));

        myShared.setIsOn(true);
        // Changes made to the store while paused must show once the screen resumes.
        myShared.setEqualizer(4, -900);
        controller.resume();
        idle();
        assertTrue(screenEqualizer(activity) != first);
        assertTrue(screenEqualizer(activity).getEnabled());
        assertTrue(activity.switchButton.isChecked());
        // The stored -900 mB shows as -900 + 1500 = 600.
        assertEquals(600, band(activity, 4).getProgress());
    }

    @Test
    public void shutdownClearsStoredOnFlag() {
        myShared.setIsOn(true);
        Robolectric.buildService(MyService.class).create();
        // A system-wide broadcast, not a local one, reaches the receiver the service registered
        // for shutdown.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertFalse(myShared.getIsOn());
    }

    @Test
    public void adBannerIsInitialisedAndLoaded() {
        MainActivity activity = open().get();
        // MobileAds.initialize here only records the id it receives, and loadAd sets the banner's
        // text to "Ad", so these two asserts show that the screen called both.
        assertEquals("YOUR_ADMOB_APP_ID", MobileAds.appId);
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
    }
}
