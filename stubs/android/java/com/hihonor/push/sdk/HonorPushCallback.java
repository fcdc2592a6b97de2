/*
 * Stand-in for com.hihonor.push.sdk.HonorPushCallback of the Honor Push SDK, which no registry here serves;
 * same names and signatures, only the members the app uses.
 */
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorString);
}
