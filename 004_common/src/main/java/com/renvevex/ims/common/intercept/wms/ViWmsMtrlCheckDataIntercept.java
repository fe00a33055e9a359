/*
 * Validates a material row for warehouse operations and fills in its stock quantity, driven by bit
 * flags in the request's check_type. getSql selects the vi_wms_mtrl row by org_code and mtrl_code,
 * the same two columns getKeyColumns returns. check tests each flag in a fixed order, and only
 * when a material row is present. Each check either throws BusinessException or writes stock_qty
 * (and sometimes bad_stock_qty) into that row. The first check that fails stops all later ones,
 * and a later quantity flag overwrites the stock_qty written by an earlier one.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * @description 物料业务参数检查拦截器（物料信息公共检查拦截器）
 * 
 */
public class ViWmsMtrlCheckDataIntercept extends AbstractCheckDataIntercept {

	/**
	 * Injected by Spring; checkHelper validates required parameters and loads rows, returning null
	 * from checkData when no row matches under level 0L, and messageHelper formats error messages
	 * from message keys.
	 */
	@Autowired
    protected CheckHelper checkHelper;

    @Autowired
    protected MessageHelper messageHelper;

    @Autowired
    protected ColumnMapHelper columnMapHelper;

    @Autowired
    protected RequestHelper requestHelper;

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    /**
     * getStockQty reads org_code, mtrl_code and qlty_stat from the row it is given and writes the
     * result back into that row as stock_qty.
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    /**
     * Reads per-organization integer parameters; only bsp035 and bsp079 are used here.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Supplies the overdue LPN rows that getMnCustomStockQty uses to split stock by the 6s limit.
     */
    @Autowired
    protected WmsMsdManageService wmsMsdManageService;

    @Autowired
    protected BsRcService bsRcService;

    public String getModelCode() {
        return "vi_wms_mtrl";
    }


    /**
     * The key columns match the named parameters bound in getSql.
     */
    public String[] getKeyColumns(final DataRow params) {
        return new String[] { "org_code", "mtrl_code" };
    }


    public String getSql(final DataRow params) {
        String sql = "select *  "//
                + "from vi_wms_mtrl "//
                + "where org_code=:org_code and mtrl_code = :mtrl_code";
        return sql;
    }


    /*
     *     dtBI : 所有参数
     *     dtMI : 物料数据行
     */
	@Override
    public void check(final DataRow dtBI, final DataRow dtMI) {
        // check_type is a bitmask, and each flag is tested on its own, so flags combine; for
        // example 1536 = 512 + 1024 runs both the transfer check and the store bonded check.
        BigInteger checkType = CoreUtils.getBigInteger(dtBI, "check_type");
        
        // to_org_code is required as soon as the transfer flag is set, even when it matches the
        // material's own organization and no further check runs.
        if (dtMI != null && CoreUtils.bitIsSet(checkType, 512L)) {
            // 检查调拨物料
            checkHelper.checkParams(dtBI, new String[] { "to_org_code" }, 3L);
            // 目标组织与物料所属组织不同时检查
            String orgCode = dtMI.getString("org_code");
            if (!StringUtils.equals(orgCode, dtBI.getString("to_org_code"))) {
                allotMtrlCheck(dtBI, dtMI);
            }
        }
        
        if (dtMI != null && CoreUtils.bitIsSet(checkType, 1024L)) {
            // 实际仓库与目标仓库的保税品质性检查
            checkStoreBonded(dtBI, dtMI);
        }
        
        // If both 2048 and 4096 are set, a row whose is_bonded is "n" or "y" always fails one of
        // them.
        if (dtMI != null && CoreUtils.bitIsSet(checkType, 2048L)) {
            // 保税物料检查
            if ("n".equals(dtMI.getString("is_bonded"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0738", //
                        new Object[] { dtMI.getString("mtrl_code") }));// 物料[{0}]不为保税物料
            }
        }
        
        if (dtMI != null && CoreUtils.bitIsSet(checkType, 4096L)) {
            // 非保税物料检查
            if ("y".equals(dtMI.getString("is_bonded"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0739", //
                        new Object[] { dtMI.getString("mtrl_code") }));// 物料[{0}]为保税物料
            }
        }
        
        if (dtMI != null) {
            // All four quantity flags write stock_qty, so when several are set the last one tested
            // wins; for example 8192 + 16384 leaves the qualified quantity.
            if (CoreUtils.bitIsSet(checkType, 8192L)) {
                // 质检在库数量
                getStockQty(dtMI, 2);
            }
            if (CoreUtils.bitIsSet(checkType, 16384L)) {
                // 合格在库数量
                getStockQty(dtMI, 3);
            }
            if (CoreUtils.bitIsSet(checkType, 32768L)) {
                // 在库数量
                bsLpnStockService.getStockQty(dtMI);
            }
            if (CoreUtils.bitIsSet(checkType, 65536L)) {
                // 按出库事务类型选项取MN物料在库数量
                BigDecimal stockQty = getMnCustomStockQty(dtBI, dtMI);
                dtMI.setNumeric("stock_qty", stockQty);
            }
        }
    }


