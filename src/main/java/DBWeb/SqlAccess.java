package DBWeb;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

/**
 * Encapsulates JDBC access to a database looked up through JNDI.
 **/

public class SqlAccess {
  String dbName;
  Context env = null;
  DataSource source = null;
  Connection con = null;
  Statement stmt = null;
  PreparedStatement pstmt = null;
  ResultSet rs = null;
  ArrayList stmts = new ArrayList();

  public static boolean debug = false;
  public static boolean superdebug = false;

  public SqlAccess() throws NamingException, SQLException {
    this("jdbc/admin");
  }

  public SqlAccess(String name) throws NamingException, SQLException {
    dbName = name;
    env = (Context)(new InitialContext()).lookup("java:comp/env");
    source = (DataSource)env.lookup(dbName);
    con = source.getConnection(); 
  }

  public void close() {
    try {
      if (stmt != null) {
	stmt.close();
	stmt = null;
      }
      Iterator it = stmts.iterator();
      while (it.hasNext()) {
	Statement s = (Statement)it.next();
	s.close();
      }
      stmts.clear();
      if (con != null) {
	con.close();
	con = null;
      }
    }
    catch (SQLException sqle) {
      System.err.println("Error closing SqlAccess: " + sqle);
    }
  }

  public void closePStmt() {
    if (pstmt != null) {
      try {
	pstmt.close();
      }
      catch (SQLException sqle) {
	System.err.println("Error closing PreparedStatement " + pstmt + ":" + sqle);
      }
      pstmt = null;
    }
  }

  public void closeRs() {
    if (rs != null) {
      try {
	rs.close();
      }
      catch (SQLException sqle) {
	System.err.println("Error closing ResultSet " + rs + ":" + sqle);
      }
      rs = null;
    }
  }

  public void closeStmt() {
    if (stmt != null) {
      try {
	stmt.close();
      }
      catch (SQLException sqle) {
	System.err.println("Error closing Statement " + stmt + ":" + sqle);
      }
      stmt = null;
    }
  }

  /**
   * Delete an Entity from the database, as identified by a Model.
   **/
  public void delete(EntityModel model, Entity e) {
    boolean autocommit = false;
    boolean changedAC = false;
    try {
      autocommit = con.getAutoCommit();
      changedAC = true;
      con.setAutoCommit(false);
      stmt = con.createStatement();

      // delete the base Entity
      String sqlDelete = model.toSqlDelete(e);
      if (debug) e.addWarning("sql", sqlDelete);
      int updateCount = stmt.executeUpdate(sqlDelete);
      if (updateCount != 1) {
	e.addWarning("database", "When deleting Entity " + e + ", " + updateCount + " records (!=1) were affected in " + model.baseTable);
      }
      // delete the details
      Iterator it = model.details.iterator();
      while (it.hasNext()) {
	DetailModel detail = (DetailModel)it.next();
	sqlDelete = detail.toSqlDelete(e.getS(model.keyName));
	if (debug) e.addWarning("sql", sqlDelete);
	updateCount = stmt.executeUpdate(sqlDelete);
      }

      con.commit();
    }
    catch (SQLException sqle) {
      e.addError("sql", sqle.toString());
      try {
	con.rollback();
      }
      catch (SQLException sqle2) {
	e.addError("rollback", sqle2.toString());
      }
    }
    finally {   // restore the connection to its initial state
      if (changedAC) {
	try { 
	  con.setAutoCommit(autocommit);
	}
	catch (Exception ex) {
	}
      }
    
      closeStmt();
      closePStmt();
    }
  }

  /**
   * Perform inserts for all tables described by a detail model.
   * @throws SQLException, but does not do a rollback.
   **/
  private void doDetailInserts(ArrayList details, Entity e, 
			       String id) 
    throws SQLException {
    // do the details; remember -- values of a detail may be null
    Iterator it = details.iterator();
    while (it.hasNext()) {
      DetailModel detail = (DetailModel)it.next();
      ArrayList values = e.getP(detail.name);
      if ((values == null) || values.isEmpty()) continue;
      // prepare a statement for update
      String insert = detail.toSqlInsert();
      if (debug) e.addWarning("sql", insert);
      pstmt = con.prepareStatement(insert);
      Iterator vi = values.iterator();
      while (vi.hasNext()) {
	String next = (String)vi.next();
	pstmt.setString(1,id);
	pstmt.setString(2,next);
	if (debug) e.addWarning("sql", "Prepare (" + id + "," + next + ")");
	int updCount = pstmt.executeUpdate();
	if (updCount != 1) {
	  e.addWarning("database", "When inserting details\n" + detail.toString() + ", " +
		       updCount + " records (!=1) were updated in " + 
		       detail.baseTable);
	}
      }
      closePStmt();
      pstmt = null;
    }
  }

