/*
 * Plays one sound resource at a time through a single shared MMAPI Player. play looks the clip up
 * in ResourceCache, or loads its bytes and picks a MIME type from their first four bytes. It
 * reuses the current player when the resource id matches, and otherwise closes it and builds a new
 * one. Volume and the enabled flag are coupled: a positive volume enables sound, while zero
 * disables it and stops the player. Ids played recently are kept in a short list, and once it
 * exceeds five entries the oldest is evicted from the cache.
 */
package game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 声音播放器
public final class SoundPlayer{
	
	/**
	 * The one player for all sounds; currMusicId records which resource it was built from.
	 */
	private static Player		player;
	public static String currMusicId;
	
	public static boolean enabled = false;
	public static int volume = 100;
	
	private static int maxRecent=5;
	private static Vector recent = new Vector();

	/**
	 * loop goes to Player.setLoopCount, where -1 means repeat indefinitely.
	 */
	public final static void play(String id, int loop) {
		if(!enabled){
			return;
		}
		MidiClip clip;
	 	if((clip=findSound(id))!=null){
			if (clip.data != null) {
		 	    playData(clip, loop);
		 	    trackRecent(id);
			}
		}
	}
   
	private final static void playData(MidiClip clip, int loop) {
	 	if(!enabled){
	 	    return;
	 	}
	 	if (clip == null) {
	 	    return;
	 	}
	 	// Null is turned into an empty string so the equals call below cannot throw.
	 	if (currMusicId == null) {
	 	    currMusicId = "";
	 	}
	 	try {
			// A matching id keeps the existing prefetched player, so playing the same id again
			// restarts it without rebuilding it.
			if (player == null || !currMusicId.equals(clip.resourceId)) {
			    if (player != null) {
			    	player.stop();
			        player.close();
			        player = null;
			    }
			    ByteArrayInputStream byteStream = new ByteArrayInputStream(clip.data);
			    player = Manager.createPlayer(byteStream, clip.mimeType);
			    player.prefetch();
			    currMusicId = clip.resourceId;
			}
			setVolume(volume);
			// The loop count is only set when the player is not started, because MMAPI rejects
			// setLoopCount on a started player.
			if (player.getState() != Player.STARTED) {
			    player.setLoopCount(loop);
			}
			player.start();
		} catch (Exception e) {
			// Clearing the id on failure forces the next play call to build a fresh player.
			currMusicId = null;
			try {
			    if (player != null) {
			        player.stop();
			        player.close();
			        player = null;
			    }
			} catch (Throwable f) {
			}
		}
	}
	
	public final static void stop(){
	 	if(player != null && enabled){
	 		try{
				player.stop();	
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public final static void setVolume(int val) {
	 	// Any value of zero or less disables sound, and setEnabled(false) also stops the player.
	 	if (val > 0) {
	 	    setEnabled(true);
	 	} else {
	 	    setEnabled(false);
	 	}
	 	volume = val;
	 	if (player == null) {
	 	    return;
	 	}
	 	VolumeControl vc;
	 	vc = (VolumeControl)player
	 					.getControl("VolumeControl");
	 	if (vc != null) {
	 	    vc.setLevel(volume);
	 	}
	}

	/**
	 * The volume is clamped to 0 to 100, so 90 plus 20 gives 100 and 5 minus 10 gives 0 (which
	 * then disables sound).
	 */
	public final static void adjustVolume(int delta) {
	 	volume += delta;
	 	if (volume < 0) {
	 	    volume = 0;
	 	} else if (volume > 100) {
	 	    volume = 100;
	 	}
	 	setVolume(volume);
	}

	public final static void setEnabled(boolean enable) {
	 	try {
	 	    enabled = enable;
		 	if (!enabled && player != null) {
		 	    player.stop();
		 	}
		} catch (Exception e) {
			e.printStackTrace();
		}
 	}

	public final static void resume() {
		try {
		    if (enabled) {
		        // Replays the last id with indefinite looping; a null or empty id makes findSound
		        // return null, so nothing plays.
		        play(currMusicId, -1);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private final static MidiClip findSound(String resId){
		if(resId == null || "".equals(resId)){
			return null;
		}
		// 查找资源
		MidiClip midi = (MidiClip)ResourceCache.getInstance().getResource(resId);
		if(midi==null
			){
			midi = new MidiClip();
			byte[] bytes = ResourceLoader.get().readBytes(2,resId);			
			
			if(bytes==null)return null;	
			midi.data = bytes;				
			// The first four bytes, read big-endian, choose the MIME type; the clip is then cached
			// under its id.
			int fileFormat = readInt(bytes[0],bytes[1],bytes[2],bytes[3]);

			midi.resourceId = resId;
			midi.mimeType = mimeTypeOf(fileFormat);			
			ResourceCache.getInstance().addResource(resId,midi);
		}

		return midi;	 
	}
	
	/**
	 * Any header other than these three yields an empty MIME type.
	 */
	private final static String mimeTypeOf(int format){
		String mimeType = "";
		// mime types:
		// audio/midi =.mid
		// audio/amr =.amr
		// audio/x-wav =.wav
		if(format == 0x2321414D ){
			mimeType = "audio/amr";
		}else if(format ==0x4D546864 ){
			mimeType = "audio/midi";
		}else if(format ==0x52494646 ){
			mimeType = "audio/x-wav";
		}
		return mimeType;
	}
	
	private final static int readInt(byte b1,byte b2,byte b3,byte b4){
		int i;									
		// Masking with 0xff stops sign extension, so byte 0x80 contributes 128 rather than -128.
		i= (b1 & 0xff) << 24; 			
		i|=(b2 & 0xff) << 16;	
		i|=(b3 & 0xff) << 8;	
		i|=(b4 & 0xff) << 0;
		return i;
	}
	
	private final static void trackRecent(String resId){
		// Ids already listed are ignored, so the list keeps first-play order. The sixth distinct
		// id drops the first one from both the list and the cache.
		if(recent.indexOf(resId)>=0){
			return;
		}else{
			recent.addElement(resId);
			if(recent.size()>maxRecent){
				String first = (String)recent.elementAt(0);
				recent.removeElementAt(0);
				ResourceCache.getInstance().removeResource(first);
			}
		}
	}
	
}
