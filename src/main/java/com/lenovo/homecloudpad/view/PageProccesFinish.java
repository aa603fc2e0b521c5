/*
 * Callback a sub-page uses to report, by tag, that its processing finished.
 */
package com.lenovo.homecloudpad.view;

/**
 * 子页面之间的通信
 */
public interface PageProccesFinish {
    void onPageProccesFinish(String tag);
}
