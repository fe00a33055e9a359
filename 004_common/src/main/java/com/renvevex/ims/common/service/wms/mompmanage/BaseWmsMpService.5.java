package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 公用类
 */
public class BaseWmsMpService extends BaseService {

    @Autowired
    protected WmsStrategyService wmsStrategyService;

    @Autowired
    protected BsLpnCommonService bsLpnCommonService;

    @Autowired
    protected BsRcService bsRcService;

    @Autowired
    protected WmsMsdManageService wmsMsdManageService;

    @Autowired
    protected WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    protected ColumnMapHelper columnMapHelper;

    @Autowired
    private FormatHelper formatHelper;

    /**
     * params is not read. The result is always the name of value 10 in wave_ref_type.
     */
    protected String getMoCodeDesc(DataRow params) {
        return columnMapHelper.getColumnValueName("wave_ref_type", 10);
    }

    /**
     * Precedence is wms_aux_code, then pmn_code, then mo_code. mo_code is returned even when
     * absent or empty.
     */
    protected String getMnCodeValue(DataRow params) {
        if (params.existsAndNotEmpty("wms_aux_code")) {
            return params.getString("wms_aux_code");
        }
        if (params.existsAndNotEmpty("pmn_code")) {
            return params.getString("pmn_code");
        }
        return params.getString("mo_code");
    }

