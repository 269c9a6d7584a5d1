/*
 * Serves one page that handles an author form post and then shows the form again above a sorted
 * list of authors. init builds the EntityModel from a spec string and runs each statement of the
 * bundled schema script against the jdbc/admin DataSource, so the tables exist before the first
 * request. Each request goes through SqlAccess.process, whose returned Entity supplies the field
 * values, messages and action-type the form shows. A separate SqlAccess then loads every row and
 * the genre choices before any output is written. main binds the DataSource into JNDI under the
 * same name that init and SqlAccess look up.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;

import DBWeb.Entity;
import DBWeb.EntityComparator;
import DBWeb.EntityModel;
import DBWeb.HtmlCheckBox;
import DBWeb.HtmlSelector;
import DBWeb.SqlAccess;

/**
 * Example of DBWeb: one servlet that keeps the author table, with each author's genres held in a
 * link table whose choices come from the genre table. main() starts it in embedded Tomcat with the
 * JNDI DataSource jdbc/admin on MariaDB. Settings: port, db.host, db.port, db.name, db.user and
 * db.password, whose defaults point at localhost.
 */
public class AuthorServlet extends HttpServlet {
    /**
     * Set once in init and read by every request, so doPost relies on init having succeeded.
     */
    EntityModel model;

    /** Reads the model and applies schema.sql to the database. */
    public void init() throws ServletException {
        try {
            // The spec layout is the one EntityModelTest checks: table (=n sets asName), key
            // column, then fields, with =d marking a date. The detail links author_genre rows to
            // an author by author_id, holding genre_id values under the form name genres, which
            // doPost hands to the selector.
            model = new EntityModel("author=n:id:last,first,born=d,living",
                new String[] {"author_genre:author_id:genre_id:genres"});
            // The script is read from the classpath beside this class. If it is missing, the
            // failure is wrapped in the ServletException below.
            String schema = new String(getClass().getResourceAsStream("schema.sql").readAllBytes(), StandardCharsets.UTF_8);
            DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/admin");
            try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
                // Statement.execute takes one statement, so the script is split on every semicolon
                // and must use semicolons only to end statements.
                for (String sql : schema.split(";")) {
                    // Blank pieces, such as the text after the last semicolon, are skipped rather
                    // than sent as empty statements.
                    if (!sql.isBlank()) s.execute(sql);
                }
            }
        } catch (Exception e) {
            // A failure in model parsing, resource reading, JNDI lookup or SQL stops the servlet
            // from starting.
            throw new ServletException(e);
        }
    }

    /**
     * GET shares the POST path, so following a list link with ?id=N runs through process just as a
     * form post does.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    /** Processes the form, then shows it with the list of all authors. */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // This must happen before any parameter is read, which SqlAccess.process does next;
        // otherwise non-ASCII input decodes in the container's default charset.
        req.setCharacterEncoding("UTF-8");
        // Performs the submitted Enter, Update or Delete, or loads the row for an id. As
        // SqlAccessTest shows, database failures come back as errors on the returned Entity rather
        // than as exceptions.
        Entity e = SqlAccess.process("jdbc/admin", model, req);
        ArrayList rows;
        HtmlSelector genres;
        try {
            // The list and the genre choices share one SqlAccess, which is closed in finally even
            // when a query throws.
            SqlAccess sa = new SqlAccess();
            try {
                rows = sa.retrieveAll(model);
                genres = new HtmlSelector(sa, "select id, name from genre order by name", "id", "name");
            } finally {
                sa.close();
            }
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
        // Sorts in memory by last name, then by first name.
        rows.sort(new EntityComparator("last,first"));
        // Update means process loaded or kept an existing row, and that decides whether the hidden
        // id and the Update and Delete buttons are written.
        boolean update = "Update".equals(e.get("action-type"));

        resp.setContentType("text/html; charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("<html><head><title>Authors</title></head><body>");
        // getH escapes <, &, > and double quotes in each value, and toErrHtml gives an empty
        // string when nothing was recorded.
        out.println("<h1>" + e.getH("head-msg") + "</h1>" + e.toErrHtml());
        out.println("<form method=\"post\" action=\"" + req.getRequestURI() + "\">");
        // The hidden id makes a later Update or Delete post target this row. A new entry posts
        // without an id, so process treats it as Enter.
        if (update) out.println("<input type=\"hidden\" name=\"id\" value=\"" + e.getH("id") + "\">");
        out.println("<p>Last name <input name=\"last\" value=\"" + e.getH("last") + "\">");
        out.println("First name <input name=\"first\" value=\"" + e.getH("first") + "\">");
        out.println("<p>Born <input name=\"born\" value=\"" + e.getH("born") + "\"> (yyyy-mm-dd or mm/dd/yyyy)");
        // The box always submits value 1. It shows checked unless the field is null, blank or "0".
        out.println("<label>" + new HtmlCheckBox("living").toHtml(e) + " Living</label>");
        // The Entity's current genres are marked selected. 4 is the list height and the first true
        // allows several choices; false with null adds no extra first option.
        out.println("<p>Genres<br>" + genres.toHtml("genres", e.getP("genres"), 4, true, false, null));
        out.println(update ? "<p><input type=\"submit\" name=\"submit\" value=\"Update\">"
            + " <input type=\"submit\" name=\"submit\" value=\"Delete\">"
            : "<p><input type=\"submit\" name=\"submit\" value=\"Enter\">");
        out.println("</form><p><a href=\"" + req.getRequestURI() + "\">New author</a>");
        out.println("<h2>Authors</h2><ul>");
        for (Object o : rows) {
            Entity row = (Entity) o;
            // Each entry links back to this page with its id, which the GET path turns into an
            // edit form. fullname is filled in by retrieveAll, for example "Berg, Anna".
            out.println("<li><a href=\"?id=" + row.getH("id") + "\">" + row.getH("fullname") + "</a>");
        }
        out.println("</ul></body></html>");
    }

    /**
     * Starts embedded Tomcat on port 8080, or on the value of -Dport, with this servlet at the
     * root, and blocks until the server stops.
     */
    public static void main(String[] args) throws Exception {
        ContextResource ds = new ContextResource();
        ds.setName("jdbc/admin");
        ds.setType("org.mariadb.jdbc.MariaDbDataSource");
        // BeanFactory builds the MariaDbDataSource by creating an instance and setting its url
        // property from these values.
        ds.setProperty("factory", "org.apache.naming.factory.BeanFactory");
        // Host, port, database, user and password each come from a system property with a local
        // default. sessionVariables sets sql_mode for every session.
        ds.setProperty("url", "jdbc:mariadb://" + System.getProperty("db.host", "localhost") + ":"
            + System.getProperty("db.port", "3306") + "/" + System.getProperty("db.name", "dbweb")
            + "?user=" + System.getProperty("db.user", "dbweb") + "&password=" + System.getProperty("db.password", "dbweb")
            + "&sessionVariables=sql_mode=NO_ENGINE_SUBSTITUTION");

        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.getInteger("port", 8080));
        // Creates the default HTTP connector on the chosen port; without it, embedded Tomcat would
        // not listen.
        tomcat.getConnector();
        // Naming must be on before start so that java:comp/env lookups in init and SqlAccess
        // resolve.
        tomcat.enableNaming();
        Context ctx = tomcat.addContext("", null);
        // The context must load classes through this class's loader so that BeanFactory can find
        // the MariaDB driver.
        ctx.setParentClassLoader(AuthorServlet.class.getClassLoader());
        ctx.getNamingResources().addResource(ds);
        // Load-on-startup runs init, and with it the schema script, when Tomcat starts instead of
        // on the first request.
        Tomcat.addServlet(ctx, "authors", new AuthorServlet()).setLoadOnStartup(1);
        // "/" sends every path that is not otherwise mapped to this servlet.
        ctx.addServletMappingDecoded("/", "authors");
        tomcat.start();
        // Keeps the main thread alive until the server is shut down.
        tomcat.getServer().await();
    }
}
