// Stand-in for the Sonia audio library: only the calls the oscilloscope sketch makes.
package pitaru.sonia_v2_9;

import processing.core.PApplet;

public class Sonia {

	public static void start(PApplet parent) {
	}

	public static void stop() {
		LiveInput.stop();
	}
}
