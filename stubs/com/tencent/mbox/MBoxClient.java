// Plain stand-in for the game platform's client (game hall, score upload and ranking), which no
// registry serves and whose server can't be had. It keeps the scores it is sent in memory, in
// this process only, and answers each request at once through the InfoListener: type 3 for an
// upload, type 9 for a ranking. There is no game hall: startMBox leaves the game's screen shown.
// (Setting that screen current again is no help: the emulator then hides the canvas, pausing the
// game, and never shows it again.)
package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MBoxClient {
    private static final String NICK_NAME = "player";
    // Best score of each player that uploaded one, sorted from the highest.
    private static final Vector scores = new Vector();

    private final InfoListener listener;
    private PlayerInfo[] players = new PlayerInfo[0];

    // display and gameScreen are what a game hall would take and give back; width, height, the
    // soft key codes and the last three values describe the phone and the game to the platform.
    // The stand-in has no use for them.
    public MBoxClient(MIDlet midlet, Display display, InfoListener listener, Displayable gameScreen, int width,
                      int height, int leftSoftKey, int rightSoftKey, int gameId, int channelId, String extra) {
        this.listener = listener;
    }

    // Opens the game hall; with none to show, the game's screen stays current.
    public void startMBox(int page, int count) {
    }

    // The ranking loaded by the last requestPlayerInfo.
    public PlayerInfo[] getPlayersInfo() {
        return players;
    }

    // Loads count rows of the ranking from row start on, then answers with type 9.
    public void requestPlayerInfo(int listType, int count, int start) {
        if (count <= 0 || start < 0) {
            listener.notify(9, new ResponseInfo(-1, "bad ranking request"));
            return;
        }
        int end = Math.min(scores.size(), start + count);
        PlayerInfo[] rows = new PlayerInfo[Math.max(0, end - start)];
        for (int i = 0; i < rows.length; i++) {
            PlayerInfo p = (PlayerInfo) scores.elementAt(start + i);
            rows[i] = new PlayerInfo(p.nickName, p.score);
        }
        players = rows;
        listener.notify(9, new ResponseInfo(0, rows.length + " rows"));
    }

    // Records the player's score, keeping the best one, then answers with type 3.
    public void uploadUserData(int score, String data1, int data2, int data3, String data4, String data5,
                               String data6) {
        if (score < 0) {
            listener.notify(3, new ResponseInfo(-1, "bad score"));
            return;
        }
        PlayerInfo own = find(NICK_NAME);
        if (own == null) {
            own = new PlayerInfo(NICK_NAME, score);
        } else {
            scores.removeElement(own);
            own.score = Math.max(own.score, score);
        }
        int rank = 0;
        while (rank < scores.size() && ((PlayerInfo) scores.elementAt(rank)).score >= own.score) {
            rank++;
        }
        scores.insertElementAt(own, rank);
        listener.notify(3, new ResponseInfo(0, "Score " + score + " uploaded. Best " + own.score + ", rank "
                + (rank + 1) + "."));
    }

    public String getUserInfo() {
        PlayerInfo own = find(NICK_NAME);
        return NICK_NAME + ": " + (own == null ? 0 : own.score);
    }

    private static PlayerInfo find(String nickName) {
        for (int i = 0; i < scores.size(); i++) {
            PlayerInfo p = (PlayerInfo) scores.elementAt(i);
            if (p.nickName.equals(nickName)) {
                return p;
            }
        }
        return null;
    }
}
