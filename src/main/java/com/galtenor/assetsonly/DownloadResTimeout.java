/*
 * Posted with a ten-second delay by downloadFullRes; it broadcasts result -7 within this package,
 * and a registered result receiver passes that value to its callback.
 */
package com.galtenor.assetsonly;

import android.content.Intent;

import com.galtenor.assetsonly.util.Logger;

final class DownloadResTimeout implements Runnable {
    @Override
    public void run() {
        Logger.log("LebianSdk", "downloadFullRes timeout");
        Intent intent = new Intent("com.galtenor.open.action.downloadResInfo");
        intent.setPackage(LebianSdk.appContext.getPackageName());
        intent.putExtra("result", -7);
        LebianSdk.appContext.sendBroadcast(intent);
    }
}
