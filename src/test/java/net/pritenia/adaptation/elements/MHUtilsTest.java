package net.pritenia.adaptation.elements;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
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
    public void rangeOfRegexBackwardsGivesTheLastMatchInTheRangeOrMinusOne() {
        Pattern c = Pattern.compile("c");
        MHUtils.MHRange r = MHUtils.MHString.rangeOfRegexBackwards("abcabc", c, MHUtils.MHRange.MakeRange(0, 6));
        assertEquals(5, r.location);
        assertEquals(1, r.length);
        assertEquals(-1, MHUtils.MHString.rangeOfRegexBackwards("abcabd", c, MHUtils.MHRange.MakeRange(3, 3)).location);
    }

    @Test
    public void aUtcTimeFromTheServerIsReadAsUtcInAnyZone() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String zone : new String[] { "Europe/Berlin", "America/New_York", "UTC" }) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            assertEquals(zone, "2020-01-01 10:00", utc.format(MHUtils.MHDate.parseFromServer("2020-01-01T10:00:00Z", true)));
        }
    }
}
