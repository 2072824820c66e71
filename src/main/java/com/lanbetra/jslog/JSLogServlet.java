/*
 * Collects text messages sent by browser scripts and keeps them in a Vector stored as a
 * servlet-context attribute. When `init` manages to attach a file handler, each message also goes
 * to rotating log files through java.util.logging. `doGet` dispatches on the raw query string. An
 * empty query returns an HTML page listing the messages newest first, `clrdt` empties the list,
 * and a query with `count=` and `last=` returns an XML batch of messages added since the client's
 * last known count. Any other query decodes its `dt=` value and stores it. The page carries a
 * script that polls every two seconds, so `init` must run first to create the Vector and handler,
 * and `destroy` detaches and closes the handler.
 */
package com.lanbetra.jslog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  This servlet add possible to watchs for jslog
 *  in your web application.
 * @version 1.3
 */
public class JSLogServlet extends HttpServlet implements JSLogInterface
{
  /**
   * Messages live under the JSLOG attribute of this context, so every servlet instance in the web
   * application reads and writes the same Vector.
   */
  private ServletContext context;
  /**
   * Set to null when the file handler can't be created, and `writeLog` then keeps messages in
   * memory only.
   */
  private Logger logger;
  private FileHandler fh;
  
  public void init(ServletConfig config) throws ServletException 
  { 
   super.init(config);
   context=config.getServletContext();
   // The Vector is created only when absent, so running `init` again keeps messages already
   // collected.
   if (context.getAttribute(JSLOG)==null)
    context.setAttribute(JSLOG,new Vector());
   
   logger=Logger.getLogger(GLOBAL_LOG);
   // The `log` init parameter names the folder for the log files; `lookupFile` resolves relative
   // names against the web application's root.
   String lrName=getInitParameter(LOG);
   if (lrName==null) lrName=DEFAULT_LOG;
   File rf=lookupFile(lrName);
   if (rf==null)
   {
    System.out.println("Could not create log in "+lrName);
    logger=null;
   }
   else
   {
    String ln=rf.getAbsolutePath();
    if (ln==null) ln=DEFAULT_LOG;
    // A trailing separator is needed so the file pattern is appended as a name inside the folder
    // rather than glued onto the folder name.
    if (!ln.endsWith("/") && !ln.endsWith("\\"))
     ln=ln+"/";
    
    try
    {
     // `%g` is the generation number, so files run `jslog0.log` to `jslog9.log`, each up to
     // 5,000,000 bytes; append mode continues existing files after a restart.
     fh = new FileHandler(ln+"jslog%g.log",5000000,10,true);
     fh.setFormatter(new SimpleFormatter());
     // `Logger.getLogger` returns the same named logger on every call, so each added handler stays
     // attached until `destroy` removes it.
     logger.addHandler(fh);
    }
    catch (IOException ioe)
    {
     System.out.println("Could not create log");
     logger=null;
    }
   }
  }
 
  public void destroy()
  {
   // `fh` is non-null only after a handler was created, and `logger` was non-null at that moment.
   if (fh!=null)
   {
    logger.removeHandler(fh);
    fh.close();
   }
  }
 
  public void doPost(HttpServletRequest req,HttpServletResponse res) 
       throws ServletException,IOException
  {
   // 12288 is 12 × 1024 bytes. An unknown length is reported as -1 and passes the check; `doGet`
   // reads only the query string, never the body.
   if (req.getContentLength()>12288)
   {
    res.setContentType("text/html");
    ServletOutputStream out=res.getOutputStream();
    out.println("<html><head><title>Too big</title></head>");
    out.println("<body><h1>Error - content length &gt;12k not ");
    out.println("</h1></body></html>");
   } 
   else
    doGet(req,res);
  }
  
