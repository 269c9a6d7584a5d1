package DBWeb;

/**
 * This class generates HtmlCheckBox's. 
 *
 */
public class HtmlCheckBox {
    String field;

    public HtmlCheckBox(String f) {
        field = f;
    }

    /**
     * Converts to String form.
     */
    public String toHtml(Entity e) {
        String val = e.get(field);

    	// false = NULL or blank or "0"
        String checked;
        // Unchecked for a value failing isNull or equal to "0"; any other value, e.g. "N", shows
        // as checked.
        if (Utility.isNull(val)) checked="";
        else if (val.equals("0")) checked="";
        else                      checked=" checked";
        return "<input type=checkbox"+checked+" name=\""+field+
	"\" value=\"1\">";
    }

}
