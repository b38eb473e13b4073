/*
 * Runs a fixed-step game loop for a MIDP MIDlet and gathers the display, input, sound, image,
 * storage and text helpers it uses into static state. The constructor builds the canvas, soft key
 * commands and fonts, calls onInit, then starts a thread that repeats runFrame until requestQuit.
 * Each frame moves through the state field: 0 updates timing, vibration and keys and calls
 * onUpdate, 1 asks the canvas to repaint, and 2 lets the canvas paint callback translate the
 * graphics and call onPaint before returning to 0. Canvas key events and command callbacks only
 * set bits in keyStates[0], which updateKeys turns into held and newly pressed masks once per
 * frame. Sounds share one Player, image sets and sounds come from length-prefixed resources, and
 * saved data lives in record 1 of one record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base MIDlet providing the frame loop, display, key input, soft key commands,
 * sound, vibration, image sets, record store and text helpers.
 */
public abstract class Library extends MIDlet implements Runnable {
    public static MIDlet midlet;

    // Anchor bits that shift a position: first the centered bit, then the far-edge bit.
    public static final int[][] anchorMasks = {
        { 1, 8 }, // horizontal: HCENTER, RIGHT
        { 2, 32 } // vertical: VCENTER, BOTTOM
    };

    /**
     * Indexed by the threadMode passed to the constructor: 0 gives minimum, 1 normal and 2 maximum
     * priority.
     */
    public static final int[] threadPriorities = {
        Thread.MIN_PRIORITY, Thread.NORM_PRIORITY, Thread.MAX_PRIORITY
    };

    // -1 selects the default font, the other entries are font sizes.
    public static final int[] fontSizes = { -1, Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };

    /**
     * Per-slot sound states; SOUND_PAUSED is set only by pauseSound and is the only state
     * resumePausedSound will restart.
     */
    public static final int SOUND_STOP = 0;
    public static final int SOUND_PLAYING = 1;
    public static final int SOUND_PAUSED = 2;

    /**
     * Each key owns one bit so several keys combine with OR in one int; keypad keys use bits 0 to
     * 11, directions, fire and soft keys bits 16 to 22.
     */
    public static final int KEY_0 = 1;
    public static final int KEY_1 = 1 << 1;
    public static final int KEY_2 = 1 << 2;
    public static final int KEY_3 = 1 << 3;
    public static final int KEY_4 = 1 << 4;
    public static final int KEY_5 = 1 << 5;
    public static final int KEY_6 = 1 << 6;
    public static final int KEY_7 = 1 << 7;
    public static final int KEY_8 = 1 << 8;
    public static final int KEY_9 = 1 << 9;
    public static final int KEY_ASTERISK = 1 << 10;
    public static final int KEY_POUND = 1 << 11;
    public static final int KEY_LEFT = 1 << 16;
    public static final int KEY_UP = 1 << 17;
    public static final int KEY_RIGHT = 1 << 18;
    public static final int KEY_DOWN = 1 << 19;
    public static final int KEY_FIRE = 1 << 20;
    public static final int KEY_SOFT1 = 1 << 21;
    public static final int KEY_SOFT2 = 1 << 22;
    /**
     * The four diagonal bits never come from a key event; updateKeys adds them when a vertical and
     * a horizontal bit are both down in the same frame.
     */
    public static final int KEY_UP_LEFT = 1 << 26;
    public static final int KEY_UP_RIGHT = 1 << 27;
    public static final int KEY_DOWN_RIGHT = 1 << 28;
    public static final int KEY_DOWN_LEFT = 1 << 29;

    /**
     * width and height are the logical play area asked for in the constructor, cut down to the
     * canvas size by refreshScreen; the screen fields hold the real canvas size.
     */
    public static int width;
    public static int height;
    public static int halfWidth;
    public static int halfHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfScreenWidth;
    /**
     * Number of frames for which updateKeys throws away all key input.
     */
    public static int keyDelay;

    public static Thread thread;
    public static Canvas canvas;
    public static Display display;

    /**
     * Parallel to fontSizes; an entry stays null when Font.getFont threw, and every font setter
     * then ignores that index.
     */
    private static Font[] fonts;
    private static int[] fontCharWidths;
    private static int[] fontHeights;
    public static int fontIndex;
    public static Font currentFont;
    public static int fontHeight;
    /**
     * Added to each text position by drawString after culling, so they shift text without changing
     * which strings are judged off screen.
     */
    public static int offsetX;
    public static int offsetY;

    /**
     * Records whether the Graphics is currently moved by translateX and translateY, so endFrame
     * undoes the move exactly once.
     */
    public static boolean translated;
    public static int translateX;
    public static int translateY;
    public static boolean fullScreen;

    /**
     * Slot 0 holds raw bits from key events, 1 the previous frame, 2 the current frame with
     * diagonals added, 3 the keys newly pressed this frame, and 7 a count of consecutive frames
     * with any key down.
     */
    public static int[] keyStates = new int[8];
    public static CommandListener commandListener;
    /**
     * Slot 0 is the left soft key and slot 1 the right one; pendingLabels keeps a slot's label
     * while commandLocked hides it.
     */
    public static Command[] commands;
    public static String[] commandLabels;
    public static String[] pendingLabels;
    public static boolean[] commandLocked;

    /**
     * One Player serves every sound slot, so starting or stopping any slot replaces whatever was
     * sounding.
     */
    public static Player player;

    /**
     * soundData is indexed by sound id; the four slots map to an id in soundIds, where -1 means
     * the slot is empty.
     */
    public static byte[][] soundData;
    public static int[] soundIds;
    public static int[] soundStates;
    public static boolean[] soundLoops;
    /**
     * 1 means sound on; toggleSound flips it with 1 - value, so it must hold 0 or 1.
     */
    public static int soundEnabled;
    public static int soundSetting;
    /**
     * Frames of vibration left, counted down by updateVibration.
     */
    private static int vibrateCount;
    private static int vibrateEnabled;
    private static boolean vibrating;

    /**
     * Sets of frames indexed [set][frame]; imageNames holds the resource that filled each set so
     * it is not loaded twice, and imageSizes holds each frame's width and height.
     */
    public static Image[][] images;
    private static String[] imageNames;
    private static int[][][] imageSizes;

    /**
     * recordBuffer is non-null only between writeRecordStream and saveRecord, and its presence
     * blocks a second writeRecordStream.
     */
    public static String recordName;
    public static int recordSize;
    public static ByteArrayOutputStream recordBuffer;

    /**
     * Kept in the range 0 to 32767 by nextRandom.
     */
    public static int randomSeed;
    public static int textTotalHeight;
    /**
     * scrollOffset runs from 0 at the top down to the negative scrollMin; scrollBarPos is in fixed
     * point with 12 fraction bits, the bar's other fields in plain pixels.
     */
    public static int scrollMin;
    public static int scrollMax;
    public static int scrollStep;
    public static int scrollOffset;
    public static int viewHeight;
    public static int scrollBarPos;
    public static int scrollBarHeight;
    public static int scrollBarTop;
    public static int scrollTrackLength;
    public static int scrollBarStep;
    public static String[] textLines;
    public static int firstLine;
    public static int visibleLineCount;

