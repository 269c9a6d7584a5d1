package DBWeb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class to manage standard English names.
 */
public class EnglishName
{
  String first, last;              // first and last names
  Vector middles, vons;            // middle name(s) and Von names
  String suffix;                   // 'Jr.', 'II', etc.
  /**
   * Every constructor and setter that changes a part recomputes both strings. Writing a field
   * directly leaves getName and getFNF stale.
   */
  String lnfName, fnfName;         // String representation; see toString(),
                                   // toFNF(); computed once and stored.
  /**
   * Initialize.
   */
  public EnglishName() {
    first = last = null;
    middles = vons = null;
    suffix = null;
    lnfName = fnfName = null;
  }

  /**
   * Create and initialize from a full name.  The fields are scanned for
   * spaces, based on which fields of the full name are set.
   * 
   * @see #setName
   */
  public EnglishName(String fullName) throws Exception {
    this();
    setName(fullName);
  }

  /** 
   * Initialize with first and last names.
   */
  public EnglishName (String last, String first)
  {
    this(last, first, "", "", "");
  }

  /**
   * Create with a first name, a last name, and one or more middle names 
   * separated by spaces.  Foreign or compound surnames such as "von Hinkle" 
   * and "La Palouse" should be passed in as the <b>last</b> name.
   *
   * @see #setName
   */
  public EnglishName (String last, String first, String middleNames)
  {
    this (last, first, middleNames, "", "");
  }

  /**
   * Create with a suffix.
   *
   * @see #setName
   */
  public EnglishName (
      String last, 
      String first, 
      String middleNames, 
      String suffix
  )
  {
    this (last, first, middleNames, suffix, "");
  }

  /**
   * Create with middle name(s), a suffix, and von names.
   *
   * @see #setName
   */
  public EnglishName (
		  String last, 
		  String first, 
		  String middleNames, 
		  String suffix, 
		  String vonNames
  )
  {
    // Empty strings become null so that toString and toFNF skip the part.
    this.last = (last == null || last.equals(""))? null: last;
    this.first = (first == null || first.equals(""))? null: first;
    // A string of only spaces splits into an empty but non-null Vector. That still counts as
    // present in toString, so the comma is added.
    middles = toVector((middleNames != null && middleNames.equals(""))? null: middleNames);
    this.suffix = (suffix == null || suffix.equals(""))? null: suffix;
    vons = toVector((vonNames != null && vonNames.equals(""))? null: vonNames);
    lnfName = toString();
    fnfName = toFNF();
  }

  //
  // Static stuff
  //

  /**
   * Known suffixes.  If there are more special strings that look like text but
   * that are, in fact, suffixes, they can be added here:
   */
  public static String[] suffixes = {"Jr.", "Sr.", "II", "III"};
    /* The longer the list, the slower. */

  /**
   * Tell whether the word is one of the special suffixes.
   */
  private boolean isSuffix(String word) {
    // The match is exact and case sensitive, so "jr." and "Jr" are not suffixes.
    for(int i = 0; i < suffixes.length; i++)
      if(word.equals(suffixes[i]))
        return(true);
    return(false);
  }
    
  /**
   * Tell whether the word starts with a lower-case character -- that would
   * mean it's a Von name.
   */
  private boolean startsLower(String word) {
    // This is only called on StringTokenizer tokens, which are never empty, so charAt(0) has a
    // character.
    char ch = word.charAt(0);
    return(Character.isLowerCase(ch));
  }

  /**
   * Split a space-separated string into a vector of words; null gives null.
   */
  private Vector toVector(String s)
  {
    Vector vec = null;

    if(s != null) {
      vec = new Vector();

      StringTokenizer st = new StringTokenizer(s, " ");
      while(st.hasMoreTokens())
        vec.addElement((st.nextToken()).trim());
    }

    return(vec);
  }

  /**
   * Make a string representation of a vector.  A space is put between 
   * elements, but not before the first element or after the last.
   */
  private String vToString(Vector v) {
    StringBuffer result = new StringBuffer("");
    if(v != null) {
      for(int i = 0; i < v.size(); i++) {
        if(i > 0) result.append(" ");
        result.append((String) (v.elementAt(i)));
      }
    }
    return(result.toString());
  }
    
