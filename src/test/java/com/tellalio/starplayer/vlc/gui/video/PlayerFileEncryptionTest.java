package com.tellalio.starplayer.vlc.gui.video;

import static org.junit.Assert.*;

import android.provider.Settings;

import com.tellalio.starplayer.StarplayerApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A played file is kept scrambled at rest: encrypt and decrypt undo each other, and the check re-encrypts once. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFileEncryptionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void encryptThenDecryptGivesTheFileBackAndTheCheckEncryptsOnlyOnce() throws Exception {
		// A fixed ANDROID_ID is set before any encrypt call, so every encryption in this test sees
		// the same id.
		Settings.Secure.putString(StarplayerApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		byte[] original = new byte[4096];
		for (int i = 0; i < original.length; i++) {
			// Letters A to Z repeating, so no byte is zero and any change shows.
			original[i] = (byte) (0x41 + i % 26);
		}
		File file = folder.newFile("lecture.mp4");
		Files.write(file.toPath(), original);

		ActivityVideoPlayer.encryptFile(file.getPath());
		byte[] encrypted = Files.readAllBytes(file.toPath());
		assertFalse(Arrays.equals(original, encrypted));
		// Only the first 100 bytes are scrambled. From byte 100 on, the file is unchanged.
		assertArrayEquals(Arrays.copyOfRange(original, 100, original.length), Arrays.copyOfRange(encrypted, 100, encrypted.length));

		ActivityVideoPlayer.decryptFile(file.getPath());
		assertArrayEquals(original, Files.readAllBytes(file.toPath()));

		// The file is now plain, so the check encrypts it; a second check leaves it as it is.
		ActivityVideoPlayer.mediaUrl = file.getPath();
		ActivityVideoPlayer.fileEncryptionCheck();
		// The check's output equals the first encryption byte for byte.
		assertArrayEquals(encrypted, Files.readAllBytes(file.toPath()));
		ActivityVideoPlayer.fileEncryptionCheck();
		assertArrayEquals(encrypted, Files.readAllBytes(file.toPath()));
	}
}
