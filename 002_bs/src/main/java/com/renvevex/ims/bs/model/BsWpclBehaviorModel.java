/*
 * Stores workflow behaviors (bs_wpcl_behavior) with their steps, connectors between steps,
 * per-step APIs and localized name messages, and serves POST endpoints for lookups, JSON import
 * and JSON export. The constructor builds the master query and a tree of sub-models.
 * beforeUpdateRow intercepts every saved row: it writes the master row when none exists, and it
 * rebuilds step, connector and API rows from the JSON in struct_info through
 * insertStepStructAndStepApi. checkStructRule validates the graph before those inserts, using
 * orderBehaviorStepByStruct and findPreBehaviorSeq to rank steps backward from the end node.
 * importBehavior feeds each file row back through update with an _import_type_ flag, and
 * exportBehavior writes selected behaviors as a JSON DataTable, the same type importBehavior
 * parses.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Master model for table code bs_wpcl_behavior. beforeUpdateRow looks up the sub-models added in
 * the constructor again by name through getModel and compares them by identity, so a renamed
 * sub-model must be renamed in both places.
 */
@DataModel("bs/bsWpclBehavior")
public class BsWpclBehaviorModel extends MasterDataModel {

    /**
     * Turns stored code values such as trade, node_type or line_type into display names, both for
     * import result rows and for the validation messages in checkStructRule.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Used only by importBehavior, which converts the parsed import table with it before any row
     * is checked.
     */
    @Autowired
    private ConvertHelper convertHelper;

