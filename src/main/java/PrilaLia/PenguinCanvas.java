/*
 * Draws every screen of a small penguin racing game on a full-screen canvas and turns key presses
 * into input flags. paint chooses what to draw from loading and mode, then from screen, stage or
 * showResult, and reads the LevelData, Player and ScoreStore objects built in the constructor.
 * Several paint branches also move state on, such as breaking floes, snowball debris and one-paint
 * D-pad highlights, so each repaint advances those effects by one step. keyPressed queues a code
 * and locks the queue until release, and processKeys sets a flag from the front code and shifts it
 * out once the queue is unlocked. loadGameImages and loadMenuImages swap the large image sets
 * between the menu and the race.
 */
package PrilaLia;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia FullCanvas, so paint owns the whole display and the soft keys reach keyPressed
 * as raw codes, -6 for the left one and -7 for the right one.
 */
public class PenguinCanvas extends FullCanvas {

    /**
     * Top-level screen selector for paint: -2 and -1 show the two opening logos, 0 the animated
     * company logo, 1 the title menu, 2 the race, and 3 and 100 the result steps, 100 with an
     * extra two-line notice. It starts at -2, so the first paint shows the first logo.
     */
    protected int mode = -2;

    /**
     * Intro images. loadGameImages drops companyLogo, studioLogo and flashImage, and also logo and
     * menu, before it loads the race sheets, so these must not be drawn after that call.
     */
    private Image companyLogo = null;
    private Image logo = null;
    private Image background = null;
    private Image snow = null;
    /**
     * Shared sheet for HUD pieces: digits sit in the row at y 13, one 6 px cell per value, next to
     * snowflake, snowball and icon cells that the drawing code picks by fixed offsets.
     */
    private Image statusSprites = null;
    private Image ice = null;
    private Image skyImage = null;
    private Image penguin = null;
    private Image icon = null;
    private Image menu = null;
    private Image cloud;
    private Image shadow = null;
    /**
     * Frame drawn over the four D-pad squares in the race HUD, after the squares are filled.
     */
    private Image key = null;
    private Image barrier = null;
    private Image water = null;
    private Image studioLogo = null;
    /**
     * Sheet of 8 by 9 px flash cells that mode 0 steps through on intro frames 6 to 11.
     */
    private Image flashImage = null;
    /**
     * Race sheets. loadGameImages fills scenery, holdback and snowman together with penguin, and
     * loadMenuImages drops all of them except holdback.
     */
    protected Image scenery;
    protected Image holdback;
    protected Image snowman;
    /**
     * Package-private, like mboxLogo; both are set to null and garbage-collected by the first
     * paint in mode 0.
     */
    Image monternetLogo = null;
    Image mboxLogo = null;
    Image demoImage = null;

    /**
     * Frame counter for the opening logos: mode -2 widens its reveal by 10 px per frame, and mode
     * 0 uses it to drop the logo in and to step the flash.
     */
    int introFrame = 0;
    /**
     * Vertical reference for track obstacles; each obstacle type is centred between 0 and 10 px
     * above it.
     */
    protected int baseY = 96;
    /**
     * Top of the ground strip: tile clips run from here down to y 128, and the water strip under
     * each tile starts 44 px lower.
     */
    protected int horizonY = 72;
    int tick = 0;
    /**
     * Shared by paint and drawSnowfall. Java's % keeps the sign of nextInt(), so nextInt() % 2
     * gives -1, 0 or 1 and nextInt() % 10 gives -9 to 9; the Math.abs(nextInt()) % n form gives
     * picks from 0 to n - 1.
     */
    Random random = new Random();
    /**
     * Number of red pips drawn on the settings page, 9 px apart starting at x 37.
     */
    int volumeLevel = 0;

    /**
     * Cells of the holdback sheet as {x, y, width, height}. Rows 0, 1, 2 and 5 are indexed
     * directly by an obstacle type from tiles[i][1], and rows 3 and 4 give the two floating ice
     * looks. Drawing clips to width and height at the target spot and shifts the image left and up
     * by x and y, so only that cell shows.
     */
    protected int[][] spriteBounds = { { 0, 0, 12, 40 }, { 12, 0, 12, 32 }, { 30, 0, 16, 32 },
            { 52, 0, 36, 20 }, { 54, 20, 35, 20 }, { 54, 40, 28, 15 } };
    /**
     * Cells of the scenery sheet as {x, y, width, height}, indexed by the sprite type in
     * spriteRows[i][0]; with four rows that type must stay between 0 and 3.
     */
    protected int[][] tileRects = { { 0, 0, 14, 19 }, { 15, 0, 12, 19 }, { 0, 19, 14, 11 }, { 28, 0, 17, 15 } };

    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Set by processKeys from the front of the key queue and cleared only by resetFlags. A held
     * key stays at the front, so its flag is set again on every processKeys call until release.
     */
    protected boolean upPressed = false;
    protected boolean downPressed = false;
    protected boolean leftPressed = false;
    protected boolean rightPressed = false;
    protected boolean firePressed = false;
    /**
     * Set by key code 48, the Canvas KEY_NUM0 code, which is checked before any game action
     * mapping.
     */
    protected boolean giveUpPressed = false;
    /**
     * Set by every keyPressed, whether or not the code gets into the queue.
     */
    protected boolean keyHit = false;
    /**
     * Set from the raw FullCanvas soft-key codes: -6 sets leftSoftPressed and -7 sets
     * rightSoftPressed.
     */
    protected boolean leftSoftPressed = false;
    protected boolean rightSoftPressed = false;

    // Direction pad highlights on the HUD, cleared after one frame
    protected boolean flashUp = false;
    protected boolean flashDown = false;
    protected boolean flashLeft = false;
    protected boolean flashRight = false;

    /**
     * Number of occupied slots at the front of keyQueue. enqueueKey refuses a new code once this
     * reaches queueCapacity - 1, so at most 3 codes wait and only slots 0 to 3 of the six-slot
     * array are ever written.
     */
    protected int queueSize = 0;
    /**
     * Only the first 4 slots of keyQueue take part. Because at most 3 are filled, the slot at
     * index queueSize is always empty, which lets shiftKeyQueue copy it down as the new empty end.
     */
    protected int queueCapacity = 4;
    // 127 marks an empty slot
    protected byte[] keyQueue = { 127, 127, 127, 127, 127, 127 };
    protected int lastKey = 0;
    /**
     * True from keyPressed until keyReleased or the next shiftKeyQueue. While set, enqueueKey
     * drops new codes and processKeys leaves the front code in place.
     */
    protected boolean keyLocked = false;
    /**
     * Shared animation counter for menu slides, result steps and popups; each branch turns it into
     * an offset, for example the screen 6 menu slide puts the panel at x 42 when it is 4 and at
     * -22 when it is 0. returnToMain sets it back to 8.
     */
    protected int scrollStep = 8;
    protected boolean raceRunning = false;
    protected boolean ready = false;
    protected boolean finished = false;
    /**
     * Menu sub-screen in mode 1: 0 to 8 are the slide-in, idle and slide-out steps of the title
     * menu, 9 the wipe to loading and 10 the option pages.
     */
    protected int screen = 0;
    /**
     * Option pages on screen 10 are drawn only while this equals 1.
     */
    protected int subState = 0;
    /**
     * Index into menuItems. On screen 10, values 1 to 4 pick the settings, help, list and records
     * pages; on screen 9, value 0 adds the loading label.
     */
    protected int menuIndex = 0;
    /**
     * Settings row that gets the highlight box: 0 for volume, any other value for the level row.
     */
    protected int highlightRow = 0;
    /**
     * 1-based level that the settings page marks in its 3 by 3 grid.
     */
    protected int selectedLevel = 1;
    /**
     * Step inside the current mode's sequence, read by the result screens, the card popup and the
     * message box; returnToMain resets it to 0.
     */
    protected int stage = 0;
    /**
     * Drives the loading screen: the dots cycle with loadingFrame % 3 and the bar grows 5 px per
     * frame.
     */
    protected int loadingFrame = 0;
    /**
     * When true, paint draws only the loading screen and then the demoImage overlay.
     */
    protected boolean loading = false;
    private Display display = null;

    /**
     * Shared level state. The Player built in the constructor is bound to this same object, and
     * paint reads the map, floes, sprites, cards and race time from it.
     */
    protected LevelData gameState = null;
    protected Player player = null;
    /**
     * stageScores holds one record per level, read with currentLevel - 1; a value of 0 means no
     * record, which the result screens treat like a new best.
     */
    protected ScoreStore scoreStore = null;

    /**
     * Parity switches the card icon in the race HUD: even values fill it, odd values leave it
     * blank.
     */
    protected byte blinkState = 0;

    /**
     * Help text drawn one character at a time by the menuIndex 2 page; a '\n' forces a line break
     * there, and page breaks are worked out while the page is painted.
     */
    static String rulesText = "      极地运动会隆重开幕！我们全能的坏企鹅也报名参加了。为了讨可爱的妮可欢心，一定要好好表现，勇夺锦标哦！\n操作指南：\n向左加速：4或左\n向右加速：6或右\n下蹲：8或下\n跳跃：2或上\n大力跳：下蹲按跳\n放弃赛点：0\n比赛规则：\n在最短时间内越过障碍到达终点。落入冰洞、落水、撞上雪人、被雪球砸到，均视为违例。每次违例都将被黄牌警告，并返回前一赛点重新起跑。赛点用小红旗标出。当黄牌累计得到红牌时，将被淘汰出局。\n比赛技巧：\n一、时刻注意左下角速度值，不同速度将导致完全不同的结果哦！\n二、下蹲大力跳更高更远，飞渡冰海的感觉非常棒！\n三、湿滑的赛道上，踩着滑板的你是无法完全停下的！\n四、欲速则不达，时机和节奏感才能保证冰上运动的爽快！\n五、尽量不要撞碎浮冰，否则……\n六、按0可以放弃当前赛点，但是，尽力做一只倔强的坏企鹅吧！\n服务电话：\n0000-0000000\n000000000000\n服务邮箱：\nservice@studio.example";
    /**
     * Nine entries read with currentLevel - 1, so levels run from 1 to 9; trackConditions and tips
     * use the same indexing.
     */
    static String[] trackNames = {
        "第一赛道", "第二赛道", "第三赛道",
        "第四赛道", "第五赛道", "第六赛道",
        "第七赛道", "第八赛道", "最终赛道" };
    /**
     * Result lines: index 0 when the time exceeds the record by more than 100, 1 when it ties or
     * trails by up to 100, and 2 for a first result or a new record.
     */
    static String[] resultMessages = {
        "不要气馁，加油啊！",
        "   还可以更好！  ", "耶，赛道最好成绩！" };
    static String[] trackConditions = {
        "   干燥   ", "   湿滑   ", "   干燥   ",
        "   干燥   ", "   湿滑   ", "   湿滑   ",
        "   干燥   ", "异常湿滑 ", "异常湿滑" };
    /**
     * One tip per level, shown in the message box when messageType is 1.
     */
    static String[] tips = {
        "极地运动会隆重开幕！美丽的妮可在终点线等着你呢！",
        "溜冰可以很快，但踩着滑板是无法停下来的哦！",
        "掌握好连续跳跃的时机和力度，来个凌波微步！",
        "浮冰是方便又危险的落点，绝不能被碰撞，小心哦！",
        "随时注意躲开雪人和他投掷的雪球！",
        "小心，被障碍困住后就只能按 0 求助了！",
        "小心利用浮冰跳跃，撞碎了可能导致比赛结束哦！",
        "谁说企鹅不会飞？不要翅膀，用你的滑板！",
        "最后的赛道！朝着终点线上的妮可前进，加油！" };
    /**
     * Six labels; only the one at menuIndex is drawn, inside the menu panel between two arrows.
     */
    static String[] menuItems = {
        "开始", "设置", "帮助", "寻宝", "赛况", "退出" };
    /**
     * In mode 2, true shows the level intro card in place of the race view; returnToMain clears
     * it.
     */
    protected boolean showResult = false;
    /**
     * 28 lines shown 6 per page by the menuIndex 3 page, so pages 0 to 4 exist and page 4 holds
     * the last four lines.
     */
    static String[] creditLines = {
        "雪原最劲推介", "  王牌小兵系列：", "    《3D坦克大战》", "    《3D机甲特勤》",
        "    《3D特种精英》", "    《火星任务》", "    《敌后武工队》", "    《王牌小兵》",
        "  坏企鹅系列：", "    《极地运动家》", "    《太空骇客》", "    《炼狱魔龙》",
        "    《冰岛惊魂》", "    《坏企鹅》", "    《坏企鹅II》", "  十三姨探案系列：",
        "    《孤岛迷案》", "  纳米系列：", "    《纳米小子》", "  角色扮演：",
        "    《魔龙传奇》", "  恶搞动作游戏：", "    《魔兔之月》", "尽在梦网百宝箱：",
        "  Wap地址：", "mbox.monternet.com", "  Web地址：", "www.monternet.com" };

    /**
     * Page of creditLines on the menuIndex 3 page; the down arrow shows while it is below 4.
     */
    int creditsPage = 0;
    /**
     * Text index where each help page begins. Entry 0 is 0 by default, and painting page n stores
     * the start of page n + 1 when its sixth line break is reached, so a page's start is known
     * only after the page before it has been painted.
     */
    private short[] pageStarts = new short[10];
    /**
     * Page number shared by the help page, where the down arrow shows below 8, and the records
     * page, which has pages 0 and 1.
     */
    protected short rulesPage = 0;

    // { level, first column, last column, flag frame }
    protected int[][] platformTable = { { 1, 6, 8, 1 }, { 1, 6, 8, 1 }, { 1, 9, 9, 2 }, { 1, 17, 20, 1 },
            { 1, 21, 21, 2 }, { 1, 50, 51, 2 }, { 1, 54, 56, 1 }, { 1, 57, 57, 2 }, { 1, 101, 107, 1 },
            { 1, 108, 109, 3 }, { 1, 110, 110, 2 }, { 2, 144, 144, 2 }, { 2, 154, 154, 2 }, { 2, 165, 165, 2 },
            { 4, 23, 24, 0 }, { 4, 33, 33, 1 }, { 4, 34, 34, 2 }, { 5, 15, 18, 1 }, { 5, 19, 19, 3 },
            { 5, 20, 20, 2 }, { 5, 66, 69, 1 }, { 5, 71, 74, 3 }, { 5, 75, 75, 2 }, { 6, 77, 79, 0 },
            { 6, 107, 113, 1 }, { 6, 114, 117, 3 }, { 6, 118, 118, 2 } };
    /**
     * When true, the flickering scenery and the finish penguin keep their first frame instead of
     * picking one at random on each paint.
     */
    protected boolean steadyFrame = false;
    /**
     * Chooses between the two 16 px water frames wherever water is drawn: true uses the first cell
     * of the water sheet, false the one 16 px to its right.
     */
    protected boolean flipWater = false;
    /**
     * Parity controls the demoImage overlay drawn at the end of paint: shown on even values,
     * hidden on odd ones.
     */
    int demoBlink = 0;

    /**
     * Builds the shared state in order: LevelData first, then a Player bound to it, then zones
     * pointed at platformTable, so the level data and this canvas read the very same rows. Screen
     * size is read once here and used for every full-screen fill.
     */
    public PenguinCanvas(Display display) {
        this.display = display;
        this.gameState = new LevelData();
        this.player = new Player(this.gameState);
        this.gameState.zones = this.platformTable;
        this.scoreStore = new ScoreStore();
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();

        // All images load in one try block, so the first createImage that throws leaves that image
        // and every later one null, and the exception is dropped.
        try {
            this.companyLogo = Image.createImage("/pics/company_logo.png");
            this.studioLogo = Image.createImage("/pics/simlife.png");
            this.flashImage = Image.createImage("/pics/flash.png");
            this.background = Image.createImage("/pics/bg.png");
            this.water = Image.createImage("/pics/water.png");
            this.skyImage = Image.createImage("/pics/seasky.png");
            this.snow = Image.createImage("/pics/snow.png");
            this.ice = Image.createImage("/pics/ice.png");
            this.icon = Image.createImage("/pics/icon.png");
            this.key = Image.createImage("/pics/key.png");
            this.barrier = Image.createImage("/pics/nar.png");
            this.shadow = Image.createImage("/pics/shadow.png");
            this.statusSprites = Image.createImage("/pics/status.png");
            this.monternetLogo = Image.createImage("/pics/monternet_logo.png");
            this.mboxLogo = Image.createImage("/pics/mbox_logo.png");
            this.cloud = Image.createImage("/pics/cloud.png");
            this.demoImage = Image.createImage("/demo.png");
        } catch (Exception e) {
        }

        // A store that reports no scores gets saveStages once before first use; a store that
        // already has scores is left as it is.
        if (!this.scoreStore.hasScores()) {
            this.scoreStore.saveStages();
        }
    }

    /**
     * Hands the display to this canvas, after which the platform paints it and delivers its key
     * events here.
     */
    public void showPenguinUI() {
        this.display.setCurrent(this);
    }

    /**
     * Integer power by repeated multiplication, used to make the menu slides speed up. A negative
     * exponent gives 0, so power(2, scrollStep - 1) is 0 when scrollStep is 0 and the element
     * rests at its base spot; power(2, 3) is 8. Large results overflow int without any check.
     */
    public int power(int n, int p) {
        int t = 1;

        if (p < 0) {
            t = 0;
        } else if (p == 0) {
            t = 1;
        } else if (p == 1) {
            t = n;
        } else {
            for (int i = 0; i < p; i++) {
                t *= n;
            }
        }
        return t;
    }

