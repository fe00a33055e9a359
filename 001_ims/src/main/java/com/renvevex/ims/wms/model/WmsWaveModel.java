/*
 * Maintains pick waves: a header row in wms_wave plus three child tables for the wave's source
 * documents (wms_wave_mn), their material lines (wms_wave_mtrl) and worker assignments
 * (wms_wave_emp), each read through its own joined select. The update hooks route a header insert
 * either to the analyse service, when documents were chosen, or to plain code generation when they
 * were not. On a header update they re-link the chosen documents, rebuild their material rows and
 * recompute the similarity rate. Document and material child rows are not written by the
 * framework, and deletes of documents and assignments run hand-written SQL keyed on old_ values.
 * HTTP endpoints check one candidate document by type, load a document's material lines minus
 * those held by other waves, and run batch generate or cancel pick-task calls that collect per-row
 * errors.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.wavemanage.WmsWaveCommonService;
import com.renvevex.ims.common.service.wms.wavemanage.WmsWaveOsAnalyseService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under "wms/wmsWave"; the helpers used throughout (checkHelper, masterDaoHelper,
 * messageHelper, uuidHelper, importHelper, requestHelper, columnMapHelper, logger) are not
 * declared here, so they come from MasterDataModel.
 */
@DataModel("wms/wmsWave")
public class WmsWaveModel extends MasterDataModel {

    /**
     * 机构级参数
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Used only to draw a new wave code from the WMS_WAVE_CODE numbering rule when a header is
     * inserted without any chosen documents.
     */
    @Autowired
    private BsService bsService;

    /**
     * Validates and saves waves built from chosen documents, re-queries document material for
     * header updates, normalises each material row before it is inserted, and loads a document's
     * material lines for the line picker.
     */
    @Autowired
    private WmsWaveOsAnalyseService wmsWaveOsAnalyseService;


    /**
     * Does the real work for each row of the batch generatePickTask and cancelPickTask endpoints;
     * this class only loops over rows and collects errors.
     */
    @Autowired
    private WmsWaveCommonService wmsWaveCommonService;


