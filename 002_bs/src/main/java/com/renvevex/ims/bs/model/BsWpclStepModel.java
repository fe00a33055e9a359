/*
 * Defines the master data model for bs_wpcl_step rows, with three child models: the step's API
 * list in bs_wpcl_step_api, and two views onto ims_message that hold the step's localized
 * before-message and step name. The base select joins both message rows in the caller's locale, so
 * a step row carries before_msg_value and step_name as plain columns. Row hooks keep ims_message
 * in line with the step: imported step inserts write message rows from those flat columns, and
 * message inserts and locale changes first remove the row already stored under the key. After a
 * save, blanked messages are deleted. Import hooks for the API child flag duplicate api_code
 * values, reorder rows by api_seq, and number them after the rows already present.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Master model for bs_wpcl_step; all SQL, defaults and child models are configured in the
 * constructor, and the hooks below react to rows of this model and of its three children.
 */
@DataModel("bs/bsWpclStep")
public class BsWpclStepModel extends MasterDataModel {
    /**
     * Used only by afterUpdate, which posts one event per saved before-message row.
     */
    @Autowired
    private EventHelper eventHelper;

    /**
     * Combined with the step code to build the before-message key, e.g. step_code S01 gives
     * bs_wpcl_step.S01.before_msg_key.
     */
    private static final String KEY_PREFIX = "bs_wpcl_step.";
    private static final String BEFORE_MSG_KEY_POSTFIX = ".before_msg_key";

    /**
     * Selectors for deleteMsgKeyByType and insertMsgKeyByType: MSG_TYPE reads msg_key with the
     * row's own locale_code, while BEFORE_TYPE and STEP_NAME_TYPE read before_msg_key and
     * step_name_key with the request locale.
     */
    private static final int MSG_TYPE = 0;
    private static final int BEFORE_TYPE = 1;
    private static final int STEP_NAME_TYPE = 2;

