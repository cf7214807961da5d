package net.sourceforge.welvevik.server.cgi;

/**
 * 検索
 */
public class SearchCGI {
}
