package net.pritenia.adaptation.elements;

/**
 * Where installed books live (one folder each, named by book id, under the books root), the
 * urls of their pages, and the current book.
 */
public class MHUrlBuilder {
    public static final String START_PAGE = "pages/index.html";
    private static String iBooksRoot;
    private MHMetadata.BookListEntry iCurrentBook;

    public static void setBooksRoot(String aBooksRoot) {
        iBooksRoot = aBooksRoot;
    }

    public static String bookFolder(String aBookID) {
        return iBooksRoot + "/" + aBookID;
    }

    public static String getBooksSearchDbFullName(String aFileId, String aDbName) {
        return bookFolder(aFileId) + "/" + aDbName;
    }

    /** A url with a scheme as it is; a path inside the book's folder (null: its start page) as a file url. */
    public static String pageUrl(String aBookID, String aUrl) {
        if (aUrl == null)
            aUrl = START_PAGE;
        return aUrl.contains("://") ? aUrl : MHUtils.MHUrl.getFileUrlString(bookFolder(aBookID) + "/" + aUrl);
    }

    /** "clinical_revision_1_1" becomes "com.pritenia.books.clinical_revision_1_1"; whole ids stay. */
    public static String getLongBookId(String aBookID) {
        return aBookID.indexOf('.') < 0 ? "com.pritenia.books." + aBookID : aBookID;
    }

    /** "com.pritenia.books.clinical_revision_1_1" gives "clinical 1.1". */
    public static String shortNameWithRevisionNumberForBookID(String aBookID) {
        String s = aBookID.substring(aBookID.lastIndexOf('.') + 1);
        int r = s.indexOf("_revision_");
        return r < 0 ? s : s.substring(0, r) + " " + s.substring(r + 10).replace('_', '.');
    }

    public MHMetadata.BookListEntry currentBook() {
        return iCurrentBook;
    }

    public void setCurrentBook(MHMetadata.BookListEntry aBook) {
        iCurrentBook = aBook;
    }

    public boolean isCurrentBookRemoteBook() {
        return iCurrentBook != null && iCurrentBook.isRemoteBook();
    }

    public String currentBookID() {
        return iCurrentBook != null ? iCurrentBook.bookID() : null;
    }

    /** Integer.MAX_VALUE when the book names no colour. */
    public int currentBookBckgrColor() {
        return iCurrentBook != null ? iCurrentBook.iColor : Integer.MAX_VALUE;
    }
}