    /**
     * Wires the header model and registers the three child models; the joined selects here shape
     * what the grid sees, while the writes happen in beforeUpdateRow, afterUpdateRow and
     * updateWmsWave.
     */
    public WmsWaveModel() {
        setModelCode("wms_wave");
        // ims_user is joined four times, once for each person column (pick_bof_by, pick_cmp_by,
        // out_pick_bof_by, out_pick_cmp_by), and each name gets its own alias so all four can be
        // shown together; every join is a left join, so a wave with none of these set still
        // appears.
        setBaseSelectSql("select wms_wave.*,\n" +
                "a.user_name pick_bof_name, b.user_name pick_cmp_name,\n" +
                "c.user_name out_pick_bof_name, d.user_name out_pick_cmp_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from wms_wave\n" +
                "left join ims_org on wms_wave.org_code = ims_org.org_code\n" +
                "left join ims_user a on wms_wave.pick_bof_by = a.user_code \n" +
                "left join ims_user b on wms_wave.pick_cmp_by = b.user_code \n" +
                "left join ims_user c on wms_wave.out_pick_bof_by = c.user_code \n" +
                "left join ims_user d on wms_wave.out_pick_cmp_by = d.user_code \n" +
                "left join vi_created_name on wms_wave.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_wave.updated_by=vi_updated_name.user_code\n");

        // wave_code is declared as the auto-numbered column, yet the insert branch of
        // beforeUpdateRow still writes it itself, either from the service's saved wave or from the
        // WMS_WAVE_CODE rule.
        setAutoCodeColumns("wave_code");
        // Registers pick_class and similar_rate as update-where columns; updateWmsWave supplies
        // old_similar_rate, and old_pick_class when pick_class is present, when it rewrites the
        // header.
        setUpdateWhereColumns("pick_class", "similar_rate");

        //整个页面的默认值
        setDefaultValueProvider((values) -> {
            // A new wave starts with all three status fields at 0, which is the value the update
            // and delete checks in beforeUpdateRow require for wave_stat and pick_stat, so a
            // freshly created wave stays editable.
            values.setInt("wave_stat", 0);
            values.setInt("pick_stat", 0);
            values.setInt("out_pick_stat", 0);

            // 取机构参数：发放任务拣货策略
            int pickClass = bsOrgPrmService.getInt(requestHelper.getUser().getOrgCode(), "bsp143", true);
            // The org used for the bsp143 lookup is the logged-in user's org, not the row's
            // org_code, so the default follows whoever opens the page.
            values.setInt("pick_class", pickClass);
        });

        // org_code must exist in ims_org; the check mode is a flag set combined through
        // CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("org_code",
                "ims_org",
                CoreUtils.bitOr(9L)));



        //子表:波次领用单
        SubDataModel wmsWaveMnModel = new SubDataModel("wms_wave_mn");
        // tmp_mn narrows document rows to the bound :org_code and :wave_code, then three union
        // branches add product, customer and phase details by wave_ref_type: type 10 joins bs_mo
        // on mo_code, types 1 to 6 and 11 join wms_mn on pmn_code, and types 7 and 9 go through
        // wms_aux to bs_mo via mn_code. These are inner joins, so a document whose source record
        // is gone drops out of the grid, and a wave_ref_type in none of the three lists never
        // shows.
        wmsWaveMnModel.setBaseSelectSql("with tmp_mn as ( \n" +
                "  select wms_wave_mn.*, \n" +
                "  vi_created_name.created_name,\n" +
                "  vi_updated_name.updated_name\n" +
                " from wms_wave_mn  left join vi_created_name on wms_wave_mn.created_by=vi_created_name.user_code\n" +
                " left join vi_updated_name on wms_wave_mn.updated_by=vi_updated_name.user_code\n" +
                " where wms_wave_mn.org_code=:org_code and wms_wave_mn.wave_code=:wave_code \n" +
                ")\n" +
                "select a.*,b.erp_mo ref_pmn_code,b.prod_code,a1.prod_name,b.cust_code,a2.cust_name,b.phase_code,a3.phase_name, \n" +
                "    b.pt_code,a4.pt_name,e.pl_code,a5.pl_name \n" +
                "from tmp_mn a \n" +
                "  inner join bs_mo b on a.org_code=b.org_code and a.ref_code=b.mo_code \n" +
                "  left join bs_mo_sched e on a.org_code=e.org_code and b.mo_code=e.mo_code \n" +
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and b.prod_code=a1.prod_code \n" +
                "  left join bs_cust a2 on b.cust_code=a2.cust_code \n" +
                "  left join bs_phase a3 on b.org_code=a3.org_code and b.phase_code=a3.phase_code  \n" +
                "  left join bs_pt a4 on a.org_code=a4.org_code and b.pt_code=a4.pt_code  \n" +
                "  left join bs_pl a5 on a.org_code=a5.org_code and e.pl_code=a5.pl_code \n" +
                "where a.wave_ref_type=10 \n" +
                "union all \n" +
                "select a.*,b.ref_pmn_code,b.prod_code,a1.prod_name,b.cust_code,a2.cust_name,b.phase_code,a3.phase_name, \n" +
                "  null pt_code,null pt_name,null pl_code,null pl_name \n" +
                "from tmp_mn a \n" +
                "  inner join wms_mn b on a.org_code=b.org_code and a.ref_code=b.pmn_code \n" +
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and b.prod_code=a1.prod_code \n" +
                "  left join bs_cust a2 on b.cust_code=a2.cust_code \n" +
                "  left join bs_phase a3 on a.org_code=a3.org_code and b.phase_code=a3.phase_code \n" +
                "where a.wave_ref_type in (1,2,3,4,5,6,11) \n" +
                "union all \n" +
                "select a.*,e.mo_code ref_pmn_code,e.prod_code,a1.prod_name,e.cust_code,a2.cust_name,e.phase_code,a3.phase_name,e.pt_code,a4.pt_name,f.pl_code,a5.pl_name \n" +
                "from tmp_mn a \n" +
                "  inner join wms_aux b on a.org_code=b.org_code and a.ref_code=b.wms_aux_code \n" +
                "  inner join bs_mo e on a.org_code=e.org_code and b.mn_code=e.mo_code \n" +
                "  left join bs_mo_sched f on a.org_code=f.org_code and e.mo_code=f.mo_code \n" +
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and e.prod_code=a1.prod_code \n" +
                "  left join bs_cust a2 on e.cust_code=a2.cust_code \n" +
                "  left join bs_phase a3 on a.org_code=a3.org_code and e.phase_code=a3.phase_code \n" +
                "  left join bs_pt a4 on a.org_code=a4.org_code and e.pt_code=a4.pt_code \n" +
                "  left join bs_pl a5 on a.org_code=a5.org_code and f.pl_code=a5.pl_code \n" +
                "where a.wave_ref_type in (7,9)");

        // Rows added by hand in the document grid default to wave_ref_type 1, which falls in the
        // wms_mn branch of the select above.
        wmsWaveMnModel.setDefaultValueProvider(((values) -> {
            values.setInt("wave_ref_type", 1);
        }));
        // Orders by type first, so documents from the same source table appear together.
        wmsWaveMnModel.setOrderBy("wave_ref_type asc, ref_code asc");
        add(wmsWaveMnModel);

        //子表：波次领用单物料明细
        SubDataModel wmsWaveMtrlModel = new SubDataModel("wms_wave_mtrl");
        // tmp_wave_mtrl pairs each document of the wave with its material rows through ref_code =
        // mn_code. The outer union then resolves the material and quantity from bs_mn_mtrl
        // (tn_qty) or from wms_aux_mtrl (audit_qty) by mn_code and seq; the quantity column takes
        // the first branch's name, tn_qty. The created and updated names come from the document
        // row a, not from the material row.
        wmsWaveMtrlModel.setBaseSelectSql("with tmp_wave_mtrl as ( \n" +
                "select a.*,b.mn_code,b.seq, \n" +
                "  vi_created_name.created_name,\n" +
                "  vi_updated_name.updated_name\n" +
                "from wms_wave_mn a \n" +
                "  inner join wms_wave_mtrl b on a.org_code=b.org_code and a.wave_code=b.wave_code and a.ref_code=b.mn_code \n" +
                "  left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "  left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "where a.org_code=:org_code \n" +
                "  and a.wave_code=:wave_code \n" +
                ") \n" +
                "select a.*,d.erp_mo,b.mtrl_code,c.mtrl_name,c.mtrl_desc,c.mtrl_spcl,b.tn_qty \n" +
                "from tmp_wave_mtrl a \n" +
                "  inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mn_code=b.mn_code and a.seq=b.seq \n" +
                "  inner join bs_mtrl c on a.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n" +
                "  left join bs_mo d on a.org_code=d.org_code and a.mn_code=d.mo_code \n" +
                "union all\n" +
                "select a.*,d.erp_mo,b.mtrl_code,c.mtrl_name,c.mtrl_desc,c.mtrl_spcl,b.audit_qty \n" +
                "from tmp_wave_mtrl a \n" +
                "  inner join wms_aux_mtrl b on a.org_code=b.org_code and a.mn_code=b.wms_aux_code and a.seq=b.seq \n" +
                "  inner join bs_mtrl c on a.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n" +
                "  left join bs_mo d on a.org_code=d.org_code and a.mn_code=d.mo_code");
        // Groups lines by document code, then by material.
        wmsWaveMtrlModel.setOrderBy("mn_code asc, mtrl_code asc");
        add(wmsWaveMtrlModel);

        //子表：波次分派
        SubDataModel wmsWaveEmpModel = new SubDataModel("wms_wave_emp");
        // Assignment rows get display names for the assigned user, store, sub-store, customer and
        // material type; every lookup is a left join, so an assignment with only some of these set
        // still lists.
        wmsWaveEmpModel.setBaseSelectSql("select a.*, b.user_name ptask_name, c.store_name, d.storesub_name, e.cust_name, f.mtype_name, \n" +
                "  vi_created_name.created_name,\n" +
                "  vi_updated_name.updated_name\n" +
                "from wms_wave_emp a \n" +
                "left join ims_user b on b.org_code = a.org_code and b.user_code = a.ptask_by \n" +
                "left join bs_store c on c.org_code = a.org_code and c.store_code = a.store_code \n" +
                "left join bs_storesub d on d.org_code = a.org_code and d.store_code = a.store_code and d.storesub_code = a.storesub_code\n" +
                "left join bs_cust e on e.cust_code = a.cust_code \n" +
                "left join bs_mtrl_type f on f.org_code = a.org_code and f.mtype_code = a.mtype_code \n" +
                " left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                " left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "where a.org_code = :org_code and a.wave_code =:wave_code ");
        // Assignment updates are constrained by org_code and wave_code as well as the row key.
        wmsWaveEmpModel.setUpdateWhereColumns("org_code", "wave_code");
        // The mapping row pairs the ims_user column user_code with the row column ptask_by and is
        // handed to the ptask_by rule below, because the two column names differ.
        DataRow ptaskByMap = new DataRowImpl();
        ptaskByMap.setString("user_code", "ptask_by");
        // ptask_by must name an existing ims_user; user_name is listed as the column the rule
        // returns, and beforeVirtualImportRow later copies that user_name into ptask_name.
        wmsWaveEmpModel.addVerificationRule(new UpdateRelationVerificationRule("ptask_by",
                "ims_user",
                CoreUtils.bitOr(3593L),
                new String[]{"user_name"},
                ptaskByMap));

        // Each of the remaining four rules checks one code column against its master table and
        // asks for the matching name column back; the store rule uses its own flag set while the
        // other three share one.
        wmsWaveEmpModel.addVerificationRule(new UpdateRelationVerificationRule("store_code",
                "bs_store",
                CoreUtils.bitOr(66057L),
                new String[]{"store_name"}));

        // The sub-store is checked on storesub_code alone, while the assignment select joins
        // bs_storesub on store_code and storesub_code together.
        wmsWaveEmpModel.addVerificationRule(new UpdateRelationVerificationRule("storesub_code",
                "bs_storesub",
                CoreUtils.bitOr(9L),
                new String[]{"storesub_name"}));

        wmsWaveEmpModel.addVerificationRule(new UpdateRelationVerificationRule("cust_code",
                "bs_cust",
                CoreUtils.bitOr(9L),
                new String[]{"cust_name"}));

        wmsWaveEmpModel.addVerificationRule(new UpdateRelationVerificationRule("mtype_code",
                "bs_mtrl_type",
                CoreUtils.bitOr(9L),
                new String[]{"mtype_name"}));

        // Registers the assignment model as the third child model of the wave.
        add(wmsWaveEmpModel);
    }

    /**
     * Runs for each row before the framework writes it and dispatches on event.getModel(): the
     * header, the document child, the material child or the assignment child. Calling
     * setApplied(true) marks a row as handled, so the framework's own write is skipped, which is
     * how chosen-document inserts, document rows, material rows and assignment deletes bypass it.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // The framework's own pre-update work runs first, before any of the checks below.
        super.beforeUpdateRow(event);
        // Any update type other than these three leaves all flags false; the header branch then
        // only fills ext params, and the two child branches that call setApplied unconditionally
        // still mark the row as handled.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        if (event.getModel() == this) {
            DataRow currentHdRow = event.getCurrentRow();

            // The OrOld read falls back to the row's old value, so a delete row, which may carry
            // only old_ columns, still yields the org code.
            String orgCode = DataRowUtils.getStringOrOld(currentHdRow, "org_code");
            // The ext row belongs to the submitted table and is shared by all its rows; it is
            // filled here and filled again in afterUpdateRow before updateWmsWave reads it.
            DataRow extParams = event.getSourceDataTable().getExt();
            extParams.setString("org_code", orgCode);
            extParams.setInt("pick_class", DataRowUtils.getIntOrOld(currentHdRow, "pick_class"));

            if (isInsert || isUpdate) {
                // Inserts and updates expect the client to send select_mn_code_table in the table
                // ext; each of its rows is one chosen document with ref_code and wave_ref_type.
                DataTable waveMnTable = extParams.getObject("select_mn_code_table", DataTable.class);
                // Builds a comma list of the distinct types in first-seen order; for example,
                // chosen rows of type 1, 1 and 10 give "1,10".
                String waveRefTypes = waveMnTable.stream().map(dataRow -> dataRow.getString("wave_ref_type")).distinct().collect(Collectors.joining(","));
                // Copies ref_code into ref_mn_code on each chosen row, the column the service and
                // the analyse queries key on.
                waveMnTable.forEach(drWaveMn -> {
                    drWaveMn.setString("ref_mn_code", drWaveMn.getString("ref_code"));
                });
                extParams.setString("wave_ref_type", waveRefTypes);
                // A header insert takes one of two paths: with chosen documents the service builds
                // and saves the whole wave, and without them only a code is generated and the
                // framework inserts the header.
                if (isInsert) {
                    // 新增 选择领用单据后
                    if (waveMnTable.isNotEmpty()) {
                        // The service saves the header itself, so the framework insert is
                        // suppressed here to avoid writing the header twice.
                        event.setApplied(true);

                        // Validation must finish before saveWave; if checkBeforeSave throws,
                        // nothing has been written yet by this path.
                        wmsWaveOsAnalyseService.checkBeforeSave(extParams);

                        DataRow waveResult = wmsWaveOsAnalyseService.saveWave(extParams);

                        // Writes the service-assigned code back onto the current row so the
                        // response carries the new wave_code.
                        currentHdRow.setString("wave_code", waveResult.getString("wave_code"));
                    }
                    // 手动新增
                    else {
                        // Numbering is requested per org with the WMS_WAVE_CODE rule; applied
                        // stays false, so the framework performs the insert with this code.
                        DataRow waveCodeParams = new DataRowImpl();
                        waveCodeParams.setString("dn_rule_code", "WMS_WAVE_CODE");
                        waveCodeParams.setString("org_code", orgCode);
                        String waveCode = bsService.createCode(waveCodeParams);
                        currentHdRow.setString("wave_code", waveCode);
                    }
                }
            }
            // 修改 删除 校验单据的状态
            if (isUpdate || isDelete) {
                // 校验波次存在
                DataRow drWmsWave = new DataRowImpl();
                // Both keys use the OrOld fallback, so the lookup works for deletes where only
                // old_ values are sent.
                drWmsWave.setString("org_code", DataRowUtils.getStringOrOld(currentHdRow, "org_code"));
                drWmsWave.setString("wave_code", DataRowUtils.getStringOrOld(currentHdRow, "wave_code"));
                // The row is replaced by the stored record, so the status checks that follow see
                // the database values rather than whatever the client sent.
                drWmsWave = checkHelper.checkData("wms_wave", drWmsWave, 1L);

                // 波次状态为新增可以进行修改
                checkHelper.checkStat(drWmsWave, "wave_code", "wave_stat", 0);
                // 发放任务只能为新增时可进行修改
                checkHelper.checkStat(drWmsWave, "wave_code", "pick_stat", 0);

                // An update additionally validates the chosen documents and is marked applied, so
                // the framework skips its own header write; updateWmsWave, reached from
                // afterUpdateRow, rewrites the header columns instead. A delete leaves applied
                // false, and the framework removes the header row.
                if (isUpdate) {
                    wmsWaveOsAnalyseService.checkBeforeSaveWave(extParams);
                    event.setApplied(true);
                }
            }
        }

        // Document rows are always marked applied, so grid inserts and updates of this child are
        // not stored here; documents are linked through select_mn_code_table in updateWmsWave. A
        // delete removes the document row and then its material rows, matching mn_code to the
        // document's old ref_code.
        if (event.getModel() == getModel("wms_wave_mn")) {
            DataRow currentDtRow = event.getCurrentRow();
            event.setApplied(true);
            if (isDelete) {
                // 删除时同步删除凭证表+明细表
                masterDaoHelper.deleteTable("wms_wave_mn", currentDtRow);

                // The :old_ placeholders are filled from the current row's old values; mn_code in
                // wms_wave_mtrl holds the document's ref_code.
                String deleteWaveMtrlSql = "delete from wms_wave_mtrl where org_code = :old_org_code and wave_code = :old_wave_code and mn_code = :old_ref_code";
                masterDaoHelper.update(deleteWaveMtrlSql, currentDtRow);
            }
        }

        // Material rows are never saved from the grid; they are rebuilt only by updateWmsWave or
        // by the service when a wave is created.
        if (event.getModel() == getModel("wms_wave_mtrl")) {
            event.setApplied(true);
        }

        // Assignment inserts get validated and completed here, while deletes run a targeted SQL
        // delete; updates fall through to the framework with no extra check.
        if (event.getModel() == getModel("wms_wave_emp")) {
            // master dataRow
            DataRow parentRow = event.getParentRow();
            // child dataRow
            DataRow currentDtRow = event.getCurrentRow();
            // Insert order: first the at-least-one rule, then a fresh uuid key, then org and wave
            // copied from the header, so a new assignment attaches to its parent even when the
            // client left those columns empty.
            if (isInsert) {
                checkLeastNotEmpty(currentDtRow);
                currentDtRow.setString("wms_wave_emp_id", uuidHelper.next());

                currentDtRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
                currentDtRow.setString("wave_code", DataRowUtils.getStringOrOld(parentRow, "wave_code"));
            }

            // 删除时 删除对应的分派信息
            if (isDelete) {
                // 即使是删除也不能执行框架逻辑
                event.setApplied(true);

                // Deletes by org, wave and assignment id, all taken from the row's old values.
                String deleteSql = "delete from wms_wave_emp where org_code = :old_org_code and wave_code = :old_wave_code and wms_wave_emp_id = :old_wms_wave_emp_id";
                masterDaoHelper.update(deleteSql, currentDtRow);
            }
        }
    }



    /**
     * Runs after the framework has handled a row; only header updates do work here, re-linking the
     * chosen documents and recomputing similarity through updateWmsWave.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        super.afterUpdateRow(event);

        boolean isUpdate = "update".equals(event.getUpdateType());
        if (event.getModel() == this) {
            // For the header event, org_code and pick_class are read from event.getParentRow(),
            // whereas beforeUpdateRow reads them from event.getCurrentRow().
            DataRow parentRow = event.getParentRow();
            // 只有修改的时候重新关联
            if (isUpdate) {
                String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
                DataRow extParams = event.getSourceDataTable().getExt();
                extParams.setString("org_code", orgCode);
                extParams.setInt("pick_class", DataRowUtils.getIntOrOld(parentRow, "pick_class"));

                // Repeats the preparation from beforeUpdateRow (distinct type list, ref_mn_code
                // copies) on the same ext row before handing it to updateWmsWave.
                DataTable waveMnTable = extParams.getObject("select_mn_code_table", DataTable.class);
                String waveRefTypes = waveMnTable.stream().map(dataRow -> dataRow.getString("wave_ref_type")).distinct().collect(Collectors.joining(","));
                waveMnTable.forEach(drWaveMn -> {
                    drWaveMn.setString("ref_mn_code", drWaveMn.getString("ref_code"));
                });
                extParams.setString("wave_ref_type", waveRefTypes);

                updateWmsWave(parentRow, extParams);
            }
        }
    }

    /**
     * Handles one row of a virtual import; the framework's row check runs first, assignment rows
     * get the at-least-one rule, a display name and a new id, and every row of every model is
     * marked applied, so the import step itself writes nothing.
     */
    protected void beforeVirtualImportRow(final ImportRowEventObject event) {
        checkVirtualImportRow(event);

        if (event.getModel() == getModel("wms_wave_emp")) {
            DataRow currentRow = event.getCurrentRow();
            // 货主、仓库、物料类别至少填写一项
            checkLeastNotEmpty(currentRow);

            // The looked-up user name arrives as user_name; copying it to ptask_name matches the
            // alias the assignment select uses for display.
            currentRow.setString("ptask_name", currentRow.getString("user_name"));
            currentRow.setString("wms_wave_emp_id", uuidHelper.next());
        }

        event.setApplied(true);
    }

    // 要校验重复录入的相同列
    protected void afterImport(final DataRow importParams, final DataRow result) {
        // Only the "import" step of a virtual import into wms_wave_emp is processed; any other
        // step, model or non-virtual import returns at once.
        if (!"import".equals(importParams.getString("step"))
                || !"wms_wave_emp".equals(importParams.getString("model_code"))
                || !"y".equals(importParams.getString("virtual_import"))) {
            return;
        }

        // Holds each combination key already seen, mapped to "y"; the first row with a key claims
        // it, and later rows with the same key are flagged.
        Map<String, String> map = new HashMap<>(16);
        DataTable dataTable = null;
        DataTable excelDataTable = result.getObject("result_data", DataTable.class);
        // Rows already in the grid are merged with the Excel rows, so duplicates are caught across
        // both sources; with an empty grid only the Excel rows are compared.
        DataTable gridDataTable = importParams.getObject("wms_wave_emp", DataTable.class);
        if (!gridDataTable.isEmpty()) {
            dataTable = gridDataTable.mergeDataTable(excelDataTable);
        } else {
            dataTable = excelDataTable;
        }
        //校验唯一组合
        List<String> columnCodes = new ArrayList<>();
        // The key for each row is built only from the columns that row fills, so a row with store
        // S1 alone and a row with store S1 plus a customer produce different keys and are not
        // duplicates.
        for (DataRowImpl row : dataTable.getRows()) {
            if (row.existsAndNotEmpty("ptask_by")) {
                columnCodes.add("ptask_by");
            }
            if (row.existsAndNotEmpty("store_code")) {
                columnCodes.add("store_code");
            }
            if (row.existsAndNotEmpty("storesub_code")) {
                columnCodes.add("storesub_code");
            }
            if (row.existsAndNotEmpty("cust_code")) {
                columnCodes.add("cust_code");
            }
            if (row.existsAndNotEmpty("mtype_code")) {
                columnCodes.add("mtype_code");
            }
            // For example, two rows each holding only store S1 give the same key; the second one
            // gets the common.record.multi.column.exists message with that key.
            String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
            String isUnique = map.get(unique);
            if ("y".equals(isUnique)) {
                row.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
            } else {
                map.put(unique, "y");
            }

            // 已保存过的行不再作为导入结果
            if (row.existsAndNotEmpty("updated_date")) {
                // Clearing happens after the key is recorded, so a saved row still claims its
                // combination and an imported row repeating it is flagged.
                row.clear();
            }

            // Resets the column list for the next row; otherwise each key would pick up the
            // previous rows' columns.
            columnCodes.clear();
        }
        // Regenerates the import result from the flagged and cleared rows.
        importHelper.rebuildResult(importParams, result);
    }


    /**
     * For each chosen document it inserts the wave-document link if missing, or else deletes that
     * document's old material rows, and then inserts the material rows to keep. Afterwards it
     * reads every material row of the wave back, recomputes the similarity rate, and rewrites the
     * header's pick_class and similar_rate against the old_ keys.
     */
    private void updateWmsWave(DataRow parentRow, DataRow extParams) {

        String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
        String waveCode = DataRowUtils.getStringOrOld(parentRow, "wave_code");

        // select_mn_code_mtrl maps a document's ref_code to a DataTable of the lines the user
        // picked for that document.
        DataTable selectWaveMnCodeTable = extParams.getObject("select_mn_code_table", DataTable.class);

        // 选择的波次领用单据的物料
        DataRow selectMnCodeMtrlParams = extParams.getObject("select_mn_code_mtrl", DataRow.class);

        // queryWaveMn returns the candidate material of the chosen documents and a similarity
        // rate; that rate is kept only if the wave ends up with no material rows at all.
        DataRow queryResult = wmsWaveOsAnalyseService.queryWaveMn(extParams);
        // 查询波次所需的物料明细
        DataTable waveMnMtrlTable = queryResult.getObject("wave_mn_mtrl_table", DataTable.class);
        BigDecimal similarRate = queryResult.getNumeric("similar_rate");

        // wms_wave_mn iud_crud
        selectWaveMnCodeTable.forEach(drWaveMn -> {
            String refCode = drWaveMn.getString("ref_code");
            int waveRefType = drWaveMn.getInt("wave_ref_type");

            // 领用单据是否已经存在 已经存在的删除掉对应的 物料信息 wms_wave_mtrl
            DataRow existWaveMn = checkHelper.checkData("wms_wave_mn", drWaveMn, 0L);

            // A newly chosen document gets a link row keyed by the header's org and wave code plus
            // its own ref_code and type.
            if (existWaveMn == null) {
                DataRow wmsWaveMnRow = new DataRowImpl();
                wmsWaveMnRow.setString("org_code", orgCode);
                wmsWaveMnRow.setString("wave_code", waveCode);
                wmsWaveMnRow.setString("ref_code", refCode);
                wmsWaveMnRow.setInt("wave_ref_type", waveRefType);
                masterDaoHelper.insertTable("wms_wave_mn", wmsWaveMnRow);
            }
            // 更新操作 清掉旧单据的物料信息 重新添加关联
            else {
                DataRow deleteWaveMtrl = new DataRowImpl();
                // The old_ keys for the delete come from the chosen row itself (its org_code,
                // wave_code and ref_code), not from the header.
                BsUtils.setOldColumnCodeAndValueFromRow(deleteWaveMtrl, drWaveMn, new String[]{"org_code", "wave_code", "ref_code"});
                String deleteWaveMtrlSql = "delete from wms_wave_mtrl where org_code = :old_org_code and wave_code = :old_wave_code and mn_code = :old_ref_code";
                masterDaoHelper.update(deleteWaveMtrlSql, deleteWaveMtrl);
            }

            // 物料明细
            DataTable mnCodeMtrlTable = new DataTable();
            // Lines picked by the user win; without any, every queried line whose ref_mn_code
            // equals this document is used. For example, document M1 with two picked lines inserts
            // just those two, while M2 with none inserts all of its queried lines.
            if (selectMnCodeMtrlParams.existsAndNotEmpty(refCode)) {
                mnCodeMtrlTable = selectMnCodeMtrlParams.getObject(refCode, DataTable.class);
            }
            List<DataRowImpl> waveMnMtrlList = new ArrayList<>();
            if (mnCodeMtrlTable == null || mnCodeMtrlTable.isEmpty()) {
                waveMnMtrlList = waveMnMtrlTable.stream().filter(mnMtrlRow -> mnMtrlRow.getString("ref_mn_code").equals(refCode)).collect(Collectors.toList());
            } else {
                waveMnMtrlList = mnCodeMtrlTable.getRows();
            }
            // 向波次领用物料表中插入数据
            waveMnMtrlList.forEach(drWaveMtrl -> {
                // Each line is passed to the service before its seq and mtrl_code are read for the
                // insert.
                wmsWaveOsAnalyseService.dealWithWmsWaveMtrl(drWaveMtrl);

                DataRow wmsWaveMtrlRow = new DataRowImpl();
                wmsWaveMtrlRow.setString("org_code", orgCode);
                wmsWaveMtrlRow.setString("wave_code", waveCode);
                wmsWaveMtrlRow.setString("mn_code", refCode);
                // Only key columns are stored; names and quantities are looked up again by the
                // material child select.
                wmsWaveMtrlRow.setLong("seq", drWaveMtrl.getLong("seq"));
                wmsWaveMtrlRow.setString("mtrl_code", drWaveMtrl.getString("mtrl_code"));
                masterDaoHelper.insertTable("wms_wave_mtrl", wmsWaveMtrlRow);
            });
        });

        // 根据数据库查询波次的相似度
        DataRow queryParams = DataRowImpl.create()
                .setString("org_code", orgCode)
                .setString("wave_code", waveCode);
        // Reads back every material row of the wave, including rows of documents not in this save,
        // so the rate covers the whole wave.
        String queryWaveMtrl = "select * from wms_wave_mtrl where org_code = :org_code and wave_code = :wave_code";
        DataTable dsWaveMtrl = masterDaoHelper.select(queryWaveMtrl, queryParams);
        // 所有物料的总数
        List<String> uniqueMtrlCodes = dsWaveMtrl.stream().map(dataRow -> dataRow.getString("mtrl_code")).distinct().collect(Collectors.toList());
        // 各波次领用单 的物料集合
        Map<String, List<DataRowImpl>> waveMnGroup = dsWaveMtrl.stream().collect(Collectors.groupingBy(dataRow -> dataRow.getString("mn_code")));
        // 所有领用单都包含的物料代码
        Set<String> repeatMtrlCodes = new HashSet<>();
        // A material counts as common only if every document of the wave has it. For example, M1
        // with {A,B,C} and M2 with {A,C,D} give 4 distinct codes and 2 common ones (A, C); with a
        // single document every code is common.
        for (String mtrlCode : uniqueMtrlCodes) {
            boolean isSimilar = true;
            for (String mnCode : waveMnGroup.keySet()) {
                List<DataRowImpl> refMnMtrlList = waveMnGroup.get(mnCode);
                boolean isExist = refMnMtrlList.stream().anyMatch(dataRow -> mtrlCode.equals(dataRow.getString("mtrl_code")));
                if (!isExist) {
                    isSimilar = false;
                    break;
                }
            }
            if (isSimilar) {
                repeatMtrlCodes.add(mtrlCode);
            }
        }
        // 计算相似度
        if (uniqueMtrlCodes.size() != 0) {
            // Common over distinct, rounded half-up to 4 places, times 100; the example above
            // gives 2/4 = 0.5000 and then 50.0000. A wave with no material rows skips this and
            // keeps the service's rate, so no division by zero occurs.
            similarRate = NumberUtils.divide(BigDecimal.valueOf(repeatMtrlCodes.size()), BigDecimal.valueOf(uniqueMtrlCodes.size()))
                    .setScale(4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
        }

        // 更新主表发拣任务参数字段以及相似度
        DataRow updateWmsWave = new DataRowImpl();
        // Copies the old key and old similar_rate values that updateTable matches on, in line with
        // similar_rate being an update-where column.
        updateWmsWave.addAll(parentRow, new String[]{"old_org_code", "old_wave_code", "old_similar_rate"});
        // 判断分拣方式是否修改
        if (parentRow.existsAndNotEmpty("pick_class")) {
            // pick_class is rewritten only when the row carries it, together with its old value as
            // the match condition.
            updateWmsWave.setObject("old_pick_class", DataRowUtils.getObjectOld(parentRow, "pick_class"));
            updateWmsWave.setObject("pick_class", parentRow.getObject("pick_class"));
        }
        updateWmsWave.setObject("similar_rate", similarRate);
        masterDaoHelper.updateTable("wms_wave", updateWmsWave);
    }

    /**
     * For each condition column, appends " and col = :col" and records the column when params has
     * a value, and otherwise appends " and col is null". For example, conditions {store_code,
     * cust_code} with only store S1 set give " and store_code = :store_code and cust_code is null"
     * and record [store_code].
     */
    private String addCondition(String sql, DataRow params, List<String> columnCodes, String[] conditions) {
        StringBuilder sqlBuilder = new StringBuilder(sql);
        for (String condition : conditions) {
            if (params.existsAndNotEmpty(condition)) {
                // String.replace swaps every %s, so both the column and its parameter name get the
                // condition name.
                sqlBuilder.append(" and %s = :%s".replace("%s", condition));
                columnCodes.add(condition);
            } else {
                sqlBuilder.append(" and %s is null".replace("%s", condition));
            }
        }
        sql = sqlBuilder.toString();

        return sql;
    }

    /**
     * Throws wms.msg.0632 when store_code, cust_code and mtype_code are all missing or empty;
     * ptask_by and storesub_code do not count, so a row holding only those is rejected.
     */
    private void checkLeastNotEmpty(DataRow params) {
        // 填写货主、仓库、物料类别至少1项。不能多项同时为空。
        if (params.notExistsOrIsEmpty("store_code")
                && params.notExistsOrIsEmpty("cust_code")
                && params.notExistsOrIsEmpty("mtype_code")) {
            throw new BusinessException(messageHelper.get("wms.msg.0632"));
        }
    }

    /**
     * Returns the current value when it is filled, otherwise the old_ value when that is filled,
     * and otherwise null.
     */
    private String getConditionValue(DataRow dataRow, String columnCode) {
        String value = null;
        if (dataRow.existsAndNotEmpty(columnCode)) {
            value = dataRow.getString(columnCode);
            return value;
        }
        if (dataRow.existsAndNotEmpty("old_" + columnCode)) {
            value = dataRow.getString("old_" + columnCode);
        }
        return value;
    }

    /**
     * Validates one candidate document before it is added to a wave and returns its summary row
     * (org, codes, product, customer, phase, process and line). Each wave_ref_type first passes an
     * existence and status check on its source table and then runs its own eligibility query.
     */
    @ResponseBody
    @RequestMapping(value = "/wmsWaveMnCheckData",
            method = RequestMethod.POST)
    public DataRow wmsWaveMnCheckData(@RequestBody final Params params) {
        // org_code, wave_ref_type and ref_code are mandatory; the query builders below rely on all
        // three.
        checkHelper.checkParams(params, new String[]{"org_code", "wave_ref_type", "ref_code"}, 3L);

        DataRow wmsWaveMnRow = new DataRowImpl();
        // The check row carries only org_code plus the one key column that each branch sets, kept
        // apart from the request params.
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("org_code", params.getString("org_code"));
        // The window runs from 180 days before the server time to 1 day after it; the queries use
        // it both to select LPN outbound dates and to find lines already held by waves whose
        // material rows were created in that span.
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        String docCode = params.getString("ref_code");
        int waveRefType = params.getInt("wave_ref_type");


        // Type 1 also requires point_tag, which the production query uses to decide whether lines
        // are grouped by main_code.
        if (waveRefType == 1) {
            checkHelper.checkParams(params, new String[]{"point_tag"}, 3L);
            checkParams.setString("pmn_code", docCode);
            // Types 1 to 6 and 11 are checked against wms_mn by pmn_code, each with its own flag
            // set.
            checkHelper.checkData("wms_mn", checkParams, 13313L);
            wmsWaveMnRow = masterDaoHelper.selectOne(getWmsWaveMnProdSql(params), params);
        }
        if (waveRefType == 2) {
            checkParams.setString("pmn_code", docCode);
            checkHelper.checkData("wms_mn", checkParams, 21505L);
            wmsWaveMnRow = masterDaoHelper.selectOne(getWmsWaveMnOtherSql(params), params);
        }
        if (waveRefType == 3) {
            checkParams.setString("pmn_code", docCode);
            checkHelper.checkData("wms_mn", checkParams, 37889L);
            wmsWaveMnRow = masterDaoHelper.selectOne(getWmsWaveMnBadSql(params), params);
        }
        if (waveRefType == 4) {
            checkParams.setString("pmn_code", docCode);
            checkHelper.checkData("wms_mn", checkParams, 70657L);
            wmsWaveMnRow = masterDaoHelper.selectOne(getWmsWaveMnSupReturnSql(params), params);
        }
        if (waveRefType == 5) {
            checkParams.setString("pmn_code", docCode);
            checkHelper.checkData("wms_mn", checkParams, 136193L);
            wmsWaveMnRow = masterDaoHelper.selectOne(getWmsWaveMnScrapSql(params), params);
        }
        if (waveRefType == 6) {
            checkParams.setString("pmn_code", docCode);
            checkHelper.checkData("wms_mn", checkParams, 267265L);
            wmsWaveMnRow = masterDaoHelper.selectOne(getWmsWaveMnCustomSql(params), params);
        }
        if (waveRefType == 11) {
            checkParams.setString("pmn_code", docCode);
            checkHelper.checkData("wms_mn", checkParams, 529409L);
            wmsWaveMnRow = masterDaoHelper.selectOne(getWmsWaveMnProdSellSql(params), params);
        }

        if (waveRefType == 7) {
            checkParams.setString("wms_aux_code", docCode);
            // Types 7 and 9 are checked against wms_aux by wms_aux_code, and type 10 against bs_mo
            // by mo_code.
            checkHelper.checkData("wms_aux", checkParams, 2561L);
            wmsWaveMnRow = masterDaoHelper.selectOne(getWmsWaveMnRepairSql(params), params);
        }
        if (waveRefType == 9) {
            checkParams.setString("wms_aux_code", docCode);
            checkHelper.checkData("wms_aux", checkParams, 3073L);
            wmsWaveMnRow = masterDaoHelper.selectOne(getWmsWaveMnProdSupplySql(params), params);
        }
        if (waveRefType == 10) {
            checkParams.setString("mo_code", docCode);
            // The MO check combines its base flags with the include-pos material-location check
            // from BsCheckType.
            checkHelper.checkData("bs_mo", checkParams, CoreUtils.bitOr(30721L, BsCheckType.BsMo.INCLUDE_POS_CHECK_EXIST_MTRLLOC));
            wmsWaveMnRow = masterDaoHelper.selectOne(getWmsWaveMnMoSql(params), params);
        }

        // A document can pass its existence check and still return no row when none of its lines
        // is left to wave (quantity used up or already in a recent wave); the message names the
        // type through the column map, together with the code.
        if (wmsWaveMnRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0650", columnMapHelper.getColumnValueName("wave_ref_type", waveRefType), docCode));
        }

        return wmsWaveMnRow;
    }

    /**
     * Builds the type 1 query from three steps: tmp_mn lists the lines of audited type 1 documents
     * in mp_stat 0 or 1; tmp_bl sums the quantity already sent out on LPNs; tmp_wave keeps lines
     * with quantity left and no recent wave. The result is one distinct summary row per eligible
     * document.
     */
    private String getWmsWaveMnProdSql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");
        query.append("select a.org_code,org.org_name,a.pmn_code ref_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name, \n");
        query.append("  null pt_code,null pt_name,null pl_code,null pl_name,c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,1 wave_ref_type,c.main_code, \n");
        // Lines are grouped under main_code when the phase parameter bsp0001 is '1', or when there
        // is no phase and point_tag is not '0'; otherwise each line keeps its own material code.
        query.append("  case when a.phase_code is not null and (b.phase_prm_value='0' or b.phase_prm_value is null) then c.mtrl_code  \n");
        query.append("       when a.phase_code is not null and b.phase_prm_value='1' then c.main_code \n");
        query.append("       when a.phase_code is null and '0'=:point_tag then c.mtrl_code \n");
        query.append("  else c.main_code end mtrl_code_, \n");
        query.append("  case when a.phase_code is not null and (b.phase_prm_value='0' or b.phase_prm_value is null) then c.tn_qty \n");
        // In grouped mode the quantity is the window sum over document and main_code. For example,
        // lines A (3) and B (2) under main M both carry tn_qty 5 and key M.
        query.append("       when a.phase_code is not null and b.phase_prm_value='1' then sum(c.tn_qty) over(partition by c.mn_code,c.main_code)   \n");
        query.append("       when a.phase_code is null and '0'=:point_tag then c.tn_qty \n");
        query.append("  else sum(c.tn_qty) over(partition by c.mn_code,c.main_code) end tn_qty, \n");
        // point_tag becomes the phase parameter when a phase exists and the request's value
        // otherwise; both are cast to varchar so the two arms share one type, and tmp_bl uses it
        // to pick the same grouping key.
        query.append("  case when a.phase_code is not null then cast(b.phase_prm_value as varchar(128)) else cast(:point_tag as varchar(128)) end point_tag \n");
        query.append("from wms_mn a \n");
        query.append("  left join bs_phase_prm b on a.org_code=b.org_code and a.phase_code=b.phase_code and b.phase_prm_code='bsp0001' \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        query.append("  and a.pmn_type=1 \n");
        query.append("  and a.pmn_audit_stat=2 \n");
        query.append("),\n");
        query.append("tmp_bl as (\n");
        query.append("  select ref_code,mtrl_code_,main_code,sum(bl_qty) bl_qty \n");
        query.append("  from (\n");
        // Each LPN adds lpn_init_qty minus bk_qty; for example, an LPN of 10 with 4 booked back
        // counts 6 toward the sent-out balance.
        query.append("    select b.ref_code,case when b.point_tag='1' then a.main_code else a.mtrl_code end mtrl_code_,a.main_code,a.lpn_init_qty-a.bk_qty bl_qty  \n");
        query.append("    from bs_mn_lpn a \n");
        query.append("      inner join tmp_mn b on a.mn_code=b.ref_code and a.mtrl_code=b.mtrl_code and a.main_code=b.main_code \n");
        query.append("    where a.org_code =:org_code \n");
        query.append("      and a.mn_out_date between :before_date and :after_date \n");
        query.append("   ) x \n");
        query.append("  group by ref_code,mtrl_code_,main_code \n");
        query.append("),\n");
        query.append("tmp_wave as (\n");
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        query.append("  left join tmp_bl b on a.ref_code=b.ref_code and a.mtrl_code_=b.mtrl_code_ and a.main_code=b.main_code \n");
        // Keeps a line only while its required quantity exceeds the sent-out balance; a line with
        // no LPN rows subtracts 0. For example, required 5 with 5 sent out is dropped, and
        // required 5 with 3 sent out is kept.
        query.append("where a.tn_qty-case when b.ref_code is null then 0 else b.bl_qty end >0 \n");
        // Drops any document line (code and seq) that already sits in a wave's material rows
        // created inside the window; rows older than the window do not block it.
        query.append("  and not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y  \n");
        query.append("where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_code=y.mn_code \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date between :before_date and :after_date) \n");
        query.append(") \n");
        query.append("select distinct a.org_code,a.org_name,a.ref_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n");
        query.append("from tmp_wave a \n");

        // Without ref_code, the same query lists every eligible document of the org.
        if (params.existsAndNotEmpty("ref_code")) {
            query.append(" where a.ref_code = :ref_code \n");
        }

        return query.toString();
    }

    /**
     * Type 2 follows the same pattern but filters on audit_uncmp_qty > 0 per line instead of an
     * LPN balance, and has no grouping by main_code.
     */
    private String getWmsWaveMnOtherSql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");
        query.append("select a.org_code,org.org_name,a.pmn_code ref_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,  \n");
        query.append("  null pt_code,null pt_name,null pl_code,null pl_name,c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,2 wave_ref_type,c.tn_qty \n");
        query.append("from wms_mn a \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        query.append("  and a.pmn_type=2 \n");
        query.append("  and a.pmn_audit_stat=2 \n");
        query.append("  and c.audit_uncmp_qty>0 \n");
        query.append("),\n");
        query.append("tmp_wave as (\n");
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        query.append("where not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append("and x.wave_code=y.wave_code  \n");
        query.append("and x.org_code=:org_code \n");
        query.append("and a.ref_code=y.mn_code \n");
        query.append("and a.seq=y.seq \n");
        query.append("and y.created_date between :before_date and :after_date)\n");
        query.append(")\n");
        query.append("select distinct a.org_code,a.org_name,a.ref_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n");
        query.append("from tmp_wave a  \n");

        if (params.existsAndNotEmpty("ref_code")) {
            query.append(" where a.ref_code = :ref_code \n");
        }

        return query.toString();
    }

    /**
     * Type 3 query; the same shape as type 2 with pmn_type 3.
     */
    private String getWmsWaveMnBadSql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as (\n");
        query.append("select a.org_code,org.org_name,a.pmn_code ref_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name, \n");
        query.append("  null pt_code,null pt_name,null pl_code,null pl_name,c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,3 wave_ref_type,c.tn_qty \n");
        query.append("from wms_mn a \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        query.append("  and a.pmn_type=3 \n");
        query.append("  and a.pmn_audit_stat=2 \n");
        query.append("  and c.audit_uncmp_qty>0 \n");
        query.append(") ,\n");
        query.append("tmp_wave as (\n");
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        query.append("where not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_code=y.mn_code \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date between :before_date and :after_date) \n");
        query.append(")\n");
        query.append("select distinct a.org_code,a.org_name,a.ref_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n");
        query.append("from tmp_wave a\n");

        if (params.existsAndNotEmpty("ref_code")) {
            query.append(" where a.ref_code = :ref_code \n");
        }

        return query.toString();
    }

    /**
     * Type 4 query; the same shape as type 2 with pmn_type 4.
     */
    private String getWmsWaveMnSupReturnSql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");
        query.append("select a.org_code,org.org_name,a.pmn_code ref_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,null pt_code,null pt_name,null pl_code,null pl_name,\n");
        query.append("c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,4 wave_ref_type,c.tn_qty \n");
        query.append("from wms_mn a \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code  \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code  \n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code  \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        query.append("  and a.pmn_type=4 \n");
        query.append("  and a.pmn_audit_stat=2 \n");
        query.append("  and c.audit_uncmp_qty>0  \n");
        query.append(") ,\n");
        query.append("tmp_wave as (\n");
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        query.append("where not exists(select 1 \n");
        query.append(" from wms_wave x,wms_wave_mtrl y \n");
        query.append(" where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_code=y.mn_code \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date between :before_date and :after_date)\n");
        query.append(")\n");
        query.append("select distinct a.org_code,a.org_name,a.ref_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n");
        query.append("from tmp_wave a \n");

        if (params.existsAndNotEmpty("ref_code")) {
            query.append(" where a.ref_code = :ref_code \n");
        }

        return query.toString();
    }

    /**
     * Type 5 query; the same shape as type 2 with pmn_type 5.
     */
    private String getWmsWaveMnScrapSql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as (\n");
        query.append("select a.org_code,org.org_name,a.pmn_code ref_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,null pt_code,null pt_name,null pl_code,null pl_name,\n");
        query.append("c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,5 wave_ref_type,c.tn_qty \n");
        query.append("from wms_mn a \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code  \n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        query.append("  and a.pmn_type=5 \n");
        query.append("  and a.pmn_audit_stat=2 \n");
        query.append("  and c.audit_uncmp_qty>0 \n");
        query.append(") ,\n");
        query.append("tmp_wave as (\n");
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        query.append("where not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_code=y.mn_code  \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date between :before_date and :after_date) \n");
        query.append(")\n");
        query.append("select distinct a.org_code,a.org_name,a.ref_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n");
        query.append("from tmp_wave a \n");

        if (params.existsAndNotEmpty("ref_code")) {
            query.append(" where a.ref_code = :ref_code \n");
        }

        return query.toString();
    }

    /**
     * Type 6 query; the same shape as type 2 with pmn_type 6.
     */
    private String getWmsWaveMnCustomSql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as (\n");
        query.append("select a.org_code,org.org_name,a.pmn_code ref_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,null pt_code,null pt_name,null pl_code,null pl_name,\n");
        query.append("  c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,6 wave_ref_type,c.tn_qty \n");
        query.append("from wms_mn a \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        query.append("  and a.pmn_type=6 \n");
        query.append("  and a.pmn_audit_stat=2 \n");
        query.append("  and c.audit_uncmp_qty>0 \n");
        query.append("),\n");
        query.append("tmp_wave as (\n");
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        query.append("where not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_code=y.mn_code \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date between :before_date and :after_date )\n");
        query.append(")\n");
        query.append("select distinct a.org_code,a.org_name,a.ref_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n");
        query.append("from tmp_wave a \n");

        if (params.existsAndNotEmpty("ref_code")) {
            query.append(" where a.ref_code = :ref_code \n");
        }

        return query.toString();
    }

    /**
     * Type 7 reads wms_aux documents with aux_type 2 and aux_stat 2, takes product, customer,
     * phase and process from the MO named in the document's mn_code, and keeps lines with
     * audit_uncmp_qty > 0.
     */
    private String getWmsWaveMnRepairSql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as (\n");
        query.append("select a.org_code,org.org_name,a.wms_aux_code ref_code,e.mo_code ref_pmn_code,e.prod_code,a1.prod_name,e.cust_code,a2.cust_name,e.phase_code,a3.phase_name,e.pt_code,a4.pt_name,f.pl_code,a5.pl_name, \n");
        query.append("  c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,7 wave_ref_type,c.audit_qty tn_qty,c.audit_cmp_qty bl_qty \n");
        query.append("from wms_aux a \n");
        query.append("  inner join wms_aux_mtrl c on a.org_code=c.org_code and a.wms_aux_code=c.wms_aux_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        query.append("  inner join bs_mo e on a.org_code=e.org_code and a.mn_code=e.mo_code \n");
        query.append("  left join bs_mo_sched f on a.org_code=f.org_code and e.mo_code=f.mo_code \n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and e.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on e.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and e.phase_code=a3.phase_code \n");
        query.append("  left join bs_pt a4 on a.org_code=a4.org_code and e.pt_code=a4.pt_code  \n");
        query.append("  left join bs_pl a5 on a.org_code=a5.org_code and f.pl_code=a5.pl_code  \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.aux_type=2 \n");
        query.append("  and a.aux_stat=2 \n");
        query.append("  and c.audit_uncmp_qty>0 \n");
        // A line qualifies when the MO's include_pos is 0 or the material's mtrl_spcl is not 2 or
        // 3.
        query.append("  and 1=case when e.include_pos=0 or d.mtrl_spcl not in (2,3) then 1 else 0 end \n");
        query.append(") ,\n");
        query.append("tmp_wave as ( \n");
        query.append("select * \n");
        query.append("from tmp_mn a  \n");
        query.append("where not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code  \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_code=y.mn_code  \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date between :before_date and :after_date )\n");
        query.append(")\n");
        query.append("select distinct a.org_code,a.org_name,a.ref_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n");
        query.append("from tmp_wave a\n");

        if (params.existsAndNotEmpty("ref_code")) {
            query.append(" where a.ref_code = :ref_code \n");
        }

        return query.toString();
    }

    /**
     * Type 9 is the type 7 query with aux_type 3.
     */
    private String getWmsWaveMnProdSupplySql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as (\n");
        query.append("select a.org_code,org.org_name,a.wms_aux_code ref_code,e.mo_code ref_pmn_code,e.prod_code,a1.prod_name,e.cust_code,a2.cust_name,e.phase_code,a3.phase_name,e.pt_code,a4.pt_name,f.pl_code,a5.pl_name,\n");
        query.append("  c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,9 wave_ref_type,c.audit_qty tn_qty,c. audit_cmp_qty bl_qty \n");
        query.append("from wms_aux a \n");
        query.append("  inner join wms_aux_mtrl c on a.org_code=c.org_code and a.wms_aux_code=c.wms_aux_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        query.append("  inner join bs_mo e on a.org_code=e.org_code and a.mn_code=e.mo_code \n");
        query.append("  left join bs_mo_sched f on a.org_code=f.org_code and e.mo_code=f.mo_code \n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and e.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on e.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and e.phase_code=a3.phase_code \n");
        query.append("  left join bs_pt a4 on a.org_code=a4.org_code and e.pt_code=a4.pt_code  \n");
        query.append("  left join bs_pl a5 on a.org_code=a5.org_code and f.pl_code=a5.pl_code  \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.aux_type=3 \n");
        query.append("  and a.aux_stat=2 \n");
        query.append("  and c.audit_uncmp_qty>0 \n");
        query.append("  and 1=case when e.include_pos=0 or d.mtrl_spcl not in (2,3) then 1 else 0 end \n");
        query.append("),\n");
        query.append("tmp_wave as (\n");
        query.append("select * \n");
        query.append("from tmp_mn a  \n");
        query.append("where not exists(select 1 \n");
        query.append(" from wms_wave x,wms_wave_mtrl y \n");
        query.append(" where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_code=y.mn_code  \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date between :before_date and :after_date)\n");
        query.append(")\n");
        query.append("select distinct a.org_code,a.org_name,a.ref_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n");
        query.append("from tmp_wave a \n");

        if (params.existsAndNotEmpty("ref_code")) {
            query.append(" where a.ref_code = :ref_code \n");
        }

        return query.toString();
    }

    /**
     * Type 10 reads manufacturing orders directly: not in mo_stat 4, not cancelled, not over. It
     * groups and balances lines the same way as type 1, but the grouping depends on the phase
     * parameter alone, without a point_tag fallback.
     */
    private String getWmsWaveMnMoSql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as (\n");
        query.append("  select a.org_code,org.org_name,a.mo_code ref_code,a.erp_mo ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name, \n");
        query.append("    a.pt_code,a4.pt_name,e.pl_code,a5.pl_name,c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,d.mtrl_lev,d.mtrl_spcl,d.mg_type,10 wave_ref_type,c.main_code,   \n");

        query.append("  case when b.phase_prm_value='0' or b.phase_prm_value is null then c.mtrl_code else c.main_code end mtrl_code_, \n");
        query.append("  case when b.phase_prm_value='0' or b.phase_prm_value is null then c.tn_qty \n");
        // point_tag here is the raw phase parameter and may be null; in tmp_bl a null does not
        // equal '1', so such lines key on mtrl_code.
        query.append("       else sum(c.tn_qty) over(partition by c.mn_code,c.main_code) end tn_qty,b.phase_prm_value point_tag \n");

        query.append("from bs_mo a \n");
        query.append("left join bs_phase_prm b on a.org_code=b.org_code and a.phase_code=b.phase_code and b.phase_prm_code='bsp0001' \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.mo_code=c.mn_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n");
        query.append("  left join bs_mo_sched e on a.org_code=e.org_code and a.mo_code=e.mo_code \n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join bs_pt a4 on a.org_code=a4.org_code and a.pt_code=a4.pt_code \n");
        query.append("  left join bs_pl a5 on a.org_code=a5.org_code and e.pl_code=a5.pl_code  \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.mo_stat <> 4 \n");
        query.append("  and a.is_cancel='n' \n");
        query.append("  and a.is_over='n' \n");
        // AND binds before OR, so this reads (phase_type 2 and is_prochk 'y') or phase_type not 2;
        // an MO whose phase has no bs_phase row has a null phase_type, fails both arms and is
        // excluded.
        query.append("  and 1=case when a3.phase_type=2 and a.is_prochk='y' or a3.phase_type<>2 then 1 else 0 end \n");
        // In ungrouped mode a line needs tn_qty > 0, and in grouped mode it needs tn_qty_s > 0.
        query.append("  and 1=case when (b.phase_prm_value='0' or b.phase_prm_value is null) and c.tn_qty>0 or b.phase_prm_value='1' and c.tn_qty_s>0 then 1 else 0 end \n");
        // With include_pos 0 every line passes; otherwise the line needs a bs_mo_mtrlloc entry for
        // its material and an mtrl_spcl other than 2 or 3.
        query.append("  and 1=case when a.include_pos=0 then 1 \n");
        query.append("             when exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code and a.mo_code=x.mo_code and c.mtrl_code=x.mtrl_code) \n");
        query.append("  and d.mtrl_spcl not in (2,3) then 1 \n");
        query.append("        else 0 end \n");
        query.append("),\n");
        // The same LPN balance as in the type 1 query, keyed by document, grouping key and
        // main_code.
        query.append("tmp_bl as ( \n");
        query.append("  select ref_code,mtrl_code_,main_code,sum(bl_qty) bl_qty \n");
        query.append("  from ( \n");
        query.append("    select b.ref_code,case when b.point_tag='1' then a.main_code else a.mtrl_code end mtrl_code_,a.main_code,a.lpn_init_qty-a.bk_qty bl_qty \n");
        query.append("    from bs_mn_lpn a \n");
        query.append("      inner join tmp_mn b on a.mn_code=b.ref_code and a.mtrl_code=b.mtrl_code and a.main_code=b.main_code \n");
        query.append("    where a.org_code =:org_code \n");
        query.append("      and a.mn_out_date between :before_date and :after_date \n");
        query.append("   ) x \n");
        query.append("  group by ref_code,mtrl_code_,main_code \n");
        query.append(") ,\n");
        query.append("tmp_wave as ( \n");
        query.append("select a.*  \n");
        query.append("from tmp_mn a \n");
        query.append("  left join tmp_bl b on a.ref_code=b.ref_code and a.mtrl_code_=b.mtrl_code_ and a.main_code=b.main_code \n");
        query.append("where a.tn_qty-case when b.ref_code is null then 0 else b.bl_qty end >0 \n");
        query.append("  and not exists(select 1  \n");
        query.append("from wms_wave x,wms_wave_mtrl y  \n");
        query.append("where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_code=y.mn_code \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date between :before_date and :after_date)\n");
        query.append(")\n");
        query.append("select distinct a.org_code,a.org_name,a.ref_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n");
        query.append("from tmp_wave a \n");

        if (params.existsAndNotEmpty("ref_code")) {
            query.append(" where a.ref_code = :ref_code\n");
        }

        return query.toString();
    }

    private String getWmsWaveMnProdSellSql(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as (\n");
        query.append("select a.org_code,org.org_name,a.pmn_code ref_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,null pt_code,null pt_name,null pl_code,null pl_name,\n");
        query.append("  c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,11 wave_ref_type,c.tn_qty \n");
        query.append("from wms_mn a \n");
        query.append("  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n");
        query.append("  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code  \n");
        query.append("  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n");
        query.append("  left join bs_cust a2 on a.cust_code=a2.cust_code \n");
        query.append("  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n");
        query.append("  left join ims_org org on a.org_code=org.org_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.pmn_mp_stat in (0,1) \n");
        query.append("  and a.pmn_type=11 \n");
        query.append("  and a.pmn_audit_stat=2 \n");
        query.append("  and c.audit_uncmp_qty>0  \n");
        query.append(") ,\n");
        query.append("tmp_wave as (\n");
        query.append("select a.* \n");
        query.append("from tmp_mn a \n");
        query.append("where not exists(select 1 \n");
        query.append("from wms_wave x,wms_wave_mtrl y \n");
        query.append("where x.org_code=y.org_code \n");
        query.append(" and x.wave_code=y.wave_code \n");
        query.append(" and x.org_code=:org_code \n");
        query.append(" and a.ref_code=y.mn_code \n");
        query.append(" and a.seq=y.seq \n");
        query.append(" and y.created_date between :before_date and :after_date)\n");
        query.append(")\n");
        query.append("select distinct a.org_code,a.org_name,a.ref_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n");
        query.append("from tmp_wave a\n");

        if (params.existsAndNotEmpty("ref_code")) {
            query.append(" where a.ref_code = :ref_code \n");
        }

        return query.toString();
    }


    /**
     * Returns a document's material lines for the line picker; when wave_code is given (editing a
     * wave), lines held by any other wave of the org are removed first.
     */
    @ResponseBody
    @RequestMapping(value = "queryMnMtrlByMnCode",
            method = RequestMethod.POST)
    public DataRow queryMnMtrlByMnCode(@RequestBody final Params params) {
        // org_code and ref_mn_code are required; wave_code is optional and selects the editing
        // path.
        checkHelper.checkParams(params, new String[]{"org_code", "ref_mn_code"}, 3L);
        DataRow result = new DataRowImpl();
        String refMnCode = params.getString("ref_mn_code");

        // 修改波次时，排除已被其他波次占用的物料明细
        if (params.existsAndNotEmpty("wave_code")) {
            // 校验
            params.setString("ref_code", refMnCode);
            // ref_code is set from ref_mn_code so the link lookup matches org, wave and document;
            // flag 0 returns null instead of failing when the document is not yet in this wave.
            DataRow existWaveMn = checkHelper.checkData("wms_wave_mn", params, 0L);
            if (existWaveMn != null) {
                // When the document is already linked to this wave, the service is told so through
                // is_show_not_pick_task_wave.
                params.setString("is_show_not_pick_task_wave", "y");
            }

            DataRow qryResult = wmsWaveOsAnalyseService.queryMnMtrlByMnCode(params);
            // 查询出当前领用单据对应的物料明细
            DataTable dsMnMtrl = qryResult.getObject("mn_code_mtrl_table", DataTable.class);
            if (dsMnMtrl.isNotEmpty()) {
                // 查询该领用单已被其他波次占用的物料
                String qryWaveMtrl = "select x.wave_code, y.mtrl_code, y.seq\n" +
                        "from wms_wave x \n" +
                        "inner join wms_wave_mtrl y on x.org_code=y.org_code and x.wave_code=y.wave_code \n" +
                        "where x.org_code=:org_code and y.mn_code=:ref_mn_code and x.wave_code <> :wave_code ";

                // Lists lines of this document held by any other wave of the org, with no date
                // window.
                DataTable dsWaveMtrl = masterDaoHelper.select(qryWaveMtrl, params);

                // Removes rows in place through the iterator; dsMnMtrl lives inside qryResult, so
                // the returned row reflects the removals. For example, lines (A,1) and (B,2), with
                // (A,1) held elsewhere, leave only (B,2).
                Iterator<DataRowImpl> it = dsMnMtrl.iterator();
                while (it.hasNext()) {
                    DataRow drMnMtrl = it.next();
                    String mtrlCode = drMnMtrl.getString("mtrl_code");
                    long seq = drMnMtrl.getLong("seq");

                    boolean isExist = dsWaveMtrl.stream().anyMatch(drWaveMtrl -> {
                        return mtrlCode.equals(drWaveMtrl.getString("mtrl_code"))
                                && seq == drWaveMtrl.getLong("seq");
                    });
                    if (isExist) {
                        it.remove();
                    }
                }
                // When the service finds no lines, this assignment is skipped and the empty row
                // created above is returned.
                result = qryResult;
            }
        } else {
            result = wmsWaveOsAnalyseService.queryMnMtrlByMnCode(params);
        }

        return result;
    }


    /**
     * Runs pick-task generation row by row; each row's exception is caught, so one failure does
     * not stop the rest. The reply counts successes and failures and carries up to three error
     * messages.
     */
    @ResponseBody
    @RequestMapping(value = "generatePickTask",
            method = RequestMethod.POST)
    public DataRow generatePickTask(@RequestBody final DataTable dataTable) {
        DataRow result = DataRowImpl.create();

        // An empty request is rejected outright rather than reported as zero of zero.
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }
        List<DataRowImpl> rows = dataTable.getRows();
        StringBuilder sBuilder = new StringBuilder();

        int errorCount = 0;

        for (DataRowImpl row : rows) {
            try {
                wmsWaveCommonService.generatePickTask(row);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;

                // 最多汇总前3条错误信息
                if (errorCount <= 3) {
                    // Separates the collected messages with newlines; the first one gets no
                    // leading break.
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message = "";

        // For example, 5 rows with 2 failures use the error message formatted with 5, 3 and 2,
        // followed by both exception messages; with no failures the plain batch message is used.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount)
                    + "\n" + sBuilder;
        }

        // The message and the three counts are returned together, so the client can show the text
        // or use the numbers.
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);

        return result;
    }


    /**
     * Cancels pick tasks row by row with the same error handling and the same result fields as
     * generatePickTask.
     */
    @ResponseBody
    @RequestMapping(
            value = "cancelPickTask",
            method = RequestMethod.POST
    )
    public DataRow cancelPickTask(@RequestBody final DataTable dataTable) {
        DataRow result = DataRowImpl.create();

        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }
        List<DataRowImpl> rows = dataTable.getRows();
        StringBuilder sBuilder = new StringBuilder();

        int errorCount = 0;

        for (DataRowImpl row : rows) {
            try {
                // Each row goes to the common service on its own; a failure is logged and counted,
                // and the loop goes on.
                wmsWaveCommonService.cancelPickTask(row);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;

                // 最多汇总前3条错误信息
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message = "";

        // With no failures the plain batch message is used; otherwise the error variant with up to
        // three collected messages is appended.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount)
                    + "\n" + sBuilder;
        }

        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);

        return result;
    }
}
