/*
 * Holds request fields in an ordered map that RequestEncoder reads directly through the
 * package-private values field. Each setter puts one key, so the JSON keys come out in the order
 * they were first set. Setting a key again replaces its value but keeps its place, and only some
 * fields have getters.
 */
package com.galtenor.assetsonly.base;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * chksdkupdate.php请求中data参数的内容.
 */
public class RequestParams {
    /**
     * LinkedHashMap keeps first-insertion order for the encoded JSON; null values are stored as
     * given.
     */
    final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void setSdk(int sdk) {
        values.put("sdk", sdk);
    }

    public int getSdk() {
        // Unboxing throws NullPointerException when setSdk was never called, because get returns
        // null for an absent key.
        return (Integer) values.get("sdk");
    }

    public void setRelease(String release) {
        values.put("release", release);
    }

    public String getRelease() {
        // The String getters return null for fields that were never set.
        return (String) values.get("release");
    }

    public void setUid(String uid) {
        values.put("uid", uid);
    }

    public String getUid() {
        return (String) values.get("uid");
    }

    public void setBrand(String brand) {
        values.put("brand", brand);
    }

    public String getBrand() {
        return (String) values.get("brand");
    }

    public void setModel(String model) {
        values.put("model", model);
    }

    public String getModel() {
        return (String) values.get("model");
    }

    public void setManufacturer(String manufacturer) {
        values.put("manufacturer", manufacturer);
    }

    public void setProduct(String product) {
        values.put("product", product);
    }

    public void setCpuAbi(String cpuAbi) {
        values.put("cpuAbi", cpuAbi);
    }

    public void setCpuAbi2(String cpuAbi2) {
        values.put("cpuAbi2", cpuAbi2);
    }

    public void setCpuAbiList(String cpuAbiList) {
        values.put("cpuAbiList", cpuAbiList);
    }

    public void setCpuAbiList32(String cpuAbiList32) {
        values.put("cpuAbiList32", cpuAbiList32);
    }

    public void setCpuAbiList64(String cpuAbiList64) {
        values.put("cpuAbiList64", cpuAbiList64);
    }

    public void setDeviceId(String deviceId) {
        values.put("deviceId", deviceId);
    }

    public void setAndroidId(String androidId) {
        values.put("androidId", androidId);
    }

    public void setExtra(String extra) {
        values.put("extra", extra);
    }
}