    /**
     * Builds the whole model tree once. The sub-model names given here (bs_wpcl_behavior_step,
     * bs_wpcl_behavior_struct, bs_wpcl_behavior_api_qry) are also the row keys that
     * insertStepStructAndStepApi reads and writes.
     */
    public BsWpclBehaviorModel() {
        super();

        this.setModelCode("bs_wpcl_behavior");

        // global_id is a row number over the result, cast to text, so it identifies a row only
        // within one query result. The names are resolved through left joins on ims_message
        // filtered by :current_locale_code. A missing translation therefore yields a null
        // behavior_name or undo_api_name and does not drop the behavior from the list.
        this.setBaseSelectSql(
                "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id, \n" +
                        "vi_bs_wpcl_behavior.*,\n" +
                        "api_msg.msg_value as undo_api_name, \n" +
                        "ims_message.msg_value as behavior_name,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from vi_bs_wpcl_behavior\n" +
                        "left join ims_message on vi_bs_wpcl_behavior.behavior_name_key = ims_message.msg_key\n" +
                        "and ims_message.locale_code = :current_locale_code\n" +
                        "left join bs_wpcl_api on vi_bs_wpcl_behavior.undo_api_code = bs_wpcl_api.api_code  \n" +
                        "left join ims_message api_msg on bs_wpcl_api.api_name_key = api_msg.msg_key\n" +
                        "and api_msg.locale_code = :current_locale_code\n" +
                        "left join ims_org on vi_bs_wpcl_behavior.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on vi_bs_wpcl_behavior.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on vi_bs_wpcl_behavior.updated_by=vi_updated_name.user_code\n"
        );

        // New behaviors start with trade 1, behavior_type 5 and the three flags set to n. Trade 1
        // is also the value that getWpclStep and the step trade check in
        // insertStepStructAndStepApi accept for every behavior.
        this.setDefaultValueProvider(values -> {
            values.setInt("trade", 1);
            values.setInt("behavior_type", 5);
            values.setString("force_undo", "n");
            values.setString("need_log", "n");
            values.setString("is_preset", "n");
        });

        this.setUpdateWhereColumns(new String[]{"behavior_name", "trade", "behavior_type", "force_undo", "undo_api_code", "need_log", "is_preset", "is_valid", "remark"});

        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));
        // undoApiMap pairs bs_wpcl_api's api_code with this row's undo_api_code, because the
        // referenced column and the local column have different names.
        DataRow undoApiMap = new DataRowImpl();
        undoApiMap.setString("api_code", "undo_api_code");
        this.addVerificationRule(new UpdateRelationVerificationRule("undo_api_code", "bs_wpcl_api", CoreUtils.bitOr(new Object[]{9L}), undoApiMap));

        // Registers a delete-time rule naming bs_wpcl_loc. beforeUpdateRow itself only clears the
        // step, step API and connector tables when a behavior is deleted.
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_wpcl_loc"));

        // Connector rows are loaded per behavior through :org_code and :behavior_code. On save,
        // beforeUpdateRow marks their events applied, and insertStepStructAndStepApi rebuilds them
        // from struct_info instead.
        SubDataModel behaviorStructModel = new SubDataModel("bs_wpcl_behavior_struct");
        behaviorStructModel.setBaseSelectSql(
                this.getBehaviorStructBaseSelectSql() +
                        "where a.org_code = :org_code and a.behavior_code = :behavior_code"
        );
        behaviorStructModel.addVerificationRule(new UpdateRelationVerificationRule("step_code", "bs_wpcl_step",
                CoreUtils.bitOr(new Object[]{1L, 8L}), new String[]{"step_name"}));
        // preStepMap points step_code and step_name at the pre_ columns, so the second relation
        // rule checks the connector's source step the same way the first one checks its target.
        DataRow preStepMap = new DataRowImpl();
        preStepMap.setString("step_code", "pre_step_code");
        preStepMap.setString("step_name", "pre_step_name");
        behaviorStructModel.addVerificationRule(new UpdateRelationVerificationRule("pre_step_code", "bs_wpcl_step",
                CoreUtils.bitOr(new Object[]{1L, 8L}), new String[]{"pre_step_name"}, preStepMap));
        // behavior_seq is the auto-increment column, counted from base 1.
        behaviorStructModel.setAutoIncColumnCode("behavior_seq");
        behaviorStructModel.setAutoIncBaseNum(1);
        // line_type 1 is the normal flow line. checkStructRule requires that line type on the
        // single connector leaving the start node and on at least one connector leaving every step
        // that is not the end.
        behaviorStructModel.setDefaultValueProvider(values -> {
            values.setString("is_step_loop", "n");
            values.setString("is_pre_step_loop", "n");
            values.setInt("line_type", 1);
        });
        this.add(behaviorStructModel);

        //流程步骤
        SubDataModel behaviorStepModel = new SubDataModel("bs_wpcl_behavior_step");
        // Step rows for one behavior; each one names a bs_wpcl_step and an optional device data
        // code, both checked by the relation rules below.
        behaviorStepModel.setBaseSelectSql(
                this.getBehaviorStepBaseSelectSql() +
                        "where a.org_code = :org_code and a.behavior_code = :behavior_code"
        );
        behaviorStepModel.addVerificationRule(new UpdateRelationVerificationRule("step_code", "bs_wpcl_step",
                CoreUtils.bitOr(new Object[]{1L, 8L}), new String[]{"step_name"}));
        behaviorStepModel.addVerificationRule(new UpdateRelationVerificationRule("dev_data_code", "bs_wpcl_dev_data",
                CoreUtils.bitOr(new Object[]{1L, 8L}), new String[]{"dev_data_name"}));
        // input_length is limited by a number rule to 36 * 1024 = 36864.
        behaviorStepModel.addVerificationRule(new UpdateNumberVerificationRule("input_length", 36 * 1024L));
        behaviorStepModel.setAutoIncColumnCode("behavior_seq");
        behaviorStepModel.setAutoIncBaseNum(1);
        this.add(behaviorStepModel);

        //流程步骤使用的接口
        SubDataModel behaviorStepApiModel = new SubDataModel("bs_wpcl_behavior_api");
        // APIs of one step, filtered also by :behavior_seq. The model is registered on
        // behaviorStepModel rather than on the master, which is why beforeUpdateRow reaches it
        // through two getModel calls.
        behaviorStepApiModel.setBaseSelectSql(
                this.getBehaviorStepApiBaseSelectSql() +
                        "where a.org_code = :org_code and a.behavior_code = :behavior_code and a.behavior_seq = :behavior_seq"
        );
        behaviorStepApiModel.addVerificationRule(new UpdateRelationVerificationRule("api_code", "bs_wpcl_api",
                CoreUtils.bitOr(new Object[]{1L, 8L}), new String[]{"api_name"}));
        behaviorStepApiModel.setAutoIncColumnCode("seq");
        behaviorStepApiModel.setAutoIncBaseNum(1);
        behaviorStepModel.add(behaviorStepApiModel);

        //只用于导入进行插入时关联的流程步骤使用的接口关系
        SubDataModel behaviorStepApiQryModel = new SubDataModel("bs_wpcl_behavior_api_qry");
        // Reads the same bs_wpcl_behavior_api table as the nested API model but filters only by
        // org and behavior, so it lists every API of the behavior in one table. setTableName is
        // needed because the model code differs from the table name. insertStepStructAndStepApi
        // inserts these rows when the master row carries them.
        behaviorStepApiQryModel.setTableName("bs_wpcl_behavior_api");
        behaviorStepApiQryModel.setBaseSelectSql(
                this.getBehaviorStepApiBaseSelectSql() +
                        "where a.org_code = :org_code and a.behavior_code = :behavior_code \n");
        behaviorStepApiQryModel.setAutoIncColumnCode("seq");
        behaviorStepApiQryModel.setAutoIncBaseNum(1);

        this.add(behaviorStepApiQryModel);

        // Lists every ims_message row whose key equals the behavior's behavior_name_key, one row
        // per locale. beforeUpdateRow sends inserts through insertBehaviorNameKeyMessage and skips
        // deletes.
        SubDataModel messageModel = new SubDataModel("ims_message");
        messageModel.setBaseSelectSql(
                "select * from ims_message where msg_key=:behavior_name_key"
        );
        // These defaults match the flags that insertBehaviorNameKeyMessage writes on every message
        // row it inserts.
        messageModel.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_preset", "n");
            values.setString("is_modified", "y");
            values.setString("msg_type", "v");
        });
        this.add(messageModel);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);

        // The case expression yields 0 for rows that have updated_date and 1 for rows that do not.
        // Updated rows therefore come first, newest first, and rows never updated come last.
        selectParams.setOrderBy("case when updated_date is null then 1 else 0 end, updated_date desc");
    }

    /**
     * 更新前处理事件
     *
     * @param event event
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Runs for rows of the master model and of every sub-model. Each branch below compares
        // event.getModel() by identity with one registered model, so a single event can match at
        // most one of them.
        super.beforeUpdateRow(event);
        // Only the update type string chooses the branch. Any other value leaves all three flags
        // false, so only the sub-model events are still marked applied.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        DataRow parentRow = event.getParentRow();
        DataRow currentRow = event.getCurrentRow();

        // org_code, behavior_code and behavior_name are taken from the event's parent row through
        // the OrOld getters. qryParams, built from them, decides in the master branch whether the
        // behavior row already exists.
        String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
        String behaviorCode = DataRowUtils.getStringOrOld(parentRow, "behavior_code");
        String behaviorName = DataRowUtils.getStringOrOldDef(parentRow, "behavior_name", "");

        String qryBehavior = "select 1 from bs_wpcl_behavior where org_code = :org_code and behavior_code = :behavior_code";
        DataRow qryParams = DataRowImpl.create()
                .setObject("org_code", orgCode)
                .setObject("behavior_code", behaviorCode);

        if (event.getModel() == this) {
            // Only importBehavior sets _import_type_. For an imported row the name message is
            // written here from behavior_name, because importBehavior removes the file's
            // ims_message sub-table from the row.
            if (isInsert && currentRow.exists("_import_type_")) {
                insertBehaviorNameKeyMessage(currentRow);
            }

            if (isInsert || isUpdate) {
                // Every insert or update through this model stores is_preset as n, the value the
                // delete branch below compares with y.
                currentRow.setString("is_preset", "n");
                // When no row exists for the key, the master row is written here and the event is
                // marked applied. Its behavior_name_key is built as
                // behavior_name_key.<behavior_code>; for example, code B01 gives
                // behavior_name_key.B01. When the row already exists, the event is left unapplied
                // and only the child rebuild and location update below run.
                if (!masterDaoHelper.hasData(qryBehavior, qryParams)) {
                    // 如果不存在，进行初始插入
                    event.setApplied(true);

                    DataRow insertBehaviorRow = new DataRowImpl();
                    insertBehaviorRow.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
                    insertBehaviorRow.setObject("behavior_code", DataRowUtils.getObjectOrOld(currentRow, "behavior_code"));
                    insertBehaviorRow.setObject("behavior_name", DataRowUtils.getObjectOrOld(currentRow, "behavior_name"));
                    insertBehaviorRow.setString("behavior_name_key", "behavior_name_key." + DataRowUtils.getStringOrOld(currentRow, "behavior_code"));
                    insertBehaviorRow.setObject("trade", DataRowUtils.getObjectOrOld(currentRow, "trade"));
                    insertBehaviorRow.setObject("behavior_type", DataRowUtils.getObjectOrOld(currentRow, "behavior_type"));
                    insertBehaviorRow.setObject("struct_info", DataRowUtils.getObjectOrOld(currentRow, "struct_info"));
                    insertBehaviorRow.setObject("force_undo", DataRowUtils.getObjectOrOld(currentRow, "force_undo"));
                    insertBehaviorRow.setObject("undo_api_code", DataRowUtils.getObjectOrOld(currentRow, "undo_api_code"));
                    insertBehaviorRow.setObject("need_log", DataRowUtils.getObjectOrOld(currentRow, "need_log"));
                    insertBehaviorRow.setObject("is_preset", DataRowUtils.getObjectOrOld(currentRow, "is_preset"));
                    insertBehaviorRow.setObject("is_valid", DataRowUtils.getObjectOrOld(currentRow, "is_valid"));
                    insertBehaviorRow.setObject("remark", DataRowUtils.getObjectOrOld(currentRow, "remark"));

                    masterDaoHelper.insertTable("bs_wpcl_behavior", insertBehaviorRow);
                }

                //插入Step和其它数据
                insertStepStructAndStepApi(currentRow);

                //修改加载loc_code的behaviorChangeCode
                updateLocBehaviorChgStat(orgCode, behaviorCode);
            }

            // A delete is refused when old_is_preset is y. Otherwise the step, step API and
            // connector rows of the behavior are removed here, while the master row's own event is
            // left unapplied.
            if (isDelete) {
                //判断是否是预设数据
                if ("y".equals(currentRow.getString("old_is_preset"))) {
                    throw new BusinessException(messageHelper.get("common.delete.preset.error"));
                }

                DataRow sqlParams = new DataRowImpl();
                sqlParams.setObject("org_code", orgCode);
                sqlParams.setObject("behavior_code", behaviorCode);

                String deleteStep = "delete from bs_wpcl_behavior_step where org_code = :org_code and behavior_code = :behavior_code";
                String deleteStepApi = "delete from bs_wpcl_behavior_api where org_code = :org_code and behavior_code = :behavior_code";
                String deleteStruct = "delete from bs_wpcl_behavior_struct where org_code = :org_code and behavior_code = :behavior_code";
                masterDaoHelper.update(deleteStep, sqlParams);
                masterDaoHelper.update(deleteStepApi, sqlParams);
                masterDaoHelper.update(deleteStruct, sqlParams);
            }
        }

        // The connector, step, step API and API-query sub-models are marked applied for every
        // update type. Their stored rows are written only by insertStepStructAndStepApi while the
        // master row is saved.
        if (event.getModel() == this.getModel("bs_wpcl_behavior_struct")) {
            event.setApplied(true);
        }

        if (event.getModel() == this.getModel("bs_wpcl_behavior_step")) {
            event.setApplied(true);
        }

        // The step API model is nested under the step model, so this lookup goes through both
        // levels.
        if (event.getModel() == this.getModel("bs_wpcl_behavior_step").getModel("bs_wpcl_behavior_api")) {
            event.setApplied(true);
        }

        if (event.getModel() == this.getModel("bs_wpcl_behavior_api_qry")) {
            //导入时关联的步骤和App接口，用于在插入时候关联使用
            event.setApplied(true);
        }

        // A new message row gets the parent's org, behavior and name copied in, so that
        // insertBehaviorNameKeyMessage can build the key. The row's own msg_value and locale_code
        // still take priority there when present. Update events of this model are not intercepted
        // here.
        if (event.getModel() == this.getModel("ims_message")) {
            if (isInsert) {
                event.setApplied(true);

                currentRow.setObject("org_code", orgCode);
                currentRow.setObject("behavior_code", behaviorCode);
                currentRow.setObject("behavior_name", behaviorName);

                insertBehaviorNameKeyMessage(currentRow);
            }

            // A message delete is marked applied without removing anything, so the behavior keeps
            // its name messages.
            if (isDelete) {
                //直接跳过后续操作
                event.setApplied(true);
            }
        }
    }

    /**
     * 查询步骤
     *
     * @param params params
     */
    @ResponseBody
    @RequestMapping(value = "/getWpclStep", method = RequestMethod.POST)
    public DataTable getWpclStep(@RequestBody final Params params) {
        // trade is the only required key; the locale code is added afterward for the message join.
        checkHelper.checkParams(params, new String[]{"trade"}, 3L);
        params.setObject("current_locale_code", requestHelper.getLocaleCode());

        // Returns steps whose trade is 1 or the requested trade, so trade-1 steps are offered for
        // every trade. This matches the {1, trade} check that insertStepStructAndStepApi applies
        // on save.
        String sql =
                "select a.step_code, a.trade, a.step_type, a.clt_method, \n" +
                        " step_msg.msg_value as step_name \n" +
                        "from bs_wpcl_step a\n" +
                        "left join ims_message step_msg on a.step_name_key = step_msg.msg_key\n" +
                        "and step_msg.locale_code = :current_locale_code\n" +
                        "where a.trade = 1 or a.trade = :trade ";


        return masterDaoHelper.select(sql, params);
    }

    /**
     * 查询流程使用的接口
     *
     * @param params params
     */
    @ResponseBody
    @RequestMapping(value = "/getStepApiDtByBehaviorCode", method = RequestMethod.POST)
    public DataRow getStepApiDtByBehaviorCode(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "behavior_code"}, 3L);
        params.setObject("current_locale_code", requestHelper.getLocaleCode());

        DataRow result = new DataRowImpl();

        //查询出步骤表使用的接口信息
        String qryStepApi = this.getBehaviorStepApiBaseSelectSql() +
                "where a.org_code = :org_code and a.behavior_code = :behavior_code";

        DataTable dsBehaviorApi = masterDaoHelper.select(qryStepApi, params);

        if (dsBehaviorApi.isNotEmpty()) {
            // Collapses rows that share org|behavior|behavior_seq|seq|api_seq, keeping the first
            // row seen for each key. The TreeSet then orders rows by that joined string. Because
            // the comparison is textual, a row with behavior_seq 10 sorts before one with
            // behavior_seq 2.
            List<DataRowImpl> behaviorApiList = dsBehaviorApi.stream().collect(
                    Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(dataRow ->
                                    dataRow.getString("org_code") + "|" +
                                            dataRow.getString("behavior_code") + "|" +
                                            dataRow.getInt("behavior_seq") + "|" +
                                            dataRow.getInt("seq") + "|" +
                                            dataRow.getInt("api_seq"))
                            )), ArrayList::new));

            // The deduplicated list replaces the rows of the same table object, which is then
            // returned under bs_wpcl_behavior_api.
            dsBehaviorApi.clearRows();
            dsBehaviorApi.addRows(behaviorApiList);
        }

        // The key is set even when the query found nothing, so callers always receive a table.
        result.setObject("bs_wpcl_behavior_api", dsBehaviorApi);

        return result;
    }

    /**
     * 查询流程使用的接口
     *
     * @param params params
     */
    @ResponseBody
    @RequestMapping(value = "/getStepApiDt", method = RequestMethod.POST)
    public DataRow getStepApiDt(@RequestBody final Params params) {
        // All four keys are required, although step_code is used only by the fallback query.
        checkHelper.checkParams(params, new String[]{"org_code", "behavior_code", "behavior_seq", "step_code"}, 3L);
        params.setObject("current_locale_code", requestHelper.getLocaleCode());
        DataRow result = new DataRowImpl();

        //查询是否存在来判断是否修改步骤
        String qryBehaviorStep = "select 1 from bs_wpcl_behavior_step \n" +
                "where org_code = :org_code and behavior_code = :behavior_code and behavior_seq = :behavior_seq";

        // If the behavior already has a step at this behavior_seq, its saved APIs come back under
        // bs_wpcl_behavior_api with _update_type_ update. Otherwise the step's template APIs come
        // back under bs_wpcl_step_api with insert. Callers must check which key is present.
        if (masterDaoHelper.hasData(qryBehaviorStep, params)) {
            //查询出步骤表使用的接口信息
            String qryStepApi = this.getBehaviorStepApiBaseSelectSql() +
                    "where a.org_code = :org_code and a.behavior_code = :behavior_code and a.behavior_seq = :behavior_seq";

            result.setObject("bs_wpcl_behavior_api", masterDaoHelper.select(qryStepApi, params));
            result.setString("_update_type_", "update");
        } else {
            // The inner join to bs_wpcl_api drops template rows whose api_code has no API row.
            String qryStepApi =
                    "select a.*,b.api_class,b.api_method,b.api_type, \n" +
                            "ims_message.msg_value as api_name, \n" +
                            "vi_created_name.created_name,\n" +
                            "vi_updated_name.updated_name\n" +
                            "from bs_wpcl_step_api a\n" +
                            "inner join bs_wpcl_api b on a.api_code=b.api_code\n" +
                            "left join ims_message on b.api_name_key = ims_message.msg_key\n" +
                            "and ims_message.locale_code = :current_locale_code\n" +
                            "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                            "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                            "where a.step_code = :step_code";

            //查询出步骤表使用的接口信息
            result.setObject("bs_wpcl_step_api", masterDaoHelper.select(qryStepApi, params));
            result.setString("_update_type_", "insert");
        }

        return result;
    }

    /**
     * 查询流程使用的接口
     *
     * @param params params
     */
    @ResponseBody
    @RequestMapping(value = "/getStepApiDtByStepCode", method = RequestMethod.POST)
    public DataRow getStepApiDtByStepCode(@RequestBody final Params params) {
        // Runs the same template query as the fallback in getStepApiDt, but always flags the
        // result as insert, whatever the behavior has already saved.
        checkHelper.checkParams(params, new String[]{"step_code"}, 3L);
        params.setObject("current_locale_code", requestHelper.getLocaleCode());

        DataRow result = new DataRowImpl();

        String qryStepApi =
                "select a.*,b.api_class,b.api_method,b.api_type, \n" +
                        "ims_message.msg_value as api_name, \n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from bs_wpcl_step_api a\n" +
                        "inner join bs_wpcl_api b on a.api_code=b.api_code\n" +
                        "left join ims_message on b.api_name_key = ims_message.msg_key\n" +
                        "and ims_message.locale_code = :current_locale_code\n" +
                        "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                        "where a.step_code = :step_code";

        //查询出步骤表使用的接口信息
        result.setObject("bs_wpcl_step_api", masterDaoHelper.select(qryStepApi, params));
        result.setString("_update_type_", "insert");

        return result;
    }

    /**
     * 根据api_code 获取接口信息
     *
     * @param params params
     */
    @ResponseBody
    @RequestMapping(value = "/getApiInfo", method = RequestMethod.POST)
    public DataRow getApiInfo(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"api_code"}, 3L);

        params.setObject("current_locale_code", requestHelper.getLocaleCode());

        // Returns the bs_wpcl_api row for api_code through checkData. The locale code is put on
        // params before the lookup.
        return checkHelper.checkData("bs_wpcl_api", params, 1L);
    }

    @ResponseBody
    @RequestMapping(value = "/importBehavior", method = RequestMethod.POST)
    public DataRow importBehavior(@RequestBody final Params params) {
        // file_data holds the JSON of a DataTable with one row per behavior, as written by
        // exportBehavior.
        checkHelper.checkParams(params, new String[]{"file_data"}, 3L);
        DataTable importTable = CoreUtils.jsonToObject(params.getBytes("file_data"), DataTable.class);

        convertHelper.convertDataTable(importTable);

        DataRow result = new DataRowImpl();
        // totalCount includes rows that later fail; totalSuccessCount is derived from it after the
        // loop.
        long totalCount = importTable.size();
        long totalSuccessCount = 0;
        long totalErrorCount = 0;

        //定义导入回传信息的表格
        DataTable importResultTable = new DataTable();
        // Column attributes are collected across all result rows in first-seen order, so the
        // result table declares the union of keys even when rows differ.
        List<ColumnAttribute> columnAttributes = new ArrayList<>(16);
        Map<String, ColumnAttribute> columnAttributeMap = new HashMap<>(16);

        for (DataRow importRow : importTable.getRows()) {
            //检查数据完整性，组织存不存在
            try {
                // Each row is checked and saved on its own. Any exception is logged, counted and
                // stored in the row's _error_message_, and the loop continues with the next row.
                checkHelper.checkParams(importRow, new String[]{"org_code", "behavior_code"}, 3L);
                checkHelper.checkData("ims_org", importRow, 9L);
                checkHelper.doMasterTransactionWrapper(() -> {
                    //查询流程是否存在，存在则先删除相关表的信息，再进行插入
                    String qryBehavior = "select 1 from bs_wpcl_behavior where org_code = :org_code and behavior_code = :behavior_code";
                    // An existing behavior is deleted first, together with its step, step API and
                    // connector rows. The row below then always takes the insert path in
                    // beforeUpdateRow, which writes both the master row and the name message.
                    if (masterDaoHelper.hasData(qryBehavior, importRow)) {
                        String deleteBehavior = "delete from bs_wpcl_behavior where org_code = :org_code and behavior_code = :behavior_code";
                        String deleteStep = "delete from bs_wpcl_behavior_step where org_code = :org_code and behavior_code = :behavior_code";
                        String deleteStepApi = "delete from bs_wpcl_behavior_api where org_code = :org_code and behavior_code = :behavior_code";
                        String deleteStruct = "delete from bs_wpcl_behavior_struct where org_code = :org_code and behavior_code = :behavior_code";
                        masterDaoHelper.update(deleteBehavior, importRow);
                        masterDaoHelper.update(deleteStep, importRow);
                        masterDaoHelper.update(deleteStepApi, importRow);
                        masterDaoHelper.update(deleteStruct, importRow);
                    }

                    DataTable updateTable = new DataTable();
                    updateTable.setMenuCode(requestHelper.getMenuCode());

                    // _import_type_ makes beforeUpdateRow write the name message and makes
                    // insertStepStructAndStepApi read steps from the row's bs_wpcl_behavior_step
                    // table. Removing ims_message drops any message sub-rows carried in the file.
                    importRow.setString("_update_type_", "insert");
                    importRow.setString("_import_type_", "y");
                    importRow.remove("ims_message");
                    // update takes a DataTable, so the single row is wrapped in a table that
                    // carries the current menu code.
                    updateTable.add((DataRowImpl) importRow);

                    this.update(updateTable);
                });
            } catch (Exception e) {
                logger.error("import behavior error:", e);
                totalErrorCount++;
                importRow.setString("_error_message_", e.getMessage());
            }

            //数据输出到表格
            DataRow importResultRow = DataRowImpl.create();
            // The result row keeps a fixed set of display columns plus _error_message_, which only
            // failed rows carry.
            BsUtils.existAndAddNewParams(importRow, new String[]{
                    "org_code", "behavior_code", "behavior_name", "trade", "force_undo", "undo_api_code",
                    "undo_api_name", "behavior_type", "need_log", "is_valid", "remark", "_error_message_"
            }, importResultRow);

            importResultRow.forEach((k, v) -> {
                if (!columnAttributeMap.containsKey(k)) {
                    ColumnAttribute columnAttribute = new ColumnAttribute(k);
                    columnAttributes.add(columnAttribute);
                    columnAttributeMap.put(k, columnAttribute);
                }

                //多语言对应值转换
                if ("trade".equals(k) || "behavior_type".equals(k) || "force_undo".equals(k) || "need_log".equals(k) || "is_valid".equals(k)) {
                    // For these five columns, the stored code is replaced by its display name; for
                    // example, a trade code becomes its label. Replacing the value of an existing
                    // key during forEach does not add keys to the row.
                    importResultRow.setObject(k, columnMapHelper.getColumnValueName(k, v.toString()));
                }
            });

            importResultTable.add((DataRowImpl) importResultRow);
        }

        importResultTable.assignedColumnAttribute(columnAttributes);

        // For example, 10 file rows with 2 failures give 8 successes.
        totalSuccessCount = totalCount - totalErrorCount;

        // With no errors the message reports the success count; otherwise it reports the error
        // count. result_info always carries all three counts.
        if (totalErrorCount == 0) {
            result.setString("result_message", messageHelper.getAsFormat("common.ui.import.finish", new Object[]{totalSuccessCount}));
        } else {
            result.setString("result_message", messageHelper.getAsFormat("common.ui.import.finish.part", new Object[]{totalErrorCount}));
        }

        result.setString("result_info", messageHelper.getAsFormat("common.ui.import.result.info", new Object[]{totalCount, totalSuccessCount, totalErrorCount}));
        result.setLong("total_count", totalCount);
        result.setLong("total_success_count", totalSuccessCount);
        result.setLong("total_error_count", totalErrorCount);
        result.setObject("result_data", importResultTable);

        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/exportBehavior", method = RequestMethod.POST)
    public void exportBehavior(@RequestBody final DataTable dataTable, final HttpServletResponse response) {
        //通过前端传递过来的数据筛选出需要输出的行
        DataTable exportDataTable = new DataTable();
        // Each incoming row needs only org_code and behavior_code. The exported content is the
        // full behavior loaded by this model's select.
        for (DataRow behaviorRow : dataTable.getRows()) {
            //检查代入的流程参数
            checkHelper.checkDataRow(behaviorRow, new String[]{"org_code", "behavior_code"}, 3L);
            behaviorRow.setObject("current_locale_code", requestHelper.getLocaleCode());

            //使用selectTable去获取结构数据
            SelectParams selectParams = new SelectParams();
            // Mode complete, with one and-group per code, selects exactly the behavior named by
            // the row.
            selectParams.setSelectModel("complete");
            ConditionGroup orgConditionGroup = new ConditionGroup("and");
            orgConditionGroup.add(new ColumnCondition("and", "org_code", "eq", behaviorRow.getObject("org_code")));
            ConditionGroup conditionGroup = new ConditionGroup("and");
            conditionGroup.add(new ColumnCondition("and", "behavior_code", "eq", behaviorRow.getObject("behavior_code")));
            selectParams.getConditionGroups().add(orgConditionGroup);
            selectParams.getConditionGroups().add(conditionGroup);
            DataTable selectTable = select(selectParams);
            // Only the first row of each selection goes into the export.
            exportDataTable.add(selectTable.getRows().get(0));
        }
        // The file name is the menu title text, an underscore, a fresh uuid and .json.
        String fileName = messageHelper.get("menu_name_key.bs2350.003") + "_" + uuidHelper.next() + ".json";

        //数据输出为文件
        try {
            // The download headers, including the length taken from the byte array, are set before
            // anything is written, because a servlet response's headers can no longer change once
            // the body starts. Any failure is rethrown as SystemException.
            OutputStream oStream = response.getOutputStream();
            byte[] dataByte = CoreUtils.objectToJsonBytes(exportDataTable);
            checkHelper.setDownLoadResponseHeader(response, fileName, dataByte.length);
            oStream.write(dataByte);
            oStream.flush();
        } catch (Exception e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * step_name and pre_step_name are the localized names of the connector's target and source
     * steps, from two separate joins on bs_wpcl_step. Callers append their own where clause after
     * the trailing newline.
     */
    private String getBehaviorStructBaseSelectSql() {
        return "select a.*, step_msg.msg_value as step_name, \n" +
                " pre_step_msg.msg_value as pre_step_name,\n" +
                " vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from vi_bs_wpcl_behavior_struct a\n" +
                "left join bs_wpcl_step b on b.step_code = a.step_code \n" +
                "left join ims_message step_msg on b.step_name_key = step_msg.msg_key\n" +
                "and step_msg.locale_code = :current_locale_code\n" +
                "left join bs_wpcl_step c on c.step_code = a.pre_step_code\n" +
                "left join ims_message pre_step_msg on c.step_name_key = pre_step_msg.msg_key\n" +
                "and pre_step_msg.locale_code = :current_locale_code\n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n";
    }

    /**
     * Device data is joined on both dev_data_code and org_code, so a code defined for another org
     * does not supply dev_data_name.
     */
    private String getBehaviorStepBaseSelectSql() {
        return "select a.*, c.dev_data_name, step_msg.msg_value as step_name, \n" +
                " vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from vi_bs_wpcl_behavior_step a\n" +
                "left join bs_wpcl_step b on b.step_code = a.step_code \n" +
                "left join ims_message step_msg on b.step_name_key = step_msg.msg_key\n" +
                "and step_msg.locale_code = :current_locale_code\n" +
                "left join bs_wpcl_dev_data c on c.dev_data_code = a.dev_data_code and c.org_code = a.org_code \n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n";
    }

    /**
     * The behavior step is joined on org, behavior and behavior_seq to supply step_code and the
     * step name, and the API row supplies trade, class, method, type and name. The sub-models and
     * the lookup endpoints all use this query.
     */
    private String getBehaviorStepApiBaseSelectSql() {
        return "select a.*, b.step_code, d.trade, d.api_class,d.api_method,d.api_type,\n" +
                " step_msg.msg_value as step_name, api_msg.msg_value as api_name, \n" +
                " vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from vi_bs_wpcl_behavior_api a\n" +
                "left join bs_wpcl_behavior_step b on b.org_code = a.org_code \n" +
                "and b.behavior_code = a.behavior_code and a.behavior_seq = b.behavior_seq \n" +
                "left join bs_wpcl_step c on c.step_code = b.step_code\n" +
                "left join ims_message step_msg on c.step_name_key = step_msg.msg_key\n" +
                "and step_msg.locale_code = :current_locale_code\n" +
                "left join bs_wpcl_api d on d.api_code = a.api_code \n" +
                "left join ims_message api_msg on d.api_name_key = api_msg.msg_key\n" +
                "and api_msg.locale_code = :current_locale_code\n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n";
    }

    /**
     * Replaces the behavior's name message for one locale. The key
     * behavior_name_key.<behavior_code> is also stored back on currentRow. The locale is the row's
     * locale_code when that is non-empty, otherwise the request locale.
     */
    private void insertBehaviorNameKeyMessage(DataRow currentRow) {
        currentRow.setString("behavior_name_key", "behavior_name_key." + DataRowUtils.getStringOrOld(currentRow, "behavior_code"));
        String localeCode = requestHelper.getLocaleCode();

        if (currentRow.existsAndNotEmpty("locale_code")) {
            localeCode = currentRow.getString("locale_code");
        }

        DataRow params = new DataRowImpl();

        params.setString("msg_key", currentRow.getString("behavior_name_key"));
        params.setString("locale_code", localeCode);

        //已存在同key同语言的多语言记录时先删除
        DataRow selectRow = checkHelper.checkData("ims_message", params, 0L);

        // A found message with the same key and locale is deleted through old_msg_key and
        // old_locale_code before the insert, so saving a behavior again replaces its text instead
        // of adding a second row.
        if (selectRow != null) {
            params.clear();
            params.setObject("old_msg_key", currentRow.getObject("behavior_name_key"));
            params.setObject("old_locale_code", selectRow.getObject("locale_code"));
            masterDaoHelper.deleteTable("ims_message", params);
        }

        DataRow msgRow = new DataRowImpl();
        msgRow.setString("msg_key", currentRow.getString("behavior_name_key"));
        //存在msg_value时优先使用，否则使用流程名称
        msgRow.setString("msg_value", currentRow.exists("msg_value") ? currentRow.getString("msg_value") : DataRowUtils.getStringOrOld(currentRow, "behavior_name"));
        msgRow.setString("locale_code", localeCode);
        msgRow.setString("is_valid", "y");
        msgRow.setString("is_preset", "n");
        msgRow.setString("is_modified", "y");
        msgRow.setString("msg_type", "v");
        masterDaoHelper.insertTable("ims_message", msgRow);
    }

    /**
     * For every location in vi_bs_wpcl_loc that uses this behavior, makes sure a bs_wpcl_loc row
     * exists and sets its behavior_chg_stat to 1.
     */
    private void updateLocBehaviorChgStat(String orgCode, String behaviorCode) {
        //查询出使用该流程的locCode
        String qryLoc = "select org_code, loc_code, loc_name_key, behavior_code, def_behavior_code, hardware_type, \n" +
                "need_print, print_direction, behavior_chg_stat, is_preset, is_valid, remark\n" +
                "from vi_bs_wpcl_loc \n" +
                "where org_code=:org_code and behavior_code=:behavior_code";

        DataRow qryParams = DataRowImpl.create()
                .setObject("org_code", orgCode)
                .setObject("behavior_code", behaviorCode);

        DataTable dsLoc = masterDaoHelper.select(qryLoc, qryParams);

        // Nothing is written when no location uses the behavior.
        if (dsLoc.isNotEmpty()) {
            List<DataRowImpl> updateLocList = new ArrayList<>(16);
            //插入loc表并修改stat
            dsLoc.forEach(drLoc -> {
                // checkData's result is tested for null here. A location present in the view but
                // absent from bs_wpcl_loc is inserted as a copy of the view's columns before it is
                // updated.
                DataRow drWpclLoc = checkHelper.checkData("bs_wpcl_loc", drLoc, 0L);
                if (drWpclLoc == null) {
                    DataRow newWpclLoc = DataRowImpl.create().addAll(drLoc);
                    masterDaoHelper.insertTable("bs_wpcl_loc", newWpclLoc);
                }

                //修改加载loc_code的behaviorChangeCode
                DataRowImpl updateWpclLoc = new DataRowImpl();
                // The old_ values identify the row to update, the same convention deleteTable uses
                // in insertBehaviorNameKeyMessage. old_behavior_chg_stat carries the value read
                // from the view.
                updateWpclLoc.setObject("old_org_code", drLoc.getObject("org_code"));
                updateWpclLoc.setObject("old_loc_code", drLoc.getObject("loc_code"));
                updateWpclLoc.setObject("old_behavior_chg_stat", drLoc.getObject("behavior_chg_stat"));
                updateWpclLoc.setObject("behavior_chg_stat", 1);
                updateLocList.add(updateWpclLoc);
            });

            // All collected updates go in one updateTable call after the loop.
            masterDaoHelper.updateTable("bs_wpcl_loc", updateLocList);
        }
    }

    /**
     * Rebuilds the three child tables of a behavior from the master row. It deletes the existing
     * rows, parses steps and connectors from struct_info, checks each step and then the whole
     * graph, and inserts the new rows. trade is read as an int from the row or its old value.
     */
    private void insertStepStructAndStepApi(DataRow currentRow) {
        String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
        String behaviorCode = DataRowUtils.getStringOrOld(currentRow, "behavior_code");
        int trade = DataRowUtils.getIntOrOld(currentRow, "trade");

        //删除现有表中流程对应的三张表
        DataRow sqlParams = new DataRowImpl();
        sqlParams.setObject("org_code", orgCode);
        sqlParams.setObject("behavior_code", behaviorCode);

        String deleteStep = "delete from bs_wpcl_behavior_step where org_code = :org_code and behavior_code = :behavior_code";
        String deleteStepApi = "delete from bs_wpcl_behavior_api where org_code = :org_code and behavior_code = :behavior_code";
        String deleteStruct = "delete from bs_wpcl_behavior_struct where org_code = :org_code and behavior_code = :behavior_code";
        // The deletes run before validation, so a graph that checkStructRule rejects leaves the
        // behavior without step rows unless the surrounding save is rolled back.
        masterDaoHelper.update(deleteStep, sqlParams);
        masterDaoHelper.update(deleteStepApi, sqlParams);
        masterDaoHelper.update(deleteStruct, sqlParams);

        //检查流程表存在shape和connector，需要根据customData转义为DT处理
        String structInfo = currentRow.getString("struct_info");
        // Steps come from the shapes list of struct_info and connectors from the connectors list,
        // each through the elements' customData.
        DataTable dsStep = covertDataTableFromStructInfo(structInfo, "shapes");

        //如果当前插入是导入，shape的结构可能需要被改变
        if (currentRow.exists("_import_type_") && currentRow.existsAndNotEmpty("bs_wpcl_behavior_step")) {
            // On import, a non-empty bs_wpcl_behavior_step table on the row replaces the steps
            // parsed from shapes; connectors are still taken from struct_info.
            dsStep = currentRow.getObject("bs_wpcl_behavior_step", DataTable.class);
        }
        DataTable dsStruct = covertDataTableFromStructInfo(structInfo, "connectors");

        List<DataRowImpl> behaviorStepList = new ArrayList<>(16);
        dsStep.forEach(drBehaviorStep -> {
            // On import, nested API rows are stripped from each step. The behavior's APIs come
            // instead from bs_wpcl_behavior_api_qry at the end of this method.
            if (currentRow.exists("_import_type_")) {
                drBehaviorStep.remove("bs_wpcl_behavior_api");
            }

            drBehaviorStep.setString("_update_type_", "insert");
            DataRowImpl checkParams = new DataRowImpl();
            checkParams.setString("org_code", orgCode);
            checkParams.setString("step_code", drBehaviorStep.getString("step_code"));
            DataRow drStep = checkHelper.checkData("bs_wpcl_step", checkParams, 9L);
            // Each step must exist for the org, and its trade must be 1 or the behavior's trade;
            // for example, a trade-3 behavior accepts steps of trade 1 or 3.
            checkHelper.checkStat(drStep, "step_code", "trade", new int[]{1, trade});

            // dev_data_code is checked only when present. The same checkParams row, still holding
            // step_code, is reused for that check.
            if (drBehaviorStep.existsAndNotEmpty("dev_data_code")) {
                checkParams.setString("dev_data_code", drBehaviorStep.getString("dev_data_code"));
                checkHelper.checkData("bs_wpcl_dev_data", checkParams, 9L);
            }

            DataRowImpl behaviorStepRow = new DataRowImpl();
            behaviorStepRow.setObject("org_code", orgCode);
            behaviorStepRow.setObject("behavior_code", behaviorCode);

            // The required step columns are copied by addAll; the optional ones are passed through
            // existAndAddNewParams.
            behaviorStepRow.addAll(drBehaviorStep, new String[]{
                    "behavior_seq",
                    "step_code",
                    "node_type",
                    "is_step_loop",
                    "input_length"
            });
            BsUtils.existAndAddNewParams(drBehaviorStep, new String[]{
                    "dev_data_code", "msg_src", "before_msg", "remark"
            }, behaviorStepRow);

            behaviorStepList.add(behaviorStepRow);
        });

        List<DataRowImpl> behaviorStructList = new ArrayList<>(16);
        dsStruct.forEach(drStruct -> {
            drStruct.setString("_update_type_", "insert");
            DataRowImpl behaviorStructRow = new DataRowImpl();
            behaviorStructRow.setObject("org_code", orgCode);
            behaviorStructRow.setObject("behavior_code", behaviorCode);

            // Each connector keeps its target (behavior_seq), its source (pre_behavior_seq), both
            // step codes and loop flags, and its line_type.
            behaviorStructRow.addAll(drStruct, new String[]{
                    "behavior_seq",
                    "pre_behavior_seq",
                    "line_type",
                    "step_code",
                    "is_step_loop",
                    "pre_step_code",
                    "is_pre_step_loop"
            });
            BsUtils.existAndAddNewParams(drStruct, new String[]{"jump_rule", "remark"}, behaviorStructRow);

            behaviorStructList.add(behaviorStructRow);
        });

        // The parsed tables are stored back on currentRow because checkStructRule reads them from
        // there. Validation throws before either insert below runs.
        currentRow.setObject("bs_wpcl_behavior_step", dsStep);
        currentRow.setObject("bs_wpcl_behavior_struct", dsStruct);

        //检查shape，connector结构是否符合规定
        this.checkStructRule(currentRow);

        //插入新数据
        masterDaoHelper.insertTable("bs_wpcl_behavior_step", behaviorStepList);

        masterDaoHelper.insertTable("bs_wpcl_behavior_struct", behaviorStructList);

        // Each API row must exist in bs_wpcl_api, and only behavior_seq, seq, api_seq, api_code
        // and remark are kept under this behavior's keys.
        if (currentRow.existsAndNotEmpty("bs_wpcl_behavior_api_qry")) {
            DataTable dsBehaviorApi = currentRow.getObject("bs_wpcl_behavior_api_qry", DataTable.class);
            List<DataRow> behaviorStepApiList = new ArrayList<>(16);

            dsBehaviorApi.forEach(drStepApi -> {
                checkHelper.checkData("bs_wpcl_api", drStepApi, 9L);
                drStepApi.setString("_update_type_", "insert");
                DataRow stepApiRow = new DataRowImpl();
                stepApiRow.setObject("org_code", orgCode);
                stepApiRow.setObject("behavior_code", behaviorCode);

                stepApiRow.addAll(drStepApi, new String[]{
                        "behavior_seq",
                        "seq",
                        "api_seq",
                        "api_code"
                });
                BsUtils.existAndAddNewParams(drStepApi, new String[]{"remark"}, stepApiRow);

                behaviorStepApiList.add(stepApiRow);
            });

            masterDaoHelper.insertTable("bs_wpcl_behavior_api", behaviorStepApiList);
        }
    }

    /**
     * Parses struct_info as JSON and makes one row per element of the list under columnCode, built
     * from that element's customData map. For
     * {"shapes":[{"customData":{"behavior_seq":1,"node_type":0}}]} and columnCode shapes, the
     * result is one row with behavior_seq 1 and node_type 0; the other keys of each element are
     * ignored.
     */
    private DataTable covertDataTableFromStructInfo(String structInfo, String columnCode) {
        DataTable dataTable = new DataTable();
        Map<String, Object> structInfoMap = (Map<String, Object>) CoreUtils.jsonToObject(structInfo, Map.class);
        List<Map<String, Object>> mapList = (List<Map<String, Object>>) structInfoMap.get(columnCode);

        for (Map<String, Object> structInfoRowMap : mapList) {
            Map<String, Object> customDataMap = (Map<String, Object>) structInfoRowMap.get("customData");
            dataTable.add((DataRowImpl) DataRowImpl.create().addMap(customDataMap));
        }

        return dataTable;
    }

    /**
     * Validates the flow graph held on currentRow. Steps use node_type 0 for the start and 100 for
     * the end. Connectors run from pre_behavior_seq to behavior_seq; line_type 1 is normal flow,
     * types 2 and 4 carry a jump_rule, and type 3 may leave only the end node. Each failure throws
     * BusinessException with a bs.msg code, so the first rule broken stops the save.
     */
    private void checkStructRule(DataRow currentRow) {
        String message = "";

        DataTable dsBehaviorStep = currentRow.getObject("bs_wpcl_behavior_step", DataTable.class);

        //1、检查是否含有唯一的开始和结束节点
        int startBehaviorSeq = 0;
        int startNodeNum = 0;
        int endNodeNum = 0;
        // The scan fails as soon as a second start or end node is seen, before the remaining steps
        // are read.
        for (DataRowImpl drBehaviorStep : dsBehaviorStep.getRows()) {
            int nodeType = drBehaviorStep.getInt("node_type");

            if (0 == nodeType) {
                startNodeNum++;
                // After the loop this holds the seq of the single start step.
                startBehaviorSeq = drBehaviorStep.getInt("behavior_seq");
            }

            if (100 == nodeType) {
                endNodeNum++;
            }

            if (startNodeNum > 1) {
                message = messageHelper.getAsFormat("bs.msg.1055", new Object[]{columnMapHelper.getColumnValueName("node_type", 0)});
                throw new BusinessException(message);
            }

            if (endNodeNum > 1) {
                message = messageHelper.getAsFormat("bs.msg.1055", new Object[]{columnMapHelper.getColumnValueName("node_type", 100)});
                throw new BusinessException(message);
            }
        }

        // A missing start or end node is reported only after the whole scan.
        if (startNodeNum == 0) {
            message = messageHelper.getAsFormat("bs.msg.1056", new Object[]{columnMapHelper.getColumnValueName("node_type", 0)});
            throw new BusinessException(message);
        }

        if (endNodeNum == 0) {
            message = messageHelper.getAsFormat("bs.msg.1056", new Object[]{columnMapHelper.getColumnValueName("node_type", 100)});
            throw new BusinessException(message);
        }

        DataTable dsBehaviorStruct = currentRow.getObject("bs_wpcl_behavior_struct", DataTable.class);

        //2、检查开始节点是否有唯一的步骤连接
        int finalStartBehaviorSeq = startBehaviorSeq;
        // Exactly one connector may leave the start, and it must be type 1. For example, a start
        // with seq 1 and connectors 1→2 and 1→3 fails with bs.msg.1058, and one with no outgoing
        // connector fails with bs.msg.1057.
        List<DataRowImpl> startStructList = dsBehaviorStruct.stream()
                .filter(dataRow -> finalStartBehaviorSeq == dataRow.getInt("pre_behavior_seq"))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(startStructList)) {
            message = messageHelper.get("bs.msg.1057");
            throw new BusinessException(message);
        }

        //开始节点只能由一条有效线连接
        if (startStructList.size() > 1) {
            message = messageHelper.get("bs.msg.1058");
            throw new BusinessException(message);
        }

        //开始节点连接需为普通步骤
        if (1 != startStructList.get(0).getInt("line_type")) {
            throw new BusinessException(messageHelper.get("bs.msg.1050"));
        }

        //3、两个步骤只能有一条正常流转的线，4规则线是否符合逻辑
        Set<Integer> preBehaviorSeqSet = new HashSet<>(16);
        // Checks each connector in turn, using the step rows at both of its ends.
        for (DataRowImpl drBehaviorStruct : dsBehaviorStruct.getRows()) {
            int behaviorSeq = drBehaviorStruct.getInt("behavior_seq");

            // The target step lookup throws bs.msg.1066 when a connector names a behavior_seq that
            // no step has.
            DataRow drBehaviorStep = this.getBehaviorStepRowByBehaviorSeq(behaviorSeq, dsBehaviorStep);
            String stepCode = drBehaviorStep.getString("step_code");
            int nodeType = drBehaviorStep.getInt("node_type");

            //3.1 开始节点不能作为连接线的目标节点
            if (0 == nodeType) {
                // No connector may point back into the start node.
                message = messageHelper.get("bs.msg.1063");
                throw new BusinessException(message);
            }

            int preBehaviorSeq = drBehaviorStruct.getInt("pre_behavior_seq");
            String preStepCode = drBehaviorStruct.getString("pre_step_code");

            //3.2 当前线类型不同，又从同一节点引出，那么接下来的节点都将不一致，属于不符合逻辑线
            List<DataRowImpl> jumpRuleStructList = dsBehaviorStruct.stream()
                    .filter(dataRow -> preBehaviorSeq == dataRow.getInt("pre_behavior_seq") &&
                            (2 == dataRow.getInt("line_type") || 4 == dataRow.getInt("line_type")))
                    .collect(Collectors.toList());

            // Among the type 2 and type 4 connectors that leave this connector's source, each
            // jump_rule value may appear only once. Two rule lines from step X both with jump_rule
            // A fail with bs.msg.1059, naming X and A. The same check repeats for every connector
            // that shares the source.
            if (CollectionUtils.isNotEmpty(jumpRuleStructList)) {
                //对线的规则进行分组， 如果同一分组数量大于1，不符合逻辑
                Map<String, List<DataRowImpl>> jumpRuleGroup = jumpRuleStructList.stream()
                        .collect(Collectors.groupingBy(dataRow -> dataRow.getString("jump_rule")));

                jumpRuleGroup.forEach((jumpRule, structList) -> {
                    if (structList.size() > 1) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.1059", new Object[]{preStepCode, jumpRule}));
                    }
                });
            }

            int lineType = drBehaviorStruct.getInt("line_type");

            //3.3 只有结束可以连接符合条件线
            DataRow drPreStep = this.getBehaviorStepRowByBehaviorSeq(preBehaviorSeq, dsBehaviorStep);
            // A type 3 line must start at the end node, and the end node may emit only type 3
            // lines.
            int preNodeType = drPreStep.getInt("node_type");
            if (3 == lineType && 100 != preNodeType) {
                message = messageHelper.getAsFormat("bs.msg.1065", new Object[]{preStepCode});
                throw new BusinessException(message);
            }

            if (100 == preNodeType && 3 != lineType) {
                message = messageHelper.get("bs.msg.1064");
                throw new BusinessException(message);
            }

            // Every target that is not the end must itself have an outgoing connector, at least
            // one of type 1. A step whose only outgoing lines are rule lines fails with
            // bs.msg.1062.
            if (100 != nodeType) {
                List<DataRowImpl> curStepIsOtherPreStructList = dsBehaviorStruct.stream()
                        .filter(dataRow -> behaviorSeq == dataRow.getInt("pre_behavior_seq"))
                        .collect(Collectors.toList());

                if (curStepIsOtherPreStructList.isEmpty()) {
                    message = messageHelper.getAsFormat("bs.msg.1062", new Object[]{stepCode});
                    throw new BusinessException(message);
                }

                //检查当前步骤下， 至少存在一条正确的流程线
                boolean isExistNormalJump = curStepIsOtherPreStructList.stream()
                        .anyMatch(dataRow -> 1 == dataRow.getInt("line_type"));

                if (!isExistNormalJump) {
                    message = messageHelper.getAsFormat("bs.msg.1062", new Object[]{stepCode});
                    throw new BusinessException(message);
                }
            }

            //4、检查普通流转线是否唯一
            preBehaviorSeqSet.add(drBehaviorStruct.getInt("pre_behavior_seq"));
        }

        // Each source may emit at most one type 1 connector; two normal lines from the same step
        // fail with bs.msg.1051.
        for (Integer preBehaviorSeq : preBehaviorSeqSet) {
            List<DataRowImpl> normalJumpStructList = dsBehaviorStruct.stream()
                    .filter(dataRow -> preBehaviorSeq.intValue() == dataRow.getInt("pre_behavior_seq") && 1 == dataRow.getInt("line_type"))
                    .collect(Collectors.toList());

            if (normalJumpStructList.size() > 1) {
                message = messageHelper.getAsFormat("bs.msg.1051", new Object[]{normalJumpStructList.get(0).getString("pre_step_code")});
                throw new BusinessException(message);
            }
        }

        // Only normal lines are used to rank the steps.
        List<DataRowImpl> normalLineStruct = dsBehaviorStruct.stream()
                .filter(dataRow -> 1 == dataRow.getInt("line_type"))
                .collect(Collectors.toList());

        DataTable normalLineTable = new DataTable();
        normalLineTable.addRows(normalLineStruct);

        //检查条件线和规则线指向的步骤顺序
        for (DataRowImpl drBehaviorStruct : dsBehaviorStruct.getRows()) {
            int behaviorSeq = drBehaviorStruct.getInt("behavior_seq");
            int lineType = drBehaviorStruct.getInt("line_type");

            // The ordering checks below apply only to condition lines (type 3) and rule lines
            // (type 4).
            if (3 != lineType && 4 != lineType) {
                continue;
            }

            // The ranking is rebuilt for every type 3 or 4 connector and writes order_seq onto the
            // step rows returned by getBehaviorStepRowByBehaviorSeq. behaviorStepList was copied
            // earlier with a fixed column list, so order_seq is not inserted.
            DataTable orderStepTable = this.orderBehaviorStepByStruct(normalLineTable, dsBehaviorStep);

            Optional<DataRowImpl> opOrderEndStep = orderStepTable.stream().filter(dataRow -> 100 == dataRow.getInt("node_type")).findFirst();

            // The end step is missing from the ranking when the normal lines that reach a step
            // with no outgoing normal line do not end at the end node.
            if (!opOrderEndStep.isPresent()) {
                message = messageHelper.getAsFormat("bs.msg.1056", new Object[]{columnMapHelper.getColumnValueName("node_type", 100)});
                throw new BusinessException(message);
            }

            DataRow drOrderEndStep = opOrderEndStep.get();

            Optional<DataRowImpl> opOrderCurStep = orderStepTable.stream().filter(dataRow -> behaviorSeq == dataRow.getInt("behavior_seq")).findFirst();

            if (opOrderCurStep.isPresent()) {
                DataRow drOrderCurStep = opOrderCurStep.get();

                // order_seq counts backward from the ranked end step, which is 0, so the target of
                // a condition or rule line must rank above 0. Targets absent from the ranking skip
                // these checks.
                if (drOrderCurStep.getInt("order_seq") <= drOrderEndStep.getInt("order_seq")) {
                    message = messageHelper.getAsFormat("bs.msg.1060", new Object[]{columnMapHelper.getColumnValueName("line_type", lineType)});
                    throw new BusinessException(message);
                }

                if (4 == lineType) {
                    int preBehaviorSeq = drBehaviorStruct.getInt("pre_behavior_seq");
                    Optional<DataRowImpl> opOrderPreStep = orderStepTable.stream()
                            .filter(dataRow -> preBehaviorSeq == dataRow.getInt("behavior_seq"))
                            .findFirst();

                    // A rule line must point to a step ranked higher than its source. With normal
                    // lines S→A→B→E the ranks are E 0, B 1 and A 2, so a rule line from B to A
                    // passes (2 > 1), while one from A to B fails with bs.msg.1068.
                    if (opOrderPreStep.isPresent()) {
                        DataRow drOrderPreStep = opOrderPreStep.get();

                        //如果规则线上游的步骤排序号 >= 当前步骤排序号，说明存在循环步骤
                        if (drOrderCurStep.getInt("order_seq") <= drOrderPreStep.getInt("order_seq")) {
                            message = messageHelper.getAsFormat("bs.msg.1068", new Object[]{drOrderPreStep.getString("step_code")});
                            throw new BusinessException(message);
                        }
                    } else {
                        // A rule line whose source is missing from the ranking also fails with
                        // bs.msg.1068.
                        message = messageHelper.getAsFormat("bs.msg.1068", new Object[]{drOrderCurStep.getString("step_code")});
                        throw new BusinessException(message);
                    }
                }
            }
        }
    }

    /**
     * Returns the first step row whose behavior_seq matches, or throws bs.msg.1066 when none does.
     */
    private DataRow getBehaviorStepRowByBehaviorSeq(int behaviorSeq, DataTable dsBehaviorStep) {
        Optional<DataRowImpl> opBehaviorStep = dsBehaviorStep.stream()
                .filter(dataRow -> dataRow.getInt("behavior_seq") == behaviorSeq)
                .findFirst();

        if (!opBehaviorStep.isPresent()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1066", new Object[]{behaviorSeq}));
        } else {
            return opBehaviorStep.get();
        }
    }

    private DataRow getBehaviorStructRowByBehaviorSeq(int behaviorSeq, DataTable dsBehaviorStruct) {
        Optional<DataRowImpl> opBehaviorStruct = dsBehaviorStruct.stream()
                .filter(dataRow -> dataRow.getInt("behavior_seq") == behaviorSeq)
                .findFirst();

        if (!opBehaviorStruct.isPresent()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1067", new Object[]{behaviorSeq}));
        } else {
            return opBehaviorStruct.get();
        }
    }

    /**
     * Ranks steps backward along the given connectors. The end connector is the last one whose
     * target has no outgoing connector other than type 3. Its target gets order_seq 0, and
     * findPreBehaviorSeq then walks upstream from that connector's source. The start step is never
     * ranked, because rule 3.1 forbids connectors that target it.
     */
    private DataTable orderBehaviorStepByStruct(DataTable dsBehaviorStruct, DataTable dsBehaviorStep) {
        int orderSeq = 0;
        DataTable orderBehaviorStepTable = new DataTable();
        DataRow drEndBehaviorStruct = new DataRowImpl();

        for (DataRowImpl drBehaviorStruct : dsBehaviorStruct.getRows()) {
            int behaviorSeq = drBehaviorStruct.getInt("behavior_seq");

            // For S→A→B→E this skips 1→2 and 2→3, because steps 2 and 3 have outgoing lines, and
            // picks 3→4, so E becomes order 0 and the walk starts at seq 3.
            Optional<DataRowImpl> opPreBehaviorStruct = dsBehaviorStruct.stream()
                    .filter(dataRow -> dataRow.getInt("pre_behavior_seq") == behaviorSeq && 3 != dataRow.getInt("line_type"))
                    .findFirst();

            //目标步骤还有后续连接线(条件线除外)时，不视为指向结束节点的线
            if (opPreBehaviorStruct.isPresent()) {
                continue;
            }

            drEndBehaviorStruct = drBehaviorStruct;
        }

        int endBehaviorSeq = drEndBehaviorStruct.getInt("behavior_seq");

        DataRow drEndBehaviorStep = this.getBehaviorStepRowByBehaviorSeq(endBehaviorSeq, dsBehaviorStep);

        //添加当前步骤顺序
        drEndBehaviorStep.setObject("order_seq", orderSeq);

        orderBehaviorStepTable.add((DataRowImpl) drEndBehaviorStep);

        int endStepPreBehaviorSeq = drEndBehaviorStruct.getInt("pre_behavior_seq");

        // The outer loop runs once per connector but always restarts from the same
        // endStepPreBehaviorSeq. Later passes meet steps that are already ranked and skip them.
        for (int i = 0; i < dsBehaviorStruct.getRows().size(); i++) {
            List<DataRowImpl> preBehaviorStructList = dsBehaviorStruct.stream()
                    .filter(dataRow -> dataRow.getInt("behavior_seq") == endStepPreBehaviorSeq)
                    .collect(Collectors.toList());

            // Stops when no connector targets that source, for example when it is the start.
            if (CollectionUtils.isEmpty(preBehaviorStructList)) {
                break;
            }

            this.findPreBehaviorSeq(orderBehaviorStepTable, dsBehaviorStruct, endStepPreBehaviorSeq, orderSeq, dsBehaviorStep);
        }

        return orderBehaviorStepTable;
    }

    /**
     * For each connector targeting preBehaviorSeq, ranks its target step if it is not ranked yet,
     * then recurses into the connector's source. orderSeq is passed by value, so each level
     * numbers from its caller's value; for S→A→B→E this gives B 1 and A 2. The walk stops at the
     * end step, at a source already ranked, or when nothing targets the step.
     */
    private void findPreBehaviorSeq(DataTable orderBehaviorStepTable,
                                    DataTable dsBehaviorStruct,
                                    int preBehaviorSeq,
                                    int orderSeq,
                                    DataTable dsBehaviorStep) {
        int finalPreBehaviorSeq = preBehaviorSeq;
        List<DataRowImpl> preBehaviorStructList = dsBehaviorStruct.stream()
                .filter(dataRow -> dataRow.getInt("behavior_seq") == finalPreBehaviorSeq)
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(preBehaviorStructList)) {
            for (DataRowImpl drPreBehaviorStruct : preBehaviorStructList) {
                int behaviorSeq = drPreBehaviorStruct.getInt("behavior_seq");
                DataRow drCurBehaviorStep = this.getBehaviorStepRowByBehaviorSeq(behaviorSeq, dsBehaviorStep);

                //如果遇到结束节点，那么这里需要排除掉
                if (100 == drCurBehaviorStep.getInt("node_type")) {
                    // Reaching the end step returns at once and skips any remaining connectors in
                    // this list.
                    return;
                }

                // A step reached by two paths keeps the rank it got first.
                if (!orderBehaviorStepTable.getRows().contains(drCurBehaviorStep)) {
                    orderSeq++;
                    drCurBehaviorStep.setInt("order_seq", orderSeq);
                    orderBehaviorStepTable.add((DataRowImpl) drCurBehaviorStep);
                }

                preBehaviorSeq = drPreBehaviorStruct.getInt("pre_behavior_seq");

                int alreadyFindSeq = preBehaviorSeq;
                boolean isFind = orderBehaviorStepTable.stream().anyMatch(dataRow -> alreadyFindSeq == dataRow.getInt("behavior_seq"));

                //如果存在循环，那么这里不需要再次递归
                if (isFind) {
                    // A source that is already ranked means the walk has looped back, so recursing
                    // again would never end.
                    return;
                }

                //这里使用递归来解决一条线流动的问题
                findPreBehaviorSeq(orderBehaviorStepTable, dsBehaviorStruct, preBehaviorSeq, orderSeq, dsBehaviorStep);
            }
        }
    }
}
