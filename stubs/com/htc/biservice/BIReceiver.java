// Stand-in for the analytics service's receiver (package com.htc.biservice): it keeps the extras
// of each broadcast it receives.
package com.htc.biservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BIReceiver extends BroadcastReceiver {
    public final List<Bundle> received = new ArrayList<Bundle>();

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent.getExtras());
    }
}
