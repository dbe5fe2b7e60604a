/*
 * Draws an image, or one rectangle cut from a sheet of frames, centered on its given x and y
 * relative to the parent point passed to draw. The constructor stores the size and position in the
 * inherited rect. For a source rectangle it also works out drawX and drawY, which shift the whole
 * sheet so that only the chosen cell lands inside a clip. Drawing clips to the cell, draws the
 * sheet, then restores a clip, unless offsetsOverride is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFrame extends Background
{
	private int[] sourceRect;
	private boolean clipped;
	public int[] offsetsOverride;

	public int drawX;
	public int drawY;
	
	public int offsetX;
	public int offsetY;

	private Image image;

	public ImageFrame(Image im)
	{
		this(0, 0, im);
	}
	
	public ImageFrame(int x, int y, Image im)
	{
		this(x, y, im, null, null);
	}

	public ImageFrame(int x, int y, Image im, int[] srcRect, int[] overrideOffsets)
	{
		super(x, y, im.getWidth(), im.getHeight());
		
		image = im;
		
		if(srcRect != null)
		{
			clipped = true;
			setRect(srcRect[0], srcRect[1], srcRect[2], srcRect[3]);
			// Example: for source {16, 0, 16, 16}, drawX = -16 - 8 = -24, so sheet column 16 lands
			// at -8, half the cell width left of the parent point.
			drawX = 0-srcRect[0]-(srcRect[2]/2);
			drawY = 0-srcRect[1]-(srcRect[3]/2);
			
			if(overrideOffsets != null)
			{
				offsetsOverride = overrideOffsets;
			}
		}
		else
		{
			clipped = false;
		}
		sourceRect = srcRect;
		// Centers rect on x and y. For a 40-wide unclipped image at x = 0 this gives rect[0] =
		// -20.
		rect[0] = x-rect[2]/2;
		rect[1] = y-rect[3]/2;
	}

	public final boolean draw(Graphics g, int parX, int parY)
	{
		if(clipped == false)
		{
			// The unclipped path ignores offsetX and offsetY.
			g.drawImage(image, rect[0]+parX, rect[1]+parY, Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			if(offsetsOverride == null)
			{
				if(GameCanvas.platform == 2)
				{
					return drawClipped(g, parX, parY);
				}
				
				int clipx = g.getClipX();
				int clipy = g.getClipY();
    				int clipwidth = g.getClipWidth();
    				int clipheight = g.getClipHeight();
    				
				// clipRect intersects with the saved clip, so the cell is never drawn outside the
				// caller's area. Restoring the saved values afterwards undoes the narrowing.
				g.clipRect(rect[0]+parX+offsetX, rect[1]+parY+offsetY, rect[2], rect[3]);

				g.drawImage(image, drawX+parX+offsetX, parY+drawY+offsetY, Graphics.TOP|Graphics.LEFT);

				g.setClip(clipx, clipy, clipwidth, clipheight);
			}
			else
			{
				// With override offsets, the whole sheet is drawn at the given point with no
				// clipping.
				g.drawImage(image, offsetsOverride[0]+parX, offsetsOverride[1]+parY, Graphics.TOP|Graphics.LEFT);
			}
		}
		
		return true;
	}

	// clips to the frame, draws it, then restores the clip
	private boolean drawClipped(Graphics g, int parX, int parY)
	{
		// These are saved before any change so the last branch below can put them back.
		int clipx = g.getClipX();
		int clipy = g.getClipY();
		int clipwidth = g.getClipWidth();
		int clipheight = g.getClipHeight();

		if(GameCanvas.platform == 2)
		{
		    // On platform 2 the clip is replaced, not intersected, and below it is set back to the
		    // stored screen clip on the screen, and to the caller's own on any other surface.
		    g.setClip(rect[0]+parX+offsetX, rect[1]+parY+offsetY, rect[2], rect[3]);
		}
		else
		{
			g.clipRect(rect[0]+parX+offsetX, rect[1]+parY+offsetY, rect[2], rect[3]);
		}

		g.drawImage(image, drawX+parX+offsetX, parY+drawY+offsetY, Graphics.TOP|Graphics.LEFT);

		if(g == GameCanvas.screenGraphics)
		{
			g.setClip(GameCanvas.screenClip[0], GameCanvas.screenClip[1], GameCanvas.screenClip[2], GameCanvas.screenClip[3]);
		}
		else if(GameCanvas.platform != 2)
		{
			g.setClip(GameCanvas.screenClip[0], GameCanvas.screenClip[1], GameCanvas.screenClip[2], GameCanvas.screenClip[3]);
		}
		else
		{
			g.setClip(clipx, clipy, clipwidth, clipheight);
		}
		return true;
	}

}
