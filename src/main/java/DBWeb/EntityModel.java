package DBWeb;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Describes one table (key, fields, optional filter) plus its detail tables, and builds SQL text
 * from it.
 */
public class EntityModel {
    public String baseTable;
    public String keyName;
	/** Field names, comma-separated, for SQL */
	public String fieldNames;
	/** Field names, ArrayList of String's */
	public ArrayList<String> fieldNamesA;

    /** True if the base table was given in the
     * <QUOTE>table=n</QUOTE> notation. */
    public boolean asName;

    /** Flags for the fields that contain dates. */
    public boolean[] asDate;
    public String condition;
    public ArrayList<DBWeb.DetailModel> details;

    /**
     * Same as the two-argument form with no detail specs.
     */
    public EntityModel(String S) throws ParseException {
    	this(S,null);
    }

    /**
     * fieldNames is trimmed before splitting; if no names result, a ParseException with offset 0
     * is thrown.
     */
    public EntityModel(String baseTable, String keyName, String fieldNames,
		String condition) throws ParseException {
	super();
	this.baseTable = baseTable;
	this.keyName = keyName;
	this.fieldNames = fieldNames.trim();
	fieldNamesA = Utility.split(this.fieldNames, ",");
	asDate = new boolean[fieldNamesA.size()];
	this.condition = condition;
	details = new ArrayList<DBWeb.DetailModel>();
	if (fieldNamesA.size() == 0) {
	    throw (new ParseException("Cannot define EntityModel for "+keyName+" on " +
				      baseTable
				      +" without fields ("+fieldNames+").", 0));
	}
    } 

    /**
     * Create a new EntityModel.
     *
     * @param S is of form BaseTable:KeyName:Field1,Field2,Field3:Condition
     */
    public EntityModel(String S, String[] detailS) throws ParseException {
        ArrayList<String> temp = Utility.split(S, ":");
        // At most four parts are accepted; with fewer than three, the get calls below throw
        // IndexOutOfBoundsException.
        if ((temp == null) || (temp.size() > 4)) {
            throw (new ParseException(
        	    "Main table specification for EntityModel could not be parsed: " + S,
         			    0));
        }
        String t = temp.get(0);
        // A trailing "=n" is stripped and recorded; "person=n" gives baseTable "person" and asName
        // true.
        if (t.endsWith("=n")) {
            baseTable = t.substring(0, t.length() - 2);
            asName = true;
        } else {
            baseTable = t;
            asName = false;
        }
        keyName = temp.get(1);
        
        fieldNamesA = Utility.split(temp.get(2), ",");
        // asDate runs parallel to fieldNamesA; c always equals i here.
        asDate = new boolean[fieldNamesA.size()];
        int c = 0;
        for (int i = 0; i < fieldNamesA.size(); i++) {
            String tok = fieldNamesA.get(i);
            int j = tok.indexOf(',');
            if (j >= 0) {
                throw (new ParseException("Field name " + tok
        				  + " may not contain commas.", j));
            }
            // A trailing "=d" marks a date field and is stripped, so "born=d" becomes field "born"
            // with asDate true.
            if (tok.endsWith("=d")) {
                asDate[c++] = true;
                fieldNamesA.set(i, tok.substring(0, tok.length() - 2));
            } else {
                asDate[c++] = false;
            }
        }
        if (fieldNamesA.size() == 0) {
            throw (new ParseException(
        	    "Cannot define EntityModel for " + keyName + " on " + baseTable
        	    	+ " without fields (" + temp.get(2) + ").",
         			    keyName.length() + 1));
        }
        // Rebuilt from the stripped names so the SQL field list never holds "=d".
        fieldNames = Utility.concatenate(fieldNamesA, ",");
        if (temp.size() > 3) {
            condition = temp.get(3);
        } else condition=null;
        details = new ArrayList<DBWeb.DetailModel>();
        
        // Do details
        for (int i=0; i<(detailS==null?0:detailS.length); i++) {
            String deet = detailS[i];
            ArrayList<String> S2 = Utility.split(deet, ":");
            int k = S2.size();
            if (k<3 || k>5) {
                throw (new ParseException(
        	    "Detail Specification for " + baseTable
        	    	+ " cannot be parsed: " + deet,
         			    0));
            }
            // The fourth part becomes the name; when it is absent, the field is passed in its place.
            DBWeb.DetailModel det = new DBWeb.DetailModel(S2.get(0), S2.get(1), 
        	    S2.get(2), k>3?S2.get(3): S2.get(2));
            if (k>4) {
                // Process conditions
                ArrayList<String> S3 = Utility.split(S2.get(4), ",");
                // Each item must be col=val.
                for (String kond : S3) {
                    int l = kond.indexOf('=');
                    if (l<0) {
                        // Offset of the fifth part: the lengths of the first four plus four
                        // colons; "a:bb:c:d:x" gives 1+2+1+1+4 = 9, the index of 'x'.
                        int m = S2.get(0).length()+S2.get(1).length()+S2.get(2).length()+S2.get(3).length()+4;
                     	    throw (new ParseException(
                     	    "Condition specification "+kond+" for detail spec " + deet + " for " + baseTable
            	    	+ " cannot be parsed.",
                     	    m));
                    }
                    // Split at the first '=', so "v=a=b" gives column "v" and value "a=b".
                    String col = kond.substring(0,l);
                    String val = kond.substring(l+1);
                    det.addCondition(col,val);
                }
            }
            details.add(det);
        }
    }

