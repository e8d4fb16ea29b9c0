/*
 * Game-supplied callback that receives the full-package pre-download result as an int.
 */
package com.galtenor.assetsonly;

/**
 * 提前下载完整包的结果的回调, 由游戏传入.
 */
public interface IDownloadFullResCallback {
    void onDownloadResult(int result);
}
