/*
 * Runs a stack-driven set of item screens: a four-entry menu, a page of record labels, a crafting
 * screen with a forge mode and an upgrade mode, and a two-list item-use screen. It also has
 * helpers that draw status bars. pushState picks or re-enters a screen and runs its setup,
 * updateCurrentState sends one tick of key input to that screen's update method, and paint draws
 * the screen on top of the stack through paintState. All state is static and shared by the update
 * and paint methods, so flags set while handling keys (crafting, askConfirm, pendingRight and
 * others) decide which prompt the next paint shows. Screens are left by calling
 * GameCanvas.setScene, not by popping the stack.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CraftScreen {

    /**
     * The two item lists of screen 6. initTransferState refills them and puts each cursor on its
     * last index, and paintTransfer draws them.
     */
    public static Inventory leftList  = Inventory.LEFT;
    public static Inventory      rightList = Inventory.RIGHT;

    /**
     * currentState equals stateStack[stackTop] after every pushState. updateCurrentState reads
     * currentState, while paint reads the stack directly.
     */
    public static int currentState;
    /**
     * Stack of screen ids with room for 15 entries. stackTop indexes the top entry and is -1 until
     * the first pushState.
     */
    private static int[] stateStack = new int[15];
    private static int stackTop = -1;

    public static CraftDialog itemIcon;
    /**
     * menuCursor picks one of four entries on screen 3, wrapping 0..3, and selects panel frame 8 +
     * menuCursor. animFrame counts the opening animation, one frame per paint.
     */
    public static int menuCursor;
    public static int     animFrame;

    /**
     * menuLabels holds a title and a description for each record of nonzero type, in order.
     * summaryLabels holds the same pair for a record of type 0.
     */
    public static String[][] menuLabels;
    public static String[] summaryLabels;

    /**
     * True shows the summary pair on screen 2. False shows the first row of menuLabels.
     */
    private static boolean showDetail;

    public static boolean isForge;

    /**
     * optionIndex wraps within optionCount. atMaxLevel and lacksMaterials are recomputed by
     * refreshCraftStatus for the current option. Once confirmPending is set, a later 0x5000 press
     * rolls without asking again.
     */
    public static int  optionCount;
    public static int  optionIndex;
    public static boolean atMaxLevel;
    public static boolean lacksMaterials;
    public static boolean confirmPending;

    /**
     * progressPercent climbs by 4 per tick while crafting is true. progressTarget is 0 after a
     * success and is set from DrawUtil.random(30, 95) after a failure.
     */
    public static short  progressPercent;
    public static int    progressTarget;
    public static boolean  crafting;
    public static boolean     succeeded;
    /**
     * Result and notice flags for screen 1. updateCraft checks them in the order askConfirm,
     * succeeded, showNoMaterials, showMaxNotice, showFailure, and each one that is set blocks the
     * rest of the tick until its key arrives.
     */
    public static boolean	 showMaxNotice;
    public static boolean showNoMaterials;
    public static boolean   showFailure;
    public static boolean      askConfirm;

    /**
     * Says which list of screen 6 owns the cursor: 3 for leftList, 2 for rightList.
     */
    private static int  phase;

    /**
     * Set by a first 0x5000 press on an item. A right item is used only by a second 0x5000 press
     * while pendingRight is still set.
     */
    private static boolean pendingLeft  = false;
    private static boolean pendingRight = false;

    private static boolean showBlocked;
    private static boolean showPotionHint;
    /**
     * Fixed texts for the transfer notices. The pending prompts use ItemDef.texts at the selected
     * item's textIndex instead.
     */
    private static String potionMessage    = "强效药剂仅变身状态可用！";
    private static String    unusableMessage = "该物品不可在此界面使用！";
    private static String cannotTransformMessage  = "目前不能变身";
    private static       boolean     showPendingLeft;
    private static       boolean showUnusable;

    public static boolean initialized;
    /**
     * bonusCount scales the effect gauge in paintStats as effectTimer / (bonusCount + 1). That
     * gauge and its frame show only while bonusCount is above 1.
     */
    public static int bonusCount = 0;
    /**
     * frameCounter cycles 1, 2, 3, 0 on successive paintStats calls. blinkCounter counts calls up
     * to 10 and then stops.
     */
    private static byte frameCounter = 0;
    private static byte blinkCounter  = 0;

    /**
     * Shows animation iconId of the one shared item sprite, centred on centerX, centerY. With
     * iconId -1 it returns without touching itemIcon.
     */
    public static final void placeItemIcon(final int formId,
            final int centerX, final int centerY, final int iconId) {
        if (iconId == -1) {
            return;
        }

        // The ItemTable.portraitAnim entry is loaded from "amn.bin" only while its slot in
        // ItemTable.animations is still null.
        final short spriteIndex = ItemTable.portraitAnim;
        if (ItemTable.animations[spriteIndex] == null) {
            ResourceLoader.load("amn.bin",
                    new int[]{ spriteIndex },
                    ItemTable.animations, ItemTable.animImages);
        }

        // itemIcon is created on the first call and reused afterwards. Later calls only move it
        // and switch its animation, so each placement must be drawn before the next call moves it.
        if (itemIcon == null) {
            itemIcon = new CraftDialog(
            		ItemTable.animations[spriteIndex],
                    centerX, centerY,
                    iconId);
            ResourceLoader.bind(
            		ItemTable.animImages);
        }

        itemIcon.x = centerX;
        itemIcon.y = centerY;
        itemIcon.setAnimation(iconId);
    }

    /**
     * Runs one tick of key handling for the screen on top of the stack.
     */
    public static final void updateCurrentState() {
        updateState(currentState);
    }

    /**
     * Draws the background and the fillAlpha overlay over the whole Camera area, then the screen
     * on top of the stack.
     */
    public static final void paint(Graphics g) {
    	GameCanvas.fillBackground(g, 0);
        ResourceLoader.bind(ItemTable.animImages);

        // 主背景
			GameCanvas.drawBackground(g);
			g.setClip(0, 0, Camera.WIDTH, Camera.HEIGHT);
		
		DrawUtil.fillAlpha(g, 0, 0, Camera.WIDTH, Camera.HEIGHT, 0x25000000);
			
			g.setFont(Fonts.plain);

        // Indexes the stack directly, so at least one pushState must have run before the first
        // paint.
        final int state = stateStack[stackTop];
        paintState(g, state);

        // Screen 3 also gets a bottom strip from y 290, 30 high, with two icons at x 25 and 215.
        if (state == 3) {
        	DrawUtil.fillAlpha(g, 0, 290,
                    Camera.WIDTH, 30, 0xB0000000);
        	Sprites.drawFrame(Sprites.iconSheet, g, 15, 0, 0, 25, 305, false);
        	Sprites.drawFrame(Sprites.iconSheet, g, 15, 1, 1, 215, 305, false);
        }
    }

    /**
     * If newState is already on the stack, every entry above it is dropped and it becomes the top
     * again; otherwise it is pushed. In both cases enterState reruns its setup. Example: with
     * stack [3, 1], pushState(3) leaves [3] with stackTop 0, and a following pushState(6) gives
     * [3, 6].
     */
    public static final void pushState(final int newState) {
    	// 寻找已存在的同名界面
        boolean found = false;
        for (int i = 0; i <= stackTop; i++) {
            if (stateStack[i] == newState) {
                found = true;
                stackTop = i;
                currentState = stateStack[stackTop];
                break;
            }
        }

        if (!found) {
            currentState = newState;
            stackTop++;
            stateStack[stackTop] = currentState;
        }

        enterState(currentState);
    }

    
    
    /**
     * Screens 2, 3, 6 and 1 have setup steps. Screen 0 and any other id need none.
     */
    private static void enterState(final int state) {
        switch (state) {
        case 2:
            loadCraftLabels();
            break;

        case 3:
        	resetDisplay();
            break;
            
        case 6:
            initTransferState();
            break;
            
        case 1:
        	initCraftState();
        	break;
        }
    }

    /**
     * 状态更新 (updateState)
     */
    private static void updateState(final int state) {

        // Screens 0, 2, 3, 6 and 1 each have an update method. Any other id gets only the key
        // check below.
        switch (state) {
        case 0:
            updateOverview();
            break;

        case 2:
            updateConfirm();
            break;

        case 3:
            updateMenu();
            break;
            
        case 6:
            updateTransfer();
            break;
            
        case 1:
        	updateCraft();
        	break;
        }

        // Any key press restarts Sprites.blinkTick, whatever the state.
        if (KeyInput.anyPressed()) {
            Sprites.blinkTick = 0;
        }
    }

    /**
     * 状态渲染 (paintState)
     */
    private static void paintState(final Graphics g, final int state) {
        // Screen 0 draws nothing of its own, so only the background from paint shows.
        switch (state) {
        case 0:
            break;

        case 2:
            paintConfirm(g);
            break;

        case 3:
            paintCraftStatus(g);
            break;
            
        case 6:
            paintTransfer(g);
            break;
            
        case 1:
        	paintForging(g);
        	break;
        }
    }

    /**
     * 重置菜单光标与动画帧 (resetDisplay)
     */
    static void resetDisplay() {
        // Putting animFrame back to 0 replays the six-frame opening animation of screen 3.
        menuCursor = 0;
        animFrame      = 0;
    }

    private static void updateMenu() {
        // 0x0002 or 0x0008 moves to the next of four entries, wrapping from 3 to 0. 0x0004 or
        // 0x0001 moves back, wrapping from 0 to 3. The first pair wins when both pairs are pressed
        // in one tick.
        if (KeyInput.isPressed(0x0002) || KeyInput.isPressed(0x0008)) {
            menuCursor++;
            if (menuCursor > 3) {
                menuCursor = 0;
            }
        } else if (KeyInput.isPressed(0x0004) || KeyInput.isPressed(0x0001)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 3;
            }
        }

        // 0x5000 leaves to the scene of the selected entry. Entry 0 goes to scene 16 only when the
        // current scene is 16, and to scene 4 in every other case.
        if (KeyInput.isPressed(0x5000)) {
            switch (menuCursor) {
            case 0:
                if (GameCanvas.sceneId == 4) {
                    GameCanvas.setScene(4);
                } else if (GameCanvas.sceneId == 16) {
                    GameCanvas.setScene(16);
                } else {
                    GameCanvas.setScene(4);
                }
                break;
            case 1:
                GameCanvas.setScene(21);
                break;
            case 2:
                GameCanvas.setScene(9);
                break;
            case 3:
                GameCanvas.setScene(5);
                break;
            }
        } else if (KeyInput.isPressed(0x2000)) {
            GameCanvas.setScene(4);
            KeyInput.consume();
        }
        KeyInput.consume();
    }

    /**
     * 绘制菜单界面 (paintCraftStatus)
     */
    private static void paintCraftStatus(final Graphics g) {
        GameCanvas.fillBackground(g, 0);

        // For the first six paints (animFrame 0..5) the opening animation plays one frame per
        // paint. After that the still frame 8 + menuCursor is drawn, so entries 0..3 show frames
        // 8..11. While findSlot(3, 1) is negative nothing is drawn beyond the fill.
        if (animFrame <= 5
                && Sprites.findSlot(3, 1) >= 0) {
            Sprites.placePanel(3, 1);
            Sprites.panel.frame = animFrame;
            Sprites.panel.paint(g);
            animFrame++;
        } else if (Sprites.findSlot(3, 1) >= 0) {
            Sprites.drawFrame(
                    Sprites.panel, g,
                    8 + menuCursor, 0, 5, 120, 160, false);
        }
    }

    /**
     * 更新概览菜单 (updateOverview)
     */
    private static void updateOverview() {
        // Screen 0 reacts only to 0x2000, which leaves to scene 4.
        if (KeyInput.isPressed(0x2000)) {
            GameCanvas.setScene(4);
            KeyInput.consume();
        }
    }

    /**
     * 加载记录标签 (loadCraftLabels)
     */
    private static void loadCraftLabels() {
        // Sorts the active records by type. Each record of nonzero type fills the next menuLabels
        // row, and a record of type 0 fills summaryLabels, a later one replacing an earlier one.
        // Example: ids with types 1, 0, 2 fill rows 0 and 1, leave rows 2 and 3 null, and take
        // summaryLabels from the second record.
        final int[] ids = SaveSlots.activeIds();

        // One row more than there are ids keeps menuLabels[0] in range for paintConfirm, even when
        // no record has a nonzero type.
        menuLabels = new String[ids.length + 1][2];
        summaryLabels = new String[2];

        int row = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ItemRecord.all[ids[i]].type != 0) {
                menuLabels[row][0] =
                    ItemRecord.all[ids[i]].title;
                // Status 99 picks the first suffix, and every other status picks the second. The
                // same rule is used for summaryLabels below.
                if (ItemRecord.all[ids[i]].status == 99) {
                    menuLabels[row][0] =
                        new StringBuffer().append(menuLabels[row][0])
                            .append("(未提交)").toString();
                } else {
                    menuLabels[row][0] =
                        new StringBuffer().append(menuLabels[row][0])
                            .append("(未完成)").toString();
                }
                menuLabels[row][1] =
                    ItemRecord.all[ids[i]].description;
                row++;
            } else {
                summaryLabels[0] =
                    ItemRecord.all[ids[i]].title;
                if (ItemRecord.all[ids[i]].status == 99) {
                    summaryLabels[0] =
                        new StringBuffer().append(summaryLabels[0])
                            .append("(未提交)").toString();
                } else {
                    summaryLabels[0] =
                        new StringBuffer().append(summaryLabels[0])
                            .append("(未完成)").toString();
                }
                summaryLabels[1] = ItemRecord.all[ids[i]].description;
            }
        }

        Sprites.selectRow(0);
        // The screen opens on the summary pair.
        showDetail = true;
    }

    private static void updateConfirm() {
        // 0x2000 leaves to scene 4. 0x0001 or 0x0002 flips between the summary pair and the first
        // menuLabels row.
        if (KeyInput.isPressed(0x2000)) {
            GameCanvas.setScene(4);
            KeyInput.consume();
        }

        if (KeyInput.isPressed(0x0001)
                || KeyInput.isPressed(0x0002)) {
            KeyInput.consume();
            showDetail = !showDetail;
        }

        KeyInput.consume();
    }

    /**
     * 绘制确认/详情 (paintConfirm)
     */
    private static void paintConfirm(final Graphics g) {
        // Each view has its own panel frame and title slot, 2 for the summary and 3 for the row.
        // Both put the description at the y of slot 4, and only row 0 of menuLabels is ever shown.
        if (showDetail) {
            Sprites.drawFrame(
                    Sprites.panel, g,
                    2, 0, 2, 1);

            final short[] rgn = Sprites.slotRect(2, 2);
            final Rect area =
                new Rect(rgn[0], rgn[1],
                        rgn[2], rgn[3]);

            Sprites.drawText(
                    g, summaryLabels[0], area,
                    15984538, -1, 0);
            Sprites.drawText(
                    g, summaryLabels[1], 2,
                    4, Sprites.slotY(2, 4),
                    15984538, -1, 0, 1);
        } else {
            Sprites.drawFrame(
                    Sprites.panel, g,
                    2, 1, 2, 1);

            final short[] rgn = Sprites.slotRect(2, 3);
            final Rect area =
                new Rect(rgn[0], rgn[1],
                        rgn[2], rgn[3]);

            Sprites.drawText(
                    g, menuLabels[0][0], area,
                    15984538, -1, 0);
            Sprites.drawText(
                    g, menuLabels[0][1], 2,
                    4, Sprites.slotY(2, 4),
                    15984538, -1, 0, 1);
        }
    }


    private static void initCraftState() {
        // Resets the option cursor and progress, then refreshes the material and level flags so
        // the first paint already reflects option 0.
        progressPercent  = 0;
        progressTarget   = 0;
        optionIndex = 0;

        // The forge has 3 options, which use recipeMaterials rows 0..2 and the three forge chances. The
        // other mode has 4, which use rows 3..6 and stats 20..23. For example, option 2 uses row 5
        // and stats[22].
        if (isForge) {
            optionCount = 3;
        } else {
            optionCount = 4;
        }

        lacksMaterials = false;
        atMaxLevel     = false;
        confirmPending = false;
        crafting       = false;
        refreshCraftStatus();
    }

    /**
     * 更新锻造逻辑 (updateCraft)
     */
    private static void updateCraft() {
        final PlayerSprite hero = GameCanvas.player;

        // While the bar runs, this branch takes the whole tick, so keys do nothing until crafting
        // clears. Example: a failure target of 47 stops the bar at 48 after 12 ticks.
        if (crafting) {
            progressPercent += 4;
            if (progressPercent >= 100) {
                crafting = false;
            } else if (progressTarget >= 30
                    && progressPercent >= progressTarget) {
                crafting = false;
            }

            // Bonuses apply only on the tick the bar reaches 100, and that happens once because
            // crafting is cleared on the same tick. A success sets the target to 0, which turns
            // off the early stop, so the bar runs the full 25 ticks of 4% each. A failure target
            // (30..95) stops the bar when it is reached, before 100, so no bonus is given.
            if (progressPercent >= 100 && !isForge) {
                switch (optionIndex) {
                case 0:
                    GameCanvas.player.stats[1] += 50;
                    return;
                case 1:
                    GameCanvas.player.stats[4] += 10;
                    return;
                case 2:
                    GameCanvas.player.stats[5] += 5;
                    return;
                case 3:
                    GameCanvas.player.stats[24] += 2;
                }
            }
            return;
        }

        // Handles the question raised by the first 0x5000 press. 0x5000 rolls and crafts, 0x2000
        // cancels and clears confirmPending so the next press asks again, and any other input
        // keeps waiting.
        if (askConfirm) {
            if (KeyInput.isPressed(0x5000)) {
                askConfirm = false;

                // rndChance is drawn before the materials are checked and is compared with each
                // mode's threshold below.
                final int rndChance =
                    DrawUtil.random(0, 100);

                if (isForge) {
                    // The product, item id 8 + optionIndex, is built before the checks and added
                    // to the bag only on success.
                    final ItemDef product =
                        ItemDef.create(1,
                        		(short) (8 + optionIndex));

                    // The two materials of the option's recipeMaterials row are used one at a
                    // time. If either cannot be used, the no-materials notice is raised and no
                    // result is applied.
                    if (!hero.useBagItem(hero.findItemOfType(
                    		ItemDef.recipeMaterials[optionIndex][0]))) {
                        showNoMaterials = true;
                        return;
                    }
                    if (!hero.useBagItem(hero.findItemOfType(
                    		ItemDef.recipeMaterials[optionIndex][1]))) {
                        showNoMaterials = true;
                        return;
                    }

                    boolean success = false;
                    // Option 0 succeeds when rndChance is below 80, option 1 below 50, and option
                    // 2 below 30.
                    switch (optionIndex) {
                    case 0:
                        if (rndChance < 80) {
                            success = true;
                        }
                        break;
                    case 1:
                        if (rndChance < 50) {
                            success = true;
                        }
                        break;
                    case 2:
                        if (rndChance < 30) {
                            success = true;
                        }
                        break;
                    }

                    // A success starts the full bar with target 0. A failure raises the failure
                    // prompt and starts a bar that stops at a random target.
                    if (success) {
                        succeeded = true;
                        GameCanvas.player.addToBag(product);
                        progressPercent  = 0;
                        progressTarget   = 0;
                        crafting  = true;
                    } else {
                        showFailure = true;
                        progressPercent  = 0;
                        progressTarget =
                            DrawUtil.random(30, 95);
                        crafting = true;
                    }
                } else {
                    if (!hero.useBagItem(hero.findItemOfType(ItemDef.recipeMaterials[3 + optionIndex][0]))) {
                        showNoMaterials = true;
                        return;
                    }
                    if (!hero.useBagItem(hero.findItemOfType(ItemDef.recipeMaterials[3 + optionIndex][1]))) {
                        showNoMaterials = true;
                        return;
                    }

                    // The upgrade fails once rndChance reaches 100 - level * 10. Example: at level
                    // 3 the threshold is 70, so rolls below 70 succeed; at level 0 the threshold
                    // is 100.
                    if (rndChance >= 100
                            - (GameCanvas.player.stats[20 + optionIndex] * 10)) {
                        showFailure = true;
                        progressPercent  = 0;
                        progressTarget =
                            DrawUtil.random(30, 95);
                        crafting = true;
                        return;
                    } else {
                        // A success raises the option's level in stats[20 + optionIndex]. The
                        // matching stat bonus is added later, when the bar reaches 100.
                        GameCanvas.player
                            .stats[20 + optionIndex]++;
                        succeeded = true;
                        progressPercent  = 0;
                        progressTarget   = 0;
                        crafting  = true;
                    }
                }
                KeyInput.consume();
            } else if (KeyInput.isPressed(0x2000)) {
                askConfirm = false;
                confirmPending = false;
                KeyInput.consume();
                return;
            } else {
                return;
            }
        }

        // After a success message, 0x5000 closes it and lets the tick go on to the option menu
        // with confirmPending still set. 0x2000 closes it and clears confirmPending.
        if (succeeded) {
            showNoMaterials = false;
            if (KeyInput.isPressed(0x5000)) {
                succeeded = false;
            } else if (KeyInput.isPressed(0x2000)) {
                succeeded = false;
                confirmPending = false;
                return;
            } else {
                return;
            }
        }

        // The no-materials and max-level notices close on any key and also clear confirmPending,
        // so the next attempt asks again.
        if (showNoMaterials) {
            if (KeyInput.anyPressed()) {
                showNoMaterials = false;
                confirmPending = false;
            }
            return;
        }

        if (showMaxNotice) {
            if (KeyInput.anyPressed()) {
                showMaxNotice = false;
                confirmPending = false;
            }
            return;
        }

        // Same handling as the success message: 0x5000 keeps confirmPending, 0x2000 clears it.
        if (showFailure) {
            if (KeyInput.isPressed(0x5000)) {
                showFailure = false;
            } else if (KeyInput.isPressed(0x2000)) {
                showFailure = false;
                confirmPending = false;
                return;
            } else {
                return;
            }
        }

        // 0x2000 goes to scene 16 from scenes 15, 16 and 18, and to scene 4 from any other. The
        // tick does not return here, so the code below still runs.
        if (KeyInput.isPressed(0x2000)) {
            if (GameCanvas.sceneId == 15
                    || GameCanvas.sceneId == 16
                    || GameCanvas.sceneId == 18) {
                GameCanvas.setScene(16);
            } else {
                GameCanvas.setScene(4);
            }
        }

        // 0x0001 moves to the previous option, wrapping from 0 to optionCount - 1. 0x0002 moves to
        // the next option, wrapping back to 0.
        if (KeyInput.isPressed(0x0001)) {
            optionIndex--;
            if (optionIndex < 0) {
                optionIndex = optionCount - 1;
            }
        } else if (KeyInput.isPressed(0x0002)) {
            optionIndex++;
            if (optionIndex >= optionCount) {
                optionIndex = 0;
            }
        }

        // The flags are refreshed after the move, so the 0x5000 checks below use the option now
        // selected.
        refreshCraftStatus();

        if (KeyInput.isPressed(0x5000)) {
            // Upgrade options at level 10, and options without both materials, are stopped here
            // before anything is used.
            if (atMaxLevel) {
                showMaxNotice = true;
                return;
            }
            if (lacksMaterials) {
                showNoMaterials = true;
                return;
            }

            // The first accepted press only raises the question. The askConfirm branch handles the
            // roll on a later tick.
            if (!confirmPending) {
                confirmPending = true;
                askConfirm = true;
                return;
            }

            // Reached only when confirmPending is already set and no dialog is open, such as after
            // a result was closed with 0x5000. The roll below repeats the askConfirm branch
            // without asking again.
            final int rndChance =
                DrawUtil.random(0, 100);

            if (isForge) {
            	final ItemDef product =
            			ItemDef.create(1,
            					(short) (8 + optionIndex));

                if (!hero.useBagItem(hero.findItemOfType(
                		ItemDef.recipeMaterials[optionIndex][0]))) {
                    showNoMaterials = true;
                    return;
                }
                if (!hero.useBagItem(hero.findItemOfType(
                		ItemDef.recipeMaterials[optionIndex][1]))) {
                    showNoMaterials = true;
                    return;
                }

                boolean success = false;
                switch (optionIndex) {
                case 0:
                    if (rndChance < 80) {
                        success = true;
                    }
                    break;
                case 1:
                    if (rndChance < 50) {
                        success = true;
                    }
                    break;
                case 2:
                    if (rndChance < 30) {
                        success = true;
                    }
                    break;
                }

                if (success) {
                    succeeded = true;
                    GameCanvas.player.addToBag(product);
                    progressPercent  = 0;
                    progressTarget   = 0;
                    crafting  = true;
                } else {
                    showFailure = true;
                    progressPercent  = 0;
                    progressTarget =
                        DrawUtil.random(30, 95);
                    crafting = true;
                }
            } else {
                if (!hero.useBagItem(hero.findItemOfType(
                		ItemDef.recipeMaterials[3 + optionIndex][0]))) {
                    showNoMaterials = true;
                    return;
                }
                if (!hero.useBagItem(hero.findItemOfType(
                		ItemDef.recipeMaterials[3 + optionIndex][1]))) {
                    showNoMaterials = true;
                    return;
                }

                if (rndChance >= 100
                        - (GameCanvas.player.stats[20 + optionIndex] * 10)) {
                    showFailure = true;
                    progressPercent  = 0;
                    progressTarget =
                        DrawUtil.random(30, 95);
                    crafting = true;
                    return;
                }

                GameCanvas.player
                    .stats[20 + optionIndex]++;
                succeeded = true;
                progressPercent  = 0;
                progressTarget   = 0;
                crafting  = true;
            }
        }

        KeyInput.consume();
    }

    /**
     * 刷新锻造选项状态 (refreshCraftStatus)
     */
    public static final void refreshCraftStatus() {
        // An option counts as having materials only when the bag holds at least one item of each
        // of the two types in its row. atMaxLevel is set only in upgrade mode, when the option's
        // level is exactly 10, and forge mode leaves it unchanged.
        final PlayerSprite hero = GameCanvas.player;

        if (isForge) {
            if (hero.getItemCount(hero.findItemOfType(
                		ItemDef.recipeMaterials[optionIndex][0])) > 0
                    && hero.getItemCount(hero.findItemOfType(
                		ItemDef.recipeMaterials[optionIndex][1])) > 0) {
                lacksMaterials = false;
            } else {
                lacksMaterials = true;
            }
        } else {
            final int level =
                hero.stats[20 + optionIndex];

            if (level == 10) {
                atMaxLevel = true;
            } else {
                atMaxLevel = false;
            }

            if (hero.getItemCount(hero.findItemOfType(
                		ItemDef.recipeMaterials[3 + optionIndex][0])) > 0
                    && hero.getItemCount(hero.findItemOfType(
                		ItemDef.recipeMaterials[3 + optionIndex][1])) > 0) {
                lacksMaterials = false;
            } else {
                lacksMaterials = true;
            }
        }
    }

    /**
     * 绘制锻造界面 (paintForging)
     */
    private static void paintForging(final Graphics g) {
        // The panel frame depends on the mode, and the icon frame is 2 + optionIndex in both
        // modes. Only the first prompt below that applies is drawn.
        if (isForge) {
            Sprites.drawFrame(
                    Sprites.panel, g,
                    3, 1, 1, 1);
            Sprites.drawFrame(
                    Sprites.iconSheet, g,
                    6, 1, 2 + optionIndex);
        } else {
            Sprites.drawFrame(
                    Sprites.panel, g,
                    3, 0, 1, 1);
            Sprites.drawFrame(
                    Sprites.iconSheet, g,
                    6, 1, 2 + optionIndex);
        }

        if (showNoMaterials) {
            DrawUtil.drawPrompt(
                    g, ItemDef.texts[23][0],
                    null, null, 65280, 0);
            return;
        }

        // The live percentage shown here is a multiple of 4. On a failure it stops at the first
        // such value at or above the target.
        if (crafting) {
        	DrawUtil.drawPrompt(
                    g, new StringBuffer()
                        .append("合成").append("进行中...")
                    .append(progressPercent)
                    .append("%").toString(),
                    null, null, 65280, 0);
            return;
        }

        if (showFailure) {
        	DrawUtil.drawPrompt(
                    g, ItemDef.texts[22][0],
                    "是", "否", 65280, 0);
            return;
        }

        if (askConfirm) {
            if (isForge) {
                DrawUtil.drawPrompt(
                        g,
                        ItemDef.texts[16 + optionIndex][0],
                        "是", "否", 65280, 0);
                return;
            }

            // Level 0 has its own question text. Higher levels build a line from the level, the
            // bonus gathered so far and the success chance.
            if (GameCanvas.player.stats[20 + optionIndex] == 0) {
                DrawUtil.drawPrompt(
                        g,
                        ItemDef.texts[25 + optionIndex][0],
                        "是", "否", 65280, 0);
                return;
            }

            // gain matches the bonus updateCraft adds per success (50, 10, 5, 2), so gain * level
            // is the total gained so far. Example: option 1 at level 3 shows 30 and a chance of
            // 70%.
            int gain = 0;
            int prob = 100 - GameCanvas.player.stats[20 + optionIndex] * 10;
            switch (optionIndex) {
            case 0:
                gain = 50;
                break;
            case 1:
                gain = 10;
                break;
            case 2:
            	gain = 5;
            	break;
            case 3:
            	gain = 2;
            	break;
            }

            DrawUtil.drawPrompt(
                    g,
                    new StringBuffer()
                        .append("当前等级")
                        .append(GameCanvas.player.stats[20 + optionIndex])
                        .append(ItemDef.texts[34 + optionIndex][0])
                        .append(gain * GameCanvas.player.stats[20 + optionIndex])
                        .append(ItemDef.texts[38 + optionIndex][0])
                        .append(prob)
                        .append("%").toString(),
                    "是", "否", 65280, 0);
            return;
        }

        if (succeeded) {
            if (isForge) {
                DrawUtil.drawPrompt(
                        g,
                        ItemDef.texts[19 + optionIndex][0],
                        "是", "否", 65280, 0);
                return;
            }

            if (GameCanvas.player.stats[20 + optionIndex] == 0) {
                DrawUtil.drawPrompt(
                        g,
                        ItemDef.texts[25 + optionIndex][0],
                        "是", "否", 65280, 0);
                return;
            }

            // At level 10 the message has no buttons, and painting it also clears confirmPending.
            if (GameCanvas.player.stats[20 + optionIndex] == 10) {
                DrawUtil.drawPrompt(
                        g,
                        new StringBuffer()
                            .append(ItemDef.texts[42 + optionIndex][0])
                            .append(GameCanvas.player.stats[20 + optionIndex])
                            .append(",已经满级")
                            .toString(),
                        null, null, 65280, 0);
                confirmPending = false;
                return;
            }

            int gain = 0;
            int prob = 100 - GameCanvas.player.stats[20 + optionIndex] * 10;
            switch (optionIndex) {
            case 0:
                gain = 50;
                break;
            case 1:
                gain = 10;
                break;
            case 2:
            	gain = 5;
            	break;
            case 3:
            	gain = 2;
            	break;
            }

            DrawUtil.drawPrompt(
                    g,
                    new StringBuffer()
                        .append(ItemDef.texts[42 + optionIndex][0])
                        .append(GameCanvas.player.stats[20 + optionIndex])
                        .append(ItemDef.texts[34 + optionIndex][0])
                        .append(gain * GameCanvas.player.stats[20 + optionIndex])
                        .append("&是否继续升级？成功率")
                        .append(prob).append("%").toString(),
                    "是", "否", 65280, 0);
        }
    }

    /**
     * 初始化转换状态 (initTransferState)
     */
    private static void initTransferState() {
        // Both lists start with the cursor on their last index, which is -1 for an empty list.
        // Phase 3 gives the left list the cursor first.
        pendingLeft     = false;
        pendingRight    = false;
        showPendingLeft = false;
        showUnusable    = false;
        phase           = 3;
        leftList.reset(3);
        rightList.reset(2);
        leftList.cursor = leftList.size() - 1;
        rightList.cursor = rightList.size() - 1;
    }

    /**
     * 更新转换逻辑 (updateTransfer)
     */
    private static void updateTransfer() {
        // With both lists empty only 0x2000 does anything: it goes to scene 16 from scenes 15, 16
        // and 18, and to scene 4 otherwise.
        if (leftList.size() <= 0
                && rightList.size() <= 0) {
            if (KeyInput.isPressed(0x2000)) {
                if (GameCanvas.sceneId == 15
                        || GameCanvas.sceneId == 16
                        || GameCanvas.sceneId == 18) {
                    GameCanvas.setScene(16);
                } else {
                    GameCanvas.setScene(4);
                }
            }
            KeyInput.consume();
            return;
        }

        if (phase == 3) {
            // An empty left list hands the cursor to the right list at once.
            if (leftList.size() <= 0) {
            	phase = 2;
                return;
            }

            if (showPendingLeft) {
                if (KeyInput.anyPressed()) {
                    showPendingLeft = false;
                    pendingLeft  = false;
                }
                return;
            }

            // On the left list 0x5000 only raises the selected item's text as a notice, and the
            // next key closes it.
            if (KeyInput.isPressed(0x5000) && !pendingLeft) {
                pendingLeft = true;
                showPendingLeft = true;
                return;
            }

            // 0x0004 and 0x0008 step by one, 0x0002 and 0x0001 by four. Stepping past the last
            // index, before index 0, or back four to a missing item moves the cursor to the right
            // list. A missing item four ahead only blocks the move. Example: with size 6 and
            // cursor 5, 0x0004 switches to the right list with its cursor on 0.
            if (!pendingLeft) {
                if (KeyInput.isPressed(0x0004)) {
                    if (leftList.cursor >= leftList.size() - 1) {
                    	phase       = 2;
                        rightList.cursor = 0;
                        return;
                    }
                    leftList.cursor++;
                }

                if (KeyInput.isPressed(0x0008)) {
                    if (leftList.cursor <= 0) {
                    	phase       = 2;
                        rightList.cursor = rightList.size() - 1;
                        return;
                    }
                    leftList.cursor--;
                }

                if (KeyInput.isPressed(0x0002)) {
                    if (leftList.itemAt(leftList.cursor - 4) == null) {
                    	phase       = 2;
                        rightList.cursor = rightList.size() - 1;
                        return;
                    }
                    leftList.cursor -= 4;
                }

                if (KeyInput.isPressed(0x0001)) {
                    if (leftList.itemAt(leftList.cursor + 4) != null) {
                        leftList.cursor += 4;
                    }
                }
            }

            // 0x2000 first cancels a pending left item, and leaves the screen only when none is
            // pending.
            if (KeyInput.isPressed(0x2000)) {
                if (pendingLeft) {
                    pendingLeft = false;
                    return;
                }
                if (GameCanvas.sceneId == 15
                        || GameCanvas.sceneId == 16
                        || GameCanvas.sceneId == 18) {
                    GameCanvas.setScene(16);
                } else {
                    GameCanvas.setScene(4);
                }
            }
        }

        if (phase == 2) {
            // Each notice blocks the right list until any key closes it, one notice per key.
            if (showBlocked) {
                if (KeyInput.anyPressed()) {
                    showBlocked = false;
                }
                return;
            }

            if (showUnusable) {
                if (KeyInput.anyPressed()) {
                    showUnusable = false;
                }
                return;
            }

            if (showPotionHint) {
                if (KeyInput.anyPressed()) {
                    showPotionHint = false;
                }
                return;
            }

            if (showPendingLeft) {
                if (KeyInput.anyPressed()) {
                    showPendingLeft = false;
                }
                return;
            }

            if (rightList.size() <= 0) {
            	phase = 3;
                return;
            }

            // The first 0x5000 on an item only sets pendingRight and returns, and a later 0x5000
            // uses the item. With no selected item the press does nothing.
            if (KeyInput.isPressed(0x5000)) {
                if (rightList.selected() == null) {
                    return;
                }
                if (!pendingRight) {
                    pendingRight = true;
                    return;
                }
            }

            if (pendingRight) {
                if (KeyInput.isPressed(0x5000)) {
                    // kind is the item id minus 8. Above 2 it needs energy at 0 and then leaves the
                    // screen. Kind 1 needs energy above 0. Kind 2 sets showingHint and leaves.
                    // Every other kind, including kind 1 with energy, is used in place and the
                    // screen stays open.
                    final int kind =
                        rightList.selected().getItemId() - 8;

                    // Example: item id 11 gives kind 3. With energy 5 it raises the blocked notice
                    // and stays in the list; with energy 0 it is used, removed and the scene
                    // changes.
                    if (kind > 2) {
                        if (GameCanvas.player.energy > 0) {
                            showBlocked = true;
                            pendingRight = false;
                            return;
                        }
                        GameCanvas.player.useItem(rightList.selected());
                        rightList.remove();
                        pendingRight = false;

                        if (GameCanvas.sceneId == 15
                                || GameCanvas.sceneId == 16
                                || GameCanvas.sceneId == 18) {
                            GameCanvas.setScene(16);
                        } else {
                            GameCanvas.setScene(4);
                        }
                        return;
                    } else if (kind == 1) {
                        if (GameCanvas.player.energy == 0) {
                            showPotionHint = true;
                            pendingRight = false;
                            return;
                        }
                    } else if (kind == 2) {
                        GameCanvas.player.showingHint = true;
                        GameCanvas.player.useItem(rightList.selected());
                        rightList.remove();
                        pendingRight = false;

                        if (GameCanvas.sceneId == 15
                                || GameCanvas.sceneId == 16
                                || GameCanvas.sceneId == 18) {
                            GameCanvas.setScene(16);
                        } else {
                            GameCanvas.setScene(4);
                        }
                        return;
                    }

                    // An item used in place is removed, and with pendingRight cleared the tick
                    // goes on to navigation.
                    GameCanvas.player.useItem(rightList.selected());
                    rightList.remove();
                    pendingRight = false;
                } else if (KeyInput.isPressed(0x2000)) {
                    pendingRight = false;
                    return;
                }
            }

            // Mirrors the left list with the four-step keys swapped. 0x0002 steps back four only
            // if that item exists, while 0x0001 passes to the left list when no item is four
            // ahead. Leaving by 0x0004 puts the left cursor on 0, and every other exit puts it on
            // the left list's last index.
            if (!pendingRight) {
                if (KeyInput.isPressed(0x0004)) {
                    if (rightList.cursor >= rightList.size() - 1) {
                        leftList.cursor = 0;
                        phase       = 3;
                        return;
                    }
                    rightList.cursor++;
                }

                if (KeyInput.isPressed(0x0008)) {
                    if (rightList.cursor <= 0) {
                        leftList.cursor = leftList.size() - 1;
                        phase       = 3;
                        return;
                    }
                    rightList.cursor--;
                }

                if (KeyInput.isPressed(0x0002)) {
                    if (rightList.itemAt(rightList.cursor - 4) != null) {
                        rightList.cursor -= 4;
                    }
                }

                if (KeyInput.isPressed(0x0001)) {
                    if (rightList.itemAt(rightList.cursor + 4) == null) {
                        leftList.cursor = leftList.size() - 1;
                        phase       = 3;
                        return;
                    }
                    rightList.cursor += 4;
                }
            }

            // As on the left, a pending item is cancelled before 0x2000 can leave.
            if (KeyInput.isPressed(0x2000)) {
                if (pendingRight) {
                    pendingRight = false;
                    return;
                }
                if (GameCanvas.sceneId == 15
                        || GameCanvas.sceneId == 16
                        || GameCanvas.sceneId == 18) {
                    GameCanvas.setScene(16);
                } else {
                    GameCanvas.setScene(4);
                }
            }
        }

        KeyInput.consume();
    }

    /**
     * 绘制转换界面 (paintTransfer)
     */
    private static void paintTransfer(final Graphics g) {
        Sprites.drawTransferBg(g, 6, 1);

        ItemDef selectedItem = null;
        ItemDef currentItem    = null;

        final Image imgFont =
            GameCanvas.numberImages[3];

        // Each list is drawn from its last index down and stops at the first item whose type is
        // not 1. Only the run of such items at the end of the list appears.
        for (int i = leftList.size() - 1;; i--) {
            if (i < 0
                    || (currentItem = leftList.itemAt(i)).getType() != 1) {
                break;
            }

            // Slots count from the end: index i uses icon slot size - i + 1 and name slot size - i
            // + 17. Example: with three left items, indices 2, 1, 0 use icon slots 2, 3, 4 and
            // name slots 18, 19, 20.
            final short[] rect =
                Sprites.slotRect(6,
                        leftList.size() - i + 1);
            final int iconX =
                rect[0] + (rect[2] >> 1) - Sprites.offsetX;
            final int iconY =
                rect[1] + (rect[3] >> 1) - Sprites.offsetY;

            // placeItemIcon moves the one shared sprite, so drawPopup must draw it before the next
            // item moves it again.
            placeItemIcon(6, iconX, iconY,
                    currentItem.getItemId());

            // The highlight and selectedItem follow the cursor only in the list that owns the
            // current phase. The prompts at the end read selectedItem.
            if (i == leftList.cursor && phase == 3) {
                Sprites.drawFrame(
                        Sprites.panel, g,
                        1, 2, iconX, iconY, false);
                selectedItem = currentItem;
            }

            GameCanvas.drawPopup(g, itemIcon);

            final short[] nameRgn =
                Sprites.slotRect(6,
                        leftList.size() - i + 17);
            final int nameX =
                nameRgn[0] + (nameRgn[2] >> 1)
                    - Sprites.offsetX - 9;
            final int nameY =
                nameRgn[1] + (nameRgn[3] >> 1)
                    - Sprites.offsetY - 6;

            // The name goes at the centre of the name slot, shifted 9 left and 6 up, then moved
            // right by the icon slot's height.
            DrawUtil.drawText(g, imgFont,
            		new StringBuffer().append(currentItem.getName()).append("").toString(),
                    nameX + rect[3],
                    nameY + 2, 40, 10, 2);
        }

        for (int i = rightList.size() - 1;; i--) {
            // The right list stops at the first item whose type is not 4.
            if (i < 0
                    || (currentItem = rightList.itemAt(i)).getType() != 4) {
                break;
            }

            // Right items use icon slot size - i + 9 and name slot size - i + 25, so the last item
            // sits in slots 10 and 26.
            final short[] rect =
                Sprites.slotRect(6,
                        rightList.size() - i + 9);
            final int iconX =
                rect[0] + (rect[2] >> 1) - Sprites.offsetX;
            final int iconY =
                rect[1] + (rect[3] >> 1) - Sprites.offsetY;

            placeItemIcon(6, iconX, iconY,
                    currentItem.getItemId());

            if (i == rightList.cursor && phase == 2) {
                Sprites.drawFrame(
                        Sprites.panel, g,
                        1, 2, iconX, iconY, false);
                selectedItem = currentItem;
            }

            GameCanvas.drawPopup(g, itemIcon);

            final short[] nameRgn =
                Sprites.slotRect(6,
                        rightList.size() - i + 25);
            final int nameX =
                nameRgn[0] + (nameRgn[2] >> 1)
                    - Sprites.offsetX - 9;
            final int nameY =
                nameRgn[1] + (nameRgn[3] >> 1)
                    - Sprites.offsetY - 6;

            DrawUtil.drawText(g, imgFont,
            		new StringBuffer().append(currentItem.getName()).append("").toString(),
                    nameX + rect[3],
                    nameY + 2, 40, 10, 2);
        }

        if (pendingRight) {
        	DrawUtil.drawPrompt(g,
                    ItemDef.texts[selectedItem.textIndex()][0],
                    "是", "否", 65280, 0);
        }

        // These notices exclude each other, and the first flag that is set wins.
        if (showBlocked) {
        	DrawUtil.drawPrompt(g,
                    cannotTransformMessage,
                    null, null, 65280, 0);
        } else if (showPotionHint) {
        	DrawUtil.drawPrompt(g,
                    potionMessage,
                    null, null, 65280, 0);
        } else if (showPendingLeft) {
        	DrawUtil.drawPrompt(g,
                    ItemDef.texts[selectedItem.textIndex()][0],
                    null, null, 65280, 0);
        } else if (showUnusable) {
        	DrawUtil.drawPrompt(g,
                    unusableMessage,
                    null, null, 65280, 0);
        }
    }

    public static final void drawLayer(final Graphics g,
            final int idx) {
        // Index 0 draws panel (4, 2), index 1 draws panel (4, 1), and any other index draws
        // nothing.
        switch (idx) {
        case 0:
            Sprites.drawPanel(g, 4, 2);
            return;

        case 1:
            Sprites.drawPanel(g, 4, 1);
            break;
        }
    }

    public static final void resetCursor() {
        Sprites.cursor.frame = 0;
    }
    
    /**
     * Draws the status overlay: animated bar frames, number fields taken from player stats, three
     * gauges and a timed gauge.
     */
    public static final void paintStats(final Graphics g) {
        frameCounter++;

        // 帧循环逻辑
        if (frameCounter > 3) {
            frameCounter = 0;
        }

        // 闪烁逻辑
        if (blinkCounter == 10) {
            // Until blinkCounter reaches 10, frame 0 is drawn at the fixed frame 5 and the counter
            // rises once per call. From then on it follows frameCounter like frame 1, and nothing
            // here lowers the counter again.
            Sprites.drawFrame(
            		Sprites.barSheet, g, 0, frameCounter, 5, 1);
            Sprites.drawFrame(
            		Sprites.barSheet, g, 1, frameCounter, 5, 2);
        } else {
            Sprites.drawFrame(
            		Sprites.barSheet, g, 0, 5, 5, 1);
            Sprites.drawFrame(
            		Sprites.barSheet, g, 1, frameCounter, 5, 2);
            blinkCounter++;
        }

        short[] slot =
        		Sprites.slotRect(5, 6);
        DrawUtil.drawText(
                g, GameCanvas.numberImages[1],
                new StringBuffer()
                    .append(GameCanvas.player.stats[19]).append("").toString(),
                slot[0], slot[1], 17, 10, 3);

        int width;
        slot = Sprites.slotRect(5, 3);
        // Each gauge covers its empty part: width = slot width * current / max, and colour 15966
        // fills from there to the end. Example: slot width 60, stats[0] 30 and stats[1] 120 give
        // width 15, so 45 pixels are covered. Only this first gauge clamps a negative width to 0.
        width = slot[2] * GameCanvas.player.stats[0]
                / GameCanvas.player.stats[1];
        if (width < 0) {
            width = 0;
        }
        g.setColor(15966);
        g.fillRect(slot[0] + width, slot[1],
                slot[2] - width, slot[3]);

        slot = Sprites.slotRect(5, 4);
        // Same gauge for stats[2] over stats[3], reusing the colour set above.
        width = slot[2] * GameCanvas.player.stats[2]
                / GameCanvas.player.stats[3];
        g.fillRect(slot[0] + width, slot[1],
                slot[2] - width, slot[3]);

        slot = Sprites.slotRect(5, 5);
        // The third gauge divides stats[35] by stats[11].
        width = slot[2] * GameCanvas.player.stats[35]
                / GameCanvas.player.stats[11];
        g.fillRect(slot[0] + width, slot[1],
                slot[2] - width, slot[3]);

        slot = Sprites.slotRect(5, 10);
        // The count of items of type 8 is passed the slot's bottom-right corner, where the other
        // number fields are passed the top-left.
        DrawUtil.drawText(
                g, GameCanvas.numberImages[1],
                new StringBuffer()
                    .append(GameCanvas.player
                        .getItemCount(GameCanvas.player.findItemOfType(
                            8))).append("").toString(),
                slot[0] + slot[2], slot[1] + slot[3],
                40, 10, 3);

        // stats[24], stats[5] and stats[4] are the stats that upgrade mode in updateCraft raises
        // by 2, 5 and 10 per success.
        slot = Sprites.slotRect(5, 7);
        DrawUtil.drawText(
                g, GameCanvas.numberImages[1],
                new StringBuffer()
                    .append(GameCanvas.player.stats[24]).append("").toString(),
                slot[0], slot[1], 20, 10, 3);

        slot = Sprites.slotRect(5, 8);
        DrawUtil.drawText(
                g, GameCanvas.numberImages[1],
                new StringBuffer()
                    .append(GameCanvas.player.stats[5]).append("").toString(),
                slot[0], slot[1], 20, 10, 3);

        slot = Sprites.slotRect(5, 9);
        DrawUtil.drawText(
                g, GameCanvas.numberImages[1],
                new StringBuffer()
                    .append(GameCanvas.player.stats[4]).append("").toString(),
                slot[0], slot[1], 17, 10, 3);

        if (GameCanvas.player.effectTimer > 0
                && bonusCount > 1) {
            Sprites.drawFrame(
            		Sprites.barSheet, g, 4, frameCounter, 5, 13);
        }

        if (GameCanvas.player.pendingAction > 0) {
            Sprites.drawFrame(
            		Sprites.barSheet, g, 2, frameCounter, 5, 11);
        }

        // pendingAction takes the timed gauge first and is read as a percentage. Example: rect
        // width 40 and pendingAction 25 give remain 10, so 30 pixels are covered from x + 10.
        // Otherwise the effect gauge scales effectTimer by bonusCount + 1 and starts one pixel
        // further right.
        if (GameCanvas.player.pendingAction > 0) {
            final short[] rect =
            		Sprites.slotRect(5, 14);
            g.setColor(15966);
            final int remain =
                rect[2] * GameCanvas.player.pendingAction / 100;
            g.fillRect(rect[0] + remain, rect[1],
                    rect[2] - remain, rect[3]);
        }
        else if (GameCanvas.player.effectTimer > 0
                && bonusCount > 1) {
            final short[] rect =
            		Sprites.slotRect(5, 14);
            g.setColor(15966);
            final int remain =
                rect[2] * GameCanvas.player.effectTimer / (bonusCount + 1);
            g.fillRect(rect[0] + 1 + remain,
                    rect[1], rect[2] - remain, rect[3]);
        }
    }
}
