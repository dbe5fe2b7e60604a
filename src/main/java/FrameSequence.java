import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSequence
{

    /** An empty sequence to be used by objects that do not want to display anything */
	public static FrameSequence EMPTY_SEQUENCE;
	private static final int[] ZERO_BOUNDS = { 0, 0, 0, 0 };

    /** The offsets at which this sequence should be drawn. When the offsets
     * have zero width and height, applyDefaultBounds() sets them to the
     * animation's bounding box.
     */
	public int offsets[] = { 0, 0, 0, 0 };

    /** Should this sequence be drawn? */
	public boolean visible = true;

	/** Static drawable for all default objects */
	public static Drawable DEFAULT_FRAME = new Background(-32768, 1, -32768, 1);

	static
	{
		// Built in a static block so DEFAULT_FRAME is already set when the no-arg constructor
		// runs; the field initializers above it run in textual order.
		EMPTY_SEQUENCE = new FrameSequence();
	}

    /** The current frame. */
	private int frameIndex = 0;

	/** Set when the sequence has a single frame or was stopped. */
	public boolean stopped = false;

	/** The current loop that we're on. */
	private transient int loopCount = 0;

	/** How many ticks each frame is shown for. */
	private int frameDelay = 1;

	/** IDs for various play modes (forward, forward and back) */
	private int playMode = PLAYMODE_FORWARD;
	/**
	 * Forward wraps from the last frame back to 0; FOR_BACK reverses at each end and counts each
	 * turn as one loop.
	 */
	public static final int PLAYMODE_FORWARD = 0;
    public static final int PLAYMODE_FOR_BACK = 1;

	/** Number of loops before the sequence ends; 0xFFFF loops forever. */
	private transient int maxLoops = 0xFFFF;

	/** Play direction: 3 is forward, 4 is backward. */
	private transient int direction = 3;

	/** A simple counter to count ticks since the last frame advancement */
	private transient int delayCounter = 0;

	private transient boolean paused = false;

	/** Should the current frame be drawn? */
	private transient boolean active = true;

	/** Next sequence in a chain. */
	public FrameSequence nextSequence = null;

    /** Array of frames to cycle through. */
	private Drawable frames[] = new Drawable[0];

	/** The last tick that we were advanced on */
	private transient int lastTick;

	/** Cleared when the animation has reached the max number of loops */
	private boolean running = true;

    /** The bounding box of the frames in the animation. */
	private int bounds[];


	public FrameSequence()
	{
		// The single default frame leaves the sequence stopped, since resetState() marks any
		// one-frame sequence that way.
		this(DEFAULT_FRAME);
	}

	public FrameSequence(Image frame)
	{
		this(new ImageFrame(frame));
	}

	public FrameSequence(Image sheet, int sx, int sy, int fw, int fh,
		int nFrames)
	{
		// A width of 127 turns off wrapping, so all frames come from one row of the sheet.
		this(sheet, sx, sy, fw, fh, nFrames, LAYOUT_PORTRAIT, 127);
	}

	public static final int LAYOUT_PORTRAIT = 0xf;
	public static final int LAYOUT_LANDSCAPE = 0x10;

	/** Pulls out nFrames frames of size fw x fh from sheet, starting at
	 * startx, starty. Unless width is 127, every width frames the layout
	 * wraps to a new row (portrait) or a new column (landscape).
     */
	public FrameSequence(Image sheet, int startx, int starty, int fw, int fh,
		int nFrames, int layout, int width)
	{
		// The start corner is kept so that each wrap can return x (portrait) or y (landscape) to
		// it.
		int origx = startx;
		int origy = starty;

		for(int curr = 0; curr < nFrames; curr++)
		{
			if(width != 127)
			{
				if(curr > 0)
				{
					// Wraps before frame curr is cut, so frames 0..width-1 share the first row.
					// With width 4 and fw 16 from x 0, frame 4 starts at x 0, one fh lower.
					if((curr % width) == 0)
					{
						switch(layout)
						{
							case LAYOUT_PORTRAIT:
								startx = origx;
								starty += fh;
								break;

							case LAYOUT_LANDSCAPE:
								starty = origy;
								startx += fw;
								break;
						}
					}
				}
			}

			// Each frame gets its own source rectangle, so frames must not share one array.
			int srcArea[] = GameCanvas.createRect(startx, starty, fw, fh);
			
			// addFrame recomputes the bounds on every call, so building n frames costs O(n²).
			addFrame(new ImageFrame(0, 0, sheet, srcArea, null) );

			// advance the appropriate offsets for next frame
			switch(layout)
			{
				case LAYOUT_PORTRAIT:
					startx += fw;
					break;

				case LAYOUT_LANDSCAPE:
					starty += fh;
					break;
			}
		}

	}

	public FrameSequence(Drawable frame)
	{
		addFrame(frame);
		computeBounds();
		applyDefaultBounds();
	}

	/** Makes a sequence holding a plain background frame, or no frame */
	public FrameSequence(boolean withBackground)
	{
		if(withBackground)
		{
			addFrame(new Background());
		}
		computeBounds();
	}

	/** Draws the current frame; returns false once the sequence has ended. */
	public boolean draw(Graphics g, int parX, int parY)
	{
		// 0xFFFF marks a sequence that ran out of loops; false tells the caller it has ended.
		if(frameIndex == 0xFFFF)
		{
			return false;
		}

	    if(!active)
	    {
            return true;
	    }

        if(frameIndex < frames.length)
        {
        	frames[frameIndex].draw(g, parX, parY);
		    return true;
        }
        else
        {
        	return true;
        }
	}
	
	/** Marks this sequence as stopped. */
	public void stop()
	{
		stopped = true;
	}
	
	public int getFrameIndex()
	{
		return frameIndex;
	}
	
	public final Drawable getCurrentFrame()
	{
		if(frames == null)
		{
			return null;
		}
		
		if(frameIndex >= frames.length)
		{
			return null;
		}
		
		if(frameIndex < 0)
		{
			return null;
		}
		
		return frames[frameIndex];
	}
	
	public void setFrame(int newIndex)
	{
		// Indexes out of range are ignored and the current frame is kept.
		if( newIndex >= 0 && newIndex <= frames.length-1)
		{
			frameIndex = newIndex;
		}
	}
	
	public void addFrame(Drawable frame)
	{
		// The array grows by one per call, so frames are never shared with the array a caller
		// passed earlier.
		Drawable newFrames[] = new Drawable[frames.length+1];
		System.arraycopy(frames, 0, newFrames, 0, frames.length);
		newFrames[frames.length] = frame;
		
		frames = newFrames;	
		
		resetState();
	}
	
	private final void resetState()
	{
		computeBounds();
	    applyDefaultBounds();

	    // A single frame has nothing to animate, so the sequence is marked stopped. Any other
	    // count, including zero, clears the flag.
	    if(frames.length == 1)
	    {
	    	stopped = true;
		}
		else
		{
			stopped = false;	
		}
	}

    /** Advances the animation by one tick. <br>
     * Returns false once the maximum number of loops has been played. */
	public final boolean advance(int tic)
	{
		// While the game is paused nothing moves and the last result is reported again.
		if(GameCanvas.pauseState != 0)
		{
			return running;
		}

		// Lets several callers advance in the same tick without playing frames twice.
		if(lastTick == tic)
		{
			return running;
		}
		else
		{
			lastTick = tic;
		}

		int oldFrame = frameIndex;

		delayCounter++;

		if(delayCounter >= frameDelay)
		{
			delayCounter = 0;

			if(playMode == PLAYMODE_FORWARD || (playMode == PLAYMODE_FOR_BACK && direction == 3) )
			{
				frameIndex++;
				if(frameIndex > (frames.length - 1))
				{
					loopCount++;
					// 0xFFFF means loop forever, so only a finite maxLoops can end the sequence.
					if(loopCount >= maxLoops && maxLoops != 0xFFFF)
					{
						frameIndex = 0xFFFF;
						running = false;
						return false;
					}

					if(playMode == PLAYMODE_FORWARD)
					{
						frameIndex = 0;
					}
					else if(playMode == PLAYMODE_FOR_BACK)
					{
						direction = 4;
						// turn around without repeating the last frame
						if(frameIndex >= 2)
						{
						    // Turning around skips the end frame just shown. With 4 frames, index
						    // 4 becomes 2, so the order runs 0 1 2 3 2 1 0.
						    frameIndex = frameIndex-2;
						}
						else
						{
							frameIndex = 0;
						}
					}
				}
			}
			else if(playMode == PLAYMODE_FOR_BACK && direction == 4)
			{
				frameIndex--;
				if(frameIndex < 0)
				{
					loopCount++;
					if(loopCount >= maxLoops && maxLoops != 0xFFFF)
					{
						frameIndex = 0xFFFF;
						running = false;
						return false;
					}
					direction = 3;
					// same behavior as above
					if(frameIndex <= (frames.length - 2) )
					{
					    // After passing below 0, index -1 becomes 1, so frame 0 is not repeated.
					    frameIndex = frameIndex+2;
					}
					else
					{
						frameIndex = 0;
					}
				}
			}
		}
	    return true;
	}

	public Drawable[] getFrames()
	{
		return frames;
	}
	
	public void setFrames(Drawable newFrames[])
	{
		frames = newFrames;
		resetState();
	}

	public void setSpeed(int newSpeed)
	{
		frameDelay = newSpeed;
	}

	public void setOffsets(int newoffsets[])
	{
		System.arraycopy(newoffsets, 0, offsets, 0, 4);
	}

	public final void applyDefaultBounds()
	{
		// Only a zero width and height count as unset; any set size keeps the offsets the caller
		// gave.
		if( offsets[2] == 0 && offsets[3] == 0 )
		{
			System.arraycopy(getBounds(), 0, offsets, 0, 4);	
		}
	}

	public final int[] getBounds()
	{
		if(bounds == null)
		{
			return null;
		}
		return bounds;
	}

	public void setBounds(int newBounds[])
	{
		bounds[0] = newBounds[0];
		bounds[1] = newBounds[1];
		bounds[2] = newBounds[2];
		bounds[3] = newBounds[3];
	}

	public void refresh()
	{
		 computeBounds();
	}

	private final void computeBounds()
	{
	    if(bounds == null)
	    {
		    bounds = new int[4];
	    }

	    // No frames means an empty box at the origin.
	    if(frames.length == 0)
	    {
		    bounds[0] = 0;
		    bounds[1] = 0;
		    bounds[2] = 0;
		    bounds[3] = 0;
		    return;
	    }

	    int currFrameBounds[] = frames[0].getBounds();

	    // When the first frame has no bounds, the previous bounds stay as they were.
	    if(currFrameBounds == null)
	    {
		    return;
	    }

	    bounds[0] = currFrameBounds[0];
	    bounds[1] = currFrameBounds[1];
	    bounds[2] = currFrameBounds[2];
	    bounds[3] = currFrameBounds[3];

	    // the first frame's bounds are already in place
	    int curr = 1;

	    while(curr < frames.length)
	    {
		    currFrameBounds = frames[curr].getBounds();

		    curr++;

		    // upper left x
		    if(currFrameBounds[0] < bounds[0])
		    {
			    // Moving the left edge further left adds to the width so the right edge stays put.
			    // With box x 5 w 10 and a frame at x 2, the result is x 2 w 13.
			    bounds[2] = bounds[2] + (bounds[0]-currFrameBounds[0]);
			    bounds[0] = currFrameBounds[0];
		    }

		    // upper left y
		    if(currFrameBounds[1] < bounds[1])
		    {
			    bounds[3] = bounds[3] + (bounds[1]-currFrameBounds[1]);
			    bounds[1] = currFrameBounds[1];
		    }

		    // bottom right x
		    if( (currFrameBounds[0]+currFrameBounds[2])-bounds[0] > bounds[2] )
		    {
			    bounds[2] = (currFrameBounds[0]+currFrameBounds[2]-bounds[0]);
		    }

		    // bottom right y
		    if( (currFrameBounds[1]+currFrameBounds[3])-bounds[1] > bounds[3] )
		    {
			    bounds[3] = (currFrameBounds[1]+currFrameBounds[3])-bounds[1];
			}
		}
	}

    /** Drops all frames and resets the bounds. */
    public void release()
    {
	    for(int j = 0; j < frames.length; j++)
	    {
		    frames[j] = null;
	    }

	    frames = new Drawable[0];
	    computeBounds();
	    // resetState computes the bounds again and clears stopped, since there are now zero
	    // frames.
	    resetState();
    }
}
