package net.pritenia.adaptation.elements;

public class MHCustomisation {
    /** The screen that shows a remote (online) book; set by the application's start. */
    public static Class<?> iRemoteViewClass;

    public static Class<?> bsRemoteViewClass() {
        return iRemoteViewClass;
    }
}
