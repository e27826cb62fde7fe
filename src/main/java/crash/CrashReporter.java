package crash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import kr.co.tellalio.libaxis.util.AxisUtil;

/**
 * Debug log of the launcher: when enabled, log() appends lines to StarPlayer/log.txt on the shared
 * storage, and send() hands its text to a mail or share app. The launcher deletes the file at
 * each start, after offering to send it.
 */
public class CrashReporter {
	public static boolean enabled = false;
	private static boolean initialized = false;

	private static File logFile() {
		return new File(AxisUtil.getInternalStorage().getAbsolutePath() + "/StarPlayer/log.txt");
	}

	/**
	 * True once the log was offered for sending in this run.
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	public static void log(String level, String message, Activity activity) {
		File file = logFile();
		// This creates the StarPlayer folder when it is missing; an existing folder is left as it
		// is.
		file.getParentFile().mkdirs();
		// Append mode keeps the lines written by earlier calls.
		try (FileWriter writer = new FileWriter(file, true)) {
			// activity must not be null, because its simple class name tags each line.
			writer.write(level + " " + activity.getClass().getSimpleName() + ": " + message + "\n");
		} catch (IOException e) {
			// the log is best effort
		}
	}

	/**
	 * Offers the log to a share app, then tells the handler (an empty message 0).
	 */
	public static void send(Context context, Handler done) {
		// This is set before the read, so it is true even when there is no log to send.
		initialized = true;
		File file = logFile();
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			// The whole file is read into memory at once.
			byte[] text = new byte[(int) in.length()];
			in.readFully(text);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, new String(text, "UTF-8"));
			context.startActivity(Intent.createChooser(intent, file.getName()));
		} catch (IOException e) {
			// no log to send
		}
		// The message is sent whether or not the log could be read, so the caller always resumes.
		done.sendEmptyMessage(0);
	}
}
