/*
 * Keeps the booster settings in one private SharedPreferences file that MainActivity, MyService
 * and ShutdownReceiver each open through their own instance. Every setter writes through the
 * shared editor and commits at once, so a reader in another component sees the value on its next
 * get. Getters fall back to false or 0 when a key was never written. Equalizer levels are stored
 * per band, under the equalizer key followed by the band index.
 */
package evbetra.app.loudvolume80;

import android.content.Context;
import android.content.SharedPreferences;

public class MyShared {
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    static final String my_data = "My_Data_1927263";
    static final String is_on_string = "is_on";
    static final String bass_boost_string = "bass_boost";
    static final String speaker_boost_string = "speaker_boost";
    static final String equalizer_string = "equalizer";
    static final String lower_equalizer_band_level_string = "lower_equalizer_band_level";
    static final String equalizer_boost_string = "equalizer_boost";
    public MyShared(Context context){
        sharedPreferences = context.getSharedPreferences(my_data, Context.MODE_PRIVATE);
        // One editor is kept for the object's lifetime and reused by every setter.
        editor = sharedPreferences.edit();
    }

    public void setIsOn(boolean isOn){
        editor.putBoolean(is_on_string, isOn);
        // commit writes synchronously, so the value is stored before the caller goes on to start
        // or stop the service or send a broadcast.
        editor.commit();
    }

    public boolean getIsOn(){
        return sharedPreferences.getBoolean(is_on_string, false);
    }

    public void setBassBoost(int bassBoostValue){
        editor.putInt(bass_boost_string, bassBoostValue);
        editor.commit();
    }

    public int getBassBoost(){
        return sharedPreferences.getInt(bass_boost_string, 0);
    }

    public void setSpeakerBoost(int speakerBoostValue){
        editor.putInt(speaker_boost_string, speakerBoostValue);
        editor.commit();
    }

    public int getSpeakerBoost(){
        return sharedPreferences.getInt(speaker_boost_string, 0);
    }

    public void setEqualizer(int bandNumber, int value){
        // The band index is appended to the key, e.g. band 2 is stored under "equalizer2".
        editor.putInt(equalizer_string+bandNumber, value);
        editor.commit();
    }

    public int getEqualizer(int bandNumber){
        return sharedPreferences.getInt(equalizer_string+bandNumber, 0);
    }

    /**
     * Saved by MainActivity from the engine's lower level, so stored band levels can be turned
     * back into slider progress.
     */
    public void setLowerEqualizerBandLevel(int lowerEqualizerBandLevel){
        editor.putInt(lower_equalizer_band_level_string, lowerEqualizerBandLevel);
        editor.commit();
    }

    public int getLowerEqualizerBandLevel(){
        return sharedPreferences.getInt(lower_equalizer_band_level_string, 0);
    }

    public void setIsEqualizerBoost(boolean isEqualizerBoost){
        editor.putBoolean(equalizer_boost_string, isEqualizerBoost);
        editor.commit();
    }

    public boolean getIsEqualizerBoost(){
        return sharedPreferences.getBoolean(equalizer_boost_string, false);
    }
}
