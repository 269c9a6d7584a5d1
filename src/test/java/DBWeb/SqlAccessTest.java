/*
 * Integration tests for SqlAccess against a live MariaDB. setUp binds a MariaDbDataSource into a
 * standalone JNDI context so that SqlAccess finds it by name, recreates the person and phone
 * tables, and builds one shared model with a phone detail. request fakes a servlet request with a
 * dynamic proxy and process passes it through SqlAccess.process. enterBerg inserts a fresh row for
 * most tests, and rows reads tables back directly to check what was stored. Each test enters its
 * own rows, so none depends on another running first.
 */
package DBWeb;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.*;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Jobs 3 to 11 against MariaDB, through SqlAccess's own JNDI lookup of java:comp/env/jdbc/admin.
 * Settings db.host, db.port, db.name, db.user and db.password default to the database that
 * .ci/run creates.
 */
class SqlAccessTest {
    /**
     * Kept so that rows can query the database directly, without SqlAccess.
     */
    static MariaDbDataSource ds;
    static EntityModel model;

    @BeforeAll
    static void setUp() throws Exception {
        ds = new MariaDbDataSource("jdbc:mariadb://" + System.getProperty("db.host", "localhost") + ":"
            + System.getProperty("db.port", "3306") + "/" + System.getProperty("db.name", "dbweb")
            + "?user=" + System.getProperty("db.user", "dbweb") + "&password=" + System.getProperty("db.password", "dbweb")
            + "&sessionVariables=sql_mode=NO_ENGINE_SUBSTITUTION");
        // Tomcat's naming classes act as the JNDI provider outside a container. Each subcontext
        // level must exist before the bind.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
        InitialContext ic = new InitialContext();
        ic.createSubcontext("java:comp");
        ic.createSubcontext("java:comp/env");
        ic.createSubcontext("java:comp/env/jdbc");
        ic.bind("java:comp/env/jdbc/admin", ds);
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // Dropping first makes every run start from empty tables.
            s.execute("drop table if exists person, phone");
            s.execute("create table person (id int auto_increment primary key, last varchar(20), first varchar(40),"
                + " middles varchar(40), suffix varchar(10), vons varchar(20), born date, active tinyint)");
            // The check makes inserting the number 'bad' fail, which the rollback test uses to
            // break a detail insert.
            s.execute("create table phone (person_id int, number varchar(20) check (number <> 'bad'), kind varchar(10))");
        }
        // The same spec layout as the servlet uses; active is a plain field, so the checkbox is
        // stored as 0 or 1.
        model = new EntityModel("person=n:id:last,first,born=d,active",
            new String[] {"phone:person_id:number:phones:kind=home"});
    }

    /** A form request with the given name/value pairs; a name may repeat. */
    static HttpServletRequest request(String... pairs) {
        // LinkedHashMap keeps names in the order given, and a repeated name collects all its
        // values in order.
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            m.computeIfAbsent(pairs[i], k -> new ArrayList<>()).add(pairs[i + 1]);
        return (HttpServletRequest) Proxy.newProxyInstance(SqlAccessTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (p, method, args) -> switch (method.getName()) {
                case "getParameterNames" -> Collections.enumeration(m.keySet());
                case "getParameterValues" -> m.get(args[0]).toArray(new String[0]);
                default -> throw new UnsupportedOperationException(method.getName());
            });
    }

    static Entity process(String... pairs) {
        return SqlAccess.process("jdbc/admin", model, request(pairs));
    }

    /**
     * Enters two phones, active=1 and a mm/dd/yyyy birth date, and returns the auto-increment id
     * that process sets on the Entity.
     */
    static String enterBerg() {
        Entity e = process("last", "Berg", "first", "Anna", "born", "02/03/1990", "active", "1",
            "phones", "555-2", "phones", "555-1", "submit", "Enter");
        assertTrue(e.isOK(), e.toErrHtml());
        return e.get("id");
    }

    static List<String> rows(String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // Every column is read as a string and the row is joined with commas, for example
                // Berg,Anna,1990-02-03,1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                out.add(String.join(",", row));
            }
        }
        return out;
    }

    @Test
    void blankFormAndUnknownDatabase() {
        // No parameters at all gives the blank entry form with no error.
        Entity e = process();
        assertEquals("Enter new person information", e.get("head-msg"));
        assertEquals("Enter", e.get("action-type"));
        assertTrue(e.isOK());
        // An unknown JNDI name comes back as an error on the Entity rather than as an exception.
        Entity bad = SqlAccess.process("jdbc/none", model, request());
        assertFalse(bad.isOK());
        assertTrue(bad.toErrHtml().contains("SqlAccess"));
    }

    @Test
    void openRowForEditing() {
        String id = enterBerg();
        // An id alone loads the row for editing. The date comes back as yyyy-mm-dd and the phones
        // in no fixed order (hence the sort), with fullname, fullFNF and action-type Update added.
        Entity e = process("id", id);
        assertTrue(e.isOK(), e.toErrHtml());
        assertEquals("Berg", e.get("last"));
        assertEquals("1990-02-03", e.get("born"));
        List<String> phones = new ArrayList<>(e.getP("phones"));
        Collections.sort(phones);
        assertEquals(List.of("555-1", "555-2"), phones);
        assertEquals("Berg, Anna", e.get("fullname"));
        assertEquals("Anna Berg", e.get("fullFNF"));
        assertEquals("Update", e.get("action-type"));
        assertTrue(new HtmlCheckBox("active").toHtml(e).contains(" checked"));

        // An id with no matching row is an error, with its own heading message.
        Entity missing = process("id", "999999");
        assertFalse(missing.isOK());
        assertEquals("Error in retrieving person information.", missing.get("head-msg"));
    }

    @Test
    void enterRowWithDetails() throws Exception {
        String id = enterBerg();
        assertEquals(List.of("Berg,Anna,1990-02-03,1"), rows("select last,first,born,active from person where id=" + id));
        assertEquals(List.of("555-1,home", "555-2,home"),
            rows("select number,kind from phone where person_id=" + id + " order by number"));
    }

    @Test
    void enterRollsBackWhenADetailFails() throws Exception {
        // The bad phone fails after the person insert. The person row must not remain, so the row
        // and its details have to be entered in one transaction that is rolled back.
        Entity e = process("last", "Rollback", "phones", "bad", "submit", "Enter");
        assertFalse(e.isOK());
        assertEquals("Error in entering person information.", e.get("head-msg"));
        assertEquals(List.of(), rows("select id from person where last='Rollback'"));
    }

    @Test
    void updateRowReplacesDetails() throws Exception {
        String id = enterBerg();
        // Leaving out active stores 0, because an unchecked box sends nothing. The old phones are
        // replaced by the submitted one, not merged with it.
        Entity e = process("id", id, "last", "Berg", "first", "Anne", "born", "1991-04-05", "phones", "555-9", "submit", "Update");
        assertTrue(e.isOK(), e.toErrHtml());
        assertEquals("Person information updated", e.get("head-msg"));
        assertEquals(List.of("Anne,1991-04-05,0"), rows("select first,born,active from person where id=" + id));
        assertEquals(List.of("555-9"), rows("select number from phone where person_id=" + id));
    }

    @Test
    void deleteRowAndDetails() throws Exception {
        String id = enterBerg();
        // Delete removes the row and all of its phones, although only one phone was sent, and
        // returns a blank Enter form without an id.
        Entity e = process("id", id, "phones", "555-1", "submit", "Delete");
        assertTrue(e.isOK(), e.toErrHtml());
        assertNull(e.get("id"));
        assertEquals("Enter", e.get("action-type"));
        assertEquals(List.of(), rows("select id from person where id=" + id));
        assertEquals(List.of(), rows("select number from phone where person_id=" + id));
    }

    @Test
    void unknownActionIsRefused() {
        // A submit value other than Enter, Update or Delete is refused, and the value is named in
        // the error.
        Entity e = process("submit", "Frob");
        assertFalse(e.isOK());
        assertEquals("Unrecognized request", e.get("head-msg"));
        assertTrue(e.toErrHtml().contains("Don't know how to Frob."));
    }

    @Test
    void listRows() throws Exception {
        String id = enterBerg();
        SqlAccess sa = new SqlAccess();
        try {
            // retrieveAll with the model adds derived fields such as fullFNF; the SQL-string form
            // returns plain rows.
            ArrayList all = sa.retrieveAll(model);
            Entity row = (Entity) all.stream().filter(o -> id.equals(((Entity) o).get("id"))).findFirst().get();
            assertEquals("Anna Berg", row.get("fullFNF"));
            assertEquals(1, sa.retrieveAll("select id from person where id=" + id).size());
            assertEquals("Berg", sa.retrieve("select last from person where id=" + id).get("last"));
            // retrieve gives null when there is no row and an Entity carrying an error for bad
            // SQL, while retrieveAll gives null for bad SQL.
            assertNull(sa.retrieve("select id from person where id=-1"));
            assertFalse(sa.retrieve("select nothing from nowhere").isOK());
            assertNull(sa.retrieveAll("select nothing from nowhere"));
        } finally {
            sa.close();
        }
    }

    @Test
    void describeDatabase() throws Exception {
        SqlAccess sa = new SqlAccess();
        try {
            assertTrue(sa.retrieveMeta().stream().anyMatch(o -> "phone".equals(((Entity) o).get("TABLE_NAME"))));
            SqlTable t = sa.getSqlTable("person");
            // colNum counts from 0 in column order (id 0, last 1) and gives -1 for an unknown
            // name. colLengths holds the declared varchar size.
            assertEquals(1, t.colNum("last"));
            assertEquals(-1, t.colNum("nosuch"));
            assertEquals(20, t.colLengths[1]);
            assertEquals("DATE", SqlTable.typeName(t.colTypes[t.colNum("born")]));
            assertEquals(Types.DATE, t.colTypes[t.colNum("born")]);
            assertTrue(t.toHtml().contains("<th colspan=\"6\">person</th>"));
            // 12 is the java.sql.Types code for VARCHAR.
            assertTrue(t.toHtml().contains("<tr><td>last</td><td>12</td><td>VARCHAR</td>"));
            assertNull(sa.getSqlTable("nosuch"));
        } finally {
            sa.close();
        }
    }

    @Test
    void selectorFromDatabase() throws Exception {
        String id = enterBerg();
        SqlAccess sa = new SqlAccess();
        HtmlSelector s;
        try {
            // The selector reads every row while sa is open and keeps them, so get and toHtml
            // still work after close.
            s = new HtmlSelector(sa, "select id, last from person order by id", "id", "last");
        } finally {
            sa.close();
        }
        assertEquals("Berg", s.get(id));
        assertNull(s.get("-1"));
        // The arguments are name, selected ids, size 3 and multiple, then an extra first option
        // with an empty value labelled All.
        String html = s.toHtml("who", new ArrayList(List.of(id)), 3, true, true, "All");
        assertTrue(html.startsWith("<select name=\"who\" size=\"3\" multiple>\n<option value=\"\">All</option>\n"
            + "<option value=\"" + id + "\" selected>Berg</option>\n"), html);
        // Exactly one option is marked selected.
        assertEquals(1, html.split(" selected").length - 1);
        // The one-argument form selects nothing.
        assertFalse(s.toHtml("who").contains("selected"));
    }
}