  public void doGet(HttpServletRequest req,HttpServletResponse res) 
  throws ServletException,IOException
  {
   // The order of the branches matters: an empty query shows the page, then the clear word
   // (matched as the whole query, ignoring case), then the poll, and otherwise the query is taken
   // as a message.
   String query=req.getQueryString();
   if (query==null) query="";
   String res2Send="";

   if (query.length()==0) res2Send=GUI(req); else
   if (CLEARDATA.equalsIgnoreCase(query)) { clearData(); res2Send=GUI(req); }
   else
   if (isRefresh(query))
   {
    // `isRefresh` guarantees a non-empty value, but a non-numeric one makes `parseInt` throw.
    int aLast=Integer.parseInt(getFromQuery(query,"last="));
    Vector v=(Vector) context.getAttribute(JSLOG);

    if (v==null)
    {
     v=new Vector();
     context.setAttribute(JSLOG,v);
    }
    
    // When the counts match, `res2Send` stays empty and the page's handler ignores the empty
    // reply. A client count above the size means the list shrank, so everything is resent with
    // reload true. Otherwise, for last=3 and size 5, items 3 and 4 are sent with count 5.
    if (aLast!=v.size())
    {
     if (aLast>v.size())
      res2Send=getXML(0,v,true);
     else
      res2Send=getXML(aLast,v,false);
    }
    
   }
   else
   {
    String data=getFromQuery(query,"dt=");
    writeLog(decode(data));
   }
  
   // Only `getXML` output starts with the XML prolog, so only poll replies are served as XML.
   if (res2Send.indexOf("<?xml")>=0)
    res.setContentType("text/xml;charset=UTF-8");
   else
    res.setContentType("text/html;charset=UTF-8");
    
   OutputStream os=res.getOutputStream();
   os.write(res2Send.getBytes(StandardCharsets.UTF_8));
   os.close();
  }
  
  /**
   * Both `count=` and `last=` must be present with non-empty values; the count value itself is
   * never used.
   */
  private boolean isRefresh(String query)
  {
   String v=getFromQuery(query,"count=");
   if (v.length()==0) return(false);
   v=getFromQuery(query,"last=");
   if (v.length()==0) return(false);
   return(true);
  }
  
  /**
   * The message is written to the file log first, then appended to the shared Vector, which grows
   * until `clearData` empties it.
   */
  private void writeLog(String data)
  {
   if (logger!=null) 
    logger.info(data);
   
   Vector v=(Vector) context.getAttribute(JSLOG);
   if (v==null)
   {
    v=new Vector();
    context.setAttribute(JSLOG,v);
   }
   v.addElement(data);
  }

  private void clearData()
  {
   Vector v=(Vector) context.getAttribute(JSLOG);
   if (v!=null)
    v.removeAllElements();
  }

  /**
   * Messages are rendered from the end of the Vector back to the start so the newest appears
   * first, matching the order in which the script prepends polled items.
   */
  private String GUI(HttpServletRequest req)
  {
   StringBuffer temp = new StringBuffer("");
   temp.append("<html>"); 
   temp.append("<head>");
   temp.append("<title>JS log</title>");
   temp.append("<style type=\"text/css\">");
   temp.append(".bl {overflow:auto;border:1px solid black;width:700px;height:550px;padding:5px;}");
   temp.append("</style>");
   temp.append(getJavaScript(req)); 
   temp.append("</head>");
   temp.append("<body>");

   String url=getUrl(req);

   temp.append("<p>");
   temp.append("<a href=\""+url+"?"+CLEARDATA+"\" title=\"Clear data\">Clear</a>\n");
   temp.append("<div id=\"main\" class=\"bl\">");

   // If an element vanishes during the loop, the exception is swallowed and the page keeps
   // whatever was rendered so far.
   Vector v=(Vector) context.getAttribute(JSLOG);
   if (v!=null)
   {
    try
    {
     for (int i=v.size()-1;i>=0;i--)
     {
      String s=(String) v.elementAt(i);
      temp.append(printElement(s)+"<br/>\n");
     }
    } catch (Exception e) {;}
    
   }
    
   temp.append("</div>\n");
   temp.append("<p>"+CPR+VERSION);
   temp.append("</body>");
   temp.append("</html>"); 
   return(temp.toString());
  }
  
  /**
   * Text before the first colon becomes a bold label, but only if the colon isn't the first
   * character: "db: ok" gives `<b>db</b>:&nbsp;ok`.
   */
  private String printElement(String s)
  {
   String ans="";
   int ix=s.indexOf(":");
    
   if (ix>0)
    ans="<b>"+encode(s.substring(0,ix))+"</b>"+":"+prepareString(s.substring(ix+1));
   else
    ans=prepareString(s);
    
   return(ans);
  }
  
  private String prepareString(String s)
  {
   // Escaping runs before the replacements, so the inserted `&nbsp;` and `<br/>` are not escaped
   // again; "\r\n" yields two breaks.
   return(encode(s).replaceAll(" ","&nbsp;").replaceAll("\n","<br/>").replaceAll("\r","<br/>"));
  }

