/*
 * Maps framework type names to java.sql.Types codes through a fixed, case-sensitive table built
 * once at class load. A name not in the table, including null, falls back to VARCHAR; DECIMAL maps
 * to DOUBLE, and DATETIME and TIMESTAMP share one code.
 */
package dorvizo.pi3000.framework.utility;

import java.util.HashMap;

public class DBIndependentTypeConverter {

  private static final HashMap<String, Integer> typeMap =
      new HashMap<String, Integer>();

  static {
    typeMap.put("CHAR", java.sql.Types.CHAR);
    typeMap.put("VARCHAR", java.sql.Types.VARCHAR);
    typeMap.put("INT32", java.sql.Types.INTEGER);
    typeMap.put("DECIMAL", java.sql.Types.DOUBLE);
    typeMap.put("DATETIME", java.sql.Types.TIMESTAMP);
    typeMap.put("TIMESTAMP", java.sql.Types.TIMESTAMP);
    typeMap.put("BLOB", java.sql.Types.BLOB);
    typeMap.put("CLOB", java.sql.Types.CLOB);
  }

  private DBIndependentTypeConverter() {

  }

  public static int dbIndependentTypeToDBType(String p_dbIndependentTypeID) {

    if (typeMap.containsKey(p_dbIndependentTypeID)) {
      return typeMap.get(p_dbIndependentTypeID);
    }

    else {
      return java.sql.Types.VARCHAR;
    }
  }

}