  /**
   * Give a string form:
   *
   *    "van der Berg, Anna Maria, Jr."
   *
   * If there is no comma, the result is taken to be a last name.  This is the
   * best that can be done for names that are not in prototypical Anglo form.
   */
  public synchronized String toString()
  {
    String result = "";
    // Example: vons [van, der], last "Berg", first "Anna", middles [Maria] and suffix "Jr." give
    // "van der Berg, Anna Maria, Jr.".
    if(vons != null)
      for(int i = 0; i < vons.size(); i++)
        result += (String) (vons.elementAt(i)) + " ";

    if(last != null)
      result += last;
    // The comma after the surname appears only when a first or middle name follows it.
    if(first != null || middles != null)
      result += ",";
    if(first != null)
      result += " " + first;
    if(middles != null)
      for(int i = 0; i < middles.size(); i++)
        result += " " + (String) (middles.elementAt(i));
    if(suffix != null)
      result += ", " + suffix;

    return(result);
  }

  /**
   * Give a string form:
   *
   *    "Anna Maria van der Berg, Jr."
   *
   * Each part of the name is separated by a space, except the suffix, which
   * is separated from what precedes by a comma plus a space.
   */
  public synchronized String toFNF()
  {
    // The order is first, middles, vons, last, and each of the first three is followed by a space.
    // The same example gives "Anna Maria van der Berg, Jr.".
    StringBuffer result = new StringBuffer("");

    if(first != null)
      result.append(first).append(" ");

    if(middles != null)
      for(int i = 0; i < middles.size(); i++)
        result.append((String) (middles.elementAt(i))).append(" ");

    if(vons != null)
      for(int i = 0; i < vons.size(); i++)
        result.append((String) (vons.elementAt(i))).append(" ");

    if(last != null)
      result.append(last);

    if(suffix != null)
      result.append(", ").append(suffix);

    return(result.toString());
  }

  //
  // Accessors
  //
 
  /** Access the last name. */
  public String getLast() { return (last); }

  /** Access the first name. */
  public String getFirst() { return (first); }

  /** Access the (possible multiple) middle names */
  public synchronized String getMiddles() { return (vToString(middles)); }

  /** Get the suffix */
  public String getSuffix() { return (suffix); }

  /** Access the vons -- foreign and compound name parts */
  public synchronized String getVons(){ return (vToString(vons)); }

  /** Get the name, last name first */ 
  public String getName() { return(lnfName); }
    
  /** Get the name, first name first */
  public String getFNF() { return(fnfName); }
    
  /** Give the last name */
  public synchronized void setLast(String last)
    { this.last = last; lnfName = toString(); fnfName = toFNF(); }

  /** Give the first name */
  public synchronized void setFirst(String first)
    { this.first = first; lnfName = toString(); fnfName = toFNF(); }

  /** Give middle names, separated by spaces. */
  public synchronized void setMiddles(String middles)
    { this.middles = toVector(middles); lnfName = toString(); fnfName = toFNF(); }

  /** Give a suffix */
  public synchronized void setSuffix(String suffix)
    { this.suffix = suffix; lnfName = toString(); fnfName = toFNF(); }

  /** Give von names, separated by spaces. */
  public synchronized void setVons(String vons)
    { this.vons = toVector(vons); lnfName = toString(); fnfName = toFNF(); }