    public BsWpclStepModel(){
        setModelCode("bs_wpcl_step");
        // Both ims_message joins are left joins limited to :current_locale_code, so a step without
        // a message in that locale still appears, with a null before_msg_value or step_name.
        setBaseSelectSql("select bs_wpcl_step.*,\nims_message.msg_value as before_msg_value,\n"
                + "sms.msg_value as step_name,\n"
                + "vi_created_name.created_name,\nvi_updated_name.updated_name\nfrom bs_wpcl_step\n" +
                "left join ims_message on bs_wpcl_step.before_msg_key = ims_message.msg_key \n" +
                "and ims_message.locale_code=:current_locale_code\n" +
                "left join ims_message sms on bs_wpcl_step.step_name_key = sms.msg_key \n" +
                "and sms.locale_code=:current_locale_code\n" +
                "left join vi_created_name on bs_wpcl_step.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_wpcl_step.updated_by=vi_updated_name.user_code\n");

        // New step rows start with is_valid = y.
        setDefaultValueProvider((values)->{
            values.setString("is_valid", "y");
        });

        addVerificationRule(new DeleteReferenceVerificationRule("bs_wpcl_behavior_step"));

        // 从表：bs_wpcl_step_api（BS_WPCL步骤操作）
        SubDataModel bsWpclStepApiModel = new SubDataModel("bs_wpcl_step_api");
        bsWpclStepApiModel.setTableName("bs_wpcl_step_api");
        // The inner join with bs_wpcl_api drops any step API row whose api_code has no bs_wpcl_api
        // entry; api_name is that API's name key resolved in the current locale.
        bsWpclStepApiModel.setBaseSelectSql("select a.global_id,a.step_code,a.api_code,a.seq,a.api_seq,\n" +
                "a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n" +
                "ims_message.msg_value as api_name,b.api_class,b.api_method,b.api_type,vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_wpcl_step_api a\n" +
                "inner join bs_wpcl_api b on a.api_code=b.api_code\n" +
                "left join ims_message on b.api_name_key = ims_message.msg_key \n" +
                "and ims_message.locale_code = :current_locale_code\n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "where a.step_code = :step_code");
        bsWpclStepApiModel.addVerificationRule(new UpdateRelationVerificationRule("api_code", "bs_wpcl_api", CoreUtils.bitOr(9L)
                , "api_name", "api_class", "api_method", "api_type"));
        // api_seq must lie between zero and DbConstants.INT_MAX_VALUE; beforeImportRow repeats
        // this check with the same arguments for imported rows.
        bsWpclStepApiModel.addVerificationRule(new UpdateNumberVerificationRule("api_seq", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        // seq is the auto-increment column with base 1, whereas api_seq, set by users or by the
        // import hooks, drives the grid order.
        bsWpclStepApiModel.setAutoIncColumnCode("seq");
        bsWpclStepApiModel.setAutoIncBaseNum(1);
        bsWpclStepApiModel.setOrderBy("api_seq asc");
        add(bsWpclStepApiModel);

        // Before-message child, matched on the parent's before_msg_key; rows created through it
        // default to msg_type c.
        SubDataModel messageModel = new SubDataModel("ims_message");
        messageModel.setBaseSelectSql("select * from ims_message where msg_key=:before_msg_key");
        messageModel.setDefaultValueProvider((values)->{
            values.setString("is_valid", "y");
            values.setString("is_preset", "n");
            values.setString("is_modified", "y");
            values.setString("msg_type", "c");
        });
        add(messageModel);

        // A second view on ims_message needs its own code so the hooks can tell the two apart,
        // hence the explicit table name; rows are matched on step_name_key and default to msg_type
        // v.
        SubDataModel stepNameMessageModel = new SubDataModel("step_ims_message");
        stepNameMessageModel.setTableName("ims_message");
        stepNameMessageModel.setBaseSelectSql("select * from ims_message where msg_key=:step_name_key");
        stepNameMessageModel.setDefaultValueProvider((values)->{
            values.setString("is_valid", "y");
            values.setString("is_preset", "n");
            values.setString("is_modified", "y");
            values.setString("msg_type", "v");
        });
        add(stepNameMessageModel);
    }

    /**
     * Runs before each row write of this model or a child. For step rows it blocks deleting preset
     * steps and, on imported inserts, builds the message keys and writes the message rows itself.
     * For either message child it removes the stored ims_message row for the key about to be
     * written.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        if (event.getModel() == this) {
            // A step whose old_is_preset is y cannot be deleted; the save stops with a
            // BusinessException.
            if ("delete".equals(event.getUpdateType()) && "y".equals(currentRow.getString("old_is_preset"))) {
                throw new BusinessException(messageHelper.get("common.delete.preset.error"));
            }

            // Only imported inserts carry _import_type_; their message texts arrive as
            // before_msg_value and step_name columns on the step row, so keys are derived here
            // from step_code.
            if ("insert".equals(event.getUpdateType()) && event.getCurrentRow().exists("_import_type_")) {
                checkHelper.checkDataRow(currentRow, new String[] {"step_name"}, 3L);
                if (currentRow.existsAndNotEmpty("before_msg_value")) {
                    // Any row under this key in the request locale is deleted before the new text
                    // is inserted, so re-importing a step replaces its before-message instead of
                    // adding a second row.
                    event.getCurrentRow().setString("before_msg_key", KEY_PREFIX + currentRow.getString("step_code") + BEFORE_MSG_KEY_POSTFIX);
                    deleteMsgKeyByType(currentRow, 1);
                    insertMsgKeyByType(currentRow, 1);
                }
                // The step name key, e.g. step_name_key.S01, is set on every imported insert, and
                // its message row is replaced the same way.
                event.getCurrentRow().setString("step_name_key", "step_name_key." + currentRow.getString("step_code"));
                deleteMsgKeyByType(currentRow, 2);
                insertMsgKeyByType(currentRow, 2);
            }
        }

        // Identity comparison with the registered child models separates the two ims_message views
        // from step and API rows.
        if (event.getModel() == getModel("ims_message") || event.getModel() == getModel("step_ims_message")) {
            if ("insert".equals(event.getUpdateType())) {
                // On insert the row's own locale_code is used, so only the row for that key and
                // language is removed before the new one is written.
                if (currentRow.exists("msg_key")) {
                    deleteMsgKeyByType(currentRow, 0);
                }
            } else if ("update".equals(event.getUpdateType())) {
                // On update the lookup pairs the current msg_key with the old locale_code, so
                // moving a message to another locale first deletes the row stored under the
                // previous locale.
                if (currentRow.exists("msg_key")) {
                    DataRow params = new DataRowImpl();
                    params.setString("msg_key", currentRow.getString("msg_key"));
                    params.setString("locale_code", DataRowUtils.getStringOld(currentRow, "locale_code"));
                    DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
                    if (selectRow != null) {
                        params.clear();
                        params.setObject("old_msg_key", selectRow.getObject("msg_key"));
                        params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                        masterDaoHelper.deleteTable("ims_message", params);
                    }
                }
            }
        }
    }

    /**
     * After a message child row is inserted or updated, an empty msg_value deletes the stored row
     * for its current or old key and locale, so a cleared text leaves no blank ims_message row.
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        if ((event.getModel() == getModel("ims_message") || event.getModel() == getModel("step_ims_message"))
                && ("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType()))) {
            if (currentRow.existsAndIsEmpty("msg_value")) {
                DataRow params = new DataRowImpl();
                String msgKey = DataRowUtils.getStringOrOld(currentRow, "msg_key");
                String localeCode = DataRowUtils.getStringOrOld(currentRow, "locale_code");
                params.setString("msg_key", msgKey);
                params.setString("locale_code", localeCode);
                DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
                if (selectRow != null) {
                    params.clear();
                    params.setObject("old_msg_key", selectRow.getObject("msg_key"));
                    params.setObject("old_locale_code", selectRow.getObject("locale_code"));
                    masterDaoHelper.deleteTable("ims_message", params);
                }

            }
        }
    }

    /**
     * After a save, posts one ims_message event per row of the first parent row's ims_message
     * child table, each carrying that row's current or old locale_code; step_ims_message rows post
     * nothing here.
     */
    protected void afterUpdate (final DataTable dataTable, final DataRow result) {
        if (dataTable.isNotEmpty()) {
            DataRow parentRow = dataTable.get(0);

            if (parentRow.exists("ims_message")) {
                DataTable messageTable = parentRow.getObject("ims_message", DataTable.class);
                Params eventData = Params.create();
                messageTable.forEach((dataRow) -> {
                    eventData.setString("locale_code", DataRowUtils.getStringOrOld(dataRow, "locale_code"));
                    eventData.setString("event_type", "ims_message");
                    eventHelper.post(eventData);
                });
            }
        }
    }

    /**
     * Deletes the ims_message row stored for one of the row's message keys. Unknown types return
     * without any database call. The lookup yields the stored row, whose msg_key and locale_code
     * are passed to the delete as old_ parameters; when nothing matches, nothing is deleted.
     */
    private void deleteMsgKeyByType(DataRow dataRow, int type)  {
        if (BEFORE_TYPE != type && STEP_NAME_TYPE != type && MSG_TYPE != type) {
            return;
        }
        String msgKeyColumnName = "";
        // The request locale applies by default; only MSG_TYPE replaces it with the row's own
        // locale_code.
        String localeCode = requestHelper.getLocaleCode();
        if (BEFORE_TYPE == type) {
            msgKeyColumnName = "before_msg_key";
        } else if (STEP_NAME_TYPE == type) {
            msgKeyColumnName = "step_name_key";
        } else if (MSG_TYPE == type) {
            msgKeyColumnName = "msg_key";
            localeCode = dataRow.getString("locale_code");
        }
        DataRow params = new DataRowImpl();
        params.setString("msg_key", dataRow.getString(msgKeyColumnName));
        params.setString("locale_code", localeCode);
        DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);
        if (selectRow != null) {
            params.clear();
            params.setObject("old_msg_key", selectRow.getObject("msg_key"));
            params.setObject("old_locale_code", selectRow.getObject("locale_code"));
            masterDaoHelper.deleteTable("ims_message", params);
        }
    }

    /**
     * Inserts a fresh ims_message row in the request locale for the before-message (msg_type c) or
     * the step name (msg_type v). MSG_TYPE and other values return at once. A missing or empty
     * text inserts nothing, so following deleteMsgKeyByType with empty text leaves no row for that
     * key and locale.
     */
    private void insertMsgKeyByType(DataRow dataRow, int type) {
        if (BEFORE_TYPE != type && STEP_NAME_TYPE != type) {
            return;
        }
        String msgKeyColumnName = "", msgValueColumnName= "", msgType = "";
        if (BEFORE_TYPE == type) {
            msgKeyColumnName = "before_msg_key";
            msgValueColumnName = "before_msg_value";
            msgType = "c";
        } else if (STEP_NAME_TYPE == type) {
            msgKeyColumnName = "step_name_key";
            msgValueColumnName = "step_name";
            msgType = "v";
        }
        if (dataRow.existsAndNotEmpty(msgValueColumnName)) {
            DataRow msgRow = new DataRowImpl();
            msgRow.setString("msg_key", dataRow.getString(msgKeyColumnName));
            msgRow.setString("msg_value", dataRow.getString(msgValueColumnName));
            msgRow.setString("locale_code", requestHelper.getLocaleCode());
            msgRow.setString("is_valid", "y");
            msgRow.setString("is_preset", "n");
            msgRow.setString("is_modified", "y");
            msgRow.setString("msg_type", msgType);
            masterDaoHelper.insertTable("ims_message", msgRow);
        }
    }

    /**
     * Acts only on a virtual import into bs_wpcl_step_api. Rows whose api_code repeats are
     * flagged, and valid rows are kept in ascending api_seq order. When the grid is passed along,
     * their api_seq is renumbered to follow the grid rows. Flagged rows are moved to the end
     * unchanged.
     */
    protected void afterImport(DataRow importParams, DataRow result) {
        // step代表接下来执行什么流程
        // model_code取最后一次操作的grid
        // virtual_import=y代表虚拟导入，不为y表示真正导入
        if ("import".equals(importParams.getString("step"))
                && "bs_wpcl_step_api".equals(importParams.getString("model_code"))
                && "y".equals(importParams.getString("virtual_import"))) {

            // 1 校验excle数据是否有重复
            // 2 获取grid数据
            // 4 excle数据排序
            // 5 如果排序后出现异常数据，将异常数据放到正常数据后面
            DataTable excelDataTable = result.getObject("result_data", DataTable.class); // 获取excle数据
            if (excelDataTable.isNotEmpty()) {
                // Keys seen so far. Grid rows are added first, so an Excel row repeating a grid
                // row is flagged; within the Excel data only the second and later occurrences of a
                // code are flagged.
                Map<String, String> apiCodeMap = new HashMap<>(16);
                List<String> errorContextColumnCode;
                errorContextColumnCode = new ArrayList<>();

                // grid获取数据
                if (importParams.exists("bs_wpcl_step_api")) {
                    DataTable gridDataTable = importParams.getObject("bs_wpcl_step_api", DataTable.class);
                    if (gridDataTable.isNotEmpty()) {
                        for (DataRowImpl row : gridDataTable.getRows()) {
                            String unique = checkHelper.getColumnNameAndValue(row, "api_code");
                            apiCodeMap.put(unique, "y");
                        }
                    }
                }

                // 检查excle数据
                for (DataRowImpl row : excelDataTable.getRows()) {
                    if (row.existsAndNotEmpty("api_code")) {
                        errorContextColumnCode.add("api_code");
                        // The column list holds just api_code and is cleared after each row, so
                        // this key has the same form as the grid keys built above.
                        String unique = checkHelper.getColumnNameAndValue(row, errorContextColumnCode.toArray(new String[errorContextColumnCode.size()]));
                        String isUnique = apiCodeMap.get(unique);
                        if ("y".equals(isUnique)) {
                            // The error message marks the row; the filters below use it to split
                            // valid rows from flagged ones.
                            row.setString("_error_message_", checkHelper.getColumnExistsMsg(row, "api_code"));
                        } else {
                            apiCodeMap.put(unique, "y");
                        }
                        errorContextColumnCode.clear();
                    }
                }
            }

            //excle正确的数据
            List<DataRowImpl> sortList = excelDataTable.stream()
                    .filter(filterRow -> filterRow.notExistsOrIsEmpty("_error_message_"))
                    .sorted(Comparator.comparing(dataRow -> dataRow.getLong("api_seq"), Comparator.naturalOrder()))
                    .collect(Collectors.toList());

            //excle异常的数据
            List<DataRowImpl> errorList = excelDataTable.stream()
                    .filter(filterRow -> filterRow.existsAndNotEmpty("_error_message_"))
                    .collect(Collectors.toList());

            // 清空excle数据
            excelDataTable.clearRows();
            //按照步骤序号排序
            excelDataTable.addRows(sortList);

            // grid获取数据，用来递增操作步骤序号
            if (importParams.exists("bs_wpcl_step_api")) {
                // Renumbering needs the grid in the import parameters; without it, valid rows keep
                // their Excel api_seq values in sorted order.
                DataTable gridDataTable = importParams.getObject("bs_wpcl_step_api", DataTable.class);
                int gridDtSize = 0;
                if (gridDataTable.isNotEmpty()) {
                    gridDtSize = gridDataTable.size();
                }
                // Example: with 3 grid rows and sorted valid rows carrying api_seq 5, 12 and 20,
                // the values become 4, 5 and 6. Rows with an empty api_seq stay empty and do not
                // advance the counter.
                int seq = 1;
                for (DataRow seqRow : excelDataTable.getRows()) {
                    if (seqRow.existsAndNotEmpty("api_seq")) {
                        seqRow.setInt("api_seq", gridDtSize + seq);
                        seq++;
                    }
                }
            }

            //若要使添加的新excle行显示在grid，则需将新增的行添加到excelData中
            //异常数据放在正常数据之后
            excelDataTable.addRows(errorList);
        }
    }

    /**
     * Runs before each imported API row is saved. It fills the locale that the child select needs,
     * looks up the parent step and checks the api_seq range. It then rejects an api_code already
     * linked to the step, and finally overwrites api_seq with the step's next number.
     */
    @Override
    protected void beforeImportRow (final AbstractModel model, final ModelDto modelDto, final DataRow dataRow) {
        if (model == getModel("bs_wpcl_step_api")) {
            if (dataRow.notExists("current_locale_code")) {
                dataRow.setString("current_locale_code", requestHelper.getLocaleCode());
            }
            //检测数据是否存在
            DataRow drBsWpclStep = checkHelper.checkData("bs_wpcl_step",dataRow, 3L);
            //检测api序号范围
            if (dataRow.existsAndNotEmpty("api_seq")) {
                // The range is checked on the incoming value even though api_seq is replaced
                // further down.
                checkHelper.checkNumberDataRow(dataRow, "api_seq", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
            }
            //检测api是否已经存在
            if (dataRow.existsAndNotEmpty("api_code")) {
                String sqlHas = "select 1 from bs_wpcl_step_api where step_code=:step_code and api_code=:api_code";
                // step_code and api_code are bound from the imported row itself.
                if (masterDaoHelper.hasData(sqlHas, dataRow)) {
                    throw new SystemException(checkHelper.getColumnExistsMsg(dataRow, "api_code"));
                }
            }

            // The step code comes from the looked-up bs_wpcl_step row, not from the imported row.
            String stepCode = drBsWpclStep.getString("step_code");
            String sqlStep = "select 1 from bs_wpcl_step_api where step_code=:step_code";
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("step_code", stepCode);
            DataTable dtStep = masterDaoHelper.select(sqlStep, checkParams);
            // Example: 4 stored API rows for the step give api_seq 5, and none give 1, the same as
            // the count plus one.
            if (dtStep.isEmpty()) {
                dataRow.setInt("api_seq", 1);
            }
            else {
                dataRow.setInt("api_seq", dtStep.size() + 1);
            }
        }
    }
}
