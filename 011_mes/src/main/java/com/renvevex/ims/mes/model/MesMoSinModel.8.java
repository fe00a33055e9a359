package com.renvevex.ims.mes.model;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Handles package label printing for MO labels. It builds the print data and records print counts.
 */
@DataModel("mes/mesMoSin")
public class MesMoSinModel extends MasterDataModel implements SubmitOperation {

    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * 打印包装标签
     *
     * @param params params
     * @return dataRow
     */
    @ResponseBody
    @RequestMapping(value = "/printPackLb", method = RequestMethod.POST)
    public DataRow printPackLb(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[] {"mo_code", "org_code", "select_data"}, 3L);
        DataRow customerInParams = DataRowImpl.create();
        customerInParams.addAll(params);

        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);

        // This phase parameter holds the label template code used further down. A blank value
        // stops the print.
        String mesp0082 = bsPhasePrmService.getString(params.getString("org_code"),
            bsMoDataRow.getString("phase_code"), "mesp0082", true);
        if (StringUtils.isBlank(mesp0082)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0219",
                new Object[] {bsMoDataRow.getString("phase_code"), messageHelper.get("phase_prm_name_key.mesp0082")}));
        }

        Set<String> extLbCodeList;
        Set<String> extlbtypeCodeList;
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);
        extLbCodeList = selectDataTable.stream().map(selectData -> selectData.getString("ext_lb_code"))
            .collect(Collectors.toSet());
        // Rows with an empty or missing extlbtype_code are skipped, so this set decides the branch
        // below.
        extlbtypeCodeList = selectDataTable.stream()
            .filter(selectData -> selectData.existsAndNotEmpty("extlbtype_code"))
            .map(selectData -> selectData.getString("extlbtype_code")).collect(Collectors.toSet());

        String sql;

        Map<String, List<DataRowImpl>> mesMoSinLbByMoCode;
        // Selected rows are grouped by mo_code so that each query binds a single mo_code.
        mesMoSinLbByMoCode = selectDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString(
            "mo_code")));

        sql = "select mml.org_code, mml.mo_code, mml.lb_code, mml.lb_qty, mml.init_lb_qty, mml.sku_code, "
            + "mml.prod_lotno, mml.lbtype_code, mml.lb_grp, mml.tmp_lb_grp, mml.mo_tpwp_id, mml.dev_code, "
            + "mml.wu_code, mml.lbwp_pbdate, mml.lbwp_pedate, mml.wp_rs, mml.ng_judge_type, mml.next_mo_tpwp_id, "
            + "mml.is_tf_lb, mml.new_lbtype_code, mml.new_lb_code, mml.src_lb_code, mml.src_mo_code, "
            + "mml.src_lb_type, mml.is_split_lb, mml.wp_rp_qty, mml.wp_mj_qty, mml.wp_sp_qty, "
            + "mml.wp_rw_qty, mml.wp_pt_qty, mml.cur_wvalue, mml.et_side, mml.track_num, "
            + "mml.lbwp_id, mml.bat_lbwp_id, mml.rma_code, mml.is_wp_cmp, mml.is_chg_lb, mml.chg_mo_code, "
            + "mml.chglb_user, mml.is_sdcl, mml.sd_cl_user, mml.is_cpx_pack, mml.pallet_code, mml.rework_tp_code, "
            + "mml.org_lb_code\n"
            + " from mes_mo_lb mml\n"
            + " where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.lb_code in (:lb_code) "
            + "and mml.created_date between :before_date and :after_date ";
        List<DataRowImpl> allMesMoLbList;
        allMesMoLbList = new ArrayList<>();
        for (Map.Entry<String, List<DataRowImpl>> entry : mesMoSinLbByMoCode.entrySet()) {
            String moCode = entry.getKey();
            List<DataRowImpl> mesMoLbList = entry.getValue();

            // This lists the lb codes of one MO. Duplicates are kept as given.
            List<String> lbCodeList = mesMoLbList.stream().map(selectData -> selectData.getString("lb_code"))
                .collect(Collectors.toList());
            // query the labels in batches of 500 codes
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            for (List<String> grp : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", params.getString("org_code"));
                dataRow.setString("mo_code", moCode);
                dataRow.setObject("lb_code", grp);
                dataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                // The upper bound is server time plus one day, so labels created up to the moment
                // of the request still fall inside the range. For example, at 10:00 the bound is
                // 10:00 on the next day.
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

                DataTable curDataTable = masterDaoHelper.select(sql, dataRow);

                allMesMoLbList.addAll(curDataTable.getRows());
            }
        }

        // This copies sku_code and prod_lotno from the selected row with the same lb_code and
        // mo_code. The first match wins. An empty value copied here is filled by the defaults
        // below.
        for (DataRow mesMoLb : allMesMoLbList) {
            for (DataRow selectData : selectDataTable.getRows()) {
                if (mesMoLb.getString("lb_code").equals(selectData.getString("lb_code"))
                    && mesMoLb.getString("mo_code").equals(selectData.getString("mo_code"))) {
                    mesMoLb.setString("sku_code", selectData.getString("sku_code"));
                    mesMoLb.setString("prod_lotno", selectData.getString("prod_lotno"));
                    break;
                }
            }
        }

        // Defaults apply only when the key exists and is empty. The request's value is taken
        // first, then the MO's. A missing key is left unset.
        for (DataRow mesMoLb : allMesMoLbList) {
            if (mesMoLb.existsAndIsEmpty("sku_code")) {
                if (params.existsAndNotEmpty("prod_sku_code")) {
                    mesMoLb.setString("sku_code", params.getString("prod_sku_code"));
                } else {
                    mesMoLb.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
                }
            }
            if (mesMoLb.existsAndIsEmpty("prod_lotno")) {
                if (params.existsAndNotEmpty("prod_lotno")) {
                    mesMoLb.setString("prod_lotno", params.getString("prod_lotno"));
                } else {
                    mesMoLb.setString("prod_lotno", bsMoDataRow.getString("prod_lotno"));
                }
            }
        }

        // After defaults are applied, prod_sku_code always mirrors sku_code.
        for (DataRow mesMoLb : allMesMoLbList) {
            mesMoLb.setString("prod_sku_code", mesMoLb.getString("sku_code"));
        }

        // The same defaults are applied to the selected rows, because the LPN branch reads
        // sku_code and prod_lotno from them.
        for (DataRow selectData : selectDataTable.getRows()) {
            if (selectData.existsAndIsEmpty("sku_code")) {
                if (params.existsAndNotEmpty("prod_sku_code")) {
                    selectData.setString("sku_code", params.getString("prod_sku_code"));
                } else {
                    selectData.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
                }
            }
            if (selectData.existsAndIsEmpty("prod_lotno")) {
                if (params.existsAndNotEmpty("prod_lotno")) {
                    selectData.setString("prod_lotno", params.getString("prod_lotno"));
                } else {
                    selectData.setString("prod_lotno", bsMoDataRow.getString("prod_lotno"));
                }
            }
        }

        for (DataRow selectData : selectDataTable.getRows()) {
            selectData.setString("prod_sku_code", selectData.getString("sku_code"));
        }

        DataTable printDataTable;
        printDataTable = new DataTable();

        // If any selected row has an extlbtype_code, every ext_lb_code is treated as a label in
        // mes_mo_lb. Otherwise every ext_lb_code is treated as an LPN in bs_lpn_reg. One such row
        // switches the whole request to the first branch.
        if (extlbtypeCodeList.size() > 0) {
            Map<String, List<DataRowImpl>> mesMoLbByExtLbCode;
            // Child labels are found by their new_lb_code, so an external label collects every
            // queried label whose new_lb_code equals it.
            mesMoLbByExtLbCode = allMesMoLbList.stream()
                .collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("new_lb_code")));

            // params also serves as the bind row for the per-label query. The keys added here
            // (dates, lb_code, lpn) remain in the returned row.
            params.setDate("before_date", bsMoDataRow.getDate("created_date"));
            params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            for (String extLbCode : extLbCodeList) {
                params.setString("lb_code", extLbCode);
                sql = "select mml.org_code, mml.mo_code, mml.lb_code, mml.lb_qty, mml.init_lb_qty, mml.sku_code, "
                    + "mml.prod_lotno, mml.lbtype_code, mml.lb_grp, mml.tmp_lb_grp, mml.mo_tpwp_id, mml.dev_code, "
                    + "mml.wu_code, mml.lbwp_pbdate, mml.lbwp_pedate, mml.wp_rs, mml.ng_judge_type, "
                    + "mml.next_mo_tpwp_id, "
                    + "mml.is_tf_lb, mml.new_lbtype_code, mml.new_lb_code, mml.src_lb_code, mml.src_mo_code, "
                    + "mml.src_lb_type, mml.is_split_lb, mml.wp_rp_qty, mml.wp_mj_qty, mml.wp_sp_qty, "
                    + "mml.wp_rw_qty, mml.wp_pt_qty, mml.cur_wvalue, mml.et_side, mml.track_num, "
                    + "mml.lbwp_id, mml.bat_lbwp_id, mml.rma_code, mml.is_wp_cmp, mml.is_chg_lb, mml.chg_mo_code, "
                    + "mml.chglb_user, mml.is_sdcl, mml.sd_cl_user, mml.is_cpx_pack, mml.pallet_code, "
                    + "mml.rework_tp_code, "
                    + "mml.org_lb_code\n"
                    + " from mes_mo_lb mml\n"
                    + " where mml.org_code =:org_code and mml.mo_code =:mo_code "
                    + "and mml.lb_code =:lb_code and mml.created_date between :before_date and :after_date";
                DataRow extLbDataRow = masterDaoHelper.selectOne(sql, params);

                DataRowImpl printDataRow;
                printDataRow = new DataRowImpl();
                printDataRow.addAll(extLbDataRow);

                // Product and customer columns of the MO are added after the label row's columns.
                printDataRow.addAll(BsUtils.deepCopyColumnValueRow(bsMoDataRow,
                    new String[] {"prod_code", "prod_name", "prod_desc", "cust_code", "cust_name"}));
                printDataRow.setString("ext_lb_code", extLbCode);

                List<DataRowImpl> mesMoLbList = mesMoLbByExtLbCode.get(extLbCode);
                if (mesMoLbList.size() > 0) {
                    DataRow firstDataRow = mesMoLbList.get(0);
                    printDataRow.setString("sku_code", firstDataRow.getString("sku_code"));
                    printDataRow.setString("prod_sku_code", firstDataRow.getString("prod_sku_code"));
                    printDataRow.setString("prod_lotno", firstDataRow.getString("prod_lotno"));

                    List<BigDecimal> lbQtyList;
                    lbQtyList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.getNumeric("lb_qty"))
                        .collect(Collectors.toList());
                    // Sum of the children's lb_qty, starting from zero. For example, 30 + 20 + 10
                    // gives 60.
                    BigDecimal lbQty = (BigDecimal) lbQtyList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    printDataRow.setNumeric("lb_qty", lbQty);

                    // seq numbers the children 1..n in group order. It is written onto the queried
                    // row objects themselves.
                    long seq = 0L;
                    List<Map> printTableDatas = new ArrayList<>(mesMoLbList.size());

                    for (DataRow dataRow : mesMoLbList) {
                        seq++;
                        dataRow.setLong("seq", seq);

                        Map map = new HashMap<>();
                        map.putAll(dataRow.asMap());

                        printTableDatas.add(dataRow.asMap());
                    }

                    printDataRow.setObject("print_table_datas", printTableDatas);
                }

                printDataTable.add(printDataRow);
            }
        } else {
            Map<String, List<DataRowImpl>> mesMoLbByExtLbCode = selectDataTable.stream()
                .collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("ext_lb_code")));
            for (String extLbCode : extLbCodeList) {
                params.setString("lpn", extLbCode);
                sql = "select created_date from bs_lpn_reg where org_code =:org_code and lpn =:lpn";
                DataRow bsLpnRegDataRow = masterDaoHelper.selectOne(sql, params);

                DataRowImpl printDataRow;
                printDataRow = new DataRowImpl();
                printDataRow.addAll(bsLpnRegDataRow);
                // In the LPN branch, org_code and mo_code come from the MO row, because the
                // bs_lpn_reg query returns only created_date.
                printDataRow.addAll(BsUtils.deepCopyColumnValueRow(bsMoDataRow, new String[] {"org_code", "mo_code",
                    "prod_code", "prod_name", "prod_desc", "cust_code", "cust_name"}));
                printDataRow.setString("ext_lb_code", extLbCode);
                printDataRow.setString("lpn", extLbCode);

                List<DataRowImpl> mesMoLbList = mesMoLbByExtLbCode.get(extLbCode);
                if (mesMoLbList.size() > 0) {
                    DataRow firstDataRow = mesMoLbList.get(0);
                    printDataRow.setString("sku_code", firstDataRow.getString("sku_code"));
                    printDataRow.setString("prod_sku_code", firstDataRow.getString("prod_sku_code"));
                    printDataRow.setString("prod_lotno", firstDataRow.getString("prod_lotno"));
                    List<String> lbCodeList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code"))
                        .collect(Collectors.toList());
                    // The quantity comes from the queried mes_mo_lb rows, not the selected rows,
                    // matched by lb_code only. For example, group labels A=100 and B=50 give
                    // lb_qty 150. Selected codes that returned no row add nothing.
                    List<DataRowImpl> temp = allMesMoLbList.stream()
                        .filter(mesMoLb -> lbCodeList.contains(mesMoLb.getString("lb_code")))
                        .collect(Collectors.toList());
                    BigDecimal lbQty = (BigDecimal) temp.stream().map(mesMoLb -> mesMoLb.getNumeric("lb_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                    printDataRow.setNumeric("lb_qty", lbQty);

                    long seq = 0L;
                    List<Map> printTableDatas = new ArrayList<>(mesMoLbList.size());

                    for (DataRow dataRow : temp) {
                        seq++;
                        dataRow.setLong("seq", seq);

                        Map map = new HashMap<>();
                        map.putAll(dataRow.asMap());

                        // Each print row is a separate map filled from the label row at this
                        // point.
                        printTableDatas.add(map);
                    }

                    printDataRow.setObject("print_table_datas", printTableDatas);
                }

                printDataTable.add(printDataRow);
            }
        }

        params.setObject("print_datas", printDataTable);

        params.setString("label_temp_code", mesp0082);

        DataRow labelTempParam = DataRowImpl.create();
        labelTempParam.setString("label_temp_code", mesp0082);

        DataRow tempDb = checkHelper.checkData("bs_label_temp", labelTempParam, 9L);
        // With print_method 1, only template tool types 0 and 1 are accepted. Any other type is
        // rejected with its display name.
        boolean flag = 1 == params.getInt("print_method")
            && 1 != tempDb.getInt("prt_tool_type")
            && 0 != tempDb.getInt("prt_tool_type");
        if (flag) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0963",
                new Object[] {params.getString("label_temp_code"),
                    columnMapHelper.getColumnValueName("prt_tool_type", tempDb.getInt("prt_tool_type"))}));
        }

        // The template file bytes are loaded only for tool types 1 and 4.
        if (1 == tempDb.getInt("prt_tool_type")
            || 4 == tempDb.getInt("prt_tool_type")) {
            DataRow labelTempDataRow = bsService.getLabelTempData(params);
            params.setObject("label_temp_data", labelTempDataRow.getBytes("att_data"));
        }
        params.setInt("prt_tool_type", tempDb.getInt("prt_tool_type"));

        // customerInParams was filled from the request at entry, before this method added the
        // print keys to params. The interceptor receives both.
        customerInParams.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(
            () -> mesServiceIntercept.mesGetWebPrintDataApi(customerInParams, params));

        // The same params object is returned, now carrying print_datas, label_temp_code,
        // prt_tool_type and, for some tool types, label_temp_data.
        return params;
    }

    /**
     * 更新打印信息
     *
     * @param params params
     * @return dataRow
     */
    @MasterTransactional
    @ResponseBody
    @PostMapping("/updatePrintData")
    public DataRow updatePrintData(@RequestBody final Params params) {
        // Only select_data is required, because org_code, mo_code and lb_code come from each
        // selected row.
        checkHelper.checkParams(params, new String[] {"select_data"}, 3L);

        DataTable selectDataTable = params.getObject("select_data", DataTable.class);

        List<DataRow> bsLpnRegList = new ArrayList<>(selectDataTable.size());
        List<DataRow> mesMoLbList = new ArrayList<>(selectDataTable.size());

        // Each selected lb_code is looked up first as an LPN. Only when none exists is it looked
        // up as a mes_mo_lb label of the row's mo_code. A code found in neither table is skipped
        // without error.
        for (DataRow selectData : selectDataTable.getRows()) {
            String orgCode = selectData.getString("org_code");
            String extLbCode = selectData.getString("lb_code");

            DataRow bsLpnRegDataRow = DataRowImpl.create();
            bsLpnRegDataRow.setString("org_code", orgCode);
            bsLpnRegDataRow.setString("lpn", extLbCode);

            String sql = "select org_code, lpn, is_print, print_by, print_date, print_cn from bs_lpn_reg\n"
                + " where org_code =:org_code and lpn =:lpn";
            bsLpnRegDataRow = masterDaoHelper.selectOne(sql, bsLpnRegDataRow);

            if (null != bsLpnRegDataRow) {
                DataRow updateRow = DataRowImpl.create();

                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, bsLpnRegDataRow,
                    new String[] {"org_code", "lpn", "is_print", "print_by", "print_cn"});

                updateRow.setObject("is_print", "y");
                updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
                updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
                // The counter goes up by one from its stored value, for example 2 to 3.
                updateRow.setObject("print_cn", bsLpnRegDataRow.getLong("print_cn") + 1L);

                bsLpnRegList.add(updateRow);
            } else {
                sql = "select org_code, mo_code, lb_code, is_print, print_user, print_date, print_times\n"
                    + " from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
                DataRow mesMoLbDataRow = masterDaoHelper.selectOne(sql, selectData);

                if (null != mesMoLbDataRow) {
                    DataRow updateRow = DataRowImpl.create();

                    BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mesMoLbDataRow,
                        new String[] {"org_code", "mo_code", "lb_code", "is_print", "print_user", "print_times"});

                    updateRow.setObject("is_print", "y");
                    updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
                    updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
                    // The print count goes up by one from the stored print_times, for example 0 to
                    // 1.
                    updateRow.setObject("print_times", mesMoLbDataRow.getLong("print_times") + 1L);

                    mesMoLbList.add(updateRow);
                }
            }
        }

        // Updates are collected during the loop and written per table in one call. An empty list
        // skips the write.
        if (bsLpnRegList.size() > 0) {
            masterDaoHelper.updateTable("bs_lpn_reg", bsLpnRegList);
        }

        if (mesMoLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", mesMoLbList);
        }

        return DataRowImpl.create();
    }

    /**
     * Submission is delegated to the base model without extra checks.
     */
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

}
