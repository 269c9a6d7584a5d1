package DBWeb;

/**
 * This class keeps track of errors and warnings in processing Web requests.
 */
public class ErrRecord {

    /** The table has fieldNames in the left column and the error message
     * (as a String) in the right second column. */
    MultiMap  errors;

    /** The table has fieldNames in the left column and the warning message
     * (as a String) in the right second column. */
    MultiMap  warnings;

    /**
     * Errors and warnings are kept apart, each grouped by field name.
     */
    public ErrRecord() {
        errors = new MultiMap();
        warnings = new MultiMap();
    }

    /**
     * Returns <code>true</code> if no errors were written.
     */
    public boolean isOK() {
        // Warnings do not count; isEmpty also requires no warnings.
        return (errors.size()==0);
    }

    /**
     * Returns true if no errors or warnings were written.
     */
    public boolean isEmpty() {
        return (errors.size()==0 && warnings.size() == 0);
    }

    /**
     * Adds the msg to the Array list associated with this fieldName.
     * Creates a new key.
     */
    public void add(String fieldName, String msg) {
        // Repeated field names collect messages under one key.
        errors.add(fieldName, msg);
    }    

    /**
     * Adds the msg to the Array list associated with this fieldName.
     * Creates a new key.
     */
    public void add(String fieldName, Exception e) {
        // Stores e.toString(), i.e. the class name plus the message.
        errors.add(fieldName, e.toString());
    }

    /**
     * Adds the msg to the Array list associated with this fieldName.
     * Creates a new key.
     */
    public void addWarning(String fieldName, String msg) {
        warnings.add(fieldName, msg);
    }

    public String toHtml() {
	// Defaults to a pale red background.
	return toHtml("#FFD0D0");
    }

    public String toHtml(String bgColor) {
        StringBuffer sb = new StringBuffer();
        // A null color omits the bgcolor attribute; a record with no errors or warnings yields "".
        String bgColor2 = (bgColor==null?"":" bgcolor=\""+bgColor+"\"");
	if (errors.size() > 0) {
	    sb.append("<table border=\"0\""); 
	    sb.append(bgColor2);
	    sb.append("><tr><td>\n");
	    sb.append("<h1>Errors</h1>\n");
	    sb.append(errors.toHtml());
	    sb.append("</td></tr></table>\n");
	}
	if (warnings.size() > 0) {
	    sb.append("<table border=\"0\"");
	    sb.append(bgColor2);
	    sb.append("><tr><td>\n");
	    sb.append("<h1>Warnings</h1>\n");
	    sb.append(warnings.toHtml());
	    sb.append("</td></tr></table>\n");
	}
	return sb.toString();
    }
}
