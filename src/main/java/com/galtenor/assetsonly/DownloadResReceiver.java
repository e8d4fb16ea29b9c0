/*
 * Delivers the full-resource download result to a caller's callback, then unregisters itself from
 * the context it was registered on, so each registration reports one result. A broadcast with no
 * "result" extra is read as -6.
 */
package com.galtenor.assetsonly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galtenor.assetsonly.util.Logger;

final class DownloadResReceiver extends BroadcastReceiver {
    final IDownloadFullResCallback callback;
    final Context context;

    DownloadResReceiver(IDownloadFullResCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.galtenor.open.action.downloadResInfo")) {
            try {
                int result = intent.getIntExtra("result", -6);
                Logger.log("LebianSdk", "downloadReceiver result:" + result);
                callback.onDownloadResult(result);
                // This runs after the callback, so if the callback throws, the receiver stays
                // registered.
                this.context.unregisterReceiver(this);
            } catch (Exception e) {
                Logger.log("LebianSdk", "LBIGNORE downloadReceiver onReceive");
            }
        }
    }
}
