/*
 * Web data model for PCB production work plans. The header row lives in bs_wplan and is mirrored
 * into bs_wplan_pcb, and detail material rows live in bs_wplan_mn_mtrl with a paired
 * bs_wplan_mn_mtrl_pcb row per seq, plus an analysis sub-model. The framework saves through
 * beforeUpdateRow (plan code, dates, supplier, stage and mo_type rules, status checks) and then
 * afterUpdateRow (parallel-table sync and detail validation). Detail rows can be typed in with the
 * header, generated from a valid PCB BOM by creatData, or imported from a file by
 * internalImportData. All three paths share the importVerificationNN checks, which throw on a
 * normal save but write _error_message_ onto rows when isImport is "y".
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.service.BsWplanService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsWplanPcb")
public class BsWplanPcbModel extends MasterDataModel {

    public BsWplanPcbModel() {
        setModelCode("bs_wplan_pcb");
        // The select below reads the header from bs_wplan and the PCB quantities, urgency and
        // completion columns from bs_wplan_pcb through left joins, so a plan without a
        // bs_wplan_pcb row still lists, with those columns null. bom_ver is exposed under the
        // alias prod_ver, and the insert and update paths copy prod_ver back to bom_ver.
        setTableName("bs_wplan");
        //这里开始是主表的主配置

        setBaseSelectSql("select bs_wplan.org_code,  \n" +
                "bs_wplan.global_id, \n" +
                "bs_wplan.wplan_code, \n" +
                "bs_wplan.erp_mo, \n" +
                "bs_wplan.mo_type, \n" +
                "bs_wplan.prod_code, \n" +
                "bs_wplan.cust_code, \n" +
                "bs_wplan.p_qty, \n" +
                "bs_wplan.pbdate, \n" +
                "bs_wplan.pedate, \n" +
                "bs_wplan.bom_ver prod_ver, \n" +
                "bs_wplan.phase_code, \n" +
                "bs_wplan.wplan_stat, \n" +
                "bs_wplan.pt_code, \n" +
                "bs_wplan.is_outs, \n" +
                "bs_wplan.sup_code, \n" +
                "bs_wplan.delivery_date, \n" +
                "bs_wplan.is_bonded, \n" +
                "bs_wplan.first_bom_side, \n" +
                "bs_wplan.prod_sku_code, \n" +
                "bs_wplan.prod_lotno, \n" +
                "bs_wplan.so_code, \n" +
                "bs_wplan.is_vm_wplan, \n" +
                "bs_wplan.vm_wplan_code, \n" +
                "bs_wplan.wplan_code_par, \n" +
                "bs_wplan.wplan_code_src, \n" +
                "bs_wplan.wplan_code_org, \n" +
                "bs_wplan.wplan_src_type, \n" +
                "bs_wplan.sts_trx_data, \n" +
                "bs_wplan_pcb.pcs_qty, \n" +
                "bs_wplan_pcb.set_qty, \n" +
                "bs_wplan_pcb.pnl_qty, \n" +
                "bs_wplan_pcb.pnl_pcs_qty, \n" +
                "bs_wplan_pcb.set_pcs_qty, \n" +
                "bs_wplan_pcb.pnl_set_qty, \n" +
                "bs_wplan_pcb.is_urgent, \n" +
                "bs_wplan_pcb.complete_by, \n" +
                "ims_user_complete.user_name complete_name, \n" +
                "bs_wplan_pcb.complete_date, \n" +
                "bs_wplan.remark, \n" +
                "bs_wplan.created_by, \n" +
                "bs_wplan.created_date, \n" +
                "bs_wplan.updated_by, \n" +
                "bs_wplan.updated_date, \n" +
                "bs_phase.phase_name,  \n" +
                "bs_phase.phase_type,  \n" +
                "vi_pcb_prod.prod_name,  \n" +
                "vi_pcb_prod.prod_desc,  \n" +
                "vi_pcb_prod.prod_model,  \n" +
                "vi_pcb_prod.is_use_sku, \n" +
                "vi_pcb_prod.is_bomver_ctrl, \n" +
                "vi_pcb_prod_ver.prod_type, \n" +
                "vi_pcb_prod_ver.prod_ipt_degree, \n" +
                "bs_cust.cust_name,  \n" +
                "bs_pt.pt_name,  \n" +
                "bs_sup.sup_name,  \n" +
                "bs_mtrl_sku_hd.sku_name bs_prod_sku_name,  \n" +
                "bs_mtrl_sku_hd.sku_code, \n" +
                "bs_wplan_analy.mtrlfull_stat,  \n" +
                "bs_wplan_analy.analy_code ,  \n" +
                "bs_wplan_analy.mtrlfull_bqty,  \n" +
                "bs_wplan_analy.is_lockstock,  \n" +
                "bs_wplan_analy.lockstock_user,  \n" +
                "ims_user.user_name lockstock_name,  \n" +
                "bs_wplan_analy.lockstock_date,  \n" +
                "bs_wplan_analy.alloc_code,  \n" +
                "ims_org.org_name,  \n" +
                "vi_created_name.created_name,  \n" +
                "vi_updated_name.updated_name  \n" +
                "from bs_wplan   \n" +
                "left join ims_org on bs_wplan.org_code = ims_org.org_code  \n" +
                "left join vi_created_name on bs_wplan.created_by=vi_created_name.user_code  \n" +
                "left join vi_updated_name on bs_wplan.updated_by=vi_updated_name.user_code  \n" +
                "left join bs_phase on bs_phase.org_code = bs_wplan.org_code and " +
                "bs_phase.phase_code = bs_wplan.phase_code \n" +
                "left join vi_pcb_prod on vi_pcb_prod.org_code = bs_wplan.org_code and " +
                "vi_pcb_prod.prod_code = bs_wplan.prod_code  \n" +
                "left join vi_pcb_prod_ver on vi_pcb_prod_ver.org_code = bs_wplan.org_code and " +
                "vi_pcb_prod_ver.prod_code = bs_wplan.prod_code and vi_pcb_prod_ver.prod_ver = bs_wplan.bom_ver  \n" +
                "left join bs_cust on bs_cust.cust_code = bs_wplan.cust_code  \n"+
                "left join bs_pt on bs_wplan.org_code = bs_pt.org_code and bs_wplan.pt_code = bs_pt.pt_code  \n" +
                "left join bs_sup on bs_sup.sup_code = bs_wplan.sup_code  \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_wplan.org_code and " +
                "bs_mtrl_sku_hd.mtrl_code = bs_wplan.prod_code and bs_mtrl_sku_hd.sku_code = bs_wplan.prod_sku_code  \n"+
                "left join bs_wplan_analy on bs_wplan.org_code=bs_wplan_analy.org_code " +
                "and bs_wplan.wplan_code=bs_wplan_analy.wplan_code  \n" +
                " left join ims_user on ims_user.user_code = bs_wplan_analy.lockstock_user  \n" +
                "left join bs_wplan_pcb on bs_wplan.org_code = bs_wplan_pcb.org_code and " +
                "bs_wplan.wplan_code = bs_wplan_pcb.wplan_code \n" +
                "left join ims_user ims_user_complete on bs_wplan_pcb.complete_by = ims_user_complete.user_code and " +
                "bs_wplan_pcb.org_code = ims_user_complete.org_code ");
        // bs_wplan_pcb is the one parallel table. afterUpdateRow writes it through insertOrUpdate
        // on header insert and update, and removes it through existsAndDelete on delete by looping
        // over this list.
        setParallelTables(new String[]{
                "bs_wplan_pcb"
        });

        // New headers start at wplan_stat 0, which the update/delete status check and bsWplanSplit
        // compare against. mo_type also starts at 0, so the rule that mo_type 1 or 2 needs detail
        // rows applies only when one of those is chosen. The flags start at "n", first_bom_side at
        // 0 and wplan_src_type at 1.
        setDefaultValueProvider(values -> {
            values.setInt("mo_type", 0);
            values.setInt("wplan_stat", 0);
            values.setString("is_outs", "n");
            values.setString("is_urgent", "n");
            values.setString("is_bonded", "n");
            values.setInt("first_bom_side", 0);
            values.setString("is_vm_wplan", "n");
            values.setInt("wplan_src_type", 1);
        });

        setUpdateWhereColumns(new String[]{
                "prod_code", "prod_ver", "is_bomver_ctrl", "phase_code","is_bonded",
                "mo_type"
        });
        // Each relation rule ties a column of the saved row to a table or view. Most pass the flag
        // value 9 through CoreUtils.bitOr; the flag is interpreted by the rule class.
        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code",
                "ims_org",
                CoreUtils.bitOr(9L)
        ));
        addVerificationRule(new UpdateRelationVerificationRule(
                "prod_code",
                "vi_pcb_prod",
                CoreUtils.bitOr(9L))
        );
        // The version rule lists pnl_pcs_qty, set_pcs_qty and pnl_set_qty. afterImport reads the
        // same per-panel and per-set counts from vi_pcb_prod_ver to derive set_qty and pnl_qty.
        addVerificationRule(new UpdateRelationVerificationRule(
                "prod_ver",
                "vi_pcb_prod_ver",
                CoreUtils.bitOr(9L),
                new String[]{
                        "pnl_pcs_qty", "set_pcs_qty", "pnl_set_qty"
                })
        );
        // phase_code gets two relation rules, both added in order. This one uses flags 4105 and
        // lists phase_name and phase_type. The second, further down, uses flags 9 and no column
        // list.
        addVerificationRule(new UpdateRelationVerificationRule(
                "phase_code",
                "bs_phase",
                CoreUtils.bitOr(4105L),
                new String[]{
                        "phase_name", "phase_type"
                })
        );
        // Each quantity gets a number rule with 0 as its lower bound. pcs_qty is bounded above by
        // DbConstants.AMOUNT_MAX_VALUE and the set, panel and per-unit counts by
        // DbConstants.INT_MAX_VALUE. set_qty and pnl_qty use flag 98304, while the others use
        // 65536.
        addVerificationRule(new UpdateNumberVerificationRule("pcs_qty", 65536L, new BigDecimal(0),
                DbConstants.AMOUNT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("set_qty", 98304L, BigDecimal.ZERO,
                DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("pnl_qty", 98304L, BigDecimal.ZERO,
                DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("pnl_pcs_qty", 65536L, BigDecimal.ZERO,
                DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("set_pcs_qty", 65536L, BigDecimal.ZERO,
                DbConstants.INT_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("pnl_set_qty", 65536L, BigDecimal.ZERO,
                DbConstants.INT_MAX_VALUE));


        addVerificationRule(new UpdateRelationVerificationRule(
                "phase_code",
                "bs_phase",
                CoreUtils.bitOr(9L))
        );

        addVerificationRule(new UpdateRelationVerificationRule(
                "cust_code",
                "bs_cust",
                CoreUtils.bitOr(9L))
        );
        // wplan_code is declared an auto-code column. beforeUpdateRow also sets it on every header
        // insert from bsService.createCode with rule BS_WPLAN_CODE.
        setAutoCodeColumns(new String[]{
                "wplan_code"
        });
        //这里开始是从表设置

        SubDataModel bsWplanMnMtrlModel = new SubDataModel("bs_wplan_mn_mtrl");
        // The detail select uses inner joins, so a detail row lists only if it has a matching
        // bs_wplan_mn_mtrl_pcb row (same org_code, wplan_code, seq) and a bs_mtrl row.
        // afterUpdateRow creates the _pcb row on detail insert and deletes it on detail delete to
        // keep the pair together.
        bsWplanMnMtrlModel.setBaseSelectSql("select bs_wplan_mn_mtrl.*, \n" +
                "bs_wplan_mn_mtrl_pcb.mtrl_be_layer, \n" +
                "bs_mtrl.mtrl_name,  \n" +
                "bs_mtrl.mtrl_desc,  \n" +
                "bs_mtrl.mtrl_spcl,  \n" +
                "bs_mtrl.mtrl_lev,  \n" +
                "bs_mtrl.mg_type, \n" +
                "bs_mtrl.is_use_sku, \n" +
                "bs_mtrl.munit,  \n" +
                "bs_mtrl.is_led,  \n" +
                "ims_org.org_name,  \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name  \n" +
                "from bs_wplan_mn_mtrl \n" +
                "left join ims_org on bs_wplan_mn_mtrl.org_code = ims_org.org_code \n" +
                "left join vi_created_name on bs_wplan_mn_mtrl.created_by = vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_wplan_mn_mtrl.updated_by = vi_updated_name.user_code \n" +
                "inner join bs_wplan_mn_mtrl_pcb on bs_wplan_mn_mtrl.org_code = " +
                "bs_wplan_mn_mtrl_pcb.org_code and bs_wplan_mn_mtrl.wplan_code = " +
                "bs_wplan_mn_mtrl_pcb.wplan_code and bs_wplan_mn_mtrl.seq = bs_wplan_mn_mtrl_pcb.seq\n" +
                "inner join bs_mtrl on bs_wplan_mn_mtrl.org_code = bs_mtrl.org_code and bs_wplan_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "where bs_wplan_mn_mtrl.org_code = :org_code \n" +
                "and bs_wplan_mn_mtrl.wplan_code = :wplan_code \n");
        // seq is the auto-increment column and starts at 1. bs_wplan_mn_mtrl_pcb is keyed by the
        // same seq, and both the import path and creatData number their rows from 1.
        bsWplanMnMtrlModel.setAutoIncColumnCode("seq");
        bsWplanMnMtrlModel.setAutoIncBaseNum(1);
        // Rows are grouped by main_code descending, with is_main "y" before "n" inside each group,
        // then sorted by material code.
        bsWplanMnMtrlModel.setOrderBy("main_code desc, is_main desc, mtrl_code asc");
        // A detail row entered without a main flag becomes a main material (is_main "y").
        // importVerification03 then requires its mtrl_code to equal its main_code. bom_side
        // defaults to 0 and mn_src_type to 2.
        bsWplanMnMtrlModel.setDefaultValueProvider(values -> {
            values.setInt("bom_side", 0);
            values.setInt("mn_src_type", 2);
            values.setString("is_main", "y");
        });
        bsWplanMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule(
                "imp_code",
                "bs_imp",
                CoreUtils.bitOr(521L),
                new String[]{
                        "imp_name"
                })
        );
        // The material rule lists the bs_mtrl columns that the detail select also joins in, from
        // mtrl_name through mg_type.
        bsWplanMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule(
                        "mtrl_code",
                        "bs_mtrl",
                        CoreUtils.bitOr(9L),
                        new String[]{
                                "mtrl_name", "mtrl_desc", "is_led", "is_use_sku", "mtrl_spcl", "mtrl_lev", "munit", "mg_type"
                        }
                )
        );
        add(bsWplanMnMtrlModel);

        // Analysis rows are selected by the plan's org_code and wplan_code, and is_lockstock
        // defaults to "n". The header select joins the same table to show its status and lock
        // columns.
        SubDataModel bsWplanAnalyModel = new SubDataModel("bs_wplan_analy");
        bsWplanAnalyModel.setBaseSelectSql("select bs_wplan_analy.*  \n" +
                "from bs_wplan_analy \n" +
                "left join ims_org on bs_wplan_analy.org_code = ims_org.org_code \n" +
                "left join bs_wplan on bs_wplan.wplan_code = bs_wplan_analy.wplan_code and bs_wplan.org_code = bs_wplan_analy.org_code  \n" +
                "where bs_wplan_analy.wplan_code = :wplan_code \n" +
                "and bs_wplan_analy.org_code = :org_code");
        bsWplanAnalyModel.setDefaultValueProvider(values -> values.setString("is_lockstock", "n"));
        add(bsWplanAnalyModel);
    }

    /**
     * BsService supplies code generation, splitting, point-string expansion, SKU checks and
     * several shared validations. BsOrgPrmService reads parameters by organization and code, and
     * BsPhasePrmService by organization, phase and code.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private BsWplanService bsWplanService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsPhasePrmService phasePrmService;

    /**
     * Runs after each row write, for the header model and for the bs_wplan_mn_mtrl sub-model;
     * events of other sub-models pass through both branches untouched. Header events keep
     * bs_wplan_pcb in step and run the detail checks in throwing mode. Detail events keep
     * bs_wplan_mn_mtrl_pcb paired with each detail row by seq.
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        DataRow dataRow = event.getCurrentRow();
        // The identity comparison with this separates header events from sub-model events that
        // come through the same hook.
        if (event.getModel() == this) {
            //同步至子表PCB
            if (isInsert) {
                // The same header row goes to insertOrUpdate for bs_wplan_pcb on both insert and
                // update.
                insertOrUpdate("bs_wplan_pcb", dataRow);
            }
            if (isUpdate) {
                insertOrUpdate("bs_wplan_pcb", dataRow);
            }
            // Delete removes the row from every parallel table in the list, not only bs_wplan_pcb,
            // so a table added to setParallelTables is cleaned up here too.
            if (isDelete) {
                for (String parallelTableName : getParallelTables()) {
                    existsAndDelete(parallelTableName, dataRow);
                }
            }
            //新增时验证明细物料
            if (isInsert) {
                // mo_type, phase_code and org_code are read for importVerification08. It needs
                // them to decide whether a main material must carry a point string.
                int moType = event.getCurrentRow().getInt("mo_type");
                String phaseCode = event.getCurrentRow().getString("phase_code");
                String orgCode = event.getCurrentRow().getString("org_code");
                if (event.getCurrentRow().existsAndNotEmpty("bs_wplan_mn_mtrl")) {// 有明细时才进行验证
                    // Each detail row receives the header's prod_code and prod_ver, because
                    // importVerification13 looks up each row's layer with those keys.
                    DataTable wplanMnMtrl = event.getCurrentRow().getObject("bs_wplan_mn_mtrl", DataTable.class);
                    wplanMnMtrl.forEach(row -> {
                        row.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                        row.setString("prod_ver", event.getCurrentRow().getString("prod_ver"));
                    });

                    // Every check here runs with isImport "n", so a failure throws
                    // BusinessException and aborts the save instead of marking rows;
                    // importVerification03 and 05 throw in any case. The order is 02, 03, 04, 05,
                    // 06, 07, 08, 09, 13. importVerification10, which expands point strings and
                    // checks them against CAD points, is not part of it.
                    importVerification02(wplanMnMtrl,"n");
                    importVerification03(wplanMnMtrl);       //验证main_code与is_main
                    importVerification04(wplanMnMtrl,"n");
                    importVerification05(wplanMnMtrl);       //验证同一物料与主料的组合只允许出现一次
                    importVerification06(wplanMnMtrl,"n");
                    importVerification07(wplanMnMtrl,"n");
                    importVerification08(wplanMnMtrl,phaseCode,orgCode,moType,"n"); //点位验证
                    importVerification09(wplanMnMtrl,"n");
                    importVerification13(wplanMnMtrl,"n");       //PCB制程生产工单物料备注层数与BOM单层数
                }

            }
            // On insert and on update, the bonded check against stored detail rows runs first,
            // then the layer check on detail rows newly inserted in this save.
            if (isInsert || isUpdate) {//保存其它校验
                // 校验生产工单is_bonded与明细物料的is_bonded是否一致
                checkWplanShouldEqMnMtrlIsBonded(event.getCurrentRow());
                if (event.getCurrentRow().existsAndNotEmpty("bs_wplan_mn_mtrl")) {// 有明细时才进行验证
                    // Only detail rows whose _update_type_ is "insert" are layer-checked, so
                    // updated or unchanged rows are skipped. org_code, prod_code and prod_ver are
                    // read through getStringOrOld, because an update may carry only the changed
                    // columns.
                    DataTable mnMtrlPcbTable = new DataTable();
                    DataTable bsWplanMnMtrl = event.getCurrentRow().getObject("bs_wplan_mn_mtrl", DataTable.class);
                    mnMtrlPcbTable.addRows(bsWplanMnMtrl.stream().filter(o ->
                            "insert".equals(o.getString("_update_type_"))
                    ).collect(Collectors.toList()));
                    // 保存验证(PCB制程生产工单物料备注层数列)
                    if (mnMtrlPcbTable.isNotEmpty()) {
                        DataRow judgeParam = DataRowImpl.create();
                        judgeParam.setObject("bs_wplan_mn_mtrl_pcb", mnMtrlPcbTable);
                        judgeParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        judgeParam.setString("prod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                        judgeParam.setString("prod_ver", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_ver"));
                        judgeMtrlMnPcbFinalSave(judgeParam);
                    }
                }
            }
        }

        // getModel("bs_wplan_mn_mtrl") returns the sub-model added in the constructor, so the
        // identity test routes detail events here.
        if (event.getModel() == getModel("bs_wplan_mn_mtrl")) {
            if (isInsert) {
                // Only inserts create the _pcb row; updating a detail row does not touch
                // bs_wplan_mn_mtrl_pcb.
                insertOrUpdate("bs_wplan_mn_mtrl_pcb", event.getCurrentRow());
            }
            if (isDelete) {
                // 按父行的(org_code, wplan_code)及本行seq删除
                String orgCode = DataRowUtils.getStringOrOld(event.getParentRow(), "org_code");
                // The delete key pairs the parent header's org_code and wplan_code with this row's
                // seq, the same columns the detail select joins on. Without it the _pcb row would
                // remain after its detail row is gone.
                String wplanCode = DataRowUtils.getStringOrOld(event.getParentRow(), "wplan_code");
                // 删除行
                DataRow delParams = DataRowImpl.create();
                delParams.setObject("org_code", orgCode);
                delParams.setObject("wplan_code", wplanCode);
                delParams.setObject("seq", DataRowUtils.getIntOrOld(event.getCurrentRow(), "seq"));
                String delSql = "delete from bs_wplan_mn_mtrl_pcb where org_code = :org_code and wplan_code = :wplan_code and seq = :seq ";
                masterDaoHelper.update(delSql, delParams);
            }
        }

    }

    /**
     * Runs before each row write. Header inserts get a generated code, date and supplier
     * normalisation, and stage and mo_type checks. Header updates copy pcs_qty and prod_ver into
     * p_qty and bom_ver, and any update that carries detail rows or mo_type re-checks mo_type
     * against the details. Header updates and deletes check the stored status against 0. Deleting
     * a virtual plan releases the plans linked to it.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // 新增时为主表[生产工单]主键自动生成编号
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            // The generated code overwrites any wplan_code sent by the client. It is set first, so
            // every later step and afterUpdateRow see the final key.
            DataRow params = new DataRowImpl();
            params.setString("org_code", event.getCurrentRow().getString("org_code"));
            params.setString("dn_rule_code", "BS_WPLAN_CODE");
            event.getCurrentRow().setString("wplan_code", bsService.createCode(params));
        }

        // 新增保存：检查[排产日期]
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            // A start date at or before the server's current time is moved to server time plus 3
            // minutes; for example, a pbdate one minute in the past becomes three minutes in the
            // future. A missing pbdate is left alone.
            if (event.getCurrentRow().existsAndNotNull("pbdate")
                    && DateTimeUtils.lessEqual(
                    event.getCurrentRow().getDate("pbdate"),
                    masterDaoHelper.getServerDateTime())
            ) {
                event.getCurrentRow().setDate("pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
            }
            // pedate and delivery_date are checked with flag 517 against pbdate as already
            // adjusted above, so that adjustment must come first.
            if (event.getCurrentRow().existsAndNotNull("pedate")) {
                checkHelper.checkDateDataRow(event.getCurrentRow(), "pedate", 517L, event.getCurrentRow().getDate("pbdate"));
            }
            if (event.getCurrentRow().existsAndNotNull("delivery_date")) {
                checkHelper.checkDateDataRow(event.getCurrentRow(), "delivery_date", 517L, event.getCurrentRow().getDate("pbdate"));
            }
            // 检查生产料号的SKU
            if (event.getCurrentRow().existsAndNotEmpty("prod_sku_code")) {
                // The product and SKU are copied onto the header row under mtrl_code and sku_code,
                // the column names the header select joins bs_mtrl_sku_hd on. The copies stay on
                // the row after the check.
                event.getCurrentRow().setString("mtrl_code", event.getCurrentRow().getString("prod_code"));
                event.getCurrentRow().setString("sku_code", event.getCurrentRow().getString("prod_sku_code"));
                checkHelper.checkData("bs_mtrl_sku_hd", event.getCurrentRow(), 9L);
            }
            // 检查生产地点
            if (event.getCurrentRow().existsAndNotEmpty("pt_code")) {
                checkHelper.checkData("bs_pt", event.getCurrentRow(), 9L);
            }
            // 检查委外工单
            if ("y".equals(event.getCurrentRow().getString("is_outs"))) {
                // For an outsourced plan (is_outs "y"), sup_code must exist in the row and be
                // non-empty, with a separate message for each case, and must then pass the bs_sup
                // check. Any other is_outs value forbids a non-empty sup_code.
                if (event.getCurrentRow().notExists("sup_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec", messageHelper.get("column.sup_code")));
                }
                if (event.getCurrentRow().existsAndIsEmpty("sup_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.get("column.sup_code")));
                }
                checkHelper.checkData("bs_sup", event.getCurrentRow(), 9L);
            } else {
                if (event.getCurrentRow().existsAndNotEmpty("sup_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty",
                            messageHelper.getColumn("is_outs"),
                            columnMapHelper.getColumnValueName("is_outs", event.getCurrentRow().getString("is_outs")),
                            messageHelper.getColumn("sup_code")));
                }
            }

            // 组织参数bsp001为1时，工单阶段必须与生产料号的阶段一致
            int bsp001Value = bsOrgPrmService.getInt(event.getCurrentRow().getString("org_code"), "bsp001", true);
            // The product's stage comes from getMtrlByMtrlCode on prod_code. equals is called on
            // the header's phase_code, which the condition has already shown to be non-empty.
            if (1 == bsp001Value && event.getCurrentRow().existsAndNotEmpty("phase_code")) {
                DataRow mtrlParam = DataRowImpl.create();
                mtrlParam.setString("mtrl_code", event.getCurrentRow().getString("prod_code"));
                mtrlParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);
                // 生产料号的阶段错误
                if (!(event.getCurrentRow().getString("phase_code")).equals(mtrlDt.getString("phase_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0772", event.getCurrentRow().getString("prod_code"), event.getCurrentRow().getString("phase_code")));
                }
            }

            // p_qty follows pcs_qty, and bom_ver follows prod_ver, because the header select
            // exposes bom_ver under the alias prod_ver. Each copy happens only when the source
            // field is present and non-empty.
            if (event.getCurrentRow().existsAndNotEmpty("pcs_qty")) {
                event.getCurrentRow().setNumeric("p_qty", event.getCurrentRow().getNumeric("pcs_qty"));
            }
            if (event.getCurrentRow().existsAndNotEmpty("prod_ver")) {
                event.getCurrentRow().setString("bom_ver", event.getCurrentRow().getString("prod_ver"));
            }
            //mo_type为1或2时必须有明细物料，并校验明细物料与mo_type是否匹配
            boolean moTypeJudge = (1 == event.getCurrentRow().getInt("mo_type") || 2 == event.getCurrentRow().getInt("mo_type"));
            if (moTypeJudge) {
                if (event.getCurrentRow().notExistsOrIsEmpty("bs_wplan_mn_mtrl")) {
                    String moTypeValue = columnMapHelper.getColumnValueName("mo_type", event.getCurrentRow().getInt("mo_type"));
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0930", moTypeValue));
                }
                // The submitted detail rows go to bsService.judeMoTyeToBsMnMtrl as bs_mn_mtrl,
                // together with prod_code and mo_type. The matching rule itself lives in that
                // service.
                DataRow params = DataRowImpl.create();
                params.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                params.setObject("bs_mn_mtrl", event.getCurrentRow().getObject("bs_wplan_mn_mtrl"));
                params.setInt("mo_type", event.getCurrentRow().getInt("mo_type"));
                bsService.judeMoTyeToBsMnMtrl(params);
            }
        }
        // On update the two copies run only for fields present in the row, so an update that
        // leaves out pcs_qty keeps the stored p_qty.
        if (event.getModel() == this && "update".equals(event.getUpdateType())) {
            if (event.getCurrentRow().existsAndNotEmpty("pcs_qty")) {
                event.getCurrentRow().setNumeric("p_qty", event.getCurrentRow().getNumeric("pcs_qty"));
            }
            if (event.getCurrentRow().existsAndNotEmpty("prod_ver")) {
                event.getCurrentRow().setString("bom_ver", event.getCurrentRow().getString("prod_ver"));
            }
        }


        // This block tests only the event type, not event.getModel(). It runs for any update that
        // carries detail rows or a non-empty mo_type.
        boolean updateFlag = "update".equals(event.getUpdateType());
        if (updateFlag && (event.getCurrentRow().existsAndNotEmpty("bs_wplan_mn_mtrl") || event.getCurrentRow().existsAndNotEmpty("mo_type"))) {
            // mo_type comes from the update or, when not sent, from its old value. For example, an
            // update that changes only the detail rows of a plan stored with mo_type 2 still
            // validates them against 2.
            int moType = DataRowUtils.getIntOrOld(event.getCurrentRow(), "mo_type");
            String wplanMnMtrlSql = "select \n" +
                    "org_code, \n" +
                    "wplan_code, \n" +
                    "seq, \n" +
                    "bom_side, \n" +
                    "mtrl_code, \n" +
                    "dosage, \n" +
                    "nn_qty, \n" +
                    "tn_qty, \n" +
                    "nn_qty_s, \n" +
                    "tn_qty_s, \n" +
                    "is_main, \n" +
                    "main_code, \n" +
                    "point_str \n" +
                    "from bs_wplan_mn_mtrl \n" +
                    "where org_code = :org_code \n" +
                    "and wplan_code = :wplan_code";
            DataRow mtrlParam = DataRowImpl.create();
            // org_code可能被修改，按原值查询
            mtrlParam.setString("org_code", event.getCurrentRow().getString("old_org_code"));
            mtrlParam.setString("wplan_code", event.getCurrentRow().getString("old_wplan_code"));
            // Stored detail rows are loaded by old_org_code and old_wplan_code, so they are still
            // found when the keys change in the same update.
            DataTable bsWplanMnMtrlTable = masterDaoHelper.select(wplanMnMtrlSql, mtrlParam);
            boolean moTypeChange = (2 == moType || 1 == moType);
            if (moTypeChange) {
                // The error fires only when no detail rows are submitted and none are stored. For
                // the service check below, submitted rows take precedence over the stored ones.
                if (event.getCurrentRow().notExistsOrIsEmpty("bs_wplan_mn_mtrl") && bsWplanMnMtrlTable.isEmpty()) {
                    String moTypeValue = columnMapHelper.getColumnValueName("mo_type", moType);
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0930", moTypeValue));
                }

                DataRow params = DataRowImpl.create();
                params.setString("prod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                params.setInt("mo_type", moType);
                if (event.getCurrentRow().existsAndNotEmpty("bs_wplan_mn_mtrl")) {
                    params.setObject("bs_mn_mtrl", event.getCurrentRow().getObject("bs_wplan_mn_mtrl"));
                } else {
                    params.setObject("bs_mn_mtrl", bsWplanMnMtrlTable);
                }
                bsService.judeMoTyeToBsMnMtrl(params);
            }
        }

        //变更、删除时校验[生产工单][单据状态]
        boolean delFlag = "delete".equals(event.getUpdateType());
        // On header update or delete, the stored bs_wplan row is re-read with check type 1 and
        // passed to checkStat with wplan_stat and 0. The stored status, not a submitted one, is
        // what gets compared.
        boolean resultFlag = updateFlag || delFlag;
        if (event.getModel() == this && resultFlag) {
            DataRow wplanRow = DataRowImpl.create();
            wplanRow.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
            wplanRow.setString("wplan_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "wplan_code"));
            checkHelper.checkStat(checkHelper.checkData("bs_wplan", wplanRow, 1L), "wplan_code", "wplan_stat", 0);
        }
        // 最后，如果为删除，且为虚拟工单，设置推式工单对应虚拟工单编号为空
        if (event.getModel() == this && delFlag) {
            // Deleting a plan whose stored is_vm_wplan is "y" updates every plan in the same
            // organization whose vm_wplan_code equals this code. Each gets wplan_stat 0 and a null
            // link, stamped with the current user and the server time.
            String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
            String wplanCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "wplan_code");

            DataRow wplanParam = DataRowImpl.create();
            wplanParam.setString("model_code", "bs_wplan");
            wplanParam.setLong("check_type", 1L);
            wplanParam.setString("org_code", orgCode);
            wplanParam.setString("wplan_code", wplanCode);
            DataRow wplanRow = checkHelper.checkData(wplanParam);
            if ("y".equals(wplanRow.getString("is_vm_wplan"))) {
                String updateSql = "update bs_wplan set \n" +
                        "wplan_stat=0, \n" +
                        "vm_wplan_code=null, \n" +
                        "updated_by=:updated_by, \n" +
                        "updated_date =:updated_date \n" +
                        "where org_code = :org_code \n" +
                        "and vm_wplan_code = :wplan_code";
                DataRow updateParam = DataRowImpl.create();
                updateParam.setString("org_code", orgCode);
                updateParam.setString("wplan_code", wplanCode);
                updateParam.setObject("updated_by", requestHelper.getUser().getUserCode());
                updateParam.setObject("updated_date", masterDaoHelper.getServerDateTime());
                masterDaoHelper.update(updateSql, updateParam);
            }
        }
    }

    /**
     * After the import step of a virtual header import (model_code bs_wplan_pcb, virtual_import
     * "y"), derives set_qty and pnl_qty for each error-free row that has pcs_qty. The divisors
     * come from the product version's set_pcs_qty and pnl_pcs_qty. importHelper then rebuilds the
     * result from the updated rows.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step"))
                && "bs_wplan_pcb".equals(importParams.getString("model_code"))
                && "y".equals(importParams.getString("virtual_import"))
        ) {
            DataTable dataTable = result.getObject("result_data", DataTable.class);
            List<DataRowImpl> dataRows = dataTable.getRows();
            for (DataRowImpl row : dataRows) {
                if (row.notExistsOrIsEmpty("_error_message_") && row.existsAndNotEmpty("pcs_qty")) {
                    DataRow viPcbProdVerDr = checkHelper.checkData(
                            "vi_pcb_prod_ver", // 先检查物料版本存不存在
                            row,
                            9L
                    );
                    // Worked example: pcs_qty 1200 with set_pcs_qty 4 and pnl_pcs_qty 50 gives
                    // set_qty 300 and pnl_qty 24. With pnl_pcs_qty 500 the panel count is 2.4,
                    // isIntValue is false, and the row gets bs.msg.3093 instead. Both quotients
                    // are computed before either is tested.
                    BigDecimal setQty = NumberUtils.divide(
                            row.getNumeric("pcs_qty"),
                            viPcbProdVerDr.getNumeric("set_pcs_qty")
                    );
                    BigDecimal pnlQty = NumberUtils.divide(
                            row.getNumeric("pcs_qty"),
                            viPcbProdVerDr.getNumeric("pnl_pcs_qty")
                    );
                    // The set count is tested first. A row failing it keeps only the set message,
                    // and neither count is written to it.
                    if (!isIntValue(setQty)) {
                        row.setObject(
                                "_error_message_",
                                messageHelper.getAsFormat("bs.msg.3092", setQty)
                        );
                        continue;
                    }
                    if (!isIntValue(pnlQty)) {
                        row.setObject(
                                "_error_message_",
                                messageHelper.getAsFormat("bs.msg.3093", pnlQty)
                        );
                        continue;
                    }
                    row.setNumeric("set_qty", setQty);
                    row.setNumeric("pnl_qty", pnlQty);
                }
            }
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * 执行数据导入
     *
     * @param params 主要参数
     * @return 导入结果
     */

    @Override
    protected DataRow internalImportData(DataRow params) {
        // Only detail-material imports (model_code bs_wplan_mn_mtrl) get custom handling; every
        // other model_code, or a missing one, goes to importHelper.importData with this model.
        // Steps other than "import" for the detail model fall through to super.internalImportData
        // at the end.
        if (params.notExists("model_code") || !"bs_wplan_mn_mtrl".equals(params.getString("model_code"))) {
            return importHelper.importData(this, params);
        }

        if ("import".equals(params.getString("step"))) {
            // formData holds the header being edited, as JSON. org_code, prod_code, phase_code,
            // phase_type, mo_type and is_bonded come from it, not from the file rows.
            DataRowImpl mnMtrlForm = CoreUtils.jsonToObject(params.getString("formData"), DataRowImpl.class);
            // Keys are "mtrl_code,main_code" strings. The stored value is null and unused; only
            // the presence of a key matters.
            Map<String, String> map = new HashMap<>(16); // 判断物料与主料的组合是否重复
            String orgCode = mnMtrlForm.getString("org_code");
            String prodCode = mnMtrlForm.getString("prod_code");
            String phaseCode = mnMtrlForm.getString("phase_code");
            int phaseType = mnMtrlForm.getInt("phase_type");
            int moType = mnMtrlForm.getInt("mo_type");
            String isBonded = mnMtrlForm.getString("is_bonded");
            // wmsp0002 (phase level) and bsp035 (organization level) are read once here and reused
            // for every row by importVerification01.
            int wmsp0002Vaule = phasePrmService.getInt(orgCode, phaseCode, "wmsp0002", true);
            int bsp035Value = bsOrgPrmService.getInt(orgCode, "bsp035", true);
            // 点位切割符
            String point1 = params.getString("point_1");
            // 点位范围符
            String point2 = params.getString("point_2");

            params.setString("org_code", orgCode);
            // super.internalImportData parses the file. The rows in result_data are then numbered
            // 1, 2, 3 and so on in result order, matching the sub-model's auto-increment base.
            DataRow result = super.internalImportData(params);
            DataTable resultDataRows = result.getObject("result_data", DataTable.class);
            AtomicInteger seq = new AtomicInteger(1);
            resultDataRows.forEach(row -> { // 设置序号
                row.setLong("seq", seq.getAndIncrement());
            });

            DataTable finalImportTable = new DataTable(); // 最终导入表
            // 按mainCode分组汇总用量，有错误的分组不导入
            Map<String, List<DataRowImpl>> mainCodeMap = resultDataRows.stream()
                    .collect(Collectors.groupingBy(o -> o.getString("main_code")));
            // Each main_code group is taken whole or not at all. One row with an error keeps the
            // whole group out of finalImportTable and so out of every check below. Every row needs
            // a non-null main_code, since Collectors.groupingBy rejects a null key.
            Set<String> mainCodeKeys = mainCodeMap.keySet();
            for (String mainCode : mainCodeKeys) {
                List<DataRowImpl> dataRows = mainCodeMap.get(mainCode);
                // 判断有错误信息的直接跳过
                boolean haveErrorMessage = dataRows.stream()
                        .anyMatch(o -> o.existsAndNotEmpty("_error_message_"));
                if (haveErrorMessage) {
                    continue;
                }
                // Worked example of the group totals: main row M1 with nn_qty 100 and tn_qty 105
                // plus substitute S1 with 0 and 0 both get nn_qty_s 100 and tn_qty_s 105.
                BigDecimal nnQtys = dataRows.stream()
                        .filter(o -> mainCode.equals(o.getString("main_code")))
                        .map(o -> o.getNumeric("nn_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal tnQtys = dataRows.stream()
                        .filter(o -> mainCode.equals(o.getString("main_code")))
                        .map(o -> o.getNumeric("tn_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                dataRows.forEach(o -> {
                    o.setNumeric("nn_qty_s", nnQtys);
                    o.setNumeric("tn_qty_s", tnQtys);
                });
                finalImportTable.addRows(dataRows);
            }

            // The header's prod_code, prod_ver and phase_code go onto every row.
            // importVerification13 reads prod_code and prod_ver per row, and importVerification10
            // takes phase_code from the first row.
            finalImportTable.forEach(row -> {
                row.setString("prod_code", prodCode);
                row.setString("prod_ver", mnMtrlForm.getString("prod_ver"));
                row.setString("phase_code", phaseCode);
            });
            finalImportTable.forEach(row -> {
                // 阶段类型为2时必须有点位列
                if (2 == phaseType && row.notExists("point_str")) {
                    String errMsg = messageHelper.getAsFormat("common.ui.import.key.column.spec",
                            messageHelper.get("column.point_str"));
                    row.setString("_error_message_", errMsg);
                }
            });

            // Row checks turn exceptions into _error_message_, so one bad row does not stop the
            // import, and rows already flagged are skipped. org_code is put on the row first
            // because importVerification01 looks the row up in bs_mtrl.
            for (int i = 0; i < finalImportTable.size(); i++) {
                DataRowImpl currentRow = (DataRowImpl) finalImportTable.get(i);
                if (!currentRow.existsAndNotEmpty("_error_message_")) {
                    try {
                        DataRowImpl param = currentRow;
                        param.setString("org_code", orgCode);
                        importVerification01(param, wmsp0002Vaule, bsp035Value, isBonded);
                    } catch (Exception e) {
                        String errorMessage = e.getMessage();
                        currentRow.setString("_error_message_", errorMessage);
                    }
                }
            }
            // 06 and 07 run over the whole table in import mode; their wrappers set flagged rows
            // aside during the service call.
            importVerification06(finalImportTable, "y");
            importVerification07(finalImportTable, "y");
            for (int i = 0; i < finalImportTable.size(); i++) {
                DataRowImpl currentRow = (DataRowImpl) finalImportTable.get(i);
                if (!currentRow.existsAndNotEmpty("_error_message_")) {
                    try {
                        importVerification03(currentRow);       //验证main_code与is_main
                    } catch (Exception e) {
                        String errorMessage = e.getMessage();
                        currentRow.setString("_error_message_", errorMessage);
                    }
                }
            }
            // 导入文件的多列重复判断
            List<DataRowImpl> notErrList = finalImportTable.stream().filter(o -> o.notExistsOrIsEmpty("_error_message_"))
                    .sorted(Comparator.comparing(j -> j.getString("is_main"), Comparator.reverseOrder())).collect(Collectors.toList());
            // The remaining rows are sorted by is_main in reverse order, so "y" rows come before
            // "n" rows. When a main row and a substitute share a mtrl_code and main_code key, the
            // main row claims the key and the later row is flagged. For example, of two rows M1
            // with main M1, the second gets common.record.multi.column.exists.
            for (DataRowImpl dt : notErrList) {
                List<String> columnCodes = new ArrayList<>();
                if (dt.existsAndNotEmpty("mtrl_code")) {
                    columnCodes.add("mtrl_code");
                }
                if (dt.existsAndNotEmpty("main_code")) {
                    columnCodes.add("main_code");
                }
                StringBuilder key = new StringBuilder();
                key.append(dt.getString("mtrl_code")).append(",").append(dt.getString("main_code"));
                // unique is the column name and value text for the message, built only from the
                // non-empty columns. The map key always joins both values, so a null value appears
                // in it as the text "null".
                String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
                // 存在重复
                if (map.containsKey(key.toString())) {
                    String errorMessage;
                    if ("n".equals(dt.getString("is_main"))) {
                        errorMessage = messageHelper.getAsFormat("common.record.multi.column.exists", unique);
                        dt.setString("_error_message_", errorMessage);
                        continue;
                    }
                    errorMessage = messageHelper.getAsFormat("common.record.multi.column.exists", unique);
                    dt.setString("_error_message_", errorMessage);
                    continue;
                }
                map.put(key.toString(), null);
            }
            // The remaining checks then run in import mode. importVerification10 expands and
            // checks point strings with the file's split character point_1 and range character
            // point_2, and importVerification13 checks layers.
            importVerification02(finalImportTable,"y");
            importVerification04(finalImportTable,"y");
            importVerification08(finalImportTable, phaseCode, orgCode, moType,"y"); //点位验证
            importVerification09(finalImportTable, "y");
            importVerification10(finalImportTable, prodCode, orgCode, point1, point2);
            importVerification13(finalImportTable, "y");       //PCB制程生产工单物料备注层数与BOM单层数

            // 重新生成导入结果
            importHelper.rebuildResult(params, result);

            // The form header is returned under bs_wplan_mn_mtrl only when total_error_count is
            // present and equals 0.
            if (result.existsAndNotEmpty("total_error_count") && 0 == result.getLong("total_error_count")) {
                result.setObject("bs_wplan_mn_mtrl", mnMtrlForm);
            }
            return result;
        }
        return super.internalImportData(params);
    }

    // 保存前校验生产工单is_bonded与明细物料的is_bonded是否一致
    private void checkWplanShouldEqMnMtrlIsBonded(DataRow param) {
        // Works from the detail rows stored in bs_wplan_mn_mtrl, not from those in the request,
        // keyed by org_code and wplan_code from the new or old values. The check applies only when
        // bsp035 is 2 and the phase's wmsp0002 is 1. Each material is then checked in bs_mtrl with
        // flag 4194305 for a bonded plan and 8388609 otherwise.
        String orgCode = DataRowUtils.getStringOrOld(param, "org_code");
        String wplanCode = DataRowUtils.getStringOrOld(param, "wplan_code");
        String phaseCode = DataRowUtils.getStringOrOld(param, "phase_code");
        String isBonded = DataRowUtils.getStringOrOld(param, "is_bonded");
        int wmsp0002 = phasePrmService.getInt(orgCode, phaseCode, "wmsp0002", true);
        int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
        DataRow wplanMnParam = DataRowImpl.create();
        wplanMnParam.setString("org_code", orgCode);
        wplanMnParam.setString("wplan_code", wplanCode);
        String mnMtrlSql = "select \n" +
                "org_code, \n" +
                "wplan_code, \n" +
                "seq, \n" +
                "bom_side, \n" +
                "mtrl_code, \n" +
                "dosage, \n" +
                "nn_qty, \n" +
                "tn_qty, \n" +
                "nn_qty_s, \n" +
                "tn_qty_s, \n" +
                "is_main, \n" +
                "main_code, \n" +
                "point_str \n" +
                "from bs_wplan_mn_mtrl \n" +
                "where org_code = :org_code and wplan_code = :wplan_code";
        DataTable dsWplanMnMtrl = masterDaoHelper.select(mnMtrlSql, wplanMnParam);
        if (2 == bsp035 && 1 == wmsp0002 && dsWplanMnMtrl.isNotEmpty()) {
            StringBuilder errorMsg = new StringBuilder();
            // Failures are counted across all rows, but only the first three produce message
            // lines, joined by newlines. Five failing materials therefore give a three-line
            // message, and one BusinessException is thrown after every row has been checked.
            AtomicInteger errorCountAto = new AtomicInteger();
            if ("y".equals(isBonded)) {
                dsWplanMnMtrl.forEach(row -> {
                    try {
                        checkHelper.checkData("bs_mtrl", row, 4194305L);
                    } catch (Exception e) {
                        // 最多只记录前3条错误
                        if (errorCountAto.incrementAndGet() <= 3) {
                            if (errorMsg.length() > 0) {
                                errorMsg.append("\n");
                            }
                            errorMsg.append(messageHelper.getAsFormat("bs.msg.2944", row.getString("mtrl_code")));
                        }
                    }
                });
            } else {
                dsWplanMnMtrl.forEach(row -> {
                    try {
                        checkHelper.checkData("bs_mtrl", row, 8388609L);
                    } catch (Exception e) {
                        // 最多只记录前3条错误
                        if (errorCountAto.incrementAndGet() <= 3) {
                            if (errorMsg.length() > 0) {
                                errorMsg.append("\n");
                            }
                            errorMsg.append(messageHelper.getAsFormat("bs.msg.2944", row.getString("mtrl_code")));
                        }
                    }
                });
            }

            if (errorMsg.length() > 0) {
                throw new BusinessException(errorMsg.toString());
            }
        }
    }

    /**
     * 检查SKU数据.
     */
    private DataRow checkSkuData(final Params params) {
        // Reached through getWplanData with check_type 3; the check itself is done by bsService.
        return bsService.checkSkuData(params);
    }

    /**
     * 拆分工单。
     */
    @ResponseBody
    @RequestMapping(value = "/bsWplanSplit", method = RequestMethod.POST)
    public DataRow bsWplanSplit(@RequestBody Params params) {
        // Only the first row of wplandt is checked and passed on. It must pass checkStat against
        // status 0 and must not be a virtual plan; is_vm_wplan "y" gives bs.msg.0459.
        // bsService.bsWplanSplit does the split with the rows in awplands.
        DataTable aWplanDs = params.getObject("awplands", DataTable.class);
        DataTable wplanDt = params.getObject("wplandt", DataTable.class);
        DataRow wplanParam = wplanDt.get(0);
        checkHelper.checkStat(wplanParam, "wplan_code", "wplan_stat", 0);
        if ("y".equals(wplanParam.getString("is_vm_wplan"))) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "bs.msg.0459",
                    wplanParam.getString("wplan_code"))
            );
        }
        return bsService.bsWplanSplit(wplanParam, aWplanDs);
    }

    /**
     * 根据PCB BOM生成生产工单明细物料
     *
     * @return 明细物料[bs_wplan_mn_mtrl]
     * */
    @ResponseBody
    @RequestMapping(value = "/creatData", method = RequestMethod.POST)
    public DataTable creatData(@RequestBody DataTable rows){
        // Builds detail rows from the product's PCB BOM, using only the first request row. It
        // reads the valid pcb_bom headers for the organization, product and version, gathers their
        // pcb_bom_mtrl lines and computes net and total quantities with the phase loss rates. It
        // then totals them per main_code, maps each line to a bs_wplan_mn_mtrl shaped row and runs
        // the throwing checks.
        DataTable wplanMnMtrl = new DataTable();
        DataRow row = rows.get(0);
        // org_code, prod_code and phase_code are checked with flag 5 before any query, and
        // prod_ver after the phase lookup, which confirms the phase for this organization.
        checkHelper.checkParams(row, "org_code", 5L);
        checkHelper.checkParams(row, "prod_code", 5L);
        checkHelper.checkParams(row, "phase_code", 5L);
        //验证阶段存不存在
        DataRow phaseParam = new DataRowImpl();
        phaseParam.setString("org_code", row.getString("org_code"));
        phaseParam.setString("phase_code", row.getString("phase_code"));
        getPhaseDataByPhaseCode(phaseParam);
        DataTable dsWplanMnMtrl = new DataTable();
        // 验证版本
        checkHelper.checkParams(row, "prod_ver", 5L);
        StringBuilder querSql = new StringBuilder();
        querSql.append("select * \n" +
                "from pcb_bom \n" +
                "where org_code = :org_code \n" +
                "and prod_code = :prod_code \n" +
                "and prod_ver = :prod_ver \n" +
                "and is_valid = 'y' ");
        String orgCode = row.getString("org_code");
        String prodCode = row.getString("prod_code");
        String prodVer = row.getString("prod_ver");
        // The request row itself is the query parameter, so its org_code, prod_code and prod_ver
        // bind directly. An empty result, or any header without a bom_id, gives bs.msg.3083.
        DataTable dsBom = masterDaoHelper.select(querSql.toString(), row);
        List<DataRowImpl> dsBomDtIsNullJude = dsBom.stream().filter(o -> o.notExistsOrIsEmpty("bom_id")).collect(Collectors.toList());
        if (dsBom.isEmpty() || ! dsBomDtIsNullJude.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3083", prodCode, prodVer, orgCode));
        }
        // Each BOM header's lines are read with the header's prod_layer as mtrl_be_layer and with
        // nn_qty and tn_qty starting at 0. A header with no lines throws bs.msg.3089 if it has
        // prod_layer and bs.msg.3090 otherwise. Lines are appended in header order.
        dsBom.forEach(sgDsBom -> {
            if ("n".equals(sgDsBom.getString("is_valid"))) {
                if (sgDsBom.existsAndNotEmpty("prod_layer")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3087", sgDsBom.getString("prod_code"),
                            sgDsBom.getString("prod_ver"), sgDsBom.getString("prod_layer"), orgCode));
                }
                throw new BusinessException(messageHelper.getAsFormat(
                        "bs.msg.3088",
                        sgDsBom.getString("prod_code"),
                        sgDsBom.getString("prod_ver"),
                        orgCode
                ));
            }
            String dsBomDtSql = "select b.bom_id, \n" +
                    "b.seq, \n" +
                    "b.mtrl_code, \n" +
                    "b.is_main, \n" +
                    "b.main_code, \n" +
                    "b.dosage, \n" +
                    "b.mtrl_ver, \n" +
                    "b.mtrl_layer   , \n" +
                    "a.prod_layer mtrl_be_layer, \n" +
                    "0 nn_qty, \n" +
                    "0 tn_qty, \n" +
                    "c.mtrl_ptype \n" +
                    "from pcb_bom_mtrl b \n" +
                    "inner join pcb_bom a on b.bom_id=a.bom_id \n" +
                    "left join bs_mtrl c on c.org_code=a.org_code and c.mtrl_code=b.mtrl_code \n" +
                    "where b.bom_id=:bom_id";
            DataRow dsBomDtParam = DataRowImpl.create();
            dsBomDtParam.setString("bom_id", sgDsBom.getString("bom_id"));
            DataTable dsBomDt = masterDaoHelper.select(dsBomDtSql, dsBomDtParam);
            if (dsBomDt.isEmpty()) {
                if (sgDsBom.existsAndNotEmpty("prod_layer")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3089", sgDsBom.getString("prod_code"),
                            sgDsBom.getString("prod_ver"), sgDsBom.getString("prod_layer"), orgCode));
                }
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3090", sgDsBom.getString("prod_code"),
                        sgDsBom.getString("prod_ver"), orgCode));
            }
            dsWplanMnMtrl.addRows(dsBomDt.getRows());
        });

        // 材料用量计算
        BigDecimal rateA = phasePrmService.getNumeric(
                row.getString("org_code"), row.getString("phase_code"),
                "mespp0004", true);
        BigDecimal rateB = phasePrmService.getNumeric(
                row.getString("org_code"), row.getString("phase_code"),
                "mespp0005", true);
        BigDecimal rateC = phasePrmService.getNumeric(
                row.getString("org_code"), row.getString("phase_code"),
                "mespp0006", true);
        // pcs_qty from the request drives every quantity. Substitutes (is_main "n") get 0 for
        // both. Each main line gets nn_qty = pcs_qty × dosage and tn_qty = that amount plus a loss
        // of amount × rate / 1000. The rate is chosen by the material's mtrl_lev: 1 uses
        // mespp0004, 2 uses mespp0005, and 3 or any other level uses mespp0006.
        BigDecimal pcsQty = row.getNumeric("pcs_qty");
        for (int i = 0; i < dsWplanMnMtrl.size(); i++) {
            DataRow mtrlDs = dsWplanMnMtrl.get(i);
            if ("n".equals(mtrlDs.getString("is_main"))) {
                mtrlDs.setNumeric("nn_qty", BigDecimal.ZERO);
                mtrlDs.setNumeric("tn_qty", BigDecimal.ZERO);
            } else {
                DataRow mtrlDtParam = DataRowImpl.create();
                mtrlDtParam.setString("mtrl_code", mtrlDs.getString("mtrl_code"));
                mtrlDtParam.setString("org_code", row.getString("org_code"));
                DataRow mtrlRow = getMtrlByMtrlCode(mtrlDtParam);
                // When the product has no digits past ColumnDescDef.INT's scale, it is stored at
                // that scale, and rounding UP changes nothing. Otherwise it is cut down (DOWN) to
                // ColumnDescDef.QTY's scale.
                BigDecimal nnQty = NumberUtils.multiply(pcsQty, mtrlDs.getNumeric("dosage"));
                if (checkBigDecimal(nnQty)) {
                    mtrlDs.setNumeric("nn_qty", nnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP));
                } else {
                    mtrlDs.setNumeric("nn_qty", nnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN));
                }
                BigDecimal mtrlQty = NumberUtils.multiply(mtrlDs.getNumeric("dosage"), pcsQty);
                BigDecimal lossQty;
                // Worked example: pcs_qty 200, dosage 3 and a level-1 material whose mespp0004 is
                // 5 give a material quantity of 600 and a loss of 600 × 5 / 1000 = 3, so nn_qty is
                // 600 and tn_qty is 603.
                if (1 == mtrlRow.getInt("mtrl_lev")) {
                    lossQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(mtrlQty, rateA), BigDecimal.ONE),
                            new BigDecimal(1000));
                } else if (2 == mtrlRow.getInt("mtrl_lev")) {
                    lossQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(mtrlQty, rateB), BigDecimal.ONE),
                            new BigDecimal(1000));
                } else if (3 == mtrlRow.getInt("mtrl_lev")) {
                    lossQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(mtrlQty, rateC), BigDecimal.ONE),
                            new BigDecimal(1000));
                } else {
                    lossQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(mtrlQty, rateC), BigDecimal.ONE),
                            new BigDecimal(1000));
                }
                BigDecimal tnQty = NumberUtils.add(mtrlQty, lossQty);
                // tn_qty uses a different test from nn_qty: it looks at dosage and pcs_qty, not at
                // the result. When both are whole at INT's scale, the total, which can still carry
                // a fractional loss, is rounded UP to INT's scale and never stored below the
                // computed value. Otherwise it is truncated at QTY's scale.
                if (checkBigDecimal(mtrlDs.getNumeric("dosage")) && checkBigDecimal(row.getNumeric("pcs_qty"))) {
                    mtrlDs.setNumeric("tn_qty", tnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP));
                } else {
                    mtrlDs.setNumeric("tn_qty", tnQty.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN));
                }
            }
        }
        // main_code 分组求和
        Map<String, List<DataRowImpl>> mainCodeMap = dsWplanMnMtrl.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
        // Every line of a main_code group gets the group totals in nn_qty_s and tn_qty_s.
        // Substitutes carry 0, so with one main line per group the totals equal that line's
        // quantities. The groupingBy null-key rule applies here as well.
        Set<String> mainCodeKey = mainCodeMap.keySet();
        for (String mainCode : mainCodeKey) {
            BigDecimal nnQtys = dsWplanMnMtrl.stream()
                    .filter(item -> mainCode.equals(item.getString("main_code")))
                    .map(item -> item.getNumeric("nn_qty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal tnQtys = dsWplanMnMtrl.stream()
                    .filter(item -> mainCode.equals(item.getString("main_code")))
                    .map(item -> item.getNumeric("tn_qty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            dsWplanMnMtrl.stream()
                    .filter(item -> mainCode.equals(item.getString("main_code")))
                    .forEach(item -> {
                        item.setNumeric("nn_qty_s", nnQtys);
                        item.setNumeric("tn_qty_s", tnQtys);
                    });
        }
        // 组装明细行
        Map<String, Integer> orgCodeAndWplanCodeSeq = new HashMap<>(16);
        // Each output row copies only the listed columns. Material attributes come from a fresh
        // bs_mtrl lookup per line, bom_side is 0, and point_str, third_rwn and remark are null.
        for (int i = 0; i < dsWplanMnMtrl.size(); i++) {
            DataRowImpl wplanMnMtrlRow = new DataRowImpl();
            DataRow dsWplanMnMtrlRow = dsWplanMnMtrl.get(i);
            DataRow param = DataRowImpl.create();
            param.setString("mtrl_code", dsWplanMnMtrlRow.getString("mtrl_code"));
            param.setString("org_code", row.getString("org_code"));
            DataRow mtrlRow = getMtrlByMtrlCode(param);
            wplanMnMtrlRow.setString("org_code", row.getString("org_code"));
            wplanMnMtrlRow.setString("wplan_code", row.getString("wplan_code"));
            // 计算seq
            StringBuilder keyBuilder = new StringBuilder();
            // All lines share the request's org_code and wplan_code, so the key is the same each
            // time and seq runs 1, 2, 3 and so on over the lines in order; the fourth line gets
            // seq 4.
            String key = keyBuilder.append(row.getString("org_code")).append(row.getString("wplan_code")).toString();
            if (orgCodeAndWplanCodeSeq.containsKey(key)) {
                orgCodeAndWplanCodeSeq.put(key, orgCodeAndWplanCodeSeq.get(key) + 1);
            } else {
                orgCodeAndWplanCodeSeq.put(key, 1);
            }
            wplanMnMtrlRow.setLong("seq", orgCodeAndWplanCodeSeq.get(key));
            wplanMnMtrlRow.setInt("bom_side", 0);
            wplanMnMtrlRow.setString("mtrl_code", dsWplanMnMtrlRow.getString("mtrl_code"));
            wplanMnMtrlRow.setNumeric("dosage", dsWplanMnMtrlRow.getNumeric("dosage"));
            wplanMnMtrlRow.setInt("mo_type", row.getInt("mo_type"));
            wplanMnMtrlRow.setString("is_led", mtrlRow.getString("is_led"));
            wplanMnMtrlRow.setString("is_bomver_ctrl", mtrlRow.getString("is_bomver_ctrl"));
            wplanMnMtrlRow.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
            wplanMnMtrlRow.setInt("mg_type", mtrlRow.getInt("mg_type"));
            wplanMnMtrlRow.setNumeric("nn_qty", dsWplanMnMtrlRow.getNumeric("nn_qty"));
            wplanMnMtrlRow.setNumeric("tn_qty", dsWplanMnMtrlRow.getNumeric("tn_qty"));
            wplanMnMtrlRow.setNumeric("nn_qty_s", dsWplanMnMtrlRow.getNumeric("nn_qty_s"));
            wplanMnMtrlRow.setNumeric("tn_qty_s", dsWplanMnMtrlRow.getNumeric("tn_qty_s"));
            wplanMnMtrlRow.setString("is_main", dsWplanMnMtrlRow.getString("is_main"));
            wplanMnMtrlRow.setString("main_code", dsWplanMnMtrlRow.getString("main_code"));
            wplanMnMtrlRow.setNull("point_str");
            wplanMnMtrlRow.setNull("third_rwn");
            wplanMnMtrlRow.setNull("remark");
            wplanMnMtrlRow.setString("mtrl_name", mtrlRow.getString("mtrl_name"));
            wplanMnMtrlRow.setString("mtrl_desc", mtrlRow.getString("mtrl_desc"));
            wplanMnMtrlRow.setInt("mtrl_spcl", mtrlRow.getInt("mtrl_spcl"));
            wplanMnMtrlRow.setInt("mtrl_lev", mtrlRow.getInt("mtrl_lev"));
            wplanMnMtrlRow.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
            wplanMnMtrlRow.setString("munit", mtrlRow.getString("munit"));
            wplanMnMtrlRow.setString("is_bomver_ctrl", mtrlRow.getString("is_bomver_ctrl"));
            wplanMnMtrlRow.setInt("mg_type", mtrlRow.getInt("mg_type"));
            wplanMnMtrlRow.setString("mtrl_be_layer", dsWplanMnMtrlRow.getString("mtrl_be_layer"));
            wplanMnMtrl.add(wplanMnMtrlRow);
        }
        // prod_code and prod_ver are put on each row for the layer check in importVerification13.
        wplanMnMtrl.forEach(o -> {
            o.setString("prod_code", prodCode);
            o.setString("prod_ver", prodVer);
        });

        // These checks run in throwing mode in the same order as on header insert, minus
        // importVerification08. importVerification10 is not run either, and every generated row
        // has a null point_str.
        importVerification02(wplanMnMtrl,"n");
        importVerification03(wplanMnMtrl);       //验证main_code与is_main
        importVerification04(wplanMnMtrl,"n");
        importVerification05(wplanMnMtrl);       //验证同一物料与主料的组合只允许出现一次
        importVerification06(wplanMnMtrl,"n");
        importVerification07(wplanMnMtrl,"n");
        importVerification09(wplanMnMtrl,"n");
        importVerification13(wplanMnMtrl,"n");
        return wplanMnMtrl;
    }

    /*
      获取[导入方案表数据]
     */
    private DataRow getImpDtData(final Params params) {
        // Reached through getWplanData with check_type 2.
        return internalGetImpDt(params);
    }

    /*
      获取默认的[导入方案]
     */
    private DataRow getDefImpDtData(final Params params) {
        // Returns the organization's default import plan: valid, imp_type '2' and is_def 'y'.
        // selectOne yields a single row. Reached through check_type 5.
        String sql = "select bs_imp.imp_code,bs_imp.is_valid,bs_imp.imp_type,bs_imp.is_def  \n" +
                "from  bs_imp  \n" +
                "left join ims_org ON bs_imp.org_code = ims_org.org_code  \n" +
                "where bs_imp.org_code =:org_code \n" +
                "and bs_imp.is_valid='y' \n" +
                "and bs_imp.imp_type='2' \n" +
                "and is_def='y' \n";
        return masterDaoHelper.selectOne(sql, params);
    }

    /**
     * Returns the plan's detail items as one DataRow that maps each imp_dt_item to its
     * imp_dt_value, for a valid plan of imp_type '2' in the given organization. check_type 521 is
     * written into the caller's params object itself before the query runs.
     */
    private DataRow internalGetImpDt(final DataRow params) {
        params.setLong("check_type", 521L);
        //查询方案和方案明细
        String queryImpDtSql = "select bs_imp_dt.imp_dt_item, bs_imp_dt.imp_dt_value, bs_imp.is_valid, bs_imp.imp_type \n" +
                "from bs_imp \n" +
                "left join bs_imp_dt on bs_imp.imp_code = bs_imp_dt.imp_code and bs_imp.org_code = bs_imp_dt.org_code \n" +
                "where bs_imp.imp_code =:imp_code  \n" +
                "and bs_imp.org_code =:org_code \n" +
                "and bs_imp.is_valid='y' and bs_imp.imp_type='2'  \n";
        DataTable dataTable = masterDaoHelper.select(queryImpDtSql, params);
        BusinessAssertion.isNotNull(dataTable, checkHelper.getColumnUndefinedMsg(params, "org_code", "imp_code"));
        DataRow result = DataRowImpl.create();
        dataTable.forEach(row -> {
            BusinessAssertion.isFalse(
                    "n".equals(row.getString("is_valid")),
                    checkHelper.getColumnUndefinedMsg(params, "org_code", "imp_code")
            );
            // A later row with the same imp_dt_item overwrites the earlier value in the result.
            result.setString(row.getString("imp_dt_item"), row.getString("imp_dt_value"));
        });
        return result;
    }

    /**
     * Fetches the phase row through checkHelper.checkData with model bs_phase and check type 1.
     * Only org_code and phase_code are taken from params; any other keys, such as phase_prm_code,
     * are not passed on.
     */
    private DataRow getPhaseDataByPhaseCode(DataRow params) {
        // 获取阶段信息
        DataRow phasParams = DataRowImpl.create();
        phasParams.setString("model_code", "bs_phase");
        phasParams.setLong("check_type", 1L);
        phasParams.setString("org_code", params.getString("org_code"));
        phasParams.setString("phase_code", params.getString("phase_code"));
        DataRow phaseRow = checkHelper.checkData(phasParams);
        return phaseRow;
    }

    /**
     * Fetches the material row the same way, with model bs_mtrl and check type 1, from org_code
     * and mtrl_code only. It is called once per line in creatData's two loops.
     */
    private DataRow getMtrlByMtrlCode(DataRow params) {
        // 获取物料信息
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 1L);
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow result = checkHelper.checkData(mtrlParams);
        return result;
    }

    /**
     * True when truncating to ColumnDescDef.INT's scale leaves the value numerically equal,
     * meaning it has no digits past that scale. isIntValue applies the same test.
     */
    private boolean checkBigDecimal(BigDecimal bigDecimal) {
        return NumberUtils.equal(
                bigDecimal.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN),
                bigDecimal
        );
    }

    // 验证(02)
    private void importVerification02(DataTable dataTable,String isImport) {
        // 剔除错误信息列
        DataTable errExcelTabel = new DataTable();
        // The 02, 04, 06, 07, 08, 09, 10 and 13 wrappers share this pattern: flagged rows are
        // taken out, the rest are checked, and the flagged rows are appended back. After each
        // wrapper the flagged rows therefore sit at the end of the table.
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        bsService.importVerification02(dataTable,isImport);
        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Row-level bonded check used on import, with the same condition and flags as
     * checkWplanShouldEqMnMtrlIsBonded. A failure sets bs.msg.2944 on the row instead of throwing,
     * and the row's own mtrl_code and org_code are the lookup keys.
     */
    private void importVerification01(DataRow row, int wmsp0002Vaule, int bsp035Value, String isBonded) {
        if (2 == bsp035Value && 1 == wmsp0002Vaule) {
            if ("y".equals(isBonded)) {
                try {
                    checkHelper.checkData("bs_mtrl", row, 4194305L);
                } catch (Exception e) {
                    row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2944", row.getString("mtrl_code")));
                }
            } else {
                try {
                    checkHelper.checkData("bs_mtrl", row, 8388609L);
                } catch (Exception e) {
                    row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2944", row.getString("mtrl_code")));
                }
            }
        }
    }

    // 验证(03)
    private void importVerification03(DataRow row) {
        // Rows already flagged are left untouched. A main row whose mtrl_code differs from
        // main_code throws bs.msg.0429, which the import loop turns into the row's message. Unlike
        // the table version, this one does not check dosage.
        if (row.existsAndNotEmpty("_error_message_")) {
            return;
        }
        if ("y".equals(row.getString("is_main")) && !row.getString("mtrl_code").equals(row.getString("main_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0429", row.getString("mtrl_code"), row.getString("main_code")));
        }
    }

    // 验证(03)
    private void importVerification03(DataTable dataTable) {
        // Stops at the first main row that fails: mtrl_code must equal main_code (bs.msg.0429),
        // and dosage must not be negative (bs.msg.0430). Substitute rows are not checked.
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            if ("y".equals(row.getString("is_main"))) {
                if (!row.getString("mtrl_code").equals(row.getString("main_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0429", row.getString("mtrl_code"), row.getString("main_code")));
                } else if (NumberUtils.less(row.getNumeric("dosage"), BigDecimal.ZERO)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0430", row.getString("mtrl_code")));
                }
            }
        }
    }

    // 验证(04)
    private void importVerification04(DataTable dataTable,String isImport) {
        // 剔除错误信息列
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_") ).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        // The 04 service call takes an extra third argument, "n", on both the save and import
        // paths.
        bsService.importVerification04(dataTable,isImport,"n");
        dataTable.addRows(errExcelTabel.getRows());
    }

    // 验证(05)
    private void importVerification05(DataTable dataTable) {
        // 同一物料与主料的组合出现多次时抛出异常
        //第一步:根据mtrl_code和main_code进行分组
        Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        //第二步:初始化map的key
        for (int i = 0; i < dataTable.size(); i++) {
            // Worked example: rows M1/M1, S1/M1 and S1/M1 give keys M1-M1 and S1-M1, both preset
            // to 0. Counting in row order brings S1-M1 to 2 at the third row, which throws
            // bs.msg.0447 with S1 and M1. This check does not set flagged rows aside.
            DataRow row = dataTable.get(i);
            String key = row.getString("mtrl_code") + "-" + row.getString("main_code");
            mtrlCodeAndMainCodeMap.put(key, 0);
        }
        //第三步:根据key进行统计
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow mnRow = dataTable.get(i);
            //拼接key(mtrlCode-mainCode)
            String key = mnRow.getString("mtrl_code") + "-" + mnRow.getString("main_code");
            if (mtrlCodeAndMainCodeMap.containsKey(key)) {
                Integer someCoutn = mtrlCodeAndMainCodeMap.get(key);
                //Value+1
                mtrlCodeAndMainCodeMap.put(key, someCoutn + 1);
            }
            //判断
            if (mtrlCodeAndMainCodeMap.get(key) > 1) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "bs.msg.0447", mnRow.getString("mtrl_code"), mnRow.getString("main_code")
                ));
            }
        }
    }

    // 验证(06)
    private void importVerification06(DataTable dataTable,String isImport) {
        // 剔除错误信息列
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        bsService.importVerification06(dataTable,isImport);
        dataTable.addRows(errExcelTabel.getRows());
    }

    // 验证(07)
    private void importVerification07(DataTable dataTable,String isImport) {
        // 剔除错误信息列
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        bsService.importVerification07(dataTable, isImport);
        dataTable.addRows(errExcelTabel.getRows());
    }

    // 验证(08)
    private void importVerification08(DataTable dataTable, String phaseCode, String orgCode, int moType, String isImport) {
        // 剔除错误信息列
        DataTable errExcelTabel = new DataTable();
        // Only rows without errors are grouped. Within each group, main rows come first because of
        // the reversed is_main order.
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        //注:是根据mainCode分组验证,且一条一条比较替代料
        Map<String, List<DataRowImpl>> mainCodeList = dataTable.stream()
                .collect(Collectors.groupingBy(o -> o.getString("main_code")));
        Set<String> mainCodeKey = mainCodeList.keySet();
        DataRow phaseParam = DataRowImpl.create();
        phaseParam.setString("phase_prm_code", "mesp0077");
        phaseParam.setString("phase_code", phaseCode);
        phaseParam.setString("org_code", orgCode);
        DataRow phaseRow = getPhaseDataByPhaseCode(phaseParam);
        // mesp0077 is read at phase level with false as the last argument, while every other
        // parameter read in this class passes true.
        int mesp0077Value = phasePrmService.getInt(orgCode, phaseCode, "mesp0077", false);
        for (String mainCode : mainCodeKey) {
            List<DataRowImpl> dtByMianCode = mainCodeList.get(mainCode).stream()
                    // 倒序(区分出主料)
                    .sorted(Comparator.comparing(o -> o.getString("is_main"), Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            dtByMianCode.forEach(row -> {
                // 阶段类型为2、mesp0077为1、mo_type为0、主料且mtrl_spcl为1
                boolean flag = (2 == phaseRow.getInt("phase_type")
                        && 1 == mesp0077Value
                        && 0 == moType && "y".equals(row.getString("is_main")))
                        && (1 == row.getInt("mtrl_spcl"));
                // A point string is required only when the phase's phase_type is 2, mesp0077 is 1
                // and mo_type is 0, for a main row with mtrl_spcl 1. Outside import mode the first
                // such row throws bs.msg.0434.
                if (flag && row.notExistsOrIsEmpty("point_str")) { // 没有填点位
                    String mtrlSpclName = columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl"));
                    if (!"y".equals(isImport)) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0434", row.getString("mtrl_code"), mtrlSpclName));
                    }
                    // In import mode the main row gets bs.msg.0434, and every substitute of its
                    // group gets bs.msg.2931, replacing whatever message the substitute had.
                    if (row.notExistsOrIsEmpty("_error_message_")) {
                        row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0434", row.getString("mtrl_code"), mtrlSpclName));
                        if ("y".equals(row.getString("is_main"))) {
                            dtByMianCode.stream() //替代料设置错误
                                    .filter(o -> "n".equals(o.getString("is_main")))
                                    .forEach(o -> o.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2931",
                                            o.getString("mtrl_code"), mtrlSpclName)));
                        }
                    }
                }
            });
        }
        dataTable.addRows(errExcelTabel.getRows());
    }

    // 验证(09)
    private void importVerification09(DataTable dataTable, String isImport) {
        // 剔除错误信息列
        DataTable errExcelTabel = new DataTable();
        // Only substitutes (is_main "n") that have a point_str are checked. Each needs a main row
        // in the remaining table whose mtrl_code equals its main_code. A main row flagged earlier
        // has been set aside and so counts as missing, which gives bs.msg.0450.
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        // 获取替代料
        List<DataRowImpl> notMainList = dataTable.stream()
                .filter(o -> "n".equals(o.getString("is_main")) && o.existsAndNotEmpty("point_str"))
                .collect(Collectors.toList());
        notMainList.forEach(row -> {
            String mainCode = row.getString("main_code");
            DataRowImpl mainCodeRow = dataTable.stream().filter(o -> mainCode.equals(o.getString("mtrl_code"))
                    && "y".equals(o.getString("is_main"))).findFirst().orElse(null);
            if (mainCodeRow == null) {
                if (!"y".equals(isImport)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0450", row.getString("mtrl_code"), mainCode));
                }
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0450", row.getString("mtrl_code"), mainCode));
                }
                return;
            }
            String pointCode = mainCodeRow.getString("point_str");
            // A substitute passes only if its point_str equals the main row's exactly, as a
            // string. Two strings listing the same points in a different order still differ. In
            // import mode an existing message on the substitute is kept.
            boolean jude = (row.notExistsOrIsEmpty("point_str")
                    && mainCodeRow.existsAndNotEmpty("point_str"))
                    || (!row.getString("point_str").equals(pointCode));
            // 替代料有点位,替代料点位与主料点位不一样(错误)
            if (jude) {
                if (!"y".equals(isImport)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("bs.msg.0450", row.getString("mtrl_code"), mainCodeRow.getString("mtrl_code"))
                    );
                }
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0450", row.getString("mtrl_code"), mainCodeRow.getString("mtrl_code")));
                }
            }
        });
        dataTable.addRows(errExcelTabel.getRows());
    }

    // 验证(10)
    private void importVerification10(DataTable dataTable, String prodCode, String orgCode, String point1, String point2) {
        // 剔除错误信息列
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        // Only groups whose main row qualifies are checked: phase_type 2, mtrl_spcl 1 and a
        // non-empty point_str. bsService.bsExplainPointStr expands the string with the split and
        // range characters into loc_num and a comma-separated loc_str. The later checks work on
        // that expanded form.
        if (dataTable.isNotEmpty()) {
            Map<String, List<DataRowImpl>> mainCodeList = dataTable.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
            Set<String> mainCodeKey = mainCodeList.keySet();
            String phaseCode = dataTable.get(0).getString("phase_code");
            // 获取阶段
            DataRow phaseParam = DataRowImpl.create();
            phaseParam.setString("org_code", orgCode);
            phaseParam.setString("phase_code", phaseCode);
            DataRow phaseRow = getPhaseDataByPhaseCode(phaseParam);
            for (String mainCode : mainCodeKey) {
                // A group whose main row (is_main y) was taken out with the error rows is
                // skipped.
                DataRow mainRow = mainCodeList.get(mainCode).stream()
                        .filter(o -> "y".equals(o.getString("is_main")))
                        .findFirst().orElse(null);
                if (mainRow == null) {
                    continue;
                }
                boolean flag = (2 == phaseRow.getInt("phase_type") && "y".equals(mainRow.getString("is_main")))
                        && (1 == mainRow.getInt("mtrl_spcl") && mainRow.existsAndNotEmpty("point_str"));

                if (flag) {
                    DataRow pointParam = DataRowImpl.create();
                    pointParam.setString("point_str", mainRow.getString("point_str"));
                    pointParam.setString("split_char", point1);
                    pointParam.setString("range_char", point2);
                    DataRow pointRow = bsService.bsExplainPointStr(pointParam);
                    // loc_num must equal the main row's dosage numerically. For example, dosage 4
                    // with loc_num 3 gives bs.msg.0534 to the main row and its substitutes, and
                    // the rest of the group's checks are skipped. Substitutes whose mtrl_code
                    // equals main_code do not receive the message.
                    int locNum = pointRow.getInt("loc_num");
                    String locStr = pointRow.getString("loc_str");
                    // 验证点位数 = 主料用量
                    if (NumberUtils.notEqual(mainRow.getNumeric("dosage"), new BigDecimal(locNum))
                            && mainRow.notExistsOrIsEmpty("_error_message_")) {
                        String errMsg = messageHelper.getAsFormat("bs.msg.0534", mainRow.getString("mtrl_code"),
                                mainRow.getNumeric("dosage"), locNum);
                        dataTable.stream().filter(o -> mainRow.getString("main_code").equals(o.getString("main_code"))
                                && "n".equals(o.getString("is_main"))
                                && (!o.getString("mtrl_code").equals(o.getString("main_code")))).forEach(o -> {
                            o.setString("_error_message_", errMsg);
                        });
                        mainRow.setString("_error_message_", errMsg);
                        continue;
                    }
                    // loc_str is split on commas, and each location is counted. Locations that
                    // appear more than once are joined with the stop-sign text into bs.msg.0535.
                    // If the main row already has a message, the group goes on to the next checks
                    // with dupStr still holding these locations.
                    StringBuilder dupStr = new StringBuilder();
                    // 验证主料的点位存不存在重复
                    String[] locStrSplit = locStr.split(","); // 按逗号分割点位
                    //map用于统计每个值的出现次数
                    List<String> collect = Arrays.stream(locStrSplit)
                            .collect(Collectors.toMap(loc -> loc, loc -> 1, Integer::sum))
                            .entrySet().stream() // 筛选出出现次数大于1的值（即重复的值）
                            .filter(entry -> entry.getValue() > 1)
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
                    if (!collect.isEmpty()) {
                        for (String dupLoc : collect) {
                            if (dupStr.length() > 0) {
                                dupStr.append(messageHelper.get("common.stopsign"));
                            }
                            dupStr.append(dupLoc);
                        }
                        String errMsg = messageHelper.getAsFormat("bs.msg.0535", mainRow.getString("mtrl_code"), dupStr.toString());
                        if (mainRow.notExistsOrIsEmpty("_error_message_")) {
                            mainRow.setString("_error_message_", errMsg);
                            dataTable.stream().filter(o -> mainRow.getString("main_code").equals(o.getString("main_code"))
                                    && "n".equals(o.getString("is_main"))
                                    && (!o.getString("mtrl_code").equals(o.getString("main_code")))).forEach(o -> {
                                o.setString("_error_message_", errMsg);
                            });
                            continue;
                        }
                    }
                    // 验证是否有重复点位
                    // 获取(正在验证)主料以外的主料点位
                    List<String> otherMainCode = new ArrayList<>(16);
                    // Every other group whose main row also qualifies is expanded and intersected
                    // with this group's locations as sets. The first overlapping group whose main
                    // row has no message gets bs.msg.0536 on that row and its substitutes, and the
                    // loop then stops. dupStr keeps growing across comparisons, and the current
                    // group is not flagged here.
                    for (String otherKey : mainCodeKey) {
                        if (!mainCode.equals(otherKey)) {
                            otherMainCode.add(otherKey);
                        }
                    }
                    //遍历每一个需要判断的元素
                    for (String otherKey : otherMainCode) {
                        DataRow rowJ = mainCodeList.get(otherKey).stream()
                                .filter(o -> "y".equals(o.getString("is_main")))
                                .findFirst().orElse(null);
                        if (rowJ == null) {
                            continue;
                        }
                        boolean flagj = (2 == phaseRow.getInt("phase_type") && "y".equals(rowJ.getString("is_main")))
                                && (1 == rowJ.getInt("mtrl_spcl") && rowJ.existsAndNotEmpty("point_str"));
                        if (!flagj) {
                            continue;
                        }
                        DataRow pointParamJ = DataRowImpl.create();
                        pointParamJ.setString("point_str", rowJ.getString("point_str"));
                        pointParamJ.setString("split_char", point1);
                        pointParamJ.setString("range_char", point2);
                        DataRow pointRowJ = bsService.bsExplainPointStr(pointParamJ);
                        String locStrJ = pointRowJ.getString("loc_str");
                        String[] locStrSplitJ = locStrJ.split(",");
                        // 求两个主料点位的交集
                        HashSet<String> locSet = new HashSet<>(Arrays.asList(locStrSplit));
                        HashSet<String> otherLocSet = new HashSet<>(Arrays.asList(locStrSplitJ));
                        List<String> collect2 = locSet.stream().filter(otherLocSet::contains).collect(Collectors.toList());
                        if (collect2.isEmpty()) {
                            continue;
                        }
                        for (String dupLoc : collect2) {
                            if (dupStr.length() > 0) {
                                dupStr.append(messageHelper.get("common.stopsign"));
                            }
                            dupStr.append(dupLoc);
                        }
                        if (rowJ.notExistsOrIsEmpty("_error_message_")) {
                            String errMsg = messageHelper.getAsFormat("bs.msg.0536", rowJ.getString("mtrl_code"), dupStr.toString());
                            dataTable.stream().filter(o -> rowJ.getString("main_code").equals(o.getString("main_code"))
                                    && "n".equals(o.getString("is_main"))
                                    && (!o.getString("mtrl_code").equals(o.getString("main_code")))).forEach(o -> {
                                o.setString("_error_message_", errMsg);
                            });
                            rowJ.setString("_error_message_", errMsg);
                            break;
                        }
                    }
                    // 验证主料的点位在不在PCB库里
                    //查cad表假如存在才查cad点位表
                    String cadSql = "select org_code,prod_code from bs_cad where org_code = :org_code and prod_code = :prod_code";
                    // Runs only when bs_cad has a row for the header's prod_code in the main row's
                    // organization. Every expanded location must then appear among the
                    // bs_cad_point.point_loc values by exact string match. Missing locations are
                    // joined into bs.msg.0537 for the group.
                    DataRow bsCadParam = DataRowImpl.create();
                    bsCadParam.setString("org_code", mainRow.getString("org_code"));
                    bsCadParam.setString("prod_code", prodCode);
                    DataRow bsCadDataRow = masterDaoHelper.selectOne(cadSql, bsCadParam);
                    if (bsCadDataRow != null) {
                        // cad点位表
                        String cadPointSql = "select org_code, \n" +
                                "prod_code, \n" +
                                "point_loc \n" +
                                "from bs_cad_point \n" +
                                "where org_code =:org_code \n" +
                                "and prod_code = :prod_code";
                        DataTable result = masterDaoHelper.select(cadPointSql, bsCadParam);
                        List<String> cadPointStrList = new ArrayList<>();
                        result.stream().forEach(o -> cadPointStrList.add(o.getString("point_loc")));
                        StringBuilder notDefinStr = new StringBuilder();
                        Arrays.asList(locStrSplit).forEach(o -> {
                            if (!cadPointStrList.contains(o)) {
                                if (notDefinStr.length() > 0) {
                                    notDefinStr.append(messageHelper.get("common.stopsign"));
                                }
                                notDefinStr.append(o);
                            }
                        });
                        if ((notDefinStr.length() > 0 && !notDefinStr.toString().isEmpty())
                                && mainRow.notExistsOrIsEmpty("_error_message_")) {
                            String errMsg = messageHelper.getAsFormat("bs.msg.0537", mainRow.getString("mtrl_code"), notDefinStr.toString(), prodCode);
                            dataTable.stream().filter(o -> mainRow.getString("main_code").equals(o.getString("main_code"))
                                    && "n".equals(o.getString("is_main"))
                                    && (!o.getString("mtrl_code").equals(o.getString("main_code")))).forEach(o -> {
                                o.setString("_error_message_", errMsg);
                            });
                            mainRow.setString("_error_message_", errMsg);
                            continue;
                        }
                        // On success the main row's point_str is replaced by the expanded loc_str
                        // and copied to every substitute in the group. Without a bs_cad row the
                        // original string is left as entered.
                        mainRow.setString("point_str", locStr);
                        // 主料与替代料的点位设置为一致
                        mainCodeList.get(mainCode).stream().filter(o -> "n".equals(o.getString("is_main")))
                                .collect(Collectors.toList())
                                .forEach(rows -> rows.setString("point_str", locStr));
                    }
                }
            }
        }
        dataTable.addRows(errExcelTabel.getRows());
    }

    // 验证(13)
    private void importVerification13(DataTable dataTable, String isImport) {
        // 剔除错误信息列
        DataTable errExcelTabel = new DataTable();
        // Rows without mtrl_be_layer pass. The others need a vi_pcb_prod_layer row for their
        // org_code, prod_code, prod_ver and layer, so prod_code and prod_ver must already be on
        // each row. In import mode the row gets bs.msg.3080 and return moves on to the next row;
        // otherwise the first miss throws.
        errExcelTabel.addRows(dataTable.stream()
                .filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);

        dataTable.forEach(row -> {
            if (row.existsAndNotEmpty("mtrl_be_layer")) {
                String sql = "select 1 \n" +
                        "from vi_pcb_prod_layer \n" +
                        "where org_code = :org_code \n" +
                        "and prod_code = :prod_code \n" +
                        "and prod_ver = :prod_ver \n" +
                        "and prod_layer = :mtrl_be_layer";
                DataRow paramRow = DataRowImpl.create();
                paramRow.setString("org_code", row.getString("org_code"));
                paramRow.setString("prod_code", row.getString("prod_code"));
                paramRow.setString("prod_ver", row.getString("prod_ver"));
                paramRow.setString("mtrl_be_layer", row.getString("mtrl_be_layer"));
                if (!masterDaoHelper.hasData(sql, paramRow)) {
                    if ("y".equals(isImport)) {
                        row.setObject("_error_message_", messageHelper.getAsFormat("bs.msg.3080", row.getString("mtrl_code"),
                                row.getString("mtrl_be_layer"), row.getString("org_code")));
                        return;
                    }
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3080", row.getString("mtrl_code"),
                            row.getString("mtrl_be_layer"), row.getString("org_code")));
                }
            }
        });
        dataTable.addRows(errExcelTabel.getRows());
    }

    /*
        最终保存验证
     */
    private void judgeMtrlMnPcbFinalSave(DataRow param) {
        // Compares the layers of newly inserted detail rows with all layers defined for the
        // product version. If the version defines no layers, nothing is checked. Otherwise every
        // non-empty mtrl_be_layer must be among them: with layers L1 and L2 defined, a row with L3
        // gives bs.msg.3081 listing L3.
        DataTable wplanMtrlMnPcbDs = param.getObject("bs_wplan_mn_mtrl_pcb", DataTable.class);
        String orgCode = param.getString("org_code");
        String prodCode = param.getString("prod_code");
        String prodVer = param.getString("prod_ver");
        // 标准
        String sql = "select prod_layer \n" +
                "from vi_pcb_prod_layer \n" +
                "where org_code = :org_code \n" +
                "and prod_code = :prod_code \n" +
                "and prod_ver = :prod_ver ";
        DataRow queryParam = DataRowImpl.create();
        queryParam.setString("org_code", orgCode);
        queryParam.setString("prod_code", prodCode);
        queryParam.setString("prod_ver", prodVer);
        DataTable layerTable = masterDaoHelper.select(sql, queryParam);
        if (layerTable.isNotEmpty()) {
            List<String> prodLayerList = layerTable.stream().map(row -> row.getString("prod_layer"))
                    .collect(Collectors.toList());
            if (wplanMtrlMnPcbDs.isNotEmpty()) {
                List<String> mtrlBeLayerList = wplanMtrlMnPcbDs.stream()
                        .filter(row -> row.existsAndNotEmpty("mtrl_be_layer"))
                        .distinct()
                        .map(row -> row.getString("mtrl_be_layer"))
                        .collect(Collectors.toList());
                Set<String> standardProdLayerSet = new HashSet<>(prodLayerList);
                // 获取 mtr_be_layer 中在 standard_prod_layer 中不存在的元素
                List<String> missingElements = mtrlBeLayerList.stream().filter(o -> !standardProdLayerSet.contains(o))
                        .collect(Collectors.toList());
                if (!missingElements.isEmpty()) {
                    String missingCollect = missingElements.stream()
                            .collect(Collectors.joining(messageHelper.get("common.stopsign")));
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3081",
                            prodCode, prodVer, missingCollect));
                }
            }
        }
    }

    /**
     * afterImport uses this to require whole set and panel counts; it is the same test as
     * checkBigDecimal.
     */
    private boolean isIntValue(BigDecimal bs) {
        return NumberUtils.equal(
                bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN),
                bs
        );
    }

    /**
     * 根据check_type获取数据.
     */
    @ResponseBody
    @RequestMapping(value = "/getWplanPcbData", method = RequestMethod.POST)
    public DataRow getWplanData(@RequestBody Params params) {
        // check_type is required (flag 3) and selects the lookup. 2 returns the import-plan items,
        // 3 the SKU check, 5 the default import plan and 6 bsService.judgeMtrlMgType. 1, 4 and 7
        // return null, and any other value throws common.invalid.operator.type.
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        if (checkType == 1) {
            return null;
        } else if (checkType == 2) {
            return getImpDtData(params);
        } else if (checkType == 3) {
            return checkSkuData(params);
        } else if (checkType == 4) {
            return null;
        } else if (checkType == 5) {
            return getDefImpDtData(params);
        } else if (checkType == 6) {
            return bsService.judgeMtrlMgType(params);
        } else if (checkType == 7) {
            return null;
        } else {
            throw new BusinessException(
                    messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type"))
            );
        }
    }



}