    /**
     * Returns the label that goes with the value from getLpnOrMtrlOrLotno. The two methods branch
     * the same way, so any change must be made in both.
     */
    protected String getLpnOrMtrlOrLotnoColumnDesc(DataRow lpnStockRow) {
        // A row with no lpn_type is treated as a bare material row.
        if (lpnStockRow.notExists("lpn_type")) {
            return messageHelper.getColumn("mtrl_code");
        }
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        // mg_type 1 is labelled by LPN, 2 by material code, and anything else by material code
        // plus lot number.
        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return messageHelper.getColumn("lpn");
                } else {
                    if (2 == lpnStockRow.getInt("lpn_type")) {
                        return messageHelper.getAsFormat("bs.msg.2160", DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")), lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")));
                    }
                    return messageHelper.getAsFormat("bs.msg.0606", DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")));
                }
            } else {
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return messageHelper.getAsFormat("bs.msg.2160", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")));
                }
                return messageHelper.getColumn("lpn");
            }
        } else if (2 == bsMtrlRow.getInt("mg_type")) {
            return messageHelper.getColumn("mtrl_code");
        } else {
            return messageHelper.getColumn("mtrl_code") + messageHelper.get("common.colon") + lpnStockRow.getString("mtrl_code") + messageHelper.get("common.stopsign") + messageHelper.getColumn("lotno");
        }
    }

    /**
     * For lpn_type 2 under mg_type 1, the value shown is lpn_qty rather than an LPN.
     */
    protected String getLpnOrMtrlOrLotno(DataRow lpnStockRow) {
        if (lpnStockRow.notExists("lpn_type")) {
            return lpnStockRow.getString("mtrl_code");
        }
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return lpnStockRow.getString("scan_lpn");
                } else {
                    if (2 == lpnStockRow.getInt("lpn_type")) {
                        return lpnStockRow.getString("lpn_qty");
                    }
                    return lpnStockRow.getString("lpn");
                }
            } else {
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return lpnStockRow.getString("lpn_qty");
                }
                return lpnStockRow.getString("lpn");
            }
        } else if (2 == bsMtrlRow.getInt("mg_type")) {
            return lpnStockRow.getString("mtrl_code");
        } else {
            return lpnStockRow.getString("lotno");
        }
    }

    /**
     * Each check applies only when params carries that code. A stock row without storeloc_code
     * cannot pass a sub-area check.
     */
    protected void checkStoreCodeAndStoresubCode(DataRow params, DataRow lpnStockRow) {
        if (params.existsAndNotEmpty("store_code")) {
            if (!(params.getString("store_code").equals(lpnStockRow.getString("store_code")))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0967", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("store_code"), params.getString("store_code")));
            }
        }

        if (params.existsAndNotEmpty("storesub_code")) {
            if (lpnStockRow.notExistsOrIsEmpty("storeloc_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0969", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), params.getString("storesub_code")));
            }

            DataRow storelocRow = DataRowImpl.create();
            storelocRow.setString("org_code", params.getString("org_code"));
            storelocRow.setString("store_code", lpnStockRow.getString("store_code"));
            storelocRow.setString("storeloc_code", lpnStockRow.getString("storeloc_code"));
            // checkData replaces the probe row with the stored bs_storeloc row, whose
            // storesub_code is compared next.
            storelocRow = this.checkHelper.checkData("bs_storeloc", storelocRow, 1L);
            if (storelocRow.notExistsOrIsEmpty("storesub_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0969", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), params.getString("storesub_code")));
            }

            if (!params.getString("storesub_code").equals(storelocRow.getString("storesub_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0968", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), storelocRow.getString("storesub_code"), params.getString("storesub_code")));
            }
        }
    }

    /**
     * Rejects the stock when the lookup returns any rc_code. The message pairs the label and value
     * from the two helpers below.
     */
    protected void checkRcData(DataRow params, DataRow lpnStockRow) {
        DataRow rcCheckParams = DataRowImpl.create();
        rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
        rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
        rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
        rcCheckParams.setString("alpn", getStringOrDefaultBlank(lpnStockRow, "lpn"));
        rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
        rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
        rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
        rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
        // For a wms_aux_code order, mo group restrictions are left out of the lookup.
        if (params.existsAndNotEmpty("wms_aux_code")) {
            //补发
            rcCheckParams.setString("ainclude_mo_grp", "n");
        }
        DataRow rcRow = this.bsRcService.bsGetLpnPartRcCode(rcCheckParams);
        if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0287", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), rcRow.getString("rc_code")));
        }
    }

    /**
     * Runs only when the stock row is not is_rc but the bs_mn_lpn row is. It copies that LPN's
     * restriction codes into bs_rc_lpn.
     */
    protected void addBsRcLpnList(DataRow params, DataRow bsMnLpnRow, DataRow bsLpnStockRow) {
        if ("n".equals(bsLpnStockRow.getString("is_rc")) && "y".equals(bsMnLpnRow.getString("is_rc"))) {
            DataRow rcCheckParams = DataRowImpl.create();
            rcCheckParams.setString("aorg_code", bsLpnStockRow.getString("org_code"));
            rcCheckParams.setString("amtrl_code", bsLpnStockRow.getString("mtrl_code"));
            rcCheckParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
            rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
            rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
            rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
            rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
            // The result can hold rows for other LPNs of the material, so each row is matched on
            // lpn_id below.
            rcCheckParams.setString("group_by_lpn_id", "n");
            DataTable partRcDataTable = this.bsRcService.bsGetMtrlPartRcDataSet(rcCheckParams);
            if (partRcDataTable.isNotEmpty()) {
                List<DataRowImpl> list = new ArrayList<>(16);
                partRcDataTable.forEach(partRcRow -> {
                    if (StringUtils.equals(bsLpnStockRow.getString("lpn_id"), partRcRow.getString("lpn_id"))) {
                        if (partRcRow.existsAndNotEmpty("rc_code")) {
                            DataRowImpl addRow = new DataRowImpl();
                            addRow.setString("rc_code", partRcRow.getString("rc_code"));
                            // Each inserted row gets a fresh rc_lpn_id. One LPN with two rc_code
                            // values yields two rows.
                            addRow.setObject("rc_lpn_id", uuidHelper.next());
                            BsUtils.copyNotBlankValue(bsMnLpnRow, addRow, "org_code", "mn_inc", "lpn_id", "lpn");
                            list.add(addRow);
                        }
                    }
                });

                // Nothing is inserted when no row matched or none had an rc_code.
                if (!list.isEmpty()) {
                    this.masterDaoHelper.insertTable("bs_rc_lpn", list);
                }
            }
        }
    }

    /**
     * Sets is_rc to "y" from the stock flag or a restriction lookup. It never writes "n", so an
     * earlier value in params is kept.
     */
    protected void setRcDataInParams(DataRow params, DataRow lpnStockRow) {
        if ("y".equals(getStringOrDefaultBlank(lpnStockRow, "is_rc"))) {
            params.setString("is_rc", "y");
        } else {
            DataRow rcCheckParams = DataRowImpl.create();
            rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
            rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
            rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
            rcCheckParams.setString("alpn", getStringOrDefaultBlank(lpnStockRow, "lpn"));
            rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
            rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
            rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
            rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
            // For a wms_aux_code order, mo group restrictions are left out of the lookup, the same
            // as in checkRcData.
            if (params.existsAndNotEmpty("wms_aux_code")) {
                //补发
                rcCheckParams.setString("ainclude_mo_grp", "n");
            }
            DataRow rcRow = this.bsRcService.bsGetLpnPartRcCode(rcCheckParams);
            if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
                params.setString("is_rc", "y");
            }
        }
    }

    protected void checkMsdOverDueData(DataRow lpnStockRow) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("aorg_code", lpnStockRow.getString("org_code"));
        checkParams.setString("alpn_id", lpnStockRow.getString("lpn_id"));
        this.wmsMsdManageService.wmsCheckLpnIsMsdOverDue(checkParams);
    }

    /**
     * Rejects an LPN locked by a stock take, naming the ts_code in the message.
     */
    protected void checkTsLockData(DataRow lpnStockRow) {
        DataRow lockRow = this.wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(lpnStockRow, "org_code", "lpn_id"));
        if (lockRow != null && lockRow.existsAndNotEmpty("ts_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0906", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), lockRow.getString("ts_code")));
        }
    }

    /**
     * 检查ERP批号和SKU
     */
    protected void checkErpLotnoData(DataRow params, DataRow lpnStockRow) {
        // The looked-up mg_type is written into params, so the caller's row keeps it for later
        // checks.
        if (params.notExistsOrIsEmpty("mg_type")) {
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
            params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
        }
        // Model 2 requires an ERP lot number, model 3 a SKU, and model 4 both.
        int mtrlTrxModel = wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, null);
        if ((2 == mtrlTrxModel) || (4 == mtrlTrxModel)) {
            // Materials whose mg_type counts as part number are exempt from the lot number rule.
            if (lpnStockRow.notExistsOrIsEmpty("erp_lotno") && !isMgTypePartNo(params)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0909", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
            }
        }

        if ((3 == mtrlTrxModel) || (4 == mtrlTrxModel)) {
            // This return ends only the SKU check, which is the last step.
            if (!"y".equals(params.getString("is_use_sku"))) {
                return;
            }
            if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
            }
        }
    }

    /**
     * 包装箱号和LPN关系检查
     */
    protected void checkExtLpnAndLpnRalation(DataRow params, DataRow lpnStockRow) {
        // Without a scanned ext_lpn there is nothing to relate.
        if (!params.existsAndNotEmpty("ext_lpn")) {
            return;
        }

        // When the stock's ext_lpn differs from a non-empty lpn, the inner LPN is checked against
        // the pack and the method returns. Otherwise only pack to material is checked.
        if (!lpnStockRow.getString("ext_lpn").equals(lpnStockRow.getString("lpn"))) {
            if (!lpnStockRow.notExistsOrIsEmpty("lpn")) {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("ext_lpn", params.getString("ext_lpn"));
                checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                checkParams.setString("seq_lpn", lpnStockRow.getString("lpn"));
                this.bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(checkParams);
                return;
            }
        }

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("ext_lpn", params.getString("ext_lpn"));
        checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        this.bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
    }

    /**
     * True only for mo_show_model "default" with a non-empty mo_grp.
     */
    protected boolean showAllMoDateTableInfo(DataRow params) {
        return StringUtils.equals("default", getStringOrDefaultBlank(params, "mo_show_model")) && params.existsAndNotEmpty("mo_grp");
    }

    /**
     * Confirms the material is on the demand list and still has quantity to issue. It throws when
     * no row exists, or when no row and no allowed fallback shows a positive tn_qty.
     */
    protected void checkMnMtrlExists(DataRow params, DataRow lpnStockRow) {
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, "mn_code", "mo_grp");
        BsUtils.copyNotBlankValue(lpnStockRow, checkParams, "org_code", "mtrl_code");

        String sql = "select tn_qty,tn_qty_s from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code";
        // When the whole mo_grp is shown, the material is matched on every bs_mo of the group
        // rather than on the single mn_code.
        if (showAllMoDateTableInfo(params)) {
            sql = "select tn_qty,tn_qty_s from bs_mn_mtrl \n" +
                    "inner join bs_mo on bs_mo.mo_code=bs_mn_mtrl.mn_code and bs_mo.org_code=bs_mn_mtrl.org_code and bs_mo.mo_grp=:mo_grp and bs_mo.org_code=:org_code\n" +
                    "where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mtrl_code=:mtrl_code";
        }
        if (!this.masterDaoHelper.hasData(sql, checkParams)) {
            throwMtrlNotExistsInMnException(params, lpnStockRow);
        } else {
            DataTable dataTable = masterDaoHelper.select(sql, checkParams);
            boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
            // One row with tn_qty above zero is enough. Zero, negative or all-null quantities
            // leave isMatch false.
            boolean isMatch = dataTable.stream().anyMatch(row -> NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO));

            // The fallback is skipped when isPointMtrlNeed is true, so only the exact material's
            // own quantity counts there.
            if (!isMatch && !isPointMtrl) {
                StringBuilder query = new StringBuilder();
                query.append("select 1\n");
                query.append("from bs_mn_mtrl x\n");
                // Rows sharing main_code with the scanned material are pooled. For example, two
                // rows of one main_code with tn_qty 0 and 5 sum to 5, so the scan passes even if
                // the scanned material's own row is 0.
                query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
                if (showAllMoDateTableInfo(params)) {
                    query.append("inner join bs_mo on bs_mo.mo_code=x.mn_code and bs_mo.org_code=x.org_code and bs_mo.mo_grp=:mo_grp and bs_mo.org_code=:org_code \n");
                    query.append("where x.org_code=:org_code \n");
                } else {
                    query.append("where x.org_code=:org_code and x.mn_code =:mn_code \n");
                }
                // With no GROUP BY, every joined row forms one group. hasData is true only when
                // the total over all of them is positive.
                query.append("having sum(x.tn_qty)>0\n");

                isMatch = this.masterDaoHelper.hasData(query.toString(),checkParams);
            }
            if (!isMatch) {
                // A type 1 LPN gets the LPN-specific message, which takes mtrl_code from params.
                // The general message takes it from the stock row.
                if (lpnStockRow.existsAndNotEmpty("lpn") && lpnStockRow.existsAndNotEmpty("lpn_type") && (1 == lpnStockRow.getInt("lpn_type")) && isMgTypeForLpn()) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1275", lpnStockRow.getString("lpn"), params.getString("mtrl_code"), getMoCodeDesc(params), getMnCodeValue(params)));
                }
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0397", lpnStockRow.getString("mtrl_code"), getMoCodeDesc(params), getMnCodeValue(params)));
            }
        }
    }

}
