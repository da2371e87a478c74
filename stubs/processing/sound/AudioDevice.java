// Stand-in for Processing Sound's AudioDevice (processing.sound), which no registry serves:
// SoundFile plays through Java Sound's default device, so there is nothing here to set up.
package processing.sound;

import processing.core.PApplet;

public class AudioDevice {
	/**
	 * Does nothing here; the library's constructor sets the sample rate and buffer size.
	 */
	public AudioDevice(PApplet parent, int sampleRate, int bufferSize) {}
}
