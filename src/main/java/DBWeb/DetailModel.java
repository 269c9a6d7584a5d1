package DBWeb;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A DetailModel specifies a detail table.
 */
public class DetailModel  {
    public String fieldName;     // name of the field that appears in the detail table
    public String name;          // name for the field, displays as column heading; defaults to fieldName
    public String baseTable;     // name of the DB table
    public String keyName;       // name of the columns that identifies which record for which to get detail
    public ArrayList conditions; // Array of ModelConditions; get details only where all apply
    
    /**
     * Creates a DetailModel
     * @param  baseTable   - name of table that actually has the detail data
     * @param  keyName     - name of the field that relates the detail to the main info
     *                       (since the same detail info may be available for lots of items,
     *                       this is the key that identifies different detail info, one of
     *                       which belongs with the main info); the value of this field is
     *                       passed into {@link #toSql} when you call it.
     * @param  fieldName   - name of the field for which to get detail info.
     * @param  name        - name to assign this field in the detail table
     *                       <br>
     *                       If null, use the <b>fieldName</b> as the <b>name</b>.
     */
    public DetailModel(String baseTable, String keyName, String fieldName, String name) {
        this.baseTable = baseTable;
        this.keyName = keyName;
        this.conditions = new ArrayList();
        this.fieldName = fieldName;
        // Only null falls back to fieldName; an empty string is kept as the name. A name equal to
        // fieldName adds no alias in toSql.
        this.name = (name==null)
            ?this.fieldName
            :name
        ;
    }
    /**
     * Adds a condition on a field in the detail table.
     */
    public void addCondition(String fieldName, String value) {
        conditions.add(new ModelCondition(fieldName, value));
    }
    
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("<detail baseTable=" + baseTable + " keyName=" + keyName
            + " fieldName=" + fieldName + " name=" + name);
        for(Iterator cond = conditions.iterator(); cond.hasNext();) {
            b.append("\n        " + cond.next().toString());
        }
        b.append(">");
        return b.toString();
    }
    /**
     * This method returns an SQL statement that selects the value of the field, given
     * the key
     */
    public String toSql(String keyValue) {
        // A name that differs from fieldName follows the column as an alias. Example: fieldName
        // "qty", name "Quantity", table "items", key "id" gives "select qty Quantity from items
        // where id=" followed by the encoded key. fieldName must not be null, since equals is
        // called on it.
        String sql = "select " + fieldName + (fieldName.equals(name) ? "" : " " + name)
            + " from " + baseTable
            + " where " + keyName + "=" + Utility.SQLEncode(keyValue);
        // Each condition narrows the select with " and ", in list order.
        for(Iterator cond = conditions.iterator(); cond.hasNext();) {
            sql += " and " + ((ModelCondition)(cond.next())).toSql();
        }
        return sql;
    }
    
    /**
     * Gets a SQL insert statement with "?" for the <b>keyValue</b> and <b>fieldName</b>
     * and the conditions.
     */
    public String toSqlInsert() {
        // The two placeholders bind the key value first and then the field value. Example: table
        // "t", key "id", field "v" and one condition on "kind" give "insert into t(id,v,kind)
        // values(?,?," then the encoded condition value and ")".
        StringBuffer sql = new StringBuffer()
            .append("insert into ")
            .append(baseTable + "(" + keyName + "," + fieldName)
        ;
        // Each loop pass adds to both lists, so the nth condition column lines up with its value.
        StringBuffer values = new StringBuffer()
            .append(") values(")
            .append("?,?")
        ;
        for(Iterator i = conditions.iterator(); i.hasNext();) {
            ModelCondition cond = (ModelCondition)(i.next());
            sql.append("," + cond.field);
            values.append("," + Utility.SQLEncode(cond.value));
        }
        values.append(")");
        sql.append(values);
        return sql.toString();
    }
    /**
     * Gets a SQL delete statement for deleting the record with the keyValue.
     * @param keyValue - the value for the key field
     */
    public String toSqlDelete(String keyValue) {
        StringBuffer sql = new StringBuffer()
            .append("delete from ")
        ;
        sql.append(baseTable);
        sql.append(" where " + keyName + "=" + Utility.SQLEncode(keyValue));
        // Only rows for this key that match every condition are deleted.
        for(Iterator i = conditions.iterator(); i.hasNext();) {
            ModelCondition cond = (ModelCondition)(i.next());
            sql.append(" and " + cond.field + "=" + Utility.SQLEncode(cond.value));
        }
        return sql.toString();
    }        
}
