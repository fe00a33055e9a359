/*
 * Holds the settings and data for a table component: column models that say which fields are shown
 * and how, the rows to display with their column descriptions, and string settings such as
 * multi-select, caching, primary keys and refresh behaviour. Nearly every setter returns the
 * component itself so calls can be chained. The overrides of the base setters narrow the return
 * type to TableComponent for the same reason. Rows come either as a list or from a DataTable, and
 * the DataTable form also replaces the row column descriptions.
 */
package com.renvevex.ims.fa.core.pda.component;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.BaseComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 表格组件
 *
 */
public class TableComponent extends BaseComponent {

   // 映射类
   public static class ColumnModel {
      /**
       * Leaves every field null. The four-argument constructor fills all fields but the label,
       * which only setLabel sets.
       */
      public ColumnModel() {
      }

      /**
       * The arguments come in the order name, hide, format code, format function. Label is not
       * among them and stays null until the five-argument addColModel sets it.
       */
      public ColumnModel(String name, String hide, String formatCode, String formatFunc) {
         this.name = name;
         this.formatCode = formatCode;
         this.hide = hide;
         this.formatFunc = formatFunc;
      }

      private String label;
      public String name;
      public String hide;
      public String formatCode;
      public String formatFunc;

      public String getLabel() {
         return label;
      }

      public void setLabel(String label) {
         this.label = label;
      }
   }

   private String multiSelect;

   public String getMultiSelect() {
      return multiSelect;
   }

   public TableComponent setMultiSelect(String multiSelect) {
      this.multiSelect = multiSelect;
      return this;
   }

   private String url;

   public String getUrl() {
      return url;
   }

   public TableComponent setUrl(String url) {
      this.url = url;
      return this;
   }

   /**
    * Sets the tag before anything else and starts with an empty column list, so addColModel can
    * append at once. Rows stay null until a setRows call.
    */
   public TableComponent() {
      this.setTag("table");
      colModels = new ArrayList<ColumnModel>();
   }

   /**
    * Same as the no-argument constructor but with the caller's tag. TableComponentHandler passes
    * "table" here.
    */
   public TableComponent(String tag) {
      colModels = new ArrayList<ColumnModel>();
      this.setTag(tag);
   }

   /**
    * 添加显示列集合
    * @param names 字段
    * @return
    */
   public TableComponent addColModelsList(String ...names){
      // Each name becomes a column with hide "n" and no format code or function, appended after
      // any columns already present. For example, addColModelsList("a", "b") adds two columns in
      // that order.
      for(String name : names){
         ColumnModel colModel = new ColumnModel(name, "n", null, null);
         colModels.add(colModel);
      }
      return this;
   }

   /**
    * 追加显示列
    * @param name 字段
    * @param hide 是否隐藏
    * @param formatCode 数据格式
    * @param formatFunc 格式化函数
    * @return
    */
   public TableComponent addColModel(String name, String hide, String formatCode, String formatFunc) {
      ColumnModel colModel = new ColumnModel(name, hide, formatCode, formatFunc);
      colModels.add(colModel);
      return this;
   }
   /**
    * 追加显示列
    * @param name 字段
    * @param hide 是否隐藏
    * @param formatCode 数据格式
    * @param formatFunc 格式化函数
    * @param label 标签
    * @return
    */
   public TableComponent addColModel(String name, String hide, String formatCode, String formatFunc,String label) {
      // Same as the four-argument form, except that the label is set on the new column after it is
      // constructed.
      ColumnModel colModel = new ColumnModel(name, hide, formatCode, formatFunc);
      colModel.setLabel(label);
      colModels.add(colModel);
      return this;
   }

   /**
    * 显示列映射集合
    */
   private List<ColumnModel> colModels;

   /**
    * Returns the live list, so changes the caller makes are seen by the component.
    */
   public List<ColumnModel> getColModels() {
      return colModels;
   }

   /**
    * Replaces the list outright, and the add methods then append to the given list. Passing null
    * makes any later add call throw NullPointerException.
    */
   public TableComponent setColModels(List<ColumnModel> colModels) {
      this.colModels = colModels;
      return this;
   }

   /**
    * 表格数据
    */
   private List<DataRow> rows;

   public List<DataRow> getRows() {
      return rows;
   }

   /**
    * Stores the given list itself, and a later setRows(DataTable) appends into this same list.
    */
   public TableComponent setRows(List<DataRow> rows) {
      this.rows = rows;
      return this;
   }

   /**
    * 行描述
    */
   private Collection<ColumnAttribute> rowColumns = new ArrayList<ColumnAttribute>();

   public Collection<ColumnAttribute> getRowColumns() {
      return rowColumns;
   }

   public TableComponent setRowColumns(Collection<ColumnAttribute> rowColumns) {
      this.rowColumns = rowColumns;
      return this;
   }