    /**
     * Start of the current update and end of the last paint, in milliseconds; waitForFrame sleeps
     * for what is left of frameTime between them.
     */
    public static long frameStartTime;
    public static long frameEndTime;
    public static int frameTime;
    private static Library instance;
    /**
     * 0 waits to update, 1 waits to request a paint, 2 waits for the paint callback, 3 is inside
     * onPaint.
     */
    public static int state;
    /**
     * Decremented once per completed paint until it reaches 0.
     */
    public static int redrawTicks;
    public static int frameCount;
    public static boolean quitRequested;
    public static int loadedCount;
    public static int spareCounter;

    /**
     * Count frames a soft key bit has stayed in keyStates[0]; runFrame clears the bit after its
     * third frame.
     */
    public static int softKey1Ticks = 0;
    public static int softKey2Ticks = 0;

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    /**
     * Turns an anchored coordinate into a top or left edge; axis 0 is horizontal, 1 vertical. With
     * value 100 and size 40 a centre anchor gives 80 and a right or bottom anchor 60; the centre
     * bit is tested first and wins if both are set.
     */
    public static int anchorOffset(int axis, int value, int size, int anchor) {
        if (hasFlag(anchor, anchorMasks[axis][0])) {
            return value - (size >> 1);
        }
        if (hasFlag(anchor, anchorMasks[axis][1])) {
            return value - size;
        }
        return value;
    }

    /**
     * Needs instance to be set, since the thread runs instance.run.
     */
    public static void startThread(int priority) {
        thread = new Thread(instance);
        thread.setPriority(threadPriorities[priority]);
        thread.start();
    }

    /**
     * Ends the MIDlet from its own thread once requestQuit has been called, after the current
     * frame finishes.
     */
    public void run() {
        while (!isQuitRequested()) {
            runFrame();
        }
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Builds one font per fontSizes entry, records each one's line height and the width of a W,
     * then selects the given index and text offset.
     */
    public static void initFonts(int index, int x, int y) {
        int count = fontSizes.length;
        fonts = new Font[count];
        fontCharWidths = new int[count];
        fontHeights = new int[count];

        for (int i = 0; i < count; i++) {
            int size = fontSizes[i];
            if (size == -1) {
                fonts[i] = Font.getDefaultFont();
            } else {
                try {
                    fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
                } catch (Exception e) {
                    fonts[i] = null;
                }
            }
            if (fonts[i] != null) {
                fontCharWidths[i] = fonts[i].stringWidth("W");
                fontHeights[i] = fonts[i].getHeight();
            }
        }
        setFontWithOffset(index, x, y);
    }

    public static int stringWidth(String text) {
        return getCurrentFont().stringWidth(text);
    }

    public static Font getCurrentFont() {
        return currentFont;
    }

    /**
     * Changes only the font, leaving the text offset as it was; an index outside fontSizes throws.
     */
    public static void setFontIndex(int index) {
        if (fonts == null || fonts[index] == null) {
            return;
        }
        fontIndex = index;
        currentFont = fonts[index];
        fontHeight = fontHeights[index];
    }

    /**
     * Same as setFontIndex but also sets the text offset, and both are skipped together when the
     * font is missing.
     */
    public static void setFontWithOffset(int index, int x, int y) {
        if (fonts == null || fonts[index] == null) {
            return;
        }
        fontIndex = index;
        currentFont = fonts[index];
        fontHeight = fontHeights[index];
        offsetX = x;
        offsetY = y;
    }

    public static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public static void setGraphicsFont(Graphics g, int index) {
        if (fonts == null || fonts[index] == null) {
            return;
        }
        g.setFont(fonts[index]);
    }

    /**
     * Called at the start of every paint so onPaint begins with the selected font.
     */
    public static void applyFont(Graphics g) {
        setGraphicsFont(g, fontIndex);
    }

    /**
     * Fills the logical area from the translated origin, not the whole canvas.
     */
    public static void fillScreen(Graphics g) {
        g.fillRect(0, 0, width, height);
    }

    /**
     * Negative sizes are skipped silently instead of being passed to Graphics.
     */
    public static void drawRect(Graphics g, int x, int y, int w, int h) {
        if (w < 0 || h < 0) {
            return;
        }
        g.drawRect(x, y, w, h);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        if (w < 0 || h < 0) {
            return;
        }
        g.fillRect(x, y, w, h);
    }

    /**
     * Anchor bits are resolved here, so Graphics.fillRect always gets a top-left corner.
     */
    public static void fillRectAnchored(Graphics g, int x, int y, int w, int h, int anchor) {
        if (w < 0 || h < 0) {
            return;
        }
        int left = anchorOffset(0, x, w, anchor);
        int top = anchorOffset(1, y, h, anchor);
        g.fillRect(left, top, w, h);
    }

    /**
     * Splits a packed 0xRRGGBB value into channels; 0x3366CC gives 51, 102 and 204.
     */
    public static void setColor(Graphics g, int rgb) {
        g.setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255);
    }

    /**
     * Resolves the anchor with the current font's size, skips null, empty and fully off-area text,
     * then draws with a fixed top-left anchor plus offsetX and offsetY.
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null || text.compareTo("") == 0) {
            return;
        }
        int textWidth = stringWidth(text);
        int left = anchorOffset(0, x, textWidth, anchor);
        int top = anchorOffset(1, y, fontHeight, anchor);

        if (left + textWidth < 0 || left > width || top + fontHeight < 0 || top > height) {
            return;
        }
        g.drawString(text, left + offsetX, top + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Effect 0 draws a shadow one pixel to the right, 1 an outline from all eight neighbours, 2 an
     * outline from the four straight neighbours; the text is then drawn on top in textColor. Any
     * other effect value draws nothing.
     */
    public static void drawEffectString(Graphics g, String text, int x, int y, int anchor, int effect, int textColor, int effectColor) {
        switch (effect) {
            case 0:
                setColor(g, effectColor);
                drawString(g, text, x + 1, y, anchor);
                setColor(g, textColor);
                drawString(g, text, x, y, anchor);
                break;
            case 1:
                setColor(g, effectColor);
                drawString(g, text, x - 1, y, anchor);
                drawString(g, text, x + 1, y, anchor);
                drawString(g, text, x, y - 1, anchor);
                drawString(g, text, x, y + 1, anchor);
                drawString(g, text, x - 1, y - 1, anchor);
                drawString(g, text, x - 1, y + 1, anchor);
                drawString(g, text, x + 1, y - 1, anchor);
                drawString(g, text, x + 1, y + 1, anchor);
                setColor(g, textColor);
                drawString(g, text, x, y, anchor);
                break;
            case 2:
                setColor(g, effectColor);
                drawString(g, text, x - 1, y, anchor);
                drawString(g, text, x + 1, y, anchor);
                drawString(g, text, x, y - 1, anchor);
                drawString(g, text, x, y + 1, anchor);
                setColor(g, textColor);
                drawString(g, text, x, y, anchor);
                break;
        }
    }

