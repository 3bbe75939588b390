package com.zalletia.escreen.util;

/**
 * 完成回调接口
 */
public interface CompleteCallback {
    /**
     * 完成时执行
     */
    void onComplete();
}
