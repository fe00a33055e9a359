/*
 * Builds parameterized insert, update, insert-or-update, delete and select SQL for the table this
 * object names, and binds the matching values to a PreparedStatement. Each get*Script method turns
 * a ScriptParams map into SQL with ? placeholders, and the matching set*Params method walks the
 * same keys with the same filters, so value positions line up with the placeholders. Callers
 * should pass the same params instance, unchanged, to both calls. Key columns form each where
 * clause, in their declared order. Column names are stored lowercased, dates are bound as
 * Timestamps and strings are trimmed.
 */
package com.renvevex.ims.fa.core.dbinit;

import com.renvevex.ims.fa.core.dbinit.impl.ColumnCompareImpl;
import com.renvevex.ims.fa.core.dbinit.util.BaseDbMetaDataObject;
import com.renvevex.ims.fa.core.dbinit.util.ColumnCompare;
import com.renvevex.ims.fa.core.dbinit.util.DbMetaContext;
import com.renvevex.ims.fa.core.dbinit.util.ScriptAction;
import com.renvevex.ims.fa.core.dbinit.util.ScriptObject;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class Dml extends BaseDbMetaDataObject {
  /** 关键字段 */
  private String[] keyColumns = new String[0];

  /** 比较字段,新引入的字段,便于不同比较,控制*/
  private String[] compareColumns = new String[0];

  /** 修改字段 */
  private String[] updateColumns = new String[0];

  /** 参数容器 */
  private Collection<ScriptParams> params = new ArrayList<>(16);

  /** 字段比较引擎 */
  private ColumnCompare columnCompare = new ColumnCompareImpl();

  /** 脚本缺省是否缓存 */
  private boolean cacheMode = false;

  /**
   * Uses the table name as both constructor arguments of the base object.
   */
  public Dml(String name) {
    super(name, name);
  }
  
  /**
   * Same as the one-argument form, then attaches the given metadata context.
   */
  public Dml(String name, DbMetaContext context) {
    super(name, name);
    this.setDbMetaContext(context);
  }

  public void remove(ScriptParams params) {
    this.params.remove(params);
  }

  /**
   * Returns the same instance it stores, so a caller can fill it in after adding it.
   */
  public ScriptParams add(ScriptParams params) {
    this.params.add(params);
    return params;
  }

  public Collection<ScriptParams> getParams() {
    return this.params;
  }

  public String[] getKeyColumns() {
    return keyColumns != null ? keyColumns : new String[0];
  }

  /**
   * Copies the array so later changes to the caller's array don't reach this object, then
   * lowercases each name; a null element throws NullPointerException. ArrayUtils.contains compares
   * with equals, so a params key written in another case is not recognised as a key column.
   */
  public void setKeyColumns(String... keyColumns) {
    this.keyColumns = keyColumns != null ? Arrays.copyOf(keyColumns, keyColumns.length) : new String[0];

    if (this.keyColumns != null) {
      for (int i = 0; i < this.keyColumns.length; i++) {
        this.keyColumns[i] = this.keyColumns[i].toLowerCase();
      }
    }
  }

  public String[] getCompareColumns() {
    return compareColumns != null ? compareColumns : new String[0];
  }

  /**
   * Same copy-and-lowercase handling as setKeyColumns.
   */
  public void setCompareColumns(String... compareColumns) {
    this.compareColumns = compareColumns != null ? Arrays.copyOf(compareColumns, compareColumns.length) : new String[0];

    if (this.compareColumns != null) {
      for (int i = 0; i < this.compareColumns.length; i++) {
        this.compareColumns[i] = this.compareColumns[i].toLowerCase();
      }
    }
  }

  public String[] getUpdateColumns() {
    return updateColumns != null ? updateColumns : new String[0];
  }

  /**
   * Same copy-and-lowercase handling as setKeyColumns, which matters because update filtering
   * compares params keys against these names exactly.
   */
  public void setUpdateColumns(String... updateColumns) {
    this.updateColumns = updateColumns != null ? Arrays.copyOf(updateColumns, updateColumns.length) : new String[0];

    if (this.updateColumns != null) {
      for (int i = 0; i < this.updateColumns.length; i++) {
        this.updateColumns[i] = this.updateColumns[i].toLowerCase();
      }
    }
  }

  public ColumnCompare getColumnCompare() {
    return columnCompare;
  }

  public void setColumnCompare(ColumnCompare columnCompare) {
    this.columnCompare = columnCompare;
  }

  /**
   * Picks the builder from the params' script type, treating any type other than DELETE, UPDATE
   * and INSERT_OR_UPDATE as an insert. Returns null when the table name is empty or no key columns
   * are set.
   */
  public final ScriptObject getScript(ScriptParams params) {
    ScriptObject result = null;

    if (StringUtils.isNotEmpty(getName()) && getKeyColumns().length > 0) {
      if (ScriptType.DELETE == params.getScriptType()) {
        result = getDeleteScript(params);
      }
      else if (ScriptType.UPDATE == params.getScriptType()) {
        result = getUpdateScript(params);
      }
      else if (ScriptType.INSERT_OR_UPDATE == params.getScriptType()) {
        // Insert is built first because it may add global_id to params; the update text built
        // next leaves that column out so the existing row keeps its identifier.
        ScriptObject insertScriptObject = getInsertScript(params);
        ScriptObject updateScriptObject = getUpdateScript(params);

        // The combined object carries the insert text as its main SQL and the update text as
        // additional SQL, and is labelled as an insert with the key values, e.g. "insert(5)".
        ScriptObject scriptObject = new ScriptObject(ScriptAction.DML,
            insertScriptObject.getSql(), "insert" + getkeyValues(params), params);
        scriptObject.setAdditionSql(updateScriptObject.getSql());

        result = scriptObject;
      }
      else {
        result = getInsertScript(params);
      }
    }

    return result;
  }

  // TODO:未实现
  public ScriptObject getCompareSelectSql(ScriptParams params) {
    ScriptObject result = null;

    return result;
  }

  /**
   * Selects the key and compare columns, each once. Because they pass through a HashSet, their
   * order in the select list need not follow the declared order. The where clause lists the keys
   * in declared order, matching setSelectParams.
   */
  public final ScriptObject getSelectScript(ScriptParams params) {
    int i = 1;
    Set<String> columnList = new HashSet<>();
    
    if (getKeyColumns().length > 0) {
      for (String column : getKeyColumns()) {
        if (!columnList.contains(column)) {
          columnList.add(column);
        }
      }
    }
    
    if (getCompareColumns().length > 0) {
      for (String column : getCompareColumns()) {
        if (!columnList.contains(column)) {
          columnList.add(column);
        }
      }
    }
    
    StringBuilder sBuilder = new StringBuilder();

    sBuilder.append("select ");
    // i counts the columns written so far, so a comma follows every column but the last; e.g.
    // columns {id, name} give "select id,name".
    for (String column : columnList) {
      sBuilder.append(column);

      if (i < columnList.size()) {
        sBuilder.append(",");
      }

      i++;
    }
    sBuilder.append(" from ");
    sBuilder.append(getName());
    sBuilder.append("\n");
    sBuilder.append("where ");

    i = 1;
    for (String keyColumn : getKeyColumns()) {
      sBuilder.append(keyColumn + " = ?");

      if (i < getKeyColumns().length) {
        sBuilder.append(" and ");
      }

      i++;
    }

    return new ScriptObject(ScriptAction.DML, sBuilder.toString());
  }

  /**
   * Same select list as getSelectScript but with no where clause, returned as plain text.
   */
  public final String getSelectAllScript() {
    int i = 1;
    Set<String> columnList = new HashSet<>();
    
    if (getKeyColumns().length > 0) {
      for (String column : getKeyColumns()) {
        if (!columnList.contains(column)) {
          columnList.add(column);
        }
      }
    }
    
    if (getCompareColumns().length > 0) {
      for (String column : getCompareColumns()) {
        if (!columnList.contains(column)) {
          columnList.add(column);
        }
      }
    }
    
    StringBuilder sBuilder = new StringBuilder();

    sBuilder.append("select ");
    for (String column : columnList) {
      sBuilder.append(column);

      if (i < columnList.size()) {
        sBuilder.append(",");
      }

      i++;
    }
    sBuilder.append(" from ");
    sBuilder.append(getName());

    return sBuilder.toString();
  }

  /**
   * Mirrors getInsertScript, with the same key order and the same skipping of null values, so the
   * n-th non-null value fills the n-th ?. Call it after getInsertScript, because the global_id
   * that method may add must be in params for the counts to match.
   */
  public final void setInsertParams(PreparedStatement statment, ScriptParams params) throws SQLException {
    int index = 1;
    for (String key : params.asMap().keySet()) {
      if(params.asMap().get(key) == null) {
        continue;
      }
      
      statment.setObject(index++, getColumnValue(params, key));
    }
  }

  /**
   * Binds the set values with the same filter and key order as getUpdateScript, then the key
   * columns in declared order for the where clause. For example, keys {id}, update columns {name}
   * and params {id, name, updated_by} bind name, then updated_by, then id.
   */
  public final void setUpdateParams(PreparedStatement statment, ScriptParams params) throws SQLException {
    int index = 1;

    if (getUpdateColumns().length > 0) {
      for (String key : params.asMap().keySet()) {
        boolean pass = !ArrayUtils.contains(getKeyColumns(), key)
            && !"created_by".equals(key) && !"created_date".equals(key)
            && (ArrayUtils.contains(getUpdateColumns(), key) || "updated_by".equals(key) || "updated_date".equals(key));

        if (pass) {
          statment.setObject(index++, getColumnValue(params, key));
        }
      }
    }
    else {
      for (String key : params.asMap().keySet()) {
        if (isSkippedWithoutUpdateColumns(params, key)) {
          continue;
        }
        
        statment.setObject(index++, getColumnValue(params, key));
      }
    }

    for (String keyColumn : getKeyColumns()) {
      statment.setObject(index++, getColumnValue(params, keyColumn));
    }
  }

  /**
   * Binds only the key values, in declared order. That is also the where-clause order of the
   * select script, so setSelectParams reuses it.
   */
  public final void setDeleteParams(PreparedStatement statment, ScriptParams params) throws SQLException {
    int index = 1;

    for (String keyColumn : getKeyColumns()) {
      statment.setObject(index++, getColumnValue(params, keyColumn));
    }
  }

  public final void setSelectParams(PreparedStatement statment, ScriptParams params) throws SQLException {
    setDeleteParams(statment, params);
  }

  /**
   * Adds a generated global_id to params when absent, so calling it changes the params passed in.
   * Null-valued entries get neither a column nor a placeholder; e.g. with map order id, name,
   * global_id and name null, it yields "insert into t(id,global_id)" and "values(?,?)".
   */
  protected ScriptObject getInsertScript(ScriptParams params) {
    StringBuilder sBuilder = new StringBuilder();

    sBuilder.append("insert into ");
    sBuilder.append(getName());
    sBuilder.append("(");

    StringBuilder columnList = new StringBuilder();
    StringBuilder valueList = new StringBuilder();

    if (!params.exists("global_id")) {
      params.setString("global_id", UUID_HELPER.next());
    }

    for (String key : params.asMap().keySet()) {
      if(params.asMap().get(key) == null) {
        continue;
      }
      
      if (columnList.length() == 0) {
        columnList.append(key);
        valueList.append("?");
      }
      else {
        columnList.append(",");
        columnList.append(key);

        valueList.append(",");
        valueList.append("?");
      }
    }

    sBuilder.append(columnList.toString());
    sBuilder.append(")");
    sBuilder.append("\n");

    sBuilder.append("values(");
    sBuilder.append(valueList.toString());
    sBuilder.append(")");

    sBuilder.append("\n");

    return new ScriptObject(ScriptAction.DML, sBuilder.toString(), "insert" + getkeyValues(params), params);
  }

  /**
   * Produces "update t set a = ?, b = ?" followed by "where k1 = ? and k2 = ?". The set columns
   * depend on whether update columns are configured, and setUpdateParams binds the where keys
   * last.
   */
  protected ScriptObject getUpdateScript(ScriptParams params) {
    StringBuilder sBuilder = new StringBuilder();
    StringBuilder columnList = new StringBuilder();

    sBuilder.append("update ");
    sBuilder.append(getName());
    sBuilder.append(" set ");

    int i = 1;
    if (getUpdateColumns().length > 0) {
      for (String key : params.asMap().keySet()) {
        // Key columns and created_by/created_date are never set. An update column is set even when
        // its value is null, and updated_by/updated_date are set whenever present in params.
        boolean pass = !ArrayUtils.contains(getKeyColumns(), key)
            && !"created_by".equals(key) && !"created_date".equals(key)
            && (ArrayUtils.contains(getUpdateColumns(), key) || "updated_by".equals(key) || "updated_date".equals(key));

        if (pass) {
          if (columnList.length() == 0) {
            columnList.append(key + " = ?");
          }
          else {
            columnList.append(", " + key + " = ?");
          }
        }
        i++;
      }
    }
    else {
      // Without update columns, every non-key column except created_by/created_date (and global_id
      // for insert-or-update) is written, nulls included.
      for (String key : params.asMap().keySet()) {
        if (isSkippedWithoutUpdateColumns(params, key)) {
          continue;
        }

        if (columnList.length() == 0) {
          columnList.append(key + " = ?");
        }
        else {
          columnList.append(", " + key + " = ?");
        }

        i++;
      }
    }

    sBuilder.append(columnList.toString());
    sBuilder.append("\n");

    sBuilder.append("where ");

    i = 1;
    for (String keyColumn : getKeyColumns()) {
      sBuilder.append(keyColumn + " = ?");

      if (i < getKeyColumns().length) {
        sBuilder.append(" and ");
      }

      i++;
    }

    return new ScriptObject(ScriptAction.DML, sBuilder.toString(), "update" + getkeyValues(params), params);
  }

  /**
   * Deletes by key only; e.g. keys {id, code} give "delete from t" and "where id = ? and code =
   * ?".
   */
  protected ScriptObject getDeleteScript(ScriptParams params) {
    StringBuilder sBuilder = new StringBuilder();

    sBuilder.append("delete from ");
    sBuilder.append(getName());
    sBuilder.append("\n");

    sBuilder.append("where ");
    int i = 1;

    for (String keyColumn : getKeyColumns()) {
      sBuilder.append(keyColumn + " = ?");

      if (i < getKeyColumns().length) {
        sBuilder.append(" and ");
      }

      i++;
    }

    return new ScriptObject(ScriptAction.DML, sBuilder.toString(), "delete" + getkeyValues(params), params);
  }

  /**
   * Builds the label for script objects from the key values in declared order, with strings
   * trimmed and dates shown as Timestamps. A null or absent value leaves an empty slot, e.g. id=5
   * with code absent gives "(5,)".
   */
  public String getkeyValues(ScriptParams params) {
    StringBuilder sBuilder = new StringBuilder();
    sBuilder.append("(");

    int i = 1;

    for (String keyColumn : getKeyColumns()) {
      sBuilder.append(params.getObject(keyColumn) != null ? getColumnValue(params, keyColumn) : "");

      if (i < getKeyColumns().length) {
        sBuilder.append(",");
      }

      i++;
    }

    sBuilder.append(")");

    return sBuilder.toString();
  }

  public boolean isCacheMode() {
    return cacheMode;
  }

  public void setCacheMode(boolean cacheMode) {
    this.cacheMode = cacheMode;
  }

  /**
   * Without update columns, the update text and the values bound to it both leave out the key
   * columns, created_by/created_date and, for insert-or-update, global_id, so they stay aligned.
   */
  private boolean isSkippedWithoutUpdateColumns(ScriptParams params, String key) {
    return ArrayUtils.contains(getKeyColumns(), key) || "created_by".equals(key) || "created_date".equals(key)
        || ("global_id".equals(key) && ScriptType.INSERT_OR_UPDATE == params.getScriptType());
  }

  /**
   * Converts any java.util.Date, including its java.sql subclasses, to a Timestamp of the same
   * millisecond, and trims strings so surrounding spaces are not written. Other values pass
   * through unchanged.
   */
  private Object getColumnValue(ScriptParams params, String columnName) {
    Object value = params.getObject(columnName);
    
    if (value != null && value instanceof Date) {
      return new Timestamp(((Date) value).getTime());
    }
    else if(value != null && value instanceof String) {
      return value.toString().trim();
    }

    return value;
  }
}
