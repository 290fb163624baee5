/*
 * Runs real shell commands through the global OS manager and checks its command, task, service and
 * audio paths. Command output is compared exactly, and anything written to stderr must surface as
 * an IOException. The systemd checks are driven by configuration values that map each check or
 * action to a shell command. MP3 playback goes into a counting device registered in the player's
 * factory registry.
 */
package com.welmevio.os;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.AudioDeviceFactory;
import javazoom.jl.player.FactoryRegistry;
import javazoom.jl.player.JavaSoundAudioDeviceFactory;
import javazoom.jl.player.NullAudioDevice;
import net.dramerio.util.ConfigurationHelper;

import org.junit.jupiter.api.Test;

/** J22 through the shipped OS_MANAGER alias (a Linux host). */
class OSManagerTest {

	@Test
	void commandsAndTasksRunAndGiveTheirOutput() throws Exception {
		OSManagement os = OSManager.getGlobal().getOSManagement();
		// stdout comes back as is, with its trailing newline.
		assertEquals("hello\n", os.executeCommand("echo hello"));
		// Writing to stderr makes the call fail, and the exception message carries the stderr
		// text.
		IOException e = assertThrows(IOException.class, () -> os.executeCommand("echo oops >&2"));
		assertTrue(e.getMessage().contains("oops"));
		// The test passes if running the startup tasks throws nothing.
		OSManager.getGlobal().executeTasks(OSManager.TASKS_STARTUP);
	}

	/** About 109 kB on stdout, more than a pipe holds. */
	@Test
	void largeCommandOutputComesBack() throws Exception {
		// The preemptive timeout turns a hang, such as a full pipe that is never drained, into a
		// failure.
		String out = assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> OSManager.getGlobal().getOSManagement().executeCommand("seq 1 20000"));
		// The length is 108894 characters: 9×2 + 90×3 + 900×4 + 9000×5 + 10001×6, counting each
		// number and its newline.
		assertEquals(108894, out.length());
		assertTrue(out.endsWith("\n19999\n20000\n"));
		// This is the exit status of the same command run from an argument array, without a shell.
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> OSUtil.runOSCommandXStatus(new String[] {"seq", "1", "20000"})));
	}

	@Test
	void systemdUnitsThroughConfiguredCommands() throws Exception {
		File out = File.createTempFile("systemd", ".txt");
		ConfigurationHelper ch = ConfigurationHelper.getGlobal();
		// ${1} is replaced by the unit name, so this check succeeds only for "web".
		ch.setConfigurationValue("com.welmevio.linux.SystemdExistsCommand", "test ${1} = web");
		ch.setConfigurationValue("com.welmevio.linux.SystemdRunningCommand", "false");
		// Because the failed check succeeds for "broken", isRunning throws for that unit instead
		// of answering.
		ch.setConfigurationValue("com.welmevio.linux.SystemdFailedCommand", "test ${1} = broken");
		ch.setConfigurationValue("com.welmevio.linux.SystemdStartCommand", "echo start ${1} >> " + out);
		ch.setConfigurationValue("com.welmevio.linux.SystemdResetFailedCommand", "echo reset ${1} >> " + out);
		OSManagement os = OSManager.getGlobal().getOSManagement();
		OSService web = os.getOSService("web");
		assertTrue(web.exists());
		assertFalse(os.getOSService("db").exists());
		assertFalse(web.isRunning());
		assertThrows(IOException.class, () -> os.getOSService("broken").isRunning());
		web.start();
		// For the failed unit, start first resets the failed state, which is why "reset broken"
		// comes before "start broken" in the file.
		os.getOSService("broken").start();
		assertEquals("start web\nreset broken\nstart broken\n", Files.readString(out.toPath()));
		out.delete();
	}

	/** A few silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono), decoded to a counting null device. */
	@Test
	void mp3IsDecodedToTheAudioDevice() throws Exception {
		// The array holds four 417-byte slots; each starts with the same 4-byte header and is
		// otherwise zero.
		byte[] mp3 = new byte[417 * 4];
		for (int i = 0; i < mp3.length; i += 417) {
			mp3[i] = (byte) 0xFF; mp3[i + 1] = (byte) 0xFB; mp3[i + 2] = (byte) 0x90; mp3[i + 3] = (byte) 0xC0;
		}
		AtomicInteger samples = new AtomicInteger();
		FactoryRegistry reg = FactoryRegistry.systemRegistry();
		// With the Java Sound factory removed, the counting factory below makes the device, so no
		// sound hardware is needed.
		reg.removeFactoryType(JavaSoundAudioDeviceFactory.class);
		reg.addFactory(new AudioDeviceFactory() {
			public AudioDevice createAudioDevice() {
				return new NullAudioDevice() {
					protected void writeImpl(short[] s, int offs, int len) {
						samples.addAndGet(len);
					}
				};
			}
		});
		OSManager.getGlobal().getAudioManagement().play(new ByteArrayInputStream(mp3), 2);
		// The bound is 2 × 3 × 1152 = 6912 samples, where 1152 is the number of samples in one
		// MPEG-1 layer III frame.
		assertTrue(samples.get() >= 2 * 3 * 1152, "samples " + samples);
		// A path that can't be opened fails with an IOException.
		assertThrows(IOException.class, () -> OSManager.getGlobal().getAudioManagement().play("missing.mp3", 1));
	}
}
