/*
 * Tests the jslog servlet end to end by running the webapp in one embedded Jetty server on a free
 * port and calling it over real HTTP. Each test writes entries with dt, polls with count and last,
 * views or clears the page, then checks bodies and content types. The server and its in-memory
 * list are shared across tests, so each test relies on clear() emptying the list first. The last
 * test starts a second server whose resource base has no WEB-INF, to check the servlet keeps
 * working when it cannot create its log file.
 */
package com.lanbetra.jslog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the real webapp (src/main/webapp, its web.xml) in embedded Jetty and calls it over HTTP. */
class JSLogServletTest
{
  private static final String WEBAPP="src/main/webapp";
  private static Server server;
  private static String jslog;

  @BeforeAll
  static void start() throws Exception
  {
   // Port 0 lets the OS pick a free port; urlOf reads the real port back after start.
   server=new Server(0);
   server.setHandler(new WebAppContext(WEBAPP,"/"));
   server.start();
   jslog=urlOf(server)+"/jslog";
  }

  private static String urlOf(Server s)
  {
   // Casts the first connector to ServerConnector, which is the kind Server(int) creates.
   return("http://localhost:"+((ServerConnector) s.getConnectors()[0]).getLocalPort());
  }

  @AfterAll
  static void stop() throws Exception
  {
   server.stop();
  }

  /**
   * Empties the shared list so each test sees only its own entries, whatever order JUnit runs them
   * in.
   */
  @BeforeEach
  void clear() throws Exception
  {
   get(jslog+"?clrdt");
  }

  private static HttpResponse<String> call(String method,String url,byte[] body) throws Exception
  {
   HttpRequest req=HttpRequest.newBuilder(URI.create(url))
     .method(method,HttpRequest.BodyPublishers.ofByteArray(body)).build();
   HttpResponse<String> res=HttpClient.newHttpClient().send(req,HttpResponse.BodyHandlers.ofString());
   // Every call asserts status 200, so refused posts and empty poll answers must also reply 200.
   assertEquals(200,res.statusCode());
   return(res);
  }

  private static String get(String url) throws Exception
  {
   return(call("GET",url,new byte[0]).body());
  }

  private static String type(HttpResponse<String> res)
  {
   return(res.headers().firstValue("Content-Type").orElse(""));
  }

  @Test
  void pageShowsEntriesNewestFirstEscapedWithClearLinkAndPolling() throws Exception
  {
   get(jslog+"?dt=user%3A%3Ca+b%3E");
   get(jslog+"?dt=second");
   HttpResponse<String> res=call("GET",jslog,new byte[0]);
   String page=res.body();
   assertTrue(type(res).startsWith("text/html"));
   assertTrue(page.contains("<title>JS log</title>"));
   // The value user:<a b> is shown with the part before the colon in bold, the rest HTML-escaped,
   // and the space as &nbsp;.
   int first=page.indexOf("<b>user</b>:&lt;a&nbsp;b&gt;<br/>");
   assertTrue(first>0);
   // The second entry was written last, so it must appear earlier in the page: newest first.
   assertTrue(page.indexOf("second<br/>")<first);
   assertTrue(page.contains("<a href=\"/jslog?clrdt\""));
   assertTrue(page.contains("var url = '/jslog?count=';"));
   assertTrue(page.contains("setTimeout(\"mainProcess()\",2000);"));
   // A quote in a path parameter must come out escaped inside the script's JavaScript string
   // literal.
   assertTrue(get(jslog+";x'y").contains("var url = '/jslog;x\\'y?count=';"));
  }

  @Test
  void writeDecodesDataByGetAndSmallPost() throws Exception
  {
   HttpResponse<String> res=call("GET",jslog+"?dt=a+b%3Ac%3d",new byte[0]);
   assertEquals("",res.body());
   assertTrue(type(res).startsWith("text/html"));
   assertEquals("",call("POST",jslog+"?dt=posted&x=1","small".getBytes()).body());
   get(jslog+"?dt=%C3%A9t%C3%A9");
   String xml=get(jslog+"?count=1&last=0");
   // %C3%A9t%C3%A9 is the UTF-8 form of été, so this checks UTF-8 decoding and that items come
   // back in write order.
   assertTrue(xml.contains("<item>a b:c=</item><item>posted</item><item>\u00e9t\u00e9</item><count>3</count>"),xml);
  }

  @Test
  void pollReturnsNewItemsAllOnReloadAndNothingWhenCurrent() throws Exception
  {
   get(jslog+"?dt=x");
   get(jslog+"?dt=y");
   // With two items stored, last=1 returns only the second item, and reload is false.
   HttpResponse<String> res=call("GET",jslog+"?count=1&last=1",new byte[0]);
   assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><root><item>y</item>"
     +"<count>2</count><reload>false</reload></root>",res.body());
   assertTrue(type(res).startsWith("text/xml"));
   // last=5 is past the two stored items, so the whole list comes back with reload true.
   assertTrue(get(jslog+"?count=2&last=5").contains(
     "<root><item>x</item><item>y</item><count>2</count><reload>true</reload></root>"));
   // For count=3&last=2 the servlet replies with an empty body.
   assertEquals("",get(jslog+"?count=3&last=2"));
  }

  @Test
  void clearInAnyCaseEmptiesListAndShowsPage() throws Exception
  {
   get(jslog+"?dt=gone");
   // The clear parameter is matched in upper case too.
   String page=get(jslog+"?CLRDT");
   assertTrue(page.contains("<title>JS log</title>"));
   assertFalse(page.contains("gone"));
   assertEquals("",get(jslog+"?count=1&last=0"));
  }

  @Test
  void postOverTwelveKIsRefusedAndStoresNothing() throws Exception
  {
   // 12289 bytes is one byte over 12 KiB (12288), the smallest body that should be refused.
   String page=call("POST",jslog+"?dt=big",new byte[12289]).body();
   assertTrue(page.contains("<title>Too big</title>"));
   assertEquals("",get(jslog+"?count=1&last=0"));
  }

  @Test
  void initWritesFileLogOrWorksInMemoryWhenFolderIsMissing() throws Exception
  {
   String mark="mark"+System.nanoTime();
   get(jslog+"?dt="+mark);
   // The nanoTime mark keeps lines left by earlier runs in the same log file from matching.
   assertTrue(Files.readString(Path.of(WEBAPP,"WEB-INF","jslog0.log")).contains(mark));

   Path noWebInf=Files.createTempDirectory("jslog");
   WebAppContext other=new WebAppContext();
   other.setContextPath("/other");
   other.setResourceBase(noWebInf.toString());
   other.setDescriptor(WEBAPP+"/WEB-INF/web.xml");
   PrintStream out=System.out;
   ByteArrayOutputStream captured=new ByteArrayOutputStream();
   Server second=new Server(0);
   second.setHandler(other);
   // Stdout is captured only while the second server starts, and it is restored in finally even if
   // start throws.
   System.setOut(new PrintStream(captured,true));
   try { second.start(); } finally { System.setOut(out); }
   try
   {
    // Start-up must report that the log could not be created, yet entries are still kept in
    // memory.
    assertTrue(captured.toString().contains("Could not create log"));
    String otherLog=urlOf(second)+"/other/jslog";
    get(otherLog+"?dt=kept");
    assertTrue(get(otherLog+"?count=1&last=0").contains("<item>kept</item>"));
   }
   finally { second.stop(); }
  }
}
