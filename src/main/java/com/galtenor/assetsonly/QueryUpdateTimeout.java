/*
 * Posted twenty seconds after queryUpdate starts; it broadcasts result -4 within this package so a
 * still-registered query receiver reports a timeout.
 */
package com.galtenor.assetsonly;

import android.content.Intent;

import com.galtenor.assetsonly.util.Logger;

final class QueryUpdateTimeout implements Runnable {
    @Override
    public void run() {
        Logger.log("LebianSdk", "queryUpdate timeout");
        Intent intent = new Intent("com.galtenor.open.action.updateInfo");
        intent.setPackage(LebianSdk.appContext.getPackageName());
        intent.putExtra("result", -4);
        LebianSdk.appContext.sendBroadcast(intent);
    }
}
