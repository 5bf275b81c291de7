// Part of the stand-in for the game platform's client library (scores and rankings), which no
// registry serves: the callback through which MBoxClient answers a request.
package com.tencent.mbox.cp;

public interface InfoListener {
    void notify(int requestType, ResponseInfo info);
}
