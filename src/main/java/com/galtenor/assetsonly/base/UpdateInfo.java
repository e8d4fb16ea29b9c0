/*
 * Immutable record of one module update from the server; url and source come from the same
 * constructor argument, so the two fields always hold the same string.
 */
package com.galtenor.assetsonly.base;

/**
 * chksdkupdate.php返回的一个模块更新.
 */
public class UpdateInfo {
    public final String type;
    public final String flag;
    public final String source;
    public final String url;
    public final int vcode;
    public final long vsize;
    public final String vmd5;

    public UpdateInfo(String type, String flag, String source, int vcode, long vsize, String vmd5) {
        this.type = type;
        this.flag = flag;
        this.source = source;
        this.url = source;
        this.vcode = vcode;
        this.vsize = vsize;
        this.vmd5 = vmd5;
    }
}
