package net.pritenia.adaptation.ccal;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import net.pritenia.adaptation.elements.MHUtils;
import net.pritenia.adaptation.sal.MHSystem;

/**
 * The online search. A query is a request path of the search server with %s where its
 * arguments go, URL-encoded; the reply is read by MHRemoteCursor.
 */
public class MHRemoteDb implements MHSearchDbIntf {
    public static final String SERVICE_URL = "https://search.pritenia.example/";

    /** Null when no word is given, as no request is made then. */
    public static String constructDisplayQueryFor(int aTable, Vector<String> aQueryArg) {
        for (String s : aQueryArg)
            if (s.length() > 0)
                return "search?q=%s";
        return null;
    }

    public int numberOfTables() {
        return 1;
    }

    public String getName() {
        return "Online Search";
    }

    /** The words, empty ones left out, as one argument. */
    public Vector<String> prepareArgumentsFrom(Vector<String> aQueryArg) {
        Vector<String> words = new Vector<String>();
        for (String s : aQueryArg)
            if (s.length() > 0)
                words.add(s);
        Vector<String> arg = new Vector<String>(1);
        arg.add(MHUtils.MHString.join(words, " "));
        return arg;
    }

    public MHCursorIntf rawQuery(String aSql, Vector<String> aArgs, Object aExtras) throws Exception {
        Object[] args = new Object[aArgs.size()];
        for (int i = 0; i < args.length; i++)
            args[i] = URLEncoder.encode(aArgs.get(i), "UTF-8");
        MHRemoteCursor c = new MHRemoteCursor(MHSystem.MHPreferences.serviceUrl(SERVICE_URL + String.format(aSql, args)));
        c.open();
        return c;
    }

    public void open() {
    }

    public void close() {
    }

    /** The body of a GET of aUrl; an HTTP error status is an IOException. */
    public static byte[] get(String aUrl) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(aUrl).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(20000);
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
            InputStream in = con.getInputStream();
            return MHUtils.MHStream.readToByteArray(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            con.disconnect();
        }
    }
}
