/*
 * Records the return of one machine tool to stock and reports the outcome in success_message.
 * eamCheckMtoolForRtn runs first: it requires the tool to have loc_stat 2, and it stores the tool
 * row and its model row on params. insertDb is annotated to run in a master transaction. It takes
 * the tool offline if it is listed in eam_mtool_online and sets loc_stat to 1. It then marks
 * matching audit lines as returned, or writes one standalone EAM0029 transaction. Last, the
 * organization parameters bsp048 and bsp109 decide whether a QC record or a uk header with detail
 * rows is created.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcEamHdService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * masterDaoHelper, requestHelper, checkHelper and messageHelper come from BaseService.
 */
public class EamMtoolIdReturnService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private QcEamHdService qcEamHdService;

    @Autowired
    private MesMtoolCommonService mesMtoolCommonService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    @Autowired
    private EamMtoolCommonService eamMtoolCommonService;

    /**
     * 机具归还入库（逐个）
     * 结果消息写入success_message
     */
    @MasterTransactional
    public void insertDb(DataRow params) {

        // params must carry org_code, a dsmtool row (the key eamCheckMtoolForRtn writes) and a
        // bsMtoolMd row whose mmd_type and mmd_name are read below.
        String orgCode = params.getString("org_code");
        DataRow dsMtool = params.getObject("dsmtool", DataRow.class);
        String mtoolCode = dsMtool.getString("mtool_code");
        DataRow mtoolMd = params.getObject("bsMtoolMd", DataRow.class);

        // now and user_code are kept on params so that every write in this call, including those
        // in updateMtoolBeInterrelated, shares one timestamp and one user.
        params.setObject("now", masterDaoHelper.getServerDateTime());
        params.setObject("user_code", requestHelper.getUser().getUserCode());

        //eam_mtool_online 查询该id是否在线
        String onlineSql = "select 1 from eam_mtool_online where org_code = :org_code and mtool_code = :mtool_code";
        // dsMtool supplies org_code and mtool_code as bind values; when the tool is not online the
        // whole offline step is skipped.
        Boolean hasData = masterDaoHelper.hasData(onlineSql, dsMtool);


        if (hasData) {  //如果在线则id下线
            String sql = "select global_id,moeam_inc,org_code,mo_code,pl_code,eam_code,eam_src,is_tail_cmp,last_msg_date,\n" +
                    "tf_code,is_rel_mo,rel_by,rel_date,un_rel_by,un_rel_date,this_used_times,tot_used_times,uk_used_times,\n" +
                    "first_panel_qty,last_panel_qty,wp_code,wu_code,rel_dev_code,eam_is_main,eam_main_code,is_set_zero,\n" +
                    "set_zero_rqdate,iot_flag_stat,mes_usemo_date,remark,created_by,created_date,updated_by,updated_date \n" +
                    "from mes_mo_eam where org_code=:org_code and eam_code=:mtool_code \n" +
                    "  and is_rel_mo='y' and created_date between :date1 and :date2";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mtool_code", mtoolCode);
            // The window runs from 180 days before to 1 day after server time; at server day 200
            // it covers day 20 to day 201.
            p.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
            p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            DataTable table = masterDaoHelper.select(sql, p);

            // With linked rows, mmd_type picks the handler: 1 goes offline once through the MES
            // service, 2 and 3 go offline once per linked row, and 0 and 4 save the tool offline
            // through the EAM service; any other value takes no offline action.
            if (table.isNotEmpty()) {

                DataRow dataRow = DataRowImpl.create();
                if (1 == mtoolMd.getInt("mmd_type")) {
                    dataRow.setObject("aorg_code", orgCode);
                    dataRow.setObject("amtool_code", mtoolCode);
                    mesMtoolCommonService.mesMtoolOffLineById(dataRow);
                }
                table.forEach(
                        row -> {
                            if (2 == mtoolMd.getInt("mmd_type")) {
                                // p held the query binds; it is cleared and refilled for each row,
                                // so those binds are gone after this loop.
                                p.clear();
                                p.setObject("aorg_code", orgCode);
                                p.setObject("agw_code", mtoolCode);
                                p.setObject("dseam", row);
                                smtEquipCommonService.smtGwOffLineById(p);
                            }

                            if (3 == mtoolMd.getInt("mmd_type")) {
                                p.clear();
                                p.setObject("aorg_code", orgCode);
                                p.setObject("agd_code", mtoolCode);
                                p.setObject("dseam", row);
                                smtEquipCommonService.smtGdOffLineById(p);
                            }
                        }
                );

                if (0 == mtoolMd.getInt("mmd_type") || 4 == mtoolMd.getInt("mmd_type")) {
                    dataRow.setObject("aorg_code", orgCode);
                    dataRow.setObject("amtool_code", mtoolCode);
                    dataRow.setObject("dsMtool", dsMtool);
                    eamMtoolCommonService.eamSaveMtoolForOffline(dataRow);
                }
            } else {
                // With no linked rows in the window, the tool is saved offline through the EAM
                // service whatever its mmd_type.
                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("aorg_code", orgCode);
                dataRow.setObject("amtool_code", mtoolCode);
                dataRow.setObject("dsMtool", dsMtool);
                eamMtoolCommonService.eamSaveMtoolForOffline(dataRow);
            }
        }

        DataRow mainParam = DataRowImpl.create();
        mainParam.setString("org_code", orgCode);
        mainParam.setString("mtool_code", mtoolCode);
        // Re-reads bs_mtool, so the old_ values below come from the row as it stands after the
        // offline calls, not from the dsmtool passed in.
        dsMtool = checkHelper.checkData("bs_mtool", mainParam, 3L);

        // True when this tool's mmd_type is in the organization's bsp048 list; it routes the
        // return to QC further down.
        boolean bsp048 = bsOrgPrmService.getList(orgCode, "bsp048", false).contains(dsMtool.getString("mmd_type"));

        //修改BsMtool
        DataRow updateBsMtool = DataRowImpl.create();
        // The old_ entries carry the row key and the values just re-read, alongside the new
        // loc_stat of 1.
        updateBsMtool.setObject("loc_stat", 1);
        updateBsMtool.setObject("old_org_code", orgCode);
        updateBsMtool.setObject("old_mtool_code", mtoolCode);
        updateBsMtool.setObject("old_loc_stat", dsMtool.getInt("loc_stat"));

        // When bsp048 applies, mdt_pas_stat is left untouched here and reset in the QC branch
        // instead, so that branch's old_mdt_pas_stat still matches the re-read row.
        if (!bsp048) {
            updateBsMtool.setObject("mdt_pas_stat", 0);
            updateBsMtool.setObject("old_mdt_pas_stat", dsMtool.getObject("mdt_pas_stat"));
        }

        //修改mtool表的loc_stat = 1，未命中bsp048时mdt_pas_stat = 0
        masterDaoHelper.updateTable("bs_mtool", updateBsMtool);
        insertLog(dsMtool, updateBsMtool, "mtool_code");

        // Finds tool lines of approved (audit_stat 2) audits of audit_type 2 that have return
        // enabled and still list this tool as not returned.
        String mmdHdSql = "select c.org_code,c.audit_code,c.seq,c.sub_seq\n" +
                "from eam_au_mmd_hd a \n" +
                "  inner join eam_au_mmd_dt b on a.org_code=b.org_code and a.audit_code=b.audit_code\n" +
                "  inner join eam_au_mtool_dt c on a.org_code=c.org_code and a.audit_code=c.audit_code and b.seq=c.seq\n" +
                "where a.org_code=:org_code\n" +
                " and a.audit_stat=2\n" +
                "  and a.audit_type=2\n" +
                "  and b.enable_eam_rtn='y'\n" +
                "  and c.is_eam_rtn ='n'\n" +
                "  and c.mtool_code=:mtool_code\n";

        // dsMtool binds org_code and mtool_code.
        DataTable dataTable = masterDaoHelper.select(mmdHdSql, dsMtool);

        // Each matching line is marked returned and gets its own EAM0029 transaction linked to its
        // audit.
        for (DataRow item : dataTable.getRows()) {
            updateMtoolBeInterrelated(params, item, dsMtool);
        }

        if (dataTable.isEmpty()) { //如果数据集没有数据则增加一条EAM0029的单据
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", orgCode);
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");

            DataRow transDataRow = DataRowImpl.create();
            transDataRow.setObject("org_code", orgCode);
            // trx_code is drawn from the BS_TRX_CODE numbering rule; seq is fixed at 1, with qty
            // one for the single tool.
            transDataRow.setObject("trx_code", bsService.createCode(codeParams));
            transDataRow.setObject("seq", 1);
            transDataRow.setObject("trx_type", "EAM0029");
            transDataRow.setObject("trx_date", params.getDate("now"));
            transDataRow.setObject("mmd_code", dsMtool.getObject("mmd_code"));
            transDataRow.setObject("mtool_code", mtoolCode);
            transDataRow.setObject("io_type", 1);
            transDataRow.setObject("store_code", dsMtool.getObject("store_code"));
            transDataRow.setObject("qty", BigDecimal.ONE);
            // The standalone row has no source document, unlike the rows written per audit line.
            transDataRow.setObject("src_trx_code", null);
            transDataRow.setObject("src_trx_seq", null);
            masterDaoHelper.insertTable("eam_mmd_trans", transDataRow);
        }

        // Read the same way as bsp048, against the bsp109 list.
        boolean bsp109 = bsOrgPrmService.getList(orgCode, "bsp109", false).contains(dsMtool.getString("mmd_type"));

        // A model type listed in both parameters is rejected, so at most one of the branches below
        // runs; with neither, success_message ends up empty.
        BusinessAssertion.isFalse(bsp048 && bsp109, messageHelper.getAsFormat("eam.msg.0326", new Object[]{orgCode}));

        String message = "";
        if (bsp048) {
            //执行QCforRtn检查
            DataRow inParams = DataRowImpl.create();
            inParams.setString("aorg_code", orgCode);
            inParams.setInt("aeam_model_type", 2);
            inParams.setString("aeam_model_code", dsMtool.getString("mmd_code"));
            inParams.setString("aeam_model_name", mtoolMd.getString("mmd_name"));

            // The QC service receives the tool as a one-row data set with qty 1.
            DataRowImpl item = new DataRowImpl();
            item.setString("eam_model_code", dsMtool.getString("mmd_code"));
            item.setString("ref_code", mtoolCode);
            item.setString("store_code", dsMtool.getString("store_code"));
            item.setInt("qty", 1);

            DataTable dataSetTable = new DataTable();
            dataSetTable.add(item);

            inParams.setObject("eam_code_data_set", dataSetTable);

            // The returned row's acl_code goes into the result message.
            DataRow dataRow = qcEamHdService.qmsEamQcForRtn(inParams);
            message = messageHelper.getAsFormat("eam.msg.0517", new Object[]{messageHelper
                    .get("column.mtool_code"), mtoolCode, dataRow.getString("acl_code")});

            //需要改mtool_stat = 4,反写bsMtool
            DataRow updateParams = DataRowImpl.create();
            // mtool_stat becomes 4, and mdt_pas_stat is reset here rather than in the earlier
            // update.
            updateParams.setObject("mtool_stat", 4);
            updateParams.setObject("mdt_pas_stat", 0);
            updateParams.setObject("old_org_code", orgCode);
            updateParams.setObject("old_mtool_code", mtoolCode);
            updateParams.setObject("old_mtool_stat", dsMtool.getObject("mtool_stat"));
            updateParams.setObject("old_mdt_pas_stat", dsMtool.getObject("mdt_pas_stat"));
            masterDaoHelper.updateTable("bs_mtool", updateParams);

            insertLog(dsMtool, updateParams, "mtool_code");

        } else if (bsp109) {
            //修改mtool_stat = 1
            DataRow updateParams = DataRowImpl.create();
            // In this branch mtool_stat becomes 1, and a uk header of cycle type 7 is then opened
            // for the tool.
            updateParams.setObject("mtool_stat", 1);
            updateParams.setObject("old_org_code", orgCode);
            updateParams.setObject("old_mtool_code", mtoolCode);
            updateParams.setObject("old_mtool_stat", dsMtool.getObject("mtool_stat"));
            masterDaoHelper.updateTable("bs_mtool", updateParams);
            insertLog(dsMtool, updateParams, "mtool_code");

            //生成uk_code 以及uk_hd、uk_dt
            DataRow ruleCode = new DataRowImpl();
            ruleCode.setString("org_code", orgCode);
            ruleCode.setString("dn_rule_code", "EAM_UK_CODE");

            DataRow insertRow = DataRowImpl.create();
            insertRow.setString("org_code", orgCode);
            // uk_code comes from the EAM_UK_CODE rule and is the key of every eam_uk_dt, tension
            // and planeness row written below.
            insertRow.setString("uk_code", bsService.createCode(ruleCode));
            insertRow.setInt("uk_cyc_type", 7);
            insertRow.setString("ref_code", mtoolCode);
            insertRow.setString("eam_model_code", dsMtool.getString("mmd_code"));
            insertRow.setDate("uk_pbdate", params.getDate("now"));
            // The window runs from the return time to the end of that same day.
            insertRow.setDate("uk_pedate", CoreUtils.endOfDate(params.getDate("now")));
            insertRow.setInt("uk_stat", 2);
            insertRow.setInt("plan_type", 2);
            insertRow.setInt("eam_model_src", 2);
            insertRow.setInt("uk_rs", 0);
            insertRow.setInt("pir", 0);
            insertRow.setInt("pre_day", 0);
            insertRow.setObject("stop_ts", 0);
            insertRow.setObject("stop_pts", 0);
            insertRow.setString("is_sick", "n");

            masterDaoHelper.insertTable("eam_uk_hd", insertRow);
            message = messageHelper.getAsFormat("eam.msg.0518", new Object[]{messageHelper
                    .get("column.mtool_code"), mtoolCode, insertRow.getString("uk_code")});
            //循环获取eam_mtool_mt_pj的数据集
            String pjSql = "select uk_cyc_type,pj_code,pj_name,uk_mtd,uk_std,mtool_pj_type from eam_mtool_mt_pj where org_code=:org_code and mmd_code=:mmd_code and uk_cyc_type=7";

            // Item rows come from eam_mtool_mt_pj for this model with cycle type 7; with none,
            // only the header is written.
            DataTable mtoolMtPjTable = masterDaoHelper.select(pjSql, dsMtool);
            // seq starts at 1 and always equals i + 1, which generateDetailMtool reuses for
            // planeness rows.
            int seq = 1;
            for (int i = 0; i < mtoolMtPjTable.size(); i++) {
                DataRow dsPjRow = mtoolMtPjTable.get(i);

                DataRow insertUkDt = DataRowImpl.create();
                insertUkDt.setObject("org_code", orgCode);
                insertUkDt.setObject("uk_code", insertRow.getString("uk_code"));
                insertUkDt.setObject("seq", seq);
                insertUkDt.setObject("uk_cyc_type", 7);
                insertUkDt.setObject("pj_code", dsPjRow.getObject("pj_code"));
                insertUkDt.setObject("pj_name", dsPjRow.getObject("pj_name"));
                insertUkDt.setObject("uk_mtd", dsPjRow.getObject("uk_mtd"));
                insertUkDt.setObject("uk_std", dsPjRow.getObject("uk_std"));
                insertUkDt.setObject("pj_type", dsPjRow.getObject("mtool_pj_type"));
                insertUkDt.setObject("uk_dev_stat", 0);
                insertUkDt.setObject("uk_dpart", BigDecimal.ZERO);
                masterDaoHelper.insertTable("eam_uk_dt", insertUkDt);
                seq++;

                // Called after the detail insert and given the loop index, so an extra row can
                // share the detail's seq.
                generateDetailMtool(dsPjRow, insertRow, i);
            }
        }

        // Holds the QC or uk message, or stays empty when neither branch ran.
        params.setString("success_message", message);
    }

    /**
     * Adds measurement rows for one item. mtool_pj_type 1 gets five tension rows with tension_type
     * 1 to 5 and value 0. Type 2 gets one planeness row with all five points set to n. Other types
     * get nothing. For example, the third item (i = 2) of type 2 yields a planeness row with seq
     * 3, the same seq as its eam_uk_dt row.
     */
    private void generateDetailMtool(DataRow dsPjRow, DataRow insertRow, int i) {
        if (dsPjRow.getInt("mtool_pj_type") == 1) {
            for (int j = 0; j < 5; j++) {
                DataRow tensionRow = DataRowImpl.create();
                tensionRow.setString("org_code", insertRow.getString("org_code"));
                tensionRow.setString("uk_code", insertRow.getString("uk_code"));
                tensionRow.setInt("tension_type", j + 1);
                tensionRow.setInt("tension_value", 0);
                masterDaoHelper.insertTable("eam_uk_dt_tension", tensionRow);
            }
        }
        if (dsPjRow.getInt("mtool_pj_type") == 2) {
            DataRow planenessRow = DataRowImpl.create();
            planenessRow.setString("org_code", insertRow.getString("org_code"));
            planenessRow.setString("uk_code", insertRow.getString("uk_code"));
            planenessRow.setInt("seq", i + 1);
            planenessRow.setInt("planeness_point", 1);
            planenessRow.setString("point_a", "n");
            planenessRow.setString("point_b", "n");
            planenessRow.setString("point_c", "n");
            planenessRow.setString("point_d", "n");
            planenessRow.setString("point_e", "n");
            masterDaoHelper.insertTable("eam_uk_dt_planeness", planenessRow);
        }
    }

    /**
     * Marks one audit tool line as returned by the current user at the shared now and rolls that
     * up to its eam_au_mmd_dt line. It may also close the audit header, and it always writes an
     * EAM0029 transaction that points back to the audit. item carries org_code, audit_code, seq
     * and sub_seq from the query in insertDb.
     */
    private void updateMtoolBeInterrelated(DataRow params, DataRow item, DataRow dsMtool) {
        //更新 eam_au_mtool_dt 机具归还欄位
        DataRow updateMtoolDt = DataRowImpl.create();
        updateMtoolDt.setObject("is_eam_rtn", "y");
        updateMtoolDt.setObject("eam_rtn_by", params.getObject("user_code"));
        updateMtoolDt.setObject("eam_rtn_date", params.getObject("now"));
        updateMtoolDt.setObject("old_org_code", item.getObject("org_code"));
        updateMtoolDt.setObject("old_audit_code", item.getObject("audit_code"));
        updateMtoolDt.setObject("old_seq", item.getObject("seq"));
        updateMtoolDt.setObject("old_sub_seq", item.getObject("sub_seq"));
        // The old_ values n and null match the line as selected, since the query only picks
        // unreturned lines.
        updateMtoolDt.setObject("old_is_eam_rtn", "n");
        updateMtoolDt.setObject("old_eam_rtn_by", null);
        updateMtoolDt.setObject("old_eam_rtn_date", null);
        masterDaoHelper.updateTable("eam_au_mtool_dt", updateMtoolDt);
        // Runs after the update so the line just returned no longer counts; flag is true only
        // while another tool under the same audit and seq is still out.
        String dtSql = "select 1 from eam_au_mtool_dt where org_code=:org_code and audit_code=:audit_code and seq=:seq and is_eam_rtn = 'n'";
        Boolean flag = masterDaoHelper.hasData(dtSql, item);
        DataRow updateMmdDt = DataRowImpl.create();
        //更新 eam_au_mmd_dt 机具归还欄位
        DataRow checkParams = DataRowImpl.create();
        checkParams.setLong("check_type", 1L);
        checkParams.setString("model_code", "eam_au_mmd_dt");
        checkParams.setString("org_code", item.getString("org_code"));
        checkParams.setString("audit_code", item.getString("audit_code"));
        checkParams.setInt("seq", item.getInt("seq"));

        // Loads the current eam_au_mmd_dt row so its key and present eam_rtn_stat can be passed as
        // old_ values.
        DataRow auDmdDtRow = checkHelper.checkData(checkParams);

        //仍有未归还的机具明细时为1，否则为2
        int eamRtnStat = flag ? 1 : 2;
        updateMmdDt.setObject("eam_rtn_stat", eamRtnStat);
        updateMmdDt.setObject("old_org_code", auDmdDtRow.getObject("org_code"));
        updateMmdDt.setObject("old_audit_code", auDmdDtRow.getObject("audit_code"));
        updateMmdDt.setObject("old_seq", auDmdDtRow.getObject("seq"));
        updateMmdDt.setObject("old_eam_rtn_stat", auDmdDtRow.getObject("eam_rtn_stat"));
        masterDaoHelper.updateTable("eam_au_mmd_dt", updateMmdDt);
        // Looks for any still-open line of the whole audit: AND binds tighter than OR, so a line
        // counts when qty exceeds cmp_qty, or when return is enabled and eam_rtn_stat is 0 or 1.
        String mmdDtSql = "select 1 from eam_au_mmd_dt\n" +
                "where org_code =:org_code and audit_code =:audit_code\n" +
                "and (qty>cmp_qty or enable_eam_rtn ='y' and eam_rtn_stat in (0, 1))";
        // The eam_au_mmd_dt update above must come first; otherwise the line just finished would
        // still count with stat 0 or 1.
        Boolean hasData = masterDaoHelper.hasData(mmdDtSql, item);
        //hasData : 0 单据处理完成——》判断是否需要调用CloseAudit
        //hasData : 1 单据处理未完成
        if (eamRtnStat == 2 && !hasData) {
            //需要CloseAudit
            DataRow updateRow = DataRowImpl.create();
            // Closing moves audit_stat from 2 to 3 and logs EVT_EAM000033 with the same before and
            // after values; for example, when the last tool of a line returns, the line gets
            // eam_rtn_stat 2, and if no other line is open the header closes.
            updateRow.setObject("old_org_code", item.getObject("org_code"));
            updateRow.setObject("old_audit_code", item.getObject("audit_code"));
            updateRow.setObject("old_audit_stat", 2);
            updateRow.setObject("audit_stat", 3);
            masterDaoHelper.updateTable("eam_au_mmd_hd", updateRow);

            //新增日志
            BsLogDto bsLogDto = new BsLogDto();

            bsLogDto.getBody().setString("org_code", params.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_EAM000033");
            bsLogDto.getBody().setDate("evt_date", params.getDate("now"));
            bsLogDto.getBody().setString("evt_by", params.getString("user_code"));
            bsLogDto.getBody().setString("doc_code", item.getString("audit_code"));
            bsLogDto.getBody().setInt("doc_src_type", 1);

            DataRow otherRow = bsLogDto.add("eam_au_mmd_hd");
            otherRow.setObject("audit_stat", 3);
            otherRow.setObject("old_audit_stat", 2);

            bsService.insertBsDocLog(bsLogDto);
        }

        // Written for every line, whether or not the audit closed, and it records audit_code and
        // seq as its source.
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", item.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");

        DataRow transDataRow = DataRowImpl.create();
        transDataRow.setObject("org_code", item.getString("org_code"));
        transDataRow.setObject("trx_code", bsService.createCode(codeParams));
        transDataRow.setObject("seq", 1);
        transDataRow.setObject("trx_type", "EAM0029");
        transDataRow.setObject("trx_date", params.getDate("now"));
        transDataRow.setObject("mmd_code", dsMtool.getObject("mmd_code"));
        transDataRow.setObject("mtool_code", dsMtool.getObject("mtool_code"));
        transDataRow.setObject("io_type", 1);
        transDataRow.setObject("store_code", dsMtool.getObject("store_code"));
        transDataRow.setObject("qty", BigDecimal.ONE);
        transDataRow.setObject("src_trx_code", item.getObject("audit_code"));
        transDataRow.setObject("src_trx_seq", item.getObject("seq"));
        masterDaoHelper.insertTable("eam_mmd_trans", transDataRow);
    }

    /**
     * Writes an ims log entry of type m that holds the update row, keyed by the value of codeName
     * in dataRow; every caller here passes mtool_code.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String codeName) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{codeName}));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Loads the bs_mtool_md row for the model through checkHelper with check_type 3.
     */
    private DataRow getBsMtoolMd(String orgCode, String mmdCode) {
        DataRow mtoolParams = DataRowImpl.create();
        mtoolParams.setString("model_code", "bs_mtool_md");
        mtoolParams.setString("mmd_code", mmdCode);
        mtoolParams.setString("org_code", orgCode);
        mtoolParams.setLong("check_type", 3L);
        return checkHelper.checkData(mtoolParams);
    }

    /**
     * 归还前校验
     */
    public void eamCheckMtoolForRtn(DataRow params) {
        // Both values are required through checkHelper before anything is read.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String mtoolCode = checkHelper.checkParamsAndGetValue(params, "mtool_code", 3L, String.class);

        /*
          校验bs_mtool：loc_stat=2
         */
        DataRow mtoolParams = DataRowImpl.create();
        mtoolParams.setString("model_code", "bs_mtool");
        mtoolParams.setString("mtool_code", mtoolCode);
        mtoolParams.setString("org_code", orgCode);
        mtoolParams.setLong("check_type", 1L);
        // Uses check_type 1 here, unlike the 3 used for the model lookup.
        DataRow dsMtool = checkHelper.checkData(mtoolParams);
        // Stored under dsmtool before the status check; insertDb reads that key.
        params.setObject("dsmtool", dsMtool);
        // Only a tool with loc_stat 2 may be returned; insertDb then sets loc_stat to 1, so a
        // second return of the same tool fails here with a column-status message for mtool_code
        // and loc_stat.
        boolean locStatBool = dsMtool.getInt("loc_stat") == 2;
        BusinessAssertion.isTrue(locStatBool, checkHelper.getColumnStatNotOptMsg(dsMtool, "mtool_code", "loc_stat"));
        /*
            校验bs_mtool_md
         */
        DataRow bsMtoolMd = getBsMtoolMd(orgCode, dsMtool.getString("mmd_code"));
        // The model row is stored on params as bsmtoolmd.
        params.setObject("bsmtoolmd", bsMtoolMd);
    }

}
