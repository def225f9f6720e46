/*
 * Multi-tap text entry box: each digit key cycles through a set of characters, a repeated press of
 * the same key replaces the character under the cursor, and a different key adds a new one. The
 * text lives in a StringBuffer of at most maxSize characters, and the window from viewIndex to
 * viewIndexEnd selects the part that fits the box width, copied into viewBuf for drawing.
 * handleKey maps keys to typeKey, backspace or cursor moves; typeKey, moveCursor and fitView keep
 * the cursor and the window consistent, and chX and chW then place the cursor for paint. paint
 * clears lastKey once a second has passed since the last keystroke, which ends the current
 * multi-tap cycle.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBoxCanvas extends Canvas{
    private int x;
    private int y;
    private int width;
    private int height;
    private int maxSize=0;
    private int hInset = 5;
    /**
     * Index of the character being edited, or -1 before the first one; typing advances it first,
     * so the first key writes index 0.
     */
    private int cursor = -1;
    /**
     * Pixel x of the cursor character, with chW its width; both are recomputed after each edit or
     * move and read by paint.
     */
    private int chX;
    /**
     * First visible index; viewIndexEnd is the last visible index, which is why viewBuf takes
     * textRange(viewIndex, viewIndexEnd+1).
     */
    private int viewIndex=0;
    private int viewIndexEnd=-1;
    private int chW=1;
    private String viewBuf="";
    /**
     * Key code of the current multi-tap cycle, or -1 when there is none; a press with a different
     * code starts a new character.
     */
    private int lastKey=-1;
    /**
     * Presses in the current cycle; handleKey adds one after every key, so the second press of a
     * key selects its second character.
     */
    private int keyCount=-1;
    /**
     * Set by a left or right move and cleared only by reset; while it is set, new characters are
     * inserted rather than written over.
     */
    private boolean moved=false;
    private long lastTime=0;
    private StringBuffer text = null;
    /**
     * 0 cycles each key's characters including its digit, 1 leaves the digit out, 2 takes digits
     * and at most one '.', and 3 takes digits only.
     */
    private int mode=0;
    private Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    private boolean cursorOn=true;
    
    
    public TextBoxCanvas(int x,int y,int width,int height,int maxSize,int mode) {        
        this.x = x;
        // The y and height arguments are not used; the box is fixed at y 122 and 20 pixels high.
        this.y = 122;
        this.width = width;
        this.height = 20;
        this.maxSize = maxSize;        
        this.chX = x + 1;
        this.text=new StringBuffer(maxSize);
        this.mode=mode;
        
    }
    private int getViewWidth(){
        // Box width minus borders and hInset; for example, width 100 gives 92 pixels for text.
        return width-2-1-hInset;
    }
    final String getText() {
        if(text.toString().length()==0)
        {
        	text.append("");
        }
        return text.toString();
    }

    /**
     * Shrinks the window until its text is narrower than getViewWidth, dropping characters on the
     * left when the cursor is at the window end and otherwise on the right, pulling the cursor
     * back if it falls outside. It then widens the window to the right one character at a time
     * while the next character still fits.
     */
    private void fitView() {
        int w = font.stringWidth(textRange(viewIndex, viewIndexEnd));        
        
        while(w>=getViewWidth()){            
            if(viewIndexEnd==cursor) {
                viewIndex++;                
            } else {
                viewIndexEnd--;
                if(cursor>viewIndexEnd) {
                    cursor--;
                }
            }
            w = font.stringWidth(textRange(viewIndex, viewIndexEnd));
        }
        
        while(viewIndexEnd<text.length()-1 // can't go right wards after
                                    // the last char.
                && w+font.charWidth(text.charAt(viewIndexEnd+1))<=getViewWidth()
               )
        {
            viewIndexEnd++;
            w += font.charWidth(text.charAt(viewIndexEnd));
        } 
        
    }

    private static char toUpper(char c) {
        // Only ASCII a to z change; other values, including the (char)-1 fillers, pass through.
        if(c>='a' && c<='z') {
            return (char)(c-'a' + 'A');
        }
        return c;
    }

    /**
     * Restores the empty state with the cursor before the first character; mode and maxSize are
     * kept.
     */
    final void reset() {
        text= new StringBuffer(maxSize);    
        lastTime=System.currentTimeMillis();
        lastKey=-1;
        moved=false;
        cursor=-1;
        viewIndex=0;
        chX=x+1;
        viewIndexEnd=-1;
        chW=1;
        viewBuf="";
    }

    /**
     * charCount is how many of c1 to c5 the key cycles through.
     */
    private void typeKey(int keyCode, int charCount, char c1, char c2, char c3,char c4,char c5) {
        
        c1 = toUpper(c1);
        c2 = toUpper(c2);
        c3 = toUpper(c3);
        c4 = toUpper(c4);
        c5 = toUpper(c5);
        
        lastTime=System.currentTimeMillis();

                
        if(mode==1) {        
        	charCount--;//leave out the last character of the key
        } else if(mode==2 || mode==3) {
            // In numeric modes the key code itself is the character (for example, 50 gives '2'),
            // and lastKey -1 makes every press a new character.
            if(keyCode==35) {
                c1 = '.';
            } else {
                c1 = (char) keyCode;
            }
            charCount=1;
            		
        	lastKey=-1;//non repeatable
        	
        	// '#' is refused in mode 3, and in mode 2 once the text already holds a '.'.
        	if((mode==3 && keyCode==35) || keyCode==35 && text.toString().indexOf(".")!=-1) {
            	return;
        	}
        }

    
        
        // A new character is added when the buffer has room and this press is not a repeat of the
        // cycling key.
        if(text.length()<maxSize && lastKey!=keyCode) {
            lastKey = keyCode;
            keyCount=0;
                        
            moveCursor(+1);
            
            // Inserting is needed when the cursor sits inside the text; after the insert,
            // setCharAt below writes the same character again. At the end of the text the append
            // adds it instead: for example, "AB" with the cursor at 1 moves the cursor to 2 and
            // appends.
            if(moved || cursor<viewIndexEnd) {
    			text.insert(cursor,c1);
    			viewIndexEnd++;
    			fitView();
            }
            
            
            
            if(cursor>=text.length()) {
                text.append(c1);
            } else {
    			text.setCharAt(cursor,c1);
        	}
        
        	 
        } else {

	        // With the buffer full, a different key restarts the cycle on the character under the
	        // cursor, overwriting it instead of adding one.
	        if(text.length()>=maxSize && lastKey!=keyCode) {
	            lastKey = keyCode;
	            keyCount=0;
	            
	            
	        }
	        
	        if(mode==0 || mode==1) {
	        
		        // keyCount modulo charCount selects the character; for example, key '2' in mode 0
		        // with keyCount 5 gives 5 % 4 = 1, which is 'B'.
		        if((keyCount%charCount)==0) {
		            text.setCharAt(cursor, c1);
		        } else if((keyCount%charCount)==1) {
		            text.setCharAt(cursor, c2);
		        } else if((keyCount%charCount)==2) {
		            text.setCharAt(cursor, c3);
		        } else if((keyCount%charCount)==3) {
		            text.setCharAt(cursor, c4);
		        } else if((keyCount%charCount)==4) {
		            text.setCharAt(cursor, c5);
		        }
	        }
	        
	        //Check for Text View Window Overflow begin
	        int viewWidth = font.stringWidth(textRange(viewIndex, viewIndexEnd));
	        // Trims the window from the right until its text fits, moving the cursor back with it.
	        while(viewWidth>=getViewWidth()){            
                viewIndexEnd--;           
                if(cursor>viewIndexEnd) {
                    cursor--;
                }            
                
                viewWidth = font.stringWidth(textRange(viewIndex, viewIndexEnd));
            }
	        fitView();
        }
        if(text.length()>0)
        {
        	// viewBuf keeps its old value while the text is empty.
        	viewBuf = textRange(viewIndex,viewIndexEnd+1);
        }
        // The cursor box starts 2 pixels right of x, plus the width of the visible text before the
        // cursor.
        chX = x + 2 + TextRenderer.measureWidth(textRange(viewIndex, cursor));
        chW = TextRenderer.measureWidth(text.charAt(cursor));
        
    }
    

    /**
     * Moving right past the window end extends the window and drops characters on the left until
     * it fits; moving left before viewIndex scrolls back one and then refits.
     */
    private void moveCursor(int dir) {                
        if(dir>0) {
            cursor++;
            if(cursor>viewIndexEnd) {
                viewIndexEnd++;
                int w = font.stringWidth(textRange(viewIndex, viewIndexEnd));
                while(w>= getViewWidth()){
                    viewIndex++;
                    w=font.stringWidth(textRange(viewIndex, viewIndexEnd));
                }
            }
            
        } else if(dir<0) {
            cursor--;
            if(cursor<viewIndex) {
                viewIndex--;
            }
            
            fitView();
            
        }
    }    
    /**
     * Returns true only when the cursor actually moved: right stops at the last character, and
     * left from index 0 parks the cursor at -1 and ends the multi-tap cycle.
     */
    private boolean tryMove(int dir) {        
        if(dir>0) {
            if(cursor < text.length()-1) {
                moveCursor(+1);
                return true;
            }
        } else {
            if(cursor>0) {
                moveCursor(-1);
                return true;
            } else if(cursor==0) {
                lastKey = -1;
                keyCount=0;
                cursor=-1;
            }
        }
        return false;
    } 
    
    /**
     * Clamps negative bounds to 0 and end to the text length; for example, (-1, 5) on "ABC"
     * returns "ABC".
     */
    private String textRange(int begin, int end) {
        
        if(begin<0) {
            begin = 0;
        }
        if(end<0) {
            end = 0;
        }
        if(end>text.length()) {
            end = text.length();
        }
        
        return text.toString().substring(begin,end);
    }
    
    /**
     * Returns false only for keys it does not map, so the caller can act on them; an exception
     * during editing is printed and the key still counts as handled.
     */
    public final boolean handleKey(int keyCode){
    	boolean handled = true;
        try {
            switch(keyCode) {
            case -7: //backspace
                // Removes the character under the cursor and steps back; a window end that sat on
                // the cursor steps back with it.
                if(text.length()>0 && cursor>=0) {
	                text.deleteCharAt(cursor);
                	if(viewIndexEnd==cursor)
                		viewIndexEnd--;
                	if(viewIndex==cursor)
                		viewIndex--;
                	cursor--;
                    lastKey=-1;
                    keyCount=0;
		        	viewBuf = textRange(viewIndex,viewIndexEnd+1);
			        // At -1 the cursor returns to the empty-box position x+1 with width 1.
			        if(cursor==-1) {
		            	chW=1;
		            	chX = x+1;
		        	} else {
		        		chW = TextRenderer.measureWidth(text.charAt(cursor));
		        		chX = 2+x+TextRenderer.measureWidth(textRange(viewIndex,cursor));
		        	}
                    fitView();
                }
                
            break;
            // each digit key also answers to a letter key of a QWERTY keypad
            case '0': case 'm':
            	
            	// The arguments are the key code, how many characters the key cycles through, then
            	// those characters in order; (char)-1 fills the unused slots.
            	typeKey(48,2,' ','0',(char)-1,(char)-1,(char)-1);
                
            break;
            case '1': case 'r':
            	
            	typeKey(49,2,'.','1',(char)-1,(char)-1,(char)-1);
                   
            
            break;
            case '2': case 't':
            	
            	typeKey(50,4,'a','b','c','2',(char)-1);
                    
            
            break;
            case '3': case 'y':
            	
            	typeKey(51,4,'d','e','f','3',(char)-1);
                
            break;
            case '4': case 'f':
            	
            	typeKey(52,4,'g','h','i','4',(char)-1);
                    
            
            break;
            case '5': case 'g':
            	
            	typeKey(53,4,'j','k','l','5',(char)-1);
                    
            
            break;
            case '6': case 'h':
            	
            	typeKey(54,4,'m','n','o','6',(char)-1);

            
            break;
            case '7': case 'v':
            	
            	typeKey(55,5,'p','q','r','s','7');

            
            break;
            case '8': case 'b':
            	
            	typeKey(56,4,'t','u','v','8',(char)-1);

            
            break;
            case '9': case 'n':
            	
            	typeKey(57,5,'w','x','y','z','9');

            
            break;
            case '#':
            
            	typeKey(35,1,'.',(char)-1,(char)-1,(char)-1,(char)-1);
                      
            break;
            default:
                
                
                // Among the remaining keys, only the left and right game actions move the cursor,
                // and setting moved makes later typing insert.
                int gameAction = getGameAction(keyCode);
                if(gameAction==Canvas.LEFT) {
                    if(tryMove(-1)) {  
                        moved = true;
        				viewBuf = textRange(viewIndex,viewIndexEnd+1);
		                chX = x+2+TextRenderer.measureWidth(textRange(viewIndex, cursor));
		                chW = TextRenderer.measureWidth(text.charAt(cursor));
                    }
                } else if(gameAction==Canvas.RIGHT) {
                    if(tryMove(+1)) {
                        moved = true;
                        viewBuf = textRange(viewIndex,viewIndexEnd+1);
		                chX = 2 + x + TextRenderer.measureWidth(textRange(viewIndex, cursor));
		                chW = TextRenderer.measureWidth(text.charAt(cursor));
                    }
                } else {
                    handled = false;
                }                 
                
            break;
            }
            
            // Every key that gets this far is counted, including the first press, so a repeat
            // starts at the second character.
            keyCount++;
        } catch (Exception any) { any.printStackTrace(); }
        return handled;
    
    }
    
    /**
     * Draws the cursor and the visible part of the text.
     */
    public final void paint(Graphics g) {
    	System.out.println(" com in cuesor======"+chX);
    	g.setFont(font);
        try{
        	int textY,lineHeight;
			lineHeight = y+height-6;
			g.setColor(0,255,0);
			textY = lineHeight;
			
			int h = font.getHeight();
			int w = 3;
			// Within one second of the last keystroke, a box marks the character being cycled.
			// After that the cursor line blinks, drawn only on alternate paints, and lastKey is
			// cleared so the same key starts a new character.
			long timeDiff = System.currentTimeMillis() -lastTime;
			if(timeDiff<=1000) {
                g.drawRect((chX+w)-35, textY-h+5, chW-35, h+5);
			} else {
    	       	// A cursor of -1 draws the line at the empty-box position instead of after the
    	       	// current character.
    	       	if(cursor>-1) {
    	       		if(cursorOn){
    	       			cursorOn=false;
    	       			g.drawLine((chX+chW+w)+45, lineHeight-h-7, (chX+chW+w)+45, lineHeight-7);					    	       			
    	       		}					    	       	
    	       		else {
						cursorOn=true;
					}
    	       	}
    	       	else {					    	       		
    	       		if(cursorOn){
    	       			cursorOn=false;
    	       			g.drawLine((x+1+w)+35, lineHeight-h-7, (x+1+w)+35, lineHeight-7);
    	       		}
    	       		else{
    	       			cursorOn=true;
    	       		}
    	       	}
    			lastKey=-1;
			}
						
			g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
			// Only viewBuf is drawn, not the whole text, so what is shown is the window that fits
			// the box.
			TextRenderer.drawText(g,viewBuf,x+2+45,textY-10,Graphics.BOTTOM | Graphics.LEFT);
        } catch (Exception any) { 
        	System.out.println("Error in Atextbox");
        	any.printStackTrace();
          
        }
        
    }

}
