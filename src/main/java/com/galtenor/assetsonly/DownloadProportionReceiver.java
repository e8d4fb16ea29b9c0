/*
 * Relays download progress broadcasts to a caller's callback: each broadcast with the matching
 * action has its "proportion" extra passed on, or -2 when the extra is missing.
 * DownloadProportionTimeout sends -5 through this same path.
 */
package com.galtenor.assetsonly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galtenor.assetsonly.util.Logger;

final class DownloadProportionReceiver extends BroadcastReceiver {
    final IDownloadProportionCallback callback;

    DownloadProportionReceiver(IDownloadProportionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.galtenor.open.action.downloadProportionInfo")) {
            try {
                int proportion = intent.getIntExtra("proportion", -2);
                Logger.log("LebianSdk", "downloadProportionReceiver proportion:" + proportion);
                callback.onDownloadProportion(proportion);
            } catch (Exception e) {
                // A failure in the callback is only logged and never escapes onReceive.
                Logger.log("LebianSdk", "LBIGNORE downloadProportionReceiver onReceive");
            }
        }
    }
}
