// Stand-in for a charset detector class known here only by its shrunk name: a thin adapter that
// hands on to juniversalchardet's UniversalDetector.
package sg;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.UniversalDetector;

public class c_2 {
    private final UniversalDetector detector;

    public c_2(CharsetListener listener) {
        detector = new UniversalDetector(listener);
    }

    /** Feeds length bytes of data from offset. */
    public void d(byte[] data, int offset, int length) {
        detector.handleData(data, offset, length);
    }

    /** Marks the end of the data. */
    public void a() {
        detector.dataEnd();
    }

    /** The detected charset's name, or null. */
    public String c() {
        return detector.getDetectedCharset();
    }
}
