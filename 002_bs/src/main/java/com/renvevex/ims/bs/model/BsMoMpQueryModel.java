/*
 * Serves queries over material LPN records from bs_mn_lpn, building the base SELECT on each
 * request and joining work order, material, SKU, customer, line, store, QC and user-name tables so
 * each row carries readable names. When QC is enabled, the remaining-quantity column and an extra
 * join to load records change together, decided by one flag read per query. Two endpoints sit
 * beside the query: getPrintData assembles label print data for the first selected LPN and passes
 * it through service hooks, and updatePrintData writes one print log entry per selected LPN.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.BaseSelectSqlEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**物料LPN查询模型
 *
 */
@DataModel("bs/bsMoMpQuery")
public class BsMoMpQueryModel extends QueryDataModel {

    /**
     * Read only inside the SQL provider lambda, which runs at query time, so field injection after
     * construction has already filled it.
     */
    @Autowired
    protected GrantHelper grantHelper;
    /**
     * Used by updatePrintData to insert one log row per selected LPN.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    @Autowired
    private FormatHelper formatHelper;

    /**
     * Called twice in getPrintData after the result is assembled, so hooks see and can change the
     * full print result.
     */
    @Autowired
    private BsServiceIntercept bsServiceIntercept;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    public BsMoMpQueryModel() {
        // Registers the model's code and a provider that builds the base SQL per query instead of
        // using a fixed string.
        setModelCode("bs_mn_lpn");

        setBaseSelectSqlProvider((BaseSelectSqlEventObject eventObject) -> {
            // The column list ends with a trailing comma on purpose: both QC branches below append
            // the final remain_qty column, and removing either append leaves invalid SQL.
            StringBuilder stringBuilder = new StringBuilder("select b.global_id,b.bind_by,b.bind_date,b.bk_by,b.bk_date,b.bk_qty,b.bk_type,b.check_cause," +
"\nb.created_by,b.created_date,b.dev_code,b.dev_code_t,b.dosage,b.feeder_code,b.in_store_code," +
"\nb.is_auto_bind,b.is_bind,b.is_check_qty,b.is_cmp_sku,b.is_main,b.is_online_check,b.is_out_qc," +
"\nb.is_rc,b.is_rcv,b.is_wrqueue,b.lbk_qty,b.ld_by,b.ld_date,b.lld_qty,b.lotno,b.lpn,b.lpn_id," +
"\nb.lpn_init_qty,b.lpn_mp_stat,b.lpn_out_stat,b.lud_qty,b.main_code," +
"\nb.mn_code,b.mn_code_t,b.mn_inc,b.mn_out_by,b.mn_out_date,b.mn_out_way,b.mn_src_type,b.mp_stat_t," +
"\nb.mtrl_code,b.mtrl_spcl,b.online_check_by,b.online_check_date,b.org_code,b.out_store_code,b.out_storeloc_code," +
"\nb.overbk_qty,b.pl_code,b.pl_code_t,b.pos_code,b.pos_code_t,b.pos_type,b.main_code_t," +
"\nb.rcv_by,b.rcv_date,b.remark,b.sku_code,b.sub_code,b.sub_code_t,b.tf_code,b.tf_m_stat,b.ud_by,b.wu_code_t," +
"\nb.ud_date,b.unbind_by,b.unbind_date,b.updated_by,b.updated_date,b.userrt_initqty,b.wp_code,b.wp_code_t,b.wu_code," +
"\nmo.mo_code,mo.erp_mo,mo.wplan_code,mo.mo_stat,mo.cust_code,cust.cust_name," +
"\nmo.prod_code ,prod.mtrl_name prod_name ,prod.mtrl_desc prod_desc,m.mtrl_name ,m.mtrl_desc," +
"\nsku.sku_name,outu.user_name mn_out_name,pl.pl_name,wp.wp_name,wu.wu_name,dev.dev_name," +
"\nqc.out_qc_stat,r.org_name,vcn.created_name,vun.updated_name," +
"\nrcvu.user_name rcv_name," +
"\nbku.user_name bs_bk_by_name," +
"\nbindu.user_name bs_bind_by_name," +
"\nunbindu.user_name bs_unbind_by_name," +
"\ninqcu.user_name in_qc_name," +
"\noutqcu.user_name out_qc_name," +
"\nchku.user_name online_chk_name," +
"\nouts.store_name out_store_name," +
"\nins.store_name in_store_name," +
"\npt.pt_code ,pt.pt_name,");
            //启用QC时，上料状态的剩余数量取上料记录中的剩余数量
            SelectParams selectParams=eventObject.getSelectParams();
            // With no select params the partly built text is discarded and the inherited base
            // select is returned.
            if(selectParams!=null){
                // Read once so the remain_qty expression and the ld join below always agree;
                // reading the setting twice could select ld.remain_qty without joining ld.
                boolean enableQc=grantHelper.enableQc();
                if(enableQc){
                    // For example, a row with lpn_mp_stat=2 whose load record has remain_qty 40
                    // while b.remain_qty is 100 shows 40; a row in any other state shows 100.
                    stringBuilder.append("case when b.lpn_mp_stat=2 then ld.remain_qty else b.remain_qty end remain_qty\n");
                }else{
                    stringBuilder.append("b.remain_qty\n");
                }

                // The two inner joins drop LPN rows whose mn_code has no bs_mo row or whose
                // material has no bs_mtrl row; the left joins keep rows and only leave names null.
                stringBuilder.append(
                "from bs_mn_lpn b\n" +
                "inner join bs_mo mo on mo.org_code =b.org_code and mo.mo_code =b.mn_code \n" +
                "inner join bs_mtrl m on m.org_code =b.org_code and m.mtrl_code =b.mtrl_code \n" +
                "left join bs_mn_lpn_qc qc on qc.mn_inc =b.mn_inc \n" +
                "left join bs_mtrl_sku_hd sku on sku.org_code =b.org_code and sku.mtrl_code =b.mtrl_code and sku.sku_code =b.sku_code \n" +
                "left join bs_cust cust on cust.cust_code =mo.cust_code \n" +
                "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
                "left join bs_pl pl on pl.org_code =b.org_code and pl.pl_code =b.pl_code \n" +
                "left join bs_pt pt on pt.org_code =pl.org_code and pt.pt_code =pl.pt_code \n" +
                "left join bs_wp wp on wp.org_code =b.org_code and wp.wp_code =b.wp_code \n" +
                "left join bs_wu wu on wu.org_code =b.org_code and wu.wu_code =b.wu_code \n" +
                "left join bs_dev dev on dev.org_code =b.org_code and dev.dev_code =b.dev_code \n" +
                "left join ims_user outu on outu.user_code= b.mn_out_by \n" +
                "left join ims_user rcvu on rcvu.user_code= b.rcv_by \n" +
                "left join ims_user bku on bku.user_code= b.bk_by \n" +
                "left join ims_user bindu on bindu.user_code= b.bind_by \n" +
                "left join ims_user unbindu on unbindu.user_code= b.unbind_by \n" +
                "left join ims_user inqcu on inqcu.user_code= qc.in_qc_by \n" +
                "left join ims_user outqcu on outqcu.user_code= qc.out_qc_by \n" +
                "left join ims_user chku on chku.user_code= qc.online_chk_by \n" +
                "left join bs_store outs on outs.org_code =b.org_code and outs.store_code =b.out_store_code \n" +
                "left join bs_store ins on ins.org_code =b.org_code and ins.store_code =b.in_store_code \n" +
                "left join ims_org r on r.org_code =b.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = b.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = b.updated_by \n");
                // Must stay under the same flag as the CASE column, since that expression refers
                // to the ld alias; only active load records (ld_stat=1) are joined.
                if(enableQc){
                    stringBuilder.append("left join mes_mo_mtrl_ld ld on ld.mn_inc =b.mn_inc and ld.ld_stat =1\n");
                }
                // Ends with an always-true WHERE so the returned text is a complete query that AND
                // conditions can be appended to.
                stringBuilder.append("where 1=1\n");
                return stringBuilder.toString();
            }else{
                return getBaseSelectSql();
            }

        });


    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

        //当没有排序时，默认按组织升序、mn_inc降序排序
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            // StringUtils.isEmpty also treats a null order as empty, so a request with no sort
            // gets organisation ascending and newest mn_inc first, e.g. mn_inc 105 before 104.
            selectParams.setOrderBy("org_code asc,mn_inc desc");
        }
    }

    /**
     * 获取打印数据
     *
     * @param params 参数 选中数据
     * @return 返回打印数据
     */
    @ResponseBody
    @PostMapping(value = "/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {

        // Both print_method and select_data must be present before anything is read from params.
        checkHelper.checkParams(params, new String[]{"print_method", "select_data"}, 3L);

        // Only the first selected row is used, both for the template lookup and for the LPN id
        // below; other rows in select_data are ignored.
        DataTable selectData = params.getObject("select_data", DataTable.class);
        //根据物料lpn信息查询物料lpn标签模板数据
        DataRow lpnLabelTempRow = bsLpnStockService.printStockLpn(selectData.get(0));

        // The template row must carry label_temp_code, because that value is copied into params
        // and drives checkLabelTempData.
        checkHelper.checkDataRow(lpnLabelTempRow, "label_temp_code", 3L);

        //参数加上标签模板
        params.setString("label_temp_code", lpnLabelTempRow.getString("label_temp_code"));
        // The returned row becomes the response; prt_tool_type is read from it below and
        // print_datas is added to it.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);

        // Holds exactly one id, taken from the first selected row.
        List<String> lpnIdList = new ArrayList<>(16);
        //设置Id
        lpnIdList.add(selectData.get(0).getString("lpn_id"));
        DataTable printDataTable = bsLpnStockService.getStockPrintDataTable(params, lpnIdList);

        // Column translation runs before date formatting, so the formatting loop works on the
        // translated table.
        checkHelper.translationColumnMap(printDataTable);
        // Only print tool type 3 gets its four date columns turned into formatted strings, and
        // only where a value is present and non-empty; other types keep raw date values.
        if(result.getInt("prt_tool_type")==3){
            List<String> dateAttrKeyList = Arrays.asList("mf_date", "used_date","created_date","updated_date");
            for(DataRow dataRow: printDataTable.getRows()){
                for(String key:dateAttrKeyList){
                    if(dataRow.existsAndNotEmpty(key)){
                        dataRow.setString(key,formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }

        // The table name is set before the table is attached to the result as print_datas.
        printDataTable.setTableName("bs_lpn_stock");
        result.setObject("print_datas", printDataTable);

        checkHelper.checkCustomInterfaceCall(()->{

            bsServiceIntercept.getPrintDataOfLpnStock(params,result);
        });
        // Set between the two hook calls, so only the web print hook receives cur_uri in params.
        params.setObject("cur_uri",requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(()->{

            bsServiceIntercept.bsGetWebPrintDataApi(params,result);
        });
        return result;
    }
    /**
     * 记录选中LPN的打印日志
     *
     * @param params 参数 选中要更新的LPN数据
     * @return 返回空结果
     */
    @ResponseBody
    @PostMapping(value = "/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody final Params params) {

        // select_data is required and read as a table in one step.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);

        // Inserts one log per selected row, all inside the @MasterTransactional call.
        for (DataRow dataRow : selectData.getRows()) {

            DataRow logParams = new DataRowImpl();
            // Log type "m" stores the whole selected row as log_data, with its lpn value as
            // doc_code and a fixed localized remark.
            logParams.setString("log_type", "m");
            logParams.setObject("log_data", dataRow);
            logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "lpn"));
            logParams.setString("remark",messageHelper.get("bs.msg.0495"));
            masterDaoHelper.insertImsLog(logParams);
        }
        // Returns an empty row; callers get no data back, only success or an error.
        DataRow result = DataRowImpl.create();
        return result;
    }
}
