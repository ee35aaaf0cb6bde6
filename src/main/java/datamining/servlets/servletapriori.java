/*
 * Serves a data-mining form: the rows come either from an uploaded delimited file or from a JDBC
 * query, and they go to an apriori component along with column names, minimum support, confidence
 * and an attribute limit. The returned rule text is written to a file on disk and sent back as an
 * HTML page. GET and POST both go through start. Each loader stores the input name in
 * InputfileName before fileHandlerSavor runs, because the saved file's name is built from it.
 */
package datamining.servlets;

import datamining.apriori.apriori;
import datamining.multipart.multipartrequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class servletapriori extends HttpServlet
{
/**
 * A ThreadLocal keeps concurrent requests on the single servlet instance from overwriting each
 * other's value. The loaders set it, and start and fileHandlerSavor read it.
 */
private ThreadLocal InputfileName=new ThreadLocal(); // the name of file as given by the user, kept per request.
/**
 * Returns a vector whose first element is the column-name vector, followed by one vector of
 * strings per accepted row. On any exception it prints the message and returns an empty vector.
 */
private Vector dbHandlerGetVector(String dbUrl,String dbDriver,String dbQuery,String dbUser,String dbPass,ServletOutputStream out) throws  Exception
 {	
	Vector finalVector=new Vector(),rowVector=new Vector();
	Connection conn=null;

	int flag=0;
	// This marker becomes the input-name part of the saved rules file name for database runs.
	InputfileName.set("fromDB");
    try
    {
	 Class.forName(dbDriver);  
	 if(conn==null)
   	   conn=DriverManager.getConnection(dbUrl,dbUser,dbPass);	
    ResultSet rs=conn.createStatement().executeQuery(dbQuery);
    ResultSetMetaData rsmd=rs.getMetaData();
    int noOfColumns=rsmd.getColumnCount();
    // JDBC columns are numbered from 1, so the loop runs from 1 to noOfColumns inclusive.
    for(int i=1;i<noOfColumns+1;++i)
	    rowVector.addElement(rsmd.getColumnName(i));
	finalVector.addElement(rowVector);

    while(rs.next())
     {	
       // The flag is reset for each row, so one rejected row does not affect the next.
       flag=0;
       rowVector=new Vector();
       for (int i=1;i<noOfColumns+1;++i)
 	    if(rs.getString(i)==null || rs.getString(i).equals(""))
		 {
		  flag=1;
		  break;
		  }
		else
		  rowVector.addElement(rs.getString(i));
	  if(flag==0)
  	    finalVector.addElement(rowVector);
	
      }//while 
	 rs.close();	
	 return finalVector;
 }//try
catch(Exception e)
{out.println("Exception it getting vector(database) :"+e.toString());finalVector=new Vector();}
finally
{if(conn!=null) conn.close();}
// Reached only after the catch, where finalVector was replaced by an empty vector.
return finalVector;
}// dBHandlerGetVector method

public void doGet(HttpServletRequest req,HttpServletResponse res)
throws ServletException,IOException
{start(req,res);}
public void doPost(HttpServletRequest req,HttpServletResponse res)
throws ServletException,IOException
{start(req,res);}

/**
 * Splits each line of the uploaded file on any of the delimiter characters, giving one token
 * vector per line. Rows can differ in length, and a blank line gives an empty row. The file
 * carries no header, so column names come from the names parameter.
 */
private Vector fileHandlerGetVector(HttpServletRequest req,ServletOutputStream out,multipartrequest mrequest,String delimit) throws Exception
{// will fill the vector with values read from file
	String line="";
	DataInputStream	dIn=null;
	Vector the_entire=new Vector();
	FileInputStream fIn=null;
	File f=null;	
    StringTokenizer st=null;
	
	// A blank delimiter falls back to a single space.
	if( delimit.equals("") )
	 delimit=" ";
	try
	{
	  InputfileName.set(mrequest.getFilesystemName("file"));
	  if(InputfileName.get()==null || InputfileName.get().equals(""))
	  {out.println("There is no File: "+InputfileName.get());return the_entire;} 
	  f=mrequest.getFile("file");	
 	  fIn=new FileInputStream(f);
	  dIn=new DataInputStream(fIn);
 	  // Reading stops as soon as available() reports no more bytes.
 	  while(dIn.available()!=0)
         	{
		  line=dIn.readLine();
		  st=new StringTokenizer(line,delimit);	
		  Vector rowvector=new Vector();
		  while(st.hasMoreTokens())
			rowvector.addElement(st.nextToken());	
		  the_entire.addElement(rowvector);
		}//while
   }//try 
  catch(Exception io)
  { 
   out.println("Error in Reading the file and filling the vector : "+ io.toString());  
   throw io;
  }  
  finally
  {
   if(fIn!=null) fIn.close();
   // The uploaded copy is deleted after reading, whether or not reading succeeded.
   if(f!=null) f.delete();
  }
return the_entire;	
}

/**
 * writeChars writes every char as two bytes, high byte first, so the saved file holds two bytes
 * per character. Failures are only printed, never rethrown, so the page is still produced.
 */
private void fileHandlerSavor(StringBuffer aboutTheFile, ServletOutputStream out) throws Exception
{//will just save out the file into folder, and do nothing else.
 FileOutputStream fos=null; DataOutputStream dos=null;
 String fileName=""; String dirName=""; File file=null;
 try
{
 	 dirName="/opt/apache/servlets/datamining/files";
 	 file=new File(dirName);
	 out.println("Directory: "+dirName);    
	 if(!file.exists())
	   file.mkdirs();
	 int rand=new Random().nextInt(); 
	 // For example, rand 3 and input name "data.txt" give "Rules9data.txt".
	 fileName="Rules"+rand*rand+InputfileName.get();
	 out.println("File is saved as: "+fileName);	 	
     file=new File(dirName+"/"+fileName);
	 out.println("Openned the file>>>>"); 
     fos=new FileOutputStream(file);
	 out.println("Openned the f0S>>>>"); 	 
     dos=new DataOutputStream(fos); 
	 out.println("Openned the DOS>>>>"); 	  
 	 dos.writeChars(aboutTheFile.toString());
 	 fos.flush();
     out.println("File Saved.");
 	 fos.close();	
  }//try
  catch(Exception e)
  {out.println("Exception in FILE HANDLER: "+e.toString());}
}//file handler

/**
 * "#a#b#" yields [a, b]. Adjacent '#' characters produce no empty entries.
 */
private Vector getNames(String names) throws Exception
{//to tokenize the list of string received as #name#mark#
 //and return the list as vector.
Vector retVector=new Vector();StringTokenizer st=null;
st = new StringTokenizer(names,"#");
while(st.hasMoreTokens())
 retVector.addElement(st.nextToken());
return retVector;
} //end of method

// makes a request value safe to echo into the html page
private static String escapeHtml(String s)
{
 if(s==null)
  return "null";
 // '&' is replaced first so the ampersands of the entities added afterwards are not escaped again.
 // A null input returns the same text that string concatenation would print.
 return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
}

/**
 * The command parameter picks the data source. A null command throws NullPointerException, which
 * the catch below reports. Any other value writes nothing before the stream is closed.
 */
public void start(HttpServletRequest req,HttpServletResponse res) throws ServletException,IOException
{
   Vector v=null;
   Vector v1=null;
   ServletOutputStream out=res.getOutputStream();
   res.setContentType("text/html");
   String downDir="/usr/local/netscape/suitespot/https-omega/logs";
    try
    {
	  multipartrequest mrequest=new multipartrequest(req,downDir);    	  
	  // All form fields are read from mrequest rather than req.
	  String command=mrequest.getParameter("command");
      String dirPath=mrequest.getParameter("dirPath");//to find return page's back graound..
      if(command.equals("file") )
       {
          String names="";
          names=mrequest.getParameter("names");
          String minsupp=mrequest.getParameter("minsupp");
          String minconf=mrequest.getParameter("minconf");
		  String maxattrribute=mrequest.getParameter("minattr");
          String delimit=mrequest.getParameter("delimit");
		  v=fileHandlerGetVector(req,out,mrequest,delimit);// this will read whole file into vector.
          apriori a=new apriori();//1 creat component
		  a.setDATAVECTOR(v);//2 pass the vec..
		  a.setNAMEVECTOR(getNames(names));//3 pass the names as vec
		  // Support and the attribute limit are parsed as ints and confidence as a Double. A
		  // malformed number throws NumberFormatException, which ends up in the catch below.
		  Double mC=new Double(minconf);
 		  a.setAttributes(Integer.parseInt(minsupp),mC,Integer.parseInt(maxattrribute));//4set other attributes
		  out.println("Total number of records :"+v.size()+"<br>");
		  out.println("File name :"+escapeHtml((String)InputfileName.get())+"<br>");
		  out.println("Column names :"+escapeHtml(names)+"<br>");
          out.println("Minimum Support :"+escapeHtml(minsupp)+"<br>");
		  out.println("Minimum Confidence :"+escapeHtml(minconf)+"<br>");
		  out.println("Maximum attributes allowed in Rules :"+escapeHtml(maxattrribute)+"<br>");
           // The rule text is produced once, saved to disk, then echoed into the page.
           StringBuffer sb=a.start();
           fileHandlerSavor(sb,out);
		  out.println("<html><body LINK=\"#0000ff\" BACKGROUND=\""+escapeHtml(dirPath)+"/bg.jpg\">");
          out.println(sb.toString());
          out.println("</body></html>");
   }//flat file
   else if(command.equals("database"))
    {
	   mrequest.getParameter("email");
	   String dbQuery=mrequest.getParameter("query");
	   String minsupp=mrequest.getParameter("minsupp");
       String minconf=mrequest.getParameter("minconf");
	   String maxattrribute=mrequest.getParameter("minattr");	   
	   String dbUrl=mrequest.getParameter("dbUrl");
	   String dbDriver=mrequest.getParameter("driver");
	   
	   v=dbHandlerGetVector(dbUrl,dbDriver,dbQuery,mrequest.getParameter("user"),mrequest.getParameter("pass"),out);			 
	   // Element 0 is the header row built by dbHandlerGetVector. It becomes the name vector and
	   // is removed, so v holds only records and the count printed below excludes it.
	   v1=(Vector) v.elementAt(0);  
	   
	   v.removeElementAt(0); // it is used to removet he names of the columns from the final vector. 
	   apriori a=new apriori();         
	   a.setDATAVECTOR(v);a.setNAMEVECTOR(v1);
	   Double mC=new Double(minconf);
       a.setAttributes(Integer.parseInt(minsupp),mC,Integer.parseInt(maxattrribute));
	   
	   out.println("Total number of records :"+v.size()+"<br>");
	   out.println("Database URL :"+escapeHtml(dbUrl)+"<br>");
	   out.println("Database Driver Used(Type) :"+escapeHtml(dbDriver)+"<br>");
	   out.println("Database Query :"+escapeHtml(dbQuery)+"<br>");
       out.println("Minimum Support :"+escapeHtml(minsupp)+"<br>");
	   out.println("Minimum Confidence :"+escapeHtml(minconf)+"<br>");
	   out.println("Maximum attributes allowed in Rules :"+escapeHtml(maxattrribute)+"<br>");	   
	   
        StringBuffer sb=a.start();
        fileHandlerSavor(sb,out);
        out.println("<html><body LINK=\"#0000ff\" BACKGROUND=\""+escapeHtml(dirPath)+"/bg.jpg\">");					
	     out.println(sb.toString());
        out.println("</body></html>");
      
   }//else of database		
  }//try getting vector and calling strart
catch(Exception e)
{
  out.println("Exception it getting rules (database):"+e.toString());
}
// The catch swallows every exception, so the stream is closed on each path.
out.close();
}//start method
}//servlet
