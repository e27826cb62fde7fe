/*
 * Characters collect in buffer until a newline. The newline itself is never logged, and flushLine
 * skips an empty buffer, so blank lines are dropped. flush and close emit any pending partial
 * line; for example, writing "a\n\nb" then flushing logs "a" and then "b".
 */
package app.util.base;

import android.util.Log;

import java.io.Writer;

/**
 * Writer that sends each completed line to the debug log under the given tag.
 */
@Deprecated
public class LogWriter extends Writer {

    private final String tag;
    private StringBuilder buffer = new StringBuilder(128);

    public LogWriter(String tag) {
        this.tag = tag;
    }

    private void flushLine() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    @Override
    public void close() {
        flushLine();
    }

    @Override
    public void flush() {
        flushLine();
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        for (int i = 0; i < len; i++) {
            char c = cbuf[off + i];
            if (c == '\n') {
                flushLine();
                continue;
            }
            buffer.append(c);
        }
    }
}
