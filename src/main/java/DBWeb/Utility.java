/*
 * Holds static helpers for joining and splitting strings, quoting text for HTML or SQL literals,
 * and reading and rewriting dates. Date handling shares four non-lenient SimpleDateFormat
 * instances. All parsing and formatting goes through parse and format, which lock the format in
 * use. parseDate tries several layouts in turn, and the toD methods reuse it to convert one date
 * layout to another, with "" for blank or unreadable input.
 */
package DBWeb;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

// Utility methods for DBWeb
public class Utility {
	public static String concatenate(List l) {
		return concatenate(l," ");
	}
	/**
	 * The separator starts empty and becomes delim only after the first element, so delim appears
	 * only between items: [a, b] with "," gives "a,b". A null or empty list gives "".
	 */
	public static String concatenate(List l,String delim) {
		StringBuffer out = new StringBuffer();
		if (l != null) {
			String separator = "";
			Iterator li = l.iterator();
			while(li.hasNext()) {
				out.append(separator);
				out.append(li.next());
				separator = delim;
			}
		}
		return out.toString();
	}
	/**
	 * An empty string counts as null, so callers treat blank form fields and missing ones the same
	 * way.
	 */
	public static boolean isNull(String s) {
		return  (s == null || s.equals(""));
	}
	public static boolean isNotNull(String s) {
		return !(isNull(s));
	}
	/**
	 * Each character is checked against htmlChars, and a match at index j is replaced by
	 * expansion[j]. For example, "a<b" becomes "a&lt;b". A null input throws NullPointerException.
	 */
	public static String HTMLEncode(String in) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < in.length(); i++) {
			boolean ok = true;
			char c = in.charAt(i);
			for (int j = 0; j < htmlChars.length; j++) {
				if (htmlChars[j] == c) {
					out.append(expansion[j]);
					ok = false;
					break;
				}
			}
			if (ok) out.append(c);
		}
		return out.toString();
	}
	private static final char[]   htmlChars = new char[] {'<','>','&','"'};
	private static final String[] expansion = new String[]{"&lt;","&gt;","&amp;","&quot;"};
	/**
	 * Wraps s in single quotes and doubles every embedded quote, so O'Brien becomes 'O''Brien'.
	 */
	public static String SQLEncode(String s) {
		StringBuffer out = new StringBuffer("'");
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\'') {
				out.append('\'');
			}
			out.append(s.charAt(i));
		}
		out.append("'");
		return out.toString();
	}
	// Date and time routines
	public static final SimpleDateFormat mdyDateFormat = new SimpleDateFormat("MM/dd/yyyy");
	public static final SimpleDateFormat myDateFormat = new SimpleDateFormat("MMM yyyy");
	public static final SimpleDateFormat yDateFormat = new SimpleDateFormat("yyyy");
	public static final SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	static {
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// into the next year.
		mdyDateFormat.setLenient(false);
		myDateFormat.setLenient(false);
		yDateFormat.setLenient(false);
		sqlDateFormat.setLenient(false);
	}
	
	/**
	 * Parses s with f while holding f's lock: the formats above are shared by every request
	 * thread, and a SimpleDateFormat is not thread-safe.
	 */
	static Date parse(DateFormat f, String s) throws ParseException {
		synchronized (f) {
			return f.parse(s);
		}
	}
	static String format(DateFormat f, Date d) {
		synchronized (f) {
			return f.format(d);
		}
	}
	/**
	 * A year must be the whole of s, so the leading digits of a bad date such as 2026-13-01 are
	 * not taken as one.
	 */
	static Date parseYear(String s) throws ParseException {
		if (!s.trim().matches("[0-9]+")) throw new ParseException("Unparseable year: \"" + s + "\"", 0);
		return parse(yDateFormat, s);
	}
	
	/**
	 * The layouts are tried in order: yyyy-MM-dd, MM/dd/yyyy, MMM yyyy, then a bare year. The
	 * first success wins, and null is returned when all of them fail. For example, "03/15/2024"
	 * fails the first layout and is read by the second.
	 */
	public static Date parseDate(String s) {
		if (Utility.isNull(s)) return null;
		Date out = null;
		try {
			out = parse(sqlDateFormat, s);
		}
		catch(ParseException e1) {
			try {
				out = parse(mdyDateFormat, s);
			}
			catch(ParseException e2) {
				try {
					out = parse(myDateFormat, s);
				}
				catch(ParseException e3) {
					try {
						out = parseYear(s);
					}
					catch(ParseException e4) {
					}
				}
			}
		}
		return out;
	}
	/**
	 * java.sql.Date.toString yields yyyy-mm-dd, so any accepted layout comes out in SQL form: "Mar
	 * 2024" becomes "2024-03-01".
	 */
	public static String toDSql(String s) {
		if (Utility.isNull(s)) return ""; 
		Date d = Utility.parseDate(s);
		if (d == null) return "";
		java.sql.Date sd = new java.sql.Date(d.getTime());
		return sd.toString();
	}
	public static String toDmdy(String s) {
		if (Utility.isNull(s)) return "";
		Date d = Utility.parseDate(s);
		if (d == null) return "";
		return format(Utility.mdyDateFormat, d);
	}
	/**
	 * A date of "2024-03-15" becomes "Mar 2024", with the month name taken from the default
	 * locale.
	 */
	public static String toDmy(String s) {
		if (Utility.isNull(s)) return "";
		Date d = Utility.parseDate(s);
		if (d == null) return "";
		return format(Utility.myDateFormat, d);
	}
	public static String toDy(String s) {
		if (s == null || s.equals("")) return "";
		Date d = Utility.parseDate(s);
		if (d == null) return "";
		return format(Utility.yDateFormat, d);
	}
	public static String todaySql() {
		Date today = new Date();
		java.sql.Date sd = new java.sql.Date(today.getTime());
		return sd.toString();		
	}
	/**
	 * StringTokenizer treats every character of delim as a separator and skips empty tokens, so
	 * "a, b,,c" split on "," gives [a, b, c].
	 */
	public static ArrayList split(String s,String delim) {
		ArrayList out = new ArrayList();
		if (s == null || s.equals("")) return out;
		StringTokenizer st = new StringTokenizer(s,delim);
		while(st.hasMoreTokens()) {
			out.add(st.nextToken().trim());
		}
		return out;
	}
	/**
	 * Only the first character is uppercased and the rest is left unchanged; a null or empty input
	 * is returned as is.
	 */
	public static String toCapitalized(String s) {
		if (s == null || s.length() < 1) return s;
		else {
			return s.substring(0,1).toUpperCase() + s.substring(1);
		}
	}
}
