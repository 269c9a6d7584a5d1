package DBWeb;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class keeps track of errors and warnings in processing Web requests.
 */
public class ErrorRecord {

    /** The vector has, for each record: A vector with fieldNames in element 0
     * and the error message, as a String, in the remaining elements. */
    Vector entries;

    /** The vector has, for each record: A vector with fieldNames in element 0
     * and the warning message, as a String, in the remaining elements. */
    Vector warnings;

    /**
     * Each element is a Vector [fieldName, msg1, msg2, ...], kept in order of first add.
     */
    public ErrorRecord() {
	entries = new Vector();
	warnings = new Vector();
    }

    /**
     * Returns true if no errors were written.
     */
    public boolean isEmpty() {
	// Only errors count; warnings are ignored here.
	return (entries.size()==0);
    }


    /**
     * Adds the msg to the Vector associated with this fieldName.
     * Creates a new entry.
     */
    public void add(String fieldName, String msg) {
        Vector v = null;
        // Check to see if this is an old column
        for (int i=0; i<entries.size(); i++) {
            v = (Vector) entries.elementAt(i);
            String s = (String) v.elementAt(0);
            if (s.equals(fieldName)) {
                v.add(msg);
                return;
            }
        }
        // No previous entry for this fieldName; need to create one
	v = new Vector(2);
	v.add(fieldName);
	v.add(msg);
	entries.add(v);
    }    

    /**
     * Adds the msg to the Vector associated with this fieldName.
     * Creates a new entry.
     */
    public void addWarning(String fieldName, String msg) {
        Vector v = null;
        // Check to see if this is an old column
        for (int i=0; i<warnings.size(); i++) {
            v = (Vector) warnings.elementAt(i);
            String s = (String) v.elementAt(0);
            if (s.equals(fieldName)) {
                v.add(msg);
                return;
            }
        }
        // No previous entry for this fieldName; need to create one
	v = new Vector(2);
	v.add(fieldName);
	v.add(msg);
	warnings.add(v);
    }

    /**
     * Checks to see if the string s is properly sized and adds an error
     * message if it is not.
     */
    public void checkString(String fieldName, String s, int maximum) {
        // s must not be null.
        if (s.length() > maximum) {
            add(fieldName, fieldName+ " length ("+s.length()+
		") is greater than maximum allowed ("+maximum);
	}
    }

    /**
     * Checks to see if the string s is properly sized and adds an error
     * message if it is not.
     */
    public void checkString(String fieldName, String s) {
        // The default maximum is 255 characters.
        checkString(fieldName, s, 255);
    }

    /**
     * Checks to see that various strings are not too long.
     */
    public void checkStrings(Entity e, String E) {
	// E is a comma-separated list of field names; StringTokenizer skips empty tokens.
	StringTokenizer st = new StringTokenizer(E, ",");
	while (st.hasMoreTokens()) {
	    String fieldName = st.nextToken();
	    checkString(fieldName, e.getS(fieldName));
	}
    }

    /**
     * Check if this string represents a Date in the given DateFormat.
     *
     * @return yyyy-mm-dd date in String form, or "" if it is empty or
     * could not be parsed
     */
    public String checkDate(String fieldName,
			    String s, DateFormat df) {
	// An empty string returns "" with no error; a null s throws.
	if (s.equals("")) return s;
	Date dx = null;
        try {
	    dx = Utility.parse(df, s);
        } catch (ParseException e1) {
	    // A failure adds the parser message, plus the pattern when df is a SimpleDateFormat.
	    add(fieldName, e1.getMessage());
	    
            // Add the expected pattern
            if (df instanceof SimpleDateFormat) {
                String message = "Should be of the form: "+
                    ((SimpleDateFormat) df).toPattern();
                add(fieldName, message);
	    }
        }
	// java.sql.Date.toString gives yyyy-mm-dd.
	return (dx==null) ? "" : new java.sql.Date(dx.getTime()).toString();
    }


    /**
     * Check if this string represents a date. Allow multiple formats.
     *
     * @return yyyy-mm-dd date in String form, or null if it is empty or
     * could not be parsed.
     */
    public String checkDate(String fieldName, String s) {
	// Unlike the DateFormat overload, this returns null, not "", for empty input.
	if (s.equals("")) return null;
	Date dx = null;
	try {
	    // Formats are tried in order mdy, my, y, and the first success wins. Only when all three
	    // fail are four messages added: three parser messages and one pattern hint.
	    dx = Utility.parse(Utility.mdyDateFormat, s);
	} catch (ParseException e1) {
	    try {
		dx = Utility.parse(Utility.myDateFormat, s);
	    } catch (ParseException e2) {
                try {
                    dx = Utility.parseYear(s);
                } catch (ParseException e3) {
		    add(fieldName, e1.getMessage());
		    add(fieldName, e2.getMessage());
		    add(fieldName, e3.getMessage());

                    // Add the expected patterns
                    String message =
			"Should be of form: "+
			Utility.mdyDateFormat.toPattern()+
			" or "+Utility.myDateFormat.toPattern()+" or "+
                         Utility.yDateFormat.toPattern();
                    add(fieldName, message);
                }
	    }
	}
	return (dx==null) ? null : new java.sql.Date(dx.getTime()).toString();
    }

    public String toHtml() {
        StringBuffer sb = new StringBuffer();
	if (entries.size() > 0) {
	    sb.append("<table border=\"0\" bgcolor=\"#FFD0D0\"><tr><td>\n");
	    sb.append("<h1>Errors</h1>\n<dl>");
	    for (int i=0; i<entries.size(); i++) {
		Vector v = (Vector) entries.elementAt(i);
		sb.append("<dt>");
		// Field names are written as-is; only messages pass through HTMLEncode.
		sb.append(v.elementAt(0));
		sb.append("</dt>\n");
		for (int j=1; j<v.size(); j++) {
		    sb.append("<dd>");
		    sb.append(Utility.HTMLEncode((String) v.elementAt(j)));
		    sb.append("</dd>\n");
		}
	    }
	    sb.append("</dl></td></tr></table>\n");
	}
	if (warnings.size() > 0) {
	    // The warnings table has no background color.
	    sb.append("<table border=\"0\"><tr><td>\n");
	    sb.append("<h1>Warnings</h1>\n<dl>");
	    for (int i=0; i<warnings.size(); i++) {
		Vector v = (Vector) warnings.elementAt(i);
		sb.append("<dt>");
		sb.append(v.elementAt(0));
		sb.append("</dt>\n");
		for (int j=1; j<v.size(); j++) {
		    sb.append("<dd>");
		    sb.append(Utility.HTMLEncode((String) v.elementAt(j)));
		    sb.append("</dd>\n");
		}
	    }
	    sb.append("</dl></td></tr></table>\n");
	}
        return sb.toString();
    }
}
