// Stand-in for the phone's audio-effect engine under Robolectric, registered in robolectric.properties:
// an Equalizer with 5 bands centred at 60, 230, 910, 3600 and 14000 Hz, levels -1500..1500 millibels,
// and band levels that read 0 until set. Robolectric's ShadowEqualizer answers only the band count.
package evbetra.app.loudvolume80.audiofx;

import android.media.audiofx.Equalizer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowEqualizer {
    // Parameter ids of the platform's equalizer effect.
    private static final int PARAM_LEVEL_RANGE = 1;
    private static final int PARAM_BAND_LEVEL = 2;
    private static final int PARAM_CENTER_FREQ = 3;
    private static final int[] CENTER_FREQUENCIES_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};
    private static final short LOWEST_LEVEL = -1500;
    private static final short HIGHEST_LEVEL = 1500;

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
        switch (key.getInt()) {
            case PARAM_LEVEL_RANGE:
                value.putShort(LOWEST_LEVEL).putShort(HIGHEST_LEVEL);
                break;
            case PARAM_BAND_LEVEL:
                value.putShort((short) 0);
                break;
            case PARAM_CENTER_FREQ:
                value.putInt(CENTER_FREQUENCIES_MILLIHERTZ[key.getInt()]);
                break;
            default:
                return super.getDefaultParameter(parameter);
        }
        value.flip();
        return Optional.of(value);
    }
}
