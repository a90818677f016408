/*
 * Runs a game as a MIDlet whose loop is one run() call per frame, queued again each time through
 * Display.callSerially instead of on a thread of its own. Each frame does the one-time setup,
 * finishes a pending resume, takes a smoothed frame time, hands it to the subclass update and
 * repaints, then sleeps so a frame lasts at least 25 ms. startApp, pauseApp and destroyApp only
 * set flags that run() reads, and callPending, changed under the instance lock, keeps a single
 * chain of queued calls.
 */
package Arcade;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable
{
    private long lastTickTime;
    private int sampleIndex;
    /**
     * Ring of the last eight raw frame durations; frameTimeSum holds their sum with each value
     * capped at 500.
     */
    private int[] frameTimes;
    private int frameTimeSum;
    private boolean started;
    private boolean initialized;
    public boolean quitting;
    private boolean forcedDestroy;
    private boolean paused;
    private boolean resumePending;
    /**
     * True from queuing a run() call until the loop stops queuing itself; read and written only
     * inside synchronized(this).
     */
    private boolean callPending;
    private static GameMidlet instance;
    private static Thread gameThread;
    /**
     * Set by suppressTiming so the next frame's duration is not added to the helper's elapsed
     * time; cleared after that one frame.
     */
    private static boolean skipTiming;

    public GameMidlet()
    {
        instance = this;
        ArcadeCanvas.setApp(this);
    }

    public static GameMidlet getInstance()
    {
        return instance;
    }

    public void run()
    {
        try {
            if(!initialized) {
                // Allocated before resetFrameTimes, which writes into the ring.
                frameTimes = new int[8];
                resetFrameTimes();
                ArcadeCanvas.initialize();
                setState(2);
                initialized = true;
            }
            if(resumePending) {
                setState(1);
                ArcadeCanvas.handleMediaEvent(1);
                resumePending = paused = false;
                ArcadeCanvas.forceRepaint();
            }
            if(!paused && !quitting) {
                // i is the eight-frame average; previousSample returns the raw duration just
                // stored, because measureFrameTime has already moved sampleIndex past it.
                int i = measureFrameTime();
                if(!skipTiming)
                    ArcadeCanvas.getHelper().addElapsed(previousSample());
                skipTiming = false;
                update(i);
                ArcadeCanvas.handleMediaEvent(2);
                ArcadeCanvas.forceRepaint();
                ArcadeCanvas.flashLights();
            }
            // A frame lasts at least 25 ms, as on a device: the worlds step their play by the
            // measured frame time, which a host that draws a frame in under a millisecond would
            // round to 0.
            long rest = lastTickTime + 25 - System.currentTimeMillis();
            if(rest > 0)
                Thread.sleep(rest);
            else
                Thread.yield();
        }
        catch(Exception ex) { }
        finally {
            // The loop stops re-queuing itself while paused or quitting; clearing callPending
            // under the lock lets startApp queue a fresh call later. A resume that startApp
            // queued during this frame keeps the loop going, since startApp saw it pending.
            synchronized(this) {
                if(quitting || paused && !resumePending)
                    callPending = false;
                else
                    Display.getDisplay(this).callSerially(this);
            }
        }
        // Runs once the finally has stopped queuing; after destroyApp(true) the sound stop and
        // state 3 are already done, so forcedDestroy skips them and notifyDestroyed.
        if(quitting && !forcedDestroy) {
            ArcadeCanvas.stopSfx();
            ArcadeCanvas.stopMusicPlayer();
            setState(3);
            notifyDestroyed();
        }
    }

    /**
     * With flag false, sound stops and quitting is set, and the next run() frame ends the loop and
     * calls notifyDestroyed; with flag true the state change happens here.
     */
    public void destroyApp(boolean flag) throws MIDletStateChangeException
    {
        ArcadeCanvas.stopSfx();
        ArcadeCanvas.stopMusicPlayer();
        forcedDestroy = flag;
        quitting = true;
        if(flag) {
            setState(3);
            try {
                if(gameThread != null) {
                    gameThread.join();
                    gameThread = null;
                }
            }
            catch(Exception ex) { }
        }
    }

    public void pauseApp()
    {
        // A second pause does nothing; paused keeps run() from updating and from queuing itself
        // again.
        if(!paused) {
            ArcadeCanvas.stopMusic();
            ArcadeCanvas.stopSfx();
            setState(0);
            ArcadeCanvas.handleMediaEvent(0);
            paused = true;
        }
    }

    public void startApp() throws MIDletStateChangeException
    {
        if(started && paused) {
            // Restarting the clock keeps the pause out of the next measured frame. If a frame is
            // running, callPending is still true and its finally sees resumePending and queues the
            // next call.
            lastTickTime = System.currentTimeMillis();
            synchronized(this) {
                resumePending = true;
                if(paused && !callPending) {
                    callPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if(!started) {
            ArcadeCanvas.setVisible(true);
            synchronized(this) {
                if(!callPending) {
                    callPending = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void paint(Graphics g);

    public abstract void update(int i);

    public abstract void onKeyEvent(int i, int j);

    public abstract void setState(int i);

    public Marker createHandler()
    {
        return new MenuPanel();
    }

    public void resetFrameTimes()
    {
        // Seeds all eight samples with 40, so the average starts at 320 >> 3 = 40.
        lastTickTime = System.currentTimeMillis();
        sampleIndex = 0;
        for(int i = 0; i < 8; i++)
            frameTimes[i] = 40;
        frameTimeSum = 320;
    }

    public int measureFrameTime()
    {
        long l;
        // Swaps the oldest sample for this one and returns the sum divided by 8. Example: sum 320,
        // oldest 40, new frame 25 gives 305 and returns 38. A 2000 ms stall adds only 500, and its
        // stored raw value is capped again when it leaves; sampleIndex + 1 & 7 wraps 7 to 0.
        int i = (int)((l = System.currentTimeMillis()) - lastTickTime);
        lastTickTime = l;
        frameTimeSum -= Math.min(frameTimes[sampleIndex], 500);
        frameTimeSum += Math.min(i, 500);
        frameTimes[sampleIndex] = i;
        sampleIndex = sampleIndex + 1 & 7;
        return frameTimeSum >> 3;
    }

    public int previousSample()
    {
        int i;
        if((i = sampleIndex - 1) < 0)
            i = 7;
        return frameTimes[i];
    }

    public static void setCurrent(Displayable d)
    {
        Display.getDisplay(instance).setCurrent(d);
    }

    public static boolean openUrl(String s)
    {
        // Returns false if platformRequest or the sleep throws; otherwise the MIDlet is paused
        // after the request.
        boolean flag = true;
        try {
            instance.platformRequest(s);
            Thread.sleep(300L);
            instance.pauseApp();
        }
        catch(Exception ex) {
            flag = false;
        }
        return flag;
    }

    /**
     * Called before every resource or record read. Nothing has to be prepared on this platform.
     */
    public static void prepareIo()
    {
    }

    public static void suppressTiming()
    {
        skipTiming = true;
    }
}
