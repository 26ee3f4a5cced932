/*
 * Drives the oscilloscope sketch end to end on a synthetic tone and checks its drawing, its audio
 * buffer and its key handling. start writes a one-second sine WAV, points the sonia.input property
 * at it, hooks this class's draw into the sketch and launches it. Tests never touch the sketch
 * from the JUnit thread: onSketch queues a FutureTask that the draw hook runs and then blocks for
 * its result. All tests share the one static sketch and queue, and the dispose test is ordered to
 * run last.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.Arrays;
import java.util.concurrent.*;
import javax.sound.sampled.*;
import org.junit.jupiter.api.*;
import pitaru.sonia_v2_9.LiveInput;
import pitaru.sonia_v2_9.Sample;
import processing.core.PApplet;

// Runs the sketch under Xvfb on a 200 Hz tone, with jobs run on its thread after each draw().
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class OscilloscopeTest {

	static oscilloscope sketch = new oscilloscope();
	static BlockingQueue<FutureTask<?>> jobs = new LinkedBlockingQueue<>();

	@BeforeAll
	static void start() throws Exception {
		// 88200 bytes hold 44100 16-bit mono frames, one second of sound.
		byte[] tone = new byte[88200];
		for (int i = 0; i < 44100; i++) {
			// Amplitude 16384 is half of 32768, so the scaled samples span about -0.5 to 0.5, a
			// range of 1. At 200 Hz a period is 44100/200 = 220.5 samples, so two periods are
			// exactly 441.
			short v = (short) (16384 * Math.sin(2 * Math.PI * 200 * i / 44100));
			// The low byte goes first, matching the little-endian format declared below.
			tone[2 * i] = (byte) v;
			tone[2 * i + 1] = (byte) (v >> 8);
		}
		AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), format, 44100),
				AudioFileFormat.Type.WAVE, new File("target/tone.wav"));
		// Set before the sketch starts, so the input reads the file and not a microphone.
		System.setProperty("sonia.input", "target/tone.wav");
		sketch.registerMethod("draw", new OscilloscopeTest());
		PApplet.runSketch(new String[] {"--sketch-path=" + new File("target").getAbsolutePath(), "oscilloscope"}, sketch);
		// Lets a few frames draw and capture before any test looks.
		frames(5);
	}

	public void draw() {
		// poll does not block, so a frame with no job goes on at once, and at most one job runs
		// per frame.
		FutureTask<?> job = jobs.poll();
		if (job != null) {
			job.run();
		}
	}

	static <T> T onSketch(Callable<T> call) throws Exception {
		FutureTask<T> job = new FutureTask<>(call);
		jobs.add(job);
		// Throws TimeoutException if the sketch stops calling draw.
		return job.get(30, TimeUnit.SECONDS);
	}

	static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// Each empty job returns only after one more draw, so this waits n frames.
			onSketch(() -> null);
		}
	}

	static int press(int code) throws Exception {
		return onSketch(() -> {
			sketch.keyCode = code;
			sketch.keyPressed();
			// The frame number lets enterSavesTheFrame work out the saved file's name.
			return sketch.frameCount;
		});
	}

	static int[] pixels() throws Exception {
		return onSketch(() -> {
			sketch.loadPixels();
			// A copy, so later frames cannot change what the test checks.
			return sketch.pixels.clone();
		});
	}

	static float[] buffer() throws Exception {
		return onSketch(() -> sketch.buffer.clone());
	}

	static float range(float[] buffer, int from) {
		// Seeds that any sample in [-1, 1] replaces; with no samples from index from onward, the
		// result is -2.
		float min = 1, max = -1;
		for (int i = from; i < buffer.length; i++) {
			min = Math.min(min, buffer[i]);
			max = Math.max(max, buffer[i]);
		}
		return max - min;
	}

	@Test
	void startDrawsGridAndLabels() throws Exception {
		int[] pixels = pixels();
		assertEquals(1102, sketch.width);
		assertEquals(480, sketch.height);
		assertEquals(0x464646, pixels[120 * 1102 + 50] & 0xffffff);
		// Counts reddish pixels in rows 100 to 117.
		long label = Arrays.stream(pixels, 100 * 1102, 118 * 1102).filter(p -> (p >> 16 & 0xff) > (p >> 8 & 0xff) + 20).count();
		assertTrue(label > 50, "label pixels: " + label);
		assertEquals(4.998, sketch.time_unit, 0.001);
	}

	@Test
	void traceShowsTheTone() throws Exception {
		float[] buffer = buffer();
		assertEquals(1, range(buffer, 0), 0.05);
		for (int i = 0; i < 400; i++) {
			assertEquals(buffer[i], buffer[i + 441], 0.01, "two periods apart at " + i);
		}
		// Counts strongly green, not red pixels.
		long trace = Arrays.stream(pixels()).filter(p -> (p >> 8 & 0xff) > 200 && (p >> 16 & 0xff) < 200).count();
		assertTrue(trace > 1000, "trace pixels: " + trace);
	}

	@Test
	void spacePausesAndResumes() throws Exception {
		// Space pauses, so the buffer must stay the same over the next frames.
		press(32);
		frames(2);
		float[] paused = buffer();
		frames(3);
		assertArrayEquals(paused, buffer());
		press(32);
		frames(3);
		assertFalse(Arrays.equals(paused, buffer()));
	}

	@Test
	void enterSavesTheFrame() throws Exception {
		// The name uses the frameCount at the press, zero-padded to four digits.
		File saved = new File(String.format("target/screen-%04d.tif", press(10)));
		assertTrue(saved.length() > 0, saved.getPath());
	}

	@Test
	void downLengthensAndUpShortensTheWindow() throws Exception {
		press(32);
		press(40);
		frames(2);
		// Both reads run inside one job, so no frame runs between them.
		assertTrue(onSketch(() -> {
			sketch.getSoundBuffer();
			float[] first = sketch.buffer.clone();
			sketch.getSoundBuffer();
			return !Arrays.equals(first, sketch.buffer);
		}), "second read after a resize repeats the first");
		press(32);
		frames(5);
		assertEquals(2204, sketch.max_frames);
		assertEquals(9.995, sketch.time_unit, 0.001);
		float[] buffer = buffer();
		assertEquals(2204, buffer.length);
		// The last 220 samples are about one period of the tone, so any live trace there swings
		// across more than 0.5.
		assertTrue(range(buffer, 1984) > 0.5, "last tenth is flat");
		onSketch(() -> {
			sketch.keyCode = 38;
			// Two presses in one frame both take effect before the frame is drawn.
			sketch.keyPressed();
			sketch.keyPressed();
			return null;
		});
		frames(2);
		assertEquals(1102, sketch.max_frames);
	}

	@Test
	void otherKeyPrintsItsCode() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Autoflush, so the printed code reaches the buffer before the stream is restored.
		System.setOut(new PrintStream(out, true));
		try {
			press(65);
		} finally {
			System.setOut(console);
		}
		assertEquals("65", out.toString().trim());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void disposeStopsTheCapture() throws Exception {
		sketch.dispose();
		Sample sample = new Sample(100, 44100);
		// With capture stopped, nothing fills this new sample, so after 100 ms it still has zero
		// frames.
		LiveInput.startRec(sample, 0, 100);
		Thread.sleep(100);
		assertEquals(0, sample.getNumFrames());
	}
}
