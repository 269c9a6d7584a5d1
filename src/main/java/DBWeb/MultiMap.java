package DBWeb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps each key to a list of String values.
 */

public class MultiMap {

    /**
     * A hashmap of keys (String) and arraylists of entries (String).
     */
    HashMap content;

    public MultiMap() {
        content = new HashMap();
    }

    /**
     * Each entry becomes a one-element list; keys and values must be Strings or the casts throw
     * ClassCastException.
     */
    public MultiMap(HashMap h) {
        this();
        for (Object fieldName : h.keySet()) {
            String field = (String) fieldName;
            add(field, (String) h.get(field));
        }
    }

    /**
     * Adds the msg to the ArrayList associated with this fieldName.
     * Creates a new entry.
     */
    public void add(String fieldName, String msg) {
        ArrayList val;
        // Messages under one key keep insertion order; key order follows HashMap and is
        // unspecified.
        if (content.containsKey(fieldName)) {
            val = (ArrayList) content.get(fieldName);
        } else {
            val = new ArrayList();
        }
        val.add(msg);
        content.put(fieldName, val);
    }    

    /**
     * Retrieves the ArrayList associated with this fieldName.
     */
    public ArrayList get(String fieldName) {
        // Returns null for an unknown field name.
        return (ArrayList) content.get(fieldName);
    }

    /**
     * Remove the ArrayList associated with this fieldName.
     */
    public void remove(String fieldName) {
        if (content!=null) {
            content.remove(fieldName);
        }
    }

    public int size() {
        return content.size();
    }

    /**
     * Return the fieldNames.
     */
    public Iterator iterator() {
        return content.keySet().iterator();
    }

    /**
     * Return the values for the fieldName.
     */
    public Iterator iterator(String fieldName) {
        // An unknown fieldName throws NullPointerException.
        return ((ArrayList) content.get(fieldName)).iterator();
    }

    public String toHtml() {
        return toHtml(new StringBuffer());
    }

    /**
     * Appends to the caller's buffer and returns all of its text, including anything already in
     * it.
     */
    public String toHtml(StringBuffer sb) {
        sb.append("<dl>\n");
        // Field order follows the HashMap and may vary; field names are not HTML-encoded.
        for (Iterator iterator=iterator(); iterator.hasNext(); ) {
            String fieldName = (String) iterator.next();
            sb.append("<dt>");
            sb.append(fieldName);
            sb.append("</dt>\n");
            for (Iterator j = iterator(fieldName); j.hasNext(); ) {
                sb.append("<dd>");
                sb.append(Utility.HTMLEncode((String) j.next()));
                sb.append("</dd>\n");
            }
        }
	sb.append("</dl>\n");
        return sb.toString();
    }
}
