package com.renvevex.ims.common.service.wms.billmpmanage;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSwhDevByLpnService extends BaseService {
    @Autowired
    protected BsLpnCommonService bsLpnCommonService;

    @Autowired
    protected WmsStrategyService wmsStrategyService;

    @Autowired
    protected BsRcService bsRcService;

    @Autowired
    protected WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    protected WmsMsdManageService wmsMsdManageService;

    @Autowired
    protected WmsSwhDevService wmsSwhDevService;

    @Autowired
    protected WmsMnMpCountService wmsMnMpCountService;

    protected void addBsRcLpnList(final DataRow params, final DataRow bsMnLpnRow, final DataRow bsLpnStockRow) {
        // 如果非免检验证为否，此时可以考虑去取维护的数据
        if ("n".equals(bsLpnStockRow.getString("is_rc"))) {
            // 取好免检代码
            if ("y".equals(bsMnLpnRow.getString("is_rc"))) {
                final DataRow rcCheckParams = DataRowImpl.create();
                rcCheckParams.setString("aorg_code", bsLpnStockRow.getString("org_code"));
                rcCheckParams.setString("amtrl_code", bsLpnStockRow.getString("mtrl_code"));
                rcCheckParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
                rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
                rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
                rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
                rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
                // With "n" the service may return rows for other LPNs, hence the lpn_id filter
                // below.
                rcCheckParams.setString("group_by_lpn_id", "n");
                final DataTable partRcDataTable = bsRcService.bsGetMtrlPartRcDataSet(rcCheckParams);
                if (partRcDataTable.isNotEmpty()) {
                    final List<DataRowImpl> list = new ArrayList<>(16);
                    partRcDataTable.forEach(partRcRow -> {
                        // Rows without an rc_code are skipped, so an LPN with none gets no
                        // bs_rc_lpn row.
                        if (StringUtils.equals(bsLpnStockRow.getString("lpn_id"), partRcRow.getString("lpn_id"))
                                && partRcRow.existsAndNotEmpty("rc_code")) {
                            final DataRowImpl addRow = new DataRowImpl();
                            addRow.setString("rc_code", partRcRow.getString("rc_code"));
                            // Each inserted row gets a fresh rc_lpn_id; org_code, mn_inc, lpn_id
                            // and lpn come from the MN LPN row, blanks skipped.
                            addRow.setObject("rc_lpn_id", uuidHelper.next());
                            BsUtils.copyNotBlankValue(bsMnLpnRow, addRow, new String[]{"org_code", "mn_inc", "lpn_id", "lpn"});
                            list.add(addRow);
                        }
                    });
                    // An empty batch is not sent to insertTable.
                    if (!list.isEmpty()) {
                        masterDaoHelper.insertTable("bs_rc_lpn", list);
                    }
                }
            }
        }
    }

    /**
     * Only ever sets is_rc to "y"; an existing value on params is left as is when no rc_code is
     * found.
     */
    protected void setRcDataInParams(final DataRow params, final DataRow lpnStockRow) {
        if ("y".equals(getStringOrDefaultBlank(lpnStockRow, "is_rc"))) {
            params.setString("is_rc", "y");
        } else {
            final DataRow rcCheckParams = DataRowImpl.create();
            rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
            rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
            rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
            rcCheckParams.setString("alpn", getStringOrDefaultBlank(lpnStockRow, "lpn"));
            rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
            rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
            rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
            rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
            final DataRow rcRow = bsRcService.bsGetLpnPartRcCode(rcCheckParams);
            if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
                params.setString("is_rc", "y");
            }
        }
    }

    /**
     * Same as setRcDataInParams but without the alpn argument, so the lookup runs on org, material
     * and LPN id only.
     */
    protected void setRcDataInParamsByMtrl(final DataRow params, final DataRow lpnStockRow) {
        if ("y".equals(getStringOrDefaultBlank(lpnStockRow, "is_rc"))) {
            params.setString("is_rc", "y");
        } else {
            final DataRow rcCheckParams = DataRowImpl.create();
            rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
            rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
            rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
            rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
            rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
            rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
            rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
            final DataRow rcRow = bsRcService.bsGetLpnPartRcCode(rcCheckParams);
            if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
                params.setString("is_rc", "y");
            }
        }
    }

    protected void checkTsLockData(final DataRow lpnStockRow) {
        // Any lock row with a non-blank ts_code blocks the operation and names that ts_code in the
        // message.
        final DataRow lockRow = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(lpnStockRow, new String[]{"org_code", "lpn_id"}));
        if (lockRow != null && lockRow.existsAndNotEmpty("ts_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0906", new Object[]{
                    getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), lockRow.getString("ts_code")
            }));
        }
    }

    protected void checkMsdOverDueData(final DataRow lpnStockRow) {
        final DataRow checkParams = DataRowImpl.create();
        checkParams.setString("aorg_code", lpnStockRow.getString("org_code"));
        checkParams.setString("alpn_id", lpnStockRow.getString("lpn_id"));
        wmsMsdManageService.wmsCheckLpnIsMsdOverDue(checkParams);
    }

    protected DataRow getOneLockedMtrlBySwhDev(final DataRow params) {
        return wmsSwhDevService.getOneLockedMtrlBySwhDev(params);
    }

    protected boolean isLockedLpnBySwhDev(final DataRow params) {
        return wmsSwhDevService.isLockedLpnBySwhDev(params);
    }

    /**
     * true=跳过校验或存在物料锁；false=无物料锁，继续执行
     */
    protected boolean checkTowerAndLightShelfLockData(final DataRow params) {
        // Any non-blank skip flag short-circuits both the material-lock and the queue-lock checks
        // and reports true as if skipped.
        if (params.existsAndNotEmpty("skip_check_tower_and_light_lock")) {
            return true;
        }
        // A non-null row means a material lock exists for these params.
        final DataRow oneSwhDevLockRow = getOneLockedMtrlBySwhDev(params);
        // 物料锁
        if (oneSwhDevLockRow != null) {
            // 已发生物料锁，跳过重复校验
            params.setString("is_skip_rec_check", "y");
            // 排除邮集和已补够货，可以在塔灯锁定走账
            if (!isLockedLpnBySwhDev(params)) {
                // A货架塔灯锁定物料
                if (0 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0907", new Object[]{oneSwhDevLockRow.getString("mtrl_code"), oneSwhDevLockRow.getString("swh_dev_code")}));
                } else if (5 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                    // V型车卷货架发生物料锁，提示塔灯锁
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1559", new Object[]{oneSwhDevLockRow.getString("mtrl_code"), oneSwhDevLockRow.getString("swh_dev_code")}));
                } else if (1 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                    // B货架、异形货架锁定物料
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0908", new Object[]{oneSwhDevLockRow.getString("mtrl_code"), oneSwhDevLockRow.getString("swh_dev_code")}));
                } else if (4 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                    // A货架，塔灯车卷货架锁定物料
                    // A货架塔灯（单仓）
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1445", new Object[]{oneSwhDevLockRow.getString("mtrl_code"), oneSwhDevLockRow.getString("swh_dev_code")}));
                }
            }
            // Reached when the LPN is excluded by isLockedLpnBySwhDev or the swh_dmd_type is not
            // 0, 1, 4 or 5; such locks do not block and skip the queue check.
            return true;
        }
        // 默认没有物料锁，进行卷补够货锁。
        // 根据LPN反查请料队列
        final DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
        // The queue check only runs when no material lock was found; a queue row without mo_grp
        // always blocks.
        if (lpnLockQueue != null) {
            if (!lpnLockQueue.existsAndNotEmpty("mo_grp")) {
                // 该车卷已补够，不可走货；请损耗或重新绑定
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0999", new Object[]{lpnLockQueue.getString("lpn"), lpnLockQueue.getString("ref_code")}));
            } else {
                // A missing mo_grp on params and a differing one both raise wms.msg.1000; the
                // comparison is exact and case-sensitive.
                if (!params.existsAndNotEmpty("mo_grp")) {
                    // 发料单未维护MO编组数据，不可走货；请损耗或重新绑定！
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1000", new Object[]{lpnLockQueue.getString("lpn"), lpnLockQueue.getString("mo_grp"), lpnLockQueue.getString("ref_code")}));
                } else if (!params.getString("mo_grp").equals(lpnLockQueue.getString("mo_grp"))) {
                    // 发料单与车卷MO不一致，不可走货；请损耗或重新绑定
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1000", new Object[]{lpnLockQueue.getString("lpn"), lpnLockQueue.getString("mo_grp"), lpnLockQueue.getString("ref_code")}));
                }
            }
        }
        return false;
    }

    protected void checkErpLotnoData(final DataRow params, final DataRow lpnStockRow) {
        // 新增车卷考量ERP大料卷号.如果异常则抛出异常，不准继续；
        final int mtrlTrxModel = wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, null);
        // Model 4 applies both this ERP lot-number check and the SKU check below; model 2 only
        // this one, model 3 only the SKU one.
        if (2 == mtrlTrxModel || 4 == mtrlTrxModel) {
            if (lpnStockRow.notExistsOrIsEmpty("erp_lotno")) {
                // Rows whose params mark an mg-type part number are let through without an ERP lot
                // number.
                if (!isMgTypePartNo(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0909", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)}));
                }
            }
        }
        if (3 == mtrlTrxModel || 4 == mtrlTrxModel) {
            if ("y".equals(params.getString("is_use_sku"))) {
                if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0910", new Object[]{
                            getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)
                    }));
                }
            }
        }
    }

    protected void checkExtLpnAndLpnRalation(final DataRow params, final DataRow lpnStockRow) {
        // Nothing is checked unless params carry an ext_lpn.
        if (params.existsAndNotEmpty("ext_lpn")) {
            // When the stock row has its own lpn differing from its ext_lpn, the sequence LPN is
            // checked against the pack; otherwise only pack and material.
            if (!lpnStockRow.getString("ext_lpn").equals(lpnStockRow.getString("lpn"))
                    && !lpnStockRow.notExistsOrIsEmpty("lpn")) {
                final DataRow checkParams = DataRowImpl.create();
                checkParams.setString("ext_lpn", params.getString("ext_lpn"));
                checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                checkParams.setString("seq_lpn", lpnStockRow.getString("lpn"));
                bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(checkParams);
            } else {
                final DataRow checkParams = DataRowImpl.create();
                checkParams.setString("ext_lpn", params.getString("ext_lpn"));
                checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
            }
        }
    }

    public void throwMtrlNotExistsInMnException(final DataRow params, final DataRow lpnStockRow) {
        final String lpn = getStringOrDefaultBlank(lpnStockRow, "lpn");
        final String mtrlCode = lpnStockRow.getString("mtrl_code");
        // 获取物料基础数据
        final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        // Only throws when pmn_code is present; without it the method returns normally and the
        // caller continues.
        if (params.existsAndNotEmpty("pmn_code")) {
            // mg_type 1 rows use the message that also names the LPN.
            if (1 == bsMtrlRow.getInt("mg_type")) {
                // 车卷{0}的物料编码{1}在{2}{3}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0912", new Object[]{lpn, mtrlCode, getPmnTypeName(params), params.getString("mn_code")}));
            } else {
                // 物料{0}在{1}{2}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0396", new Object[]{mtrlCode, getPmnTypeName(params), params.getString("mn_code")}));
            }
        }
    }

    protected List<DataRow> getWmsMnMpMtrlDtTableByMtrlCode(final DataRow params) {
        final String lpn = getStringOrDefaultBlank(params, "lpn");
        final String mtrlCode = params.getString("mtrl_code");
        final DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"mn_code", "org_code", "phase_code"});
        // A blank mn_code falls back to pmn_code, or to blank when that is missing too.
        if (checkParams.notExistsOrIsEmpty("mn_code")) {
            checkParams.setString("mn_code", getStringOrDefaultBlank(params, "pmn_code"));
        }
        final DataTable mtrlDtTable;
        if (isMnProd(params)) {
            mtrlDtTable = wmsMnMpCountService.getWmsMnMpMtrlDtTable(checkParams);
        } else {
            mtrlDtTable = wmsMnMpCountService.getWmsMnMpMtrlDtTableForOther(checkParams);
            final int lotnoControlModel = wmsStrategyService.getBsPrmLotnoControlModelStrategy(checkParams, null);
            final boolean notControlLotno = 3 == lotnoControlModel;
            mtrlDtTable.forEach(mtrlDtRow -> {
                // For other MN types, sku_code is dropped where the row does not use SKU, so it
                // cannot take part in later matching.
                if ("n".equals(mtrlDtRow.getString("is_use_sku")) && mtrlDtRow.existsAndNotEmpty("sku_code")) {
                    mtrlDtRow.setNull("sku_code");
                }
                // Lot control model 3 clears lotno on every row; otherwise only rows with mg_type
                // 2 lose it.
                if (notControlLotno) {
                    mtrlDtRow.setNull("lotno");
                } else if (2 == mtrlDtRow.getInt("mg_type")) {
                    mtrlDtRow.setNull("lotno");
                }
            });
        }
        // 没有MN物料
        if (mtrlDtTable.isEmpty()) {
            // 获取物料基础数据
            final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
            if (1 == bsMtrlRow.getInt("mg_type")) {
                // 车卷{0}的物料编码{1}在{2}{3}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1275", new Object[]{lpn, params.getString("mtrl_code"), getPmnTypeName(params), params.getString("mn_code")}));
            } else {
                // 物料{0}在{1}{2}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0397", new Object[]{mtrlCode, getPmnTypeName(params), params.getString("mn_code")}));
            }
        }
        final List<DataRow> list = new ArrayList<>();
        final List<DataRow> otherList = new ArrayList<>();
        // Case-sensitive, so main codes that differ only in letter case count as separate groups.
        final DataRow mainRow = CaseSensitiveDataRowImpl.create();
        // 判断是否有点膜物料
        final boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
        // First pass: every row whose mtrl_code equals the requested one marks its main_code, so
        // the second pass can pick up its whole main_code group.
        mtrlDtTable.forEach(mtrlDtRow -> {
            if (mtrlDtRow.getString("mtrl_code").equals(mtrlCode)) {
                if (isPointTag) {
                    list.add(mtrlDtRow);
                }
                mainRow.setString(mtrlDtRow.getString("main_code"), "y");
            }
        });
        // Example rows A(M1), B(M1), C(M2) with A requested: without point tag the list is [A, B];
        // with point tag the list is [A] and main_other_list is [A, B, C].
        mtrlDtTable.forEach(mtrlDtRow -> {
            // 判断是否有点膜物料
            if (!isPointTag) {
                if (mainRow.existsAndNotEmpty(mtrlDtRow.getString("main_code"))) {
                    list.add(mtrlDtRow);
                }
            } else {
                otherList.add(mtrlDtRow);
            }
        });
        // Always written, even when empty; without point tag it is always an empty list.
        params.setObject("main_other_list", otherList);
        // 判断BOM中是否有物料
        if (list.isEmpty()) {
            // 获取物料基础数据
            final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
            if (1 == bsMtrlRow.getInt("mg_type")) {
                // 车卷{0}的物料编码{1}在{2}{3}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1275", new Object[]{lpn, params.getString("mtrl_code"), getPmnTypeName(params), params.getString("mn_code")}));
            } else {
                // 物料{0}在{1}{2}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0397", new Object[]{mtrlCode, getPmnTypeName(params), params.getString("mn_code")}));
            }
        }
        return list;
    }
}
