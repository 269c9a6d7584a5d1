/*
 * Describes one table's columns as parallel arrays, one entry per column, then renders them as an
 * HTML table or looks a column up by name. Every array is indexed by the position in colNames, so
 * colNum's result can index the others, and all of them must be at least as long as colNames for
 * toHtml to work. typeName turns a JDBC type code into its constant name.
 */
package DBWeb;

import java.sql.Types;

public class SqlTable {
	public String   tableName   = null;
	public String[] colNames    = null;
	public int[]    colTypes    = null;
	public String[] colTypeNames= null;
	public int[]    colLengths  = null;
	public int[]    colPrecs    = null;
	/**
	 * types and typeNames are parallel: the name at index i belongs to the code at index i, so a
	 * new entry must go in both at the same position.
	 */
	static final int[]   types   = new int[] {Types.ARRAY, Types.BIGINT, Types.BINARY, 
						Types.BIT, Types.BLOB, Types.BOOLEAN, Types.CHAR, Types.CLOB, 
						Types.DATALINK, Types.DATE, Types.DECIMAL, Types.DISTINCT, 
						Types.DOUBLE, Types.FLOAT, Types.INTEGER, Types.JAVA_OBJECT, 
						Types.LONGVARBINARY, Types.LONGVARCHAR, Types.NULL, Types.NUMERIC, 
						Types.OTHER, Types.REAL, Types.REF, Types.SMALLINT, Types.STRUCT, 
						Types.TIME, Types.TIMESTAMP, Types.TINYINT, Types.VARBINARY, 
						Types.VARCHAR };
	static final String[] typeNames = new String[] {"ARRAY", "BIGINT", "BINARY", "BIT",
						"BLOB", "BOOLEAN", "CHAR", "CLOB", "DATALINK", "DATE", "DECIMAL",
						"DISTINCT", "DOUBLE", "FLOAT", "INTEGER", "JAVA_OBJECT", 
						"LONGVARBINARY", "LONGVARCHAR", "NULL", "NUMERIC", "OTHER", 
						"REAL", "REF", "SMALLINT", "STRUCT", "TIME", "TIMESTAMP", 
						"TINYINT", "VARBINARY", "VARCHAR" };

	
	/**
	 * Stores the given array references as they are, without checking their lengths against each
	 * other.
	 */
	public SqlTable(String          tableName,
			        String          colNames[],
		            int             colTypes[],
		            String          colTypeNames[],
		            int             colLengths[],
		            int             colPrecs[]) {
		this.tableName    = tableName;
		this.colNames     = colNames;
		this.colTypes     = colTypes;
		this.colTypeNames = colTypeNames;
		this.colLengths   = colLengths;
		this.colPrecs     = colPrecs;
	}
	/**
	 * Linear scan by exact, case-sensitive match, returning the first index found or -1 if no
	 * column has that name; a null cname throws NullPointerException.
	 */
	public int colNum(String cname) {
		for (int i = 0; i < colNames.length; i++) {
			if (cname.equals(colNames[i])) return i;
		}
		return -1;
	}
	public String toHtml() {
		StringBuffer out = new StringBuffer();
		out.append("<table border=\"1\">\n");
		out.append("<tr><th colspan=\"6\">");
		      out.append(tableName);
		out.append("</th></tr>\n");
		out.append("<tr><th>Name</th><th>Type</th><th>SQL Type</th><th>Type Name</th><th>Length</th><th>Precision</th></tr>\n");
		// Each row shows the raw type code and then its name from typeName, which is empty for a
		// code missing from the table.
		for (int i = 0; i < colNames.length; i++) {
		   out.append("<tr><td>");
		      out.append(colNames[i] + "</td><td>");
		      out.append(colTypes[i] + "</td><td>");
		      out.append(typeName(colTypes[i]) + "</td><td>");
		      out.append(colTypeNames[i] + "</td><td>");
		      out.append(colLengths[i] + "</td><td>");
		      out.append(colPrecs[i] + "</td></tr>\n");
		}
		out.append("</table>\n");
		return out.toString();
	}
	/**
	 * Returns "" rather than null for an unknown code, so toHtml always has text to append.
	 */
	public static String typeName(int t) {
		for(int i = 0; i < types.length; i++) {
			if (t == types[i]) return typeNames[i];
		}
		return "";
	}
}
