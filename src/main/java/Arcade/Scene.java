package Arcade;

import javax.microedition.lcdui.Graphics;

/**
 * Base for a screen: it renders, advances by elapsed time, and handles input. Level, frame count
 * and suspend all come from the DCArcade instance.
 */
public abstract class Scene
{
    protected Scene() {}
    
    public abstract void render(Graphics graphics);
    
    public abstract void tick(int delta);
    
    public abstract void onPointer(int x, int y);
    
    public abstract void onKey(int key);
    
    protected void suspend()
    {
        DCArcade.getInstance2().suspend();
    }
    
    protected static int getLevel()
    {
       return DCArcade.getInstance2().getBaseLevel();
    }
    
    public static int getFrameCount()
    {
       return DCArcade.getInstance2().getBasePreviousSample();
    }
    
    /**
     * Called to return the scene to its initial state.
     */
    public abstract void resetState();
}
