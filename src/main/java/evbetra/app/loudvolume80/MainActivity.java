/*
 * Drives the booster screen: an on/off switch for the service, an equalizer-boost mode switch, a
 * speaker-boost slider, a music-volume slider and one slider per equalizer band. Each control
 * writes its value into MyShared and, while the stored on-flag is set, sends a local broadcast
 * that makes MyService reapply the stored settings. onCreate builds MyShared before setUI because
 * every control reads its starting state from it. setUI wires the views in an order where later
 * steps use views and the AudioManager found earlier. The activity's own global Equalizer is used
 * to read band count, level range and center frequencies, and to switch it on or off; onPause
 * releases it and onResume replaces it.
 */
package evbetra.app.loudvolume80;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.suke.widget.SwitchButton;

public class MainActivity extends AppCompatActivity {

    Context context;
    /**
     * Resolution of the 0..10000 sliders; valueFromSlider and sliderValue convert between slider
     * positions and real ranges with it.
     */
    int SLIDER_MAX = 10000;
    private LinearLayout mLinearLayout;
    private Equalizer mEqualizer;
    /**
     * Top of the speaker-boost scale (0..1500) that is stored in MyShared; it has the same value
     * as MyService.NOMINAL_RANGE_HIGH.
     */
    public final int NOMINAL_RANGE_HIGH = 1500;
    private static final float VISUALIZER_HEIGHT_DIP = 50f;
    MyShared myShared;
    View decorView;

    SwitchButton switchButton;
    SwitchButton switchButtonEqualizerBoost;
    SeekBar volumeController;
    SeekBar speakerBooster;
    AdView mAdView;

