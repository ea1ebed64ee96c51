import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static int frameTick;
   private static int levelIndex;
   private static int playerScoreC;
   private static Image sharedImage;
   static final byte[] buffer;
   static final int bufferSize;
   public static Page[] pages;
   static EffectLayer[] layers;
   static byte[] dataBuffer;
   static int[] indexTable;
   static short[] valueTable;
   static short[] offsetTable;
   static int componentX;
   static int lastKey;
   static int cameraX;
   static int[] intBuffer;
   static int levelAdvance;
   static int lastEntryIdx;
   static int keyCode;
   static int keyRepeat;
   private Image screenImage;
   private Image panelImage;
   private Image borderImage;
   private Image gaugeLeftFill;
   private Image enemyImage;
   private int gaugeWidth;
   private Image leftRecoverBar;
   private int recoverBarWidth;
   private static Image[] keyCountDigits;
   private static Image resultDigits;
   private static Image timerDigits;
   private Image comboBadge;
   private static Image buttonImage;
   private Image rightRecoverBar;
   static int recoverTime;
   private Image markerImage;
   private static short gridWidth;
   private static short gridHeight;
   private Image cursorImage;
   private static int introStep;
   static boolean hudDrawing;
   static int bossY;
   static int shotY;
   private static short[] hitPoints;
   static boolean sceneReady;
   static boolean[] keyFlash;
   static int roundTimer;
   private static int comboOwner;
   private static int damageDealt;
   private static int coinCount;
   static int newShotCount;
   private static int bonusScore;
   private static int comboBonus;
   private static int ammoCount;
   private static int bonusC;
   static int difficulty;
   static boolean inputLocked;
   static int gameMode;
   static boolean[] readyFlags;
   static int cueX;
   static int cueY;
   static int cueFrame;
   static boolean cueActive;
   static boolean menuOpen;
   static short[][] scheduleTemp;
   static short[][] scheduleTargets;
   private static int seqStep;
   private static int flashTime;
   private static int pauseDelay;
   private static boolean exitRequested;
   private static int hudAlpha;
   static int cursorX;
   static boolean aiLevel;
   static boolean[] buttonState;
   private static int scriptPos;
   private static int jumpFrames;
   private static int maxJumps;
   private static int dashFrames;
   static short cursorX2;
   static short bottomBound;
   static boolean hasStatus;
   static int lives;
   private static int[] randomChoices;
   static int scene;
   static int frameSpeed;
   static Graphics frameGraphics;
   private static int resultTimer;
   static Image frameImages;
   static Image scrollBufferB;
   static byte[][][] tileData;
   private static Image effectImage;
   private static Image drawBuffer;
   private Image star;
   private Image beltBase;
   private Image beltHistory;
   private Image beltMoving;
   private Image beltHighlight;
   static int bonusLevel;
   private static Image popupImage;

   /**
    * Every image drawHud and drawResults use is dropped. They must be loaded again before those
    * draws run. keyCountDigits itself stays; only its two entries are cleared.
    */
   private void releaseImages() {
      this.star = null;
      this.beltBase = null;
      this.beltHistory = null;
      this.beltMoving = null;
      this.beltHighlight = null;
      freeResources(true);
      this.gaugeLeftFill = null;
      this.enemyImage = null;
      this.leftRecoverBar = null;
      keyCountDigits[0] = null;
      keyCountDigits[1] = null;
      resultDigits = null;
      timerDigits = null;
      this.comboBadge = null;
      buttonImage = null;
      this.rightRecoverBar = null;
      this.markerImage = null;
      this.cursorImage = null;
      tileData = null;
      this.screenImage = null;
      this.panelImage = null;
      this.borderImage = null;
      sharedImage = null;
      popupImage = null;
      frameImages = null;
      scrollBufferB = null;
      drawBuffer = null;
   }

    // draws the key hint in the lower right corner, bobbing by one pixel on alternate frames
    private static void drawKeyHint() {
        int off_y;
        // The bob follows the parity of frameSpeed, with a 1 px margin from the corner.
        if (frameSpeed % 2 == 0) {
            off_y = 1;
        } else {
            off_y = 2;
        }
        frameGraphics.drawImage(buttonImage, 240 - buttonImage.getWidth() - 1, 320 - buttonImage.getHeight() - 1 - off_y, 0);
    }


    // 初始化游戏状态
    private void resetGauges() {
        layers[17].page = pages[17];
        // 42 is the x where drawHud starts the left gauge.
        hitPoints[0] = (short)42;
        hitPoints[1] = (short)this.gaugeWidth;

    }

    private void drawHud() {
        hudDrawing = true;
        boolean gameRunning;
        // Flags 8 and 32 hide both life gauges and the portrait layers.
        if (!this.hasFlag(8) && !this.hasFlag(32)) {
            gameRunning = true;
        } else {
            gameRunning = false;
        }

        if (gameRunning) {
            layers[17].show(0, 0, 120, 28, false, false);
            int i;
            int drawLifeHeight;
            int drawLifeX;
            // Each gauge has two layers, each standing for half of maxHealth. At or below half,
            // only enemyImage shows, clipped so it shrinks from the left. With maxHealth 100,
            // gaugeWidth 60 and life 30, the visible width is 30*60/50 = 36, starting at x 66.
            // maxHealth must be at least 2, or the divisor is zero.
            if (Player.gameLifePos[0] <= Player.maxHealth >> 1) {
                drawLifeHeight = Player.gameLifePos[0] * this.gaugeWidth / (Player.maxHealth >> 1);
                drawLifeX = 42 + (this.gaugeWidth - drawLifeHeight);
                frameGraphics.setClip(drawLifeX, 13, drawLifeHeight, this.gaugeLeftFill.getHeight());
                frameGraphics.drawImage(this.enemyImage, 42, 13, 0);
            } else {
                frameGraphics.drawImage(this.enemyImage, 42, 13, 0);
                drawLifeHeight = (Player.gameLifePos[0] - (Player.maxHealth >> 1)) * this.gaugeWidth / (Player.maxHealth >> 1);
                drawLifeX = 42 + (this.gaugeWidth - drawLifeHeight);
                frameGraphics.setClip(drawLifeX, 13, drawLifeHeight, this.gaugeLeftFill.getHeight());
                frameGraphics.drawImage(this.gaugeLeftFill, 42, 13, 0);
            }
            // The right gauge is drawn mirrored from x 131 and its clip grows from the left, so no
            // offset is needed.
            if (Player.gameLifePos[1] <= Player.maxHealth >> 1) {
                i = Player.gameLifePos[1] * this.gaugeWidth / (Player.maxHealth >> 1);
                frameGraphics.setClip(131, 13, i, this.gaugeLeftFill.getHeight());
                drawRegion(enemyImage, 0, 0, enemyImage.getWidth(), enemyImage.getHeight(), 2, 131, 13, 0);
            } else {
                frameGraphics.setClip(131, 13, enemyImage.getWidth(), enemyImage.getHeight());
                drawRegion(enemyImage, 0, 0, enemyImage.getWidth(), enemyImage.getHeight(), 2, 131, 13, 0);
                i = (Player.gameLifePos[1] - (Player.maxHealth >> 1)) * this.gaugeWidth / (Player.maxHealth >> 1);
                frameGraphics.setClip(131, 13, i, this.gaugeLeftFill.getHeight());
                drawRegion(gaugeLeftFill, 0, 0, gaugeLeftFill.getWidth(),gaugeLeftFill.getHeight(), 2, 131, 13, 0);
            }

            layers[20].show(0, 0 + bossY, 0, 0, false, false);
            layers[20].show(0, 0 + shotY, 240, 0, true, false);
        }


        // The timer shows ticks in units of 12.
        drawNumber(timerDigits, Player.gameLifePos[8] / 12, 121, 29, -3, 2, frameGraphics);

        // recover time bar
        layers[17].show(0, 1, 120, 320, false, false);
        int alpha;
        // Bar width scales recover value to recoverBarWidth. Width is zero at 0 and full at
        // maxRecover-1. The clip is right-aligned, so the left bar fills from its right end.
        // maxRecover must be above 2 for both divisors.
        int beltTotalWidth = alpha = Player.gameLifePos[6] * this.recoverBarWidth / (Player.maxRecover - 1);
        frameGraphics.setClip(21 + this.recoverBarWidth - beltTotalWidth, 291, beltTotalWidth, this.leftRecoverBar.getHeight());
        frameGraphics.drawImage(this.leftRecoverBar, 21, 291, 0);
        alpha = Player.gameLifePos[7] * this.recoverBarWidth / (Player.maxRecover - 2);
        frameGraphics.setClip(143, 291, alpha, this.leftRecoverBar.getHeight());

        frameGraphics.drawImage(this.rightRecoverBar, 143, 291, 0);

        // reset the clip for the following draws
        frameGraphics.setClip(0, 0, 240, 320);
        // recoverTime climbs one per frame toward the left bar's width and is never lowered here.
        if (recoverTime < beltTotalWidth) {
           ++recoverTime;
        }

        if (this.hasFlag(512)) {
            drawRegion(effectImage, 19, 2, 5, 5, 0, 67, 37, 0);
        }

        // gameLifePos[15] and [16] are round wins, one marker each. bossY and shotY pick the
        // marker cell from the strip.
        for(int i = 0; i < Player.gameLifePos[15]; ++i) {
            drawRegion(cursorImage, 0 + bossY * introStep, 0, introStep, cursorImage.getHeight(), 0, 1 + i * introStep, 60, 0);
        }

        for(int jIdx = 0; jIdx < Player.gameLifePos[16]; ++jIdx) {
            drawRegion(cursorImage, 0 + shotY * introStep, 0, introStep, cursorImage.getHeight(), 2, 194 + (jIdx * introStep + 1), 60, 0);
        }

        // key number
        Image digits;
        // A flash shows the alternate digit strip for one frame and is cleared once drawn.
        if (keyFlash[0]) {
            digits = keyCountDigits[1];
            keyFlash[0] = false;
        } else {
            digits = keyCountDigits[0];
        }
        drawNumber(digits, Player.gameLifePos[4], 32, 296, 0, 2, frameGraphics);

        if (keyFlash[1]) {
            digits = keyCountDigits[1];
            keyFlash[1] = false;
        } else {
            digits = keyCountDigits[0];
        }

        drawNumber(digits, Player.gameLifePos[5], 208, 296, 0, 2, frameGraphics);

        byte kidx;

        // Entries are numeric strings selecting a marker cell; a non-numeric entry makes parseInt
        // throw. Right-side keys use keyPositions from index 2.
        for(kidx = 0; kidx < Player.leftKeys.size(); ++kidx) {
            String msg = (String)Player.leftKeys.elementAt(kidx);
            drawRegion(markerImage, 0 + Integer.parseInt(msg) * gridWidth, 0, gridWidth, gridHeight, 0, Player.keyPositions[kidx][0], Player.keyPositions[kidx][1], 0);
        }
        for(kidx = 0; kidx < Player.rightKeys.size(); ++kidx) {
            String msg = (String)Player.rightKeys.elementAt(kidx);
            drawRegion(markerImage, 0 + Integer.parseInt(msg) * gridWidth, 0, gridWidth, gridHeight, 0, Player.keyPositions[kidx + 2][0], Player.keyPositions[kidx + 2][1], 0);
        }

        // The combo count appears only from two hits. Its layer is placed after the digits via
        // hudAlpha.
        if (Player.gameLifePos[22] > 1) {
            drawNumber(this.comboBadge, Player.gameLifePos[22], 10, 81, 0, 0, frameGraphics);
            layers[17].show(0, damageDealt, hudAlpha + 1, 79, false, false);
            if (coinCount != Player.gameLifePos[22] && damageDealt != 2) {
                damageDealt = 2;
            } else {
                damageDealt = 2;
            }

            coinCount = Player.gameLifePos[22];
        }

        hudDrawing = false;
    }

   /**
    * The triangular sum is taken before coinCount is cleared. A 4-hit combo by owner 2 adds 4*5/2
    * = 10. coinCount holds the last combo drawn by drawHud, which is set only at 2 or more hits.
    */
   static void resetCombo() {
      Player.gameLifePos[22] = 0;
      damageDealt = 2;
      if (comboOwner == 2) {
         comboBonus += (coinCount + 1) * coinCount / 2;
      }
      coinCount = 0;
      comboOwner = 0;
   }

   // counts consecutive hits by the same player as a combo
   static void countHit(Player player) {
      if (comboOwner == 0) {
         ++Player.gameLifePos[22];
         if (player == Player.playerOne) {
            comboOwner = 1;
         } else {
            comboOwner = 2;
         }
      } else if (comboOwner == 1 && player == Player.playerOne || comboOwner == 2 && player == Player.playerTwo) {
         ++Player.gameLifePos[22];
      } else if (player == Player.playerOne) {
         comboOwner = 1;
      } else {
         comboOwner = 2;
      }
      if (player == Player.playerTwo && Player.gameLifePos[22] > newShotCount) {
         newShotCount = Player.gameLifePos[22];
      }
   }

   static void resetTotals() {
      comboBonus = 0;
      ammoCount = 0;
      bonusC = 0;
      levelIndex = 0;
      frameTick = 0;
      playerScoreC = 0;
   }

   /**
    * The results panel is drawn over the finished scene and HUD each frame.
    */
   private void drawResults() {
      this.drawScene();
      this.drawHud();
      layers[18].page = pages[18];
      layers[18].show(0, 0, 120, 180, false, false);
      drawNumber(resultDigits, newShotCount, 120, 131, 1, 2, frameGraphics);
      drawNumber(resultDigits, ammoCount, 120, 179, 1, 2, frameGraphics);
      drawNumber(resultDigits, bonusC, 120, 227, 1, 2, frameGraphics);
      drawNumber(resultDigits, bonusScore, 167, 258, 1, 1, frameGraphics);
      drawMeter(frameGraphics, (byte)0, (byte)-1, 0);

      // Any of the three key masks confirms. The queue is cleared afterwards so the same press is
      // not read by the next scene.
      if (isKeyPressed(65536) || isKeyPressed(1048576) || isKeyPressed(512)) {
         if (this.hasFlag(32768)) {
            if (bonusLevel == 3 || bonusLevel == 6 || bonusLevel == 7 || bonusLevel == 8) {
               resetFlags(3072);
               this.changeScene(9);
            } else if (bonusLevel == 9) {
               this.changeScene(101);
            } else {
               this.changeScene(105);
            }
         } else if (lives == 4) {
            this.changeScene(101);
         } else {
            ++lives;
            this.releaseImages();
            shotY = randomChoices[lives];
            this.changeScene(9);
         }

         clearKeyQueue();
      }

   }

    private void updateRound() {

        // The timer runs first so a timeout decided this frame is seen by the checks below in the
        // same frame.
        updateTimer();

        if (readyFlags[0] && readyFlags[1] && !menuOpen) {
            resetCombo();
            this.changeScene(65);
            resultTimer = 0;
      }

      if (menuOpen) {
          // Each scheduleTemp row is {frames per flash, flash count}. exitRequested is true only
          // on the frame a flash completes. A row of {3, 2} lasts 9 frames: two cycles of 3
          // counting frames plus 1 flip frame, then 1 frame to advance.
          if (seqStep < scheduleTemp.length) {
            if (pauseDelay < scheduleTemp[seqStep][1]) {
                if (flashTime < scheduleTemp[seqStep][0]) {
                    ++flashTime;
                    exitRequested = false;
                } else {
                    exitRequested = true;
                    flashTime = 0;
                    ++pauseDelay;
                }
            } else {
               ++seqStep;
               flashTime = 0;
               pauseDelay = 0;
                if (seqStep >= scheduleTemp.length) {
                    menuOpen = false;
                  exitRequested = true;
               }
            }
         }

          // menuOpen is still true only if seqStep is in range. scheduleTargets needs at least as
          // many rows as scheduleTemp.
          if (menuOpen) {
              cueActive = true;
              cueX = scheduleTargets[seqStep][0];
              cueY = scheduleTargets[seqStep][1];
              cueFrame = scheduleTargets[seqStep][2];
         }
      }
   }

    private static void checkRoundEnd() {
        switch (gameMode) {
            case 0:
                if (Player.isVictoryDone(Player.playerOne) && Player.playerOne.grounded) {
                    // + binds tighter than <<, so this is (120 + cameraX) in 8-bit fixed point.
                    // 38400 is 150 << 8.
                    Player.spawnEffect(15, 1, 120 + cameraX << 8, 38400, false);
                    Player.controllable = false;
                    // Elapsed time is in units of 12 ticks, and each unit costs 5 points. After 50
                    // units the award is 250. Beyond 100 units it is negative.
                    ammoCount += 500 - (Player.roundTime - Player.gameLifePos[8]) / 12 * 5;
                    bonusC += Player.gameLifePos[0];
                    GameCanvas.playMusic(2, 1);
                    levelIndex += (Player.roundTime - Player.gameLifePos[8]) / 12;
                    frameTick += newShotCount;
                    // This adds the running bonusC, which is not reset per round, rather than only
                    // this round's life.
                    playerScoreC += bonusC;
                }
                break;
            case 1:
                if (Player.isVictoryDone(Player.playerTwo) && Player.playerTwo.grounded) {
                    Player.spawnEffect(15, 2, 120 + cameraX << 8, 38400, false);
                    Player.controllable = false;
                    GameCanvas.playMusic(3, 1);
                }
                break;
            case 2:
                if (Player.isDefeatDone(Player.playerTwo) && Player.playerTwo.grounded && Player.isDefeatDone(Player.playerOne) && Player.playerOne.grounded) {
                    Player.spawnEffect(15, 3, 120 + cameraX << 8, 38400, false);
                    Player.controllable = false;
                }
                break;
            case 3:
                if (Player.isVictoryDone(Player.playerOne) && Player.playerOne.grounded) {
                    Player.spawnEffect(15, 1, 120 + cameraX << 8, 38400, false);
                    Player.controllable = false;
                }
                break;
            case 4:
                if (Player.isDefeatDone(Player.playerOne) && Player.playerOne.grounded) {
                    Player.spawnEffect(15, 2, 120 + cameraX << 8, 38400, false);
                    Player.controllable = false;
                }
        }

    }

    // counts the round timer down and decides the round when it runs out
    private static void updateTimer() {
        if (hasFlag(8)) {
            roundTimer = difficulty * 12;
        } else if (hasFlag(32)) {
            roundTimer = difficulty * 12;
        } else if (!hasFlag(2) && !inputLocked && !hasFlag(64)) {
            if (scene == 10) {
                if (--roundTimer <= 0) {
                    roundTimer = 0;
                    // Equal life ends the round as a draw with no round win counted. Otherwise the
                    // player with more life gets a round win.
                    if (Player.gameLifePos[0] == Player.gameLifePos[1]) {
                        aiLevel = true;
                        gameMode = 2;
                    } else if (Player.gameLifePos[0] >= Player.gameLifePos[1]) {
                        gameMode = 0;
                        ++Player.gameLifePos[15];
                    } else if (Player.gameLifePos[0] < Player.gameLifePos[1]) {
                        gameMode = 1;
                        ++Player.gameLifePos[16];
                    }
                    menuOpen = false;
                    // inputLocked stops the countdown on later frames, so the round is decided
                    // once.
                    inputLocked = true;
                }

            }
        }
    }



    /**
     * 开始控制场景动画
     */
   static void startSchedule() {
      inputLocked = true;
      menuOpen = true;
      seqStep = 0;
      flashTime = 0;
      pauseDelay = 0;
      // Starting with exitRequested true makes isScheduleStepDone report done before the first
      // step runs.
      exitRequested = true;
   }

   static boolean isScheduleStepDone() {
      if (!menuOpen) {
         return true;
      } else {
         return exitRequested;
      }
   }

   // draws num from a strip of ten digit glyphs; style 0 left-aligned, 1 right-aligned, 2 centred
   private static void drawNumber(Image image, int num, int x, int y, int interval, int style, Graphics g) {
      int imageW = image.getWidth() / 10;
      int imageH = image.getHeight();
      String strNum = Integer.toString(num);
      int ylable;
      int i;
      int start;
      if (style == 0) {
         for(i = 0; i < strNum.length(); ++i) {
            ylable = strNum.charAt(i) - '0';
            g.setClip(x, y, imageW, imageH);
            g.drawImage(image,x + -ylable * imageW, y, 0);
            x += imageW + interval;
         }
      } else if (style == 1) {
         for(i = strNum.length() - 1; i >= 0; --i) {
            start = x - imageW;
            ylable = strNum.charAt(i) - '0';
            g.setClip(start, y, imageW, imageH);
            g.drawImage(image, start + -ylable * imageW, y, 0);
            x = start - interval;
         }
      } else if (style == 2) {
         // Centring counts only glyph widths, not intervals. "123" with imageW 10 moves x left by
         // 15.
         x -= strNum.length() * imageW / 2;
         for(i = 0; i < strNum.length(); ++i) {
            ylable = strNum.charAt(i) - '0';
            g.setClip(x, y, imageW, imageH);
            g.drawImage(image,x + -ylable * imageW, y, 0);
            x += imageW + interval;
         }
      }

      // hudAlpha keeps the pen position after the last glyph. drawHud reads it right after drawing
      // the combo count, to place the badge just past the digits.
      hudAlpha = x;
      // Later draws assume the full 240x320 screen clip, so it is restored here.
      g.setClip(0, 0, 240, 320);
   }

   private static void resetWipe() {
      cursorX = 160;
      buttonState = new boolean[2];
   }

   private static void updateWipeOut() {
      if (cursorX > 0) {
          cursorX -= 15 + (frameSpeed << 1);
      }

      // The scene changes after 20 widget frames whatever cursorX has reached. Flag 1024 chooses
      // scene 109 over 62.
      if (++GameWidget.frameCounter >= 20) {
         if (hasFlag(1024)) {
            changeScene(109);
            return;
         }
         changeScene(62);
      }

   }

   private static void updateWidget() {
      GameWidget.step();
   }

   // moves the curtain one step; true once it has finished
   private static boolean stepCurtain() {
      boolean done = false;
      if (dashFrames == 0) {
         scriptPos -= jumpFrames;
          if (scriptPos <= 0) {
              scriptPos = 0;
            done = true;
             dashFrames = -1;
         }
      } else {
         if (dashFrames != 1) {
            return true;
         }

         scriptPos += jumpFrames;
          if (scriptPos >= maxJumps) {
              scriptPos = maxJumps;
            done = true;
             dashFrames = -1;
         }
      }

      return done;
   }

   /**
    * The first argument is ignored.
    */
   private static void openCurtain(int unused, int start, int limit, int speed) {
      dashFrames = 1;
      scriptPos = start;
      maxJumps = limit;
      jumpFrames = speed;
   }

   private static void drawCurtain() {
      frameGraphics.setColor(0);
      frameGraphics.fillRect(0, 0, 240, scriptPos);
      // The lower bar is maxJumps tall from 320 - scriptPos and may run past the screen bottom.
      frameGraphics.fillRect(0, 320 - scriptPos, 240, maxJumps);
   }

    private static boolean isMatchContinuing() {
        if (!hasFlag(8) && !hasFlag(32)) {
            // This returns false only when playerTwo has two round wins and none of flags 8, 32 or
            // 16 is set.
            if ((Player.gameLifePos[15] >= 2 || Player.gameLifePos[16] >= 2) && !hasFlag(16)) {
                if (Player.gameLifePos[16] >= 2) {
                    return false;
                }

            }
        }

        return true;
    }

    private void updateWipeIn() {
        // From the 160 set by resetWipe, 15 per frame reaches 320 after 11 frames.
        if (cursorX >= 320) {
            if (hasFlag(8) || hasFlag(32)) {
                if (gameMode == 3) {
                    this.changeScene(92);
                } else {
                    this.changeScene(93);
                }

                endMatch();
                return;
            }

            // A drawn round (aiLevel) is not counted in gameLifePos[10].
            if (!aiLevel) {
                ++Player.gameLifePos[10];
            }
            // While neither side has two round wins, the next round is set up. Otherwise the match
            // ends.
            if (Player.gameLifePos[15] < 2 && Player.gameLifePos[16] < 2) {
                short lp = Player.gameLifePos[0] < 0 ? 0 : Player.gameLifePos[0];
                int[] arr = new int[]{99 - Player.gameLifePos[8] / 12, lp, newShotCount, 0};
                if (this.hasFlag(32768)) {
                    // hasStatus is true only across initRoundState and initRoundResources and is
                    // cleared once they return.
                    hasStatus = true;
                }

                clearKeyQueue();
                initRoundState();
                initRoundResources();

                // Key counts come back from cursorX2 and bottomBound after the round state is
                // rebuilt.
                Player.gameLifePos[4] = cursorX2;
                Player.gameLifePos[5] = bottomBound;
                this.resetGauges();
                resetWipe();
                this.changeScene(61);
                hasStatus = false;
                return;
            }

            endMatch();
            if (!hasFlag(16)) {
                return;
            }

            if (Player.gameLifePos[15] < 2) {
                return;
            }
        } else {
            cursorX += 15;
        }

    }

   private static void drawWipe() {
      frameGraphics.setColor(0);
      frameGraphics.fillRect(0, 0, 240, cursorX);
      frameGraphics.fillRect(0, 320 - cursorX, 240, cursorX);
   }

    /**
     * Characters 1, 2 and 5 are moved 110 px left of the camera; the others keep their x.
     */
    static void clearFinish() {
      Player.playerOne.state = 39;
      switch(Player.playerOne.character) {
         case 0:
             Player.playerOne.flipped = false;
             break;
         case 1:
            Player.playerOne.x = cameraX - 110 << 8;
             Player.playerOne.flipped = false;
             break;
         case 2:
            Player.playerOne.x = cameraX - 110 << 8;
             Player.playerOne.flipped = false;
             break;
         case 3:
             Player.playerOne.flipped = false;
             break;
         case 4:
             Player.playerOne.flipped = false;
             break;
         case 5:
            Player.playerOne.x = cameraX - 110 << 8;
             Player.playerOne.flipped = false;
             break;
         default:
             break;
      }

      Player.enterState(Player.playerOne);
   }

    /**
     * Characters 1, 2 and 5 are moved 110 px beyond the right screen edge; the others keep their
     * x.
     */
    static void clearGameOver() {
      Player.playerTwo.state = 39;
      switch(Player.playerTwo.character) {
         case 0:
            Player.playerTwo.flipped = true;
             break;
         case 1:
            Player.playerTwo.x = cameraX + 240 + 110 << 8;
             Player.playerTwo.flipped = true;
             break;
         case 2:
            Player.playerTwo.x = cameraX + 240 + 110 << 8;
             Player.playerTwo.flipped = true;
             break;
         case 3:
             Player.playerTwo.flipped = true;
             break;
         case 4:
             Player.playerTwo.flipped = true;
             break;
         case 5:
            Player.playerTwo.x = cameraX + 240 + 110 << 8;
             Player.playerTwo.flipped = true;
             break;
         default:
             break;
      }

      Player.enterState(Player.playerTwo);
   }

    /**
     * bonusLevel picks the start table, defaulting to startPositions1. Row 0, columns 0, 1 and 4
     * are player one's x, y and pose. x is camera-relative and is shifted into fixed point after
     * cameraX is added.
     */
    static void setAPlayerLocation() {
      Player.playerOne.state = 73;
      short posX = Player.startPositions1[0][0];
      short posY = Player.startPositions1[0][1];
      short pose = Player.startPositions1[0][4];
       if (bonusLevel == 2) {
           posX = Player.startPositions2[0][0];
           posY = Player.startPositions2[0][1];
           pose = Player.startPositions2[0][4];
       } else if (bonusLevel == 3) {
           posX = Player.startPositions3[0][0];
           posY = Player.startPositions3[0][1];
           pose = Player.startPositions3[0][4];
       } else if (bonusLevel == 4) {
           posX = Player.startPositions4[0][0];
           posY = Player.startPositions4[0][1];
           pose = Player.startPositions4[0][4];
       } else if (bonusLevel == 5) {
           posX = Player.startPositions5[0][0];
           posY = Player.startPositions5[0][1];
           pose = Player.startPositions5[0][4];
       } else if (bonusLevel == 6) {
           posX = Player.startPositions6[0][0];
           posY = Player.startPositions6[0][1];
           pose = Player.startPositions6[0][4];
       } else if (bonusLevel == 7) {
           posX = Player.startPositions7[0][0];
           posY = Player.startPositions7[0][1];
           pose = Player.startPositions7[0][4];
       } else if (bonusLevel == 8) {
           posX = Player.startPositions8[0][0];
           posY = Player.startPositions8[0][1];
           pose = Player.startPositions8[0][4];
       } else if (bonusLevel == 9) {
           posX = Player.startPositions9[0][0];
           posY = Player.startPositions9[0][1];
           pose = Player.startPositions9[0][4];
       }

      Player.playerOne.x = cameraX + posX << 8;
      Player.playerOne.y = posY << 8;
      switch(Player.playerOne.character) {
         case 0:
             Player.playerOne.flipped = true;
             break;
         case 1:
             Player.playerOne.flipped = false;
             break;
         case 2:
             Player.playerOne.flipped = false;
             break;
         case 3:
             Player.playerOne.flipped = false;
             break;
         case 4:
             Player.playerOne.flipped = false;
             break;
         case 5:
             Player.playerOne.flipped = false;
             break;
         default:
             break;
      }

      Player.enterStateWithFrame(Player.playerOne, pose);
   }

    /**
     * Columns 6, 7 and 10 of the same row hold player two's x, y and pose.
     */
    static void setBPlayerLocation() {
      Player.playerTwo.state = 73;
      short posX = Player.startPositions1[0][6];
      short posY = Player.startPositions1[0][7];
      short pose = Player.startPositions1[0][10];
       if (bonusLevel == 2) {
           posX = Player.startPositions2[0][6];
           posY = Player.startPositions2[0][7];
           pose = Player.startPositions2[0][10];
       } else if (bonusLevel == 3) {
           posX = Player.startPositions3[0][6];
           posY = Player.startPositions3[0][7];
           pose = Player.startPositions3[0][10];
       } else if (bonusLevel == 4) {
           posX = Player.startPositions4[0][6];
           posY = Player.startPositions4[0][7];
           pose = Player.startPositions4[0][10];
       } else if (bonusLevel == 5) {
           posX = Player.startPositions5[0][6];
           posY = Player.startPositions5[0][7];
           pose = Player.startPositions5[0][10];
       } else if (bonusLevel == 6) {
           posX = Player.startPositions6[0][6];
           posY = Player.startPositions6[0][7];
           pose = Player.startPositions6[0][10];
       } else if (bonusLevel == 7) {
           posX = Player.startPositions7[0][6];
           posY = Player.startPositions7[0][7];
           pose = Player.startPositions7[0][10];
       } else if (bonusLevel == 8) {
           posX = Player.startPositions8[0][6];
           posY = Player.startPositions8[0][7];
           pose = Player.startPositions8[0][10];
       } else if (bonusLevel == 9) {
           posX = Player.startPositions9[0][6];
           posY = Player.startPositions9[0][7];
           pose = Player.startPositions9[0][10];
       }

      Player.playerTwo.x = cameraX + posX << 8;
      Player.playerTwo.y = posY << 8;
      switch(Player.playerTwo.character) {
         case 0:
             Player.playerTwo.flipped = false;
             break;
         case 1:
             Player.playerTwo.flipped = true;
             break;
         case 2:
             Player.playerTwo.flipped = true;
             break;
         case 3:
             Player.playerTwo.flipped = true;
             break;
         case 4:
             Player.playerTwo.flipped = true;
             break;
         case 5:
             Player.playerTwo.flipped = true;
             break;
         default:
             break;
      }

      Player.enterStateWithFrame(Player.playerTwo, pose);
   }

    /**
     * This uses state 75 and the cat tables, with the same column layout as player one's start.
     */
    static void setCatLocation() {
      Player.playerOne.state = 75;
      short posX = Player.catPositions1[0][0];
      short posY = Player.catPositions1[0][1];
      short pose = Player.catPositions1[0][4];
       if (bonusLevel == 2) {
           posX = Player.catPositions2[0][0];
           posY = Player.catPositions2[0][1];
           pose = Player.catPositions2[0][4];
       } else if (bonusLevel == 3) {
           posX = ((short[]) null)[0];
           posY = ((short[]) null)[1];
           pose = ((short[]) null)[4];
       } else if (bonusLevel == 4) {
           posX = Player.catPositions4[0][0];
           posY = Player.catPositions4[0][1];
           pose = Player.catPositions4[0][4];
       } else if (bonusLevel == 5) {
           posX = Player.catPositions5[0][0];
           posY = Player.catPositions5[0][1];
           pose = Player.catPositions5[0][4];
       } else if (bonusLevel == 6) {
           posX = ((short[]) null)[0];
           posY = ((short[]) null)[1];
           pose = ((short[]) null)[4];
       } else if (bonusLevel == 7) {
           posX = ((short[]) null)[0];
           posY = ((short[]) null)[1];
           pose = ((short[]) null)[4];
       } else if (bonusLevel == 8) {
           posX = ((short[]) null)[0];
           posY = ((short[]) null)[1];
           pose = ((short[]) null)[4];
       } else if (bonusLevel == 9) {
           posX = ((short[]) null)[0];
           posY = ((short[]) null)[1];
           pose = ((short[]) null)[4];
       }

      Player.playerOne.x = cameraX + posX << 8;
      Player.playerOne.y = posY << 8;
      switch(Player.playerOne.character) {
         case 0:
             Player.playerOne.flipped = true;
             break;
         case 1:
             Player.playerOne.flipped = false;
             break;
         case 2:
             Player.playerOne.flipped = false;
             break;
         case 3:
             Player.playerOne.flipped = false;
             break;
         case 4:
             Player.playerOne.flipped = false;
             break;
         case 5:
             Player.playerOne.flipped = false;
             break;
         default:
             break;
      }

      Player.enterStateWithFrame(Player.playerOne, pose);
   }
}
