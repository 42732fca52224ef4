package com.WelroFen;

import gfx.Graphics;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Debug Overlay implements debug only graphical indicators,
 * enabled by the bits of {@link #debugFlags}.
 */
public class DebugOverlay
{
    /**
     * Bit flags selecting which debug indicators are drawn.
     */
    public static int debugFlags = 0;

    /**
     * Timing measurement storage.
     */
    public static Hashtable timings = new Hashtable();

    /**
     * Label for current timing operation.
     */
    public static String timerLabel;

    /**
     * Time at which timing operation started.
     */
    public static long startTime;

    /**
     * Line-item debug messages.
     */
    public static String[] messages = new String[10];

    /**
     * Frames are counted per render call. fps shows the count from the last window longer than
     * 1000 ms.
     */
    public static int fps = 0;
    public static int frames = 0;

    public static long fpsWindowStart = 0;

    public static void reset()
    {
        debugFlags = 0;
        timings = new Hashtable();
        startTime = 0;
        timerLabel = null;
        messages = new String[10];
        fps = 0;
        frames = 0;
        fpsWindowStart = 0;
    }

    /**
     * Sets the line specific line item debug message.
     *
     * @param idx The 0-based line (0-9)
     * @param str The line message (can be {@code null} to disable)
     */
    public static void setMessage(int idx, String str)
    {
        // idx must be 0 to 9. Any other value throws ArrayIndexOutOfBoundsException.
        messages[idx] = str;
    }

    /**
     * Draws the debug indicators enabled in {@link #debugFlags}.
     *
     * @param g Graphics to draw on
     */
    public static void render(Graphics g)
    {
        // Flag bits: 0x80 status text, 8 frame rate, 0x20 timings, 0x10, 0x100 or 0x200 messages,
        // 0x40 touch regions.
        if ((debugFlags & 0x80) != 0)
        {
            g.setColor(0xff00);
            String str = GameScreen.getInstance().statusText;
            if (str != null) g.drawString(str, 0, 0, 0);
        }
        if ((debugFlags & 8) != 0)
        {
            frames++;
            if (System.currentTimeMillis() - fpsWindowStart > 1000)
            {
                fps = frames;
                frames = 0;
                fpsWindowStart = System.currentTimeMillis();
            }

            g.setColor(255, 0, 0);
            g.drawString("FPS:" + fps, 200, 25, 0);
        }
        // y is shared, so the messages start below the timing lines.
        int y = 0;

        if ((debugFlags & 0x20) != 0)
        {
            for (Enumeration e = timings.keys(); e.hasMoreElements(); y += g.getFont().getHeight() + 1)
            {
                Object n = e.nextElement();
                g.setColor(0xFFFFFF);
                g.drawString(n.toString() + ": " + timings.get(n), 0, y, 0);
            }
        }
        if ((debugFlags & 0x10) != 0
                || (debugFlags & 0x100) != 0
                || (debugFlags & 0x200) != 0)
        {
            for (int x = 0; x < messages.length; x++)
            {
                if (messages[x] != null)
                {
                    g.setColor(0xFFFFFF);
                    g.drawString(messages[x], 0, y, 0);
                    y += g.getFont().getHeight() + 1;

                }
            }
        }

        if ((debugFlags & 0x40) != 0)
        {
            for (int x = 0; x < 16; x++)
            {
                g.setColor(0xFF0000);
                // Each of the 16 regions is five ints: left, top, right, bottom, and a flag that
                // must be non-zero for the region to be drawn. Left is clamped to 0, and a width
                // over 480 is cut down.
                if (GameScreen.touchRegions != null && GameScreen.touchRegions[x * 5 + 4] != 0)
                {
                    int ax = GameScreen.touchRegions[x * 5];
                    int bx = GameScreen.touchRegions[x * 5 + 2] - GameScreen.touchRegions[x * 5];

                    if (ax < 0) ax = 0;
                    if (bx > 480) bx = 480 - 1;

                    g.fillRect(ax, GameScreen.touchRegions[x * 5 + 1], bx,
                            GameScreen.touchRegions[x * 5 + 3] - GameScreen.touchRegions[x * 5 + 1]);
                }

            }
        }
    }

    /**
     * Begin timing operation.
     *
     * @param str Timer label
     */
    public static void beginTiming(String str)
    {
        // A pending timer is closed first, so only one label runs at a time. The earlier label
        // records time up to this call.
        if (timerLabel != null)
        {
            endTiming();
        }

        timerLabel = str;
        startTime = GameUtil.elapsedTime();
    }

    /**
     * End current timing operation.
     */
    public static void endTiming()
    {
        // Needs an open timer, because Hashtable rejects a null label with NullPointerException.
        long curTime = GameUtil.elapsedTime();
        timings.put(timerLabel, new Long(curTime - startTime));
        timerLabel = null;
    }
}
