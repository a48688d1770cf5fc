package net.pritenia.drcompanion.persistence;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHCustomisation;
import net.pritenia.adaptation.elements.MHJSON;
import net.pritenia.adaptation.elements.MHMetadata;
import net.pritenia.adaptation.elements.MHUrlBuilder;
import net.pritenia.adaptation.elements.MHUserAuthentication;
import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHLauncher;
import net.pritenia.drcompanion.ui.WebViewActivity;

/**
 * The installed books: one folder each, named by book id, in the app's files under "books";
 * see the README for what a folder holds. The current book is the first installed one until a
 * book is opened.
 */
public class LocalBooks {
    public static final int TASK_OPEN_BOOK = 104;
    /** A book's folder holds this file while the book is being unpacked. */
    static final String UNPACKING = "unpacking";
    public static LocalBooks iLocalBooks;
    private final Context iContext;
    private final File iRoot;
    private final MHUrlBuilder iUrlBuilder = new MHUrlBuilder();
    private final Map<String, BookListEntry> iEntries = new HashMap<String, BookListEntry>();

    public LocalBooks(Context aContext) {
        iContext = aContext.getApplicationContext();
        iRoot = new File(iContext.getFilesDir(), "books");
        iRoot.mkdirs();
        MHUrlBuilder.setBooksRoot(iRoot.getPath());
    }

    /** The installed books in id order; a book keeps its entry from one call to the next. */
    public synchronized Vector<Object> getBooksList() {
        String[] ids = iRoot.list();
        Arrays.sort(ids);
        Vector<Object> books = new Vector<Object>();
        for (String id : ids) {
            if (!new File(iRoot, id).isDirectory())
                continue;
            if (!iEntries.containsKey(id))
                iEntries.put(id, new BookListEntry(id));
            books.add(iEntries.get(id));
        }
        return books;
    }

    public synchronized MHUrlBuilder urlBuilder() {
        if (iUrlBuilder.currentBook() == null && getBooksList().size() > 0)
            iUrlBuilder.setCurrentBook((MHMetadata.BookListEntry) getBooksList().get(0));
        return iUrlBuilder;
    }

    public String currentBookID() {
        return urlBuilder().currentBookID();
    }

    public String scopeId() {
        return currentBookID();
    }

    public boolean doneUnpacking() {
        return currentBookID() == null || !new File(MHUrlBuilder.bookFolder(currentBookID()), UNPACKING).exists();
    }

    public boolean singleBookOnly() {
        return getBooksList().size() <= 1;
    }

    /**
     * Task 104 opens a book at a page (aArg: the url, or a map with the url under "a1"): the
     * book becomes the current one and the reader shows the page. A remote book opens in the
     * remote book view, after a login to the book store.
     */
    public void runOpenTask(final MHMetadata.BookListEntry aEntry, int aTaskId, Object aArg) {
        if (aTaskId != TASK_OPEN_BOOK)
            return;
        final String url = (String) (aArg instanceof Map ? ((Map<?, ?>) aArg).get("a1") : aArg);
        Runnable open = new Runnable() {
            @Override
            public void run() {
                iUrlBuilder.setCurrentBook(aEntry);
                Class<?> view = aEntry.isRemoteBook() ? MHCustomisation.bsRemoteViewClass() : WebViewActivity.class;
                iContext.startActivity(new Intent(iContext, view).putExtra(MHLauncher.DATA, url).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        };
        if (aEntry.isRemoteBook())
            MHUserAuthentication.loginThen(iContext, open);
        else
            open.run();
    }

    /** A book with the metadata of its folder's book.json: nameLong, nameShort, color, subscriptionEnd. */
    public static class BookListEntry extends MHMetadata.BookListEntry {
        public BookListEntry(String aBookID) {
            super(aBookID);
            File f = new File(MHUrlBuilder.bookFolder(aBookID), "book.json");
            if (!f.exists())
                return;
            try {
                Map<Object, Object> m = new MHJSON.JSON2Java().getMap(MHUtils.MHString.readStringFromFile(f.getPath()));
                nameLong = (String) m.get("nameLong");
                nameShort = (String) m.get("nameShort");
                if (m.get("color") != null)
                    iColor = Color.parseColor((String) m.get("color"));
                if (m.get("subscriptionEnd") != null)
                    iSubscriptionEnd = MHUtils.MHDate.parseFromServer((String) m.get("subscriptionEnd"), true);
            } catch (Exception e) {
                MHUtils.MHLog.i(aBookID, "unreadable book.json: " + e.getMessage());
            }
        }

        public boolean isCurrentBook() {
            return bookID().equals(iLocalBooks.currentBookID());
        }

        public boolean hasSearchDb() {
            return isRemoteBook() || new File(MHUrlBuilder.getBooksSearchDbFullName(iBookID, BooksSql.CATEGORIES_DATABASE_NAME)).exists()
                || new File(MHUrlBuilder.getBooksSearchDbFullName(iBookID, BooksSql.FTS_DATABASE_NAME())).exists();
        }
    }
}
