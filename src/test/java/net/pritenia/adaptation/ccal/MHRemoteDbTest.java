/*
 * Checks how the remote search builds its query from the typed words and how a JSON reply becomes
 * rows of columns.
 */
package net.pritenia.adaptation.ccal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MHRemoteDbTest {
    @Test
    public void theRequestCarriesTheTypedWordsAsOneArgument() {
        Vector<String> words = new Vector<String>(Arrays.asList("acute", "", "asthma"));
        // Empty words are dropped and the rest joined with single spaces into one argument, so
        // "acute", "", "asthma" gives "acute asthma", while the display query for id 0 stays a
        // fixed template.
        assertEquals("search?q=%s", MHRemoteDb.constructDisplayQueryFor(0, words));
        assertEquals(Arrays.asList("acute asthma"), new MHRemoteDb().prepareArgumentsFrom(words));
        // With only empty words there is nothing to search, so no query is built and null comes
        // back.
        assertNull(MHRemoteDb.constructDisplayQueryFor(0, new Vector<String>(Arrays.asList("", ""))));
    }

    @Test(expected = Exception.class)
    public void eachReplyRowGivesItsColumnsAndAReplyThatIsNoObjectFails() throws Exception {
        Vector<String[]> rows = MHRemoteCursor.rowsFrom("{\"rows\":[{\"bookID\":\"b\",\"title\":\"T\",\"url\":\"http://h/p\"}]}");
        // Each row has five columns in a fixed order, and those the reply lacks, here the second
        // and fourth, are null.
        assertArrayEquals(new String[] { "b", null, "T", null, "http://h/p" }, rows.get(0));
        // A reply whose top level is an array rather than an object must throw, which the test's
        // expected exception catches.
        MHRemoteCursor.rowsFrom("[]");
    }
}
