/*
 * Draws the start screens and a two-entry level picker on a full-screen canvas, repainted on a
 * timer by a background thread while the canvas is shown. On screen 0 the thread steps through a
 * splash image, then a sound on/off box, then a "press any key" picture. keyPressed moves between
 * these stages by setting waitingForKey, and finally calls game.showMainMenu. On screen 17 the up
 * and down keys choose between two level images. When the platform refuses commands or a listener,
 * the canvas keeps them itself, draws their buttons and fires them from key codes -6 and -7;
 * showNotify and hideNotify wake and park the thread through the object monitor.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen extends Canvas implements Runnable  {
    private DragRacing		        game;
    /**
     * True once the sound choice is confirmed; the thread then calls game.playSound(1) every 100
     * ms and paint shows the front picture until the next key press.
     */
    private boolean                 waitingForKey;
    /**
     * Created once: showNotify starts it only if it is not alive, since a Thread cannot be started
     * twice, and run keeps looping only while this field still refers to it.
     */
    private Thread                  thread=new Thread(this);
    /**
     * Filled only when super.addCommand throws; the primary command is fired by key -6 and drawn
     * bottom left, the secondary by -7 and drawn bottom right.
     */
    private Command                 primaryCommand;
    private Command                 secondaryCommand;
    private CommandListener         commandListener;
    boolean                         visible=false;
    /**
     * Set by the thread on the pass after the splash; before that, keyPressed ignores keys on
     * screen 0.
     */
    private boolean                 menuOpen=false;
    private boolean                 soundOn;
    boolean				            ready;
    /**
     * Fixed layout size used for drawing positions, while the background fills use getWidth and
     * getHeight.
     */
    private int                     screenHeight=240;
    private int				        screenWidth=320;
    private int                     cellWidth=16;
    private int                     cellHeight=16;
    /**
     * With 16-pixel cells the sound box covers cells 5 to 13 by 4 to 9, i.e. pixels 80,64 to
     * 224,160.
     */
    private int                     gridX=5;
    private int                     gridY=4;
    private int                     gridCols=9;
    private int                     gridRows=6;
    private Font                    font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    private Image                   blockImage;
    private Image                   commandImage;
    private Image                   soundImage;
    private Image                   levelImage;
    private Image                   upArrowImage;
    private Image                   downArrowImage;
    /**
     * Incremented every 200 ms while the sound box is open; its parity makes the option not
     * currently chosen blink.
     */
    private int                     blinkCounter=0;
    /**
     * Level chosen on screen 17, kept between 1 and 2 by keyPressed.
     */
    private int                     selection=1;
    private int                     sleepTime=100;
    /**
     * Marks that the splash has been shown once, so the next wake three seconds later opens the
     * sound box.
     */
    private boolean                 introShown=false;
    public MenuScreen(DragRacing reference) {
    game = reference;
        ready=false;
        setFullScreenMode(true);
        try {
        	// A failed load is swallowed, leaving this image and the ones after it null; paint on
        	// screen 17 reloads commandImage when it is null.
        	blockImage=Image.createImage("/block.png");
        	commandImage=Image.createImage("/command.png");
        	soundImage=Image.createImage("/sound.png");
        }
        catch(Exception any) {}
    }
    /**
     * Clears the matching stored command even when the platform call throws, so its button stops
     * being drawn.
     */
    public final void removeCommand(Command command)
    {
        try
		{
            super.removeCommand(command);
		}
        catch(Exception any)
		{
		    any.printStackTrace();
		}
        if (command==primaryCommand) primaryCommand=null;
        else if (command==secondaryCommand) secondaryCommand=null;
    }
    /**
     * On refusal, BACK, CANCEL and EXIT go to the secondary slot and any other type to the
     * primary; a later command of the same kind replaces the earlier one.
     */
    public final void addCommand(Command command) 
    {
        try
		{
            super.addCommand(command);
		}
        catch(Exception any)
		{
	        switch (command.getCommandType())
			{
			    case Command.BACK:
			    case Command.CANCEL:
			    case Command.EXIT:
		            secondaryCommand=command;
		            return;
			}
            primaryCommand=command;
		}
    }
    /**
     * The listener is stored locally only when the platform refuses it, and keyPressed then calls
     * it directly.
     */
    public final void setCommandListener(CommandListener l)
    {
        try
		{
			super.setCommandListener(l);
		}
        catch(Exception any)
		{
		    commandListener=l;
		}
    }
    /**
     * Reloads the stored sound setting each time the canvas is shown, then notify wakes the thread
     * if it is parked in pause(0).
     */
    public final void showNotify() {
    	soundOn=game.gameData.soundEnabled;        
		// visible is still false on the first show, so the thread is started before the flag is
		// set.
		if (visible==false && thread.isAlive()==false) thread.start();
		visible=true;		
		pause(-1);
    }
    public final void hideNotify() {
    	// run sees this on its next pass and parks in an untimed wait until showNotify notifies.
    	visible=false;
    	System.gc();
    }
    public final void run() {
	    Thread thisThread = Thread.currentThread();        
		while (thisThread == thread) {
		    try	{
		    	if (visible==true) {
		    		switch (game.screenId) {
		    			// The tests run in order: the press-any-key stage first, then the open
		    			// sound box, and otherwise the splash, which sleeps 3000 ms before the
		    			// next pass opens the box.
		    			case 0: {
				    		if (waitingForKey==true) {
				    			game.playSound(1);
				    			sleepTime=100;
				    		}
				    		else if (menuOpen==true  && waitingForKey==false) {
				    			blinkCounter++;
				    			sleepTime=200;
				    		}
				    		else if (waitingForKey==false) {
				    			sleepTime=3000;
				    			if (introShown==true) {
				    				menuOpen=true;
				    				sleepTime=100;
				    			}
				    			introShown=true;
				    		}
		    			}
		    		}
		    		repaint();
		    		pause(sleepTime);
		    	}
		    	else pause(0);
		    }
		    catch(Exception any)
			{
			}
		}
	}
    /**
     * time 0 waits until notified, -1 notifies one waiter, and any other value waits at most that
     * many milliseconds; wait and notify need the monitor, hence the synchronized block.
     */
    private void pause(int time) {
        try
		{
            synchronized (this)
			{
            	if (time==0) this.wait();
				else if (time==-1) this.notify();
				else this.wait(time);
			}
        }
        catch(Exception any)
		{
		    any.printStackTrace();
		}
    }
    public final void paint(Graphics g) {
    	int i=0,j=0;
    	DragRacing.noOp();
    	try {
			switch (game.screenId) {
			case 0: {
				// The front picture is loaded anew on every repaint; a failed load goes to the
				// IOException handler at the end.
				if (waitingForKey==true) {
					g.drawImage(Image.createImage("/front.jpg"),0,0,Graphics.TOP|Graphics.LEFT);
					g.setFont(font);
					g.setColor(0,200,255);
					g.drawRect(1,screenHeight-18,screenWidth-3,16);
					g.setColor(0,139,248);
					TextRenderer.drawText(g,"Press any key to continue",getWidth()/2,getHeight()-2,Graphics.BOTTOM|Graphics.HCENTER);
				}
				else {
					if (menuOpen==true) {
						g.setColor(0,0,0);
						g.fillRect(0,0,getWidth(),getHeight());
						g.setColor(38,142,1);
						// Three nested rounded outlines, one pixel apart, frame the block grid.
						g.drawRoundRect(gridX*cellWidth-1,gridY*cellHeight-1,gridCols*cellWidth+2,gridRows*cellHeight+2,40,40);
						g.setColor(18,64,1);
						g.drawRoundRect(gridX*cellWidth,gridY*cellHeight,gridCols*cellWidth,gridRows*cellHeight,2,2);
						g.setColor(45,217,1);
						g.drawRoundRect(gridX*cellWidth+1,gridY*cellHeight+1,gridCols*cellWidth-2,gridRows*cellHeight-2,15,15);
						for (j=gridY;j<gridY+gridRows;j++) {
							for(i=gridX;i<gridX+gridCols;i++) {
								// i<<4 and j<<4 equal i*16 and j*16, so the tiles line up with the
								// outlines only while cellWidth and cellHeight are 16.
								g.drawImage(blockImage,i<<4,j<<4,0);
							}
						}
						g.setColor(45,217,1);
						g.drawLine((gridX+1)*cellWidth,gridY*cellHeight+10,(gridX+gridCols-1)*cellWidth,gridY*cellHeight+10);
						g.drawImage(soundImage,screenWidth/2-4,(gridY+1)*cellHeight+2,Graphics.HCENTER|Graphics.TOP);
						g.drawLine((gridX+1)*cellWidth,(gridY+3)*cellHeight-2,(gridX+gridCols-1)*cellWidth,(gridY+3)*cellHeight-2);
						// The current setting is drawn every time and the other option only on
						// even blinkCounter values, so the other option flashes on alternate 200
						// ms passes.
						if (soundOn==false) {
							if (blinkCounter%2==0) TextRenderer.drawText(g,"On",screenWidth/2-4,(gridY+3)*cellHeight+8,Graphics.HCENTER|Graphics.TOP);							
							TextRenderer.drawText(g,"Off",screenWidth/2-4,(gridY+4)*cellHeight+10,Graphics.HCENTER|Graphics.TOP);							
						}
						else {
							TextRenderer.drawText(g,"On",screenWidth/2-4,(gridY+3)*cellHeight+8,Graphics.HCENTER|Graphics.TOP);							
							if (blinkCounter%2==0) TextRenderer.drawText(g,"Off",screenWidth/2-4,(gridY+4)*cellHeight+10,Graphics.HCENTER|Graphics.TOP);							
						}
						MenuCanvas.drawClippedImage(g,commandImage,16+2,16-2,0,screenHeight-14,0);
					}
					else {
						g.setColor(255,255,255);
						g.fillRect(0,0,getWidth(),getHeight());
						g.drawImage(Image.createImage("/M4masti40.png"),getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
					}
				}
				break;
			}
			case 17:
			{
				if(upArrowImage==null)
				upArrowImage=Image.createImage("/uparrow.png");
				if(downArrowImage==null)
				downArrowImage=Image.createImage("/downarrow.png");
				if(commandImage==null)
				commandImage=Image.createImage("/command.png");
				// Only selections 1 and 2 have an image; for any other value levelImage keeps its
				// last value.
				if(selection==1)
				levelImage=Image.createImage("/11.png");
				else if(selection==2)
				levelImage=Image.createImage("/12.png");
				g.drawImage(levelImage,0,0,0);
				// Selection 1 shows only the down arrow and selection 2 only the up arrow.
				if(selection==1)
				g.drawImage(downArrowImage,getWidth()-15,screenHeight-18,Graphics.LEFT|Graphics.BOTTOM);
				else if(selection>=2)
				g.drawImage(upArrowImage,getWidth()-15,10,Graphics.LEFT|Graphics.BOTTOM);
				else
				{
					g.drawImage(upArrowImage,getWidth()-15,10,Graphics.LEFT|Graphics.BOTTOM);
					g.drawImage(downArrowImage,getWidth()-15,screenHeight-18,Graphics.LEFT|Graphics.BOTTOM);
				}
				g.setColor(0,255,0);
				// Tile 0 of the button strip is used for the primary command, and tile 2 at x 301
				// (screenWidth-19) for the secondary.
				if (primaryCommand!=null) {
				drawButton(g,commandImage,16+2,16-2,0,screenHeight-14,0);
				}
				if (secondaryCommand!=null) drawButton(g,commandImage,16+2,16-2,screenWidth-19,screenHeight-14,2);
				break;
			}
		}
		}
    	catch(IOException excs)
		{
    		// Fallback text used when an image resource cannot be loaded.
    		g.drawString("This is splash Screen",0, getHeight() / 2, Graphics.LEFT|Graphics.TOP);
		}
    }
    // draws one 18 pixel wide tile of the button strip
    private void drawButton(Graphics g, Image image,int width,int height,int x,int y,int tileX) {
    	// Clips to one tile and shifts the strip left by tileX tiles; for example, tileX 2 draws
    	// the image from x-36, so its pixels 36 to 53 show. The clip is then reset to the whole
    	// canvas.
    	g.setClip(x,y,16+2,16);
        g.drawImage(image,x-tileX*(16+2),y,0);
        g.setClip(0,0,this.getWidth(),this.getHeight());
    }
    public final void keyPressed(int keyCode) {
    	// On screen 0, keys count only once the sound box is open; during the splash they are
    	// ignored.
    	if (game.screenId==0 && menuOpen==true) {
	    	switch (getGameAction(keyCode)) {
	    		case Canvas.UP:
	    		case Canvas.DOWN:
	    		case 98:
	    		case 116:
	    			// Up or down toggles the choice, which is saved to gameData only when the
	    			// choice is confirmed.
	    			if (soundOn==true) soundOn=false;
	    			else soundOn=true;
	    			break;
		    	case Canvas.FIRE:
		    	case 103:
			    	if (waitingForKey==false) {
			            waitingForKey=true;
			            game.gameData.soundEnabled=soundOn;
			            // return keeps the confirming press from reaching the check at the end,
			            // which would otherwise leave the press-any-key picture at once.
			            return;
			    	}
	    	}
	    	switch(keyCode){
				// Key code -6 confirms the choice just as FIRE does.
				case -6: if(waitingForKey==false) {
					waitingForKey=true;
					game.gameData.soundEnabled=soundOn;
					return;
				}
	    	}
    	}
    	else if(game.screenId==17)
    	{
    		switch(getGameAction(keyCode))
    		{
	    		case Canvas.UP:
	    		case 116:
	    		{
	    			// Clamped at 1, so up stops at the first level.
	    			selection--;
	    			if(selection<1)
	    			{
	    				selection=1;
	    			}
	    			repaint();
	    			break; 
	    		}
	    		case Canvas.DOWN:
	    		case 98:
	    		{
	    			selection++;
	    			if(selection>2)
	    			{
	    				selection=2;
	    			}
	    			repaint();
	    			break;
	    		}
    		}
    		switch(keyCode)
    		{
	    		case -6:
		            // These fields are non-null only when addCommand and setCommandListener fell
		            // back to local storage.
		            if (primaryCommand!=null&&commandListener!=null)
						commandListener.commandAction(primaryCommand,this);
		            break;
		       case -7:
		            if (secondaryCommand!=null&&commandListener!=null)
						commandListener.commandAction(secondaryCommand,this);
		            break;		            
    		}
    	}
    	// The next key press after confirming clears the flag and hands over to showMainMenu.
    	if (game.screenId==0 && waitingForKey==true) {
    		waitingForKey=false;
    		game.showMainMenu();
    	}
    }
}
