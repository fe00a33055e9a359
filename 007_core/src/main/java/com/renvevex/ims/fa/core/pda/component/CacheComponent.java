/*
 * Collects settings for a cached query and update: target table, update info, selected columns and
 * row limit. It also holds a nested description map keyed by component name. addInfoComponentDesc
 * opens or updates one component's entry, and the other add* methods write into whichever entry
 * appendCacheDesc's keySet lists last, so call order decides which component they change. For
 * example, addInfoComponentDesc("qty", "n").addLabel("Qty").addInfo("unit", "s") leaves {qty:
 * {type: n, label: Qty, info: {unit: s}}}.
 */
package com.renvevex.ims.fa.core.pda.component;

import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.ArrayList;
import java.util.List;

public class CacheComponent {
    private String updateTable;  //更新表

    private String updateInfos; //更新信息

    private DataRow selectRow;//查询字段

    private String rownum;//查询条数

    // 按组件名存放的附加描述，最后加入的组件由 add* 方法继续补充
    private DataRow appendCacheDesc;


    public String getUpdateTable() {
        return updateTable;
    }

    public void setUpdateTable(String updateTable) {
        this.updateTable = updateTable;
    }

    public String getUpdateInfos() {
        return updateInfos;
    }

    public CacheComponent setUpdateInfos(String updateInfos) {
        this.updateInfos = updateInfos;
        return this;
    }

    public DataRow getSelectRow() {
        return selectRow;
    }

    public void setSelectRow(DataRow selectRow) {
        this.selectRow = selectRow;
    }

    public String getRownum() {
        return rownum;
    }

    public void setRownum(String rownum) {
        this.rownum = rownum;
    }

    public DataRow getAppendCacheDesc() {
        return appendCacheDesc;
    }

    public void setAppendCacheDesc(DataRow appendCacheDesc) {
        this.appendCacheDesc = appendCacheDesc;
    }

    /**
     * Must come before any other add* call, since those throw BusinessException when
     * appendCacheDesc is empty. A null or empty map is first replaced by a new case-sensitive row.
     */
    public CacheComponent addInfoComponentDesc(String infoComponentName, String type) {
        if (appendCacheDesc == null || appendCacheDesc.isEmpty()) {
            this.setAppendCacheDesc(new CaseSensitiveDataRowImpl());
        }
        // An existing non-empty entry only has its type overwritten, keeping the label, hide and
        // info added earlier; a missing or empty entry gets a fresh row holding just the type.
        if (appendCacheDesc.existsAndNotEmpty(infoComponentName)) {
            DataRow infoDescRow = appendCacheDesc.getObject(infoComponentName, DataRow.class);
            infoDescRow.setString("type", type);
        } else {
            DataRow infoDescRow = CaseSensitiveDataRowImpl.create();
            infoDescRow.setString("type", type);
            appendCacheDesc.setObject(infoComponentName, infoDescRow);
        }
        return this;
    }

    /**
     * Adds labelName -> type to the nested "info" row of the last-listed entry, creating that row
     * on first use; a repeated labelName overwrites the earlier type.
     */
    public CacheComponent addInfo(String labelName, String type) {
        if (appendCacheDesc.isEmpty()) {
            throw new BusinessException("please define appendCacheDesc.");
        }
        Object[] objects = appendCacheDesc.keySet().toArray();
        // The last key of the key array is taken as the current component; which key that is
        // depends on the iteration order of the DataRow's keySet.
        String key = (String) objects[objects.length - 1];
        // Makes sure the chosen key maps to a row before it is read as a DataRow.
        if (appendCacheDesc.notExists(key)) {
            appendCacheDesc.setObject(key, CaseSensitiveDataRowImpl.create());
        }
        DataRow appendInfoComponentRow = appendCacheDesc.getObject(key, DataRow.class);
        if (appendInfoComponentRow.notExists("info")) {
            appendInfoComponentRow.setObject("info", CaseSensitiveDataRowImpl.create());
        }
        DataRow infoRow = appendInfoComponentRow.getObject("info", DataRow.class);
        infoRow.setString(labelName, type);
        return this;
    }


    /**
     * Appends stepName to the last-listed entry's "exclude_step_name" list, creating an ArrayList
     * the first time. Duplicates are kept, so adding "s1" twice stores it twice.
     */
    public CacheComponent addExcludeStepName(String stepName) {
        if (appendCacheDesc.isEmpty()) {
            throw new BusinessException("please define appendCacheDesc.");
        }
        Object[] objects = appendCacheDesc.keySet().toArray();
        String key = (String) objects[objects.length - 1];
        if (appendCacheDesc.notExists(key)) {
            appendCacheDesc.setObject(key, CaseSensitiveDataRowImpl.create());
        }
        DataRow appendInfoComponentRow = appendCacheDesc.getObject(key, DataRow.class);
        if (appendInfoComponentRow.notExists("exclude_step_name")) {
            appendInfoComponentRow.setObject("exclude_step_name", new ArrayList<String>());
        }
        List<String> excludeStepNames = appendInfoComponentRow.getObject("exclude_step_name", List.class);
        excludeStepNames.add(stepName);
        return this;
    }

    /**
     * Writes "default_type" on the last-listed entry, replacing any earlier value.
     */
    public CacheComponent addDefaultType(String defaultType) {
        if (appendCacheDesc.isEmpty()) {
            throw new BusinessException("please define appendCacheDesc.");
        }
        Object[] objects = appendCacheDesc.keySet().toArray();
        String key = (String) objects[objects.length - 1];
        if (appendCacheDesc.notExists(key)) {
            appendCacheDesc.setObject(key, CaseSensitiveDataRowImpl.create());
        }
        DataRow appendInfoComponentRow = appendCacheDesc.getObject(key, DataRow.class);
        appendInfoComponentRow.setString("default_type", defaultType);
        return this;
    }


    /**
     * Writes "hide" on the last-listed entry.
     */
    public CacheComponent addHide(String isHide) {
        if (appendCacheDesc.isEmpty()) {
            throw new BusinessException("please define appendCacheDesc.");
        }
        Object[] objects = appendCacheDesc.keySet().toArray();
        String key = (String) objects[objects.length - 1];
        if (appendCacheDesc.notExists(key)) {
            appendCacheDesc.setObject(key, CaseSensitiveDataRowImpl.create());
        }
        DataRow appendInfoComponentRow = appendCacheDesc.getObject(key, DataRow.class);
        appendInfoComponentRow.setString("hide", isHide);
        return this;
    }


    /**
     * Writes "label" on the last-listed entry, replacing any earlier label.
     */
    public CacheComponent addLabel(String labelText) {
        if (appendCacheDesc.isEmpty()) {
            throw new BusinessException("please define appendCacheDesc.");
        }
        Object[] objects = appendCacheDesc.keySet().toArray();
        String key = (String) objects[objects.length - 1];
        if (appendCacheDesc.notExists(key)) {
            appendCacheDesc.setObject(key, CaseSensitiveDataRowImpl.create());
        }
        DataRow appendInfoComponentRow = appendCacheDesc.getObject(key, DataRow.class);
        appendInfoComponentRow.setString("label", labelText);
        return this;
    }


}
