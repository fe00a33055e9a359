/*
 * Serves a query over changed-part records in mes_mo_lbwp_rp and acts on the rows a user selects
 * from it. The base query keeps only rows flagged is_chg_part='y' that have an opart_code, and
 * joins order, product, material, organisation and user names onto them. generateReuseLpn takes
 * rows that share one old-part material and one old-part code and creates one new LPN for them. It
 * builds the LPN's stock and issue records from the latest issue record of the old part, logs the
 * creation, and writes the new LPN back onto every row. getPrintData assembles label-print data
 * for the first selected stock row, and updatePrintData writes one reprint log entry per selected
 * row.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "mes/mesMoLbwpRpQuery")
public class MesMoLbwpRpQueryModel extends MasterDataModel {

    /**
     * Supplies the new LPN number in generateReuseLpn and validates auto-created LPNs.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    /**
     * Resolves the print configuration for the label template found in getPrintData.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private FormatHelper formatHelper;
    /**
     * The two intercept services are extension hooks that getPrintData calls after it has built
     * its result, so they can adjust params and the result.
     */
    @Autowired
    private BsServiceIntercept bsServiceIntercept;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    //构造对象初始化
    public MesMoLbwpRpQueryModel(){
        setModelCode("mes_mo_lbwp_rp_query");
        // Every join is a left join, so a record still appears when its order, product, material
        // or user has no match, with those name columns null. The old and new part materials come
        // from two separate joins on bs_mtrl.
        setBaseSelectSql("select a.*,b.prod_code,vbp.prod_name,vbp.prod_desc,bmo.mtrl_name mes_opart_mtrl_name,\n" +
                "bmo.mtrl_desc mes_opart_mtrl_desc,bmn.mtrl_name mes_npart_mtrl_name,bmn.mtrl_desc mes_npart_mtrl_desc,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from mes_mo_lbwp_rp a\n" +
                "left join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "left join vi_bs_prod vbp on b.org_code=vbp.org_code and b.prod_code=vbp.prod_code\n" +
                "left join bs_mtrl bmo on a.org_code=bmo.org_code and a.opart_mtrl_code=bmo.mtrl_code  \n" +
                "left join bs_mtrl bmn on a.org_code=bmn.org_code and a.npart_mtrl_code=bmn.mtrl_code  \n" +
                "left join ims_org r on r.org_code =a.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = a.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = a.updated_by\n" +
                "where is_chg_part='y' and opart_code is not null\n");
        // Table that the inherited update and insert operations of MasterDataModel target.
        setTableName("mes_mo_lbwp_rp");
    }

    @Override
    protected void beforeSelect(SelectParams selectParams,DataRow fixedParams){
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            // The default order is applied only when the caller sends none, and it groups rows by
            // order, then old-part material, then old-part code.
            selectParams.setOrderBy("mo_code,opart_mtrl_code,opart_code");
        }
    }

    @MasterTransactional
    @ResponseBody
    @RequestMapping(value = "/generateReuseLpn", method = RequestMethod.POST)
    public DataRow generateReuseLpn(@RequestBody final Params params) {
        DataTable dataTable = params.getObject("data_table", DataTable.class);
        if (dataTable.isEmpty()) {
            // An empty selection stops the request before any lookup or write is made.
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }
        final DataTable rpDataTable = new DataTable();
        dataTable.forEach(row -> {
            // Each incoming row goes through checkData against mes_mo_lbwp_rp, and the returned
            // row is what the rest of the method reads, not the request row. The cast assumes the
            // returned row is a DataRowImpl.
            DataRow dataRow = checkHelper.checkData("mes_mo_lbwp_rp", row, 1);
            rpDataTable.add((DataRowImpl) dataRow);
        });
        // 若按单产生再结批已存在
        DataRowImpl reuseLpn = rpDataTable.stream().filter(row -> StringUtils.isNotEmpty(row.getString("reuse_lpn"))).findFirst().orElse(null);
        if (reuseLpn != null) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1843",
                    reuseLpn.getString("opart_mtrl_code"), reuseLpn.getString("opart_code"), reuseLpn.getString("reuse_lpn")));
        }
        // Grouping by opart_mtrl_code and counting the keys detects mixed materials. For example,
        // selected materials A, A and B give two groups, and the assertion fails.
        boolean hasMultipleOpartMtrl = ((Map) rpDataTable.stream()
                .collect(Collectors.groupingBy(row -> row.getString("opart_mtrl_code")))).size()>1;
        BusinessAssertion.isFalse(hasMultipleOpartMtrl, messageHelper.getAsFormat("mes.msg.1844"));
        // The same key-count check on opart_code makes every row point at one old part, which is
        // looked up below as a single LPN.
        boolean hasMultipleOpartCode = ((Map) rpDataTable.stream()
                .collect(Collectors.groupingBy(row -> row.getString("opart_code")))).size()>1;
        BusinessAssertion.isFalse(hasMultipleOpartCode, messageHelper.getAsFormat("mes.msg.1845"));
        // After the checks, the first row supplies the organisation, order and part code used for
        // every later lookup and write.
        DataRow rpDataRow = rpDataTable.get(0);
        String orgCode = rpDataRow.getString("org_code");
        String moCode = rpDataRow.getString("mo_code");
        String opartCode = rpDataRow.getString("opart_code");

        // 1、获取从仓当前关联批
        DataRow queryParams = DataRowImpl.create();
        queryParams.setObject("org_code", orgCode);
        queryParams.setObject("mo_code", moCode);
        queryParams.setObject("lpn", opartCode);
        // Finds issue records of this order whose lpn equals the old part code. Sorting by mn_inc
        // descending puts the most recent issue record first for selectOne.
        String sql = "select org_code, mn_code, mn_src_type, mn_out_by, mn_out_date, lpn_id, lpn,\n" +
                "out_store_code, mtrl_code, main_code, is_main, mtrl_spcl, lotno, sku_code,\n" +
                "is_cmp_sku, is_rcv, rcv_by, rcv_date, is_wrqueue, is_out_qc, wp_code, pl_code,\n" +
                "dev_code, wu_code, sub_code, pos_code, pos_type, dosage, wu_code_t, remark, out_storeloc_code\n" +
                "from bs_mn_lpn\n" +
                "where org_code=:org_code and mn_code=:mo_code and lpn=:lpn order by mn_inc desc";
        DataRow dsMnLpn = masterDaoHelper.selectOne(sql, queryParams);
        // If the old part was never issued against this order there is no template to copy, so the
        // request fails here.
        BusinessAssertion.isNotNull(dsMnLpn, messageHelper.getAsFormat("mes.msg.1846", orgCode, moCode, opartCode));
        // The stock row of the old part, found from the issue record's data, is the template for
        // the new LPN's stock row.
        DataRow dsLpnStock = checkHelper.checkData("bs_lpn_stock", dsMnLpn, 1);

        // 2、获取新LPN
        DataRow simpleParams = DataRowImpl.create();
        simpleParams.setObject("org_code", orgCode);
        // Only one LPN is requested, and only element 0 of the result is used.
        simpleParams.setObject("lpn_num", 1);
        // 生成新LPN
        DataTable simpleLpn = bsLpnCommonService.getSimpleLpn(simpleParams);
        String aNewLpn = simpleLpn.get(0).getString("lpn");
        // An lpn_type of 1 marks an auto-created number, which must pass checkAutoCreateLpn before
        // use.
        if (1 == simpleLpn.get(0).getInt("lpn_type")) {
            bsLpnCommonService.checkAutoCreateLpn(params, aNewLpn);
        }
        // 3、bs_lpn_reg的使用标识
        DataRow updateParams = DataRowImpl.create();
        // The old_ entries give the state the registry row is expected to have (unused, with no
        // user or date), next to the values that mark it used by the current user at server time.
        updateParams.setObject("old_org_code", orgCode);
        updateParams.setObject("old_lpn", aNewLpn);
        updateParams.setObject("old_is_lpn_used", "n");
        updateParams.setObject("old_used_by", null);
        updateParams.setObject("old_used_date", null);
        updateParams.setObject("is_lpn_used", "y");
        updateParams.setObject("used_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("used_date", masterDaoHelper.getServerDateTime());
        masterDaoHelper.updateTable("bs_lpn_reg", updateParams);

        // 4、bs_lpn_stock
        DataRow insertLpnStock = DataRowImpl.create();
        // Copying every column of the old part's stock keeps material, lot and similar attributes,
        // and the assignments after it override identity and quantities.
        insertLpnStock.addAll(dsLpnStock);
        insertLpnStock.setObject("lpn_id", uuidHelper.next());
        insertLpnStock.setObject("lpn", aNewLpn);
        insertLpnStock.setObject("lpn_type", 1);
        // The initial quantity is the sum of rp_lpn_qty over all rows. For example, rows of 3 and
        // 5 give init_lqty 8, while lpn_qty starts at 0.
        BigDecimal rpLpnQtySum = rpDataTable.stream().map(row -> row.getNumeric("rp_lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        insertLpnStock.setObject("init_lqty", rpLpnQtySum);
        insertLpnStock.setObject("lpn_qty", BigDecimal.ZERO);
        insertLpnStock.setObject("loc_stat", 2);
        insertLpnStock.setObject("is_scrap", "n");
        insertLpnStock.setObject("is_useup", "n");
        insertLpnStock.setObject("is_rc", "n");
        insertLpnStock.setObject("lpn_lock_type", 0);
        // The new stock row is inserted before the issue row because that row and the log reuse
        // its generated lpn_id.
        masterDaoHelper.insertTable("bs_lpn_stock", insertLpnStock);

        // 5、bs_mn_lpn
        DataRow insertBsMnLpnRow = DataRowImpl.create();
        // The issue record starts as a copy of the old part's latest one, so it keeps the order,
        // operation, line and position fields.
        insertBsMnLpnRow.addAll(dsMnLpn);
        // A new mn_inc sequence value makes this the newest record for this LPN under the
        // mn_inc-descending ordering used above.
        insertBsMnLpnRow.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
        insertBsMnLpnRow.setObject("mn_out_by", requestHelper.getUser().getUserCode());
        insertBsMnLpnRow.setObject("mn_out_date", masterDaoHelper.getServerDateTime());
        insertBsMnLpnRow.setObject("lpn_id", insertLpnStock.getObject("lpn_id"));
        insertBsMnLpnRow.setObject("lpn", aNewLpn);
        // The initial and remaining quantities both take the summed rework quantity. Backflush,
        // binding, loading, unloading, check and transfer fields are zeroed or nulled so that none
        // of the old part's history carries over.
        insertBsMnLpnRow.setObject("lpn_init_qty", rpLpnQtySum);
        insertBsMnLpnRow.setObject("lpn_out_stat", 1);
        insertBsMnLpnRow.setObject("lpn_mp_stat", 1);
        insertBsMnLpnRow.setObject("bk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNull("bk_by");
        insertBsMnLpnRow.setNull("bk_date");
        insertBsMnLpnRow.setObject("lbk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setObject("bk_type", 0);
        insertBsMnLpnRow.setObject("is_rc", "n");
        insertBsMnLpnRow.setNull("in_store_code");
        insertBsMnLpnRow.setObject("remain_qty", rpLpnQtySum);
        insertBsMnLpnRow.setObject("mn_out_way", 2);
        insertBsMnLpnRow.setObject("userrt_initqty", BigDecimal.ZERO);
        insertBsMnLpnRow.setObject("overbk_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setObject("is_bind", "n");
        insertBsMnLpnRow.setNull("feeder_code");
        insertBsMnLpnRow.setNull("bind_by");
        insertBsMnLpnRow.setNull("bind_date");
        insertBsMnLpnRow.setNull("unbind_by");
        insertBsMnLpnRow.setNull("unbind_date");
        insertBsMnLpnRow.setNull("ld_by");
        insertBsMnLpnRow.setNull("ld_date");
        insertBsMnLpnRow.setObject("lld_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNull("ud_by");
        insertBsMnLpnRow.setNull("ud_date");
        insertBsMnLpnRow.setNumeric("lud_qty", BigDecimal.ZERO);
        insertBsMnLpnRow.setNull("mn_code_t");
        insertBsMnLpnRow.setNull("wp_code_t");
        insertBsMnLpnRow.setNull("pl_code_t");
        insertBsMnLpnRow.setNull("dev_code_t");
        insertBsMnLpnRow.setNull("sub_code_t");
        insertBsMnLpnRow.setNull("pos_code_t");
        insertBsMnLpnRow.setObject("mp_stat_t", 0);
        insertBsMnLpnRow.setString("is_auto_bind", "n");
        insertBsMnLpnRow.setString("is_check_qty", "n");
        insertBsMnLpnRow.setNull("check_cause");
        insertBsMnLpnRow.setString("is_online_check", "n");
        insertBsMnLpnRow.setNull("online_check_by");
        insertBsMnLpnRow.setNull("online_check_date");
        insertBsMnLpnRow.setNull("tf_code");
        insertBsMnLpnRow.setInt("tf_m_stat", 0);
        masterDaoHelper.insertTable("bs_mn_lpn", insertBsMnLpnRow);

        // 6、bs_log
        // 6.1、lpn创建
        BsLogDto bsLogDtoTwo = new BsLogDto();
        bsLogDtoTwo.getBody().setObject("org_code", orgCode);
        bsLogDtoTwo.getBody().setObject("evt_code", "EVT_MES00047");
        bsLogDtoTwo.getBody().setObject("lpn_id", insertLpnStock.getObject("lpn_id"));
        bsLogDtoTwo.getBody().setObject("lpn", insertLpnStock.getObject("lpn"));
        bsLogDtoTwo.getBody().setObject("mtrl_code", insertLpnStock.getObject("mtrl_code"));
        bsLogDtoTwo.getBody().setObject("lpn_qty", BigDecimal.ZERO);
        bsLogDtoTwo.getBody().setObject("lpn_qty_bf", insertLpnStock.getObject("init_lqty"));
        bsLogDtoTwo.getBody().setObject("mo_code", moCode);
        DataRow lpnStock = bsLogDtoTwo.add("bs_lpn_stock");
        lpnStock.setObject("init_lqty", insertLpnStock.getObject("init_lqty"));
        lpnStock.setObject("lpn_qty", insertLpnStock.getObject("lpn_qty"));
        lpnStock.setObject("loc_stat", insertLpnStock.getObject("loc_stat"));
        // The issue row is attached to the log with empty attributes removed.
        bsLogDtoTwo.add("bs_mn_lpn").addAll(BsUtils.exludeEmptyAttr(insertBsMnLpnRow));

        bsService.insertBsLog(bsLogDtoTwo);

        // 7、mes_mo_lbwp_rp的再结标识
        rpDataTable.forEach(row -> {
            DataRow updateRp = DataRowImpl.create();
            updateRp.setObject("is_reuse_lpn", "y");
            updateRp.setObject("reuse_lpn_id", insertLpnStock.getObject("lpn_id"));
            updateRp.setObject("reuse_lpn", aNewLpn);
            updateRp.setObject("old_is_reuse_lpn", row.getObject("is_reuse_lpn"));
            updateRp.setObject("old_reuse_lpn_id", row.getObject("reuse_lpn_id"));
            updateRp.setObject("old_reuse_lpn", row.getObject("reuse_lpn"));
            updateRp.setObject("old_lbwp_id", row.getObject("lbwp_id"));
            updateRp.setObject("old_seq", row.getObject("seq"));
            masterDaoHelper.updateTable("mes_mo_lbwp_rp", updateRp);
        });

        // The caller receives the inserted issue row, including the new LPN and mn_inc.
        return insertBsMnLpnRow;
    }





    /**
     * 补打标 获取打印数据
     * @param params 打印参数
     * @return 打印选择参数配置页面数据
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // Both print_method and select_data must be present, and validation mode 3 applies.
        checkHelper.checkParams(params, new String[]{"print_method", "select_data"}, 3);

        //1、所有选择的数据
        DataTable selectData = params.getObject("select_data", DataTable.class);
        //获取LPN回执贴纸模板信息
        DataRow lpnLabelTempRow = bsLpnStockService.printStockLpn(selectData.get(0));
        checkHelper.checkDataRow(lpnLabelTempRow, "label_temp_code", 3);
        // The template code is written into params because checkLabelTempData reads its input from
        // params.
        params.setString("label_temp_code",lpnLabelTempRow.getString("label_temp_code"));
        //2、获取打印参数
        DataRow result = bsLabelPrintService.checkLabelTempData(params);

        //2、获取数据
        String sql = "select bs_lpn_stock.*,bs_sup.sup_name,bs_mf.mf_name,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc from bs_lpn_stock \n" +
                "left join bs_sup on bs_sup.sup_code=bs_lpn_stock.sup_code \n" +
                "left join bs_mf on bs_mf.mf_code=bs_lpn_stock.mf_code \n" +
                "left join bs_mtrl on bs_mtrl.mtrl_code=bs_lpn_stock.mtrl_code and bs_lpn_stock.org_code = bs_mtrl.org_code\n" +
                "where bs_lpn_stock.lpn_id in(:lpn_id_list)";
        //构造in参数
        DataRow inParams = DataRowImpl.create();
        // The IN-list form of the query is fed a list holding a single lpn_id.
        List<String> lpnIdList = new ArrayList<>(16);
        lpnIdList.add(selectData.get(0).getString("lpn_id"));
        inParams.setObject("lpn_id_list", lpnIdList);
        DataTable printDataTable = masterDaoHelper.select(sql, inParams);
        //以剩余数量作为打印的LPN数量
        if(printDataTable.isNotEmpty()){
            // The printed quantity is the selected row's remain_qty instead of the stored lpn_qty.
            // If no stock row matched, this step is skipped and print_datas is empty.
            printDataTable.get(0).setObject("lpn_qty",selectData.get(0).getObject("remain_qty"));
        }
        checkHelper.translationColumnMap(printDataTable);

        //2.5、打印工具类型为3时，需要对日期字段进行格式化。
        if (result.getInt("prt_tool_type") == 3) {
            List<String> dateAttrKeyList = Arrays.asList("mf_date", "used_date", "created_date", "updated_date");
            for (DataRow dataRow : printDataTable.getRows()) {
                for (String key : dateAttrKeyList) {
                    if (dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }

        // Naming the table bs_lpn_stock tells the print side which table the rows belong to.
        printDataTable.setTableName("bs_lpn_stock");
        result.setObject("print_datas", printDataTable);

        //3、调用自定义接口
        checkHelper.checkCustomInterfaceCall(()->{
            bsServiceIntercept.getPrintDataOfLpnStock(params, result);
        });

        //4、返回打印参数对象
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(()->{
            mesServiceIntercept.mesGetWebPrintDataApi(params, result);
        });

        return result;
    }

    /**
     * 补打标 为每条选中数据记录补打日志
     * @return 处理的数据
     */
    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody final Params params) {
        // The selection is read through checkParamsAndGetValue with validation mode 5 as a
        // DataTable of rows.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5, DataTable.class);//单据

        // Each row produces one log entry of type m: the whole row as data, its lpn as the
        // document code and a fixed message as the remark. An empty selection writes nothing.
        for (DataRow dataRow : selectData.getRows()) {
            DataRow logParams = new DataRowImpl();
            logParams.setString("log_type", "m");
            logParams.setObject("log_data", dataRow);
            logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "lpn"));
            logParams.setString("remark", messageHelper.get("mes.msg.1842"));
            masterDaoHelper.insertImsLog(logParams);
        }

        // The response carries no data, and success is shown only by the absence of an error.
        DataRow result = DataRowImpl.create();
        return result;
    }
}
