/*
 * Shows one dialog chosen by the dialogtype extra and finishes itself when the dialog is
 * dismissed, so nothing stays on screen after it. Texts are looked up by resource name at runtime.
 * Type 6 picks a message by mergeErrType, 13 shows errMsg, and every other value, including a
 * missing extra (0), shows the remaining download size with a button that calls downloadFullRes.
 */
package com.galtenor.assetsonly.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.galtenor.assetsonly.base.BwbxUtilHelper;

/**
 * 乐变的提示框: 6 集成错误(mergeErrType 1..6, errContent), 13 缺少配置项(errMsg), 7 下载剩余资源.
 */
public class PromptActivity extends Activity {

    private String text(String name, Object... args) {
        // args fill the format placeholders of the named string; an unknown name gives id 0, and
        // getString then throws.
        return getString(getResources().getIdentifier(name, "string", getPackageName()), args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int dialogType = intent.getIntExtra("dialogtype", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(text("lebian_prompt_title"));
        if (dialogType == 6) {
            String content = intent.getStringExtra("errContent");
            // mergeErrType 3 selects lebian_merge_err_3, and a missing extra selects
            // lebian_merge_err_0; a null errContent is shown as an empty string.
            builder.setMessage(text("lebian_merge_err_" + intent.getIntExtra("mergeErrType", 0),
                    content == null ? "" : content));
        } else if (dialogType == 13) {
            builder.setMessage(text("lebian_missing_setting", intent.getStringExtra("errMsg")));
        } else {
            // Both stage totals minus the bytes already downloaded: 30 MB + 20 MB − 10 MB =
            // 41943040 bytes, shown as "40.0".
            long remaining = BwbxUtilHelper.getTotalSize(this, true) + BwbxUtilHelper.getTotalSize(this, false)
                    - BwbxUtilHelper.getCurrentDlSize(this);
            builder.setMessage(text("lebian_download_remaining", String.format("%.1f", remaining / 1048576.0)));
            builder.setPositiveButton(text("lebian_download"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BwbxUtilHelper.downloadFullRes(PromptActivity.this, true);
                }
            });
        }
        builder.setNegativeButton(text("lebian_close"), null);
        // Any dismissal, whether by a button, back or an outside tap, finishes the activity.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }
}
