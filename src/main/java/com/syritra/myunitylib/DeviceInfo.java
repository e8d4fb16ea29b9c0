/*
 * Gives Unity the current activity's display size in pixels as a small JSON string. GetInstance
 * creates one fragment on first use and adds it with no view to the Unity activity under a fixed
 * tag. It retains itself, so it survives when the activity is recreated. The display is read from
 * UnityPlayer.currentActivity at call time.
 */
package com.syritra.myunitylib;

import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

public class DeviceInfo extends Fragment {
    //单例
    private static DeviceInfo Instance;

    public static DeviceInfo GetInstance(){
        if (Instance == null){
            Instance = new DeviceInfo();
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Instance, "DeviceInfo").commit();
        }
        return Instance;
    }

    public DeviceInfo() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);//Activity 销毁重建的时候防止fragment重复创建
    }

    public String getDeviceInfoJsonString(){
        DisplayMetrics metrics = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        //像素兼容适配
        int width = metrics.widthPixels;//从widthPixels、heightPixels拿到的数据、显示分辨率是px(像素)值,不支持dp
        int height = metrics.heightPixels;

        // Both values are written as quoted strings, e.g. a 1080x2340 screen gives {"width":
        // "1080", "height": "2340" }.
        String data = "";
        data += "{";
        data += "\"width\": \"" + width +"\", ";
        data += "\"height\": \"" + height +"\" ";
        data += "}";
        return data;
    }
}
