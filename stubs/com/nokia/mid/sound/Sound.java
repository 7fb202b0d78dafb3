package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. It takes the place of the
 * phone's sound device and plays nothing.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;

	/**
	 * The data and type are ignored here, unlike the Nokia Sound, which builds its sound from
	 * them.
	 */
	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}

	public void setGain(int gain) {
	}
}
