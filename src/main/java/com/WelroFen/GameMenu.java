/*
 * Runs the game's menu screens and its scripted cutscenes from shared static state; the class has
 * no instance fields. A menu is the int array screen.currentMenu, where word 2 is the layout type
 * and entries start at word 3. Each entry opens with a header word whose low byte is the entry's
 * length in words and whose top byte is its kind, followed by a string id, and callers of
 * handleCommand read the entry's command three words after the header. openScreen and goBack
 * prepare the per-menu fields, update reads input each frame and feeds handleCommand, and
 * drawOverlay paints the result; init or enterScene must assign screen before anything else runs.
 * Cutscenes start with enterScene, then run tick and drawCutscene each frame, with advanceLine
 * stepping through a script of three-int lines.
 */
package com.WelroFen;

import gfx.Graphics;
import gfx.Image;

public class GameMenu {

    /**
     * Height of the clip window for scrolling text, which openScreen sets to the screen height
     * less one row and two paddings; drawOverlay also uses it as the scroll track length.
     */
    public static int scrollTrackHeight;
    public static int textWidth;
    public static int visibleLineCount;
    /**
     * Index into frameImages of the picture drawn behind the main menus; nextFrameIndex is -1
     * whenever no cross-fade is pending.
     */
    public static int frameIndex;
    public static int nextFrameIndex;
    public static long transitionStart;
    /**
     * 0 when idle and 1 while a 500 ms cross-fade to nextFrameIndex runs; while it is non-zero,
     * update skips per-type input and handleCommand drops every command.
     */
    public static int transitionState;
    /**
     * Number of selectable entries as counted by countItems, which leaves out locked rows on menu
     * 7.
     */
    public static int itemCount;
    public static int itemHeight;
    public static int listAreaHeight;
    /**
     * How many list rows fit in the list area, as set by setupPage; firstVisibleIndex is the entry
     * position of the top row shown.
     */
    public static int visibleItems;
    public static int firstVisibleIndex;
    /**
     * True while loadResources has an extra entry inserted in the menu; leaveMenu removes that
     * entry and clears the flag, so the entry is inserted at most once.
     */
    public static boolean pendingRefresh;
    /**
     * Set by command 0x10000 with argument 5 to fade fadeTable in over five seconds on top of the
     * menu; goBack from menu 5 clears it.
     */
    public static boolean showOverlay;
    /**
     * Set when the pointer goes down and cleared on release; between the two, updateInput
     * hit-tests the pointer each frame.
     */
    public static boolean pendingMenuOpen;
    /**
     * Result of the latest hitTestRow call; a release confirms only when the pointer was last over
     * a row.
     */
    public static boolean touchHit;
    /**
     * Name being typed on the type-6 screen, four chars long, with charIndex at the letter being
     * edited.
     */
    public static char[] charBuffer;
    public static int charIndex;
    /**
     * Counts up once per updateChar call; drawTyping resets it to -charRepeatLimit once it passes
     * the limit.
     */
    public static int charTimer;
    /**
     * Three sprites on the score screen, built from keyCodes the first time openScreen shows that
     * screen and kept until resetFields.
     */
    public static Sprite[] screenHandles;
    /**
     * Score counted up from 0 by updateSlider for the last line of the score screen.
     */
    public static int sliderValue;
    public static long sliderStartTime;
    public static Image background;
    public static String[][] rowText;
    /**
     * Slot shown on the type-7 high score screen; drawHelp uses it to pick 5 scores and a 20-char
     * block of names.
     */
    public static int selectedRow;
    public static boolean inputFlag;
    /**
     * Width of the frame's top piece, used as the frame and text width; paddingY is that piece's
     * height and lineSpacing the height of the tiled middle piece, all three set by measureFont.
     */
    public static int contentWidth;
    public static int paddingY;
    public static int lineSpacing;
    public static Sprite[] softKeyIcons;
    /**
     * Bits 1, 2, 4 and 8 select softKeyIcons 0 to 3, which drawSoftKeys places left, right, below
     * and above and animateSoftKeyIcons animates.
     */
    public static byte softKeyMask;
    public static int textY;
    /**
     * bottomLabel as it was before a sound or vibration row was selected; update restores it once
     * the selection moves off such a row.
     */
    public static String savedTitle;
    public static GameScreen screen;
    public static Image[] frameImages;
    /**
     * ARGB copies of each frame picture, whose alpha is rewritten on every frame of a cross-fade.
     */
    public static int[][] pixelBuffers;
    /**
     * One x,y pair per frame picture, giving where drawOverlay places it.
     */
    public static int[] frameOffsets;
    /**
     * Image handle for the current cutscene line, or -1 when the line has no image.
     */
    public static int textId;
    public static int lineIndex;
    public static String currentText;
    public static int lineCount;
    public static boolean autoAdvance;
    public static boolean fadingOut;
    public static boolean fadeDone;
    /**
     * Cutscene lines of three ints each: an image id, a string id (either may be -1 for none) and
     * a flags word whose low nibble is the mode, second nibble the alignment and third nibble the
     * mainImage frame; when the first line's fourth nibble is 1, autoAdvance is on.
     */
    public static int[] script;
    public static int textLineWidth;
    public static int textLineHeight;
    public static int textAlign;
    /**
     * Display mode of the current line: 3 and 4 show pendingImage, 0 to 2 show the textId image,
     * and 0 and 1 also place mainImage.
     */
    public static int mode;
    /**
     * Time the current line began; tick moves on once more than 5000 ms have passed.
     */
    public static long lastTick;
    public static Sprite pendingImage;
    public static Sprite mainImage;
    /**
     * Time the state-8 command queue first went idle, or 0 before that; drawCutscene shows the
     * percentage only until one second after this time.
     */
    public static long touchTime;
    /**
     * Wrapped text shared by the type-3 scrolling screen and the cutscene caption.
     */
    public static String[] lines;
    public static int padding;
    /**
     * Vertical offset added to the text top; drawOverlay's handle position treats it as running
     * from 0 down to -scrollStep, with scrollHandleLength as the handle's length on the track.
     */
    public static int scrollOffset;
    public static int scrollHandleLength;
    public static int scrollStep;
    public static boolean scrollable = false;
    /**
     * Letters offered on the name entry screen, cycled through by updateChar.
     */
    public static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Bound for charTimer, which runs from minus this value up past it before drawTyping resets
     * it.
     */
    public static int charRepeatLimit = 10;
    /**
     * First Sprite argument for each of the three score-screen sprites.
     */
    public static int[] keyCodes = {189, 190, 191};
    public static Sprite[] rowImages = null;
    /**
     * Seven ints from computeLayout: [0] clip width, [1] visible height, [2] scroll offset from 0
     * down to -[3], [3] scroll range, [4] scrollbar handle length, [5] 1 when scrolling is needed,
     * [6] widest sprite.
     */
    public static int[] rowLayout = null;
    /**
     * Resource ids of the five menu background pictures that loadResources loads into frameImages.
     */
    public static final int[] frameImageIds = {252, 253, 254, 255, 256};

    /**
    * Creates a new <code>GameMenu</code> instance.
    *
    */
    public GameMenu () {

    }

    /**
     * Draws a box of the given height from three resource pieces: image 257 at the top, image 259
     * repeated down the middle every lineSpacing pixels, and image 258 in the bottom paddingY
     * pixels. The middle is clipped to the height less two paddingY so the last copy cannot
     * overrun. For height 100, paddingY 10 and lineSpacing 16 the clip is 80 tall, and 80/16+1 = 6
     * copies cover 96 pixels with the surplus cut off. The caller's clip is saved first and
     * restored after the tiling.
     */
    public static void drawFrame(Graphics g, int x, int y, int height) {
        int idLeft = screen.loadImageById(257);
        int idMiddle = screen.loadImageById(258);
        int idRight = screen.loadImageById(259);
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        screen.drawFrameAt(g, idLeft, 0, x, y, 20);
        g.setClip(x, y + paddingY, contentWidth, height - paddingY * 2);
        for (int j = 0; j < (height - paddingY * 2) / lineSpacing + 1; j++) {
            screen.drawFrameAt(g, idRight, 0, x, y + paddingY + lineSpacing * j, 20);
        }
        g.setClip(oldX, oldY, oldWidth, oldHeight);
        screen.drawFrameAt(g, idMiddle, 0, x, y + height - paddingY, 20);
    }

    /**
     * Draws the arrow icons chosen by softKeyMask. The left and right icons sit symmetrically
     * about the screen centre, both centred on y; with screen width 240, width 100 and a 10-pixel
     * icon, they start at x 65 and 165. The lower and upper icons are centred on x, height/2 below
     * and above y.
     */
    public static void drawSoftKeys(Graphics g, int x, int y, int width, int height) {
        if ((softKeyMask & 1) != 0) {
            softKeyIcons[0].draw(g, GameScreen.screenWidth - width - softKeyIcons[0].getFrameWidth() >> 1, y - softKeyIcons[0].getFrameHeight() / 2);
        }
        if ((softKeyMask & 2) != 0) {
            softKeyIcons[1].draw(g, GameScreen.screenWidth + width - softKeyIcons[1].getFrameWidth() >> 1, y - softKeyIcons[1].getFrameHeight() / 2);
        }
        if ((softKeyMask & 4) != 0) {
            softKeyIcons[2].draw(g, x - (softKeyIcons[2].getFrameWidth() >> 1), (height >> 1) + y);
        }
        if ((softKeyMask & 8) != 0) {
            softKeyIcons[3].draw(g, x - (softKeyIcons[3].getFrameWidth() >> 1), y - height / 2 - softKeyIcons[3].getFrameHeight());
        }
    }

