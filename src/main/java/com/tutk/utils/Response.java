/*
 * Result holder pairing a check code with the license server IP and a message, where ip and msg
 * may be null.
 */
package com.tutk.utils;

import org.jetbrains.annotations.Nullable;

public class Response {
    /**
     * 检查结果代码
     */

    public int code;

    /**
     * PrivateKey服务器IP地址
     */

    @Nullable
    public String ip;

    /**
     * 附加信息
     */

    @Nullable
    public String msg;

    @Override
    public String toString() {
        return "code = " + code + ", private key server ip = " + ip + ", msg = " + msg;
    }
}
