package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsRoByLpnService extends BaseService {

    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private BsRcService bsRcService;

    /**
     * 物料是否有限制仓库/货主(分配规则)
     * @param params
     */
    public void checkRcMtrl(final DataRow params) {
        // The confirm key thrown below is "confirm_allow_rc". A client that accepted the prompt
        // resends it as "y" and returns here, so both names must stay identical.
        if (params.existsAndNotEmpty("confirm_allow_rc") && "y".equals(params.getString("confirm_allow_rc"))) {
            return;
        }
        // 1 skips the check, 2 asks the client to confirm and 3 rejects. Any other value runs the
        // lookup but then ends without error.
        int ro0009 = wmsStrategyService.getRoRcMtrlManageTypeStrategy(params, null, null);
        if (1 == ro0009) {
            return;
        }
        // The header row must be present under wms_ro_hd, because org_code and sup_code are read
        // from it and not from params.
        DataRow wmsRoHdDto = (DataRow) params.getObject("wms_ro_hd", DataRow.class);

        DataRow selParams = DataRowImpl.create();
        selParams.setString("aorg_code", wmsRoHdDto.getString("org_code"));
        selParams.setString("amtrl_code", params.getString("mtrl_code"));
        selParams.setString("asup_code", wmsRoHdDto.getString("sup_code"));
        // A key that is absent is sent as null. A key that is present but empty is sent as it is.
        selParams.setString("amf_code", params.exists("mf_code") ? params.getString("mf_code") : null);
        selParams.setString("alotno", params.exists("lotno") ? params.getString("lotno") : null);
        selParams.setString("adc", params.exists("dc") ? params.getString("dc") : null);
        selParams.setString("all_flg", "y");
        // all_flg "y" is passed as set here. Any returned row means the material is restricted;
        // only the first row's rc_code is reported. A null or empty result lets the receipt pass.
        List<DataRowImpl> dataRows = bsRcService.bsGetMtrlRcCodeDataSet(selParams);
        if (dataRows == null || dataRows.size() == 0) {
            return;
        }
        if (3 == ro0009) {
            if ((isSrcBox(params) || isSrcThird(params)) && params.existsAndNotEmpty("box_lpn")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0939", params.getString("box_lpn"), params.getString("mtrl_code"),
                        dataRows.get(0).getString("rc_code")));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0161", params.getString("mtrl_code"), dataRows.get(0).getString("rc_code")));
            }
        } else if (2 == ro0009) {
            String confirmMsg = messageHelper.getAsFormat("wms.msg.0162", params.getString("mtrl_code"));
            if (isSrcBox(params)) {
                confirmMsg = messageHelper.getAsFormat("wms.msg.0993", params.getString("box_lpn"), params.getString("mtrl_code"));
            }
            throw new ClientConfirmException("confirm_allow_rc", confirmMsg);
        }

    }

    /**
     * 物料是否超过最大库存数量
     *
     * @param params
     */
    public void checkOverMaxStockManage(final DataRow params) {
        // This key must match the confirm key thrown at the end of the method, or a confirmed
        // retry would prompt again.
        if (params.existsAndNotEmpty("confirm_allow_over_max_stock") && "y".equals(params.getString("confirm_allow_over_max_stock"))) {
            return;
        }
        int ro0007 = wmsStrategyService.getRoOverMaxStockManageTypeStrategy(params, null, null);
        if (1 == ro0007) {
            return;
        }
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));

        DataRow mtrlDto = checkHelper.checkData("bs_mtrl", selParams, 1L);
        // 没有启用最大库存数量限制,不检查这个规则
        if (mtrlDto.notExistsOrIsNull("max_sk_qty")) {
            return;
        }
        BigDecimal maxSkQty = mtrlDto.getNumeric("max_sk_qty");
        // 最大stock数量小于=0，则不进行判断
        if (BigDecimal.ZERO.compareTo(maxSkQty) >= 0) {
            return;
        }

        BigDecimal inStockQty = getInStockMtrlQty(selParams);
        // 查询过去180天此料号未确认上架的数量
        BigDecimal scfmStockQty = getScfmStockMtrlQty(selParams);

        // The total is qualified stock plus store confirms not yet shelved. Example: max 100, in
        // stock 80, pending 30 gives 110 and triggers. A total of exactly 100 passes.
        if (inStockQty.add(scfmStockQty).compareTo(maxSkQty) > 0) {
            if (3 == ro0007) {
                if (isSrcBox(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0991", params.getString("box_lpn"), params.getString("mtrl_code"),
                            inStockQty.add(scfmStockQty),
                            maxSkQty));
                }
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0159", params.getString("mtrl_code"), inStockQty.add(scfmStockQty), maxSkQty));
            } else if (2 == ro0007) {
                String confirmMsg = messageHelper.getAsFormat("wms.msg.0160", params.getString("mtrl_code"), inStockQty.add(scfmStockQty), maxSkQty);
                if (isSrcBox(params)) {
                    confirmMsg = messageHelper.getAsFormat("wms.msg.0992", params.getString("box_lpn"), params.getString("mtrl_code"), inStockQty.add
                            (scfmStockQty), maxSkQty);
                }
                throw new ClientConfirmException("confirm_allow_over_max_stock", confirmMsg);
            }
        }
    }

    /**
     * 统计上架中的料数量
     *
     * @param selParams
     * @return
     */
    public BigDecimal getScfmStockMtrlQty(final DataRow selParams) {
        // Counts m_qty minus bad_qty, so only the good quantity of unshelved confirms is added.
        String sql = "select sum(m_qty-bad_qty) m_qty from wms_store_cfm_hd where is_scfm='n' "
                + "and mtrl_code=:mtrl_code and org_code =:org_code and created_date>=:created_date";
        // Writes created_date into the caller's selParams, so that map changes after this call.
        // The window covers the last 180 days from server time.
        selParams.setDate("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        DataRow mtrlQtyRow = masterDaoHelper.selectOne(sql, selParams);
        BigDecimal qty = BigDecimal.ZERO;
        // Zero is returned only when no row comes back; the sum itself is taken as read.
        if (mtrlQtyRow != null) {
            qty = mtrlQtyRow.getNumeric("m_qty");
        }
        return qty;
    }

    /**
     * 统计在库的料数量(合格数量)
     *
     * @param selParams
     * @return
     */
    public BigDecimal getInStockMtrlQty(final DataRow selParams) {
        // 统计在库的料数量(合格数量)
        String sql = "select sum(lpn_qty) lpn_qty from bs_lpn_stock where loc_stat=1 and lpn_qty>0 "
                + "and qlty_stat=2 and mtrl_code=:mtrl_code and org_code =:org_code ";
        DataRow mtrlQtyRow = masterDaoHelper.selectOne(sql, selParams);
        BigDecimal inStockQty = BigDecimal.ZERO;
        if (mtrlQtyRow != null) {
            inStockQty = mtrlQtyRow.getNumeric("lpn_qty");
        }
        return inStockQty;
    }

    /**
     * 料号是否超过有效日期
     *
     * @param params
     */
    public void checkOverExpirateDateManage(final DataRow params) {
        // Without mf_date no expiry can be derived, so this skips the check before the confirm
        // flag or the strategy is even read.
        if (params.notExistsOrIsNull("mf_date")) {
            return;
        }
        // This key must match the confirm key thrown in the expired branch below.
        if (params.existsAndNotEmpty("confirm_allow_over_expdate") && "y".equals(params.getString("confirm_allow_over_expdate"))) {
            return;
        }
        int ro0008 = wmsStrategyService.getRoOverExpirateDateManageTypeStrategy(params, null, null);
        if (1 == ro0008) {
            return;
        }
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow mtrlDto = checkHelper.checkData("bs_mtrl", selParams, 1L);
        Date expDate = null;
        int shelfLife = 0;
        // 有启用保质期
        if (mtrlDto.existsAndNotEmpty("sl_code")) {
            DataRow clRow = checkHelper.checkData("bs_sl", mtrlDto, 1L);
            shelfLife = clRow.getInt("shelf_life");
            if (shelfLife > 0) {
                expDate = DateTimeUtils.addDays(params.getDate("mf_date"), shelfLife);
            }
        }
        // 无保质期默认不进行验证
        if (expDate == null) {
            return;
        }

        // Both dates are cut to the start of the day, so expiry is judged by calendar day. A lot
        // whose expiry day is today is not yet expired, because the test below is strictly before.
        expDate = CoreUtils.beginOfDate(expDate);
        // 超出有效期
        Date curDate = CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime());
        int mfDays = 0;
        if (curDate.after(params.getDate("mf_date"))) {
            Date curMfDate = CoreUtils.beginOfDate(params.getDate("mf_date"));
            // Only computed when today is after mf_date; a manufacture date of today or later
            // leaves mfDays at 0, so the remaining-days check below sees the full shelf life.
            mfDays = DateTimeUtils.daysBetween(curDate, curMfDate);
        }
        if (expDate.before(curDate)) {
            if (3 == ro0008) {
                if ((isSrcBox(params) || isSrcThird(params)) && params.existsAndNotEmpty("box_lpn")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0938", params.getString("box_lpn"), params.getString("lpn"),
                            params.getString("mf_date_str"), shelfLife));
                } else if (params.existsAndNotEmpty("lpn")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0988", params.getString("lpn"), params.getString("mf_date_str"), shelfLife));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0157", params.getString("mtrl_code"), params.getString("mf_date_str"), shelfLife));
                }
            } else if (2 == ro0008) {
                String confirmMsg = messageHelper.getAsFormat("wms.msg.0158", params.getString("mtrl_code"), params.getString("mf_date_str"),
                        shelfLife);
                if (isSrcBox(params)) {
                    confirmMsg = messageHelper.getAsFormat("wms.msg.0989", params.getString("box_lpn"), params.getString("lpn"),
                            params.getString("mf_date_str"), shelfLife);
                } else if (params.existsAndNotEmpty("lpn")) {
                    confirmMsg = messageHelper.getAsFormat("wms.msg.0990", params.getString("lpn"), params.getString("mf_date_str"), shelfLife);
                }
                throw new ClientConfirmException("confirm_allow_over_expdate", confirmMsg);
            }
        } else {
            // 未过期，检查剩余保质天数
            if (3 == ro0008) {
                int ro0011 = wmsStrategyService.getRoSubNotOverDueDaysStrategy(params, null, null);
                if (ro0011 > 0) {
                    // Remaining shelf days is shelfLife minus mfDays. Example: shelfLife 365,
                    // mfDays 350, ro0011 30 gives 15 remaining, which is below 30 and is rejected.
                    // This check only runs under strategy 3; strategy 2 never checks remaining
                    // days.
                    if (shelfLife - mfDays < ro0011) {
                        if ((isSrcBox(params) || isSrcThird(params)) && params.existsAndNotEmpty("box_lpn")) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1367",
                                    params.getString("box_lpn"), params.getString("lpn"), shelfLife - mfDays, ro0011));
                        } else if (params.existsAndNotEmpty("lpn")) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1368",
                                    params.getString("lpn"), shelfLife - mfDays, ro0011));
                        } else {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1367", params.getString("mtrl_code"), shelfLife - mfDays, ro0011));
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验物料SKU CODE
     *
     * @param params
     */
    public void checkMtrlSkuCode(final DataRow params) {
        String requireSkuCode = params.getString("require_sku_code");
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));
        selParams.setString("ro_code", params.getString("ro_code"));

        // 验证是否使用sku
        if (!isMtrlUseSku(params)) {
            return;
        }
        // 入库单明细没有录入sku_code，并且不需要验证sku_code,不用验证
        if (params.notExistsOrIsEmpty("sku_code") && "n".equals(requireSkuCode)) {
            return;
        }

        // 入库单没有录入sku_code,需要验证sku_code,不符合逻辑
        if (params.notExistsOrIsEmpty("sku_code") && "y".equals(requireSkuCode)) {
            // A required sku that was not entered is rejected here, before the existence lookup.
            throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                    messageHelper.getColumn("sku_code")));
        }

        //判断sku是否存在
        if (params.existsAndNotEmpty("sku_code")) {
            selParams.setString("sku_code", params.getString("sku_code"));
            checkHelper.checkData("bs_mtrl_sku_hd", selParams, 9L);
        }

        // 正常入库单
        // 需要验证
        boolean isMtrlSkuError = "y".equals(requireSkuCode) && (isSrcThird(params) || isSrcSup(params)) && params.notExistsOrIsEmpty("sku_code");
        if (isMtrlSkuError) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0446", params.getString("ro_code"), params.getString("mtrl_code")));
        }

        String isShowSkuCode = params.getString("is_show_sku_code");

        // Reset on every call so that a sku chosen by an earlier call does not carry over when
        // this call finds no matching line.
        params.setString("select_mtrl_dt_sku_code", null);

        // 带入SKU CODE
        if (params.existsAndNotEmpty("sku_code")) {
            selParams.setString("sku_code", params.getString("sku_code"));
            String sql = "select 1 from wms_ro_mtrl_dt where ro_code=:ro_code and mtrl_code=:mtrl_code and org_code=:org_code and sku_code=:sku_code";
            if (masterDaoHelper.hasData(sql, selParams)) {
                // Switching the local flag to "y" keeps an exact sku match out of the
                // show-without-sku branch below. The last branch still reads the original
                // require_sku_code from params.
                requireSkuCode = "y";
                params.setString("select_mtrl_dt_sku_code", params.getString("sku_code"));
                if (params.existsAndNotNull("wms_ro_mtrl_dt_table")) {
                    DataTable selectMtrlDtTable = (DataTable) params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
                    // Only the first row of the detail table gets the sku_code.
                    DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
                    selectMtrlDtRow.setString("sku_code", params.getString("sku_code"));
                }
            }
        }

        // 行需要显示不用输入Sku CODE的
        if ("y".equals(isShowSkuCode) && "n".equals(requireSkuCode)) {
            String sql = "select 1 from wms_ro_mtrl_dt where ro_code=:ro_code and mtrl_code=:mtrl_code and org_code=:org_code and " +
                    "sku_code is null and mtrl_ro_stat=1 ";
            if (masterDaoHelper.hasData(sql, selParams)) {
                return;
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0155", params.getString("ro_code"), params.getString("mtrl_code"), ""));
        }

        if ("y".equals(params.getString("require_sku_code"))) {
            // 验证上传的sku CODE是否合法,只需要验证这个状态
            selParams.setString("sku_code", params.getString("sku_code"));
            String sql = "select 1 from wms_ro_mtrl_dt where ro_code=:ro_code and mtrl_code=:mtrl_code and org_code=:org_code and " +
                    "sku_code=:sku_code and mtrl_ro_stat=1 ";
            // An active line with this sku accepts the input.
            if (masterDaoHelper.hasData(sql, selParams)) {
                // 验证OK
                return;
            }
            // 两个失败原因
            sql = "select 1 from wms_ro_mtrl_dt where ro_code=:ro_code and mtrl_code=:mtrl_code and org_code=:org_code and sku_code=:sku_code";
            // The sku exists on the order but not on an active line, which raises wms.msg.0155. If
            // no line has it at all, wms.msg.0156 is raised unless has_null_sku_code is present,
            // whatever its value.
            if (masterDaoHelper.hasData(sql, selParams)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0155", params.getString("ro_code"), params.getString("mtrl_code"),
                        params.getString("sku_code")));
            } else {
                if (params.exists("has_null_sku_code")) {
                    return;
                }
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0156", params.getString("ro_code"), params.getString("mtrl_code"),
                        params.getString("sku_code")));
            }
        }
    }

    private void checkMfMtrlCode(final DataRow params) {
        // 强制指定不校验
        if (params.existsAndNotEmpty("is_check_mf_mtrl") && "n".equals(params.getString("is_check_mf_mtrl"))) {
            return;
        }

        // 制造商编号为空
        if (params.notExistsOrIsEmpty("mf_code")) {
            return;
        }

        // 1 skips. Under 2 the code is checked only when one is given and the material has
        // manufacturer mappings. Under 3 both are required. Any other value goes straight to the
        // exact-match query at the end.
        int ro0006 = wmsStrategyService.getRoMfCheckStrategy(params, null, null);
        if (1 == ro0006) {
            return;
        }

        String mfMtrlCode = getStringOrDefaultBlank(params, "mf_mtrl_code");

        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));

        selParams.setString("mf_code", params.getString("mf_code"));
        selParams.setString("mf_mtrl_code", mfMtrlCode);

        String sql;
        // 不强制校验，上传的料号在制造商料号表里存在，那么上传的料号必须在制造商料号表中存在
        if (2 == ro0006) {
            // 上传的料号为空，则不进行校验
            if (StringUtils.isBlank(mfMtrlCode)) {
                return;
            }
            sql = "select 1 from bs_mf_mtrltf where mf_code=:mf_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            if (!masterDaoHelper.hasData(sql, selParams)) {
                return;
            }
        }
        // 必须校验，上传的料号必须在制造商料号表中存在
        if (3 == ro0006) {
            // 上传的料号为空，报错
            if (StringUtils.isBlank(mfMtrlCode)) {
                throw new BusinessException(messageHelper.get("wms.msg.0149"));
            }
            sql = "select 1 from bs_mf_mtrltf where mf_code=:mf_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            if (!masterDaoHelper.hasData(sql, selParams)) {
                throw new BusinessException(messageHelper.get("wms.msg.0149"));
            }
        }
        // Reached under strategy 2 or 3 once the material has mappings, and then the given code
        // must match one of them exactly.
        sql = "select 1 from bs_mf_mtrltf where mf_code=:mf_code and org_code =:org_code and mtrl_code =:mtrl_code and mf_mtrl_code =:mf_mtrl_code ";
        if (!masterDaoHelper.hasData(sql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0150", mfMtrlCode, selParams.getString("mtrl_code")));
        }
    }

    private void checkCustMtrlCode(final DataRow params) {
        // 强制指定不校验
        if (params.existsAndNotEmpty("is_check_cust_mtrl") && "n".equals(params.getString("is_check_cust_mtrl"))) {
            return;
        }

        // The customer comes from the receipt header, not the line, so a header without cust_code
        // skips this check for every line.
        DataRow wmsRoHdDto = (DataRow) params.getObject("wms_ro_hd", DataRow.class);

        // 入库单上客户编号为空
        if (wmsRoHdDto.notExistsOrIsEmpty("cust_code")) {
            return;
        }

        // The strategy values work as in checkMfMtrlCode. Values other than 1, 2 or 3 fall through
        // to the exact-match query.
        int ro0005 = wmsStrategyService.getRoCustCheckStrategy(params, null, null);
        if (1 == ro0005) {
            return;
        }

        String custMtrlCode = getStringOrDefaultBlank(params, "cust_mtrl_code");

        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));

        selParams.setString("cust_code", wmsRoHdDto.getString("cust_code"));
        selParams.setString("cust_mtrl_code", custMtrlCode);

        String sql;
        // 不强制校验，用户输入的客户料号如果在客户料号表里存在，那么要校验
        if (2 == ro0005) {
            // 用户未输入客户料号,不校验
            if (StringUtils.isBlank(custMtrlCode)) {
                return;
            }
            // 用户输入了客户料号
            sql = "select 1 from bs_cust_mtrltf where cust_code=:cust_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            // 客户料号表里不存在，不校验
            if (!masterDaoHelper.hasData(sql, selParams)) {
                return;
            }
        }
        // 强制校验，用户输入的客户料号必须在客户料号表里存在
        if (3 == ro0005) {
            // 用户未输入客户料号，校验报错
            if (StringUtils.isBlank(custMtrlCode)) {
                throw new BusinessException(messageHelper.get("wms.msg.0151"));
            }
            // 用户输入客户料号，查看客户料号表
            sql = "select 1 from bs_cust_mtrltf where cust_code=:cust_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            // 不存在则报错
            if (!masterDaoHelper.hasData(sql, selParams)) {
                throw new BusinessException(messageHelper.get("wms.msg.0151"));
            }
        }
        // 存在，校验用户输入的客户料号必须在客户料号表里存在
        sql = "select 1 from bs_cust_mtrltf where cust_code=:cust_code and org_code =:org_code and mtrl_code =:mtrl_code and cust_mtrl_code =:cust_mtrl_code ";
        // 不存在则报错
        if (!masterDaoHelper.hasData(sql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0152", custMtrlCode, selParams.getString("mtrl_code")));
        }
    }

    private void checkSupMtrlCode(final DataRow params) {
        // 强制指定不校验
        if (params.existsAndNotEmpty("is_check_sup_mtrl") && "n".equals(params.getString("is_check_sup_mtrl"))) {
            return;
        }

        // The supplier comes from the receipt header, not the line, so a header without sup_code
        // skips this check.
        DataRow wmsRoHdDto = (DataRow) params.getObject("wms_ro_hd", DataRow.class);

        // 入库单上供应商编号为空
        if (wmsRoHdDto.notExistsOrIsEmpty("sup_code")) {
            return;
        }

        // The strategy values work as in checkMfMtrlCode. Values other than 1, 2 or 3 fall through
        // to the exact-match query.
        int ro0004 = wmsStrategyService.getRoSupCheckStrategy(params, null, null);
        if (1 == ro0004) {
            return;
        }

        String supMtrlCode = getStringOrDefaultBlank(params, "sup_mtrl_code");

        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));

        selParams.setString("sup_code", wmsRoHdDto.getString("sup_code"));
        selParams.setString("sup_mtrl_code", supMtrlCode);

        String sql;
        // 不强制校验，用户输入的供应商料号如果在供应商料号表里存在，那么要校验
        if (2 == ro0004) {
            // 用户未输入供应商料号,不校验
            if (StringUtils.isBlank(supMtrlCode)) {
                return;
            }
            // 用户输入了供应商料号
            sql = "select 1 from bs_sup_mtrltf where sup_code=:sup_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            // 供应商料号表里不存在，不校验
            if (!masterDaoHelper.hasData(sql, selParams)) {
                return;
            }
        }
        // 强制校验，用户输入的供应商料号必须在供应商料号表里存在
        if (3 == ro0004) {
            // 用户未输入供应商料号，校验报错
            if (StringUtils.isBlank(supMtrlCode)) {
                throw new BusinessException(messageHelper.get("wms.msg.0153"));
            }
            // 用户输入供应商料号，查看供应商料号表
            sql = "select 1 from bs_sup_mtrltf where sup_code=:sup_code and org_code =:org_code and mtrl_code =:mtrl_code ";
            // 不存在则报错
            if (!masterDaoHelper.hasData(sql, selParams)) {
                throw new BusinessException(messageHelper.get("wms.msg.0153"));
            }
        }
        // 存在，校验用户输入的供应商料号必须在供应商料号表里存在
        sql = "select 1 from bs_sup_mtrltf where sup_code=:sup_code and org_code =:org_code and mtrl_code =:mtrl_code and sup_mtrl_code =:sup_mtrl_code ";

        // Reached under strategy 2 only when the material has supplier mappings, and always under
        // 3. The entered code must match one mapping exactly.
        if (!masterDaoHelper.hasData(sql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0154", supMtrlCode, selParams.getString("mtrl_code")));
        }
    }
}
