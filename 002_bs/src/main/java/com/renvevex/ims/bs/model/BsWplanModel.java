/*
 * Defines the bs_wplan master data model. It has a joined select, the parallel table bs_wplan_mas
 * that holds pro_code, and child models for bs_wplan_mn_mtrl (bom_side 0), bs_wplan_mn_mtrl_opts
 * and bs_wplan_analy. A save first runs beforeUpdateRow, which assigns wplan_code and checks
 * dates, supplier, phase, quantity, bom_ver and line rows; afterUpdateRow then keeps bs_wplan_mas
 * in step and re-checks the stored lines. The importVerification steps are shared: with isImport
 * "y" they write _error_message_ on rows, and with "n" they throw. POST endpoints build lines from
 * bs_bom, derive child bs_wplan rows from a tree, toggle stock locks with a doc log entry, and
 * change phase_code.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.service.BsWplanService;
import com.renvevex.ims.bs.util.BsLogDto;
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
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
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
import java.util.Date;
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

/**
 * The class declares no mutable fields of its own, only injected services. Handlers work on the
 * row or Params they receive, plus the helpers inherited from MasterDataModel (masterDaoHelper,
 * checkHelper, messageHelper, columnMapHelper, importHelper, requestHelper, uuidHelper).
 */
@DataModel("bs/bsWplan")
public class BsWplanModel extends MasterDataModel {
    /**
     * Only registers configuration. The hooks and endpoints below read the same column names, so
     * renaming a column here means changing them too.
     */
    public BsWplanModel() {

        // The model code bs_wplan also serves as the table or model name in the checkData,
        // updateTable and insertTable calls further down.
        setModelCode("bs_wplan");

        // Every join is a left join, so a bs_wplan row is returned even when a lookup (phase,
        // product, customer, analysis, bs_wplan_mas) is missing; its joined columns are then null.
        // pro_code and pro_name reach the row through bs_wplan_mas. The text has no where clause,
        // and getWplanInfo relies on that when it appends its own "where".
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
                "bs_wplan.bom_ver, \n" +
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
                "bs_wplan.remark, \n" +
                "bs_wplan.created_by, \n" +
                "bs_wplan.created_date, \n" +
                "bs_wplan.updated_by, \n" +
                "bs_wplan.updated_date, \n" +
                "bs_phase.phase_name,  \n" +
                "bs_phase.phase_type,  \n" +
                "vi_bs_prod.prod_name,  \n" +
                "vi_bs_prod.prod_desc,  \n" +
                "vi_bs_prod.prod_model,  \n" +
                "vi_bs_prod.is_use_sku, \n" +
                "vi_bs_prod.is_bomver_ctrl, \n" +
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
                "bs_mtrl_mas.draw_no,  \n" +
                "bs_pro_info.pro_code,  \n" +
                "bs_pro_info.pro_name,  \n" +
                "ims_org.org_name,  \n" +
                "vi_created_name.created_name,  \n" +
                "vi_updated_name.updated_name  \n" +
                "from bs_wplan   \n" +
                "left join ims_org on bs_wplan.org_code = ims_org.org_code  \n" +
                "left join vi_created_name on bs_wplan.created_by=vi_created_name.user_code  \n" +
                "left join vi_updated_name on bs_wplan.updated_by=vi_updated_name.user_code  \n" +
                "left join bs_phase on bs_phase.org_code = bs_wplan.org_code and bs_phase.phase_code = bs_wplan.phase_code  \n" +
                "left join vi_bs_prod on vi_bs_prod.org_code = bs_wplan.org_code and vi_bs_prod.prod_code = bs_wplan.prod_code  \n" +
                "left join bs_cust on bs_cust.cust_code = bs_wplan.cust_code  \n" +
                "left join bs_pt on bs_wplan.org_code = bs_pt.org_code and bs_wplan.pt_code = bs_pt.pt_code  \n" +
                "left join bs_sup on bs_sup.sup_code = bs_wplan.sup_code  \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_wplan.org_code and bs_mtrl_sku_hd.mtrl_code = bs_wplan.prod_code and bs_mtrl_sku_hd.sku_code = bs_wplan.prod_sku_code  \n" +
                "left join bs_wplan_analy on bs_wplan.org_code=bs_wplan_analy.org_code and bs_wplan.wplan_code=bs_wplan_analy.wplan_code  \n" +
                " left join ims_user on ims_user.user_code = bs_wplan_analy.lockstock_user  \n" +
                "left join bs_mtrl_mas on bs_mtrl_mas.mtrl_code = bs_wplan.prod_code and bs_mtrl_mas.org_code = bs_wplan.org_code \n" +
                "left join bs_wplan_mas on bs_wplan_mas.wplan_code = bs_wplan.wplan_code and bs_wplan_mas.org_code = bs_wplan.org_code \n" +
                "left join bs_pro_info on bs_pro_info.pro_code = bs_wplan_mas.pro_code and bs_pro_info.org_code = bs_wplan_mas.org_code \n");

        // afterUpdateRow keeps this table in step. It writes bs_wplan_mas when pro_code has a
        // value and removes it when pro_code is cleared or the bs_wplan row is deleted.
        setParallelTables(new String[] {
                "bs_wplan_mas"
        });

