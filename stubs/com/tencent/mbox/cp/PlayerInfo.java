// Part of the stand-in for the game platform's client library, which no registry serves: one
// row of the score ranking.
package com.tencent.mbox.cp;

public class PlayerInfo {
    public int score;
    public String nickName;

    public PlayerInfo(String nickName, int score) {
        this.nickName = nickName;
        this.score = score;
    }
}
