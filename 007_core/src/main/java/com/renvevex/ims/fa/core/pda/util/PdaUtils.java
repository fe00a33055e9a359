/*
 * Moves PDA screen state between a result DataRow and the PdaHtmlVo it carries.
 * convertToStepVueJsonObj types the first table's columns, copies the vo's step model into
 * pda_data and stores both in the result. The confirm helpers build a new vo with a confirm dialog
 * and reuse the steps already in pda_data. The step getters fall back to start, or to end for the
 * next step, when a key is missing or empty. The select_org_skip_to_next flag decides whether the
 * return or reselect buttons are shown, and the cache helpers find a row in a DataTable and record
 * its position.
 */
package com.renvevex.ims.fa.core.pda.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PdaUtils {
    /**
     * Reads back the vo that convertToStepVueJsonObj or the confirm helpers stored in the result
     * row.
     */
    public static PdaHtmlVo getPdaHtmlVo(final DataRow result) {
        return result.getObject(PdaConstants.PdaKey.PDA_HTML_VO, PdaHtmlVo.class);
    }

    public static DataRow getPdaData(final DataRow result) {
        return result.getObject(PdaConstants.PdaKey.PDA_DATA, DataRow.class);
    }

    // 将参数中的结果对象转换为VueJson对象，传递给PDA端
    public static void convertToStepVueJsonObj(final DataRow result, final PdaHtmlVo pdaHtmlVo, final String currentStep, final DataRow pdaData) {
        // pdaHtmlVo添加数据行属性Json
        addRowColumns(pdaHtmlVo);
        // Both writes go into rows the caller passed in, so the method returns nothing.
        result.setObject(PdaConstants.PdaKey.PDA_HTML_VO, pdaHtmlVo);

        // 添加pda_data中所有step信息
        if (pdaHtmlVo.getStepModel() != null) {
            // The four step fields are copied only when a step model exists; otherwise pda_data
            // keeps the steps it already held.
            pdaData.setString(PdaConstants.PdaKey.LAST_STEP, pdaHtmlVo.getStepModel().getLastStep());
            pdaData.setString(PdaConstants.PdaKey.CURRENT_STEP, pdaHtmlVo.getStepModel().getCurrentStep());
            pdaData.setString(PdaConstants.PdaKey.NEXT_STEP, pdaHtmlVo.getStepModel().getNextStep());
            pdaData.setString(PdaConstants.PdaKey.RETURN_STEP, pdaHtmlVo.getStepModel().getReturnStep());
        }
        result.setObject(PdaConstants.PdaKey.PDA_DATA, pdaData);
    }

    // 添加表格行字段Json对象，便于前端使用
    private static void addRowColumns(PdaHtmlVo pdaHtmlVo) {
        // Does nothing when there are no tables or no rows, and keeps rowColumns the caller
        // already set, so calling it again does not rebuild them.
        if (pdaHtmlVo.getTableComponents() == null || pdaHtmlVo.getTableComponents().isEmpty()) {
            return;
        }

        // 仅处理第一个tableComponent
        TableComponent tableComponent = pdaHtmlVo.getTableComponents().get(0);

        if (tableComponent.getRows() == null || tableComponent.getRows().isEmpty()) {
            return;
        }
        if ((tableComponent.getRowColumns() != null) && !tableComponent.getRowColumns().isEmpty()) {
            return;
        }

        // 构建rowColumns，使用第一个row来构建
        Collection<ColumnAttribute> rowColumns = new ArrayList<>(16);
        // The list is attached before it is filled. Because the same collection object is filled
        // afterwards, the table sees every column added.
        tableComponent.setRowColumns(rowColumns);
        // Only the first row decides each column's type, so a key whose first value is null is
        // typed as a string even if later rows hold numbers.
        DataRow row = tableComponent.getRows().get(0);
        row.keySet().stream().forEach(key -> {
            Object value = row.getObject(key);
            if (value instanceof String) { // 字符串
                rowColumns.add(new ColumnAttribute(key, PdaConstants.ValueType.STRING));
            } else if (value instanceof Date) { // 日期
                rowColumns.add(new ColumnAttribute(key, PdaConstants.ValueType.DATE));
            } else {
                // Example: an Integer 5 or a BigDecimal 2.50 gives "n"; Boolean, null, Float and
                // any other type fall through to "s".
                boolean isNumeric = value instanceof Byte || value instanceof Short || value instanceof Integer
                        || value instanceof Long || value instanceof Double || value instanceof BigInteger
                        || value instanceof BigDecimal;
                if (isNumeric) {
                    rowColumns.add(new ColumnAttribute(key, PdaConstants.ValueType.NUMBER));
                } else {
                    rowColumns.add(new ColumnAttribute(key, PdaConstants.ValueType.STRING));
                }
            }
        });
    }

    // 将参数中的结果对象转换为VueJson对象，传递给PDA端，创建确认对话框
    public static void convertToConfirmDefaultVueJsonObj(final DataRow result, final DataRow pdaData, String name, String message, String[] tips) {
        // The yes/no button flag is "y". A null or empty tips array adds no tips.
        DialogComponent dialog = new ConfirmComponentHandler().build()
                .setName(name)
                .setMessage(message)
                .setYesOrNoBtn("y");
        // 设置提示信息
        if (tips != null && tips.length > 0) {
            for (String tip : tips) {
                dialog.addTip(tip);
            }
        }

        //创建vue界面模板，并发送pda端
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setDialogComponent(dialog);
        // The steps come from pda_data with the usual defaults, so the client gets back the step
        // fields it already had. This vo does not pass through addRowColumns.
        vo.addStep(PdaUtils.getLastStep(pdaData), PdaUtils.getCurrentStep(pdaData), PdaUtils.getNextStep(pdaData), PdaUtils.getReturnStep(pdaData));
        result.setObject(PdaConstants.PdaKey.PDA_HTML_VO, vo); // 设置html对象
        result.setObject(PdaConstants.PdaKey.PDA_DATA, pdaData); // 设置pda数据
    }

    // 新增提交成功后，跳转到指定步骤的提示框信息
    public static void convertToSuccessDialogVo(final PdaHtmlVo pdaHtmlVo, final String message, final String skipToStepName) {
        // 成功时提示信息
        DialogComponent successDialog = new DialogComponentHandler().build()
                .setTag(PdaConstants.TagType.SCAN_TIP)
                .setMessage(message)
                .setCloseTime(2000)
                .setAfterToolBtnFn(PdaConstants.TriggerFunc.SKIP_TO_STEP)
                .setSkipToStep(skipToStepName);

        // The dialog carries SKIP_TO_STEP as its after function, the target step name and a close
        // time of 2000. It replaces any dialog already on the vo.
        pdaHtmlVo.setDialogComponent(successDialog);
    }

    /**
     * 新增提交成功后跳转指定步骤的弹出框，同时带有确认按钮
     *
     */
    public static void convertToSuccessDialogAndOkButtonVo(final PdaHtmlVo pdaHtmlVo,
                                                                               final String message,
                                                                               final String skipToStepName,
                                                                               final String buttonLabel) {
        //设置确认按钮
        ButtonComponent okButton = new ButtonComponentHandler().build()
                .setLabel(buttonLabel)
                .setTrigger(PdaConstants.TriggerType.CLICK)
                .setAfterToolBtnFn(PdaConstants.TriggerFunc.SKIP_TO_STEP)
                .setSkipToStep(skipToStepName);

        // 成功时提示信息
        DialogComponent successDialog = new DialogComponentHandler().build()
                .setTag(PdaConstants.TagType.SCAN_TIP)
                .setMessage(message)
                .setAfterToolBtnFn(PdaConstants.TriggerFunc.SKIP_TO_STEP)
                .setSkipToStep(skipToStepName)
                .addButtonComponent(okButton);

        // Unlike convertToSuccessDialogVo, this dialog has no close time. Both the dialog and its
        // OK button carry SKIP_TO_STEP with the same target step.
        pdaHtmlVo.setDialogComponent(successDialog);
    }

    // 返回当前的确认提示框是否存在并且确认
    public static boolean isConfirmResult(final DataRow result) {
        // True only when confirm holds exactly lower-case "y"; "Y", "n" or a missing key all give
        // false.
        if (result.existsAndNotEmpty("confirm") && "y".equals(result.getString("confirm"))) {
            return true;
        }
        return false;
    }

    // 获取到上一阶段步骤
    public static String getLastStep(DataRow dataRow) {
        // A missing or empty value falls back to Step.START; getNextStep falls back to Step.END
        // instead.
        return dataRow.existsAndNotEmpty(PdaConstants.PdaKey.LAST_STEP) ? dataRow.getString(PdaConstants.PdaKey.LAST_STEP) : PdaConstants.Step.START;
    }

    // 获取到当前阶段步骤
    public static String getCurrentStep(DataRow dataRow) {
        return dataRow.existsAndNotEmpty(PdaConstants.PdaKey.CURRENT_STEP) ? dataRow.getString(PdaConstants.PdaKey.CURRENT_STEP) : PdaConstants.Step.START;
    }

    // 获取到下个阶段步骤
    public static String getNextStep(DataRow params) {
        return params.existsAndNotEmpty(PdaConstants.PdaKey.NEXT_STEP) ? params.getString(PdaConstants.PdaKey.NEXT_STEP) : PdaConstants.Step.END;
    }

    // 获取到返回阶段步骤
    public static String getReturnStep(DataRow params) {
        return params.existsAndNotEmpty(PdaConstants.PdaKey.RETURN_STEP) ? params.getString(PdaConstants.PdaKey.RETURN_STEP) : PdaConstants.Step.START;
    }

    // 通过参数获取相应属性值，不存在则返回空值
    public static final String getStringOrBlank(final DataRow params, final String paramterCode) {
        // Returns "" rather than null when the key is missing or empty, so callers can use string
        // methods on the result directly.
        if (params.existsAndNotEmpty(paramterCode)) {
            return params.getString(paramterCode);
        }
        return "";
    }

    // 根据属性参数，创建返回按钮
    public static void addShowReturnButton(PdaHtmlVo pdaHtmlVo, DataRow params) {
        // The button is added when the flag is missing, empty or "n"; any other value, such as
        // "y", leaves it out. This test is the exact negation of isSkipSelectOrgStepToNext.
        if (params.notExistsOrIsEmpty(PdaConstants.PdaKey.SELECT_ORG_SKIP_TO_NEXT)
                || "n".equals(params.getString(PdaConstants.PdaKey.SELECT_ORG_SKIP_TO_NEXT))) {
            pdaHtmlVo.addShowButtonComponent(PdaConstants.Button.RETURN);
        }
    }

    /**
     * 创建特定类型的返回按钮，如：复盘-重新选择单据界面
     *
     */
    public static void addShowReturnButton(PdaHtmlVo pdaHtmlVo, DataRow params, String buttonName) {
        if (params.notExistsOrIsEmpty(PdaConstants.PdaKey.SELECT_ORG_SKIP_TO_NEXT)
                || "n".equals(params.getString(PdaConstants.PdaKey.SELECT_ORG_SKIP_TO_NEXT))) {
            pdaHtmlVo.addShowButtonComponent(buttonName);
        }
    }

    // 新增显示重新选择业务对象按钮
    public static void addShowSelectOrgButton(PdaHtmlVo pdaHtmlVo, DataRow params) {
        // Uses the same flag check but names the button SELECT_ORG instead of RETURN.
        PdaUtils.addShowReturnButton(pdaHtmlVo, params, PdaConstants.Button.SELECT_ORG);
    }

    // 获取选择业务对象是否自动跳转到下一个阶段界面
    public static boolean isSkipSelectOrgStepToNext(DataRow params) {
        // Example: flag "y" gives true; flag "n", an empty value or a missing key gives false.
        if (!(params.notExistsOrIsEmpty(PdaConstants.PdaKey.SELECT_ORG_SKIP_TO_NEXT)
                || "n".equals(params.getString(PdaConstants.PdaKey.SELECT_ORG_SKIP_TO_NEXT)))) {
            return true;
        }

        return false;
    }

    /**
     * 为了兼容某些老的功能服务定义在此转换方法
     *
     */
    public static DataRow convertToConfirmVoDefault(ClientConfirmException e, DataRow pdaData, DataRow result) {
        // Passes null tips, so the dialog holds only the exception's name and message; the same
        // result row is returned.
        PdaUtils.convertToConfirmDefaultVueJsonObj(result, pdaData, e.getName(), e.getMessage(), null);
        return result;
    }

    // 设置更新缓存组件信息
    public static void setUpdateCacheComponent(DataRow params, String tableName, boolean isUpdateInfos, final DataRow selectRow,
                                               final String[] compareColumns, final DataTable dataTable, PdaHtmlVo vo) {
        // rownum counts the rows visited, so it is 1-based; when no row matches, the loop ends
        // with rownum equal to the row count.
        int rownum = 0;
        DataRowImpl newRow = null;
        // 首先找到相同的select_row所在的行，如果没找到则使用rownum代替
        for (DataRowImpl row : dataTable.getRows()) {
            rownum++;
            boolean isEquals = true;
            for (String compareColumnCode : compareColumns) {
                // A row matches only when every compare column equals selectRow's value as text.
                // With an empty compareColumns array, the first row matches at once.
                if (!row.getString(compareColumnCode).equals(selectRow.getString(compareColumnCode))) {
                    isEquals = false;
                    break;
                }
            }
            if (isEquals) {
                newRow = row;
                break;
            }
        }
        boolean isUpdateTable = false;
        // Example with three rows and no match: rownum "2" picks the second row and stays 2, and
        // "5" is above 3, so it becomes 1. "0" or a negative value picks the first row but keeps
        // that number, and a non-numeric value picks the first row while rownum stays 3.
        if (newRow == null) {
            isUpdateTable = true; // 未找到相同的行，需要更新表格
            // 查看select_row是否存在行号属性
            if (selectRow.notExistsOrIsEmpty("rownum")) {
                // A missing or empty rownum on selectRow is treated as a coding error and stops
                // with BusinessException.
                throw new BusinessException("params的table属性【" + tableName + "】盲扫的选择行未赋值属性【rownum】，请核对代码。");
            }

            try {
                int oldRownum = Integer.parseInt(selectRow.getString("rownum")); // 老的行号
                if (oldRownum > rownum) {
                    oldRownum = 1;
                }
                rownum = oldRownum;
                newRow = dataTable.getRows().get(Math.max(rownum, 1) - 1);
            } catch (Exception e) {
                newRow = dataTable.getRows().get(0);
            }

        } else { // 如果找到相同的行，根据selectRow是否存在rownum属性决定是否更新表格
            // When a match exists, the table is marked for update only if selectRow has no rownum
            // key; exists is used here, so even an empty rownum counts as present.
            if (selectRow.exists("rownum")) { // 存在行号属性，则不更新表格
                isUpdateTable = false;
            } else { // 不存在行号属性
                isUpdateTable = true;
            }
        }

        // 设置CacheComponent组件
        CacheComponent cacheComponent = new CacheComponent();
        // The flags are sent as "y"/"n" text, and the selected row is the row from dataTable, not
        // selectRow itself.
        cacheComponent.setRownum(String.valueOf(rownum));
        cacheComponent.setUpdateInfos(isUpdateInfos ? "y" : "n");
        cacheComponent.setUpdateTable(isUpdateTable ? "y" : "n");
        cacheComponent.setSelectRow(newRow);
        vo.setCacheComponent(cacheComponent);
    }

    // 选择框公用方法，通过dtTable构建selectRow对象，并设置rownum属性, 设置first_row到参数中
    public static void setFirstRowToParams(final DataTable dtTable, final String key, final DataRow params) {
        // 设置属性到params参数
        Collection<ColumnAttribute> columns = dtTable.getColumns();

        // get(0) needs dtTable to hold at least one row.
        DataRowImpl firstRow = dtTable.getRows().get(0);
        DataRowImpl selectRow = new DataRowImpl();
        // The first row's values are put into a new row object, and rownum "1" is set on that new
        // row.
        selectRow.addAll(firstRow);
        selectRow.setString("rownum", "1");
        // A rownum column is added to the collection returned by dtTable.getColumns(), so the new
        // table below lists it with the other columns.
        columns.add(new ColumnAttribute("rownum"));

        DataTable selectDtTable = new DataTable();
        selectDtTable.getColumns().addAll(columns);
        selectDtTable.add(selectRow);


        // params ends up with a one-row table under key whose row has rownum "1", the attribute
        // setUpdateCacheComponent requires on a selected row when no row matches.
        params.setObject(key, selectDtTable);
    }

    /**
     * 通过Name 获取VO界面中的InfoComponent组件
     *
     * @param name 组件名称
     * @return InfoComponent 组件存在则返回该组件，不存在返回null
     */
    public static InfoComponent getInfoComponnetFromVo(PdaHtmlVo vo, String name) {
        List<InfoComponent> infos = vo.getInfoComponents();
        if (infos == null) {
            return null;
        }
        // With duplicate names, findAny does not promise which one is returned, and a null name
        // matches components whose name is also null.
        return infos.stream().filter(row -> StringUtils.equals(row.getName(), name)).findAny().orElse(null);
    }
}