  /**
   * Read the metadata for a table in this database.
   **/
  public SqlTable getSqlTable(String tableName) {
    try {
      stmt = con.createStatement();
      rs = stmt.executeQuery("select * from " + tableName);
      ResultSetMetaData rmd = rs.getMetaData();
      int colCount = rmd.getColumnCount();
      String[] columnNames = new String[colCount];
      int[] javaTypes = new int[colCount];
      String[] javaTypeNames = new String[colCount];
      int[] typeDisplaySizes = new int[colCount];
      int[] typePrecisions = new int[colCount];
      for (int i = 0; i < colCount; i++) {
	columnNames[i] = rmd.getColumnName(i+1);
	javaTypes[i] = rmd.getColumnType(i+1);
	javaTypeNames[i] = rmd.getColumnTypeName(i+1);
	typeDisplaySizes[i] = rmd.getColumnDisplaySize(i+1);
	typePrecisions[i] = rmd.getPrecision(i+1);
      }
      SqlTable table = new SqlTable(tableName, 
				    columnNames,
				    javaTypes,
				    javaTypeNames,
				    typeDisplaySizes,
				    typePrecisions);
      return table;
    }
    catch (SQLException sqle) {
      System.err.println("Error reading table " + tableName + ": " + sqle);
    }
    finally {
      closeRs();
      closeStmt();
    }
    return null;
  }

  /**
   * Take a user-entered entity and INSERT it into the database.  Do
   * all details as well.  Provide warnings if more than 1 row is
   * updated.  Place the key in the user-entered entity (this is an
   * incidental but useful side effect: normally you have a reason
   * for doing an insert...).
   **/
  public void insert(EntityModel model, Entity e) {
    boolean autocommit = false;
    boolean changedAC = false;
    try {
      autocommit = con.getAutoCommit();
      changedAC = true;
      con.setAutoCommit(false);
      stmt = con.createStatement();

      // do the main insert
      String sqlInsert = model.toSqlInsert(e);
      if (debug) e.addWarning("sql", sqlInsert);
      int updateCount = stmt.executeUpdate(sqlInsert);
      if (updateCount != 1) {
	e.addWarning("database", "When inserting Entity " + e + ", " + updateCount + " records (!=1) were updated in " + model.baseTable);
      }

      if (debug) e.addWarning("sql", "select last_insert_id() id");
      rs = stmt.executeQuery("select last_insert_id() id");
      if (rs.next()) {
	e.put(model.keyName, rs.getString(1));
      }
      else {
	e.addWarning("sql", "Failed to get auto_increment key for " + e + 
		     " when updating " + model.baseTable);
      }

      closeRs();

      doDetailInserts(model.details, e, e.getS(model.keyName));
      con.commit();
    }
    catch (SQLException sqle) {
      e.addError("sql", sqle.toString());
      try {
	con.rollback();
      }
      catch (SQLException sqle2) {
	e.addError("rollback", sqle2.toString());
      }
    }
    finally {   // restore the connection to its initial state
      if (changedAC) {
	try { 
	  con.setAutoCommit(autocommit);
	}
	catch (Exception ex) {
	}
      }
    
      closeStmt();
      closePStmt();
    }
  }

