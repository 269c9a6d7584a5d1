/*
 * Checks EntityModel and DetailModel without a database by comparing the SQL they generate with
 * exact strings. One test parses a spec string, one checks that malformed specs raise
 * ParseException, and one assembles the same model from constructors and addDetail calls and
 * requires identical output. The oneil row carries an apostrophe and a mm/dd/yyyy date, so quoting
 * and date conversion show up in every generated statement.
 */
package DBWeb;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import org.junit.jupiter.api.Test;

class EntityModelTest {
    /**
     * The key is 5. O'Neil appears as 'O''Neil' in SQL, and 01/02/1990 becomes '1990-01-02'
     * because born is marked =d.
     */
    static Entity oneil() {
        Entity e = new Entity();
        e.put("id", "5");
        e.put("last", "O'Neil");
        e.put("first", "Ann");
        e.put("born", "01/02/1990");
        return e;
    }

    @Test
    void modelFromSpecBuildsSql() throws Exception {
        EntityModel m = new EntityModel("person=n:id:last,first,born=d:cond",
            new String[] {"phone:person_id:number:phones:kind=home"});
        assertTrue(m.asName);
        assertEquals("select id,last,first,born from person where cond", m.toSql());
        // The key test goes before the model's own condition: where id='5' and cond.
        assertEquals("select id,last,first,born from person where id='5' and cond", m.toSql("5"));
        assertEquals("insert into person(id,last,first,born) values ('5','O''Neil','Ann','1990-01-02')", m.toSqlInsert(oneil()));
        assertEquals("update person set last='O''Neil',first='Ann',born='1990-01-02' where id='5' and cond", m.toSqlUpdate(oneil()));
        // Unlike update, delete leaves out the cond condition.
        assertEquals("delete from person where id='5'", m.toSqlDelete(oneil()));
        assertEquals("<EntityModel with base=person=n key=id fields=last,first,born=d condition=cond\n"
            + "    <detail baseTable=phone keyName=person_id fieldName=number name=phones\n"
            + "        <condition kind='home'>>>", m.toString());
        DetailModel d = m.details.get(0);
        // The detail name becomes the column alias, and the kind=home condition becomes an extra
        // where clause.
        assertEquals("select number phones from phone where person_id='5' and kind='home'", d.toSql("5"));
        // The key and value are left as ? placeholders, while the condition value is written
        // inline as a constant column.
        assertEquals("insert into phone(person_id,number,kind) values(?,?,'home')", d.toSqlInsert());
        assertEquals("delete from phone where person_id='5' and kind='home'", d.toSqlDelete("5"));
    }

    @Test
    void badSpecsThrowParseException() {
        assertThrows(ParseException.class, () -> new EntityModel("a:b:c:d:e"));
        assertThrows(ParseException.class, () -> new EntityModel("a:b:,"));
        // A detail needs at least table, key and field; six parts are one too many.
        assertThrows(ParseException.class, () -> new EntityModel("a:b:c", new String[] {"phone:person_id"}));
        assertThrows(ParseException.class, () -> new EntityModel("a:b:c", new String[] {"t:k:f:n:x:y"}));
        ParseException e = assertThrows(ParseException.class,
            () -> new EntityModel("a:b:c", new String[] {"a:bb:c:d:x"}));
        // "a:bb:c:d:" is 9 characters long, so offset 9 points at the start of the fifth part, x.
        assertEquals(9, e.getErrorOffset());
        // The four-argument constructor also rejects a field list that is only blank.
        assertThrows(ParseException.class, () -> new EntityModel("t", "k", " ", null));
    }

    @Test
    void modelFromPartsBuildsTheSameSql() throws Exception {
        EntityModel spec = new EntityModel("person:id:last,first:cond", new String[] {
            "phone:person_id:number:phones:kind=home", "fax:person_id:number", "email:person_id:address:emails"});
        // The spaces around the field list are trimmed, since the output must equal the spec's,
        // which has none.
        EntityModel m = new EntityModel("person", "id", " last,first ", "cond");
        DetailModel d = new DetailModel("phone", "person_id", "number", "phones");
        d.addCondition("kind", "home");
        m.addDetail(d);
        // The three-argument addDetail gives an unnamed detail, so its select has no alias, as the
        // last assertion checks.
        m.addDetail("fax", "person_id", "number");
        m.addDetail("email", "person_id", "address", "emails");
        assertEquals(spec.toString(), m.toString());
        assertEquals(spec.toSql(), m.toSql());
        assertEquals(spec.toSql("5"), m.toSql("5"));
        assertEquals(spec.toSqlInsert(oneil()), m.toSqlInsert(oneil()));
        assertEquals(spec.toSqlUpdate(oneil()), m.toSqlUpdate(oneil()));
        assertEquals("select number from fax where person_id='5'", m.details.get(1).toSql("5"));
    }
}
