package DBWeb;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Encapsulation of a generic database Entity. The Entity is a set of String key-value
 * pairs that ordinarily correspond to fieldNames and fieldValues. A key holds
 * either a single value or a list of values.
 */
public class Entity implements Comparable
{
    /**
     * A key is held in sv or mv, not both. put clears it from mv, putP clears it from sv, and add
     * moves it from sv to mv. Each map stays null until it is first used.
     */
    HashMap sv;      // Single Values, such as sv.put("field1", "c1r1")
    MultiMap mv;     // Multiple Values, such as mv.put("field2", list=("c2r0", "c2r1",))
    HashMap ov;      // Object Values
    ErrRecord er;    // Errors

    /**
     * Initialize empty.
     */
    public Entity ()
    {
        sv = null;
        mv = null;
        ov = null;
        er = null;
    }

    /**
     * Construct from a ResultSet. Takes all columns of the current row, as Strings.
     */
    public Entity (ResultSet rs)
    {
        this();
        try
        {
            // A null ResultSet gives an empty Entity.
            if(rs != null)
            {
                ResultSetMetaData md = rs.getMetaData();
                int fields = md.getColumnCount();
                // JDBC columns are numbered from 1. Values come from the current row, so the
                // caller must have positioned the cursor.
                for(int i = 1; i <= fields; i++)
                    put(md.getColumnName(i), rs.getString(i));
            }
        }
        catch (SQLException e)
        {
            // A failure is recorded as an error rather than thrown, and columns read before it
            // stay in the Entity.
            addError("from ResultSet", e.toString());
        }
    }

    /**
     * Construct from an HttpServletRequest. If a field has only one value, it
     * is put as an sv; otherwise, it is put as an mv.
     */
    public Entity (HttpServletRequest rq)
    {
        this();
        Enumeration i = rq.getParameterNames();
        while(i.hasMoreElements())
        {
            String key = (String)(i.nextElement());
            String[] values = rq.getParameterValues(key);
            // One value goes to sv and several go to mv, so get joins them and getP returns them
            // all.
            if(values.length == 1)
                put(key, values[0]);
            else
                putP(key, values);
        }
    }

    /**
     * Put a singleton value.
     */
    public void put (String key, String value)
    {
        if(sv == null)
            sv = new HashMap();
        sv.put(key, value);
        if(mv != null)
            mv.remove(key);
    }

    /**
     * Put a multiple value -- a String[], such as gets from
     * HttpServletRequest.getParameterValues. Keeps everything in mv. Any
     * existing sv of the same key is removed; any existing mv is superceded.
     */
    public void putP (String key, String[] values)
    {
        // This overload replaces any existing list for the key; the Collection overload appends to
        // it instead.
        if(mv == null) {
            mv = new MultiMap();
        }
        else {
            mv.remove(key);
        }
        for(int i = 0; i < values.length; i++) {
            mv.add(key, values[i]);
        }
        if (sv != null) {
        	sv.remove(key);
        }
    }

    /**
     * Put a multiple value from a Collection of Strings. Keeps everything in
     * mv. Any existing sv of the same key is removed; the values are added to
     * any existing mv of the same key.
     */
    public void putP (String key, Collection values)
    {
        if(mv == null) {
            mv = new MultiMap();
        }
        for ( Iterator itr = values.iterator();  itr.hasNext(); ) {
	        mv.add(key, (String)(itr.next()));
        }
        if (sv != null) {
	        sv.remove(key);
	    }
    }

    /**
     * Add a multiple value. These get added to the multiple values. If a
     * single value exists, it is shifted over to the multiple value map first.
     * If there already exist multiple values for the key, then the new one is
     * added to them.
     */
    public void add (String key, String value)
    {
        if(mv == null)
            mv = new MultiMap();
        if(sv != null)
        {
            // A null single value is not carried over, but the key is still removed from sv.
            String shiftedValue = (String)(sv.get(key));
            if(shiftedValue != null)
                mv.add(key, shiftedValue);
            sv.remove(key);
        }
        mv.add(key, value);
    }

