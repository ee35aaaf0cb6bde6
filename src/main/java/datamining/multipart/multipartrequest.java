package datamining.multipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a multipart/form-data request: text fields become parameters, a file field is saved
 * under saveDirectory with the name the browser sent. Any other request keeps its own parameters.
 */
public class multipartrequest
{
  Hashtable parameters = new Hashtable(); // field name -> value
  Hashtable files = new Hashtable();      // field name -> saved File

  public multipartrequest(HttpServletRequest req, String saveDirectory) throws IOException
  {
    String type = req.getContentType();
    if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
      Enumeration names = req.getParameterNames();
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        parameters.put(name, req.getParameter(name));
      }
      return;
    }
    int index = type.indexOf("boundary=");
    if (index == -1)
      throw new IOException("Separation boundary was not specified");
    String boundary = "--" + type.substring(index + 9).replace("\"", "");

    MultipartInputStreamHandler in =
      new MultipartInputStreamHandler(req.getInputStream(), boundary, req.getContentLength());
    String line = in.readLine();
    if (line == null || !line.startsWith(boundary))
      throw new IOException("Corrupt form data: no leading boundary");
    while (line != null && line.equals(boundary))
      line = readNextPart(in, saveDirectory);
  }

  // Reads one part's headers and body; returns the boundary line that ends it.
  private String readNextPart(MultipartInputStreamHandler in, String saveDirectory) throws IOException
  {
    String name = null, filename = null, line;
    while ((line = in.readLine()) != null && line.length() > 0) {
      if (line.toLowerCase().startsWith("content-disposition:")) {
        name = headerValue(line, "name");
        filename = headerValue(line, "filename");
      }
    }
    if (filename == null) {
      ByteArrayOutputStream value = new ByteArrayOutputStream();
      line = readPartBody(in, value);
      if (name != null)
        parameters.put(name, value.toString("UTF-8"));
      return line;
    }
    filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
    if (filename.equals(""))  // no file was chosen
      return readPartBody(in, new ByteArrayOutputStream());
    File dir = new File(saveDirectory);
    if (!dir.exists())
      dir.mkdirs();
    File file = new File(dir, filename);
    OutputStream out = new FileOutputStream(file);
    try {
      line = readPartBody(in, out);
    } finally {
      out.close();
    }
    files.put(name, file);
    return line;
  }

  // Copies the part's bytes to out up to the next boundary line, which is returned (null at the
  // end of input). The CRLF, or bare LF, before a boundary line belongs to the boundary and is not
  // copied.
  private String readPartBody(MultipartInputStreamHandler in, OutputStream out) throws IOException
  {
    byte[] buf = new byte[8 * 1024];
    String held = ""; // the last line's end, copied only when another line follows
    int result;
    while ((result = in.readLine(buf, 0, buf.length)) > 0) {
      String line = new String(buf, 0, result, "ISO-8859-1").trim();
      if (line.equals(in.boundary) || line.equals(in.boundary + "--"))
        return line;
      out.write(held.getBytes("ISO-8859-1"));
      held = result >= 2 && buf[result - 2] == '\r' && buf[result - 1] == '\n' ? "\r\n"
        : buf[result - 1] == '\n' ? "\n" : "";
      out.write(buf, 0, result - held.length());
    }
    return null;
  }

  // The quoted value of key="..." in a Content-Disposition line, or null.
  private static String headerValue(String line, String key)
  {
    String lower = line.toLowerCase();
    int start = lower.indexOf("; " + key + "=\"");
    if (start == -1)
      return null;
    start += key.length() + 4;
    return line.substring(start, line.indexOf('"', start));
  }

  public String getParameter(String name)
  {
    return (String) parameters.get(name);
  }

  public String getFilesystemName(String name)
  {
    File file = (File) files.get(name);
    return file == null ? null : file.getName();
  }

  public File getFile(String name)
  {
    return (File) files.get(name);
  }
}
