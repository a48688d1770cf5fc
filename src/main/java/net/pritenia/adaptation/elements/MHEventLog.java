package net.pritenia.adaptation.elements;

import java.util.Vector;

/** Keeps the events of this run in order. */
public class MHEventLog {
    public static final Vector<Object> iEvents = new Vector<Object>();

    public static void log(Object aEvent) {
        iEvents.add(aEvent);
    }

    /** A page of a book opened from a search. */
    public static class MHSearchAccessEvent {
        public final String iBookId, iUrl, iSearchTerm;

        public MHSearchAccessEvent(String aBookId, String aUrl, String aSearchTerm) {
            iBookId = aBookId;
            iUrl = aUrl;
            iSearchTerm = aSearchTerm;
        }
    }
}
