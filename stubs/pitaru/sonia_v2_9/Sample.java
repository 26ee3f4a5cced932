// Stand-in for the Sonia library's Sample: mono frames that LiveInput records into.
package pitaru.sonia_v2_9;

public class Sample {

	final float[] data;
	int start, end;
	volatile int written;

	public Sample(int frames, int rate) {
		data = new float[frames];
	}

	public void read(float[] buffer) {
		synchronized (LiveInput.class) {
			System.arraycopy(data, 0, buffer, 0, data.length);
		}
	}

	public int getNumFrames() {
		return written;
	}
}
