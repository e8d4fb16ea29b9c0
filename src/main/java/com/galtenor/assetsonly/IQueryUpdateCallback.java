/*
 * Game-supplied callback that receives the update query's result as an int.
 */
package com.galtenor.assetsonly;

/**
 * 查询更新的结果的回调, 由游戏传入.
 */
public interface IQueryUpdateCallback {
    void onUpdateResult(int result);
}
