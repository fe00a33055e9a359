/*
 * Serves list queries over LPN detail rows (table wms_ro_lpn_dt), joined with material,
 * manufacturer, customer, supplier, SKU, user and organization names, and prepares label print
 * data for one selected row. getPrintData reads the first row of select_data and uses its LPN
 * registration to choose a template code from organization parameters. It validates that template
 * through the label print service, re-reads the same row by global_id with the base query and
 * formats its dates for one tool type. It then passes the result through a custom interface hook.
 * updatePrintData runs after printing and writes one log entry per selected row.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * LPN信息查询资料模型
 * Data model of LPN query
 *
 */
@DataModel("wms/wmsRoHdLpnQuery")
public class WmsRoHdLpnQueryModel extends QueryDataModel {

    /** 主资料库访问接口  */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /** 标签打印存取接口 */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    /** 格式化接口 */
    @Autowired
    private FormatHelper formatHelper;

    /** LPN在库存查询接口 */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    /** 组织机构参数接口 */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /** wms自定义接口 */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * Registers the model code, table name and base SELECT; the detail table is aliased w, so any
     * appended where clause must use w. prefixes, as getPrintData does.
     */
    public WmsRoHdLpnQueryModel() {
        setModelCode("wms_ro_hd_lpn_query");
        setTableName("wms_ts_mtrl_dt");
        // Every join is a left join, so a detail row whose material, customer, user or
        // organization has no match still appears, with the joined name columns null.
        setBaseSelectSql("select w.global_id,w.org_code,w.ro_code,w.seq,w.sub_seq,w.lpn,\n"
                + "w.mtrl_code,w.ext_lpn,w.lpn_qty,w.po_code,w.lotno,w.erp_lotno,\n"
                + "w.dc,w.mf_code,w.mf_mtrl_code,w.mf_date,w.cust_code,w.cust_mtrl_code,\n"
                + "w.sup_code,w.sup_mtrl_code,w.sku_code,w.rma_code,w.country_code,\n"
                + "w.ro_lpn_stat,w.ro_date,w.ro_user,w.srqc_by,w.srqc_date,w.scan_mode,\n"
                + "w.prt_md_code,w.created_by,w.created_date,w.updated_by,w.updated_date , \n"
                + "m.mtrl_name ,m.mtrl_desc ,m.munit ,\n"
                + "mf.mf_name ,c.cust_name ,sup.sup_name ,sku.sku_name ,\n"
                + "ru.user_name wms_ro_user_name, \n"
                + "su.user_name wms_srqc_by_name, \n"
                + "r.org_name ,vcn.created_name,vun.updated_name \n"
                + "from wms_ro_lpn_dt w \n"
                + "left join bs_mtrl m on m.org_code =w.org_code and m.mtrl_code =w.mtrl_code \n"
                + "left join bs_mf mf on mf.mf_code =w.mf_code \n"
                + "left join bs_cust c on c.cust_code =w.cust_code \n"
                + "left join bs_sup sup on sup.sup_code =w.sup_code \n"
                + "left join bs_mtrl_sku_hd sku on sku.org_code =w.org_code "
                + "and sku.mtrl_code =w.mtrl_code and sku.sku_code =w.sku_code \n"
                + "left join ims_user ru on ru.user_code =w.ro_user \n"
                + "left join ims_user su on su.user_code =w.srqc_by \n"
                + "left join ims_org r on r.org_code =w.org_code \n"
                + "left join vi_created_name vcn on vcn.user_code = w.created_by \n"
                + "left join vi_updated_name vun on vun.user_code = w.updated_by\n");
    }

