package DBWeb;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class generates HTML select's. 
 * The lookup data may be either in an ArrayList or in a DB Table.
 */
public class HtmlSelector {
    /**
     * Each element is an Entity read through idColName and dispColName.
     */
    ArrayList options;
    String idColName;
    String dispColName;

    /**
     * Prefix this line to the options.
     * Optional--if null, then no prefix.
     */
    String prefixLine;

    /**
     * This forces the selected entries to be shown first.
     */
    boolean selectedFirst;

    boolean multiple;
    int nLines;

    /**
     * Constructor that requires all input to already be entered.
     */
    public HtmlSelector(ArrayList options, String keyName) {
	// With one column for both id and display, options get no value attribute, so the displayed
	// text is submitted.
	this(options, keyName, keyName);
    }

    /**
     * Constructor 
     */
    public HtmlSelector(ArrayList options, String idColName, String dispColName) {
        prefixLine = null;
	selectedFirst = false;
	multiple = false;
	nLines = 1;

	this.options=options;
	this.idColName = idColName;
	this.dispColName = dispColName;
    }

    /**
     * Constructor that reads the options from the DB with the given
     * SQL statement, which must return the columns idColName and
     * dispColName.
     */
    public HtmlSelector(SqlAccess db, String sql, String idColName,
			String dispColName) {
	this(null, idColName, dispColName);
	options = db.retrieveAll(sql);
    }

    /** 
     * Create an HTML select.
     *
     * @param prefixLine is an option to add at the beginning of the list
     *  (like an ALL option).
     * @param selected contains the <QUOTE>id's</QUOTE> that are
     *  to be selected.
     */
    public String toHtml(String selectName, ArrayList selected, int nL,
		      boolean multiple, boolean selectedFirst,
		      String prefixLine) {
	// The parameters shadow the fields of the same names; those fields are not read here.
	StringBuffer sb = new StringBuffer();
	sb.append("<select name=\""+selectName+"\" size=\""+nL+"\"");
	if (multiple) {
	    sb.append(" multiple");
	}
	sb.append(">\n");

	// Write prefixLine, if any
	if (prefixLine!=null && !prefixLine.equals("")) {
	    // The prefix option has an empty value, so choosing it submits "".
	    sb.append("<option value=\"\">"+prefixLine+"</option>\n");
	}

	// If showing selection first...
	if (selectedFirst && selected!=null) {
	    Iterator i = options.iterator();
	    while (i.hasNext()) {
		Entity e = (Entity) i.next();
		String id = e.getS(idColName);
		// Matching uses equals on the id Strings, so selected must hold Strings.
		if (selected.contains(id)) {
		    String value = idColName.equals(dispColName) ? null : id;
		    sb.append(makeOption(value, e.getS(dispColName), true));
		}
	    }
	}

	// And then do everything else.
	Iterator i = options.iterator();
	while (i.hasNext()) {
	    Entity e = (Entity) i.next();

	    String id = e.getS(idColName);
	    boolean issel = (selected==null ? false : selected.contains(id));

	    // Skip dudes already added
	    if (selectedFirst && issel) continue;

	    // Add this option--but only print the ID, if it is
	    // specifically defined!
	    String value = idColName.equals(dispColName) ? null : id;

	    sb.append(makeOption(value,e.getS(dispColName),issel));
	}

	sb.append("</select>\n");
	return sb.toString();
    }

    private static String makeOption(String id, String val, boolean issel) {
        StringBuffer sb = new StringBuffer();
	sb.append("<option");
	if (id!=null) {
	    sb.append(" value=\"" + Utility.HTMLEncode(id) + "\"");
	}
	if (issel) {
	    sb.append(" selected");
	}
	sb.append(">");
	// A null display text is appended as "null".
	sb.append(val == null ? val : Utility.HTMLEncode(val));
	sb.append("</option>\n");
	return sb.toString();
    }

    /**
     * Create an HTML select with no selected defaults.
     */
    public String toHtml(String S) {
	// A single-line, single-choice select with nothing preselected and no prefix.
	return toHtml(S, new ArrayList(), 1, false, false, "");
    }


    /**
     * Get the value associated with this key.
     */
    public String get(String key) {
	if (options==null) return null;
	Iterator i = options.iterator();
	while (i.hasNext()) {
	    Entity e = (Entity) i.next();
	    // The first match wins; null is returned when nothing matches or options is null.
	    if (e.getS(idColName).equals(key)) return e.getS(dispColName);
	}
	return null;
    }
}
