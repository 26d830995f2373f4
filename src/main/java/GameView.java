import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that runs the game loop and handles key input.
 */
final class GameView extends FullCanvas implements Runnable {

	/** The length of the previous frame. */
    private static int frameTime;
    
    /** A bit mask that represents the current key state on the device. */
    public static int keyState;
	
    /** The delay between successive frames to achieve approx. 12 FPS. */
    private static final int FRAME_DELAY = 1000 / 12;
    
    /**
     * Thread that runs to continuously update the game screen. Access to
     * this thread is managed to make sure the game is paused when the
     * application is in the background.
     */
    private static volatile Thread gameThread;
    /** Whether the game is paused or not. */
    private static volatile boolean paused;
    

	/** Constructor. */
	public GameView() {
		
		setFullScreenMode(true);
	}
    
	/** Starts the main game loop thread. */
    public final synchronized void start() {
    	
    	gameThread = new Thread(this);
    	gameThread.start();
	}
    
    /** Stops the main game loop thread. */
    public final synchronized void stop() {
		
		// Clearing the field makes the loop exit; notify wakes it if it is paused or waiting
		// between frames.
		gameThread = null;
		notify();
	}
    
    /** Pauses the game. */
	public final synchronized void pause() {
		
		paused = true;
		GameMidlet.stopAll();
		// Held keys are cleared because their release events may not arrive while the game is in
		// the background.
		keyState = 0;
		GameMidlet.tryFinish();
	}
	
	/** Resumes the game. */
	public final synchronized void resume() {
		
		paused = false;
		notify();
		GameMidlet.processSelection();
	}
	
    /**
     * Paints the current state of the game.
     * @param g The graphics object to paint onto.
     */
    public final synchronized void paint(Graphics g) {
    	
    	GameMidlet.paint(g);
    }
    
    /**
     * Returns the target delay between frames.
     * @return The target delay between frames in milliseconds.
     */
    public static final int getFrameDelay() {
    	return FRAME_DELAY;
    }
    
    /** Implementation of Runnable method. */
	public final void run() {

		/* Game Loop:
		 * Update the game state, then repaint the screen and wait the specified
		 * period to reach the correct frame rate.
		 */

    	Thread thisThread = Thread.currentThread();
		long lastTime = System.currentTimeMillis();
		
		// Comparing with the current field means a stop followed by start leaves only the new
		// thread running.
		while (thisThread == gameThread) {
			
			// Checked under the lock, so a resume just before the wait is not missed.
			synchronized (this) {
				
				while (paused && thisThread == gameThread) {
					try {
						wait();
					} catch (Exception ex) {
					}
				}
			}
			
			if (paused) {
				// Reached when a stop ended the pause wait; the outer loop condition then exits.
				continue;
			}
			
			// Store the length of the previous frame.
			long startTime = System.currentTimeMillis();
			// lastTime is not advanced while paused, so the first frame after resume includes the
			// whole pause.
			frameTime = (int)(startTime - lastTime);
			lastTime = startTime;	
            
            synchronized (this) {
				GameMidlet.update();
			}
			
			// stop() may have run during the update; the loop exits without painting.
			if (thisThread != gameThread) {
				return;
			}
			
			repaint();
			// serviceRepaints waits for paint, which takes this object's lock, so the lock must
			// not be held here.
			serviceRepaints();
			
			// Work out how long the game thread should sleep for to get constant frame rate.
			long workTime = System.currentTimeMillis() - startTime;
			
			// For example, 30 ms of work gives a wait of 83 - 30 = 53 ms.
			if (workTime < FRAME_DELAY) {			
				try {
					
					synchronized (this) {
						// Waiting on this object lets stop() and resume() wake the loop early.
						this.wait(FRAME_DELAY-workTime);
					}
										
				} catch (Exception ex) {
				}
			} else {
				// We weren't able to keep up with the frame rate.
				Thread.yield();
			}
		}
	}
    
	/**
	 * Maps the specified device key code to the game's key bit mask.
	 * @param keyCode The device-specific key code to be mapped.
	 * @return The game-specific key bit, or 0 if the key is not mapped.
	 */
	public static final int mapKey(int keyCode) {
		
		int c;
		int gameAction = GameMidlet.canvas.getGameAction(keyCode);
		
		// Bits: up 1, down 2, left 4, right 8, fire 16; they can combine while several keys are
		// held.
		if (gameAction == UP) {
			c = 1;
		} else if (gameAction == DOWN) {
			c = 2;
		} else if (gameAction == RIGHT) {
			c = 8;
		} else if (gameAction == LEFT) {
			c = 4;
		} else if (gameAction == FIRE) {
			c = 16;
		} else {
			c = 0;
		}
		
		return c;
	}
	
	/**
	 * Notifies the main class that a key code was pressed.
	 * @param keyCode The device-specific key code that was pressed.
	 */
	public final synchronized void keyPressed(int keyCode) {
		
		// Left soft key
    	if (keyCode == FullCanvas.KEY_SOFTKEY1) {
    		// Soft keys are passed on directly and never set bits in keyState.
    		GameMidlet.releaseInput(0);
    	}
    	// Right soft key
    	else if (keyCode == FullCanvas.KEY_SOFTKEY2) {
    		GameMidlet.releaseInput(1);
    	}
    	else {
    		keyState |= mapKey(keyCode);
    		GameMidlet.handleInput(keyCode);
    	}
    	
	}
	
	/**
	 * Updates the key state when a key is released.
	 * @param keyCode The device-specific key code that was released.
	 */
	public final void keyReleased(int keyCode) {
		
		// Releasing an unmapped key clears nothing, since its mask is 0.
		keyState &= ~mapKey(keyCode);
	}
	
	
	/**
	 * Called when the application is put into the background.
	 * The game will be paused until it is brought back into the
	 * foreground.
	 */
	public final synchronized void hideNotify() {
		pause();		
	}
	
	
	/**
	 * Called when the application is brought to the foreground.
	 * The game will resume.
	 */
	public final synchronized void showNotify() {
		resume();
	}
}