        // The defaults for new rows matter further down: mo_type 0 is outside the 1-or-2 range
        // that requires line rows, and importVerification08 applies its point_str rule only for
        // mo_type 0.
        setDefaultValueProvider((values) -> {
            values.setInt("mo_type", 0);
            values.setInt("wplan_stat", 0);
            values.setString("is_outs", "n");
            values.setString("is_bonded", "n");
            values.setInt("first_bom_side", 0);
            values.setString("is_vm_wplan", "n");
            values.setInt("wplan_src_type", 1);
        });
        // is_bomver_ctrl, listed here beside bs_wplan columns, is a column joined from vi_bs_prod,
        // not a bs_wplan column.
        setUpdateWhereColumns(new String[] {
                "prod_code",
                "is_bomver_ctrl",
                "phase_code",
                "is_bonded",
                "mo_type",
        });
        // Each relation rule ties a column to the named table or view. The value inside
        // CoreUtils.bitOr is passed exactly as written.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        // p_qty must lie between 0 and DbConstants.AMOUNT_MAX_VALUE. On insert, beforeUpdateRow
        // adds a second check that depends on phase_type.
        addVerificationRule(new UpdateNumberVerificationRule("p_qty", 65536L,
                new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));
        // prod_code is checked against the vi_bs_prod view, which is the same source that
        // checkBomVer and getViBsProdByCode read.
        addVerificationRule(
                new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(8201L)));
        // The phase rule validates phase_code on this model. beforeUpdateRow also reads the
        // bs_phase row on insert to get phase_type.
        addVerificationRule(
                new UpdateRelationVerificationRule("phase_code", "bs_phase", CoreUtils.bitOr(32777L)));

        // cust_code is checked against bs_cust. generateSonWplanData copies cust_code and
        // cust_name onto every derived row.
        addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust", CoreUtils.bitOr(9L)));

        // 自动编码列
        setAutoCodeColumns(new String[]{"wplan_code"});

        // pro_code is not a bs_wplan column. It is validated here and stored through the
        // bs_wplan_mas parallel table.
        addVerificationRule(
                new UpdateRelationVerificationRule("pro_code", "bs_pro_info", CoreUtils.bitOr(1L)));

        // Child model for line rows. Its select returns only bom_side 0 and its default provider
        // sets bom_side 0, so rows entered through it stay inside that filter.
        SubDataModel bsWplanMnMtrlModel = new SubDataModel("bs_wplan_mn_mtrl");
        bsWplanMnMtrlModel.setBaseSelectSql("select bs_wplan_mn_mtrl.*,  \n" +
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
                "from bs_wplan_mn_mtrl  \n" +
                "left join ims_org on bs_wplan_mn_mtrl.org_code = ims_org.org_code \n" +
                "left join vi_created_name on bs_wplan_mn_mtrl.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_wplan_mn_mtrl.updated_by=vi_updated_name.user_code \n" +
                "left join bs_wplan on bs_wplan.wplan_code = bs_wplan_mn_mtrl.wplan_code and bs_wplan.org_code = bs_wplan_mn_mtrl.org_code  \n" +
                "left join bs_mtrl on bs_mtrl.org_code = bs_wplan_mn_mtrl.org_code and bs_mtrl.mtrl_code = bs_wplan_mn_mtrl.mtrl_code  \n" +
                "where bs_wplan_mn_mtrl.org_code=:org_code and bs_wplan_mn_mtrl.wplan_code=:wplan_code  \n" +
                "and bs_wplan_mn_mtrl.bom_side=0 ");
        // seq numbers the lines of one bs_wplan row from 1. Option rows point back to a line by
        // this seq, and afterUpdate groups options by it.
        bsWplanMnMtrlModel.setAutoIncColumnCode("seq");
        bsWplanMnMtrlModel.setAutoIncBaseNum(1);
        // mn_src_type 2 and is_main 'y' are only defaults. creatData and the import path take
        // is_main from their source rows.
        bsWplanMnMtrlModel.setDefaultValueProvider((values) -> {
            values.setInt("bom_side", 0);
            values.setInt("mn_src_type", 2);
            values.setString("is_main", "y");
        });
        // imp_code must name a bs_imp row. The same bs_imp table supplies the import layouts read
        // by getWplanData types 2 and 5.
        bsWplanMnMtrlModel.addVerificationRule(
                new UpdateRelationVerificationRule("imp_code", "bs_imp", CoreUtils.bitOr(521L), new String[] {
                        "imp_name"
                }));
        // mtrl_code must exist in bs_mtrl for the line's org_code. The listed names are the
        // bs_mtrl columns that the child select also joins.
        bsWplanMnMtrlModel.addVerificationRule(
                new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                        CoreUtils.bitOr(9L), new String[] {
                                "mtrl_name",
                                "mtrl_desc",
                                "is_led",
                                "is_use_sku",
                                "mtrl_spcl",
                                "mtrl_lev",
                                "munit",
                                "mg_type",
                                "is_use_sku"
                        }));
        // Rows for this child arrive on the master row under the key bs_wplan_mn_mtrl.
        // beforeUpdateRow and afterUpdateRow read them from there.
        add(bsWplanMnMtrlModel);

        // Option rows are keyed by seq and sub_seq. The select joins the parent line on org_code,
        // wplan_code, seq and mtrl_code, and keeps only options whose parent line has bom_side 0.
        SubDataModel bsWplanMnMtrlOptsModel = new SubDataModel("bs_wplan_mn_mtrl_opts");
        bsWplanMnMtrlOptsModel
                .setBaseSelectSql("select bs_wplan_mn_mtrl_opts.* , \n" +
                        "bs_wplan_mn_mtrl.main_code,  \n" +
                        "bs_mtrl.mtrl_desc,  \n" +
                        "bs_mtrl.mtrl_name,  \n" +
                        "bs_sup.sup_name, \n" +
                        "bs_mtrl.is_led, \n" +
                        "bs_mtrl.mtrl_lev,  \n" +
                        "bs_mtrl.mg_type, \n" +
                        "bs_mtrl.is_use_sku, \n" +
                        "bs_mtrl_sku_hd.sku_name,  \n" +
                        "bs_wplan_mn_mtrl.is_main,  \n" +
                        "ims_org.org_name,  \n" +
                        "vi_created_name.created_name, \n" +
                        "vi_updated_name.updated_name  \n" +
                        "from bs_wplan_mn_mtrl_opts \n" +
                        "left join ims_org on bs_wplan_mn_mtrl_opts.org_code = ims_org.org_code \n" +
                        "left join vi_created_name on bs_wplan_mn_mtrl_opts.created_by=vi_created_name.user_code \n" +
                        "left join vi_updated_name on bs_wplan_mn_mtrl_opts.updated_by=vi_updated_name.user_code \n" +
                        "left join bs_sup on bs_sup.sup_code = bs_wplan_mn_mtrl_opts.sup_code \n" +
                        "left join bs_wplan on bs_wplan_mn_mtrl_opts.wplan_code = bs_wplan.wplan_code and bs_wplan_mn_mtrl_opts.org_code = bs_wplan.org_code  \n" +
                        "left join bs_mtrl on bs_mtrl.org_code = bs_wplan_mn_mtrl_opts.org_code and bs_mtrl.mtrl_code = bs_wplan_mn_mtrl_opts.mtrl_code  \n" +
                        "left join bs_wplan_mn_mtrl on bs_wplan_mn_mtrl.org_code = bs_wplan_mn_mtrl_opts.org_code  \n" +
                        "and bs_wplan_mn_mtrl.wplan_code = bs_wplan_mn_mtrl_opts.wplan_code  \n" +
                        "and bs_wplan_mn_mtrl.seq = bs_wplan_mn_mtrl_opts.seq  \n" +
                        "and bs_wplan_mn_mtrl.mtrl_code = bs_wplan_mn_mtrl_opts.mtrl_code  \n" +
                        "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_wplan_mn_mtrl_opts.org_code  \n" +
                        "and bs_mtrl_sku_hd.mtrl_code = bs_wplan_mn_mtrl_opts.mtrl_code  \n" +
                        "and bs_mtrl_sku_hd.sku_code = bs_wplan_mn_mtrl_opts.sku_code  \n" +
                        "where bs_wplan_mn_mtrl_opts.wplan_code = :wplan_code and bs_wplan_mn_mtrl_opts.org_code = :org_code and bs_wplan_mn_mtrl.bom_side = 0 ");

        // seq must match an existing bs_wplan_mn_mtrl row, so a line has to exist before its
        // options.
        bsWplanMnMtrlOptsModel.addVerificationRule(new UpdateRelationVerificationRule("seq", "bs_wplan_mn_mtrl",
                CoreUtils.bitOr(9L)));


        // sub_seq numbers the options under one line from 1.
        bsWplanMnMtrlOptsModel.setAutoIncColumnCode("sub_seq");
        bsWplanMnMtrlOptsModel.setAutoIncBaseNum(1);

        bsWplanMnMtrlOptsModel
                .setDefaultValueProvider(values -> values.setString("force_fp", "n"));
        add(bsWplanMnMtrlOptsModel);

        // bs_wplan_analy holds the is_lockstock flag that wplanLockStock and wplanUnLockStock
        // toggle. The master select also joins it for the mtrlfull and lock columns.
        SubDataModel bsWplanAnalyModel = new SubDataModel("bs_wplan_analy");
        bsWplanAnalyModel.setBaseSelectSql("select bs_wplan_analy.*  \n" +
                "from bs_wplan_analy \n" +
                "left join ims_org on bs_wplan_analy.org_code = ims_org.org_code \n" +
                "left join bs_wplan on bs_wplan.wplan_code = bs_wplan_analy.wplan_code and bs_wplan.org_code = bs_wplan_analy.org_code  \n" +
                "where bs_wplan_analy.wplan_code = :wplan_code \n" +
                "and bs_wplan_analy.org_code = :org_code");
        bsWplanAnalyModel.setDefaultValueProvider(values -> {
            values.setString("is_lockstock", "n");
        });

        add(bsWplanAnalyModel);
    }

    /**
     * Supplies code generation (createCode), line checks, split and tree building, and doc logging
     * for most handlers here.
     */
    @Autowired
    private BsService bsService;

    /**
     * Only creatVmWplan uses this service.
     */
    @Autowired
    private BsWplanService bsWplanService;

    /**
     * Organization parameters. bsp001 gates the phase match on insert; bsp035 gates the bs_mtrl
     * checks in importVerification01 and checkWplanShouldEqMnMtrlIsBonded.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Phase parameters: wmsp0002, mesp0077 and the loss rates mespp0004 to mespp0006 used in
     * creatData.
     */
    @Autowired
    private BsPhasePrmService phasePrmService;

    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        // The update type string is compared with insert, update and delete. At most one of the
        // three flags is true for an event.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        // dataRow is the row as saved. It is passed to the parallel-table calls, which take their
        // keys from it.
        DataRow dataRow = event.getCurrentRow();
        // Only events for this master model are handled; events from the three child models skip
        // every branch.
        if (event.getModel() == this) {
            // Insert Or Update the data into parallel table "bs_wplan_mas"
            if (isInsert && event.getCurrentRow().existsAndNotEmpty("pro_code")) {
                // On insert, bs_wplan_mas is written only when pro_code has a value. A row saved
                // without pro_code gets no parallel row.
                insertOrUpdate("bs_wplan_mas", dataRow);
            }
            if (isUpdate) {
                // On update, a pro_code that is present but empty deletes the parallel row, and a
                // non-empty one writes it. An update that leaves pro_code out does nothing to
                // bs_wplan_mas.
                if (event.getCurrentRow().existsAndIsEmpty("pro_code")) {
                    existsAndDelete("bs_wplan_mas", dataRow);
                }
                if (event.getCurrentRow().existsAndNotEmpty("pro_code")) {
                    insertOrUpdate("bs_wplan_mas", dataRow);
                }
            }

            if (isDelete) {
                // 删除所有的平行表数据
                for (String parallelTableName : getParallelTables()) {
                    // getParallelTables returns the array set in the constructor, so on delete
                    // this loop removes the bs_wplan_mas row.
                    existsAndDelete(parallelTableName, dataRow);
                }
            }

            if (isInsert || isUpdate) {
                // Reads the stored lines for this org_code and wplan_code rather than the incoming
                // ones. It therefore also runs on updates that change only is_bonded or
                // phase_code.
                checkWplanShouldEqMnMtrlIsBonded(event.getCurrentRow());
            }

            if (isInsert) {
                // 新增时校验单身数据
                int moType = event.getCurrentRow().getInt("mo_type");
                String phaseCode = event.getCurrentRow().getString("phase_code");
                String orgCode = event.getCurrentRow().getString("org_code");
                // Only inserts that carry line rows are checked. The lines must be a DataTable
                // stored under bs_wplan_mn_mtrl.
                if (event.getCurrentRow().existsAndNotEmpty("bs_wplan_mn_mtrl")) {
                    DataTable wplanMnMtrl = event.getCurrentRow()
                            .getObject("bs_wplan_mn_mtrl", DataTable.class);
                    // Copies the header prod_code onto every line before the checks run, replacing
                    // any prod_code a line already had.
                    wplanMnMtrl.forEach(row -> {
                        row.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    });
                    // Every step runs with isImport "n", or with no flag. The first failing rule
                    // throws BusinessException and aborts the save instead of setting
                    // _error_message_. The sequence matches creatData except that
                    // importVerification11 is left out.
                    importVerification02(wplanMnMtrl, "n");
                    importVerification03(wplanMnMtrl);
                    importVerification04(wplanMnMtrl, "n");
                    importVerification05(wplanMnMtrl);
                    importVerification06(wplanMnMtrl, "n");
                    importVerification07(wplanMnMtrl, "n");
                    importVerification08(wplanMnMtrl, phaseCode, orgCode, moType, "n");
                    importVerification09(wplanMnMtrl, "n");
                }

            }
        }

    }

    /**
     * Runs for master and child rows. The insert checks, the status checks and the virtual-row
     * release test event.getModel() == this; checkBomVer filters by itself; the line re-check
     * after it does not filter by model.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {

        // The generated code replaces any wplan_code the client sent. It is set before any other
        // step, so the rest of this save works with the final code.
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            // createCode receives only org_code and the rule code BS_WPLAN_CODE. inSertBomTreeData
            // uses the same rule for derived rows.
            DataRow params = new DataRowImpl();
            params.setString("org_code", event.getCurrentRow().getString("org_code"));
            params.setString("dn_rule_code", "BS_WPLAN_CODE");
            event.getCurrentRow().setString("wplan_code", bsService.createCode(params));
        }

        // 新增参数检查
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {

            // 参数pbdate小于等于当前时间，取当前时间加3分钟
            if (event.getCurrentRow().existsAndNotNull("pbdate")
                    && DateTimeUtils.lessEqual(event.getCurrentRow().getDate("pbdate"),
                            masterDaoHelper.getServerDateTime())) {
                // A start time at or before the server time moves to the server time plus 3
                // minutes. Example: server 10:00 with pbdate 09:30 or 10:00 gives 10:03, while
                // pbdate 10:01 is kept.
                event.getCurrentRow().setDate("pbdate", DateTimeUtils
                        .addMinutes(masterDaoHelper.getServerDateTime(), 3));
            }

            // 参数pedate验证
            if (event.getCurrentRow().existsAndNotNull("pedate")) {
                // Runs after the pbdate adjustment, so pedate is compared with the possibly moved
                // start. The check type 517 is passed as written.
                checkHelper.checkDateDataRow(event.getCurrentRow(), "pedate", 517L, event.getCurrentRow().getDate("pbdate"));
            }

            // 参数delivery_date验证
            if (event.getCurrentRow().existsAndNotNull("delivery_date")) {
                // delivery_date follows the same rule as pedate and uses the same adjusted pbdate.
                checkHelper.checkDateDataRow(event.getCurrentRow(), "delivery_date", 517L, event.getCurrentRow().getDate("pbdate"));
            }

            // 判断bs_mtrl_sku_hd 的值是否存在
            if (event.getCurrentRow().existsAndNotEmpty("prod_sku_code")) {
                // bs_mtrl_sku_hd is keyed by mtrl_code and sku_code, as the base select's join
                // shows. The product and SKU codes are copied under those names on the row being
                // saved before checkData, and the copies stay on the row.
                event.getCurrentRow().setString("mtrl_code", event.getCurrentRow().getString("prod_code"));
                event.getCurrentRow().setString("sku_code", event.getCurrentRow().getString("prod_sku_code"));
                checkHelper.checkData("bs_mtrl_sku_hd", event.getCurrentRow(), 9L);
            }

            // check bs_pt
            if (event.getCurrentRow().existsAndNotEmpty("pt_code")) {
                // pt_code is optional. When given, the row's org_code and pt_code must match a
                // bs_pt entry.
                checkHelper.checkData("bs_pt", event.getCurrentRow(), 9L);
            }

            // check bs_sup
            if ("y".equals(event.getCurrentRow().getString("is_outs"))) {
                // With is_outs 'y', sup_code must be sent and non-empty and must then exist in
                // bs_sup. A missing column and an empty value raise different messages.
                if (event.getCurrentRow().notExists("sup_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec",
                            new Object[] {messageHelper.get("column.sup_code")}));
                } else if (event.getCurrentRow().existsAndIsEmpty("sup_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{
                            messageHelper.get("column.sup_code")
                    }));
                } else {
                    checkHelper.checkData("bs_sup", event.getCurrentRow(), 9L);
                }
            } else {
                // With any other is_outs value, a non-empty sup_code is rejected. The message
                // names is_outs with its display value and sup_code.
                if (event.getCurrentRow().existsAndNotEmpty("sup_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty",
                            new Object[]{
                                    messageHelper.getColumn("is_outs"),
                                    columnMapHelper.getColumnValueName("is_outs",
                                            event.getCurrentRow().getString("is_outs")),
                                    messageHelper.getColumn("sup_code")
                            }));
                }
            }


            // bsp001 == 1 with a phase_code forces phase_code to equal the phase_code on the
            // product's bs_mtrl row. prod_code is passed into the mtrl_code slot for that lookup.
            int bsp001Value = bsOrgPrmService.getInt(event.getCurrentRow().getString("org_code"), "bsp001",
                    true);
            if (1 == bsp001Value && event.getCurrentRow().existsAndNotEmpty("phase_code")) {
                // 校验阶别是否等于料件阶别
                DataRow mtrlParam = DataRowImpl.create();
                mtrlParam.setString("mtrl_code", event.getCurrentRow().getString("prod_code"));
                mtrlParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);
                // The bs_mtrl row's phase_code may be null. String.equals then returns false, and
                // the insert fails with bs.msg.0772.
                if (!event.getCurrentRow().getString("phase_code")
                        .equals(mtrlDt.getString("phase_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0772",
                            new Object[] {event.getCurrentRow().getString("prod_code"),
                                    event.getCurrentRow().getString("phase_code")}));
                }
            }
            // 根据阶别管控计划量
            String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
            // Both values come through getStringOrOld. The phase lookup below must succeed, or the
            // insert fails inside checkData.
            String phaseCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code");

            DataRow phasParams = DataRowImpl.create();
            phasParams.setString("model_code", "bs_phase");
            phasParams.setLong("check_type", 1L);
            phasParams.setString("org_code", orgCode);
            phasParams.setString("phase_code", phaseCode);
            // phase_type decides two things below: which p_qty check applies, and whether
            // first_bom_side is kept.
            DataRow phaseRow = checkHelper.checkData(phasParams);

            int phaseType = phaseRow.getInt("phase_type");
            // phase_type 2 uses check type 33280 and every other phase uses 512. Both values are
            // passed as written.
            if (2 == phaseType) {
                checkHelper.checkNumberDataRow(event.getCurrentRow(), "p_qty",
                        33280L);
            } else {
                checkHelper.checkNumberDataRow(event.getCurrentRow(), "p_qty",
                        512L);
            }

            if (2 != phaseType) {
                // Only phase_type 2 keeps a first_bom_side sent by the client. Every other phase
                // stores 0, whatever was sent.
                event.getCurrentRow().setInt("first_bom_side", 0);
            }

            // mo_type 1 or 2 needs at least one line row in the same save. judeMoTyeToBsMnMtrl
            // then receives prod_code, mo_type and those lines under the key bs_mn_mtrl.
            boolean moTypeJudge = 1 == event.getCurrentRow().getInt("mo_type")
                    || 2 == event.getCurrentRow().getInt("mo_type");
            if (moTypeJudge) {
                // mo_type为1或2时单身不能为空
                if (event.getCurrentRow().notExistsOrIsEmpty("bs_wplan_mn_mtrl")) {
                    // The message shows the display name of the mo_type value from
                    // columnMapHelper, not the raw number.
                    String moTypeValue = columnMapHelper.getColumnValueName("mo_type",
                            event.getCurrentRow().getInt("mo_type"));
                    throw new BusinessException(
                            messageHelper.getAsFormat("bs.msg.0930", new Object[] {moTypeValue}));
                } else {
                    DataRow params = DataRowImpl.create();
                    params.setString("prod_code",
                            event.getCurrentRow().getString("prod_code"));
                    params.setObject("bs_mn_mtrl",
                            event.getCurrentRow().getObject("bs_wplan_mn_mtrl"));
                    params.setInt("mo_type", event.getCurrentRow().getInt("mo_type"));
                    // The service applies its mo_type rules to the submitted lines. A failure is
                    // expected to surface as an exception that aborts the save.
                    bsService.judeMoTyeToBsMnMtrl(params);
                }
            }
        }

        // bom版本号检查
        checkBomVer(event);

        // updateFlag is reused by the status check further down; delFlag joins it there.
        boolean updateFlag = "update".equals(event.getUpdateType());

        // bm_mtrl更改检查
        if (updateFlag && (event.getCurrentRow().existsAndNotEmpty("bs_wplan_mn_mtrl") || event
                .getCurrentRow().existsAndNotEmpty("mo_type"))) {
            // Unlike the insert branch, this block does not test event.getModel(). It applies to
            // any updated row that carries bs_wplan_mn_mtrl or mo_type, and mo_type falls back to
            // the stored value when not sent.
            int moType = DataRowUtils.getIntOrOld(event.getCurrentRow(), "mo_type");
            String wplanMnMtrlSql = "select \n"
                    + "org_code, \n"
                    + "wplan_code, \n"
                    + "seq, \n"
                    + "bom_side, \n"
                    + "mtrl_code, \n"
                    + "dosage, \n"
                    + "nn_qty, \n"
                    + "tn_qty, \n"
                    + "nn_qty_s, \n"
                    + "tn_qty_s, \n"
                    + "is_main, \n"
                    + "main_code, \n"
                    + "point_str \n"
                    + "from bs_wplan_mn_mtrl \n"
                    + "where org_code = :org_code \n"
                    + "and wplan_code = :wplan_code";
            DataRow mtrlParam = DataRowImpl.create();
            // The stored lines are looked up by old_org_code and old_wplan_code, the key the row
            // had before this update.
            mtrlParam.setString("org_code", event.getCurrentRow().getString("old_org_code"));
            mtrlParam.setString("wplan_code", event.getCurrentRow().getString("old_wplan_code"));
            DataTable bsWplanMnMtrlTable = masterDaoHelper.select(wplanMnMtrlSql, mtrlParam);
            // 如果mo_type 2 1 没数据提示
            boolean moTypeChange = (2 == moType || 1 == moType);
            // Example: changing mo_type to 1 with no incoming lines and none stored throws
            // bs.msg.0930. If lines are stored, those stored lines are validated instead.
            if (moTypeChange) {
                // 待保存的单身和原单身都没有数据
                if (event.getCurrentRow().notExistsOrIsEmpty("bs_wplan_mn_mtrl")
                        && bsWplanMnMtrlTable.isEmpty()) {
                    String moTypeValue = columnMapHelper.getColumnValueName("mo_type", moType);
                    throw new BusinessException(
                            messageHelper.getAsFormat("bs.msg.0930", new Object[] {moTypeValue}));
                } else {
                    DataRow params = DataRowImpl.create();
                    params.setString("prod_code",
                            DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    params.setInt("mo_type", moType);
                    // When incoming lines exist they are validated instead of the stored set, so
                    // only the submitted lines reach the service.
                    if (event.getCurrentRow().existsAndNotEmpty("bs_wplan_mn_mtrl")) {
                        params.setObject("bs_mn_mtrl",
                                event.getCurrentRow().getObject("bs_wplan_mn_mtrl"));
                    } else {
                        params.setObject("bs_mn_mtrl", bsWplanMnMtrlTable);
                    }
                    // Same service as on insert. Here prod_code also falls back to the stored
                    // value when the update does not change it.
                    bsService.judeMoTyeToBsMnMtrl(params);
                }
            }
        }

        boolean delFlag = "delete".equals(event.getUpdateType());

        boolean resultFlag = updateFlag || delFlag;
        // Update and delete both require the stored master row to exist with wplan_stat 0.
        // org_code and wplan_code are read through getStringOrOld.
        if (event.getModel() == this && resultFlag) {
            DataRow wplanRow = DataRowImpl.create();
            wplanRow.setString("org_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
            wplanRow.setString("wplan_code",
                    DataRowUtils.getStringOrOld(event.getCurrentRow(), "wplan_code"));
            checkHelper.checkStat(
                    checkHelper.checkData("bs_wplan", wplanRow, 1L),
                    "wplan_code", "wplan_stat", 0);
        }

        // Deleting a row with is_vm_wplan 'y' releases the rows that referred to it. Every
        // bs_wplan row in the org whose vm_wplan_code equals the deleted code returns to
        // wplan_stat 0 with vm_wplan_code cleared.
        if (event.getModel() == this && delFlag) {
            // 删除虚拟工单时，将原工单的状态重置为初始态
            String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
            String wplanCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "wplan_code");

            DataRow wplanParam = DataRowImpl.create();
            wplanParam.setString("model_code", "bs_wplan");
            wplanParam.setLong("check_type", 1L);
            wplanParam.setString("org_code", orgCode);
            wplanParam.setString("wplan_code", wplanCode);
            DataRow wplanRow = checkHelper.checkData(wplanParam);

            // Rows that are not virtual skip the release. The update may match zero rows, which is
            // not an error.
            if ("y".equals(wplanRow.getString("is_vm_wplan"))) {
                String updateSql = "update bs_wplan set wplan_stat=0, vm_wplan_code=null where "
                        + "org_code = :org_code and vm_wplan_code = :wplan_code";
                DataRow updateParam = DataRowImpl.create();
                updateParam.setString("org_code", orgCode);
                updateParam.setString("wplan_code", wplanCode);
                masterDaoHelper.update(updateSql, updateParam);
            }
        }

    }

    /**
     * For each inserted or updated master row that carried bs_wplan_mn_mtrl_opts, reads all stored
     * options and their lines. For each seq, the sum of sku_mn_qty must equal the line's tn_qty.
     * Example: options 30 and 70 under a line with tn_qty 100 pass; 30 and 60 throw bs.msg.2306
     * with the material code, 90 and 100.
     */
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        for (DataRow wplanRow :
                dataTable.getRows()) {
            // _update_type_ carries insert, update or delete for each row. Deleted rows are not
            // checked.
            boolean wplanRowIsUpdateOrAdd = "insert".equals(wplanRow.getString("_update_type_"))
                    || "update".equals(wplanRow.getString("_update_type_"));
            if (wplanRowIsUpdateOrAdd && wplanRow.existsAndNotEmpty("bs_wplan_mn_mtrl_opts")) {
                // 按seq分组 核对seq下的sku_mn_qty合计与tn_qty是否一致
                String mnOptsSql = "select \n"
                        + "org_code, \n"
                        + "wplan_code, \n"
                        + "seq, \n"
                        + "sub_seq, \n"
                        + "mtrl_code, \n"
                        + "lotno, \n"
                        + "sku_code, \n"
                        + "sku_grp_code, \n"
                        + "sup_code, \n"
                        + "sku_mn_qty, \n"
                        + "force_fp \n"
                        + "from bs_wplan_mn_mtrl_opts  \n"
                        + "where bs_wplan_mn_mtrl_opts.org_code = :org_code  \n"
                        + "and bs_wplan_mn_mtrl_opts.wplan_code = :wplan_code";
                DataRow mnOptsParam = DataRowImpl.create();
                mnOptsParam.setString("org_code", DataRowUtils.getStringOrOld(wplanRow, "org_code"));
                mnOptsParam.setString("wplan_code", DataRowUtils.getStringOrOld(wplanRow, "wplan_code"));
                // Options are read from the database, not from the submitted rows. The check
                // therefore covers every stored option of the row, including ones not sent in this
                // save.
                DataTable mnOptsTable = masterDaoHelper.select(mnOptsSql, mnOptsParam);

                // seq is read through getLongOrOld, and rows with the same seq form one group. The
                // group's values are not reused; only the keys drive the loop.
                Map<Long, List<DataRowImpl>> seqMap =
                        mnOptsTable.stream().collect(Collectors.groupingBy(o -> DataRowUtils.getLongOrOld(o, "seq")));
                Set<Long> seqKey = seqMap.keySet();

                for (Long seq : seqKey) {
                    String mnMtrlSql = "select \n"
                            + "org_code, \n"
                            + "wplan_code, \n"
                            + "seq, \n"
                            + "bom_side, \n"
                            + "mtrl_code, \n"
                            + "dosage, \n"
                            + "nn_qty, \n"
                            + "tn_qty, \n"
                            + "nn_qty_s, \n"
                            + "tn_qty_s, \n"
                            + "is_main, \n"
                            + "main_code, \n"
                            + "point_str \n"
                            + "from bs_wplan_mn_mtrl \n"
                            + "where bs_wplan_mn_mtrl.org_code = :org_code  \n"
                            + "and bs_wplan_mn_mtrl.wplan_code = :wplan_code  \n"
                            + "and bs_wplan_mn_mtrl.seq = :seq  ";
                    DataRow mnMtrlParam = DataRowImpl.create();
                    mnMtrlParam.setString("org_code", DataRowUtils.getStringOrOld(wplanRow, "org_code"));
                    mnMtrlParam.setString("wplan_code", DataRowUtils.getStringOrOld(wplanRow, "wplan_code"));
                    mnMtrlParam.setLong("seq", seq);
                    // One line is read per seq, so a row with many option groups issues one query
                    // per group.
                    DataRow mnMtrlRow = masterDaoHelper.selectOne(mnMtrlSql, mnMtrlParam);
                    // An option group whose seq has no line row is skipped, not reported.
                    if (mnMtrlRow == null) {
                        continue;
                    }

                    // tn_qty is the line's total quantity, the same value creatData computes with
                    // loss included.
                    BigDecimal tnQty = mnMtrlRow.getNumeric("tn_qty");

                    // The sum starts at BigDecimal.ZERO and adds every option whose seq matches
                    // this group.
                    BigDecimal sumSkuMnQty = mnOptsTable.stream()
                            .filter(o -> seq == o.getLong("seq"))
                            .map(o -> o.getNumeric("sku_mn_qty"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    // NumberUtils.notEqual compares the two amounts. Any difference throws, which
                    // stops the check of the remaining groups and rows.
                    if (NumberUtils.notEqual(sumSkuMnQty, tnQty)) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2306", new Object[]{
                                mnMtrlRow.getString("mtrl_code"), sumSkuMnQty, tnQty
                        }));
                    }
                }

            }
        }
    }

    /**
     * Only imports whose model_code is bs_wplan_mn_mtrl and whose step is "import" take the custom
     * path; all others go to importHelper or the base class. The custom path lets the base import
     * parse the sheet, then numbers the rows, groups them by main_code, and runs the verification
     * chain in "y" mode so each problem lands in the row's _error_message_.
     */
    @Override
    protected DataRow internalImportData(DataRow params) {
        if (params.notExists("model_code") || !"bs_wplan_mn_mtrl".equals(params.getString("model_code"))) {
            // 非单身模型走默认导入流程
            return importHelper.importData(this, params);
        }

        // Any other step for the line model falls through to super.internalImportData at the end,
        // unchanged.
        if ("import".equals(params.getString("step"))) {
            // 单头表单数据
            DataRowImpl mnMtrlForm = CoreUtils.jsonToObject(params.getString("formData"),
                    DataRowImpl.class);

            // Records each mtrl_code,main_code key already seen by the duplicate check further
            // down. The stored value is always null; only the keys matter.
            Map<String, String> map = new HashMap<>(16);
            String orgCode = mnMtrlForm.getString("org_code");
            String prodCode = mnMtrlForm.getString("prod_code");
            String phaseCode = mnMtrlForm.getString("phase_code");
            mnMtrlForm.getNumeric("p_qty");
            // phase_type and mo_type are read from the form, not looked up. The form must
            // therefore already carry the phase's type.
            int phaseType = mnMtrlForm.getInt("phase_type");
            int moType = mnMtrlForm.getInt("mo_type");
            String isBonded = mnMtrlForm.getString("is_bonded");

            // Both parameters are read once here and passed to importVerification01 for every row.
            int wmsp0002Vaule = phasePrmService.getInt(orgCode, phaseCode, "wmsp0002",
                    true);
            int bsp035Value = bsOrgPrmService.getInt(orgCode, "bsp035",
                    true);
            // point_1 and point_2 are the split and range characters handed to bsExplainPointStr
            // in importVerification10.
            String point1 = params.getString("point_1");
            String point2 = params.getString("point_2");

            // 调用基类import方法
            params.setString("org_code", orgCode);
            // org_code from the header form is placed on params before the base import runs. The
            // rows come back in result_data.
            DataRow result = super.internalImportData(params);
            DataTable resultDataRows = result.getObject("result_data",
                    DataTable.class);
            // seq follows the order of result_data and starts at 1, before any grouping or
            // filtering. Rows dropped later still leave their numbers used.
            AtomicInteger seq = new AtomicInteger(1);
            resultDataRows.forEach(row -> {
                //生成排序码
                row.setLong("seq", seq.getAndIncrement());
            });

            DataTable finalImportTable = new DataTable();
            // Collectors.groupingBy throws NullPointerException for a null main_code, so every row
            // needs one. A group with any row already in error is left out of finalImportTable,
            // and none of its rows is checked further. Example: main_code M with rows A (valid)
            // and B (error) means neither is verified below.
            Map<String, List<DataRowImpl>> mainCodeMap =
                    resultDataRows.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
            Set<String> mainCodeKeys = mainCodeMap.keySet();
            for (
                    String mainCode : mainCodeKeys) {

                List<DataRowImpl> dataRows = mainCodeMap.get(mainCode);
                boolean haveErrorMessage = dataRows.stream()
                        .anyMatch(o -> o.existsAndNotEmpty("_error_message_"));
                if (haveErrorMessage) {
                    continue;
                }
                // nn_qty_s and tn_qty_s hold the group totals. Example: a main row with nn_qty 200
                // and a second row with 0 give nn_qty_s 200 on both.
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
                // Only error-free groups enter finalImportTable. Group order follows the HashMap's
                // key order, not the sheet.
                finalImportTable.addRows(dataRows);
            }

            // Every kept row gets the header prod_code and phase_code. importVerification10 later
            // reads phase_code from the first row.
            finalImportTable.forEach(row -> {
                row.setString("prod_code", prodCode);
                row.setString("phase_code", phaseCode);
            });

            // 定位编号必填验证
            finalImportTable.forEach(row -> {
                // With phase_type 2 a row must carry a point_str column. notExists tests only that
                // the column exists, so a point_str that is present but empty passes here.
                if (2 == phaseType && row.notExists("point_str")) {
                    String errMsg = messageHelper
                            .getAsFormat("common.ui.import.key.column.spec", new Object[]{
                                    messageHelper.get("column.point_str")
                            });
                    row.setString("_error_message_", errMsg);
                }
            });

            // Row-level bs_mtrl check. org_code is copied onto the row first because the check
            // reads the row. Any exception becomes the row's message, so one bad row does not stop
            // the loop.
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

            // Service checks 06 and 07 run on the unmarked rows. Their wrappers move the marked
            // rows to the end of finalImportTable.
            importVerification06(finalImportTable, "y");

            importVerification07(finalImportTable, "y");

            // Second pass of the main-code rule. importVerification03(DataRow) returns early for
            // rows the service steps have just marked.
            for (int i = 0; i < finalImportTable.size(); i++) {
                DataRowImpl currentRow = (DataRowImpl) finalImportTable.get(i);
                if (!currentRow.existsAndNotEmpty("_error_message_")) {
                    try {
                        importVerification03(currentRow);
                    } catch (Exception e) {
                        String errorMessage = e.getMessage();
                        currentRow.setString("_error_message_", errorMessage);
                    }
                }
            }

            // 料号+主料号重复验证
            List<DataRowImpl> notErrList =
                    finalImportTable.stream().filter(o -> o.notExistsOrIsEmpty("_error_message_"))
                            .sorted(Comparator.comparing(o -> o.getString("is_main"),
                                    Comparator.reverseOrder()))
                            .collect(Collectors.toList());
            // Rows are visited with is_main 'y' first, because reverse order puts "y" before "n".
            // For a repeated mtrl_code,main_code pair, the first row keeps the key and every later
            // row gets common.record.multi.column.exists. Example: two rows A/A, one main and one
            // not: the non-main row is marked.
            for (DataRowImpl dt : notErrList) {
                List<String> columnCodes = new ArrayList<>();
                if (dt.existsAndNotEmpty("mtrl_code")) {
                    columnCodes.add("mtrl_code");
                }
                if (dt.existsAndNotEmpty("main_code")) {
                    columnCodes.add("main_code");
                }
                // The key joins the raw values with a comma. StringBuilder writes a null code as
                // "null", so two rows both lacking main_code still collide.
                StringBuilder key = new StringBuilder();
                key.append(dt.getString("mtrl_code")).append(",").append(dt.getString("main_code"));
                // unique names only the columns that have values. It is the text placed into the
                // message.
                String unique = checkHelper.getColumnNameAndValue(dt,
                        columnCodes.toArray(new String[columnCodes.size()]));
                if (map.containsKey(key.toString())) {
                    if ("n".equals(dt.getString("is_main"))) {
                        String errorMessage = messageHelper
                                .getAsFormat("common.record.multi.column.exists",
                                        new Object[]{unique});
                        dt.setString("_error_message_", errorMessage);
                    } else {
                        String errorMessage = messageHelper
                                .getAsFormat("common.record.multi.column.exists",
                                        new Object[]{unique});
                        dt.setString("_error_message_", errorMessage);
                    }
                } else {
                    map.put(key.toString(), null);
                }
            }

            // Remaining checks in order: service checks 02 and 04, point_str rules 08 and 09,
            // location numbers 10, and the mtrl_spcl rules 12. Each check leaves already-marked
            // rows alone.
            importVerification02(finalImportTable, "y");
            importVerification04(finalImportTable, "y");

            importVerification08(finalImportTable, phaseCode, orgCode, moType, "y");

            importVerification09(finalImportTable, "y");

            importVerification10(finalImportTable, prodCode, orgCode, point1, point2);
            importVerification12(finalImportTable, phaseType);

            // After rebuildResult, a zero total_error_count attaches the parsed header form under
            // bs_wplan_mn_mtrl. Any error, or a missing count, leaves it off.
            importHelper.rebuildResult(params, result);
            if (result.existsAndNotEmpty("total_error_count")
                    && result.getLong("total_error_count") == 0) {
                result.setObject("bs_wplan_mn_mtrl", mnMtrlForm);
            }
            return result;
        }

        // 对于单身模型调用默认的处理流程
        return super.internalImportData(params);

    }

    /**
     * Applies only when org parameter bsp035 is 2, phase parameter wmsp0002 is 1 and stored lines
     * exist. Each stored line is checked against bs_mtrl with a check type chosen by is_bonded
     * ('y' or anything else). The first three failure messages are joined line by line into one
     * BusinessException.
     */
    private void checkWplanShouldEqMnMtrlIsBonded(DataRow param) {
        // All four keys go through getStringOrOld, so an update that changes only some of them
        // still uses the full key and the current bonded flag.
        String orgCode = DataRowUtils.getStringOrOld(param, "org_code");
        String wplanCode = DataRowUtils.getStringOrOld(param, "wplan_code");
        String phaseCode = DataRowUtils.getStringOrOld(param, "phase_code");
        String isBonded = DataRowUtils.getStringOrOld(param, "is_bonded");

        int wmsp0002 = phasePrmService.getInt(orgCode, phaseCode, "wmsp0002", true);
        int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035",
                true);
        DataRow wplanMnParam = DataRowImpl.create();
        wplanMnParam.setString("org_code", orgCode);
        wplanMnParam.setString("wplan_code", wplanCode);

        String mnMtrlSql = "select \n"
                + "org_code, \n"
                + "wplan_code, \n"
                + "seq, \n"
                + "bom_side, \n"
                + "mtrl_code, \n"
                + "dosage, \n"
                + "nn_qty, \n"
                + "tn_qty, \n"
                + "nn_qty_s, \n"
                + "tn_qty_s, \n"
                + "is_main, \n"
                + "main_code, \n"
                + "point_str \n"
                + "from bs_wplan_mn_mtrl \n"
                + "where org_code = :org_code and wplan_code = :wplan_code";

        // The lines come from the table, so checks run against what is stored, not against rows
        // still held in the event.
        DataTable dsWplanMnMtrl = masterDaoHelper.select(mnMtrlSql, wplanMnParam);
        if (2 == bsp035 && 1 == wmsp0002 && dsWplanMnMtrl.isNotEmpty()) {
            StringBuilder errorMsg = new StringBuilder();
            AtomicInteger errorCountAto = new AtomicInteger();
            if ("y".equals(isBonded)) {
                dsWplanMnMtrl.forEach(row -> {
                    try {
                        checkHelper.checkData("bs_mtrl", row,
                                4194305L);
                    } catch (Exception e) {
                        // incrementAndGet starts at 1, so messages 1 to 3 are kept. Later failures
                        // are counted but not shown; any failure at all still throws.
                        if (errorCountAto.incrementAndGet() <= 3) {
                            if (errorMsg.length() > 0) {
                                errorMsg.append("\n");
                            }
                            errorMsg.append(messageHelper.getAsFormat("bs.msg.2944", new Object[]{
                                    row.getString("mtrl_code")
                            }));
                        }
                    }
                });
            } else {
                dsWplanMnMtrl.forEach(row -> {
                    try {
                        checkHelper.checkData("bs_mtrl", row,
                                8388609L);
                    } catch (Exception e) {
                        if (errorCountAto.incrementAndGet() <= 3) {
                            if (errorMsg.length() > 0) {
                                errorMsg.append("\n");
                            }
                            errorMsg.append(messageHelper.getAsFormat("bs.msg.2944", new Object[]{
                                    row.getString("mtrl_code")
                            }));
                        }
                    }
                });
            }
            // A single exception carries the collected messages, so every failing line is counted
            // before the save is refused.
            if (errorMsg.length() > 0) {
                throw new BusinessException(errorMsg.toString());
            }
        }
    }


    /**
     * 根据wplan_code获取工单数据
     *
     * @param params wplan_code
     * @return DataRow
     */
    private DataRow getWplanInfo(final Params params) {
        // Returns candidate bs_wplan rows: same org, wplan_stat 0, mo_type 0 or 3, is_vm_wplan
        // 'n', no vm_wplan_code, and at least one line. Each candidate carries its lines and
        // options. When wplan_code_list names codes already chosen, those are removed, and only
        // candidates matching the first chosen code's phase_code and mo_type remain.
        DataRow result = new DataRowImpl();
        String wplanCodeListString = params.getString("wplan_code_list");
        // wplan_code_list must be present. An empty value splits into a single "" element, which
        // the contains("") test below treats as "nothing chosen". Example: "" gives [""] and the
        // full list; "W1,W2" filters on W1.
        String[] wplanCodeArry = wplanCodeListString.split(",");
        List<String> wplanCodeList = Arrays.asList(wplanCodeArry);

        StringBuilder sql = new StringBuilder();
        // The base select has no where clause, so the conditions are appended starting with where.
        sql.append(getBaseSelectSql());
        sql.append(" where bs_wplan.org_code=:org_code \n ");
        sql.append(" and bs_wplan.wplan_stat=0 \n");
        sql.append(" and bs_wplan.mo_type in (0, 3) \n");
        sql.append(" and bs_wplan.is_vm_wplan = 'n' \n");
        sql.append(" and bs_wplan.vm_wplan_code is null \n");

        DataRow wplanParam = DataRowImpl.create();
        wplanParam.setString("org_code", params.getString("org_code"));

        // Only org_code is bound here. The status, type and virtual-row filters are literal in the
        // SQL text.
        DataTable dsWplan = masterDaoHelper.select(sql.toString(), wplanParam);

        // 工单数据
        List<String> wplanList = dsWplan.stream().map(o -> o.getString("wplan_code"))
                .collect(Collectors.toList());
        // The candidate codes become the :wplan_code_list parameter for both the line query and
        // the option query.
        wplanParam.setObject("wplan_code_list", wplanList);
        if (wplanList.isEmpty()) {
            wplanList.add("");
        }

        String wplanMnMtrlSql = "select bs_wplan_mn_mtrl.*,  \n" +
                "bs_mtrl.mtrl_name,  \n" +
                "bs_mtrl.mtrl_desc,  \n" +
                "bs_mtrl.mtrl_spcl,  \n" +
                "bs_mtrl.mtrl_lev,  \n" +
                "bs_mtrl.munit,  \n" +
                "bs_mtrl.is_led,  \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name  \n" +
                "from bs_wplan_mn_mtrl  \n" +
                "left join ims_org on bs_wplan_mn_mtrl.org_code = ims_org.org_code \n" +
                "left join vi_created_name on bs_wplan_mn_mtrl.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_wplan_mn_mtrl.updated_by=vi_updated_name.user_code \n" +
                "left join bs_wplan on bs_wplan.wplan_code = bs_wplan_mn_mtrl.wplan_code and bs_wplan.org_code = bs_wplan_mn_mtrl.org_code  \n" +
                "left join bs_mtrl on bs_mtrl.org_code = bs_wplan_mn_mtrl.org_code and bs_mtrl.mtrl_code = bs_wplan_mn_mtrl.mtrl_code  \n" +
                "where bs_wplan_mn_mtrl.org_code=:org_code and bs_wplan_mn_mtrl.wplan_code in (:wplan_code_list)  ";

        // Lines for all candidates are fetched in one query and then split per row in memory
        // below.
        DataTable dsWplanMnMtrl = masterDaoHelper.select(wplanMnMtrlSql, wplanParam);

        String wplanMnMtrlOptsSql = "select bs_wplan_mn_mtrl_opts.* , \n" +
                "bs_wplan_mn_mtrl.main_code,  \n" +
                "bs_mtrl.mtrl_desc,  \n" +
                "bs_mtrl.mtrl_name,  \n" +
                "bs_sup.sup_name, \n" +
                "bs_mtrl_sku_hd.sku_name,  \n" +
                "bs_wplan_mn_mtrl.is_main,  \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name  \n" +
                "from bs_wplan_mn_mtrl_opts \n" +
                "left join ims_org on bs_wplan_mn_mtrl_opts.org_code = ims_org.org_code \n" +
                "left join vi_created_name on bs_wplan_mn_mtrl_opts.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_wplan_mn_mtrl_opts.updated_by=vi_updated_name.user_code \n" +
                "left join bs_wplan on bs_wplan_mn_mtrl_opts.wplan_code = bs_wplan.wplan_code and bs_wplan_mn_mtrl_opts.org_code = bs_wplan.org_code  \n" +
                "left join bs_sup on  bs_sup.sup_code = bs_wplan_mn_mtrl_opts.sup_code \n" +
                "left join bs_mtrl on bs_mtrl.org_code = bs_wplan_mn_mtrl_opts.org_code and bs_mtrl.mtrl_code = bs_wplan_mn_mtrl_opts.mtrl_code  \n" +
                "left join bs_wplan_mn_mtrl on bs_wplan_mn_mtrl.org_code = bs_wplan_mn_mtrl_opts.org_code  \n" +
                "and bs_wplan_mn_mtrl.wplan_code = bs_wplan_mn_mtrl_opts.wplan_code  \n" +
                "and bs_wplan_mn_mtrl.seq = bs_wplan_mn_mtrl_opts.seq  \n" +
                "and bs_wplan_mn_mtrl.mtrl_code = bs_wplan_mn_mtrl_opts.mtrl_code  \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_wplan_mn_mtrl_opts.org_code  \n" +
                "and bs_mtrl_sku_hd.mtrl_code = bs_wplan_mn_mtrl_opts.mtrl_code  \n" +
                "and bs_mtrl_sku_hd.sku_code = bs_wplan_mn_mtrl_opts.sku_code  \n" +
                "where bs_wplan_mn_mtrl_opts.wplan_code in (:wplan_code_list) \n and bs_wplan_mn_mtrl_opts.org_code = :org_code";

        // Options are fetched the same way, with their parent line's main_code and is_main joined
        // in.
        DataTable dsWplanMnMtrlOpts = masterDaoHelper.select(wplanMnMtrlOptsSql, wplanParam);

        // Lines and options are matched to each row by wplan_code. Rows without any line are
        // dropped, even if they have options.
        DataTable wplanTable = new DataTable();
        dsWplan.forEach(wplanRow -> {
            List<DataRowImpl> dsWplanMnMtrlList = dsWplanMnMtrl.stream()
                    .filter(o -> wplanRow.getString("wplan_code").equals(o.getString("wplan_code")))
                    .collect(Collectors.toList());
            List<DataRowImpl> dsWplanMnMtrlOptsList = dsWplanMnMtrlOpts.stream()
                    .filter(o -> wplanRow.getString("wplan_code").equals(o.getString("wplan_code")))
                    .collect(Collectors.toList());
            if (dsWplanMnMtrlList.size() > 0) {
                wplanRow.setObject("bs_wplan_mn_mtrl", dsWplanMnMtrlList);
                wplanRow.setObject("bs_wplan_mn_mtrl_opts", dsWplanMnMtrlOptsList);
                wplanTable.add(wplanRow);
            }
        });

        // 排除已选工单，只保留与首个已选工单阶别和类型相同的工单
        if (wplanCodeList.size() > 0 && !wplanCodeList.contains("")) {
            // The first chosen code must be among the kept candidates; otherwise get(0) on the
            // empty filtered list throws IndexOutOfBoundsException. That row's mo_type and
            // phase_code become the filter.
            int moType = wplanTable.stream().filter(o -> wplanCodeList.get(0).equals(o.getString("wplan_code")))
                    .collect(Collectors.toList()).get(0).getInt("mo_type");
            String phaseCode = wplanTable.stream().filter(o -> wplanCodeList.get(0).equals(o.getString("wplan_code")))
                    .collect(Collectors.toList()).get(0).getString("phase_code");
            DataTable filterWplanTable = new DataTable();
            // Example: chosen W1 with phase P and mo_type 0. Candidate W2 with P and 0 stays; W3
            // with mo_type 3 is dropped, and so is W1 itself.
            filterWplanTable.addRows(wplanTable.stream()
            .filter(o-> !wplanCodeList.contains(o.getString("wplan_code")))
            .filter(o-> phaseCode.equals(o.getString("phase_code")))
            .filter(o-> moType == o.getInt("mo_type"))
            .collect(Collectors.toList()));
            result.setObject("bs_wplan", filterWplanTable);
        } else {
            result.setObject("bs_wplan", wplanTable);
        }
        return result;
    }

    /**
     * 生成虚拟工单
     *
     * @param params wplan_code
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/creatVmWplan", method = RequestMethod.POST)
    public DataRow creatVmWplan(@RequestBody final Params params) {
        // All the work is in BsWplanService.createComplaxWplan; Params are forwarded unchanged.
        return bsWplanService.createComplaxWplan(params);
    }

    /**
     * 校验sku数据
     */
    private DataRow checkSkuData(final Params params) {
        // Reached through getWplanData check_type 3. The checks themselves are in bsService.
        return bsService.checkSkuData(params);
    }

    /**
     * 任意分单
     */
    @ResponseBody
    @RequestMapping(value = "/bsWplanSplit", method = RequestMethod.POST)
    public DataRow bsWplanSplit(@RequestBody final Params params) {
        // awplands is passed unchanged to bsService.bsWplanSplit. Only the first wplandt row is
        // checked and used.
        DataTable aWplanDs = params.getObject("awplands", DataTable.class);
        DataTable wplanDt = params.getObject("wplandt", DataTable.class);
        DataRow wplanParam = wplanDt.get(0);
        // The submitted row must show wplan_stat 0 and is_vm_wplan other than 'y'. These checks
        // read the values sent by the client, not a fresh read of the table.
        checkHelper.checkStat(wplanParam, "wplan_code", "wplan_stat", 0);
        if ("y".equals(wplanParam.getString("is_vm_wplan"))) {
            throw new BusinessException(
                    messageHelper.getAsFormat("bs.msg.0459", new Object[]{
                            wplanParam.getString("wplan_code")
                    }));
        }
        return bsService.bsWplanSplit(wplanParam, aWplanDs);
    }

    /**
     * 创建单身数据
     */
    @ResponseBody
    @RequestMapping(value = "/creatData", method = RequestMethod.POST)
    public DataTable creatData(@RequestBody final DataTable rows) {
        // Builds bs_wplan_mn_mtrl rows for one header row from the valid bs_bom entry of its
        // prod_code. Quantities come from p_qty, dosage and the phase loss rates, group totals are
        // set per main_code, and seq runs 1..n. The rows then pass the same throwing checks as an
        // insert, so a bad bs_bom aborts the call instead of returning marked rows.
        DataTable dsBomDt = new DataTable();
        DataTable wplanMnMtrl = new DataTable();
        // Only the first row of the request is used. Its columns double as the query parameters
        // further down.
        DataRow row = rows.get(0);
        // org_code and prod_code are required. bom_ver, phase_code, p_qty and mo_type are read
        // without checks.
        checkHelper.checkParams(row, "org_code", 5L);
        checkHelper.checkParams(row, "prod_code", 5L);
        StringBuilder querSql = new StringBuilder();
        // The left join keeps a bs_bom header that has no bs_bom_mtrl rows. Such rows come back
        // without bom_id and are rejected below. The constant nn_qty and tn_qty columns are
        // overwritten in the loop.
        querSql.append("select a.is_valid, b.* ,0 nn_qty,0 tn_qty \n" +
                "from bs_bom a \n" +
                "left join bs_bom_mtrl b on a.bom_id=b.bom_id \n" +
                "where a.org_code=:org_code \n" +
                "and a.prod_code=:prod_code \n" +
                "and a.is_valid = 'y' ");
        // The product is looked up in bs_mtrl by its prod_code, which is why mtrlCode and prodCode
        // hold the same value.
        String mtrlCode = row.getString("prod_code");
        String orgCode = row.getString("org_code");
        String prodCode = row.getString("prod_code");
        String bomVer = row.getString("bom_ver");
        String phaseCode = row.getString("phase_code");
        BigDecimal pQty = row.getNumeric("p_qty");
        int moType = row.getInt("mo_type");

        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("mtrl_code", mtrlCode);
        mtrlParam.setString("org_code", orgCode);

        //获取阶别信息判断
        DataRow phaseParam = new DataRowImpl();
        phaseParam.setString("org_code", orgCode);
        phaseParam.setString("phase_code", phaseCode);
        // The phase must exist. Its phase_type, with each material's mtrl_spcl, decides the dosage
        // rule below.
        DataRow phaseRow = getPhaseDataByPhaseCode(phaseParam);
        DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);
        // is_bomver_ctrl on the product's bs_mtrl row chooses the version filter. 'y' requires
        // a.bom_ver to equal the row's bom_ver; any other value accepts only a null or empty
        // a.bom_ver.
        if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
            querSql.append(" and a.bom_ver=:bom_ver ");
        } else {
            querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
        }
        // The header row itself is the parameter source for :org_code, :prod_code and, when the
        // filter uses it, :bom_ver.
        dsBomDt = masterDaoHelper.select(querSql.toString(), row);
        List<DataRowImpl> dsBomDtIsNullJude =
                dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id")).collect(Collectors.toList());
        // No rows at all, or any row without bom_id, fails the call. The message names bom_ver
        // only when versions are controlled.
        if (dsBomDt.isEmpty() || dsBomDtIsNullJude.size() > 0) {
            if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0707", new Object[]{
                        prodCode, bomVer, orgCode
                }));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0708", new Object[]{
                        prodCode, orgCode
                }));
            }
        }
        // 获取损耗比例
        BigDecimal rateA =
                phasePrmService.getNumeric(row.getString("org_code"), row.getString("phase_code"),
                        "mespp0004", true);
        // rateA, rateB and rateC are phase parameters mespp0004, mespp0005 and mespp0006. They
        // apply to mtrl_lev 1, 2, and 3 or any other level, each as a per-thousand loss.
        BigDecimal rateB =
                phasePrmService.getNumeric(row.getString("org_code"), row.getString("phase_code"),
                        "mespp0005", true);
        BigDecimal rateC =
                phasePrmService.getNumeric(row.getString("org_code"), row.getString("phase_code"),
                        "mespp0006", true);
        for (int i = 0; i < dsBomDt.size(); i++) {
            DataRow bomMtrlRow = dsBomDt.get(i);
            // Rows with is_main 'n' get zero quantities. They still take part in the main_code
            // group totals, adding nothing.
            if ("n".equals(bomMtrlRow.getString("is_main"))) {
                bomMtrlRow.setNumeric("nn_qty", BigDecimal.ZERO);
                bomMtrlRow.setNumeric("tn_qty", BigDecimal.ZERO);
            } else {
                DataRow mtrlDtParam = DataRowImpl.create();
                mtrlDtParam.setString("mtrl_code", bomMtrlRow.getString("mtrl_code"));
                mtrlDtParam.setString("org_code", row.getString("org_code"));
                DataRow mtrlRow = getMtrlByMtrlCode(mtrlDtParam);
                BigDecimal variate = BigDecimal.ZERO;
                // phase_type 2 with mtrl_spcl 4 uses 1 as the per-unit amount whatever the dosage.
                // The built line also stores dosage 1 in that case.
                if ((2 == phaseRow.getInt("phase_type")) && (4 == mtrlRow.getInt("mtrl_spcl"))) {
                    variate = BigDecimal.ONE;
                } else {
                    variate = bomMtrlRow.getNumeric("dosage");
                }

                // nn_qty = p_qty × dosage. It is cut to INT precision when the product has no
                // digits beyond that scale, otherwise to QTY precision. Example: p_qty 100 and
                // dosage 2 give 200.
                BigDecimal nnQty = NumberUtils
                        .multiply(row.getNumeric("p_qty"), variate);
                if (checkBigDecimal(nnQty)) {
                    bomMtrlRow.setNumeric("nn_qty", nnQty
                            .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN));
                } else {
                    bomMtrlRow.setNumeric("nn_qty", nnQty
                            .setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN));
                }
                // lossQty starts as the same product and becomes product × rate / 1000;
                // multiplying by BigDecimal.ONE leaves it unchanged. Example: 200 × 5 / 1000 = 1
                // for mtrl_lev 1 with mespp0004 = 5.
                BigDecimal lossQty = NumberUtils
                        .multiply(row.getNumeric("p_qty"), variate);
                if (1 == mtrlRow.getInt("mtrl_lev")) {
                    lossQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(lossQty,
                            rateA), BigDecimal.ONE), new BigDecimal(1000));
                } else if (2 == mtrlRow.getInt("mtrl_lev")) {
                    lossQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(lossQty,
                            rateB), BigDecimal.ONE), new BigDecimal(1000));
                } else if (3 == mtrlRow.getInt("mtrl_lev")) {
                    lossQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(lossQty,
                            rateC), BigDecimal.ONE), new BigDecimal(1000));
                } else {
                    // Any mtrl_lev other than 1, 2 or 3 also uses rateC.
                    lossQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(lossQty,
                            rateC), BigDecimal.ONE), new BigDecimal(1000));
                }
                // tn_qty is the unrounded product plus the loss. The example above gives 200 + 1 =
                // 201.
                BigDecimal tnQty = NumberUtils
                        .add(NumberUtils.multiply(row.getNumeric("p_qty"), variate),
                                lossQty);
                // When dosage and p_qty both pass checkBigDecimal, the total is rounded UP to INT
                // precision; otherwise it is cut DOWN to QTY precision. So with INT precision 0, a
                // total of 200.4 is stored as 201.
                if (checkBigDecimal(bomMtrlRow.getNumeric("dosage")) && checkBigDecimal(row.getNumeric("p_qty"))) {
                    bomMtrlRow.setNumeric("tn_qty", tnQty
                            .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP));
                } else {
                    bomMtrlRow.setNumeric("tn_qty", tnQty
                            .setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN));
                }
            }
        }
        // 重新设置nn_qty_s、tn_qty_s

        Map<String, List<DataRowImpl>> mainCodeMap =
                dsBomDt.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
        // Each main_code group's nn_qty and tn_qty sums are written to nn_qty_s and tn_qty_s on
        // every row of the group.
        Set<String> mainCodeKey = mainCodeMap.keySet();
        for (
                String mainCode : mainCodeKey) {
            // The filter repeats the grouping condition, so these sums match the group in
            // mainCodeMap.
            BigDecimal nnQtys = dsBomDt.stream()
                    .filter(o -> mainCode.equals(o.getString("main_code")))
                    .map(o -> o.getNumeric("nn_qty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal tnQtys = dsBomDt.stream()
                    .filter(o -> mainCode.equals(o.getString("main_code")))
                    .map(o -> o.getNumeric("tn_qty"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            dsBomDt.stream()
                    .filter(o -> mainCode.equals(o.getString("main_code")))
                    .forEach(o -> {
                        o.setNumeric("nn_qty_s", nnQtys);
                        o.setNumeric("tn_qty_s", tnQtys);
                    });
        }
        // 单身主表赋值

        Map<String, Integer> orgCodeAndWplanCodeSeq = new HashMap<>(16);
        for (int i = 0; i < dsBomDt.size(); i++) {
            DataRowImpl wplanMnMtrlRow = new DataRowImpl();
            DataRow param = DataRowImpl.create();
            param.setString("mtrl_code", dsBomDt.get(i).getString("mtrl_code"));
            param.setString("org_code", row.getString("org_code"));
            // Each bs_bom row triggers one bs_mtrl lookup, which fails the whole call if the
            // material is missing.
            DataRow mtrlRow = getMtrlByMtrlCode(param);
            wplanMnMtrlRow.setString("org_code", row.getString("org_code"));
            wplanMnMtrlRow.setString("wplan_code", row.getString("wplan_code"));
            StringBuilder str = new StringBuilder();
            // The key is always this one header's org_code plus wplan_code, so seq simply counts
            // 1, 2, 3 in dsBomDt order.
            String key =
                    str.append(row.getString("org_code")).append(row.getString("wplan_code")).toString();
            if (orgCodeAndWplanCodeSeq.containsKey(key)) {
                orgCodeAndWplanCodeSeq.put(key, orgCodeAndWplanCodeSeq.get(key) + 1);
            } else {
                orgCodeAndWplanCodeSeq.put(key, 1);
            }
            wplanMnMtrlRow.setInt("seq", orgCodeAndWplanCodeSeq.get(key));
            wplanMnMtrlRow.setInt("bom_side", 0);
            wplanMnMtrlRow.setString("mtrl_code", dsBomDt.get(i).getString("mtrl_code"));
            // Same phase_type 2 / mtrl_spcl 4 rule as the quantity loop: dosage is stored as 1.
            if ((2 == phaseRow.getInt("phase_type")) && (4 == mtrlRow.getInt("mtrl_spcl"))) {
                wplanMnMtrlRow.setNumeric("dosage", BigDecimal.ONE);
            } else {
                wplanMnMtrlRow.setNumeric("dosage", dsBomDt.get(i).getNumeric("dosage"));
            }
            wplanMnMtrlRow.setInt("mo_type", row.getInt("mo_type"));
            wplanMnMtrlRow.setString("is_led", mtrlRow.getString("is_led"));
            wplanMnMtrlRow.setString("is_bomver_ctrl", mtrlRow.getString("is_bomver_ctrl"));
            wplanMnMtrlRow.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
            wplanMnMtrlRow.setInt("mg_type", mtrlRow.getInt("mg_type"));
            wplanMnMtrlRow.setNumeric("nn_qty", dsBomDt.get(i).getNumeric("nn_qty"));
            wplanMnMtrlRow.setNumeric("tn_qty", dsBomDt.get(i).getNumeric("tn_qty"));
            wplanMnMtrlRow.setNumeric("nn_qty_s", dsBomDt.get(i).getNumeric("nn_qty_s"));
            wplanMnMtrlRow.setNumeric("tn_qty_s", dsBomDt.get(i).getNumeric("tn_qty_s"));
            wplanMnMtrlRow.setString("is_main", dsBomDt.get(i).getString("is_main"));
            wplanMnMtrlRow.setString("main_code", dsBomDt.get(i).getString("main_code"));
            wplanMnMtrlRow.setString("point_str", dsBomDt.get(i).getString("point_str"));
            // third_rwn and remark start as empty strings. They are not taken from bs_bom.
            wplanMnMtrlRow.setString("third_rwn", "");
            wplanMnMtrlRow.setString("remark", "");

            wplanMnMtrlRow.setString("mtrl_name", mtrlRow.getString("mtrl_name"));
            wplanMnMtrlRow.setString("mtrl_desc", mtrlRow.getString("mtrl_desc"));
            wplanMnMtrlRow.setInt("mtrl_spcl", mtrlRow.getInt("mtrl_spcl"));
            wplanMnMtrlRow.setInt("mtrl_lev", mtrlRow.getInt("mtrl_lev"));
            wplanMnMtrlRow.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
            wplanMnMtrlRow.setString("munit", mtrlRow.getString("munit"));
            wplanMnMtrlRow.setString("is_bomver_ctrl", mtrlRow.getString("is_bomver_ctrl"));
            wplanMnMtrlRow.setInt("mg_type", mtrlRow.getInt("mg_type"));

            wplanMnMtrl.add(wplanMnMtrlRow);
        }
        //执行基料验证流程
        wplanMnMtrl.forEach(o -> {
            // prod_code is added to each built row before the checks, as afterUpdateRow does for
            // inserted lines.
            o.setString("prod_code", prodCode);
        });
        importVerification02(wplanMnMtrl, "n");
        importVerification03(wplanMnMtrl);
        importVerification04(wplanMnMtrl, "n");
        importVerification05(wplanMnMtrl);
        importVerification06(wplanMnMtrl, "n");
        importVerification07(wplanMnMtrl, "n");
        // 关键料定位编号验证
        importVerification08(wplanMnMtrl, phaseCode, orgCode, moType, "n");
        // 主料与次料的point_str一致验证
        importVerification09(wplanMnMtrl, "n");
        // importVerification11 runs only here, with the header p_qty. The insert checks in
        // afterUpdateRow do not include it.
        importVerification11(wplanMnMtrl, pQty, "n");
        // On success the rows are returned, not saved. The caller is expected to submit them with
        // the header.
        return wplanMnMtrl;
    }

    /**
     * 获取工单以及单身等相关数据
     */
    private DataRow generateSonWplanData(final Params params) {
        // Prepares, without writing, the child bs_wplan rows and their lines for an existing row.
        // The row must be editable, must not be virtual, and must be neither parent nor child of a
        // split. bsCreateWplanByBomTree supplies the tree; the top node (null src_bom_id) is
        // dropped, and nodes directly under it are reattached to this row's wplan_code. The result
        // is what inSertBomTreeData later receives.
        DataTable aWplan = params.getObject("bs_wplan", DataTable.class);
        DataRow bsWplan = aWplan.get(0);
        // Status and is_vm_wplan are read from the submitted row here. The stored row is read
        // below for wplan_code_par.
        checkHelper.checkStat(bsWplan, "wplan_code", "wplan_stat", 0);
        if ("y".equals(bsWplan.getString("is_vm_wplan"))) {
            throw new BusinessException(
                    messageHelper.getAsFormat("bs.msg.0459", new Object[]{
                            bsWplan.getString("wplan_code")
                    }));
        }
        // 工单不能被拆单过，一个工单只能拆单一次
        String wplanCodeParSql = "select 1 \n" +
                "from bs_wplan \n" +
                "where org_code = :org_code \n" +
                "and wplan_code_par = :wplan_code";
        // The submitted row supplies :org_code and :wplan_code. Any bs_wplan row that names this
        // code as wplan_code_par raises bs.msg.2320.
        if (masterDaoHelper.hasData(wplanCodeParSql, bsWplan)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2320", new Object[]{
                    bsWplan.getString("wplan_code")
            }));
        }
        // 重新获取工单数据
        DataRow wplanParams = DataRowImpl.create();
        wplanParams.setString("model_code", "bs_wplan");
        wplanParams.setLong("check_type", 1L);
        wplanParams.setString("org_code", bsWplan.getString("org_code"));
        wplanParams.setString("wplan_code", bsWplan.getString("wplan_code"));
        DataRow wplanRow = checkHelper.checkData(wplanParams);
        // A row that is itself a child, with wplan_code_par set, cannot be split again.
        if (wplanRow.existsAndNotEmpty("wplan_code_par")) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0460", new Object[]{
                    wplanRow.getString("wplan_code"),
                    wplanRow.getString("wplan_code_par")
            }));
        }
        DataRow result = new DataRowImpl();
        String orgCode = bsWplan.getString("org_code");
        //料号
        String prodCode = bsWplan.getString("prod_code");
        String bomVer = bsWplan.getString("bom_ver");
        BigDecimal pQty = bsWplan.getNumeric("p_qty");
        //工单号
        String wplanCode = bsWplan.getString("wplan_code");
        //客户信息
        String custCode = "";
        String custName = "";
        // Customer fields default to empty strings, not null, when the row has no cust_code.
        if (bsWplan.existsAndNotEmpty("cust_code")) {
            custCode = bsWplan.getString("cust_code");
            custName = bsWplan.getString("cust_name");
        }
        //开工日期
        Date pbDate = bsWplan.getDate("pbdate");
        //完工日期
        Date peDate = bsWplan.getDate("pedate");
        //客户交期
        Date deliveryDate = null;
        if (bsWplan.existsAndNotEmpty("delivery_date")) {
            deliveryDate = bsWplan.getDate("delivery_date");
        }
        DataRow wplanBomTreeParam = DataRowImpl.create();
        wplanBomTreeParam.setString("org_code", orgCode);
        wplanBomTreeParam.setString("prod_code", prodCode);
        wplanBomTreeParam.setString("bom_ver", bomVer);
        wplanBomTreeParam.setNumeric("p_qty", pQty);
        DataRow treeDataRow = bsService.bsCreateWplanByBomTree(wplanBomTreeParam);
        // An empty result raises bs.msg.0451. The same message is raised further down when only
        // the top node came back.
        if (treeDataRow.isEmpty()) {
            throw new BusinessException(
                    messageHelper.getAsFormat("bs.msg.0451", new Object[]{prodCode}));
        }
        DataTable wplanDataSet = treeDataRow.getObject("wplan_data_set", DataTable.class);
        DataTable mnDataSet = treeDataRow.getObject("mn_data_set", DataTable.class);
        String aBomId = "";
        //获取a阶别的BomId
        for (int i = 0; i < wplanDataSet.size(); i++) {
            DataRow wplanData = wplanDataSet.get(i);
            if (wplanData.existsAndIsNull("src_bom_id")) {
                aBomId = wplanData.getString("bom_id");
            }
        }
        //设置厂别、大货单号
        wplanDataSet.forEach(row -> {
            if (bsWplan.existsAndNotEmpty("pt_code")) {
                row.setString("pt_code", bsWplan.getString("pt_code"));
                DataRow in = new DataRowImpl();
                in.setString("model_code", "bs_pt");
                in.setString("org_code", bsWplan.getString("org_code"));
                in.setString("pt_code", bsWplan.getString("pt_code"));
                in.setLong("check_type", 9L);
                DataRow ptRow = checkHelper.checkData(in);
                row.setString("pt_name", ptRow.getString("pt_name"));
            }
            row.setString("prod_lotno", bsWplan.getString("prod_lotno"));
        });
        // 去掉a阶别的wplanDataSet
        String finalABomId = aBomId;
        // Rows are rebuilt from a filtered list because the stream over wplanDataSet cannot remove
        // from it while running.
        List<DataRowImpl> needReserveWplanDataList =
                wplanDataSet.stream().filter(o -> !finalABomId.equals(o.getString("bom_id")))
                        .collect(Collectors.toList());
        wplanDataSet.clear();
        wplanDataSet.addRows(needReserveWplanDataList);
        // 去掉a阶别的mnDataSet
        List<DataRowImpl> needReserveMnDataList =
                mnDataSet.stream().filter(o -> !finalABomId.equals(o.getString("bom_id")))
                        .collect(Collectors.toList());
        mnDataSet.clear();
        mnDataSet.addRows(needReserveMnDataList);
        mnDataSet.forEach(row -> {
            row.setString("org_code", orgCode);
        });

        if (wplanDataSet.isEmpty()) {
            throw new BusinessException(
                    messageHelper.getAsFormat("bs.msg.0451", new Object[]{prodCode}));
        } else {
            for (int i = 0; i < wplanDataSet.size(); i++) {
                DataRow wplanData = wplanDataSet.get(i);
                //把srcBomId改为原工单号
                if (aBomId.equals(wplanData.getString("src_bom_id"))) {
                    mnDataSet.stream()
                            .filter(o -> wplanData.getString("bom_id").equals(o.getString("bom_id")) &&
                                    wplanData.getString("src_bom_id").equals(o.getString("src_bom_id")))
                            .forEach(row -> {
                                row.setString("src_bom_id", wplanCode);
                            });
                    wplanData.setString("src_bom_id", wplanCode);
                }
                //获取阶别名字
                if (wplanData.existsAndNotEmpty("phase_code")) {
                    DataRow phaseParam = new DataRowImpl();
                    phaseParam.setString("model_code", "bs_phase");
                    phaseParam.setLong("check_type", 9L);
                    phaseParam.setString("org_code", orgCode);
                    phaseParam.setString("phase_code", wplanData.getString("phase_code"));
                    DataRow phaseRow = checkHelper.checkData(phaseParam);
                    wplanData.setString("phase_name", phaseRow.getString("phase_name"));
                } else {
                    wplanData.setNull("phase_name");
                }
                // Each node gets a fresh global_id. Dates and customer are copied from the source
                // row.
                wplanData.setString("global_id", uuidHelper.next());
                wplanData.setString("org_code", orgCode);
                wplanData.setString("cust_code", custCode);
                wplanData.setString("cust_name", custName);
                wplanData.setDate("pbdate", pbDate);
                wplanData.setDate("pedate", peDate);
                wplanData.setDate("delivery_date", deliveryDate);

                DataRow prodParams = DataRowImpl.create();
                prodParams.setString("org_code", orgCode);
                prodParams.setString("prod_code", wplanData.getString("prod_code"));
                // vi_bs_prod lookup with check type 9. The null test covers a lookup that returns
                // nothing, in which case the names are left as they are.
                DataRow viBsProd = getViBsProdByCode(prodParams);

                if (viBsProd != null) {
                    wplanData.setString("prod_name", viBsProd.getString("prod_name"));
                    wplanData.setString("prod_desc", viBsProd.getString("prod_desc"));
                }
            }
        }
        // Lines also get fresh global_ids. inSertBomTreeData assigns their wplan_code.
        for (int i = 0; i < mnDataSet.size(); i++) {
            mnDataSet.get(i).setString("global_id", uuidHelper.next());
        }
        result.setObject("wplan_data_set", wplanDataSet);
        result.setObject("mn_data_set", mnDataSet);
        return result;
    }

    /**
     * 插入数据
     */
    @ResponseBody
    @RequestMapping(value = "/inSertBomTreeData", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow inSertBomTreeData(@RequestBody final Params param) {
        // Writes the tree prepared by generateSonWplanData in one @MasterTransactional call. Each
        // node gets a generated wplan_code, nodes and lines are relinked to those codes, header
        // fields are copied from the first bs_wplan row, and both tables are inserted in bulk.
        DataTable wplanDataSet = param.getObject("wplandataset", DataTable.class);
        DataTable mnDataSet = param.getObject("mndataset", DataTable.class);
        DataTable bsWplan = param.getObject("bs_wplan", DataTable.class);
        // Every node needs phase_code, pbdate and pedate. The first missing value aborts before
        // any code is generated.
        wplanDataSet.forEach(row -> {
            if (row.notExistsOrIsEmpty("phase_code")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0528", new Object[]{
                        row.getString("prod_code"), messageHelper.get("column.phase_code")
                }));
            }

            if (row.notExistsOrIsEmpty("pbdate")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0528", new Object[]{
                        row.getString("prod_code"), messageHelper.get("column.pbdate")
                }));
            }

            if (row.notExistsOrIsEmpty("pedate")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0528", new Object[]{
                        row.getString("prod_code"), messageHelper.get("column.pedate")
                }));
            }
        });

        DataRow bsWplanRow = bsWplan.get(0);
        DataRow result = new DataRowImpl();
        // 获取产品的first_bom_side
        DataRow firstBomSideParam = DataRowImpl.create();
        firstBomSideParam.setString("org_code", bsWplanRow.getString("org_code"));
        firstBomSideParam.setString("prod_code", bsWplanRow.getString("prod_code"));
        // first_bom_side comes from bs_mtrl_smt for the header's prod_code and is applied to every
        // node. Without such a row, nodes get 0.
        String firstBomSideSql = "select first_bom_side \n" +
                "from bs_mtrl_smt \n" +
                "where org_code=:org_code \n" +
                "and mtrl_code=:prod_code";
        DataRow firstBomSideRow = masterDaoHelper.selectOne(firstBomSideSql, firstBomSideParam);

        // 设置工单号
        for (int i = 0; i < wplanDataSet.size(); i++) {
            // 工单号
            DataRow params = new DataRowImpl();
            params.setString("org_code", wplanDataSet.get(i).getString("org_code"));
            params.setString("dn_rule_code", "BS_WPLAN_CODE");
            // One code is drawn per node from the BS_WPLAN_CODE rule, in wplanDataSet order.
            String aCode = bsService.createCode(params);
            DataRow wplanDataRow = wplanDataSet.get(i);
            //设置单身的工单号
            String aBomId = wplanDataRow.getString("bom_id");
            String aSrcBomId = wplanDataRow.getString("src_bom_id");
            // Lines of this node are matched on both bom_id and src_bom_id, so a bom that appears
            // under two parents stays separate.
            mnDataSet.stream().filter(o -> aBomId.equals(o.getString("bom_id")) &&
                            aSrcBomId.equals(o.getString("src_bom_id"))).
                    forEach(row -> {
                        row.setString("wplan_code", aCode);
                    });
            // 以该阶别bom为来源的数据，来源改为该阶别的工单
            mnDataSet.stream().filter(o -> aBomId.equals(o.getString("src_bom_id"))).
                    forEach(row -> {
                        row.setString("src_bom_id", aCode);
                    });
            // Nodes and lines below this node now point to its new code, so later iterations match
            // them by that code.
            wplanDataSet.stream().filter(o -> aBomId.equals(o.getString("src_bom_id")))
                    .forEach(row -> {
                        row.setString("src_bom_id", aCode);
                    });
            wplanDataRow.setString("wplan_code", aCode);
            wplanDataRow.setString("erp_mo", bsWplanRow.getString("erp_mo"));

            if (firstBomSideRow == null) {
                wplanDataRow.setInt("first_bom_side", 0);
            } else {
                wplanDataRow.setInt("first_bom_side", firstBomSideRow.getInt("first_bom_side"));
            }
            wplanDataRow.setString("mtrl_lotno", "");
            // wplan_code_par is copied from src_bom_id at this point. A child therefore gets its
            // parent's new code only if the parent came earlier in wplanDataSet; nodes directly
            // under the top node hold the source wplan_code set by generateSonWplanData.
            wplanDataRow.setString("wplan_code_par", wplanDataRow.getString("src_bom_id"));
            wplanDataRow.setString("wplan_code_src", "");
            wplanDataRow.setString("wplan_code_org", "");
            wplanDataRow.setString("remark", bsWplanRow.getString("remark"));
            wplanDataRow.setString("org_code", bsWplanRow.getString("org_code"));
            // mo_type, wplan_stat, is_outs, sup_code, delivery_date, is_bonded, is_vm_wplan and
            // wplan_src_type come from the header and replace the node's values. pt_code is taken
            // from the header only when the node has none.
            wplanDataRow.setInt("mo_type", bsWplanRow.getInt("mo_type"));
            wplanDataRow.setInt("wplan_stat", bsWplanRow.getInt("wplan_stat"));
            if (wplanDataRow.notExistsOrIsEmpty("pt_code")) {
                wplanDataRow.setString("pt_code", bsWplanRow.getString("pt_code"));
            }
            wplanDataRow.setString("is_outs", bsWplanRow.getString("is_outs"));
            wplanDataRow.setString("sup_code", bsWplanRow.getString("sup_code"));
            wplanDataRow.setDate("delivery_date", bsWplanRow.getDate("delivery_date"));
            wplanDataRow.setString("is_bonded", bsWplanRow.getString("is_bonded"));
            wplanDataRow.setString("is_vm_wplan", bsWplanRow.getString("is_vm_wplan"));
            if (bsWplanRow.existsAndNotEmpty("vm_wplan_code")) {
                wplanDataRow.setString("vm_wplan_code", bsWplanRow.getString("vm_wplan_code"));
            }
            wplanDataRow.setInt("wplan_src_type", bsWplanRow.getInt("wplan_src_type"));
        }
        // All nodes go in with one insertTable call inside the same transaction as the lines.
        masterDaoHelper.insertTable("bs_wplan", wplanDataSet);

        // 插入单身数据
        int mnSeq = 1;
        // seq counts per wplan_code from 1, in mnDataSet order. Example: lines for W1, W1, W2 get
        // seq 1, 2, 1.
        Map<String, Integer> seqMnMap = new HashMap<>(16);
        for (int i = 0; i < mnDataSet.size(); i++) {
            DataRowImpl mnDataRow = (DataRowImpl) mnDataSet.get(i);
            mnDataRow.setString("org_code", bsWplanRow.getString("org_code"));
            mnDataRow.setInt("bom_side", 0);
            if (seqMnMap.containsKey(mnDataRow.getString("wplan_code"))) {
                seqMnMap.put(mnDataRow.getString("wplan_code"),
                        seqMnMap.get(mnDataRow.getString("wplan_code")) + 1);
                mnDataRow.setLong("seq", seqMnMap.get(mnDataRow.getString("wplan_code")));
            } else {
                mnDataRow.setLong("seq", mnSeq);
                seqMnMap.put(mnDataRow.getString("wplan_code"), mnSeq);
            }
            // bom_id is removed before the insert; src_bom_id stays on the lines.
            mnDataRow.remove("bom_id");
        }
        masterDaoHelper.insertTable("bs_wplan_mn_mtrl", mnDataSet);

        result.setObject("wplanDataSet", wplanDataSet);
        result.setObject("mnDataSet", mnDataSet);
        return result;
    }

    private DataRow getImpDtData(final Params params) {
        // getWplanData check_type 2. params is changed in place, because internalGetImpDt sets
        // check_type to 521 on it.
        return internalGetImpDt(params);
    }

    private DataRow getDefImpDtData(final Params params) {
        // Reads the org's default layout: a bs_imp entry with is_valid 'y', imp_type '2' and
        // is_def 'y', bound by :org_code from params.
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
     * 获取导入明细
     */
    private DataRow internalGetImpDt(final DataRow params) {
        // params is changed in place: check_type becomes 521 and stays so for the caller.
        params.setLong("check_type", 521L);
        String queryImpDtSql = "select bs_imp_dt.imp_dt_item, bs_imp_dt.imp_dt_value, "
                + "bs_imp.is_valid, bs_imp.imp_type \n"
                + "from bs_imp \n"
                + "left join bs_imp_dt on bs_imp.imp_code = bs_imp_dt.imp_code and bs_imp.org_code = bs_imp_dt"
                + ".org_code \n"
                + "where bs_imp.imp_code =:imp_code  \n"
                + "and bs_imp.org_code =:org_code \n"
                + "and bs_imp.is_valid='y' and bs_imp.imp_type='2'  \n";
        DataTable dataTable = masterDaoHelper.select(queryImpDtSql, params);
        // The assertion fails only on a null table. An empty result passes and yields an empty
        // DataRow.
        BusinessAssertion.isNotNull(dataTable, checkHelper.getColumnUndefinedMsg(params,
                new String[]{"org_code", "imp_code"}));
        DataRow result = DataRowImpl.create();
        // Each detail row becomes one entry mapping imp_dt_item to imp_dt_value; a repeated item
        // keeps the later value.
        dataTable.forEach(row -> {
            BusinessAssertion.isFalse("n".equals(row.getString("is_valid")),
                    checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "imp_code"}));
            result.setString(row.getString("imp_dt_item"), row.getString("imp_dt_value"));
        });
        return result;
    }


    /**
     * 生产工单锁库 数据库 bs_wplan_analy 中的 is_lockstock 置为y
     */
    @ResponseBody
    @RequestMapping(value = "/wplanLockStock", method = RequestMethod.POST)
    public DataRow wplanLockStock(@RequestBody final Params param) {

        // Locks stock for each submitted row. The whole call is refused while a bs_anay_info
        // record of type 3 or 4 has stat 1. Rows whose stored wplan_stat is not 0, or that are
        // already locked, count as errors. The rest go one by one through
        // updataOrInsertWplanAnaly, and each failure is counted without stopping the others.
        DataRow result = new DataRowImpl();
        DataTable bsWplan = param.getObject("bs_wplan", DataTable.class);
        int ngNum = 0;
        int count = bsWplan.size();
        StringBuilder errMsg = new StringBuilder();
        DataTable rightTable = new DataTable();

        DataTable finalUpdateTable = new DataTable();
        // 查询进行中的分析记录
        String sql = "select anay_by, anay_bof_date , anay_info_type \n" +
                "from bs_anay_info \n" +
                "where anay_info_type in (3,4) \n" +
                "and anay_info_stat=1";
        DataRow anayRow = masterDaoHelper.selectOne(sql);

        // 控制锁库
        if (anayRow != null) {
            // Either record type refuses the whole batch with a message that includes the current
            // user's code.
            if (3 == anayRow.getInt("anay_info_type")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2347", new Object[]{
                        requestHelper.getUser().getUserCode()
                }));
            } else if (4 == anayRow.getInt("anay_info_type")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2324", new Object[]{
                        requestHelper.getUser().getUserCode()
                }));
            }
        }

        for (int i = 0; i < bsWplan.size(); i++) {
            DataRow wplanParam = DataRowImpl.create();
            wplanParam.setString("org_code", bsWplan.get(i).getString("org_code"));
            wplanParam.setString("wplan_code", bsWplan.get(i).getString("wplan_code"));
            wplanParam.setString("model_code", "bs_wplan");
            wplanParam.setLong("check_type", 1L);
            // Each submitted row is read again by key. A missing row makes checkData fail and ends
            // the whole call, unlike the per-row failures counted below.
            DataRowImpl dataRow = (DataRowImpl) checkHelper.checkData(wplanParam);
            if (0 != dataRow.getInt("wplan_stat")) {
                String message = checkHelper.getColumnStatNotOptMsg(dataRow, "wplan_code", "wplan_stat");
                // ngNum++ <= 3 compares the count before it is incremented, so messages for the
                // first four failures are kept. Later failures only raise the count.
                if (ngNum++ <= 3) {
                    //控制報错信息长度
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(message);
                }
            } else {
                rightTable.add(dataRow);
            }
        }

        for (int i = 0; i < rightTable.size(); i++) {
            DataRowImpl dataRow = (DataRowImpl)rightTable.get(i);
            // 获取工单对应的分析数据
            DataRow wpalnAnalyParams = DataRowImpl.create();
            wpalnAnalyParams.setString("model_code", "bs_wplan_analy");
            wpalnAnalyParams.setLong("check_type", 1L);
            wpalnAnalyParams.setString("org_code", dataRow.getString("org_code"));
            wpalnAnalyParams.setString("wplan_code", dataRow.getString("wplan_code"));
            // Any exception from the analysis lookup still queues the row.
            // updataOrInsertWplanAnaly inserts a bs_wplan_analy row when none is stored.
            try {
                DataRow wplanAnalyRow = checkHelper.checkData(wpalnAnalyParams);

                // 已完成锁库，不需要拿到接下来的步骤去做插入或更新
                if ("y".equals(wplanAnalyRow.getString("is_lockstock"))) {
                    String message = messageHelper.getAsFormat("bs.msg.0457", new Object[]{
                            dataRow.getString("wplan_code")
                    });
                    if (ngNum++ <= 3) {
                        //控制報错信息长度
                        if (errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                } else {
                    finalUpdateTable.add(dataRow);
                }
            } catch (Exception e) {
                finalUpdateTable.add(dataRow);
            }
        }

        // Each toggle runs in its own try, so one failing row does not undo or stop the others at
        // this level.
        for (int i = 0; i < finalUpdateTable.size(); i++) {
            DataRow dataRow = finalUpdateTable.get(i);
            try {
                updataOrInsertWplanAnaly(dataRow);
            } catch (Exception e) {
                String message = e.getMessage();
                if (ngNum++ <= 3) {
                    //控制報错信息长度
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(message);
                }
            }
        }
        String message = "";
        // Example: 5 rows with 2 failures report total 5, success 3 and errors 2, with the
        // collected messages appended.
        if (ngNum == 0) {
            //全部成功
            message =
                    messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{
                            count, count - ngNum, ngNum
                    });
        } else {
            //部分失败
            message = messageHelper
                    .getAsFormat("common.ui.batch.operator.error.msg",
                            new Object[]{count, count - ngNum, ngNum})
                    + "\n" + errMsg.toString();
        }
        //返回结果
        result.setString("result_message", message);
        result.setInt("total_count", count);
        result.setInt("total_success_count", count - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * 生产工单预约锁库解除锁定 数据库 bs_wplan_analy 中的 is_lockstock 置为n
     */
    @ResponseBody
    @RequestMapping(value = "/wplanUnLockStock", method = RequestMethod.POST)
    public DataRow wplanUnLockStock(@RequestBody final Params param) {
        // Mirrors wplanLockStock with the test reversed: rows whose analysis already shows
        // is_lockstock 'n' are errors, and the others are toggled. The toggle follows the stored
        // flag, so a queued row with no stored analysis row gets a newly inserted row with
        // is_lockstock 'y'.
        DataRow result = new DataRowImpl();
        DataTable bsWplan = param.getObject("bs_wplan", DataTable.class);
        int ngNum = 0;
        int count = bsWplan.size();
        StringBuilder errMsg = new StringBuilder();
        DataTable rightTable = new DataTable();

        DataTable finalUpdateTable = new DataTable();
        // 查询进行中的分析记录
        String sql = "select anay_by ,anay_bof_date , anay_info_type \n" +
                "from bs_anay_info \n" +
                "where anay_info_type in (3,4) \n" +
                "and anay_info_stat=1";
        DataRow anayRow = masterDaoHelper.selectOne(sql);

        // 控制锁库
        if (anayRow != null) {
            if (3 == anayRow.getInt("anay_info_type")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2347", new Object[]{
                        requestHelper.getUser().getUserCode()
                }));
            } else if (4 == anayRow.getInt("anay_info_type")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2324", new Object[]{
                        requestHelper.getUser().getUserCode()
                }));
            }
        }

        for (int i = 0; i < bsWplan.size(); i++) {
            DataRow wplanParam = DataRowImpl.create();
            wplanParam.setString("org_code", bsWplan.get(i).getString("org_code"));
            wplanParam.setString("wplan_code", bsWplan.get(i).getString("wplan_code"));
            wplanParam.setString("model_code", "bs_wplan");
            wplanParam.setLong("check_type", 1L);
            DataRowImpl dataRow = (DataRowImpl) checkHelper.checkData(wplanParam);
            if (0 != dataRow.getInt("wplan_stat")) {
                String message = checkHelper.getColumnStatNotOptMsg(dataRow, "wplan_code", "wplan_stat");
                // Same counting as in wplanLockStock: messages are kept for the first four
                // failures only.
                if (ngNum++ <= 3) {
                    //控制報错信息长度
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(message);
                }
            } else {
                rightTable.add(dataRow);
            }
        }

        for (int i = 0; i < rightTable.size(); i++) {
            DataRowImpl dataRow = (DataRowImpl) rightTable.get(i);
            // 获取工单对应的分析数据
            DataRow wpalnAnalyParams = DataRowImpl.create();
            wpalnAnalyParams.setString("model_code", "bs_wplan_analy");
            wpalnAnalyParams.setLong("check_type", 1L);
            wpalnAnalyParams.setString("org_code", dataRow.getString("org_code"));
            wpalnAnalyParams.setString("wplan_code", dataRow.getString("wplan_code"));
            try {
                DataRow wplanAnalyRow = checkHelper.checkData(wpalnAnalyParams);

                // 已完成解除锁定，不需要拿到接下来的步骤去做插入或更新
                if ("n".equals(wplanAnalyRow.getString("is_lockstock"))) {
                    String message = messageHelper.getAsFormat("bs.msg.0458", new Object[]{
                            dataRow.getString("wplan_code")
                    });
                    if (ngNum++ <= 3) {
                        //控制報错信息长度
                        if (errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(message);
                    }
                } else {
                    finalUpdateTable.add(dataRow);
                }
            } catch (Exception e) {
                finalUpdateTable.add(dataRow);
            }
        }

        for (int i = 0; i < finalUpdateTable.size(); i++) {
            DataRow dataRow = finalUpdateTable.get(i);
            try {
                updataOrInsertWplanAnaly(dataRow);
            } catch (Exception e) {
                String message = e.getMessage();
                if (ngNum++ <= 3) {
                    //控制報错信息长度
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(message);
                }
            }
        }
        String message = "";
        if (ngNum == 0) {
            //全部成功
            message =
                    messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{
                            count, count - ngNum, ngNum
                    });
        } else {
            //部分失败
            message = messageHelper
                    .getAsFormat("common.ui.batch.operator.error.msg",
                            new Object[]{count, count - ngNum, ngNum})
                    + "\n" + errMsg.toString();
        }
        //返回结果
        result.setString("result_message", message);
        result.setInt("total_count", count);
        result.setInt("total_success_count", count - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    // 更新工单分析和写入新的日志
    private void updataOrInsertWplanAnaly(DataRow params) {
        // Flips is_lockstock on the stored bs_wplan_analy row. 'y' becomes 'n' and clears the user
        // and date; anything else becomes 'y' with the current user and server time. With no
        // stored row, a locked row is inserted. A doc log entry with old and new values is written
        // each time.
        DataRow wpalnAnalyParams = DataRowImpl.create();
        wpalnAnalyParams.setString("org_code", params.getString("org_code"));
        wpalnAnalyParams.setString("wplan_code", params.getString("wplan_code"));

        String wplanAnalySql = "select \n"
                + "org_code, \n"
                + "wplan_code, \n"
                + "is_lockstock, \n"
                + "lockstock_date, \n"
                + "lockstock_user, \n"
                + "mtrlfull_stat, \n"
                + "analy_code, \n"
                + "mtrlfull_bqty, \n"
                + "alloc_code \n"
                + "from bs_wplan_analy \n"
                + "where org_code = :org_code and wplan_code = :wplan_code";

        DataRow wplanAnalyRow = masterDaoHelper.selectOne(wplanAnalySql, wpalnAnalyParams);

        if (wplanAnalyRow != null) {
            // 存在则切换锁库状态，并记录doc_log
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", params.getString("org_code"));
            bsLogDto.getBody().setString("doc_code", params.getString("wplan_code"));
            bsLogDto.getBody().setInt("doc_src_type", 3);
            // The direction comes from the stored flag, not from which endpoint called. The lock
            // and unlock loops therefore filter rows before calling here.
            if ("y".equals(wplanAnalyRow.getString("is_lockstock"))) {
                bsLogDto.getBody().setString("evt_code", "EVT_BS00027");

                // BsLogDto.add gives a detail row for the bs_wplan section. The old_ and new pairs
                // recorded there describe the change.
                DataRow otherRow = bsLogDto.add("bs_wplan");
                otherRow.setObject("old_is_lockstock", wplanAnalyRow.getString("is_lockstock"));
                otherRow.setObject("is_lockstock", "n");
                otherRow.setObject("old_lockstock_date", wplanAnalyRow.getDate("lockstock_date"));
                otherRow.setNull("lockstock_date");
                otherRow.setObject("old_lockstock_user", wplanAnalyRow.getString("lockstock_user"));
                otherRow.setNull("lockstock_user");

                // Keys prefixed old_ hold the stored key and the previous values; unprefixed keys
                // hold the new values passed to updateTable.
                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("old_org_code", params.getObject("org_code"));
                dataRow.setObject("old_wplan_code", params.getObject("wplan_code"));
                dataRow.setObject("old_lockstock_user", wplanAnalyRow.getObject("lockstock_user"));
                dataRow.setObject("old_lockstock_date", wplanAnalyRow.getObject("lockstock_date"));
                dataRow.setObject("old_is_lockstock", "y");
                dataRow.setNull("lockstock_user");
                dataRow.setNull("lockstock_date");
                dataRow.setString("is_lockstock", "n");

                masterDaoHelper.updateTable("bs_wplan_analy", dataRow);
            } else {
                bsLogDto.getBody().setString("evt_code", "EVT_BS00026");

                DataRow otherRow = bsLogDto.add("bs_wplan");
                otherRow.setObject("old_is_lockstock", wplanAnalyRow.getString("is_lockstock"));
                otherRow.setObject("is_lockstock", "y");
                otherRow.setObject("old_lockstock_date", wplanAnalyRow.getDate("lockstock_date"));
                // getServerDateTime is called separately for the log and for the update, so the
                // two timestamps are read at different moments.
                otherRow.setObject("lockstock_date", masterDaoHelper.getServerDateTime());
                otherRow.setObject("old_lockstock_user", wplanAnalyRow.getString("lockstock_user"));
                otherRow.setObject("lockstock_user", requestHelper.getUser().getUserCode());

                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("old_org_code", params.getObject("org_code"));
                dataRow.setObject("old_wplan_code", params.getObject("wplan_code"));
                dataRow.setObject("old_lockstock_user", wplanAnalyRow.getObject("lockstock_user"));
                dataRow.setObject("old_lockstock_date", wplanAnalyRow.getObject("lockstock_date"));
                dataRow.setObject("old_is_lockstock", "n");
                dataRow.setString("lockstock_user", requestHelper.getUser().getUserCode());
                dataRow.setDate("lockstock_date", masterDaoHelper.getServerDateTime());
                dataRow.setString("is_lockstock", "y");

                masterDaoHelper.updateTable("bs_wplan_analy", dataRow);
            }

            // One log entry is written per toggle, with doc_src_type 3 and the event code chosen
            // above.
            bsService.insertBsDocLog(bsLogDto);
        } else {
            // 不存在插入下
            DataRow dataRow = DataRowImpl.create();
            // A new row starts locked by the current user at the server time.
            dataRow.setString("org_code", params.getString("org_code"));
            dataRow.setString("wplan_code", params.getString("wplan_code"));
            dataRow.setString("lockstock_user", requestHelper.getUser().getUserCode());
            dataRow.setDate("lockstock_date", masterDaoHelper.getServerDateTime());
            dataRow.setString("is_lockstock", "y");

            masterDaoHelper.insertTable("bs_wplan_analy", dataRow);

            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", params.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_BS00026");
            bsLogDto.getBody().setString("doc_code", params.getString("wplan_code"));
            bsLogDto.getBody().setInt("doc_src_type", 3);

            DataRow otherRow = bsLogDto.add("bs_wplan");
            // For a row that did not exist, the log records an empty old flag and user and a null
            // old date.
            otherRow.setObject("old_is_lockstock", "");
            otherRow.setObject("is_lockstock", "y");
            otherRow.setObject("old_lockstock_date", null);
            otherRow.setObject("lockstock_date", masterDaoHelper.getServerDateTime());
            otherRow.setObject("old_lockstock_user", "");
            otherRow.setObject("lockstock_user", requestHelper.getUser().getUserCode());
            bsService.insertBsDocLog(bsLogDto);
        }
    }

    /**
     * 通过组织和阶别编号获取阶别数据
     */
    private DataRow getPhaseDataByPhaseCode(DataRow params) {
        // check_type 1 lookup. Any other keys on params, such as phase_prm_code from
        // importVerification08, are ignored.
        DataRow phasParams = DataRowImpl.create();
        phasParams.setString("model_code", "bs_phase");
        phasParams.setLong("check_type", 1L);
        phasParams.setString("org_code", params.getString("org_code"));
        phasParams.setString("phase_code", params.getString("phase_code"));
        DataRow phaseRow = checkHelper.checkData(phasParams);
        return phaseRow;
    }

    /**
     * 通过组织和物料编号获取物料数据
     */
    private DataRow getMtrlByMtrlCode(DataRow params) {
        // Reads only org_code and mtrl_code from params. Callers also pass a product code in the
        // mtrl_code slot.
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 1L);
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow result = checkHelper.checkData(mtrlParams);
        return result;
    }

    /**
     * 通过组织和产品料号获取产品数据
     */
    private DataRow getViBsProdByCode(DataRow params) {
        // Both keys are checked before the lookup, unlike the other two lookup helpers.
        checkHelper.checkParams(params, "org_code", 5L);
        checkHelper.checkParams(params, "prod_code", 5L);
        DataRow prodParam = DataRowImpl.create();
        prodParam.setLong("check_type", 9L);
        prodParam.setString("model_code", "vi_bs_prod");
        prodParam.setString("org_code", params.getString("org_code"));
        prodParam.setString("prod_code", params.getString("prod_code"));
        return checkHelper.checkData(prodParam);
    }

    /**
     * True when the value equals itself cut to ColumnDescDef.INT's precision, meaning it has no
     * digits beyond that scale. A null argument throws NullPointerException.
     */
    private boolean checkBigDecimal(BigDecimal bigDecimal) {
        return NumberUtils.equal(bigDecimal.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bigDecimal);
    }

    /**
     * 校验bom版本号
     */
    private void checkBomVer(UpdateRowEventObject event) {
        // On insert, the product's is_bomver_ctrl decides: 'y' requires bom_ver plus a matching
        // vi_bs_mtrl_bomver entry, and 'n' forbids bom_ver. On update the same rules apply only
        // when prod_code is part of the change, with values falling back to stored ones; an update
        // that changes bom_ver alone is not checked here.
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            DataRow params = DataRowImpl.create();
            if ("insert".equals(event.getUpdateType())) {
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                DataRow row = checkHelper.checkData(params);
                if ("y".equals(row.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(
                                messageHelper.getAsFormat("bs.msg.0140", new Object[]{
                                        currentRow.getString("prod_code")
                                }));
                    }
                    // params is cleared so the vi_bs_prod keys do not mix into the version lookup.
                    params.clear();
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", currentRow.getString("org_code"));
                    params.setString("prod_code", currentRow.getString("prod_code"));
                    params.setString("bom_ver", currentRow.getString("bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(row.getString("is_bomver_ctrl")) && currentRow
                        .isNotNull("bom_ver")) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("bs.msg.0145", new Object[]{
                                    currentRow.getString("prod_code")
                            }));
                }
            }
            if ("update".equals(event.getUpdateType()) && currentRow.exists("prod_code")) {
                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                DataRow row = checkHelper.checkData(params);
                if ("y".equals(row.getString("is_bomver_ctrl"))) {
                    // On update, bs.msg.0140 is raised only when bom_ver is null both in the
                    // change and in the stored row.
                    if (DataRowUtils.getStringOrOld(currentRow, "bom_ver") == null) {
                        throw new BusinessException(
                                messageHelper.getAsFormat("bs.msg.0140", new Object[]{
                                        currentRow.getString("prod_code")
                                }));
                    }
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                    params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
                    checkHelper.checkData(params);
                }
                // This test is not an else of the 'y' branch, but the two cannot both hold because
                // is_bomver_ctrl has a single value.
                if ("n".equals(row.getString("is_bomver_ctrl")) && currentRow
                        .existsAndNotNull("bom_ver")) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("bs.msg.0145", new Object[]{
                                    currentRow.getString("prod_code")
                            }));
                }
            }
        }
    }

    /**
     * 工单换阶别
     */
    @ResponseBody
    @RequestMapping(value = "/changeImsWplan", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow changeImsWplan(@RequestBody final Params param) {
        // Moves a row to another phase_code. The stored row must have wplan_stat 0; bs_wplan then
        // gets the new phase_code and remark, and an EVT_BS00021 log records the old and new phase
        // and remark. The submitted params are returned as received.
        checkHelper.checkParams(param, "org_code", 5L);
        checkHelper.checkParams(param, "old_phase_code", 5L);
        checkHelper.checkParams(param, "phase_code", 5L);
        checkHelper.checkParams(param, "wplan_code", 5L);
        DataRow wplanParams = DataRowImpl.create();
        wplanParams.setString("model_code", "bs_wplan");
        wplanParams.setLong("check_type", 1L);
        wplanParams.setString("org_code", param.getString("org_code"));
        wplanParams.setString("wplan_code", param.getString("wplan_code"));
        DataRow wplanRow = checkHelper.checkData(wplanParams);
        if (0 != wplanRow.getInt("wplan_stat")) {
            throw new BusinessException(
                    checkHelper.getColumnStatNotOptMsg(wplanRow, "wplan_code", "wplan_stat"));
        }
        DataRow updateWplanParam = DataRowImpl.create();
        updateWplanParam.setObject("phase_code", param.getObject("phase_code"));
        updateWplanParam.setObject("remark", param.getObject("remark"));
        // old_wplan_stat comes from the submitted params, while old_remark comes from the stored
        // row.
        updateWplanParam.setObject("old_wplan_stat", param.getObject("wplan_stat"));
        updateWplanParam.setObject("old_org_code", param.getObject("org_code"));
        updateWplanParam.setObject("old_phase_code", param.getObject("old_phase_code"));
        updateWplanParam.setObject("old_wplan_code", param.getObject("wplan_code"));
        updateWplanParam.setObject("old_remark", wplanRow.getObject("remark"));
        masterDaoHelper.updateTable("bs_wplan", updateWplanParam);
        // 记录日志doc_log

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", param.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00021");
        bsLogDto.getBody().setString("doc_code", param.getString("wplan_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        bsLogDto.getBody().setString("remark", param.getString("remark"));

        DataRow otherRow = bsLogDto.add("bs_wplan");
        otherRow.setObject("old_phase_code", param.getString("old_phase_code"));
        otherRow.setObject("phase_code", param.getString("phase_code"));
        otherRow.setObject("old_remark", wplanRow.getString("remark"));
        otherRow.setObject("remark", param.getString("remark"));

        bsService.insertBsDocLog(bsLogDto);
        return param;
    }

    /**
     * Hides rows that already have _error_message_ from the service check and appends them back
     * afterwards, so they end up after the other rows. Checks 04, 06, 07 and 11 use the same
     * pattern.
     */
    private void importVerification02(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(
                dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_"))
                        .collect(Collectors.toList()));
        // dataTable::remove takes each collected row out of dataTable before the service sees the
        // table.
        errExcelTabel.forEach(dataTable::remove);
        bsService.importVerification02(dataTable, isImport);
        dataTable.addRows(errExcelTabel.getRows());
    }

    //对于单行数据进行验证
    private void importVerification01(DataRow row, int wmsp0002Vaule, int bsp035Value,
                                      String isBonded) {
        // Row form of the bonded check in checkWplanShouldEqMnMtrlIsBonded. It uses the same
        // parameters and check types, but a failure sets bs.msg.2944 on the row instead of
        // throwing.
        if (2 == bsp035Value && 1 == wmsp0002Vaule) {
            if ("y".equals(isBonded)) {
                try {
                    checkHelper.checkData("bs_mtrl", row,
                            4194305L);
                } catch (Exception e) {
                    row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2944", new Object[]{
                            row.getString("mtrl_code")
                    }));
                }
            } else {
                try {
                    checkHelper.checkData("bs_mtrl", row,
                            8388609L);
                } catch (Exception e) {
                    row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2944", new Object[]{
                            row.getString("mtrl_code")
                    }));
                }
            }
        }
    }

    /**
     * Row form used by the import path. It skips rows already marked and throws bs.msg.0429 when a
     * main row's mtrl_code differs from its main_code; the caller turns the exception into the
     * row's message. Unlike the table form, it does not check dosage.
     */
    private void importVerification03(DataRow row) {
        if (row.existsAndNotEmpty("_error_message_")) {
            return;
        }
        if ("y".equals(row.getString("is_main")) && !row.getString("mtrl_code")
                .equals(row.getString("main_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0429", new Object[]{
                    row.getString("mtrl_code"), row.getString("main_code")
            }));
        }
    }

    /**
     * Throwing form used on save and in creatData. Every main row must have mtrl_code equal to
     * main_code and a dosage not below zero; zero is accepted.
     */
    private void importVerification03(DataTable dataTable) {
        // 主料的料号须等于主料号,用量不能小于0
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            if ("y".equals(row.getString("is_main"))) {
                if (!row.getString("mtrl_code").equals(row.getString("main_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0429", new Object[]{
                            row.getString("mtrl_code"), row.getString("main_code")
                    }));
                } else {
                    if (NumberUtils.less(row.getNumeric("dosage"), BigDecimal.ZERO)) {
                        throw new BusinessException(
                                messageHelper.getAsFormat("bs.msg.0430", new Object[]{
                                        row.getString("mtrl_code")
                                }));
                    }
                }
            }
        }
    }

    /**
     * The service receives a third flag fixed at "n" in addition to isImport.
     */
    private void importVerification04(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(
                dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_"))
                        .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        bsService.importVerification04(dataTable, isImport, "n");
        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Throws bs.msg.0447 on the second row with the same mtrl_code-main_code pair. Example: rows
     * (A,M), (B,M), (A,M) give counts 1, 1, 2, so the third row throws. The first loop seeds every
     * key with 0 so counting starts from zero.
     */
    private void importVerification05(DataTable dataTable) {
        Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow row = dataTable.get(i);
            String key = row.getString("mtrl_code") + "-" + row.getString("main_code");
            mtrlCodeAndMainCodeMap.put(key, 0);
        }
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow mnRow = dataTable.get(i);
            String key = mnRow.getString("mtrl_code") + "-" + mnRow.getString("main_code");
            if (mtrlCodeAndMainCodeMap.containsKey(key)) {
                Integer someCoutn = mtrlCodeAndMainCodeMap.get(key);
                mtrlCodeAndMainCodeMap.put(key, someCoutn + 1);
            }
            if (mtrlCodeAndMainCodeMap.get(key) > 1) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0447", new Object[]{
                        mnRow.getString("mtrl_code"), mnRow.getString("main_code")
                }));
            }
        }
    }

    /**
     * Service rule applied to unmarked rows only. Marked rows return to the end of the table
     * afterwards.
     */
    private void importVerification06(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(
                dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_"))
                        .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        bsService.importVerification06(dataTable, isImport);
        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Same wrapper pattern for the service's importVerification07.
     */
    private void importVerification07(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(
                dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_"))
                        .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        bsService.importVerification07(dataTable, isImport);
        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * For phase_type 2 with phase parameter mesp0077 = 1 and mo_type 0, every main row (is_main
     * 'y') with mtrl_spcl 1 must have point_str. In throw mode the first such row aborts with
     * bs.msg.0434. In import mode the main row gets bs.msg.0434 and every 'n' row of its main_code
     * group gets bs.msg.2931, replacing any message set on them during this call.
     */
    private void importVerification08(DataTable dataTable, String phaseCode, String orgCode,
                                      int moType, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(
                dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_"))
                        .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        // Collectors.groupingBy throws NullPointerException for a row whose main_code is null.
        Map<String, List<DataRowImpl>> mainCodeList =
                dataTable.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
        Set<String> mainCodeKey = mainCodeList.keySet();
        //获得阶别数据和阶别参数 mesp0077
        DataRow phaseParam = DataRowImpl.create();
        phaseParam.setString("phase_prm_code", "mesp0077");
        phaseParam.setString("phase_code", phaseCode);
        phaseParam.setString("org_code", orgCode);
        // The phase is looked up once for the whole table. getPhaseDataByPhaseCode does not read
        // the phase_prm_code key.
        DataRow phaseRow = getPhaseDataByPhaseCode(phaseParam);
        int mesp0077Value = phasePrmService.getInt(orgCode, phaseCode, "mesp0077",
                false);
        for (String mainCode : mainCodeKey) {
            // Reverse sorting by is_main puts the 'y' row before the 'n' rows, so a group's main
            // row is marked before the others.
            List<DataRowImpl> dtByMianCode = mainCodeList.get(mainCode).stream().sorted(
                            Comparator.comparing(o -> o.getString("is_main"), Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            dtByMianCode.forEach(row -> {
                boolean flag = (2 == phaseRow.getInt("phase_type")) && (1 == mesp0077Value) && (0
                        == moType) &&
                        "y".equals(row.getString("is_main")) && (1 == row.getInt("mtrl_spcl"));
                if (flag && row.notExistsOrIsEmpty("point_str")) {
                    String mtrlSpclName = columnMapHelper.getColumnValueName("mtrl_spcl",
                            row.getInt("mtrl_spcl"));
                    if (!"y".equals(isImport)) {
                        throw new BusinessException(
                                messageHelper.getAsFormat("bs.msg.0434", new Object[]{
                                        row.getString("mtrl_code"), mtrlSpclName
                                }));
                    } else {
                        // A row that already received a message in this pass keeps it. Only the
                        // first message per row is recorded.
                        if (row.notExistsOrIsEmpty("_error_message_")) {
                            row.setString("_error_message_", messageHelper
                                    .getAsFormat("bs.msg.0434", new Object[]{
                                            row.getString("mtrl_code"), mtrlSpclName
                                    }));

                            //设置主料错误信息,则次料提示次料不能为空错误信息
                            if ("y".equals(row.getString("is_main"))) {

                                dtByMianCode.stream().filter(o -> "n".equals(o.getString("is_main")))
                                        .forEach(o -> {
                                            o.setString("_error_message_", messageHelper
                                                            .getAsFormat("bs.msg.2931", new Object[]{
                                                                    o.getString("mtrl_code"), mtrlSpclName
                                                            })
                                            );
                                        });
                            }
                        }
                    }
                }
            });


        }
        dataTable.addRows(errExcelTabel.getRows());

    }

    /**
     * Each 'n' row with point_str must find a main row ('y') whose mtrl_code equals its main_code,
     * and must carry the same point_str. Example: main R with 'P1,P2' and an 'n' row under R with
     * 'P1' gives bs.msg.0450. 'n' rows without point_str are not checked here.
     */
    private void importVerification09(DataTable dataTable, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(
                dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_"))
                        .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        // 次料主料编号一致，则point_str一致
        // 次料
        List<DataRowImpl> notMainList =
                dataTable.stream().filter(o -> "n".equals(o.getString("is_main")) && o.existsAndNotEmpty("point_str"))
                        .collect(
                                Collectors.toList());

        notMainList.forEach(row -> {
            String mainCode = row.getString("main_code");
            // findFirst takes the first matching main row in table order.
            DataRowImpl mainCodeRow = dataTable.stream()
                    .filter(o -> mainCode.equals(o.getString("mtrl_code")) &&
                            "y".equals(o.getString("is_main"))).findFirst().orElse(null);
            if (mainCodeRow == null) {
                if (!"y".equals(isImport)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0450", row.getString("mtrl_code"), mainCode));
                }
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0450", row.getString("mtrl_code"), mainCode));
                }
                // return ends only this row's lambda; the remaining 'n' rows are still checked.
                return;
            }
            String pointCode = mainCodeRow.getString("point_str");
            boolean jude = (row.notExistsOrIsEmpty("point_str") && mainCodeRow
                    .existsAndNotEmpty("point_str")) ||
                    (!row.getString("point_str").equals(pointCode));
            if (jude) {
                if (!"y".equals(isImport)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("bs.msg.0450", new Object[]{
                                    row.getString("mtrl_code"), mainCodeRow.getString("mtrl_code")
                            }));
                } else {
                    if (row.notExistsOrIsEmpty("_error_message_")) {
                        row.setString("_error_message_", messageHelper
                                .getAsFormat("bs.msg.0450", new Object[]{
                                        row.getString("mtrl_code"), mainCodeRow.getString("mtrl_code")
                                }));
                    }
                }
            }

        });
        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Checks the point_str of main rows with mtrl_spcl 1 on phase_type 2, one group at a time.
     * bsExplainPointStr expands point_str into loc_num and a comma list loc_str. That list must
     * match dosage, contain no repeats, share no location with other groups' main rows and, when
     * the product has a bs_cad entry, appear in bs_cad_point. A group that passes under a bs_cad
     * entry gets loc_str written to its main and 'n' rows.
     */
    private void importVerification10(DataTable dataTable, String prodCode, String orgCode,
                                      String point1, String point2) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(
                dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_"))
                        .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        // With every row marked earlier, nothing is checked and the marked rows are simply
        // appended back.
        if (dataTable.isNotEmpty()) {
            Map<String, List<DataRowImpl>> mainCodeList =
                    dataTable.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
            Set<String> mainCodeKey = mainCodeList.keySet();
            // phase_code comes from the first unmarked row. The import path set the header
            // phase_code on every row, so all rows carry the same one.
            String phaseCode = dataTable.get(0).getString("phase_code");
            //获得阶别信息
            DataRow phaseParam = DataRowImpl.create();
            phaseParam.setString("org_code", orgCode);
            phaseParam.setString("phase_code", phaseCode);
            DataRow phaseRow = getPhaseDataByPhaseCode(phaseParam);

            for (String mainCode : mainCodeKey) {

                // A group whose main row (is_main y) was taken out with the error rows is skipped.
                DataRow row2 =
                        mainCodeList.get(mainCode).stream().filter(o -> "y".equals(o.getString("is_main")))
                                .findFirst().orElse(null);
                if (row2 == null) {
                    continue;
                }
                boolean flag = (2 == phaseRow.getInt("phase_type")) && "y"
                        .equals(row2.getString("is_main")) &&
                        (1 == row2.getInt("mtrl_spcl")) && row2.existsAndNotEmpty("point_str");
                if (flag) {
                    // 定位编号转换
                    DataRow pointParam = DataRowImpl.create();
                    pointParam.setString("point_str", row2.getString("point_str"));
                    pointParam.setString("split_char", point1);
                    pointParam.setString("range_char", point2);
                    // loc_num is the count and loc_str the comma-joined locations returned by the
                    // service. Both are used below.
                    DataRow pointRow = bsService.bsExplainPointStr(pointParam);
                    int locNum = pointRow.getInt("loc_num");
                    String locStr = pointRow.getString("loc_str");

                    // 判断主料用量是否与定位编号数量一致
                    if (NumberUtils.notEqual(row2.getNumeric("dosage"), new BigDecimal(locNum))
                            && row2.notExistsOrIsEmpty("_error_message_")) {
                        // Example: point_str expanding to three locations with dosage 2 gives
                        // bs.msg.0534 on the main row and on the group's rows whose mtrl_code
                        // differs from main_code.
                        String errMsg = messageHelper.getAsFormat("bs.msg.0534", new Object[]{
                                row2.getString("mtrl_code"), row2.getNumeric("dosage"), locNum
                        });
                        dataTable.stream().filter(o ->
                                        row2.getString("main_code").equals(o.getString("main_code")) &&
                                                "n".equals(o.getString("is_main")) &&
                                                !o.getString("mtrl_code").equals(o.getString("main_code")))
                                .forEach(o -> o.setString("_error_message_", errMsg));
                        row2.setString("_error_message_",
                                errMsg);
                        continue;
                    }
                    // 判断位置编号是否重复
                    StringBuilder str = new StringBuilder();
                    String[] locStrSplit = locStr.split(",");

                    // Counts each location and reports any that occur more than once. Example:
                    // loc_str 'L1,L2,L1' reports L1.
                    List<String> collect = Arrays.stream(locStrSplit)
                            .collect(Collectors.toMap(e -> e, e -> 1, Integer::sum))
                            .entrySet().stream().filter(entry -> entry.getValue() > 1)
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());
                    // str is not reset for the overlap checks below, so later overlap messages
                    // include whatever it already holds.
                    if (!collect.isEmpty()) {
                        for (
                                String isImport : collect) {
                            if (str.length() > 0) {
                                // 分隔符
                                str.append(messageHelper.get("common.stopsign"));
                            }
                            str.append(isImport);
                        }
                        String errMsg = messageHelper.getAsFormat("bs.msg.0535", new Object[]{
                                row2.getString("mtrl_code"),
                                str.toString()
                        });
                        // When the main row already has a message, nothing is marked and the group
                        // goes on to the overlap and bs_cad checks.
                        if (row2.notExistsOrIsEmpty("_error_message_")) {
                            row2.setString("_error_message_", errMsg);
                            dataTable.stream().filter(o ->
                                            row2.getString("main_code").equals(o.getString("main_code")) &&
                                                    "n".equals(o.getString("is_main")) &&
                                                    !o.getString("mtrl_code").equals(o.getString("main_code")))
                                    .forEach(o -> o.setString("_error_message_", errMsg));
                            continue;
                        }
                    }

                    // 判断不同主次料之间定位编号是否重复
                    List<String> otherMainCode = new ArrayList<>(16);
                    // Every other main_code group is compared, each through its own main row and
                    // its own expansion.
                    for (String s : mainCodeKey) {
                        if (!mainCode.equals(s)) {
                            otherMainCode.add(s);
                        }
                    }
                    for (String s : otherMainCode) {

                        DataRow rowJ =
                                mainCodeList.get(s).stream().filter(o -> "y".equals(o.getString("is_main")))
                                        .findFirst().orElse(null);
                        if (rowJ == null) {
                            continue;
                        }
                        boolean flagj = (2 == phaseRow.getInt("phase_type")) && "y"
                                .equals(rowJ.getString("is_main")) &&
                                (1 == rowJ.getInt("mtrl_spcl")) && (rowJ.existsAndNotEmpty("point_str"));
                        if (!flagj) {
                            continue;
                        }
                        // 定位编号转换
                        DataRow pointParamJ = DataRowImpl.create();
                        pointParamJ.setString("point_str", rowJ.getString("point_str"));
                        pointParamJ.setString("split_char", point1);
                        pointParamJ.setString("range_char", point2);
                        DataRow pointRowJ = bsService.bsExplainPointStr(pointParamJ);
                        String locStrJ = pointRowJ.getString("loc_str");
                        String[] locStrSplitJ = locStrJ.split(",");

                        HashSet<String> set1 =
                                new HashSet<>(Arrays.asList(locStrSplit));
                        HashSet<String> set2 =
                                new HashSet<>(Arrays.asList(locStrSplitJ));
                        // Locations that appear in both sets are appended to str.
                        List<String> collect2 =
                                set1.stream().filter(set2::contains).collect(Collectors.toList());
                        if (collect2.isEmpty()) {
                            continue;
                        }
                        for (String isImport : collect2) {
                            if (str.length() > 0) {
                                // 分隔符
                                str.append(messageHelper.get("common.stopsign"));
                            }
                            str.append(isImport);
                        }
                        // The other group (rowJ), not the current one, receives bs.msg.0536. After
                        // the first such marking the loop stops, and the current group still goes
                        // on to the bs_cad check; a rowJ that already has a message is passed over
                        // and the loop continues.
                        if (rowJ.notExistsOrIsEmpty("_error_message_")) {
                            String errMsg = messageHelper.getAsFormat("bs.msg.0536", new Object[]{
                                    rowJ.getString("mtrl_code"),
                                    str.toString()
                            });
                            dataTable.stream().filter(o ->
                                            rowJ.getString("main_code").equals(o.getString("main_code")) &&
                                                    "n".equals(o.getString("is_main")) &&
                                                    !o.getString("mtrl_code").equals(o.getString("main_code")))
                                    .forEach(o -> o.setString("_error_message_", errMsg));
                            rowJ.setString("_error_message_",
                                    errMsg);
                            break;
                        }
                    }

                    // 检查主料位置编号是否定义
                    String cadSql =
                            "select org_code,prod_code from bs_cad where org_code = :org_code and prod_code " +
                                    "= :prod_code";
                    // bs_cad is looked up by the main row's org_code and the header prod_code.
                    // With no bs_cad entry, the locations are neither checked nor written back.
                    DataRow bsCadParam = DataRowImpl.create();
                    bsCadParam.setString("org_code", row2.getString("org_code"));
                    bsCadParam.setString("prod_code", prodCode);
                    DataRow bsCadDataRow = masterDaoHelper.selectOne(cadSql, bsCadParam);
                    if (bsCadDataRow != null) {
                        // 获取CAD下的位置编号
                        String cadPointSql = "select org_code, \n" +
                                "prod_code, \n" +
                                "point_loc \n" +
                                "from bs_cad_point \n" +
                                "where org_code =:org_code \n" +
                                "and prod_code = :prod_code";
                        DataTable result = masterDaoHelper.select(cadPointSql, bsCadParam);
                        List<String> cadPointStrList = new ArrayList<>();
                        result.stream().forEach(o -> {
                            cadPointStrList.add(o.getString("point_loc"));
                        });
                        // Locations missing from bs_cad_point are collected in loc_str order and
                        // joined with common.stopsign.
                        StringBuilder notDefinStr = new StringBuilder();
                        Arrays.asList(locStrSplit).forEach(o -> {
                            if (!cadPointStrList.contains(o)) {
                                if (notDefinStr.length() > 0) {
                                    notDefinStr.append(messageHelper.get("common.stopsign"));
                                }
                                notDefinStr.append(o);
                            }
                        });
                        if (notDefinStr.length() > 0 && !notDefinStr.toString().isEmpty()
                                && row2.notExistsOrIsEmpty("_error_message_")) {
                            String errMsg = messageHelper.getAsFormat("bs.msg.0537", new Object[]{
                                    row2.getString("mtrl_code"),
                                    notDefinStr.toString(),
                                    prodCode
                            });
                            dataTable.stream().filter(o ->
                                            row2.getString("main_code").equals(o.getString("main_code")) &&
                                                    "n".equals(o.getString("is_main")) &&
                                                    !o.getString("mtrl_code").equals(o.getString("main_code")))
                                    .forEach(o -> o.setString("_error_message_", errMsg));
                            row2.setString("_error_message_",
                                    errMsg);
                            continue;
                        }
                        // 回写 定位编号至主料与其相同main_code的次料
                        row2.setString("point_str", locStr);
                        // Writes the expanded loc_str, replacing the entered point_str, on the
                        // main row and on every 'n' row of its group.
                        mainCodeList.get(mainCode).stream().filter(o -> "n".equals(o.getString("is_main")))
                                .collect(Collectors.toList())
                                .forEach(rows -> {
                                    rows.setString("point_str", locStr);
                                });
                    }

                }
            }
        }
        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * Service check that receives the header p_qty; creatData is its only caller.
     */
    private void importVerification11(DataTable dataTable, BigDecimal pQty, String isImport) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(
                dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_"))
                        .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        bsService.importVerification11(dataTable, pQty, isImport);
        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * On unmarked rows, mtrl_spcl 2, 3, 4 or 5 may not carry point_str; bs.msg.0026 names the
     * mtrl_spcl value. On phase_type 2, a mtrl_spcl 4 row's dosage is set to 1 even if the row was
     * just marked, while rows marked earlier keep their dosage.
     */
    private void importVerification12(DataTable dataTable, int phaseType) {
        DataTable errExcelTabel = new DataTable();
        errExcelTabel.addRows(
                dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_"))
                        .collect(Collectors.toList()));
        errExcelTabel.forEach(dataTable::remove);
        dataTable.forEach(row -> {
            int mtrlSpcl = row.getInt("mtrl_spcl");
            boolean mtrlSpclJudge = (4 == mtrlSpcl) || (3 == mtrlSpcl) || (2 == mtrlSpcl)
                    || (5 == mtrlSpcl);
            if (mtrlSpclJudge && row.existsAndNotEmpty("point_str")) {
                row.setObject("_error_message_",
                        messageHelper.getAsFormat("bs.msg.0026", new Object[]{
                                columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl)
                        }));
            }
            if ((2 == phaseType) && (4 == mtrlSpcl)) {
                row.setNumeric("dosage", BigDecimal.ONE);
            }
        });
        dataTable.addRows(errExcelTabel.getRows());
    }

    /**
     * 按check_type获取工单相关数据
     */
    @ResponseBody
    @RequestMapping(value = "/getWplanData", method = RequestMethod.POST)
    public DataRow getWplanData(@RequestBody Params params) {
        // check_type must be present. Values 1 to 7 route to the helpers below, and any other
        // value raises common.invalid.operator.type with the value.
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        // 根据wplan_code获取工单数据
        if (checkType == 1) {
            // Type 1 expects wplan_code_list and org_code on params.
            return getWplanInfo(params);
        } else if (checkType == 2) {// 获取导入明细中的数据
            return getImpDtData(params);
        } else if (checkType == 3) {// 验证sku信息
            return checkSkuData(params);
        } else if (checkType == 4) {// 获取子工单及单身数据
            // Type 4 returns the tree data that inSertBomTreeData later writes.
            return generateSonWplanData(params);
        } else if (checkType == 5) {// 获取默认格式
            return getDefImpDtData(params);
        } else if (checkType == 6) {// 判断单身批量处理类别
            // Types 6 and 7 are handled entirely in bsService.
            return bsService.judgeMtrlMgType(params);
        } else if (checkType == 7) {
            return bsService.beforSaveImportVerification11(params);
        }
        throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type",
                new Object[]{params.getInt("check_type")}));
    }
}
