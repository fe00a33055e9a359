/*
 * Backs the PCB sales-order screen: a master model on pcb_so with a pcb_so_plan child model,
 * checks that run before each row is saved, a close action, and a POST endpoint that releases plan
 * rows into work plans. The constructor sets up the joined select SQL, the default delivery date
 * and the verification rules, and ties plan rows to their order by org_code, so_code, prod_code
 * and prod_ver. beforeUpdateRow checks plan dates and quantities against their own old values and
 * the parent's delivery_date. moJobRelease validates the product, its layers and its valid BOMs
 * first. Then, inside one transaction wrapper, it writes bs_wplan, bs_wplan_pcb and material rows
 * for each plan row, sets so_plan_stat to 2 on those rows and recomputes the order's order_stat.
 * autoSeq supplies the material line numbers for that release.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("pcb/pcbSo")
public class PcbSoModel extends MasterDataModel implements CloseDocOperation {
    public PcbSoModel() {
        setModelCode("pcb_so");
        // The left joins add display names for the organisation, product, customer and the
        // creating and updating users. A pcb_so row with no match still appears, with those name
        // columns null.
        setBaseSelectSql("" +
                "select pcb_so.*,\n" +
                "ims_org.org_name,\n" +
                "vi_pcb_prod.prod_name,\n" +
                "vi_pcb_prod.prod_desc,\n" +
                "bs_cust.cust_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_so\n" +
                "left join ims_org on pcb_so.org_code = ims_org.org_code\n" +
                "left join vi_pcb_prod on pcb_so.org_code=vi_pcb_prod.org_code and pcb_so.prod_code=vi_pcb_prod.prod_code\n" +
                "left join bs_cust on pcb_so.cust_code=bs_cust.cust_code\n" +
                "left join vi_created_name on pcb_so.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_so.updated_by=vi_updated_name.user_code\n" +
                "");
        // New rows default delivery_date to the start of the server's current day, not the
        // client's clock, so every client gets the same default.
        setDefaultValueProvider(values -> values.setDate("delivery_date", CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime())));
        setUpdateWhereColumns("delivery_date");

        // Relation rules for org_code, prod_code and prod_ver against the organisation and product
        // views, with number rules that bound order_qty by QTY_MAX_VALUE and cust_po_seq by
        // INT_MAX_VALUE, both from zero upward.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_pcb_prod", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("prod_ver", "vi_pcb_prod_ver", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateNumberVerificationRule("order_qty", 34816L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        addVerificationRule(new UpdateNumberVerificationRule("cust_po_seq", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        SubDataModel pcbSoPlanModel = new SubDataModel("pcb_so_plan");
        // The named parameters in the where clause are the parent order's four key columns, so the
        // child grid only ever loads the plans of the selected pcb_so row.
        pcbSoPlanModel.setBaseSelectSql("" +
                "select pcb_so_plan.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_so_plan\n" +
                "left join ims_org on pcb_so_plan.org_code = ims_org.org_code\n" +
                "left join vi_created_name on pcb_so_plan.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_so_plan.updated_by=vi_updated_name.user_code\n" +
                "where pcb_so_plan.org_code=:org_code and pcb_so_plan.so_code=:so_code and pcb_so_plan.prod_code=:prod_code and pcb_so_plan.prod_ver=:prod_ver ");
        pcbSoPlanModel.setUpdateWhereColumns("third_plan_qty", "pbdate", "pedate");
        // These static bounds only cap the plan quantities at QTY_MAX_VALUE. The tighter rule that
        // cast_qty must not exceed third_plan_qty is enforced row by row in beforeUpdateRow.
        pcbSoPlanModel.addVerificationRule(new UpdateNumberVerificationRule("third_plan_qty", 34816L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        pcbSoPlanModel.addVerificationRule(new UpdateNumberVerificationRule("cast_qty", 34816L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        add(pcbSoPlanModel);
    }

    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService phasePrmService;

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        Date now = masterDaoHelper.getServerDateTime();
        // The delivery_date check runs only when the field is present and non-empty in the changed
        // values, so an edit that leaves the date alone is not re-validated.
        if (event.getModel() == this && (isInsert || isUpdate) && currentRow.existsAndNotEmpty("delivery_date")) {
            checkHelper.checkDateDataRow(currentRow, "delivery_date", 4097L, now);
        }
        if (event.getModel() == getModel("pcb_so_plan") && (isInsert || isUpdate)) {
            if (currentRow.existsAndNotEmpty("cast_qty")) {
                // getNumericOrOld takes the edited third_plan_qty if it was changed and the stored
                // one otherwise. Example: third_plan_qty stays 500 and cast_qty is edited to 600,
                // so the check runs against 500.
                BigDecimal thirdPlanQty = DataRowUtils.getNumericOrOld(currentRow, "third_plan_qty");
                checkHelper.checkNumberDataRow(currentRow, "cast_qty", 2048L, BigDecimal.ZERO, thirdPlanQty);
            }
            if (currentRow.existsAndNotEmpty("pbdate") || currentRow.existsAndNotEmpty("pedate")) {
                Date pbdate = DataRowUtils.getDateOrOld(currentRow, "pbdate");
                Date deliveryDate = DataRowUtils.getDateOrOld(parentRow, "delivery_date");
                // A separate row is built so both dates are present even when only one was edited;
                // the unchanged one comes from its old value. pbdate is checked against now, and
                // pedate against both pbdate and the parent order's delivery_date.
                DataRow params = new DataRowImpl();
                params.setObject("pbdate", DataRowUtils.getObjectOrOld(currentRow, "pbdate"));
                params.setObject("pedate", DataRowUtils.getObjectOrOld(currentRow, "pedate"));
                checkHelper.checkDateDataRow(params, "pbdate", 4097L, now);
                checkHelper.checkDateDataRow(params, "pedate", 2049L, pbdate, deliveryDate);
            }
        }
    }


    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // The status check on order_stat runs with the values 1 and 4 before anything is written.
        checkHelper.checkStatNot(dataRow, "so_code", "order_stat", 1, 4);
        // The old_ entries repeat the row's key columns and its current order_stat as read from
        // dataRow, while order_stat carries the new value 4.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_so_code", dataRow.getObject("so_code"));
        updateParams.setObject("old_prod_code", dataRow.getObject("prod_code"));
        updateParams.setObject("old_prod_ver", dataRow.getObject("prod_ver"));
        updateParams.setObject("old_order_stat", dataRow.getObject("order_stat"));
        updateParams.setObject("order_stat", 4);
        masterDaoHelper.updateTable("pcb_so", updateParams);
    }

    @Override
    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    @RequestMapping(value = "/moJobRelease", method = RequestMethod.POST)
    @ResponseBody
    public DataRow moJobRelease(@RequestBody final DataTable dsSoPlan) {
        if (dsSoPlan.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        // Loads the parent pcb_so header using the first plan row's values, then the product and
        // product-version rows from that header. The product's phase_type goes through a status
        // check with 4 before any data is built.
        DataRow dsSoHd = checkHelper.checkData("pcb_so", dsSoPlan.get(0), 9L);
        DataRow viPcbProdDr = checkHelper.checkData("vi_pcb_prod", dsSoHd, 9L);
        checkHelper.checkStat(viPcbProdDr, "prod_code", "phase_type", 4);
        DataRow viPcbProdVerDr = checkHelper.checkData("vi_pcb_prod_ver", dsSoHd, 9L);
        // This parameter row is filled but never passed to a query in this method.
        DataRow bsMtrlSkuHdPcbParams = new DataRowImpl();
        bsMtrlSkuHdPcbParams.setObject("org_code", viPcbProdVerDr.getObject("org_code"));
        bsMtrlSkuHdPcbParams.setObject("mtrl_code", viPcbProdVerDr.getObject("prod_code"));
        bsMtrlSkuHdPcbParams.setObject("sku_code", viPcbProdVerDr.getObject("prod_ver"));
        String sql = "" +
                "select * from vi_pcb_prod_layer\n" +
                "where org_code=:org_code and prod_code=:prod_code\n" +
                "and prod_ver=:prod_ver";
        // A version with no rows in vi_pcb_prod_layer is rejected with pcb.msg.0096, which is
        // formatted with prod_code, prod_ver and org_code.
        DataTable viPcbProdLayerDt = masterDaoHelper.select(sql, viPcbProdVerDr);
        if (viPcbProdLayerDt.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0096", viPcbProdVerDr.getString("prod_code"), viPcbProdVerDr.getString("prod_ver"), viPcbProdVerDr.getString("org_code")));
        }

        sql = "" +
                "select * from pcb_bom\n" +
                "where org_code=:org_code and prod_code=:prod_code\n" +
                "and prod_ver=:prod_ver and is_valid=:is_valid";
        // Copies the version row's columns and adds is_valid 'y', so only valid BOMs are read. If
        // none exist, bs.msg.3083 is raised before any insert happens.
        DataRow params = new DataRowImpl().addAll(viPcbProdVerDr);
        params.setString("is_valid", "y");

        DataTable dsBom = masterDaoHelper.select(sql, params);
        if (dsBom.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3083", params.getString("prod_code"), params.getString("prod_ver"), params.getString("org_code")));
        }

        DataTable dsWplanMnMtrl = new DataTable();

        // Pools the materials of every valid BOM into one table. Each row is tagged with its BOM's
        // prod_layer as mtrl_be_layer and carries mtrl_lev from bs_mtrl. The same pooled list is
        // reused for every plan row released below.
        for (DataRow bomRow : dsBom.getRows()) {

            sql = "" +
                    "select pcb_bom_mtrl.*,0 tn_qty,0 nn_qty,bs_mtrl.mtrl_lev\n" +
                    "from pcb_bom_mtrl\n" +
                    "left join bs_mtrl on pcb_bom_mtrl.mtrl_code=bs_mtrl.mtrl_code\n" +
                    "where bom_id=:bom_id and bs_mtrl.org_code=:org_code";

            DataTable dsBomDt = masterDaoHelper.select(sql, bomRow);
            if (dsBomDt == null) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3089", bomRow.getString("prod_code"), bomRow.getString("prod_ver"), bomRow.getString("prod_layer"), bomRow.getString("org_code")));
            }
            dsBomDt.forEach(row -> row.setObject("mtrl_be_layer", bomRow.getObject("prod_layer")));
            dsWplanMnMtrl.addRows(dsBomDt.getRows());
        }

        // The three loss rates are phase parameters for the product's phase. They are read once,
        // before the transaction, and are picked by material level further down.
        final BigDecimal rateA = phasePrmService.getNumeric(viPcbProdDr.getString("org_code"), viPcbProdDr.getString("phase_code"), "mespp0004", true);
        final BigDecimal rateB = phasePrmService.getNumeric(viPcbProdDr.getString("org_code"), viPcbProdDr.getString("phase_code"), "mespp0005", true);
        final BigDecimal rateC = phasePrmService.getNumeric(viPcbProdDr.getString("org_code"), viPcbProdDr.getString("phase_code"), "mespp0006", true);
        // The work below runs inside doMasterTransactionWrapper. Detail tables are inserted per
        // plan row, while headers, the plan status update and the order status update come after
        // the loop.
        checkHelper.doMasterTransactionWrapper(() -> {
            //bs_wplan
            DataTable bsWplanParamsDt = new DataTable();
            //bs_wplan_pcb
            DataTable bsWplanPcbParamsDt = new DataTable();
            List<DataRow> pcbSoPlanParamsList = new ArrayList<>();
            for (DataRowImpl soPlanRow : dsSoPlan.getRows()) {
                //生成工单
                DataRowImpl bsWplanParams = new DataRowImpl();
                {
                    bsWplanParams.setObject("org_code", dsSoHd.getObject("org_code"));

                    DataRow codeParams = new DataRowImpl();
                    codeParams.setString("org_code", bsWplanParams.getString("org_code"));
                    codeParams.setString("dn_rule_code", "BS_WPLAN_CODE");

                    // Each plan row gets its own code from the BS_WPLAN_CODE numbering rule, so
                    // releasing three plan rows creates three work plans.
                    String wplanCode = bsService.createCode(codeParams);
                    bsWplanParams.setObject("wplan_code", wplanCode);


                    // Maps order_type to mo_type: 1 or 6 gives 0, 5 gives 1, 4 gives 2, and 2 or 3
                    // gives 3. Any other order_type leaves mo_type unset on the row.
                    int orderType = dsSoHd.getInt("order_type");

                    if (orderType == 1 || orderType == 6) {
                        bsWplanParams.setInt("mo_type", 0);
                    } else if (orderType == 5) {
                        bsWplanParams.setInt("mo_type", 1);
                    } else if (orderType == 4) {
                        bsWplanParams.setInt("mo_type", 2);
                    } else if (orderType == 3 || orderType == 2) {
                        bsWplanParams.setInt("mo_type", 3);
                    }
                    bsWplanParams.setObject("prod_code", dsSoHd.getObject("prod_code"));
                    bsWplanParams.setObject("cust_code", dsSoHd.getObject("cust_code"));
                    // The work plan's quantity is the plan row's cast_qty, while its dates come
                    // from the plan row's pbdate and pedate.
                    bsWplanParams.setObject("p_qty", soPlanRow.getObject("cast_qty"));
                    bsWplanParams.setObject("pbdate", soPlanRow.getObject("pbdate"));
                    bsWplanParams.setObject("pedate", soPlanRow.getObject("pedate"));
                    bsWplanParams.setObject("bom_ver", dsSoHd.getObject("prod_ver"));
                    bsWplanParams.setObject("phase_code", viPcbProdDr.getObject("phase_code"));
                    bsWplanParams.setObject("wplan_stat", 0);
                    bsWplanParams.setObject("delivery_date", dsSoHd.getObject("delivery_date"));
                    bsWplanParams.setObject("prod_sku_code", dsSoHd.getObject("prod_ver"));
                    bsWplanParams.setObject("wplan_src_type", 1);
                    bsWplanParams.setObject("remark", dsSoHd.getObject("remark"));
                    // requireNonNull throws NullPointerException when no user is bound to the
                    // request, which aborts the release.
                    bsWplanParams.setObject("created_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
                    bsWplanParams.setObject("created_date", masterDaoHelper.getServerDateTime());
                    bsWplanParams.setObject("so_code", dsSoHd.getObject("so_code"));

                    bsWplanParamsDt.add(bsWplanParams);
                }
                //生成工单pcb
                DataRowImpl bsWplanPcbParams = new DataRowImpl();
                {
                    bsWplanPcbParams.setObject("org_code", bsWplanParams.getObject("org_code"));
                    bsWplanPcbParams.setObject("wplan_code", bsWplanParams.getObject("wplan_code"));
                    bsWplanPcbParams.setObject("pcs_qty", bsWplanParams.getObject("p_qty"));

                    //set_qty=(p_qty/set_pcs_qty向上取整)，pnl_qty=p_qty/pnl_pcs_qty向上取整

                    BigDecimal pQty = bsWplanParams.getNumeric("p_qty");
                    BigDecimal setPcsQty = viPcbProdVerDr.getNumeric("set_pcs_qty");
                    BigDecimal pnlPcsQty = viPcbProdVerDr.getNumeric("pnl_pcs_qty");

                    // Worked example: p_qty 1000 with set_pcs_qty 4 gives set_qty 250. With
                    // pnl_pcs_qty 24, 1000/24 ≈ 41.67 rounds up to pnl_qty 42.
                    BigDecimal setQty = NumberUtils.divide(pQty, setPcsQty, 0, RoundingMode.CEILING);
                    bsWplanPcbParams.setObject("set_qty", setQty);
                    BigDecimal pnlQty = NumberUtils.divide(pQty, pnlPcsQty, 0, RoundingMode.CEILING);
                    bsWplanPcbParams.setObject("pnl_qty", pnlQty);

                    bsWplanPcbParams.setObject("pnl_pcs_qty", viPcbProdVerDr.getObject("pnl_pcs_qty"));
                    bsWplanPcbParams.setObject("set_pcs_qty", viPcbProdVerDr.getObject("set_pcs_qty"));
                    bsWplanPcbParams.setObject("pnl_set_qty", viPcbProdVerDr.getObject("pnl_set_qty"));

                    bsWplanPcbParams.setObject("pnl_set_qty", viPcbProdVerDr.getObject("pnl_set_qty"));
                    bsWplanPcbParams.setObject("is_urgent", soPlanRow.getObject("is_urgent"));

                    bsWplanPcbParamsDt.add(bsWplanPcbParams);


                    //生成工单备料需求子件
                    Map<String, List<DataRowImpl>> mainCodeMap = dsWplanMnMtrl.stream()
                            .collect(Collectors.groupingBy(o -> o.getString("main_code")));
                    Set<String> mainCodeKey = mainCodeMap.keySet();
                    for (String mainCode : mainCodeKey) {
                        BigDecimal nnQtys = dsWplanMnMtrl.stream().filter(o -> mainCode.equals(o.getString("main_code")))
                                .map(o -> o.getNumeric("nn_qty"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);

                        BigDecimal tnQtys = dsWplanMnMtrl.stream().filter(o -> mainCode.equals(o.getString("main_code")))
                                .map(o -> o.getNumeric("tn_qty"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dsWplanMnMtrl
                                .stream().filter(o -> mainCode.equals(o.getString("main_code")))
                                .forEach(o -> {
                                    o.setNumeric("nn_qty_s", nnQtys);
                                    o.setNumeric("tn_qty_s", tnQtys);
                                });
                    }


                    DataTable dsWplanMnMtrlParamsDt = new DataTable();
                    DataTable dsWplanMnMtrlPcbParamsDt = new DataTable();
                    for (DataRowImpl sgDsWplanMnMtrl : dsWplanMnMtrl.getRows()) {
                        //bs_wplan_mn_mtrl
                        DataRowImpl dsWplanMnMtrlParams = new DataRowImpl();
                        {
                            dsWplanMnMtrlParams.setObject("org_code", bsWplanParams.getObject("org_code"));
                            dsWplanMnMtrlParams.setObject("wplan_code", bsWplanParams.getObject("wplan_code"));
                            // autoSeq reads bs_wplan_mn_mtrl before this plan's rows are inserted,
                            // so for a fresh wplan_code it returns 1. Adding the number of rows
                            // already built gives 1, 2, 3 and so on.
                            dsWplanMnMtrlParams.setObject("seq", autoSeq(dsWplanMnMtrlParams) + dsWplanMnMtrlParamsDt.size());
                            dsWplanMnMtrlParams.setObject("bom_side", 0);
                            dsWplanMnMtrlParams.setObject("mtrl_code", sgDsWplanMnMtrl.getObject("mtrl_code"));
                            dsWplanMnMtrlParams.setObject("dosage", sgDsWplanMnMtrl.getObject("dosage"));
                            dsWplanMnMtrlParams.setObject("main_code", sgDsWplanMnMtrl.getObject("main_code"));

                            String isMain = sgDsWplanMnMtrl.getString("is_main");
                            dsWplanMnMtrlParams.setObject("is_main", isMain);
                            // A material whose is_main is 'n' gets zero quantities. Any other
                            // value, including a missing one, gets computed quantities.
                            if ("n".equals(isMain)) {
                                dsWplanMnMtrlParams.setObject("nn_qty", 0);
                                dsWplanMnMtrlParams.setObject("tn_qty", 0);
                            } else {
                                BigDecimal pcsQty = bsWplanPcbParams.getNumeric("pcs_qty");
                                BigDecimal dosage = sgDsWplanMnMtrl.getNumeric("dosage");

                                // nn_qty is dosage times pcs_qty, for example dosage 2 and 1000
                                // pcs gives 2000. pcs_qty holds the same value as p_qty.
                                dsWplanMnMtrlParams.setObject("nn_qty", NumberUtils.multiply(dosage, pcsQty));
                                //tn_qty=规格维护的用量*生产数量+损耗率*数量/1000

                                BigDecimal mtrlQty = NumberUtils.multiply(dosage, pQty);
                                int mtrlLev = sgDsWplanMnMtrl.getInt("mtrl_lev");
                                BigDecimal lossQty;
                                // Level 1 materials use rateA, level 2 use rateB, and every other
                                // level uses rateC. Example: mtrlQty 2000 with a rate of 5 gives
                                // loss 2000*5/1000 = 10, so tn_qty is 2010.
                                if (mtrlLev == 1) {
                                    lossQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(mtrlQty, rateA), 1.0), 1000);
                                } else if (mtrlLev == 2) {
                                    lossQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(mtrlQty, rateB), 1.0), 1000);
                                } else {
                                    lossQty = NumberUtils.divide(NumberUtils.multiply(NumberUtils.multiply(mtrlQty, rateC), 1.0), 1000);
                                }
                                BigDecimal tnQty = NumberUtils.add(mtrlQty, lossQty);
                                // When dosage and pcs_qty are both whole numbers, tn_qty is
                                // rounded up to an integer, so 2010.3 becomes 2011. Otherwise it
                                // keeps 4 decimals with half-up rounding.
                                if (dosage.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0 && pcsQty.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0) {
                                    dsWplanMnMtrlParams.setObject("tn_qty", NumberUtils.multiply(tnQty, BigDecimal.ONE, 0, RoundingMode.CEILING));
                                } else {
                                    dsWplanMnMtrlParams.setObject("tn_qty", NumberUtils.multiply(tnQty, BigDecimal.ONE, 4, RoundingMode.HALF_UP));
                                }
                            }


                            dsWplanMnMtrlParamsDt.add(dsWplanMnMtrlParams);
                        }
                        //bs_wplan_mn_mtrl_pcb
                        {
                            DataRowImpl bsWplanMnMtrlPcb = new DataRowImpl();
                            bsWplanMnMtrlPcb.setObject("org_code", bsWplanParams.getObject("org_code"));
                            bsWplanMnMtrlPcb.setObject("wplan_code", bsWplanParams.getObject("wplan_code"));
                            // Copying seq ties each bs_wplan_mn_mtrl_pcb row to its
                            // bs_wplan_mn_mtrl row by org_code, wplan_code and seq.
                            bsWplanMnMtrlPcb.setObject("seq", dsWplanMnMtrlParams.getObject("seq"));
                            bsWplanMnMtrlPcb.setObject("mtrl_ver", sgDsWplanMnMtrl.getObject("mtrl_ver"));
                            bsWplanMnMtrlPcb.setObject("mtrl_be_layer", sgDsWplanMnMtrl.getObject("mtrl_be_layer"));
                            bsWplanMnMtrlPcb.setObject("wp_code", sgDsWplanMnMtrl.getObject("wp_code"));
                            dsWplanMnMtrlPcbParamsDt.add(bsWplanMnMtrlPcb);
                        }
                    }
                    // 生成明细
                    masterDaoHelper.insertTable("bs_wplan_mn_mtrl", dsWplanMnMtrlParamsDt);
                    // Both detail tables are written once per plan row, before that plan's
                    // bs_wplan header is inserted after the loop.
                    masterDaoHelper.insertTable("bs_wplan_mn_mtrl_pcb", dsWplanMnMtrlPcbParamsDt);
                }

                DataRowImpl pcbSoPlan = new DataRowImpl();
                // Matches the plan row by its keys, third_plan_code and current so_plan_stat, and
                // moves it to so_plan_stat 2.
                pcbSoPlan.setObject("old_org_code", soPlanRow.getObject("org_code"));
                pcbSoPlan.setObject("old_so_code", soPlanRow.getObject("so_code"));
                pcbSoPlan.setObject("old_prod_code", soPlanRow.getObject("prod_code"));
                pcbSoPlan.setObject("old_prod_ver", soPlanRow.getObject("prod_ver"));
                pcbSoPlan.setObject("old_third_plan_code", soPlanRow.getObject("third_plan_code"));
                pcbSoPlan.setObject("old_so_plan_stat", soPlanRow.getObject("so_plan_stat"));
                pcbSoPlan.setObject("so_plan_stat", 2);

                pcbSoPlanParamsList.add(pcbSoPlan);
            }
            masterDaoHelper.insertTable("bs_wplan", bsWplanParamsDt);
            masterDaoHelper.insertTable("bs_wplan_pcb", bsWplanPcbParamsDt);

            masterDaoHelper.updateTable("pcb_so_plan", pcbSoPlanParamsList);

            //update
            String pcbSoPlanSql = "" +
                    "select third_plan_qty,so_plan_stat from pcb_so_plan\n" +
                    "where org_code=:org_code \n" +
                    "and so_code=:so_code \n" +
                    "and prod_code=:prod_code \n" +
                    "and prod_ver=:prod_ver";
            // This select runs after the pcb_so_plan update, so the rows just set to 2 no longer
            // count as unreleased.
            DataTable dsPcbSoPlanDt = masterDaoHelper.select(pcbSoPlanSql, dsSoHd);
            boolean allIsRelease = true;
            BigDecimal thirdPlanQty = BigDecimal.ZERO;
            if (dsPcbSoPlanDt.isNotEmpty()) {
                for (DataRowImpl dsPcbSoPlan : dsPcbSoPlanDt.getRows()) {
                    if (dsPcbSoPlan.getInt("so_plan_stat") == 1) {
                        allIsRelease = false;
                    }
                    thirdPlanQty = NumberUtils.add(thirdPlanQty, dsPcbSoPlan.getNumeric("third_plan_qty"));
                }
            }
            // Example: order_qty 1000 with plans of 600 and 400, none left at so_plan_stat 1, sets
            // order_stat 3. If one plan is still at 1, or the plans sum to 900, order_stat becomes
            // 2. The two conditions below are exact opposites, so exactly one of them applies.
            boolean equalOrderQty = NumberUtils.equal(thirdPlanQty, dsSoHd.getNumeric("order_qty"));

            DataRow pcbSo = new DataRowImpl();
            pcbSo.setObject("old_org_code", dsSoHd.getObject("org_code"));
            pcbSo.setObject("old_so_code", dsSoHd.getObject("so_code"));
            pcbSo.setObject("old_prod_code", dsSoHd.getObject("prod_code"));
            pcbSo.setObject("old_prod_ver", dsSoHd.getObject("prod_ver"));
            pcbSo.setObject("old_order_stat", dsSoHd.getObject("order_stat"));
            if (!allIsRelease || !equalOrderQty) {
                pcbSo.setObject("order_stat", 2);
            }
            if (allIsRelease && equalOrderQty) {
                pcbSo.setObject("order_stat", 3);
            }
            masterDaoHelper.updateTable("pcb_so", pcbSo);
        });

        DataRow result = new DataRowImpl();
        result.setObject("result", "ok");
        boolean isFirstValue = true;
        StringBuilder thirdPlanCodes = new StringBuilder();
        for (DataRowImpl dsSoPlanRow : dsSoPlan.getRows()) {
            if (!isFirstValue) {
                thirdPlanCodes.append("\u3001");
            }
            isFirstValue = false;
            String thirdPlanCode = dsSoPlanRow.getString("third_plan_code");
            thirdPlanCodes.append(thirdPlanCode);
        }
        result.setObject("result_message", messageHelper.getAsFormat("pcb.msg.0023", thirdPlanCodes.toString()));
        // Any failure throws before this point, so a returned result always counts every row as a
        // success and none as an error.
        result.setInt("total_count", dsSoPlan.size());
        result.setInt("total_success_count", dsSoPlan.size());
        result.setInt("total_error_count", BigDecimal.ZERO.intValue());
        return result;
    }

    //自动生成seq
    private long autoSeq(DataRow params) {
        // The case turns the null max of a work plan with no material rows into 1, and otherwise
        // returns the highest seq plus one.
        String sqlDt = "" +
                "select \n" +
                "case  \n" +
                "when max(seq)+1 is null then 1 else max(seq)+1 \n" +
                "end seq \n" +
                "from bs_wplan_mn_mtrl \n" +
                "where org_code=:org_code\n" +
                "and wplan_code=:wplan_code";
        DataRow row = masterDaoHelper.selectOne(sqlDt, params);
        return row.getLong("seq");
    }
}
