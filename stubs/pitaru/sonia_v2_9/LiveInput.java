// Stand-in for the Sonia library's LiveInput: captures 44100 Hz 16-bit mono from the microphone,
// or, with -Dsonia.input=FILE.wav, from that file at real-time pace, looping at its end.
package pitaru.sonia_v2_9;

import java.io.File;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

public class LiveInput {

	static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);
	static volatile boolean running;
	static TargetDataLine line;
	static Sample recording;

	public static void start() {
		try {
			String file = System.getProperty("sonia.input");
			byte[] wav = null;
			if (file == null) {
				line = AudioSystem.getTargetDataLine(FORMAT);
				line.open(FORMAT);
				line.start();
			} else {
				try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(file))) {
					wav = AudioSystem.getAudioInputStream(FORMAT, in).readAllBytes();
				}
			}
			running = true;
			byte[] from = wav;
			Thread thread = new Thread(() -> capture(from), "sonia-input");
			thread.setDaemon(true);
			thread.start();
		} catch (Exception e) {
			throw new RuntimeException("sound input: " + e, e);
		}
	}

	static void capture(byte[] wav) {
		byte[] bytes = new byte[882];
		long begun = System.nanoTime(), delivered = 0;
		while (running) {
			int n;
			if (wav == null) {
				n = line.read(bytes, 0, 88);
			} else {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
				long due = (System.nanoTime() - begun) * 44100 / 1000000000L - delivered;
				n = 2 * (int) Math.min(due, bytes.length / 2);
				for (int i = 0; i < n; i++) {
					bytes[i] = wav[(int) ((delivered * 2 + i) % wav.length)];
				}
				delivered += n / 2;
			}
			write(bytes, n);
		}
	}

	static synchronized void write(byte[] bytes, int n) {
		for (int i = 0; i + 1 < n && recording != null; i += 2) {
			Sample s = recording;
			s.data[s.start + s.written++] = (short) ((bytes[i + 1] << 8) | (bytes[i] & 0xff)) / 32768f;
			if (s.start + s.written == s.end) {
				recording = null;
			}
		}
	}

	public static synchronized void startRec(Sample sample, int start, int frames) {
		sample.start = start;
		sample.end = start + frames;
		sample.written = 0;
		recording = sample;
	}

	public static synchronized void stopRec(Sample sample) {
		if (recording == sample) {
			recording = null;
		}
	}

	static void stop() {
		running = false;
		if (line != null) {
			line.close();
		}
	}
}
