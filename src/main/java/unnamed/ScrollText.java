package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A word-wrapped text area that can be scrolled line by line and draws a
 * scrollbar when the text does not fit.
 */
public final class ScrollText {
    public int index, totalHeight;
    public String text;
	public String[] lines;
    private int scrollOffset = 0, visibleLines = 0;
	private int align;
    public int lineSpacing  = 2;
	
    /** Create a ScrollText for the string at index, with a width, a height and an alignment. */
    public ScrollText(int index, int width, int height,int align) { init(index, width,align); if(height < totalHeight) init(index, width-2 - 2,align);
    // One visible line per 12 px of height; for example, 100 px gives 8 lines.
    visibleLines = height / 12; }

    /** Set the width and the string. */
    private void init(int index,int width,int align) {
    	this.index = index;
    	this.align = align;
        text = (String)TextFont.lines.elementAt(this.index);
        wrap(width);
    }
    
    /** Scroll down a line. */
    public final void scrollDown(){ if(lines.length > visibleLines){ scrollOffset++; if(lines.length - visibleLines < scrollOffset) scrollOffset = lines.length - visibleLines; } }
 
    /** Scroll up a line.*/
    public final void scrollUp(){ --scrollOffset; if(scrollOffset < 0) scrollOffset = 0; }
 
    /** Draw the scrollbar at x and y. The size of the scrollbar is w and h. */
    private void drawScrollBar(Graphics g,int x,int y,int w,int h){
	 	// Guards only the division below. With fewer lines than visible rows, scrollOffset stays
	 	// 0, so the thumb sits at the top.
	 	if(lines.length - visibleLines == 0) return;
	    // Thumb travel is the whole 12 px rows minus the 10 px thumb and 1. For example, h = 100
	    // gives 96 - 11 = 85.
	    final int barHeight = (h / 12 ) * 12 - 10 - 1;
	    y += (barHeight * scrollOffset) / (lines.length - visibleLines);
	    g.setColor(16756435);
		x = x + w - 2;
	 	g.setClip(x,y,2,10);
	 	g.fillRect(x,y,2,10);
   	}
   	 
	public final void paint(int x, int y, int w ,int h, Graphics g){
	    int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
	    final int bottom = y + h;
	    // Centering uses totalHeight; for example, 3 lines give 3 * 13 - 2 = 37 px.
	    if(totalHeight < h) y += (h - totalHeight) / 2;// Center the text vertically when it fits; otherwise draw a scrollbar.
	  	else drawScrollBar(g, x, y,w - x, h); 
  	    drawLines(x,y,w,g,scrollOffset,visibleLines);
  	    // The glyphs and the scrollbar leave the clip at their cells; restore the caller's clip.
  	    g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Draw a line below the text area.
	    g.drawLine(x,bottom,w,bottom); 
 	}
	
    private int drawLines(int x, int y, int w, final Graphics g, int startLine, int numLines){
        numLines = Math.min(lines.length,startLine + numLines);
        String line = null;
		int lineWidth,drawX;
        for(int i=startLine;i<numLines;i++){                        
    			drawX = x;
                lineWidth = TextFont.textWidth(line = lines[i],1);
                // Align 0 right-aligns against w, 1 centres between x and w, and any other value
                // leaves lines at x.
                if(align == 0) drawX = (w - lineWidth); else if(align == 1) drawX = x + ((w - x) - lineWidth) / 2; 
                TextFont.drawString(g,drawX,y,line,1);                           	
        	y += 12;
		}
        return numLines;
    }

    /** 	
     * Break the text into lines at '^' and wrap lines that are too wide at '_'.
     * @param width Is the MAX Width of the text
     */
    private void wrap(int width){
    	this.lines = splitText(this.text, width - 4);
        totalHeight = (lines.length * (11 + lineSpacing)) - lineSpacing;// Calculate the total height of the text.
    }
    
