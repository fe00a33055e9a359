package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsRoByLpnService extends BaseService {

    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * 检查分析的lpn相关的数据
     */
    public void checkAnalysisLpnData(final DataRow anaDataRow,final DataRow params){
        // org_code is copied before the master-data checks so anaDataRow carries the caller's
        // organisation when passed to checkData.
        anaDataRow.setString("org_code", params.getString("org_code"));
        if (anaDataRow.existsAndNotEmpty("mtrl_code")) {
            checkHelper.checkData("bs_mtrl", anaDataRow, 9L);
        }
        if (anaDataRow.existsAndNotEmpty("sup_code")) {
            checkHelper.checkData("bs_sup", anaDataRow, 9L);
        }
        if (anaDataRow.existsAndNotEmpty("mf_code")) {
            checkHelper.checkData("bs_mf", anaDataRow, 9L);
        }
        if (anaDataRow.existsAndNotEmpty("cust_code")) {
            checkHelper.checkData("bs_cust", anaDataRow, 9L);
        }
        if (anaDataRow.existsAndNotEmpty("is_led")) {
            String isLed = "";
            // The match is case-sensitive apart from y/n. "TRUE" or "yes" matches neither list, so
            // the flag is removed instead of rejected.
            if (Arrays.asList("y", "Y", "1", "true").contains(anaDataRow.getString("is_led"))) {
                isLed = "y";
            }
            if (Arrays.asList("n", "N", "0", "false").contains(anaDataRow.getString("is_led"))) {
                isLed = "n";
            }
            if (StringUtils.isBlank(isLed)) {
                anaDataRow.remove("is_led");
            } else {
                anaDataRow.setString("is_led", isLed);
            }
        }
        if (anaDataRow.existsAndNotEmpty("sku_code")) {
            checkHelper.checkData("bs_mtrl_sku_hd", anaDataRow, 9L);
        }
        // Empty optional codes are removed so that addAll below does not carry blank values into
        // params.
        if(anaDataRow.existsAndIsEmpty("sup_mtrl_code")){
            anaDataRow.remove("sup_mtrl_code");
        }
        if(anaDataRow.existsAndIsEmpty("cust_mtrl_code")){
            anaDataRow.remove("cust_mtrl_code");
        }
        if(anaDataRow.existsAndIsEmpty("mf_mtrl_code")){
            anaDataRow.remove("mf_mtrl_code");
        }
        // The sku check above only runs for a non-empty value. An empty sku_code is dropped here
        // instead.
        if(anaDataRow.existsAndIsEmpty("sku_code")){
            anaDataRow.remove("sku_code");
        }

        if (anaDataRow.existsAndNotEmpty("is_msd")) {
            String isMsd = "";
            if (Arrays.asList("y", "Y", "1", "true").contains(anaDataRow.getString("is_msd"))) {
                isMsd = "y";
            }
            if (Arrays.asList("n", "N", "0", "false").contains(anaDataRow.getString("is_msd"))) {
                isMsd = "n";
            }
            if (StringUtils.isBlank(isMsd)) {
                anaDataRow.remove("is_msd");
            } else {
                anaDataRow.setString("is_msd", isMsd);
            }
        }
        if (anaDataRow.existsAndNotEmpty("msd_lv_code")) {
            checkHelper.checkData("bs_msd_lv", anaDataRow, 9L);
        }
        if (anaDataRow.existsAndNotEmpty("is_urgent")) {
            String isUrgent = "";
            if (Arrays.asList("y", "Y", "1", "true").contains(anaDataRow.getString("is_urgent"))) {
                isUrgent = "y";
            }
            if (Arrays.asList("n", "N", "0", "false").contains(anaDataRow.getString("is_urgent"))) {
                isUrgent = "n";
            }
            if (StringUtils.isBlank(isUrgent)) {
                anaDataRow.remove("is_urgent");
            } else {
                anaDataRow.setString("is_urgent", isUrgent);
            }
        }
        if (anaDataRow.existsAndNotEmpty("is_sts")) {
            String isSts = "";
            if (Arrays.asList("y", "Y", "1", "true").contains(anaDataRow.getString("is_sts"))) {
                isSts = "y";
            }
            if (Arrays.asList("n", "N", "0", "false").contains(anaDataRow.getString("is_sts"))) {
                isSts = "n";
            }
            if (StringUtils.isBlank(isSts)) {
                anaDataRow.remove("is_sts");
            } else {
                anaDataRow.setString("is_sts", isSts);
            }
        }

        // Only the presence of is_rma_sn decides this branch, not its value.
        if(params.exists("is_rma_sn")){
            //判断是否采集lpn
            if(isCollectLpn(params) && params.existsAndNotEmpty("lpn_qrcode")){
                //判断料号是否一致
                if(!params.getString("mtrl_code").equals(anaDataRow.getString("mtrl_code"))){
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0183"
                            ,anaDataRow.getString("mtrl_code"),params.getString("mtrl_code")));
                }
                // This path does not merge anaDataRow into params or set lpn_qty. The check below
                // reads whatever lpn_qty params already holds.
                params.setString("sn",anaDataRow.getString("lpn"));
            }else{
                //如果没有采集lpn二维码，就是newLpn或者外部lpn二维码。
                params.setString("sn",anaDataRow.getString("lpn"));
                // lpn, ext_lpn and qty are dropped before addAll so the merge cannot overwrite
                // those keys in params. An RMA serial always counts as one unit.
                anaDataRow.remove("ext_lpn");
                anaDataRow.remove("lpn");
                params.setNumeric("lpn_qty",BigDecimal.ONE);
                anaDataRow.remove("qty");
                params.addAll(anaDataRow);
            }
        }else{
            anaDataRow.remove("ext_lpn");
            // qty arrives as text and is parsed, so "12.5" becomes 12.5. It is removed afterwards
            // so addAll does not copy it into params.
            params.setNumeric("lpn_qty",new BigDecimal(anaDataRow.getString("qty")));
            anaDataRow.remove("qty");
            params.addAll(anaDataRow);
        }

        BigDecimal lpnQty = params.getNumeric("lpn_qty");
        // Zero or negative quantities are rejected. The message differs depending on whether
        // serial numbers are collected.
        if(lpnQty.compareTo(BigDecimal.ZERO) <= 0){
            if(isCollectSn(params)){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0945",lpnQty));
            }else{
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0167",messageHelper.get("wms.msg.1223"),lpnQty));
            }
        }

        // Length limits are checked on anaDataRow after the removals above. In the is_rma_sn
        // fallback and non-RMA paths ext_lpn was already removed, so its limit only applies when
        // the QR code was collected.
        checkCommonColumnCodeLengthForParams(anaDataRow);
    }

    private void checkCommonColumnCodeLengthForParams(final DataRow params) {
        checkColumnCodeLength(params, "sup_mtrl_code", BsColumnDescDef.SUP_MTRL_CODE.getSize());
        checkColumnCodeLength(params, "cust_mtrl_code", BsColumnDescDef.CUST_MTRL_CODE.getSize());
        checkColumnCodeLength(params, "mf_mtrl_code", BsColumnDescDef.MF_MTRL_CODE.getSize());
        checkColumnCodeLength(params, "mtrl_desc", BsColumnDescDef.MTRL_DESC.getSize());
        checkColumnCodeLength(params, "dc", BsColumnDescDef.DC.getSize());
        checkColumnCodeLength(params, "lotno", BsColumnDescDef.LOTNO.getSize());
        checkColumnCodeLength(params, "unit", BsColumnDescDef.UNIT.getSize());
        checkColumnCodeLength(params, "mtrl_name", BsColumnDescDef.MTRL_NAME.getSize());
        checkColumnCodeLength(params, "po_code", BsColumnDescDef.PO_CODE.getSize());
        checkColumnCodeLength(params, "msd_lv_code", BsColumnDescDef.MSD_LV_CODE.getSize());
        checkColumnCodeLength(params, "erp_lotno", BsColumnDescDef.ERP_LOTNO.getSize());
        checkColumnCodeLength(params, "ext_lpn", BsColumnDescDef.EXT_LPN.getSize());
        checkColumnCodeLength(params, "heat_code", BsColumnDescDef.HEAT_CODE.getSize());
        checkColumnCodeLength(params, "heat_lotno", BsColumnDescDef.HEAT_LOTNO.getSize());
        checkColumnCodeLength(params, "cast_no", BsColumnDescDef.CAST_NO.getSize());
        checkColumnCodeLength(params, "frgd_lotno", BsColumnDescDef.FRGD_LOTNO.getSize());
        checkColumnCodeLength(params, "asn", BsColumnDescDef.ASN.getSize());
    }

    /**
     * Absent or empty values pass. Length is counted in Java chars. Overflow raises a
     * SystemException, not a BusinessException.
     */
    private void checkColumnCodeLength(final DataRow params,final String columnCode,final int maxSize) {
        if (params.existsAndNotEmpty(columnCode) && params.getString(columnCode).length() > maxSize) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.out.range",
                    messageHelper.getColumn(columnCode), maxSize));
        }

    }

    /**
     * Only open receipt headers (ro_stat '1') in the org are read, capped at 10 rows. Each row can
     * add both a supplier and a customer code, so the list holds up to 20 entries and may repeat a
     * code across rows.
     */
    private List<String> getLpnBarcodeAnaIdsByRoHdCustIdAndSupId(final DataRow params) {
        List<String> result = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("select distinct tb2.lpn_barcode_ana_code sup_ana_code,tb3.lpn_barcode_ana_code cust_ana_code\n");
        query.append("from wms_ro_hd tb1\n");
        query.append("left join bs_sup tb2 on tb1.sup_code = tb2.sup_code\n");
        query.append("left join bs_cust tb3 on tb1.cust_code = tb3.cust_code\n");
        query.append("where  tb1.ro_stat ='1' and tb1.org_code=:org_code \n");
        query.append("and (tb2.lpn_barcode_ana_code is not null or tb3.lpn_barcode_ana_code is not null)\n");

        DataTable dataTable = masterDaoHelper.selectTop(query.toString(), params, 10);
        if (dataTable.isEmpty()) {
            return result;
        }
        dataTable.stream().forEach(row -> {
            if (row.existsAndNotEmpty("sup_ana_code")) {
                result.add(row.getString("sup_ana_code"));
            }
            if (row.existsAndNotEmpty("cust_ana_code")) {
                result.add(row.getString("cust_ana_code"));
            }
        });
        return result;
    }

    /**
     * 根据条码映射，匹配可能的料号
     */
    private void findMtrlByBsCodeMap(final DataRow params, final List<Object> decodeMtrlCodes) {
        String lpnQrcode = (String) checkHelper.checkParamsAndGetValue(params, "lpn_qrcode",
                3L, String.class);
        DataRow bsCodeParams = DataRowImpl.create();
        bsCodeParams.setString("du_code", lpnQrcode);
        DataRow bsCodeMapRow = checkHelper.checkData("bs_code_map", bsCodeParams, 0L);
        if (bsCodeMapRow != null) {
            String lpn = bsCodeMapRow.getString("si_doc");
            params.setString("lpn", lpn);
            // The mapped value is matched against both lpn and ext_lpn, newest rows first. Finding
            // no receipt LPN detail at all is an error.
            final String sql = "select mtrl_code from (\n" +
                    "  select mtrl_code,created_date from wms_ro_lpn_dt where lpn=:lpn\n" +
                    "  union all \n" +
                    "  select mtrl_code,created_date from wms_ro_lpn_dt where ext_lpn=:lpn\n" +
                    ") a\n" +
                    "order by created_date desc";
            DataRow mtrlOneRow = masterDaoHelper.selectOne(sql, params);
            if (mtrlOneRow == null) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0127"
                        , lpn, lpnQrcode));
            }
            decodeMtrlCodes.add(mtrlOneRow.getString("mtrl_code"));
        }
    }

    /**
     * Wraps the detail table under the key wms_ro_mtrl_dt_table.
     */
    public DataRow getWmsRoMtrlDt(final DataRow params) {
        DataTable dataTable = getWmsRoMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        result.setObject("wms_ro_mtrl_dt_table", dataTable);
        return result;
    }

    /**
     * The strategy picks the expected quantity. Strategy 1 uses m_qty+g_qty; any other value uses
     * smqc_ok_qty. Example: m_qty 10, g_qty 2, ac_qty 5 gives qty 12 and sub_qty 7. Only open
     * lines with sub_qty above zero are listed.
     */
    public DataTable getWmsRoMtrlDtTable(final DataRow params) {
        //检查组织
        String orgCode = (String) checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        DataRow roHdDto = checkHelper.checkData("wms_ro_hd", params, 3L);

        //获取收货流程策略
        int ro0002 = wmsStrategyService.getRoProcessStrategy(params,orgCode,roHdDto.getString("ro_type_code"));

        StringBuilder query = new StringBuilder();
        if(1 == ro0002){
            query.append("select bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,null asn\n");
            query.append(",sum(wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty) qty,sum(wms_ro_mtrl_dt.ac_qty) ac_qty,sum(wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty-wms_ro_mtrl_dt.ac_qty) sub_qty\n");
            query.append(",wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.mo_code,wms_ro_mtrl_dt.sku_code\n");
            query.append("from wms_ro_mtrl_dt\n");
            query.append("inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code=bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code=bs_mtrl.org_code\n");
            // is_mtrl_manage "y" selects mg_type 2 and 3. Any other value, or none, selects
            // mg_type 1.
            if (params.existsAndNotEmpty("is_mtrl_manage") && "y".equals(params.getString("is_mtrl_manage"))) {
                query.append("where bs_mtrl.mg_type in (2,3)\n");
            }else{
                query.append("where bs_mtrl.mg_type =1\n");
            }
            query.append("and wms_ro_mtrl_dt.mtrl_ro_stat=1 and (wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty-wms_ro_mtrl_dt.ac_qty)>0\n");
            query.append("and wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
            query.append("group by bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.mo_code,wms_ro_mtrl_dt.sku_code \n");
        }else{
            query.append("select bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,null asn\n");
            query.append(",sum(wms_ro_mtrl_dt.smqc_ok_qty) qty,sum(wms_ro_mtrl_dt.ac_qty) ac_qty,sum(wms_ro_mtrl_dt.smqc_ok_qty-wms_ro_mtrl_dt.ac_qty) sub_qty\n");
            query.append(",wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.mo_code,wms_ro_mtrl_dt.sku_code\n");
            query.append("from wms_ro_mtrl_dt\n");
            query.append("inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code=bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code=bs_mtrl.org_code\n");
            if (params.existsAndNotEmpty("is_mtrl_manage") && "y".equals(params.getString("is_mtrl_manage"))) {
                query.append("where bs_mtrl.mg_type in (2,3)\n");
            }else{
                query.append("where bs_mtrl.mg_type =1\n");
            }
            query.append("and wms_ro_mtrl_dt.mtrl_ro_stat=1 and (wms_ro_mtrl_dt.smqc_ok_qty -wms_ro_mtrl_dt.ac_qty)>0\n");
            query.append("and wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
            query.append("group by bs_mtrl.mtrl_code,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc,wms_ro_mtrl_dt.po_code,wms_ro_mtrl_dt.mo_code,wms_ro_mtrl_dt.sku_code \n");
        }

        // Binding uses the header row, so org_code and ro_code come from wms_ro_hd rather than the
        // raw params.
        DataTable dataTable = masterDaoHelper.select(query.toString(), roHdDto);

        // asn is selected as null to keep the column. It is then filled from the receipt header on
        // every row.
        dataTable.stream().forEach(row -> {
            // 赋值ASN值
            row.setString("asn", roHdDto.getString("asn"));
        });
        return dataTable;
    }


    /**
     * Returns the remaining quantity for one material across the receipt's open lines. It falls
     * back to params' sub_qty when no row is returned.
     */
    private BigDecimal getMtrlSubQty(final DataRow params,final DataRow selectMtrlDtRow) {
        String mtrlCode = selectMtrlDtRow.getString("mtrl_code");
        DataRow checkParams = DataRowImpl.create();
        String orgCode = (String) checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        DataRow roHdDto = checkHelper.checkData("wms_ro_hd", params, 3L);
        checkParams.setString("org_code", orgCode);
        checkParams.setString("ro_code", roHdDto.getString("ro_code"));
        checkParams.setString("mtrl_code", mtrlCode);
        //获取收货流程策略
        int ro0002 = wmsStrategyService.getRoProcessStrategy(params,orgCode,roHdDto.getString("ro_type_code"));

        StringBuilder query = new StringBuilder();
        // These formulas must stay in step with getWmsRoMtrlDtTable. Lines at or below zero are
        // filtered out, so lines remaining 5 and -2 total 5, not 3.
        if(1 == ro0002){
            query.append("select sum(wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty-wms_ro_mtrl_dt.ac_qty) sub_qty\n");
            query.append("from wms_ro_mtrl_dt\n");
            query.append("where wms_ro_mtrl_dt.mtrl_ro_stat=1 and (wms_ro_mtrl_dt.m_qty+wms_ro_mtrl_dt.g_qty-wms_ro_mtrl_dt.ac_qty)>0\n");
            query.append("and wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
            query.append("and wms_ro_mtrl_dt.mtrl_code=:mtrl_code \n");
        }else{
            query.append("select sum(wms_ro_mtrl_dt.smqc_ok_qty-wms_ro_mtrl_dt.ac_qty) sub_qty\n");
            query.append("from wms_ro_mtrl_dt\n");
            query.append("where wms_ro_mtrl_dt.mtrl_ro_stat=1 and (wms_ro_mtrl_dt.smqc_ok_qty -wms_ro_mtrl_dt.ac_qty)>0\n");
            query.append("and wms_ro_mtrl_dt.org_code =:org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
            query.append("and wms_ro_mtrl_dt.mtrl_code=:mtrl_code \n");
        }

        // An aggregate without group by returns one row even when no line qualifies, with a null
        // sum.
        DataRow oneRow = masterDaoHelper.selectOne(query.toString(), checkParams);
        if (oneRow == null) {
            return params.getNumeric("sub_qty");
        }
        return oneRow.getNumeric("sub_qty");
    }
}
