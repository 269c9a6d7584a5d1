/*
 * Tests the DBWeb helpers that need no database: HtmlSelector built from a list, EnglishName
 * parsing and formatting, the two error holders ErrorRecord and ErrRecord, and the static Utility
 * conversions. Each test asserts exact strings, so these checks fix the markup and message text of
 * those classes. The last test runs date conversion on four threads at once to show that results
 * do not mix between threads.
 */
package DBWeb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.Test;

class HelpersTest {
    @Test
    void selectorFromList() {
        ArrayList options = new ArrayList();
        for (String c : new String[] {"red", "green"}) {
            Entity e = new Entity();
            e.put("color", c);
            options.add(e);
        }
        // When built from a list, the color field supplies both value and label, so options carry
        // no value attribute and get returns the key itself.
        HtmlSelector s = new HtmlSelector(options, "color");
        // Size 1, neither multiple nor with an extra first option; only green matches the selected
        // list.
        assertEquals("<select name=\"c\" size=\"1\">\n<option>red</option>\n<option selected>green</option>\n</select>\n",
            s.toHtml("c", new ArrayList(List.of("green")), 1, false, false, null));
        assertEquals("green", s.get("green"));
    }

    @Test
    void englishNamesParseAndPrint() throws Exception {
        // From the last-name-first form, van der goes to getVons, Maria to getMiddles, and toFNF
        // puts the first name ahead.
        EnglishName n = new EnglishName("van der Berg, Anna Maria, Jr.");
        assertEquals("van der Berg, Anna Maria, Jr.", n.toString());
        assertEquals("Anna Maria van der Berg, Jr.", n.toFNF());
        assertEquals("van der", n.getVons());
        assertEquals("Maria", n.getMiddles());
        // setName also accepts first-name-first order, and getName gives it back in
        // last-name-first form.
        n.setName("Anna Maria van der Berg, Jr.");
        assertEquals("van der Berg, Anna Maria, Jr.", n.getName());
        assertEquals("Berg", n.getLast());
        assertEquals("Jr.", n.getSuffix());
        // A single word fills only the last name, so getFirst stays null.
        n.setName("Plato");
        assertEquals("Plato", n.getName());
        assertNull(n.getFirst());
        // Esq. as a suffix makes the constructor throw, while Jr. was accepted above.
        assertThrows(Exception.class, () -> new EnglishName("Smith, John, Esq."));

        // Argument order is last, first, middles, suffix, vons; clearing vons and suffix leaves
        // "Ann Maria Berg".
        EnglishName p = new EnglishName("Berg", "Anna", "Maria", "Jr.", "van der");
        assertEquals("van der Berg, Anna Maria, Jr.", p.getName());
        p.setFirst("Ann");
        p.setVons(null);
        p.setSuffix(null);
        assertEquals("Ann Maria Berg", p.getFNF());
        // A Hashtable with last and first keys also builds a name.
        Hashtable h = new Hashtable();
        h.put("last", "Berg");
        h.put("first", "Anna");
        assertEquals("Berg, Anna", new EnglishName(h).getName());
        assertEquals("Anna Berg", new EnglishName("Berg", "Anna").toFNF());
    }

    @Test
    void errorRecordChecksInput() {
        ErrorRecord r = new ErrorRecord();
        // 255 characters pass with no explicit limit. The three-argument form sets the limit, so
        // abc against 2 records an error.
        r.checkString("s", "x".repeat(255));
        r.checkStrings(new Entity(), "a,b");
        assertTrue(r.isEmpty());
        r.checkString("s", "abc", 2);
        assertFalse(r.isEmpty());
        // With an explicit format, a good date comes back as yyyy-mm-dd and a blank or unparseable
        // one as "". The one-argument form accepts MM/dd/yyyy, MMM yyyy or yyyy, fills a missing
        // day with 1, and returns null for blank or bad input such as month 13.
        assertEquals("1990-01-02", r.checkDate("d", "01/02/1990", Utility.mdyDateFormat));
        assertEquals("", r.checkDate("d", "", Utility.mdyDateFormat));
        assertEquals("", r.checkDate("d", "soon", Utility.mdyDateFormat));
        assertEquals("1990-03-01", r.checkDate("e", "Mar 1990"));
        assertNull(r.checkDate("e", ""));
        assertNull(r.checkDate("e", "soon"));
        assertNull(r.checkDate("e", "13/01/1990"));
        r.addWarning("w", "careful");
        String html = r.toHtml();
        assertTrue(html.contains("<dt>s</dt>\n<dd>s length (3) is greater than maximum allowed (2</dd>"), html);
        assertTrue(html.contains("<dd>Should be of the form: MM/dd/yyyy</dd>"), html);
        assertTrue(html.contains("<dd>Should be of form: MM/dd/yyyy or MMM yyyy or yyyy</dd>"), html);
        // Warnings are listed under a separate heading after the errors.
        assertTrue(html.contains("<h1>Warnings</h1>\n<dl><dt>w</dt>\n<dd>careful</dd>"), html);
    }