    /**
     * The vertical anchor applies to the whole block of lineCount * lineHeight pixels and the
     * horizontal anchor to each line alone. For three lines at lineHeight 12 with a vertical
     * centre at y 100, top is 82 and lines sit at 82, 94 and 106.
     */
    public static void drawMultilineString(Graphics g, String text, int x, int y, int anchor, int lineHeight) {
        if (text == null) {
            return;
        }

        int lineCount = countChar(text, '\n') + 1;
        int top = anchorOffset(1, y, lineCount * lineHeight, anchor);
        boolean more = true;
        int index = 0;

        while (more) {
            // Each pass cuts the first line off text, so the loop ends when no newline is left.
            int newline = text.indexOf('\n');
            int end = text.length();
            if (newline == -1) {
                more = false;
            } else {
                end = newline;
            }
            String line = text.substring(0, end);
            if (more) {
                text = text.substring(newline + 1);
            }
            int left = anchorOffset(0, x, stringWidth(line), anchor);
            // Graphics.LEFT carries no centre or far-edge bit, so drawString uses the already
            // computed position unchanged.
            drawString(g, line, left, top + lineHeight * index, Graphics.LEFT);
            index++;
        }
    }

    /**
     * Lays out lines exactly like drawMultilineString but draws each through drawEffectString.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int lineHeight, int effect, int textColor, int effectColor) {
        if (text == null) {
            return;
        }

        int lineCount = countChar(text, '\n') + 1;
        int top = anchorOffset(1, y, lineCount * lineHeight, anchor);
        boolean more = true;
        int index = 0;

        while (more) {
            int newline = text.indexOf('\n');
            int end = text.length();
            if (newline == -1) {
                more = false;
            } else {
                end = newline;
            }
            String line = text.substring(0, end);
            if (more) {
                text = text.substring(newline + 1);
            }
            int left = anchorOffset(0, x, stringWidth(line), anchor);
            drawEffectString(g, line, left, top + lineHeight * index, Graphics.LEFT, effect, textColor, effectColor);
            index++;
        }
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Routes the canvas callbacks to the static handlers; onStart runs every time the canvas is
     * shown, and size changes are ignored, so sizes are only read in refreshScreen.
     */
    public static void initCanvas() {
        canvas = new Canvas() {
            public final void paint(Graphics g) {
                Library.paintFrame(g);
            }

            public final void keyPressed(int code) {
                Library.onKeyPressed(code);
            }

            public final void keyReleased(int code) {
                Library.onKeyReleased(code);
            }

            public final void hideNotify() {
            }

            public final void showNotify() {
                Library.getCurrentLibrary().onStart();
            }

            public final void sizeChanged(int newWidth, int newHeight) {
            }
        };

        refreshScreen(true);
    }

