package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsStockPackService extends BaseService {

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsRcService bsRcService;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    public static final String IS_CHECK_USER_MTRL_POWER_BY_STOCK_PACK = "is_check_user_mtrl_power_by_stock_pack";
    public static final String IS_CHECK_NEW_PACK_LPN = "is_check_new_pack_lpn";
    public static final int LPN_INCLUDE_LPN = 1;
    public static final int PACK_CHANGE = 2;

    public static final String NEED_INPUT_LPN_R_QTY = "need_input_lpn_r_qty";

    public static final String INNER_LPN_DATA_TABLE = "inner_lpn_data_table";

    public static final String OLD_PACK_LPN_DATA_TABLE = "old_pack_lpn_data_table";

    public static final String LABEL_PRINT_TEMP_TABLE = "label_print_temp_table";

    public static final String SHOW_LABEL_PRINT_TEMP_TABLE = "show_label_print_temp_table";

    public static final String CONFIRM_REMOVE_PACK = "confirm_remove_pack";

    private final String[] attributes = {"org_code", "mtrl_code", "store_code", "qlty_stat", "lotno", "erp_lotno", "dc", "sup_code", "mf_code",
            "mf_mtrl_code", "cust_code", "cust_mtrl_code", "sku_code", "is_scrap", "msd_stat", "sp_stat", "lpn_lock_type"};

    public void checkExtLpn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn_qrcode"}, 3L);
        String orgCode = params.getString("org_code");
        String message = "";
        // pack_qty is reset to zero first, so a value left from an earlier scan never carries
        // over, whichever branch runs below.
        params.setNumeric("pack_qty", BigDecimal.ZERO);
        DataRow explainParams = new DataRowImpl();
        explainParams.setString("org_code", orgCode);
        explainParams.setString("lpn_qrcode", params.getString("ext_lpn_qrcode"));
        String extLpn = bsIdQrcodeService.getLpn(explainParams);
        params.setString("ext_lpn", extLpn);
        DataRow drExtLpnReg = new DataRowImpl();
        drExtLpnReg.setString("lpn", extLpn);
        drExtLpnReg = checkHelper.checkData("bs_lpn_reg", drExtLpnReg, 0L);
        if (drExtLpnReg != null) {
            int extLpnType = drExtLpnReg.getInt("lpn_type");
            params.setInt("ext_lpn_type", extLpnType);
            params.setInt("lpn_crs_type", drExtLpnReg.getInt("lpn_crs_type"));
            params.setInt("lpn_use_type", drExtLpnReg.getInt("lpn_use_type"));
            boolean isLpnUsed = "y".equals(drExtLpnReg.getString("is_lpn_used"));
            // A used LPN of type 1 goes straight to sequence handling. The org check below is not
            // applied to it.
            if (1 == extLpnType && isLpnUsed) {
                checkExtLpnIsSeq(params);
            } else {
                // Every other registered LPN must belong to the caller's org before its type is
                // looked at.
                if (!orgCode.equals(drExtLpnReg.getString("org_code"))) {
                    message = checkHelper.getColumnStatNotOptMsg(drExtLpnReg, "lpn", "org_code");
                    throw new BusinessException(message);
                }
                // Type 0 is always rejected. Types other than 0 and 2 pass with only the org
                // check.
                if (0 == extLpnType) {
                    message = checkHelper.getColumnStatNotOptMsg(drExtLpnReg, "lpn", "lpn_type");
                    throw new BusinessException(message);
                } else if (2 == extLpnType) {
                    // A type 2 LPN is accepted only with lpn_nest_type 2, and only then is its
                    // tree searched for existing contents.
                    if (2 != drExtLpnReg.getInt("lpn_nest_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0500", new Object[]{extLpn}));
                    } else {
                        DataRow checkPackResult = this.checkExtLpnIsPack(params);
                        // The tag is copied onto params so the caller can see what the LPN already
                        // holds.
                        params.setInt("tag", checkPackResult.getInt("tag"));
                    }
                }
            }
        } else {
            // 不是系统LPN，那么按顺序号处理
            params.setInt("ext_lpn_type", 1);
            // The sequence check runs after ext_lpn_type is set to 1.
            checkExtLpnIsSeq(params);
        }
        // 补充仓库名称、物料名称和描述
        if (params.existsAndNotEmpty("store_code")) {
            DataRow bsStoreRow = checkHelper.checkData("bs_store", params, 1L);
            params.setString("store_name", bsStoreRow.getString("store_name"));
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
            params.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
            params.setString("mtrl_desc", bsMtrlRow.getString("mtrl_desc"));
        }
    }

    /**
     * 返回值 tag：无LPN树(0)，库存LPN(1)，mn记录(2)，收货记录(3)，确认记录(4)；
     * store_code：tag为1时返回；mn_code、mn_src_type：tag为2时返回；
     * ro_code、mtrl_code、ro_lpn_stat：tag为3时返回；scfm_code：tag为4时返回。
     */
    public DataRow checkExtLpnIsPack(DataRow params) {
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        result.addAll(params, new String[]{"org_code", "ext_lpn"});
        int tag = 0;
        result.setInt("tag", tag);
        String message = "";
        // An LPN with no tree node holds nothing, so tag stays 0.
        DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
        if (drExtLpnTree == null) {
            return result;
        }
        // 准备公共参数
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        // The manifest, receipt and confirmation queries are limited to a window around server
        // time, 180 days before and 1 day after.
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // The trailing wildcard matches this node and every node below it. For node_path "A/B", it
        // matches "A/B" and "A/B/C".
        String nodePathLike = drExtLpnTree.getString("node_path") + "%";
        queryParams.setString("node_path_like", nodePathLike);

        String newPackLpnMsg = messageHelper.getColumn("new_pack_lpn");
        String extLpnMsg = messageHelper.getColumn("ext_lpn");

        DataTable dsExtLpnChildData = new DataTable();
        // The sources are checked in a fixed order: manifest, stock, receipt, confirmation. The
        // first one with rows decides the tag, so reordering these blocks changes the result.
        String queryMn = this.getBaseLpnMnSql().toString();
        dsExtLpnChildData = masterDaoHelper.select(queryMn, queryParams);
        if (dsExtLpnChildData.isNotEmpty()) {
            int mnSrcType = dsExtLpnChildData.get(0).getInt("mn_src_type");
            // Exactly one manifest row is accepted, and only when ld_flg is not 1. Any other count
            // always throws.
            if (dsExtLpnChildData.size() == 1) {
                if (dsExtLpnChildData.get(0).getInt("ld_flg") == 1) {
                    if (this.isSrcPackChange(params)) {
                        message = messageHelper.getAsFormat("wms.msg.0613", new Object[]{newPackLpnMsg, extLpn});
                    } else {
                        message = messageHelper.getAsFormat("wms.msg.0613", new Object[]{extLpnMsg, extLpn});
                    }
                    throw new BusinessException(message);
                } else {
                    String mnCode = dsExtLpnChildData.get(0).getString("mn_code");
                    tag = 2;
                    result.setInt("tag", tag);
                    result.setString("mn_code", mnCode);
                    result.setInt("mn_src_type", mnSrcType);
                    return result;
                }
            } else if (2 == mnSrcType) {
                if (this.isSrcPackChange(params)) {
                    message = messageHelper.getAsFormat("wms.msg.1108", new Object[]{newPackLpnMsg, extLpn});
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1108", new Object[]{extLpnMsg, extLpn});
                }
            } else {
                if (this.isSrcPackChange(params)) {
                    message = messageHelper.getAsFormat("wms.msg.1109", new Object[]{newPackLpnMsg, extLpn});
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1109", new Object[]{extLpnMsg, extLpn});
                }
            }
            throw new BusinessException(message);
        }
        // Each base query has a %s placeholder for its select list, which is filled in here.
        String queryStock = this.getBaseLpnStockSql().toString().replace("%s", "a.org_code, a.lpn_id, a.store_code, a.mtrl_code \n");
        dsExtLpnChildData = masterDaoHelper.select(queryStock, queryParams);
        if (dsExtLpnChildData.isNotEmpty()) {
            List<String> lpnStockStoreList = dsExtLpnChildData.stream().map(l -> l.getString("store_code")).distinct().collect(Collectors.toList());
            String storeCode = lpnStockStoreList.get(0);
            // All stock under the tree must sit in one store. The first distinct store is the
            // reference, and any row in another store throws.
            for (DataRowImpl drLpnStock : dsExtLpnChildData.getRows()) {
                if (!storeCode.equals(drLpnStock.getString("store_code"))) {
                    if (this.isSrcPackChange(params)) {
                        message = messageHelper.getAsFormat("wms.msg.0281", new Object[]{newPackLpnMsg, extLpn});
                    } else {
                        message = messageHelper.getAsFormat("wms.msg.0281", new Object[]{extLpnMsg, extLpn});
                    }
                    throw new BusinessException(message);
                }
            }
            // Each row is given ext_lpn before the lock check, so that check can refer to the
            // outer LPN.
            dsExtLpnChildData.forEach(drLpnStock -> {
                drLpnStock.setString("ext_lpn", extLpn);
                checkLpnIdIsTsLock(drLpnStock);
            });
            // The store permission check runs only after the single store is known.
            this.checkStorePower(orgCode, storeCode);
            tag = 1;
            result.setInt("tag", tag);
            result.setString("store_code", storeCode);
            return result;
        }

        StringBuilder queryRoBuilder = this.getBaseLpnRoSql()
                .append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n")
                .append(" and x.org_code = :org_code and x.node_path like :node_path_like) ");
        // The rows are distinct on ro_code, ro_lpn_stat and mtrl_code. The same receipt with two
        // materials gives two rows and is rejected.
        String queryRo = queryRoBuilder.toString().replace("%s", "distinct a.ro_code, a.ro_lpn_stat, a.mtrl_code \n");
        dsExtLpnChildData = masterDaoHelper.select(queryRo, queryParams);
        if (dsExtLpnChildData.isNotEmpty()) {
            String roCode = dsExtLpnChildData.get(0).getString("ro_code");
            if (dsExtLpnChildData.size() == 1) {
                String mtrlCode = dsExtLpnChildData.get(0).getString("mtrl_code");
                int roLpnStat = dsExtLpnChildData.get(0).getInt("ro_lpn_stat");
                tag = 3;
                result.setInt("tag", tag);
                result.setString("ro_code", roCode);
                result.setString("mtrl_code", mtrlCode);
                result.setInt("ro_lpn_stat", roLpnStat);
                return result;
            } else {
                if (this.isSrcPackChange(params)) {
                    message = messageHelper.getAsFormat("wms.msg.0282", new Object[]{newPackLpnMsg, extLpn});
                } else {
                    message = messageHelper.getAsFormat("wms.msg.0282", new Object[]{extLpnMsg, extLpn});
                }
                throw new BusinessException(message);
            }
        }
        StringBuilder queryCfmBuilder = this.getBaseLpnCfmSql()
                .append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n")
                .append(" and x.org_code = :org_code and x.node_path like :node_path_like)");
        // One confirmation code gives tag 4. Two or more distinct codes throw.
        String queryCfm = queryCfmBuilder.toString().replace("%s", "distinct a.scfm_code \n");
        dsExtLpnChildData = masterDaoHelper.select(queryCfm, queryParams);
        if (dsExtLpnChildData.isNotEmpty()) {
            if (dsExtLpnChildData.size() == 1) {
                String scfmCode = dsExtLpnChildData.get(0).getString("scfm_code");
                tag = 4;
                result.setInt("tag", tag);
                result.setString("scfm_code", scfmCode);
            } else {
                if (this.isSrcPackChange(params)) {
                    message = messageHelper.getAsFormat("wms.msg.0283", new Object[]{newPackLpnMsg, extLpn});
                } else {
                    message = messageHelper.getAsFormat("wms.msg.0283", new Object[]{extLpnMsg, extLpn});
                }
                throw new BusinessException(message);
            }
        }

        return result;
    }

    private boolean isSrcPackChange(DataRow params) {
        // pack_type 2 has the same value as PACK_CHANGE. It only decides whether messages name the
        // LPN as the new pack LPN or as the external LPN. A missing or empty pack_type counts as
        // not a pack change.
        return params.existsAndNotEmpty("pack_type") && 2 == params.getInt("pack_type");
    }

}