    private static String[] splitText(String text, int maxWidth){   
	    	// '^' forces a line break and is removed. '_' marks where a long line may wrap, and is
	    	// dropped only where a wrap happens.
	    	boolean isMultiline = (text.indexOf('^') != -1);
	        int textWidth = TextFont.textWidth(text,1);
	        char chars[] = text.toCharArray();
	        // Also covers empty text, which returns before the averages below divide by the
	        // length.
	        if (textWidth <= maxWidth)
	        {
	            if (isMultiline)
	            {
	                int i = 0;
	                ObjectList lines = null;
	                for(int inc=0;inc<chars.length;inc++){
	                	if(chars[inc] == '^') { 
	                		if(lines == null) lines = new ObjectList(); 
	                		lines.add(new String(chars,i,inc-i)); 
	                		i = inc+1; 
	                	}
	                }
	                if(lines == null) return new String[] { text };
	                lines.add(new String(chars,i,chars.length - i));
	                return (String[])lines.toArray(new String[lines.size]);    
                }
                return new String[] { text };
            }
            // List collecting the wrapped lines
            ObjectList results = new ObjectList ();
            
            // No explicit line breaks: wrap the whole text by width
            if(isMultiline == false)
            {
                // Average glyph width in hundredths of a pixel. For example, 250 px over 40 chars
                // gives 625, so maxWidth 100 fits 10000 / 625 = 16 chars.
                int averageCharWidth  = (textWidth * 100) / chars.length; 
                int cStart =  0;                            
                // This loop ends only when the estimate passes the text end. If maxWidth is below
                // one average character, nextToSpace is 0 and cStart never advances.
                while(true)
                {
                    /* Estimate how many characters fit into maxWidth */
                    int nextToSpace = (maxWidth * 100) / averageCharWidth;                     
                    // The estimate uses the average width, so a line with wide glyphs can still
                    // exceed maxWidth.
                    int curPos = (cStart+ nextToSpace);            
                    /* Check if the total length of the characters list has been exceeded */         
                    if( curPos >= chars.length )
                    { 
                        /* The rest fits: add it as the last line and stop */         
                        results.add(new String(chars,cStart,chars.length - cStart));
                        break;
                    }
                    /* Search back from the current position for a '_' break point */
                    while(chars[curPos]!='_')
                    {
                        /* If the start of the line is reached without finding one, cut the text at the estimated position */                                        
                        if(--curPos >= cStart) continue;
                        // No '_' was found back to the line start, so the line is cut mid-word at
                        // the estimate.
                        curPos = (cStart+ nextToSpace);
                        break;
                    }
                    /* Add the line found above */
                    results.add(new String(chars,cStart,curPos-cStart));
                    /* If a break point was found, skip it so that the next line does not start with it */     
                    if(chars[curPos]=='_')
                    {
                        cStart = curPos+1; 
                    }else
                    {
                        cStart = curPos;  
                    }
                }            
            }
            else
            {
            	int cStart = 0;
            	int twidth = 0;
            	String tline = "";
            	// The last character closes the final segment and is kept; a '^' closes its
            	// segment and is dropped.
            	for (int c=0;c<chars.length;c++)
                {
                    /* Check if we have reached the end of the current line */
                    if(chars[c]=='^' || c==chars.length-1)
                    {	                    
	                    /* Cut out the current line */
	                    tline = (c==chars.length-1)?new String(chars,cStart,(c-cStart)+1):new String(chars,cStart,c-cStart);
	                    /* Check whether this line has to be wrapped as well */
						twidth = TextFont.textWidth(tline,1);
						if(twidth > maxWidth)
	                    {
	                    	/* Take the line's characters and their average width */
	                    	char cline[] = tline.toCharArray();
							int averageCharWidth  = (twidth * 100) / cline.length; 
                			int pos =  0;                            
                			while(true)
                			{
                   				// Estimate how many characters fit into maxWidth
                    			int nextToSpace = (maxWidth * 100) / averageCharWidth;                     
                    			int curPos = (pos + nextToSpace); 
                				// The rest fits: add it as the last piece and stop
            					if( curPos >= cline.length ){ 
                        			results.add(new String(cline,pos,cline.length - pos));
                        			break;
                 				}
					  			// Search back from the current position for a '_' break point
                   				while(cline[curPos]!='_')
                   				{
                   				 	/* If the start of the line is reached without finding one, cut the text at the estimated position */                                        
                    				if(--curPos >= pos) continue;
               				    	curPos = (pos+ nextToSpace);
               				    	break;
               				 	}
                  			 	// Add the piece found above
                  			 	results.add(new String(cline,pos,curPos-pos));
                  			 	// If a break point was found, skip it so that the next piece does not start with it
                 			 	pos = (cline[curPos]=='_')?(curPos+1):(curPos); 
                			}						
	                    }else results.add(tline);
	                    cStart = c+1;
                    }
                }   
            }
	        return (String[])results.toArray(new String[results.size]);    
    }
}
