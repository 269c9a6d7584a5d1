package DBWeb;

import java.util.Comparator;

/**
 * Get the same effect as {@link Entity}.compareTo, but without having to
 * assign the fieldOrder statically.
 */
public class EntityComparator implements Comparator
{
    /**
     * The array is kept as given, not copied, so changing it later changes the ordering. Unlike
     * Entity.fieldOrder it belongs to each instance, so different sorts can coexist.
     */
    String[] fieldOrder = null;
    
    /**
     * Initialize with a comma-separated string containing the keys of the
     * fields in which to order the Entities.
     */
    public EntityComparator(String fieldOrder)
    {
        this((String[])(Utility.split(fieldOrder, ",").toArray(new String[1])));
    }
    
    /**
     * Initialize with an array of Strings containing the keys of the fields
     * in which to order the Entities.
     */
    public EntityComparator(String[] fo)
    {
        fieldOrder = fo;
    }
    
    /**
     * Compare this Entity to another one, in order of fieldNames, each
     * compared as a String.
     */
    public int compare(Object x, Object y)
    {
        final Entity thisOne = (Entity)x;
        final Entity thatOne = (Entity)y;
        for(int i = 0; i < fieldOrder.length; i++)
        {
            String field = fieldOrder[i];
            String thisValue = thisOne.get(field);
            String thatValue = thatOne.get(field);
            // The rules match Entity.compareTo: when both values are null the next field decides.
            // Values compare as Strings.
            if(thisValue == null && thatValue == null)
                continue;
            if(thisValue == null)
            {
                return(-1); // endif one's null
            }
            else if(thatValue == null)
            {
                return(1); // null defined as less than non-null
            } // endif other's null
            int rc = thisValue.compareTo(thatValue);
            if(rc != 0)
                return(rc); // endif unequal
        } // next field to compare
        return(0); // if got to here, it's a tie
    } // end compare
}