    @Test
    void errRecordKeepsErrorsAndWarningsApart() {
        ErrRecord r = new ErrRecord();
        assertTrue(r.isEmpty());
        // An empty record renders as "".
        assertEquals("", r.toHtml());
        r.addWarning("w", "careful");
        assertTrue(r.isOK());
        assertFalse(r.isEmpty());
        // add takes either a message or an exception, and the exception shows through its
        // toString.
        r.add("f", "bad");
        r.add("f", new IllegalStateException("worse"));
        assertFalse(r.isOK());
        String html = r.toHtml();
        // Errors come first inside a table with a light red background; toHtml(null) leaves out
        // that colour.
        assertTrue(html.startsWith("<table border=\"0\" bgcolor=\"#FFD0D0\"><tr><td>\n<h1>Errors</h1>\n<dl>\n<dt>f</dt>\n"
            + "<dd>bad</dd>\n<dd>java.lang.IllegalStateException: worse</dd>\n"), html);
        assertTrue(html.contains("<h1>Warnings</h1>\n<dl>\n<dt>w</dt>\n<dd>careful</dd>"), html);
        assertFalse(r.toHtml(null).contains("bgcolor"));
    }

    @Test
    void utilityConvertsAndEncodes() {
        // toDSql accepts mm/dd/yyyy and MMM yyyy and gives "" for text it cannot read. toDmdy
        // gives "" for null and day and month 01 for a bare year.
        assertEquals("1990-01-02", Utility.toDSql("01/02/1990"));
        assertEquals("1990-03-01", Utility.toDSql("Mar 1990"));
        assertEquals("", Utility.toDSql("soon"));
        assertEquals("", Utility.toDmdy(null));
        assertEquals("01/01/1990", Utility.toDmdy("1990"));
        assertNull(Utility.parseDate(""));
        // parseDate returns null rather than throwing for blank or impossible dates.
        assertNull(Utility.parseDate("1990-13-01"));
        assertEquals(java.time.LocalDate.now().toString(), Utility.todaySql());
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", Utility.HTMLEncode("<a href=\"x\">&"));
        assertEquals("'O''Neil'", Utility.SQLEncode("O'Neil"));
        // split trims each piece and drops empty ones.
        assertEquals(List.of("a", "b", "c"), Utility.split("a, b,,c", ","));
        assertEquals("a,b,c", Utility.concatenate(List.of("a", "b", "c"), ","));
        assertEquals("a b", Utility.concatenate(List.of("a", "b")));
        // Without a separator the pieces are joined with a space, and a null list gives "".
        assertEquals("", Utility.concatenate(null, ","));
        assertEquals("Person", Utility.toCapitalized("person"));
        assertNull(Utility.toCapitalized(null));
        // isNull treats null and "" alike, while a single space counts as a value.
        assertTrue(Utility.isNull("") && Utility.isNull(null) && Utility.isNotNull(" "));
    }

    @Test
    void datesConvertRightOnManyThreads() throws Exception {
        // Four tasks, each with its own day and month (01 to 04), make 2000 round trips. A task
        // that sees a wrong value returns that pair instead of ok.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> results = new ArrayList<>();
        for (int t = 1; t <= 4; t++) {
            String day = "0" + t;
            results.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    String sql = Utility.toDSql(day + "/" + day + "/1990"), mdy = Utility.toDmdy("1990-" + day + "-" + day);
                    if (!sql.equals("1990-" + day + "-" + day) || !mdy.equals(day + "/" + day + "/1990")) return sql + " " + mdy;
                }
                return "ok";
            }));
        }
        // get rethrows anything a task threw, which fails the test.
        for (Future<String> f : results) assertEquals("ok", f.get());
        pool.shutdown();
    }
}