    /**
     * Fills in an order only when the caller sent none, so an explicit client sort is kept; the
     * default shows the newest created rows first.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("created_date desc");
        }
    }

    /**
     * 获取LPN信息查询打印数据
     * get LPN query print data
     *
     * @param params 输入参数
     * @return 打印结果
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody Params params) {
        //检查参数
        checkHelper.checkParams(params, new String[]{"print_method", "select_data"}, 3L);
        //获取用于打印的数据
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);
        // Only the first selected row is read, both to choose the template and, through its
        // global_id, to build the print query below.
        DataRow inPutRow = selectDataTable.get(0);
        // The bs.msg.2226 error is raised only when both lpn and lotno are empty; a row with
        // either one filled goes on.
        if (inPutRow.existsAndIsEmpty("lpn")
                && inPutRow.existsAndIsEmpty("lotno")) {
            throw new BusinessException(messageHelper.get("bs.msg.2226"));
        }
        DataRow tmpParam = new DataRowImpl();
        String labelTempCode = "";
        // Template choice: a row with an LPN looks up its registration, where lpn_type 2 uses
        // parameter bsp019 and any other type uses bsp014. An unregistered LPN also uses bsp014,
        // and a lot-number-only row uses bsp163; for example, lpn_type 1 gives bsp014.
        if (inPutRow.existsAndNotEmpty("lpn")) {
            // The lookup may return null when the LPN has no registration row, which the null
            // check below handles by falling back to bsp014.
            DataRow bsLpnReg = checkHelper.checkData("bs_lpn_reg", inPutRow, 0L);
            if (bsLpnReg != null) {
                if (2 == bsLpnReg.getInt("lpn_type")) {
                    labelTempCode = bsOrgPrmService.getString(inPutRow.getString("org_code"), "bsp019", false);
                } else {
                    labelTempCode = bsOrgPrmService.getString(inPutRow.getString("org_code"), "bsp014", false);
                }
            } else {
                labelTempCode = bsOrgPrmService.getString(inPutRow.getString("org_code"), "bsp014", false);
            }
        } else {
            labelTempCode = bsOrgPrmService.getString(inPutRow.getString("org_code"), "bsp163", false);
        }
        // The chosen code is written into params before checkLabelTempData so the validation uses
        // it; the row that call returns becomes the response and supplies prt_tool_type.
        params.setString("label_temp_code", labelTempCode);
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        //查询打印所需的基本信息
        String baseSelSql = getBaseSelectSql() + " where w.global_id in(:global_list)";
        DataRow dataRow = DataRowImpl.create();
        // Holds a single global_id here, but is still bound as a list because the query uses an IN
        // clause with a named parameter.
        List<String> globalList = new ArrayList<>(16);
        globalList.add(selectDataTable.get(0).getString("global_id"));
        //获取具体LPN信息
        dataRow.setObject("global_list", globalList);
        DataTable printDataTable = masterDaoHelper.select(baseSelSql, dataRow);
        checkHelper.translationColumnMap(printDataTable);
        // Only when prt_tool_type is 3 are the date columns replaced by formatted strings; keys
        // that are absent or empty in a row are left as they are.
        if (result.getInt("prt_tool_type") == 3) {
            List<String> dateAttrKeyList = Arrays.asList("mf_date", "used_date", "created_date", "updated_date");
            for (DataRow doNotPrintRow : printDataTable.getRows()) {
                for (String key : dateAttrKeyList) {
                    if (doNotPrintRow.existsAndNotEmpty(key)) {
                        doNotPrintRow.setString(key, formatHelper.formatDateTime(doNotPrintRow.getDate(key)));
                    }
                }
            }
        }
        // Labels the print table with the table the rows were read from before it is stored under
        // print_datas.
        printDataTable.setTableName("wms_ro_lpn_dt");
        result.setObject("print_datas", printDataTable);
        //调用自定义接口
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(()->wmsServiceIntercept.wmsGetWebPrintDataApi(params, result));
        return result;
    }

    /**
     * 打印后更新数据
     * update print data after print
     *
     * @param params 输入参数
     * @return 更新信息
     */
    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody Params params) {
        //检查参数
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
        //循环参数打印日志
        for (DataRow row : selectData.getRows()) {
            // Builds one log entry per printed row: type "m", the whole row as log_data, and a
            // doc_code taken from the lpn and lotno columns by CoreUtils.getColumnValue.
            DataRow logParams = new DataRowImpl();
            logParams.setString("log_type", "m");
            logParams.setObject("log_data", row);
            logParams.setString("doc_code", CoreUtils.getColumnValue(row, new String[]{"lpn", "lotno"}));
            logParams.setString("remark", messageHelper.get("bs.msg.2227"));
            masterDaoHelper.insertImsLog(logParams);
        }
        // Returns an empty row; the log inserts are the only effect of this call.
        DataRow result = DataRowImpl.create();
        return result;
    }
}
