/*
 * Shows a screen for the current world in state 1, 3 or 4: the wrapped world title, a nine-slice
 * panel with an icon and a message, a line that scrolls back and forth when too wide, and soft
 * keys for the state. Callers queue a state with processState, which also sets the play timer and
 * counts plays per world in record "pc". processFrame applies the queued state, acts on the key
 * caught by onKeyEvent and returns 3 or 4 when the screen ends, dropping its images and text.
 * addElapsed runs the timer and queues state 1 when time is up.
 */
package Arcade;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Runnable
{
    private Marker currentHandler;
    private Marker[] handlers;
    private String url;
    /**
     * Shown state; pendingState and pendingKey at -1 mean nothing is queued.
     */
    private int state = 3;
    private int pendingState;
    private int elapsed;
    /**
     * In milliseconds; 0 turns the timer off in addElapsed.
     */
    private int timeLimit;
    private boolean timing;
    private int plays;
    private int maxPlays;
    private boolean resourcesLoaded;
    private boolean contentReady;
    private Image[] images;
    private String lines[];
    private String subtitle;
    private String message;
    private String scrollingLine;
    private boolean useAltFont = false;
    private Image icon;
    private int scrollOffset = 0;
    private int pendingKey;
    private Font titleFont;
    private Font bodyFont;
    private boolean finished = false;

    public GameScreen()
    {
        pendingState = -1;
        pendingKey = -1;
        registerKeys();
    }

    /**
     * Inputs 3 and 5 queue states 3 and 1 and return true; 4 opens the URL resource if present and
     * queues state 4; 2 reads the limits and returns true only when the play count passes its
     * maximum.
     */
    public final boolean processState(int i)
    {
        switch(i)
        {
        case 3: // '\003'
            pendingState = 3;
            timing = false;
            return true;

        case 5: // '\005'
            pendingState = 1;
            timing = false;
            return true;

        case 4: // '\004'
            if(DCArcade.getStringResource(10) != null)
            {
                launchUrl();
                pendingState = 4;
            }
            timing = false;
            return false;

        case 2: // '\002'
            String s;
            // The resource is in seconds: "90" gives 90000 ms; without it the limit is 60000.
            if((s = DCArcade.getStringResource(11)) != null)
                timeLimit = Integer.parseInt(s) * 1000;
            else
                timeLimit = 60000;
            if((s = DCArcade.getStringResource(12)) != null)
            {
                maxPlays = Integer.parseInt(s);
                // A maximum of 0 keeps no count. Counts are one byte per world in record "pc",
                // indexed by currentWorld.
                if(maxPlays != 0)
                {
                    byte abyte0[];
                    if((abyte0 = ArcadeCanvas.readRecord("pc")) != null)
                        plays = abyte0[DCArcade.currentWorld];
                    else
                        abyte0 = new byte[DCArcade.worldNames.length - 1];
                    plays++;
                    abyte0[DCArcade.currentWorld] = (byte)plays;
                    ArcadeCanvas.setWritesEnabled(true);
                    ArcadeCanvas.writeRecord("pc", abyte0);
                    // Example: maxPlays 3 and a stored count of 3 give plays 4, which queues state
                    // 1 and returns true.
                    if(plays > maxPlays)
                    {
                        pendingState = 1;
                        return true;
                    }
                }
            }
            ArcadeCanvas.setWritesEnabled(false);
            elapsed = 0;
            break;
        }
        return false;
    }

    public final int processFrame(int i)
    {
        int result = 0;
        boolean flag1 = false;
        // The state queued since the last frame is applied first, so images and text exist before
        // keys are read and before the next paint.
        applyPendingState();
        advanceScroll(i);
        // One key per frame: 19 starts a fresh timer when in state 3 and ends with 4, 24 opens the
        // URL, 13 ends with 4, and 6 ends with 3 and asks for a restart; the key is then cleared.
        if(pendingKey != -1)
            if(pendingKey == 19)
            {
                if(state == 3)
                {
                    elapsed = 0;
                    timing = true;
                }
                result = 4;
            } else
            if(pendingKey == 24)
                launchUrl();
            else
            if(pendingKey == 13)
            {
                result = 4;
                timing = false;
            } else
            if(pendingKey == 6)
            {
                result = 3;
                flag1 = true;
                timing = false;
            }
        pendingKey = -1;
        // In state 4 the screen ends with 4 whatever the key.
        if(state == 4)
        {
            result = 4;
            timing = false;
        }
        // Ending resets state to 3 and drops images, fonts and handlers, so the next changeState
        // loads them again.
        if(result != 0)
        {
            state = 3;
            ArcadeCanvas.clearSoftKeys();
            clearAll();
            currentHandler = null;
            handlers = null;
        }
        if(finished)
        {
            timing = false;
            DCArcade.getInstance().setState(3);
        }
        // The restart comes after the cleanup; any exception from it is ignored.
        if(flag1)
            try
            {
                timing = false;
                DCArcade.requestRestart();
            }
            catch(Exception ex) { }
        return result;
    }

    public final void run()
    {
    }

    public final void paint(Graphics g)
    {
        switch(state)
        {
        default:
            paintContent(g);
            break;

        case 4: // '\004'
            drawBackground(g, 0, 0, ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
            break;
        }
    }

    public final void onKeyEvent(int i, int j)
    {
        // Type 3 stores the key code as given; type 0 with a key mapped to 53 becomes 24 in state
        // 1 or 19 in state 3, the codes registerKeys and setSoftKeys use.
        if(j == 3)
        {
            pendingKey = i;
            return;
        }
        if(j == 0 && ArcadeCanvas.mapKeyToDigit(i) == 53)
            if(state == 1)
                pendingKey = 24;
            else
            if(state == 3)
                pendingKey = 19;
    }

    public final void addElapsed(int i)
    {
        // Example: limit 60000, elapsed 59990, frame 25 gives 60015, over the limit, so state 1 is
        // queued, timing stops and the MIDlet gets state 5. Reaching the limit exactly is not yet
        // over.
        if(!timing || timeLimit == 0)
            return;
        elapsed += i;
        if(elapsed > timeLimit)
        {
            pendingState = 1;
            timing = false;
            ArcadeCanvas.stopMusicPlayer();
            GameMidlet.getInstance().setState(5);
        }
    }

    public final String getLabel()
    {
        String s;
        return s = ArcadeCanvas.getStringInLang(86, 0);
    }

    public final int getDefaultLevel()
    {
        return 0;
    }

    private final void paintContent(Graphics g)
    {
        // Nothing is drawn until changeState has loaded resources or built text.
        if(!resourcesLoaded && !contentReady)
            return;
        int i = ArcadeCanvas.getScreenWidth();
        int j = ArcadeCanvas.getScreenHeight();
        g.setFont(titleFont);
        int k;
        // k is the top of the panel frame, a title line height plus 32 from the top; l equals k.
        int l = (k = titleFont.getHeight() + 32) + (titleFont.getHeight()) * 0;
        g.setColor(0);
        g.fillRect(0, 0, i, j);
        g.setColor(5592405);
        drawBackground(g, 0, 0, i, j);
        if(lines != null)
        {
            for(int i1 = 0; i1 < lines.length; i1++)
                g.drawString(lines[i1], i >> 1, 0 + 8 * (3 - lines.length) + i1 * (titleFont.getHeight() + 2), 17);

        }
        // The panel is seven eighths of the screen width, 210 on a 240 wide screen, and ends a
        // line height plus 8 above the bottom.
        int l1 = i - (i >> 3);
        drawFrame(g, images[1], i >> 1, k, l1, j - k - ArcadeCanvas.getLineHeight() - 8, 17);
        // The box bottom sits 32 plus a line height above the screen bottom; it is 32 narrower
        // than the panel and as tall as the title font or twice the box image, whichever is
        // larger.
        int i2 = j - ArcadeCanvas.getLineHeight() - 32;
        int j2 = i >> 1;
        int k2 = l1 - 32;
        int l2 = (titleFont.getHeight() + 0);
        if(images[2].getHeight() << 1 > l2)
            l2 = (images[2].getHeight() << 1);
        drawFrame(g, images[2], j2, i2, k2, l2, 33);
        if(useAltFont)
            g.setFont(bodyFont);
        int k1 = g.getFont().stringWidth(scrollingLine);
        // i3 is how far the text overflows the inner width, the box width less 8; j3 centres it
        // vertically.
        int i3 = k1 - (k2 - 8);
        int j3 = 0;
        j3 = 0 + ((l2 - (g.getFont()).getHeight()) >> 1);
        // top of the scrolling line box
        i2 -= l2;
        if(i3 > 0)
        {
            int l3;
            // Position grows 4 px per 1000 units of scrollOffset and reverses at each multiple of
            // i3. Example: i3 50, scrollOffset 15000 gives l3 60; 60 / 50 = 1 is odd, so k3 = 50 -
            // 10 = 40.
            boolean flag1 = (l3 = scrollOffset * 4 / 1000) / i3 % 2 == 0;
            int k3;
            if(flag1)
                k3 = l3 % i3;
            else
                k3 = i3 - l3 % i3;
            g.setClip((i - (k2 - 8)) >> 1, i2, k2 - 8, l2);
            g.drawString(scrollingLine, ((i - (k2 - 8)) >> 1) - k3, i2 + j3, 20);
            g.setClip(0, 0, ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
        } else
        {
            g.drawString(scrollingLine, i >> 1, i2 + j3, 17);
        }
        g.setFont(titleFont);
        i2 += 0;
        // Stacked above the box, bottom-anchored (33 is HCENTER|BOTTOM): message, subtitle one
        // title line higher, then the icon centred between the panel top l and the space left.
        if(message != null)
            g.drawString(message, i >> 1, i2, 33);
        i2 -= (titleFont.getHeight() + 0);
        if(subtitle != null)
        {
            g.setFont(bodyFont);
            g.drawString(subtitle, i >> 1, i2, 33);
        }
        int j4 = i2 -= (bodyFont.getHeight());
        if(icon != null)
        {
            int k4 = l + (j4 - l >> 1);
            g.drawImage(icon, i >> 1, k4, 3);
        }
    }

    private void enterState(int i)
    {
        // Each state change resets the scroll and wraps the title again to the screen width less
        // 24.
        scrollOffset = 0;
        lines = MenuPanel.wrapText(DCArcade.getTitle(DCArcade.currentWorld), titleFont, ArcadeCanvas.getScreenWidth() - 24);
        // State 3 puts the time limit in whole seconds into the scrolling line; state 1 uses the
        // alternate font. State 4 sets only soft keys and leaves contentReady false, and paint
        // draws just the background for it.
        switch(i)
        {
        case 3: // '\003'
            subtitle = null;
            message = ArcadeCanvas.getStringInLang(88, 0);
            scrollingLine = ArcadeCanvas.formatArgs(ArcadeCanvas.getStringInLang(78, 0), new String[] {
                (new StringBuffer()).append("").append(timeLimit / 1000).toString()
            });
            useAltFont = false;
            icon = images[3];
            setSoftKeys(i);
            contentReady = true;
            break;

        case 1: // '\001'
            subtitle = ArcadeCanvas.getStringInLang(88, 0);
            message = ArcadeCanvas.getStringInLang(81, 0);
            scrollingLine = ArcadeCanvas.getStringInLang(87, 0);
            useAltFont = true;
            icon = images[4];
            setSoftKeys(i);
            contentReady = true;
            break;

        case 4: // '\004'
            setSoftKeys(i);
            break;
        }
    }

    // Draws a nine-slice frame: the image holds 9 tiles side by side (4 corners, 4 edges, centre).
    private final void drawFrame(Graphics g, Image image, int i, int j, int k, int l, int i1)
    {
        if(image == null)
            return;
        int j1 = i;
        int k1 = j;
        int l1 = image.getWidth() / 9;
        int i2 = image.getHeight();
        // Anchor bits as in Graphics: 8 (RIGHT) and 1 (HCENTER) move the left edge by the full or
        // half width, 0x20 (BOTTOM) and 2 (VCENTER) move the top by the full or half height.
        if((i1 & 8) != 0)
            j1 -= k;
        else
        if((i1 & 1) != 0)
            j1 -= k >> 1;
        if((i1 & 0x20) != 0)
            k1 -= l;
        if((i1 & 2) != 0)
            k1 -= l >> 1;
        int j2 = ((j1 + k) - l1);
        int k2 = ((k1 + l) - i2);
        // Tiles 0 to 3 are the top-left, top-right, bottom-left and bottom-right corners, 6 and 7
        // the top and bottom edges, 4 and 5 the left and right edges, 8 the centre.
        drawTile(g, image, j1, k1, l1, i2, l1, i2, 0);
        drawTile(g, image, j2, k1, l1, i2, l1, i2, 1);
        drawTile(g, image, j1, k2, l1, i2, l1, i2, 2);
        drawTile(g, image, j2, k2, l1, i2, l1, i2, 3);
        int k3 = j1 + l1;
        // Whole edge tiles, then one cut to width i5. Example: width 100, tile 10: j2 is 90 from
        // the left, the loop draws at 10 to 70, stops at 80, and i5 = 10 fills the gap.
        for(; k3 < j2 - l1; k3 += l1)
        {
            drawTile(g, image, k3, k1, l1, i2, l1, i2, 6);
            drawTile(g, image, k3, k2, l1, i2, l1, i2, 7);
        }

        int i5 = j2 - k3;
        drawTile(g, image, k3, k1, l1, i2, i5, i2, 6);
        drawTile(g, image, k3, k2, l1, i2, i5, i2, 7);
        int l2 = k1 + i2;
        for(; l2 < k2 - i2; l2 += i2)
        {
            int i3 = j1 + l1;
            for(; i3 < j2 - l1; i3 += l1)
                drawTile(g, image, i3, l2, l1, i2, l1, i2, 8);

            drawTile(g, image, i3, l2, l1, i2, i5, i2, 8);
            drawTile(g, image, j1, l2, l1, i2, l1, i2, 4);
            drawTile(g, image, j2, l2, l1, i2, l1, i2, 5);
        }

        // The last row of centre and side tiles is cut to height l3, the space left above the
        // bottom edge.
        int l3 = k2 - l2;
        int i4 = j1 + l1;
        for(; i4 < j2 - l1; i4 += l1)
            drawTile(g, image, i4, l2, l1, i2, l1, l3, 8);

        drawTile(g, image, i4, l2, l1, i2, i5, l3, 8);
        drawTile(g, image, j1, l2, l1, i2, l1, l3, 4);
        drawTile(g, image, j2, l2, l1, i2, l1, l3, 5);
        g.setClip(0, 0, ArcadeCanvas.getScreenWidth(), ArcadeCanvas.getScreenHeight());
    }

    private static void drawTile(Graphics g, Image image, int i, int j, int k, int l, int i1, int j1, 
            int k1)
    {
        // The clip shows one cell trimmed to the wanted size; the whole strip is drawn shifted
        // left by k1 cells so tile k1 lies under the clip.
        g.setClip(i, j, i1 >= k ? k : i1, j1 >= l ? l : j1);
        g.drawImage(image, i - k1 * k, j, 20);
    }

    private final void advanceScroll(int i)
    {
        scrollOffset += i;
    }

    /**
     * Drops fonts and images as well as text; clearText keeps them across a state change.
     */
    private final void clearAll()
    {
        contentReady = false;
        resourcesLoaded = false;
        lines = null;
        subtitle = null;
        message = null;
        scrollingLine = null;
        titleFont = null;
        bodyFont = null;
        images = null;
        icon = null;
    }

    private static void registerKeys()
    {
        ArcadeCanvas.putItem(19, 98, null, 0);
        ArcadeCanvas.putItem(24, 102, null, 0);
    }

    private final void clearText()
    {
        contentReady = false;
        lines = null;
        subtitle = null;
        message = null;
        scrollingLine = null;
    }

    private void loadImages()
    {
        if(!resourcesLoaded)
        {
            // Slot 0 is the background frame, 1 the panel frame, 2 the scrolling box frame, 3 and
            // 4 the icons for states 3 and 1.
            images = new Image[5];
            images[0] = ArcadeCanvas.getImageInLang(851970, 0);
            images[1] = ArcadeCanvas.getImageInLang(851971, 0);
            images[2] = ArcadeCanvas.getImageInLang(851972, 0);
            images[3] = ArcadeCanvas.getImageInLang(851973, 0);
            images[4] = ArcadeCanvas.getImageInLang(851974, 0);
            icon = null;
            // Monospace bold medium for titles, monospace plain small for body text.
            titleFont = Font.getFont(32, 1, 0);
            bodyFont = Font.getFont(32, 0, 8);
            resourcesLoaded = true;
        }
    }

    private void launchUrl()
    {
        if((url = DCArcade.getStringResource(10)) != null)
        {
            ArcadeCanvas.stopMusicPlayer();
            GameMidlet.openUrl(url);
        }
    }

    private static void setSoftKeys(int i)
    {
        // State 1 gets keys 24 and 6, state 3 keys 19 and 6, state 4 key 13, matching what
        // processFrame handles.
        ArcadeCanvas.clearSoftKeys();
        if(i == 1)
            ArcadeCanvas.setSoftKey(24, 0);
        else
        if(i == 3)
            ArcadeCanvas.setSoftKey(19, 0);
        if(i == 1)
            ArcadeCanvas.setSoftKey(6, 0);
        else
        if(i == 3)
            ArcadeCanvas.setSoftKey(6, 0);
        else
        if(i == 4)
            ArcadeCanvas.setSoftKey(13, 0);
    }

    public final int getScreenId()
    {
        return 4;
    }
    
    private void drawBackground(Graphics g, int x, int y, int w, int h)
    {
        if(images[0] != null){
            drawFrame(g, images[0], x, y, w, h, 20);
        }
    }

    private void applyPendingState()
    {
        if(pendingState != -1)
        {
            changeState(pendingState);
            pendingState = -1;
        }
    }

    private void changeState(int i)
    {
        // Images and fonts load once until clearAll; text is cleared, then built for the new
        // state.
        if(!resourcesLoaded)
            loadImages();
        clearText();
        enterState(i);
        state = i;
    }
}
