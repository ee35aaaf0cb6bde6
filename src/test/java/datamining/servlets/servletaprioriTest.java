/*
 * Starts the web application in an embedded Jetty server and drives the mining servlet over HTTP,
 * checking the HTML it returns for a file upload job, a database job sent by both POST and GET,
 * and error reports. post hand-builds a multipart/form-data body with CRLF line ends, and read
 * collects the response as UTF-8. The database job uses an H2 in-memory database that the test and
 * the servlet both reach through the same URL.
 */
package datamining.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The servlet as web.xml maps it, in an embedded Jetty, fed real multipart bodies. */
class servletaprioriTest
{
    static Server server;
    static String url;
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
     * the table the test creates is still there when the servlet connects.
     */
    static final String DB = "jdbc:h2:mem:weather;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the server pick a free port, and the real address is read back from getURI
        // after start.
        server = new Server(0);
        // Serving from the webapp directory makes Jetty apply its web.xml, so the servlet answers
        // at the path it is mapped to there.
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        url = server.getURI() + "servletapriori";
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.stop();
    }

    // fields are name, value pairs; a file part named "file" is added when fileName is not null
    static String post(String fileName, String fileText, String... fields) throws Exception
    {
        String boundary = "----testboundary";
        StringBuilder body = new StringBuilder();
        // Each text field becomes one part: a boundary line, a Content-Disposition header, an
        // empty line, the value and a CRLF. An odd-length fields array would fail on fields[i +
        // 1].
        for (int i = 0; i < fields.length; i += 2)
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        if (fileName != null)
            body.append("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(fileText).append("\r\n");
        // The closing boundary carries the trailing "--" that ends the multipart body.
        body.append("--").append(boundary).append("--\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    static String read(HttpURLConnection c) throws Exception
    {
        // getInputStream throws for an error status, so a servlet failure surfaces as a test
        // exception rather than as a page.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; )
                bytes.write(buf, 0, n);
            return bytes.toString("UTF-8");
        }
    }

    @Test
    void fileJobMinesTheUploadedRows() throws Exception
    {
        String page = post("rows.csv", "x,y,z\r\nx,y,w\r\nx,y,z\r\nq,r,z",
            "command", "file", "names", "#a#b#c#", "delimit", ",", "minsupp", "2", "minconf", "0.9",
            "minattr", "2", "dirPath", ".");
        assertTrue(page.contains("Total number of records :4"), page);
        assertTrue(page.contains("File name :rows.csv"), page);
        // Three rows hold a=x and all of them have b=y, giving confidence 3/3 = 1.0 and support 3.
        // b=y together with c=z occurs in rows one and three, both with a=x, giving the support of
        // 2 below.
        assertTrue(page.contains("RULE: a=x => b=y (Confidence = 1.0 , Support = 3)"), page);
        assertTrue(page.contains("RULE: b=y and c=z => a=x (Confidence = 1.0 , Support = 2)"), page);
        assertTrue(page.contains("Total Number of Rules\t:\t4"), page);
        Matcher saved = Pattern.compile("File is saved as: (\\S+)").matcher(page);
        // The page reports the saved name, and that file must exist under the servlet's fixed
        // upload directory.
        assertTrue(saved.find() && new File("/opt/apache/servlets/datamining/files", saved.group(1)).exists(), page);
    }

    @Test
    void databaseJobGivesTheSamePageByPostAndGet() throws Exception
    {
        try (Connection conn = DriverManager.getConnection(DB); Statement st = conn.createStatement()) {
            st.execute("create table if not exists weather(outlook varchar(10), play varchar(10))");
            st.execute("delete from weather");
            st.execute("insert into weather values ('sunny','no'),('sunny','no'),('rainy','yes'),"
                + "('rainy','yes'),('rainy',null),('rainy','')");
        }
        String[] fields = {"command", "database", "dbUrl", DB, "driver", "org.h2.Driver", "user", "",
            "pass", "", "query", "select outlook, play from weather", "minsupp", "2", "minconf", "0.9",
            "minattr", "5", "dirPath", "."};
        String page = post(null, null, fields);
        // Of the six inserted rows, the page is expected to count four, leaving out the row with a
        // null play and the row with an empty play. H2 returns the unquoted column names in upper
        // case, hence OUTLOOK and PLAY.
        assertTrue(page.contains("Total number of records :4"), page);
        assertTrue(page.contains("RULE: OUTLOOK=sunny => PLAY=no (Confidence = 1.0 , Support = 2)"), page);
        assertTrue(page.contains("Total Number of Rules\t:\t4"), page);

        StringBuilder query = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            query.append(i == 0 ? "?" : "&").append(fields[i]).append("=")
                .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        String saved = "File is saved as: \\S+"; // a new random name each run
        // Stripping that name from both pages lets the GET request, with the same fields
        // URL-encoded into its query string, be compared with the POST page exactly.
        assertEquals(page.replaceAll(saved, ""),
            read((HttpURLConnection) new URL(url + query).openConnection()).replaceAll(saved, ""));
        try (Connection conn = DriverManager.getConnection(DB); Statement st = conn.createStatement()) {
            ResultSet sessions = st.executeQuery("select count(*) from information_schema.sessions");
            // Only this block's own connection should remain, so a count of one shows that the
            // servlet closed the connections it opened.
            assertTrue(sessions.next() && sessions.getInt(1) == 1, "the servlet's connections are closed");
        }
    }

    @Test
    void mistakesAreReportedOnThePage() throws Exception
    {
        // An empty filename makes the multipart reader skip the part without storing a file, and
        // the servlet reports that as no file.
        String page = post("", "", "command", "file", "names", "#a#", "delimit", "", "minsupp", "1",
            "minconf", "0.5", "minattr", "1", "dirPath", ".");
        assertTrue(page.contains("There is no File"), page);

        // A driver class that cannot be loaded should show the ClassNotFoundException message, and
        // then the failed rule mining that follows, on the same page.
        page = post(null, null, "command", "database", "dbUrl", DB, "driver", "no.such.Driver",
            "query", "select 1", "minsupp", "1", "minconf", "0.5", "minattr", "1", "dirPath", ".");
        assertTrue(page.contains("Exception it getting vector(database) :java.lang.ClassNotFoundException"), page);
        assertTrue(page.contains("Exception it getting rules (database):"), page);
    }
}