    /**
     * Add detail to existing EntityModel.
     */
    public void addDetail(DBWeb.DetailModel d) {
	details.add(d);
    }

    /**
     * Add detail to existing EntityModel.
     * @param key is the field (in d) that holds the detail values.
     *  d is the detailed table. FK is the foreign key (in d)
     *  that points to this table's key.
     */
    public void addDetail(String d, String FK, String key) {
	// The field's own name is passed as the name.
	addDetail(d, FK, key, key);
    }

    /**
     * Add detail to existing EntityModel.
     * @param C is the name the detail's values go under.
     */
    public void addDetail(String d, String FK, String key, String C) {
	addDetail(new DBWeb.DetailModel(d, FK, key, C));
    }

    /**
     * Builds a query to retrieve ALL objects.
     */
    public String toSql() {
        // The key is always selected first; the field list is appended only when fieldNames passes
        // the isNull check.
        String sql = "select " + keyName + (Utility.isNull(fieldNames)?"":","+fieldNames)
        	+ " from " + baseTable;
        if (Utility.isNotNull(condition))
            sql += " where " + condition;
        return sql;
    }

    /**
     * Builds a query to retrieve one object.
     */
    public String toSql(String id) {
        String sql = "select " + keyName + "," + fieldNames
        	+ " from " + baseTable
        	+ " where " + keyName + "='" + (id == null ? null : id.replace("'", "''")) + "'";
        if (Utility.isNotNull(condition))
            sql += " and " + condition;
        return sql;
    }

    /**
     * Delete the Entity e from this base table.
     */
    public String toSqlDelete(Entity e) {
        String sql = "delete from "+baseTable+
 	" where "+keyName+"="+e.getQ(keyName);
        return sql;
    }

    /**
     * Inserts the Entity e into this base table.
     */
    public String toSqlInsert(Entity e) {
        String sql = "insert into "+baseTable+"("+keyName+
 	   (Utility.isNotNull(fieldNames)?","+fieldNames:"")+
 	   ") values ("+e.getQ(keyName);
        // c indexes asDate in step with fieldNamesA.
        int c = 0;
        for (String fieldName : fieldNamesA) {
            if (asDate[c]) {
        	// Date fields are rewritten in e itself via getDSql before quoting, so the caller's
        	// entity changes.
        	e.put(fieldName, e.getDSql(fieldName));
            }
            c++;
            sql += ","+e.getQ(fieldName);
        }
        sql += ")";
        return sql;
    }

    /**
     * Updates the Entity e in this base table.
     */
    public String toSqlUpdate(Entity e) {
        // Only non-key fields are set; the key and the model condition both limit which rows
        // change.
        StringBuffer sql = new StringBuffer("update ");
        sql.append(baseTable);
        String d = " set ";
        int c = 0;
        for (String fieldName : fieldNamesA) {
            sql.append(d);
            sql.append(fieldName);
            sql.append("=");
            // Check if this field is a "date".
            //  If so, convert it to DB format first
            if (asDate[c]) {
        	e.put(fieldName, e.getDSql(fieldName));
            }
            // Date values were converted just above, so getQ reads the DB form.
            sql.append(e.getQ(fieldName));
            d=",";
            c++;
        }
        sql.append(" where ");
        sql.append(keyName);
        sql.append("=");
        sql.append(e.getQ(keyName));
        if (Utility.isNotNull(condition)) {
	    sql.append(" and ");
	    sql.append(condition);
        }
        return sql.toString();
    }

    /**
     * Re-appends "=d" so the output mirrors the field spec.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();
        String d2 = "";
        int c=0;
        for (String fieldName : fieldNamesA) {
            sb2.append(d2);
            sb2.append(fieldName);
            if (asDate[c]) sb2.append("=d");
            d2 = ",";
            c++;
        }
        sb.append("<EntityModel with base="+baseTable+(asName?"=n":"")+" key=" +
		  keyName+" fields="+sb2.toString());

        if (condition != null) {
	    sb.append(" condition=" + condition);
	}
	for (DBWeb.DetailModel d : details) {
	    sb.append("\n    "+d.toString());
	}
	sb.append(">");
	return sb.toString();
    }

    /**
     * Inner (non-static) class: each instance needs an enclosing EntityModel.
     */
    public class DetailModel {
	/* Fields */
	public String baseTable;
	public String keyName;
	public String foreignKey;
	public String fieldName;
	public String condition;

	/**
	 * Constructor.
	 * @param condition is the condition to filter out this relationship.
	 */
	public DetailModel(String baseTable, String foreignKey, String keyName,
		String condition, String fieldName) {
	    super();
	    this.baseTable = baseTable;
	    this.keyName   = keyName;
	    this.foreignKey= foreignKey;
	    this.condition = condition;
	    this.fieldName = fieldName;
	}	
    }
}
