// Part of the stand-in for the game platform's client library, which no registry serves: the
// answer to one request, code 0 for success and -1 for a failure, with the platform's message.
package com.tencent.mbox.cp;

public class ResponseInfo {
    private final int code;
    private final String message;

    public ResponseInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
