import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main menu shared by the games: splash screens, level buttons, options menu,
 * level description and pausing of the running level.
 */
public abstract class MenuScreen extends GameCanvas implements EventListener {

	/** background color */
	public static final int[] COLOR_BACKGROUND 	= {0,0,24};

	/** description screen color */
	public static final int[] COLOR_ACTIONBAR	= {0,0,64};


	/** description text color */
	public static final int[] COLOR_TEXT 		= {132,152,255};

	/** description text font */
	public Font font					= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);


	/**
	 * current screen state
	 * <ul>
	 * <li> 1 first splash
	 * <li> 2 second splash
	 * <li> 3 main menu
	 * <li> 4 level description
	 * <li> 7 level
	 * <li> 10 level buttons active
	 * <li> 11 options menu
	 * <li> 12 level buttons sliding
	 * <li> 13 level selected
	 * <li> 17 options menu sliding
	 * <li> 18 option selected
	 * <li> 20 continued level
	 * </ul>
	 */
	public int state;

	/** paused level, kept while the menu is shown */
	private Container pausedLayer;

	public String titleText = "";

	public static final int ROW_HEIGHT 		= GameCanvas.scale(12);

	/** Y position of the level buttons */
	public int buttonY				= 0;

	/** X position of the level buttons */
	public int centerX				= screenWidth / 2;

	/** X position of the options menu */
	public int optionsX				= screenWidth / 2;

	/** X offset from the level buttons to their label */
	public int labelOffsetX;

	/** Y offset from the level buttons to their label */
	public int labelOffsetY;

	/** per-update change of the slide speed */
	public int scrollDelta;

	public static final int slideSpeedStep 		= GameCanvas.fixedDiv(ROW_HEIGHT, GameCanvas.scale(4));


	/** display scale factor */
	public static final int displayScale		= GameCanvas.fixedDiv(ROW_HEIGHT, GameCanvas.scale(8));

	/** slide speed */
	public static final int slideSpeed		= GameCanvas.fixedDiv(ROW_HEIGHT, (GameCanvas.FIXED_ONE + GameCanvas.fixedMargin));


	/** label images, one per level button */
	public Image[] labelImages;
	public FrameSequence labelsGroup;


	/** label icon */
	public FrameSequence trophyFrames;
	/** digit frames (6 x 12 pixels) for the score counter */
	public FrameSequence digitFrames;

	/** index of the selected level */
	public int selectedIndex 		= 0;
	/** vertical position among the level buttons */
	public int columnIndex 			= 0;
	/** horizontal position among the level buttons */
	public int rowIndex 			= 0;

	/** level buttons */
	public FrameSequence buttonsGroup;

	/** options menu items */
	public FrameSequence optionsGroup;

	/** all option item images */
	public Drawable[] optionItems;

	/** Y value of options menu */
	private int optionsScrollY 	= -1;

	/** selected optionItems menu index */
	public int optionIndex 		= 0;

	public int optionCount 			= 0;

	/** shows the level buttons */
	public Layer buttonWidget;

	/** shows the label of the selected level */
	public Layer labelWidget;

	/** shows the options menu */
	public Layer optionsWidget;


	/** viewport saved while the level is paused */
	private int[] savedClip;

	/** arrows around the level buttons */
	public Container cursorLayer;

	/** arrows beside the options menu */
	public Container optionArrows;

	public FrameSequence[] menuIconFrames;

	public Effect optionsAnimator;
	public Effect firstButtonTween;
	public Effect secondButtonTween;


	/** layer shown on screen */
	public Container currentLayer;


	public static int layerFlags = 1024;

	/** best score per level */
	public int levelScores[] 				= new int[3];

	public static int playTrackIndex		= -1;

	public static int pauseTrackIndex		= -1;

	public Hashtable propertiesCache 		= null;

	private Hashtable audioIndexCache 		= new Hashtable();

	public MenuScreen(MIDlet midlet, int width, int height) {
		super(midlet, width, height);
	}

	/**
	 * Set the current screen state, dispose of the current screen and create the
	 * next screen
	 *
	 * @param newState id of the new screen (see screen state ids above)
	 */
	public void setScreenState(byte newState) {

		// The current screen is disposed and removed unless it is a level being paused; a paused
		// level is kept in pausedLayer so it can be resumed later.
		if (state > 0 && (state != 7 || pausedLayer == null)) {
			currentLayer.tracker = null;
			currentLayer.dispose();

			removeLayer(currentLayer);
		}

		if (state == 3 || state == 18) {
			onMenuReady();
		}

		// Leaving the main menu releases the button and label frames, so the next menu visit
		// rebuilds them through buildButtons.
		if (currentLayer != null && currentLayer.getId() == 3) {
			if (buttonsGroup != null) {
				buttonsGroup.release();
				buttonsGroup = null;
			}

			if (labelsGroup != null) {
				labelsGroup.release();
				labelImages = null;

				// digitFrames and trophyFrames are only released together with labelsGroup because
				// buildButtons creates all three at once.
				digitFrames.release();
				trophyFrames.release();
			}

		}

		switch (newState) {
			case 1:
				currentLayer = new Container(0, 0, screenWidth, screenHeight);
				currentLayer.setBackground(new int[]{0, 0, 0});

				try {
					Layer logoWidget = new Layer(new FrameSequence(loadImage("splash_1.png")));

					logoWidget.position[0] = screenWidth/2;

					logoWidget.setTop((screenHeight - logoWidget.getBounds()[3])/3);

					currentLayer.add(logoWidget);
				} catch (Exception e) {

				}

				currentLayer.setDuration((short)60);
				break;

			case 2:

				currentLayer = new Container(0, 0, screenWidth, screenHeight);
				currentLayer.setBackground(new int[]{0, 0, 0});

				try {
					Layer logoWidget = new Layer(new FrameSequence(loadImage("splash_2.png")));

					logoWidget.position[0] = screenWidth/2;

					logoWidget.setTop((screenHeight - logoWidget.getBounds()[3])/3);

					currentLayer.add(logoWidget);
				} catch (Exception e) {

				}

				currentLayer.setDuration((short)60);
				break;


			case 3:

				currentLayer = new Container();

				//if game is paused, do not rebuild the background images
				if (pausedLayer == null) {
					setBackgroundColor(COLOR_BACKGROUND);
					initBackground();
				}

				// Buttons are only built when none exist and no level is paused; a paused menu
				// shows the options only.
				if (buttonsGroup == null && pausedLayer == null) {
					this.buildButtons();

					buttonWidget = new Layer(buttonsGroup);

					buttonWidget.setTop((screenHeight - 132) / 3);

					buttonWidget.position[0] = centerX;

					//save Y for next keypress
					buttonY = buttonWidget.position[1];

					buttonWidget.setId((short)14);

					buttonWidget.tracker = this;

					currentLayer.add(buttonWidget);


					labelWidget = new Layer(labelsGroup);

					labelWidget.setBottom(buttonWidget.getBottom() - 4);

					labelWidget.setLeft(buttonWidget.getLeft());

					labelWidget.setId((short)19);

					labelWidget.tracker = this;

					currentLayer.add(labelWidget);


					//the label follows the buttons by this offset
					labelOffsetX = labelWidget.position[0] - buttonWidget.position[0];
					labelOffsetY = labelWidget.position[1] - buttonWidget.position[1];

					//show the label of the selected level
					labelsGroup.setFrame(selectedIndex);

					if (pausedLayer != null) {
						buttonWidget.hide();
						labelWidget.hide();
					}

					// Effect id 15 is the horizontal slide matched in onNavigate; id 16 is the
					// vertical one.
					firstButtonTween = new AnimatedValue(buttonWidget, 15);
					//slides horizontally from 48 pixels outside one side of the screen to the other
					firstButtonTween.set(4, 7);
					firstButtonTween.set(1, -48);
					firstButtonTween.set(0, (screenWidth + 48));
					firstButtonTween.set(10220222, 0);
					firstButtonTween.set(3, 0);
					buttonWidget.setLeftConstraint(firstButtonTween);
					buttonWidget.tracker = this;

					//slides vertically from 66 pixels outside one side of the screen to the other
					secondButtonTween = new AnimatedValue(buttonWidget, 16);
					secondButtonTween.set(4, 7);
					secondButtonTween.set(1, -66);
					secondButtonTween.set(0, (screenHeight + 66));
					secondButtonTween.set(10220222, 0);
					secondButtonTween.set(3, 0);
					buttonWidget.setTopConstraint(secondButtonTween);
					buttonWidget.tracker = this;


				}


				loadMenuIcons();
				buildOptionsMenu();

				optionsWidget.hide();

				state = 3;




				// The arrows around the buttons reference buttonWidget, which only exists when no
				// level is paused.
				if (pausedLayer == null) {
					//arrows around the level buttons
					cursorLayer = new Container();

					currentLayer.add(cursorLayer);

					cursorLayer.blink((byte)6);

					Layer upArrow = new Layer(menuIconFrames[0]);

					upArrow.position[0] = buttonWidget.position[0];

					upArrow.setBottom(buttonWidget.getTop() - 6);

					Layer downArrow = new Layer(menuIconFrames[2]);

					downArrow.position[0] = buttonWidget.position[0];

					downArrow.setTop(buttonWidget.getBottom() + 6);


					Layer leftArrow = new Layer(menuIconFrames[1]);

					leftArrow.position[1] = buttonWidget.position[1];

					leftArrow.setRight(buttonWidget.getLeft() - 6);

					cursorLayer.add(leftArrow);


					Layer rightArrow = new Layer(menuIconFrames[3]);

					rightArrow.position[1] = buttonWidget.position[1];

					rightArrow.setLeft(buttonWidget.getRight() + 6);

					cursorLayer.add(rightArrow);


				}

				//arrows beside the options menu, hidden at first
				optionArrows = new Container();

				currentLayer.add(optionArrows);

				optionArrows.hide();


				//arrow to the left of the options menu
				Layer leftOptionArrow = new Layer(menuIconFrames[1]);

				leftOptionArrow.position[1] = optionsWidget.position[1];

				leftOptionArrow.setRight(optionsWidget.getLeft() - 6);

				optionArrows.add(leftOptionArrow);


				//arrow to the right of the options menu
				Layer rightOptionArrow = new Layer(menuIconFrames[3]);

				rightOptionArrow.position[1] = optionsWidget.position[1];

				rightOptionArrow.setLeft(optionsWidget.getRight() + 6);

				optionArrows.add(rightOptionArrow);


				// The first assignment to 3 above is overwritten here; the menu actually opens
				// with the level buttons active.
				state = 10;
				break;


			case 4:

				currentLayer = new Container();

				Background infoBackground = new Background(0,  0, screenWidth, screenHeight);

				infoBackground.setColor(COLOR_ACTIONBAR);



				currentLayer.add(new Layer(new FrameSequence(infoBackground)));

				Container textLayer = new Container();

				textLayer.setId((short)8);

				int textY = 12;

				String textKey = getLevelPrefix(selectedIndex);

				String nextKey = "";

				int i=0;
				// Description lines are read from keys made of the level prefix and a counter
				// starting at 0, and reading stops at the first missing key. For example, with a
				// prefix "lvl0_" the keys are "lvl0_0", "lvl0_1" and so on.
				while ((nextKey = getProperty(new StringBuffer().append(textKey).append(i).toString())) != null) {

					textY = addTextLine(textLayer, nextKey, textY, 12);

					i++;
				}

				currentLayer.add(textLayer);

				FrameSequence logoGroup = new FrameSequence();


				try {

					logoGroup = new FrameSequence(createImage("ticker.png"));
				} catch (Exception e) {

				}

				// The ticker images run from half a width left of the screen to half a width past
				// the screen or image edge, whichever is wider, so each copy leaves the view fully
				// before it wraps.
				int tickerStartX = 0 - (logoGroup.getBounds()[2]/2);

				int tickerEndX;


				if (logoGroup.getBounds()[2] > screenWidth) {
					tickerEndX = logoGroup.getBounds()[2]  + (logoGroup.getBounds()[2]/2);
				} else {
					tickerEndX = screenWidth + (logoGroup.getBounds()[2]/2);
				}



				//ticker bar at the bottom of the screen
				Container tickerBar=new Container();

				Background tickerBackground = new Background(
						0,
						screenHeight - logoGroup.getBounds()[3],
						screenWidth,
						logoGroup.getBounds()[3]
				);


				tickerBackground.setColor(new int[] {0,0,64});

				tickerBar.add(new Layer(new FrameSequence(tickerBackground)));

				Layer companyLogoLayer[] = {
						new Layer(logoGroup),
						new Layer(logoGroup)
				};

				for (int j=0; j < 2; j++) {

					Effect companyTween = new AnimatedValue(companyLogoLayer[j],  15);
					companyTween.set(1, tickerStartX);
					companyTween.set(0, tickerEndX);
					companyTween.set(3, -1);
					companyTween.set(4, 7);
					companyTween.set(10220222, 0);

					companyLogoLayer[j].setLeftConstraint(companyTween);
					companyLogoLayer[j].setBottom(screenHeight);


					tickerBar.add(companyLogoLayer[j]);
				}

				// The two copies start half a cycle apart, so the bar never looks empty.
				companyLogoLayer[0].position[0] = (tickerEndX + tickerStartX)/2;
				companyLogoLayer[1].position[0] = tickerEndX;

				currentLayer.add(tickerBar);

				//text taller than the free space gets scrolled by updateWidget
				if (textLayer.getBounds()[3] > (screenHeight - 12 - tickerBar.getBounds()[3])) {
					textLayer.tracker = this;
				}

				break;

			case 7:

			case 20:
				if (pausedLayer == null) {

					//erase menu
					setBackgroundColor((int[]) null);

					audio.stopAll();

					GameScreen mainGame = createLevel(selectedIndex);

					// State 20 continues a saved level; if loading fails, the level starts fresh
					// instead. Either way it runs as state 7 afterwards.
					if (newState == 20) {
						try {
							mainGame.loadSaved();
						} catch (Exception e) {
							e.printStackTrace();
							mainGame.start();
						}
						newState = 7;
					} else {
						mainGame.start();
					}

					currentLayer = mainGame;

				} else {

					//resume the paused level
					viewport = savedClip;

					// Resuming restores the viewport saved by pauseGame and turns flag 1024 back
					// on, mirroring the steps done there.
					instance.needsRepaint = false;

					currentLayer = pausedLayer;


					currentLayer.setFlag(1024, true);

					repaintAll();

					// The paused layer is removed here and added again by showLayer below, so it
					// is not listed twice.
					removeLayer(currentLayer);

					pausedLayer = null;

					//clear out key flag set during unpause
					keyLatched = false;
				}
				break;

			default:
			break;
		}// switch

		// state must be set before showLayer so that callbacks during showing see the new screen.
		state = newState;

		currentLayer.tick = 0;

		currentLayer.setId((short)newState);

		// Every screen gets this as its listener unless a branch above has already set one.
		if (currentLayer.tracker == null) { currentLayer.tracker = this; }

		showLayer(currentLayer);
	}


	/**
	 * Override to create background images and animations
	 */
	public void initBackground() {

	}



	/**
	 * Marks the whole screen for repainting and lets the level refresh itself.
	 */
	public void repaintAll() {
		instance.repaintArea = new int[] {0,0,screenWidth,screenHeight};
		if (currentLayer instanceof GameScreen) {
			((GameScreen)currentLayer).invalidate();
		}
	}

	private void disposeCurrent() {

		currentLayer.release();

	}

	/**
	 * Called when leaving the main menu or an option selection; override as needed.
	 */
	public void onMenuReady() {


	}


	/**
	 * Cuts the four arrow icons out of menu_items.png.
	 */
	public void loadMenuIcons() {

		Image mainImage = null;

		//load menu icons
		try {
			mainImage = GameCanvas.createImage("menu_items.png");
		} catch (Exception e) {
		}

		menuIconFrames = new FrameSequence[4];

		// Each icon is a 7x7 cell from a 2x2 grid at x 96-109, y 0-13 of menu_items.png.
		int[] iconSource = new int[]{96, 0, 7, 7};

		//up arrow
		menuIconFrames[0] = new FrameSequence(new ImageFrame(0, 0, mainImage, iconSource, null));

		//left arrow
		iconSource = new int[]{103, 0, 7, 7};

		menuIconFrames[1] = new FrameSequence(new ImageFrame(0, 0, mainImage, iconSource, null));

		//down arrow
		iconSource = new int[]{96, 7, 7, 7};

		menuIconFrames[2] = new FrameSequence(new ImageFrame(0, 0, mainImage, iconSource, null));

		//right arrow
		iconSource = new int[]{103, 7, 7, 7};

		menuIconFrames[3] = new FrameSequence(new ImageFrame(0, 0, mainImage, iconSource, null));
	}

	public void buildOptionsMenu() {

		if (optionItems == null) {

			Image sourceImage = null;

			int srcX = 0;

			int srcY = 0;

			// options.png holds 7 items of 96x16 stacked vertically: play, continue, info, sound
			// on, back, exit and sound off. Index 6 replaces 3 when sound is off.
			optionItems = new Drawable[7];

			try {
				sourceImage = loadImage("options.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (int i=0;i<7;i++) {
				optionItems[i] = new ImageFrame(0, 0, sourceImage, new int[] {srcX, srcY, 96, 16}, null);

				//16 pixel tall rectangles
				srcY += 16;
			}
		}

		optionsGroup = new FrameSequence(false);


		// When a level is paused, item 0 is left out and item 1 resumes the level instead of
		// continuing a save.
		if (pausedLayer == null) {
			optionsGroup.addFrame(optionItems[0]);
		}

		if (isLevelUnlocked(selectedIndex)  || pausedLayer != null) {
			optionsGroup.addFrame(optionItems[1]);
		}

		optionsGroup.addFrame(optionItems[2]);

		//sound on or sound off item
		if (GameCanvas.soundEnabled) {
			optionsGroup.addFrame(optionItems[3]);
		} else {
			optionsGroup.addFrame(optionItems[6]);
		}

		optionsGroup.addFrame(optionItems[4]);

		optionsGroup.addFrame(optionItems[5]);

		optionsGroup.setFrame(optionIndex);

		optionsGroup.refresh();

		// The menu shows the selected frame only; a sequence of several frames would cycle.
		optionsGroup.stop();

		// optionCount drives the wraparound of optionIndex in onNavigate, so it must be read after
		// all frames are added.
		optionCount = optionsGroup.getFrames().length;

		optionsWidget = new Layer(optionsGroup);

		//centered horizontally but not vertically
		optionsWidget.position[0] = optionsX;

		// -1 means "not placed yet"; later rebuilds reuse the first Y so the menu does not jump.
		if (optionsScrollY == -1) {

			if (buttonWidget != null) {
				//4 below the level buttons
				optionsWidget.setTop(buttonWidget.getBottom() + 4);
			} else {
				//positioned at the bottom of the screen
				optionsWidget.setBottom(screenHeight - 24);
			}


			optionsScrollY = optionsWidget.position[1];

		} else {

			optionsWidget.position[1] = optionsScrollY;

		}

		optionsWidget.tracker = this;

		optionsWidget.setId((short)16);

		currentLayer.add(optionsWidget);

		// The options menu becomes the active input target as soon as it is built.
		state = 11;

		optionsAnimator = new AnimatedValue(optionsWidget,  15);

		optionsAnimator.set(4, 7);

		optionsAnimator.set(1, -48);

		//left + width = right
		optionsAnimator.set(0, (screenWidth + 48));

		optionsAnimator.set(10220222, 0);

		optionsAnimator.set(3, 0);

		optionsWidget.setLeftConstraint(optionsAnimator);

		optionsWidget.tracker = this;
	}

	/**
	 * Creates the level buttons from buttons.png and an empty label image for each.
	 */

	public void buildButtons() {

		Image sourceImage = null;

		int srcX = 0;

		int srcY = 0;

		// This local shadows the field and is only used as a frame counter; the field is read
		// explicitly through this.selectedIndex below.
		int frameCount 	= 0;

		Drawable buttonFrames[] = new Drawable[3];

		buttonsGroup = new FrameSequence(false);

		try {
			sourceImage = loadImage("buttons.png");
		} catch (Exception e) {
			e.printStackTrace();
		}


		// buttons.png is cut into 96x132 cells row by row until 3 frames exist. A 288 pixel wide
		// image gives all three from its first row.
		while (srcY < sourceImage.getHeight() && frameCount < 3) {

			while (srcX < sourceImage.getWidth() && frameCount < 3) {

				buttonFrames[frameCount] = new ImageFrame(
						0,
						0,
						sourceImage,
						new int[]{srcX, srcY, 96, 132},
						null
				);

				frameCount++;

				srcX += 96;

			}

			srcX = 0;

			srcY += 132;

		}

		try {
			buttonsGroup.setFrames(buttonFrames);
		} catch (Exception e) {
			System.out.println("ERROR: check size of buttons.png");
			e.printStackTrace();
		}

		buttonsGroup.setFrame(this.selectedIndex);

		buttonsGroup.refresh();

		buttonsGroup.stop();

		frameCount = 0;

		labelsGroup = new FrameSequence(false);

		labelImages = new Image[3];



		//one empty label image for each level
		while (frameCount < 3) {

			Image nextImage = GameCanvas.createBuffer(92, 12, 0);

			labelImages[frameCount] = nextImage;

			labelsGroup.addFrame(new ImageFrame(0, 0, nextImage, null, null));

			frameCount++;

		}

		labelsGroup.refresh();

		labelsGroup.stop();

		//load label icon and digit images
		try {
			sourceImage = GameCanvas.createImage("menu_items.png");
		} catch (Exception e) {
			
		}


		// The digits are 10 frames of 6x12 starting at x 36 in menu_items.png, and the trophy is
		// the single 36x12 frame at the origin.
		digitFrames = new FrameSequence(sourceImage, 36, 0, 6, 12, 10);

		trophyFrames = new FrameSequence(sourceImage, 0, 0, 36, 12, 1);

		renderLabels();
	}

	/** Draws the score of each level into its label image. */
	public void renderLabels() {

		Counter scoreCounter = new Counter(0, 0, 7, digitFrames);

		scoreCounter.setLeadingMode(1);

	   Layer trophyLayer = new Layer(trophyFrames);

		//width of icon and number together, to center them
		int labelWidth = (scoreCounter.getBounds()[2] + trophyLayer.getBounds()[2]);


		trophyLayer.setTop(0);

		scoreCounter.setTop(0);

		trophyLayer.setLeft((92-labelWidth)/2);

		scoreCounter.setLeft(trophyLayer.getRight());


		for (int currentLevel = 0; currentLevel < 3; currentLevel++) {

			scoreCounter.setValue(levelScores[currentLevel]);

			Graphics graphics = labelImages[currentLevel].getGraphics();

			graphics.setColor(COLOR_BACKGROUND[0], COLOR_BACKGROUND[1], COLOR_BACKGROUND[2]);
			graphics.fillRect(0,0,96,12);

			trophyLayer.draw(0, 0, graphics);
			scoreCounter.draw(0, 0, graphics);

		}
	}

	/**
	 * Adds one centered line of description text to the container
	 *
	 * @param container container of the description text
	 * @param text the text line
	 * @param pos y position of the line
	 * @param step space below the line
	 * @return next y position for following text
	 */
	public int addTextLine(Container container, String text, int pos, int step) {

		TextBlock block = new TextBlock(text);

		block.setColor(COLOR_TEXT);

		block.setFont(font);

		block.setBackground(COLOR_ACTIONBAR);

		block.setWidth(screenWidth - 20);

		FrameSequence textSequence = new FrameSequence(block);

		textSequence.refresh();


		//render the text once into an image
		Layer textLine = new Layer(new FrameSequence(new ImageFrame(new Layer(textSequence).toImage())));

		textLine.setTop(pos);

		textLine.setLeft((screenWidth - textLine.getBounds()[2])/2);


		container.add(textLine);

		// The next line starts step pixels below this one; with a step of 12, a line ending at 40
		// puts the next one at 52.
		return textLine.getBottom() + step;
	}

	/**
	 * Return the index of the audio clip with the given name, loading it
	 * from /audio.dat the first time and caching the index.
	 *
	 * @param filename Name of the clip
	 * @return The searched index, -1 if it could not be loaded
	 */
	public int getAudioIndex(String filename) {

		// Failed loads are not cached, so they are attempted again on the next call.
		if (audioIndexCache.containsKey(filename)) {

			return ((Integer)audioIndexCache.get(filename)).intValue();
		}

		int audioIndex = -1;

		try {
			audioIndex = audio.load(
					findAudioEntry(
							getClass().getResourceAsStream("/audio.dat"),
							filename
					),
					1
			);

			audioIndexCache.put(filename, new Integer(audioIndex));

		} catch (Exception e) {
			
		}

		return audioIndex;
	}

	/** Sets up input and sound, loads the saved progress and shows the splash screen. */
	public void startGame() {

		setKeyMask(24);

		soundEnabled = true;

		playTrackIndex = getAudioIndex("g_pi");
		pauseTrackIndex = getAudioIndex("g_po");

		loadProgress();

		setScreenState((byte)2);
	}

	public void onHide() {
	}

	/**
	 * Programatically close the game
	 */
	public void exitApp() {
		getMidlet().notifyDestroyed();
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	public void pauseGame() {
		//keep the running level and show the menu over it
		if (pausedLayer == null && (state == 7 || state == 20)) {

			// The menu is shown over the paused level, so memory is collected before it is built.
			System.gc();

			savedClip = viewport;
			viewport = new int[]{0,0,screenWidth,screenHeight};

			instance.needsRepaint = false;

			// Flag 1024 is cleared while paused and set again when the level resumes in
			// setScreenState.
			currentLayer.setFlag(1024, false);

			pausedLayer = currentLayer;

			((GameScreen)pausedLayer).hud.color = 804003;

			this.setScreenState((byte)3);

			resetMenu();

		}
	}

	public void onKeyRepeat(int keyCode) {

		switch (state) {
			case 7:
			case 20:
				currentLayer.keyRepeated(keyCode);
				break;
			default:
				break;
		}
	}

	public void handleKey(int keyCode) {

		// Number keys stand for themselves, so 4, 6 and 5 work on phones that map them to no action.
		int action = keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ? keyCode : getGameAction(keyCode);

		// Slides to the right use a positive speed, and LEFT negates both the speed and its
		// per-update change before falling through.
		int speed = slideSpeed;


		scrollDelta = slideSpeedStep;

		switch (state) {
			case 1:
				setScreenState((byte)2);
				break;

			case 2:
				setScreenState((byte)3);
				break;

			case 3:
			case 10:


				switch (action) {
					case Canvas.LEFT:

					case Canvas.KEY_NUM4:
						//slide the other way
						speed = 0 - slideSpeed;
						scrollDelta = (0 - slideSpeedStep);

						//falls through

					case Canvas.RIGHT:

					case Canvas.KEY_NUM6:

						firstButtonTween.set(1, -48);
						firstButtonTween.set(0, screenWidth + 48);
						// Setting the speed starts the slide; state 12 blocks further input until
						// onNavigate reports course 9.
						firstButtonTween.set(10220220, speed);

						state = 12;

						break;

					case Canvas.FIRE:

					case Canvas.KEY_NUM5:

						buttonWidget.blink((byte)1);
						labelWidget.blink((byte)1);

						//event 15 after 24 ticks
						buttonWidget.postEvent((short)24, (byte)15);

						playSound(pauseTrackIndex, 1);

						state = 13;

						break;

					default:
						break;
				}

				// The button arrows stay hidden while buttons move or a level is chosen.
				if (state == 12 || state == 13) {
					cursorLayer.hide();
				}

				break;

			case 4:
				if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {

					disposeCurrent();

					setScreenState((byte)3);

					resetMenu();
				}

			break;

			case 7:
			case 20:

				//key 0 pauses the level
				if (keyCode != Canvas.KEY_NUM0) {

					currentLayer.keyPressed(keyCode);

				} else {
					pauseGame();
				}
				break;

			case 11:

				switch (action) {
					case Canvas.LEFT:

					case Canvas.KEY_NUM4:
						//slide the other way
						speed = 0 - slideSpeed;
						scrollDelta = (0 - slideSpeedStep);

						//falls through

					case Canvas.RIGHT:

					case Canvas.KEY_NUM6:

						optionsAnimator.set(1, -48);
						optionsAnimator.set(0, screenWidth + 48);
						optionsAnimator.set(10220220, speed);

						state = 17;

						break;

					case Canvas.FIRE:

					case Canvas.KEY_NUM5:

						optionsWidget.blink((byte)1);

						//event 18 after 24 ticks
						optionsWidget.postEvent((short)24, (byte)18);

						playSound(pauseTrackIndex, 1);

						state = 18;

						break;

					default:
						break;
				}

				if (state != 11) {
					optionArrows.hide();
				}

				break;

			default:
				break;
		}//switch
	}

	public void onWidgetEnded(Layer widget) {
		switch (widget.getId()) {
			case 1:
				setScreenState((byte)2);

				break;
			case 2:


				setScreenState((byte)3);

				break;

			default:
				break;
		}
	}

	public void onSequenceChanged(Layer widget, FrameSequence flow) {
	}

	/**
	 * Per-frame update of the menu widgets.
	 *
	 * @param widget the widget to update
	 */
	public boolean updateWidget(Layer widget) {

		switch (widget.getId()) {
			case 8:

				//scroll the description text with up and down keys
				if (!isKeyDown(Canvas.UP) && !isKeyDown(Canvas.KEY_NUM2)) {

					if (isKeyDown(Canvas.DOWN) || isKeyDown(Canvas.KEY_NUM8)) {
						widget.position[1] = widget.position[1] - 3;
						if (widget.getBottom() < getVisibleHeight() - 24) {
							widget.setBottom(getVisibleHeight() - 24);
						}
					}

				} else {

					widget.position[1] = widget.position[1] + 3;
					if (widget.position[1] > 12) {
						widget.position[1] = 12;
					}

				}

				return true;

			case 14:
				if (state == 12) {

					int speed = firstButtonTween.get(10220220);

					int secondSpeed = secondButtonTween.get(10220220);

					if (speed != 0) {

						// The speed only changes while its size stays at least slideSpeed, so it
						// never stalls or reverses during a slide.
						if ((speed + scrollDelta) >= slideSpeed || (speed + scrollDelta) <= (0 - slideSpeed)) {

							firstButtonTween.set(10220220, speed + scrollDelta);

						}
					} else if (secondSpeed != 0) {

						if ((secondSpeed + scrollDelta) >= slideSpeed || (secondSpeed + scrollDelta) <= (0 - slideSpeed)) {

							secondButtonTween.set(10220220, secondSpeed + scrollDelta);

						}
					}

				}

				break;

			case 16:
				if (state == 17) {

					int speed = optionsAnimator.get(10220220);

					if (speed != 0) {

						if ((speed + scrollDelta) >= slideSpeed || (speed + scrollDelta) <= (0 - slideSpeed)) {

							optionsAnimator.set(10220220, speed + scrollDelta);

						}
					}

				}

				break;

			case 19:

				//label follows the level buttons
				widget.position[0] = buttonWidget.position[0] + labelOffsetX;

				widget.position[1] = buttonWidget.position[1] + labelOffsetY;

				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * All widgets may move in the menu
	 */
	public boolean canWidgetMove(Layer widget) {
		return true;
	}

	/**
	 * Called when a slide animation reaches a point; updates the selection.
	 */
	public boolean onNavigate(Layer widget, int effectType, int course) {

		switch (state) {

			case 12:
				switch (course) {
					case 7:
						scrollDelta = (0 - scrollDelta);
						switch (effectType) {
							case 15:



								// The sign of the direction decides the wrap: the counter moves
								// forward at the start edge and backward at the other, wrapping
								// over the 3 levels.
								if (firstButtonTween.get(3) < 0) {
									firstButtonTween.set(1, centerX);

									rowIndex++;

									if (rowIndex == 3) { rowIndex = 0; }

								} else {
									firstButtonTween.set(0, centerX);


									rowIndex--;

									if (rowIndex < 0) { rowIndex = 2; }

								}

								firstButtonTween.set(4, 9);


								break;

							case 16:



								if (secondButtonTween.get(3) < 0) {
									secondButtonTween.set(1, buttonY);

									columnIndex++;

									// There is only one column, so columnIndex always stays 0.
									if (columnIndex == 1) { columnIndex = 0; }

								} else {
									secondButtonTween.set(0, buttonY);

									columnIndex--;

									if (columnIndex < 0) { columnIndex = 0; }

								}

								secondButtonTween.set(4, 9);

								break;

							default:
								break;
						}

						// The index is row + column*3. With only one column, it equals rowIndex
						// from 0 to 2.
						selectedIndex = rowIndex + (columnIndex*3);

						buttonsGroup.setFrame(selectedIndex);

						labelsGroup.setFrame(selectedIndex);

						break;

					case 9:

						//sliding finished
						state = 10;

						firstButtonTween.set(3, 0);

						firstButtonTween.set(1, -48);

						firstButtonTween.set(0, screenWidth + 48);

						firstButtonTween.set(4, 7);



						secondButtonTween.set(3, 0);

						secondButtonTween.set(1, -66);

						secondButtonTween.set(0, screenHeight + 66);

						secondButtonTween.set(4, 7);


						cursorLayer.show();

						cursorLayer.blink((byte)6);

						break;

					default:
						break;
				}
				break;

			case 17:

				switch (course) {
					case 7:

						scrollDelta = (0 - scrollDelta);

						switch (effectType) {
							case 15:



								if (optionsAnimator.get(3) < 0) {
									optionsAnimator.set(1, optionsX);

									optionIndex++;

									if (optionIndex == optionCount) { optionIndex = 0; }

								} else {
									optionsAnimator.set(0, optionsX);


									optionIndex--;

									if (optionIndex < 0) { optionIndex = optionCount - 1; }

								}

								optionsAnimator.set(4, 9);

								break;

							default:
								break;
						}

						optionsGroup.setFrame(optionIndex);


						break;

					case 9:

						//sliding finished
						state = 11;

						optionsAnimator.set(3, 0);

						optionsAnimator.set(1, -48);

						optionsAnimator.set(0, screenWidth + 48);

						optionsAnimator.set(4, 7);


						optionArrows.show();

						optionArrows.blink((byte)6);

						break;

					default:
						break;
				}
				break;

			default:
				break;
		}


		return true;
	}

	/**
	 * Handles events posted by the menu widgets.
	 */

	public void onWidgetCommand(Layer widget, int command) {
		switch (widget.getId()) {
			case 14:
				switch (command) {
					case 15:
						this.resetMenu();

						break;

					default:
						break;
				}
				break;

			case 16: {

				switch (command) {
					case 18: {

						Drawable chosenItem = optionsGroup.getCurrentFrame();

						int itemIndex = 0;

						// The chosen item is identified by finding its image among optionItems,
						// because the menu's frame order depends on the pause state and the sound
						// setting.
						while (itemIndex < optionItems.length && optionItems[itemIndex] != chosenItem) {
							itemIndex++;
						}


						switch (itemIndex) {
							case 0:
								setScreenState((byte)7);

								break;

							case 1:
								if (pausedLayer == null) {
									setScreenState((byte)20);

									break;
								}

								setScreenState((byte)7);

								break;

							case 2:
								setScreenState((byte)4);

								break;

							case 3: {
								//turn sound off
								GameCanvas.soundEnabled = false;

								// The frame is swapped in place, so the menu keeps its length and
								// position.
								optionsGroup.getFrames()[optionsGroup.getFrameIndex()] = optionItems[6];

								optionsWidget.blink((byte) 0);

								state = 11;

								optionArrows.show();

								optionArrows.blink((byte) 6);

								saveProgress();

								playSound(pauseTrackIndex, 1);

								break;
							}

							case 4:
								if (pausedLayer != null) {

									// Leaving a paused level records its score before the level is
									// finished and disposed.
									int currentScore = ((GameScreen)pausedLayer).getScore();

									updateLevelScore(currentScore);

									((GameScreen)pausedLayer).finish();

									pausedLayer.dispose();

									pausedLayer = null;

									setScreenState((byte)3);

									break;
								}

								//back to the level buttons
								this.optionIndex = 0;

								// The menu is rebuilt by resetMenu on the next selection, so
								// disposing it here only ends this view.
								optionsWidget.dispose();

								state = 10;

								cursorLayer.show();

								cursorLayer.blink((byte)6);

								break;

							case 5: {
								if (pausedLayer != null) {

									int currentScore = ((GameScreen)pausedLayer).getScore();

									updateLevelScore(currentScore);

									((GameScreen)pausedLayer).finish();

									pausedLayer.dispose();

									pausedLayer = null;

									setScreenState((byte)3);

									resetMenu();

									break;
								}

								exitApp();

								break;
							}

							case 6: {
								//turn sound on
								GameCanvas.soundEnabled = true;

								optionsGroup.getFrames()[optionsGroup.getFrameIndex()] = optionItems[3];

								optionsWidget.blink((byte) 0);

								state = 11;

								optionArrows.show();

								optionArrows.blink((byte) 6);

								saveProgress();

								break;
							}

							default:
								break;
						}


						break;
					}

					default:
						break;
				}

			} break;

			default:
				break;
		}
	}

	public void resetMenu() {
		optionIndex = 0;

		buildOptionsMenu();

		if (buttonWidget != null) {
			buttonWidget.blink((byte)0);

			cursorLayer.hide();
		}

		if (labelWidget != null) {
			labelWidget.blink((byte)0);

		}



		optionArrows.show();

		optionArrows.blink((byte)6);

		state = 11;
	}

	public static InputStream openResource(String file) {

		return instance.getClass().getResourceAsStream(file);
	}

	public static Image loadImage(String file) throws Exception {

		return GameCanvas.createImage(file);
	}

	/**
	 * Return byte array of audio file
	 *
	 * @param inputStream The {@code InputStream} to read from
	 * @param item The name of the file
	 * @return The audio file
	 * @throws IOException  if error reading file
	 */
	public static byte[] findAudioEntry(InputStream inputStream, String item) throws IOException {

		DataInputStream dataInput = new DataInputStream(inputStream);

		while (true) {

			// Each entry of audio.dat is a short name length, the name bytes, then an int offset
			// and an int length. Offsets count from the end of that entry's header, so skip moves
			// straight to the data. A missing name ends with an EOFException from readShort.
			byte[] name = new byte[dataInput.readShort()];

			readFully(inputStream, name, name.length);

			if (item.equals(new String(name))) {

				int offset = dataInput.readInt();

				int length = dataInput.readInt();

				inputStream.skip(offset);

				byte[] output = new byte[length];

				readFully(inputStream, output, output.length);

				inputStream.close();

				return output;

			}

			//skip over unwanted data
			inputStream.skip(0x04 + 0x04);
		}
	}


	/**
	 * Fills an array by reading the specified source stream until
	 * <code>length</code> bytes have been read or the stream ends.
	 *
	 * @param src source stream
	 * @param buffer destination
	 * @param length bytes to read
	 * @return number of bytes read
	 */
	public static int readFully(InputStream src, byte buffer[], int length) {
		int totalCount = 0;
		try {
			for (; totalCount < length;) {

				int readCount = src.read(buffer, totalCount, length - totalCount);

				// A read of 0 bytes loops again; only a negative count means the stream has ended.
				if (readCount >= 0) {
					totalCount += readCount;
				} else if (readCount < 0) {
					//eof
					break;
				}

			}
		} catch (Exception e) {
		}


		return totalCount;
	}

	/**
	 * Stream in the <code>/properties.txt</code> resource and cache results
	 *
	 * @param key Key to search
	 * @return the value, or null if not found or the resource could not be read
	 */
	public String getProperty(String key) {


		String definitionsPath = "/properties.txt";

		if (propertiesCache == null) {

			propertiesCache 		= new Hashtable();

			DataInputStream src = new DataInputStream(openResource(definitionsPath));


			try {

				while (true) {

					// properties.txt is a sequence of readUTF key/value pairs ended by an empty
					// key.
					String name = src.readUTF();

					//an empty key ends the list
					if (name.length() == 0) {

						src.close();

						return (String)propertiesCache.get(key);
					}

					String val = src.readUTF();

					propertiesCache.put(name, val);
				}

			} catch (Exception e) {

				// If reading fails partway, the half-filled cache is kept, so later lookups return
				// only the entries read before the failure.
				return null;
			}

		}

		return (String)propertiesCache.get(key);
	}

	public int getGameId() {
		return 34;
	}

	public static void playSound(int index, int loops) {
		audio.play(index, loops);
	}

	public GameView createSoundPlayer() {
		SoundPlayer player = new SoundPlayer(this);

		player.setMaxPlayers(1);

		return player;
	}

	public void onInput(int keyCode, int gameState) {
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}


	public abstract GameScreen createLevel(int index);

	public abstract String getLevelPrefix(int index);

	public abstract boolean isLevelUnlocked(int index);

	/**
	 * post score to array corresponding to level index and save array via rms
	 *
	 * @param currentScore score
	 * @return true if the score was a new best
	 */
	public boolean updateLevelScore(int currentScore) {

		if (levelScores[selectedIndex] >= currentScore) {

			return false;
		}


		levelScores[selectedIndex] = currentScore;

		saveProgress();

		return true;
	}

	/**
	 * Reads the level scores and the sound setting from the record store.
	 */
	public void loadProgress() {

		RecordStore rms = null;

		// Scores reset to zero first, so a missing or unreadable store leaves all levels at 0.
		levelScores = new int[3];

		try {
			rms = RecordStore.openRecordStore("save_game", false);

			// Only the first enumerated record is read; saveProgress keeps exactly one.
			byte[] record = rms.getRecord(rms.enumerateRecords(null, null, false).nextRecordId());

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));

			for (int i=0; i<3; i++) {

				// The layout is 3 ints for the scores followed by one boolean for sound, and it
				// must match saveProgress.
				levelScores[i] = dis.readInt();
			}
			soundEnabled = dis.readBoolean();

			rms.closeRecordStore();
			dis.close();

			rms = null;

			System.gc();
		} catch (Exception e2) {
		}

		if (rms != null) {
			//close in case of errors
			try {
				rms.closeRecordStore();
			} catch (Exception e2) {
			}
		}


	}

	/**
	 * Writes the level scores and the sound setting to the record store.
	 *
	 * @return false if the record store could not be written
	 */
	public boolean saveProgress() {

		RecordStore rms = null;

		try {
			rms = RecordStore.openRecordStore("save_game", true);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(bos);

			for (int i=0; i<3; i++) {
				dos.writeInt(levelScores[i]);
			}

			dos.writeBoolean(soundEnabled);

			dos.close();

			byte[] data = bos.toByteArray();

			RecordEnumeration idEnum = rms.enumerateRecords(null, null, false);

			// All old records are deleted before the new one is added, so the store holds a single
			// record.
			while (idEnum.hasNextElement()) {
				rms.deleteRecord(idEnum.nextRecordId());
			}

			rms.addRecord(data, 0, data.length);

			bos.close();
			rms.closeRecordStore();

			rms = null;

			return true;

		} catch (Exception e) {

			if (rms != null) {
				try {
					rms.closeRecordStore();
				} catch (Exception e2) {
				}
			}

			return false;
		}
	}

	public static final int scaleForDisplay(int z) {

		// When the scale factor is exactly one, the value is returned unchanged without a
		// fixed-point round trip.
		if (displayScale == FIXED_ONE) 	return z;

		return unscale(scaleWithStep(scale(z)));
	}

	public static final int scaleWithStep(int z) {

		if (displayScale == FIXED_ONE) 	return z;

		return fixedMul(z, displayScale);
	}

}
