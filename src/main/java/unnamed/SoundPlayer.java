/*
 * Plays one sound resource at a time through a single static Player: play closes any earlier
 * player before creating, realizing and starting a new one with the canvas as listener and the
 * given loop count, while resume, stop and release act on that shared player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import dalbelio.snowy.Midlet;

public final class SoundPlayer{
	public static Player player = null;
	public static String currentFile = "";
	
	public final void play(String s,String s1,int time){  
		try{//load and play if possible
			if(player != null)
			{ 	   
				stop();
				release();
				player = null;
			}	        
			player = Manager.createPlayer(getClass().getResourceAsStream(s), s1);
			player.addPlayerListener(Midlet.instance.canvas);
	          
	         if(player != null)
				{		
					player.realize();
					player.setLoopCount(time);
					player.start();		
					currentFile = s;
				}
				
			}catch(Exception e){
		}
	}
	
	public static void resume() {
		try {
			player.start();		
		} catch (Exception ex) {
		} 
	}
	
	public static void stop(){
		if(player != null) {
			try {
				player.stop();
			} catch (Exception ex) {
			} 
		}
	}
	
	public static void release(){
		if(player != null)
		{
			player.close();
		}
	}
}