    public static boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Shows the canvas in the chosen mode, blocks the calling thread for one second, then reads
     * the canvas size and centres the logical area in it.
     */
    public static void refreshScreen(boolean full) {
        fullScreen = full;
        display = Display.getDisplay(instance);
        display.setCurrent(canvas);
        canvas.setFullScreenMode(fullScreen);
        sleep(1000);

        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        halfScreenWidth = screenWidth / 2;

        // With a 176 by 208 canvas, a requested 240 by 320 area shrinks to 176 by 208 with no
        // translation, while 128 by 128 stays and is moved by 24 and 40.
        if (width > screenWidth) {
            width = screenWidth;
        }
        if (height > screenHeight) {
            height = screenHeight;
        }

        halfWidth = width / 2;
        halfHeight = height / 2;
        translated = false;
        translateX = (screenWidth - width) / 2;
        translateY = (screenHeight - height) / 2;

        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * state must become 2 before repaint, because paintFrame ignores paints in other states;
     * serviceRepaints makes the caller wait for a pending paint.
     */
    public static void flushRepaint() {
        state = 2;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Calls endFrame first so translations never pile up, then clips drawing to the logical area.
     */
    public static void beginFrame(Graphics g) {
        endFrame(g);
        g.translate(translateX, translateY);
        translated = true;
        setClip(g, 0, 0, width, height);
    }

    public static void endFrame(Graphics g) {
        if (translated) {
            g.translate(-translateX, -translateY);
            translated = false;
        }
    }

    public static void resetKeyStates() {
        fillArray(keyStates, 0);
        softKey1Ticks = 0;
        softKey2Ticks = 0;
    }

    /**
     * Codes -6 and -7 map to the soft keys, keypad characters to their digit bits, and the rest
     * through the canvas game action; unknown keys give 0, so their press and release change
     * nothing.
     */
    public static int keyToMask(int code) {
        if (code == -6) {
            return KEY_SOFT1;
        }
        if (code == -7) {
            return KEY_SOFT2;
        }

        switch (code) {
            case '0': return KEY_0;
            case '1': return KEY_1;
            case '2': return KEY_2;
            case '3': return KEY_3;
            case '4': return KEY_4;
            case '5': return KEY_5;
            case '6': return KEY_6;
            case '7': return KEY_7;
            case '8': return KEY_8;
            case '9': return KEY_9;
            case '*': return KEY_ASTERISK;
            case '#': return KEY_POUND;
        }

        switch (canvas.getGameAction(code)) {
            case Canvas.UP: return KEY_UP;
            case Canvas.DOWN: return KEY_DOWN;
            case Canvas.LEFT: return KEY_LEFT;
            case Canvas.RIGHT: return KEY_RIGHT;
            case Canvas.FIRE: return KEY_FIRE;
        }
        return 0;
    }

    public static void onKeyPressed(int code) {
        setKeyMask(keyToMask(code));
    }

    /**
     * Clears only the raw bit; the frame masks change at the next updateKeys.
     */
    public static void onKeyReleased(int code) {
        keyStates[0] &= ~keyToMask(code);
    }

    public static void setKeyMask(int mask) {
        keyStates[0] |= mask;
    }

    public static void setKeyDelay(int delay) {
        keyDelay = delay;
    }

    public static void clearKeyInput() {
        fillArray(keyStates, 0);
    }

    /**
     * True only in the first frame a key is seen down.
     */
    public static boolean isKeyJustPressed(int mask) {
        return (keyStates[3] & mask) != 0;
    }

    /**
     * keyStates[3] is taken from keyStates[2], so this is true in every frame the key is down,
     * including the first.
     */
    public static boolean isKeyHeld(int mask) {
        return ((keyStates[2] | keyStates[3]) & mask) != 0;
    }

    /**
     * keyStates[1] must be copied before keyStates[2] is overwritten, or the previous frame would
     * be lost.
     */
    public static void updateKeys() {
        keyStates[1] = keyStates[2];
        keyStates[2] = keyStates[0];

        if ((keyStates[2] & (KEY_UP | KEY_2)) != 0
            && (keyStates[2] & (KEY_LEFT | KEY_4)) != 0) {
            keyStates[2] |= KEY_UP_LEFT;
        }
        if ((keyStates[2] & (KEY_UP | KEY_2)) != 0
            && (keyStates[2] & (KEY_RIGHT | KEY_6)) != 0) {
            keyStates[2] |= KEY_UP_RIGHT;
        }
        if ((keyStates[2] & (KEY_DOWN | KEY_8)) != 0
            && (keyStates[2] & (KEY_LEFT | KEY_4)) != 0) {
            keyStates[2] |= KEY_DOWN_LEFT;
        }
        if ((keyStates[2] & (KEY_DOWN | KEY_8)) != 0
            && (keyStates[2] & (KEY_RIGHT | KEY_6)) != 0) {
            keyStates[2] |= KEY_DOWN_RIGHT;
        }

        // Keeps bits down now but not last frame: with UP before and UP plus FIRE now, only FIRE
        // is newly pressed.
        keyStates[3] = keyStates[2] ^ (keyStates[2] & keyStates[1]);

        // Soft keys from commands get no release event here, so their raw bits are dropped after
        // one copy.
        if (!isFullScreen()) {
            keyStates[0] &= ~(KEY_SOFT1 | KEY_SOFT2);
        }
        // Counts how many consecutive frames some key has been down; resets to 0 on the first
        // frame with none.
        if (keyStates[2] != 0) {
            keyStates[7]++;
        } else {
            keyStates[7] = 0;
        }

        // While the delay runs every mask, raw bits included, is cleared each frame, so presses
        // made meanwhile are lost; on the last frame a key seen down extends the delay by one
        // frame.
        if (keyDelay > 0) {
            keyDelay--;
            // keep delaying while any key other than *, # and the soft keys is held
            if (keyDelay == 0 && isKeyHeld(-23071745)) {
                keyDelay = 1;
            }
            clearKeyInput();
        }
    }

    /**
     * Creates both slots with empty labels; the command listener is attached only outside
     * full-screen mode, where soft keys arrive as commands.
     */
    public static void initCommands() {
        commands = new Command[2];
        commandLabels = new String[2];
        pendingLabels = new String[2];
        commandLocked = new boolean[2];

        if (!isFullScreen()) {
            commandListener = new CommandListener() {
                public final void commandAction(Command command, Displayable displayable) {
                    Library.dispatchCommand(command);
                }
            };
            if (canvas != null) {
                canvas.setCommandListener(commandListener);
            }
        }
        setCommand(0, null);
        setCommand(1, null);
    }

    public static boolean hasCommand(int index) {
        String label = getCommandLabel(index);
        return label != null && label.compareTo("") != 0;
    }

    /**
     * Matches by label text, so a label shared by both slots always sets KEY_SOFT1; empty labels
     * are ignored.
     */
    private static void handleCommand(Command command) {
        if (command.getLabel().compareTo("") == 0) {
            return;
        }
        String left = getCommandLabel(0);
        String right = getCommandLabel(1);

        if (left != null && command.getLabel().compareTo(left) == 0) {
            setKeyMask(KEY_SOFT1);
        } else if (right != null && command.getLabel().compareTo(right) == 0) {
            setKeyMask(KEY_SOFT2);
        }
    }

    /**
     * Splits text into lines no wider than maxWidth with the Graphics font; a '|' forces a break
     * and a trailing '|' is dropped. Lines are trimmed and empty ones discarded.
     */
    public static String[] wrapText(Graphics g, String text, int maxWidth) {
        if (text.charAt(text.length() - 1) == '|') {
            text = text.substring(0, text.length() - 1);
        }
        if (g.getFont().stringWidth(text) < maxWidth) {
            return new String[] { text };
        }

        Vector lines = new Vector();
        int start = 0;
        int end = 1;
        boolean forceBreak;

        do {
            forceBreak = false;
            // Grows the line a character at a time until it is too wide, reaches the end or meets
            // a '|'.
            do {
                if (text.charAt(end) == '|') {
                    forceBreak = true;
                    break;
                }
                end++;
            } while (g.getFont().stringWidth(text.substring(start, end)) < maxWidth && end < text.length());

            // Steps back until the line fits, since the growing loop stops one character past the
            // limit.
            while (g.getFont().stringWidth(text.substring(start, end)) > maxWidth) {
                end--;
            }

            // Moves the break back to the last space, '-' or '/'; the break character starts the
            // next line because substring excludes it. A word with no such character in range is
            // cut where it stopped fitting.
            if (!forceBreak && end != text.length() && text.charAt(end) != ' ') {
                int fit = end;
                while (end > start && text.charAt(end) != ' ' && text.charAt(end) != '-' && text.charAt(end) != '/') {
                    end--;
                }
                if (end == start) {
                    end = fit;
                }
            }

            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                lines.addElement(line);
            }

            if (end == text.length()) {
                String[] result = new String[lines.size()];
                lines.copyInto(result);
                return result;
            }

            // After a forced break the '|' itself is skipped so it does not start the next line.
            start = forceBreak ? end + 1 : end;
            end = start + 1;
        } while (true);
    }

    /**
     * A null label is stored as an empty one; while the slot is locked the label only goes to
     * pendingLabels. A Command object exists only outside full-screen mode with a listener.
     */
    private static void setCommandLabel(int index, String label) {
        if (commandLabels == null) {
            return;
        }
        if (label == null) {
            label = "";
        }
        if (commandLocked[index]) {
            pendingLabels[index] = label;
            return;
        }

        removeCommand(index);
        commandLabels[index] = label;

        if (!isFullScreen() && commandListener != null) {
            commands[index] = new Command(commandLabels[index], Command.SCREEN, 0);
            if (canvas != null) {
                canvas.addCommand(commands[index]);
            }
        }
    }

    private static void removeCommand(int index) {
        if (commandLabels == null) {
            return;
        }
        commandLabels[index] = null;

        if (!isFullScreen() && commandListener != null && commands[index] != null) {
            if (canvas != null) {
                canvas.removeCommand(commands[index]);
            }
            commands[index] = null;
        }
    }

    /**
     * Empty labels come back as null, so callers test for null alone.
     */
    public static String getCommandLabel(int index) {
        String label = null;
        if (commandLabels != null) {
            label = commandLabels[index];
            if (label != null && label.compareTo("") == 0) {
                label = null;
            }
        }
        return label;
    }

    /**
     * Setting slot 1 removes and re-adds slot 0 first, so slot 0 is always added to the canvas
     * before slot 1.
     */
    public static void setCommand(int index, String label) {
        if (index == 0) {
            removeCommand(index);
            setCommandLabel(index, label);
        } else if (index == 1) {
            String oldLabel = getCommandLabel(0);
            removeCommand(0);
            removeCommand(1);
            setCommandLabel(0, oldLabel);
            setCommandLabel(1, label);
        }
    }

    /**
     * Saves the label and hides the command; a second lock keeps the first saved label.
     * Exceptions, such as arrays not yet created by initCommands, are swallowed.
     */
    public static void lockCommand(int index) {
        try {
            if (!commandLocked[index]) {
                commandLocked[index] = true;
                pendingLabels[index] = getCommandLabel(index);
                removeCommand(index);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restores the saved label, or the last label set while locked.
     */
    public static void unlockCommand(int index) {
        commandLocked[index] = false;
        setCommandLabel(index, pendingLabels[index]);
    }

    public static void lockCommands() {
        lockCommand(0);
        lockCommand(1);
    }

    public static void unlockCommands() {
        unlockCommand(0);
        unlockCommand(1);
    }

    public static void setSoundEnabled(int enabled) {
        soundEnabled = enabled;
    }

    /**
     * Sound data holds count ids, while there are always four slots, all starting empty and
     * stopped.
     */
    public static void initSounds(int count) {
        soundData = new byte[count][];
        soundIds = new int[4];
        soundStates = new int[4];
        soundLoops = new boolean[4];

        for (int i = 0; i < soundIds.length; i++) {
            soundIds[i] = -1;
            soundStates[i] = SOUND_STOP;
            soundLoops[i] = false;
        }
    }

    /**
     * Reads only the leading unsigned 16-bit count of a resource.
     */
    public static int readResourceCount(String name) throws Exception {
        int count = 0;
        DataInputStream data = new DataInputStream(instance.getClass().getResourceAsStream(name));
        count = data.readUnsignedShort();
        data.close();
        return count;
    }

    /**
     * Resource layout: a 16-bit count, one 16-bit size per item, then the items' bytes back to
     * back, so each sound is at most 65535 bytes. loadedCount grows by one per item.
     */
    public static void loadSounds(String name) throws Exception {
        DataInputStream data = new DataInputStream(instance.getClass().getResourceAsStream(name));
        int count = data.readUnsignedShort();
        int[] sizes = new int[count];

        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = data.readUnsignedShort();
        }

        initSounds(sizes.length);
        for (int i = 0; i < sizes.length; i++) {
            soundData[i] = new byte[sizes[i]];
            readFully(data, soundData[i]);
            loadedCount++;
        }
        data.close();
    }

    /**
     * Stops the shared player and empties the slot before giving it the new id.
     */
    public static void setSoundId(int slot, int id) {
        if (soundIds == null) {
            return;
        }
        stopSound(slot, true);
        soundIds[slot] = id;
    }

    /**
     * Builds the shared player from the bytes for id; the slot plays no part here.
     */
    public static void loadSoundData(int slot, int id) {
        createPlayer(soundData[id]);
    }

    /**
     * Picks the content type from the first four bytes, MIDI for MThd and WAV for RIFF; other data
     * leaves player null. All exceptions are swallowed.
     */
    public static void createPlayer(byte[] data) {
        try {
            byte[] header = new byte[4];
            System.arraycopy(data, 0, header, 0, header.length);

            if (player != null) {
                player.close();
                player = null;
            }

            if (header[0] == 'M' && header[1] == 'T' && header[2] == 'h' && header[3] == 'd') {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            } else if (header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F') {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only on a fresh player, looping each step until the state is reached; errors are
     * swallowed and leave the player as it is.
     */
    public static void prefetchPlayer() {
        try {
            if (player == null) {
                return;
            }
            if (player.getState() == Player.UNREALIZED) {
                while (player.getState() != Player.REALIZED) {
                    player.realize();
                }
                while (player.getState() != Player.PREFETCHED) {
                    player.prefetch();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns false only when an exception escapes. With sound off the slot is still marked
     * playing and keeps its loop flag, so resumeSound can start it later; a loop count of -1
     * repeats the sound without end.
     */
    public static boolean playSound(int slot, boolean loop) {
        try {
            stopSound(slot, false);
            if (soundIds == null) {
                return true;
            }
            int id = soundIds[slot];
            if (id == -1 || soundStates[slot] == SOUND_PLAYING) {
                return true;
            }

            if (soundEnabled == 1 && soundData[id] != null) {
                loadSoundData(slot, id);
                prefetchPlayer();
                if (player != null) {
                    player.setLoopCount(loop ? -1 : 1);
                    player.start();
                }
            }

            soundStates[slot] = SOUND_PLAYING;
            soundLoops[slot] = loop;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Silences the shared player whatever slot is passed; each step has its own try so a failure
     * in one still lets close run. A paused slot stays paused.
     */
    public static void stopSound(int slot, boolean clearId) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            try {
                player.deallocate();
            } catch (Exception e) {
            }
            try {
                player.close();
                player = null;
            } catch (Exception e) {
            }
        }

        if (soundIds != null) {
            if (soundStates[slot] == SOUND_PLAYING) {
                soundStates[slot] = SOUND_STOP;
            }
            if (clearId) {
                soundIds[slot] = -1;
            }
        }
    }

    /**
     * Starts the slot's sound again from the beginning, since stopping closed the player.
     */
    public static void resumeSound(int slot) {
        if (soundIds != null && soundIds[slot] != -1) {
            playSound(slot, soundLoops[slot]);
        }
    }

    /**
     * Only a playing slot is marked paused; the sound restarts from the beginning on resume.
     */
    public static void pauseSound(int slot) {
        if (isSoundPlaying(slot)) {
            stopSound(slot, false);
            soundStates[slot] = SOUND_PAUSED;
        }
    }

    public static void resumePausedSound(int slot) {
        if (soundIds != null && soundIds[slot] != -1 && soundStates[slot] == SOUND_PAUSED) {
            playSound(slot, soundLoops[slot]);
        }
    }

    public static boolean isSoundPlaying(int slot) {
        return soundIds != null && soundIds[slot] != -1 && soundStates[slot] == SOUND_PLAYING;
    }

    /**
     * Stops every slot but keeps their ids, then fills this slot and plays it.
     */
    public static boolean playSound(int slot, int id, boolean loop) {
        stopAllSounds(false);
        setSoundId(slot, id);
        return playSound(slot, loop);
    }

    public static void stopAllSounds(boolean clearIds) {
        if (soundIds == null) {
            return;
        }
        for (int i = 0; i < soundIds.length; i++) {
            stopSound(i, clearIds);
        }
    }

    public static boolean isSoundOn() {
        return soundEnabled == 1;
    }

    /**
     * Flips sound on or off, stops every slot with ids kept, and can restart slot 0, which plays
     * audibly only if sound is now on.
     */
    public static void toggleSound(boolean resumeFirstSlot) {
        soundEnabled = 1 - soundEnabled;
        stopAllSounds(false);
        if (resumeFirstSlot) {
            resumeSound(0);
        }
    }

    /**
     * Mode 0 turns sound off and any other mode turns it on.
     */
    public static void setSoundMode(int mode) {
        soundSetting = mode;
        if (soundSetting == 0) {
            setSoundEnabled(0);
        } else {
            setSoundEnabled(1);
        }
    }

    /**
     * Also cancels the current countdown without calling Display.vibrate.
     */
    public static void setVibrationEnabled(int enabled) {
        vibrateEnabled = enabled;
        vibrateCount = 0;
        vibrating = false;
    }

    /**
     * duration is in frames; the 60000 ms request is a ceiling, and updateVibration stops it when
     * the frame count runs out.
     */
    public static void vibrate(int duration) {
        if (!isVibrationOn()) {
            return;
        }
        stopVibration();
        vibrateCount = duration;
        vibrating = true;
        display.vibrate(60000);
    }

    public static void stopVibration() {
        vibrateCount = 0;
        vibrating = false;
        display.vibrate(0);
    }

    public static void toggleVibration() {
        vibrateEnabled = 1 - vibrateEnabled;
        stopVibration();
    }

    public static boolean isVibrationOn() {
        return vibrateEnabled == 1;
    }

    public static boolean isVibrating() {
        return vibrating;
    }

    /**
     * Called once per frame from runFrame; a duration of 3 stops vibration on the third update.
     */
    public static void updateVibration() {
        if (isVibrating()) {
            vibrateCount--;
            if (vibrateCount <= 0) {
                stopVibration();
            }
        }
    }

    /**
     * Any failure, including a missing resource, yields null, which drawImage then skips.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Must be called before loadSpriteSheet or drawSprite, which index these arrays.
     */
    public static void initImages(int count) {
        images = new Image[count][];
        imageNames = new String[count];
        imageSizes = new int[count][][];
    }

    public static int readResourceCountSafe(String name) throws Throwable {
        DataInputStream data = null;
        int count = 0;
        try {
            data = new DataInputStream(instance.getClass().getResourceAsStream(name));
            count = data.readUnsignedShort();
            return count;
        } finally {
            closeInput(data);
        }
    }

    public static boolean isImageSetLoaded(String name, int index) {
        return imageNames != null
            && imageNames[index] != null
            && imageNames[index].compareTo(name) == 0;
    }

    /**
     * Uses the same count, sizes and bytes layout as loadSounds, decoding each item into an image.
     * The name is stored only after every frame is built, so a load that throws is redone on the
     * next call.
     */
    public static void loadSpriteSheet(String name, int index) throws Throwable {
        DataInputStream data = null;
        try {
            if (isImageSetLoaded(name, index)) {
                return;
            }
            unloadImageSet(index);

            data = new DataInputStream(instance.getClass().getResourceAsStream(name));
            int count = data.readUnsignedShort();
            int[] sizes = new int[count];

            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = data.readUnsignedShort();
            }

            images[index] = new Image[sizes.length];
            imageSizes[index] = new int[sizes.length][2];

            for (int i = 0; i < images[index].length; i++) {
                byte[] bytes = new byte[sizes[i]];
                readFully(data, bytes);
                images[index][i] = Image.createImage(bytes, 0, bytes.length);
                imageSizes[index][i][0] = images[index][i].getWidth();
                imageSizes[index][i][1] = images[index][i].getHeight();
                loadedCount++;
            }
            imageNames[index] = new String(name);
        } finally {
            closeInput(data);
        }
    }

    /**
     * Drops references to one set so its images can be collected; an empty set is left alone.
     */
    public static void unloadImageSet(int index) {
        if (images == null || images[index] == null) {
            return;
        }
        for (int i = 0; i < images[index].length; i++) {
            images[index][i] = null;
            if (imageSizes[index] != null && imageSizes[index][i] != null) {
                imageSizes[index][i] = null;
            }
        }
        images[index] = null;
        imageNames[index] = null;
        if (imageSizes[index] != null) {
            imageSizes[index] = null;
        }
    }

    /**
     * Returns 0 for any set or frame that is out of range or not loaded.
     */
    public static int spriteWidth(int setIndex, int imageIndex) {
        if (imageSizes == null
            || 0 > setIndex
            || setIndex >= imageSizes.length
            || imageSizes[setIndex] == null
            || 0 > imageIndex
            || imageIndex >= imageSizes[setIndex].length) {
            return 0;
        }
        return imageSizes[setIndex][imageIndex][0];
    }

    public static int spriteHeight(int setIndex, int imageIndex) {
        if (imageSizes == null
            || 0 > setIndex
            || setIndex >= imageSizes.length
            || imageSizes[setIndex] == null
            || 0 > imageIndex
            || imageIndex >= imageSizes[setIndex].length) {
            return 0;
        }
        return imageSizes[setIndex][imageIndex][1];
    }

    /**
     * Culls against the logical area and draws with a top-left anchor; unlike drawString, offsetX
     * and offsetY are not applied.
     */
    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int left = anchorOffset(0, x, imageWidth, anchor);
        int top = anchorOffset(1, y, imageHeight, anchor);

        if (left + image.getWidth() < 0
            || left > width
            || top + image.getHeight() < 0
            || top > height) {
            return;
        }
        g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Out-of-range or unloaded frames draw nothing.
     */
    public static void drawSprite(Graphics g, int setIndex, int imageIndex, int x, int y, int anchor) {
        if (images == null
            || 0 > setIndex
            || setIndex >= images.length
            || images[setIndex] == null
            || 0 > imageIndex
            || imageIndex >= images[setIndex].length) {
            return;
        }
        drawImage(g, images[setIndex][imageIndex], x, y, anchor);
    }

    /**
     * Draws exactly digits digits, right to left and padded with zeros, using frame baseFrame plus
     * the digit. For 42 with 4 digits, 8-pixel frames and gap 1, total width is 35 and digits land
     * at x+27, x+18, x+9 and x.
     */
    public static void drawNumber(Graphics g, int number, int digits, int digitGap, int setIndex, int baseFrame, int x, int y, int anchor) {
        if (number < 0) {
            return;
        }
        int frameWidth = spriteWidth(setIndex, baseFrame);
        int totalWidth = digits * (frameWidth + digitGap) - digitGap;
        int left = anchorOffset(0, x, totalWidth, anchor);

        for (int i = 0; digits != i; i++) {
            int frameIndex = baseFrame + number % 10;
            number /= 10;
            int digitX = left + totalWidth - (i + 1) * (spriteWidth(setIndex, frameIndex) + digitGap) + digitGap;
            drawSprite(g, setIndex, frameIndex, digitX, anchorOffset(1, y, spriteHeight(setIndex, frameIndex), anchor), Graphics.LEFT);
        }
    }

    /**
     * Keeps reading until the buffer is full or the stream ends, since a single read may return
     * fewer bytes.
     */
    public static int readFully(InputStream input, byte[] buffer) throws Exception {
        int total = 0;
        do {
            int read = input.read(buffer, total, buffer.length - total);
            total += read;
            if (read == -1) {
                break;
            }
        } while (total < buffer.length);
        return buffer.length;
    }

    public static void closeInput(InputStream input) {
        try {
            input.close();
        } catch (Exception e) {
        }
    }

    public static void closeOutput(OutputStream output) {
        try {
            output.close();
        } catch (Exception e) {
        }
    }

    /**
     * Forgets any buffer not yet saved.
     */
    public static void setRecordStore(String name, int size) {
        recordName = name;
        recordSize = size;
        recordBuffer = null;
    }

    /**
     * Returns null when no store is set up, or when the store was empty and a zeroed record of
     * recordSize bytes was just created, so callers then use defaults. Otherwise it reads record 1
     * from a copied byte array, which stays readable after the store closes.
     */
    public static DataInputStream readRecordStream() throws Exception {
        DataInputStream input = null;
        byte[] data;
        RecordStore recordStore = null;

        try {
            if (recordName == null || recordSize <= 0) {
                return input;
            }

            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() == 0) {
                data = new byte[recordSize];
                recordStore.addRecord(data, 0, data.length);
                input = null;
            } else {
                data = recordStore.getRecord(1);
                input = new DataInputStream(new ByteArrayInputStream(data));
            }
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return input;
    }

    /**
     * Only one write may be open; calling again before saveRecord, or without a store set up,
     * throws.
     */
    public static DataOutputStream writeRecordStream() throws Exception {
        DataOutputStream output = null;
        if (recordName != null && recordSize > 0 && recordBuffer == null) {
            recordBuffer = new ByteArrayOutputStream();
            output = new DataOutputStream(recordBuffer);
        }
        if (output == null) {
            throw new Exception("not update streame ! / " + recordName + " / " + recordSize);
        }
        return output;
    }

    /**
     * Writes the buffer as record 1, adding it if the store is empty, then drops the buffer so a
     * new write can start. Without a store or open buffer it does nothing.
     */
    public static void saveRecord() throws Exception {
        RecordStore recordStore = null;
        try {
            if (recordName != null && recordSize > 0 && recordBuffer != null) {
                recordStore = RecordStore.openRecordStore(recordName, true);
                byte[] data = recordBuffer.toByteArray();
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
                recordBuffer.close();
                recordBuffer = null;
            }
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void fillArray(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /**
     * dst must be at least as long as src.
     */
    public static void copyArray(int[] dst, int[] src) {
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i];
        }
    }

    /**
     * Counts digits without the minus sign, so -120 gives 3.
     */
    public static int digitCount(int value) {
        if (value < 0) {
            return Integer.toString(value).length() - 1;
        }
        return Integer.toString(value).length();
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * A value past one end jumps to the other end, not a modulo: with range 0 to 3, -1 gives 3,
     * and 4 or 10 give 0.
     */
    public static int wrapValue(int value, int min, int max) {
        if (value < min) {
            return max;
        }
        if (value > max) {
            return min;
        }
        return value;
    }

    /**
     * Multiply-add step kept to 15 bits, then scaled to 0 up to max - 1; a seed of 16384 with max
     * 10 gives 5. runFrame advances it once per frame.
     */
    public static int nextRandom(int max) {
        randomSeed = randomSeed * 1103515245 + 12345;
        randomSeed &= 32767;
        return randomSeed * max / 32768;
    }

    /**
     * Fixed point with 12 fraction bits: 3 becomes 12288.
     */
    public static int toFixed(int value) {
        if (value < 0) {
            return -((-value) << 12);
        }
        return value << 12;
    }

    /**
     * Shifts the magnitude so negatives round toward zero: -6144, which is -1.5, gives -1 rather
     * than -2.
     */
    public static int fromFixed(int value) {
        if (value < 0) {
            return -((-value) >> 12);
        }
        return value >> 12;
    }

    public static int countChar(String text, char ch) {
        int count = 0;
        int index = 0;
        while (text.indexOf(ch, index) != -1) {
            index = text.indexOf(ch, index) + 1;
            count++;
        }
        return count;
    }

    /**
     * Always returns count + 1 pieces, so "a,,b" gives a, empty and b, and a trailing separator
     * gives an empty last piece.
     */
    public static String[] splitString(String text, char separator) {
        String[] result = new String[countChar(text, separator) + 1];
        for (int i = 0; i < result.length; i++) {
            int index = text.indexOf(separator);
            if (index != -1) {
                result[i] = text.substring(0, index);
                text = text.substring(index + 1);
            } else {
                result[i] = text;
            }
        }
        return result;
    }

    public static int maxStringWidth(String[] values) {
        int max = 0;
        for (int i = 0; i < values.length; i++) {
            int value = stringWidth(values[i]);
            if (max < value) {
                max = value;
            }
        }
        return max;
    }

    public static int maxLineWidth(String text, char separator) {
        return maxStringWidth(splitString(text, separator));
    }

    /**
     * Returns the text as one string with the continuation char inserted where lines break,
     * measured with the current font. Tokens end after a space or a continuation char; one that
     * ends in the char closes the line after it. With "ab cd ef" and room for "ab cd " only, the
     * result is "ab cd |ef" when the char is '|'.
     */
    public static String wrapLines(String text, char continuation, int maxWidth) {
        String result = "";
        String line = "";
        boolean more = true;

        while (more) {
            int space = text.indexOf(' ');
            int delimiter = text.indexOf(continuation);
            String token;
            boolean continued = false;

            if (delimiter != -1 && space != -1) {
                if (delimiter < space) {
                    token = text.substring(0, delimiter + 1);
                    text = text.substring(delimiter + 1);
                    continued = true;
                } else {
                    token = text.substring(0, space + 1);
                    text = text.substring(space + 1);
                }
            } else if (delimiter != -1) {
                token = text.substring(0, delimiter + 1);
                text = text.substring(delimiter + 1);
                continued = true;
            } else if (space != -1) {
                token = text.substring(0, space + 1);
                text = text.substring(space + 1);
            } else {
                token = text;
                more = false;
            }

            if (!continued && stringWidth(line + token) < maxWidth) {
                line += token;
            } else if (!continued) {
                line += continuation;
                result += line;
                line = token;
            } else if (stringWidth(line + token) < maxWidth) {
                line += token;
                result += line;
                line = "";
            } else {
                result = result + line + continuation + token;
                line = "";
            }

            if (!more) {
                result += line;
            }
        }
        return result;
    }

    /**
     * Needs pixelStep above 0 and a font from initFonts. With 10 lines of 12 px in a 60 px view
     * and step 12: scrollMin is -60, 5 pages, a 56 px track, a 28 px bar and scrollBarStep 22938
     * in fixed point.
     */
    public static void setScrollText(String text, int visibleHeight, int pixelStep) {
        int totalHeight = (countChar(text, '\n') + 1) * fontHeight;
        scrollOffset = 0;
        textTotalHeight = totalHeight;
        viewHeight = visibleHeight;
        scrollMax = scrollOffset;
        scrollStep = pixelStep;

        int hiddenHeight = textTotalHeight - viewHeight;
        int pageCount = hiddenHeight / scrollStep;
        if (hiddenHeight % scrollStep != 0) {
            pageCount++;
        }

        if (hiddenHeight <= 0) {
            scrollMin = scrollMax;
        } else {
            scrollMin = scrollMax - hiddenHeight;
            // Java's remainder keeps the sign, so -50 with 12 px lines becomes -48, a whole number
            // of lines.
            scrollMin -= scrollMin % fontHeight;
        }

        scrollBarTop = scrollOffset + 2;
        scrollTrackLength = viewHeight - 4;
        scrollBarPos = toFixed(scrollBarTop);

        // Bar height is the visible share of the track, rounded up.
        scrollBarHeight = viewHeight * scrollTrackLength / textTotalHeight;
        if (viewHeight * scrollTrackLength % textTotalHeight != 0) {
            scrollBarHeight++;
        }

        if (pageCount == 0) {
            scrollBarStep = 0;
        } else {
            // Rounded up so the bar reaches the end of its track by the last page.
            scrollBarStep = (toFixed(scrollTrackLength) - toFixed(scrollBarHeight)) / pageCount;
            if ((toFixed(scrollTrackLength) - toFixed(scrollBarHeight)) % pageCount != 0) {
                scrollBarStep++;
            }
        }

        textLines = splitString(text, '\n');
        firstLine = 0;
        visibleLineCount = viewHeight / fontHeight + 1;
        if (visibleLineCount > textLines.length) {
            visibleLineCount = textLines.length;
        }
    }

    public static void updateScroll() {
        if (isKeyHeld(KEY_UP | KEY_2)) {
            scrollOffset += scrollStep;
            scrollBarPos -= scrollBarStep;
        } else if (isKeyHeld(KEY_DOWN | KEY_8)) {
            scrollOffset -= scrollStep;
            scrollBarPos += scrollBarStep;
        }

        scrollOffset = clamp(scrollOffset, scrollMin, scrollMax);
        scrollBarPos = clamp(scrollBarPos, toFixed(scrollBarTop), toFixed(scrollBarTop + scrollTrackLength - scrollBarHeight));

        firstLine = -(scrollOffset / fontHeight);
        if (firstLine + visibleLineCount >= textLines.length) {
            visibleLineCount = textLines.length - firstLine;
        } else {
            visibleLineCount = viewHeight / fontHeight + 1;
        }
    }

    /**
     * Lines are placed from scrollOffset, so a partial scroll shifts them smoothly; the bar, an
     * outline plus a thumb inset by 2 px, is drawn only when the text can scroll.
     */
    public static void drawScrollArea(Graphics g, int x, int y, int textWidth, int barWidth, int anchor) {
        int left = anchorOffset(0, x, textWidth, anchor);
        int top = anchorOffset(1, y, viewHeight, anchor);

        int lineIndex = firstLine;
        while (lineIndex < firstLine + visibleLineCount - 1) {
            drawString(g, textLines[lineIndex], left, top + scrollOffset + fontHeight * lineIndex, Graphics.LEFT);
            lineIndex++;
        }

        if (scrollMin != scrollMax) {
            int barLeft = left + textWidth - barWidth;
            drawRect(g, barLeft, top, barWidth - 1, viewHeight - 1);
            fillRect(g, barLeft + 2, top + fromFixed(scrollBarPos), barWidth - 4, scrollBarHeight);
        }
    }

    public static void markFrameStart() {
        frameStartTime = System.currentTimeMillis();
    }

    public static void markFrameEnd() {
        frameEndTime = System.currentTimeMillis();
    }

    /**
     * With frameTime 50 and 30 ms used, it sleeps 20 ms; 10 ms or less left, such as 5, gives a 1
     * ms sleep so the thread still yields.
     */
    public static void waitForFrame() {
        long elapsed = frameEndTime - frameStartTime;
        long delay = frameTime - elapsed;
        if (delay > 10L) {
            sleep((int) delay);
        } else {
            sleep(1);
        }
    }

    /**
     * instance must be set first, because initEngine and startThread use it; onInit and the
     * one-second screen set-up both finish before the thread starts.
     */
    public Library(int initialWidth, int initialHeight, int threadMode) {
        instance = this;
        width = initialWidth;
        height = initialHeight;
        initEngine();
        startThread(threadMode);
    }

    public static Library getApp() {
        return instance;
    }

    public void pauseApp() {
    }

    /**
     * showNotify also calls onStart, so onStart can run more than once.
     */
    public void startApp() {
        onStart();
    }

    public void destroyApp(boolean forced) {
    }

    /**
     * The canvas comes first because refreshScreen sets fullScreen, which initCommands reads
     * before attaching its listener to the canvas.
     */
    public static void initEngine() {
        initCanvas();
        resetKeyStates();
        initCommands();
        initFonts(0, 0, 0);
        instance.onInit();
    }

    public static void requestQuit() {
        quitRequested = true;
    }

    public static boolean isQuitRequested() {
        return quitRequested;
    }

    /**
     * Does nothing while state is 2 or 3, so an update never overlaps a paint. Soft key bits are
     * counted after onUpdate, so each is seen by three updates before it is cleared.
     */
    public static void runFrame() {
        if (state == 0) {
            waitForFrame();
            markFrameStart();
            // Addition binds tighter than &, so the counter wraps to 0 instead of going negative.
            frameCount = frameCount + 1 & Integer.MAX_VALUE;
            nextRandom(256);
            updateVibration();
            updateKeys();
            instance.onUpdate();
            state = 1;
            if ((keyStates[0] & KEY_SOFT1) != 0) {
                if (softKey1Ticks > 1) {
                    keyStates[0] &= ~KEY_SOFT1;
                    softKey1Ticks = 0;
                } else {
                    softKey1Ticks++;
                }
            }
            if ((keyStates[0] & KEY_SOFT2) != 0) {
                if (softKey2Ticks > 1) {
                    keyStates[0] &= ~KEY_SOFT2;
                    softKey2Ticks = 0;
                } else {
                    softKey2Ticks++;
                }
            }
        }

        if (state == 1) {
            flushRepaint();
        }
    }

    /**
     * Paints issued by the system in other states are ignored. The frame end is marked after
     * onPaint, so waitForFrame counts both update and paint time.
     */
    public static void paintFrame(Graphics g) {
        if (state == 2) {
            state = 3;
            beginFrame(g);
            applyFont(g);
            instance.onPaint(g);
            endFrame(g);
            if (redrawTicks > 0) {
                redrawTicks--;
            }
            state = 0;
            markFrameEnd();
        }
    }

    public static void sleep(int milliseconds) {
        if (milliseconds > 0) {
            try {
                Thread.sleep(milliseconds);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called once from initEngine, after canvas, commands and fonts exist and before the game
     * thread starts.
     */
    public abstract void onInit();

    /**
     * Called from startApp and each time the canvas is shown.
     */
    public abstract void onStart();

    /**
     * Called once per frame on the game thread, after key masks and vibration are updated.
     */
    public abstract void onUpdate();

    /**
     * Gets a Graphics translated to the logical area, clipped to it and set to the current font.
     */
    public abstract void onPaint(Graphics g);

    public static Library getCurrentLibrary() {
        return instance;
    }

    /**
     * Entry point for the command listener; it only turns a matching label into a soft key bit.
     */
    public static void dispatchCommand(Command command) {
        handleCommand(command);
    }
}
