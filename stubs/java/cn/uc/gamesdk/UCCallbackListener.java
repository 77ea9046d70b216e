/*
 * Stand-in for the UC game SDK (a sign-in and billing service that can't be had here).
 */
package cn.uc.gamesdk;

/** Receives the SDK's answer to a call: a status code and its data. */
public interface UCCallbackListener<T> {
    void callback(int code, T data);
}
