// Stand-in for Processing Sound's SoundFile (processing.sound), which no registry serves:
// loads a sound through the sketch's file lookup and plays it with Java Sound.
package processing.sound;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import processing.core.PApplet;

public class SoundFile {
	Clip clip;

	public SoundFile(PApplet parent, String path) {
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(parent.createInput(path)));
			clip = AudioSystem.getClip();
			clip.open(in);
		} catch (Exception e) {
			throw new RuntimeException("Could not load " + path, e);
		}
	}

	// Plays from the start
	public void play() {
		clip.stop();
		clip.setFramePosition(0);
		clip.start();
	}
}
