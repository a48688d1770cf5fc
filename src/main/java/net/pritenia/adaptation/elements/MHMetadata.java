package net.pritenia.adaptation.elements;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;

import net.pritenia.adaptation.ccal.MHSearchDbIntf;
import net.pritenia.adaptation.uial.MHBitmapWithText;

public class MHMetadata {
    /**
     * One book: its id (the name of its folder among the installed books), names, flags, icon and
     * cached search database. A book whose id starts with REMOTE_PREFIX is an online one.
     */
    public static class BookListEntry {
        public static final String REMOTE_PREFIX = "com.remote.books.";
        public int iFlags;
        public String nameLong;
        public String nameShort;
        public String sku;
        public String description;
        public String appStoreURL;
        protected String iBookID;
        protected Date iSubscriptionEnd;
        protected int iColor = Integer.MAX_VALUE;
        private Drawable iDrawable;
        private MHSearchDbIntf iSearchDb;

        public BookListEntry(String aBookID) {
            iBookID = aBookID;
        }

        public String bookID() { return iBookID; }
        public void setBookID(String aBookID) { iBookID = aBookID; }
        /** Installed books are known by their whole id. */
        public String shortBookId() { return iBookID; }
        public boolean isRemoteBook() { return iBookID != null && iBookID.startsWith(REMOTE_PREFIX); }
        public boolean isCurrentBook() { return false; }
        public boolean hasSearchDb() { return isRemoteBook(); }
        public boolean isInstalled() { return new File(MHUrlBuilder.bookFolder(iBookID)).isDirectory(); }
        public MHSearchDbIntf searchDbIntf() { return iSearchDb; }
        public void setSearchDbIntf(MHSearchDbIntf aDb) { iSearchDb = aDb; }
        public void setDrawable(Drawable aDrawable) { iDrawable = aDrawable; }

        /** The end of the subscription when it has passed, else null. */
        public Date hasSubscriptionExpired() {
            return iSubscriptionEnd != null && iSubscriptionEnd.before(new Date()) ? iSubscriptionEnd : null;
        }

        public String nameShortSafe() {
            if (nameShort != null && nameShort.length() > 0)
                return nameShort;
            return nameLong != null && nameLong.length() > 0 ? nameLong : iBookID;
        }

        /** The book's icon (icon.png in its folder) with its short name; bReload reads it again. */
        public Drawable getDrawable(boolean bReload) {
            if (iDrawable == null || bReload)
                iDrawable = new MHBitmapWithText(BitmapFactory.decodeFile(MHUrlBuilder.bookFolder(iBookID) + "/icon.png"),
                                                 nameShortSafe(), iColor);
            return iDrawable;
        }

        /** Uninstalls the book: its folder goes. */
        public boolean remove() {
            return delete(new File(MHUrlBuilder.bookFolder(iBookID)));
        }

        private static boolean delete(File aFile) {
            File[] files = aFile.listFiles();
            for (int i = 0; files != null && i < files.length; i++)
                delete(files[i]);
            return aFile.delete();
        }
    }

    /** The fields a login asks for, by view id, in order. */
    public static class RequiredFields extends LinkedHashMap<Integer, RequiredFields.FieldInfo> {
        public boolean ibAllowsSkipWhenFieldsBlank;
        public boolean ibAllowsRegister;
        public int iFirstFieldId;
        public int iLastFieldId;

        public static class FieldInfo {
            /** A value must match this pattern; it is sent under the JSON key. */
            public final String iPattern, iJsonKey;
            public String hint;

            public FieldInfo(String aPattern, String aJsonKey) {
                iPattern = aPattern;
                iJsonKey = aJsonKey;
            }
        }
    }
}