   /**
    * Appends rather than replaces: existing rows are kept, and a missing list is created with
    * capacity 16. For example, 3 rows already set plus a table of 2 rows gives 5 rows. The column
    * descriptions are replaced, though, so after two calls they describe only the second table. A
    * null table fails at getRows.
    */
   public TableComponent setRows(DataTable rowsDataTable) {
      if (rows == null) {
         rows = new ArrayList<DataRow>(16);
      }
      for (DataRow row : rowsDataTable.getRows()) {
         rows.add(row);
      }
      rowColumns = rowsDataTable.getColumns();
      return this;
   }

   /**
    * These settings are plain strings that start null here. TableComponentHandler gives most of
    * them "n" or "y" defaults.
    */
   private String isCache;
   private List<String[]> primaryKeys;
   private String resetDeleteRow;

   private String refreshToBackForNullTable;

   private String refreshToBackForException;

   private String[] keyColumns;

   public String[] getKeyColumns() {
      return keyColumns;
   }

   /**
    * Unlike most setters here it returns nothing, so it cannot be chained.
    */
   public void setKeyColumns(String[] keyColumns) {
      this.keyColumns = keyColumns;
   }

   public String getRefreshToBackForNullTable() {
      return refreshToBackForNullTable;
   }

   public TableComponent setRefreshToBackForNullTable(String refreshToBackForNullTable) {
      this.refreshToBackForNullTable = refreshToBackForNullTable;
      return this;
   }

   public String getRefreshToBackForException() {
      return refreshToBackForException;
   }

   public TableComponent setRefreshToBackForException(String refreshToBackForException) {
      this.refreshToBackForException = refreshToBackForException;
      return this;
   }

   private String nullTableNotToNext;

   public String getNullTableNotToNext() {
      return nullTableNotToNext;
   }

   public TableComponent setNullTableNotToNext(String nullTableNotToNext) {
      this.nullTableNotToNext = nullTableNotToNext;
      return this;
   }

   private String nullDataMessage;

   public String getNullDataMessage() {
      return nullDataMessage;
   }

   public TableComponent setNullDataMessage(String nullDataMessage) {
      this.nullDataMessage = nullDataMessage;
      return this;
   }

   public List<String[]> getPrimaryKeys() {
      return primaryKeys;
   }

   public TableComponent setPrimaryKeys(List<String[]> primaryKeys) {
      this.primaryKeys = primaryKeys;
      return this;
   }

   /**
    * Creates the list on first use, and each call adds its arguments as one array. For example,
    * addPrimaryKeys("a", "b") then addPrimaryKeys("c") gives two entries, and a call with no
    * arguments adds an empty array.
    */
   public TableComponent addPrimaryKeys(String... keys) {
      if (primaryKeys == null) {
         primaryKeys = new ArrayList<>();
      }
      primaryKeys.add(keys);
      return this;
   }

   public String getIsCache() {
      return isCache;
   }

   public TableComponent setIsCache(String isCache) {
      this.isCache = isCache;
      return this;
   }

   public String getResetDeleteRow() {
      return resetDeleteRow;
   }

   public TableComponent setResetDeleteRow(String resetDeleteRow) {
      this.resetDeleteRow = resetDeleteRow;
      return this;
   }


   /**
    * This and the following overrides only call the base setter and return this as a
    * TableComponent, so a chain can go on to table-specific setters.
    */
   @Override
   public TableComponent setBaseData(final String label, final String name) {
      super.setBaseData(label, name);
      return this;
   }

    @Override
    public TableComponent setBaseData(final String tag, final String label, final String name){
        super.setBaseData(tag,label,name);
        return this;
    }

    @Override
    public TableComponent setHide(String hide) {
        super.setHide(hide);
        return this;
    }

    @Override
    public TableComponent setKeyBoard(String keyBoard) {
        super.setKeyBoard(keyBoard);
        return this;
    }

    @Override
    public TableComponent setTrigger(String trigger) {
        super.setTrigger(trigger);
        return this;
    }

    @Override
    public TableComponent setRewriteToolBtnFn(String rewriteToolBtnFn) {
        super.setRewriteToolBtnFn(rewriteToolBtnFn);
        return this;
    }

    @Override
    public TableComponent setBeforeToolBtnFn(String beforeToolBtnFn) {
        super.setBeforeToolBtnFn(beforeToolBtnFn);
        return this;
    }

    @Override
    public TableComponent setAfterToolBtnFn(String afterToolBtnFn) {
        super.setAfterToolBtnFn(afterToolBtnFn);
        return this;
    }

    private String selectFirstRow;

    @Override
    public TableComponent setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public TableComponent setLabel(String label) {
        super.setLabel(label);
        return this;
    }

    @Override
    public TableComponent setTag(String tag) {
        super.setTag(tag);
        return this;
    }

    public String getSelectFirstRow() {
        return selectFirstRow;
    }

    public TableComponent setSelectFirstRow(String selectFirstRow) {
        this.selectFirstRow = selectFirstRow;
        return this;
    }
}
