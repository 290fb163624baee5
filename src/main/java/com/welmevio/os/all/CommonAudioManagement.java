package com.welmevio.os.all;

import com.welmevio.os.PlayMP3;
import com.welmevio.os.spec.AudioManagement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.Player;

/**
 * MP3 playback for any OS. Sounds by id are the files under /META-INF/sounds/ of the classpath,
 * queued on PlayMP3's player thread; URLs and streams are played through jlayer on the calling
 * thread.
 */
public class CommonAudioManagement implements AudioManagement {

	/**
	 * Made on the first play by id, since PlayMP3 starts its player thread when built.
	 */
	private PlayMP3 playMP3;

	public void play(String id, int times) throws IOException {
		synchronized (this) {
			if (playMP3 == null) {
				playMP3 = new PlayMP3();
			}
		}
		for (int i = 0; i < times; i++) {
			if (!playMP3.play(id, true)) {
				throw new IOException("Unable to play sound: " + id);
			}
		}
	}

	public void play(URL url, int times) throws IOException {
		try (InputStream is = url.openStream()) {
			play(is, times);
		}
	}

	public void play(InputStream is, int times) throws IOException {
		byte[] sound = is.readAllBytes();
		for (int i = 0; i < times; i++) {
			try {
				new Player(new ByteArrayInputStream(sound)).play();
			} catch (JavaLayerException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
	}

}
