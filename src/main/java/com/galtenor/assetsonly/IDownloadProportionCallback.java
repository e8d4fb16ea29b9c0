/*
 * Game-supplied callback that receives the download percentage as one int.
 */
package com.galtenor.assetsonly;

/**
 * 下载百分比的回调, 由游戏传入.
 */
public interface IDownloadProportionCallback {
    void onDownloadProportion(int result);
}