    /**
     * Puts transition state back to its start: stage 0, scrollStep 8, every input flag and queued
     * key cleared, and the intro card and ready flag off. scrollStep 8 is the value at which the
     * stage 0 wipe in modes 3 and 100 covers nothing yet.
     */
    public void returnToMain() {
        this.stage = 0;
        this.scrollStep = 8;
        resetFlags();
        clearKeyQueue();
        this.showResult = false;
        this.ready = false;
    }

    /**
     * Swaps from intro and menu images to race images. The old references are dropped and
     * System.gc is requested before any new image is created, so both sets are not held at once.
     * Each race image loads only while still null, so repeat calls reuse what is loaded; a failure
     * prints a message and leaves the remaining images null.
     */
    public void loadGameImages() {
        if (this.companyLogo != null) {
            this.companyLogo = null;
            this.studioLogo = null;
            this.flashImage = null;
        }
        if (this.logo != null) {
            this.logo = null;
            this.menu = null;
        }
        System.gc();
        try {
            if (this.scenery == null) {
                this.scenery = Image.createImage("/pics/scenery.png");
            }
            if (this.holdback == null) {
                this.holdback = Image.createImage("/pics/holdback.png");
            }
            if (this.penguin == null) {
                this.penguin = Image.createImage("/pics/penguin.png");
            }
            if (this.snowman == null) {
                this.snowman = Image.createImage("/pics/snowman.png");
            }
        } catch (Exception e) {
            System.out.println("load image error");
        }
    }

    /**
     * Reverse swap for the menu: drops penguin, snowman and scenery, keeps holdback, then loads
     * logo and menu if absent. Graphics.drawImage throws on a null image, so loadGameImages must
     * run again before the race or result screens draw penguin.
     */
    public void loadMenuImages() {
        if (this.penguin != null) {
            this.penguin = null;
        }
        if (this.snowman != null) {
            this.snowman = null;
        }
        if (this.scenery != null) {
            this.scenery = null;
        }
        System.gc();
        try {
            if (this.logo == null) {
                this.logo = Image.createImage("/pics/logo.png");
            }
            if (this.menu == null) {
                this.menu = Image.createImage("/pics/menu.png");
            }
        } catch (Exception e) {
            System.out.println("load image error");
        }
    }