  /**
   * Parse a name.  You should be able to put just about anything in.
   * If the result is not an English name, the whole thing will appear as the
   * surname.  Compound names (e.g. "La Paloose") will be taken as a single
   * surname.  Words starting with lower-case letters before the surname --
   * "van der Lake" -- are taken as von names.
   */
  public synchronized void setName(String name) throws Exception
  {
    //
    // Collate the parts.  The parts form the elements of a Vector, and the
    // Vectors are organized as an array, one per comma-separated section.
    // 
    StringTokenizer st = new StringTokenizer(name, " ,", true);
    // There is room for three comma-separated sections. Delimiters come back as tokens so that
    // commas can be counted, and spaces are then skipped.
    Vector nameParts[] = new Vector[3];
    nameParts[0] = new Vector(5);
    int section = 0;

    while(st.hasMoreTokens()) {
      String token = st.nextToken();
      if (token.equals(",")) {
        nameParts[++section] = new Vector();
      } else if (token.equals(" ")) {
        continue;
      } else {
        nameParts[section].addElement(token);
      }
    } /* collated */

    //
    // OK, now we got our name parts.
    //
    last = first = null;
    // Every part is cleared first, so a parse replaces the whole name, including parts the new
    // string lacks.
    middles = vons = null;
    suffix = null;
    // The last section is taken as a suffix only when it is one known suffix word. Dropping it
    // lowers the section count, so "Smith, John, Jr." is parsed in the one-comma form and "John
    // Smith, Jr." in the no-comma form.
    if(section > 0 && nameParts[section].size() == 1 && isSuffix((String) nameParts[section].elementAt(0))) {
      suffix = (String) nameParts[section].elementAt(0);
      section--;
    }

    switch (section) {
      default:
        // This is reached with two commas whose last section is not a lone suffix, as in "Smith,
        // John, Esq.".
        throw new Exception("Improper format for name: " + name);
      case 0:
        // The whole name is in section[0]
        Vector npvec = nameParts[0];
        int size = npvec.size();
  
        if(size == 0)
          throw new Exception("Improper format for name: " + name);
        if(size == 1) {
          // The whole name is the last name.  It should probably be set
          // differently, but protect the user from harm: permit it.
          last = (String) npvec.elementAt(0);
        } else /* more than one part */ {
          // The first word is the first name, and the final word always ends the surname. Between
          // them, capitalised words are middles until a lower-case word starts the vons; after
          // that every word joins the surname. Example: "Anna Maria van Beek Hof" gives first
          // "Anna", middles [Maria], vons [van] and last "Beek Hof".
          first = (String) npvec.elementAt(0);
          // The last element in the vector is the end of the name
          String s;

          for(int i = 1; i < size - 1; i++) {
            s = (String)(npvec.elementAt(i));
            if(last == null && startsLower(s)) {
              if(vons == null)
                vons = new Vector(1, 1);
              vons.addElement(s);
            } else /* not von parse */ {
              if(vons == null) {
                if(middles == null) {
                  middles = new Vector();
                }
                middles.addElement(s);
              } else if (last == null) {
                last = s;
              } else {
                last += " " + s;
              }
            } /* not von parse */
          } /* for */

          // OK, finished parsing.  Tack on the last element.
          s = (String) npvec.elementAt(size - 1);

          if(last == null)
            last = s;
          else
            last += " " + s;
        } /* more than one part */
        break;
      case 1:
        // Before the comma, leading lower-case words are vons and the rest form the surname, so
        // "van der Berg" gives vons [van, der] and last "Berg". If every word is lower case, the
        // surname stays null.
        npvec = nameParts[0];
        {
	  int i;

	  for(i = 0; i < npvec.size(); i++) {
	    String s = (String) npvec.elementAt(i);

            if(last == null && startsLower(s)) {
              if(vons == null)
                vons = new Vector();
              vons.add(s);
            } else if(last == null) {
              last = s;
            } else {
              last += " " + s;
            }
          }

          // Give the first name, if there is one, and then any others
          npvec = nameParts[1];
          // After the comma, the first word is the first name and any others are middles. An empty
          // section leaves both null.
          int isize = npvec.size();

          if(isize > 0)
            first = (String) npvec.elementAt(0);

          if(isize > 1) {
            middles = new Vector();
            for (i = 1; i < isize; i++)
              middles.add(npvec.elementAt(i));
          }
        } 
        break;
    }
    /*  ^ end switch ^ */

    //
    // Compose the new Strings
    //
    lnfName = toString();
    fnfName = toFNF();
  }

  //
  // These methods all support Entities
  //

  /**
   * Use the names of the fields of the Entity
   */
  public static String[] colNames = 
    {"last", "first", "middles", "suffix", "vons"}
  ;

  /**
   * Create an EnglishName from a ResultSet
   */
  public EnglishName(ResultSet rs)
    throws SQLException
  {
    // Arguments follow colNames, which must keep the constructor's order: last, first, middles,
    // suffix, vons. SQL NULL columns arrive as null and become absent parts.
    this(
      rs.getString(colNames[0]),
      rs.getString(colNames[1]),
      rs.getString(colNames[2]),
      rs.getString(colNames[3]),
      rs.getString(colNames[4])
    );
  }

  /**
   * Create an EnglishName from a Hashtable of String values keyed by column name.
   */
  public EnglishName(Hashtable values)
  {
    // A missing key gives null, which is treated as an absent part.
    this(
      (String) (values.get(colNames[0])),
      (String) (values.get(colNames[1])),
      (String) (values.get(colNames[2])),
      (String) (values.get(colNames[3])),
      (String) (values.get(colNames[4]))
    );
  }

  /**
   * Create an EnglishName from an Entity
   */
  public EnglishName(Entity record)
  {
    this(
      record.get(colNames[0]),
      record.get(colNames[1]),
      record.get(colNames[2]),
      record.get(colNames[3]),
      record.get(colNames[4])
    );
  }
}