  /**
   * `last` starts at the Vector's size when the page is built, so the first poll asks only for
   * messages added afterwards. The URL is escaped for a single-quoted JavaScript literal.
   */
  private String getJavaScript(HttpServletRequest req)
  {
   StringBuffer b = new StringBuffer("");
   b.append("\n<script language=\"JavaScript\" type=\"text/javascript\">\n");
   Vector v=(Vector) context.getAttribute(JSLOG);
   b.append("var last = ");
   if (v!=null)
    b.append(v.size());
   else
    b.append("0");
   b.append(";");
    
   b.append("var url = '");
   b.append(getUrl(req).replace("\\","\\\\").replace("'","\\'"));
   b.append("?count=';");
   b.append("var count=1;");
   b.append("function error() { alert('Could not perform request to '+url); }");

   b.append("function cjAjaxEngine(uri,handlerFunction,errorFunction)");
   b.append("{");
   b.append("if (handlerFunction==null)  handlerFunction = function() {};");
   b.append("if (errorFunction==null)    errorFunction = function () {};");
   b.append("var r = (window.ActiveXObject)?new ActiveXObject(\"Microsoft.XMLHTTP\"):new XMLHttpRequest();");
   b.append("if (r)");
   b.append("{");
   b.append("r.onreadystatechange = function()");
   b.append("{");
   b.append("if (r.readyState == 4)");
   b.append("if (r.status == 200)");
   b.append("{");
   b.append("xmlDoc = r.responseXML;");
   b.append("txt = r.responseText;");
   b.append("handlerFunction(txt, xmlDoc);");
   // The next poll is scheduled only after a 200 reply; on any other status the alert runs and
   // polling stops.
   b.append("setTimeout(\"mainProcess()\",2000);");
   b.append("}");
   b.append("else ");
   b.append("errorFunction();");
   b.append("};");
   b.append("r.open(\"GET\", uri);");
   b.append("if (window.XMLHttpRequest) r.send(null);");
   b.append("else r.send();");
   b.append("return true;");
   b.append("}");
   b.append("else");
   b.append("{");
   b.append("errorFunction();");
   b.append("return false;");
   b.append("}");
   b.append("}\n");
    
   b.append("function escapeHtml(s) {");
   // `&` is replaced first so the entities added for `<` and `>` are not escaped a second time.
   b.append("  return s.split('&').join('&amp;').split('<').join('&lt;').split('>').join('&gt;');");
   b.append("}");

   b.append("function proceed(s) {");
   b.append("  var i = s.indexOf(':');");
   b.append("  if (i>0)");
   b.append("   return '<b>'+escapeHtml(s.substring(0,i))+'</b>'+':'+proceedString(s.substring(i+1));");
   b.append("  else");
   b.append("   return proceedString(s);");
   b.append("}");
    
   b.append("function proceedString(s)");
   b.append("{");
   b.append("  var ans = escapeHtml(s).split(' ').join('&nbsp;');");
   // Unlike `prepareString`, only `\n` becomes a break here.
   b.append("  return ans.split('\\n').join('<br/>');");
   b.append("}");
   
   b.append("function mainProcess() {");
   // `count` rises on every request; the server checks only that it is present.
   b.append("var uri=url+count+'&'+'last='+last;");
   b.append("cjAjaxEngine(uri,myHandler,error);");
   b.append("count++; }");
    
   b.append("function myHandler(txt, xmlDoc) {");
   b.append("if (txt!=\"\" && xmlDoc!=null)");
   b.append("{");
   b.append("var root = xmlDoc.documentElement;");
   b.append("var reload='false';");
   b.append("var o = document.getElementById(\"main\");");
   b.append("var s = '';");
   b.append("items=root.childNodes;");
   b.append("for (var i=0; i<items.length; i++) {");
   b.append("if (items[i].childNodes.length>0){");
   b.append("var n=items[i].nodeName;");
   // The `count` element updates `last`, `reload` decides replace versus prepend, and every other
   // item is put in front of `s`, so later items come first.
   b.append("if (n=='count') last=items[i].childNodes[0].nodeValue;else ");
   b.append("if (n=='reload') reload=items[i].childNodes[0].nodeValue; else ");
   b.append("s=proceed(items[i].childNodes[0].nodeValue)+'<'+'br/>'+s;");
   b.append("}}");
   b.append("if (reload=='true') { o.innerHTML=s; }");
   b.append("else { o.innerHTML=s+o.innerHTML; }");
   b.append("}}");
   // The first poll starts two seconds after the page loads.
   b.append("setTimeout(\"mainProcess()\",2000);");
   b.append("\n</script>\n");
   return(b.toString());

  }

  /**
   * Strips any query part and prefixes the context path when the URI lacks it, giving the
   * servlet's own address for links and polls.
   */
  private String getUrl(HttpServletRequest req)
  {
   String url=req.getRequestURI();
   String contextPath=req.getContextPath();
   int ix=url.indexOf("?");
   if (ix>0)
    url=url.substring(0,ix);
   if (contextPath!=null && contextPath.length()>0 &&
       url.indexOf(contextPath)<0) 
    url=contextPath+url;
   return(url);
  }

