/*
 * Maintains PGM header rows in mes_pgm_hd together with their per-location detail rows in
 * mes_pgm_dt, import schemes, and file history. The constructor wires SQL, defaults and
 * sub-models. On save, beforeUpdateRow expands each inserted detail into one row per location and
 * parks the rows on the parent row as smt_pgm_dt_list; afterUpdateRow bulk-inserts that list and
 * writes a mes_pgm_log entry. afterSelect folds the stored per-location rows back into one row per
 * device, sub, position and material. The import hooks validate devices per row through caches
 * kept on the parent row, then check materials against BOM and CAD data; the endpoints manage
 * import schemes and copy a PGM to matching lines.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.pgmmanage.SmtPgmCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "smt/smtPgmHd", supportAtt = true)
public class SmtPgmHdModel extends MasterDataModel {

    /**
     * Chunk size for the detail bulk insert in afterUpdateRow. For example, 25000 expanded rows
     * are written in three insertTable calls of 10000, 10000 and 5000.
     */
    private static final int BATCH_COUNT = 10000;

    /**
     * Largest IN-list afterImport sends in one material lookup. With 250 distinct codes it runs
     * three queries of 100, 100 and 50; with exactly 100 or fewer, one query covers the whole set.
     */
    private static final int QRY_COUNT = 100;

    /**
     * bsService expands point-location strings during import, bsPhasePrmService supplies the
     * header's wp_code, and smtPgmCommonService carries the BOM/CAD checks and the line-to-line
     * copy.
     */
    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private SmtPgmCommonService smtPgmCommonService;

    public SmtPgmHdModel() {
        setModelCode("smt_pgm_hd");
        setTableName("mes_pgm_hd");
        // All joins are left joins, so a header still comes back when its product, line or org row
        // is missing, with those columns null. The phase join goes through vi_bs_prod's
        // phase_code, so phase_name and phase_type are null whenever the product is not found.
        setBaseSelectSql("select mes_pgm_hd.*,\n" +
                "vi_bs_prod.prod_name,\n" +
                "vi_bs_prod.prod_desc,\n" +
                "vi_bs_prod.prod_model,\n" +
                "vi_bs_prod.mtrl_ptype,\n" +
                "vi_bs_prod.phase_code,\n" +
                "vi_bs_prod.is_bomver_ctrl,\n" +
                "bs_phase.phase_name,\n" +
                "bs_phase.phase_type,\n" +
                "bs_pl_smt.is_twoway,\n" +
                "bs_pl.pl_name ,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mes_pgm_hd\n" +
                "left join vi_bs_prod on vi_bs_prod.org_code = mes_pgm_hd.org_code and mes_pgm_hd.prod_code = vi_bs_prod.prod_code \n" +
                "left join bs_phase on vi_bs_prod.org_code = bs_phase.org_code and vi_bs_prod.phase_code = bs_phase.phase_code\n" +
                "left join bs_pl_smt on mes_pgm_hd.org_code = bs_pl_smt.org_code and mes_pgm_hd.pl_code = bs_pl_smt.pl_code\n" +
                "left join bs_pl on bs_pl.org_code = mes_pgm_hd.org_code and mes_pgm_hd.pl_code = bs_pl.pl_code \n" +
                "left join ims_org on mes_pgm_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mes_pgm_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mes_pgm_hd.updated_by=vi_updated_name.user_code\n");
        // New headers start valid with attr_src_type 1, and bom_side is set to null explicitly
        // instead of getting any default side.
        setDefaultValueProvider(values -> {
            // 默认有效
            values.setString("is_valid", "y");
            // 默认属性来源
            values.setInt("attr_src_type", 1);
            values.setNull("bom_side");
        });
        // Each of org_code, prod_code and pl_code must refer to an existing row in its table or
        // view, using the same rule flag on all three.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod",
                CoreUtils.bitOr(9L)));

        addVerificationRule(new UpdateRelationVerificationRule("pl_code", "bs_pl",
                CoreUtils.bitOr(9L)));
        // These six columns are the header's update-where columns. checkUkMesPgmHd tests
        // uniqueness on five of them, leaving out attr_src_type.
        setUpdateWhereColumns(new String[]{"org_code", "prod_code", "pl_code", "bom_side", "bom_ver", "attr_src_type"});

        // No select SQL is set here. beforeUpdateRow flags every event on this sub-model as
        // applied, and schemes are maintained through updateSmtPgmImpSch and deleteSmtPgmImpSch
        // below.
        SubDataModel smtPgmImpSchModel = new SubDataModel("smt_pgm_imp_sch");
        smtPgmImpSchModel.setTableName("mes_pgm_imp_sch");
        add(smtPgmImpSchModel);

        SubDataModel smtPgmDtModel = new SubDataModel("smt_pgm_dt");
        smtPgmDtModel.setTableName("mes_pgm_dt");
        // Details are scoped by :pgm_id through an inner join with the header, and the device and
        // material name joins take org_code from that header row.
        smtPgmDtModel.setBaseSelectSql(
                "select mes_pgm_dt.*,\n" +
                        "bs_dev.dev_name, bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc, \n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from mes_pgm_dt\n" +
                        "inner join mes_pgm_hd on mes_pgm_hd.pgm_id = mes_pgm_dt.pgm_id \n" +
                        "left join bs_dev on bs_dev.dev_code = mes_pgm_dt.dev_code and bs_dev.org_code = mes_pgm_hd.org_code \n" +
                        "left join bs_mtrl on bs_mtrl.mtrl_code = mes_pgm_dt.mtrl_code and bs_mtrl.org_code = mes_pgm_hd.org_code \n" +
                        "left join vi_created_name on mes_pgm_dt.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on mes_pgm_dt.updated_by=vi_updated_name.user_code\n" +
                        "where mes_pgm_hd.pgm_id = :pgm_id");
        // These four match columns are the same key afterSelect groups on and the locgrp_flag
        // update in beforeUpdateRow filters on.
        smtPgmDtModel.setUpdateWhereColumns(new String[]{"dev_code", "sub_code", "pos_code", "mtrl_code"});
        smtPgmDtModel.addVerificationRule(new UpdateNumberVerificationRule("dosage", 512L));
        add(smtPgmDtModel);

        // The attachment child added here is later reached in beforeUpdateRow as
        // getModel("smt_pgm_file_history").getModel("ims_atts").
        SubDataModel smtPgmFileHistory = new SubDataModel("smt_pgm_file_history");
        smtPgmFileHistory.setTableName("mes_pgm_file_history");
        smtPgmFileHistory.add(new ImsAttsDataModel());
        add(smtPgmFileHistory);

        SubDataModel smtPgmFileHistoryQry = new SubDataModel("smt_pgm_file_history_qry");
        smtPgmFileHistoryQry.setTableName("mes_pgm_file_history");
        // This read-only view joins each history row to its attachments through global_id =
        // att_ref_id. A null bom_ver is reported as '-', so passing '-' as :bom_ver matches
        // version-less rows.
        smtPgmFileHistoryQry.setBaseSelectSql(" select a.hisy_file_inc, a.remark, b.*,  \n" +
                " vi_created_name.created_name,\n" +
                " vi_updated_name.updated_name \n" +
                " from mes_pgm_file_history a\n" +
                " inner join ims_atts b on a.global_id = b.att_ref_id \n" +
                " left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                " left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                " where org_code=:org_code and prod_code=:prod_code and bom_side=:bom_side \n" +
                " and case when bom_ver is null then N'-' \n" +
                " else bom_ver end =:bom_ver ");
        // Update events on this query model are flagged applied in beforeUpdateRow, so it only
        // serves reads.
        add(smtPgmFileHistoryQry);
    }

    /**
     * Runs only for the history query model. An empty bom_ver is turned into "-" to match the CASE
     * expression in that model's SQL, so asking for the version-less PGM finds history rows whose
     * bom_ver is null. An absent bom_ver is left untouched.
     */
    protected void subBeforeSelect(AbstractModel model, DataRow params) {
        if (model == getModel("smt_pgm_file_history_qry")) {
            if (params.existsAndIsEmpty("bom_ver")) {
                params.setString("bom_ver", "-");
            }
        }
    }

    /**
     * Called once per row per model during a save, and branches on event.getModel(). Every branch
     * reads the detail payload from parentRow's smt_pgm_dt entry, defaulting to an empty table.
     * This lets the file-history branch tell whether the same save carries detail rows.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        boolean is_insert = "insert".equals(event.getUpdateType());
        boolean is_update = "update".equals(event.getUpdateType());
        boolean is_delete = "delete".equals(event.getUpdateType());

        DataRow parentRow = event.getParentRow();
        DataRow currentRow = event.getCurrentRow();

        //mes_pgm_dt数据行
        List<DataRow> smtPgmDtList = new ArrayList<>();
        // maxSeq is replaced in the header branch by the stored maximum, and each inserted detail
        // row takes the next number.
        long maxSeq = 0;
        DataTable smtPgmDtTable = new DataTable();
        if (parentRow.existsAndNotEmpty("smt_pgm_dt")) {
            smtPgmDtTable = parentRow.getObject("smt_pgm_dt", DataTable.class);
        }
        //处理mes_pgm_hd本层数据
        if (event.getModel() == this) {
            // org_code and phase_code are read with the OrOld helper, so an update that omits them
            // still resolves wp_code from the previous values. A blank phase parameter gives "-".
            String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
            String phaseCode = DataRowUtils.getStringOrOld(parentRow, "phase_code");
            String mesp0010 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", false);
            currentRow.setString("wp_code", StringUtils.isNotBlank(mesp0010) ? mesp0010 : "-");
            //新增
            if (is_insert) {
                // Uniqueness is checked before any pgm_id is generated, so a duplicate business
                // key throws BusinessException and the row gets no id.
                checkUkMesPgmHd(event);
                currentRow.setString("pgm_id", uuidHelper.next());
            }

            if (is_update) {
                /**
                 * 如果删除了PGM明细,则删除当前PGMID对应的所有明细
                 */
                boolean deletePgmDt = smtPgmDtTable.stream().anyMatch(drSmtPgmDt -> "delete".equals(drSmtPgmDt.getString("_update_type_")));
                // If any detail in the payload has delete as its update type, every stored detail
                // of the old pgm_id is removed in one statement, not only the deleted one. After
                // this, only rows flagged insert in the same payload are written back by the loop
                // below.
                if (deletePgmDt) {
                    String deleteSql = "delete from mes_pgm_dt where pgm_id = :old_pgm_id";
                    masterDaoHelper.update(deleteSql, currentRow);
                }
            }

            // The next seq continues from the stored maximum for this pgm_id. pgm_id is read with
            // the OrOld helper, so an update keeps numbering under the id already stored.
            String queryMaxSeq = "select max(seq) as seq from mes_pgm_dt where pgm_id = :pgm_id ";
            String pgmId = DataRowUtils.getStringOrOld(parentRow, "pgm_id");
            DataRow queryParams = DataRowImpl.create().setString("pgm_id", pgmId);
            maxSeq = masterDaoHelper.selectOne(queryMaxSeq, queryParams).getLong("seq");
            // Only insert rows are processed here. Each one gets the parent's pgm_id and wp_code,
            // and is_skip "n", locgrp_flag "n" and board_code "1" are filled in only when the row
            // leaves them empty.
            for (DataRow drSmtPgmDt : smtPgmDtTable.getRows()) {
                String updateType = drSmtPgmDt.getString("_update_type_");
                if ("insert".equals(updateType)) {
                    drSmtPgmDt.setString("pgm_id", pgmId);
                    drSmtPgmDt.setString("wp_code", parentRow.getString("wp_code"));
                    if (drSmtPgmDt.notExistsOrIsEmpty("is_skip")) {
                        drSmtPgmDt.setString("is_skip", "n");
                    }
                    if (drSmtPgmDt.notExistsOrIsEmpty("locgrp_flag")) {
                        drSmtPgmDt.setString("locgrp_flag", "n");
                    }
                    if (drSmtPgmDt.notExistsOrIsEmpty("board_code")) {
                        drSmtPgmDt.setString("board_code", "1");
                    }
                    // A point_loc list is split on commas with no trimming, and each piece becomes
                    // its own row with every other column copied. For example, "R1,R2,R3" with
                    // maxSeq 7 gives three rows with seq 8, 9 and 10, each dosage 1. Any dosage
                    // sent by the client is replaced by 1.
                    if (drSmtPgmDt.existsAndNotEmpty("point_loc")) {
                        String explainPointLoc = drSmtPgmDt.getString("point_loc");
                        String[] pointLocs = explainPointLoc.split(",");

                        for (String pointLoc : pointLocs) {
                            DataRow smtPgmDtRow = new DataRowImpl();
                            // 将单条数据行的全部内容放入需要新增的List。
                            smtPgmDtRow.addAll(drSmtPgmDt);
                            smtPgmDtRow.setLong("seq", ++maxSeq);
                            smtPgmDtRow.setString("point_loc", pointLoc);
                            smtPgmDtRow.setNumeric("dosage", BigDecimal.ONE);
                            smtPgmDtList.add(smtPgmDtRow);
                        }
                    } else {
                        // Without point_loc the row itself is kept, taking the next seq and dosage
                        // 1.
                        drSmtPgmDt.setLong("seq", ++maxSeq);
                        drSmtPgmDt.setNumeric("dosage", BigDecimal.ONE);
                        smtPgmDtList.add(drSmtPgmDt);
                    }
                }
            }
            // The header's afterUpdateRow reads this list back from the same parent row and
            // bulk-inserts it, so nothing here writes mes_pgm_dt rows directly.
            parentRow.setObject("smt_pgm_dt_list", smtPgmDtList);
        }
        // Scheme rows arriving with a header save are flagged applied; they change only through
        // the scheme endpoints.
        if (event.getModel() == getModel("smt_pgm_imp_sch")) {
            event.setApplied(true);
        }

        // Detail events are flagged applied because inserts go through smt_pgm_dt_list. On update,
        // locgrp_flag is required. Every stored row sharing the old pgm_id and the old four-column
        // key is then fetched and rewritten by pgm_id and seq with the new flag. A merged row
        // shown as "R1,R2,R3" and stored as seq 8, 9 and 10 therefore produces three updates.
        if (event.getModel() == getModel("smt_pgm_dt")) {
            event.setApplied(true);
            if (is_update) {
                checkHelper.checkParams(currentRow, new String[]{"locgrp_flag"}, 3L);
                String queryPgmDt = " select pgm_id, seq, dev_code, sub_code, pos_code, mtrl_code, locgrp_flag  \n" +
                        " from mes_pgm_dt \n" +
                        " where pgm_id = :old_pgm_id \n" +
                        " and dev_code =:old_dev_code and sub_code =:old_sub_code \n" +
                        " and pos_code = :old_pos_code and mtrl_code = :old_mtrl_code ";
                DataTable updateLocFlagTable = masterDaoHelper.select(queryPgmDt, currentRow);

                List<DataRow> updateLocFlagList = new ArrayList<>();
                updateLocFlagTable.forEach(dataRow -> {
                    DataRow updateDataRow = new DataRowImpl();
                    updateDataRow.setObject("old_pgm_id", dataRow.getObject("pgm_id"));
                    updateDataRow.setObject("old_seq", dataRow.getObject("seq"));
                    updateDataRow.setObject("old_locgrp_flag", dataRow.getObject("locgrp_flag"));
                    updateDataRow.setObject("locgrp_flag", currentRow.getObject("locgrp_flag"));
                    updateLocFlagList.add(updateDataRow);
                });
                masterDaoHelper.updateTable("mes_pgm_dt", updateLocFlagList);
            }
        }

        // has_pgm_dt is stored on the history row. When the payload has no detail rows, the
        // history row is flagged applied, and its attachment child reads has_pgm_dt further down.
        if (event.getModel() == getModel("smt_pgm_file_history")) {

            if (smtPgmDtTable.isEmpty()) {
                event.setApplied(true);
                event.getCurrentRow().setString("has_pgm_dt", "n");
            } else {
                event.getCurrentRow().setString("has_pgm_dt", "y");
            }

            // A new history row gets a sequence value for hisy_file_inc plus the header's business
            // key, read with the OrOld helper. Those are the columns the history query model
            // filters on.
            if ("insert".equals(event.getUpdateType())) {
                currentRow.setLong("hisy_file_inc", masterDaoHelper.getSequenceValue("hisy_file_inc"));
                currentRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
                currentRow.setString("prod_code", DataRowUtils.getStringOrOld(parentRow, "prod_code"));
                currentRow.setString("pl_code", DataRowUtils.getStringOrOld(parentRow, "pl_code"));
                currentRow.setInt("bom_side", DataRowUtils.getIntOrOld(parentRow, "bom_side"));
                currentRow.setString("bom_ver", DataRowUtils.getStringOrOld(parentRow, "bom_ver"));
                currentRow.setInt("attr_src_type", DataRowUtils.getIntOrOld(parentRow, "attr_src_type"));

            }
        }

        // Reads the has_pgm_dt value the history branch put on this attachment's parent row. The
        // event is flagged applied when there were no detail rows or the attachment is being
        // deleted.
        if (event.getModel() == getModel("smt_pgm_file_history").getModel("ims_atts")) {
            boolean hasPgmDt = "y".equals(event.getParentRow().getString("has_pgm_dt"));
            if (!hasPgmDt || is_delete) {
                //如果没有PGM明细，或者删除文件，只需要存在附件关系即可 （直接处理）
                event.setApplied(true);
            }
        }

        if (event.getModel() == getModel("smt_pgm_file_history_qry")) {
            event.setApplied(true);
        }

    }

    /**
     * For header events, writes the detail rows that beforeUpdateRow prepared and then logs the
     * operation. Insert logs type 1, update type 2 and delete type 3, matching insertMesPgmLog's
     * documented codes.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        super.afterUpdateRow(event);
        boolean is_insert = "insert".equals(event.getUpdateType());
        boolean is_update = "update".equals(event.getUpdateType());
        boolean is_delete = "delete".equals(event.getUpdateType());

        if (event.getModel() == this) {
            DataRow parentRow = event.getParentRow();
            // A delete never inserts details, and an update whose payload produced no insert rows
            // leaves smt_pgm_dt_list empty, so this block is skipped.
            if ((is_insert || is_update) && parentRow.existsAndNotEmpty("smt_pgm_dt_list")) {
                List<DataRowImpl> smtPgmDtList = parentRow.getObject("smt_pgm_dt_list", List.class);
                // The buffer is flushed whenever BATCH_COUNT rows have collected and is cleared
                // for reuse. The tail is written after the loop only if insertCount is above zero.
                List<DataRowImpl> insertSmtPgmDtList = new ArrayList<>(16);
                long insertCount = 0;
                for (DataRowImpl drSmtPgmDt : smtPgmDtList) {
                    insertSmtPgmDtList.add(drSmtPgmDt);
                    ++insertCount;
                    if (insertCount >= BATCH_COUNT) {
                        masterDaoHelper.insertTable("mes_pgm_dt", insertSmtPgmDtList);
                        insertCount = 0;
                        insertSmtPgmDtList.clear();
                    }
                }
                if (insertCount > 0) {
                    masterDaoHelper.insertTable("mes_pgm_dt", insertSmtPgmDtList);
                }
            }
            if (is_insert) {
                insertMesPgmLog(event.getCurrentRow(), 1);
            }
            if (is_update) {
                insertMesPgmLog(event.getCurrentRow(), 2);
            }
            if (is_delete) {
                insertMesPgmLog(event.getCurrentRow(), 3);
            }
        }
    }

    /**
     * Merging happens only in the "complete" select mode; other modes return the stored
     * per-location rows unchanged.
     */
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        super.afterSelect(selectParams, fixedParams, dataTable);
        if (!"complete".equals(selectParams.getSelectModel())) {
            return;
        }

        dataTable.forEach(data -> {
            if (data.existsAndNotEmpty("smt_pgm_dt")) {
                DataTable smtPgmDtTable = data.getObject("smt_pgm_dt", DataTable.class);
                // The group key is the four values concatenated with no separator. Merged rows
                // come out in the grouping map's iteration order, not the original seq order.
                Map<String, List<DataRowImpl>> smtPgmDtGroup = smtPgmDtTable.stream().collect(Collectors.groupingBy(drMesPgmDt -> drMesPgmDt.getString("dev_code")
                        + drMesPgmDt.getString("sub_code")
                        + drMesPgmDt.getString("pos_code")
                        + drMesPgmDt.getString("mtrl_code")));
                // clearRows and add act on the same table object held under smt_pgm_dt, so that
                // entry shows the merged rows too, and the table is also put under mes_pgm_dt.
                smtPgmDtTable.clearRows();
                smtPgmDtGroup.forEach((group, mesPgmDtGroupList) -> {
                    // The first row of each group supplies every other column, seq included. For
                    // example, rows R1 and R2, each with dosage 1, become one row with point_loc
                    // "R1,R2" and dosage 2.
                    DataRowImpl drMergePgmDt = new DataRowImpl();
                    drMergePgmDt.addAll(mesPgmDtGroupList.get(0));
                    StringBuilder mergePointLoc = new StringBuilder();
                    BigDecimal sumDosage = BigDecimal.ZERO;
                    for (int i = 0; i < mesPgmDtGroupList.size(); i++) {
                        DataRow drMesPgmDt = mesPgmDtGroupList.get(i);
                        sumDosage = NumberUtils.add(sumDosage, drMesPgmDt.getNumeric("dosage"));
                        mergePointLoc.append(drMesPgmDt.getString("point_loc"));
                        if (i < mesPgmDtGroupList.size() - 1) {
                            mergePointLoc.append(",");
                        }
                    }
                    drMergePgmDt.setString("point_loc", mergePointLoc.toString());
                    drMergePgmDt.setNumeric("dosage", sumDosage);
                    smtPgmDtTable.add(drMergePgmDt);
                });
                data.setObject("mes_pgm_dt", smtPgmDtTable);
            }

        });
    }

    /**
     * Runs for each imported row. The six lookup caches live on the parent row: the first row
     * creates them and later rows reuse them, so each distinct code is queried once per import. A
     * cache entry holds either the found row or an _error_message_. Every later row with the same
     * bad code then throws that stored message without querying again.
     */
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        DataRow parentRow = event.getParentRow();

        Map<String, DataRow> devMap = new HashMap<>(16);
        Map<String, DataRow> dmdMap = new HashMap<>(16);
        Map<String, DataRow> plDevMap = new HashMap<>(16);
        Map<String, DataRow> devSubMap = new HashMap<>(16);
        Map<String, DataRow> devPosMap = new HashMap<>(16);
        Map<String, DataRow> devMdPosMap = new HashMap<>(16);

        if (parentRow.notExists("dev_map")) {
            parentRow.setObject("dev_map", devMap);
        } else {
            devMap = parentRow.getObject("dev_map", Map.class);
        }

        if (parentRow.notExists("dmd_map")) {
            parentRow.setObject("dmd_map", dmdMap);
        } else {
            dmdMap = parentRow.getObject("dmd_map", Map.class);
        }

        if (parentRow.notExists("pl_dev_map")) {
            parentRow.setObject("pl_dev_map", plDevMap);
        } else {
            plDevMap = parentRow.getObject("pl_dev_map", Map.class);
        }

        if (parentRow.notExists("dev_sub_map")) {
            parentRow.setObject("dev_sub_map", devSubMap);
        } else {
            devSubMap = parentRow.getObject("dev_sub_map", Map.class);
        }

        if (parentRow.notExists("dev_pos_map")) {
            parentRow.setObject("dev_pos_map", devPosMap);
        } else {
            devPosMap = parentRow.getObject("dev_pos_map", Map.class);
        }

        if (parentRow.notExists("dev_md_pos_map")) {
            parentRow.setObject("dev_md_pos_map", devMdPosMap);
        } else {
            devMdPosMap = parentRow.getObject("dev_md_pos_map", Map.class);
        }

        // Only detail rows are validated here; every model still reaches checkVirtualImportRow and
        // is flagged applied at the end.
        if (event.getModel() == getModel("smt_pgm_dt")) {
            String message = "";
            String orgCode = DataRowUtils.getStringOrOld(event.getParentRow(), "org_code");
            DataRow currentRow = event.getCurrentRow();

            checkHelper.checkDataRow(currentRow, new String[]{"dev_code", "sub_code", "pos_code", "mtrl_code", "dosage"},
                    3L);
            String devCode = currentRow.getString("dev_code");
            String subCode = currentRow.getString("sub_code");
            String posCode = currentRow.getString("pos_code");

            //设备档案
            DataRow queryParams = new DataRowImpl();
            queryParams.setString("org_code", orgCode);
            queryParams.setString("dev_code", devCode);
            DataRow devInfo = DataRowImpl.create();
            DataRow drDev = DataRowImpl.create();
            // The device must exist and must not have is_valid "n". On success dev_name is copied
            // onto the imported row.
            String devKey = BsUtils.getKey(queryParams, new String[]{"org_code", "dev_code"});
            if (devMap.containsKey(devKey)) {
                devInfo = devMap.get(devKey);
                if (devInfo.existsAndNotEmpty("_error_message_")) {
                    throw new BusinessException(devInfo.getString("_error_message_"));
                }
                drDev = devInfo.getObject("bs_dev", DataRow.class);
            } else {
                drDev = checkHelper.checkData("bs_dev", queryParams, 0L);
                if (drDev == null) {
                    devInfo.setString("_error_message_", checkHelper.getColumnUndefinedMsg(queryParams, "org_code", "dev_code"));
                } else if ("n".equals(drDev.getString("is_valid"))) {
                    devInfo.setString("_error_message_", checkHelper.getColumnNotEnableMsg(queryParams, "org_code", "dev_code"));
                } else {
                    devInfo.setObject("bs_dev", drDev);
                }
                devMap.put(devKey, devInfo);
                if (devInfo.existsAndNotEmpty("_error_message_")) {
                    throw new BusinessException(devInfo.getString("_error_message_"));
                }
            }
            if (drDev == null) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(queryParams, "org_code", "dev_code"));
            } else {
                currentRow.setString("dev_name", drDev.getString("dev_name"));
            }

            //设备机种档案
            String dmdCode = drDev.getString("dmd_code");
            // queryParams keeps gaining keys, so later lookups and cache keys build on org_code,
            // dev_code, dmd_code, sub_code and pos_code in turn.
            queryParams.setString("dmd_code", dmdCode);
            DataRow dmdInfo = DataRowImpl.create();
            DataRow drDmd = DataRowImpl.create();
            String dmdKey = BsUtils.getKey(queryParams, new String[]{"org_code", "dmd_code"});
            if (dmdMap.containsKey(dmdKey)) {
                dmdInfo = dmdMap.get(dmdKey);
                if (dmdInfo.existsAndNotEmpty("_error_message_")) {
                    throw new BusinessException(dmdInfo.getString("_error_message_"));
                }
                drDmd = dmdInfo.getObject("bs_dev_md", DataRow.class);
            } else {
                drDmd = checkHelper.checkData("bs_dev_md", queryParams, 0L);
                if (drDmd == null) {
                    dmdInfo.setString("_error_message_", checkHelper.getColumnUndefinedMsg(queryParams, "org_code", "dmd_code"));
                } else if ("n".equals(drDmd.getString("is_valid"))) {
                    dmdInfo.setString("_error_message_", checkHelper.getColumnNotEnableMsg(queryParams, "org_code", "dmd_code"));
                } else {
                    dmdInfo.setObject("bs_dev_md", drDmd);
                }
                dmdMap.put(dmdKey, dmdInfo);
                if (dmdInfo.existsAndNotEmpty("_error_message_")) {
                    throw new BusinessException(dmdInfo.getString("_error_message_"));
                }
            }
            if (drDmd == null) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(queryParams, "org_code", "dmd_code"));
            }
            // Only dmd_type 2 or 4 is accepted, the same pair the copy queries filter on.
            // dmd_code, dmd_type and incl_loc are copied onto the row, and afterImport later uses
            // incl_loc to require point_loc.
            int dmdType = drDmd.getInt("dmd_type");
            if (2 != dmdType && 4 != dmdType) {
                message = messageHelper.getAsFormat("smt.msg.0602", devCode, dmdCode,
                        columnMapHelper.getColumnValueName("dmd_type", dmdType));
                throw new BusinessException(message);
            }
            currentRow.addAll(drDmd, new String[]{"dmd_code", "dmd_type", "incl_loc"});

            // 产线设备档案
            DataRow plDevInfo = DataRowImpl.create();
            // The line cache uses the same org and device key as the device cache. If the device
            // is on no line, one message is used. If it is on lines that do not include the
            // header's pl_code, the other message names the first line found. When the header has
            // no pl_code, plCode is null and no line can match.
            String plDevKey = BsUtils.getKey(queryParams, new String[]{"org_code", "dev_code"});
            if (plDevMap.containsKey(plDevKey)) {
                plDevInfo = plDevMap.get(plDevKey);
            } else {
                String qryPlDev = "select pl_code from bs_pl_dev where org_code = :org_code and dev_code = :dev_code";
                DataTable dsPlDev = masterDaoHelper.select(qryPlDev, queryParams);
                if (dsPlDev.isEmpty()) {
                    plDevInfo.setString("_error_message_", messageHelper.getAsFormat("smt.msg.0646", devCode));
                } else {
                    String plCode = DataRowUtils.getStringOrOldDef(parentRow, "pl_code", null);
                    boolean isExist = dsPlDev.stream().anyMatch(drPlDev -> drPlDev.getString("pl_code").equals(plCode));
                    if (!isExist) {
                        plDevInfo.setString("_error_message_", messageHelper.getAsFormat("smt.msg.0647", devCode, dsPlDev.get(0).getString("pl_code")));
                    }
                }
                plDevMap.put(plDevKey, plDevInfo);
            }
            if (plDevInfo.existsAndNotEmpty("_error_message_")) {
                throw new BusinessException(plDevInfo.getString("_error_message_"));
            }

            //设备机种阶层
            queryParams.setString("sub_code", subCode);
            // sub_code must appear in bs_dev_md_pos for the device model; the cache key adds
            // dmd_code and sub_code.
            DataRow devSubInfo = DataRowImpl.create();
            DataRow drDevSub = DataRowImpl.create();
            String subKey = BsUtils.getKey(queryParams, new String[]{"org_code", "dmd_code", "sub_code"});
            if (devSubMap.containsKey(subKey)) {
                devSubInfo = devSubMap.get(subKey);
                if (devSubInfo.existsAndNotEmpty("_error_message_")) {
                    throw new BusinessException(devSubInfo.getString("_error_message_"));
                }
                drDevSub = devSubInfo.getObject("bs_dev_sub", DataRow.class);
            } else {
                String querySub = "select sub_code from bs_dev_md_pos \n" +
                        " where org_code = :org_code and dmd_code = :dmd_code and sub_code = :sub_code";
                drDevSub = masterDaoHelper.selectOne(querySub, queryParams);
                if (drDevSub == null) {
                    message = messageHelper.getAsFormat("smt.msg.0603", subCode, dmdCode);
                    devSubInfo.setString("_error_message_", message);
                } else {
                    devSubInfo.setObject("bs_dev_sub", drDevSub);
                }
                devSubMap.put(subKey, devSubInfo);
                if (devSubInfo.existsAndNotEmpty("_error_message_")) {
                    throw new BusinessException(devSubInfo.getString("_error_message_"));
                }
            }
            if (drDevSub == null) {
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0603", subCode, dmdCode));
            }

            //设备机种位置
            queryParams.setString("pos_code", posCode);
            // pos_code must appear under that model and sub. A miss is cached as an error in the
            // same way as the earlier lookups.
            DataRow devPosInfo = DataRowImpl.create();
            DataRow drDevPos = DataRowImpl.create();
            String posKey = BsUtils.getKey(queryParams, new String[]{"org_code", "dmd_code", "sub_code", "pos_code"});
            if (devPosMap.containsKey(posKey)) {
                devPosInfo = devPosMap.get(posKey);
                if (devPosInfo.existsAndNotEmpty("_error_message_")) {
                    throw new BusinessException(devPosInfo.getString("_error_message_"));
                }
                drDevPos = devPosInfo.getObject("bs_dev_pos", DataRow.class);
            } else {
                String queryPos = "select sub_code from bs_dev_md_pos \n" +
                        " where org_code = :org_code and dmd_code = :dmd_code and sub_code = :sub_code and pos_code = :pos_code";
                drDevPos = masterDaoHelper.selectOne(queryPos, queryParams);
                if (drDevPos == null) {
                    message = messageHelper.getAsFormat("smt.msg.0604", posCode, dmdCode, subCode);
                    devPosInfo.setString("_error_message_", message);
                } else {
                    devPosInfo.setObject("bs_dev_pos", drDevPos);
                }
                devPosMap.put(posKey, devPosInfo);
                if (devPosInfo.existsAndNotEmpty("_error_message_")) {
                    throw new BusinessException(devPosInfo.getString("_error_message_"));
                }
            }
            if (drDevPos == null) {
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0604", posCode, dmdCode, subCode));
            }

            //设备机种位置阶层
            DataRow devMdPosInfo = DataRowImpl.create();
            // No error is raised here. pos_type comes from the matching bs_dev_md_pos row or falls
            // back to 0, and a null lookup result is cached as well.
            DataRow drDevMdPos = DataRowImpl.create();
            String mdPosKey = BsUtils.getKey(queryParams, new String[]{"org_code", "dmd_code", "sub_code", "pos_code"});
            if (devMdPosMap.containsKey(mdPosKey)) {
                devMdPosInfo = devMdPosMap.get(mdPosKey);
                drDevMdPos = devMdPosInfo.getObject("bs_dev_md_pos", DataRow.class);
            } else {
                drDevMdPos = checkHelper.checkData("bs_dev_md_pos", queryParams, 0L);
                devMdPosInfo.setObject("bs_dev_md_pos", drDevMdPos);
                devMdPosMap.put(mdPosKey, devMdPosInfo);
            }
            if (drDevMdPos == null) {
                currentRow.setInt("pos_type", 0);
            } else {
                currentRow.setInt("pos_type", drDevMdPos.getInt("pos_type"));
            }
        }

        checkVirtualImportRow(event);
        event.setApplied(true);
    }

    /**
     * Continues only when step is "import", result_data exists, and either model_code is
     * smt_pgm_dt or virtual_import is "y". The required scheme row is then loaded and its
     * imp_value JSON supplies the split and range characters, with bof_row defaulting to 1.
     */
    protected void afterImport(DataRow importParams, DataRow result) {
        if (!"import".equals(importParams.getString("step"))) {
            return;
        }
        if (!"smt_pgm_dt".equals(importParams.getString("model_code"))
                && !"y".equals(importParams.getString("virtual_import"))) {
            return;
        }

        if (!result.exists("result_data")) {
            return;
        }

        checkHelper.checkParams(importParams, new String[]{"org_code", "prod_code", "imp_sch_code"},
                3L);

        DataRow queryParams = new DataRowImpl();
        queryParams.addAll(importParams, new String[]{"org_code", "prod_code", "imp_sch_code"});

        String orgCode = importParams.getString("org_code");
        String errorMessage = "";

        DataRow mesPgmImpSch = checkHelper.checkData("mes_pgm_imp_sch", queryParams, 1L);
        DataRow drImpValue = CoreUtils.jsonToObject(mesPgmImpSch.getString("imp_value"), DataRowImpl.class);

        DataRow explainParams = new DataRowImpl();
        explainParams.setString("imp_sch_code", mesPgmImpSch.getString("imp_sch_code"));
        explainParams.setString("split_char", drImpValue.getString("loc_split_col"));
        explainParams.setString("range_char", drImpValue.getString("loc_range_col"));
        explainParams.setNumeric("bof_row", DataRowUtils.getNumericOrDef(drImpValue,"bof_row", BigDecimal.ONE));

        // 用于检查物料是否存在BOM中，展开位置号是否存在BOM位置号列表里面
        StringBuilder query = new StringBuilder();
        // With a bom_ver the matching version is used; without one, only the BOM whose bom_ver is
        // null.
        query.append("select bom_id,is_valid \n");
        query.append("from bs_bom \n");
        query.append("where org_code=:org_code \n");
        query.append("and prod_code=:prod_code \n");
        if (importParams.existsAndNotEmpty("bom_ver")) {
            queryParams.setString("bom_ver", importParams.getString("bom_ver"));
            query.append("and bom_ver=:bom_ver \n");
        } else {
            query.append("and bom_ver is null \n");
        }
        DataRow drBom = masterDaoHelper.selectOne(query.toString(), queryParams);
        DataTable dsBomMtrl = new DataTable();
        DataTable dsBomPoint = new DataTable();
        Set<String> bomPointSet = new HashSet<>(16);
        boolean hasBom = false;
        // Only BOM materials whose bs_mtrl.mtrl_spcl is 1 are loaded, the same characteristic the
        // row check below requires. All BOM point locations go into a set for direct lookups.
        if (drBom != null) {
            hasBom = true;
            queryParams.setString("bom_id", drBom.getString("bom_id"));
            String queryBomMtrl = "select a.seq, a.mtrl_code, a.is_main, a.main_code \n" +
                    "from bs_bom_mtrl a \n" +
                    "inner join bs_bom b on b.bom_id = a.bom_id \n" +
                    "inner join bs_mtrl c on c.mtrl_code = a.mtrl_code and c.org_code = b.org_code \n" +
                    "where a.bom_id = :bom_id and c.mtrl_spcl = 1 ";
            dsBomMtrl = masterDaoHelper.select(queryBomMtrl, queryParams);
            String queryBomPoint = "select seq, main_code, point_loc from bs_bom_point where bom_id = :bom_id";
            dsBomPoint = masterDaoHelper.select(queryBomPoint, queryParams);
            dsBomPoint.forEach(drBomPoint -> bomPointSet.add(drBomPoint.getString("point_loc")));
        }

        String queryCad = "select 1 from bs_cad where org_code=:org_code and prod_code=:prod_code ";
        boolean hasCad = masterDaoHelper.hasData(queryCad, queryParams);
        DataTable dsCadPoint = new DataTable();
        Set<String> cadPointSet = new HashSet<>(16);
        // CAD point checks run only when the product has a bs_cad row; otherwise the location
        // checks further down skip CAD.
        if (hasCad) {
            String queryCadPoint = "select point_loc from bs_cad_point where org_code=:org_code and prod_code=:prod_code";
            dsCadPoint = masterDaoHelper.select(queryCadPoint, queryParams);
            dsCadPoint.forEach(drCadPoint -> cadPointSet.add(drCadPoint.getString("point_loc")));
        }

        String qryMtrl = "select org_code, mtrl_code, mtrl_name, mtrl_desc, mtrl_spcl, is_valid \n" +
                "from bs_mtrl \n" +
                "where org_code = :org_code and mtrl_code in (:mtrl_code_list)";

        Map<String, String> devPosCodeUniqueMtrlMap = new HashMap<>(16);
        Set<String> importMtrlCodeSet = new HashSet<>(16);
        Map<String, DataRow> drMtrlMap = new HashMap<>(16);

        // qryParams holds a reference to importMtrlCodeSet itself, so the single-query branch
        // below searches the codes the loop adds after this point.
        DataRow qryParams = DataRowImpl.create()
                .setObject("org_code", orgCode)
                .setObject("mtrl_code_list", importMtrlCodeSet);
        // Rows above bof_row are dropped before any code is collected, so heading lines never
        // reach the material lookup.
        subDataByBofRow(explainParams,result);
        DataTable dataTable = result.getObject("result_data", DataTable.class);

        // 批量查询物料信息
        for (DataRowImpl row : dataTable.getRows()) {
            String mtrlCode = row.getString("mtrl_code");
            importMtrlCodeSet.add(mtrlCode);
        }
        // Above QRY_COUNT distinct codes, the set is walked in chunks: the index resets after each
        // full chunk, and a partial last chunk is queried when the index is above zero.
        if (importMtrlCodeSet.size() > QRY_COUNT) {
            //超过sql查询上限值，采用分批次进行查询
            List<String> qryMtrlCodeList = new ArrayList<>(16);
            long index = 0;
            for (String mtrlCode : importMtrlCodeSet) {
                ++index;
                qryMtrlCodeList.add(mtrlCode);
                if (index == QRY_COUNT) {
                    qryParams.setObject("mtrl_code_list", qryMtrlCodeList);
                    DataTable dsMtrl = masterDaoHelper.select(qryMtrl, qryParams);
                    dsMtrl.forEach(drMtrlItem -> drMtrlMap.put(drMtrlItem.getString("mtrl_code"), drMtrlItem));
                    qryMtrlCodeList.clear();
                    index = 0;
                }
            }
            if (index > 0) {
                qryParams.setObject("mtrl_code_list", qryMtrlCodeList);
                DataTable dsMtrl = masterDaoHelper.select(qryMtrl, qryParams);
                dsMtrl.forEach(drMtrlItem -> drMtrlMap.put(drMtrlItem.getString("mtrl_code"), drMtrlItem));
            }
        } else {
            //正常批量查询
            DataTable dsMtrl = masterDaoHelper.select(qryMtrl, qryParams);
            dsMtrl.forEach(drMtrlItem -> drMtrlMap.put(drMtrlItem.getString("mtrl_code"), drMtrlItem));
        }

        // Every row gets a running seq starting at 1, rows already in error included.
        long seq = 1;
        for (DataRowImpl row : dataTable.getRows()) {
            row.setLong("seq", seq++);

            if (row.notExistsOrIsEmpty("_error_message_")) {
                row.setString("info_type", messageHelper.getAsFormat("smt.msg.0642"));
                String mtrlCode = row.getString("mtrl_code");

                //批量查询
                DataRow drMtrl = drMtrlMap.get(mtrlCode);
                //存在校验
                if (drMtrl != null && drMtrl.notExistsOrIsEmpty("is_exist")) {
                    //有效校验
                    if ("n".equals(drMtrl.getString("is_valid"))) {
                        // An invalid material, or one whose mtrl_spcl is not 1, only gets the
                        // 0605-tagged info_text without an _error_message_, and the remaining
                        // checks for that row are skipped.
                        errorMessage = checkHelper.getColumnNotEnableMsg(drMtrl, "org_code", "mtrl_code");
                        row.setString("info_type", messageHelper.get("smt.msg.0605"));
                        row.setString("info_text", errorMessage);
                        continue;
                    }
                    //物料特征校验
                    int mtrlSpcl = drMtrl.getInt("mtrl_spcl");
                    if (1 != mtrlSpcl) {
                        errorMessage = messageHelper.getAsFormat("bs.msg.1255",
                                messageHelper.getColumn("mtrl_code"), mtrlCode,
                                messageHelper.getColumn("mtrl_spcl"),
                                columnMapHelper.getColumnValueName("mtrl_spcl", drMtrl.getInt("mtrl_spcl")));
                        row.setString("info_type", messageHelper.get("smt.msg.0605"));
                        row.setString("info_text", errorMessage);
                        continue;
                    }

                    //机种需要位置号时，位置号不能为空
                    boolean isInclLoc = row.existsAndNotEmpty("incl_loc") && "y".equals(row.getString("incl_loc"));
                    if (isInclLoc && row.notExistsOrIsEmpty("point_loc")) {
                        errorMessage = messageHelper.get("smt.msg.0609");
                        row.setString("_error_message_", errorMessage);
                        row.setString("info_type", messageHelper.getAsFormat("smt.msg.0619"));
                        row.setString("info_text", row.getString("_error_message_"));
                        continue;
                    }
                    //自动带出物料名称和规格属性
                    row.setString("mtrl_name", drMtrl.getString("mtrl_name"));
                    row.setString("mtrl_desc", drMtrl.getString("mtrl_desc"));
                } else {
                    //初始化 不存在情况样式
                    drMtrl = DataRowImpl.create()
                            .setString("org_code", orgCode)
                            .setString("mtrl_code", mtrlCode).setString("is_exist", "n");
                    // A code missing from the batch result gets a placeholder marked is_exist "n",
                    // and the check just below turns it into an undefined-column message.
                    drMtrlMap.put(mtrlCode, drMtrl);
                }

                //不存在
                if (drMtrl.existsAndNotEmpty("is_exist") && "n".equals(drMtrl.getString("is_exist"))) {
                    errorMessage = checkHelper.getColumnUndefinedMsg(drMtrl, "org_code", "mtrl_code");
                    row.setString("info_type", messageHelper.get("smt.msg.0605"));
                    row.setString("info_text", errorMessage);
                    continue;
                }

                importMtrlCodeSet.add(mtrlCode);

                //不允许同一组装位置导入不同物料
                String unique = BsUtils.getKey(row, new String[]{"dev_code", "sub_code", "pos_code"});
                // The first row to use a device, sub and position claims it for its material. A
                // later row with a different material there is marked as an error but still goes
                // through the BOM and location checks.
                if (devPosCodeUniqueMtrlMap.containsKey(unique)) {
                    String mapMtrlCode = devPosCodeUniqueMtrlMap.get(unique);
                    if (!mtrlCode.equals(mapMtrlCode)) {
                        errorMessage = messageHelper.getAsFormat("smt.msg.0645",
                                checkHelper.getColumnNameAndValue(row, "dev_code", "sub_code", "pos_code"));
                        row.setString("_error_message_", errorMessage);
                        row.setString("info_type", messageHelper.getAsFormat("smt.msg.0619"));
                        row.setString("info_text", row.getString("_error_message_"));
                    }
                } else {
                    devPosCodeUniqueMtrlMap.put(unique, mtrlCode);
                }

                //物料不在BOM中时给出提示
                if (hasBom) {
                    // A material absent from the BOM is reported with the 0605 tag, unless the row
                    // already carries the 0619 tag. The message mentions bom_ver only when one was
                    // given.
                    boolean isExistBomMtrl = dsBomMtrl.stream().anyMatch(drBomMtrl -> mtrlCode.equals(drBomMtrl.getString("mtrl_code")));
                    if (!isExistBomMtrl
                            && (row.notExistsOrIsEmpty("info_type") || !messageHelper.getAsFormat("smt.msg.0619").equals(row.getString("info_type")))) {
                        row.setString("info_type", messageHelper.get("smt.msg.0605"));
                        if (queryParams.existsAndNotEmpty("bom_ver")) {
                            row.setString("info_text", messageHelper.getAsFormat("smt.msg.0626", mtrlCode, queryParams.getString("bom_ver")));
                        } else {
                            row.setString("info_text", messageHelper.getAsFormat("smt.msg.0606", mtrlCode));
                        }
                    }
                }

                //必须与CAD物料位置一致
                if (row.existsAndNotEmpty("point_loc")) {
                    // The point string is expanded with the scheme's split and range characters.
                    // The row's dosage must equal the number of locations returned, so a string
                    // that expands to four locations needs dosage 4. The row's point_loc is then
                    // replaced by the expanded loc_str.
                    explainParams.setString("point_str", row.getString("point_loc"));
                    DataRow explainResult = bsService.bsExplainPointStr(explainParams);
                    String pointLocStr = explainResult.getString("loc_str");
                    BigDecimal locNum = explainResult.getNumeric("loc_num");
                    if (NumberUtils.notEqual(row.getNumeric("dosage"), locNum)) {
                        errorMessage = messageHelper.getAsFormat("smt.msg.0610", locNum);
                        row.setString("_error_message_", errorMessage);
                        row.setString("info_type", messageHelper.getAsFormat("smt.msg.0619"));
                        row.setString("info_text", row.getString("_error_message_"));
                    }
                    row.setString("point_loc", pointLocStr);

                    // Duplicate locations are collapsed before checking. A location missing from
                    // the BOM only warns and does not replace a 0619 tag, while one missing from
                    // the CAD points always sets the error.
                    String[] uniquePointLocList = pointLocStr.split(",");
                    Set<String> uniquePointSet = new HashSet<>(16);
                    uniquePointSet.addAll(Arrays.asList(uniquePointLocList));
                    for (String pointLoc : uniquePointSet) {
                        //位置号不在BOM位置号中时给出提示
                        if (hasBom) {
                            boolean isExistBomPoint = bomPointSet.contains(pointLoc);
                            if (!isExistBomPoint
                                    && (row.notExistsOrIsEmpty("info_type") || !messageHelper.getAsFormat("smt.msg.0619").equals(row.getString("info_type")))) {
                                row.setString("info_type", messageHelper.get("smt.msg.0605"));
                                row.setString("info_text", messageHelper.getAsFormat("smt.msg.0607", mtrlCode, pointLoc));
                            }
                        }
                        //不允许大于CAD位置号
                        if (hasCad) {
                            boolean isExistCadPoint = cadPointSet.contains(pointLoc);
                            if (!isExistCadPoint) {
                                row.setString("_error_message_", messageHelper.getAsFormat("smt.msg.0611", mtrlCode, pointLoc));
                                row.setString("info_type", messageHelper.getAsFormat("smt.msg.0619"));
                                row.setString("info_text", row.getString("_error_message_"));
                            }
                        }
                    }
                }
            } else {
                // Rows that already carried an _error_message_ are only tagged so the message
                // shows as info_text.
                row.setString("info_type", messageHelper.getAsFormat("smt.msg.0619"));
                row.setString("info_text", row.getString("_error_message_"));
            }
        }

        //提示信息
        Set<String> warnMsgList = new HashSet<>();

        //bom 物料导入时不全 给出提示信息
        if (hasBom) {
            // importMtrlCodeSet holds every mtrl_code read from the data, so this warns once per
            // BOM material that appears in no imported row. The HashSet drops repeated warnings.
            dsBomMtrl.forEach(drBomMtrl -> {
                String bomMtrlCode = drBomMtrl.getString("mtrl_code");
                boolean isExist = importMtrlCodeSet.stream().anyMatch(bomMtrlCode::equals);
                if (!isExist) {
                    String warnMsg = messageHelper.getAsFormat("smt.msg.0643", bomMtrlCode);
                    warnMsgList.add(warnMsg);
                }
            });
        }

        result.setObject("_warn_message_", warnMsgList);
        result.setString("att_name", importParams.getString("att_name"));
        importHelper.rebuildResult(importParams, result);

    }

    /**
     * Each attachment download is logged as type 4, taking the key columns from the request
     * params.
     */
    @Override
    protected void afterDownLoadAtt(Params params, HttpServletResponse response) {
        super.afterDownLoadAtt(params, response);
        insertMesPgmLog(params, 4);
    }

    /**
     * 添加mes_pgm_log表数据
     *
     * @param params      主表数据
     * @param pgmLogType  操作类型 1.新增 2.修改 3.删除 4.下载
     */
    private void insertMesPgmLog(DataRow params, int pgmLogType) {
        // Key columns are read with the OrOld helper, so an update or delete logs the stored
        // values when the current ones are absent. attr_src_type is always logged as 1, and
        // att_name becomes the remark when it is present.
        DataRow mesPgmLog = DataRowImpl.create();
        mesPgmLog.setObject("pgm_log_id", uuidHelper.next());
        mesPgmLog.setObject("org_code", DataRowUtils.getObjectOrOld(params, "org_code"));
        mesPgmLog.setObject("prod_code", DataRowUtils.getObjectOrOld(params, "prod_code"));
        mesPgmLog.setObject("pl_code", DataRowUtils.getObjectOrOld(params, "pl_code"));
        mesPgmLog.setObject("bom_side", DataRowUtils.getObjectOrOld(params, "bom_side"));
        mesPgmLog.setObject("bom_ver", DataRowUtils.getObjectOrOld(params, "bom_ver"));
        mesPgmLog.setObject("computer_ip", requestHelper.getClientAddress());
        mesPgmLog.setObject("attr_src_type", 1);
        mesPgmLog.setObject("pgm_log_type", pgmLogType);
        if (params.existsAndNotEmpty("att_name")) {
            mesPgmLog.setObject("remark", params.getObject("att_name"));
        }
        masterDaoHelper.insertTable("mes_pgm_log", mesPgmLog);
    }

    /**
     * Requires pgm_id and hands the whole request to smtPgmCommonService.checkBom.
     */
    @ResponseBody
    @RequestMapping(value = "/checkSmtPgmHdBom", method = RequestMethod.POST)
    public DataRow checkSmtPgmHdBom(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"pgm_id"}, 3L);
        return smtPgmCommonService.checkBom(params);
    }

    /**
     * Requires org_code, prod_code and pgm_id and hands the request to
     * smtPgmCommonService.checkCad.
     */
    @ResponseBody
    @RequestMapping(value = "/checkSmtPgmHdCad", method = RequestMethod.POST)
    public DataRow checkSmtPgmHdCad(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pgm_id"}, 3L);
        return smtPgmCommonService.checkCad(params);
    }

    @ResponseBody
    @RequestMapping(value = "/updateSmtPgmImpSch", method = RequestMethod.POST)
    @MasterTransactional
    public void updateSmtPgmImpSch(@RequestBody Params params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "imp_sch_code", 3L);

        // Only one scheme per org may be the default. Saving scheme B as default while A already
        // is throws with A's code, whereas re-saving A as default passes.
        if (params.existsAndNotEmpty("imp_default") && "y".equals(params.getString("imp_default"))) {
            String sql = "select imp_sch_code from mes_pgm_imp_sch where org_code=:org_code and imp_default = :imp_default";
            DataRow defaultMesPgmImpSch = masterDaoHelper.selectOne(sql, params);
            if (defaultMesPgmImpSch != null && !params.getString("imp_sch_code").equals(defaultMesPgmImpSch.getString("imp_sch_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0085", defaultMesPgmImpSch.getString("imp_sch_code")));
            }
        }

        DataRow mesPgmImpSchRow = DataRowImpl.create();

        // mes_pgm_imp_sch行数据
        BsUtils.setColumnCodeAndValueFromRowOrOld(
                mesPgmImpSchRow,
                params,
                new String[]{"org_code", "imp_sch_code", "imp_sch_name", "imp_default"});


        DataRow impValueRow = DataRowImpl.create();
        // impValueRow 里面imp_value的json 数据行
        BsUtils.setColumnCodeAndValueFromRowOrOld(
                impValueRow,
                params,
                new String[]{"loc_split_col", "loc_range_col","bof_row"}
        );
        // A missing or zero bof_row is stored as 1, so imports always start from at least the
        // first row.
        if(impValueRow.notExistsOrIsEmpty("bof_row")||NumberUtils.equal(impValueRow.getNumeric("bof_row"), BigDecimal.ZERO)){
            impValueRow.setNumeric("bof_row",BigDecimal.ONE);
        }
        // loc_split_col, loc_range_col and bof_row are kept together as one JSON string in
        // imp_value, which afterImport and getSmtPgmImpSchByDefault parse back.
        String impValue = CoreUtils.objectToJson(impValueRow);
        mesPgmImpSchRow.setObject("imp_value", impValue);
        // Only "update" and "insert" write anything; any other _update_type_ returns after the
        // checks without a change.
        if ("update".equals(params.getString("_update_type_"))) {
            // 修改类型直接更新
            String updateSql = "update mes_pgm_imp_sch set imp_sch_name = :imp_sch_name," +
                    "imp_value = :imp_value," +
                    "imp_default = :imp_default\n" +
                    "where org_code = :org_code and imp_sch_code = :imp_sch_code";
            masterDaoHelper.update(updateSql, mesPgmImpSchRow);
        } else if ("insert".equals(params.getString("_update_type_"))) {
            // An insert first rejects an existing org and scheme code, then stores imp_default as
            // "n" unless the request supplies one.
            DataRow checkExists = checkHelper.checkData("mes_pgm_imp_sch", params, 0L);
            if (checkExists != null) {
                throw new BusinessException(checkHelper.getColumnExistsMsg(params, "org_code", "imp_sch_code"));
            }
            checkHelper.checkDataRow(params, new String[]{"org_code"}, 3L);
            if (params.existsAndNotEmpty("imp_default")) {
                mesPgmImpSchRow.setObject("imp_default", params.getObject("imp_default"));
            } else {
                mesPgmImpSchRow.setObject("imp_default", "n");
            }
            masterDaoHelper.insertTable("mes_pgm_imp_sch", mesPgmImpSchRow);
        }
    }

    @ResponseBody
    @RequestMapping(value = "/getSmtPgmImpSchByDefault", method = RequestMethod.POST)
    public DataTable getSmtPgmImpSchByDefault(@RequestBody Params params) {
        checkHelper.checkParams(params, "org_code", 3L);

        DataRow queryWhere = DataRowImpl.create();
        queryWhere.setString("org_code", params.getString("org_code"));

        // Without the default filter, all schemes of the org are listed with defaults first and
        // then the most recently updated.
        String querySql = "select org_code, imp_sch_code, imp_sch_name, imp_value, imp_default \n" +
                "from mes_pgm_imp_sch \n" +
                "where org_code = :org_code \n" +
                "order by imp_default desc, updated_date desc \n";

        if (params.existsAndNotEmpty("imp_default") && "y".equals(params.getString("imp_default"))) {
            querySql = "select org_code, imp_sch_code, imp_sch_name, imp_value, imp_default \n" +
                    "from mes_pgm_imp_sch \n" +
                    "where org_code = :org_code and imp_default = 'y'";
        }

        DataTable mesPgmImpSchTable = masterDaoHelper.select(querySql, queryWhere);

        DataTable resultTable = new DataTable();
        if (mesPgmImpSchTable.isNotEmpty()) {
            // Each row's imp_value JSON is parsed and its keys are added as plain columns, so
            // callers see loc_split_col, loc_range_col and bof_row directly.
            for (DataRow row : mesPgmImpSchTable.getRows()) {
                DataRowImpl resultRow = new DataRowImpl();
                BsUtils.setColumnCodeAndValueFromRowOrOld(resultRow, row, new String[]{"org_code", "imp_sch_code", "imp_sch_name", "imp_default", "remark"});
                resultRow.addAll(CoreUtils.jsonToObject(row.getString("imp_value"), DataRowImpl.class));
                resultTable.add(resultRow);
            }
        }
        return resultTable;
    }

    @ResponseBody
    @RequestMapping(value = "/deleteSmtPgmImpSch", method = RequestMethod.POST)
    public void deleteSmtPgmImpSch(@RequestBody Params params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "imp_sch_code", 3L);

        // The delete helper is given the keys under old_ names, matching how rows are addressed
        // elsewhere in this model.
        DataRow deleteWhere = DataRowImpl.create();
        deleteWhere.setString("old_org_code", params.getString("org_code"));
        deleteWhere.setString("old_imp_sch_code", params.getString("imp_sch_code"));
        masterDaoHelper.deleteTable("mes_pgm_imp_sch", deleteWhere);
    }

    /**
     * 检查唯一性
     */
    private void checkUkMesPgmHd(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        String querySql = "select 1 from mes_pgm_hd \n" +
                "where org_code = :org_code and prod_code = :prod_code and pl_code = :pl_code \n" +
                "and bom_side = :bom_side";
        // SQL equality never matches null, so a missing bom_ver is checked with "is null" instead
        // of a bound parameter. The duplicate message then names only the columns that were used.
        if (currentRow.existsAndNotEmpty("bom_ver")) {
            querySql += " and bom_ver = :bom_ver";
        } else {
            querySql += " and bom_ver is null";
        }

        if (masterDaoHelper.hasData(querySql, currentRow)) {
            if (currentRow.existsAndNotEmpty("bom_ver")) {
                throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow,
                        "org_code", "prod_code", "pl_code", "bom_ver", "bom_side"));
            } else {
                throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow,
                        "org_code", "prod_code", "pl_code", "bom_side"));
            }
        }
    }

    /**
     * Checks that the source line has a device whose model type is 2 or 4, then that a PGM exists
     * for the given product, side and version on that line. It then returns the lines the PGM can
     * be copied to.
     */
    @ResponseBody
    @RequestMapping(value = "/beforeCopyValidate", method = RequestMethod.POST)
    public DataTable pgmAnalysisBeforeCopyValidate(@RequestBody final Params params) {
        //1.0 params:org_code,pl_code,prod_code,bom_side,bom_ver
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pl_code", "bom_side", "phase_code"}, 5L);
        checkHelper.checkParams(params, new String[]{"bom_ver"}, 1L);
        //1.1 获取参数
        String orgCode = params.getString("org_code");
        String prodCode = params.getString("prod_code");
        String plCode = params.getString("pl_code");
        int bomSide = params.getInt("bom_side");
        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;

        //2.0 检验当前产线是否存在贴装设备
        String sql = "select  1 has_dev_flag\n" +
                " from bs_pl p \n" +
                " where org_code=:org_code \n" +
                " and pl_code=:pl_code \n" +
                " and exists( \n" +
                " select 1 \n" +
                " from bs_pl_dev a \n" +
                " inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code \n" +
                " inner join bs_dev_md c on b.dmd_code=c.dmd_code and p.org_code=c.org_code \n" +
                " where p.pl_code=a.pl_code and p.org_code=a.org_code and c.dmd_type in(2,4)) ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        DataRow tmpRow = masterDaoHelper.selectOne(sql, p);
        if (null == tmpRow || tmpRow.getInt("has_dev_flag") != 1) {
            String msg = messageHelper.getAsFormat("smt.msg.0824", plCode);
            throw new BusinessException(msg);
        }
        //2.2校验贴装设备是否存在PGM
        DataRow mesPgmHdRow = getMesPgmHdRow(orgCode, prodCode, plCode, bomSide, bomVer);
        if (null == mesPgmHdRow) {
            String msg = messageHelper.getAsFormat("smt.msg.0825", plCode);
            throw new BusinessException(msg);
        }
        //3.0返回结果
        return getCopyPlT(params);
    }

    /**
     * Both a null and an empty-string bom_ver count as version-less here. Returns null when no
     * header matches.
     */
    private DataRow getMesPgmHdRow(String orgCode, String prodCode, String plCode, int bomSide, String bomVer) {
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("prod_code", prodCode);
        p.setObject("pl_code", plCode);
        p.setObject("bom_side", bomSide);
        p.setObject("bom_ver", bomVer);
        StringBuilder sql = new StringBuilder(
                "select pgm_id ,org_code ,prod_code ,pl_code ,bom_side ,bom_ver ,attr_src_type ,remark\n" +
                        " from mes_pgm_hd \n" +
                        " where org_code=:org_code \n" +
                        " and prod_code=:prod_code \n" +
                        " and pl_code=:pl_code \n" +
                        " and bom_side=:bom_side \n"
        );
        if (StringUtils.isEmpty(bomVer)) {
            sql.append(" and (bom_ver is null or bom_ver='') \n");
        } else {
            sql.append(" and bom_ver=:bom_ver \n");
        }
        return masterDaoHelper.selectOne(sql.toString(), p);
    }

    /**
     * bof_row is 1-based and must be made of digits only, since StringUtils.isNumeric rejects
     * signs and decimal points. A start past the last row throws. For example, bof_row 3 on 10
     * rows keeps indexes 2 to 9, which is 8 rows, while 0 or 1 keeps every row.
     */
    private void subDataByBofRow(DataRow explainParams, DataRow result) {
        if (explainParams.notExistsOrIsEmpty("bof_row")) {
            explainParams.setNumeric("bof_row", BigDecimal.ONE);
        }
        String bofRow = explainParams.getString("bof_row");
        String bofRowMsg = checkHelper.getColumnNameAndValue(explainParams, "bof_row");
        if (!StringUtils.isNumeric(bofRow)) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.not.integer", checkHelper.getColumnNameAndValue(explainParams, "bof_row")));
        }
        int startLineNum = Integer.parseInt(bofRow);
        if (NumberUtils.greater(BigDecimal.ZERO, startLineNum) || NumberUtils.less(DbConstants.INT_MAX_VALUE, startLineNum)) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error.3", bofRowMsg, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        }
        DataTable importExcelData = result.getObject("result_data", DataTable.class);
        int excelCount = importExcelData.size();
        if (startLineNum > importExcelData.size()) {
            String impCode = explainParams.getString("imp_sch_code");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0314", impCode, startLineNum));
        }
        int startIndex = startLineNum > 0 ? startLineNum - 1 : startLineNum;
        //数据源
        List<DataRowImpl> excelList = new ArrayList<>(importExcelData.getRows().subList(startIndex, excelCount));
        importExcelData.clearRows();
        importExcelData.addRows(excelList);
        result.setObject("result_data", importExcelData);
    }

    /**
     * temp_all numbers each line's type-2/4 devices by dev_seq and counts them, limited to the
     * given phase and org. A candidate line matches when its device model, position and count
     * equal those of the source line, and it must not already have a PGM for the same product,
     * side and version.
     */
    private DataTable getCopyPlT(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "phase_code", "prod_code", "pl_code", "bom_side"},
                5L);
        checkHelper.checkParams(params, new String[]{"bom_ver"}, 1L);
        //1.1 获取参数
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("phase_code");
        String plCode = params.getString("pl_code");
        String prodCode = params.getString("prod_code");
        int bomSide = params.getInt("bom_side");
        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;
        //2.0 查询产线信息
        StringBuilder sql = new StringBuilder(
                "with temp_all as ( \n" +
                        " select p.pl_code,p.pl_name,b.dmd_code, \n" +
                        " row_number() over(partition by p.pl_code order by p.pl_code, a.dev_seq)  dmd_seq, \n" +
                        " count(1) over(partition by p.pl_code) cn \n" +
                        " from bs_pl p \n" +
                        " inner join bs_pl_dev a on p.org_code=a.org_code and p.pl_code=a.pl_code \n" +
                        " inner join bs_dev b on p.org_code=b.org_code and a.dev_code=b.dev_code \n" +
                        " inner join bs_dev_md c on p.org_code=c.org_code and b.dmd_code=c.dmd_code \n" +
                        " where c.dmd_type in(2,4) \n" +
                        " and p.phase_code=:phase_code \n" +
                        " and p.org_code=:org_code \n" +
                        " ) \n" +
                        " select b.pl_code,b.pl_name \n" +
                        " from temp_all b \n" +
                        " where b.pl_code<>:pl_code \n" +
                        " and exists(select 1 from temp_all a \n" +
                        " where a.pl_code=:pl_code and a.dmd_code=b.dmd_code and a.dmd_seq=b.dmd_seq and a.cn=b.cn) \n" +
                        " and not exists(select 1 from mes_pgm_hd x \n" +
                        " where x.org_code=:org_code and b.pl_code=x.pl_code and x.prod_code=:prod_code and x.bom_side=:bom_side \n"
        );

        if (StringUtils.isNotEmpty(bomVer)) {
            sql.append(" and x.bom_ver=:bom_ver \n");
        } else {
            sql.append(" and (x.bom_ver is null or x.bom_ver='')");
        }
        // The HAVING clause keeps a line only if every one of its positions matched. For example,
        // a source line A,B accepts a candidate A,B, but not B,A or A,B,C.
        sql.append(") group by b.pl_code,b.pl_name having count(1)=max(b.cn) ");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("pl_code", plCode);
        p.setObject("phase_code", phaseCode);
        p.setObject("prod_code", prodCode);
        p.setObject("bom_side", bomSide);
        p.setObject("bom_ver", bomVer);
        return masterDaoHelper.select(sql.toString(), p);
    }

    /**
     * Copies the source line's PGM to each chosen line through
     * smtPgmCommonService.saveWithPgmAnalysisCopy. Each target is attempted on its own: a failure
     * is caught, its message is recorded, and the loop goes on.
     */
    @ResponseBody
    @RequestMapping(value = "/pgmCopy", method = RequestMethod.POST)
    public DataRow pgmAnalysisCopy(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code", "pl_code", "phase_code", "bom_side", "pl_code_table"}, 5L);
        checkHelper.checkParams(params, new String[]{"bom_ver"}, 1L);
        //1.1 获取参数
        String orgCode = params.getString("org_code");
        String prodCode = params.getString("prod_code");
        String sourcePlCode = params.getString("pl_code");
        int bomSide = params.getInt("bom_side");
        String bomVer = params.existsAndNotEmpty("bom_ver") ? params.getString("bom_ver") : null;
        DataTable plCodeTable = params.getObject("pl_code_table", DataTable.class);
        int success = 0;
        List<String> errMsgList = new ArrayList<>();
        for (DataRow plCodeRow : plCodeTable.getRows()) {
            try {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("source_pl_code", sourcePlCode);
                p.setObject("prod_code", prodCode);
                p.setObject("bom_side", bomSide);
                p.setObject("bom_ver", bomVer);
                p.setObject("to_pl_code", plCodeRow.getObject("pl_code"));
                smtPgmCommonService.saveWithPgmAnalysisCopy(p);
                success++;
            } catch (Exception e) {
                errMsgList.add(e.getMessage());
            }
        }
        StringBuilder sb = new StringBuilder();
        if (errMsgList.size() > 0) {
            //添加失败信息
            sb.append(messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    plCodeTable.size(), success, errMsgList.size()));
            sb.append(System.lineSeparator());
            // At most the first three error messages are appended after the summary. For example,
            // 5 targets with 2 failures report 5, 3 and 2 followed by both messages.
            for (int i = 0; i < errMsgList.size() && i <= 2; i++) {
                if (i > 0) {
                    sb.append(System.lineSeparator());
                }
                sb.append(errMsgList.get(i));
            }
        } else {
            //添加成功信息
            sb.append(messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    plCodeTable.size(), success, errMsgList.size()));
        }
        // The caller gets the summary text, the total, error and success counts, and the full
        // error list.
        DataRow r = DataRowImpl.create();
        r.setObject("result_message", sb.toString());
        r.setObject("total_count", plCodeTable.size());
        r.setObject("total_error_count", errMsgList.size());
        r.setObject("total_success_count", success);
        r.setObject("err_list", errMsgList);
        return r;
    }
}
