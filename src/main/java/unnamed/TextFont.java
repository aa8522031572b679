package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import dalbelio.snowy.Midlet;

/** This class deals with drawing text and low-level text functions. */
public final class TextFont{

   public static Vector       lines;//the strings to be used. Loaded from file
	public static Vector fontData =  new Vector();//vector that stores the font.str char order

	public static int[][] lineFlags = new int[0][]; //the flags for the strings
	public static byte[]     charMap;       //maps a character code to its glyph index in the font

	public static Image fontImage; //The font image

	/** Width of all the letters. */
	public static final int[] charWidths = {5,3,5,5,6,5,5,5,5,5,2,3,6,2,5,2,6,5,5,4,8,4,6,4,5,5,5,6,6,5,5,5,5,4,6,5,8,6,6,5,6,7,6,
								   7,5,4,7,5,6,5,4,5,4,4,5,5,2,5,5,5,6,5,5,5,6,5,4,6,5,6,6,6,6,6,2,11,7,0,0,0,3};

	/** Loads a strings from the filename.str file */
	public static void loadStrings(String filename){   
		// If font.str fails to open, lines stays null. If only the string file fails, lines ends
		// up empty.
		lines = null;
		try{
			DataInputStream tDis;	
			// filename.getClass() is String.class, so a name without a leading '/' resolves inside
			// java/lang; pass "/name".
			InputStream is = filename.getClass().getResourceAsStream(filename+".str");
			tDis = new DataInputStream(is); 
			InputStream fontIS = filename.getClass().getResourceAsStream("/font.str"); 
			DataInputStream fontDis = new DataInputStream(fontIS); 
	    int nextByte;
	    //first the readings from the file in fontData
			String line = "";
			while((nextByte= fontDis.read())!=-1){  		      		
   		// fontData is static and never cleared, so a second load appends; indexOf keeps the first
   		// mapping.
   		fontData.addElement(new Integer(nextByte));
			}//the fontData loaded from the file
	    charMap = new byte[256];
	    for(int i=0;i<256;i++)
				charMap[i] =(byte) fontData.indexOf(new Integer(i)); //position of each character in the font order, -1 if missing
			lines = new Vector();
			int numLines   = 0;
	    while(true){
	         int nextChar = tDis.read();
	         if (nextChar == -1)
	       		break; 	       			       			
					if(nextChar == 10){
	    			lines.addElement(line);
	       			line = "";
	       			numLines++;	       			       		
					}else if(nextChar == 13){
						//ignore carriage returns
					}else{
							line = line + (char)nextChar; 
					}	      		    		 
	     }
	     // A last line without a trailing newline is added too.
	     if(line.length() > 0){
	     	lines.addElement(line);
	     	numLines++;
	     }
	     // Every line gets one flag, set to 0.
	     lineFlags=new int[numLines][];
	     for(int i=0;i<numLines;i++){
	     	int flagNum = 1;
	     	lineFlags[i]=new int[flagNum];
	     	for(int t=0;t<flagNum;t++)
	     		lineFlags[i][t]=0;
	     }	     
	     tDis.close();//close the files	    
	     fontDis.close();
		}catch (Exception e){
		}
	}
	
    // lineSpace is added between characters and between lines; glyph 78 is a line break, 79 ends the text, 80 is blank
    public static void drawString(Graphics g, int x, int y, String str, int lineSpace){
    	int firstX = x;
    	for(int i=0;i<str.length();i++){
      	int p  = str.charAt(i);    		
      	// Every character must have a code below 256. One missing from font.str is drawn as a
      	// blank, as textWidth measures it.
      	int fMapped = charMap[p];
      	if(fMapped == -1) fMapped = 80;
				if(fMapped == 78) {
					y +=11+lineSpace; x = firstX;
					continue;
				}				
				if(fMapped == 80){
        	x += charWidths[fMapped]+lineSpace; // default spacing
        	continue;
				}
				if(fMapped == 79) return;

				// The font image is a grid 8 glyphs wide in 11 px cells; for example, glyph 13
				// sits at column 5, row 1. The clip shows only that cell.
				int offsetX = fMapped & 7;
				int offsetY = (fMapped&248)  >> 3;
				g.setClip(x,y,11,11);
				g.drawImage(fontImage,( x-( offsetX*11 )  ),  ( y-( offsetY*11 )  ), 0  );
				x += charWidths[fMapped]+lineSpace; // default spacing
		}
	} //drawString() finishes here

    // Draws the loaded string with the given line index
    public static void drawString(Graphics g, int x, int y, int line, int lineSpace){
       drawString(g, x, y, (String)lines.elementAt(line), lineSpace);
    }

    public static int stringWidth(int line, int lineSpace){
       return textWidth((String)lines.elementAt(line), lineSpace);
    }
	   
	/** Returns the width of a String. Characters missing from the font are measured as blanks.	*/
	public static int textWidth(String text,int lineSpace){
		int w = 0;
		for(int i=0;i<text.length();i++){
			byte fMapped = charMap[text.charAt(i)];
			if(fMapped == 255 || fMapped == -1)
				fMapped = 80;
			if(charWidths.length  >  fMapped)
				w += charWidths[fMapped]+ lineSpace;
		}
		return w;
	}

	/** Returns an Image with the name "file", if it exists.
	 * @param file Specifies the path of the image to be loaded
	 */
	public static Image loadImage(String file){
		Image img=null;
		try{
			// createImage throws when the file is missing, and null is returned then.
			img = Image.createImage(file);
		}catch (Exception e){  //Couldn't load image
			}           
		return img;
	}

	public static final void showAlert(String i_Message){
		Alert alert = new Alert("ex");
		alert.setString(i_Message);
		alert.setType(AlertType.CONFIRMATION);
		// The alert stays until dismissed and replaces the current screen.
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(Midlet.instance).setCurrent(alert);
	}

}
