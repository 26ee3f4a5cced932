/*
 * Reads live audio input and draws it as a waveform over a timing grid. setup starts the audio
 * library and builds two recording samples. Each draw call has getSoundBuffer wait out the active
 * sample, start recording into the other one and copy the finished one into buffer, so the two
 * samples alternate. Arrow keys change new_max_frames, and the next draw call stops recording,
 * rebuilds both samples at that length and restarts the alternation.
 */
import pitaru.sonia_v2_9.LiveInput;
import pitaru.sonia_v2_9.Sample;
import pitaru.sonia_v2_9.Sonia;

import processing.core.PApplet;

/**
 * <p>Title: oscilloscope</p>
 *
 * <p>Description: read live audio input and draw an oscilloscope</p>
 *
 */

public class oscilloscope extends PApplet {

	Sample sample_0;
	Sample sample_1;

   float[] buffer;
   float[] empty_data;

   int y_center = 240;
   int y_fac = y_center/2;
   int current_buffer = 0;
   int screenshot_num = 0;
   int max_frames = 1102;
   /**
    * Holds the length requested by the arrow keys; draw applies it only when reinit is set.
    */
   int new_max_frames = max_frames;
   /**
    * Stays at the window width, so larger max_frames values are drawn by skipping samples.
    */
   int max_width = max_frames;
   int top = y_center - y_fac;
   int bottom = y_center + y_fac;

   int sample_frequency = 44100;
   /**
    * 1102 * 1000 / 44100 gives 24 ms with integer division.
    */
   int sample_duration = max_frames * 1000 / sample_frequency;
   float time_unit = 1;

   boolean init = true;
   boolean init_buffer = true;
   boolean reinit = false;
   boolean is_pause = false;

   public void settings() {
	   size(max_frames, y_center*2, P3D);
   }

   public void setup() {
      Sonia.start(this);
      LiveInput.start();

      textFont(loadFont("Feisar-12.vlw"), 12);
      empty_data = new float[0];
      initSamples();
      stroke(200);
      fill(230, 190, 190);
   }

   public void initSamples() {
      buffer = new float[max_frames];
      sample_0 = new Sample(max_frames, sample_frequency);
      sample_1 = new Sample(max_frames, sample_frequency);
      sample_duration = max_frames * 1000 / sample_frequency;
      // A fifth of the window in ms: for 1102 frames at 44100 Hz, time_unit ≈ 5.
      time_unit = parseFloat(max_frames) / parseFloat(sample_frequency) * 200;
   }

   public void getSoundBuffer() {

      if (current_buffer == 0) {
         // The first pass after start or a resize records into sample_0, then starts sample_1 and
         // reads sample_0, so current_buffer becomes 1.
         if (init_buffer) {
            LiveInput.startRec(sample_0, 0, max_frames);
            delay(sample_duration);
            LiveInput.startRec(sample_1, 0, max_frames);
            sample_0.read(buffer);
            init_buffer = false;
            current_buffer = 1;
         } else {
            // Waits for the time of the frames still missing from sample_0, by its reported count,
            // before switching recording to sample_1.
            delay((max_frames - sample_0.getNumFrames()) * 1000 /
                  sample_frequency);
            LiveInput.startRec(sample_1, 0, max_frames);
            sample_0.read(buffer);
            current_buffer = 1;
         }
      } else {
         delay((max_frames - sample_1.getNumFrames()) * 1000 /
               sample_frequency);
         LiveInput.startRec(sample_0, 0, max_frames);
         sample_1.read(buffer);
         current_buffer = 0;
      }
   }

   public void draw() {
	   background(0);

      if (reinit) {

         if (current_buffer == 0) {
            // current_buffer 0 here means getSoundBuffer last started sample_0, so that is the one
            // still recording.
            LiveInput.stopRec(sample_0);
         } else {
            LiveInput.stopRec(sample_1);
         }
         delay(sample_duration);
         init_buffer = true;
         current_buffer = 0;
         max_frames = new_max_frames;
         initSamples();
         reinit = false;
         println("max_frames=" + max_frames);
      }

      if (!init) {
         stroke(120,255,120);
         if(!is_pause) {
            getSoundBuffer();
         }
         int x = 0;
         // With max_frames 2204 and max_width 1102, step is 2, so every second sample is plotted.
         // The last index read, (max_width - 1) * step, stays below max_frames.
         int step = max_frames / max_width;
         if (step <= 0) {
            step = 1;
         }

         for (int i = 0; i < max_width - 1; i++) {
            // A sample of 1.0 maps to y 120, the top line, and -1.0 maps to 360, the bottom line.
            line(i, y_center - parseInt(buffer[x] * y_fac), 2,
                 i + 1, y_center - parseInt(buffer[x + step] * y_fac), 2);
            x += step;
         }

      } else {
         // The first frame draws only the grid, and capture begins on the next call.
         init = false;
      }

      drawGrid();

   }

   public void drawGrid() {
      // center line
      stroke(100);
      line(0, y_center, 0, max_frames, y_center, 0);

      // top and bottom
      stroke(70);
      line(0, top, 0, max_frames, top, 0 );
      line(0, bottom, 0, max_frames, bottom, 0 );

      // These dividers split the 1102-pixel width into five parts. Each part is labelled above the
      // top line with a multiple of time_unit in ms.
      line(1, top, 2, 1, bottom, 2);
      line(220, top, 2, 220, bottom, 2);
      line(441, top, 2, 441, bottom, 2);
      line(661, top, 2, 661, bottom, 2);
      line(882, top, 2, 882, bottom, 2);
      line(1102, top, 2, 1102, bottom, 2);

      text(time_unit, 200, top - 2);
      text(time_unit * 2, 420, top - 2);
      text(time_unit * 3, 640, top - 2);
      text(time_unit * 4, 862, top - 2);
      text(time_unit * 5, 1050, top - 2);
   }

   public void keyPressed() {
      switch (keyCode) {
      case 32:
         is_pause = !is_pause;
         break;
      case 10:
    	    saveFrame();
         break;
      case 38:
         // Up arrow shrinks the request by one window width, down to a minimum of 1102. Down arrow
         // grows it, up to 15 widths or 16530 frames.
         new_max_frames -= (new_max_frames == max_width ? 0 : max_width);
         reinit = true;
         break;
      case 40:
         new_max_frames += (new_max_frames == max_width * 15 ? 0 : max_width);
         reinit = true;
         break;
      default:
         println(keyCode);
         break;
      }
   }

   public void dispose() {
      Sonia.stop();
      super.dispose();
   }

   public static void main(String[] args) {
      PApplet.main(new String[] {
              "oscilloscope"});
   }

}
