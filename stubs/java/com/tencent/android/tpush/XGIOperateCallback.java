/*
 * Stand-in for XG push (a push server that can't be had here).
 */
package com.tencent.android.tpush;

/** Receives the outcome of a push operation. */
public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