    /**
     * Draws one frame, choosing the screen from loading first, then from mode. Each element is
     * drawn by setting a clip to its target box and placing a sprite sheet so the wanted cell
     * falls inside it; anchor 20 is TOP|LEFT and Font.getFont(32, 0, 8) is the small plain
     * proportional font. Some branches change game state while drawing, so the number of paints,
     * not of game ticks, paces those effects.
     */
    public void paint(Graphics g) {
        // The loading screen replaces everything else. With loadingFrame 13 the bar is 66 px wide
        // inside the 70 px frame, and 13 % 3 = 1 selects the two-dot label.
        if (this.loading) {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(118, 250, 255);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(13226);
            g.setFont(Font.getFont(32, 0, 8));
            if (this.loadingFrame % 3 == 0) {
                g.drawString("载 入 中.", 38, 45, 20);
            } else if (this.loadingFrame % 3 == 1) {
                g.drawString("载 入 中. .", 38, 45, 20);
            } else if (this.loadingFrame % 3 == 2) {
                g.drawString("载 入 中. . .", 38, 45, 20);
            }
            g.setColor(0);
            g.drawRoundRect(29, 93, 70, 2, 2, 2);
            g.setColor(13226);
            g.fillRoundRect(29, 94, this.loadingFrame * 5 + 1, 1, 2, 2);
        } else {
            // Mode 100 runs the same stage steps as mode 3 and then prints a two-line notice over
            // them, so both copies must change together.
            if (this.mode == 100) {
                // Stage 0 wipe: a top band 80 - scrollStep*10 px tall and a bottom band starting
                // at 128 - (8 - scrollStep)*6 grow together. At scrollStep 8 both are empty; at 4
                // the top band is 40 px and the bottom one runs from y 104 to 128; at 0 they meet
                // at y 80 and cover the screen.
                if (this.stage == 0) {
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0, this.screenWidth, 80 - this.scrollStep * 10);
                    g.fillRect(0, 0, this.screenWidth, 80 - this.scrollStep * 10);
                    g.setClip(0, 128 - (8 - this.scrollStep) * 6, this.screenWidth, 48 - this.scrollStep * 6);
                    g.fillRect(0, 128 - (8 - this.scrollStep) * 6, this.screenWidth, 48 - this.scrollStep * 6);
                } else if (this.stage == 1) {
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    if (this.gameState.raceTime >= this.scoreStore.stageScores[this.gameState.currentLevel - 1]
                            && this.scoreStore.stageScores[this.gameState.currentLevel - 1] != 0) {
                        if (this.scrollStep > 8) {
                            g.setClip(100 - this.scrollStep * 8, 62, 21, 23);
                            // Even and odd steps pick neighbouring cells 21 px apart in the sheet,
                            // giving a two-frame walk.
                            if (this.scrollStep % 2 == 0) {
                                g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 121, -18, 20);
                            } else {
                                g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 121 - 21, -18, 20);
                            }
                        } else {
                            if (this.scrollStep > 4) {
                                g.setClip(100 - this.scrollStep * 8, 62, 21, 23);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 121, -18, 20);
                                } else {
                                    g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 121 - 21, -18, 20);
                                }
                            } else {
                                g.setClip(68, 62, 21, 23);
                                g.drawImage(this.penguin, -74, -18, 20);
                            }
                            g.setClip(42 - this.scrollStep * 12, 60, 23, 25);
                            if (this.scrollStep % 2 == 0) {
                                g.drawImage(this.penguin, 42 - this.scrollStep * 12 - 23, 60, 20);
                            } else {
                                g.drawImage(this.penguin, 42 - this.scrollStep * 12 - 46, 60, 20);
                            }
                        }
                    } else if (this.scrollStep > 8) {
                        g.setClip(100 - this.scrollStep * 8, 60, 23, 25);
                        if (this.scrollStep % 2 == 0) {
                            g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 23, 60, 20);
                        } else {
                            g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 46, 60, 20);
                        }
                    } else {
                        if (this.scrollStep > 4) {
                            g.setClip(100 - this.scrollStep * 8, 60, 23, 25);
                            if (this.scrollStep % 2 == 0) {
                                g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 23, 60, 20);
                            } else {
                                g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 46, 60, 20);
                            }
                        } else {
                            g.setClip(68, 60, 23, 25);
                            g.drawImage(this.penguin, 45, 60, 20);
                        }
                        g.setClip(42 - this.scrollStep * 12, 62, 21, 23);
                        if (this.scrollStep % 2 == 0) {
                            g.drawImage(this.penguin, 42 - this.scrollStep * 12 - 121, -18, 20);
                        } else {
                            g.drawImage(this.penguin, 42 - this.scrollStep * 12 - 121 - 21, -18, 20);
                        }
                    }
                } else if (this.stage == 2) {
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(4607);
                    g.setFont(Font.getFont(32, 0, 8));
                    if (this.scoreStore.stageScores[this.gameState.currentLevel - 1] == 0) {
                        // On every fourth scrollStep the time text is left out and the first
                        // figure switches cell, so the new-best display blinks.
                        if (this.scrollStep % 4 != 0) {
                            g.drawString("过关时间", 15, 20, 20);
                            drawClock(g, this.gameState.raceTime, 70, 20);
                            g.setClip(68, 60, 23, 28);
                            g.drawImage(this.penguin, 68, -15, 20);
                        } else {
                            g.setClip(68, 60, 23, 28);
                            g.drawImage(this.penguin, 45, -15, 20);
                        }
                        g.setClip(42, 62, 21, 23);
                        g.drawImage(this.penguin, -79, -18, 20);
                        if (this.scrollStep % 4 != 0) {
                            g.setClip(60, 58, 7, 6);
                            g.drawImage(this.statusSprites, 7, 51, 20);
                        }
                        drawSnowfall(g, 38, 40, 38, 20, 1);
                        g.setClip(15, 95, 100, 20);
                        g.drawString(resultMessages[2], 15, 95, 20);
                    } else if (this.gameState.raceTime > this.scoreStore.stageScores[this.gameState.currentLevel - 1] + 100) {
                        g.drawString("过关时间", 15, 20, 20);
                        drawClock(g, this.gameState.raceTime, 70, 20);
                        g.setClip(42, 60, 23, 25);
                        g.drawImage(this.penguin, -27, 60, 20);
                        g.setClip(15, 95, 100, 20);
                        g.drawString(resultMessages[0], 15, 95, 20);
                        g.setClip(68, 62, 21, 23);
                        g.drawImage(this.penguin, -74, -18, 20);
                    } else if (this.gameState.raceTime >= this.scoreStore.stageScores[this.gameState.currentLevel - 1]) {
                        g.drawString("过关时间", 15, 20, 20);
                        drawClock(g, this.gameState.raceTime, 70, 20);
                        g.setClip(42, 60, 23, 25);
                        g.drawImage(this.penguin, 42, 60, 20);
                        g.setClip(68, 62, 21, 23);
                        g.drawImage(this.penguin, -74, -18, 20);
                        g.setClip(15, 95, 100, 20);
                        g.drawString(resultMessages[1], 15, 95, 20);
                    } else if (this.gameState.raceTime < this.scoreStore.stageScores[this.gameState.currentLevel - 1]) {
                        if (this.scrollStep % 4 != 0) {
                            g.drawString("过关时间", 15, 20, 20);
                            drawClock(g, this.gameState.raceTime, 70, 20);
                            g.setClip(68, 60, 23, 28);
                            g.drawImage(this.penguin, 68, -15, 20);
                        } else {
                            g.setClip(68, 60, 23, 28);
                            g.drawImage(this.penguin, 45, -15, 20);
                        }
                        g.setClip(42, 62, 21, 23);
                        g.drawImage(this.penguin, -79, -18, 20);
                        drawSnowfall(g, 38, 40, 38, 20, 1);
                        g.setClip(15, 95, 100, 20);
                        g.drawString(resultMessages[2], 15, 95, 20);
                    }
                    // The stored record line appears under the time whenever a positive record
                    // exists, whichever result branch ran above.
                    if (this.scoreStore.stageScores[this.gameState.currentLevel - 1] > 0) {
                        g.setClip(15, 35, 60, 20);
                        g.drawString("历史纪录", 15, 35, 20);
                        drawClock(g, this.scoreStore.stageScores[this.gameState.currentLevel - 1], 70, 35);
                    }
                } else if (this.stage == 3) {
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    if (this.scoreStore.stageScores[this.gameState.currentLevel - 1] != 0
                            && this.gameState.raceTime >= this.scoreStore.stageScores[this.gameState.currentLevel - 1]) {
                        if (this.gameState.raceTime > this.scoreStore.stageScores[this.gameState.currentLevel - 1] + 100) {
                            if (this.scrollStep > 4) {
                                g.setClip(68 + (8 - this.scrollStep) * 10, 62, 21, 23);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 10 - 121, -18, 20);
                                } else {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 10 - 121 - 21, -18, 20);
                                }
                                g.setClip(42, 60, 23, 25);
                                g.drawImage(this.penguin, 19, 60, 20);
                            } else {
                                g.setClip(68 + (8 - this.scrollStep) * 12, 62, 21, 23);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 12 - 121, -18, 20);
                                } else {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 12 - 121 - 21, -18, 20);
                                }
                                g.setClip(42 + (8 - this.scrollStep) * 8, 60, 23, 25);
                                if (this.scrollStep % 3 == 0) {
                                    g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 23, 60, 20);
                                } else if (this.scrollStep % 3 == 1) {
                                    g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 46, 60, 20);
                                } else {
                                    g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 69, 60, 20);
                                }
                            }
                        } else if (this.gameState.raceTime >= this.scoreStore.stageScores[this.gameState.currentLevel - 1]) {
                            if (this.scrollStep > 4) {
                                g.setClip(68 + (8 - this.scrollStep) * 8, 62, 21, 23);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 121, -18, 20);
                                } else {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 121 - 21, -18, 20);
                                }
                                g.setClip(42, 60, 23, 25);
                                g.drawImage(this.penguin, 19, 60, 20);
                                drawSnowfall(g, 62, 62, 0, 0, 0);
                            } else {
                                g.setClip(68 + (8 - this.scrollStep) * 12, 62, 21, 23);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 12 - 121, -18, 20);
                                } else {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 12 - 121 - 21, -18, 20);
                                }
                                g.setClip(42 + (8 - this.scrollStep) * 8, 60, 23, 25);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 23, 60, 20);
                                } else {
                                    g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 46, 60, 20);
                                }
                                drawSnowfall(g, 62 + (8 - this.scrollStep) * 8, 62, 0, 0, 0);
                            }
                        }
                    } else if (this.scrollStep > 4) {
                        g.setClip(68 + (8 - this.scrollStep) * 8, 60, 23, 25);
                        if (this.scrollStep % 2 == 0) {
                            g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 23, 60, 20);
                        } else {
                            g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 46, 60, 20);
                        }
                        g.setClip(42, 62, 21, 23);
                        g.drawImage(this.penguin, -79, -18, 20);
                        drawSnowfall(g, 62, 62, 0, 0, 0);
                    } else {
                        g.setClip(68 + (8 - this.scrollStep) * 8, 60, 21, 23);
                        if (this.scrollStep % 2 == 0) {
                            g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 23, 60, 20);
                        } else {
                            g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 46, 60, 20);
                        }
                        g.setClip(42 + (8 - this.scrollStep) * 8, 62, 21, 23);
                        if (this.scrollStep % 2 == 0) {
                            g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 121, -18, 20);
                        } else {
                            g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 121 - 21, -18, 20);
                        }
                        drawSnowfall(g, 62 + (8 - this.scrollStep) * 8, 62, 0, 0, 0);
                    }
                } else if (this.stage == 4 && this.gameState.lastTrackDone) {
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    drawSnowfall(g, 30, 20, 72, 20, 1);
                    g.setClip(130 - this.scrollStep * 8, 55, 21, 23);
                    g.drawImage(this.penguin, 130 - this.scrollStep * 8 - 97, -25, 20);
                    g.setClip(120 - this.scrollStep * 8, 65, 23, 25);
                    g.drawImage(this.penguin, 120 - this.scrollStep * 8 - 23, 40, 20);
                    g.setColor(4607);
                    g.setFont(Font.getFont(32, 0, 8));
                    if (this.scrollStep % 2 == 0) {
                        g.setClip(25, 99, 100, 20);
                        g.drawString("顺利通过比赛！", 25, 99, 20);
                    }
                }
                // The notice uses a full 128 px clip because the stage drawing above leaves its
                // last small clip behind, which would cut the text.
                g.setClip(0, 0, 128, 128);
                g.setFont(Font.getFont(32, 0, 8));
                g.setColor(13226);
                g.drawString("本版本为试玩版，完", 10, 42, 20);
                g.drawString("整体验请到百宝箱下载！", 3, 65, 20);
            }

            // First logo: the top 55 rows of monternetLogo, centred, appear only after introFrame
            // 10, while a 40-row strip below them is revealed left to right at 10 px per frame,
            // e.g. 40 px wide at frame 4 and 110 px at frame 11.
            if (this.mode == -2) {
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.setClip(0, (this.screenHeight - this.monternetLogo.getHeight()) / 2, this.screenWidth, 55);
                if (this.introFrame > 10) {
                    g.drawImage(this.monternetLogo, (this.screenWidth - this.monternetLogo.getWidth()) / 2,
                            (this.screenHeight - this.monternetLogo.getHeight()) / 2, 20);
                }
                g.setClip((this.screenWidth - this.monternetLogo.getWidth()) / 2,
                        (this.screenHeight - this.monternetLogo.getHeight()) / 2 + 55, this.introFrame * 10, 40);
                g.drawImage(this.monternetLogo, (this.screenWidth - this.monternetLogo.getWidth()) / 2,
                        (this.screenHeight - this.monternetLogo.getHeight()) / 2, 20);
            } else if (this.mode == -1) {
                g.setColor(16777215);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.drawImage(this.mboxLogo, (this.screenWidth - this.mboxLogo.getWidth()) / 2,
                        (this.screenHeight - this.mboxLogo.getHeight()) / 2, 20);
            } else if (this.mode == 0) {
                if (this.monternetLogo != null) {
                    this.monternetLogo = null;
                    this.mboxLogo = null;
                    System.gc();
                }
                g.setClip(0, 0, 128, 128);
                g.setColor(14474460);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0);
                g.drawRect(0, 0, 127, 127);
                g.drawImage(this.studioLogo, (128 - this.studioLogo.getWidth()) / 2, 115, 20);
                int logoY;
                // The logo drops in over frames 0 to 4 at y -22, -8, 6, 20 and 34, then settles 3
                // px higher at 31 from frame 5 on.
                if (this.introFrame < 5) {
                    logoY = 34 - (4 - this.introFrame) * 14;
                } else {
                    logoY = 31;
                }
                g.drawImage(this.companyLogo, (128 - this.companyLogo.getWidth()) / 2, logoY, 20);
                // The flash plays in an 8 by 9 px box 54 px into the logo. Frames 6 to 11 move the
                // sheet 8 px left for its second column and 9 px up per row, frame 9 uses an 11 px
                // tall box one pixel higher, and every frame past 11 holds the cell at column 1,
                // row offset 27.
                int flashX = (128 - this.companyLogo.getWidth()) / 2 + 54;
                int flashY = 34;
                if (this.introFrame == 6) {
                    g.setClip(flashX, flashY, 8, 9);
                    g.drawImage(this.flashImage, flashX, flashY, 20);
                } else if (this.introFrame == 7) {
                    g.setClip(flashX, flashY, 8, 9);
                    g.drawImage(this.flashImage, flashX - 8, flashY, 20);
                } else if (this.introFrame == 8) {
                    g.setClip(flashX, flashY, 8, 9);
                    g.drawImage(this.flashImage, flashX, flashY - 9, 20);
                } else if (this.introFrame == 9) {
                    g.setClip(flashX, flashY - 1, 8, 11);
                    g.drawImage(this.flashImage, flashX, flashY - 1 - 18, 20);
                } else if (this.introFrame == 10) {
                    g.setClip(flashX, flashY, 8, 9);
                    g.drawImage(this.flashImage, flashX - 8, flashY - 9, 20);
                } else if (this.introFrame == 11) {
                    g.setClip(flashX, flashY, 8, 9);
                    g.drawImage(this.flashImage, flashX - 8, flashY - 18, 20);
                } else if (this.introFrame > 11) {
                    g.setClip(flashX, flashY, 8, 9);
                    g.drawImage(this.flashImage, flashX - 8, flashY - 27, 20);
                }
            } else if (this.mode == 1) {
                if (this.screen == 0) {
                    // Screen 0 pushes the backdrop up 16 px per step; at scrollStep 8 it sits 128
                    // px above the top, fully off screen.
                    drawScene(g, 0 - this.scrollStep * 16);
                } else if (this.screen == 1) {
                    drawScene(g, 0);
                    // The logo slides in on a curve: at scrollStep 3 it sits at (9 + 3*8, 9 - 3*4)
                    // = (33, -3), at 1 at (11, 8), and at 0 at its rest spot (9, 9), because
                    // power(2, -1) is 0.
                    g.setClip(9 + this.scrollStep * power(2, this.scrollStep),
                            9 - this.scrollStep * power(2, this.scrollStep - 1), 110, 61);
                    g.drawImage(this.logo, 9 + this.scrollStep * power(2, this.scrollStep),
                            9 - this.scrollStep * power(2, this.scrollStep - 1), 20);
                } else if (this.screen == 2) {
                    drawScene(g, 0);
                    g.setClip(9, 9, 110, 61);
                    g.drawImage(this.logo, 9, 9, 20);
                    // The icon eases in the same way: (42, 13) at scrollStep 2, (45, 15) at 1 and
                    // (46, 15) at 0.
                    g.setClip(46 - this.scrollStep * power(2, this.scrollStep - 1),
                            15 - this.scrollStep * power(2, this.scrollStep - 2), 22, 24);
                    g.drawImage(this.icon, 46 - this.scrollStep * power(2, this.scrollStep - 1),
                            15 - this.scrollStep * power(2, this.scrollStep - 2), 20);
                } else if (this.screen == 3) {
                    drawScene(g, 0);
                    g.setClip(9, 9, 110, 61);
                    g.drawImage(this.logo, 9, 9, 20);
                    g.setClip(46, 15, 22, 24);
                    g.drawImage(this.icon, 46, 15, 20);
                    // The menu panel enters from the right: x 74 at scrollStep 4, 46 at 2, 43 at 1
                    // and 42 at rest.
                    g.setClip(42 + this.scrollStep * power(2, this.scrollStep - 1), 81, 39, 25);
                    g.drawImage(this.menu, 42 + this.scrollStep * power(2, this.scrollStep - 1), 81, 20);
                    g.setClip(49 + this.scrollStep * power(2, this.scrollStep - 1), 90, 25, 20);
                    g.setFont(Font.getFont(32, 0, 8));
                    g.setColor(16772771);
                    // The label is drawn twice in two colours one pixel apart, across and down,
                    // giving an outlined look.
                    g.drawString(menuItems[this.menuIndex], 50 + this.scrollStep * power(2, this.scrollStep - 1), 90, 20);
                    g.setColor(3355596);
                    g.drawString(menuItems[this.menuIndex], 49 + this.scrollStep * power(2, this.scrollStep - 1), 91, 20);
                } else if (this.screen == 4) {
                    drawScene(g, 0);
                    g.setClip(9, 9, 110, 61);
                    g.drawImage(this.logo, 9, 9, 20);
                    g.setClip(46, 15, 22, 24);
                    g.drawImage(this.icon, 46, 15, 20);
                    g.setClip(42, 81, 39, 25);
                    g.drawImage(this.menu, 42, 81, 20);
                    g.setClip(49, 90, 25, 20);
                    g.setFont(Font.getFont(32, 0, 8));
                    g.setColor(16772771);
                    g.drawString(menuItems[this.menuIndex], 50, 90, 20);
                    g.setColor(3355596);
                    g.drawString(menuItems[this.menuIndex], 49, 91, 20);
                    // Side arrows cut from the menu sheet blink on even scrollStep here; screen 5
                    // draws them without blinking.
                    if (this.scrollStep % 2 == 0) {
                        g.setClip(26, 89, 13, 11);
                        g.drawImage(this.menu, -13, 89, 20);
                        g.setClip(84, 89, 13, 11);
                        g.drawImage(this.menu, 45, 78, 20);
                    }
                } else if (this.screen == 5) {
                    drawScene(g, 0);
                    g.setClip(9, 9, 110, 61);
                    g.drawImage(this.logo, 9, 9, 20);
                    g.setClip(46, 15, 22, 24);
                    g.drawImage(this.icon, 46, 15, 20);
                    g.setClip(42, 81, 39, 25);
                    g.drawImage(this.menu, 42, 81, 20);
                    g.setClip(49, 90, 25, 20);
                    g.setFont(Font.getFont(32, 0, 8));
                    g.setColor(16772771);
                    g.drawString(menuItems[this.menuIndex], 50, 90, 20);
                    g.setColor(3355596);
                    g.drawString(menuItems[this.menuIndex], 49, 91, 20);
                    g.setClip(26, 89, 13, 11);
                    g.drawImage(this.menu, -13, 89, 20);
                    g.setClip(84, 89, 13, 11);
                    g.drawImage(this.menu, 45, 78, 20);
                } else if (this.screen == 6) {
                    drawScene(g, 0);
                    g.setClip(9, 9, 110, 61);
                    g.drawImage(this.logo, 9, 9, 20);
                    g.setClip(46, 15, 22, 24);
                    g.drawImage(this.icon, 46, 15, 20);
                    // Screen 6 slides the panel, label and arrows off to the left, mirroring
                    // screen 3: the offset (4 - scrollStep) * power(2, 4 - scrollStep) is 0 at
                    // scrollStep 4, 2 at 3, 8 at 2, 24 at 1 and 64 at 0.
                    g.setClip(42 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 81, 39, 25);
                    g.drawImage(this.menu, 42 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 81, 20);
                    g.setClip(49 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 90, 25, 20);
                    g.setFont(Font.getFont(32, 0, 8));
                    g.setColor(16772771);
                    g.drawString(menuItems[this.menuIndex], 50 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 90, 20);
                    g.setColor(3355596);
                    g.drawString(menuItems[this.menuIndex], 49 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 91, 20);
                    g.setClip(26 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 89, 13, 11);
                    g.drawImage(this.menu, -13 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 89, 20);
                    g.setClip(84 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 89, 13, 11);
                    g.drawImage(this.menu, 45 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 78, 20);
                } else if (this.screen == 7) {
                    drawScene(g, 0);
                    g.setClip(9, 9, 110, 61);
                    g.drawImage(this.logo, 9, 9, 20);
                    // Screen 7 sends the icon up and left by that same offset, to (-18, -49) at
                    // scrollStep 0.
                    g.setClip(46 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep),
                            15 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 22, 24);
                    g.drawImage(this.icon, 46 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep),
                            15 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 20);
                } else if (this.screen == 8) {
                    drawScene(g, 0);
                    // Screen 8 sends the logo up and right: (13, 1) at scrollStep 2 and (41, -55)
                    // at 0.
                    g.setClip(9 + (4 - this.scrollStep) * power(2, 4 - this.scrollStep - 1),
                            9 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 110, 61);
                    g.drawImage(this.logo, 9 + (4 - this.scrollStep) * power(2, 4 - this.scrollStep - 1),
                            9 - (4 - this.scrollStep) * power(2, 4 - this.scrollStep), 20);
                } else if (this.screen == 9) {
                    // Screen 9 raises a sky-coloured panel 30 px taller than the screen by 16 px
                    // per step; when the start item (menuIndex 0) is chosen, the loading label is
                    // drawn on it.
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0 - this.scrollStep * 16, this.screenWidth, this.screenHeight + 30);
                    g.fillRect(0, 0 - this.scrollStep * 16, this.screenWidth, this.screenHeight + 30);
                    if (this.menuIndex == 0) {
                        this.loadingFrame = 0;
                        g.setColor(13226);
                        g.setFont(Font.getFont(32, 0, 8));
                        if (this.loadingFrame % 3 == 0) {
                            g.drawString("载 入 中.", 38, 45, 20);
                        } else if (this.loadingFrame % 3 == 1) {
                            g.drawString("载 入 中. .", 38, 45, 20);
                        } else if (this.loadingFrame % 3 == 2) {
                            g.drawString("载 入 中. . .", 38, 45, 20);
                        }
                        g.setColor(0);
                        g.drawRoundRect(29, 93, 70, 2, 2, 2);
                        g.setColor(13226);
                        g.fillRoundRect(29, 94, this.loadingFrame * 5 + 1, 1, 2, 2);
                    }
                } else if (this.screen == 10 && this.subState == 1) {
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

                    switch (this.menuIndex) {
                        case 1:
                            // Settings: volume and level selection
                            if (this.highlightRow == 0) {
                                g.setClip(43, 8, 37, 16);
                                g.setColor(6542245);
                                g.fillRoundRect(44, 8, 36, 15, 2, 2);
                            } else {
                                g.setClip(43, 48, 37, 16);
                                g.setColor(6542245);
                                g.fillRoundRect(43, 48, 36, 15, 2, 2);
                            }
                            g.setClip(50, 9, 25, 15);
                            g.setColor(16772771);
                            g.setFont(Font.getFont(32, 0, 8));
                            g.drawString("音量", 51, 9, 20);
                            g.setColor(3355596);
                            g.drawString("音量", 50, 10, 20);
                            g.setClip(33, 25, 56, 11);
                            g.drawImage(this.menu, 33, 0, 20);
                            // One red pip per volume step, 9 px apart: volumeLevel 3 draws pips at
                            // x 37, 46 and 55.
                            for (int i = 0; i < this.volumeLevel; i++) {
                                g.setColor(16711680);
                                g.fillRect(37 + i * 9, 29, 3, 3);
                            }
                            g.setClip(50, 49, 25, 15);
                            g.setColor(16772771);
                            g.setFont(Font.getFont(32, 0, 8));
                            g.drawString("关卡", 51, 49, 20);
                            g.setColor(3355596);
                            g.setFont(Font.getFont(32, 0, 8));
                            g.drawString("关卡", 50, 50, 20);
                            // Level grid, 3 per row, 19 px across and 15 px down. selectedLevel 5
                            // gives column (5 - 1) % 3 = 1 and row (5 - 1) / 3 = 1, so its box
                            // sits at (54, 81).
                            g.setClip(35 + (this.selectedLevel - 1) % 3 * 19, 66 + (this.selectedLevel - 1) / 3 * 15, 14, 15);
                            g.setColor(15239992);
                            g.fillRoundRect(35 + (this.selectedLevel - 1) % 3 * 19, 66 + (this.selectedLevel - 1) / 3 * 15,
                                    14, 15, 3, 3);
                            // Each of the 9 cells takes a tile from the menu sheet at (20, 36) and
                            // the digit i + 1 from the statusSprites digit row at x (i + 1)*6.
                            for (int i = 0; i < 9; i++) {
                                g.setClip(37 + i % 3 * 19, 68 + i / 3 * 15, 10, 11);
                                g.drawImage(this.menu, 37 + i % 3 * 19 - 20, 68 + i / 3 * 15 - 36, 20);
                                g.setClip(39 + i % 3 * 19, 70 + i / 3 * 15, 6, 7);
                                g.drawImage(this.statusSprites, 39 + i % 3 * 19 - (i + 1) * 6, 70 + i / 3 * 15 - 13, 20);
                            }
                            break;
                        case 2: {
                            // Help: word-wrapped rules text, one page at a time
                            int offset = 0;
                            int width = 80;
                            int lines = 6;
                            int line = 0;
                            int lineHeight = 17;
                            Font font = Font.getFont(32, 0, 8);
                            g.setColor(4607);
                            g.setClip(0, 0, this.screenWidth, this.screenHeight);
                            g.setFont(Font.getFont(32, 0, 8));
                            for (int idx = this.pageStarts[this.rulesPage]; idx < rulesText.length(); idx++) {
                                if (offset < width && rulesText.charAt(idx) != '\n') {
                                    if (idx > this.pageStarts[this.rulesPage]) {
                                        offset += font.charWidth(rulesText.charAt(idx - 1)) + 1;
                                    }
                                } else {
                                    offset = 0;
                                    line++;
                                    // The '\n' is stepped over, so the character after it starts
                                    // the new line.
                                    if (rulesText.charAt(idx) == '\n') {
                                        idx++;
                                    }
                                    if (line >= lines) {
                                        this.pageStarts[this.rulesPage + 1] = (short) idx;
                                        break;
                                    }
                                }
                                g.drawString("" + rulesText.charAt(idx), 12 + offset, 7 + line * lineHeight, 20);
                            }
                            // The up arrow appears from page 1 on; both arrows are five 1 px rows,
                            // widths 1 to 9 centred on x 64, the up arrow at y 111 to 115 and the
                            // down arrow at y 118 to 122.
                            if (this.rulesPage > 0) {
                                g.setColor(255);
                                int k = 1;
                                for (int j = 1; j < 6; j++) {
                                    g.fillRect(65 - j, 110 + j, k, 1);
                                    k += 2;
                                }
                            }
                            if (this.rulesPage < 8) {
                                g.setColor(255);
                                int k = 9;
                                for (int j = 5; j > 0; j--) {
                                    g.fillRect(65 - j, 118 + (5 - j), k, 1);
                                    k -= 2;
                                }
                            }
                            break;
                        }
                        case 3:
                            g.setColor(4607);
                            g.setClip(0, 0, this.screenWidth, this.screenHeight);
                            g.setFont(Font.getFont(32, 0, 8));
                            g.drawString("寻宝行动", 40, 5, 20);
                            // Six lines per page from index 6*creditsPage; the length check keeps
                            // the last page, which has four lines, inside the array.
                            for (int i = 0; i < 6; i++) {
                                if (6 * this.creditsPage + i < creditLines.length) {
                                    g.drawString(creditLines[6 * this.creditsPage + i], 15, 25 + i * 14, 20);
                                }
                            }
                            if (this.creditsPage > 0) {
                                g.setColor(255);
                                int j = 1;
                                for (int k = 1; k < 6; k++) {
                                    g.fillRect(65 - k, 110 + k, j, 1);
                                    j += 2;
                                }
                            }
                            if (this.creditsPage < 4) {
                                g.setColor(255);
                                int j = 9;
                                for (int k = 5; k > 0; k--) {
                                    g.fillRect(65 - k, 118 + (5 - k), j, 1);
                                    j -= 2;
                                }
                            }
                            break;
                        case 4:
                            g.setClip(0, 0, 128, 128);
                            g.setColor(4607);
                            g.setFont(Font.getFont(32, 0, 8));
                            g.drawString("赛道纪录", 44, 10, 20);
                            // Records page: page 0 lists stages 0 to 4 and page 1 stages 5 up to
                            // stageCount - 1, 17 px apart, each name followed by drawClock of its
                            // stored record.
                            if (this.rulesPage == 0) {
                                for (int j = 0; j < 5; j++) {
                                    g.setClip(17, 30 + j * 17, 50, 20);
                                    g.setColor(10007993);
                                    g.drawString(this.scoreStore.stageNames[j], 17, 30 + j * 17, 20);
                                    drawClock(g, this.scoreStore.stageScores[j], 73, 30 + j * 17);
                                }
                            } else {
                                for (int j = 5; j < this.scoreStore.stageCount; j++) {
                                    g.setClip(17, 30 + (j - 5) * 17, 50, 20);
                                    g.setColor(10007993);
                                    g.drawString(this.scoreStore.stageNames[j], 17, 30 + (j - 5) * 17, 20);
                                    drawClock(g, this.scoreStore.stageScores[j], 73, 30 + (j - 5) * 17);
                                }
                            }
                            g.setClip(55, 110, 30, 20);
                            if (this.rulesPage > 0) {
                                g.setColor(255);
                                int j = 1;
                                for (int k = 1; k < 6; k++) {
                                    g.fillRect(65 - k, 110 + k, j, 1);
                                    j += 2;
                                }
                            }
                            if (this.rulesPage < 1) {
                                g.setColor(255);
                                int j = 9;
                                for (int k = 5; k > 0; k--) {
                                    g.fillRect(65 - k, 118 + (5 - k), j, 1);
                                    j -= 2;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Two small arrows at the bottom corners sway 0 to 2 px with
                    // player.frameCounter % 3, in opposite directions; they come from the menu
                    // sheet at (0, 36) and (10, 36).
                    g.setClip(5 + this.player.frameCounter % 3, 110, 10, 10);
                    g.drawImage(this.menu, 5 + this.player.frameCounter % 3, 74, 20);
                    g.setClip(110 - this.player.frameCounter % 3, 110, 10, 10);
                    g.drawImage(this.menu, 100 - this.player.frameCounter % 3, 74, 20);
                }
            } else if (this.mode == 2) {
                // Level intro card: the track name, the cardsAllowed value shown as allowed yellow
                // cards, and the track condition, all indexed by currentLevel - 1.
                if (this.showResult) {
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(118, 250, 255);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(4607);
                    g.setFont(Font.getFont(32, 0, 8));
                    g.drawString(trackNames[this.gameState.currentLevel - 1], 40, 30, 20);
                    g.drawString("允许黄牌: " + this.gameState.cardsAllowed[this.gameState.currentLevel - 1], 35, 58, 20);
                    g.drawString("赛道路况: " + trackConditions[this.gameState.currentLevel - 1], 18, 85, 20);
                } else {
                    // Race view, drawn back to front: sky and water columns, clouds, ground fill,
                    // background, floes, ground tiles, scenery, finish figure, flags, shadow,
                    // barriers, obstacles, snowmen, snowballs, penguin, then the HUD. Later layers
                    // overwrite earlier ones, so this order decides what shows in front.
                    for (int i = 0; i < 8; i++) {
                        g.setClip(0 + i * 16, 0, 16, 38);
                        g.drawImage(this.skyImage, 0 + i * 16, 0, 20);
                        if (this.flipWater) {
                            g.setClip(0 + i * 16, 50, 16, 16);
                            g.drawImage(this.water, 0 + i * 16, 50, 20);
                        } else {
                            g.setClip(0 + i * 16, 50, 16, 16);
                            g.drawImage(this.water, 0 + i * 16 - 16, 50, 20);
                        }
                    }

                    // Five cloud slots from player.hazards, each read as {kind, x, y}; kinds 1 and
                    // 2 both draw the cloud image and every other kind is skipped.
                    for (int i = 0; i < 5; i++) {
                        if (this.player.hazards[i][0] == 1) {
                            g.setClip(this.player.hazards[i][1], this.player.hazards[i][2], 18, 6);
                            g.drawImage(this.cloud, this.player.hazards[i][1], this.player.hazards[i][2], 20);
                        } else if (this.player.hazards[i][0] == 2) {
                            g.setClip(this.player.hazards[i][1], this.player.hazards[i][2], 18, 6);
                            g.drawImage(this.cloud, this.player.hazards[i][1], this.player.hazards[i][2], 20);
                        }
                    }

                    g.setColor(6750207);
                    g.setClip(0, 64, this.screenWidth, 64);
                    g.fillRect(0, 64, this.screenWidth, 64);

                    // Two copies of the 128 px background side by side. They cover the screen as
                    // long as moveCount stays within 0..128.
                    for (int i = 0; i < 2; i++) {
                        g.setClip(0 + i * 128 - this.gameState.moveCount, 0, this.screenWidth, 59);
                        g.drawImage(this.background, 0 + i * 128 - this.gameState.moveCount, 0, 20);
                    }

                    // Floating ice: types 3 and 4 are drawn, 99 is a breaking floe counting down
                    for (int i = 0; i < this.gameState.platformCount - 1; i++) {
                        if (this.gameState.platforms[i][0] != 3 && this.gameState.platforms[i][0] != 4) {
                            // A breaking floe counts platforms[i][1] down by one on every paint: 3
                            // draws the spriteBounds[4] cell, 2 and 1 draw a 41 by 22 px cell at
                            // (13, 34) of holdback, and 0 clears the whole row to type 0. The
                            // count falls even when the floe is off screen, so the break always
                            // takes three paints.
                            if (this.gameState.platforms[i][0] == 99) {
                                if (this.gameState.platforms[i][1] == 3) {
                                    // Only sprites whose left edge lands between -32 and 160 on
                                    // screen are drawn; the same window guards each layer below.
                                    if (this.gameState.platforms[i][2] - this.gameState.scrollX > -32
                                            && this.gameState.platforms[i][2] - this.gameState.scrollX < 160) {
                                        g.setClip(this.gameState.platforms[i][2] - this.gameState.scrollX,
                                                this.gameState.platforms[i][3] + this.player.hangTime % 2 - this.spriteBounds[4][3] / 2,
                                                this.spriteBounds[4][2], this.spriteBounds[4][3]);
                                        g.drawImage(this.holdback,
                                                this.gameState.platforms[i][2] - this.gameState.scrollX - this.spriteBounds[4][0],
                                                this.gameState.platforms[i][3] - this.spriteBounds[4][1] + this.player.hangTime % 2
                                                        - this.spriteBounds[4][3] / 2, 20);
                                    }
                                    this.gameState.platforms[i][1]--;
                                } else if (this.gameState.platforms[i][1] == 2) {
                                    if (this.gameState.platforms[i][2] - this.gameState.scrollX > -32
                                            && this.gameState.platforms[i][2] - this.gameState.scrollX < 160) {
                                        g.setClip(this.gameState.platforms[i][2] - this.gameState.scrollX,
                                                this.gameState.platforms[i][3] + this.player.hangTime % 2 - 11, 41, 22);
                                        g.drawImage(this.holdback, this.gameState.platforms[i][2] - this.gameState.scrollX - 13,
                                                this.gameState.platforms[i][3] + this.player.hangTime % 2 - 11 - 34, 20);
                                    }
                                    this.gameState.platforms[i][1]--;
                                } else if (this.gameState.platforms[i][1] == 1) {
                                    if (this.gameState.platforms[i][2] - this.gameState.scrollX > -32
                                            && this.gameState.platforms[i][2] - this.gameState.scrollX < 160) {
                                        g.setClip(this.gameState.platforms[i][2] - this.gameState.scrollX,
                                                this.gameState.platforms[i][3] + this.player.hangTime % 2 - 11, 41, 22);
                                        g.drawImage(this.holdback, this.gameState.platforms[i][2] - this.gameState.scrollX - 13,
                                                this.gameState.platforms[i][3] + this.player.hangTime % 2 - 11 - 34, 20);
                                    }
                                    this.gameState.platforms[i][1]--;
                                } else if (this.gameState.platforms[i][1] == 0) {
                                    this.gameState.platforms[i][0] = 0;
                                    this.gameState.platforms[i][1] = 0;
                                    this.gameState.platforms[i][2] = 0;
                                    this.gameState.platforms[i][3] = 0;
                                }
                            }
                        } else if (this.gameState.platforms[i][2] - this.gameState.scrollX > -32
                                && this.gameState.platforms[i][2] - this.gameState.scrollX < 160) {
                            // The floe under the player (platformIndex) bobs: type 3 follows
                            // player.hangTime % 2, and type 4 moves by a random -1, 0 or 1. Away
                            // from the player, type 3 stays still while type 4 keeps its random
                            // shake.
                            if (i == this.player.platformIndex) {
                                if (this.gameState.platforms[i][0] == 3) {
                                    g.setClip(this.gameState.platforms[i][2] - this.gameState.scrollX,
                                            this.gameState.platforms[i][3] + this.player.hangTime % 2 - this.spriteBounds[3][3] / 2,
                                            this.spriteBounds[3][2], this.spriteBounds[3][3]);
                                    g.drawImage(this.holdback,
                                            this.gameState.platforms[i][2] - this.gameState.scrollX - this.spriteBounds[3][0],
                                            this.gameState.platforms[i][3] - this.spriteBounds[3][1] + this.player.hangTime % 2
                                                    - this.spriteBounds[3][3] / 2, 20);
                                } else {
                                    int jitter = this.random.nextInt() % 2;
                                    g.setClip(this.gameState.platforms[i][2] - this.gameState.scrollX,
                                            this.gameState.platforms[i][3] + jitter - this.spriteBounds[4][3] / 2,
                                            this.spriteBounds[4][2], this.spriteBounds[4][3]);
                                    g.drawImage(this.holdback,
                                            this.gameState.platforms[i][2] - this.gameState.scrollX - this.spriteBounds[4][0],
                                            this.gameState.platforms[i][3] - this.spriteBounds[4][1] + jitter
                                                    - this.spriteBounds[4][3] / 2, 20);
                                }
                            } else if (this.gameState.platforms[i][0] == 3) {
                                g.setClip(this.gameState.platforms[i][2] - this.gameState.scrollX,
                                        this.gameState.platforms[i][3] - this.spriteBounds[3][3] / 2,
                                        this.spriteBounds[3][2], this.spriteBounds[3][3]);
                                g.drawImage(this.holdback,
                                        this.gameState.platforms[i][2] - this.gameState.scrollX - this.spriteBounds[3][0],
                                        this.gameState.platforms[i][3] - this.spriteBounds[3][1] - this.spriteBounds[3][3] / 2, 20);
                            } else {
                                int jitter = this.random.nextInt() % 2;
                                g.setClip(this.gameState.platforms[i][2] - this.gameState.scrollX,
                                        this.gameState.platforms[i][3] - this.spriteBounds[4][3] / 2 + jitter,
                                        this.spriteBounds[4][2], this.spriteBounds[4][3]);
                                g.drawImage(this.holdback,
                                        this.gameState.platforms[i][2] - this.gameState.scrollX - this.spriteBounds[4][0],
                                        this.gameState.platforms[i][3] - this.spriteBounds[4][1] - this.spriteBounds[4][3] / 2
                                                + jitter, 20);
                            }
                        }
                    }

                    // Ground tiles: 0 is snow, anything else ice
                    int column;
                    // Each column's surface cell depends on its neighbours: a different type on
                    // the left gives the sheet's first 16 px cell, a different type on the right
                    // the third cell (shift 32), and otherwise the middle cell (shift 16). Columns
                    // of type -1 draw neither surface nor water.
                    for (column = 0; column < this.gameState.mapSize; column++) {
                        if (this.gameState.tiles[column][0] != -1 && 0 + column * 16 - this.gameState.scrollX >= -32
                                && 0 + column * 16 - this.gameState.scrollX < 160) {
                            g.setClip(0 + column * 16 - this.gameState.scrollX, this.horizonY, 16, 128 - this.horizonY);
                            if (this.gameState.tiles[column][0] == 0) {
                                if (column > 1 && this.gameState.tiles[column - 1][0] != 0) {
                                    g.drawImage(this.snow, 0 + column * 16 - this.gameState.scrollX, 0 + this.horizonY, 20);
                                } else if (column < this.gameState.mapSize - 1 && this.gameState.tiles[column + 1][0] != 0) {
                                    g.drawImage(this.snow, 0 + column * 16 - this.gameState.scrollX - 32, 0 + this.horizonY, 20);
                                } else {
                                    g.drawImage(this.snow, 0 + column * 16 - this.gameState.scrollX - 16, 0 + this.horizonY, 20);
                                }
                            } else if (column > 1 && this.gameState.tiles[column - 1][0] != 1) {
                                g.drawImage(this.ice, 0 + column * 16 - this.gameState.scrollX, 0 + this.horizonY, 20);
                            } else if (column < this.gameState.mapSize - 1 && this.gameState.tiles[column + 1][0] != 1) {
                                g.drawImage(this.ice, 0 + column * 16 - this.gameState.scrollX - 32, 0 + this.horizonY, 20);
                            } else {
                                g.drawImage(this.ice, 0 + column * 16 - this.gameState.scrollX - 16, 0 + this.horizonY, 20);
                            }
                            // Every drawn column carries its own 16 px water strip 44 px below
                            // horizonY, in the frame chosen by flipWater.
                            if (this.flipWater) {
                                g.setClip(0 + column * 16 - this.gameState.scrollX, this.horizonY + 44, 16, 16);
                                g.drawImage(this.water, 0 + column * 16 - this.gameState.scrollX, this.horizonY + 44, 20);
                            } else {
                                g.setClip(0 + column * 16 - this.gameState.scrollX, this.horizonY + 44, 16, 16);
                                g.drawImage(this.water, 0 + column * 16 - this.gameState.scrollX - 16, this.horizonY + 44, 20);
                            }
                        }
                    }

                    // After the loop column equals mapSize, so one more column is drawn just past
                    // the map end using the last tile's type. Its left neighbour is that same last
                    // tile and the right test is false, so an end of type 0 or 1 gets the middle
                    // cell and the surface runs on without an edge.
                    if (0 + column * 16 - this.gameState.scrollX >= -32 && 0 + column * 16 - this.gameState.scrollX < 160) {
                        g.setClip(0 + column * 16 - this.gameState.scrollX, this.horizonY, 16, 128 - this.horizonY);
                        if (this.gameState.tiles[this.gameState.mapSize - 1][0] == 0) {
                            if (column > 1 && this.gameState.tiles[column - 1][0] != 0) {
                                g.drawImage(this.snow, 0 + column * 16 - this.gameState.scrollX, 0 + this.horizonY, 20);
                            } else if (column < this.gameState.mapSize - 1 && this.gameState.tiles[column + 1][0] != 0) {
                                g.drawImage(this.snow, 0 + column * 16 - this.gameState.scrollX - 32, 0 + this.horizonY, 20);
                            } else {
                                g.drawImage(this.snow, 0 + column * 16 - this.gameState.scrollX - 16, 0 + this.horizonY, 20);
                            }
                        } else if (column > 1 && this.gameState.tiles[column - 1][0] != 1) {
                            g.drawImage(this.ice, 0 + column * 16 - this.gameState.scrollX, 0 + this.horizonY, 20);
                        } else if (column < this.gameState.mapSize - 1 && this.gameState.tiles[column + 1][0] != 1) {
                            g.drawImage(this.ice, 0 + column * 16 - this.gameState.scrollX - 32, 0 + this.horizonY, 20);
                        } else {
                            g.drawImage(this.ice, 0 + column * 16 - this.gameState.scrollX - 16, 0 + this.horizonY, 20);
                        }
                        if (this.flipWater) {
                            g.setClip(0 + column * 16 - this.gameState.scrollX, this.horizonY + 44, 16, 16);
                            g.drawImage(this.water, 0 + column * 16 - this.gameState.scrollX, this.horizonY + 44, 20);
                        } else {
                            g.setClip(0 + column * 16 - this.gameState.scrollX, this.horizonY + 44, 16, 16);
                            g.drawImage(this.water, 0 + column * 16 - this.gameState.scrollX - 16, this.horizonY + 44, 20);
                        }
                    }

                    // Each spriteRows entry reads as {type, column, page, row}: x is (column +
                    // page*128)*16 - scrollX and y is row*8. Column 5 on page 1 puts the sprite at
                    // map x 2128.
                    for (int i = 0; i < this.gameState.spriteSlots; i++) {
                        if (this.gameState.spriteRows[i][0] != -1
                                && 0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                        - this.gameState.scrollX > -32
                                && 0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                        - this.gameState.scrollX < 160) {
                            // Types 0 and 1 are still cells drawn at their stored spot.
                            if (this.gameState.spriteRows[i][0] < 2) {
                                g.setClip(0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                                - this.gameState.scrollX,
                                        0 + this.gameState.spriteRows[i][3] * 8,
                                        this.tileRects[this.gameState.spriteRows[i][0]][2],
                                        this.tileRects[this.gameState.spriteRows[i][0]][3]);
                                g.drawImage(this.scenery,
                                        0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                                - this.gameState.scrollX - this.tileRects[this.gameState.spriteRows[i][0]][0],
                                        0 + this.gameState.spriteRows[i][3] * 8 - this.tileRects[this.gameState.spriteRows[i][0]][1],
                                        20);
                            } else if (this.gameState.spriteRows[i][0] == 2) {
                                // Type 2 switches at random between two cells, each
                                // tileRects[2][2] wide, unless steadyFrame holds the first one. Both
                                // variants sit 3 px up and left of the stored spot.
                                // Math.abs(nextInt()) % 2 is 0 or 1, and Integer.MIN_VALUE also
                                // gives 0.
                                if (this.steadyFrame) {
                                    g.setClip(0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                                    - this.gameState.scrollX - 3,
                                            0 + this.gameState.spriteRows[i][3] * 8 - 3,
                                            this.tileRects[this.gameState.spriteRows[i][0]][2],
                                            this.tileRects[this.gameState.spriteRows[i][0]][3]);
                                    g.drawImage(this.scenery,
                                            0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                                    - this.gameState.scrollX - this.tileRects[this.gameState.spriteRows[i][0]][0] - 3,
                                            0 + this.gameState.spriteRows[i][3] * 8
                                                    - this.tileRects[this.gameState.spriteRows[i][0]][1] - 3, 20);
                                } else {
                                    g.setClip(0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                                    - this.gameState.scrollX - 3,
                                            0 + this.gameState.spriteRows[i][3] * 8 - 3,
                                            this.tileRects[this.gameState.spriteRows[i][0]][2],
                                            this.tileRects[this.gameState.spriteRows[i][0]][3]);
                                    g.drawImage(this.scenery,
                                            0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                                    - this.gameState.scrollX - this.tileRects[this.gameState.spriteRows[i][0]][0]
                                                    - this.tileRects[this.gameState.spriteRows[i][0]][2]
                                                            * (Math.abs(this.random.nextInt()) % 2) - 3,
                                            0 + this.gameState.spriteRows[i][3] * 8
                                                    - this.tileRects[this.gameState.spriteRows[i][0]][1] - 3, 20);
                                }
                            } else if (this.steadyFrame) {
                                g.setClip(0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                                - this.gameState.scrollX,
                                        0 + this.gameState.spriteRows[i][3] * 8,
                                        this.tileRects[this.gameState.spriteRows[i][0]][2],
                                        this.tileRects[this.gameState.spriteRows[i][0]][3]);
                                g.drawImage(this.scenery,
                                        0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                                - this.gameState.scrollX - this.tileRects[this.gameState.spriteRows[i][0]][0],
                                        0 + this.gameState.spriteRows[i][3] * 8 - this.tileRects[this.gameState.spriteRows[i][0]][1],
                                        20);
                            } else {
                                g.setClip(0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                                - this.gameState.scrollX,
                                        0 + this.gameState.spriteRows[i][3] * 8 - 2,
                                        this.tileRects[this.gameState.spriteRows[i][0]][2],
                                        this.tileRects[this.gameState.spriteRows[i][0]][3]);
                                g.drawImage(this.scenery,
                                        0 + (this.gameState.spriteRows[i][1] + this.gameState.spriteRows[i][2] * 128) * 16
                                                - this.gameState.scrollX - this.tileRects[this.gameState.spriteRows[i][0]][0],
                                        0 + this.gameState.spriteRows[i][3] * 8 - this.tileRects[this.gameState.spriteRows[i][0]][1]
                                                - this.tileRects[this.gameState.spriteRows[i][0]][3] - 2, 20);
                            }
                        }
                    }

                    // Penguin waiting at the finish line
                    if (this.player.xPos / 16 >= this.gameState.mapSize - 16) {
                        // Shown only once the player's column is within 16 columns of the map end.
                        // The figure stands at column mapSize - 4. Without steadyFrame it picks one of
                        // two 25 px frames at random on each paint.
                        if (this.steadyFrame) {
                            g.setClip((this.gameState.mapSize - 4) * 16 - this.gameState.scrollX, 60, 25, 21);
                            g.drawImage(this.penguin, (this.gameState.mapSize - 4) * 16 - this.gameState.scrollX - 46, -20, 20);
                        } else {
                            g.setClip((this.gameState.mapSize - 4) * 16 - this.gameState.scrollX, 60, 25, 21);
                            g.drawImage(this.penguin, (this.gameState.mapSize - 4) * 16 - this.gameState.scrollX - 46
                                    - 25 * (Math.abs(this.random.nextInt()) % 2), -20, 20);
                        }
                    }

                    // Checkpoint flags with their numbers
                    for (int i = 0; i < 8; i++) {
                        // checkpoints[level - 1] lists up to eight flag columns, with -1 marking an
                        // unused entry. Flag i carries digit i + 1, taken from the 6 px digit
                        // cells of statusSprites.
                        if (this.gameState.checkpoints[this.gameState.currentLevel - 1][i] != -1
                                && this.gameState.checkpoints[this.gameState.currentLevel - 1][i] * 16 - this.gameState.scrollX > -32
                                && this.gameState.checkpoints[this.gameState.currentLevel - 1][i] * 16 - this.gameState.scrollX < 160) {
                            // The flag is the 14 by 19 px cell at the scenery origin, placed 8 px
                            // right of the column edge, with its number cell 10 px further right
                            // at y 71.
                            g.setClip(this.gameState.checkpoints[this.gameState.currentLevel - 1][i] * 16 - this.gameState.scrollX + 8,
                                    65, 14, 19);
                            g.drawImage(this.scenery,
                                    this.gameState.checkpoints[this.gameState.currentLevel - 1][i] * 16 - this.gameState.scrollX + 8,
                                    65, 20);
                            g.setClip(this.gameState.checkpoints[this.gameState.currentLevel - 1][i] * 16 - this.gameState.scrollX
                                    + 10 + 8, 71, 6, 7);
                            g.drawImage(this.statusSprites,
                                    this.gameState.checkpoints[this.gameState.currentLevel - 1][i] * 16 - this.gameState.scrollX
                                            + 10 - (i + 1) * 6 + 8, 58, 20);
                        }
                    }

                    // Shadow under the penguin while no card is shown. Over ground it uses the
                    // first 5 rows of the shadow image at groundLevel - 3; over a hole (type -1)
                    // the image is lifted 5 px inside the same box, so its second 5-row cell
                    // shows. Tiles holding obstacle type 2 skip this and get their shadow after
                    // the obstacles. tiles is indexed by xPos / 16, which must name a column
                    // inside the map.
                    if (!this.gameState.redCard && !this.gameState.yellowCard) {
                        if (this.gameState.tiles[this.player.xPos / 16][0] != -1) {
                            if (this.gameState.tiles[this.player.xPos / 16][1] != 2) {
                                g.setClip(this.player.xPos - this.gameState.scrollX + 4, this.player.groundLevel - 3, 15, 5);
                                g.drawImage(this.shadow, this.player.xPos - this.gameState.scrollX + 4,
                                        this.player.groundLevel - 3, 20);
                            }
                        } else if (this.gameState.tiles[this.player.xPos / 16][1] != 2) {
                            g.setClip(this.player.xPos - this.gameState.scrollX + 4, this.player.groundLevel - 3, 15, 5);
                            g.drawImage(this.shadow, this.player.xPos - this.gameState.scrollX + 4,
                                    this.player.groundLevel - 3 - 5, 20);
                        }
                    }

                    // For each table row of the current level, spans wider than one column draw a
                    // left end cell (sheet shift 48), a right end cell (shift 54) and two 8 px
                    // halves for each middle column at y 90; a flag that bobs 2 px with
                    // frameCounter % 2 stands mid-span, cut from 12 px cells indexed by
                    // platformTable[i][3].
                    for (int i = 0; i < this.platformTable.length; i++) {
                        if (this.platformTable[i][0] == this.gameState.currentLevel) {
                            if (this.platformTable[i][2] > this.platformTable[i][1]) {
                                for (int j = 0; j <= this.platformTable[i][2] - this.platformTable[i][1]; j++) {
                                    if ((this.platformTable[i][1] + j) * 16 - this.gameState.scrollX > -32
                                            && (this.platformTable[i][1] + j) * 16 - this.gameState.scrollX < 160) {
                                        if (j == 0) {
                                            g.setClip(this.platformTable[i][1] * 16 - this.gameState.scrollX, 90, 16, 11);
                                            g.drawImage(this.barrier, this.platformTable[i][1] * 16 - this.gameState.scrollX - 48,
                                                    90, 20);
                                        } else if (j == this.platformTable[i][2] - this.platformTable[i][1]) {
                                            g.setClip(this.platformTable[i][2] * 16 - this.gameState.scrollX, 90, 16, 11);
                                            g.drawImage(this.barrier, this.platformTable[i][2] * 16 - this.gameState.scrollX - 54,
                                                    90, 20);
                                        } else {
                                            g.setClip((this.platformTable[i][1] + j) * 16 - this.gameState.scrollX, 90, 8, 11);
                                            g.drawImage(this.barrier,
                                                    (this.platformTable[i][1] + j) * 16 - this.gameState.scrollX - 54, 90, 20);
                                            g.setClip((this.platformTable[i][1] + j) * 16 - this.gameState.scrollX + 8, 90, 8, 11);
                                            g.drawImage(this.barrier,
                                                    (this.platformTable[i][1] + j) * 16 - this.gameState.scrollX + 8 - 54, 90, 20);
                                        }
                                    }
                                }
                                // Row {1, 6, 8, 1} has span 2, even, so the flag stands at column
                                // 7, map x 7*16 + 3 = 115, using the cell at sheet x 12. Row {1,
                                // 17, 20, 1} has span 3, odd, so it moves half a column on to
                                // 18*16 + 11 = 299. Row {1, 50, 51, 2} has span 1 and takes the
                                // last branch at 50*16 + 10 = 810.
                                if (this.platformTable[i][2] - this.platformTable[i][1] > 1
                                        && (this.platformTable[i][2] - this.platformTable[i][1]) % 2 == 0) {
                                    if ((this.platformTable[i][1] + (this.platformTable[i][2] - this.platformTable[i][1]) / 2) * 16
                                            + 3 - this.gameState.scrollX > -32
                                            && (this.platformTable[i][1] + (this.platformTable[i][2] - this.platformTable[i][1]) / 2)
                                                    * 16 - this.gameState.scrollX < 160) {
                                        g.setClip((this.platformTable[i][1] + (this.platformTable[i][2] - this.platformTable[i][1]) / 2)
                                                        * 16 + 3 - this.gameState.scrollX,
                                                78 + this.player.frameCounter % 2 * 2, 12, 14);
                                        g.drawImage(this.barrier,
                                                (this.platformTable[i][1] + (this.platformTable[i][2] - this.platformTable[i][1]) / 2)
                                                        * 16 + 3 - this.gameState.scrollX - this.platformTable[i][3] * 12,
                                                78 + this.player.frameCounter % 2 * 2, 20);
                                    }
                                } else if (this.platformTable[i][2] - this.platformTable[i][1] > 1
                                        && (this.platformTable[i][2] - this.platformTable[i][1]) % 2 != 0) {
                                    if ((this.platformTable[i][1] + (this.platformTable[i][2] - this.platformTable[i][1]) / 2) * 16
                                            + 3 + 8 - this.gameState.scrollX > -32
                                            && (this.platformTable[i][1] + (this.platformTable[i][2] - this.platformTable[i][1]) / 2)
                                                    * 16 - this.gameState.scrollX < 160) {
                                        g.setClip((this.platformTable[i][1] + (this.platformTable[i][2] - this.platformTable[i][1]) / 2)
                                                        * 16 + 3 + 8 - this.gameState.scrollX,
                                                78 + this.player.frameCounter % 2 * 2, 12, 14);
                                        g.drawImage(this.barrier,
                                                (this.platformTable[i][1] + (this.platformTable[i][2] - this.platformTable[i][1]) / 2)
                                                        * 16 + 3 + 8 - this.gameState.scrollX - this.platformTable[i][3] * 12,
                                                78 + this.player.frameCounter % 2 * 2, 20);
                                    }
                                } else if (this.platformTable[i][1] * 16 + 10 - this.gameState.scrollX > -32
                                        && this.platformTable[i][1] * 16 + 10 - this.gameState.scrollX < 160) {
                                    g.setClip(this.platformTable[i][1] * 16 + 10 - this.gameState.scrollX,
                                            78 + this.player.frameCounter % 2 * 2, 12, 14);
                                    g.drawImage(this.barrier,
                                            this.platformTable[i][1] * 16 + 10 - this.gameState.scrollX - this.platformTable[i][3] * 12,
                                            78 + this.player.frameCounter % 2 * 2, 20);
                                }
                            } else if (this.platformTable[i][1] * 16 - this.gameState.scrollX > -32
                                    && this.platformTable[i][1] * 16 - this.gameState.scrollX < 160) {
                                g.setClip(this.platformTable[i][1] * 16 - this.gameState.scrollX, 90, 22, 11);
                                g.drawImage(this.barrier, this.platformTable[i][1] * 16 - this.gameState.scrollX - 48, 90, 20);
                                g.setClip(this.platformTable[i][1] * 16 - this.gameState.scrollX + 4,
                                        78 + this.player.frameCounter % 2 * 2, 12, 14);
                                g.drawImage(this.barrier,
                                        this.platformTable[i][1] * 16 - this.gameState.scrollX + 4 - this.platformTable[i][3] * 12,
                                        78 + this.player.frameCounter % 2 * 2, 20);
                            }
                        }
                    }

                    // Obstacles standing on the track
                    for (int i = 0; i < this.gameState.mapSize; i++) {
                        if (this.gameState.tiles[i][1] != -1 && 0 + i * 16 - this.gameState.scrollX > -32
                                && 0 + i * 16 - this.gameState.scrollX < 160) {
                            if (this.gameState.tiles[i][1] == 2) {
                                // A type 2 column with no type 2 on its left, a lone one included,
                                // shifts 6 px right; one with type 2 on the left but not on the
                                // right shifts 6 px left; interior columns stay at the tile edge.
                                if (i > 0 && this.gameState.tiles[i - 1][1] != 2) {
                                    g.setClip(0 + i * 16 - this.gameState.scrollX,
                                            0 + this.baseY - 5 - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2,
                                            this.spriteBounds[this.gameState.tiles[i][1]][2],
                                            this.spriteBounds[this.gameState.tiles[i][1]][3]);
                                    g.drawImage(this.holdback,
                                            0 + i * 16 - this.spriteBounds[this.gameState.tiles[i][1]][0] - this.gameState.scrollX + 6,
                                            0 + this.baseY - 5 - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2
                                                    - this.spriteBounds[this.gameState.tiles[i][1]][1], 20);
                                } else if (i < this.gameState.mapSize - 1 && this.gameState.tiles[i + 1][1] != 2) {
                                    g.setClip(0 + i * 16 - this.gameState.scrollX,
                                            0 + this.baseY - 5 - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2,
                                            this.spriteBounds[this.gameState.tiles[i][1]][2],
                                            this.spriteBounds[this.gameState.tiles[i][1]][3]);
                                    g.drawImage(this.holdback,
                                            0 + i * 16 - this.spriteBounds[this.gameState.tiles[i][1]][0] - this.gameState.scrollX - 6,
                                            0 + this.baseY - 5 - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2
                                                    - this.spriteBounds[this.gameState.tiles[i][1]][1], 20);
                                } else {
                                    g.setClip(0 + i * 16 - this.gameState.scrollX,
                                            0 + this.baseY - 5 - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2,
                                            this.spriteBounds[this.gameState.tiles[i][1]][2],
                                            this.spriteBounds[this.gameState.tiles[i][1]][3]);
                                    g.drawImage(this.holdback,
                                            0 + i * 16 - this.spriteBounds[this.gameState.tiles[i][1]][0] - this.gameState.scrollX,
                                            0 + this.baseY - 5 - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2
                                                    - this.spriteBounds[this.gameState.tiles[i][1]][1], 20);
                                }
                            } else if (this.gameState.tiles[i][1] == 0) {
                                // Types 0, 1 and 5 centre their cells on baseY - 10, baseY - 8 and
                                // baseY. Type 0 uses spriteBounds {0, 0, 12, 40}, so its top lands
                                // at 96 - 10 - 20 = 66; types 3 and 4 are not drawn in this loop.
                                g.setClip(0 + i * 16 - this.gameState.scrollX,
                                        0 + this.baseY - 10 - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2,
                                        this.spriteBounds[this.gameState.tiles[i][1]][2],
                                        this.spriteBounds[this.gameState.tiles[i][1]][3]);
                                g.drawImage(this.holdback,
                                        0 + i * 16 - this.spriteBounds[this.gameState.tiles[i][1]][0] - this.gameState.scrollX,
                                        0 + this.baseY - 10 - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2
                                                - this.spriteBounds[this.gameState.tiles[i][1]][1], 20);
                            } else if (this.gameState.tiles[i][1] == 1) {
                                g.setClip(0 + i * 16 - this.gameState.scrollX,
                                        0 + this.baseY - 8 - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2,
                                        this.spriteBounds[this.gameState.tiles[i][1]][2],
                                        this.spriteBounds[this.gameState.tiles[i][1]][3]);
                                g.drawImage(this.holdback,
                                        0 + i * 16 - this.spriteBounds[this.gameState.tiles[i][1]][0] - this.gameState.scrollX,
                                        0 + this.baseY - 8 - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2
                                                - this.spriteBounds[this.gameState.tiles[i][1]][1], 20);
                            } else if (this.gameState.tiles[i][1] == 5) {
                                g.setClip(0 + i * 16 - this.gameState.scrollX,
                                        0 + this.baseY - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2,
                                        this.spriteBounds[this.gameState.tiles[i][1]][2],
                                        this.spriteBounds[this.gameState.tiles[i][1]][3]);
                                g.drawImage(this.holdback,
                                        0 + i * 16 - this.spriteBounds[this.gameState.tiles[i][1]][0] - this.gameState.scrollX,
                                        0 + this.baseY - this.spriteBounds[this.gameState.tiles[i][1]][3] / 2
                                                - this.spriteBounds[this.gameState.tiles[i][1]][1], 20);
                            }
                        }
                    }

                    // Snowmen
                    for (int i = 0; i < this.gameState.slotCount; i++) {
                        if (this.gameState.enemies[i][0] != -1
                                && (this.gameState.enemies[i][1] + this.gameState.enemies[i][2] * 128) * 16
                                        - this.gameState.scrollX > -32
                                && (this.gameState.enemies[i][1] + this.gameState.enemies[i][2] * 128) * 16
                                        - this.gameState.scrollX < 160) {
                            // enemyTimers[i][1] picks the 21 px cell: 99 shows cell 0, and any
                            // other value shows the cell with that index.
                            if (this.gameState.enemyTimers[i][1] == 99) {
                                g.setClip(0 + (this.gameState.enemies[i][1] + this.gameState.enemies[i][2] * 128) * 16
                                                - this.gameState.scrollX,
                                        0 + this.gameState.enemies[i][3] * 8, 21, 23);
                                g.drawImage(this.snowman,
                                        0 + (this.gameState.enemies[i][1] + this.gameState.enemies[i][2] * 128) * 16
                                                - this.gameState.scrollX,
                                        0 + this.gameState.enemies[i][3] * 8, 20);
                            } else {
                                g.setClip(0 + (this.gameState.enemies[i][1] + this.gameState.enemies[i][2] * 128) * 16
                                                - this.gameState.scrollX,
                                        0 + this.gameState.enemies[i][3] * 8, 21, 23);
                                g.drawImage(this.snowman,
                                        0 + (this.gameState.enemies[i][1] + this.gameState.enemies[i][2] * 128) * 16
                                                - this.gameState.scrollX - this.gameState.enemyTimers[i][1] * 21,
                                        0 + this.gameState.enemies[i][3] * 8, 20);
                            }
                        }
                    }

                    // Snowballs; -2 and -1 are the two break-up frames
                    for (int i = 0; i < this.gameState.activeSlots; i++) {
                        // A positive type draws the 8 by 8 px snowball at the sheet origin; -2 and
                        // -1 draw the cell 8 px to its right. Each paint turns -2 into -1 and -1
                        // into a cleared row, so the break-up shows for exactly two paints.
                        if (this.gameState.activeSprites[i][0] > 0) {
                            if (this.gameState.activeSprites[i][1] - this.gameState.scrollX > -32
                                    && this.gameState.activeSprites[i][1] - this.gameState.scrollX < 160) {
                                g.setClip(this.gameState.activeSprites[i][1] - this.gameState.scrollX,
                                        this.gameState.activeSprites[i][2], 8, 8);
                                g.drawImage(this.statusSprites, this.gameState.activeSprites[i][1] - this.gameState.scrollX,
                                        this.gameState.activeSprites[i][2], 20);
                            }
                        } else if (this.gameState.activeSprites[i][0] == -2) {
                            if (this.gameState.activeSprites[i][1] - this.gameState.scrollX > -32
                                    && this.gameState.activeSprites[i][1] - this.gameState.scrollX < 160) {
                                g.setClip(this.gameState.activeSprites[i][1] - this.gameState.scrollX,
                                        this.gameState.activeSprites[i][2], 8, 8);
                                g.drawImage(this.statusSprites,
                                        this.gameState.activeSprites[i][1] - this.gameState.scrollX - 8,
                                        this.gameState.activeSprites[i][2], 20);
                            }
                            this.gameState.activeSprites[i][0] = -1;
                        } else if (this.gameState.activeSprites[i][0] == -1) {
                            if (this.gameState.activeSprites[i][1] - this.gameState.scrollX > -32
                                    && this.gameState.activeSprites[i][1] - this.gameState.scrollX < 160) {
                                g.setClip(this.gameState.activeSprites[i][1] - this.gameState.scrollX,
                                        this.gameState.activeSprites[i][2], 8, 8);
                                g.drawImage(this.statusSprites,
                                        this.gameState.activeSprites[i][1] - this.gameState.scrollX - 8,
                                        this.gameState.activeSprites[i][2], 20);
                            }
                            this.gameState.activeSprites[i][0] = 0;
                            this.gameState.activeSprites[i][1] = 0;
                            this.gameState.activeSprites[i][2] = 0;
                        }
                    }

                    // The shadow on a type 2 obstacle sits at fixed y 82 and is drawn after the
                    // obstacles so it lands on top of them.
                    if (!this.gameState.redCard && !this.gameState.yellowCard
                            && this.gameState.tiles[this.player.xPos / 16][0] != -1
                            && this.gameState.tiles[this.player.xPos / 16][1] == 2) {
                        g.setClip(this.player.xPos - this.gameState.scrollX + 4, 82, 15, 5);
                        g.drawImage(this.shadow, this.player.xPos - this.gameState.scrollX + 4, 82, 20);
                    }

                    // The penguin itself
                    if (!this.gameState.redCard || this.stage != 5) {
                        // Boosted frames come from the second 25 px row of the penguin sheet, cell
                        // state % 8 of 23 px each. Plain frames come from the first row, or
                        // the third row while facingLeft, and use state without wrapping. The
                        // figure is hidden only when redCard is set during stage 5.
                        if (this.player.boosted) {
                            if (!this.gameState.redCard && !this.gameState.yellowCard) {
                                if (this.player.onPlatform) {
                                    g.setClip(this.player.xPos - this.gameState.scrollX,
                                            this.player.yPos - 25 + this.player.hangTime % 2, 23, 25);
                                    g.drawImage(this.penguin,
                                            this.player.xPos - this.gameState.scrollX - this.player.state % 8 * 23,
                                            this.player.yPos - 25 - 25 + this.player.hangTime % 2, 20);
                                } else {
                                    g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25, 23, 25);
                                    g.drawImage(this.penguin,
                                            this.player.xPos - this.gameState.scrollX - this.player.state % 8 * 23,
                                            this.player.yPos - 25 - 25, 20);
                                }
                            } else if (this.stage == 0) {
                                // With a card in stage 0, player.nextAction chooses how the figure
                                // goes down; values 2 to 4 draw it normally.
                                switch (this.player.nextAction) {
                                    case 0:
                                        // nextAction 0 and 1 trim the visible box from the bottom
                                        // by 4 px per step below 4: 25 px at scrollStep 4, 13 at
                                        // 1, and nothing at 0; the figure is drawn only while its
                                        // top is above y 96. Action 0 also lifts it 3 px.
                                        if (this.scrollStep > 0 && this.player.yPos - 25 < 96) {
                                            g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25 - 3, 23,
                                                    25 - (4 - this.scrollStep) * 4);
                                            g.drawImage(this.penguin,
                                                    this.player.xPos - this.gameState.scrollX - this.player.state % 8 * 23,
                                                    this.player.yPos - 25 - 25 - 3, 20);
                                        }
                                        break;
                                    case 1:
                                        if (this.scrollStep > 0 && this.player.yPos - 25 < 96) {
                                            g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25, 23,
                                                    25 - (4 - this.scrollStep) * 4);
                                            g.drawImage(this.penguin,
                                                    this.player.xPos - this.gameState.scrollX - this.player.state % 8 * 23,
                                                    this.player.yPos - 25 - 25, 20);
                                        }
                                        // After a water fall the water is drawn again over the
                                        // feet in three pieces 4, 16 and 4 px wide from x + 1, so
                                        // the figure looks sunk; flipWater keeps this frame
                                        // matched to the surface water.
                                        if (this.flipWater) {
                                            g.setClip(0 + this.player.xPos - this.gameState.scrollX + 1, this.player.groundLevel - 2, 4, 12);
                                            g.drawImage(this.water, this.player.xPos - this.gameState.scrollX - 11,
                                                    this.player.groundLevel - 2 - 4, 20);
                                            g.setClip(0 + this.player.xPos - this.gameState.scrollX + 5, this.player.groundLevel - 2, 16, 12);
                                            g.drawImage(this.water, this.player.xPos - this.gameState.scrollX + 5,
                                                    this.player.groundLevel - 2 - 4, 20);
                                            g.setClip(0 + this.player.xPos - this.gameState.scrollX + 21, this.player.groundLevel - 2, 4, 12);
                                            g.drawImage(this.water, this.player.xPos - this.gameState.scrollX + 21,
                                                    this.player.groundLevel - 2 - 4, 20);
                                        } else {
                                            g.setClip(0 + this.player.xPos - this.gameState.scrollX + 1, this.player.groundLevel - 2, 4, 12);
                                            g.drawImage(this.water, this.player.xPos - this.gameState.scrollX - 11 - 16,
                                                    this.player.groundLevel - 2 - 4, 20);
                                            g.setClip(0 + this.player.xPos - this.gameState.scrollX + 5, this.player.groundLevel - 2, 16, 12);
                                            g.drawImage(this.water, this.player.xPos - this.gameState.scrollX + 5 - 16,
                                                    this.player.groundLevel - 2 - 4, 20);
                                            g.setClip(0 + this.player.xPos - this.gameState.scrollX + 21, this.player.groundLevel - 2, 4, 12);
                                            g.drawImage(this.water, this.player.xPos - this.gameState.scrollX + 21 - 16,
                                                    this.player.groundLevel - 2 - 4, 20);
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                        g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25, 23, 25);
                                        g.drawImage(this.penguin,
                                                this.player.xPos - this.gameState.scrollX - this.player.state % 8 * 23,
                                                this.player.yPos - 25 - 25, 20);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (this.stage > 2 && this.player.blinkCount > 0 && this.player.blinkCount % 2 == 0) {
                                if (this.player.onPlatform) {
                                    g.setClip(this.player.xPos - this.gameState.scrollX,
                                            this.player.yPos - 25 + this.player.hangTime % 2, 23, 25);
                                    g.drawImage(this.penguin,
                                            this.player.xPos - this.gameState.scrollX - this.player.state % 8 * 23,
                                            this.player.yPos - 25 - 25 + this.player.hangTime % 2, 20);
                                } else {
                                    g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25, 23, 25);
                                    g.drawImage(this.penguin,
                                            this.player.xPos - this.gameState.scrollX - this.player.state % 8 * 23,
                                            this.player.yPos - 25 - 25, 20);
                                }
                            }
                        } else if (!this.gameState.redCard && !this.gameState.yellowCard) {
                            if (this.player.onPlatform) {
                                g.setClip(this.player.xPos - this.gameState.scrollX,
                                        this.player.yPos - 25 + this.player.hangTime % 2, 23, 25);
                                if (this.player.facingLeft) {
                                    g.drawImage(this.penguin, this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                            this.player.yPos - 25 - 50 + this.player.hangTime % 2, 20);
                                } else {
                                    g.drawImage(this.penguin, this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                            this.player.yPos - 25 + this.player.hangTime % 2, 20);
                                }
                            } else {
                                g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25, 23, 25);
                                if (this.player.facingLeft) {
                                    g.drawImage(this.penguin, this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                            this.player.yPos - 25 - 50, 20);
                                } else {
                                    g.drawImage(this.penguin, this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                            this.player.yPos - 25, 20);
                                }
                            }
                        } else if (this.stage == 0) {
                            switch (this.player.nextAction) {
                                case 0:
                                    if (this.scrollStep > 0 && this.player.yPos - 25 < 96) {
                                        if (this.player.facingLeft) {
                                            g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25 - 3, 23,
                                                    25 - (4 - this.scrollStep) * 4);
                                            g.drawImage(this.penguin,
                                                    this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                                    this.player.yPos - 25 - 50 - 4, 20);
                                        } else {
                                            g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25 - 3, 23,
                                                    25 - (4 - this.scrollStep) * 4);
                                            g.drawImage(this.penguin,
                                                    this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                                    this.player.yPos - 25 - 3, 20);
                                        }
                                    }
                                    break;
                                case 1:
                                    if (this.scrollStep > 0 && this.player.yPos - 25 < 96) {
                                        if (this.player.facingLeft) {
                                            g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25, 23,
                                                    25 - (4 - this.scrollStep) * 4);
                                            g.drawImage(this.penguin,
                                                    this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                                    this.player.yPos - 25 - 50, 20);
                                        } else {
                                            g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25, 23,
                                                    25 - (4 - this.scrollStep) * 4);
                                            g.drawImage(this.penguin,
                                                    this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                                    this.player.yPos - 25, 20);
                                        }
                                    }
                                    if (this.flipWater) {
                                        g.setClip(0 + this.player.xPos - this.gameState.scrollX + 1, this.player.groundLevel - 2, 4, 12);
                                        g.drawImage(this.water, this.player.xPos - this.gameState.scrollX - 11,
                                                this.player.groundLevel - 2 - 4, 20);
                                        g.setClip(0 + this.player.xPos - this.gameState.scrollX + 5, this.player.groundLevel - 2, 16, 12);
                                        g.drawImage(this.water, this.player.xPos - this.gameState.scrollX + 5,
                                                this.player.groundLevel - 2 - 4, 20);
                                        g.setClip(0 + this.player.xPos - this.gameState.scrollX + 21, this.player.groundLevel - 2, 4, 12);
                                        g.drawImage(this.water, this.player.xPos - this.gameState.scrollX + 21,
                                                this.player.groundLevel - 2 - 4, 20);
                                    } else {
                                        g.setClip(0 + this.player.xPos - this.gameState.scrollX + 1, this.player.groundLevel - 2, 4, 12);
                                        g.drawImage(this.water, this.player.xPos - this.gameState.scrollX - 11 - 16,
                                                this.player.groundLevel - 2 - 4, 20);
                                        g.setClip(0 + this.player.xPos - this.gameState.scrollX + 5, this.player.groundLevel - 2, 16, 12);
                                        g.drawImage(this.water, this.player.xPos - this.gameState.scrollX + 5 - 16,
                                                this.player.groundLevel - 2 - 4, 20);
                                        g.setClip(0 + this.player.xPos - this.gameState.scrollX + 21, this.player.groundLevel - 2, 4, 12);
                                        g.drawImage(this.water, this.player.xPos - this.gameState.scrollX + 21 - 16,
                                                this.player.groundLevel - 2 - 4, 20);
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    if (this.player.facingLeft) {
                                        g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25, 23, 25);
                                        g.drawImage(this.penguin,
                                                this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                                this.player.yPos - 25 - 50, 20);
                                    } else {
                                        g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25, 23, 25);
                                        g.drawImage(this.penguin,
                                                this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                                this.player.yPos - 25, 20);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.stage > 2 && this.player.blinkCount > 0 && this.player.blinkCount % 2 == 0) {
                            if (this.player.onPlatform) {
                                g.setClip(this.player.xPos - this.gameState.scrollX,
                                        this.player.yPos - 25 + this.player.hangTime % 2, 23, 25);
                                if (this.player.facingLeft) {
                                    g.drawImage(this.penguin, this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                            this.player.yPos - 25 - 50 + this.player.hangTime % 2, 20);
                                } else {
                                    g.drawImage(this.penguin, this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                            this.player.yPos - 25 + this.player.hangTime % 2, 20);
                                }
                            } else {
                                g.setClip(this.player.xPos - this.gameState.scrollX, this.player.yPos - 25, 23, 25);
                                if (this.player.facingLeft) {
                                    g.drawImage(this.penguin, this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                            this.player.yPos - 25 - 50, 20);
                                } else {
                                    g.drawImage(this.penguin, this.player.xPos - this.gameState.scrollX - this.player.state * 23,
                                            this.player.yPos - 25, 20);
                                }
                            }
                        }
                    }

                    // The four squares sit around the D-pad: up at (9, 107), down at (9, 120),
                    // left at (2, 113) and right at (15, 113); each is filled dark when its flag
                    // is set and light otherwise.
                    if (this.flashUp) {
                        g.setColor(0);
                        g.setClip(9, 107, 5, 5);
                        g.fillRect(9, 107, 5, 5);
                        this.flashUp = false;
                    } else {
                        g.setColor(10790052);
                        g.setClip(9, 107, 5, 5);
                        g.fillRect(9, 107, 5, 5);
                    }
                    if (this.flashDown) {
                        g.setColor(0);
                        g.setClip(9, 120, 5, 5);
                        g.fillRect(9, 120, 5, 5);
                        this.flashDown = false;
                    } else {
                        g.setColor(10790052);
                        g.setClip(9, 120, 5, 5);
                        g.fillRect(9, 120, 5, 5);
                    }
                    if (this.flashLeft) {
                        g.setColor(0);
                        g.setClip(2, 113, 5, 5);
                        g.fillRect(2, 113, 5, 5);
                        this.flashLeft = false;
                    } else {
                        g.setColor(10790052);
                        g.setClip(2, 113, 5, 5);
                        g.fillRect(2, 113, 5, 5);
                    }
                    if (this.flashRight) {
                        g.setColor(0);
                        g.setClip(15, 113, 5, 5);
                        g.fillRect(15, 113, 5, 5);
                        this.flashRight = false;
                    } else {
                        g.setColor(10790052);
                        g.setClip(15, 113, 5, 5);
                        g.fillRect(15, 113, 5, 5);
                    }

                    g.setClip(1, 105, 21, 21);
                    g.drawImage(this.key, 1, 105, 20);

                    // Card counter: used / allowed
                    g.setClip(85, 112, 7, 10);
                    // The card is red when redCard is set and yellow otherwise. It is filled only on
                    // even blinkState.
                    if (this.gameState.redCard) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(16776960);
                    }
                    if (this.blinkState % 2 == 0) {
                        g.fillRect(85, 112, 7, 10);
                        g.setColor(0);
                        g.drawRect(85, 112, 6, 9);
                    }
                    // With redCard set, one 6 by 7 px cell at x 6 of the digit row replaces the
                    // used and allowed numbers.
                    if (this.gameState.redCard) {
                        g.setClip(94, 113, 6, 7);
                        g.drawImage(this.statusSprites, 88, 100, 20);
                    } else {
                        // Shows used and allowed cards as two two-digit numbers around a separator
                        // cell. cardsUsed gives the used count, and cardsAllowed[level - 1] the allowed
                        // count (the same value the level intro labels 允许黄牌). 3 used with 5
                        // allowed shows 03 and 05.
                        g.setClip(94, 113, 6, 7);
                        g.drawImage(this.statusSprites, 94 - this.gameState.cardsUsed / 10 * 6, 100, 20);
                        g.setClip(100, 113, 6, 7);
                        g.drawImage(this.statusSprites, 100 - this.gameState.cardsUsed % 10 * 6, 100, 20);
                        g.setClip(106, 113, 6, 7);
                        g.drawImage(this.statusSprites, 46, 100, 20);
                        g.setClip(111, 113, 6, 7);
                        g.drawImage(this.statusSprites,
                                111 - this.gameState.cardsAllowed[this.gameState.currentLevel - 1] / 10 * 6, 100, 20);
                        g.setClip(117, 113, 6, 7);
                        g.drawImage(this.statusSprites,
                                117 - this.gameState.cardsAllowed[this.gameState.currentLevel - 1] % 10 * 6, 100, 20);
                    }

                    // One 4 px pip per point of speed plus drift, starting at x 23.
                    for (int i = 0; i < this.player.speed + this.gameState.drift; i++) {
                        g.setClip(23 + 4 * i, 113, 4, 5);
                        g.drawImage(this.statusSprites, 23 + 4 * i - 62, 113, 20);
                    }

                    // One 6 by 6 px icon per level reached, 7 px apart from x 2: level 3 draws
                    // icons at x 2, 9 and 16.
                    for (int i = 0; i < this.gameState.currentLevel; i++) {
                        g.setClip(2 + 7 * i, 6, 6, 6);
                        g.drawImage(this.statusSprites, 2 + 7 * i - 47, 6, 20);
                    }

                    // Race clock hh:mm:ss
                    g.setClip(65, 3, 11, 13);
                    g.drawImage(this.statusSprites, 29, 3, 20);
                    g.setClip(77, 6, 6, 7);
                    // Each digit shows the cell at value*6 in the digit row at sheet y 13.
                    // raceTime 3725 gives hours 3725 / 3600 = 1, minutes 3725 % 3600 / 60 = 2 and
                    // seconds 3725 % 60 = 5, so the HUD reads 01:02:05.
                    g.drawImage(this.statusSprites, 77 - this.gameState.raceTime / 3600 / 10 * 6, -7, 20);
                    g.setClip(83, 6, 6, 7);
                    g.drawImage(this.statusSprites, 83 - this.gameState.raceTime / 3600 % 10 * 6, -7, 20);
                    g.setClip(90, 7, 4, 5);
                    g.drawImage(this.statusSprites, 59, 5, 20);
                    g.setClip(95, 6, 6, 7);
                    g.drawImage(this.statusSprites, 95 - this.gameState.raceTime % 3600 / 60 / 10 * 6, -7, 20);
                    g.setClip(101, 6, 6, 7);
                    g.drawImage(this.statusSprites, 101 - this.gameState.raceTime % 3600 / 60 % 10 * 6, -7, 20);
                    g.setClip(108, 7, 4, 5);
                    g.drawImage(this.statusSprites, 77, 5, 20);
                    g.setClip(113, 6, 6, 7);
                    g.drawImage(this.statusSprites, 113 - this.gameState.raceTime % 60 / 10 * 6, -7, 20);
                    g.setClip(119, 6, 6, 7);
                    g.drawImage(this.statusSprites, 119 - this.gameState.raceTime % 60 % 10 * 6, -7, 20);
                }

                // Yellow / red card popup
                if (this.gameState.redCard || this.gameState.yellowCard) {
                    switch (this.stage) {
                        case 1:
                            if (this.gameState.redCard) {
                                g.setColor(16711680);
                            } else {
                                g.setColor(16776960);
                            }
                            // Stage 1 drops the card in from above: its top is 20 - scrollStep*32,
                            // so -44 at scrollStep 2 and 20 at 0.
                            g.setClip(36, 20 - this.scrollStep * 32, 60, 80);
                            g.fillRoundRect(36, 20 - this.scrollStep * 32, 60, 80, 2, 2);
                            g.setColor(214949);
                            g.drawRoundRect(36, 20 - this.scrollStep * 32, 59, 79, 2, 2);
                            break;
                        case 2: {
                            if (this.gameState.redCard) {
                                g.setColor(16711680);
                            } else {
                                g.setColor(16776960);
                            }
                            int shake;
                            // Above scrollStep 1 the card and its text jump by a random -4 to 4 px
                            // each paint; at 1 the card draws 2 px smaller on each side, and at 0
                            // it is full size with shake 0, so the text settles.
                            if (this.scrollStep > 1) {
                                shake = this.random.nextInt() % 5;
                                g.setClip(34, 20 + shake, 64, 80);
                                g.fillRoundRect(34, 20 + shake, 64, 80, 2, 2);
                                g.setColor(214949);
                                g.drawRoundRect(34, 20 + shake, 63, 79, 2, 2);
                            } else {
                                shake = 0;
                                g.setClip(34 + this.scrollStep % 2 * 2, 20 + this.scrollStep % 2 * 2,
                                        64 - this.scrollStep % 2 * 4, 80 - this.scrollStep % 2 * 4);
                                g.fillRoundRect(34 + this.scrollStep % 2 * 2, 20 + this.scrollStep % 2 * 2,
                                        64 - this.scrollStep % 2 * 4, 80 - this.scrollStep % 2 * 4, 2, 2);
                                g.setColor(214949);
                                g.drawRoundRect(34 + this.scrollStep % 2 * 2, 20 + this.scrollStep % 2 * 2,
                                        63 - this.scrollStep % 2 * 4, 79 - this.scrollStep % 2 * 4, 2, 2);
                            }
                            g.setFont(Font.getFont(32, 0, 8));
                            if (this.gameState.redCard) {
                                g.setColor(4607);
                                g.drawString("红牌", 53, 32 + shake, 20);
                                g.setColor(16777215);
                                // The red card line shows the card total as cardsUsed + 1 beside a
                                // small yellow card icon.
                                g.drawString("累积    x" + (this.gameState.cardsUsed + 1), 41, 53 + shake, 20);
                                g.setColor(16776960);
                                g.fillRect(68, 55 + shake, 7, 10);
                                g.setColor(0);
                                g.drawRect(68, 55 + shake, 6, 9);
                                g.setColor(4607);
                                g.drawString("出局！", 53, 75 + shake, 20);
                            } else {
                                g.setColor(4607);
                                g.drawString("黄牌", 53, 32 + shake, 20);
                                // The reason follows player.nextAction: 0 and 1 report a water
                                // foul with a forced return, 2 and 3 a collision foul with a
                                // forced return, and 4 a self-requested return to the checkpoint;
                                // other values leave only the card title.
                                switch (this.player.nextAction) {
                                    case 0:
                                        g.setColor(16711680);
                                        g.drawString("落水违例", 41, 53 + shake, 20);
                                        g.setColor(4607);
                                        g.drawString("强制折返", 41, 75 + shake, 20);
                                        break;
                                    case 1:
                                        g.setColor(16711680);
                                        g.drawString("落水违例", 41, 53 + shake, 20);
                                        g.setColor(4607);
                                        g.drawString("强制折返", 41, 75 + shake, 20);
                                        break;
                                    case 2:
                                        g.setColor(16711680);
                                        g.drawString("碰撞违例", 41, 53 + shake, 20);
                                        g.setColor(4607);
                                        g.drawString("强制折返", 41, 75 + shake, 20);
                                        break;
                                    case 3:
                                        g.setColor(16711680);
                                        g.drawString("碰撞违例", 41, 53 + shake, 20);
                                        g.setColor(4607);
                                        g.drawString("强制折返", 41, 75 + shake, 20);
                                        break;
                                    case 4:
                                        g.setColor(16711680);
                                        g.drawString("主动求助", 41, 53 + shake, 20);
                                        g.setColor(4607);
                                        g.drawString("返回赛点", 41, 75 + shake, 20);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        // Stage 3 holds the card still at its full size with the same text as
                        // stage 2.
                        case 3:
                            if (this.gameState.redCard) {
                                g.setColor(16711680);
                            } else {
                                g.setColor(16776960);
                            }
                            g.setClip(34, 20, 64, 80);
                            g.fillRoundRect(34, 20, 64, 80, 2, 2);
                            g.setColor(214949);
                            g.drawRoundRect(34, 20, 63, 79, 2, 2);
                            g.setFont(Font.getFont(32, 0, 8));
                            if (this.gameState.redCard) {
                                g.setColor(4607);
                                g.drawString("红牌", 53, 32, 20);
                                g.setColor(16777215);
                                g.drawString("累积    x" + (this.gameState.cardsUsed + 1), 41, 53, 20);
                                g.setColor(16776960);
                                g.fillRect(68, 55, 7, 10);
                                g.setColor(0);
                                g.drawRect(68, 55, 6, 9);
                                g.setColor(4607);
                                g.drawString("出局！", 53, 75, 20);
                            } else {
                                g.setColor(4607);
                                g.drawString("黄牌", 53, 32, 20);
                                switch (this.player.nextAction) {
                                    case 0:
                                        g.setColor(16711680);
                                        g.drawString("落水违例", 41, 53, 20);
                                        g.setColor(4607);
                                        g.drawString("强制折返", 41, 75, 20);
                                        break;
                                    case 1:
                                        g.setColor(16711680);
                                        g.drawString("落水违例", 41, 53, 20);
                                        g.setColor(4607);
                                        g.drawString("强制折返", 41, 75, 20);
                                        break;
                                    case 2:
                                        g.setColor(16711680);
                                        g.drawString("碰撞违例", 41, 53, 20);
                                        g.setColor(4607);
                                        g.drawString("强制折返", 41, 75, 20);
                                        break;
                                    case 3:
                                        g.setColor(16711680);
                                        g.drawString("碰撞违例", 41, 53, 20);
                                        g.setColor(4607);
                                        g.drawString("强制折返", 41, 75, 20);
                                        break;
                                    case 4:
                                        g.setColor(16711680);
                                        g.drawString("主动求助", 41, 53, 20);
                                        g.setColor(4607);
                                        g.drawString("返回赛点", 41, 75, 20);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 4:
                            if (this.gameState.redCard) {
                                g.setColor(16711680);
                            } else {
                                g.setColor(16776960);
                            }
                            // Stage 4 shrinks the card toward its lower right: full 60 by 80 at
                            // (35, 22) when scrollStep is 4, 30 by 40 at (63, 72) at 2, and
                            // nothing left at (91, 122) at 0.
                            g.setClip(35 + (4 - this.scrollStep) * 14, 22 + (4 - this.scrollStep) * 25,
                                    60 - (4 - this.scrollStep) * 15, 80 - (4 - this.scrollStep) * 20);
                            g.fillRoundRect(35 + (4 - this.scrollStep) * 14, 22 + (4 - this.scrollStep) * 25,
                                    60 - (4 - this.scrollStep) * 15, 80 - (4 - this.scrollStep) * 20, 2, 2);
                            g.setColor(214949);
                            g.drawRoundRect(35 + (4 - this.scrollStep) * 14, 22 + (4 - this.scrollStep) * 25,
                                    59 - (4 - this.scrollStep) * 15, 79 - (4 - this.scrollStep) * 20, 2, 2);
                            break;
                        default:
                            break;
                    }
                }

                // Message box opening, showing and closing
                if (this.player.showMessage) {
                    switch (this.stage) {
                        case 0:
                            if (this.player.messageType == 2) {
                                // Stage 0 opens the box about y 60 with height (4 -
                                // scrollStep)*18: 0 at scrollStep 4, 36 at 2 and 72 at 0, which
                                // reaches the 24 to 96 band where stage 1 draws it.
                                g.setClip(15, 60 - (4 - this.scrollStep) * 9, 98, (4 - this.scrollStep) * 9 * 2);
                                g.setColor(16350489);
                                g.fillRoundRect(15, 60 - (4 - this.scrollStep) * 9, 98, (4 - this.scrollStep) * 9 * 2, 2, 2);
                                g.setColor(16711680);
                                g.drawRoundRect(15, 60 - (4 - this.scrollStep) * 9, 97, (4 - this.scrollStep) * 9 * 2 - 1, 2, 2);
                            } else {
                                g.setClip(15, 60 - (4 - this.scrollStep) * 9, 98, (4 - this.scrollStep) * 9 * 2);
                                g.setColor(13430527);
                                g.fillRoundRect(15, 60 - (4 - this.scrollStep) * 9, 98, (4 - this.scrollStep) * 9 * 2, 2, 2);
                                g.setColor(214949);
                                g.drawRoundRect(15, 60 - (4 - this.scrollStep) * 9, 97, (4 - this.scrollStep) * 9 * 2 - 1, 2, 2);
                            }
                            break;
                        case 1:
                            if (this.player.messageType == 2) {
                                g.setClip(15, 24, 98, 72);
                                g.setColor(16350489);
                                g.fillRoundRect(15, 24, 98, 72, 2, 2);
                                g.setColor(16711680);
                                g.drawRoundRect(15, 24, 97, 71, 2, 2);
                                g.setColor(16716185);
                            } else {
                                g.setClip(15, 24, 98, 72);
                                g.setColor(13430527);
                                g.fillRoundRect(15, 24, 98, 72, 2, 2);
                                g.setColor(214949);
                                g.drawRoundRect(15, 24, 97, 71, 2, 2);
                                g.setColor(4607);
                            }
                            g.setFont(Font.getFont(32, 0, 8));
                            // messageType picks the text: 0 the hint that key 0 returns to the
                            // checkpoint at the cost of a yellow card, 1 the tip for the current
                            // level, 2 the notice that the floe is lost and the race is over.
                            switch (this.player.messageType) {
                                case 0:
                                    drawWrappedText(g, "可按0强行返回赛点,但将为此得到一张黄牌!", 20, 32);
                                    break;
                                case 1:
                                    drawWrappedText(g, tips[this.gameState.currentLevel - 1], 18, 32);
                                    break;
                                case 2:
                                    drawWrappedText(g, "失去浮冰，无法跳过冰海，比赛结束！", 18, 32);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            if (this.player.messageType == 2) {
                                // Stage 2 closes the box toward the same centre: top at 24 + (4 -
                                // scrollStep)*9 and height scrollStep*18, so 24 to 96 at
                                // scrollStep 4 and an empty box at y 60 at 0.
                                g.setClip(15, 24 + (4 - this.scrollStep) * 9, 98, this.scrollStep * 9 * 2);
                                g.setColor(16350489);
                                g.fillRoundRect(15, 24 + (4 - this.scrollStep) * 9, 98, this.scrollStep * 9 * 2, 1, 1);
                                g.setColor(16711680);
                                g.drawRoundRect(15, 24 + (4 - this.scrollStep) * 9, 97, this.scrollStep * 9 * 2 - 1, 1, 1);
                            } else {
                                g.setClip(15, 24 + (4 - this.scrollStep) * 9, 98, this.scrollStep * 9 * 2);
                                g.setColor(13430527);
                                g.fillRoundRect(15, 24 + (4 - this.scrollStep) * 9, 98, this.scrollStep * 9 * 2, 1, 1);
                                g.setColor(214949);
                                g.drawRoundRect(15, 24 + (4 - this.scrollStep) * 9, 97, this.scrollStep * 9 * 2 - 1, 1, 1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (this.mode == 3) {
                // Same two-band wipe as mode 100: at scrollStep 6 the top band is 20 px tall and
                // the bottom one covers y 116 to 128.
                if (this.stage == 0) {
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0, this.screenWidth, 80 - this.scrollStep * 10);
                    g.fillRect(0, 0, this.screenWidth, 80 - this.scrollStep * 10);
                    g.setClip(0, 128 - (8 - this.scrollStep) * 6, this.screenWidth, 48 - this.scrollStep * 6);
                    g.fillRect(0, 128 - (8 - this.scrollStep) * 6, this.screenWidth, 48 - this.scrollStep * 6);
                } else if (this.stage == 1) {
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    if (this.gameState.raceTime >= this.scoreStore.stageScores[this.gameState.currentLevel - 1]
                            && this.scoreStore.stageScores[this.gameState.currentLevel - 1] != 0) {
                        if (this.scrollStep > 8) {
                            g.setClip(100 - this.scrollStep * 8, 62, 21, 23);
                            if (this.scrollStep % 2 == 0) {
                                g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 121, -18, 20);
                            } else {
                                g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 121 - 21, -18, 20);
                            }
                        } else {
                            if (this.scrollStep > 4) {
                                g.setClip(100 - this.scrollStep * 8, 62, 21, 23);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 121, -18, 20);
                                } else {
                                    g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 121 - 21, -18, 20);
                                }
                            } else {
                                g.setClip(68, 62, 21, 23);
                                g.drawImage(this.penguin, -74, -18, 20);
                            }
                            g.setClip(42 - this.scrollStep * 12, 60, 23, 25);
                            if (this.scrollStep % 2 == 0) {
                                g.drawImage(this.penguin, 42 - this.scrollStep * 12 - 23, 60, 20);
                            } else {
                                g.drawImage(this.penguin, 42 - this.scrollStep * 12 - 46, 60, 20);
                            }
                        }
                    } else if (this.scrollStep > 8) {
                        g.setClip(100 - this.scrollStep * 8, 60, 23, 25);
                        if (this.scrollStep % 2 == 0) {
                            g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 23, 60, 20);
                        } else {
                            g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 46, 60, 20);
                        }
                    } else {
                        if (this.scrollStep > 4) {
                            g.setClip(100 - this.scrollStep * 8, 60, 23, 25);
                            if (this.scrollStep % 2 == 0) {
                                g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 23, 60, 20);
                            } else {
                                g.drawImage(this.penguin, 100 - this.scrollStep * 8 - 46, 60, 20);
                            }
                        } else {
                            g.setClip(68, 60, 23, 25);
                            g.drawImage(this.penguin, 45, 60, 20);
                        }
                        g.setClip(42 - this.scrollStep * 12, 62, 21, 23);
                        if (this.scrollStep % 2 == 0) {
                            g.drawImage(this.penguin, 42 - this.scrollStep * 12 - 121, -18, 20);
                        } else {
                            g.drawImage(this.penguin, 42 - this.scrollStep * 12 - 121 - 21, -18, 20);
                        }
                    }
                } else if (this.stage == 2) {
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    g.setColor(4607);
                    g.setFont(Font.getFont(32, 0, 8));
                    if (this.scoreStore.stageScores[this.gameState.currentLevel - 1] == 0) {
                        if (this.scrollStep % 4 != 0) {
                            g.drawString("过关时间", 15, 20, 20);
                            drawClock(g, this.gameState.raceTime, 70, 20);
                            g.setClip(68, 60, 23, 28);
                            g.drawImage(this.penguin, 68, -15, 20);
                        } else {
                            g.setClip(68, 60, 23, 28);
                            g.drawImage(this.penguin, 45, -15, 20);
                        }
                        g.setClip(42, 62, 21, 23);
                        g.drawImage(this.penguin, -79, -18, 20);
                        if (this.scrollStep % 4 != 0) {
                            g.setClip(60, 58, 7, 6);
                            g.drawImage(this.statusSprites, 7, 51, 20);
                        }
                        drawSnowfall(g, 38, 40, 38, 20, 1);
                        g.setClip(15, 95, 100, 20);
                        g.drawString(resultMessages[2], 15, 95, 20);
                    } else if (this.gameState.raceTime > this.scoreStore.stageScores[this.gameState.currentLevel - 1] + 100) {
                        g.drawString("过关时间", 15, 20, 20);
                        drawClock(g, this.gameState.raceTime, 70, 20);
                        g.setClip(42, 60, 23, 25);
                        g.drawImage(this.penguin, -27, 60, 20);
                        g.setClip(15, 95, 100, 20);
                        g.drawString(resultMessages[0], 15, 95, 20);
                        g.setClip(68, 62, 21, 23);
                        g.drawImage(this.penguin, -74, -18, 20);
                    } else if (this.gameState.raceTime >= this.scoreStore.stageScores[this.gameState.currentLevel - 1]) {
                        g.drawString("过关时间", 15, 20, 20);
                        drawClock(g, this.gameState.raceTime, 70, 20);
                        g.setClip(42, 60, 23, 25);
                        g.drawImage(this.penguin, 42, 60, 20);
                        g.setClip(68, 62, 21, 23);
                        g.drawImage(this.penguin, -74, -18, 20);
                        g.setClip(15, 95, 100, 20);
                        g.drawString(resultMessages[1], 15, 95, 20);
                    } else if (this.gameState.raceTime < this.scoreStore.stageScores[this.gameState.currentLevel - 1]) {
                        if (this.scrollStep % 4 != 0) {
                            g.drawString("过关时间", 15, 20, 20);
                            drawClock(g, this.gameState.raceTime, 70, 20);
                            g.setClip(68, 60, 23, 28);
                            g.drawImage(this.penguin, 68, -15, 20);
                        } else {
                            g.setClip(68, 60, 23, 28);
                            g.drawImage(this.penguin, 45, -15, 20);
                        }
                        g.setClip(42, 62, 21, 23);
                        g.drawImage(this.penguin, -79, -18, 20);
                        drawSnowfall(g, 38, 40, 38, 20, 1);
                        g.setClip(15, 95, 100, 20);
                        g.drawString(resultMessages[2], 15, 95, 20);
                    }
                    // The record line is shown only for a positive record, so a first result shows
                    // the time alone.
                    if (this.scoreStore.stageScores[this.gameState.currentLevel - 1] > 0) {
                        g.setClip(15, 35, 60, 20);
                        g.drawString("历史纪录", 15, 35, 20);
                        drawClock(g, this.scoreStore.stageScores[this.gameState.currentLevel - 1], 70, 35);
                    }
                } else if (this.stage == 3) {
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    if (this.scoreStore.stageScores[this.gameState.currentLevel - 1] != 0
                            && this.gameState.raceTime >= this.scoreStore.stageScores[this.gameState.currentLevel - 1]) {
                        if (this.gameState.raceTime > this.scoreStore.stageScores[this.gameState.currentLevel - 1] + 100) {
                            if (this.scrollStep > 4) {
                                g.setClip(68 + (8 - this.scrollStep) * 10, 62, 21, 23);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 10 - 121, -18, 20);
                                } else {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 10 - 121 - 21, -18, 20);
                                }
                                g.setClip(42, 60, 23, 25);
                                g.drawImage(this.penguin, 19, 60, 20);
                            } else {
                                g.setClip(68 + (8 - this.scrollStep) * 12, 62, 21, 23);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 12 - 121, -18, 20);
                                } else {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 12 - 121 - 21, -18, 20);
                                }
                                g.setClip(42 + (8 - this.scrollStep) * 8, 60, 23, 25);
                                if (this.scrollStep % 3 == 0) {
                                    g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 23, 60, 20);
                                } else if (this.scrollStep % 3 == 1) {
                                    g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 46, 60, 20);
                                } else {
                                    g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 69, 60, 20);
                                }
                            }
                        } else if (this.gameState.raceTime >= this.scoreStore.stageScores[this.gameState.currentLevel - 1]) {
                            if (this.scrollStep > 4) {
                                g.setClip(68 + (8 - this.scrollStep) * 8, 62, 21, 23);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 121, -18, 20);
                                } else {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 121 - 21, -18, 20);
                                }
                                g.setClip(42, 60, 23, 25);
                                g.drawImage(this.penguin, 19, 60, 20);
                                drawSnowfall(g, 62, 62, 0, 0, 0);
                            } else {
                                g.setClip(68 + (8 - this.scrollStep) * 12, 62, 21, 23);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 12 - 121, -18, 20);
                                } else {
                                    g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 12 - 121 - 21, -18, 20);
                                }
                                g.setClip(42 + (8 - this.scrollStep) * 8, 60, 23, 25);
                                if (this.scrollStep % 2 == 0) {
                                    g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 23, 60, 20);
                                } else {
                                    g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 46, 60, 20);
                                }
                                drawSnowfall(g, 62 + (8 - this.scrollStep) * 8, 62, 0, 0, 0);
                            }
                        }
                    } else if (this.scrollStep > 4) {
                        g.setClip(68 + (8 - this.scrollStep) * 8, 60, 23, 25);
                        if (this.scrollStep % 2 == 0) {
                            g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 23, 60, 20);
                        } else {
                            g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 46, 60, 20);
                        }
                        g.setClip(42, 62, 21, 23);
                        g.drawImage(this.penguin, -79, -18, 20);
                        drawSnowfall(g, 62, 62, 0, 0, 0);
                    } else {
                        g.setClip(68 + (8 - this.scrollStep) * 8, 60, 21, 23);
                        if (this.scrollStep % 2 == 0) {
                            g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 23, 60, 20);
                        } else {
                            g.drawImage(this.penguin, 68 + (8 - this.scrollStep) * 8 - 46, 60, 20);
                        }
                        g.setClip(42 + (8 - this.scrollStep) * 8, 62, 21, 23);
                        if (this.scrollStep % 2 == 0) {
                            g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 121, -18, 20);
                        } else {
                            g.drawImage(this.penguin, 42 + (8 - this.scrollStep) * 8 - 121 - 21, -18, 20);
                        }
                        drawSnowfall(g, 62 + (8 - this.scrollStep) * 8, 62, 0, 0, 0);
                    }
                } else if (this.stage == 4 && this.gameState.lastTrackDone) {
                    g.setColor(118, 250, 255);
                    g.setClip(0, 0, this.screenWidth, this.screenHeight);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    drawSnowfall(g, 30, 20, 72, 20, 1);
                    g.setClip(130 - this.scrollStep * 8, 55, 21, 23);
                    g.drawImage(this.penguin, 130 - this.scrollStep * 8 - 97, -25, 20);
                    g.setClip(120 - this.scrollStep * 8, 65, 23, 25);
                    g.drawImage(this.penguin, 120 - this.scrollStep * 8 - 23, 40, 20);
                    g.setColor(4607);
                    g.setFont(Font.getFont(32, 0, 8));
                    if (this.scrollStep % 2 == 0) {
                        g.setClip(25, 99, 100, 20);
                        g.drawString("顺利通过比赛！", 25, 99, 20);
                    }
                }
            }
        }
        // The clip is reset to the full 128 px area because every branch above leaves its last
        // clip behind, which would otherwise cut the overlay.
        g.setClip(0, 0, 128, 128);
        if (this.demoBlink % 2 == 0) {
            g.drawImage(this.demoImage, 96, 0, 20);
        }
    }

    /**
     * Draws str one character at a time from (x, y) with 15 px lines. A line breaks when offset
     * reaches x + 50 or at '\n', so the usable width grows with x: with x 20 it wraps after about
     * 70 px, with x 18 after 68. It sets its own colour, font and full-screen clip, so the
     * caller's settings do not carry in.
     */
    public void drawWrappedText(Graphics g, String str, int x, int y) {
        int offset = 0;
        int width = 50;
        int line = 0;
        int lineHeight = 15;
        Font font = Font.getFont(32, 0, 8);

        g.setColor(4607);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setFont(Font.getFont(32, 0, 8));

        for (int idx = 0; idx < str.length(); idx++) {
            if (offset < x + width && str.charAt(idx) != '\n') {
                if (idx > 0) {
                    offset += font.charWidth(str.charAt(idx - 1)) + 1;
                }
            } else {
                offset = 0;
                line++;
            }
            g.drawString("" + str.charAt(idx), x + offset, y + line * lineHeight, 20);
        }
    }

    /**
     * Draws flakes from three statusSprites cells: 5 by 4 px at sheet (55, 3), 7 by 6 px at (53,
     * 7) and 11 by 10 px at (16, 0). Style 0 builds a puff at (x, y) over the three values of
     * scrollStep % 3, adding one larger piece up and to the right each step, and ignores width and
     * height; style 1 scatters flakes over an area; other styles draw nothing.
     */
    public void drawSnowfall(Graphics g, int x, int y, int width, int height, int style) {
        if (style == 0) {
            switch (this.scrollStep % 3) {
                case 0:
                    g.setClip(x, y, 5, 4);
                    g.drawImage(this.statusSprites, x - 55, y - 3, 20);
                    break;
                case 1:
                    g.setClip(x, y, 5, 4);
                    g.drawImage(this.statusSprites, x - 55, y - 3, 20);
                    g.setClip(x + 7, y - 4, 7, 6);
                    g.drawImage(this.statusSprites, x + 7 - 53, y - 4 - 7, 20);
                    break;
                case 2:
                    g.setClip(x, y, 5, 4);
                    g.drawImage(this.statusSprites, x - 55, y - 3, 20);
                    g.setClip(x + 7, y - 4, 7, 6);
                    g.drawImage(this.statusSprites, x + 7 - 53, y - 4 - 7, 20);
                    g.setClip(x + 17, y - 12, 11, 10);
                    g.drawImage(this.statusSprites, x + 17 - 16, y - 12, 20);
                    break;
                default:
                    break;
            }
        } else if (style == 1) {
            // The area splits into width/12 by height/8 cells, so width 38 and height 20 give 3 by
            // 2 cells and width 72 gives 6 columns. Each cell draws one flake jittered -9 to 9 px
            // across and -3 to 3 down, or none when the pick is 3, so the pattern changes on every
            // paint.
            int cols = width / 12;
            int rows = height / 8;
            int offsetX = 0;
            int offsetY = 0;

            for (int i = 0; i < cols; i++) {
                for (int j = 0; j < rows; j++) {
                    switch (Math.abs(this.random.nextInt()) % 4) {
                        case 0:
                            offsetX = this.random.nextInt() % 10;
                            offsetY = this.random.nextInt() % 4;
                            g.setClip(x + i * 12 + offsetX, y + j * 8 + offsetY, 5, 4);
                            g.drawImage(this.statusSprites, x + i * 12 + offsetX - 55, y + j * 8 + offsetY - 3, 20);
                            break;
                        case 1:
                            offsetX = this.random.nextInt() % 10;
                            offsetY = this.random.nextInt() % 4;
                            g.setClip(x + i * 12 + offsetX, y + j * 8 + offsetY, 7, 6);
                            g.drawImage(this.statusSprites, x + i * 12 + offsetX - 53, y + j * 8 + offsetY - 7, 20);
                            break;
                        case 2:
                            offsetX = this.random.nextInt() % 10;
                            offsetY = this.random.nextInt() % 4;
                            g.setClip(x + i * 12 + offsetX, y + j * 8 + offsetY, 11, 10);
                            g.drawImage(this.statusSprites, x + i * 12 + offsetX - 16, y + j * 8 + offsetY, 20);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Static menu backdrop shifted down by y: eight 16 px columns cover 128 px of sky and water,
     * then come the background, a filled band from y 64, a row of middle snow cells at horizonY
     * and water beneath it. Screen 0 passes a negative y to slide it up.
     */
    public void drawScene(Graphics g, int y) {
        for (int i = 0; i < 8; i++) {
            if (this.flipWater) {
                g.setClip(0 + i * 16, 0 + y, 16, 38);
                g.drawImage(this.skyImage, 0 + i * 16, 0 + y, 20);
                g.setClip(0 + i * 16, 50 + y, 16, 16);
                g.drawImage(this.water, 0 + i * 16, 50 + y, 20);
            } else {
                g.setClip(0 + i * 16, 0 + y, 16, 38);
                g.drawImage(this.skyImage, 0 + i * 16, 0 + y, 20);
                g.setClip(0 + i * 16, 50 + y, 16, 16);
                g.drawImage(this.water, 0 + i * 16 - 16, 50 + y, 20);
            }
        }

        g.setClip(0, 0 + y, this.screenWidth, 59);
        g.drawImage(this.background, 0, 0 + y, 20);

        g.setColor(6750207);
        g.setClip(0, 64 + y, this.screenWidth, 64);
        g.fillRect(0, 64 + y, this.screenWidth, 64);

        for (int i = 0; i < 8; i++) {
            g.setClip(i * 16, 0 + this.horizonY + y, 16, 64);
            g.drawImage(this.snow, i * 16 - 16, 0 + this.horizonY + y, 20);
            if (this.flipWater) {
                g.setClip(0 + i * 16, this.horizonY + 44 + y, 16, 16);
                g.drawImage(this.water, 0 + i * 16, this.horizonY + 44 + y, 20);
            } else {
                g.setClip(0 + i * 16, this.horizonY + 44 + y, 16, 16);
                g.drawImage(this.water, 0 + i * 16 - 16, this.horizonY + 44 + y, 20);
            }
        }
    }

    /**
     * Formats a count as zero-padded hh:mm:ss, at 60 per minute and 3600 per hour, and draws it in
     * a 60 by 20 px box. 3725 gives "01:02:05", and 36000 gives "10:00:00".
     */
    public void drawClock(Graphics g, int frame, int x, int y) {
        int seconds = frame % 60;
        int minutes = frame / 60 % 60;
        int hours = frame / 3600;
        String result;

        if (hours < 10) {
            result = "0" + hours;
        } else {
            result = "" + hours;
        }
        result = result + ":";
        if (minutes < 10) {
            result = result + "0" + minutes;
        } else {
            result = result + minutes;
        }
        result = result + ":";
        if (seconds < 10) {
            result = result + "0" + seconds;
        } else {
            result = result + seconds;
        }

        g.setClip(x, y, 60, 20);
        g.setColor(4607);
        g.drawString(result, x, y, 20);
    }

    /**
     * Clears every input flag but leaves the key queue alone; returnToMain pairs it with
     * clearKeyQueue.
     */
    public void resetFlags() {
        this.upPressed = false;
        this.downPressed = false;
        this.leftPressed = false;
        this.rightPressed = false;
        this.firePressed = false;
        this.giveUpPressed = false;
        this.keyHit = false;
        this.leftSoftPressed = false;
        this.rightSoftPressed = false;
    }

    /**
     * Puts keyCode into the first empty slot (127) among the first queueCapacity slots. Nothing is
     * queued while a key is held or once 3 codes wait, so presses made during a hold are dropped.
     * The code is narrowed to a byte; -6, -7 and 48 keep their values.
     */
    public void enqueueKey(int keyCode) {
        if (this.keyLocked || this.queueSize >= this.queueCapacity - 1) {
            return;
        }
        for (int i = 0; i < this.queueCapacity; i++) {
            if (this.keyQueue[i] == 127) {
                this.keyQueue[i] = (byte) keyCode;
                this.queueSize++;
                return;
            }
        }
    }

    /**
     * Marks slots 0 to queueCapacity - 1 empty and zeroes the count; those are the only slots
     * enqueueKey and shiftKeyQueue use.
     */
    public void clearKeyQueue() {
        for (int i = 0; i < this.queueCapacity; i++) {
            this.keyQueue[i] = 127;
        }
        this.queueSize = 0;
    }

    /**
     * Reads the front code and sets one flag. Raw codes come first: -7 the right soft key, -6 the
     * left one and 48 the 0 key. Any other code goes through getGameAction, whose UP, LEFT, RIGHT,
     * DOWN and FIRE values are 1, 2, 5, 6 and 8; other actions set nothing. Flags build up until
     * resetFlags.
     */
    public void processKeys() {
        if (this.keyQueue[0] != 127) {
            byte key = this.keyQueue[0];
            int action = getGameAction(key);
            if (key == -7) {
                this.rightSoftPressed = true;
            } else if (key == -6) {
                this.leftSoftPressed = true;
            } else if (key == 48) {
                this.giveUpPressed = true;
            } else {
                switch (action) {
                    case 1:
                        this.upPressed = true;
                        break;
                    case 2:
                        this.leftPressed = true;
                        break;
                    case 5:
                        this.rightPressed = true;
                        break;
                    case 6:
                        this.downPressed = true;
                        break;
                    case 8:
                        this.firePressed = true;
                        break;
                    default:
                        break;
                }
            }
        }
        // While the key is still held the code stays at the front, so each call sets its flag
        // again; after keyReleased the next call reads it once more and then shifts it out.
        if (!this.keyLocked) {
            shiftKeyQueue();
        }
    }

    /**
     * Drops the front code by copying slots 1 to queueSize down one place. The slot at queueSize
     * is empty, so the old last slot becomes 127: [A, B, 127, 127] with size 2 becomes [B, 127,
     * 127, 127] with size 1. It also clears keyLocked, even when the queue is empty.
     */
    public void shiftKeyQueue() {
        if (this.queueSize > 0 && this.queueSize < this.queueCapacity) {
            for (int i = 1; i <= this.queueSize; i++) {
                this.keyQueue[i - 1] = this.keyQueue[i];
            }
            this.queueSize--;
        }
        this.keyLocked = false;
    }

    /**
     * Queues the code before setting keyLocked; in the other order enqueueKey would see the lock
     * and drop every press.
     */
    public void keyPressed(int keyCode) {
        this.keyHit = true;
        enqueueKey(keyCode);
        this.keyLocked = true;
    }

    /**
     * Unlocks the queue, so the next processKeys consumes the held code and new presses are
     * accepted again.
     */
    public void keyReleased(int keyCode) {
        this.keyLocked = false;
    }
}
