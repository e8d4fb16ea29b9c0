/*
 * Passes the update-query result to a caller's callback, or 1 when the extra is missing, then
 * cancels the pending query timeout and unregisters itself through the shared appContext that
 * queryUpdate registered it on.
 */
package com.galtenor.assetsonly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galtenor.assetsonly.util.Logger;

final class QueryUpdateReceiver extends BroadcastReceiver {
    final IQueryUpdateCallback callback;

    QueryUpdateReceiver(IQueryUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.galtenor.open.action.updateInfo")) {
            try {
                int result = intent.getIntExtra("result", 1);
                Logger.log("LebianSdk", "updateReceiver result:" + result);
                callback.onUpdateResult(result);
                // Cancelling here stops the timeout from broadcasting -4 after a real result has
                // already arrived.
                LebianSdk.mainHandler.removeCallbacks(LebianSdk.queryUpdateTimeout);
                LebianSdk.appContext.unregisterReceiver(this);
            } catch (Exception e) {
                Logger.log("LebianSdk", "LBIGNORE updateReceiver onReceive");
            }
        }
    }
}