  /**
   * Decide what to do with the result of getting user information,
   * which a servlet gets from a Entity.  Return the Entity.
   **/
  public Entity process(EntityModel model, Entity e) {
    String submit = e.get("submit");
    Entity ret = null;
    String typ = "Enter";
    String msg = "";
    if (submit == null) { // maybe it's a retrieve...
      // is there a key?
      Entity oldInfo = e;
      if (e.get(model.keyName) == null) {
	msg = "Enter new " + model.baseTable + " information";
      }
      else {
	String eid = e.getS(model.keyName);
	Entity oldInfo2 = retrieve(model, eid);
	if (oldInfo2 == null) {
	  // the ID is bad, so error
	  e.addError("retrieve", "No entity identified by " + model.keyName + 
		     "=" + eid + " exists in table " + model.baseTable + 
		     ".");
	}
	else {
	  oldInfo2.defaultFrom(oldInfo);
	  oldInfo = oldInfo2;
	  typ = "Update";
	}
	msg = "Update " + model.baseTable + " information";
	if (!oldInfo.isOK()) {
	  msg = "Error in retrieving " + model.baseTable + " information.";
	}
      }
      ret = oldInfo;
    }
    else if (submit.equals("Enter")) {
      insert(model, e);
      ret = e;
      typ = "Update";
      msg = Utility.toCapitalized(model.baseTable) 
	+ " information entered";
      if (!e.isOK()) {
	msg = "Error in entering " + model.baseTable + " information.";
      }
    }
    else if (submit.equals("Update")) {
      update(model, e);
      ret = e;
      typ = "Update";
      msg = Utility.toCapitalized(model.baseTable) 
	+ " information updated";
      if (!e.isOK()) {
	msg = "Error in updating " + model.baseTable + " information.";
      }
    }
    else if (submit.equals("Delete")) {
      delete(model, e);
      ret = e;
      ret.put(model.keyName, null);
      msg = Utility.toCapitalized(model.baseTable) 
	+ " information deleted; you may Enter it again";
      if (!e.isOK()) {
	msg = "Error in deleting " + model.baseTable + " information.";
      }
    }
    else {
      e.addError("submit", "Don't know how to " + submit + ".");
      ret = e;
      msg = "Unrecognized request";
    }
    ret.put("action-type", typ);
    ret.put("head-msg", msg);
    if (model.asName) {
      EnglishName name = new EnglishName(ret);
      ret.put("fullname", name.toString());
      ret.put("fullFNF", name.toFNF());
    }
    return ret;
  }

  /**
   * Make an Entity out of a request, process it with a Model, and
   * return the resulting Entity.
   **/
  public Entity process(EntityModel model, HttpServletRequest req) {
    return process(model, new Entity(req));
  }

  public static Entity process(String databaseName, EntityModel model, HttpServletRequest req) {
    SqlAccess sa = null;
    Entity newEntity = null;
    try {
      sa = new SqlAccess(databaseName); //  open database connection
      newEntity = sa.process(model, req);
    }
    catch (Exception e) {
      newEntity = new Entity();
      newEntity.addError("SqlAccess", e.toString());
    }
    finally {
      if (sa != null) sa.close(); // regardless of outcome, destroy the instance
    }
    return newEntity;
  }

  /**
   * Read information out of the database, as identified by a Model.
   * Returns null if no row has the given id.
   **/
  public Entity retrieve(EntityModel model, String id) {
    if (superdebug) {
      System.out.println("Retrieve " + ("id=" + id) + "\n" + model.toString());
    }
    Entity ret = null;
    try {
      stmt = con.createStatement();
      String sql = model.toSql(id);
      rs = stmt.executeQuery(sql);
      if (rs.next()) {
	ret = new Entity(rs);	
	if (debug) ret.addWarning("sql", sql);
	if (debug) ret.addWarning("retrieve model", model.toString());
      }
      else {
	return null;
      }
      closeRs();
      Iterator it = model.details.iterator();
      while (it.hasNext()) {
	DetailModel dtl = (DetailModel)it.next();
	sql = dtl.toSql(id);
	if (debug) ret.addWarning("sql", sql);
	rs = stmt.executeQuery(sql);
	while (rs.next()) {
	  ret.add(dtl.name, rs.getString(1));
	}
	closeRs();
      }
      if (model.asName) {
	EnglishName name = new EnglishName(ret);
	ret.put("fullname", name.toString());
	ret.put("fullFNF", name.toFNF());
      }
      return ret;
    }
    catch (SQLException e) {
      if (ret == null) ret = new Entity();
      ret.addError("SQLException", e.toString());
      if (debug) e.printStackTrace();
      return ret;
    }
    finally {
      closeStmt();
    }
  }

