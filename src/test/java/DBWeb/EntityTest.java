/*
 * Unit tests for Entity, the field map that serves as form, database row and error holder, and for
 * HtmlCheckBox and EntityComparator. An Entity built from a request keeps every repeated
 * parameter: get joins the values and getP returns them as a list. The encoding and date getters
 * are checked against fixed strings. Sorting is tested through the static Entity.fieldOrder, which
 * is global state and is reset in finally, and through EntityComparator. The last test covers
 * reconcileEntities, which compares entered values with stored ones, and defaultFrom.
 */
package DBWeb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class EntityTest {
    static Entity named(String last, String first) {
        Entity e = new Entity();
        e.put("last", last);
        e.put("first", first);
        return e;
    }

    @Test
    void checkBoxIsCheckedUnlessNullBlankOrZero() {
        HtmlCheckBox box = new HtmlCheckBox("active");
        Entity e = new Entity();
        assertEquals("<input type=checkbox name=\"active\" value=\"1\">", box.toHtml(e));
        e.put("active", "");
        assertFalse(box.toHtml(e).contains("checked"));
        e.put("active", "0");
        assertFalse(box.toHtml(e).contains("checked"));
        // what a checked box submits
        Entity submitted = new Entity(SqlAccessTest.request("active", "1"));
        assertEquals("<input type=checkbox checked name=\"active\" value=\"1\">", box.toHtml(submitted));
    }

    @Test
    void singleAndMultipleValuesStayApart() {
        Entity e = new Entity(SqlAccessTest.request("a", "1", "b", "x", "b", "y"));
        assertEquals("1", e.get("a"));
        assertEquals(List.of("1"), e.getP("a"));
        // get joins several values with ", ".
        assertEquals("x, y", e.get("b"));
        assertEquals(List.of("x", "y"), e.getP("b"));
        assertNull(e.get("c"));
        assertNull(e.getP("c"));
        // For a missing key, a new empty Entity's getP returns a one-element list holding "",
        // whereas the request-built one above returned null.
        assertEquals(List.of(""), new Entity().getP("c"));

        // add appends and put replaces every value. putP with an array replaces, but with a list
        // it appends, as the next lines check.
        e.add("a", "2");
        assertEquals(List.of("1", "2"), e.getP("a"));
        e.put("a", "3");
        assertEquals(List.of("3"), e.getP("a"));
        e.putP("b", new String[] {"z"});
        assertEquals(List.of("z"), e.getP("b"));
        e.putP("b", List.of("w"));
        assertEquals(List.of("z", "w"), e.getP("b"));
    }

    @Test
    void encodedFormsAndDates() {
        Entity e = new Entity();
        e.put("k", "O'N<&>\"");
        e.add("m", "x");
        e.add("m", "y");
        // getS gives "" for a missing key, where get gives null.
        assertEquals("", e.getS("none"));
        assertEquals("O'N&lt;&amp;&gt;&quot;", e.getH("k"));
        // getQ doubles the apostrophe and wraps the value in quotes for SQL, leaving HTML
        // characters as they are.
        assertEquals("'O''N<&>\"'", e.getQ("k"));
        assertEquals("<Entity: k='O''N<&>\"'; m={'x','y'}>", e.toString());
        e.put("d", "01/02/1990");
        // Dates convert between mm/dd/yyyy and yyyy-mm-dd. getDmy and getDy give the month-year
        // and year-only forms.
        assertEquals("1990-01-02", e.getDSql("d"));
        e.put("d", "1990-01-02");
        assertEquals("01/02/1990", e.getDmdy("d"));
        assertEquals("Jan 1990", e.getDmy("d"));
        assertEquals("1990", e.getDy("d"));
        // A field with two values gets a cell spanning 2 rows, one row per value.
        assertTrue(e.toHtml().contains("<tr><td rowspan=\"2\">m</td><td>x</td></tr>\n<tr><td>y</td></tr>"));

        assertEquals("", e.toErrHtml());
        e.addWarning("w", "careful");
        // Warnings alone leave isOK true; only addError turns it false.
        assertTrue(e.isOK());
        e.addError("k", "bad <k>");
        assertFalse(e.isOK());
        assertTrue(e.toErrHtml().contains("<dt>k</dt>\n<dd>bad &lt;k&gt;</dd>"));
        assertTrue(e.toHtml().contains("<b>ErrRecord</b>"));
    }

    @Test
    void sortByFieldOrderNullFirst() {
        List<Entity> rows = new ArrayList<>(List.of(named("Berg", "Bo"), named(null, "Zed"), named("Berg", "Anna"), named("Adams", "Z")));
        Entity.fieldOrder = null;
        // With no fieldOrder, natural ordering throws. fieldOrder is static, so it is reset in
        // finally to keep other tests unaffected.
        assertThrows(RuntimeException.class, () -> Collections.sort(rows));
        try {
            Entity.fieldOrder = new String[] {"last", "first"};
            Collections.sort(rows);
            // The null last name sorts first (Zed), then Adams, then the two Bergs by first name.
            assertEquals("[Zed, Z, Anna, Bo]", rows.stream().map(r -> r.get("first")).toList().toString());
        } finally {
            Entity.fieldOrder = null;
        }
        rows.sort(new EntityComparator("first,last"));
        // EntityComparator takes its own order, here first name and then last name.
        assertEquals("[Anna, Bo, Z, Zed]", rows.stream().map(r -> r.get("first")).toList().toString());
    }

    @Test
    void reconcileAndDefault() throws Exception {
        EntityModel m = new EntityModel("person:id:last,first");
        Entity e = named("abcdef", "Ann");
        // The entered abcdef stored as abc is reported as truncation, and Ann stored as Anne as a
        // database error. Either one makes isOK false.
        e.reconcileEntities(m, named("abc", "Anne"));
        assertFalse(e.isOK());
        String html = e.toErrHtml();
        assertTrue(html.contains("<dt>truncated</dt>\n<dd>last was truncated to 'abc'</dd>"), html);
        assertTrue(html.contains("<dt>database error</dt>\n<dd>first was stored as 'Anne'</dd>"), html);

        Entity filled = named("Berg", null);
        Entity from = named("Other", "Anna");
        from.putP("phones", new String[] {"1", "2"});
        // defaultFrom fills only fields that are null, multi-valued ones included, and a null
        // source changes nothing.
        filled.defaultFrom(from);
        filled.defaultFrom(null);
        assertEquals("Berg", filled.get("last"));
        assertEquals("Anna", filled.get("first"));
        assertEquals(List.of("1", "2"), filled.getP("phones"));
    }
}
