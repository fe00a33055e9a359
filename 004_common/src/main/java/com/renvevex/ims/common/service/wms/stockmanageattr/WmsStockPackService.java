/*
 * Validates and saves packing operations that put scanned inner LPNs into an outer LPN, or that
 * move the contents of old pack LPNs under a new pack LPN. A caller runs checkExtLpn on the outer
 * code, then checkInnerLpn for each scan (or checkInputLpnRqty when a quantity must be typed), and
 * addInnerLpn collects accepted rows in params under inner_lpn_data_table; the pack-change flow
 * uses checkOldPackLpn for each old pack and then checkNewPackLpn. One params DataRow carries
 * state between these calls: tag (source kind 1 stock, 2 bs_mn_lpn record, 3 receiving line, 4
 * wms_store_cfm_dt row, 0 none fixed yet), unique_mtrl_code, need_input_lpn_r_qty and flg.
 * checkBeforeSavePack replays the checks on a copy of params, and savePack then rewrites
 * bs_lpn_stock, bs_lpn_tree, bs_sn_tree, receiving and transfer details, location transactions and
 * bs_log rows according to pack_type and tag.
 */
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
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Collections;
import java.util.Date;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import java.util.Map;
import org.apache.commons.collections4.CollectionUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.util.Collection;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;

