package net.pritenia.adaptation.elements;

public class MHConstants {
    /** The id of the page that asks for a rating; this app has none. */
    public static String kRatingPage = null;
}