    /**
     * Add an error using source and explanation.
     */
    public void addError (final String source, final String explanation)
    {
        if(er == null)
            er = new ErrRecord();
        er.add(source, explanation);
    }

    /** Add a warning using source and explanation */
    public void addWarning (final String source, final String explanation)
    {
        if(er == null)
            er = new ErrRecord();
        er.addWarning(source, explanation);
    }

    /**
     * Get using a basic field key. If the value is multiple, combine the
     * members of the list into a String delimited by ", ". If the value is
     * not found, return null.
     */
    public String get (final String key)
    {
        // sv wins over mv, and a key in sv with a null value falls through to mv. Multiple values
        // come back as one string, so ["a", "b"] gives "a, b".
        String result = null;
        if(sv != null)
            result = (String)(sv.get(key));
        if(result != null)
            return (result);
        if(mv == null || mv.get(key) == null)
            return (null);
        return (Utility.concatenate(mv.get(key), ", "));
    }

    /**
     * Get the value of a Key. If it's not found, return an empty String ("").
     */
    public String getS (final String key)
    {
        // This never returns null, so getH and getQ always pass a String to the encoders.
        final String result = get(key);
        if(result == null)
            return ("");
        return (result);
    }

    /**
     * Get the value of a Key, HTML encoded so it can be displayed as a value
     * not formatting.
     */
    public String getH (final String key)
    {
        return (Utility.HTMLEncode(this.getS(key)));
    }

    /**
     * Get the value of a Key, SQL encoded so it can be used in an SQL
     * statement.
     */
    public String getQ (final String key)
    {
        return (Utility.SQLEncode(this.getS(key)));
    }

    /**
     * Get the date from the value of a Key, in SQL format, using
     * Utility.toDSql.
     */
    public String getDSql (final String key)
    {
        return (Utility.toDSql(this.get(key)));
    }

    /**
     * Get the date from the value of a Key, in "dmdy" format, using
     * Utility.toDmdy.
     */
    public String getDmdy (final String key)
    {
        return (Utility.toDmdy(this.get(key)));
    }

    /**
     * Get the date from the value of a Key, in "dmy" format, using
     * Utility.toDmy.
     */
    public String getDmy (final String key)
    {
        return (Utility.toDmy(this.get(key)));
    }

    /**
     * Get the date from the value of a Key, in "dy" format, using
     * Utility.toDy.
     */
    public String getDy (final String key)
    {
        return (Utility.toDy(this.get(key)));
    }

    /**
     * Get the selections returned by a multiple value. If there aren't 
     * any such values, return a single element List containing the sv value
     * (an empty String if there are no single values at all). If the key has
     * no single value in an existing sv map either, return null.
     */
    public ArrayList getP (final String key)
    {
        ArrayList result = null;

        if(mv != null)
            result=mv.get(key);
        if(result != null)
            return(result);

        // s starts as "" so that an Entity with no sv map still yields [""]. When sv exists but
        // lacks the key, the result is null. Example: new Entity().getP("x") returns [""].
        String s = "";
        if(sv != null)
            s = (String)(sv.get(key));
        if(s != null) {
            result = new ArrayList(1);
            result.add(s);
            return (result);
        } /* took from sv */

        return (null);
    }

    /**
     * Tell whether no errors have been recorded.
     */
    public boolean isOK()
    {
        // No ErrRecord means nothing was recorded, which counts as OK.
        return ((er == null)? true: er.isOK());
    }

