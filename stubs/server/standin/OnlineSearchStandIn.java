/*
 * Stand-in of the online search server, which cannot be had: it really searches the books of a
 * folder it is given (folders as an installed book folder holds them) and answers the app's
 * requests in the app's own format (see the README):
 *   GET /search?q=<words>  {"rows":[{"bookID","nameLong","title","description","url"}]}, a row per
 *                          page of a book that holds every word
 *   GET /icon?bookID=<id>  the book's icon.png
 *   GET /page/<id>/<path>  a page of a book (the rows' urls)
 * Run: java -cp target/test-classes standin.OnlineSearchStandIn <port> <books folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnlineSearchStandIn {
    private final HttpServer iServer;
    private final File iBooks;

    public OnlineSearchStandIn(int aPort, File aBooks) throws IOException {
        iBooks = aBooks;
        iServer = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
        iServer.createContext("/search", this::search);
        iServer.createContext("/icon", this::icon);
        iServer.createContext("/page/", this::page);
        iServer.start();
    }

    public static void main(String[] aArgs) throws IOException {
        new OnlineSearchStandIn(Integer.parseInt(aArgs[0]), new File(aArgs[1]));
    }

    public int port() {
        return iServer.getAddress().getPort();
    }

    public void stop() {
        iServer.stop(0);
    }

    private static String param(HttpExchange aX, String aName) throws IOException {
        for (String p : String.valueOf(aX.getRequestURI().getRawQuery()).split("&"))
            if (p.startsWith(aName + "="))
                return URLDecoder.decode(p.substring(aName.length() + 1), "UTF-8");
        return "";
    }

    private static String first(String aText, String aRegex) {
        Matcher m = Pattern.compile(aRegex, Pattern.DOTALL).matcher(aText);
        return m.find() ? m.group(1) : "";
    }

    private static String json(String aText) {
        return "\"" + aText.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\"";
    }

    private void search(HttpExchange aX) throws IOException {
        String[] words = param(aX, "q").toLowerCase().trim().split("\\s+");
        StringBuilder rows = new StringBuilder();
        String[] books = iBooks.list();
        Arrays.sort(books);
        for (String book : books) {
            File pages = new File(iBooks, book + "/pages");
            String[] names = pages.list();
            if (names == null || words[0].isEmpty())
                continue;
            Arrays.sort(names);
            String meta = new String(Files.readAllBytes(new File(iBooks, book + "/book.json").toPath()), "UTF-8");
            for (String name : names) {
                String html = new String(Files.readAllBytes(new File(pages, name).toPath()), "UTF-8");
                String text = html.replaceAll("<[^>]*>", " ").toLowerCase();
                if (Arrays.stream(words).allMatch(text::contains))
                    rows.append(rows.length() > 0 ? "," : "").append("{\"bookID\":").append(json(book))
                        .append(",\"nameLong\":").append(json(first(meta, "\"nameLong\":\\s*\"([^\"]*)\"")))
                        .append(",\"title\":").append(json(first(html, "<title>(.*?)</title>")))
                        .append(",\"description\":").append(json(first(html, "<p>(.*?)</p>")))
                        .append(",\"url\":").append(json("http://" + aX.getRequestHeaders().getFirst("Host") + "/page/" + book + "/pages/" + name))
                        .append("}");
            }
        }
        reply(aX, 200, ("{\"rows\":[" + rows + "]}").getBytes("UTF-8"));
    }

    private void icon(HttpExchange aX) throws IOException {
        file(aX, new File(iBooks, new File(param(aX, "bookID")).getName() + "/icon.png"));
    }

    private void page(HttpExchange aX) throws IOException {
        String path = aX.getRequestURI().getPath().substring("/page/".length());
        file(aX, path.contains("..") ? new File("") : new File(iBooks, path));
    }

    private static void file(HttpExchange aX, File aFile) throws IOException {
        if (aFile.isFile())
            reply(aX, 200, Files.readAllBytes(aFile.toPath()));
        else
            reply(aX, 404, new byte[0]);
    }

    private static void reply(HttpExchange aX, int aStatus, byte[] aBody) throws IOException {
        aX.sendResponseHeaders(aStatus, aBody.length > 0 ? aBody.length : -1);
        try (OutputStream out = aX.getResponseBody()) {
            out.write(aBody);
        }
    }
}