    /**
     * Draws one list entry centred at the running textY, then moves textY down one itemHeight. An
     * entry whose header has bit 512 or 1024 gets string 44 or 45 appended, chosen by soundEnabled
     * or vibrationEnabled. The selected entry uses menuFontAlt instead of textFontAlt, and the
     * glyph set is put back to leftPanelImage afterwards.
     */
    public static void drawItem(Graphics g, int itemOffset, int index, String defaultLabel) {
        String string = defaultLabel;
        int type = screen.currentMenu[itemOffset + 0];
        if ((type & 512) != 0) {
            string = string + (GameScreen.soundEnabled ? screen.getString(44) : screen.getString(45));
        } else if ((type & 1024) != 0) {
            string = string + (GameScreen.vibrationEnabled ? screen.getString(44) : screen.getString(45));
        }
        if (screen.selectedIndex == index) {
            screen.drawGlyphSet(g, GameScreen.menuFontAlt);
        } else {
            screen.drawGlyphSet(g, GameScreen.textFontAlt);
        }
        screen.drawText(g, string, GameScreen.screenWidth >> 1, textY, 17, -1);
        // Rows are positioned by accumulating textY, which drawOverlay resets to 0 at the start of
        // each frame.
        textY += itemHeight;
        screen.drawGlyphSet(g, GameScreen.leftPanelImage);
    }

    /**
     * Draws the type-1 page: a frame sized to layout[1], then each entry's sprite and wrapped
     * labels inside a clip, shifted by the scroll offset in layout[2]. Where a sprite is taller
     * than its text block, the sprite sets the row height and the text is centred against it;
     * otherwise the sprite is centred on the text. Rows without a sprite start at baseX rather
     * than after the layout[6] sprite column, and a scrollbar is drawn right of the frame when
     * layout[5] is 1.
     */
    public static void drawRows(Graphics g, Sprite[] sprites, int[] layout, String[][] labels) {
        int baseX = (GameScreen.screenWidth - contentWidth >> 1) + padding * 2;
        int baseY = GameScreen.screenHeight - (layout[1] + paddingY * 2) >> 1;
        drawFrame(g, GameScreen.screenWidth - contentWidth >> 1, baseY, layout[1] + paddingY);
        int startY = baseY + (paddingY >> 1);
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        g.setClip(GameScreen.screenWidth - layout[0] >> 1, startY, layout[0], layout[1]);
        int offsetY = startY;
        for (int i = 0; i < labels.length; i++) {
            int blockHeight = labels[i].length * GameScreen.rowHeight;
            if (sprites[i] != null) {
                if (sprites[i].getFrameHeight() > blockHeight) {
                    sprites[i].draw(g, baseX + (layout[6] - sprites[i].getFrameWidth() >> 1), offsetY + layout[2]);
                    screen.drawLines(g, labels[i], baseX + layout[6] + padding, offsetY + layout[2] + (sprites[i].getFrameHeight() - blockHeight >> 1), 20, GameScreen.rowHeight);
                    offsetY += sprites[i].getFrameHeight() + padding;
                } else {
                    sprites[i].draw(g, baseX + (layout[6] - sprites[i].getFrameWidth() >> 1), offsetY + layout[2] + (blockHeight - sprites[i].getFrameHeight() >> 1));
                    screen.drawLines(g, labels[i], baseX + layout[6] + padding, offsetY + layout[2], 20, GameScreen.rowHeight);
                    offsetY += blockHeight + padding;
                }
            } else {
                screen.drawLines(g, labels[i], baseX, offsetY + layout[2], 20, GameScreen.rowHeight);
                offsetY += blockHeight + padding;
            }
        }
        g.setClip(oldX, oldY, oldWidth, oldHeight);
        if (layout[5] == 1) {
            g.setColor(7638547);
            g.fillRect((GameScreen.screenWidth + contentWidth >> 1) + 3, startY, 2, layout[1]);
            g.setColor(11723528);
            // The handle moves down as the offset runs from 0 to -layout[3]: with height 200,
            // handle 100, range 200 and offset -100, it sits (200-100)*100/200 = 50 pixels below
            // the track top.
            g.fillRect((GameScreen.screenWidth + contentWidth >> 1) + 3, startY + (layout[1] - layout[4]) * -layout[2] / layout[3], 2, layout[4]);
        }
    }

