package DBWeb;

/**
 * This class keeps track of Conditions that parse equations of the form field=val.
 */
public class ModelCondition {
    /* Field */
    public String field;

    /* Field comparison value */
    public String value;

    /**
     * Constructor.
     */
    public ModelCondition(String field, String value) {
	super();
	this.field = field;
	this.value = value; 
    }

    public String toString() {
        return "<condition "+toSql()+">";
    }

    public String toSql() {
	// Only the value goes through SQLEncode; the field name is inserted as given.
	return (field+"="+Utility.SQLEncode(value));
    }
}