  /**
   * Emits items from `lastIndex` to the end; `<count>` is the index after the last item sent and
   * becomes the client's next `last`.
   */
  private String getXML(int lastIndex,Vector v,boolean reload)
  {
   StringBuffer temp = new StringBuffer("");
   int ix=lastIndex;
   temp.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
   temp.append("<root>");
   try
   {
    while (ix<v.size())
    {
     temp.append("<item>");
     // Item text is escaped so the XML stays well formed whatever the message contains.
     temp.append(encode((String) v.elementAt(ix)));
     temp.append("</item>");
     ix++;
    }
   }
   catch (Exception e) {;}

   temp.append("<count>"+ix+"</count>");
   temp.append("<reload>"+reload+"</reload>");
   temp.append("</root>");
   return(temp.toString());
  } 
  
  private String encode(String aStr)
  {
   StringBuffer outBuf = new StringBuffer("");
   for (int jx = 0; jx < aStr.length(); jx++)
   {
    char ch = aStr.charAt(jx);
    if (ch == '<')
      outBuf.append("&lt;");
    else if (ch == '>')
      outBuf.append("&gt;");
    else if (ch == '&')
      outBuf.append("&amp;");
    else if (ch == '\"')
      outBuf.append("&quot;");
    else
      outBuf.append(ch);
   }
   return(outBuf.toString());
  }
  
  public String getServletInfo()
  {
   return("A JSLogServlet "+CPR+VERSION);
  }
  
  private String getFileName()
  {
   SimpleDateFormat dtf=new SimpleDateFormat("ddMMyyyy");
   Date dt=new Date();
   return(dtf.format(dt)+".txt");
  }
  
  /**
   * Finds the first occurrence of `key` anywhere in the query and returns the text up to the next
   * `&`, without decoding: for "count=4&last=7" and "last=", it returns "7". A missing key gives
   * "".
   */
  private String getFromQuery(String query,String key)
  {
   int p;
   if (query==null) return("");
   if ((p=query.indexOf(key))<0) 
    return("");
   query=query.substring(p+key.length());
   if ((p=query.indexOf("&"))<0) return(query);
   return(query.substring(0,p));
  }

  // URL-decodes the data as UTF-8; a % not followed by two hex digits is kept as it is
  private String decode(String s) 
  {
   s = new String(s.getBytes(StandardCharsets.UTF_8),StandardCharsets.ISO_8859_1);
   StringBuffer sb = new StringBuffer(0);
   int i, len = s.length();
   char ch;

   for (i = 0; i < len; i++) 
   {
    ch = s.charAt(i);
    switch (ch) 
    {
    case '+':
          sb.append(' ');
          break;
    case '%':
          char curr = 0;
          for (int j = 0; j < 2; j++) 
          {
           // Two hex digits accumulate: "%4A" gives 4×16+10 = 74, the char 'J'.
           curr = (char) (curr * 16);
           // Past the end, `ch` becomes 0, which matches no digit and takes the rewind branch.
           ch = (++i < len) ? s.charAt(i) : 0;
           if (ch >= '0' && ch <= '9')
            curr = (char) (curr + (ch - '0'));
           else if ((ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f')) 
           {
             switch (ch) {
               case 'a' :
               case 'A' : curr = (char) (curr + 10);
                          break;
               case 'b' :
               case 'B' : curr = (char) (curr + 11);
                          break;
               case 'C' :
               case 'c' : curr = (char) (curr + 12);
                          break;
               case 'D' :
               case 'd' : curr = (char) (curr + 13);
                          break;
               case 'E' :
               case 'e' : curr = (char) (curr + 14);
                          break;
               case 'F' :
               case 'f' : curr = (char) (curr + 15);
                          break;
             }
           }
           else
           {
            // For "%4z", `i` goes back to the `%`, a literal `%` is appended, and the outer loop
            // then copies "4z" unchanged.
            i -= j+1;
            curr = '%';
            break;
           }
          }
          sb.append(curr);
          break;
    default:
          sb.append(ch);
    }
   }
   return(new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1),StandardCharsets.UTF_8));
  }
  
  /**
   * Absolute names are used as they are, and others are placed under `getRealPath("/")`.
   */
  private File lookupFile(String fileName)
  {
   File f=new File(fileName);
   if (f.isAbsolute()) return(f);
   return(new File(context.getRealPath("/"),fileName));
  }
  
}
