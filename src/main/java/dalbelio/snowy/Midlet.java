/*
 * Starts the game: the constructor stores itself in the static instance and builds the canvas,
 * startApp runs the canvas on a new thread and makes it current, and destroyApp or quitApp shut
 * the canvas down.
 */
package dalbelio.snowy;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Midlet extends MIDlet {
   
   public static Midlet instance;
   public GameCanvas canvas;
   public int SPEED_PARAM = 3;
   public static final int ERROR_SOFTKEY_CODE = 9999;
   
   public Midlet(){
      instance = this;
      canvas = new GameCanvas();
   }

   public void startApp(){
		new Thread(canvas).start();		
		Display display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}

	public void pauseApp(){
	}
	
	public void destroyApp(boolean unconditional){
		canvas.shutdown();
	}

	public static void quitApp(){
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
		
	public String readConfigFile() {
		String str="";
		try {
			InputStream is = this.getClass().getResourceAsStream("/cfg");
			if(is!=null){
				DataInputStream dis = new DataInputStream(is);
				int i,iRow=0;
				while((i=dis.read())!=-1){
					if(i==10){
						// Drops the character just before each newline, so "5\r\n" yields "5".
						str = str.substring(0,str.length()-1);
						switch(iRow){
							// Only the third line (row 2) is used; a non-numeric value resets
							// SPEED_PARAM to 3.
							case 2:
								try{ SPEED_PARAM = Integer.parseInt(str); }catch(Exception e){ SPEED_PARAM = 3; }
							break;
						}
						iRow++;
						str="";
						continue;
					}
					// Map single-byte Cyrillic (0xC0-0xFF) to Unicode
					if(i>=192 && i<=255)
						i += 848;
					str+= (char)i;
				}
				dis.close();
			}
		} catch (Exception e) {
		}
		// Returns only the text after the last newline.
		return str;
	}
	
	public static void vibrate(int duration){
		Display.getDisplay(instance).vibrate(duration);
	}
	
}
