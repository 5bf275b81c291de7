/*
 * Runs one game screen as a frame-driven state machine: update advances the state held in
 * GameState.states and GameState.subStates once per tick, and paint draws that state. Loading,
 * room-change and return-to-title states spread their work over ticks counted in
 * GameState.loadSteps, so paint can show a progress bar between steps. Key events become bitmasks
 * that update merges into GameState.elapsedTicks, tests with isKeyHeld and clears at its end.
 * changeState keeps the previous state and opens the matching dialog, and saveGame, loadGame and
 * loadProgress move progress through one fixed-size record using big-endian helpers.
 */
import com.tencent.mbox.cp.PlayerInfo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameState, whose statics such as player, stage, enemies, particles, npcs, pickups,
 * dialogs and backLayer are used here unqualified, so the methods below read and replace that
 * shared world rather than per-instance data.
 */
public final class GameScene extends GameState {

   /**
    * Static copy of the canvas, set by the constructor; changeState, the menu handlers and the
    * loading states call methods on it, so a GameScene must be constructed before any of them
    * runs.
    */
   private static MainCanvas canvas = null;
   /**
    * Logo images: paint fills slots 1 and 2 in state 0 and slot 6 in state 33, and update nulls
    * the whole array when either logo state finishes so the images can be collected.
    */
   private Image[] logoImages = new Image[10];
   /**
    * Banner scroll for the completion message: index 0 is the current offset in pixels, advanced
    * by 2 each painted frame, and index 1 is the offset at which a pass ends, recomputed every
    * frame.
    */
   private static int[] scrollState = {0, 0};
   /**
    * Counts finished banner passes. The first time the banner shows it runs three passes (0 to 1,
    * 1 to 2, then 2 ends it); because the end resets it to 0 and then increments it to 1, each
    * later showing runs two passes.
    */
   private static byte scrollCounter = 0;
   /**
    * Key codes ordered by key index: keyPressed and keyReleased look a code up here and use its
    * position to pick a bit from DrawUtils.keyMasks, and isKeyHeld maps the codes of a key group
    * to bits the same way. Positions 1 to 10 are the digit keys 0 to 9, 18 is pound and 19 is
    * star; reordering entries changes which bit each key sets.
    */
   private static int[] keyCodeMap = {-1983, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, -1, -2, -3, -4, -6, -7, -5, Canvas.KEY_POUND, Canvas.KEY_STAR, -11};
   /**
    * Created by the first constructor and reused by later instances.
    */
   public static DataCache dataCache;
   /**
    * Result page state for substate 39: index 0 is the page shown (53 to 56), index 1 the page
    * shown before the last switch, and index 2 is set to 2 whenever a key on page 55 or 56 moves
    * to page 54.
    */
   public static int[] menuState = new int[3];
   /**
    * Holds the text passed to onUserInfo with request type 3; starts empty.
    */
   String userInfo = "";
   /**
    * Score sent by the upload on result page 54: the larger of Dialog.score and Dialog.bestScore
    * at upload time.
    */
   public static int pendingScore = 0;
   /**
    * Ranking entries fetched from the platform when title option 60 is chosen; paint in substate
    * 38 draws the rankings once there is at least one entry and a loading screen before that.
    */
   public static PlayerInfo[] playerInfos = null;
   public String statusText = null;
   /**
    * Link opened from substate 6, chosen from three GameMIDlet links by tjUrlIndex on each handled
    * tick.
    */
   private static String tjUrl;
   /**
    * Selected entry in substate 6, kept in 0..2; stepping past either end wraps to the other.
    */
   public static int tjUrlIndex = 0;
   /**
    * Images for the substate 6 screen: handleMenu loads any null entry before entering it, and
    * leaving with key group 1 nulls them all so they are loaded again next time.
    */
   private static Image[] tuiImages = new Image[6];
   /**
    * Two images passed to the title menu drawing call; loadSignImages fills only the null entries.
    */
   private static Image[] signImages = new Image[2];
   /**
    * Number images for the substate 6 screen, loaded and released together with tuiImages.
    */
   private static Image[] tuiNumberImages = new Image[6];

   /**
    * Stores the canvas, prepares the loading sprite, creates the data cache if none exists and
    * picks the starting scene from the cache flag: 0 selects SceneManager.sceneA, anything else
    * sceneB.
    */
   public GameScene(MainCanvas canvas) {

      GameScene.canvas = canvas;
      // The loading sprite sits at screen centre (120, 160) shifted by the stage position, and its
      // hit box is stored in a new four-int extent; the loading states hand this sprite to
      // MainCanvas.drawHud.
      Sprite.setAnimation(loadingSprite = new Sprite(70), 0, 0);
      Sprite.setX(loadingSprite, 120 + Input.getX(GameState.stage));
      Sprite.setY(loadingSprite, 160 + Input.getY(GameState.stage));
      loadingSprite.extent = new int[4];
      Sprite.computeHitBox(loadingSprite, loadingSprite.kind, loadingSprite.extent);
      GameScene.canvas.clearScreen();
      // The cache is static, so only the first construction creates it.
      if(dataCache == null) {
         dataCache = new DataCache(GameScene.canvas.midlet);
      }

     if(DataCache.getFlag() == 0) {
         SceneManager.currentScene = SceneManager.sceneA;
     } else {
         SceneManager.currentScene = SceneManager.sceneB;
     }

   }