    public String toString()
    {
        final StringBuffer b = new StringBuffer("<Entity: ");
        String key;
        String value;
        // Output looks like "<Entity: k1=v1, k2=v2; k3={a,b}>". sv pairs come first, "; " goes
        // before the first mv key and ", " between later ones. Values pass through SQLEncode, and
        // null shows as Null.
        String sep = "";
        if(sv != null)
            for(Iterator i = sv.keySet().iterator(); i.hasNext();) {
                key = (String)(i.next());
                value = (String)(sv.get(key));
                b.append(sep)
                    .append(key)
                    .append("=")
                    .append((value == null) ? "Null" : Utility.SQLEncode(value));
                sep = ", ";
            }
        if(mv != null)
        {
            String outerSep = "; ";
            for(Iterator i = mv.iterator(); i.hasNext();)
            {
                key = (String)(i.next());
                Iterator j = mv.iterator(key);
                b.append(outerSep).append(key);
                outerSep = ", ";
                for(int k = 0; j.hasNext(); k++)
                    b.append((k == 0) ? "={" : ",").append(
                        ((value = (String)(j.next())) == null) ? "Null" : Utility.SQLEncode(value)
                    );
                b.append("}");
            }
        }
        b.append(">");
        return (b.toString());
    }

    /**
     * Outputs the Entity's full contents to an HTML table. May be used to
     * debug.
     */
    public String toHtml()
    {
        String key;
        final StringBuffer b = new StringBuffer();

        b.append("<table border=1>\n<tr><th>Key</th><th>Value(s)</th></tr>\n");
        if(sv != null)
        {
            b.append("<tr><td colspan=\"2\" align=\"center\"><b>Single Values</b></td></tr>\n");
            for(Iterator i = sv.keySet().iterator(); i.hasNext();)
            {
                key = (String)(i.next());
                final String sValue = getH(key);
                b.append("<tr><td>").append(Utility.HTMLEncode(key))
                    .append("</td><td>").append(sValue).append("</td></tr>\n");
            }
        }
        if(mv != null)
        {
            b.append("<tr><td colspan=\"2\" align=\"center\"><b>Multiple Values</b></td></tr>\n");
            for(Iterator i = mv.iterator(); i.hasNext();)
            {
                key = (String)(i.next());
                final ArrayList theseValues = getP(key); // list of String
                if(theseValues == null) // can't happen
                {
                    b.append("<tr><td>").append(Utility.HTMLEncode(key))
                        .append("</td><td>&nbsp;</td></tr>\n")
                    ;
                }
                else
                {
                    final int rowspan = theseValues.size();
                    // The key cell spans all of its value rows, so it is written on the first row
                    // only and then cleared.
                    String printKey = "<td rowspan=\"" + rowspan + "\">" + Utility.HTMLEncode(key) + "</td>";
                    for(Iterator j = theseValues.iterator(); j.hasNext();)
                    {
                        final String theseValue = (String)(j.next());
                        b.append("<tr>").append(printKey);
                        printKey = "";
                        b.append("<td>")
                            .append(Utility.HTMLEncode(theseValue))
                            .append("</td>")
                            .append("</tr>\n")
                        ;
                    }
                }
            }
        }
        if(er != null && !er.isEmpty())
        {
            b.append("<tr><td colspan=\"2\" align=\"center\"><b>ErrRecord</b></td></tr>\n");
            b.append("<tr><td colspan=\"2\">\n")
                .append(er.toHtml(null))
                .append("</td></tr>\n")
            ;
        }
        b.append("</table>\n");
        return (b.toString());
    }

    /**
     * Creates the HTML version of the ErrRecord.
     *
     * @return the html version of the Error List, or "" if there are no errors
     */
    public String toErrHtml()
    {
        if((er == null) || er.isEmpty())
            return ("");
        else
            return (er.toHtml());
    }

    /**
     * Track how to compare Entities. The method assumes that all are of the
     * same kind. The elements of the fieldOrder are compared in order, so the
     * first named field will be compared first and so on.
     */
    public static String[] fieldOrder = null;

