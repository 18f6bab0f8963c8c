/*
 * Runs a full-screen shooting game on a 176 by 208 canvas. It covers splash screens, a scrolling
 * menu, options, help, story pages, levels 0 to 7 of play, and a high-score table kept in record
 * stores. Key handlers mostly change state or queue one key in pendingKey. Threads started in the
 * constructor loop over repaint and update about every 20 ms. Each update tick consumes the queued
 * key, runs the boss, balcony, enemy and civilian timers per slot, and checks for a cleared level.
 * Painting also moves time on: paintGame and its helpers advance animations, remove finished hits,
 * apply projectile damage and switch screens when a banner count runs out. All state is in static
 * fields shared by the key handlers, the loop and paint; loadLevel must size the per-slot arrays
 * by slotCount before screen 3 is painted.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves both as the full-screen canvas and as the Runnable for the game loop. Nearly every member
 * is static, and the constructor stores the single instance in instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Six clips, used by index. 0 plays on the first splash, 1 when a level is cleared, 2 when the
     * player dies or shoots the level 7 civilian, 3 on shots and menu selection, and 4 on bombs
     * and exploding projectiles.
     */
    private static SoundClip[] sounds;
    /**
     * Nonzero while the damage flash runs. takeDamage sets it to 1 and paintGame raises it each
     * paint until it drops back to 0.
     */
    private static int flashFrame = 0;
    /**
     * Bullet holes of the current level. effectX and effectY hold each hole's top-left corner.
     * effectFrame is -1 while a hole is hidden, otherwise its animation cell from 0 to 3; a hole
     * that reaches 3 stays there until the next loadLevel.
     */
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectFrame;
    private static int effectCount;
    /**
     * One horizontal strip of effectWidth-wide cells. paintEffects clips to a hole and shifts the
     * strip left by cell times width to pick a cell.
     */
    private static Image effectImage;
    private static int effectWidth;
    private static int effectHeight;
    /**
     * Foreground image drawn over the scene on levels 0, 3 and 5, at overlayX, overlayY as its
     * top-left corner.
     */
    private static Image overlayImage;
    private static int overlayX;
    private static int overlayY;
    /**
     * Door strip of levels 0, 3 and 5. doorX is the door's centre and doorY its bottom edge;
     * doorWidths gives each frame's width. doorFrame is 0 while closed; once set to 1, paintGame
     * advances it one frame per paint up to the strip's last frame.
     */
    private static Image doorImage;
    private static int doorX;
    private static int doorY;
    private static int[] doorWidths;
    private static int doorHeight;
    private static int doorFrame;
    /**
     * Key codes for the player's actions: MIDP codes of the digit, '#' and '*' keys. keyLayout
     * selects one of four sets, which are written out in both keyPressed and loadSettings and must
     * match.
     */
    public static int keyLeft = KEY_NUM4;
    public static int keyRight = KEY_NUM6;
    public static int keyFire = KEY_NUM5;
    public static int keyBomb = KEY_NUM2;
    /**
     * Difficulty ramp from 0 to 50 that shortens the spawn, boss and balcony timers. update adds
     * level + 1 to tensionTimer each tick and raises tension by one whenever the timer passes 100;
     * on level 4 that happens every 21 ticks.
     */
    private static int tension;
    private static int tensionTimer;
    /**
     * Runs the DelayedTask that setScreen schedules two seconds after screens 0 and 1 open.
     */
    private static final Timer timer = new Timer();
    /**
     * The whole 176 by 208 screen as a FontRenderer clip of left, top, right and bottom edges, the
     * size every fill and clip here assumes.
     */
    private static final int[] FULL_CLIP = new int[]{0, 0, 176, 208};
    /**
     * The name being entered, held as up to six indices into the character grid of text 33. Unused
     * positions are -1, and nameLength counts the filled ones from the front.
     */
    private static final int[] nameChars = new int[6];
    private static int nameLength = 0;
    /**
     * Pixel scroll of the help page, 0 to 470, kept in range by run.
     */
    private static int helpScroll = 0;
    /**
     * Index of the first menu item in the top visible row; menuCursor is the row within the five
     * visible ones.
     */
    private static int menuScroll = 0;
    /**
     * Pixel scroll of the story page, 0 up to storyMaxPage * 10, where paintStory sets
     * storyMaxPage for the level shown.
     */
    private static int storyScroll = 0;
    private static int storyMaxPage = 0;
    /**
     * Both are -1 while idle. Set to 25, each shows a banner over play for 25 paints, after which
     * paintGame opens screen 4 or 5. Any value above -1 also stops update from running a tick.
     */
    private static int gameOverTimer = -1;
    private static int completeTimer = -1;
    /**
     * Counts up, not down. It is set to 1 when a boss dies and raised on each paintBoss call, and
     * past 40 the next level's story starts. On level 7 the completion screen opens first.
     */
    private static int stageClearTimer = -1;
    /**
     * Explosion counters. A value of 1 starts a two-frame explosion drawn over every slot
     * (bombFlash) or over the balcony centre on level 0 (bombCenterFlash). paintGame sets them
     * back to 0 after frame 2.
     */
    private static int bombFlash = 0;
    private static int bombCenterFlash = 0;
    /**
     * Ten rows in descending score order. Each name holds up to six character-grid indices, with
     * -1 for blanks; both arrays are stored by saveSettings.
     */
    private static final int[][] highScoreNames = new int[10][6];
    private static final int[] highScores = new int[10];
    /**
     * Weighted kill count for the current level: 1, 2 or 3 per enemy type on non-boss levels.
     * isLevelComplete compares it with the level's target.
     */
    private static int hits;
    /**
     * Cell of the name grid under the cursor, 0 to 33. Cell 33 deletes.
     */
    private static int nameCursor = 0;
    /**
     * Screen index that paint and keyPressed switch on. It is assigned only in setScreen, which
     * also runs each screen's set-up.
     */
    private static int screen;
    // 1 = running, 2 = paused, 3 = quitting
    public static int gameState;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image cursorImage;
    private static Image menuItemImage;
    private static Image statusBarImage;
    private static Image stageOverlayImage;
    private static Image gunImage;
    private static Image enemy1Image;
    private static Image enemy3Image;
    private static Image enemy2Image;
    private static Image deadEnemyImage;
    private static Image muzzleFlashImage;
    private static Image bonusImage;
    private static Image ropeImage;
    private static Image windowCoverImage;
    private static Image civilianImage;
    private static Image hostageImage;
    private static Image projectileImage;
    private static Image explosionImage;
    private static Image bossImage;
    private static Image bossDeadImage;
    private static Image bossHitImage;
    private static Image debrisImage;
    /**
     * Last key pressed since the previous tick, or 0. update consumes and clears it in play, and
     * run does so on the help screen, so only the latest key between two ticks takes effect.
     */
    private static int pendingKey;
    /**
     * Text indices of the menu entries in display order; selectMenuItem maps a position in this
     * list to an action.
     */
    private static int[] menuItems;
    private static int menuItemCount;
    private static int menuCursor;
    /**
     * Absolute index of the entry whose selection animation is running, or -1 when none is.
     */
    private static int selectedMenuItem = -1;
    /**
     * Which of the four key sets is active, 0 to 3. It is stored in the SS store and turned into
     * keyLeft, keyRight, keyFire and keyBomb.
     */
    private static int keyLayout;
    private static boolean soundOn;
    private static boolean hardMode;
    /**
     * True while a walking civilian is out, which stops update from sending out a second one.
     */
    private static boolean civilianActive;
    /**
     * Whether the menu shows its extra first entry. Leaving a game with -7 or finding a saved game
     * sets it; game over, completion and choosing the entry clear it.
     */
    private static boolean canContinue;
    /**
     * True when level, health, ammo, bombs and score came from the saved game, so startGame keeps
     * them instead of resetting them.
     */
    private static boolean resumeSaved;
    /**
     * Drawn centre of the menu cursor. paintMenu moves it in small random steps inside the
     * highlighted row.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Paints left before the next cursor step; it is reset to 1, so the cursor steps every second
     * paint.
     */
    private static int cursorJitter = 2;
    /**
     * Four frames of the selection animation inside menuItemImage. The first array is each frame's
     * clip height. The second is its offset in the strip, the running sum of the earlier heights:
     * 0, 26, 26 + 40 = 66, 66 + 48 = 114. The third is an extra upward shift of the drawn frame.
     */
    private static final int[] SELECT_CLIP_HEIGHTS = new int[]{26, 40, 48, 55};
    private static final int[] SELECT_OFFSETS = new int[]{0, 26, 66, 114};
    private static final int[] SELECT_SHIFTS = new int[]{0, 22, 21, 36};
    private static int selectFrame = 0;
    /**
     * Screen x of the main and second gun, always copied from the x of their slot in
     * slotPositions.
     */
    private static int gunX;
    private static int secondGunX;
    /**
     * Downward push of each gun after a shot. It starts at 10 to 14 and paintGame lowers it by 2
     * per paint to 0.
     */
    private static int gunRecoil;
    private static int secondGunRecoil;
    /**
     * Slot the main gun aims at. With double guns the second gun aims at gunSlot + 1, so gunSlot
     * is kept at or below slotCount - 2 while they last.
     */
    private static int gunSlot;
    /**
     * Double shots left. A double-gun bonus sets 3, and each shot fired with two guns uses one.
     */
    private static int doubleGunShots;
    /**
     * Set by shootSlot when a shot reveals the double-gun bonus; update checks it after the shot.
     */
    private static boolean doubleGunPickup;
    /**
     * True only while a bomb runs shootSlot over every slot. It makes shootSlot go on through
     * every layer of a slot instead of stopping at the first hit.
     */
    private static boolean bombing;
    /**
     * Blocks a new shot until paintGame sees the main gun's recoil fall below 5.
     */
    private static boolean firing;
    /**
     * True while slot 2 on levels 2, 3 or 6 holds an enemy or hostage. On levels 2 and 6 this
     * hides the window cover.
     */
    private static boolean windowOccupied;
    /**
     * Paints left of the window-break animation on levels 2 and 6; a break sets 9.
     */
    private static int windowBreakFrames;
    /**
     * Health runs 0 to 100, ammo is capped at 99 by pickups, and bombs at 5.
     */
    private static int health;
    private static int ammo;
    private static int bombs;
    /**
     * Score, capped at 99999 where points are added and kept at or above 0 where they are taken.
     */
    private static int score;
    private static int level;
    /**
     * While true, paint shows only the loading text and update does nothing.
     */
    private static boolean loading;
    /**
     * Tracer state for both guns. The x moves each paint, the frame indexes TRACER_OFFSETS and is
     * -1 while no tracer is shown, and the step sets the sideways speed.
     */
    private static int secondTracerX;
    private static int tracerX;
    private static int secondTracerFrame;
    private static int tracerFrame;
    private static int secondTracerStep;
    private static int tracerStep;
    /**
     * Vertical offsets of a tracer over its ten frames. It rises 15 px and comes back; after the
     * tenth paint the frame returns to -1.
     */
    private static final int[] TRACER_OFFSETS = new int[]{0, -5, -10, -15, -10, -5, 0, 5, 10, 15};
    // x, y pairs of the positions the gun can aim at
    private static int[] slotPositions;
    // packed states: the high byte holds the type, the low byte the phase
    private static int[] enemyState;
    /**
     * Per-slot offset of the enemy sprite. It is negative while a rope enemy comes down (from -60,
     * 5 px per paint). It is 30 after a hit, counting down by 5 until the slot is cleared. On
     * level 3 slot 1 it also slides the enemy sideways.
     */
    private static int[] enemyOffset;
    /**
     * Ticks left until the slot's next enemy step; update lowers it by one per tick.
     */
    private static int[] enemyTimer;
    /**
     * Level 0 only. balconyTimer counts ticks to the next balcony step. balconyState packs
     * presence in its high byte (2 while an enemy is out) and the phase in its low byte: 0
     * waiting, 1 shot, 2 has fired.
     */
    private static int balconyTimer;
    private static int balconyState;
    /**
     * Boss data on odd levels. bossState is 1 idle, 2 attacking or 3 hit. bossFrame counts down
     * the current animation. bossHealth starts at 100 and loses 5 per hit. bossTimer counts ticks
     * to the next attack chance.
     */
    private static int bossSlot;
    private static int bossTimer;
    private static int bossState;
    private static int bossFrame;
    private static int bossHealth;
    /**
     * Per-slot person. The high byte is 6 for a walking civilian and 7 for a hostage; the low byte
     * is 1 once shot. A nonzero civilianOffset grows by 3 per paint in its own direction.
     */
    private static int[] civilianState;
    private static int[] civilianOffset;
    private static int[] civilianTimer;
    /**
     * Per-slot projectile flying at the player. The high byte is the type: 1 from a type-3 enemy,
     * 2 to 5 from the boss by level. The low byte is 1 once shot down. The frame counts paints and
     * the drift moves a shot-down projectile sideways.
     */
    private static int[] projectileState;
    private static int[] projectileFrame;
    private static int[] projectileDrift;
    /**
     * Floating points shown above a slot after a hit. The value is drawn while nonzero, and its y
     * rises 3 px per paint until it passes -10.
     */
    private static int[] popupScore;
    private static int[] popupY;
    /**
     * Ticks until the next requested collection.
     */
    private static int gcCountdown = 100;
    private static GameCanvas instance;
    /**
     * Number of aiming positions of the current level, 3 or 4; it sizes every per-slot array.
     */
    private static int slotCount;
    private static final Random random = new Random(System.currentTimeMillis());

    public GameCanvas() {
        firing = false;
        instance = this;
        // Loads every sprite used in play up front; startGame reloads them for each run.
        loadImages();
        sounds = new SoundClip[6];
        sounds[0] = new SoundClip("/s.amr", 23398);
        sounds[1] = new SoundClip("/w.amr", 2310);
        sounds[2] = new SoundClip("/l.amr", 4710);
        sounds[3] = new SoundClip("/g.amr", 486);
        sounds[4] = new SoundClip("/b.amr", 2214);
        sounds[5] = new SoundClip("/m.amr", 326);
        for (int i = 0; i < 6; ++i) {
            // -1 marks an empty name position.
            nameChars[i] = -1;
        }
        // The loading flag makes paint show the loading text while the cursor and menu-item images
        // load.
        loading = true;
        cursorImage = loadImage("/c.png");
        menuItemImage = loadImage("/mi.png");
        loading = false;
        try {
            FontRenderer.loadFont(0);
            FontRenderer.loadText(0);
        } catch (Exception e) {
        }
        // Settings load first, then the saved game, whose hardMode value overrides the one from
        // the settings store.
        loadSettings();
        loadGame();
        // The splash screen schedules its own advance; the loop threads start after it, so the
        // first pass already sees screen 0.
        setScreen(0);
        (new Thread(instance)).start();
        (new Thread(instance)).start();
        System.gc();
    }

    /**
     * Clears the whole 176 by 208 screen to black each time. Then it either shows the loading text
     * (index 35) while loading is set, or hands off to the painter of the current screen. An
     * exception while painting is caught, so the rest of that frame is just not drawn.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            if (loading) {
                FontRenderer.drawString(graphics, 0, 35, 89, 97, 17, FULL_CLIP);
                return;
            }

            switch (screen) {
                case 0:
                case 1:
                    // Screens 0 and 1 show backgroundImage centred (anchor 3 is HCENTER |
                    // VCENTER); setScreen puts the splash or logo image into it.
                    graphics.drawImage(backgroundImage, 88, 104, 3);
                    break;
                case 2:
                    paintMenu(graphics);
                    break;
                case 3:
                    paintGame(graphics);
                    break;
                case 4:
                    paintGameOver(graphics);
                    break;
                case 5:
                    paintComplete(graphics);
                    break;
                case 6:
                    paintHighScores(graphics);
                    break;
                case 7:
                    paintNameEntry(graphics);
                    break;
                case 8:
                    paintHelp(graphics);
                    break;
                case 9:
                    paintOptions(graphics);
                    break;
                case 10:
                    paintDifficulty(graphics);
                    break;
                case 11:
                    paintStory(graphics);
                    break;
                case 12:
                    paintAbout(graphics);
                    break;
                case 13:
                    paintKeyLayout(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Switches to a screen and runs the set-up it needs: loading its images, resetting scroll or
     * cursor values, and pausing or resuming play through gameState.
     */
    private static void setScreen(int newScreen) {
        screen = newScreen;
        switch (newScreen) {
            case 0:
                // Screen 0 loads both the splash and the logo; screen 1 only reuses the logo, so
                // screen 0 must come first.
                backgroundImage = loadImage("/lq.png");
                logoImage = loadImage("/lg.png");
                if (soundOn) {
                    sounds[0].play();
                }

                // Screens 0 and 1 each schedule a DelayedTask two seconds ahead; a key press in
                // keyPressed moves them on as well.
                timer.schedule(new DelayedTask(), 2000L);
                return;
            case 1:
                timer.schedule(new DelayedTask(), 2000L);
                backgroundImage = logoImage;
                return;
            case 2:
                initMenu();
                return;
            case 3:
                // A game that was paused stays paused, for example when continuing from the menu
                // after -7, until -6 is pressed.
                if (gameState != 2) {
                    gameState = 1;
                }
                return;
            case 4:
                // Game over and completion remove the continue entry from the next menu, and the
                // paused state stops update.
                canContinue = false;
                gameState = 2;
                return;
            case 5:
                helpScroll = 0;
                canContinue = false;
                gameState = 2;
                return;
            case 6:
                return;
            case 7:
                // The cursor image may have been dropped by selectMenuItem for the difficulty
                // screen, so it is reloaded here if missing.
                if (cursorImage == null) {
                    cursorImage = loadImage("/c.png");
                }

                for (int i = 0; i < 6; ++i) {
                    nameChars[i] = -1;
                }

                nameLength = 0;
                return;
            case 8:
                helpScroll = 0;
                // The help screen draws these six images. Each is loaded only if missing, since a
                // game started earlier leaves them loaded by loadImages.
                if (bonusImage == null) {
                    bonusImage = loadImage("/bn.png");
                }

                if (enemy3Image == null) {
                    enemy3Image = loadImage("/e3.png");
                }

                if (enemy2Image == null) {
                    enemy2Image = loadImage("/e2.png");
                }

                if (enemy1Image == null) {
                    enemy1Image = loadImage("/e1.png");
                }

                if (civilianImage == null) {
                    civilianImage = loadImage("/fb.png");
                }

                if (hostageImage == null) {
                    hostageImage = loadImage("/fn.png");
                }
                return;
            case 9:
            case 10:
                // menuCursor doubles as the highlighted row, 0 or 1, of the options and difficulty
                // screens.
                menuCursor = 0;
                return;
            case 11:
                // The story screen drops any queued key and leftover bomb flash and pauses play,
                // so update does nothing until -7 loads the level and sets gameState back to 1.
                storyScroll = 0;
                pendingKey = 0;
                bombFlash = 0;
                bombCenterFlash = 0;
                gameState = 2;
                return;
            case 12:
                helpScroll = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Routes a key by screen. During play it only queues the key for update, apart from the pause
     * and menu keys. On the other screens it moves cursors, scrolls or changes screen at once.
     */
    public final void keyPressed(int keyCode) {
        switch (screen) {
            case 0:
                // Any key skips the splash. Leaving screen 1 drops the background image before the
                // menu loads its own images.
                setScreen(1);
                return;
            case 1:
                backgroundImage = null;
                setScreen(2);
                return;
            case 2:
                switch (keyCode) {
                    // -6, -5 and 5 select. The entry's absolute index starts the selection
                    // animation in paintMenu, which calls selectMenuItem after the fourth frame.
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        if (soundOn) {
                            sounds[3].play();
                        }

                        selectedMenuItem = menuCursor + menuScroll;
                        break;
                    case -2:
                    case KEY_NUM8:
                        // Moving below the fifth visible row scrolls instead. With 6 items, row 4
                        // and scroll 0, one press gives scroll 1. Another gives scroll 2, and
                        // since 4 + 2 passes the last index 5, the scroll is pulled back to 6 - 4
                        // - 1 = 1.
                        ++menuCursor;
                        if (menuCursor > 4) {
                            menuCursor = 4;
                            ++menuScroll;
                            if (menuCursor + menuScroll > menuItemCount - 1) {
                                menuScroll = menuItemCount - menuCursor - 1;
                            }
                        }

                        // The cursor jumps to the new row's top; paintMenu then jitters it inside
                        // that row.
                        cursorY = 40 + menuCursor * 27;
                        break;
                    case -1:
                    case KEY_NUM2:
                        // Moving above the top row scrolls back, stopping at scroll 0.
                        --menuCursor;
                        if (menuCursor < 0) {
                            menuCursor = 0;
                            --menuScroll;
                            if (menuScroll < 0) {
                                menuScroll = 0;
                            }
                        }

                        cursorY = 40 + menuCursor * 27;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // Keys are ignored while a game-over, completion or stage-clear banner is
                // counting.
                if (gameOverTimer <= 0 && completeTimer <= 0) {
                    if (stageClearTimer > 0) {
                        return;
                    }

                    switch (keyCode) {
                        // -7 leaves for the menu with the continue entry on. resumeSaved is
                        // cleared so that continuing returns to this paused game instead of
                        // reloading the saved one.
                        case -7:
                            canContinue = true;
                            resumeSaved = false;
                            gameState = 2;
                            setScreen(2);
                            return;
                        case -6:
                            if (gameState == 2) {
                                gameState = 1;
                                return;
                            }

                            gameState = 2;
                            return;
                        default:
                            // Other keys are queued only while running and not loading; while
                            // paused they are dropped.
                            if (gameState != 2) {
                                if (loading) {
                                    return;
                                }

                                pendingKey = keyCode;
                                return;
                            }
                            break;
                    }
                }
                break;
            case 4:
                // -7 leads to name entry if the score beats a table row, else straight to the
                // table.
                if (keyCode == -7) {
                    if (findHighScoreRank() != -1) {
                        setScreen(7);
                        return;
                    }

                    setScreen(6);
                    return;
                }
                break;
            case 5:
                switch (keyCode) {
                    case -7:
                        if (findHighScoreRank() != -1) {
                            setScreen(7);
                            break;
                        }

                        setScreen(6);
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                if (keyCode == -7) {
                    setScreen(2);
                    return;
                }
                break;
            case 7:
                switch (keyCode) {
                    case -5:
                    case KEY_NUM5:
                        // the last cell of the character grid deletes
                        if (nameCursor == 33) {
                            // Deleting clears the last filled position; on an empty name it does
                            // nothing.
                            if (nameLength > 0) {
                                --nameLength;
                                nameChars[nameLength] = -1;
                            }
                            break;
                        }

                        // A character is added only while fewer than six are filled. The value
                        // stored is the grid cell, which the painters draw as one character of
                        // text 33.
                        if (nameLength < 6) {
                            nameChars[nameLength++] = nameCursor;
                        }
                        break;
                    case -4:
                    case KEY_NUM6:
                        // Right moves along the grid in reading order and stops at cell 33.
                        ++nameCursor;
                        if (nameCursor >= 34) {
                            nameCursor = 33;
                        }
                        break;
                    case -3:
                    case KEY_NUM4:
                        // Left from cell 0 wraps to 8, the end of the first row. Elsewhere it
                        // steps back one cell, crossing rows if needed.
                        --nameCursor;
                        if (nameCursor < 0) {
                            nameCursor += 9;
                        }
                        break;
                    case -2:
                    case KEY_NUM8:
                        // Down adds nine cells. A move past row 3 is undone, and a landing beyond
                        // cell 33 goes to 33; from 26, for example, 35 is still row 3, so it
                        // becomes 33.
                        nameCursor += 9;
                        if (nameCursor / 9 >= 4) {
                            nameCursor -= 9;
                        }

                        if (nameCursor >= 34) {
                            nameCursor = 33;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        // Up takes away nine cells; on the top row the move is undone.
                        nameCursor -= 9;
                        if (nameCursor < 0) {
                            nameCursor += 9;
                        }
                        break;
                    default:
                        break;
                }

                // -7 with at least one character stores the entry. Rows below the rank move down
                // one and the last row drops out; for rank 2, rows 8 to 2 move into 9 to 3. Then
                // the name and score fill the rank.
                if (keyCode == -7 && nameLength > 0) {
                    int rank = findHighScoreRank();
                    if (rank != -1) {
                        for (int row = 9; row > rank; --row) {
                            highScores[row] = highScores[row - 1];
                            for (int col = 0; col < 6; ++col) {
                                highScoreNames[row][col] = highScoreNames[row - 1][col];
                            }
                        }

                        for (int col = 0; col < 6; ++col) {
                            highScoreNames[rank][col] = nameChars[col];
                        }

                        highScores[rank] = score;
                        // The table is saved together with the options, since both share the SS
                        // record.
                        saveSettings();
                    }

                    setScreen(6);
                    return;
                }

                // -6 leaves for the menu without storing anything.
                if (keyCode == -6) {
                    setScreen(2);
                    return;
                }
                break;
            case 8:
                // Help scrolling is done in run from pendingKey, so each key is queued here.
                pendingKey = keyCode;
                if (keyCode == -7) {
                    setScreen(2);
                    return;
                }
                break;
            case 9:
                switch (keyCode) {
                    case -7:
                        // -7 stores the options before returning to the menu.
                        saveSettings();
                        setScreen(2);
                        break;
                    case -6:
                    case -5:
                        // Select on row 0 toggles sound; on row 1 it opens the key layout screen.
                        if (menuCursor == 0) {
                            soundOn = !soundOn;
                            break;
                        }

                        setScreen(13);
                        break;
                    case -2:
                        ++menuCursor;
                        if (menuCursor > 1) {
                            menuCursor = 1;
                        }
                        break;
                    case -1:
                        --menuCursor;
                        if (menuCursor < 0) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                switch (keyCode) {
                    case -7:
                        setScreen(2);
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Row 0 starts normal mode and row 1 hard mode. A new game deletes the
                        // saved game, and with resumeSaved cleared, startGame resets level,
                        // health, ammo, bombs and score.
                        hardMode = menuCursor != 0;
                        loading = true;
                        resumeSaved = false;
                        deleteSavedGame();
                        startGame();
                        break;
                    case -2:
                    case KEY_NUM8:
                        ++menuCursor;
                        if (menuCursor > 1) {
                            menuCursor = 1;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        --menuCursor;
                        if (menuCursor < 0) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                switch (keyCode) {
                    case -7:
                        // -7 builds the current level and starts play. setScreen(3) keeps the
                        // paused state the story screen set, so gameState is set to 1 afterwards.
                        loading = true;
                        loadLevel();
                        setScreen(3);
                        gameState = 1;
                        break;
                    case -2:
                    case KEY_NUM8:
                        // Down and up scroll the story 10 px at a time, between 0 and storyMaxPage
                        // * 10.
                        storyScroll += 10;
                        if (storyScroll > storyMaxPage * 10) {
                            storyScroll = storyMaxPage * 10;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        storyScroll -= 10;
                        if (storyScroll < 0) {
                            storyScroll = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                switch (keyCode) {
                    case -7:
                        setScreen(2);
                        return;
                    default:
                        return;
                }
            case 13:
                // -6 cycles keyLayout through 0 to 3 and applies the matching key set at once. The
                // choice is stored when the options screen is left with -7.
                if (keyCode == -6) {
                    ++keyLayout;
                    if (keyLayout > 3) {
                        keyLayout = 0;
                    }

                    switch (keyLayout) {
                        case 0:
                            keyLeft = KEY_NUM4;
                            keyRight = KEY_NUM6;
                            keyFire = KEY_NUM5;
                            keyBomb = KEY_NUM2;
                            return;
                        case 1:
                            keyLeft = KEY_NUM2;
                            keyRight = KEY_NUM9;
                            keyFire = KEY_POUND;
                            keyBomb = KEY_STAR;
                            return;
                        case 2:
                            keyLeft = KEY_NUM4;
                            keyRight = KEY_NUM6;
                            keyFire = KEY_NUM5;
                            keyBomb = KEY_NUM7;
                            return;
                        case 3:
                            keyLeft = KEY_NUM5;
                            keyRight = KEY_NUM0;
                            keyFire = KEY_NUM9;
                            keyBomb = KEY_NUM4;
                            break;
                        default:
                            break;
                    }
                    return;
                }

                if (keyCode == -7) {
                    setScreen(9);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Held keys repeat only help and story scrolling. Help is queued for run, as in keyPressed,
     * while the story scrolls at once with the same limits.
     */
    public final void keyRepeated(int keyCode) {
        switch (screen) {
            case 8:
                pendingKey = keyCode;
                return;
            case 11:
                switch (keyCode) {
                    case -2:
                    case KEY_NUM8:
                        storyScroll += 10;
                        if (storyScroll > storyMaxPage * 10) {
                            storyScroll = storyMaxPage * 10;
                        }
                        return;
                    case -1:
                    case KEY_NUM2:
                        storyScroll -= 10;
                        if (storyScroll < 0) {
                            storyScroll = 0;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Builds the menu list and resets cursor and scroll. The entries are text indices. The
     * seven-entry list has one extra entry first, and selectMenuItem adds 1 to the chosen index
     * when that entry is absent, so both lists map to the same actions.
     */
    private static void initMenu() {
        menuItems = null;
        System.gc();
        // The menu images may have been dropped for the difficulty screen, so they are reloaded
        // with the loading text shown.
        loading = true;
        if (cursorImage == null) {
            cursorImage = loadImage("/c.png");
        }

        if (menuItemImage == null) {
            menuItemImage = loadImage("/mi.png");
        }

        loading = false;
        if (canContinue) {
            menuItemCount = 7;
            menuItems = new int[menuItemCount];
            menuItems[0] = 0;
            menuItems[1] = 1;
            menuItems[2] = 2;
            menuItems[3] = 3;
            menuItems[4] = 17;
            menuItems[5] = 4;
            menuItems[6] = 18;
        } else {
            menuItemCount = 6;
            menuItems = new int[menuItemCount];
            menuItems[0] = 1;
            menuItems[1] = 2;
            menuItems[2] = 3;
            menuItems[3] = 17;
            menuItems[4] = 4;
            menuItems[5] = 18;
        }

        menuCursor = 0;
        menuScroll = 0;
        cursorX = 88;
        cursorY = 40;
    }

    /**
     * Prepares a run and opens the current level's story; loadLevel runs only when the player
     * leaves the story with -7.
     */
    private static void startGame() {
        loadImages();
        gameOverTimer = -1;
        completeTimer = -1;
        stageClearTimer = -1;
        // A resumed save keeps the level and stats loadGame read. Otherwise a new run starts at
        // level 0 with 100 health, 20 ammo, no bombs and no score.
        if (!resumeSaved) {
            level = 0;
            health = 100;
            bombs = 0;
            ammo = 20;
            score = 0;
        }

        hits = 0;
        bombFlash = 0;
        bombCenterFlash = 0;
        loading = false;
        setScreen(11);
    }

    /**
     * Rebuilds everything for the current level. It drops the old per-slot arrays and images, then
     * sets up the level's bullet holes, door, overlay and slot positions. Finally it fills fresh
     * per-slot arrays sized by slotCount. Levels 6 and 7 reuse the layouts of levels 2 and 4.
     */
    private static void loadLevel() {
        // Old references are dropped in groups with a collection between them, so old arrays and
        // images can be reclaimed before the new ones are loaded.
        backgroundImage = null;
        slotPositions = null;
        enemyState = null;
        enemyTimer = null;
        enemyOffset = null;
        System.gc();
        civilianState = null;
        civilianOffset = null;
        civilianTimer = null;
        System.gc();
        projectileState = null;
        projectileFrame = null;
        civilianOffset = null;
        System.gc();
        popupScore = null;
        popupY = null;
        stageOverlayImage = null;
        windowCoverImage = null;
        hostageImage = null;
        System.gc();
        // Level 3 has a foreground image over slot 0; levels 2 and 6 have the window with its
        // hostage and cover.
        if (level == 3) {
            stageOverlayImage = loadImage("/gg.png");
        }

        if (level == 2 || level == 6) {
            hostageImage = loadImage("/fn.png");
            windowCoverImage = loadImage("/wc.png");
        }

        System.gc();
        // Tracers, window state and the last level's holes, overlay and door are reset, so
        // paintGame draws only what this level sets up.
        tracerFrame = -1;
        secondTracerFrame = -1;
        windowOccupied = false;
        windowBreakFrames = 0;
        effectCount = 0;
        effectX = null;
        effectY = null;
        effectFrame = null;
        effectWidth = 0;
        effectHeight = 0;
        effectImage = null;
        overlayImage = null;
        doorImage = null;
        System.gc();
        balconyState = 0;
        switch (level) {
            case 0:
                effectImage = loadImage("/vfx/bw0.png");
                effectCount = 20;
                // Twenty holes in two groups of ten. Indices 0 to 9 lie on the left and 10 to 19
                // on the right, the ranges addBulletHole uses for slots 0 and 2.
                effectX = new int[]{11, 25, 11, 25, 11, 25, 11, 25, 11, 25, 134, 148, 134, 148, 133, 147, 133, 147, 133, 147};
                effectY = new int[]{26, 26, 43, 43, 104, 104, 121, 121, 138, 138, 26, 26, 43, 43, 104, 104, 121, 121, 138, 138};
                effectFrame = new int[effectCount];

                for (int i = 0; i < effectCount; ++i) {
                    effectFrame[i] = -1;
                }

                effectWidth = 17;
                effectHeight = 19;
                overlayImage = loadImage("/lt0.png");
                overlayX = 56;
                overlayY = 64;
                doorImage = loadImage("/drs/ld0.png");
                doorX = 89;
                doorY = 89;
                // Widths of the three door frames. paintGame's strip offsets for frames 1 and 2,
                // 33 and 68, are the running sums 33 and 33 + 35.
                doorWidths = new int[]{33, 35, 55};
                doorHeight = 75;
                doorFrame = 0;
                tension = 8;
                slotCount = 3;
                // Two ints per slot, so slotCount << 1 entries: x first, then the y that sprites
                // stand on.
                slotPositions = new int[slotCount << 1];
                slotPositions[0] = 26;
                slotPositions[1] = 195;
                slotPositions[2] = 89;
                slotPositions[3] = 183;
                slotPositions[4] = 149;
                slotPositions[5] = 184;
                // Only level 0 has the balcony; its first step comes when this timer, 51 to 60 (5
                // less in hard mode), runs out.
                balconyTimer = 60 - randomInt(10) - (hardMode ? 5 : 0);
                break;
            case 1:
                effectImage = loadImage("/vfx/bw1.png");
                effectCount = 8;
                // Level 1 has holes 0 to 3 on the left and 4 to 7 on the right, for misses at
                // slots 0 and 2.
                effectX = new int[]{0, 22, 0, 22, 108, 130, 108, 130};
                effectY = new int[]{4, 4, 21, 21, 4, 4, 21, 21};
                effectFrame = new int[effectCount];

                for (int i = 0; i < effectCount; ++i) {
                    effectFrame[i] = -1;
                }

                effectWidth = 45;
                effectHeight = 48;
                slotCount = 3;
                slotPositions = new int[slotCount << 1];
                slotPositions[0] = 31;
                slotPositions[1] = 180;
                slotPositions[2] = 94;
                slotPositions[3] = 157;
                slotPositions[4] = 144;
                slotPositions[5] = 184;
                break;
            case 2:
            case 6:
                effectImage = loadImage("/vfx/bw2.png");
                effectCount = 28;
                // Levels 2 and 6 group their 28 holes as 0 to 3, 4 to 15, 16 to 21 and 22 to 27,
                // one range per slot in addBulletHole.
                effectX = new int[]{7, 16, 7, 16, 55, 64, 55, 64, 74, 74, 47, 56, 65, 47, 56, 65, 83, 93, 102, 83, 93, 102, 139, 148, 158, 139, 148, 158};
                effectY = new int[]{8, 8, 27, 27, 8, 8, 27, 27, 8, 27, 94, 94, 94, 113, 113, 113, 8, 8, 8, 27, 27, 27, 8, 8, 8, 27, 27, 27};
                effectFrame = new int[effectCount];

                for (int i = 0; i < effectCount; ++i) {
                    effectFrame[i] = -1;
                }

                effectWidth = 23;
                effectHeight = 30;
                slotCount = 4;
                slotPositions = new int[slotCount << 1];
                slotPositions[0] = 25;
                slotPositions[1] = 191;
                slotPositions[2] = 69;
                slotPositions[3] = 188;
                slotPositions[4] = 110;
                slotPositions[5] = 177;
                slotPositions[6] = 154;
                slotPositions[7] = 197;
                break;
            case 3:
                doorImage = loadImage("/drs/ld3.png");
                doorX = 104;
                doorY = 150;
                // Frame widths of the level 3 door. The strip offsets 57, 112 and 167 in paintGame
                // are the running sums 57, 57 + 55 and 112 + 55.
                doorWidths = new int[]{57, 55, 55, 71};
                doorHeight = 103;
                doorFrame = 0;
                overlayImage = loadImage("/lt3.png");
                overlayX = 119;
                overlayY = 142;
                slotCount = 4;
                slotPositions = new int[slotCount << 1];
                slotPositions[0] = 20;
                slotPositions[1] = 190;
                slotPositions[2] = 49;
                slotPositions[3] = 144;
                slotPositions[4] = 105;
                slotPositions[5] = 152;
                slotPositions[6] = 154;
                slotPositions[7] = 173;
                break;
            case 4:
            case 7:
                effectImage = loadImage("/vfx/bw0.png");
                effectCount = 17;
                // Levels 4 and 7 group their 17 holes as 0 to 3, 4 to 8, 9 to 12 and 13 to 16, one
                // range per slot.
                effectX = new int[]{1, 15, 1, 15, 71, 71, 71, 71, 71, 85, 85, 85, 85, 141, 155, 141, 155};
                effectY = new int[]{11, 11, 28, 28, 11, 28, 89, 106, 123, 11, 28, 89, 106, 11, 11, 28, 28};
                effectFrame = new int[effectCount];

                for (int i = 0; i < effectCount; ++i) {
                    effectFrame[i] = -1;
                }

                effectWidth = 17;
                effectHeight = 19;
                slotCount = 4;
                slotPositions = new int[slotCount << 1];
                slotPositions[0] = 24;
                slotPositions[1] = 194;
                slotPositions[2] = 67;
                slotPositions[3] = 181;
                slotPositions[4] = 106;
                slotPositions[5] = 192;
                slotPositions[6] = 154;
                slotPositions[7] = 187;
                break;
            case 5:
                doorImage = loadImage("/drs/ld5.png");
                doorX = 27;
                doorY = 162;
                // Frame widths of the level 5 door. The strip offsets 45 and 88 in paintGame are
                // 45 and 45 + 43.
                doorWidths = new int[]{45, 43, 66};
                doorHeight = 92;
                doorFrame = 0;
                overlayImage = loadImage("/lt5.png");
                overlayX = 50;
                overlayY = 107;
                slotCount = 4;
                slotPositions = new int[slotCount << 1];
                slotPositions[0] = 26;
                slotPositions[1] = 194;
                slotPositions[2] = 75;
                slotPositions[3] = 165;
                slotPositions[4] = 124;
                slotPositions[5] = 195;
                slotPositions[6] = 156;
                slotPositions[7] = 164;
                break;
            default:
                break;
        }

        doubleGunShots = 0;
        // The gun starts in the middle: slot 1 of 3 or slot 2 of 4.
        gunSlot = slotCount >> 1;
        gunX = slotPositions[gunSlot << 1];
        secondGunRecoil = 0;
        gunRecoil = 0;
        bossDeadImage = null;
        // Levels 6 and 7 reuse the backgrounds of levels 2 and 4; the others load by number, so
        // level 5 reads /lb5.png.
        if (level == 6) {
            backgroundImage = loadImage("/lb2.png");
        } else if (level == 7) {
            backgroundImage = loadImage("/lb4.png");
        } else {
            backgroundImage = loadImage("/lb" + level + ".png");
        }

        // odd levels are boss fights
        if (level % 2 == 1) {
            // Odd levels start the boss idle with full health in a random slot; its first attack
            // chance comes after 50 to 149 ticks.
            bossDeadImage = loadImage("/bd.png");
            bossTimer = randomInt(100) + 50;
            bossSlot = randomInt(slotCount);
            bossHealth = 100;
            bossState = 1;
            bossFrame = 0;
        }

        enemyState = new int[slotCount];
        enemyTimer = new int[slotCount];
        enemyOffset = new int[slotCount];
        projectileState = new int[slotCount];
        projectileFrame = new int[slotCount];
        projectileDrift = new int[slotCount];
        civilianState = new int[slotCount];
        civilianTimer = new int[slotCount];
        civilianOffset = new int[slotCount];
        popupScore = new int[slotCount];
        popupY = new int[slotCount];

        // Each slot starts empty, with its first enemy and civilian checks 30 to 79 ticks away.
        // popupY starts at -15, below the -10 line paintGame needs before it draws a popup.
        for (int slot = 0; slot < slotCount; ++slot) {
            enemyState[slot] = 0;
            enemyTimer[slot] = randomInt(50) + 30;
            enemyOffset[slot] = 0;
            civilianState[slot] = 0;
            civilianTimer[slot] = randomInt(50) + 30;
            civilianOffset[slot] = 0;
            projectileState[slot] = 0;
            projectileFrame[slot] = 0;
            projectileDrift[slot] = 0;
            popupScore[slot] = 0;
            popupY[slot] = -15;
        }

        // Level 7 opens with one civilian already out in a random slot; civilianActive stops
        // update from adding another.
        if (level == 7) {
            int slot = randomInt(slotCount);
            civilianState[slot] = 1536;
            civilianTimer[slot] = 50;
            civilianActive = true;
        }

        // Clearing loading here lets update and paintGame run the level.
        tension = 0;
        tensionTimer = 0;
        loading = false;
        hits = 0;
    }

    /**
     * Returns the image at a resource path, or null if it can't be read. A collection is requested
     * before and after each load.
     */
    private static Image loadImage(String path) {
        Image img = null;
        try {
            System.gc();
            img = Image.createImage(path);
            System.gc();
        } catch (IOException e) {
        }
        return img;
    }

    /**
     * Returns 0 to max - 1 by taking the absolute value of a random int modulo max; for example
     * -17 with max 10 gives 7. A max of 0 throws ArithmeticException.
     */
    private static int randomInt(int max) {
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }

        return value % max;
    }

    /**
     * Java's % keeps the sign of the dividend, so the result runs from -(max - 1) to max - 1;
     * randomSigned(3) gives -2 to 2.
     */
    private static int randomSigned(int max) {
        return random.nextInt() % max;
    }

    /**
     * Loop each thread runs until gameState becomes 3 on quit. Each pass, under the instance lock,
     * applies a queued help scroll, requests a repaint and runs one update tick. It then sleeps
     * for whatever is left of 20 ms; a pass that took longer doesn't sleep.
     */
    public final void run() {
        while (gameState != 3) {
            synchronized (this) {
                // Help scrolls 10 px per key within 0 to 470, the range whose ends paintHelp marks
                // with arrows.
                if (screen == 8) {
                    switch (pendingKey) {
                        case -2:
                        case KEY_NUM8:
                            helpScroll += 10;
                            if (helpScroll > 470) {
                                helpScroll = 470;
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            helpScroll -= 10;
                            if (helpScroll < 0) {
                                helpScroll = 0;
                            }
                            break;
                        default:
                            break;
                    }

                    pendingKey = 0;
                }

                long start = System.currentTimeMillis();
                // repaint only requests a paint; the platform calls paint later on its own.
                repaint();
                update();
                long delay = 20L - (System.currentTimeMillis() - start);
                if (delay > 0L) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * One game tick. It runs only during play: screen 3, not loading, not paused and no banner
     * counting. It applies the queued key, runs the boss, balcony, enemy and civilian timers per
     * slot, and handles a cleared level. Enemy and balcony shots hurt the player here; projectiles
     * hurt in paintProjectile.
     */
    private static void update() {
        if (!loading && gameState != 2 && screen == 3 && gameOverTimer <= -1 && completeTimer <= -1 && stageClearTimer <= -1) {
            boolean cleared = false;

            // Requests a collection every 101 ticks.
            if (--gcCountdown < 0) {
                System.gc();
                gcCountdown = 100;
            }

            // Higher levels ramp faster. Level 0 adds 1 per tick and raises tension every 101
            // ticks; level 7 adds 8 and raises it every 13.
            tensionTimer += level;
            ++tensionTimer;
            if (tensionTimer > 100) {
                tensionTimer = 0;
                if (tension < 50) {
                    ++tension;
                }
            }

            if (pendingKey != 0) {
                // Left also answers to -3 whatever the layout. The gun stops at slot 0, and with
                // double guns the second gun follows one slot to the right.
                if (pendingKey == -3 || pendingKey == keyLeft) {
                    --gunSlot;
                    if (gunSlot < 0) {
                        gunSlot = 0;
                    }

                    gunX = slotPositions[gunSlot << 1];
                    if (doubleGunShots > 0) {
                        secondGunX = slotPositions[gunSlot + 1 << 1];
                    }
                } else if (pendingKey == -4 || pendingKey == keyRight) {
                    // Right stops at the last slot, or at the second to last with double guns, so
                    // gunSlot + 1 stays a valid slot.
                    ++gunSlot;
                    if (gunSlot > slotCount - 1) {
                        gunSlot = slotCount - 1;
                    }

                    if (doubleGunShots > 0) {
                        if (gunSlot > slotCount - 2) {
                            gunSlot = slotCount - 2;
                        }

                        secondGunX = slotPositions[gunSlot + 1 << 1];
                    }

                    gunX = slotPositions[gunSlot << 1];
                } else if (pendingKey == keyBomb) {
                    // A bomb works only on non-boss levels with bombs left. With bombing set,
                    // shootSlot hits every layer of each slot, so one bomb clears all slots. Level
                    // 0 also shows an explosion at the balcony.
                    if (!bombing && level % 2 != 1 && bombs > 0) {
                        bombing = true;
                        if (soundOn) {
                            sounds[4].play();
                        }

                        bombFlash = 1;
                        if (level == 0) {
                            bombCenterFlash = 1;
                        }

                        --bombs;

                        for (int slot = 0; slot < slotCount; ++slot) {
                            shootSlot(slot);
                        }

                        cleared = isLevelComplete();
                        bombing = false;
                    }
                } else if ((pendingKey == keyFire || pendingKey == -5) && !firing) {
                    firing = true;
                    // With no ammo the shot still happens: 10 ammo are bought for 300 points, and
                    // the score stops at 0.
                    if (ammo <= 0) {
                        ammo += 10;
                        score -= 300;
                        if (score < 0) {
                            score = 0;
                        }
                    }

                    // Recoil of 10 to 14 falls by 2 per paint; from 10 it reads 8, 6 and 4, so the
                    // next shot is possible after three paints.
                    gunRecoil = 10 + randomInt(5);
                    secondGunRecoil = 10 + randomInt(5);
                    // tracerX moves by step * 2 + 1 per paint, 5 px right with one gun. With two
                    // guns the first tracer uses step -2 and moves 3 px left, while the second
                    // moves 4 px right.
                    tracerFrame = 0;
                    tracerStep = 2;
                    tracerX = gunX + 5;
                    if (doubleGunShots > 0) {
                        tracerStep = -tracerStep;
                        secondTracerFrame = 0;
                        secondTracerStep = 2;
                        secondTracerX = secondGunX + 5;
                    }

                    if (soundOn) {
                        sounds[3].play();
                    }

                    // Cleared before the shot, so only a bonus revealed by this shot arms the
                    // double guns below.
                    doubleGunPickup = false;
                    // A shot that hits nothing marks a bullet hole for that slot.
                    if (!shootSlot(gunSlot)) {
                        addBulletHole(gunSlot);
                    }

                    // Ammo is spent only on non-boss levels, the only ones whose status bar shows
                    // it.
                    if (level % 2 != 1) {
                        --ammo;
                    }

                    // A double shot also fires at gunSlot + 1 and uses one of the remaining double
                    // shots.
                    if (doubleGunShots > 0) {
                        if (!shootSlot(gunSlot + 1)) {
                            addBulletHole(gunSlot + 1);
                        }

                        if (level % 2 != 1) {
                            --ammo;
                        }

                        --doubleGunShots;
                    }

                    cleared = isLevelComplete();
                    // The double-gun bonus gives 3 double shots and pulls the gun left if needed,
                    // so both guns fit.
                    if (doubleGunPickup) {
                        doubleGunShots = 3;
                        if (gunSlot > slotCount - 2) {
                            gunSlot = slotCount - 2;
                        }

                        secondGunX = slotPositions[gunSlot + 1 << 1];
                        gunX = slotPositions[gunSlot << 1];
                    }
                }
            }

            // The queued key is consumed whether or not it did anything.
            pendingKey = 0;
            // On boss levels an expired bossTimer is refilled with 25 to 74 ticks less the
            // tension, 5 less in hard mode; with tension 10 and a roll of 20 that is 35.
            if (level % 2 == 1 && bossState != 4 && --bossTimer < 0) {
                bossTimer = randomInt(50) - tension + 25;
                if (hardMode) {
                    bossTimer -= 5;
                }

                // The boss attacks only when not already attacking or hit, and only when its slot
                // has no civilian, enemy or projectile. bossFrame is set so that paintBoss's
                // attack frame, bossFrame + level (+5 in hard mode), starts at 40 in both modes.
                if (bossState != 2 && bossState != 3 && civilianState[bossSlot] == 0 && enemyState[bossSlot] == 0 && projectileState[bossSlot] == 0) {
                    bossFrame = 40 - level;
                    if (hardMode) {
                        bossFrame -= 5;
                    }

                    bossState = 2;
                }

                // An idle boss that didn't attack moves to a random slot.
                if (bossState == 1) {
                    bossSlot = randomInt(slotCount);
                }
            }

            // The level 0 balcony steps when its timer runs out. The next wait is 36 to 45 ticks
            // less half the tension, 5 less in hard mode.
            if (level == 0 && --balconyTimer < 0) {
                balconyTimer = 45 - randomInt(10) - (tension >> 1);
                if (hardMode) {
                    balconyTimer -= 5;
                }

                switch (balconyState >> 8 & 0xff) {
                    // With no enemy out, a roll of one in three starts the door opening and puts
                    // the balcony enemy out with phase 0.
                    case 0:
                        balconyState = 0;
                        if (randomInt(3) == 2) {
                            System.out.println("create balkony");
                            doorFrame = 1;
                            balconyState |= 0x200;
                        }
                        break;
                    case 2:
                        switch (balconyState & 0xff) {
                            // In phase 0 the enemy fires at the player and moves to phase 2. Its
                            // 45-tick wait lets paintGame show the muzzle flash while the timer is
                            // above 40.
                            case 0: {
                                if (soundOn) {
                                    sounds[3].play();
                                }

                                int damage = 6;
                                if (hardMode) {
                                    damage = 10;
                                }

                                takeDamage(damage);
                                balconyState |= 2;
                                balconyTimer = 45;
                                break;
                            }
                            // After it was shot (1) or has fired (2), the door closes and the
                            // balcony is empty again.
                            case 1:
                            case 2:
                                doorFrame = 0;
                                balconyState = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }

            // Levels 1 and 5 run no per-slot enemy or civilian timers. On levels 3 and 7 the type
            // rules below keep enemies rare or absent.
            if (level != 1 && level != 5) {
                for (int slot = 0; slot < slotCount; ++slot) {
                    // A slot's enemy timer runs only while no person stands in it. The refill is
                    // 41 to 50 ticks less the level and half the tension, 5 less in hard mode.
                    if (civilianState[slot] == 0 && --enemyTimer[slot] < 0) {
                        enemyTimer[slot] = 50 - randomInt(10) - level - (tension >> 1);
                        if (hardMode) {
                            enemyTimer[slot] -= 5;
                        }

                        switch (enemyState[slot] >> 8 & 0xff) {
                            // For an empty slot, a roll of 0 to 5 picks the type: 0 nothing, 1 to
                            // 3 an enemy of that type, 4 or 5 a bonus box (type 4).
                            case 0: {
                                int type = randomInt(6);
                                if (type != 0) {
                                    if (type < 4) {
                                        // On boss levels type 3 never spawns. On level 3 only type
                                        // 2 does, sliding in from 20 px in slot 1 or opening the
                                        // door in slot 2. Level 7 spawns none.
                                        if (level % 2 == 1) {
                                            if (type == 3) {
                                                type = 0;
                                            }

                                            if (level == 3) {
                                                if (type == 1) {
                                                    type = 0;
                                                }

                                                if (type == 2) {
                                                    if (slot != 0 && slot != 3) {
                                                        if (slot == 1) {
                                                            enemyOffset[slot] = 20;
                                                        } else if (slot == 2) {
                                                            doorFrame = 1;
                                                            windowOccupied = true;
                                                        }
                                                    } else {
                                                        type = 0;
                                                    }
                                                }
                                            } else if (level == 7) {
                                                type = 0;
                                            }
                                        } else if (type == 1) {
                                            enemyOffset[slot] = -60;
                                        } else {
                                            enemyOffset[slot] = 0;
                                            if (level == 2 && slot == 2 || level == 6 && slot == 2) {
                                                windowOccupied = true;
                                            }
                                        }

                                        // A new enemy waits 46 to 55 ticks, less the level and
                                        // half the tension, before it fires; type 1 waits 20 more
                                        // and hard mode 5 less.
                                        enemyTimer[slot] = 55 - randomInt(10) - level - (tension >> 1);
                                        if (type == 1) {
                                            enemyTimer[slot] += 20;
                                        }

                                        if (hardMode) {
                                            enemyTimer[slot] -= 5;
                                        }
                                    } else if (level % 2 != 1) {
                                        if (level == 2 && slot == 2 || level == 6 && slot == 2) {
                                            windowOccupied = true;
                                        }

                                        enemyTimer[slot] += tension;
                                        type = 4;
                                    } else {
                                        type = 0;
                                    }
                                }

                                // The type goes into the high byte with phase 0; type 0 leaves the
                                // slot empty.
                                enemyState[slot] = type << 8;
                                break;
                            }
                            // When a live enemy's phase-0 timer runs out, types 1 and 2 shoot the
                            // player at once, for 5 or 6 damage (7 or 10 in hard mode). Type 3
                            // deals no damage here; paintGame has it throw a projectile while its
                            // timer counts 35 down to 31.
                            case 1:
                            case 2:
                            case 3:
                                switch (enemyState[slot] & 0xff) {
                                    case 0:
                                        if (civilianState[slot] != 0 && (civilianState[slot] & 0xff) != 1) {
                                            break;
                                        }

                                        if ((enemyState[slot] >> 8 & 0xff) != 3) {
                                            int damage;
                                            if ((enemyState[slot] >> 8 & 0xff) == 1) {
                                                damage = 5;
                                                if (hardMode) {
                                                    damage = 7;
                                                }
                                            } else {
                                                damage = 6;
                                                if (hardMode) {
                                                    damage = 10;
                                                }
                                            }

                                            if (soundOn) {
                                                sounds[3].play();
                                            }

                                            takeDamage(damage);
                                            if (screen != 3) {
                                                return;
                                            }
                                        }

                                        // Phase 2 (has fired) waits 45 ticks. paintGame shows
                                        // muzzle flashes for types 1 and 2 while the timer is
                                        // above 40, and the next timeout clears the slot.
                                        enemyState[slot] |= 2;
                                        enemyTimer[slot] = 45;
                                        break;
                                    // After firing, the enemy leaves. Slot 2 of levels 2, 3 and 6
                                    // also closes its door or frees its window.
                                    case 2:
                                        enemyState[slot] = 0;
                                        if (level == 3 && slot == 2 || level == 2 && slot == 2 || level == 6 && slot == 2) {
                                            doorFrame = 0;
                                            windowOccupied = false;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // An unshot bonus box vanishes when its timer runs out.
                            case 4:
                                enemyState[slot] = 0;
                                if (level == 2 && slot == 2 || level == 6 && slot == 2) {
                                    windowOccupied = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // People appear on levels 2 and 4 to 7 in slots without an enemy. The refill
                    // is 25 to 84 ticks less the tension.
                    if (enemyState[slot] == 0 && (level == 2 || level == 4 || level == 5 || level == 6 || level == 7) && --civilianTimer[slot] < 0) {
                        civilianTimer[slot] = randomInt(60) - tension + 25;
                        switch (civilianState[slot] >> 8 & 0xff) {
                            // For an empty slot, a roll of 6 sends out a walking civilian on
                            // levels 4, 5 and 7, one at a time through civilianActive. A roll of 7
                            // puts a hostage in the window of slot 2 on levels 2 and 6. Other
                            // rolls leave the slot empty.
                            case 0: {
                                int roll = randomInt(10);
                                civilianOffset[slot] = 0;
                                int state = 0;
                                if (roll == 6) {
                                    if (level != 2 && level != 6 && !civilianActive) {
                                        state = 1536;
                                        if (level == 7 && civilianActive) {
                                            state = 0;
                                        }

                                        civilianTimer[slot] += tension;
                                        if (hardMode) {
                                            civilianTimer[slot] -= 5;
                                        }

                                        civilianActive = true;
                                    }
                                } else if (roll == 7 && (level == 2 && slot == 2 || level == 6 && slot == 2)) {
                                    state = 1792;
                                    windowOccupied = true;
                                    civilianTimer[slot] += tension;
                                    if (hardMode) {
                                        civilianTimer[slot] -= 5;
                                    }
                                }

                                civilianState[slot] = state;
                                break;
                            }
                            // An unhurt civilian whose timer runs out leaves. On level 7 a new one
                            // appears at once in a random slot other than the boss's, with 25 to
                            // 44 ticks before its own timeout.
                            case 6:
                                if ((civilianState[slot] & 0xff) == 0) {
                                    civilianState[slot] = 0;
                                    civilianActive = false;
                                    if (level == 7) {
                                        civilianTimer[slot] = 0;
                                        int next;
                                        // Draws slots until one differs from bossSlot; the -1
                                        // start forces at least one draw.
                                        for (next = -1; next == bossSlot || next == -1; next = randomInt(slotCount)) {
                                        }

                                        civilianTimer[next] = randomInt(20) + 25;
                                        if (hardMode) {
                                            civilianTimer[next] -= 5;
                                        }

                                        civilianState[next] = 1536;
                                        civilianActive = true;
                                    }
                                }
                                break;
                            // An unhurt hostage whose timer runs out leaves the window free.
                            case 7:
                                if ((civilianState[slot] & 0xff) == 0) {
                                    civilianState[slot] = 0;
                                    windowOccupied = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            // The sleep stalls the game loop for half a second before the level-clear sound. The
            // last boss, on level 7, ends the game with the completion banner; on the other boss
            // levels the stage-clear count in paintBoss takes over from here.
            if (cleared) {
                if (soundOn) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    sounds[1].play();
                }

                // Shooting the last boss counts down the completion banner, and the saved game is
                // deleted, since the run is over.
                if (level == 7) {
                    completeTimer = 25;
                    deleteSavedGame();
                    return;
                }

                if (level % 2 == 1) {
                    stageClearTimer = 1;
                    return;
                }

                // On a non-boss level the next level number is saved before its story opens, so a
                // later continue resumes there.
                ++level;
                saveGame();
                setScreen(11);
            }
        }
    }

    /**
     * Reads the saved run from record 1 of the GG store, in the order saveGame writes it: hard
     * mode, then level, health, ammo, bombs and score. Success turns on the continue entry and
     * makes startGame keep these values. A missing store or a short record clears both flags.
     */
    private static void loadGame() {
        RecordStore store = null;
        DataInputStream dataIn = null;
        ByteArrayInputStream byteIn = null;

        try {
            // The false argument makes a missing store throw instead of being created.
            store = RecordStore.openRecordStore("GG", false);
            byte[] record = store.getRecord(1);
            if (record != null && record.length > 0) {
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);
                hardMode = dataIn.readBoolean();
                level = dataIn.readInt();
                health = dataIn.readInt();
                ammo = dataIn.readInt();
                bombs = dataIn.readInt();
                score = dataIn.readInt();
                canContinue = true;
                resumeSaved = true;
            }
        } catch (Exception e) {
            resumeSaved = false;
            canContinue = false;
        } finally {
            // The store and both streams are closed whether or not the read worked; close failures
            // are ignored.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }

            if (byteIn != null) {
                try {
                    byteIn.close();
                } catch (IOException e) {
                }
            }

            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException e) {
                }
            }

            System.gc();
        }
    }

    /**
     * Replaces the GG store with one record of the current run. The store is deleted first, so
     * this record is the new store's first and gets ID 1, the one loadGame reads. Write failures
     * are ignored.
     */
    private static void saveGame() {
        RecordStore store = null;
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        deleteSavedGame();

        try {
            try {
                store = RecordStore.openRecordStore("GG", true);
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);
                dataOut.writeBoolean(hardMode);
                dataOut.writeInt(level);
                dataOut.writeInt(health);
                dataOut.writeInt(ammo);
                dataOut.writeInt(bombs);
                dataOut.writeInt(score);
                byte[] data = byteOut.toByteArray();
                store.addRecord(data, 0, data.length);
            } catch (Exception e) {
            }
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (IOException e) {
                }
            }

            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Removes the whole GG store. It runs before each save, on a new game, on death and after the
     * last level; with no store, the exception is printed and ignored.
     */
    private static void deleteSavedGame() {
        try {
            RecordStore.deleteRecordStore("GG");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the five visible menu rows, the selection animation of a chosen row and the jittering
     * cursor. After the animation's fourth frame it calls selectMenuItem, which changes screen.
     */
    private static void paintMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        int y = cursorY;
        int x = cursorX;
        // jitter the cursor while keeping it on the highlighted item
        if (--cursorJitter < 0) {
            // Every second paint the cursor takes a random step of up to 2 px across and 1 px down
            // or up. The loop draws new steps of up to 1 px until x lies in 30 to 146 and y in the
            // current row's band, 34 + 27 * row to 55 + 27 * row.
            cursorJitter = 1;
            x = cursorX + randomSigned(3);
            y = cursorY + randomSigned(2);
            for (; x < 30 || x > 146 || y < 34 + menuCursor * 27 || y > 55 + menuCursor * 27; x = cursorX + randomSigned(2), y = cursorY + randomSigned(2)) {
            }
        }

        cursorX = x;
        cursorY = y;

        // Rows start at y 32, 27 px apart, each showing the top 26 px of menuItemImage under its
        // text. The row being animated is skipped here and drawn below.
        for (int row = 0; row < 5; ++row) {
            if (row != selectedMenuItem - menuScroll) {
                graphics.setClip(0, 32 + row * 27, 176, 26);
                graphics.drawImage(menuItemImage, 85, 32 + row * 27, 17);
                FontRenderer.drawString(graphics, 0, menuItems[row + menuScroll], 88, 36 + row * 27, 17, FULL_CLIP);
            }
        }

        if (selectedMenuItem != -1) {
            // The chosen row shows a taller part of the strip each frame. Frame 2, for example,
            // clips to 48 px and draws the strip 66 + 21 = 87 px higher.
            int clipHeight = SELECT_CLIP_HEIGHTS[selectFrame];
            int offset = SELECT_OFFSETS[selectFrame];
            int shift = SELECT_SHIFTS[selectFrame];
            graphics.setClip(0, 32 + (selectedMenuItem - menuScroll) * 27, 176, clipHeight);
            graphics.drawImage(menuItemImage, 85, 32 + (selectedMenuItem - menuScroll) * 27 - offset - shift, 17);
            ++selectFrame;
            if (selectFrame > 3) {
                // After frame 3 the action runs and the animation state resets. The return skips
                // drawing the cursor for this paint.
                selectMenuItem();
                selectFrame = 0;
                selectedMenuItem = -1;
                return;
            }
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(cursorImage, cursorX, cursorY, 3);
    }

    /**
     * Draws the name entry screen: the name so far, centred in a box; a grid of 34 cells in 9
     * columns, one character of text 33 each; and the cursor over the current cell.
     */
    private static void paintNameEntry(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRect(2, 18, 171, 177);
        FontRenderer.drawString(graphics, 0, 163, 89, 3, 17, FULL_CLIP);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(143165576);
        graphics.drawRect(12, 35, 151, 18);
        int drawnWidth = 0;
        int totalWidth = 0;

        // The name is centred by first summing the widths of its characters, then drawing them
        // left to right from 88 minus half that width.
        for (int i = 0; i < 6; ++i) {
            if (nameChars[i] != -1) {
                totalWidth += FontRenderer.measureText(0, 33, nameChars[i], nameChars[i] + 1);
            }
        }

        int startX = 88 - totalWidth / 2;

        for (int i = 0; i < 6; ++i) {
            if (nameChars[i] != -1) {
                FontRenderer.drawSubstring(graphics, 0, 33, nameChars[i], 1, 3 + drawnWidth + startX, 37, 20, FULL_CLIP);
                drawnWidth += FontRenderer.measureText(0, 33, nameChars[i], nameChars[i] + 1);
            }
        }

        int cursorColumn = nameCursor % 9;
        int cursorRow = nameCursor / 9;
        graphics.setColor(0);

        for (int row = 0; row < 4; ++row) {
            // Rows 0 to 2 hold 9 cells and row 3 holds 7, since cells stop at 33. Cells sit 16 px
            // apart across and 20 px down from (24, 85); cell 25 is drawn 1 px further right.
            for (int column = 0; column < 9 && row * 9 + column < 34; ++column) {
                int x = 24 + column * 16;
                int y = 85 + row * 20;
                int nudge;
                if (row * 9 + column == 25) {
                    nudge = 1;
                } else {
                    nudge = 0;
                }

                FontRenderer.drawSubstring(graphics, 0, 33, row * 9 + column, 1, x + nudge, y, 17, FULL_CLIP);
            }
        }

        graphics.setClip(0, 0, 176, 208);
        // The cursor image sits 2 px left of and 4 px above its cell's top-left corner.
        graphics.drawImage(cursorImage, 24 + cursorColumn * 16 - 2, 85 + cursorRow * 20 - 4, 17);
        FontRenderer.drawString(graphics, 0, 29, 175, 193, 24, FULL_CLIP);
        FontRenderer.drawString(graphics, 0, 32, 1, 193, 20, FULL_CLIP);
    }

    /**
     * Draws the scrolling help page: text lines, six bonus icons and four character pictures, each
     * with its text. Everything is shifted up by helpScroll and kept inside the box from y 21 to
     * 195.
     */
    private static void paintHelp(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRect(2, 20, 171, 175);
        FontRenderer.drawString(graphics, 0, 158, 89, 3, 17, FULL_CLIP);
        // FontRenderer clip as left, top, right and bottom edges: the inside of the box.
        int[] clip = new int[]{3, 21, 173, 195};
        FontRenderer.drawString(graphics, 0, 37, 10, 21 - helpScroll, 20, clip);
        FontRenderer.drawString(graphics, 0, 38, 10, 34 - helpScroll, 20, clip);
        FontRenderer.drawString(graphics, 0, 39, 10, 47 - helpScroll, 20, clip);
        FontRenderer.drawString(graphics, 0, 57, 88, 66 - helpScroll, 17, clip);
        FontRenderer.drawString(graphics, 0, 58, 10, 76 - helpScroll, 20, clip);
        FontRenderer.drawString(graphics, 0, 59, 10, 86 - helpScroll, 20, clip);
        int top;
        int height;
        // Each picture clips to its own rectangle. The top is raised to the box top at 21, and the
        // height is cut so the bottom stays at 195. At scroll 0 the icon at 176 would end at 201,
        // so its height becomes 19.
        if ((top = 101 - helpScroll) < 21) {
            top = 21;
        }

        if (top < 195) {
            height = 25;
            if (top + 25 > 195) {
                height = 25 - (top + 25 - 195);
            }

            graphics.setClip(7, top, 25, height);
            // The six icons come from bonusImage at the same strip offsets paintBonus uses. 7
            // minus each x gives 0, 75, 50, 100, 125 and 150: the box, then bonus types 8, 11, 9,
            // 10 and 12.
            graphics.drawImage(bonusImage, 7, 101 - helpScroll, 20);
            FontRenderer.drawString(graphics, 0, 41, 37, 104 - helpScroll, 20, clip);
        }

        if ((top = 126 - helpScroll) < 21) {
            top = 21;
        }

        if (top < 195) {
            height = 25;
            if (top + 25 > 195) {
                height = 25 - (top + 25 - 195);
            }

            graphics.setClip(7, top, 25, height);
            graphics.drawImage(bonusImage, -68, 126 - helpScroll, 20);
            FontRenderer.drawString(graphics, 0, 42, 37, 129 - helpScroll, 20, clip);
        }

        if ((top = 151 - helpScroll) < 21) {
            top = 21;
        }

        if (top < 195) {
            height = 25;
            if (top + 25 > 195) {
                height = 25 - (top + 25 - 195);
            }

            graphics.setClip(7, top, 25, height);
            graphics.drawImage(bonusImage, -43, 151 - helpScroll, 20);
            FontRenderer.drawString(graphics, 0, 43, 37, 154 - helpScroll, 20, clip);
        }

        if ((top = 176 - helpScroll) < 21) {
            top = 21;
        }

        if (top < 195) {
            height = 25;
            if (top + 25 > 195) {
                height = 25 - (top + 25 - 195);
            }

            graphics.setClip(7, top, 25, height);
            graphics.drawImage(bonusImage, -93, 176 - helpScroll, 20);
            FontRenderer.drawString(graphics, 0, 44, 37, 179 - helpScroll, 20, clip);
        }

        if ((top = 201 - helpScroll) < 21) {
            top = 21;
        }

        if (top < 195) {
            height = 25;
            if (top + 25 > 195) {
                height = 25 - (top + 25 - 195);
            }

            graphics.setClip(7, top, 25, height);
            graphics.drawImage(bonusImage, -118, 201 - helpScroll, 20);
            FontRenderer.drawString(graphics, 0, 46, 37, 200 - helpScroll, 20, clip);
            FontRenderer.drawString(graphics, 0, 47, 37, 210 - helpScroll, 20, clip);
        }

        if ((top = 226 - helpScroll) < 21) {
            top = 21;
        }

        if (top < 195) {
            height = 25;
            if (top + 25 > 195) {
                height = 25 - (top + 25 - 195);
            }

            graphics.setClip(7, top, 25, height);
            graphics.drawImage(bonusImage, -143, 226 - helpScroll, 20);
            FontRenderer.drawString(graphics, 0, 45, 37, 229 - helpScroll, 20, clip);
        }

        if ((top = 256 - helpScroll) < 21) {
            top = 21;
        }

        if (top < 195) {
            height = 74;
            if (top + 74 > 195) {
                height = 74 - (top + 74 - 195);
            }

            graphics.setClip(7, top, 37, height);
            graphics.drawImage(enemy3Image, 7, 256 - helpScroll, 20);
            FontRenderer.drawString(graphics, 0, 48, 50, 271 - helpScroll, 20, clip);
        }

        if ((top = 341 - helpScroll) < 21) {
            top = 21;
        }

        if (top < 195) {
            height = 76;
            if (top + 76 > 195) {
                height = 76 - (top + 76 - 195);
            }

            graphics.setClip(7, top, 42, height);
            graphics.drawImage(enemy2Image, 7, 341 - helpScroll, 20);
            FontRenderer.drawString(graphics, 0, 49, 50, 356 - helpScroll, 20, clip);
            FontRenderer.drawString(graphics, 0, 50, 50, 367 - helpScroll, 20, clip);
        }

        if ((top = 426 - helpScroll) < 21) {
            top = 21;
        }

        if (top < 195) {
            height = 79;
            if (top + 79 > 195) {
                height = 79 - (top + 79 - 195);
            }

            graphics.setClip(7, top, 38, height);
            graphics.drawImage(enemy1Image, -69, 426 - helpScroll, 20);
            FontRenderer.drawString(graphics, 0, 51, 50, 441 - helpScroll, 20, clip);
            FontRenderer.drawString(graphics, 0, 52, 50, 452 - helpScroll, 20, clip);
        }

        if ((top = 511 - helpScroll) < 21) {
            top = 21;
        }

        if (top < 195) {
            height = 72;
            if (top + 72 > 195) {
                height = 72 - (top + 72 - 195);
            }

            graphics.setClip(0, top, 53, height);
            graphics.drawImage(civilianImage, -28, 511 - helpScroll, 20);
            FontRenderer.drawString(graphics, 0, 53, 50, 526 - helpScroll, 20, clip);
            FontRenderer.drawString(graphics, 0, 54, 50, 537 - helpScroll, 20, clip);
        }

        if ((top = 596 - helpScroll) < 21) {
            top = 21;
        }

        if (top < 195) {
            height = 56;
            if (top + 56 > 195) {
                height = 56 - (top + 56 - 195);
            }

            graphics.setClip(7, top, 35, height);
            graphics.drawImage(hostageImage, 7, 596 - helpScroll, 20);
            FontRenderer.drawString(graphics, 0, 55, 50, 611 - helpScroll, 20, clip);
            FontRenderer.drawString(graphics, 0, 56, 50, 622 - helpScroll, 20, clip);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        // Arrows at the bottom show that the page can scroll up (scroll above 0) or down (scroll
        // below 470, the limit in run).
        if (helpScroll > 0) {
            graphics.drawLine(83, 199, 83, 199);
            graphics.drawLine(82, 200, 84, 200);
            graphics.drawLine(81, 201, 85, 201);
            graphics.drawLine(80, 202, 86, 202);
        }

        if (helpScroll < 470) {
            graphics.drawLine(89, 199, 95, 199);
            graphics.drawLine(90, 200, 94, 200);
            graphics.drawLine(91, 201, 93, 201);
            graphics.drawLine(92, 202, 92, 202);
        }

        FontRenderer.drawString(graphics, 0, 30, 175, 193, 24, FULL_CLIP);
    }

    /**
     * Draws the options box: the sound text picked by soundOn, the text of the active key layout,
     * and a frame around the highlighted row (menuCursor 0 or 1, 20 px apart).
     */
    private static void paintOptions(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRect(2, 20, 171, 175);
        graphics.drawRect(8, 95 + menuCursor * 20, 160, 15);
        FontRenderer.drawString(graphics, 0, 157, 89, 3, 17, FULL_CLIP);
        FontRenderer.drawString(graphics, 0, soundOn ? 22 : 21, 89, 94, 17, FULL_CLIP);
        switch (keyLayout) {
            case 0:
                FontRenderer.drawString(graphics, 0, 195, 89, 114, 17, FULL_CLIP);
                break;
            case 1:
                FontRenderer.drawString(graphics, 0, 197, 89, 114, 17, FULL_CLIP);
                break;
            case 2:
                FontRenderer.drawString(graphics, 0, 196, 89, 114, 17, FULL_CLIP);
                break;
            case 3:
                FontRenderer.drawString(graphics, 0, 185, 89, 114, 17, FULL_CLIP);
                break;
            default:
                break;
        }

        FontRenderer.drawString(graphics, 0, 28, 1, 193, 20, FULL_CLIP);
        FontRenderer.drawString(graphics, 0, 30, 175, 193, 24, FULL_CLIP);
    }

    /**
     * Draws the difficulty box with its two choices; row 0 leads to normal mode and row 1 to hard
     * mode in keyPressed.
     */
    private static void paintDifficulty(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRect(2, 35, 171, 159);
        FontRenderer.drawString(graphics, 0, 19, 89, 3, 17, FULL_CLIP);
        FontRenderer.drawString(graphics, 0, 20, 89, 18, 17, FULL_CLIP);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawRect(10, 95 + menuCursor * 20, 156, 15);
        FontRenderer.drawString(graphics, 0, 25, 89, 94, 17, FULL_CLIP);
        FontRenderer.drawString(graphics, 0, 26, 89, 114, 17, FULL_CLIP);
        FontRenderer.drawString(graphics, 0, 27, 1, 193, 20, FULL_CLIP);
        FontRenderer.drawString(graphics, 0, 30, 175, 193, 24, FULL_CLIP);
    }

    /**
     * Draws the current level's story: a title, then a run of consecutive line texts 13 px apart,
     * moved down to sit inside the box. Only levels 3 and 5 set storyMaxPage to 1 and scroll by
     * storyScroll. The key handlers read storyMaxPage to limit the scroll.
     */
    private static void paintStory(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRect(2, 18, 171, 177);
        int[] clip = new int[]{3, 19, 173, 195};
        switch (level) {
            case 0:
                storyMaxPage = 0;
                FontRenderer.drawString(graphics, 0, 150, 89, 3, 17, FULL_CLIP);

                for (int line = 0; line < 9; ++line) {
                    FontRenderer.drawString(graphics, 0, 60 + line, 88, line * 13 + 18 + 26, 17, clip);
                }
                break;
            case 1:
                storyMaxPage = 0;
                FontRenderer.drawString(graphics, 0, 149, 89, 3, 17, FULL_CLIP);

                for (int line = 0; line < 13; ++line) {
                    FontRenderer.drawString(graphics, 0, 69 + line, 88, line * 13 + 19, 17, clip);
                }
                break;
            case 2:
                storyMaxPage = 0;
                FontRenderer.drawString(graphics, 0, 151, 89, 3, 17, FULL_CLIP);

                for (int line = 0; line < 8; ++line) {
                    FontRenderer.drawString(graphics, 0, 82 + line, 88, line * 13 + 18 + 31, 17, clip);
                }
                break;
            case 3:
                storyMaxPage = 1;
                FontRenderer.drawString(graphics, 0, 152, 89, 3, 17, FULL_CLIP);

                for (int line = 0; line < 14; ++line) {
                    FontRenderer.drawString(graphics, 0, 90 + line, 88, line * 13 + 18 - storyScroll, 17, clip);
                }
                break;
            case 4:
                storyMaxPage = 0;
                FontRenderer.drawString(graphics, 0, 153, 89, 3, 17, FULL_CLIP);

                for (int line = 0; line < 12; ++line) {
                    FontRenderer.drawString(graphics, 0, 104 + line, 88, line * 13 + 18 + 7, 17, clip);
                }
                break;
            case 5:
                storyMaxPage = 1;
                FontRenderer.drawString(graphics, 0, 154, 89, 3, 17, FULL_CLIP);

                for (int line = 0; line < 14; ++line) {
                    FontRenderer.drawString(graphics, 0, 116 + line, 88, line * 13 + 18 - storyScroll, 17, clip);
                }
                break;
            case 6:
                storyMaxPage = 0;
                FontRenderer.drawString(graphics, 0, 155, 89, 3, 17, FULL_CLIP);

                for (int line = 0; line < 8; ++line) {
                    FontRenderer.drawString(graphics, 0, 130 + line, 88, line * 13 + 18 + 31, 17, clip);
                }
                break;
            case 7:
                storyMaxPage = 0;
                FontRenderer.drawString(graphics, 0, 156, 89, 3, 17, FULL_CLIP);

                for (int line = 0; line < 11; ++line) {
                    FontRenderer.drawString(graphics, 0, 138 + line, 88, line * 13 + 18 + 13, 17, clip);
                }
                break;
            default:
                break;
        }

        // The bottom strip is cleared to black before the arrows and the soft key label are drawn,
        // since scrolled text can reach it.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 197, 176, 12);
        graphics.setColor(16777215);
        if (storyMaxPage > 0 && storyScroll > 0) {
            graphics.drawLine(83, 199, 83, 199);
            graphics.drawLine(82, 200, 84, 200);
            graphics.drawLine(81, 201, 85, 201);
            graphics.drawLine(80, 202, 86, 202);
        }

        if (storyMaxPage > 0 && storyScroll < storyMaxPage * 10) {
            graphics.drawLine(89, 199, 95, 199);
            graphics.drawLine(90, 200, 94, 200);
            graphics.drawLine(91, 201, 93, 201);
            graphics.drawLine(92, 202, 92, 202);
        }

        FontRenderer.drawString(graphics, 0, 29, 175, 193, 24, FULL_CLIP);
    }

    /**
     * Draws nine fixed lines of text inside the box.
     */
    private static void paintAbout(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRect(2, 18, 171, 177);
        int[] clip = new int[]{3, 19, 173, 195};
        FontRenderer.drawString(graphics, 0, 159, 89, 3, 17, FULL_CLIP);

        for (int line = 0; line < 9; ++line) {
            FontRenderer.drawString(graphics, 0, 8 + line, 89, 45 + line * 13, 17, clip);
        }

        FontRenderer.drawString(graphics, 0, 30, 175, 193, 24, FULL_CLIP);
    }

    /**
     * Lists the ten rows 17 px apart. Each name is drawn one character of text 33 at a time,
     * skipping -1 entries, and the score is right-aligned at x 171.
     */
    private static void paintHighScores(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRect(2, 20, 171, 175);
        FontRenderer.drawString(graphics, 0, 160, 89, 3, 17, FULL_CLIP);

        for (int row = 0; row < 10; ++row) {
            int drawnWidth = 0;

            for (int col = 0; col < 6; ++col) {
                if (highScoreNames[row][col] != -1) {
                    FontRenderer.drawSubstring(graphics, 0, 33, highScoreNames[row][col], 1, 7 + drawnWidth, 22 + row * 17, 20, FULL_CLIP);
                    drawnWidth += FontRenderer.measureText(0, 33, highScoreNames[row][col], highScoreNames[row][col] + 1);
                }
            }

            drawNumber(highScores[row], 171, 22 + row * 17, 24, 0, graphics);
        }

        FontRenderer.drawString(graphics, 0, 30, 175, 193, 24, FULL_CLIP);
    }

    /**
     * Draws eight fixed lines of text; keyPressed leaves this screen with -7.
     */
    private static void paintComplete(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRect(2, 18, 171, 177);
        FontRenderer.drawString(graphics, 0, 161, 89, 3, 17, FULL_CLIP);

        for (int line = 0; line < 8; ++line) {
            FontRenderer.drawString(graphics, 0, 164 + line, 89, 48 + line * 13, 17, FULL_CLIP);
        }

        FontRenderer.drawString(graphics, 0, 29, 175, 193, 24, FULL_CLIP);
    }

    /**
     * Shows the active layout's name and the four actions with the key text for each. The key text
     * is chosen from the key codes themselves and covers every key the four layouts use.
     */
    private static void paintKeyLayout(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRect(2, 20, 171, 175);
        FontRenderer.drawString(graphics, 0, 177, 89, 3, 17, FULL_CLIP);
        switch (keyLayout) {
            case 0:
                FontRenderer.drawString(graphics, 0, 178, 88, 25, 17, FULL_CLIP);
                break;
            case 1:
                FontRenderer.drawString(graphics, 0, 179, 88, 25, 17, FULL_CLIP);
                break;
            case 2:
                FontRenderer.drawString(graphics, 0, 181, 88, 25, 17, FULL_CLIP);
                break;
            case 3:
                FontRenderer.drawString(graphics, 0, 180, 88, 25, 17, FULL_CLIP);
                break;
            default:
                break;
        }

        FontRenderer.drawString(graphics, 0, 182, 7, 75, 20, FULL_CLIP);
        FontRenderer.drawString(graphics, 0, 183, 7, 90, 20, FULL_CLIP);
        FontRenderer.drawString(graphics, 0, 198, 7, 105, 20, FULL_CLIP);
        FontRenderer.drawString(graphics, 0, 184, 7, 120, 20, FULL_CLIP);
        switch (keyLeft) {
            case KEY_NUM2:
                FontRenderer.drawString(graphics, 0, 187, 166, 75, 24, FULL_CLIP);
                break;
            case KEY_NUM4:
                FontRenderer.drawString(graphics, 0, 186, 166, 75, 24, FULL_CLIP);
                break;
            case KEY_NUM5:
                FontRenderer.drawString(graphics, 0, 189, 166, 75, 24, FULL_CLIP);
                break;
            default:
                break;
        }

        switch (keyRight) {
            case KEY_NUM0:
                FontRenderer.drawString(graphics, 0, 194, 166, 90, 24, FULL_CLIP);
                break;
            case KEY_NUM6:
                FontRenderer.drawString(graphics, 0, 188, 166, 90, 24, FULL_CLIP);
                break;
            case KEY_NUM9:
                FontRenderer.drawString(graphics, 0, 190, 166, 90, 24, FULL_CLIP);
                break;
            default:
                break;
        }

        switch (keyFire) {
            case KEY_POUND:
                FontRenderer.drawString(graphics, 0, 192, 166, 105, 24, FULL_CLIP);
                break;
            case KEY_NUM5:
                FontRenderer.drawString(graphics, 0, 189, 166, 105, 24, FULL_CLIP);
                break;
            case KEY_NUM9:
                FontRenderer.drawString(graphics, 0, 190, 166, 105, 24, FULL_CLIP);
                break;
            default:
                break;
        }

        switch (keyBomb) {
            case KEY_STAR:
                FontRenderer.drawString(graphics, 0, 193, 166, 120, 24, FULL_CLIP);
                break;
            case KEY_NUM2:
                FontRenderer.drawString(graphics, 0, 187, 166, 120, 24, FULL_CLIP);
                break;
            case KEY_NUM4:
                FontRenderer.drawString(graphics, 0, 186, 166, 120, 24, FULL_CLIP);
                break;
            case KEY_NUM7:
                FontRenderer.drawString(graphics, 0, 191, 166, 120, 24, FULL_CLIP);
                break;
            default:
                break;
        }

        FontRenderer.drawString(graphics, 0, 29, 175, 193, 24, FULL_CLIP);
        FontRenderer.drawString(graphics, 0, 28, 1, 193, 20, FULL_CLIP);
    }

    /**
     * Draws five fixed lines of text; keyPressed leaves this screen with -7.
     */
    private static void paintGameOver(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawRect(2, 20, 171, 175);
        FontRenderer.drawString(graphics, 0, 162, 89, 3, 17, FULL_CLIP);

        for (int line = 0; line < 5; ++line) {
            FontRenderer.drawString(graphics, 0, 172 + line, 89, 70 + line * 13, 17, FULL_CLIP);
        }

        FontRenderer.drawString(graphics, 0, 29, 175, 193, 24, FULL_CLIP);
    }

    /**
     * Draws one frame of play and moves time on. It advances door, enemy, civilian, projectile,
     * popup, recoil, tracer, explosion and flash animations, removes finished hits, and opens the
     * game-over or completion screen when its banner runs out. Enemies, people, projectiles,
     * popups, recoil and tracers check gameState, so they stand still while paused.
     */
    private static void paintGame(Graphics graphics) {
        // The background is anchored by its bottom-left corner at the screen's bottom edge (anchor
        // 36).
        graphics.drawImage(backgroundImage, 0, 208, 36);
        paintEffects(graphics);
        if (level == 0) {
            // On level 0 the door frame's strip offset is the sum of the earlier frame widths. An
            // opened door (frame 1) moves to frame 2 on the next paint and stays there until the
            // balcony closes it.
            int frameX = 0;
            if (doorFrame == 1) {
                frameX = 33;
            }

            if (doorFrame == 2) {
                frameX = 68;
            }

            graphics.setClip(doorX - (doorWidths[doorFrame] >> 1), doorY - doorHeight, doorWidths[doorFrame], doorHeight);
            graphics.drawImage(doorImage, doorX - (doorWidths[doorFrame] >> 1) - frameX, doorY - doorHeight, 20);
            graphics.setClip(0, 0, 176, 208);
            if (doorFrame > 0 && doorFrame < 2) {
                ++doorFrame;
            }

            // While the balcony enemy is out it stands in the doorway. After being shot (phase 1)
            // the dead sprite is shown; just after firing (phase 2, timer above 40) two muzzle
            // flashes appear.
            if ((balconyState >> 8 & 0xff) == 2) {
                if ((balconyState & 0xff) != 1) {
                    graphics.drawImage(enemy2Image, 89, 91, 33);
                    if ((balconyState & 0xff) == 2 && balconyTimer > 40) {
                        graphics.drawImage(muzzleFlashImage, 63, 43, 20);
                        graphics.drawImage(muzzleFlashImage, 100, 43, 20);
                    }
                } else {
                    graphics.drawImage(deadEnemyImage, 89, 91, 33);
                }
            }

            // The overlay is drawn after the balcony so it sits in front of it.
            graphics.drawImage(overlayImage, overlayX, overlayY, 20);
        }

        // The level 3 door opens through frames 1 to 3 and the level 5 door through 1 and 2, one
        // frame per paint.
        if (level == 3) {
            int frameX = 0;
            if (doorFrame == 1) {
                frameX = 57;
            }

            if (doorFrame == 2) {
                frameX = 112;
            }

            if (doorFrame == 3) {
                frameX = 167;
            }

            graphics.setClip(doorX - (doorWidths[doorFrame] >> 1), doorY - doorHeight, doorWidths[doorFrame], doorHeight);
            graphics.drawImage(doorImage, doorX - (doorWidths[doorFrame] >> 1) - frameX, doorY - doorHeight, 20);
            graphics.setClip(0, 0, 176, 208);
            if (doorFrame > 0 && doorFrame < 3) {
                ++doorFrame;
            }
        } else if (level == 5) {
            int frameX = 0;
            if (doorFrame == 1) {
                frameX = 45;
            }

            if (doorFrame == 2) {
                frameX = 88;
            }

            graphics.setClip(doorX - (doorWidths[doorFrame] >> 1), doorY - doorHeight, doorWidths[doorFrame], doorHeight);
            graphics.drawImage(doorImage, doorX - (doorWidths[doorFrame] >> 1) - frameX, doorY - doorHeight, 20);
            graphics.setClip(0, 0, 176, 208);
            if (doorFrame > 0 && doorFrame < 2) {
                ++doorFrame;
            }
        }

        if (level == 2 || level == 6) {
            paintSparks(graphics);
            if (!windowOccupied) {
                if (windowBreakFrames > 0) {
                    int frameX = 0;
                    // A break shows the debris strip's first cell for six paints (9 down to 4),
                    // then its second cell, 26 px in, for three. After that the cover returns.
                    if (windowBreakFrames < 4) {
                        frameX = 26;
                    }

                    graphics.setClip(96, 139, 26, 24);
                    graphics.drawImage(debrisImage, 96 - frameX, 139, 20);
                    graphics.setClip(0, 0, 176, 208);
                    --windowBreakFrames;
                } else {
                    graphics.drawImage(windowCoverImage, 87, 92, 20);
                }
            }
        }

        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        // The boss is drawn behind the overlays first. On levels 3 and 5 it is drawn again after
        // the foreground when it stands in slot 0 or 2, so it appears in front. Each extra
        // paintBoss call counts bossFrame down again, and the ++bossFrame after it undoes that, so
        // the animation moves one step per frame.
        if (level % 2 == 1) {
            paintBoss(graphics);
        }

        if (level == 5) {
            graphics.drawImage(overlayImage, overlayX, overlayY, 20);
            if (bossSlot == 2) {
                paintBoss(graphics);
                ++bossFrame;
            }
        } else if (level == 3) {
            graphics.drawImage(overlayImage, overlayX, overlayY, 20);
        }

        for (int slot = 0; slot < slotCount; ++slot) {
            if (gameState != 2 && gameOverTimer < 0 && completeTimer < 0 && stageClearTimer < 0) {
                // A positive offset is the hit countdown, 5 px per paint down from 30. At 0 a shot
                // enemy is cleared and the slot waits 16 to 25 ticks less the level, 5 less in
                // hard mode. On level 3 slot 2 the door also closes.
                if (enemyOffset[slot] > 0) {
                    enemyOffset[slot] -= 5;
                    if (enemyOffset[slot] <= 0) {
                        enemyOffset[slot] = 0;
                        if ((enemyState[slot] & 0xff) == 1) {
                            enemyState[slot] = 0;
                            enemyTimer[slot] = 25 - randomInt(10) - level;
                            if (hardMode) {
                                enemyTimer[slot] -= 5;
                            }

                            if (level == 3 && slot == 2) {
                                doorFrame = 0;
                                windowOccupied = false;
                            }
                        }
                    }
                }

                // A negative offset is a rope enemy coming down; from -60 it lands after 12
                // paints.
                if (enemyOffset[slot] < 0) {
                    enemyOffset[slot] += 5;
                    if (enemyOffset[slot] >= 0) {
                        enemyOffset[slot] = 0;
                    }
                }
            }

            // The level 3 foreground goes in before slot 0's enemy, with the boss over it when it
            // stands in slot 0.
            if (level == 3 && slot == 0) {
                graphics.drawImage(stageOverlayImage, 0, 21, 20);
                if (bossSlot == 0) {
                    paintBoss(graphics);
                    ++bossFrame;
                }
            }

            int x = slotPositions[slot << 1];
            int y = slotPositions[(slot << 1) + 1];
            // A live type 2 enemy in level 3 slot 1 slides in sideways by its offset.
            if (level == 3 && slot == 1 && (enemyState[slot] >> 8 & 0xff) == 2 && (enemyState[slot] & 0xff) != 1) {
                x -= enemyOffset[slot];
            }

            switch (enemyState[slot] >> 8 & 0xff) {
                // Type 1 alternates two descent cells, 0 and 38, by the parity of its offset,
                // which changes by 5 each paint. Once down it uses the standing cell 79, and the
                // clip's top follows the offset.
                case 1:
                    if ((enemyState[slot] & 0xff) != 1) {
                        int frameX;
                        if (enemyOffset[slot] % 2 == 0) {
                            frameX = 0;
                        } else {
                            frameX = 38;
                        }

                        if (enemyOffset[slot] == 0) {
                            frameX = 79;
                        }

                        graphics.setClip(x - 19, y - 79 + enemyOffset[slot], 38, 79);
                        graphics.drawImage(enemy1Image, x - frameX - 19, y + enemyOffset[slot], 36);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(ropeImage, x - 1, y - 75, 36);
                        if (frameX == 79 && enemyTimer[slot] > 40 && (enemyState[slot] & 0xff) == 2) {
                            graphics.drawImage(muzzleFlashImage, x - 10, y + enemyOffset[slot] - 45, 20);
                        }
                        break;
                    }

                    // Any enemy type in phase 1 (shot) shows the dead sprite at its slot.
                    graphics.drawImage(deadEnemyImage, x, y, 33);
                    break;
                case 2:
                    if ((enemyState[slot] & 0xff) != 1) {
                        graphics.drawImage(enemy2Image, x, y, 33);
                        // On level 3 slot 1 the foreground is drawn again after this enemy, with
                        // the boss over it when it stands in slot 0.
                        if (level == 3 && slot == 1) {
                            graphics.drawImage(enemy2Image, x, y, 33);
                            graphics.drawImage(stageOverlayImage, 0, 21, 20);
                            if (bossSlot == 0) {
                                paintBoss(graphics);
                                ++bossFrame;
                            }
                        }

                        if ((enemyState[slot] & 0xff) == 2 && enemyTimer[slot] > 40) {
                            graphics.drawImage(muzzleFlashImage, x - 26, y - 48, 20);
                            graphics.drawImage(muzzleFlashImage, x + 11, y - 48, 20);
                        }
                        break;
                    }

                    graphics.drawImage(deadEnemyImage, x, y, 33);
                    break;
                case 3:
                    // After firing, the thrower shows cell 37 while its timer is above 40, 74
                    // above 35 and 111 above 30. In that last window it starts a type 1 projectile
                    // in its slot, unless one is already there.
                    if ((enemyState[slot] & 0xff) != 1) {
                        int frameX = 0;
                        if ((enemyState[slot] & 0xff) == 2) {
                            if (enemyTimer[slot] > 40) {
                                frameX = 37;
                            } else if (enemyTimer[slot] > 35) {
                                frameX = 74;
                            } else if (enemyTimer[slot] > 30) {
                                frameX = 111;
                                if (projectileState[slot] == 0) {
                                    projectileFrame[slot] = 0;
                                    projectileState[slot] = 256;
                                }
                            }
                        }

                        graphics.setClip(x - 21, y - 74, 37, 74);
                        graphics.drawImage(enemy3Image, x - 21 - frameX, y, 36);
                        graphics.setClip(0, 0, 176, 208);
                        break;
                    }

                    graphics.drawImage(deadEnemyImage, x, y, 33);
                    break;
                case 4:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    paintBonus(graphics, enemyState[slot] >> 8 & 0xff, slot);
                    break;
                default:
                    break;
            }
        }

        // Offsets away from 0 grow by 3 per paint in their own direction. A shot civilian starts
        // at -1 and so rises off screen.
        for (int slot = 0; slot < slotCount; ++slot) {
            if (gameState != 2) {
                if (civilianOffset[slot] > 0) {
                    civilianOffset[slot] += 3;
                }

                if (civilianOffset[slot] < 0) {
                    civilianOffset[slot] -= 3;
                }
            }

            if ((civilianState[slot] >> 8 & 0xff) == 6) {
                int x = slotPositions[slot << 1];
                int y = slotPositions[(slot << 1) + 1];
                int frameX = 0;
                // A shot civilian alternates cells 109 and 218 by the parity of its position,
                // which changes each paint since the step is 3.
                if ((civilianState[slot] & 0xff) != 0) {
                    if ((y + civilianOffset[slot]) % 2 == 1) {
                        frameX = 218;
                    } else {
                        frameX = 109;
                    }
                }

                graphics.setClip(x - 55, y + civilianOffset[slot] - 65, 110, 84);
                graphics.drawImage(civilianImage, x - 55 - frameX, y + civilianOffset[slot] - 65, 20);
                graphics.setClip(0, 0, 176, 208);
                // Once the civilian is more than 39 px above the top edge it is removed, and the
                // slot's enemy and civilian timers restart.
                if (y + civilianOffset[slot] < -39 && gameState != 2) {
                    civilianState[slot] = 0;
                    civilianActive = false;
                    enemyTimer[slot] = 25 - randomInt(10) - level;
                    if (hardMode) {
                        enemyTimer[slot] -= 5;
                    }

                    civilianTimer[slot] = 25;
                }
            } else if ((civilianState[slot] >> 8 & 0xff) == 7) {
                // An unhurt hostage is drawn in the window; a shot one is removed on the next
                // paint and the timers restart.
                if ((civilianState[slot] & 0xff) == 0) {
                    graphics.drawImage(hostageImage, slotPositions[slot << 1] - 17, slotPositions[(slot << 1) + 1] - 56, 20);
                } else {
                    civilianState[slot] = 0;
                    enemyTimer[slot] = 25 - randomInt(10) - level;
                    if (hardMode) {
                        enemyTimer[slot] -= 5;
                    }

                    civilianTimer[slot] = 25;
                }
            }
        }

        for (int slot = 0; slot < slotCount; ++slot) {
            if ((projectileState[slot] >> 8 & 0xff) != 0) {
                paintProjectile(graphics, projectileState[slot] >> 8 & 0xff, slot);
            }
        }

        // Popups rise 3 px per paint and are drawn while above -10 and nonzero.
        for (int slot = 0; slot < slotCount; ++slot) {
            if (popupY[slot] > -10 && popupScore[slot] != 0) {
                if (gameState != 2) {
                    popupY[slot] -= 3;
                }

                drawNumber(popupScore[slot], slotPositions[slot << 1] - 4, popupY[slot], 20, 0, graphics);
                graphics.setClip(0, 0, 176, 208);
            }
        }

        // Guns are anchored by their top centre (anchor 17) at y 184, pushed down by the recoil.
        graphics.drawImage(gunImage, gunX, 184 + gunRecoil, 17);
        if (doubleGunShots > 0) {
            graphics.drawImage(gunImage, secondGunX, 184 + secondGunRecoil, 17);
        }

        if (gameState != 2) {
            if (gunRecoil > 0) {
                gunRecoil -= 2;
            }

            if (secondGunRecoil > 0) {
                secondGunRecoil -= 2;
            }

            // Shooting is allowed again once the main gun's recoil is below 5.
            if (gunRecoil < 5) {
                firing = false;
            }

            if (gunRecoil <= 0) {
                gunRecoil = 0;
            }

            if (secondGunRecoil <= 0) {
                secondGunRecoil = 0;
            }
        }

        graphics.setColor(16776960);
        // A tracer is a 4 px vertical line, rising and falling along TRACER_OFFSETS while it moves
        // sideways.
        if (tracerFrame != -1) {
            graphics.drawLine(tracerX, 184 + TRACER_OFFSETS[tracerFrame], tracerX, 184 + TRACER_OFFSETS[tracerFrame] + 3);
            if (gameState != 2) {
                tracerX += (tracerStep << 1) + 1;
                if (++tracerFrame > TRACER_OFFSETS.length - 1) {
                    tracerFrame = -1;
                }
            }
        }

        if (secondTracerFrame != -1) {
            graphics.drawLine(secondTracerX, 184 + TRACER_OFFSETS[secondTracerFrame], secondTracerX, 184 + TRACER_OFFSETS[secondTracerFrame] + 3);
            if (gameState != 2) {
                secondTracerX += secondTracerStep << 1;
                if (++secondTracerFrame > TRACER_OFFSETS.length - 1) {
                    secondTracerFrame = -1;
                }
            }
        }

        // Health is always shown; bombs, score and ammo only on non-boss levels.
        graphics.drawImage(statusBarImage, 0, 0, 20);
        drawNumber(health, 15, -2, 20, 0, graphics);
        if (level % 2 != 1) {
            drawNumber(bombs, 103, -2, 20, 0, graphics);
            drawNumber(score, 136, -2, 20, 0, graphics);
            drawNumber(ammo, 61, -2, 20, 0, graphics);
        }

        // Bomb frames 1 and 2 use the 16 px cells at 0 and 16 of explosionImage, drawn above every
        // slot.
        if (bombFlash > 0) {
            for (int slot = 0; slot < slotCount; ++slot) {
                int x = slotPositions[slot << 1];
                int y = slotPositions[(slot << 1) + 1];
                graphics.setClip(x - 8, y - 20, 16, 16);
                graphics.drawImage(explosionImage, x - 8 - (bombFlash - 1 << 4), y - 20, 20);
            }

            ++bombFlash;
            if (bombFlash > 2) {
                bombFlash = 0;
            }
        }

        if (bombCenterFlash > 0) {
            graphics.setClip(81, 71, 16, 16);
            graphics.drawImage(explosionImage, 81 - (bombCenterFlash - 1 << 4), 71, 20);
            ++bombCenterFlash;
            if (bombCenterFlash > 2) {
                bombCenterFlash = 0;
            }
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.drawLine(2, 203, 8, 203);
        graphics.drawLine(3, 204, 7, 204);
        graphics.drawLine(4, 205, 6, 205);
        graphics.drawLine(5, 206, 5, 206);
        graphics.drawLine(167, 203, 173, 203);
        graphics.drawLine(168, 204, 172, 204);
        graphics.drawLine(169, 205, 171, 205);
        graphics.drawLine(170, 206, 170, 206);
        graphics.setColor(0);
        graphics.drawLine(4, 204, 6, 204);
        graphics.drawLine(5, 205, 5, 205);
        graphics.drawLine(169, 204, 171, 204);
        graphics.drawLine(170, 205, 170, 205);
        // red damage flash fading out over a few frames
        if (flashFrame > 0) {
            // takeDamage sets 1, and each paint here raises it; four paints later it reaches 5 and
            // returns to 0. The DirectGraphics fill covers the whole screen in the colour chosen
            // for that step.
            ++flashFrame;
            int color = -1711341568;
            if (flashFrame == 1) {
                color = -1996554240;
            } else if (flashFrame == 2) {
                color = 2013200384;
            } else if (flashFrame == 3) {
                color = 1727987712;
            } else if (flashFrame == 4) {
                color = 1442775040;
            } else if (flashFrame == 5) {
                color = 1157562368;
                flashFrame = 0;
            }

            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            int[] xPoints = new int[]{0, 176, 176, 0};
            int[] yPoints = new int[]{0, 0, 208, 208};
            directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, color);
        }

        // The game-over banner shows for 25 paints, then opens screen 4. The completion banner
        // below works the same way with text 161 and screen 5.
        if (gameOverTimer > 0) {
            --gameOverTimer;
            graphics.setColor(0);
            graphics.fillRect(5, 96, 166, 17);
            graphics.setColor(16777215);
            graphics.drawRect(5, 96, 166, 17);
            FontRenderer.drawString(graphics, 0, 162, 89, 97, 17, FULL_CLIP);
            return;
        }

        if (gameOverTimer == 0) {
            setScreen(4);
            return;
        }

        if (completeTimer > 0) {
            --completeTimer;
            graphics.setColor(0);
            graphics.fillRect(10, 96, 156, 17);
            graphics.setColor(16777215);
            graphics.drawRect(10, 96, 156, 17);
            FontRenderer.drawString(graphics, 0, 161, 89, 97, 17, FULL_CLIP);
            return;
        }

        if (completeTimer == 0) {
            setScreen(5);
            return;
        }

        // A paused game shows its banner over the frozen scene.
        if (gameState == 2) {
            graphics.setColor(0);
            graphics.fillRect(20, 96, 136, 17);
            graphics.setColor(16777215);
            graphics.drawRect(20, 96, 136, 17);
            FontRenderer.drawString(graphics, 0, 36, 89, 97, 17, FULL_CLIP);
        }
    }

    /**
     * Draws a slot's bonus from 25 px cells of bonusImage: the box (type 4) at 0, the revealed
     * bonuses 8 to 12 at their own cells. shootSlot sets enemyOffset to 30 on reveal and paintGame
     * lowers it by 5 per paint, so a revealed bonus clears itself after about six paints. An
     * unopened box stays.
     */
    private static void paintBonus(Graphics graphics, int type, int slot) {
        int frameX = 0;
        int x = slotPositions[slot << 1] - 12;
        int y = slotPositions[(slot << 1) + 1] - 25;

        switch (type) {
            case 4:
                frameX = 0;
                break;
            case 8:
                frameX = 75;
                break;
            case 9:
                frameX = 100;
                break;
            case 10:
                frameX = 125;
                break;
            case 11:
                frameX = 50;
                break;
            case 12:
                frameX = 150;
                break;
            default:
                break;
        }

        graphics.setClip(x, y, 25, 25);
        graphics.drawImage(bonusImage, x - frameX, y, 20);
        graphics.setClip(0, 0, 176, 208);
        if (enemyOffset[slot] <= 0 && type != 4) {
            enemyState[slot] = 0;
            if (level == 2 && slot == 2 || level == 6 && slot == 2) {
                windowOccupied = false;
            }
        }
    }

    /**
     * Draws and advances one projectile flying at the player. projectileFrame rises by one per
     * paint; its tens digit picks one of four 17 px cells in the type's row of projectileImage,
     * and reaching 40 means a hit. Damage by type: 1 does 2 (4 in hard mode), 2 does 10 (15), 3
     * does 20 (25), 4 does 15 (20) and 5 does 25 (30).
     */
    private static void paintProjectile(Graphics graphics, int type, int slot) {
        int frame = projectileFrame[slot] / 10;
        int frameY = 0;
        int offsetX = -19;
        int offsetY = 65;
        int damage = 2;
        if (hardMode) {
            damage = 4;
        }

        switch (type) {
            case 2:
                damage = 10;
                if (hardMode) {
                    damage = 15;
                }

                frameY = 17;
                offsetX = 2;
                offsetY = 60;
                break;
            case 3:
                damage = 20;
                if (hardMode) {
                    damage = 25;
                }

                frameY = 51;
                offsetX = -20;
                offsetY = 64;
                break;
            case 4:
                damage = 15;
                if (hardMode) {
                    damage = 20;
                }

                frameY = 34;
                offsetX = 6;
                offsetY = 63;
                break;
            case 5:
                damage = 25;
                if (hardMode) {
                    damage = 30;
                }

                frameY = 68;
                offsetX = -5;
                offsetY = 72;
                break;
            default:
                break;
        }

        int x = slotPositions[slot << 1];
        int y = slotPositions[(slot << 1) + 1];
        if (gameState != 2 && gameOverTimer < 0 && completeTimer < 0 && stageClearTimer < 0) {
            ++projectileFrame[slot];
            // Past 51 the projectile is gone, whether or not it was shot down.
            if (projectileFrame[slot] > 51) {
                projectileState[slot] = 0;
                projectileDrift[slot] = 0;
                return;
            }
        }

        // Shot down on boss levels 3, 5 and 7, it explodes where it is. The counter set to 31 by
        // shootSlot rises 6 per paint, so the explosion cell, frame - 3, goes 0, 0, 1, 1 before
        // the counter passes 51.
        if ((projectileState[slot] & 0xff) == 1) {
            if (level == 3 || level == 5 || level == 7) {
                graphics.setClip(x + offsetX, y - offsetY, 16, 16);
                graphics.drawImage(explosionImage, x - 16 * (frame - 3) + offsetX, y - offsetY, 20);
                graphics.setClip(0, 0, 176, 208);
                projectileFrame[slot] += 5;
                return;
            }

            // On other levels a shot-down projectile drifts sideways away from the middle, 5 px
            // further each paint, and is removed beyond x 186 or -10.
            if (projectileDrift[slot] > 0) {
                projectileDrift[slot] += 5;
                if (slotPositions[slot << 1] + projectileDrift[slot] > 186) {
                    projectileState[slot] = 0;
                    projectileDrift[slot] = 0;
                    return;
                }
            }

            if (projectileDrift[slot] < 0) {
                projectileDrift[slot] -= 5;
                if (slotPositions[slot << 1] + projectileDrift[slot] < -10) {
                    projectileState[slot] = 0;
                    projectileDrift[slot] = 0;
                    return;
                }
            }
        } else if (frame > 3) {
            if (type > 2) {
                if (soundOn) {
                    sounds[4].play();
                }

                projectileState[slot] &= 0xff00;
                projectileFrame[slot] = 31;
                projectileState[slot] |= 1;
            } else {
                projectileState[slot] = 0;
            }

            takeDamage(damage);
            return;
        }

        graphics.setClip(x + projectileDrift[slot] + offsetX, y - offsetY, 17, 17);
        graphics.drawImage(projectileImage, x + projectileDrift[slot] - 17 * frame + offsetX, y - offsetY - frameY, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the boss in bossSlot, 75 px tall from 75 px above the slot's y, using the level's row
     * of bossImage. It runs the attack and hit animations and shows the health above the boss.
     * After the boss dies it counts stageClearTimer and, past 40, moves on to the next level's
     * story.
     */
    private static void paintBoss(Graphics graphics) {
        int x = slotPositions[bossSlot << 1];
        int y = slotPositions[(bossSlot << 1) + 1] - 75;
        if (bossHealth < 1) {
            int frameX = 0;
            int width = 0;
            switch (level) {
                case 1:
                    frameX = 0;
                    width = 25;
                    break;
                case 3:
                    frameX = 25;
                    width = 40;
                    break;
                case 5:
                    frameX = 65;
                    width = 20;
                    break;
                case 7:
                    frameX = 85;
                    width = 25;
                    break;
                default:
                    break;
            }

            graphics.setClip(x - width / 2, y + 25, width, 50);
            graphics.drawImage(bossDeadImage, x - width / 2 - frameX, y + 25, 20);
            graphics.setClip(0, 0, 176, 208);
            // stageClearTimer counts paints from 1; past 40 the next level is saved and its story
            // opened.
            ++stageClearTimer;
            if (stageClearTimer > 40) {
                stageClearTimer = -1;
                ++level;
                saveGame();
                setScreen(11);
            }
            return;
        }

        // Each boss level has its own row in bossImage, its own sprite width, and a label offset
        // that centres the health number.
        int frameY = 0;
        int width = 0;
        int labelOffset = -18;
        if (level == 1) {
            frameY = 0;
            width = 60;
        } else if (level == 3) {
            frameY = 75;
            width = 43;
            labelOffset = -12;
        } else if (level == 5) {
            frameY = 150;
            width = 42;
            labelOffset = -12;
        } else if (level == 7) {
            frameY = 225;
            width = 55;
            labelOffset = -15;
        }

        switch (bossState) {
            case 1:
                graphics.setClip(x - width / 2, y, width, 75);
                graphics.drawImage(bossImage, x - width / 2, y - frameY, 20);
                break;
            // attackFrame starts at 40 (see update) and falls by one per paint. Above 30 it shows
            // the wind-up cell and from 26 to 30 the firing cell, launching the level's projectile
            // at 26 if the slot has none. Then it shows the rest cell until bossFrame drops below
            // 0 and the boss goes idle in a random slot. On level 3 in normal mode this takes 38
            // paints.
            case 2: {
                int frameX = 0;
                int attackFrame = bossFrame + level + (hardMode ? 5 : 0);
                if (attackFrame > 30) {
                    if (level == 1) {
                        frameX = 59;
                    } else if (level == 3) {
                        frameX = 43;
                    } else if (level == 5) {
                        frameX = 42;
                    } else if (level == 7) {
                        frameX = 55;
                    }
                } else if (attackFrame > 25) {
                    if (level == 1) {
                        frameX = 120;
                    } else if (level == 3) {
                        frameX = 86;
                    } else if (level == 5) {
                        frameX = 84;
                    } else if (level == 7) {
                        frameX = 110;
                    }

                    if (attackFrame == 26 && projectileState[bossSlot] == 0) {
                        projectileFrame[bossSlot] = 0;
                        // Projectile type by level: 2 on level 1, 4 on level 3, 3 on level 5 and 5
                        // on level 7.
                        int projectileType = 2;
                        if (level == 3) {
                            projectileType = 4;
                        } else if (level == 5) {
                            projectileType = 3;
                        } else if (level == 7) {
                            projectileType = 5;
                        }

                        projectileState[bossSlot] = projectileType << 8;
                    }
                } else {
                    frameX = 0;
                }

                graphics.setClip(x - width / 2, y, width, 75);
                graphics.drawImage(bossImage, x - frameX - width / 2, y - frameY, 20);
                if (--bossFrame < 0) {
                    bossState = 1;
                    bossSlot = randomInt(slotCount);
                }
                break;
            }
            // A hit shows the hit marker for bossFrame + 1 paints, 4 or 3 in hard mode, then the
            // boss goes idle. On level 7 it moves to the first slot that holds a person, if any,
            // and otherwise to a random slot.
            case 3:
                graphics.setClip(x - width / 2, y, width, 75);
                graphics.drawImage(bossImage, x - width / 2, y - frameY, 20);
                graphics.drawImage(bossHitImage, x, y + 15, 17);
                if (--bossFrame < 0) {
                    if (level == 7) {
                        bossSlot = -1;

                        for (int slot = 0; slot < slotCount && bossSlot == -1; ++slot) {
                            if (civilianState[slot] != 0) {
                                bossSlot = slot;
                            }

                            bossTimer = 25 - level;
                        }

                        if (bossSlot == -1) {
                            bossSlot = randomInt(slotCount);
                        }
                    } else {
                        bossSlot = randomInt(slotCount);
                    }

                    bossState = 1;
                }
                break;
            default:
                break;
        }

        // Shorter numbers move the label right 5 px per missing digit: 100 uses the base offset,
        // 95 adds 5 and 5 adds 10.
        if (bossHealth < 100) {
            labelOffset += 5;
        }

        if (bossHealth < 10) {
            labelOffset += 5;
        }

        drawNumber(bossHealth, x + labelOffset, y - 20, 20, 0, graphics);
        graphics.setClip(0, 0, 176, 208);
    }

    // draws up to five digits; a RIGHT anchor draws them from right to left
    private static void drawNumber(int value, int x, int y, int anchor, int font, Graphics graphics) {
        // Digits are 8 px apart, each drawn as the character of text 34 at the digit's value.
        int offset = 0;
        int direction = 1;
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            direction = -1;
        }

        // A negative value gets character 11 of that text in front and is then drawn as its
        // absolute value.
        if (value < 0) {
            FontRenderer.drawSubstring(graphics, 0, 34, 11, 1, x, y, anchor, FULL_CLIP);
            offset = direction * 8;
            value = -value;
        }

        if (value < 10) {
            FontRenderer.drawSubstring(graphics, font, 34, value, 1, x + offset, y, anchor, FULL_CLIP);
            return;
        }

        // A left anchor draws the most significant digit first. Values up to 99999 show in full,
        // since the top digit is taken modulo 100000.
        if (direction > 0) {
            if (value > 9999) {
                FontRenderer.drawSubstring(graphics, font, 34, value % 100000 / 10000, 1, x + offset, y, anchor, FULL_CLIP);
                offset += direction * 8;
            }

            if (value > 999) {
                FontRenderer.drawSubstring(graphics, font, 34, value % 10000 / 1000, 1, x + offset, y, anchor, FULL_CLIP);
                offset += direction * 8;
            }

            if (value > 99) {
                FontRenderer.drawSubstring(graphics, font, 34, value % 1000 / 100, 1, x + offset, y, anchor, FULL_CLIP);
                offset += direction * 8;
            }

            if (value > 9) {
                FontRenderer.drawSubstring(graphics, font, 34, value % 100 / 10, 1, x + offset, y, anchor, FULL_CLIP);
                offset += direction * 8;
            }

            FontRenderer.drawSubstring(graphics, font, 34, value % 10, 1, x + offset, y, anchor, FULL_CLIP);
            return;
        }

        // A right anchor draws the least significant digit first, each next one 8 px further left.
        // 305 at x 171 puts 5 at 171, 0 at 163 and 3 at 155.
        FontRenderer.drawSubstring(graphics, font, 34, value % 10, 1, x + offset, y, anchor, FULL_CLIP);
        offset += direction * 8;
        if (value > 9) {
            FontRenderer.drawSubstring(graphics, font, 34, value % 100 / 10, 1, x + offset, y, anchor, FULL_CLIP);
            offset += direction * 8;
        }

        if (value > 99) {
            FontRenderer.drawSubstring(graphics, font, 34, value % 1000 / 100, 1, x + offset, y, anchor, FULL_CLIP);
            offset += direction * 8;
        }

        if (value > 999) {
            FontRenderer.drawSubstring(graphics, font, 34, value % 10000 / 1000, 1, x + offset, y, anchor, FULL_CLIP);
            offset += direction * 8;
        }

        if (value > 9999) {
            FontRenderer.drawSubstring(graphics, font, 34, value % 100000 / 10000, 1, x + offset, y, anchor, FULL_CLIP);
        }
    }

    /**
     * Draws six dots of one or two pixels at new random spots each paint, inside the 50 by 30 area
     * from (86, 63), in the graphics' current colour.
     */
    private static void paintSparks(Graphics graphics) {
        int dx = randomInt(50);
        int dy = randomInt(30);
        graphics.drawLine(86 + dx, 63 + dy, 86 + dx, 63 + dy);
        dx = randomInt(50);
        dy = randomInt(30);
        graphics.drawLine(87 + dx, 63 + dy, 86 + dx, 63 + dy);
        dx = randomInt(50);
        dy = randomInt(30);
        graphics.drawLine(87 + dx, 63 + dy, 86 + dx, 63 + dy);
        dx = randomInt(50);
        dy = randomInt(30);
        graphics.drawLine(87 + dx, 63 + dy, 86 + dx, 63 + dy);
        dx = randomInt(50);
        dy = randomInt(30);
        graphics.drawLine(87 + dx, 63 + dy, 86 + dx, 63 + dy);
        dx = randomInt(50);
        dy = randomInt(30);
        graphics.drawLine(87 + dx, 63 + dy, 86 + dx, 63 + dy);
    }

    /**
     * Draws each shown bullet hole as one cell of effectImage and steps its animation up to cell
     * 3, where it stays for the rest of the level.
     */
    private static void paintEffects(Graphics graphics) {
        for (int i = 0; i < effectCount; ++i) {
            if (effectFrame[i] != -1) {
                graphics.setClip(effectX[i], effectY[i], effectWidth, effectHeight);
                graphics.drawImage(effectImage, effectX[i] - effectFrame[i] * effectWidth, effectY[i], 20);
                graphics.setClip(0, 0, 176, 208);
                if (effectFrame[i] != 3) {
                    ++effectFrame[i];
                }
            }
        }
    }

    // returns true when the shot hit something in the slot
    private static boolean shootSlot(int slot) {
        // Layers are checked front to back: balcony (level 0, slot 1), person, projectile, enemy
        // or bonus, then boss. Outside a bomb the first layer hit ends the shot; during a bomb
        // every layer in the slot is hit. An unshot balcony enemy gives 200 points and goes to
        // phase 1, with 30 ticks until the door closes.
        if (level == 0 && slot == 1 && balconyState != 0 && (balconyState & 0xff) != 1) {
            score += 200;
            if (score > 99999) {
                score = 99999;
            }

            balconyState &= 0xff00;
            balconyState |= 1;
            balconyTimer = 30;
            if (!bombing) {
                return true;
            }
        }

        int state = enemyState[slot];
        // Shooting an unhurt civilian costs 500 points, and on level 7 it ends the game. Shooting
        // a hostage costs 350 points and breaks the window. The popup starts 90 px above the
        // person's base.
        if (civilianState[slot] != 0 && (civilianState[slot] & 0xff) != 1) {
            if ((civilianState[slot] >> 8 & 0xff) == 6) {
                popupScore[slot] = -500;
                score -= 500;
                if (level == 7) {
                    popupScore[slot] = 0;
                    if (soundOn) {
                        sounds[2].play();
                    }

                    gameOverTimer = 25;
                    deleteSavedGame();
                }
            } else if ((civilianState[slot] >> 8 & 0xff) == 7) {
                windowBreakFrames = 9;
                windowOccupied = false;
                enemyTimer[slot] += 10;
                popupScore[slot] = -350;
                score -= 350;
            }

            popupY[slot] = slotPositions[(slot << 1) + 1] - civilianOffset[slot] - 75 - 15;
            if (score < 0) {
                score = 0;
            }

            // Phase 1 marks the person as shot, and an offset of -1 makes paintGame move them up
            // and off.
            civilianState[slot] &= 0xff00;
            civilianOffset[slot] = -1;
            civilianState[slot] |= 1;
            if (!bombing) {
                return true;
            }
        }

        // An incoming projectile is shot down: phase 1, with its counter at 31 for the explosion
        // or drift in paintProjectile.
        if (projectileState[slot] != 0 && (projectileState[slot] & 0xff) == 0) {
            projectileState[slot] &= 0xff00;
            projectileFrame[slot] = 31;
            projectileState[slot] |= 1;
            if (level != 3 && level != 5 && level != 7) {
                // On non-boss levels it drifts away from the middle: right from slots right of x
                // 88, left otherwise.
                if (slotPositions[slot << 1] > 88) {
                    projectileDrift[slot] = 1;
                } else {
                    projectileDrift[slot] = -1;
                }
            } else if (soundOn) {
                sounds[4].play();
            }

            if (!bombing) {
                return true;
            }
        }

        // On non-boss levels points and hits depend on type: 1 gives 100 and 1 hit, 2 gives 200
        // and 2, 3 gives 250 and 3. Any type then shows its dead sprite while the offset of 30
        // counts down.
        if (state != 0 && (state & 0xff) != 1) {
            switch (state >> 8 & 0xff) {
                case 1:
                case 2:
                case 3:
                    if (level % 2 != 1) {
                        popupY[slot] = slotPositions[(slot << 1) + 1] - enemyOffset[slot] - 75 - 15;
                        int points;
                        if ((state >> 8 & 0xff) == 1) {
                            ++hits;
                            points = 100;
                        } else if ((state >> 8 & 0xff) == 2) {
                            hits += 2;
                            points = 200;
                        } else {
                            hits += 3;
                            points = 250;
                        }

                        popupScore[slot] = points;
                        score += points;
                        if (score > 99999) {
                            score = 99999;
                        }
                    }

                    enemyState[slot] &= 0xff00;
                    enemyState[slot] |= 1;
                    enemyOffset[slot] = 30;
                    // In the window slot of levels 2 and 6, a type 2 or 3 enemy breaks the window.
                    // The slot is cleared at once, and both of its timers get 10 more ticks.
                    if ((level == 2 && slot == 2 || level == 6 && slot == 2) && (state >> 8 & 0xff) != 1) {
                        windowBreakFrames = 9;
                        windowOccupied = false;
                        enemyState[slot] = 0;
                        enemyTimer[slot] += 10;
                        civilianTimer[slot] += 10;
                    }
                    break;
                // A bomb destroys a box without its bonus and sets a short wait of 11 to 20 ticks
                // less the level.
                case 4: {
                    if (bombing) {
                        enemyState[slot] = 0;
                        if (level == 2 && slot == 2 || level == 6 && slot == 2) {
                            windowOccupied = false;
                        }

                        enemyTimer[slot] = 20 - level - randomInt(10);
                        break;
                    }

                    enemyOffset[slot] = 30;
                    // A shot opens the box; a roll of 7 to 11 decides it. 9 gives 10 health up to
                    // 100, 10 double guns, 8 gives 20 ammo up to 99, 11 one bomb up to 5, and 7
                    // nothing. The slot's type becomes the roll, or 12 for 7, and the offset of 30
                    // sets how long it shows.
                    int bonus = randomInt(5) + 7;
                    if (bonus == 9) {
                        health += 10;
                        if (health > 100) {
                            health = 100;
                        }

                        enemyState[slot] = 2304;
                        break;
                    }

                    if (bonus == 10) {
                        enemyState[slot] = 2560;
                        doubleGunPickup = true;
                        break;
                    }

                    if (bonus == 8) {
                        ammo += 20;
                        if (ammo > 99) {
                            ammo = 99;
                        }

                        enemyState[slot] = 2048;
                        break;
                    }

                    if (bonus == 11) {
                        ++bombs;
                        if (bombs > 5) {
                            bombs = 5;
                        }

                        enemyState[slot] = 2816;
                        break;
                    }

                    enemyState[slot] = 3072;
                    break;
                }
                default:
                    break;
            }

            if (!bombing) {
                return true;
            }
        }

        // Each hit costs the boss 5, so 20 hits take it from 100 to 0. isLevelComplete checks the
        // health after the shot.
        if (level % 2 == 1 && bossSlot == slot) {
            bossState = 3;
            bossFrame = 3;
            if (hardMode) {
                bossFrame = 2;
            }

            bossHealth -= 5;
            return true;
        }

        return false;
    }

    /**
     * Marks a random bullet hole near a missed slot, from the index range loadLevel laid out for
     * it. A roll that lands on a hole already shown adds nothing. Slot 1 on levels 0 and 1 and all
     * of level 3 leave no hole; on level 5 a miss at slot 0 opens the door.
     */
    private static void addBulletHole(int slot) {
        switch (level) {
            case 0:
                if (slot == 0) {
                    int hole = randomInt(10);
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                } else if (slot == 2) {
                    int hole = randomInt(10) + 10;
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                }
                break;
            case 1:
                if (slot == 0) {
                    int hole = randomInt(4);
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                } else if (slot == 2) {
                    int hole = randomInt(4) + 4;
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                }
                break;
            case 2:
            case 6:
                if (slot == 0) {
                    int hole = randomInt(4);
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                } else if (slot == 1) {
                    int hole = randomInt(12) + 4;
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                }

                if (slot == 2) {
                    int hole = randomInt(6) + 16;
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                } else if (slot == 3) {
                    int hole = randomInt(6) + 22;
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                }
                break;
            case 4:
            case 7:
                if (slot == 0) {
                    int hole = randomInt(4);
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                } else if (slot == 1) {
                    int hole = randomInt(5) + 4;
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                }

                if (slot == 2) {
                    int hole = randomInt(4) + 9;
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                } else if (slot == 3) {
                    int hole = randomInt(4) + 13;
                    if (effectFrame[hole] == -1) {
                        effectFrame[hole] = 0;
                    }
                }
                break;
            case 5:
                if (slot == 0 && doorFrame == 0) {
                    doorFrame = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the options and high-score table from record 1 of the SS store, in the order
     * saveSettings writes them. If the store is missing or a read fails, it sets defaults: sound
     * on, layout 0, ten rows with the same five-character name and score 0. Either way the finally
     * block turns keyLayout into the four key codes.
     */
    private static void loadSettings() {
        RecordStore store = null;
        DataInputStream dataIn = null;
        ByteArrayInputStream byteIn = null;

        try {
            store = RecordStore.openRecordStore("SS", false);
            byte[] record = store.getRecord(1);
            if (record != null && record.length > 0) {
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);
                soundOn = dataIn.readBoolean();
                keyLayout = dataIn.readInt();
                hardMode = dataIn.readBoolean();
                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 6; ++col) {
                        highScoreNames[row][col] = dataIn.readInt();
                    }
                }

                for (int row = 0; row < 10; ++row) {
                    highScores[row] = dataIn.readInt();
                }
            }
        } catch (Exception e) {
            soundOn = true;
            keyLayout = 0;
            for (int row = 0; row < 10; ++row) {
                for (int col = 0; col < 6; ++col) {
                    highScoreNames[row][col] = -1;
                }

                highScoreNames[row][0] = 15;
                highScoreNames[row][1] = 19;
                highScoreNames[row][2] = 17;
                highScoreNames[row][3] = 18;
                highScoreNames[row][4] = 14;
            }

            for (int row = 0; row < 10; ++row) {
                highScores[row] = 0;
            }
        } finally {
            switch (keyLayout) {
                case 0:
                    keyLeft = KEY_NUM4;
                    keyRight = KEY_NUM6;
                    keyFire = KEY_NUM5;
                    keyBomb = KEY_NUM2;
                    break;
                case 1:
                    keyLeft = KEY_NUM2;
                    keyRight = KEY_NUM9;
                    keyFire = KEY_POUND;
                    keyBomb = KEY_STAR;
                    break;
                case 2:
                    keyLeft = KEY_NUM4;
                    keyRight = KEY_NUM6;
                    keyFire = KEY_NUM5;
                    keyBomb = KEY_NUM7;
                    break;
                case 3:
                    keyLeft = KEY_NUM5;
                    keyRight = KEY_NUM0;
                    keyFire = KEY_NUM9;
                    keyBomb = KEY_NUM4;
                    break;
                default:
                    break;
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }

            if (byteIn != null) {
                try {
                    byteIn.close();
                } catch (IOException e) {
                }
            }

            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (IOException e) {
                }
            }

            System.gc();
        }
    }

    /**
     * Rewrites the SS store as one record: sound, layout, hard mode, the 60 name ints row by row
     * and the 10 scores. Deleting the store first makes this record ID 1, the one loadSettings
     * reads. Write failures are ignored.
     */
    private static void saveSettings() {
        RecordStore store = null;
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;

        try {
            RecordStore.deleteRecordStore("SS");
        } catch (Exception e) {
        }

        try {
            try {
                store = RecordStore.openRecordStore("SS", true);
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);
                dataOut.writeBoolean(soundOn);
                dataOut.writeInt(keyLayout);
                dataOut.writeBoolean(hardMode);
                for (int row = 0; row < 10; ++row) {
                    for (int col = 0; col < 6; ++col) {
                        dataOut.writeInt(highScoreNames[row][col]);
                    }
                }

                for (int row = 0; row < 10; ++row) {
                    dataOut.writeInt(highScores[row]);
                }

                byte[] data = byteOut.toByteArray();
                store.addRecord(data, 0, data.length);
            } catch (Exception e) {
            }
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }

            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (IOException e) {
                }
            }

            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Subtracts damage and starts the red flash. At 0 health it holds health at 0, plays the death
     * sound, starts the 25-paint game-over banner (which also halts update) and deletes the saved
     * game, so no saved run remains.
     */
    private static void takeDamage(int amount) {
        flashFrame = 1;
        health -= amount;
        if (health <= 0) {
            if (soundOn) {
                sounds[2].play();
            }

            health = 0;
            gameOverTimer = 25;
            deleteSavedGame();
        }
    }

    /**
     * Pauses a running game when the canvas is hidden; it stays paused until -6.
     */
    public final void hideNotify() {
        if (screen == 3 && gameState == 1) {
            gameState = 2;
        }
    }

    /**
     * Moves the splash screens on as a key would: 0 to 1, and 1 to the menu after dropping the
     * splash image. Other screens are left alone, so a call after the player has skipped ahead
     * does nothing.
     */
    public static void advanceScreen() {
        switch (screen) {
            case 0:
                setScreen(1);
                return;
            case 1:
                backgroundImage = null;
                setScreen(2);
                break;
            default:
                break;
        }
    }

    private static void selectMenuItem() {
        // Runs the chosen entry once paintMenu's selection animation ends; each case opens the
        // matching screen.
        System.gc();
        // without a saved game the "continue" entry is missing from the menu
        switch (selectedMenuItem + (canContinue ? 0 : 1)) {
            case 0:
                canContinue = false;
                // Continue: with a saved run loaded, startGame shows its level's story. Otherwise
                // the game left with -7 is shown again, still paused.
                if (resumeSaved) {
                    startGame();
                    return;
                }

                loading = false;
                setScreen(3);
                return;
            case 1:
                // The menu images are dropped for the difficulty screen; initMenu and setScreen(7)
                // reload them when needed.
                cursorImage = null;
                menuItemImage = null;
                setScreen(10);
                return;
            case 2:
                setScreen(9);
                return;
            case 3:
                setScreen(6);
                return;
            case 4:
                setScreen(8);
                return;
            case 5:
                setScreen(12);
                return;
            case 6:
                // gameState 3 ends both run loops before M.quit is called.
                gameState = 3;
                M.quit();
                break;
            default:
                break;
        }
    }

    /**
     * Drops every play sprite and then reloads them all, so the old images can be collected before
     * the new ones take memory. loadLevel later clears bossDeadImage and reloads it only on boss
     * levels.
     */
    private static void loadImages() {
        debrisImage = null;
        explosionImage = null;
        gunImage = null;
        statusBarImage = null;
        enemy1Image = null;
        muzzleFlashImage = null;
        enemy3Image = null;
        enemy2Image = null;
        deadEnemyImage = null;
        ropeImage = null;
        bonusImage = null;
        civilianImage = null;
        hostageImage = null;
        projectileImage = null;
        bossImage = null;
        bossHitImage = null;
        System.gc();
        debrisImage = loadImage("/d.png");
        bossImage = loadImage("/bs.png");
        bossDeadImage = loadImage("/bd.png");
        bossHitImage = loadImage("/bl.png");
        explosionImage = loadImage("/e.png");
        gunImage = loadImage("/g.png");
        statusBarImage = loadImage("/sb.png");
        enemy1Image = loadImage("/e1.png");
        muzzleFlashImage = loadImage("/ef.png");
        enemy3Image = loadImage("/e3.png");
        enemy2Image = loadImage("/e2.png");
        deadEnemyImage = loadImage("/ed.png");
        ropeImage = loadImage("/r.png");
        bonusImage = loadImage("/bn.png");
        civilianImage = loadImage("/fb.png");
        hostageImage = loadImage("/fn.png");
        projectileImage = loadImage("/tw.png");
        loading = false;
    }

    /**
     * Checks the level goal after a shot or bomb. On levels 0, 2, 4 and 6 the hits must pass 60,
     * 85, 110 or 135; level 0 thus needs 61, such as 21 type-3 enemies at 3 each. On boss levels
     * the goal is the boss's health at 0. That adds 1000 points, 200 more on level 3, 400 on level
     * 5 and 1000 on level 7, and starts stageClearTimer.
     */
    private static boolean isLevelComplete() {
        switch (level) {
            case 0:
                if (hits > 60) {
                    return true;
                }
                break;
            case 1:
            case 3:
            case 5:
            case 7:
                if (bossHealth <= 0) {
                    score += 1000;
                    if (level == 3) {
                        score += 200;
                    } else if (level == 5) {
                        score += 400;
                    }

                    if (level == 7) {
                        score += 1000;
                    }

                    stageClearTimer = 1;
                    return true;
                }
                break;
            case 2:
                if (hits > 85) {
                    return true;
                }
                break;
            case 4:
                if (hits > 110) {
                    return true;
                }
                break;
            case 6:
                if (hits > 135) {
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Returns the first row whose score is lower than the current score, or -1. A tie doesn't rank
     * above the existing entry.
     */
    private static int findHighScoreRank() {
        for (int rank = 0; rank < 10; ++rank) {
            if (score > highScores[rank]) {
                return rank;
            }
        }

        return -1;
    }
}
