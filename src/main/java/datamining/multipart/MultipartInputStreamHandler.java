package datamining.multipart;

import java.io.IOException;

import javax.servlet.ServletInputStream;

class MultipartInputStreamHandler
{
  ServletInputStream in;
  String boundary;
  int totalExpected;
  int totalRead = 0;
  byte[] buf = new byte[8*1024];

  public MultipartInputStreamHandler(ServletInputStream in, String boundary, int totalExpected) {
    this.in = in;
    this.boundary = boundary;
    this.totalExpected = totalExpected;
  }

  public String readLine() throws IOException {
	  // Read the next line of input
	  StringBuffer sbuf = new StringBuffer();
	  int result;

	  do {
		  result = readLine(buf, 0, buf.length); 
		  if (result != -1) {
			  sbuf.append(new String(buf, 0, result, "ISO-8859-1"));
		  }
		  // a full buffer means the line may continue
	  } while (result == buf.length);  
   
	  if(sbuf.length() == 0) {
		  return null; // nothing read, must be at the end of stream
	  }
	  // Cut off the trailing \r\n, or a bare \n
	  String read = sbuf.toString();
	  sbuf.setLength(sbuf.length() - (read.endsWith("\r\n") ? 2 : read.endsWith("\n") ? 1 : 0));
	  return sbuf.toString();
  }

  public int readLine(byte[] buf, int i, int length) throws IOException
  {
	  if(totalRead >= totalExpected) {
		  return -1;
	  }
        int result = in.readLine(buf, i, length);
        if (result > 0) {
            totalRead += result;
        }
	return result;
  }
}
