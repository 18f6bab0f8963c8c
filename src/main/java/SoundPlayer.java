/*
 * Plays short clips and vibration through the handset's AudioClip and Vibration classes. All clips
 * load when the class initializes. Each playSound call starts a thread on the one shared instance,
 * so a SoundPlayer must be constructed first.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

public final class SoundPlayer implements Runnable {

	private static final String [] soundPaths = {"/s.mmf", "/w.mmf", "/l.mmf", "/g.mmf", "/b.mmf" };
	private static AudioClip [] clips = new AudioClip[soundPaths.length];

	static{
		for (int i = 0; i < soundPaths.length; i++) {
			loadClip(i);
		}
	}

	private static final void loadClip(int i) {
		try {
			clips[i] = new AudioClip(1, soundPaths[i]);
		} catch (Exception e) {
		}
	}


	public SoundPlayer() {
		instance = this;		
	}


	public static AudioClip currentClip;


	private static int requestedSound;
	private static SoundPlayer instance;

	public static final void playSound(int soundIndex) {
		requestedSound = soundIndex;
		new Thread(instance).start();
	}

	public static long lastPlayTime = 0l;
	
	/**
	 * Takes the index stored by playSound. An accepted request stops the current clip, then
	 * recreates the requested one and plays it.
	 */
	public final void run() {
		
		int soundIndex = requestedSound;
		
		// ignore requests arriving within 400 ms of the last one
		if(System.currentTimeMillis() - lastPlayTime < 400l){
			
			return;
		}
			
		lastPlayTime = System.currentTimeMillis();
		stopCurrent();
		loadClip(soundIndex);
		try {
			if(clips[soundIndex] != null) clips[soundIndex].play(1, 5);
			currentClip = clips[soundIndex];
		
		} catch (Exception e) {
		}		
	}
	

	/**
	 * Sleeps 200 ms on the caller's thread before vibrating.
	 */
	public static final void vibrate() {

		try {
			Thread.sleep(200);
			Vibration.start(1, 5);

		} catch (Exception e) {
		}
	}


	public static final void stopCurrent() {
		try {
			if (currentClip != null)
				currentClip.stop();
		} catch (Exception e) {
		e.printStackTrace();
		}
	}
}
