/*
 * Drives the game's 240x320 display: a background thread runs an 80 ms loop that updates GameScene
 * and repaints, and paint clears a static off-screen buffer, lets GameScene draw into it, then
 * copies it to the screen. Most drawing helpers are static and draw on that shared backGraphics,
 * so they work only after the static block has built the buffer. A Timer with RepaintTask can take
 * over repainting during loading; while timerRunning is set, the loop only updates. Key events are
 * filtered by game and script state before reaching GameScene, and MBoxClient results for request
 * types 3 and 9 come back through notify.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements InfoListener, Runnable {
   private GameScene gameScene;
   public GameMIDlet midlet;
   /**
    * Read by both loops in run; once set, the game thread leaves them and destroys the MIDlet.
    */
   private static boolean exitRequested = false;
   /**
    * Set by hideNotify and cleared by showNotify; while true the inner loop of run stops updating
    * and drawing.
    */
   private static volatile boolean hidden = false;
   /**
    * Reusable x and y corner arrays for fillWithAlpha's polygon, rewritten on every call instead
    * of allocating new ones.
    */
   private static int[][] polygon = new int[2][4];
   public static Image backBuffer;
   public static Graphics backGraphics;
   /**
    * Holds the Graphics from the latest paint call, so it stays null until the first paint.
    */
   private static Graphics screenGraphics;
   private Timer timer;
   public boolean timerRunning;
   /**
    * Selects which of the 14 loading tips drawHud shows; clearScreen moves it on and wraps it from
    * 14 back to 0.
    */
   private static int tipIndex;
   public static MBoxClient platform;
   private int tickCounter;
   /**
    * Main-menu progress bar value; drawMainMenu adds 2 per frame up to progressMax and then resets
    * it.
    */
   public int progress;
   private int progressMax;
   private int progressWidth;
   private int frameCounter;
   private int scrollX;
   private int lineSpacing;
   /**
    * Counts 0 to 9 and wraps; its parity picks which blink image drawGame shows.
    */
   private static int blinkCounter;


   public MainCanvas(GameMIDlet midlet) {
      this.timer = null;
      this.timerRunning = false;
      this.tickCounter = 0;
      this.progress = 0;
      this.progressMax = 90;
      this.progressWidth = 108;
      this.frameCounter = 0;
      this.scrollX = 0;
      this.lineSpacing = 20;
      this.midlet = midlet;
      this.gameScene = new GameScene(this);
      (new Thread(this)).start();
   }

   public final void run() {
      while(!exitRequested) {
         while(!hidden && !exitRequested) {
            long startTime = System.currentTimeMillis();

            try {
               this.gameScene.update();
               // While the RepaintTask timer is running it does the repainting, so this loop only
               // updates the scene.
               if(!this.timerRunning) {
                  this.repaint();
                  this.serviceRepaints();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            long endTime;
            // Pads each frame to 80 ms: if update and paint took 30 ms, the thread sleeps the
            // other 50 ms; frames over 80 ms get no sleep.
            if((endTime = System.currentTimeMillis()) - startTime < 80L) {
               try {
                  Thread.sleep(80L - (endTime - startTime));
               } catch (Exception e) {
                  ;
               }
            }
         }
      }

      // Reached only after exitRequested is set; both loops check it, so a request during a frame
      // ends the loop after that frame.
      this.midlet.destroyApp(true);
   }

   public static void exitMenu() {
      // Setting both flags stops the inner and outer loops of run.
      exitRequested = true;
      hidden = true;
   }

   public static void drawPicture(Image[] images, int index) {
      backGraphics.setClip(0, 0, 240, 320);
      // Falls back to whichever image exists: index 1 with images[1] null becomes 2, index 2 with
      // images[2] null becomes 1, and with neither image any index ends up drawing the red
      // fallback text.
      if(images[2] == null && images[1] == null) {
         index = 0;
      }

      if(index == 1 && images[1] == null) {
         index = 2;
      }

      if(index == 2 && images[2] == null) {
         index = 1;
      }

      // Index 1 gets a black background; every other index gets white.
      backGraphics.setColor(index == 1?0:16777215);
      backGraphics.fillRect(0, 0, 240, 320);
      if(index != 2 && index != 1) {
         backGraphics.setColor(16711680);
         backGraphics.drawString("没有图片", 120, 160, Graphics.HCENTER | Graphics.TOP);
      } else {
         backGraphics.drawImage(images[index], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   public static void drawLoadingOverlay(Image[] images) {
      // The orange cover with images[6] is shown only while GameScene.loadSteps[0] is below 35.
      if(GameScene.loadSteps[0] < 35) {
         backGraphics.setColor(16748544);
         backGraphics.fillRect(0, 0, 240, 320);
         backGraphics.drawImage(images[6], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   public final void showNotify() {
      hidden = false;
      System.gc();
   }

   public final void hideNotify() {
      // Clears held keys, remembers the playing track in pausedTrack and stops the music before
      // the app goes to the background.
      GameScene.resetKeys();
      if(GameScene.currentTrack >= 0) {
         GameScene.pausedTrack = GameScene.currentTrack;
         GameScene.stopMusic();
      }

      // Unless the state is one of the listed values, or already 32, the current state is stored
      // in pausedState and 32 is entered; the repaint is forced now so that screen is drawn before
      // the canvas is hidden.
      if(GameScene.states[0] != 2 && GameScene.states[0] != 1 && GameScene.states[0] != 22 && GameScene.states[0] != 26 && GameScene.states[0] != 30 && GameScene.states[0] != 23 && GameScene.states[0] != 25 && GameScene.subStates[0] != 39 && GameState.states[0] != 32) {
         GameState.pausedState = GameState.states[0];
         GameState.states[0] = 32;
         this.repaint();
         this.serviceRepaints();
      }

      hidden = true;
   }

   public final void paint(Graphics graphics) {
      screenGraphics = graphics;
      // Nothing is drawn if the back buffer was not created.
      if(backGraphics != null) {
         backGraphics.setClip(0, 0, 240, 320);
         backGraphics.setColor(0);
         // The buffer is cleared to black each frame, then GameScene.paint draws the scene into it
         // before the finished image is copied to the screen in one drawImage call.
         backGraphics.fillRect(0, 0, 240, 320);
         this.gameScene.paint();
         backGraphics.setClip(0, 0, 240, 320);
         backGraphics.setColor(16777215);
         screenGraphics.setClip(0, 0, 240, 320);
         screenGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      }

   }

   public static void fillRect(int x, int y, int width, int height, int color) {
      backGraphics.setClip(0, 0, 241, 321);
      backGraphics.setColor(color);
      backGraphics.fillRect(0, 0, 240, 320);
   }

   public final void keyPressed(int keyCode) {
      // In state 32 a key reaches GameScene only when SceneManager.mode is not 1; otherwise it
      // passes when no script panel is active, or when a type-4 panel is showing while
      // GameState.running is set, the last opcode was 37, 38 or 80, and the key is a select key.
      if(GameState.states[0] == 32) {
         if(GameState.states[0] != 32 || SceneManager.mode != 1) {
            GameScene.keyPressed(keyCode);
         }
      } else if(EventScriptPlayer.activeIndex == -1 || GameState.panels[EventScriptPlayer.activeIndex] == null || GameState.panels[EventScriptPlayer.activeIndex] != null && GameState.running && GameState.panels[EventScriptPlayer.activeIndex].type == 4 && (EventScriptPlayer.lastOpcode == 37 || EventScriptPlayer.lastOpcode == 38 || EventScriptPlayer.lastOpcode == 80) && GameScene.isSelectKey(0, keyCode)) {
         GameScene.keyPressed(keyCode);
      }

   }

   public final void keyReleased(int keyCode) {
      // Same filter as keyPressed except that releases need no select-key check, so a release can
      // pass where the matching press was blocked.
      if(GameState.states[0] == 32) {
         if(GameState.states[0] != 32 || SceneManager.mode != 1) {
            GameScene.keyReleased(keyCode);
         }
      } else if(EventScriptPlayer.activeIndex == -1 || GameState.panels[EventScriptPlayer.activeIndex] == null || GameState.panels[EventScriptPlayer.activeIndex] != null && GameState.running && GameState.panels[EventScriptPlayer.activeIndex].type == 4 && (EventScriptPlayer.lastOpcode == 37 || EventScriptPlayer.lastOpcode == 38 || EventScriptPlayer.lastOpcode == 80)) {
         GameScene.keyReleased(keyCode);
      }

   }

   public static void requestExit() {
      // Unlike exitMenu this leaves hidden unchanged; run still stops because its inner loop also
      // checks exitRequested.
      exitRequested = true;
   }

   public static void fillWithAlpha(int alpha, int color, int x, int y, int width, int height) {
      // An alpha of 0 draws nothing, 255 or more fills opaquely, and anything between blends
      // through DirectUtils with an ARGB colour; alpha 128 and colour 0 give 0x80000000, a
      // half-transparent black.
      if(alpha != 0) {
         screenGraphics.setClip(0, 0, 240, 320);
         if(alpha < 255) {
            polygon[0][0] = 0;
            polygon[0][1] = 240;
            polygon[0][2] = 240;
            polygon[0][3] = 0;
            polygon[1][0] = 0;
            polygon[1][1] = 0;
            polygon[1][2] = 320;
            polygon[1][3] = 320;
            DirectUtils.getDirectGraphics(backGraphics).fillPolygon(polygon[0], 0, polygon[1], 0, 4, (alpha << 24) + color);
         } else {
            backGraphics.setColor(color);
            backGraphics.fillRect(0, 0, 240, 320);
         }
      }

   }

   public static void drawGame(Sprite sprite, int mode, int frameIndex, int variant, GameLogic logic, Dialog dialog, Image[] blinkImages) {
      Sprite.paint(sprite, GameState.stage, 0, 0, 240, 320, backGraphics);
      if(mode == 1 || mode == 2) {
         Sprite.drawEffects(sprite, null, 0, sprite.effectIds.length, 0, 0, false, backGraphics);
         byte[] frames = null;
         if(variant >= 0) {
            // With variant 0 or above, index 1 picks frame 1; with a negative variant frame 1 is
            // left out, so index 1 picks frame 2 and valid indexes run only 0 to 7.
            frames = new byte[]{0, 1, 2, 3, 4, 5, 6, 8, 7};
         } else {
            frames = new byte[]{0, 2, 3, 4, 5, 6, 8, 7};
         }

         // Only on the step that shows frame 5 is GameMIDlet.GameCenterName drawn in red under the
         // sprite.
         if(frames[frameIndex] == 5) {
            drawText(String.valueOf(GameMIDlet.GameCenterName), 120, 270, Graphics.HCENTER | Graphics.TOP, 16711680, DrawUtils.fonts[0]);
         }

         Sprite.drawFrame(sprite.kind, 1, Sound.images, Sound.imageMaps[sprite.kind], frames[frameIndex], sprite.x, sprite.y, 0, 0, backGraphics, 0, 0, 240, 320);
      }

      // Mode 2 also updates and draws the dialog over the sprite frame.
      if(mode == 2) {
         Dialog.update(dialog, logic);
         Dialog.draw(dialog, logic, backGraphics, 0, 0);
      }

      ++blinkCounter;
      if(blinkCounter >= 10) {
         blinkCounter = 0;
      }

      // blinkCounter runs 0 to 9, so its parity alternates the two blink images every frame in the
      // bottom-right corner.
      backGraphics.drawImage(blinkImages[blinkCounter % 2], 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
   }

   public static void drawIntro(Sprite sprite, int offsetX, int offsetY, int tick, int duration, int page) {
      // Only the x position takes offsetX; offsetY is not applied.
      Sprite.drawFrame(sprite.kind, 1, Sound.images, Sound.imageMaps[sprite.kind], 0, sprite.x + offsetX, sprite.y, 0, 0, backGraphics, 0, 0, 240, 320);
      backGraphics.setClip(0, 0, 240, 320);
      String[][] pages = new String[][]{{"丰收之神和他的妻子", "生命女神成为埃及的", "法老王和王妃之后"}, {"教会了埃及人", "如何耕种土地"}, {"把人们从茹毛饮血的时代", "引向文明之路"}, {"除了受到所有埃及人民的", "信奉和尊崇"}, {"两位神明还拥有一群", "忠心耿耿的死士", "那就是守陵人一族"}, {"他们生活在隐秘的", "国王谷深处"}, {"除了王室成员和大祭司", "世人几乎不知道", "他们的存在"}, {"他们只对法老效忠", "始终坚守着进入金字塔", "的秘密达数千年之久……"}};
      int quarter;
      // fade in during the first quarter, hold, then fade out
      if(tick < (quarter = duration >> 2)) {
         // The text colour fades from black up to (174, 121, 0) over the first quarter; with
         // duration 40, quarter is 10 and tick 5 gives (87, 60, 0).
         backGraphics.setColor(tick * 174 / quarter, tick * 121 / quarter, 0);
      } else if(tick < quarter * 3) {
         backGraphics.setColor(174, 121, 0);
      } else {
         // The last quarter fades back to black, clamped at zero: with duration 40, tick 35
         // becomes 5 and gives (87, 61, 0), and any tick at 40 or later gives black.
         backGraphics.setColor(174 - ((tick -= quarter * 3) > quarter?quarter:tick) * 174 / quarter, 121 - (tick > quarter?quarter:tick) * 121 / quarter, 0);
      }

      // Each line of the chosen page sits 20 pixels below the last, starting at y 213.
      for(int i = 0; i < pages[page].length; ++i) {
         backGraphics.drawString(pages[page][i], 120, 213 + i * 20, Graphics.HCENTER | Graphics.TOP);
      }

      backGraphics.setColor(16777215);
      backGraphics.drawString("跳过", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
   }

   public static void drawPanel(String[][] texts, int tick, int duration, int index) {
      // Once tick reaches duration nothing is drawn at all.
      if(tick < duration) {
         backGraphics.setClip(0, 0, 240, 320);
         backGraphics.fillRect(0, 0, 240, 320);
         int quarter;
         if(tick < (quarter = duration >> 2)) {
            // Uses the same fade-in, hold and fade-out colours as drawIntro; the colour set here
            // is then passed on to Dialog.drawWrappedText.
            backGraphics.setColor(tick * 174 / quarter, tick * 121 / quarter, 0);
         } else if(tick < quarter * 3) {
            backGraphics.setColor(174, 121, 0);
         } else {
            backGraphics.setColor(174 - ((tick -= quarter * 3) > quarter?quarter:tick) * 174 / quarter, 121 - (tick > quarter?quarter:tick) * 121 / quarter, 0);
         }

         int fontHeight = DrawUtils.fonts[0].getHeight();
         // Draws the second entry of texts[index] in a box 200 wide at (20, 106), using the Dialog
         // scroll fields that clearScreen resets.
         Dialog.drawWrappedText(backGraphics, texts[index][1], backGraphics.getColor(), 20, 106, fontHeight, 200, 320, 0, 0, DrawUtils.fonts[0], Dialog.firstVisible, Dialog.bonusValue);
      }

   }

   public static void drawText(String text, int x, int y, int anchor, int color, Font font) {
      backGraphics.setColor(color);
      backGraphics.setFont(font);
      backGraphics.setClip(0, 0, 240, 320);
      backGraphics.drawString(text, x, y, anchor);
   }

   public final void clearScreen() {
      // Runs only while no timer exists, so repeated calls do not start a second RepaintTask.
      if(this.timer == null) {
         this.timer = new Timer();
         this.timerRunning = true;
         // From now on RepaintTask repaints every 80 ms and timerRunning keeps run from repainting
         // too.
         this.timer.schedule(new RepaintTask(this), 0L, 80L);
         Dialog.firstVisible = 0;
         Dialog.bonusValue = 50;
         // Moving tipIndex here gives each new loading screen the next tip, wrapping after the
         // fourteenth.
         if(++tipIndex >= 14) {
            tipIndex = 0;
         }
      }

   }

   public final void resetCanvas() {
      // Cancelling the timer and clearing timerRunning hands repainting back to run.
      if(this.timer != null) {
         this.timer.cancel();
         this.timer = null;
         this.timerRunning = false;
      }

   }

   public static void drawHud(Sprite bar, int current, int total) {
      backGraphics.fillRect(0, 0, 240, 320);
      if(bar != null) {
         // The bar sprite is placed at the screen centre relative to the stage origin, and its hit
         // box is computed into extent before the bar is filled.
         int originX = Input.getX(GameState.stage);
         int originY = Input.getY(GameState.stage);
         Sprite.setX(bar, originX + 120);
         Sprite.setY(bar, originY + 160);
         backGraphics.setColor(14172160);
         Sprite.computeHitBox(bar, bar.kind, bar.extent);
         backGraphics.setClip(0, 0, 240, 320);
         // The filled width is extent[2] * current / total; with a 100-pixel bar, current 30 and
         // total 120 it is 25 pixels and the label below reads 25%.
         backGraphics.fillRect(Sprite.relativeOffset(bar.extent[0], originX, 0), Sprite.mirrorOffset(bar.extent[1], originY, 0, 320), bar.extent[2] * current / total, bar.extent[3]);
         Sprite.paint(bar, GameState.stage, 0, 0, 240, 320, backGraphics);
         backGraphics.setColor(16777215);
         backGraphics.setClip(0, 0, 240, 320);
         backGraphics.drawString((new StringBuffer()).append(current * 100 / total).append("%").toString(), 120, Sprite.mirrorOffset(bar.extent[1], originY, 0, 320) + 10, Graphics.HCENTER | Graphics.TOP);
         String[] tips = new String[]{"游戏技巧：按住5键可以进行乱舞蓄力。", "游戏技巧：按8键可以防御敌人的攻击。", "游戏技巧：按7键9键可以闪避敌人的攻击。", "游戏技巧：空中可以无限连跳哦。", "游戏技巧：乱舞攻击需要消耗一颗蓄力豆。", "游戏技巧：饰品界面中可以查看全部饰品的属性。", "游戏技巧：任务界面中可以查看全部任务的奖励。", "游戏技巧：商人处偶尔会出售稀有物品哦。", "游戏技巧：风属性武器可以放出风刃攻击敌人。", "游戏技巧：毒属性对于高防御的敌人有特效。", "游戏技巧：石属性可以产生石块护体。", "游戏技巧：左右手两把武器可以自由组合。", "游戏技巧：低级宝石可以合成高级宝石。", "游戏技巧：一些稀有素材要多刷BOSS才会出现。"};
         int fontHeight = DrawUtils.fonts[0].getHeight();
         // The tip is wrapped into a box 210 wide and four font heights tall at (5, 80).
         Dialog.drawWrappedText(backGraphics, tips[tipIndex], 16777215, 5, 80, fontHeight, 210, fontHeight << 2, 0, 0, DrawUtils.fonts[0], Dialog.firstVisible, Dialog.bonusValue);
      }

   }

   public static void drawPauseMenu() {
      backGraphics.setClip(0, 0, 240, 320);
      backGraphics.setFont(DrawUtils.fonts[0]);
      backGraphics.setColor(16777215);
      backGraphics.drawString("暂停", 120, 140, Graphics.HCENTER | Graphics.TOP);
      backGraphics.drawString("返回", 238, 320 - DrawUtils.fonts[0].getHeight(), Graphics.RIGHT | Graphics.TOP);
   }

   public static void drawExitConfirm() {
      backGraphics.setClip(0, 0, 240, 320);
      backGraphics.setFont(DrawUtils.fonts[0]);
      backGraphics.setColor(16777215);
      backGraphics.drawString("是否返回主菜单", 120, 140, Graphics.HCENTER | Graphics.TOP);
      backGraphics.drawString("确定", 2, 320 - DrawUtils.fonts[0].getHeight(), Graphics.LEFT | Graphics.TOP);
      backGraphics.drawString("返回", 238, 320 - DrawUtils.fonts[0].getHeight(), Graphics.RIGHT | Graphics.TOP);
   }

   public final void openUrl(String url) {
      try {
         // Any exception thrown by platformRequest is ignored, so a failed request leaves the
         // screen unchanged.
         this.midlet.platformRequest(url);
      } catch (Exception e) {
         ;
      }

   }

   // "#n" in the text starts a new line, "#<digit>" switches to one of the colours
   private static void drawWrappedText(Graphics graphics, String text, int color, int x, int y, int lineHeight, int maxWidth, Font font) {
      // Punctuation that may stay at the end of a full line instead of starting the next one.
      char[] breakChars = new char[]{'，', '。', '！', '？', '…', '—', 44, 46, 33, 63};
      int lineWidth = 0;
      int colorMarkCount = 0;
      int newlineCount = 0;
      int line = 0;
      // A digit after '#' picks one of these: 0 is the caller's colour, 1 red, 2 the third entry.
      int[] colors = new int[]{color, 16711680, 5302767};
      int colorIndex = 0;
      String scan = text;
      StringBuffer buffer = new StringBuffer();
      graphics.setColor(color);
      graphics.setFont(font);
      graphics.setClip(0, 0, 240, 320);

      int markPos;
      // First pass only counts markers to size the arrays; each '#' and the character after it are
      // cut out of a copy.
      for(; (markPos = scan.indexOf("#")) != -1; scan = (new StringBuffer()).append(scan.substring(0, markPos)).append(scan.substring(markPos + 2, scan.length())).toString()) {
         if(scan.charAt(markPos + 1) == 110) {
            ++newlineCount;
         } else {
            ++colorMarkCount;
         }
      }

      int[][] colorMarks = new int[2][colorMarkCount];
      int[] newlines = new int[newlineCount];
      int colorMarkIndex = 0;
      int newlineIndex = 0;

      // Second pass records each marker at its place in the text with earlier markers already
      // removed, so positions index the final chars; "ab#1cd#ne" gives a colour mark 1 at 2, a
      // newline at 4 and the text "abcde".
      while((markPos = text.indexOf("#")) != -1) {
         if(text.charAt(markPos + 1) == 110) {
            newlines[newlineIndex] = markPos;
            ++newlineIndex;
         } else {
            colorMarks[0][colorMarkIndex] = markPos;
            colorMarks[1][colorMarkIndex] = Integer.parseInt(text.substring(markPos + 1, markPos + 2));
            ++colorMarkIndex;
         }

         text = (new StringBuffer()).append(text.substring(0, markPos)).append(text.substring(markPos + 2, text.length())).toString();
      }

      char[] chars = text.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         char ch = chars[i];
         // At a colour mark the pending run is drawn in the old colour first; lineWidth is kept,
         // so the next run continues right of it on the same line.
         if(DrawUtils.indexOfInt2(i, colorMarks[0]) >= 0) {
            if(buffer.length() > 0) {
               // Runs are anchored on their right edge at lineWidth + 20, so every line starts at
               // x 20 and rows start at y 60 whatever x and y are passed.
               graphics.drawString(buffer.toString(), lineWidth + 20, 60 + line * lineHeight, Graphics.RIGHT | Graphics.TOP);
               buffer.delete(0, buffer.length());
            }

            graphics.setColor(colors[colorMarks[1][colorIndex]]);
            ++colorIndex;
         }

         // A newline mark at the start of a line is skipped, so it never produces an empty line.
         if(DrawUtils.indexOfInt2(i, newlines) >= 0 && lineWidth != 0) {
            if(buffer.length() > 0) {
               graphics.drawString(buffer.toString(), lineWidth + 20, 60 + line * lineHeight, Graphics.RIGHT | Graphics.TOP);
               buffer.delete(0, buffer.length());
            }

            lineWidth = 0;
            ++line;
         }

         if(lineWidth + font.charWidth(ch) >= 200) {
            // When a character would reach 200 pixels, punctuation from breakChars that is not the
            // last character stays on the current line; anything else ends the line and starts the
            // next one.
            if(i != chars.length - 1 && DrawUtils.indexOfChar(chars[i], breakChars) >= 0) {
               buffer.append(chars[i]);
               int endX = lineWidth + font.charWidth(ch);
               graphics.drawString(buffer.toString(), endX + 20, 60 + line * lineHeight, Graphics.RIGHT | Graphics.TOP);
               ++line;
               lineWidth = 0;
               buffer.delete(0, buffer.length());
            } else {
               graphics.drawString(buffer.toString(), lineWidth + 20, 60 + line * lineHeight, Graphics.RIGHT | Graphics.TOP);
               ++line;
               buffer.delete(0, buffer.length());
               buffer.append(chars[i]);
               lineWidth = 0 + font.charWidth(ch);
               // If the moved character is the last one it is drawn at once, since the loop ends
               // here.
               if(i >= chars.length - 1) {
                  graphics.drawString(buffer.toString(), lineWidth + 20, 60 + line * lineHeight, Graphics.RIGHT | Graphics.TOP);
               }
            }
         } else {
            buffer.append(ch);
            lineWidth += font.charWidth(ch);
            // The last character flushes whatever is left in the buffer.
            if(i >= chars.length - 1) {
               graphics.drawString(buffer.toString(), lineWidth + 20, 60 + line * lineHeight, Graphics.RIGHT | Graphics.TOP);
            }
         }
      }

   }

   public final MBoxClient prepareNetwork() {
      // One MBoxClient is built on first use and shared through the static platform field, with
      // this canvas as its listener.
      if(platform == null) {
         platform = new MBoxClient(this.midlet, Display.getDisplay(this.midlet), this, this, 240, 320, -6, -7, 73, 58, "");
      }

      return platform;
   }

   public final void drawResultPage(int page) {
      int fontHeight = DrawUtils.fonts[0].getHeight();
      backGraphics.setClip(0, 0, 240, 320);
      backGraphics.setFont(DrawUtils.fonts[0]);
      backGraphics.setColor(16711680);
      byte[] softKeys = new byte[]{0, 1};
      switch(page) {
      case 54:
         // Page 54 offers the higher of the current score and the best score for upload.
         if(Dialog.score > Dialog.bestScore) {
            GameScene.pendingScore = Dialog.score;
         } else {
            GameScene.pendingScore = Dialog.bestScore;
         }

         String message = (new StringBuffer()).append("您目前的积分为：").append(GameScene.pendingScore).append("分！免费上传(不含通信费)。 QQ游戏积分，挑战QQ手游PK台，PK英雄榜，赢取大奖！").toString();
         drawWrappedText(backGraphics, message, 16777215, 20, 60, fontHeight, 200, DrawUtils.fonts[0]);
         backGraphics.setColor(16777215);
         backGraphics.drawString("积分上传", 120, 10, Graphics.HCENTER | Graphics.TOP);
         String[] uploadLabels = new String[]{"上传", "返回"};
         backGraphics.setColor(16777215);
         backGraphics.drawString(uploadLabels[softKeys[0]], 2, 318, Graphics.LEFT | Graphics.BOTTOM);
         backGraphics.drawString(uploadLabels[softKeys[1]], 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
         break;
      case 55:
         String[] confirmLabels = new String[]{"确定", "返回"};
         // drawTextPage clears the screen first, so the title and soft-key labels have to be drawn
         // after it.
         drawTextPage(backGraphics, this.gameScene.userInfo, 0, 60, 20, 20);
         backGraphics.drawString("积分上传", 120, 10, Graphics.HCENTER | Graphics.TOP);
         backGraphics.setColor(16777215);
         backGraphics.drawString(confirmLabels[softKeys[0]], 2, 318, Graphics.LEFT | Graphics.BOTTOM);
         backGraphics.drawString(confirmLabels[softKeys[1]], 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
         break;
      case 56:
         backGraphics.drawString("积分上传", 120, 10, Graphics.HCENTER | Graphics.TOP);
         drawWrappedText(backGraphics, "积分上传失败", 16777215, 20, 60, 20, 200, DrawUtils.fonts[0]);
         backGraphics.setColor(16777215);
         backGraphics.drawString("返回", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
      }

   }

   public final void notify(int requestType, ResponseInfo info) {
      // Type 3 success hands the message to GameScene.onUserInfo and type 9 success loads the
      // player list from the platform; code -1 reports to GameScene.onPlatformResult, and other
      // codes or types are ignored.
      if(requestType == 3) {
         int code = 0;
         if((code = info.getCode()) == 0) {
            String message = info.getMessage();

            this.gameScene.onUserInfo(message, requestType);
         } else if(code == -1) {
            GameScene.onPlatformResult(requestType);
         }
      } else if(requestType == 9) {
         int code = 0;
         if((code = info.getCode()) == 0) {
            info.getMessage();
            GameScene.playerInfos = platform.getPlayersInfo();
         } else if(code == -1) {
            GameScene.onPlatformResult(requestType);
         }
      }

   }

   public final void drawRankings() {
      int fontHeight = DrawUtils.fonts[0].getHeight();
      backGraphics.setColor(16711680);
      backGraphics.drawString("QQ积分榜单", 120, 5, Graphics.HCENTER | Graphics.TOP);
      backGraphics.setFont(DrawUtils.fonts[0]);
      backGraphics.setColor(16777215);
      // One row per entry in GameScene.playerInfos with no limit, each fontHeight + 1 below the
      // last; with a 12-pixel font, row 2 sits at y 71.
      int count = GameScene.playerInfos.length;
      backGraphics.drawString("排名", 10, 25, Graphics.LEFT | Graphics.TOP);
      backGraphics.drawString("积分", 50, 25, Graphics.LEFT | Graphics.TOP);
      backGraphics.drawString("昵称", 100, 25, Graphics.LEFT | Graphics.TOP);

      for(int i = 0; i < count; ++i) {
         backGraphics.drawString(String.valueOf(i + 1), 10, 45 + i * (fontHeight + 1), Graphics.LEFT | Graphics.TOP);
         backGraphics.drawString(String.valueOf(GameScene.playerInfos[i].score), 50, 45 + i * (fontHeight + 1), Graphics.LEFT | Graphics.TOP);
         backGraphics.drawString(GameScene.playerInfos[i].nickName, 100, 45 + i * (fontHeight + 1), Graphics.LEFT | Graphics.TOP);
      }

      backGraphics.setColor(16711680);
      backGraphics.drawString("0键刷新排行", 120, 315, Graphics.HCENTER | Graphics.BOTTOM);
      backGraphics.setColor(16777215);
      backGraphics.drawString("确定", 5, 315, Graphics.LEFT | Graphics.BOTTOM);
      backGraphics.drawString("返回", 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
   }

   public static void drawLoading() {
      backGraphics.setFont(DrawUtils.fonts[0]);
      backGraphics.setColor(16777215);
      backGraphics.drawString("数据获取中......", 120, 160, Graphics.HCENTER | Graphics.TOP);
      backGraphics.drawString("返回", 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
   }

   public final void drawMainMenu(Image[] images, Image[] dots, int mode) {
      ++this.frameCounter;
      // frameCounter runs 0 to 3; the two arrow images are drawn 2 pixels further out for half of
      // those frames, which makes them pulse.
      if(this.frameCounter >= 4) {
         this.frameCounter = 0;
      }

      // progress climbs 2 per frame, so after 45 frames it reaches 90 and the banner moves on,
      // cycling tjUrlIndex 0, 1, 2, 0.
      if(this.progress < this.progressMax) {
         this.progress += 2;
      } else if(this.progress >= this.progressMax) {
         if(GameScene.tjUrlIndex < 2) {
            ++GameScene.tjUrlIndex;
         } else if(GameScene.tjUrlIndex >= 2) {
            GameScene.tjUrlIndex = 0;
         }

         this.progress = 0;
      }

      backGraphics.setColor(0);
      backGraphics.setClip(0, 0, 240, 320);
      backGraphics.fillRect(0, 0, 240, 320);
      backGraphics.setColor(16777215);
      backGraphics.setFont(DrawUtils.fonts[0]);
      // Shift binds looser than minus, so this is (240 - width) / 2, which centres the banner
      // image.
      backGraphics.drawImage(images[GameScene.tjUrlIndex], 240 - images[GameScene.tjUrlIndex].getWidth() >> 1, 4, 0);
      String[] lines;
      int i;
      switch(GameScene.tjUrlIndex) {
      case 0:
         lines = new String[]{"斩妖伏魔录3", "斩妖巅峰之作！", "无尽爽快激情！"};

         for(i = 0; i < lines.length; ++i) {
            backGraphics.drawString(lines[i], 120, images[0].getHeight() + 5 + this.lineSpacing * i, Graphics.HCENTER | Graphics.TOP);
         }
         break;
      case 1:
         lines = new String[]{"丛林奇袭2", "特工再闯夺命岛!", "自动瞄准更火爆!"};

         for(i = 0; i < lines.length; ++i) {
            backGraphics.drawString(lines[i], 120, images[1].getHeight() + 5 + this.lineSpacing * i, Graphics.HCENTER | Graphics.TOP);
         }
         break;
      case 2:
         lines = new String[]{"刀魂-封印之战", "角色动作格斗全新结合！", "剧情紧张精彩！"};

         for(i = 0; i < lines.length; ++i) {
            backGraphics.drawString(lines[i], 120, images[2].getHeight() + 5 + this.lineSpacing * i, Graphics.HCENTER | Graphics.TOP);
         }
      }

      lines = new String[]{"温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！"};

      for(i = 0; i < lines.length; ++i) {
         // The notice starts centred at x 560 and moves one pixel left each frame.
         backGraphics.drawString(lines[i], 320 + this.scrollX, images[2].getHeight() + 15 + 60, Graphics.HCENTER | Graphics.TOP);
      }

      // Unary minus binds first, so the limit is -16 times the notice length; once scrollX falls
      // below it the notice restarts from 240.
      if(this.scrollX < -lines[0].length() << 4) {
         this.scrollX = 240;
      } else {
         --this.scrollX;
      }

      if(this.frameCounter < 2) {
         backGraphics.drawImage(images[3], 20, 248, 0);
         backGraphics.drawImage(images[5], 220, 248, Graphics.RIGHT | Graphics.TOP);
      } else {
         backGraphics.drawImage(images[3], 18, 248, 0);
         backGraphics.drawImage(images[5], 222, 248, Graphics.RIGHT | Graphics.TOP);
      }

      for(i = 0; i < 3; ++i) {
         // Dots come in pairs: the odd image is always drawn, and the even one is laid over it for
         // the selected banner.
         backGraphics.drawImage(dots[(i << 1) + 1], 61 + i * 43, 244, 0);
         if(GameScene.tjUrlIndex == i) {
            backGraphics.drawImage(dots[i << 1], 61 + i * 43, 244, 0);
         }
      }

      backGraphics.setColor(14614564);
      // The bar grows to 108 pixels at full progress; progress 45 fills 54.
      backGraphics.fillRect(66, 281, this.progress * this.progressWidth / this.progressMax, 3);
      backGraphics.drawImage(images[4], 240 - images[4].getWidth() >> 1, 278, 0);
      backGraphics.setClip(0, 0, 240, 320);
      backGraphics.setColor(16777215);
      backGraphics.drawString("免费下载", 2, 318, Graphics.LEFT | Graphics.BOTTOM);
      backGraphics.drawString("退出", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
   }

   private void drawTextPage(Graphics graphics, String text, int color, int x, int y, int lineHeight) {
      int fontHeight = DrawUtils.fonts[0].getHeight();
      // Lines are wrapped to the canvas width minus 50 and drawn in white from (20, 60) on a black
      // screen, one font height apart.
      String[] lines = DrawUtils.wrapText(text, this.getWidth() - 40 - 10, DrawUtils.fonts[0]);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);

      for(int i = 0; i < lines.length; ++i) {
         graphics.drawString(lines[i], 20, 60 + i * fontHeight, Graphics.LEFT | Graphics.TOP);
      }

   }

   static {
      // The back buffer is built when the class loads, so every static draw helper has
      // backGraphics before the first paint.
      backGraphics = (backBuffer = DrawUtils.createScreenImage(240, 320)).getGraphics();
      screenGraphics = null;
      tipIndex = 0;
      blinkCounter = 0;
   }
}
