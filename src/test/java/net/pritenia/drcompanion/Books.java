package net.pritenia.drcompanion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Shadows;

import net.pritenia.adaptation.elements.MHUrlBuilder;

/** Installs sample books of stubs/books as the book store would. */
public class Books {
    public static final String CLINICAL = "com.pritenia.books.clinical_revision_1_1";
    public static final String ARCHIVE = "com.pritenia.books.archive_2014";
    public static final String GUIDE = "com.pritenia.books.guide_revision_2_0";
    public static final String ABBREVIATIONS = "com.pritenia.references.abbreviations";
    public static final String DICTIONARY = "com.pritenia.references.dictionary";

    /** Unpacked beside the books, then moved in at once, as an installer does. */
    public static void install(String... aIds) {
        for (String id : aIds) {
            Path unpacked = Paths.get(MHUrlBuilder.bookFolder("")).resolveSibling("unpacked-" + id);
            copy(Paths.get("stubs/books", id), unpacked);
            try {
                Files.move(unpacked, Paths.get(MHUrlBuilder.bookFolder(id)), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void copy(Path aFrom, Path aTo) {
        try (Stream<Path> files = Files.walk(aFrom)) {
            for (Path p : (Iterable<Path>) files::iterator)
                if (Files.isDirectory(p))
                    Files.createDirectories(aTo.resolve(aFrom.relativize(p).toString()));
                else
                    Files.copy(p, aTo.resolve(aFrom.relativize(p).toString()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs what the UI thread has to do, background work first. */
    public static void idle() {
        wait(0);
    }

    /** Lets aMillis of the UI thread's time pass, then runs what it has to do until the app's threads are done. */
    public static void wait(int aMillis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(aMillis));
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; quiet = busy() ? 0 : quiet + 1) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement e : t.getValue())
                if (t.getKey() != Thread.currentThread() && e.getClassName().startsWith("net.pritenia."))
                    return true;
        return false;
    }

    /** The visible texts of a view and its children, joined by " | ". */
    public static String texts(View aView) {
        if (aView.getVisibility() != View.VISIBLE)
            return "";
        String s = aView instanceof TextView ? ((TextView) aView).getText().toString() : "";
        for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++) {
            String t = texts(((ViewGroup) aView).getChildAt(i));
            s = s.isEmpty() ? t : t.isEmpty() ? s : s + " | " + t;
        }
        return s;
    }

    /** The texts of each row of the list, as its adapter makes them. */
    public static String rows(ListView aList) {
        String s = "";
        for (int i = 0; i < aList.getAdapter().getCount(); i++)
            s += "[" + texts(aList.getAdapter().getView(i, null, aList)) + "]";
        return s;
    }

    public static String text(String aFileUrl) throws IOException {
        return new String(Files.readAllBytes(new File(aFileUrl.substring("file://".length())).toPath()), "UTF-8")
            .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }
}
