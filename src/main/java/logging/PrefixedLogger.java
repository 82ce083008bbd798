/*
 * Android logger that puts a bracketed list of prefixes before every message. It works out its
 * minimum enabled level once, at construction. debug checks that level, while warn and error
 * always write.
 */
package logging;

import android.util.Log;

import java.util.Locale;

import com.google.android.gms.common.internal.GmsLogger;

public class PrefixedLogger {

    private final int    logLevel;
    private final String prefix;
    private final String tag;
    private final GmsLogger tagFormatter;

    public PrefixedLogger(final String tag, final String... prefixes) {
        int prefixCount = prefixes.length;
        if (prefixCount == 0) {
            this.prefix = "";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (int i = 0; i < prefixCount; i++) {
                String prefix = prefixes[i];
                // The length test skips the comma before the first entry, since only '[' is
                // present at that point. An empty first prefix also suppresses the next comma, so
                // the prefixes "" and "x" give "[x] ".
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(prefix);
            }
            sb.append("] ");
            this.prefix = sb.toString();
        }
        this.tag = tag;
        tagFormatter = new GmsLogger(tag);
        int logLevel = Log.VERBOSE;
        // Probes upward from VERBOSE to the first level the tag allows. If no level is allowed,
        // the value ends one past ASSERT and isLoggable returns false for every level.
        while (logLevel <= Log.ASSERT && !Log.isLoggable(tag, logLevel)) {
            logLevel++;
        }
        this.logLevel = logLevel;
    }

    public void debug(final String format, final Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, formatMessage(format, args));
        }
    }

    public void error(final String format, final Object... args) {
        Log.e(tag, formatMessage(format, args));
    }

    protected String formatMessage(final String format, final Object... args) {
        String st;
        // Formatting with Locale.US happens only when arguments are given, so a message without
        // arguments is logged verbatim even if it contains a percent sign.
        if (args != null && args.length > 0) {
            st = String.format(Locale.US, format, args);
        } else {
            st = format;
        }
        return prefix.concat(st);
    }

    public boolean isLoggable(int level) {
        return logLevel <= level;
    }

    public void warn(final String format, final Object... args) {
        Log.w(tag, formatMessage(format, args));
    }
}
