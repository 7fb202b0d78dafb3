package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. It takes the place of the
 * phone's sound device: it keeps the tone data and gain it is given and plays nothing.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;

	private byte[] data;

	private int gain;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
	}

	public void stop() {
	}

	public void setGain(int gain) {
		this.gain = gain;
	}
}
