package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsScfmCommonService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsRoByLpnService extends BaseService {
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private WmsStrategyService wmsStrategyService;

    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    @Autowired
    private WmsScfmCommonService wmsScfmCommonService;


    /**
     * 检验产品sn是否在库
     *
     * @param params
     */
    private void checkProductSnInStore(DataRow params, String sn) {
        DataRow selParams = DataRowImpl.create();
        selParams.setString("lpn", sn);
        selParams.setString("org_code", params.getString("org_code"));
        DataRow bsLpnStockDto = this.getValidBsLpnStockDto(selParams);
        if (bsLpnStockDto != null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0189", sn));
        }
        String sql = "select 1 from bs_sn_tree where lpn=:lpn ";
        if (masterDaoHelper.hasData(sql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0189", sn));
        }
        DataRow bsLpnRegDto = checkHelper.checkData("bs_lpn_reg", selParams, 0L);
        if (bsLpnRegDto != null) {
            if ("y".equals(bsLpnRegDto.getString("is_rma"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0182", bsLpnRegDto.getString("lpn")));
            } else if ("y".equals(bsLpnRegDto.getString("is_lpn_used"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0190", bsLpnRegDto.getString("lpn")));
            }
        }
    }

    /**
     * 校验RMA的sn，依次从库存、厂商sn树、lpn注册、退货lpn明细或条码解析中取得sn信息
     */
    private void checkRmaSn(DataRow params) {
        String snQrcode = params.getString("sn_qrcode");
        String mtrlCode = this.getStringOrDefaultBlank(params, "mtrl_code");
        DataRow selParams = DataRowImpl.create();
        selParams.setString("lpn", params.getString("sn_qrcode"));
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", mtrlCode);
        DataRow bsLpnStockDto = this.getValidBsLpnStockDto(selParams);
        if (bsLpnStockDto != null) {
            selParams.setString("mtrl_code", bsLpnStockDto.getString("mtrl_code"));
            DataRow mtrlDto = checkHelper.checkData("bs_mtrl", selParams, 1L);
            // A material of mtrl_ptype 1 that is still in stock is rejected as already in store.
            if (1 == mtrlDto.getInt("mtrl_ptype")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0189", bsLpnStockDto.getString("lpn")));
            }
            if (params.existsAndNotEmpty("lpn_qrcode")) {
                if (!mtrlCode.equals(bsLpnStockDto.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0183", bsLpnStockDto.getString("mtrl_code"), mtrlCode));
                }
                params.setString("mtrl_code", bsLpnStockDto.getString("mtrl_code"));
                params.setString("sn", bsLpnStockDto.getString("lpn"));
            } else {
                params.setString("sn", bsLpnStockDto.getString("lpn"));
                BsUtils.copyNotBlankValue(bsLpnStockDto, params, new String[]{"mtrl_code", "cust_code", "mf_code", "sup_code", "lotno", "erp_lotno", "dc", "mf_code", "mf_mtrl_code", "mf_date", "po_code", "cust_mtrl_code", "sup_mtrl_code", "sku_code"});
            }
            return;
        }
        String sql = "select mn_inc from bs_mn_sn_tree where lpn=:lpn ";
        DataRow bsMnSnTreeDto = masterDaoHelper.selectOne(sql, selParams);
        if (bsMnSnTreeDto != null) {
            DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", bsMnSnTreeDto, 1L);
            selParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
            if (bsMnLpnRow != null) {
                if (params.existsAndNotEmpty("lpn_qrcode")) {
                    if (!mtrlCode.equals(bsMnLpnRow.getString("mtrl_code"))) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0183", bsMnLpnRow.getString("mtrl_code"), mtrlCode));
                    }
                    params.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
                    params.setString("sn", selParams.getString("lpn"));
                } else {
                    params.setString("sn", selParams.getString("lpn"));
                    BsUtils.copyNotBlankValue(bsMnLpnRow, params, new String[]{"mtrl_code", "lotno", "erp_lotno", "dc", "mf_code", "mf_mtrl_code", "mf_date", "po_code", "cust_mtrl_code", "sup_mtrl_code", "sku_code"});
                }
                return;
            }
        }
        DataRow bsLpnRegDto = checkHelper.checkData("bs_lpn_reg", selParams, 0L);
        if (bsLpnRegDto != null) {
            if ("n".equals(bsLpnRegDto.getString("is_rma"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0184", bsLpnRegDto.getString("lpn")));
            }
            if (params.existsAndNotEmpty("lpn_qrcode")) {
                if (!mtrlCode.equals(bsLpnRegDto.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0183", bsLpnRegDto.getString("mtrl_code"), mtrlCode));
                }
                params.setString("mtrl_code", bsLpnRegDto.getString("mtrl_code"));
                params.setString("sn", bsLpnRegDto.getString("lpn"));
            } else {
                params.setString("sn", bsLpnRegDto.getString("lpn"));
                BsUtils.copyNotBlankValue(bsLpnRegDto, params, new String[]{"mtrl_code", "cust_code", "mf_code", "sup_code", "lotno", "erp_lotno", "dc", "mf_code", "mf_mtrl_code", "mf_date", "po_code", "cust_mtrl_code", "sup_mtrl_code", "sku_code"});
            }
            // sn_qrcode is only filled from sn when the caller left it empty, so a scanned value
            // is kept.
            if (params.notExistsOrIsEmpty("sn_qrcode")) {
                params.setString("sn_qrcode", params.getString("sn"));
            }
            return;
        }
        // Matches the scanned code against du_code, not lpn. When several rows match, the newest
        // by created_date is used.
        sql = "select lpn,scan_mode,mtrl_code,cust_code, mf_code, sup_code, lotno\n, erp_lotno, dc, mf_mtrl_code, mf_date, cust_mtrl_code, sup_mtrl_code, sku_code \n, ro_lpn_stat \n, ro_code \nfrom wms_ro_lpn_dt \nwhere org_code=:org_code and du_code=:sn_qrcode \norder by created_date desc";
        DataRow wmsRoLpnDtRow = masterDaoHelper.selectOne(sql, params);
        if (wmsRoLpnDtRow == null) {
            this.checkAndAnalysisQrcode(params);
        } else {
            String lpn = wmsRoLpnDtRow.getString("lpn");
            // Only rows not scanned in mode 1 and not in lpn status 4 need an audited return
            // order. For them the header's ro_audit_stat must be 3, otherwise wms.msg.0175 is
            // raised.
            if (1 != wmsRoLpnDtRow.getInt("scan_mode") && 4 != wmsRoLpnDtRow.getInt("ro_lpn_stat")) {
                DataRow hdCheckParams = DataRowImpl.create();
                hdCheckParams.setString("org_code", params.getString("org_code"));
                hdCheckParams.setString("ro_code", wmsRoLpnDtRow.getString("ro_code"));
                DataRow snRoHdDto = checkHelper.checkData("wms_ro_hd", hdCheckParams, 1L);
                if (3 != snRoHdDto.getInt("ro_audit_stat")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175", lpn));
                }
            }
            if (params.existsAndNotEmpty("lpn_qrcode")) {
                if (!mtrlCode.equals(wmsRoLpnDtRow.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0183", wmsRoLpnDtRow.getString("mtrl_code"), mtrlCode));
                }
                params.setString("mtrl_code", wmsRoLpnDtRow.getString("mtrl_code"));
                params.setString("sn", wmsRoLpnDtRow.getString("lpn"));
            } else {
                params.setString("sn", wmsRoLpnDtRow.getString("lpn"));
                BsUtils.copyNotBlankValue(wmsRoLpnDtRow, params, new String[]{"mtrl_code", "cust_code", "mf_code", "sup_code", "lotno", "erp_lotno", "dc", "mf_mtrl_code", "mf_date", "cust_mtrl_code", "sup_mtrl_code", "sku_code"});
            }
        }
        if (params.notExistsOrIsEmpty("sn")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0178", snQrcode));
        }
        // Final check for the return-line and analysis paths. The resolved sn must be registered
        // in bs_lpn_reg and not marked is_rma 'n'. A material code must also be known from params
        // or the registration. An unregistered sn fails with wms.msg.0191.
        selParams.setString("lpn", params.getString("sn"));
        bsLpnRegDto = checkHelper.checkData("bs_lpn_reg", selParams, 0L);
        if (bsLpnRegDto != null) {
            if ("n".equals(bsLpnRegDto.getString("is_rma"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0184", bsLpnRegDto.getString("lpn")));
            }
            if (params.notExistsOrIsEmpty("mtrl_code") && bsLpnRegDto.notExistsOrIsEmpty("mtrl_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0578", params.getString("sn")));
            }
            return;
        }
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0191", selParams.getString("lpn")));
    }

    /**
     * <功能描述> 自动解析条码
     */
    private void checkAndAnalysisQrcode(DataRow params) {
        // The return order header must be present in params under wms_ro_hd; its fields are read
        // without a null check.
        DataRow wmsRoHdDto = (DataRow) params.getObject("wms_ro_hd", DataRow.class);
        List<String> qrcodeCodes = new ArrayList<>();
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(wmsRoHdDto, selParams, new String[]{"org_code", "sup_code", "cust_code"});
        if (wmsRoHdDto.existsAndNotEmpty("sup_code")) {
            DataRow supRow = checkHelper.checkData("bs_sup", selParams, 1L);
            if (supRow.existsAndNotEmpty("lpn_barcode_ana_code")) {
                qrcodeCodes.add(supRow.getString("lpn_barcode_ana_code"));
            }
        }
        if (wmsRoHdDto.existsAndNotEmpty("cust_code")) {
            DataRow custRow = checkHelper.checkData("bs_cust", selParams, 1L);
            if (custRow.existsAndNotEmpty("lpn_barcode_ana_code")) {
                qrcodeCodes.add(custRow.getString("lpn_barcode_ana_code"));
            }
        }
        // The strategy rule is used only when neither the supplier nor the customer of the return
        // order defines an analysis rule.
        if (qrcodeCodes.isEmpty()) {
            qrcodeCodes.add(wmsStrategyService.getBsPrmLpnQrcodeAnalysisRuleStrategy(params, null));
        }
        String businessExceptionMsg = "";
        for (String qrcodeCode : qrcodeCodes) {
            DataRow anaParams = DataRowImpl.create();
            anaParams.setString("lpn_qrcode", params.getString("sn_qrcode"));
            anaParams.setString("qrcode_code", qrcodeCode);
            DataRow anaDataRow = bsIdQrcodeService.analysisLpnQrcodeData(anaParams);
            // A supplier or customer decoded from the barcode must equal the one on the return
            // order. When the barcode gives none, the order's value is used.
            if (wmsRoHdDto.existsAndNotEmpty("sup_code") && anaDataRow.existsAndNotEmpty("sup_code") && !wmsRoHdDto.getString("sup_code").equals(anaDataRow.getString("sup_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0176", anaDataRow.getString("lpn"), anaDataRow.getString("sup_code"), wmsRoHdDto.getString("sup_code")));
            }
            if (anaDataRow.notExistsOrIsEmpty("sup_code") && wmsRoHdDto.existsAndNotEmpty("sup_code")) {
                //如果解析不到供应商，则取退货单的供应商
                anaDataRow.setString("sup_code", wmsRoHdDto.getString("sup_code"));
            }
            if (wmsRoHdDto.existsAndNotEmpty("cust_code") && anaDataRow.existsAndNotEmpty("cust_code") && !wmsRoHdDto.getString("cust_code").equals(anaDataRow.getString("cust_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0177", anaDataRow.getString("lpn"), anaDataRow.getString("cust_code"), wmsRoHdDto.getString("cust_code")));
            }
            if (anaDataRow.notExistsOrIsEmpty("cust_code") && wmsRoHdDto.existsAndNotEmpty("cust_code")) {
                anaDataRow.setString("cust_code", wmsRoHdDto.getString("cust_code"));
            }
            checkAnalysisLpnData(anaDataRow, params);
        }
        // The sn must have been set by one of the analysed rules; otherwise the scan fails with
        // wms.msg.0178.
        if (params.notExistsOrIsEmpty("sn")) {
            if (StringUtils.isNotBlank(businessExceptionMsg)) {
                throw new BusinessException(businessExceptionMsg);
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0178", params.getString("sn_qrcode")));
            }
        }
    }

    /**
     * <功能描述> 根据Lpn退货
     *
     * @param params
     */
    @MasterTransactional
    public void saveByLpn(DataRow params) {
        // sn_list only has to be non-null, so an empty list still takes the sn path. lpn is
        // checked only when sn_list is absent, and material-wide return is the fallback.
        if (params.existsAndNotNull("sn_list")) {
            this.saveByScanSn(params);
        } else if (params.existsAndNotEmpty("lpn")) {
            this.saveByScanLpn(params);
        } else {
            this.saveByScanMtrlCode(params);
        }
        // Runs after any of the three save paths, so status and store confirmation always reflect
        // the lines just written.
        this.updateWmsRoHdRoStatAndScfm(params);
        this.checkHelper.checkCustomInterfaceCall(() -> {
            // The default source 1 is applied only when the key is absent. A value already
            // present, even empty, is kept.
            if (params.notExists("ro_menu_src")) {
                params.setInt("ro_menu_src", 1);
            }
            this.wmsServiceIntercept.wmsSaveDataForRoApi(params);
        });
    }

    //根据物料编码全退
    private void saveByScanMtrlCode(DataRow params) {

        this.saveByScanLpn(params);
    }

    public void updateWmsRoHdRoStatAndScfm(DataRow params) {
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"org_code", "ro_code", "mtrl_code"});
        String sql = "select 1 from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and mtrl_ro_stat =1";
        // With open lines left, lpn_ro_success is set only when none of them has the management
        // type handled by this screen. That type is 2 or 3 when is_mtrl_manage is 'y', otherwise
        // 1. With no open line at all, hd_ro_success is set instead.
        if (masterDaoHelper.hasData(sql, selParams)) {
            StringBuilder query = new StringBuilder();
            query.append("select 1 from wms_ro_mtrl_dt\n");
            query.append("inner join bs_mtrl on bs_mtrl.org_code =wms_ro_mtrl_dt.org_code and bs_mtrl.mtrl_code =wms_ro_mtrl_dt.mtrl_code \n");
            if (params.existsAndNotEmpty("is_mtrl_manage") && "y".equals(params.getString("is_mtrl_manage"))) {
                query.append("and mg_type in (2,3)\n");
            } else {
                query.append("and mg_type =1\n");
            }
            query.append("where wms_ro_mtrl_dt.org_code =:org_code and ro_code =:ro_code and mtrl_ro_stat =1\n");
            if (!masterDaoHelper.hasData(query.toString(), selParams)) {
                params.setString("lpn_ro_success", "y");
            }
        } else {
            params.setString("hd_ro_success", "y");
        }
        // The header moves from ro_stat 1 to 2 only when no material line is still open
        // (mtrl_ro_stat 1) and every line has smqc_stat 2.
        sql = "select 1 from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and (mtrl_ro_stat =1 or smqc_stat !=2)";
        if (!masterDaoHelper.hasData(sql, selParams)) {
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("ro_stat", 2);
            updateParams.setObject("old_ro_stat", 1);
            updateParams.setObject("old_org_code", params.getObject("org_code"));
            updateParams.setObject("old_ro_code", params.getObject("ro_code"));
            masterDaoHelper.updateTable("wms_ro_hd", updateParams);
        }
        int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, null);
        wmsStrategyService.getRoCheckModelStrategy(params, null, null);
        // Cleared first so a flag left from an earlier call is not returned when the strategy is
        // not 1.
        params.remove("is_pull_to_check_tip");
        if (1 == ro0002) {
            params.setString("is_pull_to_check_tip", "y");
        }
        if (2 == ro0002) {
            DataTable selectMtrlDtTable = (DataTable) params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
            DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
            DataRow selMtrlParams = DataRowImpl.create();
            BsUtils.copyNotBlankValue(params, selMtrlParams, new String[]{"org_code", "ro_code"});
            BsUtils.copyNotBlankValue(selectMtrlDtRow, selMtrlParams, new String[]{"mtrl_code", "sku_code"});
            // A blank sku needs its own "is null" query, because "sku_code = null" matches no row
            // in SQL.
            if (selMtrlParams.notExistsOrIsEmpty("sku_code")) {
                sql = "select is_urgent ,store_code from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and mtrl_code =:mtrl_code and sku_code is null";
            } else {
                sql = "select is_urgent ,store_code from wms_ro_mtrl_dt where org_code =:org_code and ro_code =:ro_code and mtrl_code =:mtrl_code and sku_code=:sku_code ";
            }
            DataRow firstWmsRoMtrlDtRow = masterDaoHelper.selectOne(sql, selMtrlParams);
            // The open confirmation header is looked up by the mtrl_code in params. The warehouse
            // line above uses the material of the first row of wms_ro_mtrl_dt_table.
            sql = "select org_code,scfm_code,m_qty,good_qty from wms_store_cfm_hd where org_code =:org_code and ro_code =:ro_code and mtrl_code =:mtrl_code and scfm_type=1 and scfm_class=1 and is_scfm='n'";
            DataRowImpl scfmHdDto = (DataRowImpl) masterDaoHelper.selectOne(sql, selParams);
            List<DataRow> insertLpnDts = (List<DataRow>) params.getObject("insert_wms_ro_lpn_dt", List.class);
            if (scfmHdDto == null) {
                scfmHdDto = this.addWmsStoreCfmHdOne(params, firstWmsRoMtrlDtRow);
            } else {
                DataRow updRow = DataRowImpl.create();
                // Both quantities grow by the scanned lpn_qty. For example, m_qty 10 with lpn_qty
                // 5 becomes 15, and good_qty grows by 5 in the same way. The old_ values carry the
                // quantities that were read, together with the key.
                updRow.setNumeric("m_qty", scfmHdDto.getNumeric("m_qty").add(params.getNumeric("lpn_qty")));
                updRow.setNumeric("good_qty", scfmHdDto.getNumeric("good_qty").add(params.getNumeric("lpn_qty")));
                updRow.setObject("old_m_qty", scfmHdDto.getObject("m_qty"));
                updRow.setObject("old_good_qty", scfmHdDto.getObject("good_qty"));
                updRow.setObject("old_org_code", scfmHdDto.getObject("org_code"));
                updRow.setObject("old_scfm_code", scfmHdDto.getObject("scfm_code"));
                masterDaoHelper.updateTable("wms_store_cfm_hd", updRow);
            }
            List<DataRow> batchInsertScfmDtRows = new ArrayList<DataRow>();
            // One confirmation detail per inserted return lpn row. Each detail starts as
            // qc_scfm_stat 1, qlty_stat 2, with a zero handled quantity and a fresh scfm_id.
            for (DataRow lpnDtListRow : insertLpnDts) {
                DataRow insertScfmDtRow = DataRowImpl.create();
                BsUtils.copyNotBlankValue(scfmHdDto, insertScfmDtRow, new String[]{"org_code", "scfm_code"});
                BsUtils.copyNotBlankValue(lpnDtListRow, insertScfmDtRow, new String[]{"seq", "sub_seq", "lpn", "ext_lpn", "lpn_qty"});
                insertScfmDtRow.setInt("qc_scfm_stat", 1);
                insertScfmDtRow.setInt("qlty_stat", 2);
                insertScfmDtRow.setString("store_code", firstWmsRoMtrlDtRow.getString("store_code"));
                insertScfmDtRow.setObject("scfm_id", uuidHelper.next());
                insertScfmDtRow.setObject("qcdeal_qty", BigDecimal.ZERO);
                insertScfmDtRow.setObject("prt_md_code", null);
                // When only ext_lpn is present it is stored as the lpn of the confirmation detail.
                if (insertScfmDtRow.existsAndNotEmpty("ext_lpn") && insertScfmDtRow.notExistsOrIsEmpty("lpn")) {
                    insertScfmDtRow.setString("lpn", insertScfmDtRow.getString("ext_lpn"));
                }
                batchInsertScfmDtRows.add(insertScfmDtRow);
            }
            masterDaoHelper.insertTable("wms_store_cfm_dt", batchInsertScfmDtRows);
            int ro0012 = wmsStrategyService.getRoScfmModelStrategy(params, null, null);
            // Strategy value 1 audits the confirmation at once. Any other value leaves it open for
            // a later audit.
            boolean isScfm = 1 == ro0012;
            if (isScfm) {
                DataRow saveParams = wmsScfmCommonService.checkByAuditOne(scfmHdDto);
                wmsScfmCommonService.saveByAuditOne(saveParams);
            }
        }
        // Removed whatever the strategy, so a later call on the same params does not insert these
        // lpn rows again.
        params.remove("insert_wms_ro_lpn_dt");
    }
}