    /**
     * Compare this Entity to another one, in order of fieldNames, each
     * compared as a String.
     */
    public int compareTo(Object eo)
    {
        // fieldOrder is static and shared by every Entity. It must be set before sorting, or this
        // throws.
        if(fieldOrder == null)
            throw new RuntimeException("Cannot compare " + this + " and " + eo + " because no field order is defined");
        final Entity e = (Entity)eo;
        for(int i = 0; i < fieldOrder.length; i++)
        {
            String field = fieldOrder[i];
            String thisValue = get(field);
            String eValue = e.get(field);
            // A null value sorts before any non-null one. When both are null the next field
            // decides. Values compare as Strings, so "10" sorts before "9".
            if(thisValue == null && eValue == null)
                continue;
            if(thisValue == null)
                return (-1);
            else if(eValue == null)
                return (1);
            int rc = thisValue.compareTo(eValue);
            if(rc != 0)
                return (rc);
        }
        return (0);
    }

    /**
     * Checks its fields against those in <b>storedEntity</b>, which should be
     * the Entity returned from trying to commit <b>this</b> to a database.
     *
     * @param entityModel   - EntityModel for fields to be tested
     * @param storedEntity  - <b>this</b> Entity as is in the database.
     * <br>
     * If a field is <i>not</i> what it's supposed to be, but the stored value
     * is the start of this one, set a "truncated" warning.
     * <br>
     * If it's <i>not</i> what it's supposed to be for any
     * other reason, set an error.
     */
    public void reconcileEntities(EntityModel entityModel, Entity storedEntity)
    {
        // Nothing is checked unless both Entities hold at least one single value.
        if((storedEntity == null) || (this.sv == null) || this.sv.isEmpty()
            || (storedEntity.sv == null) || storedEntity.sv.isEmpty())
            return;
        //
        // Compare every field to find values that were truncated or altered
        //
        String thisOne, thatOne;
        for(Iterator i = entityModel.fieldNamesA.iterator(); i.hasNext();)
        {
            String theField = (String)(i.next());
            // getS turns a missing field into "", which is a prefix of every string. A field
            // absent from storedEntity therefore yields a "truncated" warning, not an error.
            // Example: "abcdef" stored as "abc" warns, and stored as "abd" is an error.
            thisOne = getS(theField);
            thatOne = storedEntity.getS(theField);
            if(!thisOne.equals(thatOne))
            {
                if(thisOne.startsWith(thatOne))
                {
                    //
                    // Something got trimmed: the stored value is a prefix of
                    // the original one, rather than merely shorter.
                    //
                    addWarning("truncated",
                        theField + " was truncated to '" + thatOne + "'");
                }
                else
                {
                    addError("database error",
                        theField + " was stored as '" + thatOne + "'");
                }
            }
        }
    }
    /**
     * Checks this Entity against another Entity and fills any fields that are
     * null with the corresponding values from the other.
     */
    public void defaultFrom(Entity ifNull)
    {
    	// A null argument leaves this Entity unchanged.
    	if ( ifNull != null) {
    		// first for single values
    		if (ifNull.sv != null) { // got something to check
    			for( Iterator itr = ifNull.sv.keySet().iterator(); itr.hasNext(); ) {
    				String key = (String)itr.next();
    				// Only keys whose value here is null are filled, and existing values, even "",
    				// are kept. Keys filled from sv are no longer null when the mv loop runs, so
    				// they are not overwritten.
    				if (this.get(key) == null) {
    					this.put(key, ifNull.get(key));
    				}
    			}
    		}
    		if (ifNull.mv != null) { // got something to check
    			// now for multiple values
    			for( Iterator itr = ifNull.mv.iterator(); itr.hasNext(); ) {
    				String key = (String)itr.next();
    				if (this.get(key) == null) {
    					// The Collection overload appends, so the copied values join any list
    					// already under the key.
    					this.putP(key,ifNull.getP(key));
    				}
    			}
    		}
    	}
    }
}
