/*
 * Shared constants for the log servlet: the servlet-context attribute key for stored messages, the
 * query words, the init-parameter name, the default log folder, the logger name and the footer
 * text.
 */
package com.lanbetra.jslog;

public interface JSLogInterface 
{
 public final static String JSLOG           ="sscrptslgcj2010";
 public final static String CLEARDATA       ="clrdt";
 public final static String LOG             ="log";
 public final static String DEFAULT_LOG     ="/";
 public final static String GLOBAL_LOG      ="com.lanbetra.jslog";
 public final static String VERSION         ="JSLogServlet ver. 1.3";
 public final static String CPR             ="&copy; <a href='http://www.acme.example'>Acme</a> <a href='mailto:info@acme.example'>info@acme.example</a> ";
}
