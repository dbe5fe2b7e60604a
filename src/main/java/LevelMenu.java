/*
 * Menu for choosing one of three mini-games. Level numbers 0 to 2 map to a game screen, a name
 * prefix and an unlock flag. Level 2 has a screen and a prefix but is reported as locked. The
 * background is five full-width colored strips, each in its own layer, with every strip's color
 * stepped from the one before.
 */
import javax.microedition.midlet.MIDlet;

public class LevelMenu extends MenuScreen
{
	public static final int[] STRIP_COLOR = { 12, 32, 141 };
	public static final int[] STRIP_COLOR_STEP = { 30, 30, 60 };

	public LevelMenu(MIDlet midlet, int bufferId, int maxSpecials)
	{
	    super(midlet, bufferId, maxSpecials);
	}

	public GameScreen createLevel(int which)
	{
		switch(which)
		{
			case 0:
				return new LineGame(this);
				
			case 1:
				return new SquaresGame(this);
				
			case 2:
				return new PairsGame(this);
				
			default:
				// Unknown level numbers give null, so callers must check the result before using
				// it.
				return null;
		}
	}

	/** Fills the background with five colored horizontal strips */
	public void initBackground()
	{
		// STRIP_COLOR is the first strip's color and STRIP_COLOR_STEP the step values.
		// nextColors derives each following strip's colors.
		int colors[] = { STRIP_COLOR[0], STRIP_COLOR[1], STRIP_COLOR[2] };
		int steps[] = STRIP_COLOR_STEP;

		Background strip;
		FrameSequence stripFrames;

		for(int s = 0; s < 5; s++)
		{
		     // Each strip is one fifth of the height plus one pixel. With a height of 320, the
		     // strips are 65 high at y = 0, 65, 130, 195 and 260.
		     strip = new Background(0, s * ( (GameCanvas.screenHeight)/5 + 1),
		         GameCanvas.screenWidth, (GameCanvas.screenHeight/5) + 1);

			 strip.setColor(colors);
			 stripFrames = new FrameSequence(strip);

			 currentLayer.add( new Layer( stripFrames ));

			 colors = GameCanvas.nextColors(colors, steps);
		}
	}

	public String getLevelPrefix(int which)
	{
		switch(which)
		{
			case 0:
				return "LineEmUp";

			case 1:
				return "Squares";
				
			case 2:
				return "Pairs";
				
			default:
				return "Unknown";
		}
	}

	public boolean isLevelUnlocked(int which)
	{
		switch(which)
		{
			case 0:
				return true;

			case 1:
				return true;
				
			default:
				return false;
		}
	}

}
