/*
 * BookSite: a stand-in for the book site that BookActivity reads (util.HOST_DOMAIN). It is not the real
 * site, only a small server on this machine that does the same work from a folder of book files:
 *   ID.txt        a book's text, one paragraph a line
 *   ID.notes.txt  its notes, one a line (optional)
 * and answers
 *   GET  /read_book.php?id=ID&p=N  site page N of the book: `.navigation` links to every page (the
 *                                  second-to-last child is the last page's number), the text in `.MsoNormal`
 *   GET  /notes.php?id=ID          `.letter_nav_bg` whose second child holds the notes as p pairs
 *                                  (number, text) and a last p
 *   POST /rep.php                  a report (code, mail, text, id): recorded in `reports` and printed
 * and 404 for a book it does not have.
 * Run: java stubs/booksite/BookSite.java [port] [folder]   (8080 and stubs/books by default)
 */
package booksite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookSite
{
    public static final int PARAGRAPHS_PER_PAGE = 10;

    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    private final Path books;
    private final HttpServer server;

    public BookSite(Path books, int port) throws IOException
    {
        this.books = books;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/read_book.php", ex -> answer(ex, readBook(query(ex))));
        server.createContext("/notes.php", ex -> answer(ex, notes(query(ex))));
        server.createContext("/rep.php", ex -> answer(ex, report(ex)));
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private static Map<String, String> form(String encoded)
    {
        Map<String, String> values = new HashMap<>();
        if(encoded == null) return values;
        for(String pair : encoded.split("&"))
        {
            int eq = pair.indexOf('=');
            if(eq < 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static Map<String, String> query(HttpExchange ex)
    {
        return form(ex.getRequestURI().getRawQuery());
    }

    private List<String> lines(String name) throws IOException
    {
        Path file = books.resolve(name);
        if(!name.matches("\\d+(\\.notes)?\\.txt") || !Files.exists(file)) return null;
        List<String> lines = new ArrayList<>();
        for(String line : Files.readAllLines(file, StandardCharsets.UTF_8))
        {
            if(!line.isBlank()) lines.add(escape(line.trim()));
        }
        return lines;
    }

    private String readBook(Map<String, String> q) throws IOException
    {
        List<String> paragraphs = lines(q.get("id") + ".txt");
        if(paragraphs == null) return null;
        int pages = Math.max(1, (paragraphs.size() + PARAGRAPHS_PER_PAGE - 1) / PARAGRAPHS_PER_PAGE);
        int page = Integer.parseInt(q.getOrDefault("p", "1"));
        if(page < 1 || page > pages) return null;

        StringBuilder html = new StringBuilder("<form action=\"search.php\"><input name=\"q\"></form>\n");
        html.append("<div class=\"navigation\">");
        for(int i = 1; i <= pages; i++)
        {
            html.append(i == page ? "<span>" + i + "</span>" : "<a href=\"?id=" + q.get("id") + "&p=" + i + "\">" + i + "</a>");
        }
        html.append("<a href=\"?id=").append(q.get("id")).append("&p=").append(Math.min(page + 1, pages)).append("\">&raquo;</a></div>\n");
        html.append("<div class=\"MsoNormal\">");
        int end = Math.min(paragraphs.size(), page * PARAGRAPHS_PER_PAGE);
        for(int i = (page - 1) * PARAGRAPHS_PER_PAGE; i < end; i++)
        {
            html.append("<p>").append(paragraphs.get(i)).append("<br></p>\n");
        }
        html.append("</div><img src=\"logo.png\">");
        return page("Книга " + q.get("id"), html.toString());
    }

    private String notes(Map<String, String> q) throws IOException
    {
        if(lines(q.get("id") + ".txt") == null) return null;
        List<String> notes = lines(q.get("id") + ".notes.txt");
        StringBuilder html = new StringBuilder("<div class=\"letter_nav_bg\"><div>Примечания</div><div>\n");
        for(int i = 0; notes != null && i < notes.size(); i++)
        {
            html.append("<p>").append(i + 1).append("</p><p>").append(notes.get(i)).append("</p>\n");
        }
        html.append("<p><a href=\"read_book.php?id=").append(q.get("id")).append("\">К книге</a></p></div></div>");
        return page("Примечания", html.toString());
    }

    private String report(HttpExchange ex) throws IOException
    {
        if(!"POST".equals(ex.getRequestMethod())) return null;
        Map<String, String> report = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reports.add(report);
        System.out.println("report: " + report);
        return page("Спасибо", "<p>Сообщение получено</p>");
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String page(String title, String body)
    {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n"
                + body + "\n</body></html>\n";
    }

    private static void answer(HttpExchange ex, String html) throws IOException
    {
        byte[] body = (html == null ? "<html><body>Not found</body></html>" : html).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(html == null ? 404 : 200, body.length);
        try(OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/books");
        BookSite site = new BookSite(folder, port);
        System.out.println("book site stand-in on 127.0.0.1:" + site.port() + " serving " + folder.toAbsolutePath());
    }
}
