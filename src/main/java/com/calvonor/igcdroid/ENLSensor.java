/*
 * Samples the microphone at 8 kHz on a background thread and keeps a 0..999 sound level in a
 * static field that ENL() returns. Start and Stop share a counter, so several callers can keep one
 * thread alive. The thread checks isCancelled after each read and releases the recorder when it
 * leaves the loop. While no thread runs, or no recorder could be started, the level reads 123.
 */
package com.calvonor.igcdroid;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

class ENLSensor extends Thread
{
	static private ENLSensor This = null;
	static private int InstanceCounter = 0;

	private boolean isCancelled = false;
	static private int ENL;

	static public boolean IsOpen()
	{
		return (This != null);
	}

	static public void Stop()
	{
		// Start and Stop are reference counted. Only the Stop that matches the first Start cancels
		// the thread; a Stop with no Start left does not count below zero.
		if (InstanceCounter > 0 && --InstanceCounter > 0)
		{
			return;
		}
		if (This != null)
		{
			This.isCancelled = true;
			This = null;
		}
	}

	static public void Start()
	{
		// Only a Start that finds no thread creates one; later calls just raise the count.
		if (++InstanceCounter > 0)
		{
			if (This == null)
			{
				This = new ENLSensor();
				This.start();
			}
		}
	}

	static public int ENL()
	{
		if (This == null)
		{
			return 123;
		}
		return ENL;
	}

	@Override
	public void run()
	{
		isCancelled = false;
		ENL = 123;
		int sampleRate = 8000; // Hz
		int minSize = AudioRecord.getMinBufferSize(
				sampleRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		short[] buffer = new short[1024];

		int nbrSamples;
		double mean;
		AudioRecord recorder = null;
		Utils.LowPassFilter lpf = null;

		while (isCancelled == false)
		{
			if (recorder == null)
			{
				recorder = new AudioRecord(
						MediaRecorder.AudioSource.DEFAULT,
						sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						minSize);

				try
				{
					recorder.startRecording();
					lpf = new Utils.LowPassFilter(0, 0.3);
				}
				catch (IllegalStateException x)
				{
					LOG.e("Recording failed", x);
					recorder.release();
					recorder = null;
				}
			}

			// A failed start leaves recorder null, so the loop waits a second and tries again
			// until it is cancelled.
			if (recorder == null)
			{
				ENL = 123;
				try
				{
					sleep(1000);
				}
				catch (InterruptedException x)
				{
					LOG.e("Sleep failed", x);
				}
				continue;
			}
			nbrSamples = recorder.read(buffer, 0, 1024);

			// Will get NaN if there is no sound activity
			mean = 0;
			for (int i = 0; i < nbrSamples; i++)
			{
				double val = buffer[i];
				mean += val * val;
			}
			// The level is the root mean square of the read samples, passed through lpf, divided
			// by 10 and clamped. For example, a filtered value of 2500 gives 250, and 12000 is
			// capped at 999.
			mean = Math.pow(mean / nbrSamples, 0.5);
			mean = lpf.NewReading(mean);
			ENL = (int) (mean / 10.0);
			if (ENL < 0)
			{
				ENL = 0;
			}
			if (ENL > 999)
			{
				ENL = 999;
			}
		}

		if (recorder != null)
		{
			try
			{
				recorder.stop();
			}
			catch (IllegalStateException x)
			{
				LOG.e("Stop failed", x);
			}
			recorder.release();
		}
	}
}
