import javax.microedition.lcdui.Graphics;

public interface Drawable
{
	/**
	 *	Draws this Drawable onto the supplied Graphics object at the specified
	 *	displacement from the point that this drawable is set to be drawn at
     *  absolutely.
	 *
	 *	@param g Graphics Object to draw on
	 *	@param parX X value of our parent to be drawn at
	 *	@param parY Y value of our parent to be drawn at
	 *  @return true iff the call to draw was succesful.
	 */
	public boolean draw(Graphics g, int parX, int parY);

	/**
	 *	Returns:
	 *
	 *	int[]	{ upperLeftX, upperLeftY, width, height }
	 *
	 *	which represents the "bounding box" of this Drawable around its
	 *	local origin at 0,0
	 */
	public int[] getBounds();
}
