/*
 * Wraps FontsContractCompat font requests: fetchTypeface forwards a FontRequest with style,
 * blocking flag, timeout, handler and callback, and returns whatever requestFont returns. FontInfo
 * holds one font file's URI, collection index, weight, italic flag and result code.
 * FontFamilyResult holds a status code with its font array. Both are holders with final fields.
 */
package font;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Preconditions;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;

public class FontLoader {
    /**
     * Subclasses receive the outcome of a request through these two methods; the base bodies throw
     * null, which raises NullPointerException when an override is missing.
     */
    public static class FontCallback extends FontsContractCompat.FontRequestCallback {
        // Must be overridden by subclasses.
        public void onTypefaceRequestFailed(int reason) {
            throw null;
        }

        // Must be overridden by subclasses.
        public void onTypefaceRetrieved(Typeface typeface) {
            throw null;
        }
    }

    public static class FontInfo {
        private final boolean italic;
        private final int resultCode;
        private final int ttcIndex;
        private final Uri uri;
        private final int weight;

        @Deprecated
        public FontInfo(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            // uri must be non-null, since checkNotNull throws otherwise; the numeric fields are
            // stored unchecked.
            this.uri = Preconditions.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.resultCode = resultCode;
        }

        static FontInfo create(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            return new FontInfo(uri, ttcIndex, weight, italic, resultCode);
        }

        public int getResultCode() {
            return this.resultCode;
        }

        public int getTtcIndex() {
            return this.ttcIndex;
        }

        public Uri getUri() {
            return this.uri;
        }

        public int getWeight() {
            return this.weight;
        }

        public boolean isItalic() {
            return this.italic;
        }
    }

    public static class FontFamilyResult {
        private final FontInfo[] fonts;
        private final int statusCode;

        @Deprecated
        public FontFamilyResult(int statusCode, FontInfo[] fonts) {
            this.statusCode = statusCode;
            // The array is stored and returned as given, not copied, so changes made through
            // either side are shared.
            this.fonts = fonts;
        }

        static FontFamilyResult create(int statusCode, FontInfo[] fonts) {
            return new FontFamilyResult(statusCode, fonts);
        }

        public FontInfo[] getFonts() {
            return this.fonts;
        }

        public int getStatusCode() {
            return this.statusCode;
        }
    }

    public static Typeface fetchTypeface(Context context, FontRequest request, int style, boolean isBlocking, int timeout, Handler handler, FontCallback callback) throws IOException {
        // Delegates entirely to requestFont, so the return value and blocking behaviour follow
        // isBlocking and timeout as that method defines them.
        return FontsContractCompat.requestFont(context, request, style, isBlocking, timeout, handler, callback);
    }
}