    /**
     * Paints the current menu each frame. State 10 clears to black; state 5 draws the background
     * and a frame picture, and while transitionState is 1 blends frameIndex out and nextFrameIndex
     * in, completing the swap itself once 500 ms have passed. The optional fade overlay comes
     * next; types 6, 5 and 7 then go to their own painters, and every other type walks the menu
     * entries. The entry counter advances for every entry, titles and text included, so it matches
     * the positions held in selectedIndex and firstVisibleIndex.
     */
    public static void drawOverlay(Graphics g) {
        // textY must start at 0 here; for list types it is set below to the list top, and drawItem
        // then steps it down one row at a time.
        textY = 0;
        int type = screen.currentMenu[2];
        screen.drawGlyphSet(g, GameScreen.leftPanelImage);
        if (GameScreen.getInstance().getState() == 10) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        if (GameScreen.getInstance().getState() == 5) {
            g.drawImage(background, 0, 0, 0);
            if (transitionState == 0) {
                if (screen.currentMenuId == 6 && screen.selectedIndex != 6 || screen.currentMenuId == 7 || screen.currentMenuId == 0) {
                    g.drawImage(frameImages[frameIndex], frameOffsets[frameIndex * 2], frameOffsets[frameIndex * 2 + 1], 0);
                }
            } else if (transitionState == 1) {
                // After 500 ms the pending picture becomes current and the transition ends here,
                // in the draw path.
                if (GameUtil.elapsedTime() - transitionStart >= 500L) {
                    frameIndex = nextFrameIndex;
                    nextFrameIndex = -1;
                    transitionState = 0;
                    if (screen.selectedIndex != 6) {
                        g.drawImage(frameImages[frameIndex], frameOffsets[frameIndex * 2], frameOffsets[frameIndex * 2 + 1], 0);
                    }
                } else {
                    // cross-fade between the current and the next frame image
                    int alpha = GameUtil.interpolate(0, 255, (int) ((GameUtil.elapsedTime() - transitionStart) * GameUtil.tileSize / 500L));
                    if (screen.selectedIndex != 6) {
                        // Both buffers get their alpha rewritten on each frame, the incoming one
                        // rising and the outgoing one falling, before drawRGB composites them with
                        // alpha on.
                        GameUtil.setAlpha(pixelBuffers[nextFrameIndex], alpha);
                        g.drawRGB(pixelBuffers[nextFrameIndex], 0, frameImages[nextFrameIndex].getWidth(), frameOffsets[nextFrameIndex * 2], frameOffsets[nextFrameIndex * 2 + 1], frameImages[nextFrameIndex].getWidth(), frameImages[nextFrameIndex].getHeight(), true);
                        GameUtil.setAlpha(pixelBuffers[frameIndex], 255 - alpha);
                        // The outgoing picture is left out when entry 5 is selected or when the
                        // target is picture 4.
                        if (screen.selectedIndex != 5 && nextFrameIndex != 4) {
                            g.drawRGB(pixelBuffers[frameIndex], 0, frameImages[frameIndex].getWidth(), frameOffsets[frameIndex * 2], frameOffsets[frameIndex * 2 + 1], frameImages[frameIndex].getWidth(), frameImages[frameIndex].getHeight(), true);
                        }
                    }
                }
            }
        }
        if (showOverlay) {
            screen.drawTiledRgb(g, GameScreen.fadeTable, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        if (type == 6) {
            drawTyping(g);
        } else if (type == 5) {
            drawScores(g);
        } else if (type == 7) {
            drawHelp(g);
        } else {
            if (type == 2 || type == 4) {
                // computeRowY centres the list in the list area, and the text is lowered by half
                // the gap between itemHeight and rowHeight so each label sits mid-row.
                textY = computeRowY(itemCount, itemHeight) + (itemHeight - GameScreen.rowHeight) / 2;
                // The up and down arrows appear only when the list overflows, centred on the list
                // and placed just beyond its top and bottom edges.
                if (visibleItems < itemCount) {
                    int listHeight = multiply(visibleItems, itemHeight);
                    drawSoftKeys(g, GameScreen.screenWidth >> 1, textY + listHeight / 2, 0, listHeight + padding * 2);
                }
            }
            int index = 0;
            // Each entry advances i by the length in its header's low byte, so every header needs
            // a non-zero length for the walk to end.
            for (int i = 3; i < screen.currentMenu.length; i += screen.currentMenu[i + 0] & 0xFF) {
                switch (screen.currentMenu[i + 0] & 0xFF000000) {
                    case 0x1000000:
                        // Kind 1 is a title line, drawn only on type-1 pages.
                        if (type == 1) {
                            screen.drawText(g, screen.getString(screen.currentMenu[i + 1]), GameScreen.screenWidth >> 1, padding, 17, -1);
                        }
                        break;
                    case 0x2000000:
                        if (type == 1) {
                            drawRows(g, rowImages, rowLayout, rowText);
                            break;
                        }
                        // Type 3 draws the wrapped text clipped to the track and shifted by
                        // scrollOffset, then resets the clip to the full screen.
                        if (type == 3 && lines != null) {
                            g.setClip(GameScreen.screenWidth - textWidth >> 1, padding, textWidth, scrollTrackHeight);
                            screen.drawLines(g, lines, GameScreen.screenWidth >> 1, padding + scrollOffset, 17, GameScreen.rowHeight);
                            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                            if (scrollable) {
                                g.setColor(7638547);
                                g.fillRect(GameScreen.screenWidth - padding, padding, 2, scrollTrackHeight);
                                g.setColor(11723528);
                                // With track 295, handle 290, scrollStep 15 and offset -15, the
                                // handle sits (295-290)*15/15 = 5 pixels below the track top at
                                // padding.
                                g.fillRect(GameScreen.screenWidth - padding, (scrollTrackHeight - scrollHandleLength) * -scrollOffset / scrollStep + padding, 2, scrollHandleLength);
                            }
                        }
                        break;
                    case 0x3000000: {
                        screen.drawGlyphSet(g, GameScreen.menuFontAlt);
                        String label = screen.getString(screen.currentMenu[i + 1]);
                        // Types other than 2 and 4 show only the selected entry, centred two
                        // thirds down the screen, with left and right touch arrows placed by
                        // updateSoftKeys.
                        if (type != 2 && type != 4) {
                            int y = GameScreen.screenHeight * 2 / 3;
                            if (screen.selectedIndex == index) {
                                screen.drawText(g, label, GameScreen.screenWidth >> 1, y, 17, -1);
                                if (softKeyIcons != null) {
                                }
                            }
                            break;
                        }
                        // Rows outside the visible window are skipped; on menu 7, rows past
                        // musicLevel stay hidden until GameLoop.ready is set, matching countItems.
                        if (index >= firstVisibleIndex && index < firstVisibleIndex + visibleItems && (screen.currentMenuId != 7 || screen.currentMenuId == 7 && index <= GameScreen.musicLevel || GameLoop.ready)) {
                            drawItem(g, i, index, label);
                        }
                        break;
                    }
                    default:
                        break;
                }
                index++;
            }
            screen.drawGlyphSet(g, GameScreen.leftPanelImage);
        }
    }

    /**
     * Paints the current cutscene line on black. Modes 3 and 4 centre pendingImage above the
     * bottom three rows, and modes 0 to 2 centre the textId image there instead. Mode 1 also draws
     * mainImage flush left for alignment 16 or flush right for 32. y ends as the top of whatever
     * was placed and feeds the caption position.
     */
    public static void drawCutscene(Graphics g) {
        screen.drawGlyphSet(g, GameScreen.leftPanelImage);
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int y;
        if (mode != 3 && mode != 4) {
            if (mode == 2 || mode == 0 || mode == 1) {
                if (textId != -1) {
                    int x = (GameScreen.screenWidth - textLineWidth) / 2;
                    y = (GameScreen.screenHeight - GameScreen.rowHeight * 3 - textLineHeight) / 2;
                    screen.drawSpriteTransformed(g, textId, 0, 0, x, y, 0);
                } else {
                    y = 0;
                }
                if (mainImage != null && (mode == 0 || mode == 1)) {
                    if (textId != -1) {
                        // With a line image present, mainImage's top is set so that its bottom
                        // lines up with the bottom of that image.
                        y += textLineHeight - mainImage.getFrameHeight();
                    } else {
                        y = (GameScreen.screenHeight - GameScreen.rowHeight * 3 - mainImage.getFrameHeight()) / 2;
                    }
                    if (mode == 1) {
                        if (textAlign == 16) {
                            mainImage.draw(g, 0, y);
                        } else if (textAlign == 32) {
                            mainImage.draw(g, GameScreen.screenWidth - mainImage.getFrameWidth(), y);
                        }
                    }
                }
            } else {
                y = 0;
            }
        } else if (pendingImage != null) {
            int x = (GameScreen.screenWidth - pendingImage.getFrameWidth()) / 2;
            y = (GameScreen.screenHeight - GameScreen.rowHeight * 3 - pendingImage.getFrameHeight()) / 2;
            pendingImage.drawWithClip(g, x, y, true);
        } else {
            y = 0;
        }
        if (lines != null) {
            int textTop;
            // Modes other than 0 and 1 centre the caption block on the point one row above the
            // bottom: with screen height 320, rowHeight 20 and 3 lines, the block starts at
            // 320-20-30 = 270.
            if (mode != 0 && mode != 1) {
                textTop = GameScreen.screenHeight - GameScreen.rowHeight * 1 - GameScreen.rowHeight * lines.length / 2;
            } else {
                // Modes 0 and 1 centre the caption between mainImage's bottom and the last row, so
                // mainImage must exist whenever such a line has text.
                int imageBottom = y + mainImage.getFrameHeight();
                textTop = imageBottom + (GameScreen.screenHeight - GameScreen.rowHeight - imageBottom - GameScreen.rowHeight * lines.length) / 2;
            }
            screen.drawLines(g, lines, GameScreen.screenWidth >> 1, textTop, 17, GameScreen.rowHeight);
        }
        if (autoAdvance) {
            screen.drawTiledRgb(g, GameScreen.fadeTable, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        // In state 8 the loading percentage stays up while the queue is busy and for one second
        // after it first goes idle.
        if (GameScreen.state == 8 && (touchTime == 0L || touchTime > 0L && GameUtil.elapsedTime() - touchTime < 1000L)) {
            screen.drawText(g, CommandQueue.getProgress() + "%", GameScreen.screenWidth >> 1, GameScreen.screenHeight - GameScreen.rowHeight, 17, -1);
        }
    }

    /**
     * Moves the cutscene to the next script line and decodes it. lines and currentText are cleared
     * first, so a line with string id -1 shows no caption. Mode 3 and 4 lines build a fresh
     * pendingImage, modes 0 to 2 load the line image and its size, and mode 1 also takes its
     * alignment and mainImage frame from the flags. Running past the last line drops mainImage,
     * after which tick and exitLevel see lineIndex >= lineCount.
     */
    public static void advanceLine() {
        lineIndex++;
        lines = null;
        currentText = null;
        // Reaching the last line of a state-3 scene sets sound 21 and resumes music; exitLevel
        // makes the same call when the scene is left before that line.
        if (GameScreen.state == 3 && lineIndex == lineCount - 1) {
            screen.setSoundParams(21, 0, 0);
            screen.resumeMusic();
        }
        if (lineIndex < lineCount) {
            mode = script[lineIndex * 3 + 2] & 0xF;
            if (mode == 3 || mode == 4) {
                pendingImage = null;
                pendingImage = new Sprite(script[lineIndex * 3], mode == 4, 0);
            } else if (mode == 2 || mode == 0 || mode == 1) {
                if (script[lineIndex * 3] != -1) {
                    textId = screen.loadImageById(script[lineIndex * 3]);
                    textLineWidth = screen.getFrameMetric(textId, 0, 0, 0);
                    textLineHeight = screen.getFrameMetric(textId, 0, 0, 1);
                } else {
                    textId = -1;
                }
                if (mode == 1) {
                    textAlign = script[lineIndex * 3 + 2] & 0xF0;
                    // The third nibble picks mainImage's frame, so mode-1 lines rely on the
                    // mainImage that enterScene creates for scenes 1 to 12.
                    mainImage.setFrame((script[lineIndex * 3 + 2] & 0xF00) >> 8, 0);
                }
            }
            if (autoAdvance) {
                // An auto-advancing scene starts fully covered: fadeTable is filled at 255 and
                // transitionStart is set one second back, so tick begins in its fade-in half with
                // the line already in place.
                if (lineIndex == 0) {
                    fadingOut = true;
                    fadeDone = true;
                    GameUtil.fillPixels(GameScreen.fadeTable, 255, 0);
                    transitionStart = GameUtil.elapsedTime() - 1000L;
                }
            } else {
                // Manual scenes restart the 5000 ms display timer for each line.
                lastTick = GameUtil.elapsedTime();
            }
            int textIndex = script[lineIndex * 3 + 1];
            if (textIndex != -1) {
                currentText = screen.getString(textIndex);
                if (currentText != null) {
                    // Text is wrapped to the screen width less one padding, using the
                    // leftPanelImage glyphs.
                    lines = screen.wrapText(currentText, GameScreen.leftPanelImage, GameScreen.screenWidth - padding);
                }
            }
        } else {
            mainImage = null;
        }
    }

    /**
     * Paints the name entry box: string 27 as the heading, then the chars entered so far, with
     * arrow icons around the letter being edited. The box is two rows plus padding plus two icon
     * heights tall, which leaves room for the upper and lower icons. The arrows' x is the centre
     * of the last visible char: text 40 wide with a 10-wide last char on a 240 screen spans 100 to
     * 140, and (240+40-10)/2 = 135 is the middle of 130 to 140.
     */
    public static void drawTyping(Graphics g) {
        int totalHeight = GameScreen.rowHeight * 2 + padding + softKeyIcons[2].getFrameHeight() * 2;
        int startY = GameScreen.screenHeight - (paddingY + totalHeight) >> 1;
        drawFrame(g, GameScreen.screenWidth - contentWidth >> 1, startY, totalHeight + paddingY);
        startY += paddingY >> 1;
        String label = screen.getString(27);
        screen.drawText(g, label, GameScreen.screenWidth >> 1, startY, 17, -1);
        startY += GameScreen.rowHeight + padding + softKeyIcons[2].getFrameHeight();
        // Only charIndex+1 chars are shown, so the zeroed slots past the cursor never appear.
        String text = new String(charBuffer, 0, charIndex + 1);
        screen.drawText(g, text, GameScreen.screenWidth >> 1, startY, 17, -1);
        if (charTimer > charRepeatLimit) {
            charTimer = -charRepeatLimit;
        }
        String symbol = String.valueOf(text.charAt(charIndex));
        int charWidth = screen.measureText(GameScreen.leftPanelImage, symbol);
        int totalWidth = screen.measureText(GameScreen.leftPanelImage, text);
        drawSoftKeys(g, (GameScreen.screenWidth + totalWidth - charWidth) / 2, startY + GameScreen.rowHeight / 2, screen.measureText(GameScreen.leftPanelImage, text) + padding * 5, GameScreen.rowHeight + padding * 2);
    }

    /**
     * Builds one Sprite per int pair in the table, from the pair's first int, leaving a null slot
     * where that int is -1. The low 16 bits become the first argument and bits 16 to 23 the
     * second, and each of the top two nibbles becomes a boolean that is true when it equals 1; for
     * example, 0x10020005 gives 5, 2, true, false. The pair's second int is a string id that
     * wrapText reads.
     */
    public static Sprite[] buildImages(int tableIndex) {
        int[] table = CommandQueue.tables[tableIndex];
        Sprite[] imgs = new Sprite[table.length >> 1];
        for (int i = 0; i < imgs.length; i++) {
            if (table[i * 2] != -1) {
                imgs[i] = new Sprite(table[i * 2] & 0xFFFF, (table[i * 2] & 0xFF0000) >> 16, (table[i * 2] & 0xF0000000) == 268435456, (table[i * 2] & 0xF000000) == 16777216, 0);
            } else {
                imgs[i] = null;
            }
        }
        return imgs;
    }

    /**
     * Turns touch into menu input. A pending keyGuardB press confirms at once. Otherwise a press
     * arms pendingMenuOpen, dragging while held moves the selection to the row under the pointer,
     * and release confirms only if the last hit test landed on a row, so lifting off outside the
     * list confirms nothing.
     */
    public static void updateInput() {
        if (GameScreen.getInstance().keyGuardB) {
            GameScreen.getInstance().keyGuardB = false;
            handleCommand(131072);
        } else {
            if (GameScreen.pointerPressed) {
                pendingMenuOpen = true;
            }
            if (pendingMenuOpen && GameScreen.pointerHeld) {
                int row = hitTestRow(GameScreen.pointerX, GameScreen.pointerY);
                // Row 0 is never assigned here, so a type-0 hit confirms on release without
                // changing the selection.
                if (row > 0) {
                    screen.selectedIndex = row;
                }
            }
            if (pendingMenuOpen && !GameScreen.pointerHeld) {
                pendingMenuOpen = false;
                if (touchHit) {
                    touchHit = false;
                    handleCommand(131072);
                }
            }
        }
    }

    /**
     * Builds the sprites, wrapped labels and layout for a type-1 page from one table. State 5, or
     * state 6 with GameLoop in mode 1, fills this class's row fields; any other state-6 case fills
     * GameLoop's. The order matters, because wrapText narrows lines by each sprite's width and
     * computeLayout needs both results.
     */
    public static void loadLevel(int tableIndex) {
        if (GameScreen.state == 5 || GameScreen.state == 6 && GameLoop.getMode() == 1) {
            rowImages = buildImages(tableIndex);
            rowText = wrapText(tableIndex, rowImages);
            rowLayout = computeLayout(tableIndex, rowText, rowImages);
        } else if (GameScreen.state == 6) {
            GameLoop.sprites = buildImages(tableIndex);
            GameLoop.labels = wrapText(tableIndex, GameLoop.sprites);
            GameLoop.spriteIndex = computeLayout(tableIndex, GameLoop.labels, GameLoop.sprites);
        }
    }

    /**
     * Counts kind-3 entries into itemCount. offset counts every entry, so the musicLevel limit on
     * menu 7 compares the same entry position that drawOverlay's index does.
     */
    public static void countItems() {
        itemCount = 0;
        int offset = 0;
        for (int i = 3; i < screen.currentMenu.length; i += screen.currentMenu[i + 0] & 0xFF) {
            if ((screen.currentMenu[i + 0] & 0xFF000000) == 50331648) {
                if (screen.currentMenuId != 7) {
                    itemCount++;
                } else if (screen.currentMenuId == 7 && (offset <= GameScreen.musicLevel || GameLoop.ready)) {
                    itemCount++;
                }
            }
            offset++;
        }
    }

    /**
     * Per-frame menu logic. It handles pending exit and reset requests, reopens menu 7 when
     * GameLoop.ready turns true so the unlocked rows appear, and keeps bottomLabel saved while a
     * sound or vibration row is selected. It then runs touch input and the overlay fade. Confirm
     * keys, back keys and the type's own handler are tried in that order, the handler only when no
     * cross-fade is running.
     */
    public static void update() {
        int key;
        if (screen.currentMenuId == 10 && GameScreen.getInstance().exitKeyPressed) {
            GameLoop.resetView();
            GameScreen.getInstance().exitKeyPressed = false;
        }
        if (GameScreen.getInstance().topBarVisible && GameScreen.getInstance().resetFlag) {
            GameLoop.resetView();
            GameScreen.getInstance().topBarVisible = false;
            GameScreen.getInstance().resetFlag = false;
        }
        if (!GameLoop.ready) {
            GameLoop.ready = GameScreen.checkAndClearFlag(0);
            if (GameLoop.ready && screen.currentMenuId == 7) {
                openScreen(screen.currentMenuId, 240 << 4);
            }
        }
        key = findKeyRow();
        // 0x600 holds the sound and vibration bits that drawItem reads from the same header word.
        if ((key & 0x600) != 0) {
            if (savedTitle == null) {
                savedTitle = GameScreen.bottomLabel;
            }
        } else if (savedTitle != null) {
            GameScreen.bottomLabel = savedTitle;
            savedTitle = null;
        }
        updateInput();
        // The overlay darkens over 5000 ms from transitionStart and is no longer refilled after
        // that.
        if (showOverlay && GameUtil.elapsedTime() > transitionStart && GameUtil.elapsedTime() - transitionStart < 5000L) {
            int alpha = GameUtil.interpolate(0, 255, (int) ((GameUtil.elapsedTime() - transitionStart) * GameUtil.tileSize / 5000L));
            GameUtil.fillPixels(GameScreen.fadeTable, alpha, 0);
        }
        // 1<<24 and 2<<24 are the flags resetState registers for the lower left and lower right
        // touch regions. Key 4096 confirms on the type-5 score screen and goes back elsewhere,
        // except on the type-6 name screen, where updateChar uses it to delete.
        if (GameScreen.checkKeyFlag(16777216) || GameScreen.checkKeyFlag(1048576) || GameScreen.checkKeyFlag(32) || screen.currentMenu[2] == 5 && GameScreen.checkKeyFlag(4096)) {
            key = screen.findMenuByFlag(true);
            if (key != -1) {
                handleCommand(screen.currentMenu[key + 3]);
            }
        } else if (GameScreen.checkKeyFlag(33554432) || screen.currentMenu[2] != 6 && GameScreen.checkKeyFlag(4096)) {
            key = screen.findMenuByFlag(false);
            if (key != -1) {
                handleCommand(screen.currentMenu[key + 3]);
            }
        } else if (transitionState == 0) {
            switch (screen.currentMenu[2]) {
                case 0:
                    handleUpDown();
                    break;
                case 1:
                    updateScroll(rowLayout, rowImages);
                    break;
                case 2:
                    updateList();
                    break;
                case 5:
                    updateSlider();
                    break;
                case 6:
                    updateChar();
                    break;
                case 7:
                    updateDigit();
                    break;
                default:
                    break;
            }
        }
        animateSoftKeyIcons();
    }

    /**
     * Steps a type-0 selection back or forward; the masks include bits 1<<16 and 1<<17, which
     * updateSoftKeys registers for the left and right touch arrows.
     */
    public static void handleUpDown() {
        if (GameScreen.checkKeyFlag(65552)) {
            moveSelection(-1);
        } else if (GameScreen.checkKeyFlag(131136)) {
            moveSelection(1);
        }
    }

    /**
     * Animates the score sprites and counts sliderValue up from 0 towards GameLoop.getScore(),
     * timed from the sliderStartTime that openScreen sets when the score screen opens.
     */
    public static void updateSlider() {
        for (int i = 0; i < screenHandles.length; i++) {
            if (screenHandles[i] != null) {
                screenHandles[i].advance();
            }
        }
        sliderValue = GameUtil.interpolateSnapped(0, GameLoop.getScore(), (int) ((GameUtil.elapsedTime() - sliderStartTime) * GameUtil.tileSize / 1000L), 50);
    }

    /**
     * Steps the high score slot with the same keys as handleUpDown, kept within GameUtil.wrap's
     * range for bounds 0 and 13.
     */
    public static void updateDigit() {
        if (GameScreen.checkKeyFlag(65552)) {
            selectedRow = GameUtil.wrap(--selectedRow, 0, 13);
        } else if (GameScreen.checkKeyFlag(131136)) {
            selectedRow = GameUtil.wrap(++selectedRow, 0, 13);
        }
    }

    /**
     * Edits the name one letter at a time. The masks holding 1<<18 and 1<<19 cycle the current
     * letter through alphabet; back or key 4096 zeroes it and moves left, and forward moves right
     * and starts the new slot at the first letter, up to four letters. resetState runs after every
     * call so that softKeyMask follows charIndex.
     */
    public static void updateChar() {
        int index = alphabet.indexOf(charBuffer[charIndex]);
        if (GameScreen.checkKeyFlag(262148)) {
            charBuffer[charIndex] = alphabet.charAt(GameUtil.wrap(index - 1, 0, alphabet.length()));
        } else if (GameScreen.checkKeyFlag(524544)) {
            charBuffer[charIndex] = alphabet.charAt(GameUtil.wrap(index + 1, 0, alphabet.length()));
        } else if (GameScreen.checkKeyFlag(65552) || GameScreen.checkKeyFlag(4096)) {
            if (charIndex > 0) {
                charBuffer[charIndex] = 0;
                charIndex--;
            }
        } else if (GameScreen.checkKeyFlag(131136)) {
            if (charIndex < 3) {
                charIndex++;
                charBuffer[charIndex] = alphabet.charAt(0);
            }
        }
        charTimer++;
        resetState();
    }

    /**
     * Moves the list selection with the 1<<18 and 1<<19 masks, then scrolls the window so the
     * selection stays visible. On menu 7 the limit is 12 once GameLoop.ready is set, and
     * musicLevel before that. A backward step landing beyond the limit is pulled back to it, and a
     * forward step past it goes to entry 1.
     */
    public static void updateList() {
        if (GameScreen.checkKeyFlag(262148)) {
            changeSelection(-1, 240 << 4, true);
            if (GameLoop.ready) {
                if (screen.currentMenuId == 7 && screen.selectedIndex > 12) {
                    screen.selectedIndex = 12;
                }
            } else if (screen.currentMenuId == 7 && screen.selectedIndex > GameScreen.musicLevel) {
                screen.selectedIndex = GameScreen.musicLevel;
            }
        } else if (GameScreen.checkKeyFlag(524544)) {
            changeSelection(1, 240 << 4, true);
            if (GameLoop.ready) {
                if (screen.currentMenuId == 7 && screen.selectedIndex > 12) {
                    screen.selectedIndex = 1;
                }
            } else if (screen.currentMenuId == 7 && screen.selectedIndex > GameScreen.musicLevel) {
                screen.selectedIndex = 1;
            }
        }
        if (screen.currentMenu[2] == 2 || screen.currentMenu[2] == 4) {
            // For example, with row 1 at the top and 5 rows visible, moving to 6 makes the top row
            // 6-5+1 = 2.
            if (screen.selectedIndex >= firstVisibleIndex + visibleItems) {
                firstVisibleIndex = screen.selectedIndex - visibleItems + 1;
            } else if (screen.selectedIndex < firstVisibleIndex) {
                firstVisibleIndex = screen.selectedIndex;
            }
        }
    }

    /**
     * Per-frame cutscene logic. In state 8 the command queue is pumped until idle, then the scene
     * ends into state 6 when the script is done or back is pressed. States 3 and 13 pump the queue
     * the same way and leave through exitLevel, state 3 on 2<<24 and state 13 on 4096. A fade
     * darkens fadeTable to 255 over the first second, calls advanceLine once at the midpoint and
     * clears the table over the next second. Without a fade, a line stays until a skip key or 5000
     * ms, then either starts a fade or advances directly.
     */
    public static void tick() {
        int i;
        if (GameScreen.state == 8) {
            if (CommandQueue.isIdle()) {
                if (touchTime == 0L) {
                    touchTime = GameUtil.elapsedTime();
                }
                screen.setLabels(screen.getString(40), null);
                if (lineIndex >= lineCount || GameScreen.checkKeyFlag(33554432) || GameScreen.checkKeyFlag(4096)) {
                    touchTime = 0L;
                    // The images the script loaded are released before the scene hands over to
                    // state 6.
                    releaseTiles(script);
                    screen.enterState(6);
                }
            } else {
                CommandQueue.advance();
            }
        } else if (GameScreen.state == 3 || GameScreen.state == 13) {
            if (CommandQueue.isIdle()) {
                if (lineIndex >= lineCount || GameScreen.state == 3 && GameScreen.checkKeyFlag(33554432) || GameScreen.state == 13 && GameScreen.checkKeyFlag(4096)) {
                    exitLevel();
                }
            } else {
                CommandQueue.advance();
            }
        } else if (lineIndex >= lineCount) {
            GameLoop.resetView();
        }
        if (fadingOut) {
            if (GameScreen.checkKeyFlag(16777216) || GameScreen.checkKeyFlag(1048576) || GameScreen.checkKeyFlag(32)) {
                advanceLine();
                fadeDone = true;
                // Back-dating transitionStart by a second jumps the fade to its midpoint, and
                // fadeDone stops the new line from advancing a second time.
                transitionStart = GameUtil.elapsedTime() - 1000L;
            }
            if (GameUtil.elapsedTime() - transitionStart < 1000L) {
                i = GameUtil.interpolate(0, 255, (int) ((GameUtil.elapsedTime() - transitionStart) * GameUtil.tileSize / 1000L));
                GameUtil.fillPixels(GameScreen.fadeTable, i, 0);
            } else if (GameUtil.elapsedTime() - transitionStart < 2000L) {
                if (!fadeDone) {
                    advanceLine();
                    fadeDone = true;
                }
                i = GameUtil.interpolate(255, 0, (int) ((GameUtil.elapsedTime() - transitionStart - 1000L) * GameUtil.tileSize / 1000L));
                GameUtil.fillPixels(GameScreen.fadeTable, i, 0);
            } else {
                lastTick = GameUtil.elapsedTime();
                fadingOut = false;
            }
        } else if (!GameScreen.checkKeyFlag(16777216) && !GameScreen.checkKeyFlag(1048576) && !GameScreen.checkKeyFlag(32) && GameUtil.elapsedTime() - lastTick <= 5000L) {
            if ((mode == 3 || mode == 4) && pendingImage != null) {
                pendingImage.advance();
            }
        } else if (autoAdvance) {
            fadingOut = true;
            transitionStart = GameUtil.elapsedTime();
            fadeDone = false;
        } else {
            advanceLine();
        }
    }

    /**
     * Runs a menu command: the top 16 bits pick the action and the low 16 bits are its argument,
     * so 0x1000E opens menu 14. Commands that arrive during a cross-fade are dropped. Several
     * actions queue work with CommandQueue, name the target state with setPendingState and enter
     * state 4, after which leaveMenu cancels music unless the state is 10 and removes the entry
     * loadResources inserted.
     */
    public static void handleCommand(int cmd) {
        GameScreen.getInstance().bottomBarVisible = false;
        GameScreen.getInstance().keyGuardA = false;
        GameScreen.getInstance().keyGuardB = false;
        if (transitionState == 0) {
            switch (cmd & 0xFFFF0000) {
                case 0x10000:
                    // Argument 5 starts the five-second overlay fade from zero; argument 9 redraws
                    // the softkeys with the bottom bar shown for that one draw.
                    if ((cmd & 0xFFFF) == 5) {
                        GameUtil.fillPixels(GameScreen.fadeTable, 0, 0);
                        transitionStart = GameUtil.elapsedTime();
                        showOverlay = true;
                    }
                    if ((cmd & 0xFFFF) == 9) {
                        GameScreen.getInstance().bottomBarVisible = true;
                        GameScreen.getInstance().topBarVisible = false;
                        GameScreen.getInstance().clearTouchRegions();
                        GameScreen.getInstance().drawSoftkeys();
                        GameScreen.getInstance().bottomBarVisible = false;
                    }
                    openScreen(cmd & 0xFFFF, 240 << 4);
                    break;
                case 0x20000:
                    // Menu 12 adds the level score to totalScore in mode 0. When the level score,
                    // or after slot 12 in mode 0 the total, qualifies via isHighScore, it clears
                    // the touch regions and labels and sets GameLoop to state 4; otherwise it
                    // moves to the next level.
                    if (screen.currentMenuId == 12) {
                        if (GameScreen.getMode() == 0) {
                            GameScreen.totalScore += GameLoop.getScore();
                        }
                        if (screen.isHighScore(GameLoop.getScore(), GameScreen.lastSlot) || GameScreen.getMode() == 0 && GameScreen.lastSlot == 12 && screen.isHighScore(GameScreen.totalScore, 0)) {
                            GameScreen.getInstance().clearTouchRegions();
                            GameScreen.getInstance().softkeysVisible = false;
                            GameScreen.getInstance().extraButtonVisible = true;
                            GameScreen.getInstance().hintVisible = false;
                            GameScreen.getInstance().setLabels("", "");
                            GameScreen.getInstance().drawSoftkeys();
                            GameLoop.setState(4);
                        } else {
                            GameLoop.nextLevel();
                        }
                    } else if (screen.currentMenuId == 13) {
                        // Menu 13 stores charBuffer with the level score in slot lastSlot and,
                        // after slot 12 in mode 0, also with totalScore in slot 0.
                        boolean ok = false;
                        ok |= screen.addHighScore(GameLoop.getScore(), charBuffer, GameScreen.lastSlot);
                        if (GameScreen.getMode() == 0 && GameScreen.lastSlot == 12) {
                            ok |= screen.addHighScore(GameScreen.totalScore, charBuffer, 0);
                        }
                        // Saves only if at least one of the two addHighScore calls reported a change.
                        if (ok) {
                            CommandQueue.save(2);
                        }
                        GameLoop.nextLevel();
                    } else if (screen.currentMenuId == 15) {
                        // On menu 15, argument 1 turns sound on and any other argument turns it
                        // off, before the queued loading begins.
                        GameScreen.soundEnabled = (cmd & 0xFFFF) == 1;
                        CommandQueue.enqueue(CommandQueue.getCommands(8, 0));
                        screen.setPendingState(3);
                        screen.enterState(4);
                    } else if (screen.currentMenu[2] == 2 || screen.currentMenu[2] == 0) {
                        handleCommand(screen.currentMenu[screen.getMenuItemOffset(screen.selectedIndex) + 3]);
                    } else {
                        int key = screen.findMenuByFlag(true);
                        if (key != -1) {
                            handleCommand(screen.currentMenu[key + 3]);
                        }
                    }
                    break;
                case 0x30000:
                    goBack();
                    break;
                case 0x40000:
                    screen.enterState(7);
                    break;
                case 0x50000:
                    GameScreen.getInstance().clearTouchRegions();
                    GameScreen.getInstance().drawSoftkeys();
                    GameLoop.resetView();
                    break;
                case 0x60000:
                    GameLoop.nextLevel();
                    break;
                case 0x70000:
                    if ((cmd & 0xFFFF) == 1) {
                        inputFlag = true;
                        init();
                        screen.setPendingState(5);
                        CommandQueue.enqueue(CommandQueue.getCommandsFor(5));
                        GameScreen.getInstance().enterState(4);
                    }
                    break;
                case 0x100000:
                    screen.enterState(cmd & 0xFFFF);
                    break;
                case 0x200000:
                    GameScreen.toggleSoundEnabled();
                    break;
                case 0x300000:
                    GameScreen.toggleVibration();
                    break;
                case 0x400000:
                    // When paused, only argument 1 goes ahead; any other argument opens menu 14
                    // instead through 0x1000E.
                    if (GameScreen.paused && ((cmd & 0xFFFF) != 1 || !GameScreen.paused)) {
                        handleCommand(65550);
                        break;
                    }
                    // Starts over from slot 1 with totalScore cleared, mode 0 and paused set.
                    screen.setPendingState(8);
                    GameScreen.lastSlot = 1;
                    GameScreen.totalScore = 0;
                    GameScreen.setMode(0);
                    GameScreen.paused = true;
                    CommandQueue.enqueue(CommandQueue.getCommands(8, GameScreen.lastSlot));
                    screen.enterState(4);
                    leaveMenu();
                    break;
                case 0x500000:
                    // Carries on in mode 0 from lastSlot.
                    screen.setPendingState(8);
                    GameScreen.setMode(0);
                    CommandQueue.enqueue(CommandQueue.getCommands(8, GameScreen.lastSlot));
                    screen.enterState(4);
                    leaveMenu();
                    break;
                case 0x1000000:
                    // The argument is both the state to reach and the queue's first key, with the
                    // selected entry position as the second key, in mode 1.
                    screen.setPendingState(cmd & 0xFFFF);
                    GameScreen.setMode(1);
                    GameScreen.selectedFlag = screen.selectedIndex;
                    CommandQueue.enqueue(CommandQueue.getCommands(cmd & 0xFFFF, GameScreen.selectedFlag));
                    screen.enterState(4);
                    leaveMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Paints the score screen: string 71 above a frame holding one row per score sprite as "count
     * x step", then string 72 with GameLoop.recording and string 73 with the running sliderValue.
     * Each sprite row is centred as a whole, with its text starting one padding after the sprite.
     */
    public static void drawScores(Graphics g) {
        int len = screenHandles.length + 2;
        // Height of len rows with one padding between each pair: three sprites plus two label
        // lines make 5 rows and 4 gaps.
        int totalHeight = GameScreen.rowHeight * len + (len - 1) * padding;
        int startY = GameScreen.screenHeight - (paddingY * 2 + totalHeight) >> 1;
        String label = screen.getString(71);
        GameScreen.getInstance().drawGlyphSet(g, GameScreen.menuFontAlt);
        screen.drawText(g, label, GameScreen.screenWidth >> 1, startY - padding - GameScreen.rowHeight, 17, -1);
        GameScreen.getInstance().drawGlyphSet(g, GameScreen.leftPanelImage);
        drawFrame(g, GameScreen.screenWidth - contentWidth >> 1, startY, paddingY + totalHeight);
        startY += paddingY >> 1;
        for (int i = 0; i < screenHandles.length; i++) {
            String text = GameLoop.getCounts()[i] + " x " + GameLoop.scoreSteps[i];
            int x = GameScreen.screenWidth - (screen.measureText(GameScreen.leftPanelImage, text) + screenHandles[i].getFrameWidth() + padding) >> 1;
            screenHandles[i].draw(g, x, startY);
            screen.drawText(g, text, x + screenHandles[i].getFrameWidth() + padding, startY, 20, -1);
            startY += GameScreen.rowHeight + padding;
        }
        label = screen.getString(72) + GameLoop.recording;
        screen.drawText(g, label, GameScreen.screenWidth - screen.measureText(GameScreen.leftPanelImage, label) >> 1, startY, 20, -1);
        startY += GameScreen.rowHeight + padding;
        label = screen.getString(73) + sliderValue;
        screen.drawText(g, label, GameScreen.screenWidth - screen.measureText(GameScreen.leftPanelImage, label) >> 1, startY, 20, -1);
    }

    /**
     * Puts every non-final field back to its declared or zero value, including alphabet,
     * charRepeatLimit and keyCodes, and drops the screen reference, so init or enterScene must run
     * before anything else here is called.
     */
    public static void resetFields() {
        background = null;
        frameImages = null;
        pixelBuffers = null;
        frameOffsets = null;
        textId = 0;
        lineIndex = 0;
        currentText = null;
        lineCount = 0;
        autoAdvance = false;
        fadingOut = false;
        fadeDone = false;
        script = null;
        textLineWidth = 0;
        textLineHeight = 0;
        textAlign = 0;
        mode = 0;
        lastTick = 0L;
        pendingImage = null;
        mainImage = null;
        touchTime = 0L;
        lines = null;
        padding = 0;
        scrollable = false;
        scrollOffset = 0;
        scrollHandleLength = 0;
        scrollStep = 0;
        scrollTrackHeight = 0;
        textWidth = 0;
        visibleLineCount = 0;
        frameIndex = 0;
        nextFrameIndex = 0;
        transitionStart = 0L;
        transitionState = 0;
        itemCount = 0;
        itemHeight = 0;
        listAreaHeight = 0;
        visibleItems = 0;
        firstVisibleIndex = 0;
        pendingRefresh = false;
        showOverlay = false;
        pendingMenuOpen = false;
        touchHit = false;
        charBuffer = null;
        charIndex = 0;
        alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        charTimer = 0;
        charRepeatLimit = 10;
        screenHandles = null;
        keyCodes = new int[] {
            189,
            190,
            191
        };
        sliderValue = 0;
        sliderStartTime = 0L;
        rowImages = null;
        rowLayout = null;
        rowText = null;
        selectedRow = 0;
        inputFlag = false;
        contentWidth = 0;
        paddingY = 0;
        lineSpacing = 0;
        softKeyIcons = null;
        softKeyMask = 0;
        textY = 0;
        savedTitle = null;
        screen = null;
    }

    /**
     * Clears the exit, top bar and reset flags, then rebuilds the touch regions for the current
     * menu, unless GameLoop is in mode 3 or skipFlag is set; skipFlag is cleared here, so it skips
     * only one rebuild. Two 100-pixel regions at the bottom corners raise 1<<24 and 2<<24, and
     * each type then adds its own regions and sets softKeyMask. GameLoop mode 4 and menu 6 then
     * clear the regions again and redraw the softkeys.
     */
    public static void resetState() {
        GameScreen.getInstance().exitKeyPressed = false;
        GameScreen.getInstance().topBarVisible = false;
        GameScreen.getInstance().resetFlag = false;
        if (!GameScreen.getInstance().skipFlag && GameLoop.getMode() != 3) {
            GameScreen.getInstance().clearTouchRegions();
            GameScreen.getInstance().addTouchRegion(0, GameScreen.screenHeight - GameScreen.rowHeight - 20, 100, GameScreen.rowHeight + 20, 1 << 24);
            GameScreen.getInstance().addTouchRegion(GameScreen.screenWidth - 100, GameScreen.screenHeight - GameScreen.rowHeight - 20, 100, GameScreen.rowHeight + 20, 2 << 24);
            switch (screen.currentMenu[2]) {
                case 0:
                case 7:
                    softKeyMask = 3;
                    GameScreen.getInstance().controlsEnabled = true;
                    updateSoftKeys();
                    break;
                case 1:
                    GameScreen.getInstance().addTouchRegionLinked(330, 0, 80, 70, 1 << 18, 10, 11, false);
                    GameScreen.getInstance().addTouchRegionLinked(330, 200, 80, 70, 1 << 19, 12, 13, false);
                    softKeyMask = 0;
                    break;
                case 2:
                    // Type 2 changes the mask only for an overflowing menu 7, so other lists keep
                    // the previous mask.
                    if (screen.currentMenuId == 7 && visibleItems < itemCount) {
                        softKeyMask = 12;
                    }
                    break;
                case 6:
                    // Masks 14, 13 and 15 hide the left icon at the first letter and the right
                    // icon at the fourth.
                    if (charIndex == 0) {
                        softKeyMask = 14;
                    } else if (charIndex == 3) {
                        softKeyMask = 13;
                    } else {
                        softKeyMask = 15;
                    }
                    break;
                default:
                    softKeyMask = 0;
                    break;
            }
            if (screen.currentMenuId == 7) {
                GameScreen.getInstance().addTouchRegion(GameScreen.screenWidth / 2 - 30, 5, 60, 30, 1 << 18);
                GameScreen.getInstance().addTouchRegion(GameScreen.screenWidth / 2 - 30, GameScreen.screenHeight - 50, 60, 30, 1 << 19);
            }
            if (GameLoop.getMode() == 4) {
                GameScreen.getInstance().clearTouchRegions();
                GameScreen.getInstance().softkeysVisible = true;
                GameScreen.getInstance().drawSoftkeys();
            }
            if (screen.currentMenuId == 6) {
                GameScreen.getInstance().softkeysVisible = false;
                GameScreen.getInstance().extraButtonVisible = false;
                GameScreen.getInstance().clearTouchRegions();
                GameScreen.getInstance().drawSoftkeys();
            }
        } else {
            GameScreen.getInstance().skipFlag = false;
        }
    }

    /**
     * Returns the header word of the entry whose position equals selectedIndex, or -1 when the
     * walk ends first.
     */
    public static int findKeyRow() {
        int result = -1;
        int idx = 0;
        for (int i = 3; i < screen.currentMenu.length; i += screen.currentMenu[i + 0] & 0xFF) {
            if (screen.selectedIndex == idx) {
                result = screen.currentMenu[i + 0];
                break;
            }
            idx++;
        }
        return result;
    }

    /**
     * For types 0 and 7 with controlsEnabled set, adds 50-pixel-wide touch arrows at both screen
     * edges two thirds down, raising 1<<16 and 1<<17.
     */
    public static void updateSoftKeys() {
        switch (screen.currentMenu[2]) {
            case 0:
            case 7:
                if (GameScreen.getInstance().controlsEnabled) {
                    screen.addTouchRegionWithIdsAndOffsets(0, GameScreen.screenHeight * 2 / 3 - 20, 50, 70, 1 << 16, 6, 7);
                    screen.addTouchRegionWithIdsAndOffsets(GameScreen.screenWidth - 50, GameScreen.screenHeight * 2 / 3 - 20, 50, 70, 1 << 17, 8, 9);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a pointer position to an entry position and sets touchHit to match. Type 0 accepts a
     * 100-pixel-wide band two thirds down the screen and returns 0. List types accept the visible
     * rows and count from firstVisibleIndex: with the list top at 60, colWidth 30 and y 125,
     * (125-60)/30 = 2 is added to firstVisibleIndex. Anything else returns -1 with touchHit false.
     */
    public static int hitTestRow(int x, int y) {
        switch (screen.currentMenu[2]) {
            case 0:
                if (x > (GameScreen.screenWidth - 100) / 2 && x < (GameScreen.screenWidth + 100) / 2 && y > GameScreen.screenHeight * 2 / 3 && y < GameScreen.screenHeight * 2 / 3 + GameScreen.colWidth) {
                    touchHit = true;
                    return 0;
                }
                break;
            case 4:
            case 2:
                int startY = computeRowY(itemCount, GameScreen.colWidth);
                int listHeight = multiply(visibleItems, GameScreen.colWidth);
                if (x > (GameScreen.screenWidth - 100) / 2 && x < (GameScreen.screenWidth + 100) / 2 && y > startY && y < startY + listHeight) {
                    touchHit = true;
                    return (y - startY) / GameScreen.colWidth + firstVisibleIndex;
                }
                break;
            default:
                break;
        }
        touchHit = false;
        return -1;
    }

    /**
     * Reads metrics 0 and 1 of image 257 and metric 1 of image 259, the same indices advanceLine
     * uses for width and height, into the frame sizes that drawFrame and the layout code rely on.
     */
    public static void measureFont() {
        contentWidth = screen.getFrameMetric(screen.loadImageById(257), 0, 0, 0);
        paddingY = screen.getFrameMetric(screen.loadImageById(257), 0, 0, 1);
        lineSpacing = screen.getFrameMetric(screen.loadImageById(259), 0, 0, 1);
    }

    /**
     * For list types, sizes the list area as the screen less one row and 40 pixels, and shows as
     * many rows as fit, or every row when all fit. With height 320, rowHeight 20, itemHeight 30
     * and 12 entries, the area is 260, the 360 needed overflows it, and 260/30 = 8 rows show. page
     * becomes firstVisibleIndex.
     */
    public static void setupPage(int page) {
        if (screen.currentMenu[2] == 2 || screen.currentMenu[2] == 4) {
            listAreaHeight = GameScreen.screenHeight - GameScreen.rowHeight - 40;
            if (itemCount * itemHeight > listAreaHeight) {
                visibleItems = listAreaHeight / itemHeight;
            } else {
                visibleItems = itemCount;
            }
            firstVisibleIndex = page;
        }
    }

    /**
     * Leaves a scene by queueing commands 8 with argument 13 in state 13 or 0 otherwise, naming
     * state 5 as the target, entering state 4 and reinitialising. State 13 also sets
     * exitRequested, which the next openScreen consumes by opening menu 3 instead.
     */
    public static void exitLevel() {
        // A scene left before its last line still gets the sound and music call that advanceLine
        // makes on reaching that line.
        if (GameScreen.state == 3 && lineIndex < lineCount - 1) {
            screen.setSoundParams(21, 0, 0);
            screen.resumeMusic();
        }
        boolean flag = GameScreen.state == 13;
        if (flag) {
            GameScreen.exitRequested = true;
        }
        int difficulty = 0;
        if (flag) {
            difficulty = 13;
        }
        pendingImage = null;
        screen.setPendingState(5);
        CommandQueue.enqueueWithFlag(CommandQueue.getCommands(8, difficulty), true);
        screen.enterState(4);
        init();
    }

    /**
     * Paints the type-7 high score table: string 26 as the heading, the slot's name string below
     * it, then a frame of five name and score rows, with names left of centre and scores right of
     * it by a quarter of contentWidth. spare is half the room left under the heading rows and
     * pushes the frame down to centre it; a negative spare is ignored.
     */
    public static void drawHelp(Graphics g) {
        int totalHeight = GameScreen.screenHeight - GameScreen.rowHeight * 3 - padding * 3;
        int contentHeight = GameScreen.rowHeight * 5 + padding * 4 + paddingY;
        int spare = (totalHeight - contentHeight) / 2;
        int startY = padding;
        String label = screen.getString(26);
        screen.drawText(g, label, GameScreen.screenWidth >> 1, startY, 17, -1);
        startY += padding + GameScreen.rowHeight;
        label = screen.getString(selectedRow + 3);
        screen.drawText(g, label, GameScreen.screenWidth >> 1, startY, 17, -1);
        startY += padding + GameScreen.rowHeight + (spare < 0 ? 0 : spare);
        drawFrame(g, GameScreen.screenWidth - contentWidth >> 1, startY, contentHeight);
        startY += paddingY >> 1;
        for (int row = 0; row < 5; row++) {
            int rowOffset = selectedRow * 5 * 4 + row * 4;
            int rowLen = 0;
            for (int i = rowOffset; i < rowOffset + 4; i++) {
                // Each name holds up to 4 chars, ending at the first 0. A slot's block is 20
                // chars, so selectedRow also indexes 5 highScores entries and string selectedRow
                // + 3.
                if (GameScreen.highScoreNames[i] == 0) {
                    break;
                }
                rowLen++;
            }
            int leftX = (GameScreen.screenWidth >> 1) - (contentWidth >> 2);
            screen.drawChars(g, GameScreen.highScoreNames, rowOffset, rowLen, leftX, startY, 17, -1);
            int rightX = (GameScreen.screenWidth >> 1) + (contentWidth >> 2);
            String value = String.valueOf(GameScreen.highScores[selectedRow * 5 + row]);
            screen.drawText(g, value, rightX, startY, 17, -1);
            startY += GameScreen.rowHeight + padding;
        }
    }

    /**
     * Wraps the string named by each pair's second int to the frame width less four paddings, less
     * the sprite's width too where the entry has a sprite, so the text fits beside its picture.
     */
    public static String[][] wrapText(int menuId, Sprite[] sprites) {
        int[] config = CommandQueue.tables[menuId];
        String[][] lines = new String[config.length >> 1][];
        for (int i = 0; i < lines.length; i++) {
            if (sprites[i] != null) {
                lines[i] = screen.wrapText(screen.getString(config[i * 2 + 1]), GameScreen.leftPanelImage, contentWidth - padding * 4 - sprites[i].getFrameWidth());
            } else {
                lines[i] = screen.wrapText(screen.getString(config[i * 2 + 1]), GameScreen.leftPanelImage, contentWidth - padding * 4);
            }
        }
        return lines;
    }

    /**
     * Binds screen, resets the cross-fade and measures the frame pieces. textWidth is derived from
     * padding as it stands, so padding has to be set before this runs.
     */
    public static void init() {
        screen = GameScreen.getInstance();
        textWidth = GameScreen.screenWidth - padding * 2;
        transitionState = 0;
        frameIndex = 0;
        nextFrameIndex = -1;
        measureFont();
    }

    /**
     * On menu 6 a selection step also starts a cross-fade to the neighbouring background picture;
     * stepping back from entry 1 or forward from entry 6 targets picture 0 instead. The step
     * itself goes to screen.moveSelection with flag 240<<4 and wrapping on.
     */
    public static void moveSelection(int delta) {
        if (screen.currentMenuId == 6) {
            nextFrameIndex = GameUtil.wrap(frameIndex + delta, 0, frameImages.length);
            if (screen.selectedIndex == 1 && delta == -1) {
                nextFrameIndex = 0;
            }
            if (screen.selectedIndex == 6 && delta == 1) {
                nextFrameIndex = 0;
            }
            transitionStart = GameUtil.elapsedTime();
            transitionState = 1;
        }
        changeSelection(delta, 240 << 4, true);
    }

    public static void changeSelection(int delta, int flag, boolean wrap) {
        screen.moveSelection(delta, flag, wrap);
    }

    /**
     * Opens a menu and prepares its fields. If exitRequested is set, the flag is cleared and menu
     * 3 opens in its place, with the recursive call doing the setup. Kind-2 entries either load a
     * type-1 page or wrap their text with menuFontAlt into lines, the last such entry winning. The
     * counts, scroll metrics, per-type state, touch regions and first page, starting at entry 1,
     * follow.
     */
    public static void openScreen(int menuId, int flag) {
        screen.openMenu(menuId, flag);
        if (GameScreen.exitRequested) {
            GameScreen.exitRequested = false;
            openScreen(3, 240 << 4);
        } else {
            int type = screen.currentMenu[2];
            lines = null;
            int index = 0;
            for (int i = 3; i < screen.currentMenu.length; i += screen.currentMenu[i + 0] & 0xFF) {
                switch (screen.currentMenu[i + 0] & 0xFF000000) {
                    case 0x2000000:
                        if (type == 1) {
                            loadLevel(screen.currentMenu[i + 1]);
                        } else {
                            lines = screen.wrapText(screen.getString(screen.currentMenu[i + 1]), GameScreen.menuFontAlt, textWidth);
                        }
                        break;
                    default:
                        break;
                }
                index++;
            }
            countItems();
            if (lines != null) {
                int totalHeight = lines.length * GameScreen.rowHeight;
                scrollTrackHeight = GameScreen.screenHeight - GameScreen.rowHeight - (padding << 1);
                // For example, 20 lines at rowHeight 15 are 300 tall against a 295 track: 19 lines
                // fit, the handle is 295*295/300 = 290, and the text can scroll (20-19)*15 = 15
                // pixels.
                if (totalHeight > scrollTrackHeight) {
                    scrollable = true;
                    scrollOffset = 0;
                    visibleLineCount = scrollTrackHeight / GameScreen.rowHeight;
                    scrollHandleLength = scrollTrackHeight * scrollTrackHeight / totalHeight;
                    scrollStep = (lines.length - visibleLineCount) * GameScreen.rowHeight;
                } else {
                    scrollable = false;
                    // Text that fits is centred in the track rather than scrolled.
                    scrollOffset = scrollTrackHeight - totalHeight >> 1;
                }
            }
            if (type == 5) {
                if (screenHandles == null) {
                    screenHandles = new Sprite[3];
                    for (int i = 0; i < screenHandles.length; i++) {
                        screenHandles[i] = new Sprite(keyCodes[i], 2, true, 0);
                    }
                }
                sliderStartTime = GameUtil.elapsedTime();
            } else if (type == 6) {
                charIndex = 0;
                charBuffer = new char[4];
                charBuffer[charIndex] = alphabet.charAt(0);
                // The typing timer starts at the low end of its range.
                charTimer = -charRepeatLimit;
            } else if (type == 7) {
                selectedRow = 0;
            }
            resetState();
            updateSoftKeys();
            setupPage(1);
        }
    }

    public static int multiply(int count, int size) {
        return count * size;
    }

    /**
     * Cancels music unless the state is 10, and removes the entry loadResources inserted if it is
     * still present.
     */
    public static void leaveMenu() {
        if (GameScreen.state != 10) {
            screen.cancelMusic();
        }
        if (pendingRefresh) {
            screen.removeMenuItem(0, 1);
            pendingRefresh = false;
        }
    }

    /**
     * Returns to the parent menu, saving with argument 0 when leaving menus 1 or 8 and hiding the
     * overlay when leaving menu 5. It then refreshes touch regions, item count, arrows and the
     * list page the way openScreen does.
     */
    public static void goBack() {
        GameScreen.getInstance().keyGuardA = false;
        GameScreen.getInstance().keyGuardB = false;
        if (screen.currentMenuId == 1 || screen.currentMenuId == 8) {
            CommandQueue.save(0);
        }
        if (screen.currentMenuId == 5) {
            showOverlay = false;
        }
        screen.returnToParentMenu();
        resetState();
        countItems();
        updateSoftKeys();
        setupPage(1);
    }

    /**
     * Loads the menu background, the five frame pictures, their positions and their pixel copies
     * once, guarded by background being null. When paused with lastSlot above 1, it also inserts
     * an entry with command 0x500000, which handleCommand turns into carrying on from lastSlot;
     * pendingRefresh keeps the entry from being inserted twice.
     */
    public static void loadResources() {
        if (background == null) {
            frameOffsets = screen.loadInts(1);
            background = screen.loadRichImage(251);
            frameImages = new Image[frameImageIds.length];
            for (int i = 0; i < frameImageIds.length; i++) {
                frameImages[i] = screen.loadRichImage(frameImageIds[i]);
            }
            // keep the pixels of each frame image for the alpha cross-fade
            pixelBuffers = new int[frameImageIds.length][];
            for (int i = 0; i < frameImageIds.length; i++) {
                pixelBuffers[i] = new int[frameImages[i].getWidth() * frameImages[i].getHeight()];
                frameImages[i].getRGB(pixelBuffers[i], 0, frameImages[i].getWidth(), 0, 0, frameImages[i].getWidth(), frameImages[i].getHeight());
            }
        }
        if (GameScreen.paused && !pendingRefresh && GameScreen.lastSlot > 1) {
            screen.insertMenuItem(0, 1, screen.makeMenuItem(20, 256, 5242880));
            pendingRefresh = true;
        }
    }

    /**
     * Creates the four arrow icons once, as frames 0 to 3 of image 218.
     */
    public static void loadSoftKeyIcons() {
        if (softKeyIcons == null) {
            softKeyIcons = new Sprite[4];
            for (int i = 0; i < 4; i++) {
                softKeyIcons[i] = new Sprite(218, i, true, 5);
            }
        }
    }

    /**
     * Advances the animation of each icon whose bit is set in softKeyMask, pairing bits 1, 2, 4
     * and 8 with icons 0 to 3.
     */
    public static void animateSoftKeyIcons() {
        int bit = 1;
        int i = 0;
        while (bit <= 8) {
            if (softKeyIcons != null && (softKeyMask & bit) != 0) {
                softKeyIcons[i].advance();
            }
            bit <<= 1;
            i++;
        }
    }

    /**
     * Draws a one-pixel bar near the bottom: the track spans the screen less one padding each
     * side, and the fill is progress out of 100 of it, so a 220-pixel track at 50 fills 110.
     */
    public static void drawProgressBar(Graphics g, int progress) {
        g.setColor(7638547);
        g.fillRect(padding, GameScreen.screenHeight - (GameScreen.rowHeight - 1 >> 1), GameScreen.screenWidth - (padding << 1), 1);
        g.setColor(11723528);
        g.fillRect(padding, GameScreen.screenHeight - (GameScreen.rowHeight - 1 >> 1), (GameScreen.screenWidth - (padding << 1)) * progress / 100, 1);
    }

    public static void enterScene(int index) {
        screen = GameScreen.getInstance();
        if (GameScreen.state == 6) {
            GameLoop.setState(2);
        }
        script = CommandQueue.stageTable[index];
        lineIndex = -1;
        lineCount = script.length / 3;
        // 4096 is 0x1000, so this tests for a fourth nibble of 1 in the first line's flags.
        autoAdvance = (script[2] & 0xF000) == 4096;
        if (index > 0 && index <= 12 && mainImage == null) {
            mainImage = new Sprite(219, false, 1);
        }
        screen.setLabels(null, null);
        advanceLine();
    }

    /**
     * Scrolls a type-1 layout 15 pixels per call, keeping menu[2] between -menu[3] and 0: forwards
     * from -190 with range 200 gives -205, which is clamped to -200.
     */
    public static void stepScroll(boolean forwards, int[] menu) {
        if (forwards && -menu[2] < menu[3]) {
            menu[2] -= 15;
            if (-menu[2] > menu[3]) {
                menu[2] = -menu[3];
            }
        } else if (!forwards && menu[2] < 0) {
            menu[2] += 15;
            if (menu[2] > 0) {
                menu[2] = 0;
            }
        }
    }

    /**
     * Clears the frame of each image id held in the first int of a script line, skipping -1.
     */
    public static void releaseTiles(int[] cmds) {
        if (cmds != null) {
            boolean used = false;
            for (int i = 0; i < cmds.length; i += 3) {
                used = false;
                // an image already seen earlier in the script is released only once
                for (int j = 0; j < i; j += 3) {
                    if (j < i && cmds[i] == cmds[j]) {
                        used = true;
                    }
                }
                if (!used && cmds[i] != -1) {
                    screen.clearFrame(screen.loadImageById(cmds[i]));
                    used = false;
                }
            }
        }
    }

    /**
     * Scrolls while the up or down key is held, and only when the layout needs scrolling, then
     * advances every row sprite's animation.
     */
    public static void updateScroll(int[] menu, Sprite[] sprites) {
        if (menu[5] == 1) {
            if (GameScreen.isHeld(262148)) {
                stepScroll(false, menu);
            } else if (GameScreen.isHeld(524544)) {
                stepScroll(true, menu);
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].advance();
            }
        }
    }

    /**
     * Builds rowLayout. Each entry takes the taller of its sprite and its text block, with one
     * padding between entries, and the widest sprite is recorded. The visible height is capped at
     * the screen less two paddings and two rows, and scrolling turns on beyond that cap. With a
     * 320 screen, padding 5 and rowHeight 20 the cap is 270, and content 400 tall gives a handle
     * of 270*270/400 = 182 and a range of 130.
     */
    public static int[] computeLayout(int tableIndex, String[][] labels, Sprite[] sprites) {
        int itemTotal = CommandQueue.tables[tableIndex].length >> 1;
        int[] result = new int[7];
        result[0] = contentWidth - padding * 2;
        result[2] = 0;
        int totalHeight = 0;
        for (int i = 0; i < itemTotal; i++) {
            if (sprites[i] != null && sprites[i].getFrameHeight() > labels[i].length * GameScreen.rowHeight) {
                totalHeight += sprites[i].getFrameHeight();
            } else {
                totalHeight += labels[i].length * GameScreen.rowHeight;
            }
            if (sprites[i] != null && sprites[i].getFrameWidth() > result[6]) {
                result[6] = sprites[i].getFrameWidth();
            }
        }
        totalHeight += (itemTotal - 1) * padding;
        if (totalHeight > GameScreen.screenHeight - padding * 2 - GameScreen.rowHeight * 2) {
            result[1] = GameScreen.screenHeight - padding * 2 - GameScreen.rowHeight * 2;
        } else {
            result[1] = totalHeight;
        }
        if (totalHeight > result[1]) {
            result[5] = 1;
            result[4] = result[1] * result[1] / totalHeight;
            result[3] = totalHeight - result[1];
        } else {
            result[5] = 0;
        }
        return result;
    }

    /**
     * Returns the list top, centring visibleItems rows of the given height within listAreaHeight
     * and lowering the result by 20 pixels.
     */
    public static int computeRowY(int totalRows, int rowHeight) {
        return (listAreaHeight - visibleItems * rowHeight) / 2 + 20;
    }
}
