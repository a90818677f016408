package Arcade;

import javax.microedition.lcdui.Graphics;

/**
 * Base for a screen: it renders, advances by elapsed time, and handles input. Frame times and
 * their reset all come from the DCArcade instance.
 */
public abstract class Scene
{
    protected Scene() {}
    
    public abstract void render(Graphics graphics);
    
    public abstract void tick(int delta);
    
    public abstract void onKeyEvent(int key, int type);
    
    public abstract void onAppEvent(int event);
    
    protected void resetFrameTimes()
    {
        DCArcade.getArcade().resetBaseFrameTimes();
    }
    
    protected static int getFrameTime()
    {
       return DCArcade.getArcade().getBaseFrameTime();
    }
    
    public static int getLastFrameTime()
    {
       return DCArcade.getArcade().getBasePreviousSample();
    }
    
    /**
     * Called to return the scene to its initial state.
     */
    public abstract void resetState();
}
