/*
 * Exposes a stock-analysis data model over bs_lpn_stock with two POST endpoints. The base select
 * joins each LPN stock row to its material, store, supplier, customer, SKU, country, manufacturer
 * and org names. The two endpoints check the request and hand the work to
 * WmsStockSimpleAnalysisService, which builds the returned table or row.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.common.service.wms.reportmanage.WmsStockSimpleAnalysisService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 库存简单分析 DataModel
 */

@DataModel(value = "wms/wmsStockSimpleAnalysis")
public class WmsStockSimpleAnalysisModel extends MasterDataModel {
    /**
     * Spring injects this field after the constructor runs, so it can be used from the request
     * methods but not from the constructor.
     */
    @Autowired
    private WmsStockSimpleAnalysisService wmsStockSimpleAnalysisService;

    public WmsStockSimpleAnalysisModel() {

        setModelCode("wms_stock_simple_analysis");
        setTableName("bs_lpn_stock");

        // Every join is a left join, so a stock row with no matching master record is still
        // returned, with null names. The rma_code, wms_*_qty and compare_fields columns are
        // literal constants in this select, not table data.
        setBaseSelectSql(""
                + "select a.global_id,a.org_code,a.lpn,a.mtrl_code,a.qlty_stat,a.store_code,a.po_code,a.asn,a.storeloc_code,\n"
                + "a.sup_code,a.sup_mtrl_code,a.lotno,a.erp_lotno,a.dc,a.mf_date,a.mf_code,a.mf_mtrl_code,\n"
                + "a.cust_code,a.cust_mtrl_code,a.is_scrap,a.scfm_code,a.ext_lpn,a.is_rc,a.sku_code,\n"
                + "a.country_code,a.remark,'' rma_code,0.0000001 wms_ims_qty,0.0000001 wms_queue_qty,0.0000001 wms_third_qty,0.0000001 wms_diff_qty,\n"
                + "b.mtrl_name ,b.mtrl_desc ,b.mtrl_spcl,b.mtrl_ptype,b.mtrl_lev,b.mg_type,c.store_name ,d.sup_name ,e.cust_name ,f.sku_name, g.country_name ,h.mf_name ,j.org_name,0 compare_fields \n"
                + "from bs_lpn_stock a\n"
                + "left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
                + "left join bs_store c on a.org_code=c.org_code and a.store_code=c.store_code \n"
                + "left join bs_sup d on a.sup_code=d.sup_code\n"
                + "left join bs_cust e on a.cust_code=e.cust_code\n"
                + "left join bs_mtrl_sku_hd f on a.org_code=f.org_code and a.sku_code=f.sku_code\n"
                + "left join bs_country g on a.country_code=g.country_code\n"
                + "left join bs_mf h on a.mf_code=h.mf_code\n"
                + "left join ims_org j on a.org_code=j.org_code  \n"
                + "");
    }

    @ResponseBody
    @RequestMapping(value = "/stayAnalysisList", method = RequestMethod.POST)
    public DataTable stayAnalysisList(@RequestBody Params params) {
        // org_code and wave_ref_type are checked before the authority check, because that check
        // needs org_code to decide whether the caller may select in that org.
        checkHelper.checkParams(params, new String[]{"org_code", "wave_ref_type"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return wmsStockSimpleAnalysisService.stayAnalysisList(params);
    }

    @ResponseBody
    @RequestMapping(value = "/analysisStock", method = RequestMethod.POST)
    public DataRow analysisStock(@RequestBody Params params) {
        // Only ds_doc is checked here; the analysis and the shape of the returned row come from
        // the service.
        checkHelper.checkParams(params, new String[]{"ds_doc"}, 3L);
        return wmsStockSimpleAnalysisService.analysisStock(params);
    }

}
