/*
 * On device shutdown, clears the stored on-flag so the booster starts switched off.
 */
package evbetra.app.loudvolume80;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {
    MyShared myShared;

    @Override
    public void onReceive(Context context, Intent intent) {
        myShared = new MyShared(context);
        myShared.setIsOn(false);
    }
}