  /**
   * Read the first row returned by an SQL query as an Entity.
   * Returns null if the query yields no rows.
   **/
  public Entity retrieve(String sql) {
    Entity ret = null;
    try {
      stmt = con.createStatement();
      rs = stmt.executeQuery(sql);
      if (rs.next()) {
	ret = new Entity(rs);	
	if (debug) ret.addWarning("sql", sql);
      }
      return ret;
    }
    catch (SQLException e) {
      ret = new Entity();
      ret.addError("SQLException", e.toString());
      if (debug) ret.addWarning("sql", sql);
      return ret;
    }
    finally {
      closeRs();
      closeStmt();
    }
  }

  /**
   * Read all information for a class out of the database.
   **/
  public ArrayList retrieveAll(EntityModel model) {
    ArrayList ret = retrieveAll(model.toSql());
    if (model.asName && ret != null) {
      Iterator it = ret.iterator();
      while (it.hasNext()) {
	Entity e = (Entity)it.next();
	EnglishName name = new EnglishName(e);
	e.put("fullname", name.toString());
	e.put("fullFNF", name.toFNF());
      }
    }
    return ret;
  }

  /**
   * Return an ArrayList of Entity objects, one for each row returned
   * by the given SQL query, or null if the query fails.
   **/
  public ArrayList retrieveAll(String sql) {
    try {
      stmt = con.createStatement();
      ArrayList all = new ArrayList();
      if (debug) System.out.println("RetrieveAll sql: " + sql);
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
	Entity e = new Entity(rs);
	all.add(e);
      }
      return all;
    }
    catch (SQLException e) {
      System.out.println(e.toString());
      e.printStackTrace();
    }
    finally {
      closeRs();
      closeStmt();
    }
    return null;
  }

  public ArrayList retrieveMeta() {
    try {
      stmt = con.createStatement();
      DatabaseMetaData dmd = con.getMetaData();
      ArrayList alltables = new ArrayList();
      rs = dmd.getTables(null, null, null, new String[]{"TABLE"});
      while (rs.next()) {
	Entity e = new Entity(rs);
	alltables.add(e);
      }
      return alltables;
    }
    catch (SQLException e) {
      System.err.println("Error reading tables: " + e);
    }
    finally {
      closeRs();
      closeStmt();
    }
    return null;
  }

  /**
   * Take a user-entered entity and UPDATE it into the database.  Do
   * all details as well.  Provide warnings if more than 1 row is
   * updated.
   **/
  public void update(EntityModel model, Entity e) {
    boolean autocommit = false;
    boolean changedAC = false;
    try {
      autocommit = con.getAutoCommit();
      changedAC = true;
      con.setAutoCommit(false);
      stmt = con.createStatement();

      // update the base Entity
      String sqlUpdate = model.toSqlUpdate(e);
      if (debug) e.addWarning("sql", sqlUpdate);
      int updateCount = stmt.executeUpdate(sqlUpdate);
      if (updateCount > 1) {
	e.addWarning("database", "When updating Entity " + e + ", " + updateCount + " records (>1) were updated in " + model.baseTable);
      }
      // delete the details
      Iterator it = model.details.iterator();
      while (it.hasNext()) {
	DetailModel detail = (DetailModel)it.next();
	sqlUpdate = detail.toSqlDelete(e.getS(model.keyName));
	if (debug) e.addWarning("sql", sqlUpdate);
	updateCount = stmt.executeUpdate(sqlUpdate);

      }
      // replace details
      doDetailInserts(model.details, e, e.getS(model.keyName));
      con.commit();
    }
    catch (SQLException sqle) {
      e.addError("sql", sqle.toString());
      try {
	con.rollback();
      }
      catch (SQLException sqle2) {
	e.addError("rollback", sqle2.toString());
      }
    }
    finally {   // restore the connection to its initial state
      if (changedAC) {
	try { 
	  con.setAutoCommit(autocommit);
	}
	catch (Exception ex) {
	}
      }
    
      closeStmt();
      closePStmt();
    }
  }

}