    /**
	 * @description 调拨物料检查
	 */
    public void allotMtrlCheck(DataRow dtBI, DataRow dtMI) {

        // The material must exist in the target organization, be valid there and have the same
        // mg_type as in the source organization.
        String toOrgCode = dtBI.getString("to_org_code");
        // 调拨目标组织下物料
        DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", toOrgCode);
        comParam.setString("mtrl_code", dtMI.getString("mtrl_code"));
        DataRow toOrgDataRow = checkHelper.checkData("bs_mtrl", comParam, 0L);
        if (toOrgDataRow == null) {
            // 物料[{0}]在组织[{1}]下不存在！
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0566", //
                    new Object[] { dtMI.getString("mtrl_code"), toOrgCode }));
        }
        // 是否生效校验
        if ("n".equals(toOrgDataRow.getString("is_valid"))) {
            // 物料[{0}]在组织[{1}]下已失效！
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0567", //
                    new Object[] { dtMI.getString("mtrl_code"), toOrgCode }));
        }
        // 物料类型校验
        if (toOrgDataRow.getInt("mg_type") != dtMI.getInt("mg_type")) {
            // 物料[{0}]在组织[{1}]下物料类型与调出组织不一致！
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0568", //
                    new Object[] { dtMI.getString("mtrl_code"), toOrgCode }));
        }
    }


    /**
     * @description 实际仓库与目标仓库的保税品质性检查
     */
    public void checkStoreBonded(DataRow dtBI, DataRow dtMI) {

        // All four store and organization parameters are required before any lookup happens.
        String srcOrgCode = checkHelper.checkParamsAndGetValue(dtBI, "org_code", 3L, String.class);
        String srcStoreCode = checkHelper.checkParamsAndGetValue(dtBI, "src_store_code", 3L, String.class);
        String toOrgCode = checkHelper.checkParamsAndGetValue(dtBI, "to_org_code", 3L, String.class);
        String toStoreCode = checkHelper.checkParamsAndGetValue(dtBI, "to_store_code", 3L, String.class);

        // The same parameter row is reused; the second pair of setString calls overwrites both
        // keys, so the second lookup sees only target values.
        DataRow storeParam = DataRowImpl.create();
        // 校验源仓库有效性并取源仓库信息
        storeParam.setString("org_code", srcOrgCode);
        storeParam.setString("store_code", srcStoreCode);
        DataRow srcStoreDataRow = checkHelper.checkData("bs_store", storeParam, 9L);

        // 校验目标仓库有效性并取目标仓库信息
        storeParam.setString("org_code", toOrgCode);
        storeParam.setString("store_code", toStoreCode);
        DataRow toStoreDataRow = checkHelper.checkData("bs_store", storeParam, 9L);

        // 获取参数bsp035使用策略
        int bsp035Strategy = bsOrgPrmService.getInt(dtBI.getString("org_code"), "bsp035", true);
        // 获取参数bsp079使用策略
        int bsp079Strategy = bsOrgPrmService.getInt(dtBI.getString("org_code"), "bsp079", true);

        // Set only inside the store-mismatch branch below, so it matters only when the two stores'
        // is_bonded values differ.
        boolean isCkError = false;

        // 参数bsp035为2且传入物料时，检查物料保税品质性
        if (bsp035Strategy == 2 && dtBI.existsAndNotEmpty("mtrl_code")) {
            // The material check runs only when bsp035 is 2 and the request carries a non-empty
            // mtrl_code.
            String mtrlCode = checkHelper.checkParamsAndGetValue(dtBI, "mtrl_code", 3L, String.class);
            // 物料保税品质性与源仓库品质性不同则提示。
            if (!dtMI.getString("is_bonded").equals(srcStoreDataRow.getString("is_bonded"))) {
                // 物料[{0}]保税品质性与实际仓库不一致！
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0551", new Object[] { mtrlCode }));
            }
            // 源组织与目标组织相同时，如目标组织下物料保税品质性与目标仓库品质性不同则提示。
            if (srcOrgCode.equals(toOrgCode)) {
                DataRow comParam = DataRowImpl.create();
                comParam.setString("org_code", toOrgCode);
                comParam.setString("mtrl_code", mtrlCode);
                checkHelper.checkData("bs_mtrl", comParam, 9L);
                String sql = "select is_bonded from vi_wms_mtrl where org_code=:org_code and mtrl_code = :mtrl_code";
                DataRow toMtrlRow = masterDaoHelper.selectOne(sql, comParam);
                if (!toMtrlRow.getString("is_bonded").equals(toStoreDataRow.getString("is_bonded"))) {
                    // 物料[{0}]保税品质性与目标仓库不一致
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0572", //
                            new Object[] { mtrlCode }));
                }
            }
        }
        
        // 目标仓库品质性与源仓库是否一致
        if (!srcStoreDataRow.getString("is_bonded").equals(toStoreDataRow.getString("is_bonded"))) {
            if (bsp079Strategy == 1) {
                // "禁止跨品质性操作"
                isCkError = true;
            }
            if (bsp079Strategy == 3 && "n".equals(srcStoreDataRow.getString("is_bonded"))//
                    && "y".equals(toStoreDataRow.getString("is_bonded"))) {
                // "非保税->保税禁止跨品质性操作"
                isCkError = true;
            }
            if (isCkError) {
                // WMS0401 有仓库信息[{0}]和[{1}]的品质性不一致，不允许操作！
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0401", //
                        new Object[] { srcStoreCode, toStoreCode }));
            }
        }
    }

    /**
     * 质检在库/合格在库数量<BR>
     * 
     * @param dtMI  物料数据行
     * @param qltyStat 1：在途 2：质检 3：合格
     */
    private void getStockQty(DataRow dtMI, int qltyStat) {
        // 参数集合
        DataRow queryStockQtyParams = new DataRowImpl();
        // 质检状态
        queryStockQtyParams.setInt("qlty_stat", qltyStat);
        // 组织、物料
        BsUtils.setColumnCodeAndValueFromRow(queryStockQtyParams, dtMI, new String[] { "org_code", "mtrl_code" });
        // 获取在库数量
        bsLpnStockService.getStockQty(queryStockQtyParams);
        // 写入在库数量
        dtMI.setObject("stock_qty", queryStockQtyParams.getObject("stock_qty"));
        // For the qualified state the same quantity is also stored as bad_stock_qty.
        if (3 == qltyStat) {
            dtMI.setObject("bad_stock_qty", queryStockQtyParams.getObject("stock_qty"));
        }
    }

    /**
     * 取MN物料在库数量
     */
    private BigDecimal getMnCustomStockQty(DataRow dtBI, DataRow dtMI) {
        // Each transaction-class option is stored under this prefix plus its type number, for
        // example cls_opts_type_7.
        String prefix = "cls_opts_type_";
        // 所有参数
        checkHelper.checkDataRow(dtBI, new String[] { "org_code", "tran_cls_code" }, 3L);
        // 业务规则参数
        DataRow queryParams = DataRowImpl.create();
        // Copying every request parameter makes sup_code, cust_code and similar values available
        // as bind parameters for the stock SQL.
        queryParams.addAll(dtBI);
        queryParams.setString("mtrl_code", dtMI.getString("mtrl_code"));
        // 取出库factor类型
        //（1-质量状态；2-是否退货；3-是否处理品；4-是否过期；5-是否6s超期；6-是否客户送货；7-是否供应商送货）
        String querySql = "select cls_opts_type,cls_opts_value from wms_tran_cls_opts "//
                + "where org_code =:org_code and tran_cls_code =:tran_cls_code";
        DataTable clsOptDataTable = masterDaoHelper.select(querySql, queryParams);
        // Each option row becomes a key-value pair; for example type 7 with value "y" sets
        // cls_opts_type_7 = "y".
        clsOptDataTable.forEach(clsRow -> queryParams.setObject(prefix + clsRow.getObject("cls_opts_type"),
                clsRow.getObject("cls_opts_value")));
        // 准备SQL
        StringBuilder queryStockSql = new StringBuilder();
        // Base filter: positive LPN quantity, loc_stat 1 and a quality state above 1. The option
        // filters below only narrow this further.
        queryStockSql.append(" select lpn_id,lpn_qty,is_rc from bs_lpn_stock \n");
        queryStockSql.append(" where org_code =:org_code \n");
        queryStockSql.append(" and mtrl_code =:mtrl_code \n");
        queryStockSql.append(" and lpn_qty > 0 \n");
        queryStockSql.append(" and loc_stat = 1 \n");
        queryStockSql.append(" and qlty_stat >1 \n");

        // 1、供应商送货
        String checkSup = DataRowUtils.getStringOrDef(queryParams, prefix + "7", "n");
        if ("y".equals(checkSup)) {
            if (queryParams.existsAndNotEmpty("sup_code")) {
                queryStockSql.append("and sup_code =:sup_code \n");
            } else {
                queryStockSql.append("and sup_code is null \n");
            }
        }
        // 2、客户送货
        String checkCust = DataRowUtils.getStringOrDef(queryParams, prefix + "6", "n");
        if ("y".equals(checkCust)) {
            if (queryParams.existsAndNotEmpty("cust_code")) {
                queryStockSql.append("and cust_code =:cust_code \n");
            } else {
                queryStockSql.append("and cust_code is null \n");
            }
        }
        // 3、质量状态
        int checkQltyStat = 2;
        if (queryParams.existsAndNotEmpty(prefix + "1")) {
            // 获取上游传入的质量状态参数，4：全部；2=质检；3=合格
            String val = queryParams.getString(prefix + "1");
            if (CoreUtils.isInteger(val)) {
                checkQltyStat = Integer.parseInt(val);
            }
        }
        if (checkQltyStat != 4) {
            queryStockSql.append(" and qlty_stat ="); 
            queryStockSql.append(":qlty_stat \n");
            queryParams.setInt("qlty_stat", checkQltyStat);
        }
        // 4、是否处理品
        String checkSrap = DataRowUtils.getStringOrDef(queryParams, prefix + "3", "n");
        // "yn" means either value; any other value is bound to is_scrap as is, so the default "n"
        // keeps only non-processed stock.
        if (!StringUtils.equals("yn", checkSrap)) {
            queryStockSql.append(" and is_scrap ="); 
            queryStockSql.append(":is_scrap \n");
            queryParams.setString("is_scrap", checkSrap);
        }
        // 5、是否过期
        String checkOverdue = DataRowUtils.getStringOrDef(queryParams, prefix + "4", "n");
        // With "y" only LPNs with exp_date at or before the database server's current time are
        // kept; with any other value except "yn", only LPNs with no expiry or a later one are
        // kept.
        if (!StringUtils.equals("yn", checkOverdue)) {
            // 取服务器时间作为当前时间
            queryParams.setDate("current_date", masterDaoHelper.getServerDateTime());
            if ("y".equals(checkOverdue)) {
                queryStockSql.append(" and exp_date <=:current_date ");
            } else {
                queryStockSql.append(" and (exp_date is null or exp_date >:current_date) ");
            }
        }
        // 6、是否退货
        String checkRc = DataRowUtils.getStringOrDef(queryParams, prefix + "2", "n");
        if (!StringUtils.equals("yn", checkRc)) {
            // Any value other than "n" or "yn" filters to returned stock.
            if ("n".equals(checkRc)) {
                queryStockSql.append(" and is_rc = 'n' ");
            } else {
                queryStockSql.append(" and is_rc = 'y' ");
            }
        }
        // 取在库数据
        DataTable lpnDataTable = masterDaoHelper.select(queryStockSql.toString(), queryParams);
        // An empty result returns zero before the overdue-LPN lookup is made.
        if (lpnDataTable.isEmpty()) {
            // 数量返回0
            return BigDecimal.ZERO;
        }
        // 7、是否6s期限
        String checkMsd = DataRowUtils.getStringOrDef(queryParams, prefix + "5", "n");
        // 获取MSD在库数据
        DataRow checkMsdParams = DataRowImpl.create();
        checkMsdParams.setString("aorg_code", queryParams.getString("org_code"));
        checkMsdParams.setObject("amtrl_codes", Collections.singletonList(queryParams.getString("mtrl_code")));
        checkMsdParams.setString("a_get_over_flg", "y");
        // Asks only for the overdue LPNs of this one material in this organization; the set gives
        // fast lookups by lpn_id.
        DataTable overTimeLpnSet = wmsMsdManageService.wmsGetMsdOverDueLpnDataSet(checkMsdParams);
        Set<String> msdSet = overTimeLpnSet.stream().map(overTimeLpn -> overTimeLpn.getString("lpn_id"))
                .collect(Collectors.toSet());
        // 遍历设置库数量
        BigDecimal stockQty = BigDecimal.ZERO;
        for (DataRow lpnRow : lpnDataTable.getRows()) {
            boolean isOverFlag = msdSet.contains(lpnRow.getString("lpn_id"));
            // Example: LPN A holds 5 and is overdue, LPN B holds 3 and is not; "y" sums 5, "n"
            // sums 3, and any other value such as "yn" sums 8.
            if ("y".equals(checkMsd) && !isOverFlag) {
                // 需要过滤6s期限,但该LPN非6S期限的不要
                continue;
            }
            if ("n".equals(checkMsd) && isOverFlag) {
                // 需要过滤非6s期限,但该LPN是6S期限的不要
                continue;
            }
            stockQty = NumberUtils.add(stockQty, lpnRow.getNumeric("lpn_qty"));
        }
        // 返回数量
        return stockQty;
    }

}
