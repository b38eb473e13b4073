/*
 * Shows a full-screen carousel of ads, each an optional image above word-wrapped description text,
 * and can pass the chosen ad's URL to the platform browser. The canvas runs as its own thread:
 * run() makes it the current display, lays out the first ad and repaints in a loop until a key
 * handler sets finished. Key handlers on the display's event thread move between ads, scroll, and
 * switch between the ad view (state 0) and a confirmation notice (state 1). A second confirm sets
 * launchRequested, so after the loop run() issues the platform request and starts a thread that
 * exits the MIDlet 1.5 seconds later. refreshAd and updateScroll must run after each change of ad,
 * state or size, so that the text, image and scroll limits read by paint stay in step.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdCanvas extends Canvas implements Runnable
{
    /**
     * Shared with the owner so that run() can tell, through owner.worker, which of its two thread
     * roles it is in.
     */
    public AdMidlet owner;
    /**
     * Decoded image of the current ad; null in state 1, or when the ad has no image or it fails to
     * load, so layout then starts with the text.
     */
    private Image currentImage;
    /**
     * Lines produced by wrapText for the current ad or notice; null before the first wrap.
     */
    private String[] wrappedText;
    /**
     * Strip of square frames, each as wide as the strip is tall; paint selects frame k by drawing
     * at minus k frame widths inside a one-frame clip.
     */
    private Image icons;
    private Image backImage;
    private Image getImage;
    private Font font;
    /**
     * Set by key handling on the event thread and polled by the run() loop, which ends once it is
     * true.
     */
    private boolean finished    = false;
    private AdItem[] ads;
    /**
     * Position in ads; previousAd and nextAd wrap it around at both ends.
     */
    private int index           = 0;
    /**
     * Vertical offset added to all content: 0 at the top, down to -maxScroll at the bottom, or
     * positive to center content shorter than the visible area.
     */
    private int scrollY         = 0;
    private int maxScroll       = 0;
    private boolean launchRequested = false;
    /**
     * 0 shows the current ad and 1 shows the localized launch notice; openUrl raises it and select
     * lowers it.
     */
    private int state           = 0;
    
    /**
     * Loads the two soft-key images; a failed load leaves that field null, and paint then skips
     * drawing that button.
     */
    private void loadImages()
    {
        try
        {
            backImage = Image.createImage("/ad_sk_back.png");
        }
        catch (IOException ex)
        {
        }
        
        try
        {
            getImage = Image.createImage("/ad_sk_get.png");
        }
        catch (IOException ex)
        {
        }
    }

    
    /**
     * Prepares only the icon strip and the font here; run() loads the soft-key images later on the
     * canvas thread.
     */
    public AdCanvas(AdMidlet owner, AdItem[] ads)
    {
        this.owner = owner;
        this.ads = ads;
        try
        {
            this.icons  = Image.createImage("/ad_icons.png");
        }
        catch (IOException ex)
        {
        }
        
        this.font = Font.getDefaultFont();
    }
    
    /**
     * Serves two thread roles, told apart by comparing the current thread with owner.worker.
     */
    public final void run()
    {
        try
        {
            if (Thread.currentThread() == owner.worker)
            {
                try
                {
                    // Waits 1.5 seconds after the platform request before ending the MIDlet.
                    Thread.sleep(1500);
                    AdMidlet.midlet.notifyDestroyed();
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                loadImages();
                setFullScreenMode(true);
                Display.getDisplay(AdMidlet.midlet).setCurrent(this);
                
                // Runs after full-screen mode is set, so the first layout reads the canvas size in
                // that mode.
                refreshAd();
                // Repaints continuously rather than on change, because paint reads the current
                // time to animate the icons; serviceRepaints waits for each paint to finish.
                while (!finished)
                {
                    repaint();
                    serviceRepaints();
                }
                
                if (launchRequested)
                {
                    try
                    {
                        // If the platform cannot handle the URL, the exception skips starting the
                        // exit thread and the ad screen simply closes.
                        AdMidlet.midlet.platformRequest(ads[index].url);
                        // worker is assigned before start(), so the new thread sees itself as
                        // owner.worker and takes the exit branch.
                        owner.worker = new Thread(this);
                        owner.worker.start();
                    }
                    catch (ConnectionNotFoundException ex)
                    {
                    }
                }
                releaseImages();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops the ad image and the icon strip once the loop has ended; the soft-key images stay
     * referenced.
     */
    private void releaseImages()
    {
        // Null these so that the GC can deallocate them.
        currentImage = null;
        icons = null;
    }
    
    /**
     * Acts only in state 0 and wraps from the first ad to the last; for example, index 0 with 3
     * ads becomes 2.
     */
    private void previousAd()
    {
        if (state == 0)
        {
            --index;
            if (index < 0)
            {
                index = ads.length - 1;
            }

            refreshAd();
        }
    }
    
    /**
     * Acts only in state 0 and wraps from the last ad back to 0.
     */
    private void nextAd()
    {
        if (state == 0)
        {
            ++index;
            if (index >= ads.length)
            {
                index = 0;
            }

            refreshAd();
        }
    }
        
    /**
     * Drops the old image and text and requests garbage collection before the next image is
     * decoded, so both are not held at once.
     */
    private void refreshAd()
    {
        // So that GC can do its thing
        currentImage = null;
        wrappedText = null;
        System.gc();
        
        if (state == 0)
        {
            // Load new stuff
            try
            {
                if (ads[index].description != null)
                {
                    // Skips wrapping while the canvas reports zero width; sizeChanged calls
                    // refreshAd again and rewraps then. Lines take 7/8 of the width, for example
                    // 154 pixels on a 176-pixel screen.
                    if (getWidth() > 0)
                    {
                        wrappedText = wrapText(ads[index].description, font, getWidth() * 7 / 8);
                    }
                }
            }
            catch (Exception ex)
            {
            }
            
            try
            {
                if (ads[index].image != null)
                {
                    currentImage = Image.createImage(ads[index].image);
                }
            }
            catch (IOException ex)
            {
            }
        }
        else if (state == 1)
        {
            // The notice has no image, because currentImage was cleared above; entry 4 of a
            // language block is the launch warning.
            wrappedText = wrapText( AdMidlet.getString( 4 ), font, getWidth() * 7 / 8 );
        }
            
        // Update view
        updateScroll();
    }
    
    /**
     * Steps a tenth of the visible height toward 0, for example 20 pixels when 200 are visible;
     * does nothing when the content fits.
     */
    private void scrollUp()
    {
        if (maxScroll > 0)
        {
            this.scrollY += getVisibleHeight() / 10;
            if (scrollY > 0)
            {
                scrollY = 0;
            }
        }
    }
    
    /**
     * Steps down, clamped at -maxScroll: with maxScroll 50 and a step of 20, presses give -20,
     * -40, then -50.
     */
    private void scrollDown()
    {
        if (maxScroll > 0)
        {
            this.scrollY -= getVisibleHeight() / 10;
            if (scrollY < -maxScroll)
            {
                scrollY = -maxScroll;
            }
        }
    }
    
    /**
     * Tests key codes before game actions and returns at once, so a key code matching both
     * triggers only its key-code action.
     */
    public final void keyPressed(int keyCode)
    {
        // Number keys and configured soft keys
        if (keyCode == KEY_NUM4)
        {
            previousAd();
            return;
        }
        if (keyCode == KEY_NUM6)
        {
            nextAd();
            return;
        }
        if (keyCode == KEY_NUM2)
        {
            scrollUp();
            return;
        }
        if (keyCode == KEY_NUM8)
        {
            scrollDown();
            return;
        }
        // The right soft key, the configured fire key and 5 all confirm: the first press shows the
        // notice and the second launches.
        if (keyCode == AdMidlet.softKeyRight || keyCode == AdMidlet.fireKey ||
            keyCode == KEY_NUM5)
        {
            openUrl();
            return;
        }
        if (keyCode == AdMidlet.softKeyLeft)
        {
            select();
            return;
        }

        // Game actions
        int action;
        // At most one of these branches matches, since action holds a single value.
        if ((action = getGameAction(keyCode)) == LEFT)
        {
            previousAd();
        }
        if (action == RIGHT)
        {
            nextAd();
        }
        if (action == DOWN)
        {
            scrollDown();
        }
        if (action == UP)
        {
            scrollUp();
        }
        
        if (action == FIRE)
        {
            // FIRE confirms only when the configured fire key equals the FIRE constant itself.
            if (AdMidlet.fireKey == FIRE)
            {
                openUrl();
            }
        }
    }
    
    /**
     * In state 0, closes the ad screen without launching; in state 1, returns to the ad view and
     * lays it out again.
     */
    private void select()
    {
        if (state == 0)
        {
            finished = true;
        }
        else
        {
            state--;
            refreshAd();
        }
    }
    
    /**
     * Ignored for ads without a URL. The first call only switches to the notice; a call from the
     * notice sets launchRequested before finished, so run() sees both once the loop ends.
     */
    private void openUrl()
    {
        if (ads[index].url != null)
        {
            if (state == 1)
            {
                launchRequested = true;
                finished = true;
            }
            else
            {
                state = 1;
                refreshAd();
            }            
        }
    }
    
    /**
     * Greedy word wrap in two passes with identical break logic: the first counts lines to size
     * the array and the second fills it. Any change to one pass must be mirrored in the other, or
     * the fill overruns the array or leaves nulls. Text that already fits is returned as a single
     * line.
     */
    private String[] wrapText(String str, Font font, int linewidth)
    {
        // Returned unchanged when a NullPointerException is thrown, for example for a null string.
        String lines[] = new String[] { "" };
        
        try {
            if (font.stringWidth(str) <= linewidth)
            {
                lines = new String[1];
                lines[0] = replaceUnderscores(str);
            }
            else
            {
                // first pass - count how many lines we need. Streamlining, baby!
                int strLen = str.length();
                int begin = 0;
                int curIndex = 0;
                int linecount = 0;

                while (curIndex < strLen)
                {
                    // Searches from one past curIndex, so the space ending the previous word is
                    // skipped and the end of the next word is found; the last word ends at the
                    // string end.
                    int endIndex = str.indexOf(' ', curIndex + 1);
                    // DICKHEAD! When there's no more spaces, it returns -1!
                    if (endIndex == -1)
                    {
                        endIndex = strLen;
                    }

                    // Checks whether the pending line, up to the end of the next word, reaches the
                    // width limit.
                    if (font.substringWidth(str, begin, endIndex - begin) >= linewidth)
                    {
                        // A single word that alone reaches the limit is taken whole, so the scan
                        // still advances.
                        if (curIndex <= begin)
                        {
                            curIndex = endIndex;
                        }

                        int underscoreIndex;
                        // An underscore in the pending line moves the cut to that underscore.
                        if ((underscoreIndex = str.substring(begin, curIndex).indexOf('_')) != -1)
                        {
                            curIndex = begin + underscoreIndex;
                        }                    

                        // Steps past the space or underscore at the cut, so it starts neither
                        // line.
                        ++curIndex;
                        begin = curIndex;
                        ++linecount;
                    }
                    else
                    {
                        curIndex = endIndex;
                    }
                }

                // to handle the remaining string
                if (begin < strLen)
                {
                    ++linecount;
                }

                // allocate the lines array
                lines = new String[linecount];
                // reinitialize the tracking variables
                begin = 0;
                curIndex = 0;
                linecount = 0;

                //second pass - fill the lines
                while (curIndex < strLen)
                {
                    int endIndex = str.indexOf(' ', curIndex + 1);
                    // DICKHEAD! When there's no more spaces, it returns -1!
                    if (endIndex == -1)
                    {
                        endIndex = strLen;
                    }

                    if (font.substringWidth(str, begin, endIndex - begin) >= linewidth)
                    {
                        if (curIndex <= begin)
                        {
                            curIndex = endIndex;
                        }
                        lines[linecount] = str.substring(begin, curIndex);

                        int underscoreIndex;
                        // Cutting at the first underscore makes underscores act as line breaks;
                        // with two in a row, the second starts the next pending line, so the next
                        // cut there can give an empty line.
                        if ((underscoreIndex = lines[linecount].indexOf('_')) != -1)
                        {
                            curIndex = begin + underscoreIndex;
                            lines[linecount] = str.substring(begin, curIndex);
                        }                    

                        ++curIndex;
                        begin = curIndex;
                        ++linecount;
                    }
                    else
                    {
                        curIndex = endIndex;
                    }
                }

                if (begin < strLen)
                {
                    // Only the final line has its underscores turned into spaces; earlier lines
                    // were cut before theirs.
                    lines[linecount] = replaceUnderscores(str.substring(begin));
                }
            }
        } catch (NullPointerException ex) {;}
        
        

        
        return lines;
    }
    
    /**
     * Replaces each underscore with a space, one at a time from the left; for example, a_b_c
     * becomes a b c.
     */
    private static String replaceUnderscores(String input)
    {
        int underscoreIndex;
        while ((underscoreIndex = input.indexOf('_')) != -1)
        {
            input = (underscoreIndex > 0 ? input.substring(0, underscoreIndex) : "") + " " + input.substring(underscoreIndex + 1);
        }
        
        return input;
    }
    
    
    /**
     * Draws content clipped above the soft-key strip, then the scrollbar, the animated icons and
     * the soft-key images, each under its own clip.
     */
    public final void paint(Graphics gfx)
    {
        // One timestamp drives both icon animations in this frame.
        long time = System.currentTimeMillis();
        
        // Clear background
        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, getWidth(), getHeight() + 3);
        gfx.setColor(0xffffff);
        
        int width = getWidth();
        int height = getHeight();
        int halfW = width / 2;
        int halfH = height / 2;        

        // Draw the various content elements
        gfx.setClip(0, 0, getWidth(), getHeight() - backImage.getHeight());
        // The clip set just above keeps the image and text out of the bottom strip, which is as
        // tall as the back image.
        if (currentImage != null)
        {
            gfx.drawImage(currentImage, halfW - currentImage.getWidth() / 2, scrollY, Graphics.LEFT | Graphics.TOP);
        }
        if (wrappedText != null)
        {
            for (int i = 0; i < wrappedText.length; ++i)
            {
                int textWidth = font.stringWidth(wrappedText[i]);
                // Lines stack below the image one font height apart, 2 pixels lower, and all are
                // shifted by scrollY.
                gfx.drawString(wrappedText[i], halfW - textWidth / 2, scrollY + (currentImage != null ? currentImage.getHeight() : 0) + i * font.getHeight() + 2, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // Scrollbar
        if (maxScroll > 0)
        {
            int scrollAreaHeight = getHeight();
            // The bar spans the full height unless the get button is shown, in which case it spans
            // only the visible height.
            if (getImage != null && ads[index].url != null)
            {
                scrollAreaHeight = getVisibleHeight();
            }
            // Bar length is the visible share of the content: an area of 200 and maxScroll of 50
            // give 200*200/250 = 160, and at scrollY -50 the bar starts at 200*50/250+1 = 41.
            int scrollbarHeight = scrollAreaHeight * scrollAreaHeight / (maxScroll + scrollAreaHeight);
            int scrollbarY = scrollAreaHeight * ( - scrollY) / (maxScroll + scrollAreaHeight) + 1;
            int scrollbarX = getWidth() - 2;
            gfx.setClip(0, 0, getWidth(), scrollAreaHeight);
            gfx.setColor(0x3388);
            gfx.fillRect(scrollbarX, 0, 2, scrollAreaHeight);
            gfx.setColor(0x0000bbff);
            gfx.fillRect(scrollbarX, scrollbarY, 2, scrollbarHeight);
        }
        
        // Draw animated arrows and icons
        gfx.setColor(0xffffff);
        if (icons != null)
        {
            int iconWidthHeight = icons.getHeight();

            // Selection arrows
            if (state == 0 && ads.length > 1)
            {
                // Bit 10 of the time flips about once a second, shifting each side arrow by one
                // pixel.
                int deltaMillis = (int) (time) + 500;
                int leftOffset = 1 - ((deltaMillis >> 10) & 1);
                int arrowY = halfH;
                int rightArrowX = width - iconWidthHeight;
                // Moves the right icons clear of the 2-pixel scrollbar when one is drawn.
                rightArrowX -= maxScroll > 0 ? 2 : 0;
                rightArrowX -= 0;
                int rightOffset = rightArrowX - 1 + ((deltaMillis >> 10) & 1);
                int baseX = 0;
                int baseY = arrowY;

                // Frame 0 is drawn below the midline and frame 1 above it, within a two-frame-high
                // clip; the right side does the same with frames 2 and 3.
                gfx.setClip(baseX, arrowY - iconWidthHeight, iconWidthHeight, iconWidthHeight * 2);
                gfx.drawImage(icons, leftOffset - 0 * iconWidthHeight, baseY, Graphics.LEFT | Graphics.TOP);
                gfx.drawImage(icons, baseX - 1 * iconWidthHeight, baseY - iconWidthHeight, Graphics.LEFT | Graphics.TOP);

                gfx.setClip(rightArrowX, arrowY - iconWidthHeight, iconWidthHeight, iconWidthHeight * 2);
                gfx.drawImage(icons, rightOffset - 2 * iconWidthHeight, baseY, Graphics.LEFT | Graphics.TOP);
                gfx.drawImage(icons, rightArrowX - 3 * iconWidthHeight, baseY - iconWidthHeight, Graphics.LEFT | Graphics.TOP);
            }       

            // Frame 4 is drawn centered at the bottom, shown for 333 ms and hidden for 333 ms,
            // only for ads with a URL.
            if (ads[index].url != null && (time / 333) % 2 == 0)
            {
                int arrowX = (getWidth() - iconWidthHeight) / 2;
                int arrowY = getHeight() - iconWidthHeight;
                gfx.setClip(arrowX, arrowY, iconWidthHeight, iconWidthHeight);
                gfx.drawImage(icons, arrowX - 4 * iconWidthHeight, arrowY, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // Draw back and get buttons
        gfx.setClip(0, 0, getWidth(), getHeight());
        if (backImage != null)
        {
            gfx.drawImage(backImage, 0, height - backImage.getHeight(), Graphics.LEFT | Graphics.TOP);

        }

        // The get button appears only when the current ad has a URL, matching openUrl, which
        // ignores ads without one.
        if (getImage != null && ads[index].url != null)
        {
            gfx.drawImage(getImage, width - getImage.getWidth(), height - getImage.getHeight(), Graphics.LEFT | Graphics.TOP);            
        }
    }
    
    /**
     * Rewraps and recomputes scrolling, since the wrap width and the visible height both depend on
     * the size.
     */
    public final void sizeChanged(int w, int h)
    {
        refreshAd();
    }

    /**
     * Resets to the top and sets maxScroll to the content height beyond the visible area. Content
     * that fits is centered instead: an image of 100 plus 3 lines of 15 gives 145, so with 200
     * visible, maxScroll is 0 and scrollY is (200-145)/2 = 27.
     */
    private void updateScroll()
    {
        this.scrollY = 0;
        int heightNeeded = (currentImage != null ? currentImage.getHeight() : 0) + (wrappedText != null ? wrappedText.length : 0) * font.getHeight();
        this.maxScroll = heightNeeded - getVisibleHeight();
        if (maxScroll < 0)
        {
            maxScroll = 0;
            scrollY = (getVisibleHeight() - heightNeeded) / 2;
        }
    }
    
    /**
     * Height above the bottom strip kept for the soft-key images.
     */
    private int getVisibleHeight()
    {
        return getHeight() - backImage.getHeight();
    }
}