    AudioManager am;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        context = this;
        setShared();
        setUI();
    }

    void updateAd()
    {
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are consumed here so the system does not also step the volume; they move the
        // music stream by one step with no flags (so no system volume panel) and then resync the
        // slider.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, 0);
            updateVolumeDisplay();
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, 0);
            updateVolumeDisplay();
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public void setShared(){
        myShared = new MyShared(context);
    }

    @SuppressLint("NewApi")
    public void setUI(){
        // am must be set before setVolumeController and updateVolumeDisplay, which both read the
        // music stream through it.
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The switch listeners set up here refer to switchButtonEqualizerBoost and speakerBooster,
        // which are found by the next two calls; the listeners only run on later user input, after
        // both views exist.
        setSwitchButtonOnOff();
        setSwitchButtonEqualizerBoost();
        setSpeakerBooster();
        setVolumeController();
        // Must follow setVolumeController, since it moves volumeController to the current stream
        // volume.
        updateVolumeDisplay();

        // createEqualizer must come first, because setupEqualizerFxAndUI reads band count, range
        // and frequencies from mEqualizer.
        createEqualizer();
        setupEqualizerFxAndUI();
    }

    private void setSwitchButtonOnOff(){
        switchButton = findViewById(R.id.switch_button);
        switchButton.setChecked(myShared.getIsOn());
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // The on-flag is stored before starting or stopping the service, so
                // sendDataToServiceIfOn and the started service already see the new value.
                myShared.setIsOn(isChecked);
                if (isChecked){
                    // Below KitKat the loudness path is not available, so turning the booster on
                    // also forces the equalizer-boost mode on and stores it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                        switchButtonEqualizerBoost.setChecked(true);
                        myShared.setIsEqualizerBoost(true);
                    }
                    startService(new Intent(context, MyService.class));
                } else{
                    stopService(new Intent(context, MyService.class));
                }
            }
        });
    }

    private void setSwitchButtonEqualizerBoost(){
        switchButtonEqualizerBoost = findViewById(R.id.switch_button_equalizer_boost);
        switchButtonEqualizerBoost.setChecked(myShared.getIsEqualizerBoost());
        switchButtonEqualizerBoost.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Below KitKat the mode is left unstored; unchecking only shows a toast.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    if (!isChecked){
                        Toast.makeText(context, "Your device doesn't support this mode", Toast.LENGTH_SHORT).show();
                    }
                }else{

                    myShared.setIsEqualizerBoost(isChecked);
                    // Changing mode restarts the boost at zero: setProgress(0) fires the speaker
                    // slider listener when the position actually changes, and the stored boost is
                    // also written as 0 directly.
                    speakerBooster.setProgress(0);
                    myShared.setSpeakerBoost(0);
                    // Key "1" with message "0" tells the service the boost changed; MyService's
                    // receiver rereads all settings from MyShared on any broadcast.
                    sendDataToServiceIfOn("1", "0");
                    if (isChecked){
                        // The stored boost is 0 at this point, so setEqualizer computes v = 0 and
                        // switches mEqualizer off.
                        setEqualizer(myShared.getSpeakerBoost());
                    }
                }
            }
        });
    }

    private void setSpeakerBooster(){
        //speaker booster
        speakerBooster = findViewById(R.id.speaker_booster);
        setSeekBarColor(speakerBooster);
        speakerBooster.setProgress(myShared.getSpeakerBoost());
        // Converts the stored 0..1500 boost into a 0..10000 slider position, e.g. 750 gives
        // (750*10000 + 750) / 1500 = 5000; this second setProgress replaces the one above.
        speakerBooster.setProgress(sliderValue(myShared.getSpeakerBoost(), 0, NOMINAL_RANGE_HIGH));
        // The listener is attached after the initial position is set, so setting up the slider
        // writes nothing and sends no broadcast.
        speakerBooster.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int currentProgress = sliderValue(myShared.getSpeakerBoost(), 0, NOMINAL_RANGE_HIGH);
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentProgress = progress;
                // Maps the slider position back to 0..1500, e.g. 5000 gives (5000*1500 + 5000) /
                // 10000 = 750.
                int speakerBoostValue = valueFromSlider(currentProgress, 0, NOMINAL_RANGE_HIGH);
                myShared.setSpeakerBoost(speakerBoostValue);
                // In equalizer-boost mode the boost is previewed as band levels through
                // setEqualizer; otherwise the service turns it into LoudnessEnhancer gain.
                if (myShared.getIsEqualizerBoost()){
                    setEqualizer(speakerBoostValue);
                }
                // The message carries the raw slider position, not the 0..1500 value stored above.
                sendDataToServiceIfOn("1", currentProgress+"");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    // boost value from 0 to 1500
    private void setEqualizer(int boostValue){
        // Spreads a 0..1500 boost across the bands: scales it to the engine's top band level with
        // rounding, trims low bands, stores each band level and moves that band's slider.
        Equalizer e = mEqualizer;
        short rangeHigh = e.getBandLevelRange()[1];
        short bands = e.getNumberOfBands();
        if (e != null) {
            // Scales to the engine's upper level with rounding, e.g. boost 750 and a top of 1500
            // give (750*1500 + 750) / 1500 = 750, then clamps to 0..rangeHigh.
            short v = (short) ((boostValue * rangeHigh + NOMINAL_RANGE_HIGH / 2) / NOMINAL_RANGE_HIGH);
            if (v < 0 ) v = 0;
            if (v > rangeHigh) v = rangeHigh;

            if (v != 0) {
                e.setEnabled(true);
                for (short i = 0; i < bands; i++) {
                    short adj = v;
                    // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz.
                    int hz = e.getCenterFreq(i) / 1000;
                    // With v = 750: a band centered below 150 Hz gets 0, one below 250 Hz gets
                    // 375, one above 8000 Hz gets 562, and the rest get 750.
                    if (hz < 150) adj = 0;
                    else if (hz < 250) adj /= 2;
                    else if (hz > 8000) adj = (short) ((v * 3) / 4);
                    myShared.setEqualizer(i, adj);
                    // Band sliders were given ids equal to their band index in
                    // setupEqualizerFxAndUI, so findViewById(i) finds band i's slider.
                    SeekBar currentSeekBar = findViewById(i);
                    // Slider progress is the level minus the stored lower range, matching how the
                    // band sliders were built; setting it also fires that slider's listener, which
                    // stores the same level and broadcasts with key "2".
                    short currentSeekBarProgress = (short) (adj - myShared.getLowerEqualizerBandLevel());
                    currentSeekBar.setProgress(currentSeekBarProgress);
                }
            } else {
                // A zero boost only disables the effect; the stored band levels are left as they
                // were.
                e.setEnabled(false);
            }
        }
    }

    private void setVolumeController(){
        // The stream's maximum is read once; the listener below maps positions 0..10000 onto
        // 0..maxVolume.
        final int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeController = findViewById(R.id.volume_controller);
        setSeekBarColor(volumeController);
        volumeController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs when updateVolumeDisplay moves the slider; the round trip keeps the
                // volume, e.g. 8 of 15 gives position 5333, which maps back to (15*5333 + 5000) /
                // 10000 = 8.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, valueFromSlider(progress,0, maxVolume), 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void updateVolumeDisplay() {
        // Converts the current music volume to a slider position, e.g. 8 of 15 gives (8*10000 + 7)
        // / 15 = 5333.
        volumeController.setProgress(sliderValue(am.getStreamVolume(AudioManager.STREAM_MUSIC), 0,
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
    }


    private int valueFromSlider(int value, int min, int max){
        // Linear interpolation from min to max by value/SLIDER_MAX, rounded to nearest by adding
        // SLIDER_MAX/2, e.g. 5000 over 0..15 gives (15*5000 + 5000) / 10000 = 8.
        return ((SLIDER_MAX - value) * min + max * value + SLIDER_MAX / 2) / SLIDER_MAX;
    }

    private int sliderValue(int value, int min, int max){
        // Inverse of valueFromSlider, rounded to nearest; max must be greater than min, since an
        // empty range divides by zero.
        return ((value - min) * SLIDER_MAX + (max-min)/2)/(max-min);
    }

    @SuppressLint("NewApi")
    private void createEqualizer() {
        // Priority 0 on audio session 0, the global output mix.
        mEqualizer = new Equalizer(0, 0);
        mEqualizer.setEnabled(true);
    }

    private void setupEqualizerFxAndUI() {
        mLinearLayout = findViewById(R.id.linearLayoutEqual);

        TextView equalizerHeading = new TextView(this);
        equalizerHeading.setText(getString(R.string.equalizer));
        equalizerHeading.setTextSize(20);
        equalizerHeading.setTextColor(Color.WHITE);
        equalizerHeading.setGravity(Gravity.CENTER_HORIZONTAL);
        mLinearLayout.addView(equalizerHeading);

        // Get the number of frequency bands for this equalizer engine
        final short numberFrequencyBands = mEqualizer.getNumberOfBands();

        // Get the lower output level of the equalizer engine
        final short lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];
        // Stored so setEqualizer and updateUI can turn stored band levels back into slider
        // progress.
        myShared.setLowerEqualizerBandLevel(lowerEqualizerBandLevel);

        // Get the upper output level of the equalizer engine
        final short upperEqualizerBandLevel = mEqualizer.getBandLevelRange()[1];

        // For each frequency, create a text view to hold the frequency, lower range,
        // current setting, and upper range. Add these views to the mLinearLayout
        for (short i = 0; i < numberFrequencyBands; i++) {

            final short equalizerBandIndex = i;

            // Create a TextView to hold the current frequency
            final TextView frequencyHeaderTextview = new TextView(this);
            frequencyHeaderTextview.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            frequencyHeaderTextview.setTextColor(Color.WHITE);
            frequencyHeaderTextview.setGravity(Gravity.CENTER_HORIZONTAL);
            // Band centers come in milliHertz, so dividing by 1000 shows Hz.
            frequencyHeaderTextview.setText((mEqualizer.getCenterFreq(
                    equalizerBandIndex) / 1000) + " Hz");

            // add the frequency text view to mLinearLayout
            mLinearLayout.addView(frequencyHeaderTextview);

            // create a linear layout in mLinearLayout to hold lower range, seekbar, and high range
            final LinearLayout seekBarRowLayout = new LinearLayout(this);
            seekBarRowLayout.setOrientation(LinearLayout.HORIZONTAL);

            // create a text view within seekBarRowLayout to display the lower range level
            final TextView lowerEqualizerBandLevelTextview = new TextView(this);
            lowerEqualizerBandLevelTextview.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Band levels are in millibels; dividing by 100 shows whole dB.
            lowerEqualizerBandLevelTextview.setText((lowerEqualizerBandLevel / 100)
                    + " dB");
            lowerEqualizerBandLevelTextview.setTextColor(Color.WHITE);

            // create a text view to display the upper range level
            final TextView upperEqualizerBandLevelTextview = new TextView(this);
            upperEqualizerBandLevelTextview.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            upperEqualizerBandLevelTextview.setTextColor(Color.WHITE);
            upperEqualizerBandLevelTextview.setText((upperEqualizerBandLevel / 100)
                    + " dB");

            // create a SeekBar for the level of this band
            final LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            final SeekBar seekBar = new SeekBar(this);
            // The id is the band index, which setEqualizer and updateUI rely on when looking the
            // slider up.
            seekBar.setId(i);
            setSeekBarColor(seekBar);
            seekBar.setLayoutParams(layoutParams);
            // Progress is offset by the lower level, e.g. a range of -1500..1500 gives max 3000,
            // and a level of 0 shows as progress 1500.
            seekBar.setMax(upperEqualizerBandLevel - lowerEqualizerBandLevel);
            seekBar.setProgress(mEqualizer.getBandLevel(equalizerBandIndex) - lowerEqualizerBandLevel);


            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // Only the stored level changes here; the service applies it to its
                            // own equalizer after the broadcast below.
                            myShared.setEqualizer(equalizerBandIndex, lowerEqualizerBandLevel + progress);
                            sendDataToServiceIfOn("2", progress+"");
                        }
                    });

            // add lowerEqualizerBandLevelTextview to seekBarRowLayout
            seekBarRowLayout.addView(lowerEqualizerBandLevelTextview);

            // add seekBar to seekBarRowLayout
            seekBarRowLayout.addView(seekBar);

            // add upperEqualizerBandLevelTextview to seekBarRowLayout
            seekBarRowLayout.addView(upperEqualizerBandLevelTextview);

            // Add seekBarRowLayout to mLinearLayout
            mLinearLayout.addView(seekBarRowLayout);
        }

    }

    public void updateUI(){
        // Resyncs the on switch and every band slider from MyShared; setting a band slider fires
        // its listener, which writes the same level back.
        switchButton.setChecked(myShared.getIsOn());
        final short numberFrequencyBands = mEqualizer.getNumberOfBands();
        for (int i = 0; i < numberFrequencyBands; i++){
            SeekBar currentSeekBar = findViewById(i);
            short currentProgress = (short) (myShared.getEqualizer(i) - myShared.getLowerEqualizerBandLevel());
            currentSeekBar.setProgress(currentProgress);
        }
    }

    public void sendDataToService(String key, String msg){
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // The action string must match the one MyService registers its local receiver for.
        Intent intent = new Intent(MyService.MSERVICEBROADCASTRECEIVERACTION);
        intent.putExtra(key, msg);
        lbm.sendBroadcast(intent);
    }

    @Override
    public void onResume(){
        super.onResume();
        updateAd();

        // The equalizer from onCreate, or the one onPause released, is released and replaced by a
        // new one before updateUI reads the band count.
        mEqualizer.release();
        mEqualizer = new Equalizer(0, 0);
        mEqualizer.setEnabled(true);

        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume releases and recreates mEqualizer, so the released instance is not used again
        // in between.
        mEqualizer.release();
    }

    public void sendDataToServiceIfOn(String key, String message){
        // Broadcasts only while the stored on-flag is set, which is when the switch has started
        // the service.
        if (myShared.getIsOn()){
            sendDataToService(key, message);
        }
    }

    private void setSeekBarColor(SeekBar currentSeekBar){
        // SRC_IN keeps each drawable's shape and replaces its color with CONTROL_COLOR, both for
        // the track and for the thumb.
        currentSeekBar.getProgressDrawable()
                .setColorFilter(Color.parseColor(Constants.CONTROL_COLOR), PorterDuff.Mode.SRC_IN);
        currentSeekBar.getThumb()
                .setColorFilter(Color.parseColor(Constants.CONTROL_COLOR), PorterDuff.Mode.SRC_IN);
    }

}