/**
 * Inherits checkHelper, messageHelper, masterDaoHelper, requestHelper and uuidHelper from
 * BaseService; the queries, row lookups, message texts and current-user reads below go through
 * these inherited helpers.
 */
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

    /**
     * Seven of the eight string constants here hold the same text as literal params keys used in
     * the methods below, such as is_check_new_pack_lpn, need_input_lpn_r_qty and
     * confirm_remove_pack, so a caller can set those keys by constant.
     */
    public static final String IS_CHECK_USER_MTRL_POWER_BY_STOCK_PACK = "is_check_user_mtrl_power_by_stock_pack";
    public static final String IS_CHECK_NEW_PACK_LPN = "is_check_new_pack_lpn";
    /**
     * Equals pack_type 1, the branch of checkBeforeSavePack and savePack in which inner LPNs are
     * put into one outer LPN.
     */
    public static final int LPN_INCLUDE_LPN = 1;
    /**
     * Equals pack_type 2, the branch that moves old pack LPNs under a new pack LPN through
     * saveByPackChange, and the value isSrcPackChange tests for when choosing message wording.
     */
    public static final int PACK_CHANGE = 2;

    public static final String NEED_INPUT_LPN_R_QTY = "need_input_lpn_r_qty";

    public static final String INNER_LPN_DATA_TABLE = "inner_lpn_data_table";

    public static final String OLD_PACK_LPN_DATA_TABLE = "old_pack_lpn_data_table";

    public static final String LABEL_PRINT_TEMP_TABLE = "label_print_temp_table";

    public static final String SHOW_LABEL_PRINT_TEMP_TABLE = "show_label_print_temp_table";

    /**
     * A params value of y under this key lets checkOldPackLpn skip its second-confirmation
     * exception for an old pack that shares a tree root with one already listed; the exception
     * itself is raised with this key.
     */
    public static final String CONFIRM_REMOVE_PACK = "confirm_remove_pack";

	/**
	 * Stock and registration columns that must match between a container row and an inner LPN's
	 * stock row; addInnerLpn and checkLpnStockAttribute pass them to checkAttributeIsEqual, and
	 * checkLpnStockAttribute also loops them against the outer's bs_lpn_reg row.
	 */
	private final String[] attributes = {"org_code","mtrl_code","store_code","qlty_stat","lotno","erp_lotno","dc","sup_code",
			"mf_code","mf_mtrl_code","cust_code","cust_mtrl_code","sku_code","is_scrap","msd_stat","sp_stat","lpn_lock_type"};

    /**
     * Resolves the scanned outer QR code to an LPN and classifies it, storing ext_lpn,
     * ext_lpn_type, lpn_crs_type, lpn_use_type and, for a pack, tag in params for the later inner
     * checks. A registered type 1 LPN already marked used, or an unregistered code, is validated
     * through its SN tree by checkExtLpnIsSeq; any other registered LPN must belong to org_code,
     * type 0 is refused, and type 2 must have lpn_nest_type 2 before checkExtLpnIsPack reports
     * what the pack already holds.
     */
    public void checkExtLpn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn_qrcode"}, 3L);
        String orgCode = params.getString("org_code");
        String message = "";
        params.setNumeric("pack_qty", BigDecimal.ZERO);
        DataRow explainParams = new DataRowImpl();
        explainParams.setString("org_code", orgCode);
        explainParams.setString("lpn_qrcode", params.getString("ext_lpn_qrcode"));
        // getLpn turns the QR content into the LPN code; everything after this uses ext_lpn rather
        // than the QR text.
        String extLpn = bsIdQrcodeService.getLpn(explainParams);
        params.setString("ext_lpn", extLpn);
        DataRow drExtLpnReg = new DataRowImpl();
        drExtLpnReg.setString("lpn", extLpn);
        // The lookup result is tested for null below; null means the code has no bs_lpn_reg row
        // and is handled by the final else branch.
        drExtLpnReg = checkHelper.checkData("bs_lpn_reg", drExtLpnReg, 0L);
        if (drExtLpnReg != null) {
            int extLpnType = drExtLpnReg.getInt("lpn_type");
            // These three values stay in params for addInnerLpn and the inner-pack checks, which
            // require lpn_crs_type and lpn_use_type when the outer is a pack.
            params.setInt("ext_lpn_type", extLpnType);
            params.setInt("lpn_crs_type", drExtLpnReg.getInt("lpn_crs_type"));
            params.setInt("lpn_use_type", drExtLpnReg.getInt("lpn_use_type"));
            // Among registered LPNs, only type 1 with is_lpn_used y goes to the SN tree check; an
            // unused type 1 LPN takes the else branch, passes the org check and needs nothing
            // further.
            boolean isLpnUsed = "y".equals(drExtLpnReg.getString("is_lpn_used"));
            if (1 == extLpnType && isLpnUsed) {
                checkExtLpnIsSeq(params);
            } else {
                if (!orgCode.equals(drExtLpnReg.getString("org_code"))) {
                    message = checkHelper.getColumnStatNotOptMsg(drExtLpnReg, "lpn", "org_code");
                    throw new BusinessException(message);
                }
                // Type 0 is refused outright, so only types 1 and 2 can serve as an outer LPN
                // here.
                if (0 == extLpnType) {
                    message = checkHelper.getColumnStatNotOptMsg(drExtLpnReg, "lpn", "lpn_type");
                    throw new BusinessException(message);
                } else if (2 == extLpnType) {
                    // Any lpn_nest_type other than 2 on a pack outer raises bs.msg.0500 naming the
                    // LPN; checkNewPackAndInnerLpnMtrlRelation applies the same message to nest
                    // type 1.
                    if (2 != drExtLpnReg.getInt("lpn_nest_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0500", new Object[]{extLpn}));
                    } else {
                        // The pack's current contents fix the starting tag: 0 when empty,
                        // otherwise the source kind found, so later inner LPNs must come from that
                        // same kind.
                        DataRow checkPackResult = this.checkExtLpnIsPack(params);
                        params.setInt("tag", checkPackResult.getInt("tag"));
                    }
                }
            }
        } else {
            // 不是系统LPN，那么按顺序号处理
            params.setInt("ext_lpn_type", 1);
            // checkExtLpnIsSeq requires the code to appear in bs_sn_tree and writes store_code and
            // mtrl_code into params, which the name lookups below then read.
            checkExtLpnIsSeq(params);
        }
        // 补充仓库名称、物料名称和描述
        if (params.existsAndNotEmpty("store_code")) {
            // store_code may come from checkExtLpnIsSeq or from the caller; the bs_store row is
            // read here to copy store_name back into params for display.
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
        // Finds what the pack ext_lpn already holds by probing four sources in fixed order,
        // bs_mn_lpn records, stock on hand, open receiving lines, then unconfirmed
        // wms_store_cfm_dt rows, and stops at the first source that has rows. Each source must
        // resolve to one document, or for stock to one store; more than one raises a
        // BusinessException whose message names the new pack when pack_type is 2 and the outer LPN
        // otherwise. The returned tag and source fields are what addInnerLpn compares the first
        // inner against.
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        result.addAll(params, new String[]{"org_code", "ext_lpn"});
        int tag = 0;
        result.setInt("tag", tag);
        String message = "";
        DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
        // A pack with no bs_lpn_tree row holds nothing, so the tag stays 0 and the result carries
        // only org_code and ext_lpn.
        if (drExtLpnTree == null) {
            return result;
        }
        // 准备公共参数
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        // Window from 180 days before to one day after the database server time; the bs_mn_lpn
        // query filters mn_out_date on both ends, while the transfer query reads only before_date.
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // Child nodes store their parent's node_path followed by their own node code and a dot, so
        // this prefix matches the pack and every node beneath it, e.g. '.N1.%' matches '.N1.' and
        // '.N1.N2.'.
        String nodePathLike = drExtLpnTree.getString("node_path") + "%";
        queryParams.setString("node_path_like", nodePathLike);

        // Column labels for the two message wordings; isSrcPackChange picks one for each error
        // below.
        String newPackLpnMsg = messageHelper.getColumn("new_pack_lpn");
        String extLpnMsg = messageHelper.getColumn("ext_lpn");

        DataTable dsExtLpnChildData = new DataTable();
        String queryMn = this.getBaseLpnMnSql().toString();
        // Rows come grouped by mn_code and mn_src_type, so the row count is the number of distinct
        // documents; ld_flg is 1 when any line in a group has lpn_mp_stat 2.
        dsExtLpnChildData = masterDaoHelper.select(queryMn, queryParams);
        if (dsExtLpnChildData.isNotEmpty()) {
            int mnSrcType = dsExtLpnChildData.get(0).getInt("mn_src_type");
            if (dsExtLpnChildData.size() == 1) {
                // One document whose lines include lpn_mp_stat 2 refuses the pack; one document
                // without such lines tags the pack 2 and returns its mn_code and mn_src_type.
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
        // replace swaps every %s in the base text; the stock base has exactly one placeholder,
        // which becomes this select list.
        String queryStock = this.getBaseLpnStockSql().toString().replace("%s", "a.org_code, a.lpn_id, a.store_code, a.mtrl_code \n");
        dsExtLpnChildData = masterDaoHelper.select(queryStock, queryParams);
        if (dsExtLpnChildData.isNotEmpty()) {
            // The distinct store list supplies the first store, and the loop refuses the pack as
            // soon as a stock row sits in another store, e.g. rows in S1, S1, S2 fail on the
            // third.
            List<String> lpnStockStoreList = dsExtLpnChildData.stream().map(l -> l.getString("store_code")).distinct().collect(Collectors.toList());
            String storeCode = lpnStockStoreList.get(0);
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
            // ext_lpn is written onto each stock row before checkLpnIdIsTsLock so that its lock
            // message names the outer LPN instead of the lpn_id.
            dsExtLpnChildData.forEach(drLpnStock -> {
                drLpnStock.setString("ext_lpn", extLpn);
                checkLpnIdIsTsLock(drLpnStock);
            });
            // Store permission is checked for the single store after the lock checks pass; tag 1
            // then means later inner scans must be stock as well.
            this.checkStorePower(orgCode, storeCode);
            tag = 1;
            result.setInt("tag", tag);
            result.setString("store_code", storeCode);
            return result;
        }

        // The exists clause ties receiving lines to the pack tree through their ext_lpn; distinct
        // on ro_code, ro_lpn_stat and mtrl_code gives one row only when all contents share order,
        // status and material.
        StringBuilder queryRoBuilder = this.getBaseLpnRoSql()
                .append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n")
                .append(" and x.org_code = :org_code and x.node_path like :node_path_like) ");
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
        // Unlike the other sources, a single transfer document does not return at once; it sets
        // tag 4 and falls through to the shared return at the end.
        StringBuilder queryCfmBuilder = this.getBaseLpnCfmSql()
                .append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n")
                .append(" and x.org_code = :org_code and x.node_path like :node_path_like)");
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

    /**
     * True only when pack_type is present and equals 2; it chooses between new-pack and outer-LPN
     * wording in messages.
     */
    private boolean isSrcPackChange(DataRow params) {
        return params.existsAndNotEmpty("pack_type") && 2 == params.getInt("pack_type");
    }


    /**
     * tag : 0，没获取到来源 1，获取到库存 2，获取到mn来源 3，获取到ro来源 4，获取到scfm来源
     */
    private DataRow checkInnerLpnIsPackForExtLpnIsPack(DataRow params, DataRow drLpnReg) {
        // Validates a registered pack LPN (inner_lpn) going into the pack ext_lpn. It first
        // rejects loops and repeats using bs_lpn_tree, then reads the inner's contents from
        // bs_mn_lpn when the inner's lpn_loc_stat is 2, or from stock, receiving and transfer rows
        // in that order otherwise. The contents must form one document or one store, match the tag
        // already in params (0 accepts any kind), and pass material-relation, single-material and
        // permission checks; their quantities are summed into one row handed to addInnerLpn with
        // the new tag.
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "lpn_use_type", "lpn_crs_type", "inner_lpn", "tag"}, 3L);
        String message = "";
        // 装箱与物料唯一性
        boolean isUniqueMtrlCode = 2 == params.getInt("lpn_crs_type");
        int tag = params.getInt("tag");
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String innerLpn = params.getString("inner_lpn");
        String innerLpnMsg = messageHelper.getColumn("inner_lpn");

        DataRow drInnerLpn = new DataRowImpl();
        drInnerLpn.setString("lpn", innerLpn);
        // drInnerLpn is the row finally given to addInnerLpn; it starts as the inner code with
        // lpn_type 2 and gains the source fields and summed quantity found below.
        drInnerLpn.setInt("lpn_type", 2);
        // 校验内部箱是否存在
        DataRow drInnerLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(innerLpn, orgCode);
        // An inner pack without a tree row holds nothing and is refused as having no contents.
        if (drInnerLpnTree == null) {
            message = messageHelper.getAsFormat("wms.msg.0284", new Object[]{innerLpn});
            throw new BusinessException(message);
        }
        // 0为.第1位为总箱号
        String innerTopTreeNode = drInnerLpnTree.getString("node_path").split("\\.")[1];
        // 校验内部箱是否装箱或者拆箱给自己
        long innerNodeLevel = drInnerLpnTree.getLong("node_level");
        DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
        if (drExtLpnTree != null) {
            // 取直接父节点
            if (drExtLpnTree.existsAndNotEmpty("ext_lpn")) {
                // The outer's direct parent being the inner means the inner already holds the
                // outer, so the nesting would form a loop.
                if (innerLpn.equals(drExtLpnTree.getString("ext_lpn"))) {
                    message = messageHelper.getAsFormat("wms.msg.0294", new Object[]{innerLpn});
                    throw new BusinessException(message);
                }
            }
            String extTopTreeNode = drExtLpnTree.getString("node_path").split("\\.")[1];
            long extNodeLevel = drExtLpnTree.getLong("node_level");
            // 同一箱里面 根据node_level比较层级关系
            if (innerTopTreeNode.equals(extTopTreeNode)) {
                // Within one tree an inner at a smaller node_level sits nearer the root than the
                // outer, e.g. inner level 1 and outer level 2; that case gets the same refusal as
                // the direct-parent case.
                if (innerNodeLevel < extNodeLevel) {
                    message = messageHelper.getAsFormat("wms.msg.0294", new Object[]{innerLpn});
                    throw new BusinessException(message);
                }
            }
        }

        // 内部箱已在该外箱中
        if (extLpn.equals(drInnerLpnTree.getString("ext_lpn"))) {
            message = messageHelper.getAsFormat("wms.msg.1072", new Object[]{innerLpn, extLpn});
            throw new BusinessException(message);
        }

        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        // Same 180-day-back, one-day-ahead window and subtree prefix as checkExtLpnIsPack, here
        // built from the inner pack's node_path.
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        String nodePathLike = drInnerLpnTree.getString("node_path") + "%";
        queryParams.setString("node_path_like", nodePathLike);
        DataTable dsInnerLpn = new DataTable();

        //校验物料和箱建立关系
        DataRow checkParams = new DataRowImpl();
        // Carries ext_lpn for checkPackAndMtrlRelation; mtrl_code is overwritten for each material
        // checked against the outer.
        checkParams.setString("ext_lpn", extLpn);

        // lpn_loc_stat 2 on the inner's registration selects the bs_mn_lpn branch; any other value
        // uses stock, receiving and transfer rows.
        if (2 == drLpnReg.getInt("lpn_loc_stat")) {
            StringBuilder query = new StringBuilder();
            // Like getBaseLpnMnSql but also grouped by mtrl_code with remain_qty summed, so each
            // row is one document and material pair with its quantity.
            query.append(" select b.mn_code, b.mn_src_type, b.mtrl_code, sum(b.remain_qty) as lpn_qty,\n");
            query.append("  max(case when b.lpn_mp_stat = 2 then 1 else 0 end) ld_flg \n");
            query.append(" from bs_lpn_stock a\n");
            query.append(" inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id = b.lpn_id \n");
            query.append(" where exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            query.append(" and x.org_code = :org_code and x.node_path like :node_path_like) \n");
            query.append(" and a.loc_stat = 2 and b.mn_out_date between :before_date and :after_date \n");
            query.append(" and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code, b.mn_src_type, b.mtrl_code \n");
            // 加载集合
            dsInnerLpn = masterDaoHelper.select(query.toString(), queryParams);
            if (dsInnerLpn.isEmpty()) {
                // 没装库存
                message = messageHelper.getAsFormat("wms.msg.0284", new Object[]{innerLpn});
                throw new BusinessException(message);
            }
            // 循环此箱
            BigDecimal sumLpnQty = BigDecimal.ZERO;
            // 存储统一装箱的商品
            Set<String> mtrlCodes = new HashSet<String>(16);
            // 跟上一次的比较  不存在直接提示拆分装箱的信息
            for (int i = 0; i < dsInnerLpn.size(); i++) {
                // Adjacent rows must share mn_code; rows (MN1, M1, 5) and (MN1, M2, 3) pass with
                // total 8 and materials M1 and M2, while MN1 followed by MN2 fails on the second
                // row.
                DataRow innerLpnData = dsInnerLpn.get(i);
                sumLpnQty = NumberUtils.add(sumLpnQty, innerLpnData.getNumeric("lpn_qty"));
                // lpn_mp_stat 为 2 时不允许装箱
                if (innerLpnData.getInt("ld_flg") == 1) {
                    message = messageHelper.getAsFormat("wms.msg.0614", new Object[]{innerLpn});
                    throw new BusinessException(message);
                }
                String curMnCode = innerLpnData.getString("mn_code");
                int mnSrcType = innerLpnData.getInt("mn_src_type");
                // Comparing each row only with the previous one suffices, because any two
                // different values in the list must differ at some adjacent pair.
                if (i > 0) {
                    String lastMnCode = dsInnerLpn.get(i - 1).getString("mn_code");
                    if (!curMnCode.equals(lastMnCode)) {
                        if (2 == mnSrcType) {
                            message = messageHelper.getAsFormat("wms.msg.0691", new Object[]{innerLpnMsg, innerLpn, messageHelper.get("wms.msg.1103")});
                        } else {
                            message = messageHelper.getAsFormat("wms.msg.0691", new Object[]{innerLpnMsg, innerLpn, messageHelper.get("wms.msg.1148")});
                        }
                        throw new BusinessException(message);
                    }
                }
                if (isUniqueMtrlCode) {
                    // 校验一致性
                    this.checkLpnCrsTypeEqualOne(params, innerLpnData);
                }
                // Materials go into a set so each distinct one is checked once against the outer
                // pack.
                mtrlCodes.add(innerLpnData.getString("mtrl_code"));
            }
            // 校验商品关系
            mtrlCodes.forEach((mtrlCode) -> {
                checkParams.setString("mtrl_code", mtrlCode);
                bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
            });
            // After the loop every row shares mn_code, so the first row stands for the whole inner
            // pack.
            String mnCode = dsInnerLpn.get(0).getString("mn_code");
            int mnSrcType = dsInnerLpn.get(0).getInt("mn_src_type");
            // The tag in params is the source kind fixed by the outer or by earlier scans; only 0
            // or 2 accepts bs_mn_lpn contents.
            if (!(tag == 0 || tag == 2)) {
                if (2 == mnSrcType) {
                    message = messageHelper.getAsFormat("wms.msg.1107", new Object[]{innerLpn, messageHelper.getColumn("mo_code"), mnCode});
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1107", new Object[]{innerLpn, messageHelper.getColumn("doc_code"), mnCode});
                }
                throw new BusinessException(message);
            }
            drInnerLpn.setString("mn_code", mnCode);
            drInnerLpn.setInt("mn_src_type", mnSrcType);
            drInnerLpn.setNumeric("lpn_qty", sumLpnQty);
            // Tag 2 is written before addInnerLpn so its attribute comparison reads mn_code and
            // mn_src_type.
            params.setInt("tag", 2);
            addInnerLpn(params, drInnerLpn);
        } else {
            int extLpnUseType = params.getInt("lpn_use_type");
            // lpn_use_type 1 on the outer refuses inner stock that is bound to a storage location.
            boolean isExtLpnPutWay = 1 == extLpnUseType;
            // 获取到库存
            StringBuilder query = getBaseLpnStockSql();
            String queryStock = query.toString().replace("%s", "a.org_code, a.lpn_id, a.lpn, a.lpn_qty, " + "a.store_code, a.storeloc_code, a.mtrl_code \n");
            dsInnerLpn = masterDaoHelper.select(queryStock, queryParams);
            if (dsInnerLpn.isNotEmpty()) {
                //判断整箱是否绑储位  绑储位不能装入上架箱
                if (isExtLpnPutWay) {
                    boolean isExistBind = dsInnerLpn.stream().anyMatch(dataRow -> dataRow.existsAndNotEmpty("storeloc_code"));
                    if (isExistBind) {
                        message = messageHelper.getAsFormat("wms.msg.2026", new Object[]{
                                extLpn, columnMapHelper.getColumnValueName("lpn_use_type", extLpnUseType), innerLpn});
                        throw new BusinessException(message);
                    }
                }
                BigDecimal sumLpnQty = BigDecimal.ZERO;
                Set<String> mtrlCodes = new HashSet<String>(16);
                for (int i = 0; i < dsInnerLpn.size(); i++) {
                    DataRow innerLpnData = dsInnerLpn.get(i);
                    // inner_lpn on each row makes checkLpnIdIsTsLock name the scanned inner pack
                    // in its message.
                    innerLpnData.setString("inner_lpn", innerLpn);
                    this.checkLpnIdIsTsLock(innerLpnData);
                    sumLpnQty = NumberUtils.add(sumLpnQty, innerLpnData.getNumeric("lpn_qty"));
                    String curStoreCode = innerLpnData.getString("store_code");
                    if (i > 0) {
                        // Adjacent store comparison, as with mn_code above, so one inner pack
                        // holds stock of a single store.
                        String lastStoreCode = dsInnerLpn.get(i - 1).getString("store_code");
                        if (!curStoreCode.equals(lastStoreCode)) {
                            message = messageHelper.getAsFormat("wms.msg.0692", new Object[]{innerLpnMsg, innerLpn});
                            throw new BusinessException(message);
                        }
                    }
                    if (isUniqueMtrlCode) {
                        // 校验一致性
                        this.checkLpnCrsTypeEqualOne(params, innerLpnData);
                    }
                    mtrlCodes.add(innerLpnData.getString("mtrl_code"));
                }
                // Store permission is checked once for the single store and material permission
                // once for the collected materials.
                String storeCode = dsInnerLpn.get(0).getString("store_code");
                // 用户仓库权限
                checkStorePower(orgCode, storeCode);
                // 用户物料权限
                checkUserMtrlPower(params, new ArrayList<>(mtrlCodes));
                // 校验商品关系
                mtrlCodes.forEach((mtrl_code) -> {
                    checkParams.setString("mtrl_code", mtrl_code);
                    bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
                });
                // Stock contents fit only when no kind is fixed yet (0) or the fixed kind is stock
                // (1).
                if (!(tag == 0 || tag == 1)) {
                    message = messageHelper.getAsFormat("wms.msg.0627", new Object[]{innerLpn, storeCode});
                    throw new BusinessException(message);
                }
                drInnerLpn.setString("store_code", storeCode);
                drInnerLpn.setNumeric("lpn_qty", sumLpnQty);
                params.setInt("tag", 1);
                addInnerLpn(params, drInnerLpn);
                // The result carries the new tag and the summed row; returning here skips the
                // no-source failure at the end.
                result.setInt("tag", params.getInt("tag"));
                result.addAll(drInnerLpn);
                return result;
            }
            // 获取到ro来源
            StringBuilder queryRoBuilder = getBaseLpnRoSql();
            queryRoBuilder.append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryRoBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like)");
            // Grouping by ro_code, ro_lpn_stat and mtrl_code gives one row per material per order;
            // the loop then requires one order and one status, while different materials stay
            // allowed unless lpn_crs_type is 2.
            queryRoBuilder.append(" group by a.ro_code, a.ro_lpn_stat, a.mtrl_code ");
            String queryRo = queryRoBuilder.toString().replace("%s", "a.ro_code, a.ro_lpn_stat, a.mtrl_code, sum(a.lpn_qty) as lpn_qty \n");
            dsInnerLpn = masterDaoHelper.select(queryRo, queryParams);
            if (dsInnerLpn.isNotEmpty()) {
                BigDecimal sumLpnQty = BigDecimal.ZERO;
                Set<String> mtrlCodes = new HashSet<String>(16);
                for (int i = 0; i < dsInnerLpn.size(); i++) {
                    DataRow innerLpnData = dsInnerLpn.get(i);
                    sumLpnQty = NumberUtils.add(sumLpnQty, innerLpnData.getNumeric("lpn_qty"));
                    String curRoCode = innerLpnData.getString("ro_code");
                    int curRoLpnStat = innerLpnData.getInt("ro_lpn_stat");
                    String curMtrlCode = innerLpnData.getString("mtrl_code");
                    if (i > 0) {
                        String lastRoCode = dsInnerLpn.get(i - 1).getString("ro_code");
                        if (!curRoCode.equals(lastRoCode)) {
                            message = messageHelper.getAsFormat("wms.msg.2044", new Object[]{innerLpnMsg, innerLpn});
                            throw new BusinessException(message);
                        }
                        // Rows of one order must also share ro_lpn_stat; e.g. one line at 0 and
                        // another at 1 is refused with wms.msg.0693.
                        int lastRoLpnStat = dsInnerLpn.get(i - 1).getInt("ro_lpn_stat");
                        if (curRoLpnStat != lastRoLpnStat) {
                            message = messageHelper.getAsFormat("wms.msg.0693", new Object[]{innerLpnMsg, innerLpn});
                            throw new BusinessException(message);
                        }
                    }
                    if (isUniqueMtrlCode) {
                        // 校验一致性
                        this.checkLpnCrsTypeEqualOne(params, innerLpnData);
                    }
                    mtrlCodes.add(curMtrlCode);
                }
                // 校验商品关系
                mtrlCodes.forEach((mtrl_code) -> {
                    checkParams.setString("mtrl_code", mtrl_code);
                    bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
                });
                // The first row's mtrl_code is recorded even when the inner holds several
                // materials; tag 3 comparisons in addInnerLpn use it together with ro_code and
                // ro_lpn_stat.
                String roCode = dsInnerLpn.get(0).getString("ro_code");
                String mtrlCode = dsInnerLpn.get(0).getString("mtrl_code");
                int roLpnStat = dsInnerLpn.get(0).getInt("ro_lpn_stat");
                if (!(tag == 0 || tag == 3)) {
                    message = messageHelper.getAsFormat("wms.msg.0629", new Object[]{innerLpn, roCode, mtrlCode});
                    throw new BusinessException(message);
                }
                drInnerLpn.setString("ro_code", roCode);
                drInnerLpn.setString("mtrl_code", mtrlCode);
                drInnerLpn.setInt("ro_lpn_stat", roLpnStat);
                drInnerLpn.setNumeric("lpn_qty", sumLpnQty);
                params.setInt("tag", 3);
                addInnerLpn(params, drInnerLpn);
                result.setInt("tag", params.getInt("tag"));
                result.addAll(drInnerLpn);
                return result;
            }
            // 获取到scfm来源
            StringBuilder queryCfmBuilder = getBaseLpnCfmSql();
            queryCfmBuilder.append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryCfmBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like)");
            // Grouped by transfer document and material; the loop requires one scfm_code across
            // all rows.
            queryCfmBuilder.append(" group by a.scfm_code, b.mtrl_code \n");
            String queryCfm = queryCfmBuilder.toString().replace("%s", "a.scfm_code, b.mtrl_code, sum(a.lpn_qty) as lpn_qty \n");
            dsInnerLpn = masterDaoHelper.select(queryCfm, queryParams);
            if (dsInnerLpn.isNotEmpty()) {
                BigDecimal sumLpnQty = BigDecimal.ZERO;
                Set<String> mtrlCodes = new HashSet<String>(16);
                for (int i = 0; i < dsInnerLpn.size(); i++) {
                    DataRow innerLpnData = dsInnerLpn.get(i);
                    sumLpnQty = NumberUtils.add(sumLpnQty, innerLpnData.getNumeric("lpn_qty"));
                    String curScfmCode = innerLpnData.getString("scfm_code");
                    if (i > 0) {
                        String lastScfmCode = dsInnerLpn.get(i - 1).getString("scfm_code");
                        if (!curScfmCode.equals(lastScfmCode)) {
                            message = messageHelper.getAsFormat("wms.msg.0694", new Object[]{innerLpnMsg, innerLpn});
                            throw new BusinessException(message);
                        }
                    }
                    if (isUniqueMtrlCode) {
                        // 校验一致性
                        this.checkLpnCrsTypeEqualOne(params, innerLpnData);
                    }
                    mtrlCodes.add(innerLpnData.getString("mtrl_code"));
                }
                // 校验商品关系
                mtrlCodes.forEach((mtrl_code) -> {
                    checkParams.setString("mtrl_code", mtrl_code);
                    bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
                });
                String scfmCode = dsInnerLpn.get(0).getString("scfm_code");
                if (!(tag == 0 || tag == 4)) {
                    message = messageHelper.getAsFormat("wms.msg.0630", new Object[]{innerLpn, scfmCode});
                    throw new BusinessException(message);
                }
                drInnerLpn.setString("scfm_code", scfmCode);
                drInnerLpn.setNumeric("lpn_qty", sumLpnQty);
                params.setInt("tag", 4);
                addInnerLpn(params, drInnerLpn);
                result.setInt("tag", params.getInt("tag"));
                result.addAll(drInnerLpn);
                return result;
            }
            // 没有找到任何来源
            if (dsInnerLpn.isEmpty()) {
                message = messageHelper.getAsFormat("wms.msg.0284", new Object[]{innerLpn});
                throw new BusinessException(message);
            }
        }
        // Reached only from the bs_mn_lpn branch, whose addInnerLpn call already stored drInnerLpn
        // in the inner table.
        result.setInt("tag", params.getInt("tag"));
        result.addAll(drInnerLpn);
        return result;
    }

    /**
     * 校验箱内商品唯一
     */
    private void checkLpnCrsTypeEqualOne(DataRow params, DataRow drInnerLpn) {
        // Enforces one material per outer across scans: the first call stores the row's mtrl_code
        // in params as unique_mtrl_code, and every later call must match it. For example, a first
        // inner with M1 and a second with M2 raises bs.msg.0502 naming the outer LPN and M1. The
        // value lives in params, so it lasts for as long as the caller keeps using that DataRow,
        // including a replay by checkBeforeSavePack.
        checkHelper.checkParams(params, new String[]{"ext_lpn"}, 3L);
        checkHelper.checkParams(drInnerLpn, new String[]{"mtrl_code"}, 3L);
        String extLpn = params.getString("ext_lpn");
        String mtrlCode = drInnerLpn.getString("mtrl_code");
        String message = "";
        if (params.notExistsOrIsEmpty("unique_mtrl_code")) {
            params.setString("unique_mtrl_code", mtrlCode);
        } else {
            String uniqueMtrlCode = params.getString("unique_mtrl_code");
            if (!uniqueMtrlCode.equals(mtrlCode)) {
                message = messageHelper.getAsFormat("bs.msg.0502", new Object[]{extLpn, uniqueMtrlCode});
                throw new BusinessException(message);
            }
        }
    }

    /**
     * 应用于箱码是否已收货
     * Parameters:
     * "tag": 检测的状态,0:允许未收货/已收未上架/已上架(循环收货/包箱已上架的情况), 1:不允许未收货/允许已收未上架/已上架, 2:不允许未收货/已收未上架/允许已上架
     * "lpn_use_type":箱码用途类型
     */
    private DataRow checkInnerLpnIsSeqForExtLpnIsPack(DataRow params) {
        // Validates an inner LPN that is not a registered pack going into a pack outer. With a
        // stock row it checks lock, is_rc, lpn_lock_type, qlty_stat and msd_stat, then uses either
        // the bs_mn_lpn record (loc_stat 2) or the stock row itself, matched against the tag in
        // params; a used-up or stock-less LPN goes to checkInnerLpnIsSeqNotStockForExtLpnIsPack.
        // The accepted row is added through addInnerLpn and returned with the tag left in params.
        DataRow result = new DataRowImpl();
        DataRow drInnerLpn = new DataRowImpl();
        String message = "";
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "lpn_use_type", "lpn_crs_type", "inner_lpn", "tag"}, 3L);
        int tag = params.getInt("tag");
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String innerLpn = params.getString("inner_lpn");
        boolean isUniqueMtrlCode = 2 == params.getInt("lpn_crs_type");
        DataRow checkParams = new DataRowImpl();
        checkParams.setString("ext_lpn", extLpn);
        DataRow drLpnStock = new DataRowImpl();
        drLpnStock.setString("lpn", innerLpn);
        // The result is tested for null below; null means the inner has no bs_lpn_stock row.
        drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 0L);
        // flg records whether a stock row was found; checkInnerLpnIsSeqNotStockForExtLpnIsPack
        // reads it to choose between a no-receiving-or-transfer-record message and an
        // undefined-code message.
        params.setString("flg", "n");
        if (drLpnStock != null) {
            params.setString("flg", "y");
            //验证箱码是否已被包含在某箱内
            if (extLpn.equals(drLpnStock.getString("ext_lpn"))) {
                message = messageHelper.getAsFormat("wms.msg.1072", innerLpn, extLpn);
                throw new BusinessException(message);
            }
            drLpnStock.setString("inner_lpn", innerLpn);
            checkLpnIdIsTsLock(drLpnStock);
            // is_rc y blocks the scan; the message quotes the code bsGetLpnGlobalRcCode returns
            // for this LPN and material.
            if ("y".equals(drLpnStock.getString("is_rc"))) {
                DataRow rcParams = new DataRowImpl();
                rcParams.setString("aorg_code", orgCode);
                rcParams.setString("amtrl_code", drLpnStock.getString("mtrl_code"));
                rcParams.setString("alpn_id", drLpnStock.getString("lpn_id"));
                String rcCode = bsRcService.bsGetLpnGlobalRcCode(rcParams).getString("rc_code");
                message = messageHelper.getAsFormat("wms.msg.0287", messageHelper.getColumn("lpn"), innerLpn, rcCode);
                throw new BusinessException(message);
            }
            //验证箱码的锁定状态
            if (0 != drLpnStock.getInt("lpn_lock_type")) {
                message = checkHelper.getColumnStatNotOptMsg(drLpnStock, "lpn", "lpn_lock_type");
                throw new BusinessException(message);
            }
            //验证箱码的质量状态
            if (drLpnStock.getInt("qlty_stat") == 1) {
                message = checkHelper.getColumnStatNotOptMsg(drLpnStock, "lpn", "qlty_stat");
                throw new BusinessException(message);
            }
            //验证箱码的MSD状态
            if (drLpnStock.getInt("msd_stat") == 2) {
                // When a wms_msd_hk row exists for the lpn_id, the message names its msd_bx_code;
                // otherwise the generic msd_stat message is used.
                String sql = "select lpn_id,org_code,msd_bx_code from wms_msd_hk where lpn_id =:lpn_id ";
                DataRow dsMsdHk = masterDaoHelper.selectOne(sql, drLpnStock);
                if (dsMsdHk != null) {
                    message = messageHelper.getAsFormat("wms.msg.0345", drLpnStock.getString("lpn"), dsMsdHk.getString("msd_bx_code"));
                } else {
                    message = checkHelper.getColumnStatNotOptMsg(drLpnStock, "lpn", "msd_stat");
                }
                throw new BusinessException(message);
            }
            // 若箱码未用完
            if ("n".equals(drLpnStock.getString("is_useup"))) {
                // 箱码的库位状态为后工序待包，获取对应的包箱单信息并校验
                if (drLpnStock.getInt("loc_stat") == 2) {
                    // This branch needs is_useup n; within it, loc_stat 2 reads bs_mn_lpn while
                    // other values treat the row as stock on hand.
                    DataRow queryParams = new DataRowImpl();
                    queryParams.setString("lpn_id", drLpnStock.getString("lpn_id"));
                    // Takes the bs_mn_lpn row with the highest mn_inc for this lpn_id, joined to
                    // stock for lpn_type and ext_lpn; remain_qty becomes lpn_qty for addInnerLpn.
                    String queryLpnMn = "select a.mn_code, a.mn_src_type, a.lpn_mp_stat, a.lpn_id, a.lpn, a.remain_qty as lpn_qty, \n"
                            + " a.mtrl_code, b.lpn_type, b.ext_lpn \n"
                            + " from bs_mn_lpn a \n"
                            + " inner join bs_lpn_stock b on b.lpn_id = a.lpn_id \n"
                            + " where mn_inc = (select max(mn_inc) from bs_mn_lpn where lpn_id = :lpn_id)";
                    DataRow drMnLpn = masterDaoHelper.selectOne(queryLpnMn, queryParams);
                    if (drMnLpn == null) {
                        message = messageHelper.getAsFormat("wms.msg.0289", innerLpn);
                        throw new BusinessException(message);
                    }
                    drMnLpn.setObject("old_ext_lpn", drLpnStock.getObject("ext_lpn"));//记录原有箱码
                    int lpnMpStat = drMnLpn.getInt("lpn_mp_stat");
                    //包箱单创建或包装中状态，箱码才能加入待包箱
                    if (!(lpnMpStat == 1 || lpnMpStat == 4 || lpnMpStat == 6)) {
                        message = messageHelper.getAsFormat("wms.msg.0290", innerLpn, columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat));
                        throw new BusinessException(message);
                    }
                    // The tag test below has an empty then-branch: tag 0 or 2 continues, any other
                    // tag is refused with a message using the mo_code label when mn_src_type is 2
                    // and doc_code otherwise.
                    String curMnCode = drMnLpn.getString("mn_code");
                    int mnSrcType = drMnLpn.getInt("mn_src_type");
                    //不是循环收货、包箱未上架时表示不允许
                    if (tag == 0 || tag == 2) {

                    } else {
                        if (2 == mnSrcType) {//工单报废
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1107", innerLpn, messageHelper.getColumn("mo_code"), curMnCode));
                        }
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1107", innerLpn, messageHelper.getColumn("doc_code"), curMnCode));
                    }
                    checkParams.setString("mtrl_code", drMnLpn.getString("mtrl_code"));
                    bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
                    if (isUniqueMtrlCode) {
                        checkLpnCrsTypeEqualOne(params, drMnLpn);
                    }
                    // Tag 2 is written before addInnerLpn so its comparison reads mn_code and
                    // mn_src_type; drInnerLpn then carries the same row into the result.
                    params.setInt("tag", 2);
                    addInnerLpn(params, drMnLpn);
                    drInnerLpn = drMnLpn;
                } else {
                    //非后工序待包，获取库位信息并验证
                    String curStoreCode = drLpnStock.getString("store_code");
                    // Stock on hand: store and material permissions come first, then a positive
                    // quantity; zero or less is refused even though is_useup is n.
                    checkStorePower(orgCode, curStoreCode);
                    String mtrlCode = drLpnStock.getString("mtrl_code");
                    checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
                    if (NumberUtils.lessEqual(drLpnStock.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        message = messageHelper.getAsFormat("wms.msg.0288", innerLpn);
                        throw new BusinessException(message);
                    }
                    checkParams.setString("mtrl_code", mtrlCode);
                    bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
                    if (isUniqueMtrlCode) {
                        checkLpnCrsTypeEqualOne(params, drLpnStock);
                    }

                    int extLpnUseType = params.getInt("lpn_use_type");
                    // 如果生产配料使用，内箱码不能在库位上
                    if (1 == extLpnUseType) {
                        // For an outer with lpn_use_type 1, a location-bound inner is refused
                        // before the is_swh_loc check below.
                        if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
                            message = messageHelper.getAsFormat("wms.msg.2025", extLpn, columnMapHelper.getColumnValueName("lpn_use_type", extLpnUseType), innerLpn);
                            throw new BusinessException(message);
                        }
                    }
                    // 若箱码的库位为库存点，需要验证库存点
                    if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
                        // The bound location's bs_storeloc row is read; is_swh_loc y refuses the
                        // inner.
                        DataRow drStoreloc = checkHelper.checkData("bs_storeloc", drLpnStock, 1L);
                        if ("y".equals(drStoreloc.getString("is_swh_loc"))) {
                            message = messageHelper.getAsFormat("wms.msg.2045", innerLpn);
                            throw new BusinessException(message);
                        }
                    }
                    // 已上架收货
                    if (tag == 0 || tag == 1) {

                    } else {
                        // Reached for any tag other than 0 or 1, since the then-branch above is
                        // empty; the message names the inner and its store.
                        message = messageHelper.getAsFormat("wms.msg.0627", innerLpn, curStoreCode);
                        throw new BusinessException(message);
                    }
                    // Tag 1 is written before addInnerLpn so its comparison reads store_code,
                    // which the stock row carries.
                    params.setInt("tag", 1);
                    addInnerLpn(params, drLpnStock);
                    drInnerLpn = drLpnStock;
                }
            } else {
                // 箱码已用完
                result = checkInnerLpnIsSeqNotStockForExtLpnIsPack(params);
            }
        } else {
            // 箱码无库存的处理
            result = checkInnerLpnIsSeqNotStockForExtLpnIsPack(params);
        }
        // 返回值增加tag，方便事务处理,tag：
        // 0已收货(未上架)未循环收货，1已收货(未上架/已上架)，2已上架收货，3未收货且循环收货，4未收货且非循环收货，5循环收货母码并且锁定方式为包装锁定
        result.setInt("tag", params.getInt("tag"));
        // The tag is whatever the chosen branch left in params; addAll merges drInnerLpn, which
        // adds nothing on the fallback paths, where the result already holds the fallback's row.
        result.addAll(drInnerLpn);
        return result;
    }

    /**
     * 将正在扫描的内箱码添加到参数中的内箱码集合中<br>
     * 对原始内箱码集合和正在扫描内箱码的如下属性值进行校验<br>
     * org_code、mtrl_code、store_code、qlty_stat、lotno、erp_lotno、dc、sup_code・・・・・・
     *
     * @param params         必须参数：org_code(组织编码), ext_lpn(外箱码), ext_lpn_type(外箱码类型)<br>
     *                       -可选参数：lpn_crs_type(箱码交叉类型), inner_lpn(内箱码,用于获取箱码主数据信息)<br>
     *                       -可选参数：inner_lpn_data_table(内箱码集合DataTable)<br>
     *                       -可选参数：unique_mtrl_code(扫描内箱码中的物料编码不一致的物料编码)<br>
     *                       -可选参数：need_input_lpn_r_qty<br>
     * @param drCurInnerLpn 必须参数：lpn(内箱码),lpn_qty（内箱码数量）<br>
     *                       -可选参数：lpn_type(内箱码类型), mtrl_code(物料编码)<br>
     */
    public void addInnerLpn(DataRow params, DataRow drCurInnerLpn) {
        // Appends drCurInnerLpn to params' inner_lpn_data_table after checks that depend on
        // ext_lpn_type. For a pack outer (2) it keeps the single-material rule under lpn_crs_type
        // 2 and compares the row with the first listed row, or on the first scan with the outer's
        // existing contents, by the tag in params. For a serial outer (1) it compares stock
        // attributes with the first row and caps the quantity by what remains in the inner's top
        // LPN and by the outer's registered quantity. The first call creates the table and stores
        // it in params.
        checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "ext_lpn_type"}, 3L);
        checkHelper.checkParams(drCurInnerLpn, new String[]{"lpn", "lpn_qty"}, 3L);

        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        String curInnerLpn = drCurInnerLpn.getString("lpn");
        BigDecimal curInnerLpnQty = drCurInnerLpn.getNumeric("lpn_qty");
        int extLpnType = params.getInt("ext_lpn_type");
        //需要校验箱码交叉类型
        if (2 == extLpnType) {
            checkHelper.checkParams(params, new String[]{"lpn_crs_type"}, 3L);
            int lpnCrsType = params.getInt("lpn_crs_type");
            // Rows from stock or bs_mn_lpn may lack lpn_type; a code absent from bs_lpn_reg is
            // treated as type 1.
            if (drCurInnerLpn.notExistsOrIsEmpty("lpn_type")) {
                DataRow drLpnReg = checkHelper.checkData("bs_lpn_reg", drCurInnerLpn, 0L);
                if (drLpnReg != null) {
                    drCurInnerLpn.setInt("lpn_type", drLpnReg.getInt("lpn_type"));
                } else {
                    drCurInnerLpn.setInt("lpn_type", 1);
                }
            }
            if (params.existsAndNotEmpty("inner_lpn_data_table")) {
                DataTable innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);
                // Re-applies the single-material rule to every listed type 1 row; the first one
                // seeds unique_mtrl_code when params lack it.
                innerLpnTable.forEach(drInnerLpn -> {
                    int lpnType = drInnerLpn.getInt("lpn_type");
                    if (1 == lpnType) {
                        checkHelper.checkParams(drInnerLpn, "mtrl_code", 3L);
                        String mtrlCode = drInnerLpn.getString("mtrl_code");
                        //已参数中是否存在内箱码的物料信息（非第一次）
                        if (2 == lpnCrsType) {
                            if (params.existsAndNotEmpty("unique_mtrl_code")) {
                                String uniqueMtrlCode = params.getString("unique_mtrl_code");
                                if (!mtrlCode.equals(uniqueMtrlCode)) {
                                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0502", extLpn, uniqueMtrlCode));
                                }
                            } else {//第一次
                                params.setString("unique_mtrl_code", mtrlCode);
                            }
                        }
                    }
                });
                DataRow drFirstInnerLpn = innerLpnTable.get(0);
                // Comparing with the first listed row suffices, because each row added earlier was
                // compared with that same first row.
                checkInnerLpnAttributeEqual(params, drCurInnerLpn, drFirstInnerLpn);
            } else {
                // First inner for this outer: it is compared with what the outer pack already
                // holds, and the check is skipped when the pack is empty (tag 0).
                DataRow extLpnResult = checkExtLpnIsPack(params);
                if (extLpnResult.getInt("tag") != 0) {
                    checkInnerLpnAttributeEqual(params, drCurInnerLpn, extLpnResult);
                }
            }
        }
        if (1 == extLpnType) {
            BigDecimal sumInnerLpnQty = BigDecimal.ZERO;
            if (params.existsAndNotEmpty("inner_lpn_data_table")) {
                DataTable innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);

                DataRow drFirstInnerLpn = innerLpnTable.get(0);//取第一箱内码信息用于后面验证复用
                DataRow drHasScanLpnStock = getTopLpnStockByCurLpn(drFirstInnerLpn.getString("lpn"), orgCode);  //取第一箱内码的外箱信息
                DataRow drCurLpnStock = getTopLpnStockByCurLpn(curInnerLpn,orgCode);   //获取当前箱码的外箱信息
                String curLpnOo = drCurLpnStock.getString("lpn");  //当前箱码的外箱码号
                BigDecimal curLpnOoQty = drCurLpnStock.getNumeric("lpn_qty");   //箱码的外箱数量
                //验证当前箱码的属性和第一箱内码属性是否相同
                checkAttributeIsEqual(params, drHasScanLpnStock, drCurLpnStock, attributes);
                //汇总已扫描的内码数量
                sumInnerLpnQty = innerLpnTable.stream().map(drInnerLpn -> drInnerLpn.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

                //验证子箱数量
                BigDecimal remainLpnQty = BigDecimal.ZERO;
                BigDecimal alreadyPackQty = BigDecimal.ZERO;


                // Adds the lpn_r_qty of listed rows whose top LPN is the current inner's top LPN;
                // rows without lpn_r_qty are skipped, and each listed row is resolved again
                // through getTopLpnStockByCurLpn.
                for (DataRow innerLpnRow : innerLpnTable.getRows()) {
                    String innerLpn = innerLpnRow.getString("lpn");
                    if (innerLpnRow.existsAndNotEmpty("lpn_r_qty")) {
                        DataRow curInnerLpnTopLpnStock = getTopLpnStockByCurLpn(innerLpn, orgCode);
                        if(curLpnOo.equals(curInnerLpnTopLpnStock.getString("lpn"))){//与当前箱码属于同一外箱时累计已包数量
                            BigDecimal lpnRqty = new BigDecimal(innerLpnRow.getString("lpn_r_qty"));
                            alreadyPackQty = NumberUtils.add(alreadyPackQty, lpnRqty);
                        }
                    }
                }

                // Remaining is the top LPN's stock quantity minus what earlier rows already took
                // from it, floored at zero; e.g. top quantity 100 with earlier entries 30 and 50
                // leaves 20, so a current quantity of 25 is refused.
                remainLpnQty = NumberUtils.subtract(curLpnOoQty, alreadyPackQty);
                if (NumberUtils.less(remainLpnQty, BigDecimal.ZERO)) {
                    remainLpnQty = BigDecimal.ZERO;
                }
                if (NumberUtils.greater(curInnerLpnQty, remainLpnQty)) {
                    String message = messageHelper.getAsFormat("wms.msg.2127", curInnerLpn, curLpnOo, remainLpnQty); // 子箱{0}剩余数量超过外箱{1}的剩余数量{2}
                    throw new BusinessException(message);
                }
            }




            // This cap runs for type 1 outers on every call, including the first, when
            // sumInnerLpnQty is still zero.
            DataRow drExtLpnReg = new DataRowImpl();
            drExtLpnReg.setString("lpn", extLpn);
            drExtLpnReg = checkHelper.checkData("bs_lpn_reg", drExtLpnReg, 0L);
            // Only a registered type 1 outer with a positive registered lpn_qty is capped; e.g.
            // registered 100, listed inners 40 and outer stock 30 leave 30, so a current quantity
            // of 35 raises wms.msg.0622.
            boolean isCompareRemainQty = drExtLpnReg != null && 1 == drExtLpnReg.getInt("lpn_type") && NumberUtils.greater(drExtLpnReg.getNumeric("lpn_qty"), BigDecimal.ZERO);
            if (isCompareRemainQty) {
                BigDecimal lpnOregQty = drExtLpnReg.getNumeric("lpn_qty");
                // The outer's own stock quantity counts as already packed; an outer without stock
                // adds nothing to the sum.
                DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", drExtLpnReg, 140737488355328L);
                if (drLpnStock != null) {
                    sumInnerLpnQty = NumberUtils.add(sumInnerLpnQty, drLpnStock.getNumeric("lpn_qty"));
                }
                BigDecimal remainPackQty = NumberUtils.subtract(lpnOregQty, sumInnerLpnQty);
                if (NumberUtils.lessEqual(remainPackQty, BigDecimal.ZERO)) {
                    remainPackQty = BigDecimal.ZERO;
                }
                if (NumberUtils.greater(drCurInnerLpn.getNumeric("lpn_qty"), remainPackQty)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0622", curInnerLpn, extLpn, remainPackQty));
                }
            }

            // With need_input_lpn_r_qty y the scanned quantity is also stored as lpn_r_qty, which
            // the remaining-quantity loop and saveInnerLpnForExtLpnIsSeq read.
            boolean isInputQty = params.existsAndNotEmpty("need_input_lpn_r_qty") && "y".equals(params.getString("need_input_lpn_r_qty"));
            if (isInputQty) {
                drCurInnerLpn.setNumeric("lpn_r_qty", drCurInnerLpn.getNumeric("lpn_qty"));
            }

        }

        if (params.existsAndNotEmpty("inner_lpn_data_table")) {
            DataTable innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);
            DataRowImpl drCurInnerLpnImpl = (DataRowImpl) drCurInnerLpn;
            //需要输入数量时记录内箱码数量
            if (1 == extLpnType) {
                boolean isInputQty = params.existsAndNotEmpty("need_input_lpn_r_qty") && "y".equals(params.getString("need_input_lpn_r_qty"));
                if (isInputQty) {
                    drCurInnerLpnImpl.setNumeric("lpn_r_qty", drCurInnerLpn.getNumeric("lpn_qty"));
                }
            }
            //过来当前箱码的父级箱码已在外箱码集合里了并且更新当前 箱码的数量为0
            if (2 == extLpnType && 2 == drCurInnerLpn.getInt("lpn_type")) {
                // For a pack inner under a pack outer, if any LPN returned by
                // getAllNodeLpnsForOneOfNode for the inner is already listed, the new row's
                // lpn_qty becomes zero, so sums over the table add nothing for it.
                DataRow curLpnParams = DataRowImpl.create()
                        .setString("org_code", orgCode)
                        .setString("lpn", drCurInnerLpnImpl.getString("lpn"));
                List<String> curLpnAllSnTree = bsLpnCommonService.getAllNodeLpnsForOneOfNode(curLpnParams);
                for (String lpn : curLpnAllSnTree) {
                    boolean isExist = innerLpnTable.stream().anyMatch(drInnnerLpn -> lpn.equals(drInnnerLpn.getString("lpn")));//防止子包箱信息也存在于外箱码集合
                    if (isExist) {
                        drCurInnerLpnImpl.setNumeric("lpn_qty", BigDecimal.ZERO);
                        break;
                    }
                }
            }

            // The row is appended unless the table's row list already contains it, as decided by
            // List.contains and the row's equals.
            if (innerLpnTable.getRows().contains(drCurInnerLpnImpl))
                {

            } else {
                //数据集里不包含当前箱码信息，添加箱码信息
                innerLpnTable.add(drCurInnerLpnImpl);
            }
        } else {
            // First inner for this outer: a new table holding only this row is stored in params,
            // where later calls find it.
            DataTable innerLpnTable = new DataTable();
            innerLpnTable.add((DataRowImpl) drCurInnerLpn);
            params.setObject("inner_lpn_data_table", innerLpnTable);
        }
    }

	/**
	 * 校验箱内LPN的属性是否一样<br>
	 * @param params      tag=1:store_code<br>
	 *                       tag=2:mn_code、mn_src_type<br>
	 *                       tag=3:ro_code、mtrl_code、ro_lpn_stat<br>
	 *                       tag=4:scfm_code<br> 
	 * @param drCurInnerLpn 当前箱内LPN校验属性(如果是外部LPN，则需要传入scfm_code的值,不能为空)
	 * @param drFirstInnerLpn 第一个LPN属性值(如果是外部LPN，则需要传入scfm_code的值,不能为空)
	 */
	private void checkInnerLpnAttributeEqual(DataRow params, DataRow drCurInnerLpn,
			DataRow drFirstInnerLpn) {
		// Compares the source fields of two content rows by params tag: store_code for 1, mn_code
		// for 2, ro_code with mtrl_code and ro_lpn_stat for 3, scfm_code for 4; tag 0 compares
		// nothing. Both rows must hold the fields for that tag. On a mismatch, pack_type 2 gives
		// the pack-change wording, naming the new pack when is_check_new_pack_lpn is y and the old
		// pack otherwise, while other pack types give the plain inner-LPN wording.
		this.checkHelper.checkParams(params, new String[] { "org_code", "tag" }, 3L);
		String message = "";
		String oldPackLpnMsg = this.messageHelper.get("column.old_pack_lpn");
		String newPackLpnMsg = this.messageHelper.get("column.new_pack_lpn");
		//判断是否是包装转换箱
		boolean isPackChange = this.isSrcPackChange(params);
		//是否需要校验新箱
		boolean isCheckNewPackLpn =params.existsAndNotEmpty("is_check_new_pack_lpn") && "y".equals(params.getString("is_check_new_pack_lpn")); 
		int tag = params.getInt("tag");
		// The current row's lpn names the box in every message; in the pack-change checks the
		// callers set it to the old or new pack code.
		String innerLpn = drCurInnerLpn.getString("lpn");

		if (tag == 1) {// 门店
			this.checkHelper.checkParams(drCurInnerLpn, new String[] { "store_code" }, 3L);
			this.checkHelper.checkParams(drFirstInnerLpn, new String[] { "store_code" }, 3L);
			String curStoreCode = drCurInnerLpn.getString("store_code");
			if (!curStoreCode.equals(drFirstInnerLpn.getString("store_code"))) {
				
				if(isPackChange) {
					if(isCheckNewPackLpn) {
						message = this.messageHelper.getAsFormat("wms.msg.0687", new Object[] { newPackLpnMsg, innerLpn, curStoreCode ,oldPackLpnMsg });
					}else {
						message = this.messageHelper.getAsFormat("wms.msg.0687", new Object[] { oldPackLpnMsg, innerLpn, curStoreCode ,oldPackLpnMsg });
					}
				}else {// 箱 【 %s 】门店号不一致【 %S 】
					message = this.messageHelper.getAsFormat("wms.msg.0627", new Object[] { innerLpn, curStoreCode });
				}
				throw new BusinessException(message);
			}
		}
		if (tag == 2) {// 出货单
			this.checkHelper.checkParams(drCurInnerLpn, new String[] { "mn_code", "mn_src_type" },
					3L);
			this.checkHelper.checkParams(drFirstInnerLpn, new String[] { "mn_code", "mn_src_type" },
					3L);
			String curMnCode = drCurInnerLpn.getString("mn_code");
			int curMnSrcType = drCurInnerLpn.getInt("mn_src_type");

			// Mismatch wording uses the mo_code label when mn_src_type is 2 and the doc_code label
			// otherwise, in both wording forms.
			if (!curMnCode.equals(drFirstInnerLpn.getString("mn_code"))) {
				if (2 == curMnSrcType) {
					if(isPackChange) {
						if(isCheckNewPackLpn) {
							message = this.messageHelper.getAsFormat("wms.msg.0688", new Object[] { newPackLpnMsg, innerLpn,
									this.messageHelper.getColumn("mo_code"), curMnCode ,oldPackLpnMsg });
						}else {
							message = this.messageHelper.getAsFormat("wms.msg.0688", new Object[] { oldPackLpnMsg, innerLpn,
									this.messageHelper.getColumn("mo_code"), curMnCode ,oldPackLpnMsg });
						}
					}else {
						// 箱【 %s 】%s号不一致【 %s 】
						message = this.messageHelper.getAsFormat("wms.msg.1107", new Object[] { innerLpn,
								this.messageHelper.getColumn("mo_code"), curMnCode });
					}
					
				} else {
					
					if(isPackChange) {
						if(isCheckNewPackLpn) {
							message = this.messageHelper.getAsFormat("wms.msg.0688", new Object[] { newPackLpnMsg, innerLpn,
									this.messageHelper.getColumn("doc_code"), curMnCode ,oldPackLpnMsg });
						}else {
							message = this.messageHelper.getAsFormat("wms.msg.0688", new Object[] { oldPackLpnMsg, innerLpn,
									this.messageHelper.getColumn("doc_code"), curMnCode ,oldPackLpnMsg });
						}
					}else {
						// 箱【 %s 】%s号不一致【 %s 】
						message = this.messageHelper.getAsFormat("wms.msg.1107", new Object[] { innerLpn,
								this.messageHelper.getColumn("doc_code"), curMnCode });
					}
					
				}
				throw new BusinessException(message);
			}
		}
		if (tag == 3) {// 收货单
			this.checkHelper.checkParams(drCurInnerLpn, new String[] { "ro_code", "mtrl_code", "ro_lpn_stat" },
					3L);
			this.checkHelper.checkParams(drFirstInnerLpn, new String[] { "ro_code", "mtrl_code", "ro_lpn_stat" },
					3L);
			String curRoCode = drCurInnerLpn.getString("ro_code");
			String curMtrlCode = drCurInnerLpn.getString("mtrl_code");
			int roLpnStat = drCurInnerLpn.getInt("ro_lpn_stat");
			// All three fields must agree; e.g. the same order and material with ro_lpn_stat 0
			// against 1 still fails.
			boolean isEqual = curRoCode.equals(drFirstInnerLpn.getString("ro_code"))
					&& curMtrlCode.equals(drFirstInnerLpn.getString("mtrl_code"))
					&& roLpnStat == drFirstInnerLpn.getInt("ro_lpn_stat");
			if (!isEqual) {
				
				if(isPackChange) {
					if(isCheckNewPackLpn) {
						message = this.messageHelper.getAsFormat("wms.msg.0689", new Object[] { newPackLpnMsg, innerLpn, curRoCode,curMtrlCode ,oldPackLpnMsg });
					}else {
						message = this.messageHelper.getAsFormat("wms.msg.0689", new Object[] { oldPackLpnMsg, innerLpn, curRoCode,curMtrlCode ,oldPackLpnMsg });
					}
				}else {
					// 箱【 %s 】采购收货单【 %s 】物料编码【%s】
					message = this.messageHelper.getAsFormat("wms.msg.0629", new Object[] { innerLpn, curRoCode,curMtrlCode });
				}
				throw new BusinessException(message);
			}
		}
		if (tag == 4) {// 移转出货单
			this.checkHelper.checkParams(drCurInnerLpn, new String[] { "scfm_code" }, 3L);
			this.checkHelper.checkParams(drFirstInnerLpn, new String[] { "scfm_code" }, 3L);
			String curScfmCode = drCurInnerLpn.getString("scfm_code");
			if (!curScfmCode.equals(drFirstInnerLpn.getString("scfm_code"))) {
				
				if(isPackChange) {
					if(isCheckNewPackLpn) {
						message = this.messageHelper.getAsFormat("wms.msg.0690", new Object[] { newPackLpnMsg, innerLpn, curScfmCode ,oldPackLpnMsg });
					}else {
						message = this.messageHelper.getAsFormat("wms.msg.0690", new Object[] { oldPackLpnMsg, innerLpn, curScfmCode ,oldPackLpnMsg });
					}
				}else {
					// 箱【 %s 】移转出货单【 %s 】
					message = this.messageHelper.getAsFormat("wms.msg.0630", new Object[] { innerLpn, curScfmCode });
				}
				throw new BusinessException(message);
			}
		}
	}

	/**
	 * 内部箱号是非库存
	 */
	private DataRow checkInnerLpnIsSeqNotStockForExtLpnIsPack(DataRow params) {
		// Looks for an inner without usable stock, first in open receiving lines and then in
		// unconfirmed wms_store_cfm_dt rows, where it may be the row's lpn or its ext_lpn. A
		// single receiving line is accepted under tag 0 or 3, and a transfer row under tag 0 or 4,
		// after material-relation and single-material checks, and is added through addInnerLpn. No
		// match at all raises a BusinessException whose wording depends on flg.
		DataRow result = new DataRowImpl();
		this.checkHelper.checkParams(params, new String[] { "org_code", "ext_lpn", "inner_lpn", "tag" },
				3L);
		String message = "";
		int tag = params.getInt("tag");
		String extLpn = params.getString("ext_lpn");
		String innerLpn = params.getString("inner_lpn");
		boolean isUniqueMtrlCode = 2 == params.getInt("lpn_crs_type");

		Date beforeDate = CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180);
		// before_date goes into params because both queries below bind params itself; the transfer
		// base SQL filters created_date with it.
		params.setDate("before_date", beforeDate);
		DataRow checkParams = new DataRowImpl();
		checkParams.setString("ext_lpn", extLpn);

		StringBuilder queryRoBuilder = this.getBaseLpnRoSql();
		queryRoBuilder.append(" and b.org_code = :org_code and a.lpn = :inner_lpn");
		String queryRo = queryRoBuilder.toString().replace("%s",
				"distinct a.ro_code, a.ro_lpn_stat, a.seq, a.sub_seq, \n" + "a.lpn, a.mtrl_code, a.ext_lpn, a.lpn_qty \n");

		// Binds params directly, so org_code, inner_lpn and before_date are taken from it.
		DataTable dsInnerLpn = this.masterDaoHelper.select(queryRo, params);
		if (dsInnerLpn.isNotEmpty()) {
			// More than one open receiving line for the inner is refused rather than picking one.
			if (dsInnerLpn.size() > 1) {
				// 箱【 %s 】存在多个未关闭的采购收货单
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0297", new Object[] { innerLpn }));
			}
			if (dsInnerLpn.size() == 1) {
				DataRow drRoLpnDt = dsInnerLpn.get(0);

				// 误扫内部箱号，是外部箱号
				if (extLpn.equals(drRoLpnDt.getString("ext_lpn"))) {
					message = this.messageHelper.getAsFormat("wms.msg.1072", new Object[] { innerLpn, extLpn });
					throw new BusinessException(message);
				}

				String curRoCode = drRoLpnDt.getString("ro_code");
				String curMtrlCode = drRoLpnDt.getString("mtrl_code");
				// Receiving lines fit only when no kind is fixed yet or the kind is already
				// receiving (3).
				if (tag == 3 || tag == 0) {

					// checkParams carries ext_lpn, so checkPackAndMtrlRelation validates this
					// line's material for the outer pack.
					checkParams.setString("mtrl_code", drRoLpnDt.getString("mtrl_code"));
					this.bsLpnCommonService.checkPackAndMtrlRelation(checkParams);

					// 是否校验主料是否唯一
					if (isUniqueMtrlCode) {
						this.checkLpnCrsTypeEqualOne(params, drRoLpnDt);
					}

					// 内部箱号找到收货单据
					params.setInt("tag", 3);
					this.addInnerLpn(params, drRoLpnDt);

					result.setInt("tag", params.getInt("tag"));
					result.addAll(drRoLpnDt);
					return result;
				} else {
					// 箱【 %s 】采购收货单【 %s 】物料编码【%s】
					message = this.messageHelper.getAsFormat("wms.msg.0629", new Object[] { innerLpn, curRoCode, curMtrlCode });
					throw new BusinessException(message);
				}
			}
		}

		StringBuilder queryCfmBuilder = this.getBaseLpnCfmSql();
		queryCfmBuilder.append(" and b.org_code = :org_code and (a.lpn = :inner_lpn or a.ext_lpn=:inner_lpn)");
		// Matches rows where the inner is either the detail lpn or its ext_lpn, so scanning a
		// container code returns every detail inside it.
		String queryCfm = queryCfmBuilder.toString().replace("%s", "distinct a.scfm_code, b.mtrl_code, a.lpn, a.ext_lpn \n");

		dsInnerLpn = this.masterDaoHelper.select(queryCfm, params);
		if (dsInnerLpn.isNotEmpty()) {
			// If the first row is the inner itself, more than one row means several transfer
			// documents for one LPN and is refused.
			if (innerLpn.equals(dsInnerLpn.get(0).getString("lpn")) && dsInnerLpn.size() > 1) {
				// 箱【 %s 】存在多个移转出货单
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0298", new Object[] { innerLpn }));
			}

			// Proceeds for a single row, or when the inner appears as the containing ext_lpn;
			// selectOne then re-reads a full row with the same filters.
			if (dsInnerLpn.size() == 1 || innerLpn.equals(dsInnerLpn.get(0).getString("ext_lpn"))) {
				queryCfm = queryCfmBuilder.toString().replace("%s",
						"a.scfm_id, a.scfm_code, a.lpn, a.lpn_qty, b.mtrl_code, a.ext_lpn ");
				DataRow drStoreCfmLpn = this.masterDaoHelper.selectOne(queryCfm, params);
				// srcStoreCfm is a copy with org_code added; it binds the quantity sum below and
				// keeps the original lpn and ext_lpn for comparison after drStoreCfmLpn is
				// rewritten.
				DataRow srcStoreCfm = DataRowImpl.create().addAll(drStoreCfmLpn).setString("org_code",
						params.getString("org_code"));

				// 误扫内部箱号，是外部箱号
				if (extLpn.equals(drStoreCfmLpn.getString("ext_lpn"))) {
					message = this.messageHelper.getAsFormat("wms.msg.1072", new Object[] { innerLpn, extLpn });
					throw new BusinessException(message);
				}
				
				//外部寄存箱处理，wms_store_cfm_dt表用的是内部有效箱
				if(drStoreCfmLpn.existsAndNotEmpty("ext_lpn")) {
					DataRow drLpnReg = DataRowImpl.create().setString("lpn", drStoreCfmLpn.getString("ext_lpn"));
					drLpnReg = this.checkHelper.checkData("bs_lpn_reg", drLpnReg, 0L);
					if(drLpnReg == null || 2 != drLpnReg.getInt("lpn_type")) {
						if(innerLpn.equals(srcStoreCfm.getString("lpn"))) {
							//箱【 %s 】对应的箱号【 %s 】不是外部寄存箱号，类型为（%s）
							message = this.messageHelper.getAsFormat("wms.msg.2122",new Object[] { innerLpn,drStoreCfmLpn.getString("ext_lpn"), this.columnMapHelper.getColumnValueName("lpn_type", 1)});
							throw new BusinessException(message);
						}else if(innerLpn.equals(srcStoreCfm.getString("ext_lpn"))) {
							//是内部箱号而非外部寄存箱号
							String qryCfm = "select sum(lpn_qty) as lpn_qty from wms_store_cfm_dt where org_code=:org_code and scfm_code=:scfm_code and ext_lpn=:ext_lpn";
							// Example: two details of one scfm_code under container X with lpn_qty
							// 4 and 6; scanning X gives one row with lpn X, no ext_lpn and lpn_qty
							// 10.
							DataRow drSumCfm = this.masterDaoHelper.selectOne(qryCfm, srcStoreCfm);
							drStoreCfmLpn.setNumeric("lpn_qty", drSumCfm.getNumeric("lpn_qty"));
							drStoreCfmLpn.setString("lpn", drStoreCfmLpn.getString("ext_lpn")).setNull("ext_lpn");
						}
					}
				}
				
				//正确扫描内部箱号，是外部寄存箱号
				if(innerLpn.equals(drStoreCfmLpn.getString("lpn")) && drStoreCfmLpn.existsAndNotEmpty("ext_lpn")) {
					DataRow drLpnReg = DataRowImpl.create().setString("lpn", drStoreCfmLpn.getString("ext_lpn"));
					drLpnReg = this.checkHelper.checkData("bs_lpn_reg", drLpnReg, 0L);
					if(drLpnReg == null || 2 != drLpnReg.getInt("lpn_type")) {
						//箱【 %s 】对应的箱号【 %s 】不是外部寄存箱号，类型为（%s）
						message = this.messageHelper.getAsFormat("wms.msg.2122",new Object[] { innerLpn,drStoreCfmLpn.getString("ext_lpn"), this.columnMapHelper.getColumnValueName("lpn_type", 1)});
						throw new BusinessException(message);
					}
				}
				
				String curScfmCode = drStoreCfmLpn.getString("scfm_code");
				// Transfer rows fit only when no kind is fixed yet or the kind is already 4.
				if (tag == 4 || tag == 0) {
					checkParams.setString("mtrl_code", drStoreCfmLpn.getString("mtrl_code"));
					this.bsLpnCommonService.checkPackAndMtrlRelation(checkParams);

					// 是否校验主料是否唯一
					if (isUniqueMtrlCode) {
						this.checkLpnCrsTypeEqualOne(params, drStoreCfmLpn);
					}

					// 内部箱号找到移转出货单据
					params.setInt("tag", 4);
					this.addInnerLpn(params, drStoreCfmLpn);

					result.setInt("tag", params.getInt("tag"));
					result.addAll(drStoreCfmLpn);
					return result;
				} else {
					// 箱【 %s 】移转出货单【 %s 】
					message = this.messageHelper.getAsFormat("wms.msg.0630", new Object[] { innerLpn, curScfmCode });
					throw new BusinessException(message);
				}
			}
		}

		// flg y comes from checkInnerLpnIsSeqForExtLpnIsPack when a used-up stock row exists; the
		// message then says no receiving or transfer record was found instead of calling the code
		// undefined.
		if (dsInnerLpn.isEmpty()) {
			if (params.existsAndNotEmpty("flg") && "y".equals(params.getString("flg"))) {
				// %s【 %s 】未找到对应的收货或移转记录
				message = this.messageHelper.getAsFormat("bs.msg.0476",
						new Object[] { this.messageHelper.getColumn("inner_lpn"), innerLpn });
			} else {
				message = this.checkHelper.getColumnUndefinedMsg(params, new String[] { "org_code", "inner_lpn" });
			}
			throw new BusinessException(message);
		}

		// Reached when transfer rows exist but neither branch above applies; nothing is added and
		// the tag comes back as params held it.
		result.setInt("tag", params.getInt("tag"));
		return result;
	}

	// 取主箱下所有的明细箱，且未出货的，真实库存在库区
	private StringBuilder getBaseLpnMnSql() {
		// Builds the bs_mn_lpn query shared by the pack checks: stock rows at loc_stat 2 whose
		// ext_lpn is a tree node under :node_path_like, joined to bs_mn_lpn lines with mn_out_date
		// inside the before/after window and lpn_mp_stat 1, 2, 4 or 6. Rows are grouped by mn_code
		// and mn_src_type, with ld_flg 1 when any line of a group has lpn_mp_stat 2. Callers bind
		// org_code, node_path_like, before_date and after_date.
		StringBuilder query = new StringBuilder();
		query.append(" select b.mn_code, b.mn_src_type, max(case when b.lpn_mp_stat = 2 then 1 else 0 end) ld_flg "
				+ "from bs_lpn_stock a\n"
				+ "    inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id = b.lpn_id \n"
				+ " where exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n"
				+ " and x.org_code = :org_code and x.node_path like :node_path_like) \n"
				+ " and a.loc_stat = 2 and b.mn_out_date between :before_date and :after_date \n"
				+ " and b.lpn_mp_stat in(1,2,4,6) "
				+ "group by b.mn_code, b.mn_src_type");
		return query;
	}

	/**
	 * 取基本的按箱取SQL
	 * 
	 * @return 返回SQL的StringBuilder
	 */
	private StringBuilder getBaseLpnStockSql() {
		// Callers replace %s with their select list. Rows qualify when their ext_lpn is a tree
		// node under :node_path_like, loc_stat is 1 and lpn_qty is above zero, so stock directly
		// inside the pack or inside any nested pack counts; org_code and node_path_like must be
		// bound.
		StringBuilder query = new StringBuilder();
		query.append(" select %s from bs_lpn_stock a \n"
				+ " where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n"
				+ " and x.org_code=:org_code and x.node_path like :node_path_like) \n"
				+ " and a.loc_stat =1 and a.lpn_qty > 0 \n");
		return query;
	}

	/**
	 * 取基本的采购收货明细箱SQL
	 * 
	 * @return 返回SQL的StringBuilder
	 */
	private StringBuilder getBaseLpnRoSql() {
		// Open receiving lines: header ro_stat 1 and line ro_lpn_stat 0 or 1. The text ends inside
		// the where clause, so callers append further and-conditions and replace %s with their
		// select list.
		StringBuilder query = new StringBuilder();
		query.append("select %s from wms_ro_lpn_dt a\n"
				+ " inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code \n"
				+ " where b.ro_stat = 1 and a.ro_lpn_stat in (0, 1) \n");
		return query;
	}

	/**
	 * 取基本的移转出货SQL
	 * 
	 * @return 返回SQL的StringBuilder
	 */
	private StringBuilder getBaseLpnCfmSql() {
		// Unconfirmed transfer details: header is_scfm n and line created_date on or after
		// :before_date, which every caller binds. Callers append their own filters and replace %s.
		StringBuilder query = new StringBuilder();
		query.append(" select %s from wms_store_cfm_dt a \n"
				+ " inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code \n"
				+ " where b.is_scfm = 'n' and a.created_date >= :before_date \n");
		return query;
	}

	/**
	 * 校验外部LPN,取其顶层LPN的库存数据并校验库存属性
	 * 
	 * @param params:org_code、ext_lpn
	 */
	private void checkExtLpnIsSeq(DataRow params) {
		// Validates a serial outer through bs_sn_tree: it must be a parent of some node or a node
		// without parent, the root of its tree must have stock, and that stock must pass
		// checkLpnStockAttribute. It then copies the root stock's store_code and mtrl_code into
		// params and sets lpn_oo to the root LPN when the outer has a parent node.
		this.checkHelper.checkParams(params, new String[] { "org_code", "ext_lpn" }, 3L);
		String message = "";
		String extLpn = params.getString("ext_lpn");
		// 内部箱号查询
		String querySnTree = "select org_code, lpn, ext_lpn from bs_sn_tree where ((ext_lpn = :ext_lpn) or (lpn = :ext_lpn and ext_lpn is null))";
		DataRow drSnTree = this.masterDaoHelper.selectOne(querySnTree, params);
		if (drSnTree == null) {
			// 外部LPN【%s】对应的SN数完全未出货
			message = this.messageHelper.getAsFormat("wms.msg.0271", new Object[] { extLpn });
			throw new BusinessException(message);
		}
		// 取外部LPN的SN树节点
		DataRow drExtLpnSnTree = this.bsLpnCommonService.getBsSnTreeDataRow(extLpn, drSnTree.getString("org_code"));
		String tLpn = extLpn;
		String topSnTreeNode = drExtLpnSnTree.getString("node_path").split("\\.")[1];// 拆分node_path
		// 取顶层的LPN
		DataRow topSnTreeParams = new DataRowImpl();
		topSnTreeParams.setString("sn_tree_node", topSnTreeNode);
		topSnTreeParams = this.checkHelper.checkData("bs_sn_tree", topSnTreeParams, 0L);
		if (topSnTreeParams == null) {
			// 外部LPN【%s】对应的内部LPN未出货或者已经建单
			message = this.messageHelper.getAsFormat("wms.msg.0272", new Object[] { extLpn });
			throw new BusinessException(message);
		}
		// tLpn now names the LPN on the root node of the outer's tree; e.g. path '.T.X.' resolves
		// to the LPN of node T.
		tLpn = topSnTreeParams.getString("lpn");

		// 校验库存
		DataRow drTopLpnStock = new DataRowImpl();
		drTopLpnStock.setString("lpn", tLpn);
		drTopLpnStock = this.checkHelper.checkData("bs_lpn_stock", drTopLpnStock, 140737488355328L);

		if (drTopLpnStock == null) {
			// 外部LPN【%s】对应的内部LPN未出货或者已经建单
			message = this.messageHelper.getAsFormat("wms.msg.0272", new Object[] { extLpn });
			throw new BusinessException(message);
		}
		String storeCode = drTopLpnStock.getString("store_code");
		// 如果外部LPN的上级有外部寄存箱,要传一个外部寄存箱的参数
		if (drExtLpnSnTree.existsAndNotEmpty("ext_lpn")) {
			String queryLpnOsnTree = "select ext_lpn from bs_sn_tree where org_code = :org_code and lpn = :ext_lpn ";
			DataRow lpnOsnTree = this.masterDaoHelper.selectOne(queryLpnOsnTree, params);
			if (lpnOsnTree == null) {
				// 外部LPN【%s】对应的内部LPN未出货或者已经建单
				message = this.messageHelper.getAsFormat("wms.msg.0272", new Object[] { extLpn });
				throw new BusinessException(message);
			}
			if (lpnOsnTree.existsAndNotEmpty("ext_lpn")) {
				// 操作的第一个内部箱号所在外部寄存箱
				params.setString("lpn_oo", tLpn);
			}
		}
		// isTopLpn chooses message wording in checkLpnStockAttribute: direct status messages for
		// the root LPN, messages naming both the outer and its root otherwise.
		boolean isTopLpn = extLpn.equals(tLpn);// 外部LPN是否为顶层LPN
		this.checkLpnStockAttribute(params, extLpn, isTopLpn, drTopLpnStock);
		// 把顶层LPN对应的门店、物料放进去
		params.setString("store_code", storeCode);
		params.setString("mtrl_code", drTopLpnStock.getString("mtrl_code"));
	}

	/**
	 * Checks that the representing stock row drLpnStock may be packed, in this order: org_code,
	 * store and material permissions, lpn_lock_type 0, no lock from getLpnLockInfo, loc_stat 1,
	 * qlty_stat not 1, is_rc not y, material is_msd not y, msd_stat not 2, and mtrl_spcl not 2 or
	 * 3. Each failure throws, with isTopLpn choosing a message about curLpn alone or one naming
	 * curLpn and its top LPN. When params carry inner_lpn it also requires positive quantity and
	 * matching attributes against the outer LPN.
	 */
	private void checkLpnStockAttribute(DataRow params,String curLpn,boolean isTopLpn,DataRow drLpnStock){
		checkHelper.checkParams(params, new String[]{"org_code","ext_lpn"},3L);
		String message = "";

		String orgCode = params.getString("org_code");
		String extLpn = params.getString("ext_lpn");
		String topLpn = drLpnStock.getString("lpn");

		String storeCode = drLpnStock.getString( "store_code");
		String mtrlCode = drLpnStock.getString("mtrl_code");

		// The stock must belong to the request's org; the nested wording also names the top LPN
		// and its org.
		if(!orgCode.equals(drLpnStock.getString("org_code"))){
			if(isTopLpn){
				message = checkHelper.getColumnStatNotOptMsg(drLpnStock,"lpn","org_code");
			}else{
				message = messageHelper.getAsFormat("wms.msg.0273",curLpn,topLpn,drLpnStock.getString("org_code"));
			}
			throw new BusinessException(message);
		}

		this.checkStorePower(orgCode,storeCode);
		this.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));

		if(drLpnStock.getInt("lpn_lock_type") != 0){
			if(isTopLpn){
				message = checkHelper.getColumnStatNotOptMsg(drLpnStock,"lpn","lpn_lock_type");
			}else{
				message = messageHelper.getAsFormat("wms.msg.0274",curLpn,topLpn,
						columnMapHelper.getColumnValueName("lpn_lock_type",drLpnStock.getInt("lpn_lock_type")));
			}
			throw new BusinessException(message);
		}

		DataRow tsLockInParams = new DataRowImpl();
		tsLockInParams.setString("aorg_code", orgCode);
		tsLockInParams.setString("alpn_id", drLpnStock.getString("lpn_id"));
		// getLpnLockInfo returns is_lock with ts_code and ts_lock_date, which the message quotes.
		DataRow tsLockResult = wmsTsHdCustomService.getLpnLockInfo(tsLockInParams);
		if("y".equals(tsLockResult.getString("is_lock"))){
			if(isTopLpn){
				message = messageHelper.getAsFormat("wms.msg.0285",curLpn
						,formatHelper.formatDateTime(tsLockResult.getDate("ts_lock_date"))
						,tsLockResult.getString("ts_code"));
			}else{
				message = messageHelper.getAsFormat("wms.msg.0275",curLpn,topLpn
						,formatHelper.formatDateTime(tsLockResult.getDate("ts_lock_date"))
						,tsLockResult.getString("ts_code"));
			}
			throw new BusinessException(message);
		}

		// Only loc_stat 1 passes; e.g. loc_stat 2, the state the bs_mn_lpn queries select, is
		// refused.
		if(drLpnStock.getInt("loc_stat") != 1){
			if(isTopLpn){
				message = checkHelper.getColumnStatNotOptMsg(drLpnStock,"lpn","loc_stat");
			}else{
				message = messageHelper.getAsFormat("wms.msg.0276",curLpn,topLpn,
						columnMapHelper.getColumnValueName("loc_stat",drLpnStock.getInt("loc_stat")));
			}
			throw new BusinessException(message);
		}

		
		if(drLpnStock.getInt("qlty_stat") == 1){
			if(isTopLpn){
				message = checkHelper.getColumnStatNotOptMsg(drLpnStock,"lpn","qlty_stat");
			}else{
				message = messageHelper.getAsFormat("wms.msg.0277",curLpn,topLpn,
						columnMapHelper.getColumnValueName("qlty_stat",drLpnStock.getInt("qlty_stat")));
			}
			throw new BusinessException(message);
		}
				

		if ("y".equals(drLpnStock.getString("is_rc"))) {
			DataRow rcParams = new DataRowImpl();
			rcParams.setString("aorg_code", orgCode);
			rcParams.setString("amtrl_code", drLpnStock.getString("mtrl_code"));
			rcParams.setString("alpn_id", drLpnStock.getString("lpn_id"));
			String rcCode = bsRcService.bsGetLpnGlobalRcCode(rcParams).getString("rc_code");
			if (isTopLpn) {
				message = messageHelper.getAsFormat("wms.msg.0287", messageHelper.getColumn("lpn"), curLpn, rcCode);
			} else {
				message = messageHelper.getAsFormat("wms.msg.0278", curLpn, topLpn, rcCode);
			}
			throw new BusinessException(message);
		}

		// is_msd y on the material refuses the LPN before the stock's own msd_stat is examined.
		DataRow drBsMtrl = checkHelper.checkData("bs_mtrl", drLpnStock,1L);
		int mtrlSpcl = drBsMtrl.getInt("mtrl_spcl");
		if("y".equals(drBsMtrl.getString("is_msd"))){
			if(isTopLpn){
				message = messageHelper.getAsFormat("wms.msg.0628", curLpn, messageHelper.get("wms.msg.1149"));
			}else{
				message = messageHelper.getAsFormat("wms.msg.0280",curLpn,topLpn,messageHelper.get("wms.msg.1149"));
			}
			throw new BusinessException(message);
		}

		if(drLpnStock.getInt("msd_stat") == 2){
			if(isTopLpn){
				message = checkHelper.getColumnStatNotOptMsg(drLpnStock,"lpn","msd_stat");
			}else{
				message = messageHelper.getAsFormat("wms.msg.0279",curLpn,topLpn);
			}
			throw new BusinessException(message);
		}

		// mtrl_spcl 2 or 3 refuses the material; the message quotes that value's display name.
		if(mtrlSpcl == 2 || mtrlSpcl == 3){
			if(isTopLpn)
			{
				message = messageHelper.getAsFormat("wms.msg.2037",curLpn,mtrlCode,columnMapHelper.getColumnValueName("mtrl_spcl",mtrlSpcl));
			}else
			{
				message = messageHelper.getAsFormat("wms.msg.2038",curLpn,topLpn,mtrlCode,columnMapHelper.getColumnValueName("mtrl_spcl",mtrlSpcl));
			}

			throw new BusinessException(message);
		}

		// This block runs only on the inner path: checkInnerLpn puts inner_lpn into params,
		// whereas checkBeforeSavePack removes it before replaying checkExtLpn.
		if(params.existsAndNotEmpty("inner_lpn")){
			if(NumberUtils.lessEqual(drLpnStock.getNumeric("lpn_qty"),BigDecimal.ZERO)){
				if(isTopLpn){
					message = messageHelper.getAsFormat("bs.msg.0471",messageHelper.getColumn("lpn"),curLpn);
				}else{
					message = messageHelper.getAsFormat("wms.msg.1150",curLpn,drLpnStock.getString("lpn"));
				}
				throw new BusinessException(message);
			}

			String innerLpn = params.getString("inner_lpn");
			//判断外部LPN已登记，
			DataRow drExtLpnReg = new DataRowImpl();
			drExtLpnReg.setString("lpn", extLpn);
			drExtLpnReg = checkHelper.checkData("bs_lpn_reg", drExtLpnReg,0L);

			DataRow drExtLpnStock = new DataRowImpl();
			drExtLpnStock.setString("lpn", extLpn);
			drExtLpnStock = checkHelper.checkData("bs_lpn_stock", drExtLpnStock,140737488355328L);

			// A registered outer without stock is compared against its registration: each
			// attribute set on bs_lpn_reg must equal the inner stock's value, and unset ones are
			// skipped.
			if(drExtLpnReg != null && drExtLpnStock == null){//只判断登记 LPN
				for(String attribute : attributes){
					if(drExtLpnReg.existsAndNotEmpty(attribute)){
						if(! drExtLpnReg.getObject(attribute).equals(drLpnStock.getObject(attribute))){
							message = messageHelper.getAsFormat("wms.msg.0293",innerLpn,messageHelper.getColumn(attribute));
							throw new BusinessException(message);
						}
					}
				}
			}

			if(drExtLpnStock != null){
				// An outer stock row with lpn_lock_type 3 is compared through its top LPN's stock
				// instead; saveInnerLpnDataForExtLpnIsSeq writes that value when a top LPN's
				// quantity reaches zero.
				if(Integer.valueOf(3).equals(drExtLpnStock.getInt("lpn_lock_type"))){
					drExtLpnStock = this.getTopLpnStockByCurLpn(extLpn, orgCode);
				}
				// qlty_stat is compared on its own before the attribute loop so the message quotes
				// the inner's quality value.
				if(drExtLpnStock.getInt("qlty_stat") != drLpnStock.getInt("qlty_stat")){
					message = messageHelper.getAsFormat("wms.msg.0608",innerLpn,
							columnMapHelper.getColumnValueName("qlty_stat", drLpnStock.getInt("qlty_stat")));
					throw new BusinessException(message);
				}
				checkAttributeIsEqual(params, drExtLpnStock, drLpnStock, attributes);
			}

			// An outer with neither registration nor stock must still resolve to a top LPN;
			// getTopLpnStockByCurLpn throws otherwise.
			if(drExtLpnReg == null && drExtLpnStock == null){
				DataRow drTopLpnStock = this.getTopLpnStockByCurLpn(extLpn, orgCode);
				checkAttributeIsEqual(params, drTopLpnStock, drLpnStock, attributes);
			}

		}
	}

	/**
	 * 判断LPN是否重复扫描,重复扫描需要提示
	 * @param lpn
	 * @param innerLpnDataTable
	 */
	public void checkInnerLpnIsRepeat(String lpn, DataTable innerLpnDataTable) {
		// Linear scan of the listed rows; the first row whose lpn equals the scanned code raises
		// wms.msg.0299, and an empty table passes.
		for(DataRowImpl innerLpnRow : innerLpnDataTable.getRows()){
			if(lpn.equals(innerLpnRow.getString("lpn"))){
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0299", lpn));
			}
		}
	}

	/**
	 * 判断装箱的内部LPN 是否能装入外部LPN中
	 * @param params
	 *        必填参数【"org_code","ext_lpn","ext_lpn_type","inner_lpn_qrcode"】
	 */
	public DataRow checkInnerLpn(DataRow params) {
		// Entry point for each inner scan: resolves the code, refuses the outer itself and
		// repeats, records inner_lpn in params and dispatches by ext_lpn_type and the inner's
		// registration. A pack outer sends a registered pack inner to
		// checkInnerLpnIsPackForExtLpnIsPack and anything else to
		// checkInnerLpnIsSeqForExtLpnIsPack; a serial outer accepts serial inners only, via
		// checkInnerLpnIsSeqForExtLpnIsSeq. For a pack outer, params must already hold
		// lpn_use_type, lpn_crs_type and tag, which checkExtLpn stores.
		checkHelper.checkParams(params, new String[]{"org_code","ext_lpn","ext_lpn_type","inner_lpn_qrcode"},3L);
		String orgCode = params.getString("org_code");
		String message = "";

		DataRow result = new DataRowImpl();

		int extLpnType = params.getInt("ext_lpn_type");

		DataRow explainParams = new DataRowImpl();
		explainParams.setString("org_code", orgCode);
		explainParams.setString("lpn_qrcode",params.getString("inner_lpn_qrcode"));
		//解码出内部LPN
		String scanInnerLpn;
		// check_temp_inner_lpn lets checkBeforeSavePack replay a saved inner code without decoding
		// a QR code again.
		if(params.existsAndNotEmpty("check_temp_inner_lpn")){//直接使用传入的临时内部LPN
			scanInnerLpn = params.getString("check_temp_inner_lpn");
		}else {
			scanInnerLpn = bsIdQrcodeService.getLpn(explainParams);
		}
		// An inner equal to the outer is refused before any lookup.
		if(scanInnerLpn.equals(params.getString("ext_lpn"))){
			message = messageHelper.getAsFormat("wms.msg.1091", new Object[] {scanInnerLpn, params.getString("ext_lpn")});
			throw new BusinessException(message);
		}

		DataTable innerLpnDataTable =  new DataTable();
		if(params.existsAndNotEmpty("inner_lpn_data_table")) {
			innerLpnDataTable = params.getObject("inner_lpn_data_table",DataTable.class);
			//判断装箱内部LPN是否重复
			this.checkInnerLpnIsRepeat(scanInnerLpn, innerLpnDataTable);
		}

		params.setString("inner_lpn",scanInnerLpn);
		// 0:SN 1:为序列LPN ，2.为组合LPN
		int innerLpnType = 0;
		DataRow drInnerLpnReg = new DataRowImpl();
		drInnerLpnReg.setString("lpn", scanInnerLpn);
		drInnerLpnReg = checkHelper.checkData("bs_lpn_reg", drInnerLpnReg,0L);
		//LPN类型
		if(Integer.valueOf(2).equals(extLpnType)){//组合LPN 扫描装箱
			if(drInnerLpnReg != null && Integer.valueOf(2).equals(drInnerLpnReg.getInt("lpn_type"))){
				// The org check applies here only to registered pack inners; serial inners meet
				// their org check on their stock rows.
				if(!orgCode.equals(drInnerLpnReg.getString("org_code"))){
					message = checkHelper.getColumnStatNotOptMsg(drInnerLpnReg,"lpn","org_code");
					throw new BusinessException(message);
				}
				DataRow checkResult = this.checkInnerLpnIsPackForExtLpnIsPack(params, drInnerLpnReg);
				result.addAll(checkResult);
				innerLpnType = 2;

				result.setInt("lpn_use_type", drInnerLpnReg.getInt("lpn_use_type"));
			}else{
				DataRow checkResult = this.checkInnerLpnIsSeqForExtLpnIsPack(params);
				result.addAll(checkResult);
				innerLpnType = 1;
			}
		}else{
			//外部LPN是序列LPN,内部LPN只能为 序列LPN
			this.checkInnerLpnIsSeqForExtLpnIsSeq(params);
			innerLpnType = 1;
		}

		// lpn_type in the result is 2 for a registered pack inner and 1 otherwise; tag is copied
		// when params hold one.
		result.setInt("lpn_type", innerLpnType);
		if(params.existsAndNotEmpty("tag")){
			result.setInt("tag",params.getInt("tag"));
		}
		return result;
	}

	/**
	 * 外部LPN是序列LPN时,判断内部LPN是否可以装入
	 * @param params
	 */
	private void checkInnerLpnIsSeqForExtLpnIsSeq(DataRow params) {

		// Validates a serial inner for a serial outer through bs_sn_tree and stock. It refuses
		// nesting that would repeat or loop, decides whether the user must enter a quantity
		// (need_input_lpn_r_qty), finds the stock that represents the inner, its own row or its
		// top LPN's, and checks it with checkLpnStockAttribute. When no quantity entry is needed
		// it adds the row with that stock quantity; otherwise checkInputLpnRqty adds it later with
		// the entered quantity.
		checkHelper.checkParams(params, new String[]{"org_code","ext_lpn","inner_lpn"},3L);
		String message = "";

		String orgCode = params.getString("org_code");
		String extLpn = params.getString("ext_lpn");
		String innerLpn = params.getString("inner_lpn");
		boolean isTopLpn = false;
		/**容器的数量*/
		BigDecimal innerLpnQty = BigDecimal.ZERO;
		//校验树
		DataRow drExtLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(extLpn,orgCode);
		DataRow drInnerLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(innerLpn,orgCode);

		if(null != drExtLpnSnTree && null != drInnerLpnSnTree){
			String extLpnTopSnTreeNode = drExtLpnSnTree.getString("node_path").split("\\.")[1];
			long extLpnSnNodeLevel = drExtLpnSnTree.getLong("node_level");
			String innerLpnTopSnTreeNode = drInnerLpnSnTree.getString("node_path").split("\\.")[1];
			long innerLpnSnNodeLevel = drInnerLpnSnTree.getLong("node_level");

			if(extLpn.equals(drInnerLpnSnTree.getString("ext_lpn"))){
				message = messageHelper.getAsFormat("wms.msg.2028", innerLpn, extLpn);
				throw new BusinessException(message);
			}
			if(innerLpn.equals(drExtLpnSnTree.getString("ext_lpn"))){
				message = messageHelper.getAsFormat("wms.msg.0294",innerLpn);
				throw new BusinessException(message);
			}
			//内外部lpn 在同一树中
			if(extLpnTopSnTreeNode.equals(innerLpnTopSnTreeNode)){
				// In the same tree, an inner nearer the root than the outer gets the
				// contains-the-outer message and any other inner the same-tree message, so both
				// are refused.
				if(innerLpnSnNodeLevel < extLpnSnNodeLevel){//树的层级小，为装箱LPN的子节点
					message = messageHelper.getAsFormat("wms.msg.0294",innerLpn);
				}else {
					message = messageHelper.getAsFormat("wms.msg.1090",extLpn,innerLpn);
				}
				throw new BusinessException(message);
			}
		}

		//内部LPN的上层节点下存在多个子节点时,需要输入数量
		if(drInnerLpnSnTree != null ){
			String innerLpnTopTreeNode = drInnerLpnSnTree.getString("node_path").split("\\.")[1];
			DataRow querySnTree = new DataRowImpl();
			querySnTree.setString("sn_tree_node", innerLpnTopTreeNode);
			DataTable innerLpnTopSnChildTable = bsLpnCommonService.getChildSnTreeNodeForCurrentNode(querySnTree);
			String[] lpnRparentNodes = drInnerLpnSnTree.getString("node_path").split("\\.");
			boolean hasNearChildNode = false;
			for(int i = 1; i < lpnRparentNodes.length - 1; i++){
				long nearChildNodeNum  = 0;
				String snTreeNode = lpnRparentNodes[i];
				DataRow snTreeRow = (DataRow) innerLpnTopSnChildTable.stream().filter((dataRow) -> snTreeNode.equals(dataRow.getString("sn_tree_node")))
						.findFirst().orElse(new DataRowImpl());
				// Counts nodes of the top tree whose ext_lpn is this ancestor's LPN, that is, its
				// direct children.
				nearChildNodeNum = innerLpnTopSnChildTable.stream().filter((dataRow) ->
						dataRow.existsAndNotEmpty("ext_lpn") && snTreeRow.getString("lpn").equals(dataRow.getString("ext_lpn"))).count();
				if(nearChildNodeNum > 1){
					hasNearChildNode = true;
					break;
				}
			}
			if(hasNearChildNode){
				params.setString("need_input_lpn_r_qty","y");
			}
		}

		DataRow drInnerLpnReg = new DataRowImpl();
		drInnerLpnReg.setString("lpn", innerLpn);
		drInnerLpnReg = checkHelper.checkData("bs_lpn_reg", drInnerLpnReg,0L);

		//内部lpn库存
		DataRow drInnerLpnStock = new DataRowImpl();
		drInnerLpnStock.setString("org_code", orgCode);
		drInnerLpnStock.setString("lpn", innerLpn);
		drInnerLpnStock = checkHelper.checkData("bs_lpn_stock", drInnerLpnStock,140737488356352L);

		// Without a stock row the inner must be a child in some SN tree; its top LPN's stock is
		// then checked as a nested LPN and supplies the quantity.
		if(drInnerLpnStock == null){
			//内部LPN在有效的树中，选取最顶层来验证
			String querySnTree = "select 1 from bs_sn_tree where org_code = :org_code and lpn = :inner_lpn and ext_lpn is not null";
			if(!masterDaoHelper.hasData(querySnTree,params)){
				if(drInnerLpnReg != null && Integer.valueOf(2).equals(drInnerLpnReg.getInt("lpn_type"))){
					message = messageHelper.getAsFormat("wms.msg.0291",innerLpn);
				}else {
					message = checkHelper.getColumnUndefinedMsg(DataRowImpl.create().setString("lpn",innerLpn), new String[]{"lpn"});
				}
				throw new BusinessException(message);
			}else{
				DataRow drTopLpnStock = this.getTopLpnStockByCurLpn(innerLpn, orgCode);
				this.checkLpnStockAttribute(params,innerLpn,false,drTopLpnStock);
				innerLpnQty = drTopLpnStock.getNumeric("lpn_qty");
			}

		}else{
			// A stock row of lpn_type 2 is a pack, which a serial outer cannot take.
			if(Integer.valueOf(2).equals(drInnerLpnStock.getInt("lpn_type"))){
				message = messageHelper.getAsFormat("wms.msg.0291",innerLpn);
				throw new BusinessException(message);
			}

			// lpn_lock_type 3 is what saveInnerLpnDataForExtLpnIsSeq writes when a top LPN's
			// quantity reaches zero; such an inner must be in an SN tree and is represented by its
			// top LPN's stock.
			if(Integer.valueOf(3).equals(drInnerLpnStock.getInt("lpn_lock_type"))){//挂件LPN
				if(null == drInnerLpnSnTree){
					message = messageHelper.getAsFormat("wms.msg.0272",innerLpn);
					throw new BusinessException(message);
				}
				DataRow drTopLpnStock = this.getTopLpnStockByCurLpn(innerLpn, orgCode);
				this.checkLpnStockAttribute(params,innerLpn,drTopLpnStock.getString("lpn").equals(innerLpn),drTopLpnStock);
				innerLpnQty = drTopLpnStock.getNumeric("lpn_qty");
			}else{
				// An unlocked inner already hanging under another node is refused; a tree root is
				// checked through its tree's top stock, and an inner outside any tree through its
				// own stock.
				if(drInnerLpnSnTree != null){
					//已挂在其他LPN下的不能装入外部LPN中
					if(drInnerLpnSnTree.existsAndNotEmpty("ext_lpn")){
						message = messageHelper.getAsFormat("wms.msg.0272",innerLpn);
						throw new BusinessException(message);
					}
					DataRow drTopLpnStock = this.getTopLpnStockByCurLpn(innerLpn, orgCode);
					this.checkLpnStockAttribute(params,innerLpn,true,drTopLpnStock);
					innerLpnQty = drTopLpnStock.getNumeric("lpn_qty");
				}else{
					this.checkLpnStockAttribute(params,innerLpn,true,drInnerLpnStock);
					innerLpnQty = drInnerLpnStock.getNumeric("lpn_qty");
				}
				// Unlocked stock paths mark the added row with is_top_lpn y.
				isTopLpn = true;
			}
		}

		// Adding is skipped when need_input_lpn_r_qty is y, whether set just above or left in
		// params by an earlier call.
		if(params.notExistsOrIsEmpty("need_input_lpn_r_qty") || "n".equals(params.getString("need_input_lpn_r_qty"))) {
			//LPN通过所有的校验后加入缓存表中
			DataRow drInnerLpn = DataRowImpl.create()
					.setString("lpn", innerLpn)
					.setInt("lpn_type", 1)
					.setNumeric("lpn_qty", innerLpnQty);
			if(isTopLpn){
				drInnerLpn.setString("is_top_lpn", "y");
			}else{
				drInnerLpn.setString("is_top_lpn", "n");
			}
			this.addInnerLpn(params, drInnerLpn);
		}
	}

	/**
	 * 用于检查内部LPN库存数量是否足够
	 */
	public void checkInputLpnRqty(DataRow params){
		// Accepts the entered lpn_r_qty for inner_lpn, after checkNumberDataRow validates it, when
		// it does not exceed the stock of the inner's top LPN; e.g. a top quantity of 50 accepts
		// 50 and refuses 51. The added row carries the entered value as lpn_qty with is_top_lpn n,
		// and addInnerLpn then applies its per-top-LPN remaining check.
		checkHelper.checkParams(params, new String[]{"org_code","ext_lpn","inner_lpn","lpn_r_qty"},3L);
		String message = "";

		String orgCode = params.getString("org_code");
		String lpnR = params.getString("inner_lpn");
		BigDecimal lpnRqty = params.getNumeric("lpn_r_qty");
		checkHelper.checkNumberDataRow(params, "lpn_r_qty", messageHelper.getColumn("lpn_qty"), 512L);

		DataRow curLpnTopLpnStock = this.getTopLpnStockByCurLpn(lpnR, orgCode);
		String lpnOo = curLpnTopLpnStock.getString("lpn");
		BigDecimal lpnOoQty = curLpnTopLpnStock.getNumeric("lpn_qty");

		if(NumberUtils.greater(lpnRqty,lpnOoQty)){
			message = messageHelper.getAsFormat("wms.msg.0621",lpnR,lpnOo,lpnOoQty);
			throw new BusinessException(message);
		}

		//LPN通过所有的校验后加入缓存表中
		DataRow drInnerLpn = DataRowImpl.create()
				.setString("lpn", lpnR)
				.setInt("lpn_type", 1)
				.setNumeric("lpn_qty", lpnRqty)
				.setString("is_top_lpn", "n");
		this.addInnerLpn(params, drInnerLpn);

	}

    /**
     * 根据当前LPN先找到生命周期节点，再找到生命周期表LPN，再跟根据生命周期表LPN去找最顶层的LPN
     * 
     * @param curLpn 当前LPN
     * @param orgCode 货主
     * @return 最顶层LPN的库存
     */
    public DataRow getTopLpnStockByCurLpn(String curLpn, String orgCode) {
        // Returns the stock row representing curLpn: its own bs_lpn_stock row when it has no SN
        // node, otherwise the stock of the LPN on the root node of its tree. It throws a
        // BusinessException instead of returning null when the needed tree or stock row is
        // missing, so callers use the result directly.
        String message = "";
        DataRow drTopLpnStock = new DataRowImpl();
        DataRow drInnerLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(curLpn, orgCode);
        if (drInnerLpnSnTree == null) {
            drTopLpnStock.setString("lpn", curLpn);
            drTopLpnStock = checkHelper.checkData("bs_lpn_stock", drTopLpnStock, 0L);
            if (drTopLpnStock == null) {
                message = checkHelper.getColumnUndefinedMsg(DataRowImpl.create().setString("lpn", curLpn), "lpn");
                throw new BusinessException(message);
            }
        } else {
            // The root node is the second element of node_path split on dots, as elsewhere in this
            // class.
            String topSnTreeNode = drInnerLpnSnTree.getString("node_path").split("\\.")[1];
            DataRow drTopSnTree = new DataRowImpl();
            drTopSnTree.setString("sn_tree_node", topSnTreeNode);
            drTopSnTree = checkHelper.checkData("bs_sn_tree", drTopSnTree, 0L);
            if (drTopSnTree == null) {
                message = messageHelper.getAsFormat("wms.msg.0272", curLpn);
                throw new BusinessException(message);
            }
            drTopLpnStock.setString("lpn", drTopSnTree.getString("lpn"));
            drTopLpnStock = checkHelper.checkData("bs_lpn_stock", drTopLpnStock, 140737488355328L);
            if (drTopLpnStock == null) {
                message = messageHelper.getAsFormat("wms.msg.0272", curLpn);
                throw new BusinessException(message);
            }
        }
        return drTopLpnStock;
    }

    /**
     * 根据传入的参数，校验是否与最顶层LPN的库存属性相同
     * 
     * @param params 调用参数
     * @param extLpnOrTreeLpnStock 最顶层LPN的库存属性
     * @param innerLpnStock 子LPN的库存属性
     * @param attributes 待检查库存属性
     */
    private void checkAttributeIsEqual(DataRow params, DataRow extLpnOrTreeLpnStock, DataRow innerLpnStock,
            String[] attributes) {

        // Requires each listed attribute to be equal in both rows: a value on one side only, or
        // two different values, raises wms.msg.0293 naming the inner row's lpn and the column,
        // while two nulls pass. For a serial outer (ext_lpn_type 1) it also compares the
        // lpnattr_type 1 value in bs_lpn_attr for both lpn_ids, requiring both absent or both
        // present and equal.
        String message = "";

        for (String attribute : attributes) {
            if ((extLpnOrTreeLpnStock.getObject(attribute) == null && innerLpnStock.getObject(attribute) != null)
                    && (!innerLpnStock.getObject(attribute).equals(extLpnOrTreeLpnStock.getObject(attribute)))) {
                message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getObject("lpn"),
                        messageHelper.get("column." + attribute));
                throw new BusinessException(message);
            }
            if ((extLpnOrTreeLpnStock.getObject(attribute) != null && innerLpnStock.getObject(attribute) == null)
                    && (!extLpnOrTreeLpnStock.getObject(attribute).equals(innerLpnStock.getObject(attribute)))) {
                message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getObject("lpn"),
                        messageHelper.get("column." + attribute));
                throw new BusinessException(message);
            }
            if ((extLpnOrTreeLpnStock.getObject(attribute) != null && innerLpnStock.getObject(attribute) != null)
                    && (!extLpnOrTreeLpnStock.getObject(attribute).equals(innerLpnStock.getObject(attribute)))) {
                message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getObject("lpn"),
                        messageHelper.get("column." + attribute));
                throw new BusinessException(message);
            }
        }

        // The bs_lpn_attr comparison is skipped for pack outers, since only ext_lpn_type 1 reaches
        // it.
        if (1 == params.getInt("ext_lpn_type")) {
            DataRow extLpnOrTreeLpnAttrParams = new DataRowImpl();
            extLpnOrTreeLpnAttrParams.setString("lpn_id", extLpnOrTreeLpnStock.getString("lpn_id"));
            String queryLpnAttr = "select lpn_id, lpnattr_type, lpnattr_value from bs_lpn_attr where lpn_id = :lpn_id and lpnattr_type = 1";
            extLpnOrTreeLpnAttrParams = masterDaoHelper.selectOne(queryLpnAttr, extLpnOrTreeLpnAttrParams);
            DataRow innerLpnAttrParams = new DataRowImpl();
            innerLpnAttrParams.setString("lpn_id", innerLpnStock.getString("lpn_id"));
            innerLpnAttrParams = masterDaoHelper.selectOne(queryLpnAttr, innerLpnAttrParams);
            // 最顶层LPN存在RMA码，其他内部LPN必须存在相同RMA码
            if (null != extLpnOrTreeLpnAttrParams) {
                if (null == innerLpnAttrParams) {
                    message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getString("lpn"),
                            messageHelper.get("column.rma_code"));
                    throw new BusinessException(message);
                }
                if (!extLpnOrTreeLpnAttrParams.getString("lpnattr_value").equals(innerLpnAttrParams.getString("lpnattr_value"))) {
                    message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getString("lpn"),
                            messageHelper.get("column.rma_code"));
                    throw new BusinessException(message);
                }
            } else {
                // 最顶层LPN不存在RMA码，其他内部LPN也不能存在RMA码
                if (null != innerLpnAttrParams) {
                    message = messageHelper.getAsFormat("wms.msg.0293", innerLpnStock.getString("lpn"),
                            messageHelper.get("column.rma_code"));
                    throw new BusinessException(message);
                }
            }
        }
    }

    /**
     * 校验被拆解大箱LPN
     * 
     * @param params 参数 org_code：货主
     *        old_pack_lpn：被拆解大箱LPN
     */
    public void checkOldPackLpn(DataRow params) {

        // Validates one more old pack for the pack-change flow and appends it to
        // old_pack_lpn_data_table, creating the table on the first call. Later calls refuse
        // duplicates, ask the client to confirm when the LPN shares a tree root with one already
        // listed, and require the same source field as the first listed pack.
        // oldPackLpnCommonCheck does the per-LPN work and updates tag in params, so all old packs
        // must share one source kind.
        checkHelper.checkParams(params, new String[] {"org_code", "old_pack_lpn"}, 3L);

        String oldPackLpn = params.getString("old_pack_lpn");
        String message = "";

        // Tag 0 lets the first old pack fix the source kind.
        if (params.notExistsOrIsEmpty("tag")) {
            params.setInt("tag", 0);
        }

        DataTable oldPackLpnDataTable = new DataTable();
        if (params.existsAndNotEmpty("old_pack_lpn_data_table")) {
            oldPackLpnDataTable = params.getObject("old_pack_lpn_data_table", DataTable.class);
            // 判断是否有重复的被拆解大箱
            boolean isExist = oldPackLpnDataTable.stream()
                    .anyMatch(dataRow -> oldPackLpn.equals(dataRow.getString("lpn")));
            if (isExist) {
                message = messageHelper.getAsFormat("wms.msg.0696",
                        new Object[] {messageHelper.get("column.pack_lpn"), oldPackLpn});
                throw new BusinessException(message);
            }

            // 已录入的被拆解大箱按根节点分组
            Map<String, List<DataRowImpl>> rootNodeGroup = oldPackLpnDataTable.stream()
                    .collect(Collectors.groupingBy(dataRow -> dataRow.getString("root_node")));

            // 解绑校验
                DataRow drOldPackLpn = oldPackLpnCommonCheck(params);
                // Listed packs are grouped by the root_node that oldPackLpnCommonCheck stored, so
                // a pack in the same tree as the current one is found by key.
                String curLpn = drOldPackLpn.getString("lpn");
                String curRootNode = drOldPackLpn.getString("root_node");
                long curNodeLevel = drOldPackLpn.getLong("node_level");


                // 存在同样的外部LPN的情况，加一道二次确认
                if (rootNodeGroup.containsKey(curRootNode)) {
                    // Skipped once params carry confirm_remove_pack y; otherwise a
                    // ClientConfirmException keyed confirm_remove_pack is raised.
                    boolean isConfirm = params.existsAndNotEmpty("confirm_remove_pack") && "y".equals(params.getString("confirm_remove_pack"));
                    if (!isConfirm) {
                        // 找出外部LPN和内部LPN
                        List<DataRowImpl> sameRootLpnTreeList = rootNodeGroup.get(curRootNode);
                        // 找出外部LPN，层级必定比当前LPN小
                        List<DataRowImpl> extLpnList = sameRootLpnTreeList.stream()
                                .filter(drLpnTree -> drLpnTree.getLong("node_level") < curNodeLevel)
                                .collect(Collectors.toList());

                        // A listed pack at a smaller node_level is taken as the outer one; e.g.
                        // listed P at level 1 and current C at level 2 name P and C, while a
                        // current pack at level 0 names itself as outer and the group's first
                        // entry as inner.
                        String extLpn = "";
                        String innerLpn = "";
                        if (CollectionUtils.isEmpty(extLpnList)) {
                            // 当前LPN为外部LPN
                            extLpn = curLpn;
                            innerLpn = sameRootLpnTreeList.get(0).getString("lpn");
                        } else {
                            // 当前LPN为内部LPN
                            extLpn = extLpnList.get(0).getString("lpn");
                            innerLpn = curLpn;
                        }

                        // 提示已经存在了
                        message = messageHelper.getAsFormat("wms.msg.2039", extLpn, innerLpn);
                        throw new ClientConfirmException("confirm_remove_pack", message);
                    }
                }


                // 品质校验，取第一个LPN和当前LPN的品质相比较，不一致就报错
                DataRow drFirstInnerLpn = oldPackLpnDataTable.get(0);
                // Compares by the tag oldPackLpnCommonCheck just set; the first entry holds the
                // store, document or transfer field for that tag.
                checkInnerLpnAttributeEqual(params, drOldPackLpn, drFirstInnerLpn);

                // 添加被拆解大箱的信息
                oldPackLpnDataTable.add((DataRowImpl) drOldPackLpn);


        } else {
            // 普通被拆解大箱校验
            DataRow drOldPackLpn = oldPackLpnCommonCheck(params);
            oldPackLpnDataTable.add((DataRowImpl) drOldPackLpn);
            params.setObject("old_pack_lpn_data_table", oldPackLpnDataTable);
        }

    }

    private DataRow oldPackLpnCommonCheck(DataRow params) {
        // Checks one old pack and returns its bs_lpn_tree row extended with lpn_crs_type,
        // root_node and the source field for its tag. The pack must be a type 2 registration of
        // this org with a tree row; its contents come from stock, receiving and transfer rows when
        // lpn_loc_stat is 1 and from bs_mn_lpn otherwise. Contents must resolve to one store or
        // document and agree with the tag in params, which is then set to the kind found.
        checkHelper.checkParams(params, new String[] {"org_code", "old_pack_lpn", "tag"}, 3L);

        String orgCode = params.getString("org_code");
        String oldPackLpn = params.getString("old_pack_lpn");
        int tag = params.getInt("tag");
        String message = "";

        DataRow bsLpnRegData = new DataRowImpl();
        bsLpnRegData.setString("lpn", oldPackLpn);
        bsLpnRegData = checkHelper.checkData("bs_lpn_reg", bsLpnRegData, 1L);
        if (!orgCode.equals(bsLpnRegData.getString("org_code"))) {
            message = checkHelper.getColumnStatNotOptMsg(bsLpnRegData, "lpn", "org_code");
            throw new BusinessException(message);
        }
        if (bsLpnRegData.getInt("lpn_type") != 2) {
            message = checkHelper.getColumnStatNotOptMsg(bsLpnRegData, "lpn", "lpn_type");
            throw new BusinessException(message);
        }

        int lpnCrsType = bsLpnRegData.getInt("lpn_crs_type");

        String packLpnMsg = messageHelper.get("column.pack_lpn");
        String oldPackLpnMsg = messageHelper.get("column.old_pack_lpn");

        DataRow drOldPackLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(oldPackLpn, orgCode);
        if (null == drOldPackLpnTree) {
            message = messageHelper.getAsFormat("wms.msg.0615", oldPackLpn);
            throw new BusinessException(message);
        }

        drOldPackLpnTree.setInt("lpn_crs_type", lpnCrsType);
        // root_node is the top node of the pack's tree, e.g. '.R.P.' gives R; checkOldPackLpn
        // groups on it.
        drOldPackLpnTree.setString("root_node", drOldPackLpnTree.getString("node_path").split("\\.")[1]);

        // 查询入库对应单据数据的参数
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        // 与内部LPN关联的大箱LPN都是以父节点的节点路径作为前缀，例如.BL000000000001.BL000000000002.BL000000000003.PN00000000000001.
        String nodePathLike = drOldPackLpnTree.getString("node_path") + "%";
        queryParams.setString("node_path_like", nodePathLike);

        DataTable oldPackLpnTable = new DataTable();

        if (bsLpnRegData.getInt("lpn_loc_stat") == 1) {

            // 库存
            String queryStock = getBaseLpnStockSql().toString().replace("%s", "a.org_code, a.lpn_id, a.store_code, a.mtrl_code \n");
            oldPackLpnTable = masterDaoHelper.select(queryStock, queryParams);
            if (oldPackLpnTable.isNotEmpty()) {
                // All stock under the old pack must sit in one store.
                List<String> diffStoreCodeList = oldPackLpnTable.stream().map(drLpnStock -> drLpnStock.getString("store_code")).distinct().collect(Collectors.toList());
                if (diffStoreCodeList.size() > 1) {
                    message = messageHelper.getAsFormat("wms.msg.0692", packLpnMsg, oldPackLpn);
                    throw new BusinessException(message);
                }
                String curStoreCode = diffStoreCodeList.get(0);

                // A tag fixed earlier as anything but stock refuses this pack; e.g. a first pack
                // tagged 3 makes a stock-holding second pack fail here.
                if ((tag != 0) && (tag != 1)) {
                    message = messageHelper.getAsFormat("wms.msg.0687", oldPackLpnMsg, oldPackLpn, curStoreCode, oldPackLpnMsg);
                    throw new BusinessException(message);
                }

                checkStorePower(orgCode, curStoreCode);

                Set<String> mtrlCodes = new HashSet<>(16);
                // old_pack_lpn on each row makes the lock message name the old pack; materials are
                // gathered for one permission call.
                oldPackLpnTable.forEach(drLpnStock -> {
                    drLpnStock.setString("old_pack_lpn", oldPackLpn);
                    // 货品状态锁校验
                    checkLpnIdIsTsLock(drLpnStock);
                    mtrlCodes.add(drLpnStock.getString("mtrl_code"));
                });
                checkUserMtrlPower(params, new ArrayList<>(mtrlCodes));
                params.setInt("tag", 1);
                drOldPackLpnTree.setString("store_code", curStoreCode);
                return drOldPackLpnTree;
            }

            // 退货入库单
            StringBuilder queryRoBuilder = getBaseLpnRoSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n")
                    .append(" and x.org_code = :org_code and x.node_path like :node_path_like) \n");
            String queryRo = queryRoBuilder.toString().replace("%s", "distinct a.ro_code, a.ro_lpn_stat, a.mtrl_code \n");
            oldPackLpnTable = masterDaoHelper.select(queryRo, queryParams);
            if (oldPackLpnTable.isNotEmpty()) {
                // Distinct order, status and material must give a single row.
                if (oldPackLpnTable.size() > 1) {
                    message = messageHelper.getAsFormat("wms.msg.0693", packLpnMsg, oldPackLpn);
                    throw new BusinessException(message);
                }

                String curRoCode = oldPackLpnTable.get(0).getString("ro_code");
                String curMtrlCode = oldPackLpnTable.get(0).getString("mtrl_code");
                int curRoLpnStat = oldPackLpnTable.get(0).getInt("ro_lpn_stat");

                if (((tag != 0) && (tag != 3))) {
                    message = messageHelper.getAsFormat("wms.msg.0689", oldPackLpnMsg, oldPackLpn, curRoCode, curMtrlCode, oldPackLpnMsg);
                    throw new BusinessException(message);
                }
                params.setInt("tag", 3);
                drOldPackLpnTree.setString("ro_code", curRoCode);
                drOldPackLpnTree.setString("mtrl_code", curMtrlCode);
                drOldPackLpnTree.setInt("ro_lpn_stat", curRoLpnStat);
                return drOldPackLpnTree;
            }

            // 完工入库单
            StringBuilder queryCfmBuilder = getBaseLpnCfmSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n")
                    .append(" and x.org_code = :org_code and x.node_path like :node_path_like) ");
            String queryCfm = queryCfmBuilder.toString().replace("%s", "distinct a.scfm_code, b.mtrl_code \n");
            oldPackLpnTable = masterDaoHelper.select(queryCfm, queryParams);
            if (oldPackLpnTable.isNotEmpty()) {
                if (oldPackLpnTable.size() > 1) {
                    message = messageHelper.getAsFormat("wms.msg.0694", packLpnMsg, oldPackLpn);
                    throw new BusinessException(message);
                }
                String curScfmCode = oldPackLpnTable.get(0).getString("scfm_code");
                if ((tag != 0) && (tag != 4)) {
                    message = messageHelper.getAsFormat("wms.msg.0690", oldPackLpnMsg, oldPackLpn, curScfmCode, oldPackLpnMsg);
                    throw new BusinessException(message);
                }

                params.setInt("tag", 4);
                drOldPackLpnTree.setString("scfm_code", curScfmCode);
                return drOldPackLpnTree;
            }

            // oldPackLpnTable is the empty transfer result at this point, so a pack with no stock,
            // receiving or transfer contents is refused.
            if (oldPackLpnTable.isEmpty()) {
                message = messageHelper.getAsFormat("wms.msg.0006", packLpnMsg, oldPackLpn);
                throw new BusinessException(message);
            }
        } else {
            String queryMn = getBaseLpnMnSql().toString();
            oldPackLpnTable = masterDaoHelper.select(queryMn, queryParams);
            if (oldPackLpnTable.isEmpty()) {
                message = messageHelper.getAsFormat("wms.msg.0006", packLpnMsg, oldPackLpn);
                throw new BusinessException(message);
            }
            int mnSrcType = oldPackLpnTable.get(0).getInt("mn_src_type");
            
            if (oldPackLpnTable.size() > 1) {
                if (2 == mnSrcType) {
                    message = messageHelper.getAsFormat("wms.msg.0691", packLpnMsg, oldPackLpn, messageHelper.get("wms.msg.1103"));
                }else {
                    message = messageHelper.getAsFormat("wms.msg.0691", packLpnMsg, oldPackLpn, messageHelper.get("wms.msg.1148"));
                }
                throw new BusinessException(message);
            }
            
            String curMnCode = oldPackLpnTable.get(0).getString("mn_code");

            if ((tag != 0) && (tag != 2)) {
                if (2 == mnSrcType) {
                    message = messageHelper.getAsFormat("wms.msg.0688", oldPackLpnMsg, oldPackLpn, messageHelper.getColumn("mo_code"), curMnCode, oldPackLpnMsg);
                } else {
                    message = messageHelper.getAsFormat("wms.msg.0688", oldPackLpnMsg, oldPackLpn, messageHelper.getColumn("doc_code"), curMnCode, oldPackLpnMsg);
                }

                throw new BusinessException(message);
            }

            // A single document with any lpn_mp_stat 2 line cannot be taken apart.
            if (oldPackLpnTable.get(0).getInt("ld_flg") == 1) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0695", packLpnMsg, oldPackLpn));
            }
            params.setInt("tag", 2);
            drOldPackLpnTree.setInt("mn_src_type", mnSrcType);
            drOldPackLpnTree.setString("mn_code", curMnCode);
        }

        return drOldPackLpnTree;
    }

    /**
     *
     * 检查新的包装箱或栈板<br>
     * @param params
     *      org_code:String 机构编码
     *      tag:int 标识   0-混合，1-库存，2-物料需求，3-收货单，4-入库指令单
     *      old_pack_lpn_data_table:DataTable 旧包装箱或栈板（DS）<br/>
     *      -- ##: pack_lpn_tree
     *      new_pack_lpn:String 新包装箱或栈板条码
     */
    public void checkNewPackLpn(DataRow params){
        // Validates the target of the pack-change flow: a type 2 registration of this org that is
        // not one of the old packs. When it already has contents, they are looked up in the order
        // stock, receiving, transfer, bs_mn_lpn; the first kind found must resolve to one store or
        // document and agree with the tag fixed by the old packs. Each successful path ends in
        // checkNewPackAndInnerLpnMtrlRelation.
        checkHelper.checkParams(params, new String[]{"org_code", "tag", "old_pack_lpn_data_table", "new_pack_lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String newPackLpn = params.getString("new_pack_lpn");
        int tag = params.getInt("tag");

        DataTable oldPackLpnTreeDataTable = params.getObject("old_pack_lpn_data_table", DataTable.class);

        String message = "";
        String oldPackLpnMsg = messageHelper.get("column.old_pack_lpn");
        String newPackLpnMsg = messageHelper.get("column.new_pack_lpn");

        DataRow newPackLpnRegData = new DataRowImpl();
        newPackLpnRegData.setString("lpn", newPackLpn);
        newPackLpnRegData = checkHelper.checkData("bs_lpn_reg", newPackLpnRegData, 1L);

        if(!orgCode.equals(newPackLpnRegData.getString("org_code"))){
            message = checkHelper.getColumnStatNotOptMsg(newPackLpnRegData, "lpn", "org_code");
            throw new BusinessException(message);
        }
        if(newPackLpnRegData.getInt("lpn_type") != 2){
            message = checkHelper.getColumnStatNotOptMsg(newPackLpnRegData, "lpn", "lpn_type");
            throw new BusinessException(message);
        }
        // Each listed old pack row is a tree row from oldPackLpnCommonCheck, so its lpn is
        // compared with the new pack code.
        boolean isSame = oldPackLpnTreeDataTable.stream().anyMatch(dataRow -> dataRow.getString("lpn").equals(newPackLpn));
        if(isSame){
            message = messageHelper.getAsFormat("wms.msg.0697", newPackLpnMsg, oldPackLpnMsg, newPackLpn);
            throw new BusinessException(message);
        }

        DataRow newPackLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(newPackLpn, orgCode);
        // No tree row means the new pack is empty; only the material and nesting rules remain to
        // check.
        if(newPackLpnTreeRow == null){
            // 新包装箱或栈板无包容物
            checkNewPackAndInnerLpnMtrlRelation(params, newPackLpnRegData);
        }else{
            DataTable newPackLpnTable = new DataTable();
            DataRow queryParams = new DataRowImpl();
            queryParams.setString("org_code", orgCode);
            queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
            String nodePathLike = newPackLpnTreeRow.getString("node_path") + "%";
            queryParams.setString("node_path_like", nodePathLike);

            // 获取现有库存
            String queryStock = getBaseLpnStockSql().toString().replace("%s", "a.org_code, a.lpn_id, a.store_code, a.mtrl_code \n");
            newPackLpnTable = masterDaoHelper.select(queryStock,queryParams);
            if(newPackLpnTable.isNotEmpty()){
                List<String> diffStoreCodeList = newPackLpnTable.stream().map(drLpnStock -> drLpnStock.getString("store_code")).distinct().collect(Collectors.toList());
                if(diffStoreCodeList.size() > 1){
                    message = messageHelper.getAsFormat("wms.msg.0692", newPackLpnMsg, newPackLpn);
                    throw new BusinessException(message);
                }else{
                    String curStoreCode = diffStoreCodeList.get(0);
                    if(tag != 0 && tag != 1){
                        message = messageHelper.getAsFormat("wms.msg.0687", newPackLpnMsg, newPackLpn, curStoreCode, oldPackLpnMsg);
                        throw new BusinessException(message);
                    }else{
                        this.checkStorePower(orgCode,curStoreCode);

                        // new_pack_lpn on each stock row makes checkLpnIdIsTsLock name the new
                        // pack in its message.
                        newPackLpnTable.forEach(drLpnStock -> {
                            drLpnStock.setString("new_pack_lpn",newPackLpn);
                            checkLpnIdIsTsLock(drLpnStock);
                        });
                        checkNewPackAndInnerLpnMtrlRelation(params, newPackLpnRegData);
                        return;
                    }
                }
            }
            // 获取收货单
            StringBuilder queryRoBuilder = this.getBaseLpnRoSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryRoBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like) \n");
            String queryRo = queryRoBuilder.toString().replace("%s","distinct a.ro_code, a.ro_lpn_stat, a.mtrl_code");
            newPackLpnTable = masterDaoHelper.select(queryRo,queryParams);
            if(newPackLpnTable.isNotEmpty()){
                if(newPackLpnTable.size() > 1){
                    message = messageHelper.getAsFormat("wms.msg.0693", newPackLpnMsg, newPackLpn);
                    throw new BusinessException(message);
                }else{
                    String curRoCode = newPackLpnTable.get(0).getString("ro_code");
                    String curMtrlCode = newPackLpnTable.get(0).getString("mtrl_code");
                    if(tag != 0 && tag != 3){
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0689",newPackLpnMsg,newPackLpn,curRoCode,curMtrlCode,oldPackLpnMsg));
                    }else{
                        checkNewPackAndInnerLpnMtrlRelation(params,newPackLpnRegData);
                        return;
                    }
                }
            }
            // 获取入库指令单
            StringBuilder queryCfmBuilder = this.getBaseLpnCfmSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryCfmBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like) ");
            String queryCfm = queryCfmBuilder.toString().replace("%s","distinct a.scfm_code, b.mtrl_code \n");
            newPackLpnTable = masterDaoHelper.select(queryCfm,queryParams);
            if(newPackLpnTable.isNotEmpty()){
                if(newPackLpnTable.size() > 1){
                    message = messageHelper.getAsFormat("wms.msg.0694", newPackLpnMsg, newPackLpn);
                    throw new BusinessException(message);
                }else{
                    String curScfmCode = newPackLpnTable.get(0).getString("scfm_code");
                    if(tag != 0 && tag != 4){
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0690", newPackLpnMsg, newPackLpn, curScfmCode, oldPackLpnMsg));
                    }else{
                        checkNewPackAndInnerLpnMtrlRelation(params,newPackLpnRegData);
                        return;
                    }
                }
            }
            // 获取物料需求
            String queryMn = this.getBaseLpnMnSql().toString();
            newPackLpnTable = masterDaoHelper.select(queryMn,queryParams);
            if(newPackLpnTable.isNotEmpty()){
                int mnSrcType = newPackLpnTable.get(0).getInt("mn_src_type");
                if(newPackLpnTable.size() > 1){
                    if(2 == mnSrcType){
                        message = messageHelper.getAsFormat("wms.msg.0691", newPackLpnMsg, newPackLpn, messageHelper.get("wms.msg.1103"));
                    }else{
                        message = messageHelper.getAsFormat("wms.msg.0691", newPackLpnMsg, newPackLpn, messageHelper.get("wms.msg.1148"));
                    }
                    throw new BusinessException(message);
                }else{
                    String curMnCode = newPackLpnTable.get(0).getString("mn_code");
                    if(tag != 0 && tag != 2){
                        if(2 == mnSrcType){
                            message = messageHelper.getAsFormat("wms.msg.0688",newPackLpnMsg, newPackLpn, messageHelper.getColumn("mo_code"), curMnCode, oldPackLpnMsg);
                        }else{
                            message = messageHelper.getAsFormat("wms.msg.0688",newPackLpnMsg, newPackLpn, messageHelper.getColumn("doc_code"), curMnCode, oldPackLpnMsg);
                        }
                        throw new BusinessException(message);
                    }else{
                        if(newPackLpnTable.get(0).getInt("ld_flg") == 1){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0695",newPackLpnMsg, newPackLpn));
                        }
                        checkNewPackAndInnerLpnMtrlRelation(params,newPackLpnRegData);
                        return;
                    }
                }
            }
            // Reached when the new pack has a tree row but none of the four queries found
            // contents.
            checkNewPackAndInnerLpnMtrlRelation(params, newPackLpnRegData);
        }
    }

    /**
     * 校验新包装箱或栈板和包容物的物料关系
     * @param params
     *      org_code:String 机构编码
     *      tag:int 标识   0-混合，1-库存，2-物料需求，3-收货单，4-入库指令单
     *      old_pack_lpn_data_table:DataTable 旧包装箱或栈板（DS）<br/>
     *      -- ##: pack_lpn_tree
     *      new_pack_lpn:String 新包装箱或栈板条码
     * @param newPackLpnRegRow 新包装箱或栈板数据行
     */
    private void checkNewPackAndInnerLpnMtrlRelation(DataRow params, DataRow newPackLpnRegRow){
        // Checks material and nesting rules between the new pack and the old packs' contents. The
        // contents query depends on tag: stock for 0 or 1, bs_mn_lpn grouped with material for 2,
        // receiving lines for 3, transfer lines for 4. Each old pack's first content row must
        // match the first old pack through checkInnerLpnAttributeEqual and must pass
        // checkPackAndChildExtLpnRelation; then lpn_nest_type, the new pack's own contents,
        // lpn_crs_type 2 (one material) and lpn_crs_type 3 (only materials in bs_lpn_reg_mtrl) are
        // enforced over all collected materials.
        checkHelper.checkParams(params, new String[]{"org_code", "tag", "old_pack_lpn_data_table", "new_pack_lpn"}, 3L);
        String message = "";
        String orgCode = params.getString("org_code");
        String newPackLpn = params.getString("new_pack_lpn");
        int tag = params.getInt("tag");

        DataTable oldPackLpnDataTable = params.getObject("old_pack_lpn_data_table", DataTable.class);

        List<String> allMtrlCodeList = new ArrayList<>();

        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        // 获取现有库存
        String queryPackMtrlSql = getBaseLpnStockSql().toString().replace("%s","distinct store_code, mtrl_code");
        // Tag 0 keeps the stock query, so a pack change with no fixed kind is checked against
        // stock contents.
        if(tag == 2){
            // 获取物料需求
            StringBuilder query = new StringBuilder();
            query.append(" select b.mn_code, b.mn_src_type, b.mtrl_code, max(case when b.lpn_mp_stat = 2 then 1 else 0 end) ld_flg \n");
            query.append(" from bs_lpn_stock a\n");
            query.append(" inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id = b.lpn_id \n");
            query.append(" where exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            query.append(" and x.org_code = :org_code and x.node_path like :node_path_like) \n");
            query.append(" and a.loc_stat = 2 and b.mn_out_date between :before_date and :after_date \n");
            query.append(" and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code, b.mn_src_type, b.mtrl_code\n");
            queryPackMtrlSql = query.toString();
        }
        if(tag == 3){
            // 获取收货单
            StringBuilder queryRoBuilder = this.getBaseLpnRoSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryRoBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like)");
            queryPackMtrlSql = queryRoBuilder.toString().replace("%s","distinct a.ro_code, a.ro_lpn_stat, a.mtrl_code \n");
        }
        if(tag == 4){
            // 获取入库指令单
            StringBuilder queryCfmBuilder = this.getBaseLpnCfmSql().append(" and exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n");
            queryCfmBuilder.append(" and x.org_code = :org_code and x.node_path like :node_path_like)");
            queryPackMtrlSql = queryCfmBuilder.toString().replace("%s","distinct a.scfm_code, b.mtrl_code \n");
        }

        DataRow checkParams = new DataRowImpl();
        // 验证旧包装箱或栈板和新包装箱或栈板的关系
        checkParams.setString("ext_lpn",newPackLpn);

        // drFirstOldPackLpn is the stored tree row carrying the source field set by
        // oldPackLpnCommonCheck, so comparisons use that stored field.
        DataRow drFirstOldPackLpn = oldPackLpnDataTable.get(0);
        for (DataRowImpl drOldPackLpn : oldPackLpnDataTable.getRows()) {
            String oldPackLpn = drOldPackLpn.getString("lpn");
            String oldPackLpnNodePath = drOldPackLpn.getString("node_path");

            DataRow childPackLpnParams = new DataRowImpl();
            childPackLpnParams.setString("node_path",oldPackLpnNodePath);

            String nodePathLike = oldPackLpnNodePath + "%";
            // queryParams is reused: node_path_like is overwritten for each old pack and once more
            // for the new pack.
            queryParams.setString("node_path_like",nodePathLike);
            DataTable oldPackLpnTable = masterDaoHelper.select(queryPackMtrlSql,queryParams);

            // The first content row stands for the pack, with org_code and lpn set so messages
            // name the pack.
            DataRow drCurOldPackLpn = oldPackLpnTable.get(0);
            drCurOldPackLpn.setString("org_code", orgCode);
            drCurOldPackLpn.setString("lpn", oldPackLpn);
            this.checkInnerLpnAttributeEqual(params, drCurOldPackLpn, drFirstOldPackLpn);

            // Materials from all old packs are gathered with duplicates kept.
            allMtrlCodeList.addAll(oldPackLpnTable.stream().map(dataRow -> dataRow.getString("mtrl_code")).collect(Collectors.toList()));

            checkParams.setString("child_ext_lpn",oldPackLpn);
            // ext_lpn names the new pack and child_ext_lpn the old one for
            // checkPackAndChildExtLpnRelation.
            bsLpnCommonService.checkPackAndChildExtLpnRelation(checkParams);
        }

        int lpnCrsType = newPackLpnRegRow.getInt("lpn_crs_type");
        int lpnNestType = newPackLpnRegRow.getInt("lpn_nest_type");
        // lpn_nest_type 0 and 1 refuse nesting; other values let the packs go inside.
        if(0 == lpnNestType){
            message = checkHelper.getColumnStatNotOptMsg(newPackLpnRegRow, "lpn", "lpn_nest_type");
            throw new BusinessException(message);
        }else if(1 == lpnNestType){
            message = messageHelper.getAsFormat("bs.msg.0500", newPackLpn);
            throw new BusinessException(message);
        }else{
            boolean newPackLpnIsNotEmpty = false;
            DataRow newPackLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(newPackLpn, orgCode);
            List<String> newPackLpnMtrlCodes = new ArrayList<>();
            if (newPackLpnTreeRow != null) {
                String nodePathLike = newPackLpnTreeRow.getString("node_path") + "%";
                queryParams.setString("node_path_like", nodePathLike);
                DataTable newPackLpnTable = masterDaoHelper.select(queryPackMtrlSql, queryParams);
                if (newPackLpnTable.isNotEmpty()) {
                    newPackLpnIsNotEmpty = true;
                    DataRow drNewPackLpn = newPackLpnTable.get(0);
                    drNewPackLpn.setString("org_code", orgCode);
                    drNewPackLpn.setString("lpn", newPackLpn);
                    // is_check_new_pack_lpn y switches mismatch wording to name the new pack and
                    // is removed right after, so later checks on the same params use the old-pack
                    // wording.
                    params.setString("is_check_new_pack_lpn", "y");
                    this.checkInnerLpnAttributeEqual(params, drNewPackLpn, drFirstOldPackLpn);
                    params.remove("is_check_new_pack_lpn");
                }
                newPackLpnMtrlCodes = newPackLpnTable.stream().map(dataRow -> dataRow.getString("mtrl_code")).collect(Collectors.toList());
                allMtrlCodeList.addAll(newPackLpnMtrlCodes);
            }

            allMtrlCodeList.forEach(mtrlCode -> {
                checkParams.setString("mtrl_code",mtrlCode);
                bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
            });

            // With lpn_crs_type 2 the new pack's contents must hold one distinct material and old
            // plus new contents together must as well; e.g. old packs with M1 and a new pack with
            // M2 raise bs.msg.0502 naming M2.
            if(2 == lpnCrsType){
                String curMtrlCode = null;

                // 按不同物料计数
                int mtrlCount = (int) newPackLpnMtrlCodes.stream().distinct().count();
                if(newPackLpnIsNotEmpty){
                    if(mtrlCount > 1){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0499",newPackLpn));
                    }else{
                        curMtrlCode = newPackLpnMtrlCodes.get(0);
                    }
                }
                mtrlCount = (int) allMtrlCodeList.stream().distinct().count();
                if(mtrlCount > 1){
                    if(newPackLpnIsNotEmpty){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0502",newPackLpn, curMtrlCode));
                    }else{
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0499",newPackLpn));
                    }
                }
            }
            // lpn_crs_type 3 requires each collected material to appear in bs_lpn_reg_mtrl for the
            // new pack; the first missing one raises bs.msg.0503.
            if(lpnCrsType == 3){
                // 检查物料是否为包装箱或栈板登记的物料
                DataRow qryParams = DataRowImpl.create().setString("org_code",orgCode).setString("lpn",newPackLpn);
                String queryLpnRegMtrl = "select mtrl_code from bs_lpn_reg_mtrl where org_code = :org_code and lpn = :lpn";
                DataTable lpnRegMtrlTable = masterDaoHelper.select(queryLpnRegMtrl, qryParams);
                allMtrlCodeList.forEach(
                        mtrlCode->{
                            boolean isMatch = lpnRegMtrlTable.stream().anyMatch(dataRow -> dataRow.getString("mtrl_code").equals(mtrlCode));
                            if (!isMatch) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0503", newPackLpn,mtrlCode));
                            }
                        }
                );
            }
        }
    }

    /**
     *
     * 保存组托、拆托、组箱、拆箱等操作前验证<br>
     * @param params
     *      org_code:String 机构编码
     *      pack_type:int 包装类型 1-组托/拆托/组箱/拆箱_组件, 2-组托/拆托/组箱/拆箱_组对/拆对
     *
     *      -- ##: 组件
     *      inner_lpn_data_table:DataTable 内部条码列表，key：lpn
     *
     *      --##: 组对/拆对
     *      old_pack_lpn_data_table:DataTable 旧包装箱或栈板列表，key：lpn
     */
    public void checkBeforeSavePack(DataRow params){
        // Re-runs the scan-time checks on a copy of params before saving. For pack_type 1 it
        // clears the inner list and inner_lpn, re-checks the outer, then feeds each saved inner
        // lpn back through checkInnerLpn, which rebuilds inner_lpn_data_table in the copy. For
        // pack_type 2 it clears the old pack list, replays checkOldPackLpn for each saved old pack
        // and then checkNewPackLpn. Other keys, including tag and unique_mtrl_code, stay in the
        // copy, so the replay starts from the values the scans left.
        checkHelper.checkParams(params, new String[]{"org_code", "pack_type"}, 3L);
        int packType = params.getInt("pack_type");

        DataRow checkParams = DataRowImpl.create().addAll(params);

        if(packType == 1){
            // 组托/拆托/组箱/拆箱_组件
            checkParams.remove("inner_lpn_data_table","inner_lpn");
            // inner_lpn was removed just before, which keeps checkLpnStockAttribute from running
            // its inner comparisons during this outer check.
            this.checkExtLpn(checkParams);

            if(params.existsAndNotEmpty("inner_lpn_data_table")){
                DataTable dsInnerLpn = params.getObject("inner_lpn_data_table", DataTable.class);
                dsInnerLpn.forEach( drInnerLpn->{
                    checkParams.setString("inner_lpn_qrcode", drInnerLpn.getString("lpn"));
                    checkParams.setString("check_temp_inner_lpn", drInnerLpn.getString("lpn"));

                    this.checkInnerLpn(checkParams);

                    // Removed after each call, so the copy holds no check_temp_inner_lpn once the
                    // loop ends.
                    checkParams.remove("check_temp_inner_lpn");
                });
            }
        }

        if(packType == 2){
            // 组托/拆托/组箱/拆箱_组对/拆对
            checkParams.remove("old_pack_lpn_data_table");
            if(params.existsAndNotEmpty("old_pack_lpn_data_table")){
                DataTable dsOldPackLpnTree = params.getObject("old_pack_lpn_data_table", DataTable.class);
                dsOldPackLpnTree.forEach( drOldPackLpnTree->{
                    checkParams.setString("old_pack_lpn",drOldPackLpnTree.getString("lpn"));
                    this.checkOldPackLpn(checkParams);
                });
            }
            this.checkNewPackLpn(checkParams);
        }
    }

    /**
     *
     * 保存组托、拆托、组箱、拆箱等操作<br>
     * @param params
     *      org_code:String 机构编码
     *      pack_type:int 包装类型 1-组托/拆托/组箱/拆箱_组件, 2-组托/拆托/组箱/拆箱_组对/拆对
     *
     *      -- ##: 组件
     *      ext_lpn:String 外部条码
     *      inner_lpn_data_table:DataTable 内部条码列表
     */
    @MasterTransactional
    public void savePack(DataRow params){
        // Dispatches by pack_type: 1 writes the inner list into ext_lpn, through
        // saveInnerLpnForExtLpnIsPack when ext_lpn is registered as type 2 and
        // saveInnerLpnForExtLpnIsSeq otherwise; 2 runs saveByPackChange; other values write
        // nothing.
        checkHelper.checkParams(params, new String[]{"org_code", "pack_type"}, 3L);
        int packType = params.getInt("pack_type");

        if(packType == 1){
            // 组托/拆托/组箱/拆箱_组件
            checkHelper.checkParams(params, new String[]{"ext_lpn", "inner_lpn_data_table"}, 3L);
            String extLpn = params.getString("ext_lpn");
            // 验证外部条码是否为包装
            boolean extLpnIsPack = this.checkLpnIsPack(extLpn);
            if(extLpnIsPack){
                this.saveInnerLpnForExtLpnIsPack(params);
            }else{
                this.saveInnerLpnForExtLpnIsSeq(params);
            }
        }
        if(packType == 2){
            // 组托/拆托/组箱/拆箱_组对/拆对
            this.saveByPackChange(params);
        }
    }

    /**
     * 包装变更的保存
     * <p>
     * 修改LPN库存中的外部集装箱
     * <p>
     * 包装重绑的要修改库位绑定关系
     *
     * @param params org_code, new_pack_lpn,
     *               tag,//1 追溯组包、2扫描组包、3扫描RO组包,4组装质检导入
     *               old_pack_lpn_data_table
     */
    private void saveByPackChange(DataRow params) {
        // Moves what lies directly under each old pack to new_pack_lpn. Tag 1 or 2 rewrites
        // bs_lpn_stock.ext_lpn row by row with a bs_log entry, tag 3 rewrites wms_ro_lpn_dt and
        // the wms_ro_box_dt rows, tag 4 rewrites wms_store_cfm_dt. Then, for each old pack, it
        // rebuilds the bs_lpn_tree relation, prunes the pack's former parent, sets the new pack's
        // lpn_loc_stat by tag and marks the new pack used.
        String orgCode = params.getString("org_code");
        checkHelper.checkParams(params, "new_pack_lpn,tag,old_pack_lpn_data_table".split(","), 3L);

        int tag = params.getInt("tag");
        String newPackLpn = params.getString("new_pack_lpn");
        DataTable oldPackLpnTreeTable = params.getObject("old_pack_lpn_data_table", DataTable.class);
        //1 追溯组包、2扫描组包  bs_lpn_stock表数据变更
        String sql = "select org_code, lpn_id, lpn_type, lpn, lpn_qty, ext_lpn, mtrl_code, store_code, storeloc_code \n" +
                " from bs_lpn_stock where org_code = :org_code and ext_lpn = :old_pack_lpn";
        if (tag == 3){//3扫描RO组包
            sql = "select org_code, ro_code, seq, sub_seq, lpn, ext_lpn from wms_ro_lpn_dt a where org_code = :org_code and ext_lpn = :old_pack_lpn";
        }
        if (tag == 4){//4组装质检导入
            sql = "select scfm_id, org_code, scfm_code, lpn, ext_lpn from wms_store_cfm_dt a where org_code = :org_code and ext_lpn = :old_pack_lpn";
        }
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);

        String storelocCode = "";
        // Only tag 1 carries a location: the largest storeloc_code among stock already under the
        // new pack, or empty when the new pack has no tree row or no bound stock.
        if (tag == 1) {
            //追溯组包保存时需要带出原有的库位保存到新包装，扫描组装不需要变更库位
            String query = getBaseLpnStockSql().toString().replace("%s", "max(a.storeloc_code) as storeloc_code");
            DataRow drNewPackLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(newPackLpn, orgCode);
            if (drNewPackLpnTree != null) {
                queryParams.setString("node_path_like", drNewPackLpnTree.getString("node_path") + "%");
                DataRow drExtMaxStoreloc = masterDaoHelper.selectOne(query, queryParams);
                if (drExtMaxStoreloc != null && drExtMaxStoreloc.existsAndNotEmpty("storeloc_code")) {
                    storelocCode = drExtMaxStoreloc.getString("storeloc_code");
                }
                queryParams.remove("node_path_like");
            }
        }

        for (DataRowImpl oldPackLpnRow : oldPackLpnTreeTable.getRows()) {
            String oldPackLpn = oldPackLpnRow.getString("lpn");
            //查找的是界面上某一个原包装下的所有行
            queryParams.setString("old_pack_lpn", oldPackLpn);
            // Rows whose ext_lpn is the old pack itself; deeper rows keep their own ext_lpn.
            DataTable innerLpnTable = masterDaoHelper.select(sql, queryParams);
            if (innerLpnTable.isNotEmpty()) {
                String finalStorelocCode = storelocCode;
                innerLpnTable.forEach(drInnerLpn -> {
                    // Update rows carry the values read from the row under old_ keys and the new
                    // values under plain keys, the form passed to updateTable throughout this
                    // class.
                    DataRow updateLpnRow = new DataRowImpl();
                    updateLpnRow.setObject("old_org_code", orgCode);
                    updateLpnRow.setObject("old_ext_lpn", oldPackLpn);
                    updateLpnRow.setString("ext_lpn", newPackLpn);
                    if (tag == 1 || tag == 2){
                        //追溯组包保存时需要带出原有的库位保存到新包装，扫描组装不需要变更库位
                        if (tag == 1){
                            // A non-empty new-pack location rebinds each row to it; otherwise a
                            // row that had a location is unbound to null. update false means the
                            // change is written together with ext_lpn in the update below.
                            if (StringUtils.isNotEmpty(finalStorelocCode)) {
                                updateLpnRow.addAll(updateStorelocBindByPack(drInnerLpn, finalStorelocCode, false));
                            }  else if (drInnerLpn.existsAndNotEmpty("storeloc_code")) {
                                updateLpnRow.addAll(updateStorelocBindByPack(drInnerLpn, null, false));
                            }
                        }
                        updateLpnRow.setObject("old_lpn_id", drInnerLpn.getObject("lpn_id"));
                        updateLpnRow.setObject("old_lpn", drInnerLpn.getObject("lpn"));
                        //包装物自身的库存行，lpn也改为新包装
                        boolean isPackMtrl = 2 == drInnerLpn.getInt("lpn_type") && drInnerLpn.getString("lpn").equals(drInnerLpn.getString("ext_lpn"));
                        if (isPackMtrl) {
                            updateLpnRow.setObject("lpn", newPackLpn);
                        }

                        masterDaoHelper.updateTable("bs_lpn_stock", updateLpnRow);
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody()
                                .setString("org_code", orgCode)
                                .setString("evt_code", "EVT_WMS00038")
                                .setString("lpn_id", drInnerLpn.getString("lpn_id"))
                                .setString("lpn", drInnerLpn.getString("lpn"))
                                .setString("mtrl_code", drInnerLpn.getString("mtrl_code"));
                        DataRow otherBsLog = bsLogDto.add("bs_lpn_stock");
                        otherBsLog.addAll(updateLpnRow);
                        BsUtils.removeNotUpdatedOldKey(otherBsLog);
                        bsService.insertBsLog(bsLogDto);
                    }
                    if (tag == 3){//3扫描RO组包 wms_ro_lpn_dt表数据变更
                        updateLpnRow.setObject("old_ro_code",drInnerLpn.getObject("ro_code"));
                        updateLpnRow.setObject("old_seq",drInnerLpn.getObject("seq"));
                        updateLpnRow.setObject("old_sub_seq",drInnerLpn.getObject("sub_seq"));
                        updateLpnRow.setObject("old_lpn",drInnerLpn.getObject("lpn"));
                        // Receiving lines are matched by org, order, seq, sub_seq and lpn, and
                        // take the new pack as ext_lpn.
                        masterDaoHelper.updateTable("wms_ro_lpn_dt",updateLpnRow);

                        //扫描RO组包还需要修改wms_ro_box_dt的包装
                        DataRow deleteOldPackLpnRoBoxDt = new DataRowImpl();
                        deleteOldPackLpnRoBoxDt.setObject("old_org_code",orgCode);
                        deleteOldPackLpnRoBoxDt.setObject("old_ro_code",drInnerLpn.getObject("ro_code"));
                        deleteOldPackLpnRoBoxDt.setObject("old_lpn",oldPackLpn);
                        // The old pack's box row for this order is deleted, and a zero-valued row
                        // for the new pack is inserted only when none exists, so several lines of
                        // one order share one new box row.
                        masterDaoHelper.deleteTable("wms_ro_box_dt",deleteOldPackLpnRoBoxDt);
                        //新包装不存在时追加到wms_ro_box_dt
                        DataRow newPackLpnRoBoxDtRow = new DataRowImpl();
                        newPackLpnRoBoxDtRow.setString("org_code",orgCode);
                        newPackLpnRoBoxDtRow.setString("ro_code",drInnerLpn.getString("ro_code"));
                        newPackLpnRoBoxDtRow.setString("lpn",newPackLpn);
                        newPackLpnRoBoxDtRow = checkHelper.checkData("wms_ro_box_dt",newPackLpnRoBoxDtRow,0L);
                        if(newPackLpnRoBoxDtRow == null){
                            newPackLpnRoBoxDtRow = new DataRowImpl();
                            newPackLpnRoBoxDtRow.setString("org_code",orgCode);
                            newPackLpnRoBoxDtRow.setString("ro_code",drInnerLpn.getString("ro_code"));
                            newPackLpnRoBoxDtRow.setString("lpn",newPackLpn);
                            newPackLpnRoBoxDtRow.setNumeric("lpn_qtys", BigDecimal.ZERO);
                            newPackLpnRoBoxDtRow.setInt("lpn_cn",0);
                            newPackLpnRoBoxDtRow.setNumeric("gross_weight",BigDecimal.ZERO);
                            newPackLpnRoBoxDtRow.setNumeric("net_weight",BigDecimal.ZERO);
                            newPackLpnRoBoxDtRow.setInt("box_src_type",1);
                            masterDaoHelper.insertTable("wms_ro_box_dt",newPackLpnRoBoxDtRow);
                        }
                    }
                    //4组装质检导入的LPN需要更改wms_store_cfm_dt表中数据
                    if (tag == 4){
                        updateLpnRow.setObject("old_scfm_id", drInnerLpn.getObject("scfm_id"));
                        updateLpnRow.setObject("old_scfm_code", drInnerLpn.getObject("scfm_code"));
                        updateLpnRow.setObject("old_lpn", drInnerLpn.getObject("lpn"));
                        masterDaoHelper.updateTable("wms_store_cfm_dt", updateLpnRow);
                    }
                });
            }

            DataRow packLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(oldPackLpn, orgCode);
            // The old pack's tree row is stored in params as pack_lpn_tree_data_row, overwritten
            // for each old pack.
            params.setObject("pack_lpn_tree_data_row", packLpnTreeRow);

            //原包装的子包装中不能包含新包装
            DataRow drOldExtLpnTree = bsLpnCommonService.
                    getBsLpnTreeDataRow(oldPackLpn, orgCode);

            // A new pack found among the old pack's child containers is refused before
            // changePackRelation runs.
            List<String> oldPackLpnChildList = bsLpnCommonService.getChildExtLpnsForCurrentNode(drOldExtLpnTree);
            if (oldPackLpnChildList.contains(newPackLpn)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2107", new Object[]{newPackLpn, oldPackLpn}));
            }

            // Read before changePackRelation, so its ext_lpn is the old pack's parent as it was
            // before the move.
            DataRow drOldPackLpnTree = bsLpnCommonService.
                    getBsLpnTreeDataRow(oldPackLpn, orgCode);

            // 进行包装关系的重建
            DataRow changePackParams = new DataRowImpl();
            changePackParams.setString("org_code", orgCode);
            changePackParams.setString("new_ext_lpn", newPackLpn);
            changePackParams.setString("old_ext_lpn", oldPackLpn);
            // The relation is rebuilt from old_ext_lpn to new_ext_lpn after the rows under the old
            // pack have been rewritten.
            bsLpnCommonService.changePackRelation(changePackParams);

            //原包装为空时删除其包装关系
            if (drOldPackLpnTree != null && drOldPackLpnTree.existsAndNotEmpty("ext_lpn")) {
                bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drOldPackLpnTree.getString("ext_lpn"));
            }
            //按tag更新新包装的库位状态
            updateNewPackLpnLocStatByTag(params);
            // These updates run once per old pack, after that pack's contents have moved.
            updateLpnRegIsUsed(newPackLpn);
        }
    }

    /**
     * 按tag更新新包装的库位状态
     * tag为2时，锁定(1)改为非锁定(2)；其他tag时，非锁定(2)改回锁定(1)
     *
     * @param params new_pack_lpn,tag
     */
    public void updateNewPackLpnLocStatByTag(DataRow params) {
        // 校验入参是否包含指定的参数列名
        checkHelper.checkParams(params, "new_pack_lpn,tag".split(","), 3L);
        // 新的包装码
        String newPackLpn = params.getString("new_pack_lpn");
        // 获取标记tag
        int tag = params.getInt("tag");
        // 根据lpn等于new_pack_lpn查询手持条码登记表（bs_lpn_reg）的数据行
        DataRow drLpnReg = DataRowImpl.create().setString("lpn", newPackLpn);
        // 检查数据行
        drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);
        // Example: a new pack at lpn_loc_stat 1 saved with tag 2 becomes 2, the same pack saved
        // with tag 1, 3 or 4 while at 2 returns to 1, and any other status value is left
        // unchanged.
        int lpnLocStat = drLpnReg.getInt("lpn_loc_stat");
        if (tag == 2) {
            if (1 == lpnLocStat) {
                //准备手持条码更新数据行
                DataRow updateLpnReg = DataRowImpl.create()
                        .setObject("old_lpn", drLpnReg.getObject("lpn"))
                        .setObject("old_lpn_loc_stat", drLpnReg.getObject("lpn_loc_stat"))
                        .setObject("lpn_loc_stat", 2);
                // 调用更新数据行的方法
                masterDaoHelper.updateTable("bs_lpn_reg", updateLpnReg);
            }
        } else {//tag不为2
            if (2 == lpnLocStat) {
                //准备手持条码更新数据行--非锁定改回锁定
                DataRow updateLpnReg = DataRowImpl.create()
                        .setObject("old_lpn", drLpnReg.getObject("lpn"))
                        .setObject("old_lpn_loc_stat", drLpnReg.getObject("lpn_loc_stat"))
                        .setObject("lpn_loc_stat", 1);
                // 调用更新数据行的方法
                masterDaoHelper.updateTable("bs_lpn_reg", updateLpnReg);
            }
        }
    }

    /**
     * 获取包装库位
     * tag不为1时库位为空
     *
     * @param params org_code,ext_lpn,tag,inner_lpn_data_table
     * @return 包装库位
     */
    private String getPackStorelocCode(DataRow params) {
        // 所有子节点都是同一个库位时取该库位，如果有多个，库位空
        checkHelper.checkParams(params, "org_code,ext_lpn,tag,inner_lpn_data_table".split(","), 3L);

        // Decides the location to bind in a tag 1 save. If stock already exists under the outer's
        // tree, the largest storeloc_code of that stock is used. Otherwise the inner rows are
        // scanned: a pack inner contributes the largest location under its tree, another inner its
        // own storeloc_code; the first value becomes the candidate, and a different later value
        // ends the scan with an empty result. E.g. inners at L1 and L1 give L1, inners at L1 and
        // L2 give empty.
        String orgCode = params.getString("org_code");
        String extLpn = params.getString("ext_lpn");
        int tag = params.getInt("tag");
        DataTable innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);

        String storelocCode = "";
        if (tag != 1) {
            return storelocCode;
        }
        String query = getBaseLpnStockSql().toString().replace("%s", "max(a.storeloc_code) as storeloc_code");
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", orgCode);
        DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
        if (drExtLpnTree != null) {
            queryParams.setString("node_path_like", drExtLpnTree.getString("node_path") + "%");
            //包装下已有库存时，以其最大库位为准
            String queryExistStock = getBaseLpnStockSql().toString().replace("%s", "1");
            // Existence is tested first because a max() query without grouping returns a row even
            // when no stock matches; with stock present the result is that maximum, or empty when
            // none is bound.
            if (masterDaoHelper.hasData(queryExistStock, queryParams)) {
                DataRow drExtMaxStoreloc = masterDaoHelper.selectOne(query, queryParams);
                if (drExtMaxStoreloc != null && drExtMaxStoreloc.existsAndNotEmpty("storeloc_code")) {
                    storelocCode = drExtMaxStoreloc.getString("storeloc_code");
                }
                return storelocCode;
            }
        }

        if (StringUtils.isEmpty(storelocCode)) {
            String innerStorelocCode = "";
            for (DataRow drInnerLpn : innerLpnTable.getRows()) {
                int lpnType = drInnerLpn.getInt("lpn_type");
                String innerLpn = drInnerLpn.getString("lpn");
                if (2 == lpnType) {
                    DataRow drInnerLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(innerLpn, orgCode);
                    if (drInnerLpnTree != null) {
                        queryParams.setString("node_path_like", drInnerLpnTree.getString("node_path") + "%");
                        //内层包装拿最大的库位
                        DataRow drInnerMaxStoreloc = masterDaoHelper.selectOne(query, queryParams);
                        // exists rather than existsAndNotEmpty: a null maximum before any
                        // candidate leaves the candidate unset, but a null after a candidate
                        // differs from it and clears the result.
                        if (drInnerMaxStoreloc != null && drInnerMaxStoreloc.exists("storeloc_code")) {
                            String innerMaxStoreloc = drInnerMaxStoreloc.getString("storeloc_code");
                            if (StringUtils.isEmpty(innerStorelocCode)) {
                                innerStorelocCode = innerMaxStoreloc;
                                storelocCode = innerStorelocCode;
                            } else if (!innerStorelocCode.equals(innerMaxStoreloc)) {
                                //下面有两个库位，绑定为空
                                storelocCode = "";
                                return storelocCode;
                            }
                        }
                    }
                } else if (drInnerLpn.exists("storeloc_code")) {
                    // Same rule for non-pack rows; a row holding the key with an empty value after
                    // a candidate is set also clears the result.
                    if (StringUtils.isEmpty(innerStorelocCode)) {
                        innerStorelocCode = drInnerLpn.getString("storeloc_code");
                        storelocCode = innerStorelocCode;
                    } else if (!innerStorelocCode.equals(drInnerLpn.getString("storeloc_code"))) {
                        //下面有两个库位，绑定为空
                        storelocCode = "";
                        return storelocCode;
                    }
                }
            }
            return storelocCode;
        } else {
            return storelocCode;
        }
    }

    /**
     * 扫描组装更改包装绑定库位
     *
     * @param drInnerLpnStock 对应某一个lpn的查询出来的库存记录
     */
    private DataRow updateStorelocBindByPack(DataRow drInnerLpnStock,
                                             String storelocCode,
                                             boolean update) {
        // Builds the bs_lpn_stock update that rebinds one stock row to storelocCode and records
        // the move. When the location changes (Objects.equals treats two nulls as equal) it
        // inserts an outbound bs_storeloc_tran from the old location if there was one and an
        // inbound one into the new location if it is non-empty, both for the row's whole lpn_qty.
        // With update true it writes the row and a bs_log entry itself; with false the caller
        // merges the returned row into its own update. An unchanged location returns only the old_
        // keys.
        DataRow updateLpnStock = DataRowImpl.create()
                .setObject("old_lpn_id", drInnerLpnStock.getObject("lpn_id"))
                .setObject("old_storeloc_code", drInnerLpnStock.getObject("storeloc_code"));
        //库位有变化的时候更新库位
        if (!Objects.equals(storelocCode, drInnerLpnStock.getString("storeloc_code"))) {
            //原库位不为空时生成出库位异动
            Date currentDate = masterDaoHelper.getServerDateTime();
            // Both transactions share one server timestamp and the current user, and each draws
            // its own loctran_inc sequence value.
            String userCode = requestHelper.getUser().getUserCode();
            String orgCode = drInnerLpnStock.getString("org_code");
            String curLpnId = drInnerLpnStock.getString("lpn_id");
            String curInnerLpn = drInnerLpnStock.getString("lpn");
            BigDecimal curInnerLpnQty = drInnerLpnStock.getNumeric("lpn_qty");
            String curMtrlCode = drInnerLpnStock.getString("mtrl_code");
            String curStoreCode = drInnerLpnStock.getString("store_code");
            if (drInnerLpnStock.existsAndNotEmpty("storeloc_code")) {
                DataRow srcStorelocOut = new DataRowImpl();
                srcStorelocOut.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                srcStorelocOut.setString("org_code", orgCode);
                srcStorelocOut.setDate("trx_date", currentDate);
                srcStorelocOut.setString("trx_by", userCode);
                srcStorelocOut.setInt("opt_src_type", 33);
                srcStorelocOut.setInt("io_type", 2);
                srcStorelocOut.setNumeric("trx_qty", curInnerLpnQty);
                srcStorelocOut.setString("lpn", curInnerLpn);
                srcStorelocOut.setString("lpn_id", curLpnId);
                srcStorelocOut.setString("mtrl_code", curMtrlCode);
                srcStorelocOut.setString("store_code", curStoreCode);
                srcStorelocOut.setString("storeloc_code", drInnerLpnStock.getString("storeloc_code"));
                masterDaoHelper.insertTable("bs_storeloc_tran", srcStorelocOut);
            }
            //新库位不为空时生成入库位异动
            if (StringUtils.isNotEmpty(storelocCode)) {
                DataRow newStorelocIn = new DataRowImpl();
                newStorelocIn.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                newStorelocIn.setString("org_code", orgCode);
                newStorelocIn.setDate("trx_date", currentDate);
                newStorelocIn.setString("trx_by", userCode);
                newStorelocIn.setInt("opt_src_type", 33);
                newStorelocIn.setNumeric("trx_qty", curInnerLpnQty);
                newStorelocIn.setInt("io_type", 1);
                newStorelocIn.setString("lpn_id", curLpnId);
                newStorelocIn.setString("lpn", curInnerLpn);
                newStorelocIn.setString("mtrl_code", curMtrlCode);
                newStorelocIn.setString("store_code", curStoreCode);
                newStorelocIn.setString("storeloc_code", storelocCode);
                masterDaoHelper.insertTable("bs_storeloc_tran", newStorelocIn);
            }

            updateLpnStock.setObject("storeloc_code", storelocCode);
            if (update) {
                masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody()
                        .setString("org_code", orgCode)
                        .setString("evt_code", "EVT_WMS00038")
                        .setString("lpn_id", drInnerLpnStock.getString("lpn_id"))
                        .setString("lpn", drInnerLpnStock.getString("lpn"))
                        .setString("mtrl_code", drInnerLpnStock.getString("mtrl_code"));
                DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
                otherBsLogRow.addAll(updateLpnStock);
                BsUtils.removeNotUpdatedOldKey(otherBsLogRow);
                bsService.insertBsLog(bsLogDto);
            }
        }
        return updateLpnStock;
    }

	/**
	 * 外部LPN绑定成箱时，将内层LPN绑定到外部LPN
	 * 
	 * <pre>
	 * 按标签(tag)更新以下数据：
	 * 1、bs_lpn_stock的外层LPN和储位绑定
	 * 2、bs_lpn_reg的是否使用和移库状态
	 * 3、bs_lpn_tree的树
	 * 4、wms_ro_lpn_dt的外层LPN，wms_ro_box_dt不存在时新增
	 * 5、wms_store_cfm_dt的外层LPN
	 * </pre>
	 */
	@MasterTransactional
	public void saveInnerLpnForExtLpnIsPack(DataRow params) {
		/*
		 * 参数：组织代码(org_code)，
		 * 外层LPN(ext_lpn)、
		 * 标签(tag)【0全部都需要更新；1更新库存表，外层LPN移库状态为1；2更新库存表，外层LPN移库状态为2；3更新发货明细；4更新存储确认明细】、
		 * 内层LPN数据集合(inner_lpn_data_table)【必填项：内层LPNid(lpn_id)、lpn(lpn)、lpn类型(lpn_type)；】、
		 */
		checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "tag", "inner_lpn_data_table"}, 3L);
		// Writes a pack-outer packing: the outer joins bs_lpn_tree and is marked used, then each
		// inner row is attached. Pack inners move in the tree (and for tag 1 their stock is
		// rebound to the pack location) and skip the per-tag updates; other inners get their
		// container changed in bs_lpn_stock, wms_ro_lpn_dt or wms_store_cfm_dt by tag, with tag 0
		// applying every update. Former containers are passed to deletePackRelationWhenEmpty, and
		// tag 1 or 2 finally sets lpn_loc_stat on the outer and its children.
		String orgCode = params.getString("org_code");
		String extLpn = params.getString("ext_lpn");
		int tag = params.getInt("tag");
		DataTable innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);
		// Computed before any tree change, since getPackStorelocCode reads the outer's and inners'
		// trees as they stand.
		String storelocCode = getPackStorelocCode(params);

		// 将外层LPN加入包装关系树
		DataRow saveTreeParams = DataRowImpl.create().setString("org_code", orgCode).setString("ext_lpn", extLpn);
		// Called first with only ext_lpn so the outer has its relation before inners attach; the
		// same row then gets lpn set for each pack inner.
		bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(saveTreeParams);

		// 外层LPN更新是否使用为是
		updateLpnRegIsUsed(extLpn);

		// 内层LPN更新包装容器是外层LPN
		for (DataRow drInnerLpn : innerLpnTable.getRows()) {
			int lpnType = drInnerLpn.getInt("lpn_type");
			String innerLpn = drInnerLpn.getString("lpn");
			// Pack inners are handled entirely in this branch and continue to the next row, so the
			// tag updates below apply to other inners only.
			if (2 == lpnType) {
				// 内层包装LPN更新是否使用为是
				updateLpnRegIsUsed(innerLpn);

				// 内层LPN已在树中时，挂到外层LPN下
				DataRow drInnerLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(innerLpn, orgCode);
				if (drInnerLpnTree != null) {
					saveTreeParams.setString("lpn", innerLpn);
					bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(saveTreeParams);

					// 绑定次外层LPN，先抽离次外层LPN
					if (drInnerLpn.existsAndNotEmpty("ext_lpn")) {
						// ext_lpn on the scanned row is the inner pack's container at scan time;
						// it goes to deletePackRelationWhenEmpty after the inner has been attached
						// to the outer.
						String oldExtLpn = drInnerLpn.getString("ext_lpn");
						bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, oldExtLpn);
					}
				}

				// 是否更新库存信息
				drInnerLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(innerLpn, orgCode);
				if (tag == 1 && drInnerLpnTree != null) {
					DataRow queryParams = DataRowImpl.create().setString("org_code", orgCode)
							.setString("node_path_like", drInnerLpnTree.getString("node_path") + "%");
					String query = getBaseLpnStockSql().toString().replace("%s",
							"a.org_code, a.lpn_id, a.lpn, a.lpn_qty, a.mtrl_code, a.store_code, a.storeloc_code");
					DataTable dsInnerLpnStock = masterDaoHelper.select(query, queryParams);
					dsInnerLpnStock.forEach(
							drInnerLpnStock -> updateStorelocBindByPack(drInnerLpnStock, storelocCode, true));
				}
				continue;
			} else {
				// Tag 0 or 1 rows are stock on hand: the update matches on the scanned old_ values
				// and merges the location change from updateStorelocBindByPack into the same
				// write.
				if (tag == 0 || tag == 1) {
					// 更新库存表容器绑定信息
					DataRow updateLpnStock = new DataRowImpl();
					updateLpnStock.setObject("old_lpn_id", drInnerLpn.getObject("lpn_id"));
					updateLpnStock.setObject("old_org_code", orgCode);
					updateLpnStock.setObject("old_lpn", drInnerLpn.getObject("lpn"));
					updateLpnStock.setObject("old_store_code", drInnerLpn.getObject("store_code"));
					updateLpnStock.setObject("old_loc_stat", drInnerLpn.getObject("loc_stat"));
					updateLpnStock.setObject("old_lpn_qty", drInnerLpn.getObject("lpn_qty"));
					updateLpnStock.setObject("old_msd_stat", drInnerLpn.getObject("msd_stat"));
					updateLpnStock.setObject("old_is_useup", drInnerLpn.getObject("is_useup"));
					updateLpnStock.setObject("old_is_rc", drInnerLpn.getObject("is_rc"));
					updateLpnStock.setObject("old_lpn_lock_type", drInnerLpn.getObject("lpn_lock_type"));
					updateLpnStock.setObject("old_ext_lpn", drInnerLpn.getObject("ext_lpn"));
					updateLpnStock.setObject("ext_lpn", extLpn);
					// update false: the rebinding is merged into this single bs_lpn_stock update
					// instead of a separate write and log.
					updateLpnStock.addAll(updateStorelocBindByPack(drInnerLpn, storelocCode, false));
					masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

					if (drInnerLpn.existsAndNotEmpty("ext_lpn")) {
						bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drInnerLpn.getString("ext_lpn"));
					}

					BsLogDto bsLogDto = new BsLogDto();
					bsLogDto.getBody().setString("org_code", orgCode).setString("evt_code", "EVT_WMS00038")
							.setString("lpn_id", drInnerLpn.getString("lpn_id"))
							.setString("lpn", drInnerLpn.getString("lpn"))
							.setString("mtrl_code", drInnerLpn.getString("mtrl_code"));
					DataRow otherBsLog = bsLogDto.add("bs_lpn_stock");
					otherBsLog.addAll(updateLpnStock);
					BsUtils.removeNotUpdatedOldKey(otherBsLog);
					bsService.insertBsLog(bsLogDto);
				}
			}

			// Tag 0 or 2 rows come from bs_mn_lpn stock; the update matches loc_stat 2 and changes
			// ext_lpn only.
			if (tag == 0 || tag == 2) {
				// 移库状态为2的库存更新外层LPN
				DataRow updateLpnStock = new DataRowImpl();
				updateLpnStock.setObject("old_lpn_id", drInnerLpn.getObject("lpn_id"));
				updateLpnStock.setObject("old_org_code", orgCode);
				updateLpnStock.setObject("old_lpn", drInnerLpn.getObject("lpn"));
				updateLpnStock.setObject("old_loc_stat", 2);
				updateLpnStock.setObject("old_ext_lpn", drInnerLpn.getObject("ext_lpn"));
				updateLpnStock.setObject("ext_lpn", extLpn);
				masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

				bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drInnerLpn.getString("ext_lpn"));

				BsLogDto bsLogDto = new BsLogDto();
				bsLogDto.getBody().setString("org_code", orgCode).setString("evt_code", "EVT_WMS00038")
						.setString("lpn_id", drInnerLpn.getString("lpn_id"))
						.setString("lpn", drInnerLpn.getString("lpn"))
						.setString("mtrl_code", drInnerLpn.getString("mtrl_code"));
				DataRow otherBsLog = bsLogDto.add("bs_lpn_stock");
				otherBsLog.addAll(updateLpnStock);
				BsUtils.removeNotUpdatedOldKey(otherBsLog);
				bsService.insertBsLog(bsLogDto);
			}

			// Tag 0 or 3: the receiving line moves to the outer, and the outer gets a zero-valued
			// wms_ro_box_dt row for this order when it has none.
			if (tag == 0 || tag == 3) {
				// 更新发货LPN明细，外层LPN的箱明细不存在时新增
				String roCode = drInnerLpn.getString("ro_code");

				DataRow updateRoLpnDt = new DataRowImpl();
				updateRoLpnDt.setObject("old_org_code", orgCode);
				updateRoLpnDt.setObject("old_ro_code", roCode);
				updateRoLpnDt.setObject("old_seq", drInnerLpn.getObject("seq"));
				updateRoLpnDt.setObject("old_sub_seq", drInnerLpn.getObject("sub_seq"));
				updateRoLpnDt.setObject("old_lpn", drInnerLpn.getObject("lpn"));
				updateRoLpnDt.setObject("old_mtrl_code", drInnerLpn.getObject("mtrl_code"));
				updateRoLpnDt.setObject("old_ro_lpn_stat", drInnerLpn.getObject("ro_lpn_stat"));
				updateRoLpnDt.setObject("old_ext_lpn", drInnerLpn.getObject("ext_lpn"));
				updateRoLpnDt.setObject("ext_lpn", extLpn);
				masterDaoHelper.updateTable("wms_ro_lpn_dt", updateRoLpnDt);

				DataRow roBoxDtRow = new DataRowImpl();
				roBoxDtRow.setString("org_code", orgCode);
				roBoxDtRow.setString("ro_code", roCode);
				roBoxDtRow.setString("lpn", extLpn);
				roBoxDtRow = checkHelper.checkData("wms_ro_box_dt", roBoxDtRow, 0L);
				if (roBoxDtRow == null) {
					roBoxDtRow = new DataRowImpl();
					roBoxDtRow.setString("org_code", orgCode);
					roBoxDtRow.setString("ro_code", roCode);
					roBoxDtRow.setString("lpn", extLpn);
					roBoxDtRow.setNumeric("lpn_qtys", BigDecimal.ZERO);
					roBoxDtRow.setInt("lpn_cn", 0);
					roBoxDtRow.setNumeric("gross_weight", BigDecimal.ZERO);
					roBoxDtRow.setNumeric("net_weight", BigDecimal.ZERO);
					roBoxDtRow.setInt("box_src_type", 1);
					masterDaoHelper.insertTable("wms_ro_box_dt", roBoxDtRow);
				}

				bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drInnerLpn.getString("ext_lpn"));
			}

			if (tag == 0 || tag == 4) {
				// 更新存储确认明细的外层LPN
				DataRow drStoreCfmDt = DataRowImpl.create().setString("scfm_id", drInnerLpn.getString("scfm_id"));
				drStoreCfmDt = checkHelper.checkData("wms_store_cfm_dt", drStoreCfmDt, 1L);
				// When the scanned row is the summed container row built by
				// checkInnerLpnIsSeqNotStockForExtLpnIsPack, whose lpn is the detail's ext_lpn,
				// the container is placed under the outer in bs_lpn_tree and the detail itself is
				// left as is.
				if (drStoreCfmDt.existsAndNotEmpty("ext_lpn") && innerLpn.equals(drStoreCfmDt.getString("ext_lpn"))) {
					// 内层LPN是原外层LPN时，在树中挂到新外层LPN下
					DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
					DataRow drInnerLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(innerLpn, orgCode);
					if (drInnerLpnTree == null) {
						// A new node gets a code from the BS_TREE_NODE rule, the outer's path plus
						// that code and a dot, and a level one below the outer; e.g. outer '.R.'
						// at level 0 gives '.R.N.' at level 1.
						DataRow codeParams = new DataRowImpl();
						codeParams.setString("org_code", orgCode);
						codeParams.setString("dn_rule_code", "BS_TREE_NODE");
						String treeNode = bsService.createCode(codeParams);
						DataRow dataRow = DataRowImpl.create().setString("tree_node", treeNode)
								.setString("org_code", orgCode).setString("lpn", innerLpn).setString("ext_lpn", extLpn)
								.setString("node_path", drExtLpnTree.getString("node_path") + treeNode + ".")
								.setInt("node_level", drExtLpnTree.getInt("node_level") + 1);
						masterDaoHelper.insertTable("bs_lpn_tree", dataRow);
					} else {
						// An existing node keeps its tree_node code but takes the outer's path
						// plus that code, a level one below the outer, and the outer as ext_lpn.
						DataRow updateInnerLpnTree = DataRowImpl.create()
								.setObject("old_tree_node", drInnerLpnTree.getObject("tree_node"))
								.setObject("old_node_path", drInnerLpnTree.getObject("node_path"))
								.setObject("old_node_level", drInnerLpnTree.getObject("node_level"))
								.setObject("old_ext_lpn", drInnerLpnTree.getObject("ext_lpn"))
								.setObject("node_path",
										drExtLpnTree.getString("node_path") + drInnerLpnTree.getString("tree_node")
												+ ".")
								.setObject("node_level", drExtLpnTree.getInt("node_level") + 1)
								.setObject("ext_lpn", extLpn);
						masterDaoHelper.updateTable("bs_lpn_tree", updateInnerLpnTree);
					}

				} else {
					DataRow updateStoreCfmDt = new DataRowImpl();
					updateStoreCfmDt.setObject("old_org_code", orgCode);
					updateStoreCfmDt.setObject("old_scfm_id", drInnerLpn.getObject("scfm_id"));
					updateStoreCfmDt.setObject("old_scfm_code", drInnerLpn.getObject("scfm_code"));
					updateStoreCfmDt.setObject("old_lpn", drInnerLpn.getObject("lpn"));
					updateStoreCfmDt.setObject("old_ext_lpn", drInnerLpn.getObject("ext_lpn"));
					updateStoreCfmDt.setObject("ext_lpn", extLpn);
					masterDaoHelper.updateTable("wms_store_cfm_dt", updateStoreCfmDt);

					bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drInnerLpn.getString("ext_lpn"));
				}
			}
		}

		// For tag 1, every stock row now under the outer's tree is rebound to the pack location
		// and written, then the outer and its children get lpn_loc_stat 1.
		if (tag == 1) {
			DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
			if (drExtLpnTree != null) {
				DataRow queryParams = DataRowImpl.create().setString("org_code", orgCode).setString("node_path_like",
						drExtLpnTree.getString("node_path") + "%");
				String query = getBaseLpnStockSql().toString().replace("%s",
						"a.org_code, a.lpn_id, a.lpn, a.lpn_qty, a.mtrl_code, a.store_code, a.storeloc_code");
				DataTable dsInnerLpnStock = masterDaoHelper.select(query, queryParams);
				dsInnerLpnStock.forEach(drInnerLpnStock -> updateStorelocBindByPack(drInnerLpnStock, storelocCode, true));
			}

			// 更新[外层]LPN移库状态
			updateLpnRegLocStat(orgCode, extLpn, 1);
		}

		if (tag == 2) {
			// 更新[外层]LPN移库状态
			updateLpnRegLocStat(orgCode, extLpn, 2);
		}
	}

	/**
	 * Sets lpn_loc_stat on the outer's bs_lpn_reg row and on the registration of each LPN returned
	 * by getChildTreeNodeForCurrentNode, skipping the outer itself if it appears there; each child
	 * registration is read before its update so its current status goes in as old_lpn_loc_stat.
	 */
	private void updateLpnRegLocStat(String orgCode, String extLpn, int lpnLocStat) {
		DataRow drLpnReg = new DataRowImpl();
		drLpnReg.setString("lpn", extLpn);
		drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);
		DataRow updateLpnReg = new DataRowImpl();
		updateLpnReg.setObject("old_lpn", extLpn);
		updateLpnReg.setObject("old_lpn_loc_stat", drLpnReg.getObject("lpn_loc_stat"));
		updateLpnReg.setObject("lpn_loc_stat", lpnLocStat);
		masterDaoHelper.updateTable("bs_lpn_reg", updateLpnReg);
		// 同步子节点LPN的移库状态
		DataRow packParams = DataRowImpl.create().setString("org_code", orgCode).setString("lpn", extLpn);
		DataTable childTable = bsLpnCommonService.getChildTreeNodeForCurrentNode(packParams);
		childTable.forEach(drChildLpn -> {
			String childLpn = drChildLpn.getString("lpn");
			if (!extLpn.equals(childLpn)) {
				DataRow childLpnReg = checkHelper.checkData("bs_lpn_reg",
						DataRowImpl.create().setString("lpn", childLpn), 1L);
				DataRow updateChildLpnReg = new DataRowImpl();
				updateChildLpnReg.setObject("old_lpn", childLpnReg.getObject("lpn"));
				updateChildLpnReg.setObject("old_lpn_loc_stat", childLpnReg.getObject("lpn_loc_stat"));
				updateChildLpnReg.setObject("lpn_loc_stat", lpnLocStat);
				masterDaoHelper.updateTable("bs_lpn_reg", updateChildLpnReg);
			}
		});
	}

	/**
	 * Marks a registration used only while is_lpn_used is n, recording the current user and server
	 * time; an LPN already used keeps its used_by and used_date.
	 */
	private void updateLpnRegIsUsed(String extLpn) {
		DataRow drLpnReg = DataRowImpl.create().setString("lpn", extLpn);
		drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);
		if (drLpnReg != null && "n".equals(drLpnReg.getString("is_lpn_used"))) {
			DataRow updateLpnReg = DataRowImpl.create().setObject("old_lpn", extLpn).setObject("old_is_lpn_used", "n")
					.setObject("old_used_by", drLpnReg.getObject("used_by")).setObject("is_lpn_used", "y")
					.setObject("used_by", requestHelper.getUser().getUserCode())
					.setObject("used_date", masterDaoHelper.getServerDateTime());
			masterDaoHelper.updateTable("bs_lpn_reg", updateLpnReg);
		}
	}

	/**
	 * <pre>
	 * 保存组装数据中扫描的内层lpn（外层lpn为序列lpn）
	 * @param params
	 * @throws BusinessException
	 * </pre>
	 */
	private void saveInnerLpnForExtLpnIsSeq(DataRow params)
	{
		// 校验参数
		checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "inner_lpn_data_table"}, 3L);

		// Writes a serial-outer packing through bs_sn_tree and bs_lpn_stock in three separate
		// blocks keyed on the outer's state. A fresh outer (no stock, no children) gets a new root
		// node and a new stock row holding the summed inner quantities; an outer with stock at
		// lpn_lock_type 0 has the sum added to its own stock; an outer hanging under another node
		// has the sum added to its top LPN's stock. Each inner with positive quantity is moved
		// under the outer and deducted from its top LPN; inners with zero quantity are only
		// re-parented.
		String message = "";
		String orgCode = params.getString("org_code");
		String extLpn = params.getString("ext_lpn");
		DataTable innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);

		DataRow drExtLpnReg = new DataRowImpl();
		drExtLpnReg.setString("lpn", extLpn);
		drExtLpnReg = checkHelper.checkData("bs_lpn_reg", drExtLpnReg, 0L);
		
		DataRow drExtLpnStock = new DataRowImpl();
		drExtLpnStock.setString("lpn", extLpn);
		drExtLpnStock = checkHelper.checkData("bs_lpn_stock", drExtLpnStock, 140737488355328L);
		
		// A row whose ext_lpn is the outer means the outer already has children in the SN tree.
		String queryExtLpnSnTree = "select 1 from bs_sn_tree where org_code = :org_code and ext_lpn = :ext_lpn";
		
	    // 外层LPN不在库存中：插入新记录
		if(drExtLpnStock == null && !masterDaoHelper.hasData(queryExtLpnSnTree, params)) 
		{
			// A fresh outer must be registered; its registration lpn becomes the new stock row's
			// lpn.
			if(drExtLpnReg == null)
			{
				message = checkHelper.getColumnUndefinedMsg(DataRowImpl.create().setString("lpn", extLpn), new String[]{"lpn"});
				throw new BusinessException(message);
			}
					
			// 更新lpn登记表：is_lpn_used = y
	    	String lpnO = drExtLpnReg.getString("lpn");
			DataRow updateBsLpnReg = new DataRowImpl();
			updateBsLpnReg.setObject("old_org_code", orgCode);
			updateBsLpnReg.setObject("old_lpn", drExtLpnReg.getObject("lpn"));
			updateBsLpnReg.setObject("old_is_lpn_used", drExtLpnReg.getObject("is_lpn_used"));
			updateBsLpnReg.setObject("old_used_by", drExtLpnReg.getObject("used_by"));
			updateBsLpnReg.setObject("is_lpn_used", "y");
			updateBsLpnReg.setObject("used_by", requestHelper.getUser().getUserCode());
			updateBsLpnReg.setObject("used_date", masterDaoHelper.getServerDateTime());
	    	masterDaoHelper.updateTable("bs_lpn_reg", updateBsLpnReg);
	    	
	    	// 生成sn树节点号码
	    	DataRow snTreeCodeParams = new DataRowImpl();
			snTreeCodeParams.setString("org_code", orgCode);
			snTreeCodeParams.setString("dn_rule_code", "BS_SN_TREE_NODE");
	    	String extLpnSnTreeNode = bsService.createCode(snTreeCodeParams);
	    	
	    	// 生成ext_lpn的sn树
	    	DataRow newExtLpnSnTree = new DataRowImpl();
			newExtLpnSnTree.setString("sn_tree_node", extLpnSnTreeNode);
			newExtLpnSnTree.setString("org_code", orgCode);
			newExtLpnSnTree.setString("lpn", params.getString("ext_lpn"));
			newExtLpnSnTree.setString("ext_lpn", null);
			// Root nodes have level 0 and a path of their code between dots, e.g. code N gives
			// '.N.'.
			newExtLpnSnTree.setString("node_path", "." + extLpnSnTreeNode + ".");
			newExtLpnSnTree.setLong("node_level", 0L);
			
			DataTable dsMergeInnerLpnStock = new DataTable();
			BigDecimal totalLpnQty = BigDecimal.ZERO;
			
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				if(NumberUtils.greater(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量大于0
				{
					DataRow drTopInnerLpnStock = getTopLpnStockByCurLpn(curInnerLpn, orgCode); // 获取最顶层lpn对应的lpn库存信息
					// Quantity per inner is the entered lpn_r_qty when present, else the whole
					// stock of its top LPN; e.g. one inner without entry whose top holds 10 and
					// one with lpn_r_qty 4 total 14.
					boolean isInputQty = drInnerLpn.existsAndNotEmpty("lpn_r_qty");
					if(isInputQty)
					{
						totalLpnQty = NumberUtils.add(totalLpnQty, new BigDecimal(drInnerLpn.getString("lpn_r_qty")));
					}
					else
					{
						totalLpnQty = NumberUtils.add(totalLpnQty, drTopInnerLpnStock.getNumeric("lpn_qty"));
					}
					dsMergeInnerLpnStock.add((DataRowImpl)drTopInnerLpnStock); // 将最顶层的内层lpn转存到合并内层lpn库存表
					// Called before the root row is inserted, so saveInnerLpnDataForExtLpnIsSeq
					// finds no stored node for the outer and skips its same-tree check, while
					// building child paths from newExtLpnSnTree.
					this.saveInnerLpnDataForExtLpnIsSeq(params, newExtLpnSnTree, drTopInnerLpnStock, drInnerLpn, true); // 保存内层lpn数据
				}
			}
			masterDaoHelper.insertTable("bs_sn_tree", newExtLpnSnTree); // 插入新的sn树
			
			// 数量小于等于0的内层lpn，更新sn树的层级路径
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				// Inners with zero or negative quantity are only re-parented under the new root;
				// no stock moves for them.
				if(NumberUtils.lessEqual(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量小于等于0
				{
					DataRow drCurInnerLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(curInnerLpn, orgCode); // sn树		
					changeSnTreeNodePathAndLevel(drCurInnerLpnSnTree, newExtLpnSnTree); // 调整sn树的层级结构
				}
			}
			
			// Needs at least one positive-quantity inner: with none the merged table is empty and
			// Collections.min throws NoSuchElementException.
			DataRow minDateResult = getFifoRoMfdExpMinDate(dsMergeInnerLpnStock);
			
			// 插入lpn库存
			DataRow newExtLpnStock = new DataRowImpl();
			// uuidHelper supplies the new stock row's lpn_id, which the copied attribute row below
			// also uses.
			String lpnOlpnId = uuidHelper.next();
			// The new outer stock copies every column of the first merged top stock except those
			// removed next, which are set afresh below.
			newExtLpnStock.addAll(dsMergeInnerLpnStock.get(0));
			newExtLpnStock.remove(new String[]{"global_id", "created_by", "created_date", "updated_by", "updated_date", "lpn_id", "lpn", "init_lqty", "lpn_qty", "ext_lpn", "storeloc_code", "fifo_date", "ro_date", "mf_date", "exp_date"});
			newExtLpnStock.setString("lpn_id", lpnOlpnId);
			newExtLpnStock.setString("lpn", lpnO);
			newExtLpnStock.setNumeric("init_lqty", totalLpnQty);
			newExtLpnStock.setNumeric("lpn_qty", totalLpnQty);
			newExtLpnStock.setNull(new String[]{"ext_lpn", "storeloc_code"});
			// Dates are the minima over the merged top stocks; exp_date is set only when at least
			// one of them has one.
			newExtLpnStock.setDate("fifo_date", minDateResult.getDate("min_fifo_date"));
			if(minDateResult.existsAndNotEmpty("min_exp_date"))
				newExtLpnStock.setDate("exp_date", minDateResult.getDate("min_exp_date"));
			newExtLpnStock.setDate("ro_date", minDateResult.getDate("min_ro_date"));
			newExtLpnStock.setDate("mf_date", minDateResult.getDate("min_mf_date"));
			masterDaoHelper.insertTable("bs_lpn_stock", newExtLpnStock);
			
			// 保存属性
			DataRow bsLpnAttrParams = new DataRowImpl();
			// Only the first inner's lpnattr_type 1 value is copied; at scan time addInnerLpn
			// compared each later inner's value with the first one's.
			bsLpnAttrParams.setString("lpn_id", dsMergeInnerLpnStock.get(0).getString("lpn_id")); // 取第一个内层LPN的属性
			String queryLpnAttr = "select lpn_id, lpnattr_type, lpnattr_value from bs_lpn_attr where lpn_id = :lpn_id and lpnattr_type = 1";
			bsLpnAttrParams = masterDaoHelper.selectOne(queryLpnAttr, bsLpnAttrParams);
			if(bsLpnAttrParams != null)
			{
				DataRow lpnObsLpnAttr = new DataRowImpl();
				lpnObsLpnAttr.setString("lpn_id", lpnOlpnId);
				lpnObsLpnAttr.setInt("lpnattr_type", 1);
				lpnObsLpnAttr.setString("lpnattr_value", bsLpnAttrParams.getString("lpnattr_value"));
				masterDaoHelper.insertTable("bs_lpn_attr", lpnObsLpnAttr);
			}
					
			// 插入新的lpn的日志
			BsLogDto lpnObsLogDto = new BsLogDto();
			lpnObsLogDto.getBody()
					 .setString("org_code", orgCode)
					 .setString("evt_code", "EVT_WMS00038")
					 .setString("lpn_id", newExtLpnStock.getString("lpn_id"))
					 .setString("lpn", newExtLpnStock.getString("lpn"))
					 .setString("mtrl_code", newExtLpnStock.getString("mtrl_code"))
					 .setNumeric("lpn_qty", newExtLpnStock.getNumeric("lpn_qty"))
					 .setNumeric("lpn_qty_bf", BigDecimal.ZERO);
			
			final DataRow otherBsLogRow = lpnObsLogDto.add("bs_lpn_stock");
			// The log row takes every non-null column of the inserted stock row.
			newExtLpnStock.forEach((k,v)->{
				if (v!=null) otherBsLogRow.setObject(k, v);
			});
			bsService.insertBsLog(lpnObsLogDto);
		}

		// 外层LPN已经在库存中：正常处理
		if(drExtLpnStock != null && 0 == drExtLpnStock.getInt("lpn_lock_type"))
		{
			// An outer with stock at lpn_lock_type 0 must also have an SN node, which becomes the
			// parent of each moved inner.
			DataRow drExtLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(extLpn, orgCode);
			if(drExtLpnSnTree == null)
			{
				message = messageHelper.getAsFormat("wms.msg.0272", new Object[]{extLpn});
				throw new BusinessException(message);
			}

			boolean isTrxStoreloc = false;
			DataTable dsMergeInnerLpnStock = new DataTable();
			BigDecimal totalLpnQty = BigDecimal.ZERO;
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				DataRow drTopInnerLpnStock = getTopLpnStockByCurLpn(curInnerLpn, orgCode);
				if(NumberUtils.greater(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量大于0
				{
					boolean isInputQty = drInnerLpn.existsAndNotEmpty("lpn_r_qty");
					if(isInputQty)
					{
						totalLpnQty = NumberUtils.add(totalLpnQty, new BigDecimal(drInnerLpn.getString("lpn_r_qty")));
					}
					else
					{
						totalLpnQty = NumberUtils.add(totalLpnQty, drTopInnerLpnStock.getNumeric("lpn_qty"));
					}
					dsMergeInnerLpnStock.add((DataRowImpl)drTopInnerLpnStock); 
					// isTrxStoreloc is recomputed for each inner from its top LPN's location, and
					// saveLpnOdata receives the value from the last positive inner.
					isTrxStoreloc = !Objects.equals(drExtLpnStock.getString("storeloc_code"), drTopInnerLpnStock.getString("storeloc_code"));
					this.saveInnerLpnDataForExtLpnIsSeq(params, drExtLpnSnTree, drTopInnerLpnStock, drInnerLpn, isTrxStoreloc);
				}
			}
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				if(NumberUtils.lessEqual(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量小于等于0
				{
					DataRow drCurInnerLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(curInnerLpn, orgCode); // 获取当前lpn的sn树	
					changeSnTreeNodePathAndLevel(drCurInnerLpnSnTree, drExtLpnSnTree); // 调整sn树的层级结构
				}
			}
			
			// 更新LPN的库存
			this.saveLpnOdata(params, drExtLpnStock, totalLpnQty, isTrxStoreloc);
		}
		
		// 外层LPN本身也是内层LPN：累加到其最顶层LPN的库存
		DataRow drExtLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(extLpn, orgCode);
		// Runs whenever the outer's SN node has a parent, separately from the blocks above; the
		// sum goes to the outer's top LPN stock.
		if(drExtLpnSnTree != null && drExtLpnSnTree.existsAndNotEmpty("ext_lpn"))
		{
			DataRow lpnOoBsLpnStock = getTopLpnStockByCurLpn(extLpn, orgCode);
			boolean isTrxStoreloc = false;
			BigDecimal totalLpnQty = BigDecimal.ZERO;
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				DataRow drTopInnerLpnStock = getTopLpnStockByCurLpn(curInnerLpn, orgCode);
				if(NumberUtils.greater(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量大于0
				{
					boolean isInputQty = drInnerLpn.existsAndNotEmpty("lpn_r_qty");
					if(isInputQty)
					{
						totalLpnQty = NumberUtils.add(totalLpnQty, new BigDecimal(drInnerLpn.getString("lpn_r_qty")));
					}
					else
					{
						totalLpnQty = NumberUtils.add(totalLpnQty, drTopInnerLpnStock.getNumeric("lpn_qty"));
					}
					isTrxStoreloc = !Objects.equals(lpnOoBsLpnStock.getString("storeloc_code"), drTopInnerLpnStock.getString("storeloc_code"));
					this.saveInnerLpnDataForExtLpnIsSeq(params, drExtLpnSnTree, drTopInnerLpnStock, drInnerLpn, isTrxStoreloc);
				}
			}
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				if(NumberUtils.lessEqual(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量小于等于0
				{
					DataRow drCurInnerLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(curInnerLpn, orgCode); // 获取当前lpn的sn树	
					changeSnTreeNodePathAndLevel(drCurInnerLpnSnTree, drExtLpnSnTree); // 调整sn树的层级结构
				}
			}
			this.saveLpnOdata(params, lpnOoBsLpnStock, totalLpnQty, isTrxStoreloc);
		}
	}

	/**
	 * Adds totalLpnQty to the given stock row, the outer's own or its top LPN's, and logs the
	 * change. A positive result clears is_useup; zero or less sets it and unbinds location and
	 * container, after which the former container is passed to deletePackRelationWhenEmpty. With
	 * isTrxStoreloc and a bound location an inbound bs_storeloc_tran for totalLpnQty is recorded.
	 */
	private void saveLpnOdata(DataRow params, DataRow lpnObsLpnStock, BigDecimal totalLpnQty, boolean isTrxStoreloc)
	{
		String orgCode = params.getString("org_code");
		String userCode = requestHelper.getUser().getUserCode();
		Date currentDate = masterDaoHelper.getServerDateTime();
		
		// 更新lpn的库存
		DataRow updatedLpnOstock = new DataRowImpl();
		updatedLpnOstock.setObject("old_lpn_id", lpnObsLpnStock.getObject("lpn_id"));
		updatedLpnOstock.setObject("old_org_code", orgCode);
		updatedLpnOstock.setObject("old_lpn", lpnObsLpnStock.getObject("lpn"));
		updatedLpnOstock.setObject("old_store_code", lpnObsLpnStock.getObject("store_code"));
		updatedLpnOstock.setObject("old_storeloc_code", lpnObsLpnStock.getObject("storeloc_code"));
		updatedLpnOstock.setObject("old_ext_lpn", lpnObsLpnStock.getObject("ext_lpn"));
		updatedLpnOstock.setObject("old_loc_stat", lpnObsLpnStock.getObject("loc_stat"));
		updatedLpnOstock.setObject("old_lpn_qty", lpnObsLpnStock.getObject("lpn_qty"));
		updatedLpnOstock.setObject("old_qlty_stat", lpnObsLpnStock.getObject("qlty_stat"));
		updatedLpnOstock.setObject("old_msd_stat", lpnObsLpnStock.getObject("msd_stat"));
		updatedLpnOstock.setObject("old_is_useup", lpnObsLpnStock.getObject("is_useup"));
		updatedLpnOstock.setObject("old_is_rc", lpnObsLpnStock.getObject("is_rc"));
		updatedLpnOstock.setObject("old_lpn_lock_type", lpnObsLpnStock.getObject("lpn_lock_type"));
		// New quantity is the old one plus the total; e.g. stock 20 plus 14 gives 34, with one
		// inbound transaction of 14 when locations differed.
		updatedLpnOstock.setObject("lpn_qty", NumberUtils.add(lpnObsLpnStock.getNumeric("lpn_qty"), totalLpnQty));
		
		if(NumberUtils.greater(updatedLpnOstock.getNumeric("lpn_qty"), BigDecimal.ZERO))
		{
			if("y".equals(lpnObsLpnStock.getString("is_useup")))
			{
				updatedLpnOstock.setObject("is_useup", "n");
			}
		}
		else
		{
			if("n".equals(lpnObsLpnStock.getString("is_useup")))
			{
				updatedLpnOstock.setObject("is_useup", "y");
			}
			updatedLpnOstock.setNull(new String[]{"storeloc_code","ext_lpn"});// 空仓则库位和ext_lpn置空
		}
		masterDaoHelper.updateTable("bs_lpn_stock", updatedLpnOstock);
		
		// 检查外层LPN：扣减数量后，如果外层LPN没有内层LPN，则需要去除内外层LPN的关联关系
		if(lpnObsLpnStock.existsAndNotEmpty("ext_lpn") && updatedLpnOstock.existsAndIsEmpty("ext_lpn"))
		{
			// Reached only when this update cleared ext_lpn, i.e. the result was zero or less and
			// a container was set.
			String extLpn = lpnObsLpnStock.getString("ext_lpn");
			bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, extLpn);
		}
		
		// 库位变化则插入转储信息
		if(lpnObsLpnStock.existsAndNotEmpty("storeloc_code") && isTrxStoreloc)
		{
			DataRow newStorelocIn = new DataRowImpl();
			newStorelocIn.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
			newStorelocIn.setString("org_code", orgCode);
			newStorelocIn.setDate("trx_date", currentDate);
			newStorelocIn.setString("trx_by", userCode);
			newStorelocIn.setInt("opt_src_type", 33);
			newStorelocIn.setNumeric("trx_qty", totalLpnQty);
			newStorelocIn.setInt("io_type", 1);
			newStorelocIn.setString("lpn_id", lpnObsLpnStock.getString("lpn_id"));
			newStorelocIn.setString("lpn", lpnObsLpnStock.getString("lpn"));
			newStorelocIn.setString("mtrl_code", lpnObsLpnStock.getString("mtrl_code"));
			newStorelocIn.setString("store_code", lpnObsLpnStock.getString("store_code"));
			newStorelocIn.setString("storeloc_code", lpnObsLpnStock.getString("storeloc_code"));
			masterDaoHelper.insertTable("bs_storeloc_tran", newStorelocIn);
		}
		
		// 插入lpn库存日志
		BsLogDto lpnObsLogDto = new BsLogDto();
		lpnObsLogDto.getBody()
				 .setString("org_code", orgCode)
				 .setString("evt_code", "EVT_WMS00038")
				 .setString("lpn_id", lpnObsLpnStock.getString("lpn_id"))
				 .setString("lpn", lpnObsLpnStock.getString("lpn"))
				 .setString("mtrl_code", lpnObsLpnStock.getString("mtrl_code"))
				 .setNumeric("lpn_qty", updatedLpnOstock.getNumeric("lpn_qty"))
				 .setNumeric("lpn_qty_bf", lpnObsLpnStock.getNumeric("lpn_qty"));

		DataRow otherBsLog = lpnObsLogDto.add("bs_lpn_stock");
		otherBsLog.addAll(updatedLpnOstock);
		BsUtils.removeNotUpdatedOldKey(otherBsLog);
		
		bsService.insertBsLog(lpnObsLogDto);
	}

	/**
	 * 变更lpn2的sn树节点为lpn1的节点路径、层级
	 * @param lpnRsnTree
	 * @param lpnOsnTree
	 */
	private void changeSnTreeNodePathAndLevel(DataRow lpnRsnTree, DataRow lpnOsnTree)
	{
		// Re-parents the SN node lpnRsnTree under lpnOsnTree and rewrites paths and levels of its
		// whole subtree. The moved node gets lpnO as ext_lpn, level parent plus one and a path
		// where everything before its own node code is replaced by the parent's path; descendants
		// found by the old path prefix get the same replacement and their level shifted by the
		// same amount.
		String lpnRsnTreeNode = lpnRsnTree.getString("sn_tree_node");
		String lpnRnodePath = lpnRsnTree.getString("node_path");
		long lpnRnodeLevel = lpnRsnTree.getLong("node_level");
		String lpnO = lpnOsnTree.getString("lpn");
		String lpnOnodePath = lpnOsnTree.getString("node_path");
		long lpnOnodeLevel = lpnOsnTree.getLong("node_level");
		
		DataRow updatedLpnRsnTree = new DataRowImpl();
		updatedLpnRsnTree.setObject("old_sn_tree_node", lpnRsnTreeNode);
		updatedLpnRsnTree.setObject("old_ext_lpn", lpnRsnTree.getObject("ext_lpn"));
		updatedLpnRsnTree.setObject("old_node_path", lpnRnodePath);
		updatedLpnRsnTree.setObject("old_node_level", lpnRnodeLevel);
		updatedLpnRsnTree.setObject("ext_lpn", lpnO);
		String newLpnRnodePath = "";

		// Root case: e.g. parent '.A.' and moved '.B.' give '.A.B.'; the leading dot is dropped so
		// no double dot appears.
		if(lpnRnodeLevel == 0L) // lpn2在最顶层，则新路径为lpn1的路径，去除lpn2前的.
		{
			newLpnRnodePath = lpnOsnTree.getString("node_path") + lpnRnodePath.substring(1);
		}
		else // 其他则需要将lpn2的路径中当前节点之前的内容替换为lpn1的节点路径
		{
			// Non-root case: e.g. moved '.C.B.' with node B under new parent '.A.' replaces the
			// prefix '.C.' to give '.A.B.'; String.replace rewrites every occurrence of that
			// prefix text in the path.
			String replaceOldNodePath = lpnRnodePath.substring(0, lpnRnodePath.indexOf(lpnRsnTreeNode));
			newLpnRnodePath = lpnRnodePath.replace(replaceOldNodePath, lpnOnodePath);
		}
		
		updatedLpnRsnTree.setObject("node_path", newLpnRnodePath);
		updatedLpnRsnTree.setObject("node_level", lpnOnodeLevel + 1L);
		masterDaoHelper.updateTable("bs_sn_tree", updatedLpnRsnTree); // 更新sn树
		
		// 查出lpn2的所有子孙节点，层级调整；计算两个lpn的层级差值
		final long subLevel = lpnRnodeLevel - updatedLpnRsnTree.getLong("node_level");
		
		String querySnTree = "select sn_tree_node, node_path, node_level from bs_sn_tree where node_path like :lpn_r_node_path";
		DataRow snTreeParams = new DataRowImpl();
		snTreeParams.setString("lpn_r_node_path", lpnRnodePath + "%");
		// The select runs after the moved node's own update, so the old prefix finds the
		// descendants under their old paths.
		DataTable lpnRrSnTreeDataTable = masterDaoHelper.select(querySnTree, snTreeParams);
		lpnRrSnTreeDataTable.forEach(lpnRrDataRow-> {
			String lpnRrNodePath = lpnRrDataRow.getString("node_path");
			String newLpnRrNodePath="";
			if(lpnRnodeLevel == 0L) // 当前lpn是顶层节点
			{
				newLpnRrNodePath = lpnOsnTree.getString("node_path") + lpnRrNodePath.substring(1);
			}
			else
			{
				String replaceOldNodePath1 = lpnRnodePath.substring(0, lpnRnodePath.indexOf(lpnRsnTreeNode));
				newLpnRrNodePath = lpnRrNodePath.replace(replaceOldNodePath1, lpnOnodePath);
			}
			// subLevel is old level minus new level; e.g. a node moved from level 0 to 2 gives -2,
			// so a child at level 1 becomes 3.
			long newLpnRrNodeLevel = lpnRrDataRow.getLong("node_level") - subLevel;
			DataRow updateLpnRrSnTree = new DataRowImpl();
			updateLpnRrSnTree.setObject("old_sn_tree_node", lpnRrDataRow.getObject("sn_tree_node"));
			updateLpnRrSnTree.setObject("old_node_path", lpnRrNodePath);
			updateLpnRrSnTree.setObject("old_node_level", lpnRrDataRow.getObject("node_level"));
			updateLpnRrSnTree.setObject("node_path", newLpnRrNodePath);
			updateLpnRrSnTree.setObject("node_level", newLpnRrNodeLevel);
			masterDaoHelper.updateTable("bs_sn_tree", updateLpnRrSnTree); // sn树
		});
	}

    /**
     * Moves one inner under the serial outer: refuses an inner in the same tree as the outer,
     * creates or re-parents the inner's SN node under drExtLpnSnTree, then deducts the inner's
     * quantity from its top LPN stock, logging the change and recording an outbound location
     * transaction when isTrxStoreloc is set and the top stock is bound.
     */
    private void saveInnerLpnDataForExtLpnIsSeq(DataRow reqParams, DataRow drExtLpnSnTree, DataRow drTopInnerLpnStock, DataRow drCurInnerLpn, boolean isTrxStoreloc) {
        String orgCode = reqParams.getString("org_code");
        String userCode = super.requestHelper.getUser().getUserCode();
        Date currentDate = super.masterDaoHelper.getServerDateTime();

        String extLpn = drExtLpnSnTree.getString("lpn");
        String curInnerLpn = drCurInnerLpn.getString("lpn");
        BigDecimal curInnerLpnQty = drCurInnerLpn.getNumeric("lpn_qty");

        BigDecimal topLpnQty = drTopInnerLpnStock.getNumeric("lpn_qty");

        //检查内层箱与外箱不在同一棵sn树的同一顶层节点下
        DataRow oldDrExtLpnSnTree = this.bsLpnCommonService.getBsSnTreeDataRow(extLpn, orgCode);
        DataRow drCurInnerLpnSnTree = this.bsLpnCommonService.getBsSnTreeDataRow(curInnerLpn, orgCode);
        // The outer's node is re-read from the database, so for a new outer not yet inserted this
        // same-tree check is skipped.
        if (oldDrExtLpnSnTree != null && drCurInnerLpnSnTree != null) {
            String topExtLpnSnTreeNode = oldDrExtLpnSnTree.getString("node_path").split("\\.")[1];
            String topCurInnerLpnSnTreeNode = drCurInnerLpnSnTree.getString("node_path").split("\\.")[1];
            if (topExtLpnSnTreeNode.equals(topCurInnerLpnSnTreeNode)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1090", new Object[]{extLpn, curInnerLpn}));
            }
        }

        // An inner without an SN node gets a new code from the BS_TREE_NODE rule placed one level
        // below the outer.
        if (drCurInnerLpnSnTree == null) {
            // sn树新增节点
            DataRow snTreeCodeParams = new DataRowImpl();
            snTreeCodeParams.setString("org_code", orgCode);
            snTreeCodeParams.setString("dn_rule_code", "BS_SN_TREE_NODE");
            String lpnRsnTreeNode = this.bsService.createCode(snTreeCodeParams);

            DataRow lpnRbsSnTreeRow = new DataRowImpl();
            lpnRbsSnTreeRow.setString("sn_tree_node", lpnRsnTreeNode);
            lpnRbsSnTreeRow.setString("org_code", orgCode);
            lpnRbsSnTreeRow.setString("lpn", curInnerLpn);
            lpnRbsSnTreeRow.setString("ext_lpn", extLpn);
            //原始外层箱已经在sn树下，放在外层箱下面
            lpnRbsSnTreeRow.setString("node_path", drExtLpnSnTree.getString("node_path") + lpnRsnTreeNode + ".");
            lpnRbsSnTreeRow.setLong("node_level", drExtLpnSnTree.getLong("node_level") + 1L);
            super.masterDaoHelper.insertTable("bs_sn_tree", lpnRbsSnTreeRow);
        } else {
            this.changeSnTreeNodePathAndLevel(drCurInnerLpnSnTree, drExtLpnSnTree);
        }

        DataRow updatedLpnRstock = new DataRowImpl();
        updatedLpnRstock.setObject("old_lpn_id", drTopInnerLpnStock.getObject("lpn_id"));
        updatedLpnRstock.setObject("old_lpn_qty", topLpnQty);
        updatedLpnRstock.setObject("old_is_useup", drTopInnerLpnStock.getObject("is_useup"));
        updatedLpnRstock.setObject("old_lpn_lock_type", drTopInnerLpnStock.getObject("lpn_lock_type"));
        updatedLpnRstock.setObject("old_storeloc_code", drTopInnerLpnStock.getObject("storeloc_code"));
        updatedLpnRstock.setObject("old_ext_lpn", drTopInnerLpnStock.getObject("ext_lpn"));

        BigDecimal lpnQty = NumberUtils.subtract(topLpnQty, curInnerLpnQty);
        // The deduction is floored at zero and the moved quantity capped at the top stock; e.g.
        // top 10 and inner 12 leave 0 and move 10.
        if (NumberUtils.less(lpnQty, BigDecimal.ZERO)) {
            lpnQty = BigDecimal.ZERO;
            curInnerLpnQty = topLpnQty;
        }
        updatedLpnRstock.setObject("lpn_qty", lpnQty);
        // A top LPN emptied this way is marked used up with lpn_lock_type 3 and loses location and
        // container; later scans reach such stock through its own top LPN.
        if (NumberUtils.equal(BigDecimal.ZERO, lpnQty)) {
            updatedLpnRstock.setObject("is_useup", "y");
            updatedLpnRstock.setObject("lpn_lock_type", 3);
            updatedLpnRstock.setNull(new String[]{"storeloc_code", "ext_lpn"});
        }
        super.masterDaoHelper.updateTable("bs_lpn_stock", updatedLpnRstock);

        // The former container goes to deletePackRelationWhenEmpty only when this update cleared
        // ext_lpn.
        if (drTopInnerLpnStock.existsAndNotEmpty("ext_lpn") && updatedLpnRstock.existsAndIsEmpty("ext_lpn")) {
            this.bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drTopInnerLpnStock.getString("ext_lpn"));
        }

        if (drTopInnerLpnStock.existsAndNotEmpty("storeloc_code") && isTrxStoreloc) {
            // 扣减库位--------start

            DataRow srcStorelocOut = new DataRowImpl();
            //自增ID
            srcStorelocOut.setLong("loctran_inc", super.masterDaoHelper.getSequenceValue("loctran_inc"));
            //组织编码[org_code]
            srcStorelocOut.setString("org_code", orgCode);
            //单据日期[trx_date]
            srcStorelocOut.setDate("trx_date", currentDate);
            //操作人[trx_by]
            srcStorelocOut.setString("trx_by", userCode);
            //操作来源[opt_src_type]
            srcStorelocOut.setInt("opt_src_type", 33);
            //出入类型 2:出库[io_type]
            srcStorelocOut.setInt("io_type", 2);
            //交易数量[trx_qty]
            srcStorelocOut.setNumeric("trx_qty", curInnerLpnQty);
            //入\出\移的LPN[lpn]
            srcStorelocOut.setString("lpn", drTopInnerLpnStock.getString("lpn"));
            //内部批次号[lpn_id]
            srcStorelocOut.setString("lpn_id", drTopInnerLpnStock.getString("lpn_id"));
            //物料编码[mtrl_code]
            srcStorelocOut.setString("mtrl_code", drTopInnerLpnStock.getString("mtrl_code"));
            //出入源仓库编码[store_code]
            srcStorelocOut.setString("store_code", drTopInnerLpnStock.getString("store_code"));
            //出入源库位编码[storeloc_code]
            srcStorelocOut.setString("storeloc_code", drTopInnerLpnStock.getString("storeloc_code"));

            super.masterDaoHelper.insertTable("bs_storeloc_tran", srcStorelocOut);
            // ---------end
        }

        // Whenever the top stock had a container, deletePackRelationForMp is also called for it,
        // whether or not the quantity reached zero.
        if (drTopInnerLpnStock.existsAndNotEmpty("ext_lpn")) {
            DataRow deleteParams = new DataRowImpl();
            deleteParams.setString("org_code", orgCode);
            deleteParams.setString("ext_lpn", drTopInnerLpnStock.getString("ext_lpn"));
            this.bsLpnCommonService.deletePackRelationForMp(deleteParams);
        }
        // 添加日志bs_log--------start
        BsLogDto lpnRbsLogDto = new BsLogDto();
        lpnRbsLogDto.getBody().setString("org_code", orgCode).setString("evt_code", "EVT_WMS00038").setString("lpn_id", drTopInnerLpnStock.getString("lpn_id")).setString("lpn", drTopInnerLpnStock.getString("lpn")).setString("mtrl_code", drTopInnerLpnStock.getString("mtrl_code")).setNumeric("lpn_qty", updatedLpnRstock.getNumeric("lpn_qty")).setNumeric("lpn_qty_bf", drTopInnerLpnStock.getNumeric("lpn_qty"));
        DataRow otherBsLog = lpnRbsLogDto.add("bs_lpn_stock");
        otherBsLog.addAll(updatedLpnRstock);
        BsUtils.removeNotUpdatedOldKey(otherBsLog);

        this.bsService.insertBsLog(lpnRbsLogDto);
        // ---------end
    }

    /***
     * 获取fifo_date、ro_date、mf_date、exp_date的最小值
     */
    private DataRow getFifoRoMfdExpMinDate(DataTable bsLpnStockDataTable) {
        // Returns the earliest fifo_date, ro_date and mf_date across the rows, plus exp_date when
        // any row has one. Missing fifo, ro and mf dates are filled in on the rows themselves with
        // created_date before comparing, so a row lacking them counts by its creation time. The
        // table must hold at least one row, because Collections.min throws NoSuchElementException
        // on an empty list.
        DataRow result = new DataRowImpl();

        List<Date> fifoDateList = new ArrayList<>();
        List<Date> roDateList = new ArrayList<>();
        List<Date> mfdDateList = new ArrayList<>();
        List<Date> expDateList = new ArrayList<>();

        for (DataRow drLpnStock : bsLpnStockDataTable.getRows()) {
            Date createdDate = drLpnStock.getDate("created_date");

            //FIFODate
            if (drLpnStock.notExistsOrIsEmpty("fifo_date")) {
                drLpnStock.setDate("fifo_date", createdDate);
            }
            //ReceivedOn
            if (drLpnStock.notExistsOrIsEmpty("ro_date")) {
                drLpnStock.setDate("ro_date", createdDate);
            }
            //mf_date
            if (drLpnStock.notExistsOrIsEmpty("mf_date")) {
                drLpnStock.setDate("mf_date", createdDate);
            }
            fifoDateList.add(drLpnStock.getDate("fifo_date"));
            roDateList.add(drLpnStock.getDate("ro_date"));
            mfdDateList.add(drLpnStock.getDate("mf_date"));

            //exp_date
            if (drLpnStock.existsAndNotEmpty("exp_date")) {
                expDateList.add(drLpnStock.getDate("exp_date"));
            }
        }
        result.setDate("min_fifo_date", Collections.min(fifoDateList));
        result.setDate("min_ro_date", Collections.min(roDateList));
        result.setDate("min_mf_date", Collections.min(mfdDateList));
        if (CollectionUtils.isNotEmpty(expDateList)) {
            result.setDate("min_exp_date", Collections.min(expDateList));
        }

        return result;
    }

    /**
     * A code counts as a pack only when registered with lpn_type 2; unregistered codes are handled
     * as serial outers by savePack.
     */
    private boolean checkLpnIsPack(String lpn) {
        boolean isPack = false;
        DataRow bsLpnRegParams = new DataRowImpl();
        bsLpnRegParams.setString("lpn", lpn);
        bsLpnRegParams = super.checkHelper.checkData("bs_lpn_reg", bsLpnRegParams, 0L);
        if (bsLpnRegParams != null && bsLpnRegParams.getInt("lpn_type") == 2) {
            isPack = true;
        }
        return isPack;
    }

    /**
     * Delegates the store permission check for the current user to bsService; a refusal comes from
     * that call.
     */
    public void checkStorePower(String orgCode, String storeCode) {
        DataRow checkPowerParams = DataRowImpl.create();
        checkPowerParams.setString("org_code", orgCode);
        checkPowerParams.setString("store_code", storeCode);
        checkPowerParams.setString("user_code", super.requestHelper.getUser().getUserCode());
        this.bsService.bsCheckUserStorePower(checkPowerParams);
    }

    /**
     * Runs only when the request sets is_check_user_mtrl_power_by_stock_pack to y, passing all
     * given materials for the current user in one call.
     */
    public void checkUserMtrlPower(DataRow reqParams, List<String> mtrlCodes) {
        //检查用户物料权限
        boolean isCheckMtrlPower = reqParams.existsAndNotEmpty("is_check_user_mtrl_power_by_stock_pack") && "y".equals(reqParams.getString("is_check_user_mtrl_power_by_stock_pack"));
        if (isCheckMtrlPower) {
            DataRow powerParams = DataRowImpl.create();
            powerParams.setString("aorg_code", reqParams.getString("org_code"));
            powerParams.setObject("amtrl_codes", mtrlCodes);
            powerParams.setString("auser_code", super.requestHelper.getUser().getUserCode());
            powerParams.setObject("auser_ctl_item", 2);
            this.bsService.bsCheckMtrlUserPower(powerParams);
        }
    }

    /**
     * 检查lpn是否被ts锁定
     *
     * @param reqParams reqParams
     */
    private void checkLpnIdIsTsLock(DataRow reqParams) {
        // Raises wms.msg.2083 when getLpnLockInfo reports is_lock y for the row's org_code and
        // lpn_id. The message names lpn_id by default and is replaced in turn for ext_lpn,
        // inner_lpn, old_pack_lpn and new_pack_lpn when present, so the last present key wins;
        // e.g. a row carrying both ext_lpn and inner_lpn names the inner. Callers set one of these
        // keys on the row beforehand.
        DataRow checkParams = DataRowImpl.create().setString("aorg_code", reqParams.getString("org_code")).setString("alpn_id", reqParams.getString("lpn_id"));
        DataRow checkResult = this.wmsTsHdCustomService.getLpnLockInfo(checkParams);
        if (checkResult.existsAndNotEmpty("is_lock")) {
            if ("y".equals(checkResult.getString("is_lock"))) {
                String tsCode = checkResult.getString("ts_code");
                String message = super.messageHelper.getAsFormat("wms.msg.2083", new Object[]{super.checkHelper.getColumnNameAndValue(reqParams, "lpn_id"), tsCode});
                if (reqParams.existsAndNotEmpty("ext_lpn")) {
                    message = super.messageHelper.getAsFormat("wms.msg.2083", new Object[]{super.checkHelper.getColumnNameAndValue(reqParams, "ext_lpn"), tsCode});
                }
                if (reqParams.existsAndNotEmpty("inner_lpn")) {
                    message = super.messageHelper.getAsFormat("wms.msg.2083", new Object[]{super.checkHelper.getColumnNameAndValue(reqParams, "inner_lpn"), tsCode});
                }
                if (reqParams.existsAndNotEmpty("old_pack_lpn")) {
                    message = super.messageHelper.getAsFormat("wms.msg.2083", new Object[]{super.checkHelper.getColumnNameAndValue(reqParams, "old_pack_lpn"), tsCode});
                }
                if (reqParams.existsAndNotEmpty("new_pack_lpn")) {
                    message = super.messageHelper.getAsFormat("wms.msg.2083", new Object[]{super.checkHelper.getColumnNameAndValue(reqParams, "new_pack_lpn"), tsCode});
                }
                throw new BusinessException(message);
            }
        }
    }

    /**
     * 检查是否需要打印
     *
     * @param reqParams reqParams
     * @return boolean
     */
    public boolean isNeedPrint(DataRow reqParams) {
        // Reports whether a label print applies, for serial outers (ext_lpn_type 1) only. The
        // outer's stock row, or the inner's top stock when the outer has none, gives the material;
        // mtrl_ptype 2 or 3 also sets show_label_print_temp_table y in reqParams.
        // getTopLpnStockByCurLpn throws rather than returning null, so a serial outer yields true
        // or an exception.
        super.checkHelper.checkParams(reqParams, new String[]{"org_code", "ext_lpn", "ext_lpn_type"}, 3L);
        String orgCode = reqParams.getString("org_code");
        boolean isNeedPrint = false;
        if (1 == reqParams.getInt("ext_lpn_type")) {
            DataRow drLpnStock = DataRowImpl.create().setString("lpn", reqParams.getString("ext_lpn"));
            drLpnStock = super.checkHelper.checkData("bs_lpn_stock", drLpnStock, 140737488355328L);
            if (drLpnStock == null) {
                String innerLpn = reqParams.getString("inner_lpn");
                drLpnStock = this.getTopLpnStockByCurLpn(innerLpn, orgCode);
            }
            if (drLpnStock != null) {
                DataRow drMtrl = DataRowImpl.create().setString("org_code", reqParams.getString("org_code")).setString("mtrl_code", drLpnStock.getString("mtrl_code"));
                drMtrl = super.checkHelper.checkData("bs_mtrl", drMtrl, 1L);
                int mtrlPtype = drMtrl.getInt("mtrl_ptype");
                // 物料包装类型[mtrl_ptype]为2或3时显示标签打印模板表
                if (2 == mtrlPtype || 3 == mtrlPtype) {
                    reqParams.setString("show_label_print_temp_table", "y");
                }
                isNeedPrint = true;
            }
        }
        return isNeedPrint;
    }

    /**
     * Lists valid label templates of types 1, 2, 3 or 5 linked to the material through bs_prod_lb
     * or to a customer through bs_cust_lb. The material comes from the outer's stock or the
     * inner's top stock. The customer is taken from the outer's registration when it is still
     * unused and has cust_code, else from the stock row when its lpn_lock_type is not 3 and it has
     * cust_code; with neither, an empty table returns without querying.
     */
    public DataTable getLabelPrintTempTable(DataRow reqParams) {
        super.checkHelper.checkParams(reqParams, new String[]{"org_code", "ext_lpn"}, 3L);
        DataTable dsLabelTemp = new DataTable();
        String orgCode = reqParams.getString("org_code");
        String extLpn = reqParams.getString("ext_lpn");
        DataRow drLpnReg = DataRowImpl.create().setString("lpn", extLpn);
        DataRow drLpnStock = super.checkHelper.checkData("bs_lpn_stock", drLpnReg, 0L);
        if (drLpnStock == null) {
            String innerLpn = reqParams.getString("inner_lpn");
            drLpnStock = this.getTopLpnStockByCurLpn(innerLpn, orgCode);
        }

        String mtrlCode = drLpnStock.getString("mtrl_code");
        // drLpnReg still holds only the lpn key here, so the same row serves as the registration
        // lookup key.
        drLpnReg = super.checkHelper.checkData("bs_lpn_reg", drLpnReg, 0L);
        //按物料和客户查询可用的标签模板
        DataRow qryParams = DataRowImpl.create().setString("org_code", reqParams.getString("org_code")).setString("mtrl_code", mtrlCode);
        String sql = "select distinct b.label_temp_code, b.label_temp_name, b.label_temp_type, b.prt_tool_type, b.label_class, \n" +
                "b.is_preset, b.is_valid, b.remark \n" +
                "from bs_prod_lb a \n" +
                "  inner join bs_label_temp b on a.label_temp_code=b.label_temp_code\n" +
                "where a.org_code=:org_code\n" +
                "  and a.prod_code=:mtrl_code\n" +
                "  and (a.cust_code is null or a.cust_code=:cust_code)\n" +
                "  and b.label_temp_type in (1,2,3,5) and b.is_valid = 'y'\n" +
                "union \n" +
                "select distinct b.label_temp_code, b.label_temp_name, b.label_temp_type, b.prt_tool_type, b.label_class, \n" +
                "b.is_preset, b.is_valid, b.remark \n" +
                "from bs_cust_lb a \n" +
                "  inner join bs_label_temp b on a.label_temp_code=b.label_temp_code\n" +
                "where a.org_code=:org_code\n" +
                "  and a.cust_code=:cust_code\n" +
                "  and (a.prod_code is null or a.prod_code=:mtrl_code)\n" +
                "  and b.label_temp_type in (1,2,3,5) and b.is_valid = 'y'";

        // Both parts of the union bind cust_code, so the query runs only once a customer has been
        // chosen.
        boolean isFindByLpnReg = (drLpnReg != null
                && "n".equals(drLpnReg.getString("is_lpn_used"))
                && drLpnReg.existsAndNotEmpty("cust_code"));
        if (isFindByLpnReg) {
            qryParams.setString("cust_code", drLpnReg.getString("cust_code"));
            dsLabelTemp = super.masterDaoHelper.select(sql, qryParams);
            return dsLabelTemp;
        }

        boolean isFindByLpnStock = ((3 != drLpnStock.getInt("lpn_lock_type")) && drLpnStock.existsAndNotEmpty("cust_code"));
        if (isFindByLpnStock) {
            qryParams.setString("cust_code", drLpnStock.getString("cust_code"));
            dsLabelTemp = super.masterDaoHelper.select(sql, qryParams);
            return dsLabelTemp;
        }

        return dsLabelTemp;
    }

    /**
     * Returns the label template code saved in the user's local parameter keyed by menu code and
     * org code, e.g. menu M1 and org O1 give 'M1-O1'; its stored value is JSON whose
     * label_temp_code is read. An invalid or missing parameter, or any exception while parsing,
     * leaves the code blank, and a blank code falls back to the org parameter bsp014 from
     * bsOrgPrmService.
     */
    public String getDetailLpnPrintTempCode(DataRow reqParams) {
        super.checkHelper.checkParams(reqParams, new String[]{"org_code"}, 3L);
        String labelTempCode = "";
        String orgCode = reqParams.getString("org_code");
        // Objects.requireNonNull throws NullPointerException when the request has no current user.
        String userCode = Objects.requireNonNull(super.requestHelper.getUser()).getUserCode();
        String menuCode = super.requestHelper.getMenuCode();
        DataRow queryPrintParams = DataRowImpl.create();
        queryPrintParams.setString("user_code", userCode);
        String prmCode = menuCode + "-" + orgCode;
        queryPrintParams.setString("local_prm_code", prmCode);
        DataRow localPrm = super.checkHelper.checkData("bs_local_prm", queryPrintParams, 0L);
        try {
            if (localPrm != null && "y".equals(localPrm.getString("is_valid")) && localPrm.existsAndNotEmpty("local_prm_value")) {
                DataRowImpl localDataRow = CoreUtils.jsonToObject(localPrm.getString("local_prm_value"), DataRowImpl.class);
                if (localDataRow.existsAndNotEmpty("label_temp_code")) {
                    labelTempCode = localDataRow.getString("label_temp_code");
                }
            }
        } catch (Exception e) {
            labelTempCode = "";
        }
        if (StringUtils.isBlank(labelTempCode)) {
            labelTempCode = this.bsOrgPrmService.getString(orgCode, "bsp014", false);
        }
        return labelTempCode;
    }
}