   /**
    * Advances one tick. The order matters: the play clock runs first, a positive freeze count
    * skips everything else, world actors update, pending key presses are merged, input is handled
    * on allowed ticks, the per-state tick runs, and keys released during the tick are cleared last
    * so a press and release between two ticks is still seen for one tick.
    */
   public final void update() {
      // playClock[1] counts ticks and rolls into playClock[0] every 45000 ticks, which at the 80
      // ms per tick used by splitTime is 3,600,000 ms, one hour; counting stops once playClock[0]
      // reaches the cap in playClock[2].
      if(GameState.playClock[0] < GameState.playClock[2]) {
         GameState.playClock[1]++;
         if(GameState.playClock[1] >= 45000) {
            GameState.playClock[0]++;
            GameState.playClock[1] = 0;
         }
      }

      // While slotIds[81] is positive each tick only decrements it, skipping input and state work,
      // and paint in state 7 shows a white screen meanwhile. Presses keep collecting in lastKey
      // and are merged once the count reaches zero.
      if(GameState.slotIds[81] > 0) {
         --GameState.slotIds[81];
      } else {
         switch(GameState.states[0]) {
         case 4:
         case 7:
            // soundOn works as a pause flag here: changeState clears it for state 7 substate 0 and
            // sets it when opening most dialogs, so a dialog stops particles, NPCs, stats and
            // enemies from updating.
            if(GameState.states[0] == 7 && !GameState.soundOn) {
                Actor.updateActors(particles);
                Sprite.updateAll(npcs);
                // Stats are applied only while slotIds[98] is zero.
                if(GameState.slotIds[98] == 0)
                {
                    GameLogic.applyStats(player);
                }
                Enemy.updateAll(enemies, player, stage);
            }

            // Substates 3, 4 and 5 are the title-menu dialogs changeState opens from dialogs 13,
            // 14 and 15; the HUD, status dialog and event script are not advanced under them.
            if(GameState.subStates[0] != 3 && GameState.subStates[0] != 4 && GameState.subStates[0] != 5) {
               Sprite.update(hudSprite);
               Dialog.update(statusDialog, player);
               EventScriptPlayer.handleInput(player, stage, particles, enemies, npcs);
               EventScriptPlayer.advance(stage, player, particles, enemies, npcs);
            }
            break;
         default:
            break;
         }

         // Bits pressed since the last tick are OR-ed into elapsedTicks, which holds every key
         // still counted as down until it is released or consumed; lastKey is then emptied for the
         // next batch of events.
         GameState.elapsedTicks |= GameState.lastKey;
         GameState.lastKey = 0;
         // Input is handled only when selectedOption is 0. Outside free play it cycles 0, 1, 2
         // each tick, so input runs every third tick, but pressKey and releaseKey reset it to 0 so
         // a new key event is handled on the next tick that reaches this point.
         if(GameState.selectedOption == 0) {
            switch(GameState.states[0]) {
            case 4:
                // Substate 25: the scene manager's overlay selection takes all input.
                if (GameState.subStates[0] == 25) {
                    SceneManager.handleSelection(GameState.sceneManager, GameState.overlay);
                    break;
                }
                // Substate 10: when the event script consumes the input trigger, no dialog input
                // is handled this tick.
                if (GameState.subStates[0] == 10 && EventScriptPlayer.handleInputTrigger(player, particles, stage, backLayer)) {
                    break;
                }
                // Substate 40, the exit confirmation drawn by MainCanvas.drawExitConfirm: key
                // group 0 goes to state 30, which unloads the level and returns to the title; key
                // group 1 goes to state 7 substate 2. Each key is consumed so it does not act
                // again in the new state.
                if (GameState.subStates[0] == 40) {
                    if (isKeyHeld(0)) {
                        changeState(30, 0);
                        consumeKeys(0);
                        break;
                    }
                    if (isKeyHeld(1)) {
                        changeState(7, 2);
                        consumeKeys(1);
                    }
                    break;
                }
                // Substate 38, the ranking screen, is handled by handleSelection.
                if (GameState.subStates[0] == 38) {
                    handleSelection();
                    break;
                }
                // Substate 6: groups 5 and 6 step the selection down and up with wrap-around (0
                // stepped down becomes 2), and groups 10, 17 and 11 jump to entries 0, 1 and 2;
                // each change resets canvas.progress.
                if (GameState.subStates[0] == 6) {
                    if (isKeyHeld(5)) {
                        canvas.progress = 0;
                        if (tjUrlIndex > 0) {
                            --tjUrlIndex;
                        } else {
                            tjUrlIndex = 2;
                        }
                        consumeKeys(5);
                    } else if (isKeyHeld(6)) {
                        canvas.progress = 0;
                        if (tjUrlIndex < 2) {
                            ++tjUrlIndex;
                        } else {
                            tjUrlIndex = 0;
                        }
                        consumeKeys(6);
                    } else if (isKeyHeld(10)) {
                        canvas.progress = 0;
                        tjUrlIndex = 0;
                        consumeKeys(10);
                    } else if (isKeyHeld(17)) {
                        canvas.progress = 0;
                        tjUrlIndex = 1;
                        consumeKeys(17);
                    } else if (isKeyHeld(11)) {
                        canvas.progress = 0;
                        tjUrlIndex = 2;
                        consumeKeys(11);
                    }

                    // The link is chosen again every handled tick from the current index, so it
                    // matches the selection when a key below opens it.
                    if (tjUrlIndex == 0) {
                        tjUrl = GameMIDlet.Tj1Url;
                    } else if (tjUrlIndex == 1) {
                        tjUrl = GameMIDlet.Tj2Url;
                    } else if (tjUrlIndex == 2) {
                        tjUrl = GameMIDlet.Tj3Url;
                    }

                    // Groups 8 or 21 open the chosen link and leave through MainCanvas.exitMenu.
                    if (isKeyHeld(8) || isKeyHeld(21)) {
                        canvas.openUrl(tjUrl);
                        MainCanvas.exitMenu();
                        break;
                    }

                    // Group 1 returns to the title through state 30, resets the selection to 0 and
                    // drops this screen's images; handleMenu loads them again on the next visit.
                    if (isKeyHeld(1)) {
                        canvas.progress = 0;
                        tjUrlIndex = 0;
                        changeState(30, 0);
                        consumeKeys(1);

                        int i1;
                        for (i1 = 0; i1 < tuiImages.length; ++i1) {
                            tuiImages[i1] = null;
                        }

                        for (i1 = 0; i1 < tuiNumberImages.length; ++i1) {
                            tuiNumberImages[i1] = null;
                        }
                    }
                    break;
                }
                // Substate 39 shows result pages 53 to 56; keys act on pages 54, 55 and 56, and
                // page 53 takes none here.
                if (GameState.subStates[0] == 39) {
                    switch (GameScene.menuState[0]) {
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                            switch (GameScene.menuState[0]) {
                                case 54:
                                    // Page 54, group 8: prepares the network, keeps the larger of
                                    // the current and best score as both pendingScore and the new
                                    // best, saves, then uploads pendingScore. Example: score 900
                                    // with best 700 uploads 900 and sets best to 900; score 500
                                    // with best 700 uploads 700.
                                    if (isKeyHeld(8)) {
                                        GameScene.menuState[1] = GameScene.menuState[0];
                                        if (GameState.subStates[0] == 39) {
                                            canvas.prepareNetwork();
                                            if (Dialog.score > Dialog.bestScore) {
                                                GameScene.pendingScore = Dialog.score;
                                                Dialog.bestScore = Dialog.score;
                                            } else {
                                                GameScene.pendingScore = Dialog.bestScore;
                                            }
                                            saveGame();
                                            MainCanvas.platform.uploadUserData(pendingScore, "0", 0, 0, "0", "0", "0");
                                        }
                                        consumeKeys(8);
                                    }

                                    // Page 54, group 1: stops the track at the head of the music
                                    // queue and starts it again with loop count 1 after switching
                                    // to state 7 substate 2; stopMusic clears currentTrack, so
                                    // startMusic does not skip the same track as already playing.
                                    if (isKeyHeld(1)) {
                                        stopMusic();
                                        consumeKeys(1);
                                        GameScene.menuState[0] = 0;
                                        changeState(7, 2);
                                        startMusic(GameState.musicQueue[0][0], 1);
                                    }
                                    break;
                                case 55:
                                    // Pages 55 and 56 lead to page 54 and remember the page they
                                    // came from in menuState[1].
                                    if (isKeyHeld(8)) {
                                        consumeKeys(8);
                                        GameScene.menuState[2] = 2;
                                        GameScene.menuState[1] = GameScene.menuState[0];
                                        GameScene.menuState[0] = 54;
                                    }

                                    if (isKeyHeld(1)) {
                                        consumeKeys(1);
                                        GameScene.menuState[2] = 2;
                                        GameScene.menuState[1] = GameScene.menuState[0];
                                        GameScene.menuState[0] = 54;
                                    }
                                    break;
                                case 56:
                                    if (isKeyHeld(1)) {
                                        consumeKeys(1);
                                        GameScene.menuState[2] = 2;
                                        GameScene.menuState[1] = GameScene.menuState[0];
                                        GameScene.menuState[0] = 54;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Any other state 4 substate sends input to the current back-layer dialog.
                Dialog.handleInput(backLayer, player, stage);
                break;
            case 7:
               // State 7: a consumed script trigger takes the whole tick. Otherwise groups 16 and
               // 7 held together open the tally (state 4 substate 23), consuming only group 7;
               // free play (substate 0) moves the player, and any other substate routes keys to
               // its dialog.
               if(!EventScriptPlayer.handleInputTrigger(player, particles, stage, backLayer)) {
                  if(isKeyHeld(16) && isKeyHeld(7)) {
                     changeState(4, 23);
                     consumeKeys(7);
                  }

                  if(GameState.subStates[0] == 0) {
                     GameLogic.updatePlayer(player);
                  } else {
                     Dialog.handleInput(backLayer, player, stage);
                  }
               }
               break;
            case 29:
               // Title menu input; see handleMenu.
               handleMenu();
               break;
            // State 31, the intro: group 1 sets the tick counter to its limit and the page index
            // to the page count, so the next intro tick wraps the counter, raises the page to 9
            // with 8 pages and starts play.
            case 31:
               if(isKeyHeld(1)) {
                  consumeKeys(1);
                  GameState.slotIds[66] = GameState.slotIds[67];
                  GameState.slotIds[68] = GameState.slotIds[64];
               }
               break;
            // State 32, the pause screen: group 1 restores the state kept in pausedState and
            // resumes the kept track looping, then marks it used with -1.
            case 32:
               if(isKeyHeld(1)) {
                  consumeKeys(1);
                  GameState.states[0] = GameState.pausedState;
                  if(GameState.pausedTrack >= 0) {
                     startMusic(GameState.pausedTrack, -1);
                     GameState.pausedTrack = -1;
                  }
               }
               break;
            default:
               break;
            }
         }

         // selectedOption cycles 0, 1, 2 each tick except in free play (state 7 substate 0), where
         // it is left alone so input is read every tick once a key event has set it to 0.
         if(GameState.states[0] != 7 || GameState.subStates[0] != 0) {
            GameState.selectedOption = ++GameState.selectedOption == 3?0:GameState.selectedOption;
         }

         // Per-state tick after input; a changeState call above has already switched states, so
         // the new state runs its first step in the same tick.
         switch(GameState.states[0]) {
         // State 0, first logo: after 12 ticks the logo images are dropped and state 1 is assigned
         // directly, which skips changeState and its history.
         case 0:
            GameState.loadSteps[0]++;
            GameState.loadSteps[1] = 12;
            if(GameState.loadSteps[0] >= GameState.loadSteps[1]) {
               GameState.loadSteps[0] = 0;

               for(int j = 0; j < this.logoImages.length; ++j) {
                  this.logoImages[j] = null;
               }

               GameState.states[0] = 1;
            }
            break;
         // State 1, boot load over 5 steps. The counter rises before the switch, so the first tick
         // is step 1 with no work, then step 2 loads the data tables, 3 builds the title menu, 4
         // sets up dialog 2 and 5 loads music track 0; at 5 the canvas is reset and state 4
         // substate 20 opens.
         case 1:
            GameState.loadSteps[1] = 5;
            GameState.loadSteps[0]++;
            switch(GameState.loadSteps[0]) {
            case 2:
               Dialog.load();
               Input.loadMapData();
               Enemy.loadDropTable();
               GameLogic.loadData();
               break;
            case 3:
               initMenu();
               break;
            case 4:
               Dialog.setup(2, player, particles);
               break;
            case 5:
               loadMusicTrack(0);
               break;
            default:
               break;
            }

            if(GameState.loadSteps[0] >= GameState.loadSteps[1]) {
               GameState.loadSteps[0] = GameState.loadSteps[1];
               canvas.resetCanvas();
               changeState(4, 20);
            }
            break;
         // State 2 builds a game over 40 ticks, doing work only at some steps so paint can draw
         // the bar between them; the steps must keep this order, since later steps use the player
         // and stage created at step 8.
         case 2:
            // Prints the step counter to standard output each tick of this state.
            System.out.println("count[0] == " + GameState.loadSteps[0]);
            GameState.loadSteps[1] = 40;
            GameState.loadSteps[0]++;
            switch(GameState.loadSteps[0]) {
            case 2:
               // Step 2 frees the previous world and the title sprite, releasing its sound and
               // sprite set before new objects are built.
               Enemy.removeAll(enemies);
               Actor.removeAll((Sprite[]) particles);
               Actor.removeAll(npcs);
               Dialog.clear(dialogs);
               enemies = null;
               particles = null;
               npcs = null;
               stage = null;
               if(menuSprite != null) {
                  Sound.releaseSound(menuSprite.kind);
                  Sprite.spriteSets[menuSprite.kind] = null;
                  menuSprite = null;
               }
               break;
            case 4:
               // Step 4 builds the HUD sprite with 37 effect slots marked free with -1;
               // updateBadgeIcons uses slots 33 to 35.
               hudSprite = new Sprite();
               hudSprite.effects = new short[37][10];
               hudSprite.effectIds = new short[37];
               DrawUtils.fillShortArray(hudSprite.effectIds, (short)-1);
               Input.initVisitFlags();
               break;
            case 8:
               // Step 8 creates the player and stage according to saveStatus: 2 runs loadGame, 1
               // runs loadProgress and clears the completion banner, and any other value starts a
               // fresh game.
               if(GameState.saveStatus == 2) {
                  loadGame();
               } else if(GameState.saveStatus == 1) {
                  loadProgress();
                  Dialog.completed = false;
               } else {
                  // Fresh game: clears every progress table, marks the first room visited, seeds
                  // four achievement counters with 1 and sets pageData 62 and 63 to 1 before
                  // GameLogic.newGame reads pageData[63].
                  stage = new Input(0, 0);
                  player = new GameLogic();
                  DrawUtils.fillShortArray(GameLogic.achievementCounts, (short)0);
                  GameLogic.achievementCounts[150] = 1;
                  GameLogic.achievementCounts[20] = 1;
                  GameLogic.achievementCounts[2] = 1;
                  GameLogic.achievementCounts[5] = 1;
                  DrawUtils.fillShortArray(GameState.slotIds, (short)0);
                  DrawUtils.makeFilledIntArray(GameState.pageData, (short)0);
                  DrawUtils.makeFilled2DByteArray(Input.flagTable, (byte)0);
                  DrawUtils.makeFilled2DByteArray(Input.visited, (byte)0);
                  Input.visited[0][0] = 1;
                  DrawUtils.makeFilledByteArray(GameLogic.triggerFlags, (byte)0);
                  DrawUtils.makeFilledByteArray(Dialog.taskStates, (byte)0);
                  DrawUtils.fillShortArray(Dialog.taskProgress, (short)0);
                  Dialog.activeIndex = -1;
                  GameState.pageData[62] = 1;
                  GameState.pageData[63] = 1;
                  GameLogic.newGame(player, GameState.pageData[63]);
                  GameState.pageData[58] = -1;
                  GameState.pageData[59] = -1;
                  GameState.playClock[0] = 0;
                  GameState.playClock[1] = 0;
                  GameState.difficulty = 0;
                  GameState.maxDifficulty = 0;
                  Dialog.score = 1;
                  Dialog.scoreBonus = 0;
               }

               // All three branches then share the same setup: a new scene manager, dialog 3, the
               // five slot tables, actor binding and the pickups for the current level and stage.
               SceneManager.start(GameState.sceneManager = new SceneManager());
               Dialog.setup(3, player, particles);

               for(int i = 0; i < 5; ++i) {
                  Dialog.loadSlotTable(i);
               }

               Dialog.bindActors(particles, stage);
               loadStageItems(Input.getCurrentLevel(stage), Input.getStageIndex(stage));

               break;
            case 10:
               // Step 10 places the camera on the player, creates the room decor and loads the
               // room's event script.
               Dialog.update(statusDialog, player);
               Sprite.getBounds(player, player.bounds);
               Input.setCameraAt(stage, player, GameState.slotIds[44], GameState.slotIds[45]);
               handleSelectionFor(stage);
               EventScriptPlayer.loadScript(Input.getIndex(stage), particles);
               break;
            case 12:
               Sprite.loadSpriteSet(27);
               break;
            case 16:
               EventScriptPlayer.clearSlots();
               break;
            case 30:
               // Step 30 clears the per-level slots; see resetLevelState.
               resetLevelState();
               GameState.timeRange[0] = 0;
               break;
            case 32:
               // Step 32 acts for a status 1 save only: the active dialog index is restored from
               // Dialog.phase, which loadProgress read from the record.
               if(GameState.saveStatus != 2 && GameState.saveStatus == 1) {
                  Dialog.activeIndex = Dialog.phase;
               }
               break;
            case 34:
               Dialog.setup(0, player, particles);
               break;
            case 35:
               System.gc();
               break;
            default:
               break;
            }

            // At the last step a status of -1 starts the intro (state 31) with 8 pages, a progress
            // target of 815 and a per-page tick limit of 815 / 8 = 101; any other status enters
            // play, runs the event script once and starts the zone music. Keys are reset so
            // presses made during loading are dropped.
            if(GameState.loadSteps[0] >= GameState.loadSteps[1]) {
               GameState.loadSteps[0] = GameState.loadSteps[1];
               canvas.resetCanvas();
               GameLogic.refreshState(player);
               if(GameState.saveStatus == -1) {
                  Sprite.setX(introSprite = new Sprite(69), 0);
                  Sprite.setY(introSprite, 320);
                  GameState.slotIds[62] = 1;
                  GameState.slotIds[63] = 815;
                  GameState.slotIds[64] = 8;
                  GameState.slotIds[65] = 0;
                  GameState.slotIds[66] = 0;
                  GameState.slotIds[67] = (short)(GameState.slotIds[63] / GameState.slotIds[64]);
                  GameState.slotIds[68] = 0;
                  changeState(31, 0);
                  playMusicForScene(1);
               } else {
                  changeState(7, 0);
                  EventScriptPlayer.handleInput(player, stage, particles, enemies, npcs);
                  EventScriptPlayer.advance(stage, player, particles, enemies, npcs);
                  // If a script is active and the stage action check passes while slotIds[35] is
                  // 1, the slot moves to 2; the same check follows each entry into play.
                  if(EventScriptPlayer.activeIndex >= 0 && Input.checkAction(stage, player, particles, enemies, npcs) && GameState.slotIds[35] == 1) {
                     GameState.slotIds[35] = 2;
                  }
                  playMusicForScene(0);
               }

               resetKeys();
            }
            break;
         case 4:
            // State 4 ticks both the back-layer dialog and the overlay.
            Dialog.update(backLayer, player);
            Dialog.update(GameState.overlay, player);
            break;
         case 7:
            Dialog.tick(backLayer, player);
            // Dialog.show runs only when no event script is active.
            if(EventScriptPlayer.activeIndex == -1) {
               Dialog.show();
            }

            // Slot 2 counts down a jitter set by setTimerState: on even remaining counts the draw
            // offset in slots 90 and 91 takes slots 0 and 1, otherwise it is zero. Example:
            // setTimerState(3, 2, 4) gives offsets 0, (3, 2), 0, (3, 2) over four ticks, then
            // zero.
            if(!GameState.soundOn) {
               if(GameState.slotIds[2] > 0) {
                  --GameState.slotIds[2];
                  if(GameState.slotIds[2] % 2 == 0) {
                     GameState.slotIds[90] = GameState.slotIds[0];
                     GameState.slotIds[91] = GameState.slotIds[1];
                  } else {
                     GameState.slotIds[90] = 0;
                     GameState.slotIds[91] = 0;
                  }
               } else {
                  GameState.slotIds[90] = 0;
                  GameState.slotIds[91] = 0;
               }

               Actor.updateActors(particles, player);
               GameLogic.updateCombat(player, stage, npcs);
               if(Input.checkAction(stage, player, particles, enemies, npcs) && GameState.slotIds[35] == 1) {
                  GameState.slotIds[35] = 2;
               }

               updateObstacles(stage);
               Enemy.tickAll(enemies, player, stage);
               Actor.refreshAll(pickups);

               // The room is marked visited once, when GameState.paused is set and the visited
               // table still holds 0 for it.
               if(GameState.paused && Input.visited[Input.getCurrentLevel(stage)][Input.getStageIndex(stage)] == 0) {
                  Input.markVisited(stage);
               }

               // slotIds[6] is reset to -1 before the enemy updates each tick.
               GameState.slotIds[6] = -1;
               GameLogic.updateEnemies(player, enemies, false, -1);
               Enemy.updateBodies(enemies, player, false, -1);
               GameLogic.updateTraps(player, pickups);
               // Leaving the room is checked only when no enemy waits to revive and the player may
               // exit. findInteractable gives a door index (0 or more), -2, -3 or -1 for none; any
               // hit resets the level state on the player, and level 2 stage 0 turns a -3 into -1
               // while scene key 0 is set.
               if(Enemy.findPendingRevive(enemies) < 0 && GameLogic.canExit(player)) {
                  int j1 = Input.findInteractable(stage, player);
                  if(j1 != -1) {
                     GameLogic.resetLevel(player);
                     if(Input.getCurrentLevel(stage) == 2 && Input.getStageIndex(stage) == 0 && j1 == -3 && SceneManager.checkKey(GameState.sceneManager, 0)) {
                        j1 = -1;
                     }
                  }

                  // Door indexes set slotIds[25] to 0, while -2 and -3 set it to 1; all three
                  // start the state 22 room change from step 0.
                  if(j1 >= 0) {
                     GameState.slotIds[25] = 0;
                     changeState(22, 0);
                     GameState.loadSteps[0] = 0;
                  } else if(j1 == -2) {
                     GameState.slotIds[25] = 1;
                     changeState(22, 0);
                     GameState.loadSteps[0] = 0;
                  } else if(j1 == -3) {
                     GameState.slotIds[25] = 1;
                     changeState(22, 0);
                     GameState.loadSteps[0] = 0;
                  }
               }
            }

            // Dialogs other than free play tick alongside the world.
            if(GameState.subStates[0] != 0) {
               Dialog.update(backLayer, player);
            }

            // Letterbox and fade advance every state 7 tick, also while the world is paused.
            updateLetterbox();
            updateBarAnimation();
            break;
         case 22:
            // State 22, room change over 40 ticks: step 1 frees the old actors, 2 collects
            // garbage, 22 moves to the next stage and loads its items, script and decor, 24 clears
            // level slots, 26 and 28 set up dialog 1, and 30 collects garbage again.
            GameState.loadSteps[1] = 40;
            GameState.loadSteps[0]++;
            switch(GameState.loadSteps[0]) {
            case 1:
               Enemy.removeAll(enemies);
               Actor.removeAll((Sprite[]) particles);
               Actor.removeAll(npcs);
               Dialog.clear(dialogs);
               enemies = null;
               particles = null;
               npcs = null;
               if(introSprite != null) {
                  introSprite = null;
               }
               break;
            case 2:
               System.gc();
               break;
            case 22:
               GameLogic.useAllCards(player);
               Input.advanceStage(stage, player);
               loadStageItems(Input.getCurrentLevel(stage), Input.getStageIndex(stage));
               Dialog.update(statusDialog, player);
               EventScriptPlayer.loadScript(Input.getIndex(stage), particles);
               Sprite.getBounds(player, player.bounds);
               Input.setCameraAt(stage, player, GameState.slotIds[44], GameState.slotIds[45]);
               handleSelectionFor(stage);
               break;
            case 24:
               resetLevelState();
               break;
            case 26:
            case 28:
               Dialog.setup(1, player, particles);
               break;
            case 30:
               System.gc();
               break;
            default:
               break;
            }

            // On finish play resumes as after a load; track 3 plays when an enemy is waiting to
            // revive, otherwise the zone track.
            if(GameState.loadSteps[0] >= GameState.loadSteps[1]) {
               GameState.loadSteps[0] = GameState.loadSteps[1];
               canvas.resetCanvas();
               GameLogic.refreshState(player);
               changeState(7, 0);
               EventScriptPlayer.handleInput(player, stage, particles, enemies, npcs);
               EventScriptPlayer.advance(stage, player, particles, enemies, npcs);
               if(EventScriptPlayer.activeIndex >= 0 && Input.checkAction(stage, player, particles, enemies, npcs) && GameState.slotIds[35] == 1) {
                  GameState.slotIds[35] = 2;
               }

               if(Enemy.findPendingRevive(enemies) >= 0) {
                  playMusicForScene(4);
               } else {
                  playMusicForScene(0);
               }

               resetKeys();
            }
            break;
         case 29:
            updateMenu(menuSprite);
            break;
         case 30:
            // State 30 returns to the title over 10 ticks: step 2 drops the level and its script,
            // 4 rebuilds the menu, 6 collects garbage; at the end a black fade runs from 255 to 0
            // over 20 steps and the title track starts.
            GameState.loadSteps[1] = 10;
            GameState.loadSteps[0]++;
            switch(GameState.loadSteps[0]) {
            case 2:
               Enemy.removeAll(enemies);
               Actor.removeAll((Sprite[]) particles);
               Actor.removeAll(npcs);
               Dialog.clear(dialogs);
               enemies = null;
               particles = null;
               npcs = null;
               EventScriptPlayer.reset();
               Input.releaseLevel(stage);
               break;
            case 4:
               initMenu();
               Dialog.setup(2, player, particles);
               break;
            case 6:
               System.gc();
               break;
            default:
               break;
            }

            if(GameState.loadSteps[0] >= GameState.loadSteps[1]) {
               GameState.loadSteps[0] = GameState.loadSteps[1];
               resetKeys();
               canvas.resetCanvas();
               changeState(29, 0);
               startScroll(255, 0, 0, 20);
               playMusicForScene(1);
            }
            break;
         case 31:
            // Intro tick: slot 65 rises by slot 62 until slot 63; slot 66 counts ticks up to slot
            // 67, then resets while slot 68 moves to the next page. With a limit of 101 a page
            // lasts 102 ticks, so 8 pages end after 816 ticks and play starts.
            if(GameState.slotIds[65] < GameState.slotIds[63]) {
               GameState.slotIds[65] += GameState.slotIds[62];
            }

            if(GameState.slotIds[66] < GameState.slotIds[67]) {
               ++GameState.slotIds[66];
            } else {
               GameState.slotIds[66] = 0;
               ++GameState.slotIds[68];
               if(GameState.slotIds[68] >= GameState.slotIds[64]) {
                  changeState(7, 0);
                  EventScriptPlayer.handleInput(player, stage, particles, enemies, npcs);
                  EventScriptPlayer.advance(stage, player, particles, enemies, npcs);
                  if(EventScriptPlayer.activeIndex >= 0 && Input.checkAction(stage, player, particles, enemies, npcs) && GameState.slotIds[35] == 1) {
                     GameState.slotIds[35] = 2;
                  }

                  playMusicForScene(0);
               }
            }
            break;
         case 33:
            // State 33, second logo: after 35 ticks the images are dropped and state 0 is assigned
            // directly.
            GameState.loadSteps[0]++;
            GameState.loadSteps[1] = 35;
            if(GameState.loadSteps[0] >= GameState.loadSteps[1]) {
               GameState.loadSteps[0] = 0;

               for(int k = 0; k < this.logoImages.length; ++k) {
                  this.logoImages[k] = null;
               }

               GameState.states[0] = 0;
            }
            break;
         default:
            break;
         }

         // Removes keys released during this tick from elapsedTicks; releaseKey already cleared
         // them, but a press merged from lastKey in the same tick would otherwise stay down.
         GameState.elapsedTicks &= ~GameState.keyHeld;
         GameState.keyHeld = 0;
      }
   }

   /**
    * Draws the current state into the back buffer from the same shared state update uses; it
    * changes little of it beyond loading images and running the flash and banner counters in state
    * 7.
    */
   public final void paint() {
      switch(GameState.states[0]) {
      case 0:
         // State 0 loads logo images 1 and 2 while slot 0 is null, then draws the set.
         if(this.logoImages[0] == null) {
            for(int i = 1; i <= 2; ++i) {
               this.logoImages[i] = DrawUtils.loadImage("/s60/0" + i + ".png");
            }
         }

         MainCanvas.drawPicture(this.logoImages, 1);
         return;
      case 1:
         // Loading states 1, 2, 22 and 30 draw the loading sprite with a bar of loadSteps[0] out
         // of loadSteps[1].
         MainCanvas.drawHud(loadingSprite, GameState.loadSteps[0], GameState.loadSteps[1]);
         return;
      case 2:
         MainCanvas.drawHud(loadingSprite, GameState.loadSteps[0], GameState.loadSteps[1]);
         return;
      case 4:
        // Dialog substates draw the back-layer dialog and the status overlay at the stage scroll
        // position.
        switch(GameState.subStates[0]) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
                Dialog.draw(backLayer, player, MainCanvas.backGraphics, Input.getX(stage), Input.getY(stage));
                Dialog.drawOverlay(statusDialog, player, MainCanvas.backGraphics, Input.getX(stage), Input.getY(stage));
                return;
            case 6:
                // Substate 6 draws the selection screen with its images and three entries.
                canvas.drawMainMenu(tuiImages, tuiNumberImages, 3);
                return;
            case 25:
                Dialog.draw(GameState.overlay, player, MainCanvas.backGraphics, Input.getX(stage), Input.getY(stage));
                return;
            case 38:
                // The ranking list is drawn once at least one entry exists; before that a loading
                // screen shows.
                if (playerInfos.length >= 1) {
                    canvas.drawRankings();
                    return;
                }

                MainCanvas.drawLoading();
                return;
            case 39:
                // Only pages 53 to 56 draw a result page.
                switch (GameScene.menuState[0]) {
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                        canvas.drawResultPage(GameScene.menuState[0]);
                        break;
                    default:
                        break;
                }
                return;
            case 40:
                MainCanvas.drawExitConfirm();
                return;
            default:
                return;
            }
      case 7:
         // Gameplay frame, drawn back to front, so moving a call changes which objects cover
         // which; the 240 by 320 screen is first cleared to black.
         int zone = Input.getZone(stage);
         int x = Input.getX(stage);
         int y = Input.getY(stage);
         Graphics g = MainCanvas.backGraphics;
         MainCanvas.fillRect(0, 0, 240, 320, 0);
         int flash = 0;
         // slotIds[5] counts down here in paint, so a flash lasts painted frames and shows white
         // on even remaining counts; a running freeze in slotIds[81] also keeps the screen white.
         // A white frame skips the stage layers and most actors.
         if(GameState.slotIds[5] > 0) {
            --GameState.slotIds[5];
            if(GameState.slotIds[5] % 2 == 0) {
               flash = 1;
            }
         } else if(GameState.slotIds[81] > 0) {
            flash = 1;
         }

         if(flash != 0) {
            MainCanvas.fillRect(0, 0, 240, 320, 16777215);
         } else {
            Input.drawLayers(stage, Sound.sheet, Sound.frames[zone], GameState.slotIds[90], GameState.slotIds[91], g);
            Actor.paintAll(pickups, player, stage, x, y, g);
            // The completion banner scrolls right to left by 2 pixels per frame. A pass ends when
            // the offset reaches the message length times the font height plus the 240-pixel
            // width; for example a 16-pixel font and a 30-character message end a pass at 720
            // pixels, after 360 frames.
            if(Dialog.completed) {
               int height = DrawUtils.fonts[0].getHeight();
               scrollState[1] = 0;
               String message = "\u83b7\u5f97\u79ef\u5206,\u8bf7\u5728\u6682\u505c\u83dc\u5355\u4e2d\u4e0a\u4f20\u79ef\u5206\u53c2\u4e0eQQ\u6392\u884c\u699c";
               scrollState[1] += height * message.length() + 240;
               scrollState[0] += 2;
               if(scrollState[0] >= scrollState[1] || scrollState[0] < 0) {
                  if(scrollCounter >= 2) {
                     Dialog.completed = false;
                     scrollCounter = 0;
                  }

                  ++scrollCounter;
                  scrollState[0] = 0;
               }

               // Drawn in red (0xFF0000) with its bottom-left corner at y 80, starting at the
               // right edge x 240.
               MainCanvas.drawText(message, 240 - scrollState[0], 80, Graphics.LEFT | Graphics.BOTTOM, 16711680, DrawUtils.fonts[0]);
            }

            Sprite.paintAll(npcs, stage, 61, 1, g);
            Actor.updateAll(particles, stage, player, x, y, g);
            Actor.paintWithLayers(particles, stage, x, y, 0, 0, 240, 320, g);
         }

         // Player effects are split at slot 9: slots 0 to 8 draw before the enemies and the player
         // sprite, the rest after them.
         Sprite.drawEffects(player, player, 0, 9, x, y, true, g);
         Enemy.updateFrameAll(enemies, stage, player, x, y, true, g);
         Enemy.drawLayer(enemies, player, 0, 8, x, y, true, true, g);
         Sprite.paint(player, stage, 0, 0, 240, 320, g);
         Enemy.drawAll(enemies, x, y, g);
         Actor.paintSlots(player, 0, 14, x, y, g);
         Sprite.drawEffects(player, player, 9, player.effectIds.length - 9, x, y, true, g);
         if(flash == 0) {
            Sprite.paintAll(npcs, stage, 47, 14, g);
            Sprite.paintAll(npcs, stage, 62, 4, g);
            int offset;
            // When a background image exists and the view top is within 60 pixels of the stage
            // top, a 60-pixel band is copied from the back buffer with transform code 6 into the
            // screen graphics, and the background is drawn at the offset from Sprite.mirrorOffset,
            // clipped by the view position.
            if(background != null && 60 > y) {
               offset = Sprite.mirrorOffset(60, y, 0, 320);
               screenGraphics.setClip(0, 0, 240, 60);
               DrawUtils.drawTransformedRegion(screenGraphics, MainCanvas.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP, 6, 0, offset - 60, 240, 60);
               MainCanvas.backGraphics.setClip(0, offset, 240, 60 - y);
               MainCanvas.backGraphics.drawImage(background, 0, offset, Graphics.LEFT | Graphics.TOP);
            }

            // The sprite sheet is drawn at the same offset; the back-buffer clip set above stays
            // in effect until the full-screen clip is restored further down.
            if(background != null && 60 > y) {
               offset = Sprite.mirrorOffset(60, y, 0, 320);
               MainCanvas.backGraphics.drawImage(spriteSheet, 0, offset, Graphics.LEFT | Graphics.TOP);
            }
         }

         // Second enemy pass, with the flag false, over the layers drawn so far.
         Enemy.updateFrameAll(enemies, stage, player, x, y, false, g);
         Enemy.drawLayer(enemies, player, 0, 8, x, y, true, false, g);
         if(flash == 0) {
            // Foreground stage sprites use the same jitter offset as the stage layers.
            Input.drawSprites(stage, Sound.sheet, Sound.frames[zone], GameState.slotIds[90], GameState.slotIds[91], g);
         }

         // Every HUD effect, including the badge icons in slots 33 to 35.
         Sprite.drawEffects(hudSprite, player, 0, hudSprite.effectIds.length, x, y, true, g);
         if(flash == 0) {
            drawDecor(g);
         }

         Input.drawLevelTitle(stage, g);
         // The status HUD shows only while the letterbox height in slotIds[34] is zero, and its
         // second layer only in free play.
         if(GameState.slotIds[34] == 0) {
            Dialog.drawLayer(statusDialog, player, g, Input.getX(stage), Input.getY(stage), 0);
            if(GameState.subStates[0] == 0) {
               Dialog.drawLayer(statusDialog, player, g, Input.getX(stage), Input.getY(stage), 1);
            }
         }

         if(GameState.subStates[0] != 0) {
            // Substate 11 also draws the minimap under its dialog.
            if(GameState.subStates[0] == 11) {
               Input.drawMinimap(stage, player.x, player.y);
            }

            Dialog.draw(backLayer, player, g, x, y);
         }

         // After the full-screen clip is restored, black letterbox bars of height slotIds[34]
         // cover the top and bottom; the status overlay, the fade and the script text panel then
         // draw over everything.
         Graphics graphics = g;
         g.setClip(0, 0, 240, 320);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, GameState.slotIds[34]);
         graphics.fillRect(0, 320 - GameState.slotIds[34], 240, GameState.slotIds[34]);
         Dialog.drawOverlay(statusDialog, player, g, Input.getX(stage), Input.getY(stage));
         drawScroll();
         MainCanvas.drawPanel(EventScriptPlayer.stringTable, GameState.slotIds[73], GameState.slotIds[72], GameState.slotIds[74]);
         return;
      case 22:
         MainCanvas.drawHud(loadingSprite, GameState.loadSteps[0], GameState.loadSteps[1]);
         return;
      case 29:
         // Title menu with its phase, selection and save status, then the fade on top.
         MainCanvas.drawGame(menuSprite, GameState.slotIds[60], GameState.menuSelection[0], GameState.saveStatus, player, backLayer, signImages);
         drawScroll();
         return;
      case 30:
         MainCanvas.drawHud(loadingSprite, GameState.loadSteps[0], GameState.loadSteps[1]);
         return;
      case 31:
         // Intro page with progress, tick counter, tick limit and page index.
         MainCanvas.drawIntro(introSprite, GameState.slotIds[65], 0, GameState.slotIds[66], GameState.slotIds[67], GameState.slotIds[68]);
         break;
      case 32:
         MainCanvas.drawPauseMenu();
         return;
      case 33:
         // The second logo screen loads its image into slot 6 and draws the logo set.
         this.logoImages[6] = DrawUtils.loadImage("/s60/logo_mobile.png");
         MainCanvas.drawLoadingOverlay(this.logoImages);
         return;
      default:
         break;
      }

   }

   /**
    * Starts the draw jitter read by the state 7 tick: x and y offsets and the number of ticks it
    * lasts; each value is narrowed to short.
    */
   public static void setTimerState(int x, int y, int duration) {
      GameState.slotIds[0] = (short) x;
      GameState.slotIds[1] = (short) y;
      GameState.slotIds[2] = (short) duration;
   }

   /**
    * Clears per-level slots before play. Slot 39 starts at the stage level divided by 3 plus 10
    * (level 7 gives 12), slot 49 holds the index of an enemy waiting to revive or the negative
    * search result when there is none, and slots 50 and 94 start at -1.
    */
   private static void resetLevelState() {
      GameState.slotIds[10] = 0;
      GameState.slotIds[46] = 0;
      GameState.slotIds[38] = 0;
      GameState.slotIds[39] = (short) (stage.level / 3 + 10);
      GameState.slotIds[49] = (short) Enemy.findPendingRevive(enemies);
      GameState.slotIds[50] = -1;
      GameState.slotIds[37] = 0;
      GameState.slotIds[51] = 0;
      GameState.slotIds[53] = 0;
      GameState.slotIds[54] = 0;
      GameState.slotIds[55] = 0;
      GameState.slotIds[56] = 0;
      GameState.slotIds[57] = 0;
      GameState.slotIds[69] = 0;
      GameState.slotIds[70] = 0;
      GameState.slotIds[77] = 0;
      GameState.slotIds[78] = 0;
      GameState.slotIds[79] = 0;
      GameState.slotIds[80] = 0;
      GameState.slotIds[94] = -1;
   }

   // 屏幕上下黑边从 slotIds[32] 向 slotIds[33] 逐步收放
   public static void updateLetterbox() {
      // Runs only while slotIds[36] is 1 and sets it to 2 when done. The direction comes from
      // comparing the start in slot 32 with the target in slot 33, and slot 34 moves by slot 47
      // per tick, clamped to the target. Example: start 0, target 30, step 4 gives 4, 8 up to 28,
      // then 30 on the eighth tick.
      if (GameState.slotIds[36] == 1) {
         if (GameState.slotIds[32] == GameState.slotIds[33]) {
            GameState.slotIds[36] = 2;
            return;
         }
         if (GameState.slotIds[32] < GameState.slotIds[33]) {
            GameState.slotIds[34] += GameState.slotIds[47];
            if (GameState.slotIds[34] >= GameState.slotIds[33]) {
               GameState.slotIds[34] = GameState.slotIds[33];
               GameState.slotIds[36] = 2;
               return;
            }
         } else {
            GameState.slotIds[34] -= GameState.slotIds[47];
            if (GameState.slotIds[34] <= GameState.slotIds[33]) {
               GameState.slotIds[34] = GameState.slotIds[33];
               GameState.slotIds[36] = 2;
            }
         }
      }
   }

   /**
    * True when any key code of the group has its bit set in elapsedTicks. Each code is looked up
    * in keyCodeMap and its position selects the mask, so a group lists key codes, not indices.
    */
   public static boolean isKeyHeld(int group) {
      for (int i = 0; i < DrawUtils.keyGroups[group].length; i++) {
         int mask = DrawUtils.keyMasks[DrawUtils.indexOfInt(DrawUtils.keyGroups[group][i], keyCodeMap)];
         if ((GameState.elapsedTicks & mask) == mask) {
            return true;
         }
      }
      return false;
   }

   /**
    * Releases each code of the group through keyReleased, which clears its bit at once and again
    * at the end of the tick, so the key does not act a second time until pressed again.
    */
   public static void consumeKeys(int group) {
      for (int i = 0; i < DrawUtils.keyGroups[group].length; i++) {
         keyReleased(DrawUtils.keyGroups[group][i]);
      }
   }

   /**
    * Compares keyCode with the codes of key group 0.
    */
   public static boolean isSelectKey(int group, int keyCode) {
      for (int i = 0; i < DrawUtils.keyGroups[0].length; i++) {
         if (keyCode == DrawUtils.keyGroups[0][i]) {
            return true;
         }
      }
      return false;
   }

   /**
    * Index 3 (digit 2) and 11 pair against 9 (digit 8) and 12, and 5 (digit 4) and 13 against 7
    * (digit 6) and 14; pressing one releases both keys of the opposite direction, so a new
    * direction cancels the old one.
    */
   public static void keyPressed(int keyCode) {
      int index;
      pressKey(index = DrawUtils.indexOfInt(keyCode, keyCodeMap));
      // 按下一个方向时松开相反方向
      switch (index) {
         case 3:
         case 11:
            releaseKey(9);
            releaseKey(12);
            return;
         case 5:
         case 13:
            releaseKey(7);
            releaseKey(14);
            return;
         case 7:
         case 14:
            releaseKey(5);
            releaseKey(13);
            break;
         case 9:
         case 12:
            releaseKey(3);
            releaseKey(11);
            return;
         default:
            break;
      }
   }

   public static void keyReleased(int keyCode) {
      releaseKey(DrawUtils.indexOfInt(keyCode, keyCodeMap));
   }

   /**
    * Adds the key's bit to lastKey for the next merge; a negative index adds nothing but still
    * resets selectedOption so the next tick handles input.
    */
   public static void pressKey(int index) {
      if (index >= 0) {
         GameState.lastKey |= DrawUtils.keyMasks[index];
      }
      GameState.selectedOption = 0;
   }

   /**
    * Clears the key at once and remembers it in keyHeld so the end of update clears it again after
    * the lastKey merge; a tap pressed and released between ticks is therefore seen as down for one
    * tick.
    */
   public static void releaseKey(int index) {
      if (index >= 0) {
         GameState.keyHeld |= DrawUtils.keyMasks[index];
         GameState.elapsedTicks &= ~GameState.keyHeld;
      }
      GameState.selectedOption = 0;
   }

   /**
    * Drops every pending and held key; the loading states call it when they finish.
    */
   public static void resetKeys() {
      GameState.elapsedTicks = 0;
      GameState.lastKey = 0;
      GameState.keyHeld = 0;
      GameState.selectedOption = 0;
   }

   /**
    * Two-entry history: index 0 is the current value and index 1 the previous one.
    */
   private static void pushHistory(byte[] history, byte value) {
      history[1] = history[0];
      history[0] = value;
   }

   /**
    * Sets a new state and substate, keeping the old ones as previous, and prepares what the new
    * state needs. Passing -1 for both swaps current and previous, returning to the last state
    * without any of the setup below; a second such call swaps back.
    */
   public static void changeState(int state, int subState) {
      if (state == -1 && subState == -1) {
         pushHistory(GameState.states, GameState.states[1]);
         pushHistory(GameState.subStates, GameState.subStates[1]);
         return;
      }
      pushHistory(GameState.states, (byte) state);
      pushHistory(GameState.subStates, (byte) subState);
      switch (state) {
         // Loading states pause the world, start their step counter at zero and clear the screen.
         case 2:
         case 22:
         case 30:
            GameState.soundOn = true;
            GameState.loadSteps[0] = 0;
            canvas.clearScreen();
            return;
         case 4:
            // State 4 substates mostly put a dialog from dialogs into backLayer and start it; 10
            // and 14 to 17 keep the current layer, and 13 also sets slotIds[97] to 8.
            switch (subState) {
               case 3:
                  backLayer = dialogs[13];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  break;
               case 4:
                  backLayer = dialogs[14];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  break;
               case 5:
                  backLayer = dialogs[15];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  break;
               case 10:
               case 14:
               case 15:
               case 16:
               case 17:
                  break;
               case 13:
                  backLayer = dialogs[12];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  GameState.slotIds[97] = 8;
                  break;
               // Substate 19 refreshes dialog 8 instead of starting it, clears its effects and
               // passes the current level in Dialog.argBytes[0].
               case 19:
                  backLayer = dialogs[8];
                  GameState.soundOn = true;
                  Dialog.updateStatus(backLayer);
                  Dialog.resetSelections(backLayer);
                  DrawUtils.fillShortArray(backLayer.effectIds, (short) -1);
                  Dialog.argBytes[0] = (byte) Input.getCurrentLevel(GameState.stage);
                  Dialog.updateView(backLayer, player);
                  break;
               // Substate 20, used after boot, opens dialog 10 without pausing.
               case 20:
                  GameState.soundOn = false;
                  Dialog.start(backLayer = dialogs[10], player, 0);
                  break;
               // Substate 23, the tally: splitTime breaks the in-hour ticks into minutes and
               // seconds, then four scores are derived; the added constants keep each divisor
               // positive, the +1 covering zero time. Example: 0 hours 10 minutes gives (79000 /
               // 601 + 3) * 1433 = 192022; pageData[60] of 100 gives 17135 - 3666533 / 314 = 5459;
               // level 20 gives 800000 / 100 = 8000; pageData[61] of 30 gives 200000 / 50 = 4000.
               case 23:
                  backLayer = dialogs[18];
                  splitTime(GameState.playClock[1]);
                  GameState.counters[0] = (79000 / (GameState.playClock[0] * 3600 + GameState.playTime[1] * 60 + GameState.playTime[2] + 1) + 3) * 1433;
                  GameState.counters[1] = 17135 - 3666533 / (GameState.pageData[60] + 214);
                  GameState.counters[2] = 800000 / (player.level[0] + 80);
                  GameState.counters[3] = 200000 / (GameState.pageData[61] + 20);
                  GameState.counters[4] = GameState.difficulty == 0 ? 2 : GameState.difficulty * 2 + 1; // in halves: x 1, x 1.5, x 2.5, as the tally page shows
                  // The four scores are summed, multiplied by counters[4] and halved; with
                  // counters[4] of 2 the example totals 209481. A total at least equal to the
                  // stored best replaces the whole best record in counters 6 to 17.
                  GameState.counters[5] = (GameState.counters[0] + GameState.counters[1] + GameState.counters[2] + GameState.counters[3]) * GameState.counters[4] / 2;
                  if (GameState.counters[5] >= GameState.counters[17]) {
                     GameState.counters[6] = GameState.playClock[0];
                     GameState.counters[7] = GameState.playClock[1];
                     GameState.counters[8] = GameState.pageData[60];
                     GameState.counters[9] = player.level[0];
                     GameState.counters[10] = GameState.pageData[61];
                     GameState.counters[11] = GameState.difficulty;
                     GameState.counters[12] = GameState.counters[0];
                     GameState.counters[13] = GameState.counters[1];
                     GameState.counters[14] = GameState.counters[2];
                     GameState.counters[15] = GameState.counters[3];
                     GameState.counters[16] = GameState.counters[4];
                     GameState.counters[17] = GameState.counters[5];
                  }
                  // The stored best, not this run's total, is added to the score, and status 2
                  // makes the next state 2 load go through loadGame.
                  GameState.saveStatus = 2;
                  Dialog.score += GameState.counters[17];
                  saveGame();
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  break;
               // Substate 24 passes a level to dialog 19: difficulty 0 gives 1, 1 gives 2, and
               // higher values pass through unchanged.
               case 24: {
                  backLayer = dialogs[19];
                  GameState.soundOn = true;
                  byte level = GameState.difficulty;
                  if (GameState.difficulty == 0) {
                     level = 1;
                  } else if (GameState.difficulty == 1) {
                     level = 2;
                  }
                  Dialog.start(backLayer, player, level);
                  break;
               }
               default:
                  break;
            }
            return;
         case 7:
            // State 7 substate 0 is free play and resumes the world; the other listed substates
            // open a dialog and pause, except 18, which only sets the layer.
            switch (subState) {
               case 0:
                  GameState.soundOn = false;
                  break;
               case 2:
                  backLayer = dialogs[5];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  break;
               case 10:
                  GameState.soundOn = true;
                  Dialog.start(backLayer = dialogs[0], player, 0);
                  break;
               case 11:
                  backLayer = dialogs[7];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  break;
               // Substate 12 also sets slotIds[58] to -1, and 21, 22 and 26 set slotIds[97] to 8.
               case 12:
                  GameState.soundOn = true;
                  backLayer = dialogs[9];
                  GameState.slotIds[58] = -1;
                  Dialog.start(backLayer, player, 0);
                  break;
               case 14:
                  backLayer = dialogs[1];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  break;
               case 15:
                  backLayer = dialogs[2];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  break;
               case 16:
                  backLayer = dialogs[3];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  break;
               case 17:
                  backLayer = dialogs[4];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  break;
               case 18:
                  backLayer = dialogs[6];
                  break;
               case 21:
                  backLayer = dialogs[11];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  GameState.slotIds[97] = 8;
                  break;
               case 22:
                  backLayer = dialogs[17];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  GameState.slotIds[97] = 8;
                  break;
               case 26:
                  backLayer = dialogs[20];
                  GameState.soundOn = true;
                  Dialog.start(backLayer, player, 0);
                  GameState.slotIds[97] = 8;
                  break;
               default:
                  break;
            }
            return;
         // The title menu uses dialog 16.
         case 29:
            backLayer = dialogs[16];
            break;
         default:
            break;
      }
   }

   /**
    * Builds the enemies for a room. A matching pair in roomMarkers selects a built-in layout used
    * while pageData[31] is 0; setting it then sends later rooms to the slot data. Positions are
    * tiles of 20 pixels: the row {22, 18, 8, 2} makes one kind 22 enemy at (360, 160) with
    * behaviour 2.
    */
   public static void initEventSlots(short[] slots, Input input) {
      // Pairs of level and stage index; pair i selects row i of roomLayers, and the first match
      // wins.
      int[] roomMarkers = {0, 5, 1, 9, 3, 11, 4, 6, 7, 11, 8, 10, 10, 6, 13, 10, 14, 6, 16, 9, 17, 17, 18, 10, 20, 11, 21, 10,
              24, 6, 26, 7, 27, 12, 31, 10, 34, 11, 35, 14, 36, 26};
      // Reset before the search: slot 48 keeps -1 when no pair matches, and slot 7 keeps -1 when
      // no enemy waits to revive.
      GameState.slotIds[7] = -1;
      GameState.slotIds[48] = -1;
      GameState.slotIds[99] = 0;

      for (int i = 0; i < roomMarkers.length / 2; ++i) {
         if (roomMarkers[i << 1] == Input.getCurrentLevel(input) && roomMarkers[(i << 1) + 1] == Input.getStageIndex(input)) {
            GameState.slotIds[48] = (short) i;
            break;
         }
      }

      // 找到匹配的房间且尚未处理过时，使用内置的 enemies 布局
      if (GameState.slotIds[48] >= 0 && GameState.pageData[31] == 0) {
         int[][] roomLayers = new int[][]{
                 {22, 18, 8, 2},
                 {15, 18, 3, 2},
                 {19, 18, 3, 2},
                 {15, 18, 3, 2, 15, 18, 3, 2},
                 {16, 18, 3, 2},
                 {16, 18, 3, 2, 16, 18, 3, 2},
                 {20, 18, 3, 2},
                 {17, 18, 3, 2},
                 {21, 18, 3, 2},
                 {18, 18, 3, 2},
                 {22, 18, 8, 2},
                 {18, 18, 3, 2, 18, 18, 3, 2},
                 {25, 18, 3, 1, 7, 22, 7, 1, 7, 25, 5, 1},
                 {17, 18, 3, 1, 17, 18, 3, 1},
                 {24, 18, 3, 1, 7, 22, 7, 1, 7, 25, 5, 1},
                 {16, 18, 3, 2, 16, 18, 3, 2, 7, 7, 6, 1, 7, 15, 8, 1, 7, 21, 6, 1},
                 {16, 18, 3, 1, 16, 18, 3, 1, 17, 18, 3, 1},
                 {23, 18, 3, 1, 15, 18, 3, 1, 15, 18, 3, 1},
                 {18, 18, 3, 1, 17, 18, 3, 1},
                 {25, 18, 3, 1, 9, 13, 3, 1, 9, 23, 3, 1},
                 {26, 18, 8, 1, 18, 18, 3, 1, 18, 18, 3, 1}
         };

         // The flag lives in pageData, which saveGame writes and loadProgress restores.
         GameState.pageData[31] = 1;

         // 每4个值为一个 Enemy
         enemies = new Enemy[roomLayers[GameState.slotIds[48]].length / 4];

         for (int i = 0; i < enemies.length; ++i) {
            // 每组4个值：类型ID、坐标x、坐标y、行为ID

            int kind = roomLayers[GameState.slotIds[48]][i << 2];
            int x = roomLayers[GameState.slotIds[48]][(i << 2) + 1];
            int y = roomLayers[GameState.slotIds[48]][(i << 2) + 2];
            int behavior = roomLayers[GameState.slotIds[48]][(i << 2) + 3];

            enemies[i] = new Enemy(kind);
            Enemy.initialize(enemies[i], behavior, x * 20, y * 20, input);

            // 标记被动单位为等待复活
            if (enemies[i].category == 2 || enemies[i].category == 3) {
               enemies[i].pendingRevive = true;
               // When several enemies qualify, slot 7 ends at the last one's index.
               GameState.slotIds[7] = (short) i;
            }

            // 随机生效设置
            if (enemies[i].category == 0 || enemies[i].category == 1) {
               // Category 0 and 1 enemies are hidden when randomInt(100) returns more than 30,
               // with a random respawn countdown.
               if (DrawUtils.randomInt(100) > 30) {
                  enemies[i].visible = false;
                  enemies[i].respawnCounter[0] = (short) DrawUtils.randomInt(100);
               }
            }

            Enemy.triggerSpecials(Dialog.taskStates, Dialog.goodsTable, enemies[i]);
         }

         return;
      }

      // 默认逻辑：如果有传入的 enemies 布局数据，则初始化
      if (slots.length > 0) {
         // Trailing values that do not fill a group of four are ignored; with empty slot data the
         // enemies array is left as it was.
         enemies = new Enemy[slots.length / 4];

         for (int i = 0; i < enemies.length; ++i) {

            // Slot data lists x and y first, then kind and behaviour, unlike the built-in rows.
            int x = slots[i << 2];
            int y = slots[(i << 2) + 1];
            int kind = slots[(i << 2) + 2];
            int behavior = slots[(i << 2) + 3];

            enemies[i] = new Enemy(kind);
            Enemy.initialize(enemies[i], behavior, x * 20, y * 20, input);

            // 随机激活逻辑
            if (enemies[i].category == 0 || enemies[i].category == 1) {
               if (DrawUtils.randomInt(100) > 30) {
                  enemies[i].visible = false;
                  enemies[i].respawnCounter[0] = (short) DrawUtils.randomInt(100);
               }
            }

            Enemy.triggerSpecials(Dialog.taskStates, Dialog.goodsTable, enemies[i]);
         }
      }
   }

   /**
    * Creates NPC sprites from groups of four shorts: x, y, type and a variant selector; empty data
    * clears npcs.
    */
   public static void initNpcs(short[] data) {
      if(data.length == 0) {
         npcs = null;
      } else {
         npcs = new Sprite[data.length / 4];
         // Kind offsets from base 47 per type. Types 5 and 6 add a variant 0..3 and so own four
         // kinds each, 52 to 55 and 56 to 59, which is why the offsets jump by 4 after them.
         byte[] kindOffsets = new byte[]{0, 1, 2, 3, 4, 5, 9, 13, 14};

         for(int i = 0; i < npcs.length; ++i) {
            int kind;
            if(data[(i << 2) + 2] != 5 && data[(i << 2) + 2] != 6) {
               kind = 47 + kindOffsets[data[(i << 2) + 2]];
            } else {
               int base = 47 + kindOffsets[data[(i << 2) + 2]];

               int variant = 0;
               // Selector values 0 and 4 give variant 1, 1 and 5 give 2, 2 and 6 give 0, 3 and 7
               // give 3, and others 0. Example: type 5 with selector 1 gives 47 + 5 + 2 = 54.
               switch(data[(i << 2) + 3]) {
               case 0:
               case 4:
                  variant = 1;
                  break;
               case 1:
               case 5:
                  variant = 2;
                  break;
               case 2:
               case 6:
                  variant = 0;
                  break;
               case 3:
               case 7:
                  variant = 3;
                  break;
               default:
                  break;
               }

               kind = base + variant;
            }

            // Kinds 47 and 50, types 0 and 3, are set up with flag 1; all others with 0.
            int flag = 0;
            if(kind != 57 && (kind == 47 || kind == 50)) {
               flag = 1;
            }

            npcs[i] = new Sprite(kind);
            Sprite.init(npcs[i], data[i << 2], data[(i << 2) + 1], 0, flag);
         }

      }
   }

   /**
    * Creates the stage's actors from groups of four shorts (row, col, kind, setup index), then
    * lets Dialog attach them to slots; empty data clears particles and skips that step.
    */
   public static void initObjects(short[] objectSlots, Input input) {
      if (objectSlots.length == 0) {
         particles = null;
         return;
      }

      particles = new Actor[objectSlots.length / 4]; // 每个对象占4个 short 槽位

      for (int i = 0; i < particles.length; ++i) {

         int kind = objectSlots[(i << 2) + 2];
         int index = objectSlots[(i << 2) + 3];
         int row = objectSlots[i << 2];
         int col = objectSlots[(i << 2) + 1];


         particles[i] = new Actor(kind);

         // 类型 45 的对象标记当前列
         if (kind == 45) {
            // The mark goes into Input.flagTable, which is saved with the game.
            Input.flagTable[0][Input.getCurrentLevel(input)] = 1;
         }

         Actor.setupActor(particles[i], index, row, col, input);
      }

      Dialog.updateSlots(particles, input);
   }

   /**
    * Creates pickups for one stage and area from rows of {stage, area, item id, x tile, y tile}.
    * The table must stay sorted by stage then area: the scan stops at the first row past the
    * target, and the pickups take the contiguous rows from the first match, whose index goes to
    * slotIds[75].
    */
   private static void loadStageItems(int stageId, int areaId) {
      short[][] allItemConfigs = new short[][]{
              {0, 1, 85, 59, 10}, {0, 1, 85, 43, 5}, {0, 2, 94, 59, 9},
              {0, 2, 85, 23, 3}, {0, 2, 118, 95, 3}, {0, 3, 85, 2, 12},
              {0, 3, 90, 60, 8}, {0, 3, 89, 40, 3}, {1, 1, 89, 70, 5},
              {1, 2, 118, 17, 3}, {1, 5, 85, 35, 12}, {1, 5, 52, 4, 7},
              {1, 6, 98, 7, 6}, {1, 10, 126, 9, 44}, {3, 2, 85, 57, 3},
              {3, 2, 88, 85, 10}, {3, 3, 53, 15, 42}, {3, 3, 118, 3, 13},
              {3, 5, 84, 77, 3}, {3, 8, 94, 2, 23}, {3, 9, 98, 4, 3},
              {3, 9, 89, 3, 12}, {3, 13, 125, 7, 43}, {3, 14, 59, 103, 3},
              {4, 2, 85, 23, 8}, {4, 4, 97, 63, 10}, {4, 8, 128, 3, 12},
              {4, 8, 118, 74, 3}, {4, 9, 94, 6, 10}, {5, 1, 122, 15, 4},
              {5, 2, 89, 83, 3}, {5, 4, 86, 16, 4}, {7, 2, 90, 61, 9},
              {7, 3, 56, 4, 12}, {7, 3, 118, 53, 12}, {7, 5, 92, 100, 11},
              {7, 7, 129, 2, 41}, {7, 8, 88, 103, 12}, {7, 9, 86, 41, 6},
              {7, 13, 98, 13, 43}, {7, 14, 84, 97, 3}, {7, 14, 118, 5, 11},
              {8, 1, 118, 15, 3}, {8, 1, 132, 81, 3}, {8, 2, 91, 7, 43},
              {8, 3, 98, 3, 12}, {8, 6, 97, 97, 3}, {8, 7, 86, 8, 13},
              {8, 8, 54, 96, 3}, {9, 2, 136, 83, 5}, {9, 5, 118, 4, 7},
              {10, 1, 122, 46, 3}, {10, 4, 86, 51, 6}, {10, 9, 94, 33, 6},
              {10, 10, 142, 16, 4}, {12, 3, 88, 75, 4}, {12, 5, 97, 29, 5},
              {13, 3, 134, 40, 3}, {13, 4, 119, 3, 41}, {13, 7, 98, 15, 42},
              {13, 7, 87, 11, 5}, {13, 8, 98, 105, 10}, {13, 8, 84, 20, 12},
              {13, 8, 92, 80, 3}, {13, 13, 58, 47, 5}, {13, 13, 119, 25, 8},
              {14, 3, 87, 12, 19}, {14, 4, 61, 3, 10}, {14, 7, 98, 15, 3},
              {14, 7, 119, 13, 40}, {14, 8, 145, 40, 3}, {14, 11, 90, 4, 42},
              {14, 13, 98, 22, 3}, {14, 14, 119, 47, 5}, {16, 3, 55, 68, 3},
              {16, 4, 137, 11, 3}, {16, 5, 119, 2, 21}, {16, 6, 98, 72, 12},
              {16, 6, 60, 41, 2}, {16, 7, 87, 55, 9}, {16, 10, 88, 14, 23},
              {16, 11, 138, 69, 3}, {17, 1, 89, 26, 9}, {17, 2, 87, 83, 2},
              {17, 3, 119, 54, 3}, {17, 4, 97, 14, 23}, {17, 5, 98, 2, 3},
              {17, 6, 91, 16, 2}, {17, 8, 119, 84, 2}, {17, 9, 148, 2, 7},
              {17, 10, 84, 98, 2}, {17, 11, 95, 21, 10}, {17, 12, 87, 7, 26},
              {17, 13, 67, 68, 3}, {17, 14, 90, 39, 10}, {17, 15, 86, 9, 3},
              {18, 3, 84, 31, 7}, {18, 5, 98, 89, 2}, {18, 5, 53, 59, 2},
              {18, 6, 89, 34, 11}, {18, 7, 120, 68, 3}, {18, 9, 88, 7, 26},
              {18, 14, 84, 4, 25}, {18, 16, 120, 23, 11}, {18, 16, 87, 74, 11},
              {18, 17, 95, 35, 11}, {18, 18, 98, 64, 3}, {20, 1, 98, 3, 41},
              {20, 3, 84, 70, 6}, {20, 3, 63, 105, 12}, {20, 4, 98, 2, 12},
              {20, 7, 84, 47, 2}, {20, 8, 120, 40, 3}, {20, 9, 120, 3, 19},
              {20, 9, 92, 13, 40}, {20, 12, 98, 89, 11}, {20, 12, 70, 3, 10},
              {20, 14, 84, 40, 3}, {20, 15, 87, 58, 3}, {20, 16, 120, 70, 8},
              {21, 1, 84, 33, 9}, {21, 2, 98, 47, 5}, {21, 3, 97, 95, 3},
              {21, 4, 84, 3, 12}, {21, 7, 120, 81, 3}, {21, 11, 87, 20, 12},
              {21, 11, 84, 53, 12}, {21, 11, 64, 71, 12}, {21, 11, 98, 105, 10},
              {21, 13, 98, 15, 42}, {21, 18, 90, 47, 2}, {21, 19, 84, 11, 19},
              {21, 20, 98, 3, 12}, {21, 21, 120, 13, 10}, {22, 1, 84, 93, 5},
              {22, 2, 87, 29, 5}, {22, 6, 89, 47, 4}, {24, 1, 120, 16, 4},
              {24, 3, 97, 16, 4}, {24, 4, 87, 45, 4}, {24, 10, 84, 56, 3},
              {25, 5, 98, 34, 3}, {25, 5, 56, 74, 3}, {26, 5, 120, 57, 11},
              {26, 8, 98, 96, 3}, {26, 8, 120, 100, 11}, {26, 9, 84, 59, 3},
              {26, 10, 87, 7, 33}, {26, 14, 98, 104, 12}, {26, 14, 96, 15, 3},
              {26, 16, 98, 4, 12}, {26, 19, 84, 29, 3}, {26, 20, 98, 3, 12},
              {26, 20, 97, 104, 12}, {27, 1, 120, 97, 3}, {27, 2, 84, 36, 10},
              {27, 3, 98, 3, 6}, {27, 4, 87, 53, 12}, {27, 5, 120, 2, 19},
              {27, 7, 98, 2, 41}, {27, 10, 66, 25, 11}, {27, 17, 91, 96, 3},
              {27, 19, 98, 53, 12}, {27, 19, 120, 4, 12}, {27, 21, 84, 103, 12},
              {30, 1, 98, 47, 5}, {30, 1, 120, 64, 6}, {30, 2, 97, 41, 10},
              {30, 3, 98, 3, 12}, {30, 3, 57, 34, 3}, {30, 4, 98, 68, 12},
              {30, 7, 84, 62, 10}, {30, 8, 87, 83, 5}, {30, 9, 120, 25, 8},
              {31, 1, 98, 9, 44}, {31, 2, 84, 23, 10}, {31, 2, 92, 43, 3},
              {31, 2, 120, 17, 8}, {31, 4, 98, 104, 11}, {31, 4, 94, 19, 12},
              {31, 4, 120, 75, 3}, {31, 5, 84, 9, 43}, {31, 6, 87, 77, 3},
              {31, 8, 120, 35, 11}, {31, 11, 98, 3, 6}, {31, 11, 62, 100, 11},
              {31, 12, 89, 9, 43}, {31, 14, 84, 9, 44}, {31, 16, 95, 17, 6},
              {31, 17, 98, 15, 42}, {31, 17, 55, 15, 3}, {33, 4, 98, 54, 3},
              {33, 5, 98, 3, 3}, {33, 5, 87, 35, 12}, {33, 6, 90, 2, 23},
              {33, 7, 84, 10, 3}, {33, 8, 98, 9, 44}, {33, 12, 98, 15, 3},
              {33, 12, 120, 6, 24}, {33, 15, 120, 4, 7}, {33, 17, 97, 21, 11},
              {33, 20, 98, 54, 3}, {34, 5, 98, 3, 6}, {34, 5, 95, 35, 12},
              {34, 6, 84, 85, 10}, {34, 8, 98, 5, 9}, {34, 9, 87, 26, 7},
              {34, 13, 98, 100, 11}, {34, 13, 68, 5, 9}, {34, 19, 120, 23, 10},
              {34, 19, 98, 43, 3}, {35, 5, 84, 63, 11}, {35, 6, 98, 20, 2},
              {35, 6, 58, 2, 3}, {35, 10, 87, 8, 26}, {35, 11, 120, 12, 5},
              {35, 12, 84, 20, 2}, {35, 12, 98, 2, 3}, {36, 1, 98, 59, 2},
              {36, 1, 98, 64, 2}, {36, 1, 98, 21, 11}, {36, 2, 84, 15, 7},
              {36, 3, 98, 4, 10}, {36, 3, 120, 74, 11}, {36, 6, 87, 62, 3},
              {36, 7, 98, 83, 2}, {36, 10, 96, 89, 2}, {36, 10, 92, 16, 3},
              {36, 15, 84, 92, 4}, {36, 19, 97, 68, 3}, {36, 20, 84, 21, 11},
              {36, 20, 120, 16, 3}, {36, 20, 87, 64, 2}, {36, 20, 120, 89, 2},
              {36, 24, 92, 9, 3}, {36, 24, 87, 11, 3}, {36, 24, 91, 13, 3}
      };

      // Example: stage 0 area 2 matches rows 2, 3 and 4, so slotIds[75] is 2 and three pickups are
      // made, the first holding item 94 at (1180, 180). With no match slotIds[75] stays -1 and the
      // array is empty.
      int count = 0;
      GameState.slotIds[75] = -1;

      // 统计属于当前 (stageId, areaId) 的 item 数量
      for (int i = 0; i < allItemConfigs.length; ++i) {
         int currentStage = allItemConfigs[i][0];
         int currentArea = allItemConfigs[i][1];

         if (currentStage > stageId || currentStage == stageId && currentArea > areaId) {
            break;
         }

         if (currentStage == stageId && currentArea == areaId) {
            if (GameState.slotIds[75] == -1) {
               GameState.slotIds[75] = (short) i;
            }
            ++count;
         }
      }

      // 初始化 pickups 数组
      pickups = new Actor[count];

      for (int i = 0; i < pickups.length; ++i) {
         pickups[i] = new Actor(66);
         pickups[i].effects = new short[3][10];
         pickups[i].effectIds = new short[3];
         DrawUtils.fillShortArray(pickups[i].effectIds, (short) -1);
         pickups[i].bounds = new int[4];

         // GameLogic.triggerFlags is indexed by table row, so inserting a row shifts the saved
         // flags of every later pickup.
         int index = GameState.slotIds[75] + i;
         pickups[i].itemId = allItemConfigs[index][2];
         pickups[i].x = allItemConfigs[index][3] * 20;
         pickups[i].y = allItemConfigs[index][4] * 20;
         pickups[i].visible = true;

         // Flag 0 shows animation 170; flag 1 shows the item's own animation shifted by the
         // passThrough(16) offset with two effects; flag 2 keeps one effect and hides the pickup.
         if (GameLogic.triggerFlags[index] == 0) {
            Sprite.setAnimation(pickups[i], 170, 0);
         } else if (GameLogic.triggerFlags[index] == 1) {
            Sprite.setAnimation(pickups[i], pickups[i].itemId, 0);
            pickups[i].y += DrawUtils.passThrough(16);

            Sprite.setFrameData(pickups[i].effects, pickups[i].effectIds, 1, 27, 69, 0, 0, 1, 0, 3);
            Sprite.setFrameData(pickups[i].effects, pickups[i].effectIds, 0, 66, 171, 0, -DrawUtils.passThrough(16), 1, 0, 3);
         } else if (GameLogic.triggerFlags[index] == 2) {
            Sprite.setFrameData(pickups[i].effects, pickups[i].effectIds, 0, 66, 171, 0, 0, 1, 0, 3);
            pickups[i].visible = false;
         }
      }
   }

   private static void handleSelectionFor(Input stage) {
      // Chooses the room decor from the zone cost and room index and records its type in
      // slotIds[23] (71, 72, 73 or 0), which updateObstacles and drawDecor check before touching
      // the arrays. Sprites are scattered over the 240 by 320 view from the camera position.
      int zoneId = Input.levelCost(Input.getCurrentLevel(stage));
      int selectionId = Input.getIndex(stage);
      int x = Input.getX(stage);
      int y = Input.getY(stage);

      // 类型 6、8、10 及类型 3 的部分房间使用类型 73 的装饰物
      if (zoneId != 6 && zoneId != 8 && zoneId != 10
              && (zoneId != 3 || (selectionId < 59 || selectionId > 63)
              && (selectionId < 51 || selectionId > 57))) {

         // Zone 5: 30 kind 71 sprites whose upward speed in spacing[0] is 20 plus randomInt(5) for
         // animation 0 and 15 plus randomInt(5) otherwise, plus ground decor from the room's
         // layout rows.
         if (zoneId == 5) {
            obstacles = new Sprite[30];
            GameState.slotIds[23] = 71;

            for (int i = 0; i < obstacles.length; ++i) {
               obstacles[i] = new Sprite(71);
               Sprite.setX(obstacles[i], x + DrawUtils.randomInt(240));
               Sprite.setY(obstacles[i], y + DrawUtils.randomInt(320));
               Sprite.setAnimation(obstacles[i], DrawUtils.randomInt(2), 0);
               obstacles[i].frameNo = (short) DrawUtils.randomInt(
                       Sprite.spriteSets[obstacles[i].kind]
                               .animations[obstacles[i].animIds[0]].length - 1
               );

               if (obstacles[i].animIds[0] == 0) {
                  obstacles[i].spacing[0] = DrawUtils.randomInt(5) + 20;
               } else {
                  obstacles[i].spacing[0] = DrawUtils.randomInt(5) + 15;
               }
            }

            // Rows are picked by room index minus 78, so indexes 78 to 85 select the eight rows;
            // each row holds x and y tile pairs.
            byte[][] timesLayouts = new byte[][]{
                    {2, 3, 7, 4, 9, 4, 14, 3, 16, 3},
                    {2, 3, 8, 4, 11, 4, 16, 3},
                    {2, 3, 10, 4, 16, 3, 19, 3, 24, 4, 30, 3},
                    {7, 4, 11, 4, 15, 4, 17, 4, 24, 4, 27, 4, 34, 3},
                    {2, 3, 6, 3, 10, 3, 16, 4, 21, 3, 27, 4, 30, 4, 38, 3, 43, 3, 46, 3, 52, 3, 57, 3, 62, 4, 64, 4, 69, 3},
                    {4, 3, 11, 4, 14, 4, 21, 5, 25, 5, 33, 4, 39, 3, 42, 3, 52, 3, 56, 3, 62, 3, 70, 3},
                    {2, 3, 8, 3, 15, 4, 25, 5, 28, 5, 33, 6, 38, 7, 43, 7, 46, 7, 55, 5, 60, 5, 65, 4, 66, 4, 74, 3, 79, 3, 88, 3, 93, 3, 96, 3, 105, 3},
                    {3, 3, 4, 3, 9, 3, 14, 3, 19, 3, 23, 3, 29, 3, 31, 3, 38, 3, 43, 4, 52, 3, 56, 3, 61, 4, 64, 4, 69, 4, 74, 3, 78, 3, 83, 3, 87, 3, 97, 3, 102, 3, 104, 3}
            };

            byte[][] radishLayouts = new byte[][]{
                    {4, 1, 7, 2, 9, 1, 14, 0},
                    {1, 1, 4, 1, 5, 1, 9, 1, 13, 1, 15, 1},
                    {3, 1, 8, 1, 16, 1, 22, 1, 24, 1, 27, 1, 30, 1, 33, 1},
                    {4, 1, 8, 1, 14, 1, 16, 1, 20, 1, 21, 1, 27, 1, 30, 1, 34, 1},
                    {2, 1, 10, 1, 14, 1, 16, 1, 19, 1, 23, 1, 30, 1, 34, 1, 40, 1, 44, 1, 51, 1, 54, 1, 57, 1, 62, 1, 64, 1, 70, 1},
                    {3, 1, 11, 1, 14, 1, 19, 1, 26, 1, 27, 1, 31, 1, 37, 1, 40, 1, 43, 1, 48, 1, 53, 2, 57, 1, 64, 1, 66, 1, 70, 1},
                    {5, 1, 11, 2, 12, 1, 18, 1, 23, 1, 27, 1, 34, 1, 40, 2, 44, 1, 53, 1, 57, 1, 63, 2, 66, 1, 70, 1, 79, 2, 80, 1, 88, 1, 94, 1, 100, 2, 105, 1},
                    {7, 1, 9, 2, 13, 1, 17, 2, 20, 1, 26, 1, 32, 1, 37, 1, 39, 2, 41, 1, 46, 2, 54, 1, 60, 1, 64, 2, 66, 1, 75, 1, 81, 1, 87, 2, 92, 1, 94, 1, 100, 1, 105, 1}
            };

            // Ground decor holds one sprite per pair of both rows, the first set with animation 2
            // and the rest with animation 3. Example: index 79 has 4 and 6 pairs, so 10 sprites,
            // the first with home x 40 and y 60.
            groundDecor = new Sprite[timesLayouts[selectionId - 78].length / 2 + radishLayouts[selectionId - 78].length / 2];
            int halfTimes = timesLayouts[selectionId - 78].length / 2;

            for (int i = 0; i < groundDecor.length; ++i) {
               groundDecor[i] = new Sprite(71);

               if (i < halfTimes) {
                  Sprite.setHomeX(groundDecor[i], timesLayouts[selectionId - 78][i << 1] * 20);
                  Sprite.setY(groundDecor[i], timesLayouts[selectionId - 78][(i << 1) + 1] * 20);
                  Sprite.setAnimation(groundDecor[i], 2, 1);
               } else {
                  Sprite.setHomeX(groundDecor[i], radishLayouts[selectionId - 78][i - halfTimes << 1] * 20);
                  Sprite.setY(groundDecor[i], radishLayouts[selectionId - 78][(i - halfTimes << 1) + 1] * 20);
                  Sprite.setAnimation(groundDecor[i], 3, 1);
               }

               // Random start frames keep the sprites from animating in step.
               groundDecor[i].frameNo = (short) DrawUtils.randomInt(
                       Sprite.spriteSets[groundDecor[i].kind]
                               .animations[groundDecor[i].animIds[0]].length - 1
               );
            }

         } else if (zoneId == 1 && selectionId >= 1 && selectionId <= 17) {

            // Zone 1 rooms 1 to 17: two kind 72 sprites that move to a new random spot when their
            // animation ends.
            obstacles = new Sprite[2];
            GameState.slotIds[23] = 72;

            for (int i = 0; i < obstacles.length; ++i) {
               obstacles[i] = new Sprite(72);
               Sprite.setX(obstacles[i], x + DrawUtils.randomInt(240));
               Sprite.setY(obstacles[i], y + DrawUtils.randomInt(320));
               Sprite.setAnimation(obstacles[i], DrawUtils.randomInt(4), 1);
               obstacles[i].frameNo = (short) DrawUtils.randomInt(
                       Sprite.spriteSets[obstacles[i].kind].animations[obstacles[i].animIds[0]].length - 1
               );
            }

         } else {
            // Other rooms get no decor.
            obstacles = null;
            GameState.slotIds[23] = 0;
         }

      } else {
         // Type 73: 20 sprites with a sideways drift from randomSigned(3) in spacing[0].
         obstacles = new Sprite[20];
         GameState.slotIds[23] = 73;

         for (int i = 0; i < obstacles.length; ++i) {
            obstacles[i] = new Sprite(73);
            Sprite.setX(obstacles[i], x + DrawUtils.randomInt(240));
            Sprite.setY(obstacles[i], y + DrawUtils.randomInt(320));
            Sprite.setAnimation(obstacles[i], DrawUtils.randomInt(3), 0);
            obstacles[i].frameNo = (short) DrawUtils.randomInt(
                    Sprite.spriteSets[obstacles[i].kind].animations[obstacles[i].animIds[0]].length - 1
            );
            obstacles[i].spacing[0] = DrawUtils.randomSigned(3);
         }
      }
   }

   /**
    * Moves the decor each tick relative to the camera; the type in slotIds[23] must match the
    * arrays built by handleSelectionFor.
    */
   private static void updateObstacles(Input input) {
      int x = Input.getX(input);
      int y = Input.getY(input);

      switch (GameState.slotIds[23]) {
         case 0: // None
            return;

         // Type 71 rises by its speed and shifts by a full screen width or height once 20 pixels
         // outside the view, one axis per tick. Example: with the view at x 0, a sprite at x -25
         // moves to 215.
         case 71:
            for (int i = 0; i < obstacles.length; ++i) {
               obstacles[i].y -= obstacles[i].spacing[0];

               if (obstacles[i].x <= x - 20) {
                  obstacles[i].x += 240;
               } else if (obstacles[i].x >= x + 240 + 20) {
                  obstacles[i].x -= 240;
               } else if (obstacles[i].y >= y + 320 + 20) {
                  obstacles[i].y -= 320;
               } else if (obstacles[i].y <= y - 20) {
                  obstacles[i].y += 320;
               }

               Sprite.advanceAnimation(obstacles[i]);
            }

            // Ground decor restarts its animation at a new x within randomSigned(40) of its home
            // when the animation ends, and is marked changed.
            for (int i = 0; i < groundDecor.length; ++i) {
               Sprite.advanceAnimation(groundDecor[i]);

               if (groundDecor[i].finished) {
                  groundDecor[i].x = groundDecor[i].homeX + DrawUtils.randomSigned(40);
                  groundDecor[i].changed = true;
                  Sprite.setAnimation(groundDecor[i], groundDecor[i].animIds[0], 1);
               }
            }
            return;

         case 72:
            for (int i = 0; i < obstacles.length; ++i) {
               Sprite.advanceAnimation(obstacles[i]);

               if (obstacles[i].finished) {
                  Sprite.setX(obstacles[i], x + DrawUtils.randomInt(240));
                  Sprite.setY(obstacles[i], y + DrawUtils.randomInt(320));
                  obstacles[i].changed = true;
                  Sprite.setAnimation(obstacles[i], DrawUtils.randomInt(4), 1);
               }
            }
            return;

         case 73:
            for (int i = 0; i < obstacles.length; ++i) {
               // Type 73 moves sideways by its drift and down 2 pixels; a sprite 20 pixels outside
               // the view reappears 20 pixels beyond the opposite edge.
               obstacles[i].x += obstacles[i].spacing[0];
               obstacles[i].y += 2;

               if (obstacles[i].x <= x - 20) {
                  obstacles[i].x = x + 240 + 20;
               } else if (obstacles[i].x >= x + 240 + 20) {
                  obstacles[i].x = x - 20;
               } else if (obstacles[i].y >= y + 320 + 20) {
                  obstacles[i].y = y - 20;
               } else if (obstacles[i].y <= y - 20) {
                  obstacles[i].y = y + 320 + 20;
               }

               Sprite.advanceAnimation(obstacles[i]);
            }
            break;

         default:
            break;
      }
   }

   private static void drawDecor(Graphics g) {
      // 如果没有装饰物，直接退出
      if (GameState.slotIds[23] == 0) {
         return;
      }

      // 绘制所有障碍物
      for (int i = 0; i < obstacles.length; ++i) {
         Sprite.paint(obstacles[i], stage, 0, 0, 240, 320, g);
      }

      // 类型 71 时再绘制 groundDecor
      if (GameState.slotIds[23] == 71) {
         for (int i = 0; i < groundDecor.length; ++i) {
            Sprite.paint(groundDecor[i], stage, 0, 0, 240, 320, g);
         }
      }
   }

   /**
    * Shows up to three badge icons in HUD effect slots 33 to 35 from (x, y) pairs in hotspotFlags,
    * removing slots without a pair. The animation comes from byte 3 of the current stage's
    * five-byte room entry: 0 gives 43, 1 gives 44, 2 gives 41, 3 gives 42. Example: four values
    * fill slots 33 and 34 and remove 35.
    */
   public static void updateBadgeIcons(short[] hotspotFlags, Input hotspotTable) {
      // 如果当前热区为空，清除所有动画特效 33~35
      if (hotspotFlags.length == 0) {
         for (int i = 0; i < 3; ++i) {
            Sprite.removeEffect(hudSprite, i + 33);
         }
         return;
      }

      int animId = -1;
      byte[] tile = Input.getRoomData(hotspotTable);

      for (int i = 0; i < 3; ++i) {
         if (i << 1 < hotspotFlags.length) {
            switch (tile[Input.getStageIndex(hotspotTable) * 5 + 3]) {
               case 0:
                  animId = 43;
                  break;
               case 1:
                  animId = 44;
                  break;
               case 2:
                  animId = 41;
                  break;
               case 3:
                  animId = 42;
                  break;
               default:
                  break;
            }

            Sprite.setFrameData(hudSprite.effects, hudSprite.effectIds, i + 33,
                    27, animId,
                    hotspotFlags[i << 1],
                    hotspotFlags[(i << 1) + 1],
                    1, 0, 2);
         } else {
            // 如果超出数组范围，移除这个特效动画
            Sprite.removeEffect(hudSprite, i + 33);
         }
      }
   }

   /**
    * Starts the full-screen fade drawn by drawScroll: index 0 set to 1 marks it running, 1 and 2
    * are the start and end of the value passed to MainCanvas.fillWithAlpha, 3 the colour, 4 the
    * step count and 5 the current value.
    */
   public static void startScroll(int from, int to, int color, int steps) {
      GameState.fadeState[0] = 1;
      GameState.fadeState[1] = from;
      GameState.fadeState[2] = to;
      GameState.fadeState[3] = color;
      GameState.fadeState[4] = steps;
      GameState.fadeState[5] = GameState.fadeState[1];
   }

   /**
    * Moves the current value by (end - start) / steps per call, clamps it at the end and sets
    * index 0 to 2. Integer division adds calls: 255 to 0 over 20 steps moves 12 per call and ends
    * on the 22nd call. A fade with equal ends finishes on its first call.
    */
   private static void updateBarAnimation() {
      if(GameState.fadeState[0] == 1) {
         if(GameState.fadeState[1] < GameState.fadeState[2]) {
            GameState.fadeState[5] += (GameState.fadeState[2] - GameState.fadeState[1]) / GameState.fadeState[4];
            if(GameState.fadeState[5] < GameState.fadeState[2]) {
               return;
            }

            GameState.fadeState[5] = GameState.fadeState[2];
         } else if(GameState.fadeState[1] > GameState.fadeState[2]) {
            GameState.fadeState[5] -= (GameState.fadeState[1] - GameState.fadeState[2]) / GameState.fadeState[4];
            if(GameState.fadeState[5] > GameState.fadeState[2]) {
               return;
            }

            GameState.fadeState[5] = GameState.fadeState[2];
         }

         GameState.fadeState[0] = 2;
      }

   }

   private static void drawScroll() {
      // Drawn every frame in states 7 and 29 with the current value, also after the fade has
      // ended.
      MainCanvas.fillWithAlpha(GameState.fadeState[5], GameState.fadeState[3], 0, 0, 240, 320);
   }

   /**
    * Converts ticks of 80 ms into hours, minutes and seconds in playTime. Example: 44999 ticks is
    * 3599 seconds, giving 0, 59 and 59.
    */
   public static void splitTime(int ticks) {
      int seconds = ticks * 80 / 1000;
      GameState.playTime[0] = seconds / 3600;
      GameState.playTime[1] = (seconds - GameState.playTime[0] * 3600) / 60;
      GameState.playTime[2] = seconds - GameState.playTime[0] * 3600 - GameState.playTime[1] * 60;
   }

   /**
    * Writes the game as a 4000-byte big-endian buffer into record 1 of the save store, or adds it
    * when the store is empty. The write order must match the read order in loadProgress and
    * loadGame exactly, and the total must fit in 4000 bytes or the write helpers throw
    * ArrayIndexOutOfBoundsException.
    */
   public static void saveGame() {
      // Before saving, hp is refilled from its second entry and timer 16 with its effect 12 is
      // cleared; pageData[61] counts saves and feeds the tally.
      player.hp[0] = player.hp[1];
      if(player.timers[16] > 0) {
         player.timers[16] = 0;
         Sprite.removeEffect(player, 12);
      }

      ++GameState.pageData[61];
      byte[] data = new byte[4000];
      int[] pos = new int[]{0, 0};
      // The first three bytes are status, difficulty and max difficulty; initMenu reads only these
      // to build the title menu.
      writeByte(data, GameState.saveStatus, pos);
      writeByte(data, GameState.difficulty, pos);
      writeByte(data, GameState.maxDifficulty, pos);
      writeInt(data, Input.getCurrentLevel(GameState.stage), pos);
      writeInt(data, Input.getStageIndex(GameState.stage), pos);
      writeInt(data, player.x, pos);
      writeInt(data, player.y, pos);
      writeByte(data, player.direction, pos);
      int i;
      Tile card;
      for(i = 0; i < player.hp.length; ++i) {
         writeInt(data, player.hp[i], pos);
      }

      for(i = 0; i < player.attack.length; ++i) {
         writeInt(data, player.attack[i], pos);
      }

      for(i = 0; i < player.defense.length; ++i) {
         writeInt(data, player.defense[i], pos);
      }

      for(i = 0; i < player.combo.length; ++i) {
         writeInt(data, player.combo[i], pos);
      }

      for(i = 0; i < player.gold.length; ++i) {
         writeInt(data, player.gold[i], pos);
      }

      for(i = 0; i < player.exp.length; ++i) {
         writeInt(data, player.exp[i], pos);
      }

      for(i = 0; i < player.level.length; ++i) {
         writeInt(data, player.level[i], pos);
      }

      for(i = 0; i < GameLogic.cardTable.length; ++i) {
         card = GameLogic.cardTable[i];
         // An empty card slot writes presence 0 followed by a blank card's fields, so every card
         // entry has the same size and the reader stays aligned.
         if(card == null) {
            writeByte(data, (byte)0, pos);
            card = new Tile(0);
         } else {
            writeByte(data, (byte)1, pos);
         }

         int j;
         for(j = 0; j < card.subIds.length; ++j) {
            writeInt(data, card.subIds[j], pos);
         }

         writeInt(data, card.cost, pos);

         // Card slots are stored as two ints with -2 for a missing entry; the reader rebuilds the
         // slot array length from where -2 first appears.
         for(j = 0; j < 2; ++j) {
            if(card.slots.length > j) {
               writeInt(data, card.slots[j], pos);
            } else {
               writeInt(data, -2, pos);
            }
         }

         writeInt(data, card.rarity, pos);
         writeInt(data, card.power, pos);
         writeInt(data, card.range, pos);
         writeInt(data, card.speed, pos);
         writeInt(data, card.damage, pos);
         writeByte(data, card.kind, pos);
         writeByte(data, card.attackType, pos);
         writeInt(data, card.level, pos);
         writeInt(data, card.value, pos);
      }

      for(i = 0; i < player.handSlots.length; ++i) {
         writeShort(data, player.handSlots[i], pos);
      }

      for(i = 0; i < player.equippedCards.length; ++i) {
         writeShort(data, player.equippedCards[i], pos);
      }

      for(i = 0; i < GameLogic.cardUsed.length; ++i) {
         writeByte(data, GameLogic.cardUsed[i], pos);
      }

      for(i = 0; i < player.equipped.length; ++i) {
         writeShort(data, player.equipped[i], pos);
      }

      for(i = 0; i < GameLogic.achievementCounts.length; ++i) {
         writeShort(data, GameLogic.achievementCounts[i], pos);
      }

      for(i = 0; i < GameState.pageData.length; ++i) {
         writeInt(data, GameState.pageData[i], pos);
      }

      for(i = 0; i < GameState.playClock.length; ++i) {
         writeInt(data, GameState.playClock[i], pos);
      }

      for(i = 0; i < Input.flagTable.length; ++i) {
         for(int j = 0; j < Input.flagTable[i].length; ++j) {
            writeByte(data, Input.flagTable[i][j], pos);
         }
      }

      for(i = 0; i < Input.visited.length; ++i) {
         for(int j = 0; j < Input.visited[i].length; ++j) {
            writeByte(data, Input.visited[i][j], pos);
         }
      }

      for(i = 0; i < GameLogic.triggerFlags.length; ++i) {
         writeByte(data, GameLogic.triggerFlags[i], pos);
      }

      for(i = 0; i < Dialog.taskStates.length; ++i) {
         writeByte(data, Dialog.taskStates[i], pos);
      }

      for(i = 0; i < Dialog.taskProgress.length; ++i) {
         writeShort(data, Dialog.taskProgress[i], pos);
      }

      for(i = 0; i < GameState.counters.length; ++i) {
         writeInt(data, GameState.counters[i], pos);
      }

      // The tail is the active dialog index, the score, the best score and a zero int.
      writeByte(data, Dialog.activeIndex, pos);
      writeInt(data, Dialog.score, pos);
      writeInt(data, Dialog.bestScore, pos);
      writeInt(data, 0, pos);
      // The store name is shared with loadGame, loadProgress, initMenu and handleMenu.
      SaveStore store = new SaveStore("qishenqi_chs");
      if(store.getRecordCount() == 0) {
         store.addRecord(data, 0, data.length);
      } else {
         store.setRecord(1, data, 0, data.length);
      }

      store.close();
   }

   /**
    * Loads a status 2 save as a new run that keeps the character: stats, cards, hand, equipment,
    * used cards, trigger flags, counters and achievements are restored, while position, stage,
    * clock, maps, tasks and page data are read past and reset. It then sets status 1 and saves at
    * once, turning the record into a status 1 save of this state.
    */
   private static void loadGame() {
      byte[] data = new byte[4000];
      SaveStore store = new SaveStore("qishenqi_chs");
      // A missing or wrongly sized record is replaced by an empty one whose status byte is -1, and
      // nothing is loaded.
      if(store.getRecordCount() == 0) {
         data[0] = -1;
         store.addRecord(data, 0, data.length);
      } else {
         data = store.getRecord(1);
         if(data.length != 4000) {
            data = new byte[4000];
            data[0] = -1;
            store.setRecord(1, data, 0, data.length);
         }
      }

      GameState.saveStatus = data[0];
      store.close();
      if(GameState.saveStatus == -1) {
         return;
      }

      int[] pos = new int[]{0, 0};
      readByte(data, pos);
      GameState.saveStatus = 1;
      readByte(data, pos);
      readByte(data, pos);
      readInt(data, pos);
      readInt(data, pos);
      GameState.stage = new Input(0, 0);
      GameState.player = new GameLogic();
      readInt(data, pos);
      readInt(data, pos);
      readByte(data, pos);

      int i;
      for(i = 0; i < player.hp.length; ++i) {
         player.hp[i] = readInt(data, pos);
      }

      for(i = 0; i < player.attack.length; ++i) {
         player.attack[i] = readInt(data, pos);
      }

      for(i = 0; i < player.defense.length; ++i) {
         player.defense[i] = readInt(data, pos);
      }

      for(i = 0; i < player.combo.length; ++i) {
         player.combo[i] = readInt(data, pos);
      }

      for(i = 0; i < player.gold.length; ++i) {
         player.gold[i] = readInt(data, pos);
      }

      for(i = 0; i < player.exp.length; ++i) {
         player.exp[i] = readInt(data, pos);
      }

      for(i = 0; i < player.level.length; ++i) {
         player.level[i] = readInt(data, pos);
      }

      for(i = 0; i < GameLogic.cardTable.length; ++i) {
         byte present = readByte(data, pos);
         Tile card;
         if(present == 0) {
            GameLogic.cardTable[i] = null;
            card = new Tile(0);
         } else {
            GameLogic.cardTable[i] = new Tile(0);
            card = GameLogic.cardTable[i];
         }

         // Every card entry reads exactly what saveGame wrote; an empty slot's blank fields go
         // into a card that is then discarded.
         card.subIds = new int[2];

         int j;
         for(j = 0; j < card.subIds.length; ++j) {
            card.subIds[j] = readInt(data, pos);
         }

         card.cost = readInt(data, pos);
         int[] bonus = new int[2];

         for(j = 0; j < bonus.length; ++j) {
            bonus[j] = readInt(data, pos);
         }

         // -2 in the first slot means no slots and -2 in the second means one; example: 5 and -2
         // rebuild a one-entry array holding 5.
         if(bonus[0] == -2) {
            card.slots = new int[0];
         } else if(bonus[1] == -2) {
            card.slots = new int[1];
         } else {
            card.slots = new int[2];
         }

         for(j = 0; j < card.slots.length; ++j) {
            card.slots[j] = bonus[j];
         }

         card.rarity = readInt(data, pos);
         card.power = readInt(data, pos);
         card.range = readInt(data, pos);
         card.speed = readInt(data, pos);
         card.damage = readInt(data, pos);
         card.kind = readByte(data, pos);
         card.attackType = readByte(data, pos);
         card.level = readInt(data, pos);
         card.value = readInt(data, pos);
      }

      for(i = 0; i < player.handSlots.length; ++i) {
         player.handSlots[i] = readShort(data, pos);
      }

      for(i = 0; i < player.equippedCards.length; ++i) {
         player.equippedCards[i] = readShort(data, pos);
         Tile.equip(player, player.equippedCards[i], i);
      }

      for(i = 0; i < GameLogic.cardUsed.length; ++i) {
         GameLogic.cardUsed[i] = readByte(data, pos);
      }

      for(i = 0; i < player.equipped.length; ++i) {
         player.equipped[i] = readShort(data, pos);
         GameLogic.setCard(player, player.equipped[i], i);
      }

      for(i = 0; i < GameLogic.achievementCounts.length; ++i) {
         GameLogic.achievementCounts[i] = readShort(data, pos);
      }

      // Achievements 150 to 169 start again at zero.
      for(i = 150; i <= 169; ++i) {
         GameLogic.achievementCounts[i] = 0;
      }

      for(i = 0; i < GameState.pageData.length; ++i) {
         readInt(data, pos);
      }

      for(i = 0; i < GameState.playClock.length; ++i) {
         readInt(data, pos);
      }

      GameState.playClock[0] = 0;
      GameState.playClock[1] = 0;

      for(i = 0; i < Input.flagTable.length; ++i) {
         for(int j = 0; j < Input.flagTable[i].length; ++j) {
            readByte(data, pos);
         }
      }

      for(i = 0; i < Input.visited.length; ++i) {
         for(int j = 0; j < Input.visited[i].length; ++j) {
            readByte(data, pos);
         }
      }

      DrawUtils.makeFilled2DByteArray(Input.visited, (byte)0);
      Input.visited[0][0] = 1;

      for(i = 0; i < GameLogic.triggerFlags.length; ++i) {
         GameLogic.triggerFlags[i] = readByte(data, pos);
      }

      for(i = 0; i < Dialog.taskStates.length; ++i) {
         readByte(data, pos);
      }

      DrawUtils.makeFilledByteArray(Dialog.taskStates, (byte)0);

      for(i = 0; i < Dialog.taskProgress.length; ++i) {
         readShort(data, pos);
      }

      DrawUtils.fillShortArray(Dialog.taskProgress, (short)0);

      for(i = 0; i < GameState.counters.length; ++i) {
         GameState.counters[i] = readInt(data, pos);
      }

      readByte(data, pos);
      // With the character restored, slots, page data, map flags and tasks are cleared,
      // pageData[62] is set to 0 and pageData 58 and 59 to -1 before the immediate save.
      DrawUtils.fillShortArray(GameState.slotIds, (short)0);
      DrawUtils.makeFilledIntArray(GameState.pageData, (short)0);
      DrawUtils.makeFilled2DByteArray(Input.flagTable, (byte)0);
      DrawUtils.makeFilled2DByteArray(Input.visited, (byte)0);
      Input.visited[0][0] = 1;
      DrawUtils.fillShortArray(Dialog.taskProgress, (short)0);
      GameState.pageData[62] = 0;
      Input.updateExploredPercent();
      GameState.pageData[58] = -1;
      GameState.pageData[59] = -1;
      Dialog.phase = Dialog.activeIndex = -1;
      saveGame();
   }

   /**
    * Restores everything saveGame wrote, in the same order, except the best score and the trailing
    * int; missing or wrongly sized records are handled as in loadGame.
    */
   private static void loadProgress() {
      byte[] data = new byte[4000];
      SaveStore store = new SaveStore("qishenqi_chs");
      if(store.getRecordCount() == 0) {
         data[0] = -1;
         store.addRecord(data, 0, data.length);
      } else {
         data = store.getRecord(1);
         if(data.length != 4000) {
            data = new byte[4000];
            data[0] = -1;
            store.setRecord(1, data, 0, data.length);
         }
      }

      GameState.saveStatus = data[0];
      store.close();
      if(GameState.saveStatus == -1) {
         return;
      }

      int[] pos = new int[]{0, 0};
      GameState.saveStatus = readByte(data, pos);
      GameState.difficulty = readByte(data, pos);
      GameState.maxDifficulty = readByte(data, pos);
      // Java evaluates arguments left to right, so the saved level is read before the stage index.
      GameState.stage = new Input(readInt(data, pos), readInt(data, pos));
      GameState.player = new GameLogic();
      player.x = readInt(data, pos);
      player.y = readInt(data, pos);
      player.direction = readByte(data, pos);

      int i;
      for(i = 0; i < player.hp.length; ++i) {
         player.hp[i] = readInt(data, pos);
      }

      for(i = 0; i < player.attack.length; ++i) {
         player.attack[i] = readInt(data, pos);
      }

      for(i = 0; i < player.defense.length; ++i) {
         player.defense[i] = readInt(data, pos);
      }

      for(i = 0; i < player.combo.length; ++i) {
         player.combo[i] = readInt(data, pos);
      }

      for(i = 0; i < player.gold.length; ++i) {
         player.gold[i] = readInt(data, pos);
      }

      for(i = 0; i < player.exp.length; ++i) {
         player.exp[i] = readInt(data, pos);
      }

      for(i = 0; i < player.level.length; ++i) {
         player.level[i] = readInt(data, pos);
      }

      for(i = 0; i < GameLogic.cardTable.length; ++i) {
         byte present = readByte(data, pos);
         Tile card;
         if(present == 0) {
            GameLogic.cardTable[i] = null;
            card = new Tile(0);
         } else {
            GameLogic.cardTable[i] = new Tile(0);
            card = GameLogic.cardTable[i];
         }

         card.subIds = new int[2];

         int j;
         for(j = 0; j < card.subIds.length; ++j) {
            card.subIds[j] = readInt(data, pos);
         }

         card.cost = readInt(data, pos);
         int[] bonus = new int[2];

         for(j = 0; j < bonus.length; ++j) {
            bonus[j] = readInt(data, pos);
         }

         if(bonus[0] == -2) {
            card.slots = new int[0];
         } else if(bonus[1] == -2) {
            card.slots = new int[1];
         } else {
            card.slots = new int[2];
         }

         for(j = 0; j < card.slots.length; ++j) {
            card.slots[j] = bonus[j];
         }

         card.rarity = readInt(data, pos);
         card.power = readInt(data, pos);
         card.range = readInt(data, pos);
         card.speed = readInt(data, pos);
         card.damage = readInt(data, pos);
         card.kind = readByte(data, pos);
         card.attackType = readByte(data, pos);
         card.level = readInt(data, pos);
         card.value = readInt(data, pos);
      }

      for(i = 0; i < player.handSlots.length; ++i) {
         player.handSlots[i] = readShort(data, pos);
      }

      for(i = 0; i < player.equippedCards.length; ++i) {
         player.equippedCards[i] = readShort(data, pos);
         Tile.equip(player, player.equippedCards[i], i);
      }

      for(i = 0; i < GameLogic.cardUsed.length; ++i) {
         GameLogic.cardUsed[i] = readByte(data, pos);
      }

      for(i = 0; i < player.equipped.length; ++i) {
         player.equipped[i] = readShort(data, pos);
         GameLogic.setCard(player, player.equipped[i], i);
      }

      for(i = 0; i < GameLogic.achievementCounts.length; ++i) {
         GameLogic.achievementCounts[i] = readShort(data, pos);
      }

      for(i = 0; i < GameState.pageData.length; ++i) {
         GameState.pageData[i] = readInt(data, pos);
      }

      for(i = 0; i < GameState.playClock.length; ++i) {
         GameState.playClock[i] = readInt(data, pos);
      }

      for(i = 0; i < Input.flagTable.length; ++i) {
         for(int j = 0; j < Input.flagTable[i].length; ++j) {
            Input.flagTable[i][j] = readByte(data, pos);
         }
      }

      for(i = 0; i < Input.visited.length; ++i) {
         for(int j = 0; j < Input.visited[i].length; ++j) {
            Input.visited[i][j] = readByte(data, pos);
         }
      }

      for(i = 0; i < GameLogic.triggerFlags.length; ++i) {
         GameLogic.triggerFlags[i] = readByte(data, pos);
      }

      for(i = 0; i < Dialog.taskStates.length; ++i) {
         Dialog.taskStates[i] = readByte(data, pos);
      }

      for(i = 0; i < Dialog.taskProgress.length; ++i) {
         Dialog.taskProgress[i] = readShort(data, pos);
      }

      for(i = 0; i < GameState.counters.length; ++i) {
         GameState.counters[i] = readInt(data, pos);
      }

      // Both Dialog.phase and Dialog.activeIndex take the saved index; state 2 copies phase back
      // to activeIndex at step 32.
      Dialog.phase = Dialog.activeIndex = readByte(data, pos);
      Dialog.score = readInt(data, pos);
      Input.updateExploredPercent();
   }

   /**
    * The write helpers share pos[0] as the cursor, advancing it by the bytes written.
    */
   public static void writeByte(byte[] data, byte value, int[] pos) {
      data[pos[0]++] = value;
   }

   /**
    * Big-endian: 500 writes 0x01 then 0xF4.
    */
   public static void writeShort(byte[] data, short value, int[] pos) {
      data[pos[0]++] = (byte)(value >> 8);
      data[pos[0]++] = (byte)value;
   }

   /**
    * -1 writes four 0xFF bytes; the unsigned shift keeps the top byte free of sign fill.
    */
   public static void writeInt(byte[] data, int value, int[] pos) {
      data[pos[0]++] = (byte)(value >>> 24);
      data[pos[0]++] = (byte)(value >> 16);
      data[pos[0]++] = (byte)(value >> 8);
      data[pos[0]++] = (byte)value;
   }

   public static byte readByte(byte[] data, int[] pos) {
      return data[pos[0]++];
   }

   /**
    * Masking with 255 drops sign extension: bytes 0xFF and 0xFE give (short) 0xFF00 = -256 plus
    * 254, which is -2.
    */
   private static short readShort(byte[] data, int[] pos) {
      short value = (short)((short)(data[pos[0]++] & 255) << 8);
      value += (short)(data[pos[0]++] & 255);
      return value;
   }

   /**
    * Bytes 0, 0, 1 and 0xF4 give 500; four 0xFF bytes give -1 because 255 shifted left by 24 sets
    * the sign bit.
    */
   public static int readInt(byte[] data, int[] pos) {
      int start = 0;
      int value = start + ((data[pos[0]++] & 255) << 24);
      value += (data[pos[0]++] & 255) << 16;
      value += (data[pos[0]++] & 255) << 8;
      value += data[pos[0]++] & 255;
      return value;
   }

   /**
    * Loads track n from the music_n.mid resource into the matching player slot.
    */
   private static void loadMusicTrack(int track) {
      GameState.musicPlayers[track] = MusicPlayer.load("/data/music/music_" + track + ".mid", 1);
   }

   /**
    * Picks a looping track by scene type: 0 follows the stage zone (0, 2, 4, 5 play 1; 1, 3, 6
    * play 2; 7, 9 play 5; 8, 11 play 4; other zones keep the current music), 1 plays 0, 2 plays 5,
    * 3 plays 6 and 4 plays 3.
    */
   public static void playMusicForScene(int sceneType) {
      if (sceneType == 0) {
         switch (Input.getZone(GameState.stage)) {
            case 0:
            case 2:
            case 4:
            case 5:
               startMusic(1, -1);
               break;

            case 1:
            case 3:
            case 6:
               startMusic(2, -1);
               break;

            case 7:
            case 9:
               startMusic(5, -1);
               break;

            case 8:
            case 11:
               startMusic(4, -1);
               break;

            default:
               break;
         }
      } else if (sceneType == 1) {
         startMusic(0, -1);
      } else if (sceneType == 2) {
         startMusic(5, -1);
      } else if (sceneType == 3) {
         startMusic(6, -1);
      } else if (sceneType == 4) {
         startMusic(3, -1);
      }
   }

   /**
    * Loop 0 does nothing. A call is skipped when a looping track is current and the queue head is
    * the same track, so asking twice for one looping track keeps it playing. Otherwise the old
    * track stops, the new one loads, the previous head moves to queue row 1 and the new one plays;
    * only loop -1 marks it current.
    */
   public static void startMusic(int track, int loop) {
      if(loop != 0 && (currentTrack < 0 || musicQueue[0][0] != track)) {
         stopMusic();
         loadMusicTrack(track);
         musicQueue[1][0] = musicQueue[0][0];
         musicQueue[1][1] = musicQueue[0][1];
         musicQueue[1][2] = musicQueue[0][2];
         musicQueue[0][0] = track;
         musicQueue[0][1] = loop;
         musicQueue[0][2] = 1;
         MusicPlayer.play(GameState.musicPlayers[track], 1, 1, loop, 1);
         if(loop == -1) {
            currentTrack = track;
         }
      }

   }

   /**
    * Stops the queue head, marks it not playing, keeps its old flag in row 1 and drops its player
    * so startMusic loads it again; currentTrack -1 lets the next startMusic run even for the same
    * track.
    */
   public static void stopMusic() {
      currentTrack = -1;
      MusicPlayer.stop(GameState.musicPlayers[musicQueue[0][0]], 1);
      musicQueue[1][2] = musicQueue[0][2];
      musicQueue[0][2] = 0;
      GameState.musicPlayers[musicQueue[0][0]] = null;
   }

   /**
    * Builds the title sprite with 7 free effect slots and reads only the first three record bytes,
    * using -1, 0, 0 when there is no record. Status 1 or 2 adds option 1 and selects it first;
    * otherwise option 0 is selected. slotIds[60] of 0 starts the opening phase.
    */
   private static void initMenu() {
      Sprite.setAnimation(menuSprite = new Sprite(68), 0, 1);
      Sprite.setX(menuSprite, 120);
      Sprite.setY(menuSprite, 160);
      menuSprite.effects = new short[7][10];
      menuSprite.effectIds = new short[7];
      DrawUtils.fillShortArray(menuSprite.effectIds, (short)-1);
      SaveStore store = new SaveStore("qishenqi_chs");
      byte[] data = new byte[]{-1, 0, 0};
      if(store.getRecordCount() == 0) {
         data[0] = -1;
      } else {
         data = store.getRecord(1);
      }

      int[] pos = new int[]{0, 0};
      GameState.saveStatus = readByte(data, pos);
      GameState.difficulty = readByte(data, pos);
      GameState.maxDifficulty = readByte(data, pos);
      store.close();
      if(GameState.saveStatus != 1 && GameState.saveStatus != 2) {
         Dialog.menuOptions = new short[]{0, 6, 2, 3, 58, 60, 57, 7};
         GameState.menuSelection[0] = 0;
      } else {
         Dialog.menuOptions = new short[]{0, 1, 6, 2, 3, 58, 60, 57, 7};
         GameState.menuSelection[0] = 1;
      }

      Dialog.setup(2, player, particles);
      GameState.slotIds[60] = 0;
   }

   /**
    * Phase 0 waits for the opening animation to finish, then moves to phase 1 with animation 1. In
    * phases 1 and 2 each free effect slot i gets animation i + 2 at x 10 plus randomInt(220) and y
    * 10 plus randomInt(300), and used slots below 5 have field 6 raised by randomInt(3) + 3.
    */
   private static void updateMenu(Sprite sprite) {
      Sprite.advanceAnimation(sprite);
      updateBarAnimation();
      if(GameState.slotIds[60] == 0) {
         if(sprite.finished) {
            GameState.slotIds[60] = 1;
            Sprite.setAnimation(sprite, 1, 0);
         }
      } else if(GameState.slotIds[60] == 1 || GameState.slotIds[60] == 2) {
         for(int i = 0; i < sprite.effects.length; ++i) {
            if(DrawUtils.indexOfShort((short) i, sprite.effectIds) == -1) {
               Sprite.setFrameData(sprite.effects, sprite.effectIds, i, 68, i + 2, 10 + DrawUtils.randomInt(220), 10 + DrawUtils.randomInt(300), 1, 1, 0);
            } else if(i < 5) {
               sprite.effects[i][6] += DrawUtils.randomInt(3) + 3;
            }
         }

         Sprite.updateEffects(sprite);
      }

   }

   /**
    * Phase 1 lets Dialog.cycleOption handle navigation first; it returns true when it used the
    * keys. Group 0 acts on the selected option code: 0 starts a new game at once without a save
    * but asks first (phase 2) with one; 1 opens dialog 19 for status 2 and loads otherwise; 2, 3
    * and 6 open dialogs; 7 exits; 57 calls the platform; 58 opens a link and exits; 60 shows
    * rankings and requests them.
    */
   private static void handleMenu() {
      if(GameState.slotIds[60] == 1) {
         if(Dialog.cycleOption(Dialog.menuOptions, GameState.menuSelection, 0, 2)) {
            return;
         }

         if(isKeyHeld(0)) {
            consumeKeys(0);
            switch(Dialog.menuOptions[GameState.menuSelection[0]]) {
                case 0:
                    if (GameState.saveStatus != 1 && GameState.saveStatus != 2) {
                        changeState(2, 0);
                    }else {
                        GameState.slotIds[60] = 2;
                    }
                    return;
                case 1:
                    if (GameState.saveStatus == 2) {
                        changeState(4, 24);
                    } else {
                        changeState(2, 0);
                    }
                    return;
                case 2:
                    changeState(4, 4);
                    return;
                case 3:
                    changeState(4, 5);
                    return;
                case 6:
                    changeState(4, 3);
                    return;
                case 7:
                    MainCanvas.exitMenu();
                    break;
                case 57:
                    canvas.prepareNetwork();
                    // Exceptions from the platform call are caught and ignored.
                    try {
                        MainCanvas.platform.startMBox(1, 10);
                    } catch (Exception e) {
                    }
                    return;
                case 58:
                    canvas.openUrl(GameMIDlet.GameCenterUrl);
                    MainCanvas.exitMenu();
                    return;
                case 60:
                    changeState(4, 38);
                    canvas.prepareNetwork();
                    playerInfos = MainCanvas.platform.getPlayersInfo();
                    MainCanvas.platform.requestPlayerInfo(4, 10, 0);
                    return;
                default:
                    break;
            }
            return;
        }
          // Group 1 loads the missing images of the substate 6 screen and opens it.
          if (isKeyHeld(1)) {
              String[] resourceNames = new String[]{"tui_0", "tui_1", "tui_2",
                      "left", "loading", "right"};

              // 加载推荐图（避免重复加载）
              for (int i = 0; i < GameScene.tuiImages.length; ++i) {
                  if (GameScene.tuiImages[i] == null) {
                      GameScene.tuiImages[i] = DrawUtils
                              .loadImage("/QQTuiJian/" + resourceNames[i] + ".png");
                  }
              }

              for (int i = 0; i < GameScene.tuiNumberImages.length; ++i) {
                  if (GameScene.tuiNumberImages[i] == null) {
                      GameScene.tuiNumberImages[i] = DrawUtils
                              .loadImage("/QQTuiJian/" + i + ".png");
                  }
              }

              changeState(4, 6);
              consumeKeys(1);
              return;
          }

    } else if (GameState.slotIds[60] == 2) {
            // Phase 2 confirms the overwrite: group 8 writes a zero buffer of the old record's
            // length with a first byte of -1, so state 2 starts a fresh game with the intro; group
            // 1 returns to phase 1.
            if (isKeyHeld(8)) {
                SaveStore saveStore = new SaveStore("qishenqi_chs");
                byte[] recordBuffer = saveStore.getRecord(1);
                byte[] saveStateBuffer = new byte[recordBuffer.length];
                GameState.saveStatus = -1;
                int[] writePos = new int[]{0};
                writeByte(saveStateBuffer, GameState.saveStatus, writePos);
                saveStore.setRecord(1, saveStateBuffer, 0, saveStateBuffer.length);
                saveStore.close();
                changeState(2, 0);
                consumeKeys(8);
                return;
            }
            if (isKeyHeld(1)) {
                GameState.slotIds[60] = 1;
                consumeKeys(1);
            }
        }
   }

    /**
     * Platform callback: request type 3 stores the text, shows result page 55, asks the platform
     * for user info and pauses play.
     */
    public final void onUserInfo(String userInfo, int requestType) {
        if (requestType == 3) {
            this.userInfo = userInfo;
            GameScene.menuState[0] = 55;
            MainCanvas.platform.getUserInfo();
            GameState.soundOn = true;
        }
    }

    /**
     * Platform result: 0 opens the ranking screen, 3 copies Dialog.argBytes[0] into index 1 and
     * shows page 56, and 9 returns to the title through state 30; 0 and 3 also pause play.
     */
    public static void onPlatformResult(int state) {
        if (state == 0) {
            changeState(4, 38);
            GameState.soundOn = true;
            return;
        }
        if (state == 3) {
            Dialog.argBytes[1] = Dialog.argBytes[0];
            GameScene.menuState[0] = 56;
            GameState.soundOn = true;
        }
        if (state == 9) {
            changeState(30, 0);
        }
    }

    /**
     * Ranking screen keys: group 0 calls the platform and prints any exception, group 1 returns to
     * the title through state 30, and group 14 requests the player list again.
     */
    private static void handleSelection() {
        if (isKeyHeld(0)) {
            consumeKeys(0);
            canvas.prepareNetwork();

            try {
                MainCanvas.platform.startMBox(1, 10);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (isKeyHeld(1)) {
            consumeKeys(1);
            changeState(30, 0);

        } else if (isKeyHeld(14)) {
            consumeKeys(14);
            MainCanvas.platform.requestPlayerInfo(4, 10, 0);
        }
    }

    /**
     * Loads only the missing sign images; paint passes them to the title menu.
     */
    public static void loadSignImages() {
        String[] resourceNames = new String[]{"sign_0", "sign_1"};

        for (int i = 0; i < GameScene.signImages.length; ++i) {
            if (GameScene.signImages[i] == null) {
                GameScene.signImages[i] = DrawUtils.loadImage("/QQTuiJian/" + resourceNames[i] + ".png");
            }
        }
    }
}
