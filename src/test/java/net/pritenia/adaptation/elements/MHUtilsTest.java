/*
 * Checks three MHUtils helpers: a backwards regex search within a range, reading a whole stream
 * into bytes from two threads at once, and reading a server's UTC time under several default
 * zones. The default time zone is global to the JVM, so the one in force when the test object is
 * made is put back after each test.
 */
package net.pritenia.adaptation.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MHUtilsTest {
    private final TimeZone iZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(iZone);
    }

    @Test
    public void rangeOfRegexBackwardsGivesTheLastMatchInTheRangeOrMinusOne() throws Exception {
        Pattern c = Pattern.compile("c");
        // In "abcabc" over the whole range 0 to 6 the last "c" is at index 5, so the result starts
        // at 5 and is one character long.
        MHUtils.MHRange r = MHUtils.MHString.rangeOfRegexBackwards("abcabc", c, MHUtils.MHRange.MakeRange(0, 6));
        assertEquals(5, r.location);
        assertEquals(1, r.length);
        // The range from 3 of length 3 in "abcabd" holds "abd", which has no "c", so the location
        // is -1.
        assertEquals(-1, MHUtils.MHString.rangeOfRegexBackwards("abcabd", c, MHUtils.MHRange.MakeRange(3, 3)).location);
        final MHUtils.MHRange[] empty = new MHUtils.MHRange[1]; // of a pattern that may match nothing
        // A pattern that can match nothing is run on a daemon thread so that a search which never
        // ends fails the test after ten seconds instead of hanging it; with a null range the whole
        // five-character string is searched and the last match is the empty one at its end,
        // location 5 and length 0.
        Thread t = new Thread(() -> empty[0] = MHUtils.MHString.rangeOfRegexBackwards("abcab", Pattern.compile("c*"), null));
        t.setDaemon(true);
        t.start();
        t.join(10000);
        assertFalse("the search never ends", t.isAlive());
        assertEquals(5, empty[0].location);
        assertEquals(0, empty[0].length);
    }

    /** Each stream gives one chunk of its letter, and gives it back only once the other stream has given its own. */
    @Test
    public void twoStreamsReadAtOnceKeepTheirOwnBytes() throws Exception {
        // A barrier of two parties makes each read block until the other thread's read has also
        // filled its buffer, so both reads are under way at the same moment; the five-second
        // timeout keeps one from waiting forever.
        final CyclicBarrier bothRead = new CyclicBarrier(2);
        final byte[][] read = new byte[2][];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            threads[i] = new Thread(() -> {
                try {
                    read[n] = MHUtils.MHStream.readToByteArray(new InputStream() {
                        boolean ibDone;
                        // The single-byte read ends the stream at once, so the bytes can only
                        // arrive through the array read.
                        public int read() { return -1; }
                        public int read(byte[] b, int off, int len) {
                            if (ibDone) return -1;
                            // Writes four bytes of this thread's letter, 'a' for the first thread
                            // and 'b' for the second, and needs at least four bytes of room from
                            // off.
                            Arrays.fill(b, off, off + 4, (byte) ('a' + n));
                            try {
                                bothRead.await(5, TimeUnit.SECONDS);
                            } catch (Exception e) {
                            }
                            // Setting the flag makes the next call return -1, so each stream
                            // yields exactly four bytes.
                            ibDone = true;
                            return 4;
                        }
                    });
                } catch (Exception e) {
                }
            });
            threads[i].start();
        }
        for (Thread t : threads)
            t.join();
        // Each result must be four bytes of its own letter, with none of the other thread's bytes
        // mixed in.
        assertEquals("aaaa", new String(read[0], "UTF-8"));
        assertEquals("bbbb", new String(read[1], "UTF-8"));
    }

    @Test
    public void aUtcTimeFromTheServerIsReadAsUtcInAnyZone() {
        // The formatter is pinned to UTC, so its output does not change with the default zone and
        // only the parse under test can.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String zone : new String[] { "Europe/Berlin", "America/New_York", "UTC" }) {
            // Under each default zone "2020-01-01T10:00:00Z" must read back as 10:00 UTC; a parse
            // in local time would be one hour off in Berlin and five in New York in January.
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            assertEquals(zone, "2020-01-01 10:00", utc.format(MHUtils.MHDate.parseFromServer("2020-01-01T10:00:00Z", true)));
        }
    }
}
