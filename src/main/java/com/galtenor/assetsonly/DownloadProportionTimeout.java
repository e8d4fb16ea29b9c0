/*
 * LebianSdk posts this with a ten-second delay during a progress query; it broadcasts proportion
 * -5 within this package, and a waiting receiver passes that value to its callback.
 */
package com.galtenor.assetsonly;

import android.content.Intent;

import com.galtenor.assetsonly.util.Logger;

final class DownloadProportionTimeout implements Runnable {
    @Override
    public void run() {
        Logger.log("LebianSdk", "downloadProportion timeout");
        Intent intent = new Intent("com.galtenor.open.action.downloadProportionInfo");
        intent.setPackage(LebianSdk.appContext.getPackageName());
        intent.putExtra("proportion", -5);
        LebianSdk.appContext.sendBroadcast(intent);
    }
}
