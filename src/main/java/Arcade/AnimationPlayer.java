/*
 * Plays one animation at a time from a table of short arrays, one per index: play selects an
 * animation and its repeat count, advance feeds elapsed time through its steps, and isDone reports
 * when the repeats have run out. Element 4 of an animation holds its step count, and element 6 +
 * 2*step + 1 holds each step's duration.
 */
package Arcade;

public final class AnimationPlayer
{
    private short[][] data;
    private int index;
    private int step;
    private int duration;
    private int elapsed;
    private boolean looping;
    /**
     * A negative count is never decremented, so it never reaches 0 and the animation repeats
     * without end.
     */
    private int repeatCount;
    private int repeatsLeft;
    
    public AnimationPlayer(short[][] data)
    {
        this.data = data;
    }
    
    public final void advance(int delta)
    {
        if (data[index] == null)
        {
            return;
        }
        
        elapsed += delta;
        
        // Can cross several steps in one call when delta is larger than a step's duration. A step
        // with a duration of 0 holds.
        while (duration > 0 && elapsed >= duration)
        {
            if (looping)
            {
                // Looping drops leftover time, so a call takes at most one step; otherwise the
                // leftover carries over. With durations of 100 and a delta of 250, looping takes
                // one step, while non-looping takes two and keeps 50.
                elapsed = 0;
            }
            else
            {
                elapsed -= duration;
            }
            
            nextStep();
        }
    }
    
    public final void play(int index, int times, boolean looping)
    {
        this.index = index;
        
        short[] animation;
        
        if ((animation = data[index]) == null)
        {
            return;
        }
        
        repeatsLeft = repeatCount = times;
        setStep(0);
        
        this.looping = looping;
    }

    private void setStep(int step)
    {
        short[] animation;
        
        if ((animation = data[index]) == null)
        {
            return;
        }
        
        this.step = step;
        duration = animation[6 + (this.step << 1) + 1];
        
        repeatsLeft = repeatCount;
        elapsed = 0;
    }

    public final boolean isDone()
    {
        if (data[index] == null)
        {
            return true;
        }
        
        if (repeatsLeft == 0)
        {
            return true;
        }
        
        return false;
    }

    private void nextStep()
    {
        short[] animation;
        
        int count = (animation = data[index])[4];
        
        if (++step >= count)
        {
            if (repeatsLeft > 0)
            {
                repeatsLeft--;
            }
            
            // With times 0 this is reached at the first wrap, so the last step is held.
            if (repeatsLeft == 0)
            {   // we are done
            
                step = count - 1;
            }
            else
            {
                step = 0;
            }
        }
        
        int offset = 6 + (step << 1);
        
        offset++;
        duration = animation[offset];
    }
}
