/*
 * Callback for a license check: message, server IP, code and end time.
 */
package com.tutk.utils;

public interface OnCheckListener {
    void result(String msg ,String serverIP,int code,long endTime);
}
