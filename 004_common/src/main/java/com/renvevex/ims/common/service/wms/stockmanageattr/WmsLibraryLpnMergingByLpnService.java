/*
 * Validates and performs the merging of several stock LPNs of one organisation into one. A client
 * scans LPNs one at a time: checkMergeLpnByStepScanLpn resolves a barcode to an LPN and calls
 * checkLibraryLpnMergeScan. That method checks the LPN and builds up merge_lpn_list, lpn_num,
 * lpn_qty, min_exp_date and max_review_times on the same params row across calls. The first listed
 * LPN is the reference that later ones are compared with. saveByMergeLpn replays those checks over
 * the whole list in one master transaction, folds every quantity into the last listed LPN, empties
 * the others and writes queue, transaction and log rows.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 并LPN
 *
 */
public class WmsLibraryLpnMergingByLpnService extends BaseService {

    /**
     * Supplies two organisation parameters: bsp061, passed to the bulk-material test in
     * validWholePackRelation, and bsp064, which decides in saveByMergeLpn whether bs_queue rows
     * are written.
     */
    @Autowired
    private BsOrgPrmService       bsOrgPrmService;
    /**
     * Turns a scanned barcode into an LPN for the step-scan entry point; used nowhere else here.
     */
    @Autowired
    private BsIdQrcodeService     bsIdQrcodeService;
    @Autowired
    private ColumnMapHelper       columnMapHelper;
    /**
     * Runs checkSeqLpn on every scanned LPN, deletes pack relations of LPNs emptied by a merge and
     * supplies the PDA label template.
     */
    @Autowired
    private BsLpnCommonService    bsLpnCommonService;
    @Autowired
    private BsService             bsService;
    /**
     * Provides the stock row of a scanned LPN through checkBsLpnStockAttributeByLpn, and the
     * isBulkMtrl test used by the whole-pack check.
     */
    @Autowired
    private BsLpnStockService     bsLpnStockService;
    /**
     * Reports stock-take locks on an LPN during scanning, and releases dynamic stock-take locks on
     * every listed LPN during save.
     */
    @Autowired
    private WmsTsHdCustomService  wmsTsHdCustomService;
    @Autowired
    private FormatHelper          formathelper;


    /**
     * 并LPN时扫描标签校验
     *
     * @param params <br>参数定义:<br>
     *               org_code：机构编码
     *               lpn_qrcode：LPN条码
     */
    public void checkMergeLpnByStepScanLpn(DataRow params){
        checkHelper.checkParams(params, "lpn_qrcode", 3);
        // 获取传递的参数
        String lpnQrcode = params.getString("lpn_qrcode");
        String orgCode = params.getString("org_code");
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        // 解析条码获取LPN
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        // The resolved lpn is written back into the caller's params, so merge_lpn_list and the
        // running totals sent with the scan reach the shared check unchanged; only org_code and
        // lpn_qrcode go to the barcode parser.
        params.setString("lpn",lpn);
        this.checkLibraryLpnMergeScan(params);
    }

    /**
     * 并LPN时校验
     *
     * @param params <br>参数定义:<br>
     *               lpn：LPN
     *               <br>|- merge_lpn_list : 待并LPN集合,为空时表示扫描的是首个LPN
     *               <br>返回值:<br>
     *                 min_exp_date : 最早过期日
     *                 max_review_times : 最大复测次数
     *                 lpn_qty: 并入LPN总数量
     *                 lpn_num: 并入LPN个数
     *                 merge_lpn_list : 待并LPN集合
     */
    public void checkLibraryLpnMergeScan(DataRow params) {
        // The list is null on the first scan, which makes this LPN the reference; later scans pass
        // back the list built by earlier calls, and this method appends to it and updates the
        // totals in params.
        List<String> mergeLpnList = null;
        if (params.exists("merge_lpn_list") && params.isNotNull("merge_lpn_list")){
            mergeLpnList = params.getObject("merge_lpn_list", List.class);
            // 已有待并LPN超过4个时不能再扫描
            if(mergeLpnList.size()>4){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1101",5));
            }
        }
        //服务器时间
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        //LPN
        String lpn = params.getString("lpn");
        String nlp = lpn;
        //机构
        String orgCode = params.getString("org_code");
        //组织中基础参数校验
        String getWmsLpnMergeRule = "select 1 from wms_lpn_merge_rule where org_code =:org_code";
        // One scratch row is reused for every lookup below and cleared before each new one, except
        // for the rule 12 lookup, which depends on the keys left in it by the rule 11 lookup.
        DataRow checkLpnRegParams = new DataRowImpl();
        //1、校验LPN必须是 流水LPN
        bsLpnCommonService.checkSeqLpn(lpn,params.getString("org_code"));
        //2、如果组织未维护并LPN控制规则，则提示
        BusinessAssertion.isTrue(masterDaoHelper.hasData(getWmsLpnMergeRule, params),
                messageHelper.getAsFormat("wms.msg.0010", orgCode));
        // 待并lpn
        //3、查询待并LPN的基础信息，并校验：
        //(b)校验该LPN是否被盘点锁定
        //(c)校验该LPN物料权限
        //(d)校验该LPN物料是否为MSD!
        //(e)校验该LPN物料专用属性:是否码包单元和码箱单元
        //(f)校验该LPN库位是否为小车，若是，则给出提示：[LPN编号：${lpn}]所在的库位[库位编码：${closer_loc_code}]是小车,不能合拼！
        //(g)若维护了LPN合并规则参数，校验LPN的过期日期是否有效
        //(h)校验LPN不能存在包含关系
        checkLpnRegParams.setString("lpn",lpn);
        checkLpnRegParams.setString("org_code",orgCode);
        // The stock row looked up with these keys feeds every later check: lock, permission,
        // material, location, expiry, quality and the comparison with the reference LPN.
        checkLpnRegParams.setLong("check_type", 70383244039169L);
        //获取LPN库存信息
        DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnRegParams);
        //判断是否有锁
        DataRow lockInfo = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(bsLpnStockRow, new String[]{"org_code", "lpn_id"}));
        // A lock reported by the stock-take service rejects the scan, and the message gives the
        // lock date and stock-take code; the lookup is fed org_code and lpn_id from the stock row
        // through BsUtils.addColumnCodePrefixA.
        if("y".equals(lockInfo.getString("is_lock"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0285", lpn, this.formathelper.formatDateTime(lockInfo.getDate("ts_lock_date")), lockInfo.getString("ts_code")));
        }
        // Material permission check for the current user on this LPN's single material. The
        // a-prefixed keys are added next to the lpn keys still in the scratch row, which is only
        // cleared after this call.
        checkLpnRegParams.setObject("aorg_code",bsLpnStockRow.getString("org_code"));
        List<String> strings = Collections.singletonList(bsLpnStockRow.getString("mtrl_code"));
        checkLpnRegParams.setObject("amtrl_codes",strings);
        checkLpnRegParams.setObject("auser_code",requestHelper.getUser().getUserCode());
        checkLpnRegParams.setObject("auser_ctl_item",2);
        bsService.bsCheckMtrlUserPower(checkLpnRegParams);

        //物料
        checkLpnRegParams.clear();
        // Material row looked up by code; its is_msd and mtrl_spcl values decide the next two
        // rejections.
        checkLpnRegParams.setString("mtrl_code",bsLpnStockRow.getString("mtrl_code"));
        checkLpnRegParams.setString("org_code",orgCode);
        checkLpnRegParams.setString("model_code", "bs_mtrl");
        checkLpnRegParams.setLong("check_type", 1L);
        DataRow bsMtrlRow = checkHelper.checkData(checkLpnRegParams);

        // A material flagged is_msd = y cannot be merged, whatever the merge rules say.
        if("y".equals(bsMtrlRow.getString("is_msd"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0012", lpn, bsLpnStockRow.getString("mtrl_code")));
        }
        //[LPN编号：${lpn        }]是${mtrl_code        }物料的${mtrl_spcl        }物料,不能并LPN!
        if (2 == bsMtrlRow.getInt("mtrl_spcl") || 3 == bsMtrlRow.getInt("mtrl_spcl")) {
            // Special-attribute values 2 and 3 are refused; the message shows the display name
            // that columnMapHelper gives the value, not the raw number.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0013", lpn, bsLpnStockRow.getString("mtrl_code"),
                    columnMapHelper.getColumnValueName("mtrl_spcl",bsMtrlRow.getInt("mtrl_spcl"))));
        }

        //校验是否是小车
        if (bsLpnStockRow.isNotNull("storeloc_code")) {
            // Only an LPN that has a storage location is checked here: a location with is_swh_loc
            // = y rejects the scan, and an LPN with no location skips the check.
            checkLpnRegParams.clear();
            checkLpnRegParams.setString("org_code",orgCode);
            checkLpnRegParams.setString("store_code",bsLpnStockRow.getString("store_code"));
            checkLpnRegParams.setString("storeloc_code",bsLpnStockRow.getString("storeloc_code"));
            checkLpnRegParams.setString("model_code", "bs_storeloc");
            checkLpnRegParams.setLong("check_type", 9L);
            DataRow bsStorelocRow = checkHelper.checkData(checkLpnRegParams);
            if ("y".equals(bsStorelocRow.getString("is_swh_loc"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0014", lpn, bsLpnStockRow.getString("storeloc_code")));
            }

        }
        //查询基础参数
        checkLpnRegParams.clear();
        // Rule type 11 governs expiry. A missing rule row is tolerated, which is why the result is
        // null-checked; it only turns off the expired-LPN rejection below.
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setInt("merge_rule_type", 11);
        checkLpnRegParams.setString("model_code", "wms_lpn_merge_rule");
        checkLpnRegParams.setLong("check_type", 0L);
        DataRow wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        //(g)若维护了LPN合并规则参数，校验LPN的过期日期是否有效
        if (bsLpnStockRow.existsAndNotEmpty("exp_date")) {
            if (wmsLpnMergeRuleRow != null) {
                // With merge_rule_value 0, an LPN whose exp_date lies before server time is
                // refused; any other rule value lets expired stock through. Example: server time
                // day 12, exp_date day 10 gives compareTo > 0 and wms.msg.0015.
                Date getExpDate = bsLpnStockRow.getDate("exp_date");
                //规则值为0时，已过期的LPN不能合并   serverDateTime > getExpDate
                if (0 == wmsLpnMergeRuleRow.getInt("merge_rule_value") && serverDateTime.compareTo(getExpDate) > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0015", lpn));
                }
            }

            // min_exp_date keeps the earliest expiry seen across scans: the first value is taken
            // when absent, and later ones replace it only when earlier. Example: held day 20, this
            // LPN day 15, so day 15 is kept. LPNs without an expiry leave it as it was.
            if (params.notExists("min_exp_date")) {
                params.setDate("min_exp_date", bsLpnStockRow.getDate("exp_date"));
            } else if (DateTimeUtils.less(bsLpnStockRow.getDate("exp_date"), params.getDate("min_exp_date"))) {
                params.setDate("min_exp_date", bsLpnStockRow.getDate("exp_date"));
            }
        }

        //轮检次数
        if (bsLpnStockRow.existsAndNotEmpty("review_times")) {
            // max_review_times keeps the largest review_times seen across scans. Example: 2, then
            // 3, gives 3; a later 1 leaves 3. LPNs without a value leave it untouched.
            if (params.notExists("max_review_times")) {
                params.setNumeric("max_review_times", bsLpnStockRow.getNumeric("review_times"));
            } else if (NumberUtils.less(params.getNumeric("max_review_times"), bsLpnStockRow.getNumeric("review_times"))) {
                params.setNumeric("max_review_times", bsLpnStockRow.getNumeric("review_times"));
            }
        }

        // 合并规则12的校验
        checkLpnRegParams.setInt("merge_rule_type", 12);
        wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        //规则值0=不可合并
        if (wmsLpnMergeRuleRow != null && 0 == wmsLpnMergeRuleRow.getInt("merge_rule_value")) {
            // Under rule 12 with value 0, an LPN whose qlty_stat is 3 is refused with the
            // column-state message; other states, other rule values or a missing rule row pass.
            if (3 == bsLpnStockRow.getInt("qlty_stat")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStockRow,"lpn","qlty_stat"));
            }
        }
        //LPN中存在子联关系的SN时不允许并LPN
        String getBsSnTree = "select 1 from bs_sn_tree where ext_lpn=:lpn";
        BusinessAssertion.isTrue(!masterDaoHelper.hasData(getBsSnTree, params), messageHelper.getAsFormat("wms.msg.0016", lpn));

        //待并LPN
        if(mergeLpnList == null){
            // First scan: the LPN becomes the reference, and its store, material, material name, a
            // count of 1, its quantity and a new one-element list are written back to params for
            // the client to send with the next scan.
            params.setString("store_code", bsLpnStockRow.getString("store_code"));
            params.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
            checkLpnRegParams.clear();
            checkLpnRegParams.setString("org_code", orgCode);
            checkLpnRegParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
            checkLpnRegParams.setString("model_code", "bs_mtrl");
            checkLpnRegParams.setLong("check_type", 1L);
            DataRow mtrlCodeRow = checkHelper.checkData(checkLpnRegParams);
            params.setString("mtrl_name",mtrlCodeRow.getString("mtrl_name"));
            params.setNumeric("lpn_num", BigDecimal.ONE);
            params.setNumeric("lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
            List<String> lpnList = new ArrayList<>();
            lpnList.add(lpn);
            params.setObject("merge_lpn_list",lpnList);
        } else {
            // Second bound on the list size, checked before the current LPN is appended.
            BusinessAssertion.isTrue(mergeLpnList.size() <= 5, messageHelper.getAsFormat("wms.msg.0023"));
            //要扫描的条码不存在待并集合中(包含自身)
            for (String oldLpn : mergeLpnList) {
                // An LPN already in the list, the reference included, is refused with the
                // column-exists message, so each LPN appears at most once.
                BusinessAssertion.isTrue(!oldLpn.equals(lpn), checkHelper.getColumnExistsMsg(params,"lpn"));
            }

            //2、当前LPN与首个待并LPN的物料、仓库、品质状态、SKU必须一致
            String olp = mergeLpnList.get(0);
            checkLpnRegParams.clear();
            checkLpnRegParams.setString("org_code",orgCode);
            checkLpnRegParams.setString("lpn",olp);
            checkLpnRegParams.setString("model_code", "bs_lpn_stock");
            checkLpnRegParams.setLong("check_type", 1025L);
            DataRow bsLpnStockOne = checkHelper.checkData(checkLpnRegParams);
            BusinessAssertion.isTrue(bsLpnStockOne.getString("mtrl_code").equals(bsLpnStockRow.getString("mtrl_code")), messageHelper.getAsFormat("wms.msg.0017", lpn, bsLpnStockRow.getString("mtrl_code")));
            BusinessAssertion.isTrue(bsLpnStockOne.getString("store_code").equals(bsLpnStockRow.getString("store_code")), messageHelper.getAsFormat("wms.msg.0018", lpn, bsLpnStockRow.getString("store_code")));
            BusinessAssertion.isTrue(bsLpnStockOne.getInt("qlty_stat") == bsLpnStockRow.getInt("qlty_stat"), messageHelper.getAsFormat("wms.msg.0019", lpn, columnMapHelper.getColumnValueName("qlty_stat",bsLpnStockRow.getInt("qlty_stat"))));
            //判断参与合并的库存SKU编码是否一致
            if (bsLpnStockRow.isNull("sku_code")) {
                // Null SKU codes become "-1" on both rows before comparing, so two LPNs without
                // SKU count as equal while one with and one without differ. Only the in-memory
                // rows change.
                bsLpnStockRow.setString("sku_code", "-1");
            }
            if (bsLpnStockOne.isNull("sku_code")) {
                bsLpnStockOne.setString("sku_code", "-1");
            }
            BusinessAssertion.isTrue(bsLpnStockOne.getString("sku_code").equals(bsLpnStockRow.getString("sku_code")), messageHelper.getAsFormat("wms.msg.0020", lpn, bsLpnStockRow.getString("sku_code")));
            //3.当前要合并的LPN与基础LPN内部属性完全一致才允许并LPN操作，提示:[LPN：${lpn}]内部属性与${lpn}不一致,不允许合并！
            params.setString("lpn_id",bsLpnStockRow.getString("lpn_id"));
            params.setString("lpn_id_one",bsLpnStockOne.getString("lpn_id"));
            this.validLpnStockAttr(params);
            //4.若两个LPN的过期日期都存在且不同，则：
            // a.若当前LPN过期而首个LPN未过期，则提示
            // b.若当前LPN未过期而首个LPN已过期，则提示
            if (bsLpnStockRow.isNotNull("exp_date") && bsLpnStockOne.isNotNull("exp_date")) {
                // Only differing expiry dates are checked: one expired and the other not is
                // refused either way round, while both expired or both still valid is allowed.
                // Example: server day 12, current day 10, reference day 20 meets the first
                // condition and raises wms.msg.0022.
                if (bsLpnStockRow.getDate("exp_date").compareTo(bsLpnStockOne.getDate("exp_date")) != 0) {
                    if (serverDateTime.compareTo(bsLpnStockRow.getDate("exp_date")) > 0
                            && serverDateTime.compareTo(bsLpnStockOne.getDate("exp_date")) <= 0) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0022", lpn));
                    }
                    if (serverDateTime.compareTo(bsLpnStockRow.getDate("exp_date")) <= 0
                            && serverDateTime.compareTo(bsLpnStockOne.getDate("exp_date")) > 0) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0026", lpn));
                    }

                    if (params.notExists("min_exp_date")) {
                        params.setDate("min_exp_date", bsLpnStockRow.getDate("exp_date"));
                    } else if (DateTimeUtils.less(bsLpnStockRow.getDate("exp_date"), params.getDate("min_exp_date"))) {
                        params.setDate("min_exp_date", bsLpnStockRow.getDate("exp_date"));
                    }
                }


            } else if (bsLpnStockRow.isNotNull("exp_date") && bsLpnStockOne.isNull("exp_date")) {
                // When only the current LPN has an expiry date, it must not have passed; when only
                // the reference has one, no expiry comparison is made here.
                BusinessAssertion.isTrue(serverDateTime.compareTo(bsLpnStockRow.getDate("exp_date")) <= 0, messageHelper.getAsFormat("wms.msg.0022", lpn));
                if (params.notExists("min_exp_date")) {
                    params.setDate("min_exp_date", bsLpnStockRow.getDate("exp_date"));
                } else if (DateTimeUtils.less(bsLpnStockRow.getDate("exp_date"), params.getDate("min_exp_date"))) {
                    params.setDate("min_exp_date", bsLpnStockRow.getDate("exp_date"));
                }
            }

            //校验完整包装包关系
            this.validWholePackRelation(params);
            // 校验当前LPN是否可以与主LPN进行合拼的规则
            this.validLpnByMergeRule(params, bsLpnStockRow, bsLpnStockOne);
            // The current LPN joins the list only after every check has passed, so a rejected scan
            // leaves the list unchanged, though min_exp_date and max_review_times in params may
            // already include it.
            mergeLpnList.add(lpn);
            // lpn_num is the size of the list read back from params after the add, and lpn_qty
            // adds this LPN's quantity to the running total. Example: 2 LPNs holding 30, then a
            // scan of 12, gives 3 and 42.
            params.setNumeric("lpn_num",BigDecimal.valueOf((params.getObject("merge_lpn_list",List.class)).size()));
            params.setNumeric("lpn_qty",NumberUtils.add(params.getNumeric("lpn_qty"),bsLpnStockRow.getNumeric("lpn_qty")));
            params.setObject("merge_lpn_list",mergeLpnList);
        }
    }

    /**
     * 检查当前LPN是否可以进行合拼 根据规则判断
     * @param params
     * @param bsLpnStockRow
     * @param bsLpnStockOne
     */
    private void validLpnByMergeRule(DataRow params,DataRow bsLpnStockRow,DataRow bsLpnStockOne){
        // Each of rule types 1 to 10 compares one field of the current LPN with the reference LPN:
        // value 0 demands equality, while any other value or a missing rule row skips the check.
        // The scratch row keeps org_code, model_code and check_type, only merge_rule_type changing
        // between lookups.
        DataRow checkLpnRegParams = DataRowImpl.create();
        // The LPN shown in every message is taken from the current stock row, not from params.
        String lpn = bsLpnStockRow.getString("lpn");
        //2.若LPN对应供应商与目标LPN不一致,且规则为‘不可以’，则进行提示:[LPN：${lpn}]${sup_code        }字段不同,不能进行合拼!
        checkLpnRegParams.setString("org_code",params.getString("org_code"));
        checkLpnRegParams.setInt("merge_rule_type",1);
        checkLpnRegParams.setString("model_code", "wms_lpn_merge_rule");
        checkLpnRegParams.setLong("check_type", 0L);
        DataRow wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        // Rule 1 compares sup_code. The condition reads "rule allows it, or values are equal", so
        // value 0 with differing suppliers raises wms.msg.0025, naming the column and the current
        // LPN's value; the same pattern holds for rules 2, 3 and 6 to 10.
        if(wmsLpnMergeRuleRow != null){
            //0 不可以 1 可以
            BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value") || bsLpnStockRow.getString("sup_code").equals(bsLpnStockOne.getString("sup_code")),
                    messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("sup_code"), bsLpnStockRow.getString("sup_code")));
        }

        //3.进行了“LPN对应批号与目标LPN是否可以合并”规则的校验
        //'不可以':若的批号不一致，则不允许合并，提示:[LPN：${lpn}]${lotno        }字段不同,不能进行合拼!
        checkLpnRegParams.setInt("merge_rule_type",2);
        // Rule 2 compares lotno by string equality.
        wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        if(wmsLpnMergeRuleRow != null){
            BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value")  || bsLpnStockRow.getString("lotno").equals(bsLpnStockOne.getString("lotno")),
                    messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("lotno"), bsLpnStockRow.getString("lotno")));
        }

        //4.进行了“LPN对应DC与目标LPN是否可以合并”规则的校验
        //'不可以':若的DC不一致，则不允许合并，提示:[LPN：${lpn}]${dc        }字段不同,不能进行合拼!
        checkLpnRegParams.setInt("merge_rule_type",3);
        // Rule 3 compares dc by string equality.
        wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        if(wmsLpnMergeRuleRow != null){
            BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value")  || bsLpnStockRow.getString("dc").equals(bsLpnStockOne.getString("dc")),
                    messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("dc"), bsLpnStockRow.getString("dc")));
        }

        //5.进行了“LPN对应生产日期与目标LPN是否可以合并”规则的校验
        //'不可以':若的生产日期不一致，则不允许合并，提示:[LPN：${lpn}]${mf_date        }字段不同,不能进行合拼!
        checkLpnRegParams.setInt("merge_rule_type",4);
        // Rule 4 compares mf_date as dates. When both sides have one they must be equal under
        // value 0; when only one side has a date, value 0 refuses the merge; when neither has one,
        // nothing is checked.
        wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        if(wmsLpnMergeRuleRow != null){
            if (bsLpnStockRow.isNotNull("mf_date") && bsLpnStockOne.isNotNull("mf_date")) {
                Date expDate = bsLpnStockRow.getDate("mf_date");
                Date expDateOne = bsLpnStockOne.getDate("mf_date");
                BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value")
                                || expDate.compareTo(expDateOne) == 0,
                        messageHelper.getAsFormat("wms.msg.0025", lpn,
                                messageHelper.getColumn("mf_date"), this.formathelper.formatDateTime(expDate)));
            } else if (bsLpnStockRow.isNotNull("mf_date")) {
                BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value"),
                        messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("mf_date"),
                                this.formathelper.formatDateTime(bsLpnStockRow.getDate("mf_date"))));
            } else if (bsLpnStockOne.isNotNull("mf_date")) {
                BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value"), messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("mf_date"), this.formathelper.formatDateTime(bsLpnStockRow.getDate("mf_date"))));
            }
        }

        //6.进行了“LPN对应FIFO日期与目标LPN是否可以合并”规则的校验
        //'不可以':若的FIFO日期不一致，则不允许合并，提示:[LPN：${lpn}]${fifo_date        }字段不同,不能进行合拼!
        checkLpnRegParams.setInt("merge_rule_type",5);
        // Rule 5 treats fifo_date the same way as rule 4 treats mf_date, including the cases where
        // only one side has a date.
        wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        if(wmsLpnMergeRuleRow != null){
            if (bsLpnStockRow.isNotNull("fifo_date") && bsLpnStockOne.isNotNull("fifo_date")) {
                Date getFifoDate = bsLpnStockRow.getDate("fifo_date");
                Date getFifoDateOne = bsLpnStockOne.getDate("fifo_date");
                BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value")
                                || getFifoDate.compareTo(getFifoDateOne) == 0,
                        messageHelper.getAsFormat("wms.msg.0025", lpn,
                                messageHelper.getColumn("fifo_date"), this.formathelper.formatDateTime(getFifoDate)));
            } else if (bsLpnStockRow.isNotNull("fifo_date")) {
                BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value"),
                        messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("fifo_date"),
                                this.formathelper.formatDateTime(bsLpnStockRow.getDate("fifo_date"))));
            } else if (bsLpnStockOne.isNotNull("fifo_date")) {
                BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value"), messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("fifo_date"), this.formathelper.formatDateTime(bsLpnStockRow.getDate("fifo_date"))));
            }
        }

        //7.进行了“LPN对应客户代码与目标LPN是否可以合并”规则的校验
        //'不可以':若的客户代码不一致，则不允许合并，提示:[LPN：${lpn}]${cust_code        }字段不同,不能进行合拼!
        checkLpnRegParams.setInt("merge_rule_type",6);
        // Rule 6 compares cust_code by string equality.
        wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        if(wmsLpnMergeRuleRow != null){
            BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value")  || bsLpnStockRow.getString("cust_code").equals(bsLpnStockOne.getString("cust_code")),
                    messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("cust_code"), bsLpnStockRow.getString("cust_code")));
        }

        //8.进行了“LPN对应客户物料与目标LPN是否可以合并”规则的校验
        //'不可以':若的客户物料不一致，则不允许合并，提示:[LPN：${lpn}]${cust_mtrl_code        }字段不同,不能进行合拼!
        checkLpnRegParams.setInt("merge_rule_type",7);
        // Rule 7 compares cust_mtrl_code by string equality.
        wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        if(wmsLpnMergeRuleRow != null){
            BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value")  || bsLpnStockRow.getString("cust_mtrl_code").equals(bsLpnStockOne.getString("cust_mtrl_code")),
                    messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("cust_mtrl_code"), bsLpnStockRow.getString("cust_mtrl_code")));
        }

        //9.进行了“LPN对应生产商与目标LPN是否可以合并”规则的校验
        //'不可以':若的生产商不一致，则不允许合并，提示:[LPN：${lpn}]${mf_code        }字段不同,不能进行合拼!
        //'可以':所有LPN生产商不同均可进行合并
        checkLpnRegParams.setInt("merge_rule_type",8);
        // Rule 8 compares mf_code by string equality.
        wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        if(wmsLpnMergeRuleRow != null){
            BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value")  || bsLpnStockRow.getString("mf_code").equals(bsLpnStockOne.getString("mf_code")),
                    messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("mf_code"), bsLpnStockRow.getString("mf_code")));
        }

        //10.进行了“LPN生产物料与目标LPN是否可以合并”规则的校验
        //'不可以':若的生产物料不一致，则不允许合并，提示:[LPN：${lpn}]${mf_mtrl_code        }字段不同,不能进行合拼!
        //'可以':所有LPN生产物料不同均可进行合并
        checkLpnRegParams.setInt("merge_rule_type",9);
        // Rule 9 compares mf_mtrl_code by string equality.
        wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        if(wmsLpnMergeRuleRow != null){
            BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value")  || bsLpnStockRow.getString("mf_mtrl_code").equals(bsLpnStockOne.getString("mf_mtrl_code")),
                    messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("mf_mtrl_code"), bsLpnStockRow.getString("mf_mtrl_code")));
        }

        //11.进行了“LPN ERP批号与目标LPN是否可以合并”规则的校验
        //'不可以':若的ERP批号不一致，则不允许合并，提示:[LPN：${lpn}]${erp_lotno        }字段不同,不能进行合拼!
        //'可以':所有LPN的ERP批号不同均可进行合并
        checkLpnRegParams.setInt("merge_rule_type",10);
        // Rule 10 compares erp_lotno; rule types 11 and 12 are looked up in
        // checkLibraryLpnMergeScan, not here.
        wmsLpnMergeRuleRow = checkHelper.checkData(checkLpnRegParams);
        if(wmsLpnMergeRuleRow != null){
            BusinessAssertion.isTrue(0 != wmsLpnMergeRuleRow.getInt("merge_rule_value")  || bsLpnStockRow.getString("erp_lotno").equals(bsLpnStockOne.getString("erp_lotno")),
                    messageHelper.getAsFormat("wms.msg.0025", lpn, messageHelper.getColumn("erp_lotno"), bsLpnStockRow.getString("erp_lotno")));
        }
    }

    //完整包装之间不允许并包
    private void validWholePackRelation(DataRow params){
        // Called before the current LPN is appended, so the list holds only earlier LPNs and the
        // current one is never tested against itself.
        List<String> mergeLpnList = params.getObject("merge_lpn_list",List.class);
        //当前扫描的lpn
        String lpn = params.getString("lpn");
        DataRow checkLpnRegParams = new DataRowImpl();
        /*
         *     若当前LPN为完整单元包装，则待并LPN都不能为完整单元包装，即完整单元包装之间不允许并包，提示：
         *     [LPN：${lpn}]为完整单元包装,不能与LPN${lpn_one}进行合拼!
         */
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("lpn",lpn);
        checkLpnRegParams.setString("model_code", "bs_lpn_stock");
        checkLpnRegParams.setString("org_code",params.getString("org_code"));
        checkLpnRegParams.setLong("check_type", 1025L);
        // The current LPN's stock row is read again by lpn and org_code rather than passed in from
        // the caller.
        DataRow thisBsLpnStockRow = checkHelper.checkData(checkLpnRegParams);

        //物料
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("mtrl_code",thisBsLpnStockRow.getString("mtrl_code"));
        checkLpnRegParams.setString("model_code", "bs_mtrl");
        checkLpnRegParams.setString("org_code",thisBsLpnStockRow.getString("org_code"));
        checkLpnRegParams.setLong("check_type", 1L);
        DataRow thisBsMtrl = checkHelper.checkData(checkLpnRegParams);

        // 当前lpn是否为整包物料
        int bsp061 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp061", true);
        checkLpnRegParams.clear();
        checkLpnRegParams.setInt("bsp061",bsp061);
        checkLpnRegParams.setNumeric("pack_qty",thisBsMtrl.getNumeric("pack_qty"));
        checkLpnRegParams.setNumeric("lpn_qty",thisBsLpnStockRow.getNumeric("lpn_qty"));
        checkLpnRegParams.setNumeric("init_lqty",thisBsLpnStockRow.getNumeric("init_lqty"));

        // A bulk current LPN skips the loop entirely. A non-bulk one may join only when every
        // listed LPN is bulk, each judged by isBulkMtrl from bsp061, its material's pack_qty and
        // its own lpn_qty and init_lqty.
        if(!bsLpnStockService.isBulkMtrl(checkLpnRegParams)){
            for (String oldLpn : mergeLpnList) {
                checkLpnRegParams.clear();
                checkLpnRegParams.setString("lpn",oldLpn);
                checkLpnRegParams.setString("model_code", "bs_lpn_stock");
                checkLpnRegParams.setString("org_code",params.getString("org_code"));
                checkLpnRegParams.setLong("check_type", 1025L);
                DataRow oldBsLpnStockRow = checkHelper.checkData(checkLpnRegParams);

                checkLpnRegParams.clear();
                checkLpnRegParams.setString("mtrl_code",oldBsLpnStockRow.getString("mtrl_code"));
                checkLpnRegParams.setString("model_code", "bs_mtrl");
                checkLpnRegParams.setString("org_code",oldBsLpnStockRow.getString("org_code"));
                checkLpnRegParams.setLong("check_type", 1L);
                DataRow oldBsMtrl = checkHelper.checkData(checkLpnRegParams);
                checkLpnRegParams.clear();
                checkLpnRegParams.setInt("bsp061",bsp061);
                checkLpnRegParams.setNumeric("pack_qty",oldBsMtrl.getNumeric("pack_qty"));
                checkLpnRegParams.setNumeric("lpn_qty",oldBsLpnStockRow.getNumeric("lpn_qty"));
                checkLpnRegParams.setNumeric("init_lqty",oldBsLpnStockRow.getNumeric("init_lqty"));
                // The first non-bulk listed LPN stops the scan. Example: list [A bulk, B not bulk]
                // with a non-bulk current LPN fails on B, and wms.msg.0024 names the current LPN
                // and B.
                BusinessAssertion.isTrue(bsLpnStockService.isBulkMtrl(checkLpnRegParams),
                        messageHelper.getAsFormat("wms.msg.0024",lpn, oldLpn));

            }
        }
    }

    /**
     * 校验LPN内部属性是否一致
     * @param params
     */
    private void validLpnStockAttr(DataRow params){
        // Both LPNs' bs_lpn_attr rows are read with the same SQL, with only the bound lpn_id
        // swapped between the two selects.
        DataRow dataRow = DataRowImpl.create();
        String getBsLpnAttr = "select lpnattr_type,lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id";
        dataRow.setString("lpn_id",params.getString("lpn_id"));
        DataTable bsLpnAttr = masterDaoHelper.select(getBsLpnAttr,dataRow);
        dataRow.setString("lpn_id",params.getString("lpn_id_one"));
        DataTable bsLpnAttrOne = masterDaoHelper.select(getBsLpnAttr,dataRow);
        // When neither LPN has attributes there is nothing to compare and the check passes.
        if(bsLpnAttr.isEmpty() && bsLpnAttrOne.isEmpty()){
            return;
        }
        // Attribute counts must match, so one side empty and the other not fails here with
        // wms.msg.0021.
        BusinessAssertion.isTrue(bsLpnAttr.size() == bsLpnAttrOne.size(), messageHelper.getAsFormat("wms.msg.0021",params.getString("lpn")));
        List<DataRowImpl> rows = bsLpnAttr.getRows();
        List<DataRowImpl> rows1 = bsLpnAttrOne.getRows();
        // Every attribute row of the current LPN needs a row on the reference with equal
        // lpnattr_type and lpnattr_value; arr counts the matches for row i. Example: current {1:X,
        // 2:Y} against reference {1:X, 2:Z}: row 2:Y finds none, arr stays 0 and wms.msg.0021 is
        // raised.
        for (int i = 0; i < rows.size(); i++) {
            int arr = 0;
            for (int j = 0; j < rows1.size(); j++) {
                if (rows.get(i).getString("lpnattr_type").equals(rows1.get(j).getString("lpnattr_type"))
                   &&  rows.get(i).getString("lpnattr_value").equals(rows1.get(j).getString("lpnattr_value"))) {
                    arr++;
                }

            }
            BusinessAssertion.isTrue(arr != 0, messageHelper.getAsFormat("wms.msg.0021",params.getString("lpn")));
        }

    }

    /**
     * 进行并LPN保存
     *
     * @param params <br>参数定义:<br>
     *                org_code:机构编码
     *                merge_lpn_list:待并LPN集合
     *                lpn_qty:合并后总数量
     *                min_exp_date:最早过期日
     *                max_review_times:最大复测次数
     */
    @MasterTransactional
    public void saveByMergeLpn(DataRow params) {
        BusinessAssertion.isTrue(params.exists("merge_lpn_list"),messageHelper.getAsFormat("wms.msg.0027"));
        String aTrxCode;
        //自动生成异动代码
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // One transaction code is generated before anything else and used for every bs_queue row
        // of this merge and, directly or through bs_queue, for every bs_mtrl_tran row.
        aTrxCode = bsService.createCode(codeParams);
        // 主LPN的机构和待并LPN的机构是一样的
        String orgCode = params.getString("org_code");
        List<String> mergeLpnList = params.getObject("merge_lpn_list",List.class);
        DataRow dataRowParams = DataRowImpl.create();

        // Fewer than two LPNs means nothing to merge and is refused with the same message as a
        // missing list.
        BusinessAssertion.isTrue(mergeLpnList.size()>=2,
                messageHelper.getAsFormat("wms.msg.0027"));
        // 重新校验所打钩的LPN
        for (String lpn : mergeLpnList) {
            // Replays the scan checks in list order on a fresh row. The first LPN sees no
            // merge_lpn_list and becomes the reference; each later one is checked against it and
            // appended. dataRowParams thus ends with totals recomputed from current stock, and a
            // duplicate or no-longer-valid LPN fails before any stock row is updated.
            dataRowParams.setString("lpn",lpn);
            dataRowParams.setString("org_code",params.getString("org_code"));
            this.checkLibraryLpnMergeScan(dataRowParams);
        }
        // 合并后总数量、最早过期日、最大复测次数以校验结果为准
        params.setNumeric("lpn_qty", dataRowParams.getNumeric("lpn_qty"));
        if (dataRowParams.exists("min_exp_date")) {
            params.setDate("min_exp_date", dataRowParams.getDate("min_exp_date"));
        } else {
            params.remove("min_exp_date");
        }
        if (dataRowParams.exists("max_review_times")) {
            params.setNumeric("max_review_times", dataRowParams.getNumeric("max_review_times"));
        } else {
            params.remove("max_review_times");
        }
        // slpn_qty holds the running quantity used for complex materials in the bs_queue step;
        // removing it first makes that count start from nothing.
        params.remove("slpn_qty");
        // Location-transaction rows are gathered during the loop and only sorted, combined and
        // inserted after it.
        List<DataRow> storelocCode = new ArrayList<>();
        // trxQty sums the quantities of every LPN but the last, which is the amount moved into the
        // last one.
        BigDecimal trxQty = BigDecimal.ZERO;
        // 并LPN时根据组织中BSP064的值判断是否回传ERP 1是 0否
        for (int i = 0; i < mergeLpnList.size(); i++) {
            DataRow checkLpnRegParams = new DataRowImpl();
            checkLpnRegParams.setString("lpn",mergeLpnList.get(i));
            checkLpnRegParams.setString("model_code", "bs_lpn_stock");
            checkLpnRegParams.setLong("check_type", 1L);
            // The LPN's stock row before any change, looked up by lpn alone; its values feed the
            // update, queue rows, transactions and logs of this iteration.
            DataRow thisBsLpnStock = checkHelper.checkData(checkLpnRegParams);
            // 解除动态锁定
            DataRow comParams = DataRowImpl.create();
            comParams.setString("aorg_code",params.getString("org_code"));
            comParams.setString("alpn_id",thisBsLpnStock.getString("lpn_id"));
            // The dynamic stock-take lock is released on every listed LPN, whether it is kept or
            // emptied.
            wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
            //累计并入LPN的数量
            if(i<mergeLpnList.size()-1){
                trxQty = NumberUtils.add(trxQty,thisBsLpnStock.getNumeric("lpn_qty"));
            }
            // The last listed LPN is kept: its lpn_qty becomes the recomputed total (60 in the
            // example); exp_date is lowered to min_exp_date when that is earlier or when it has
            // none; review_times is raised to max_review_times when larger or absent.
            if(i == mergeLpnList.size()-1){
                //保留最后一个LPN，更新其库存数量、有效期和复测次数；其他LPN数量改为0
                checkLpnRegParams.clear();
                checkLpnRegParams.setObject("old_lpn_id", thisBsLpnStock.getObject("lpn_id"));
                checkLpnRegParams.setNumeric("old_lpn_qty", thisBsLpnStock.getNumeric("lpn_qty"));
                checkLpnRegParams.setNumeric("lpn_qty",params.getNumeric("lpn_qty"));
                if (params.exists("min_exp_date")) {
                    if (thisBsLpnStock.existsAndNotEmpty("exp_date")
                            && DateTimeUtils.less(params.getDate("min_exp_date"), thisBsLpnStock.getDate("exp_date"))) {
                        checkLpnRegParams.setObject("old_exp_date", thisBsLpnStock.getObject("exp_date"));
                        checkLpnRegParams.setObject("exp_date", params.getObject("min_exp_date"));
                    } else if (thisBsLpnStock.isNull("exp_date")) {
                        checkLpnRegParams.setObject("old_exp_date", thisBsLpnStock.getObject("exp_date"));
                        checkLpnRegParams.setObject("exp_date", params.getObject("min_exp_date"));
                    }
                }
                if (params.exists("max_review_times")) {
                    if (thisBsLpnStock.existsAndNotEmpty("review_times")
                            && NumberUtils.less(thisBsLpnStock.getNumeric("review_times"), params.getNumeric("max_review_times"))) {
                        checkLpnRegParams.setObject("old_review_times", thisBsLpnStock.getObject("review_times"));
                        checkLpnRegParams.setObject("review_times", params.getObject("max_review_times"));
                    } else if (thisBsLpnStock.isNull("review_times")) {
                        checkLpnRegParams.setObject("old_review_times", thisBsLpnStock.getObject("review_times"));
                        checkLpnRegParams.setObject("review_times", params.getObject("max_review_times"));
                    }
                }
                //更新
                masterDaoHelper.updateTable("bs_lpn_stock",checkLpnRegParams);
            }else{
                //主lpn之外的lpn
                checkLpnRegParams.clear();
                // Every other LPN is re-read with org_code to get its ext_lpn, then emptied:
                // quantity 0, is_useup y, lock type 3, storage location and ext_lpn cleared, each
                // new value set next to its old_ value taken from the stock row.
                checkLpnRegParams.setString("lpn", mergeLpnList.get(i));
                checkLpnRegParams.setString("model_code", "bs_lpn_stock");
                checkLpnRegParams.setString("org_code", orgCode);
                checkLpnRegParams.setLong("check_type", 1025L);
                DataRow bsLpnStockRow = checkHelper.checkData(checkLpnRegParams);
                checkLpnRegParams.clear();
                checkLpnRegParams.setString("old_ext_lpn", thisBsLpnStock.getString("ext_lpn"));
                checkLpnRegParams.setNull("ext_lpn");
                checkLpnRegParams.setObject("old_lpn_id", thisBsLpnStock.getObject("lpn_id"));
                checkLpnRegParams.setObject("old_lpn_qty", thisBsLpnStock.getObject("lpn_qty"));
                checkLpnRegParams.setNumeric("lpn_qty", BigDecimal.ZERO);
                checkLpnRegParams.setObject("old_is_useup", thisBsLpnStock.getObject("is_useup"));
                checkLpnRegParams.setString("is_useup", "y");
                checkLpnRegParams.setObject("old_lpn_lock_type", thisBsLpnStock.getObject("lpn_lock_type"));
                checkLpnRegParams.setInt("lpn_lock_type", 3); // 3告罄
                checkLpnRegParams.setObject("old_storeloc_code", thisBsLpnStock.getObject("storeloc_code"));//加新旧
                checkLpnRegParams.setNull("storeloc_code");

                masterDaoHelper.updateTable("bs_lpn_stock", checkLpnRegParams);

                // Pack relations are deleted only for an LPN that had an ext_lpn, keyed by that
                // ext_lpn and the organisation.
                if (bsLpnStockRow.isNotNull("ext_lpn")) {
                    //删除包含关系
                    DataRow deleteParams = new DataRowImpl();
                    deleteParams.setString("org_code", orgCode);
                    deleteParams.setString("ext_lpn", thisBsLpnStock.getString("ext_lpn"));
                    bsLpnCommonService.deletePackRelationForMp(deleteParams);
                }
            }

            // bsp064 is read on every iteration; 1 writes bs_queue rows, and any other value skips
            // them and makes the transaction row use the generated code directly.
            int getBsp064 = bsOrgPrmService.getInt(orgCode, "bsp064", true);
            //  根据组织中BSP064的值判断是否回传ERP 1-是0-否
            if(1 == getBsp064){ //如果需要回传ERP
                String mtrlCode = "";
                BigDecimal quantity = BigDecimal.ZERO;
                // 判断lpn_stock表里的物料是否半成品
                String getBsComplexMtrl = "select * from bs_complex_mtrl where org_code=:org_code and complex_mtrl_code=:mtrl_code";
                DataTable bsComplexMtrlTable = masterDaoHelper.select(getBsComplexMtrl,thisBsLpnStock);
                if(bsComplexMtrlTable.isEmpty()){ //如果表里找不到物料，说明是普通物料
                    mtrlCode = thisBsLpnStock.getString("mtrl_code");
                    quantity = thisBsLpnStock.getNumeric("lpn_qty");
                    // codeParams, used earlier for the transaction code, is reused as scratch for
                    // the bs_lpn_attr lookup.
                    codeParams.clear();
                    codeParams.setString("model_code", "bs_lpn_attr");
                    codeParams.setString("lpn_id",thisBsLpnStock.getString("lpn_id"));
                    codeParams.setInt("lpnattr_type",1);
                    codeParams.setLong("check_type", 0L);// 校验 参数
                    DataRow getBsLpnAttr = checkHelper.checkData(codeParams);
                    String rmaCode = "";
                    // rma_code is the lpnattr_value of attribute type 1 when that row exists, and
                    // an empty string otherwise.
                    if(getBsLpnAttr != null){
                        rmaCode = getBsLpnAttr.getString("lpnattr_value");
                    }
                    //写入bs_queue 异动信息表
                    checkLpnRegParams.clear();
                    // Each queue row takes a new queue_inc sequence value, while trx_seq is always
                    // 1 and every row of this merge shares aTrxCode.
                    checkLpnRegParams.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    checkLpnRegParams.setString("trx_by", requestHelper.getUser().getUserCode());
                    checkLpnRegParams.setString("org_code", thisBsLpnStock.getString("org_code"));
                    checkLpnRegParams.setString("trx_code", aTrxCode);//异动代码
                    checkLpnRegParams.setLong("trx_seq", 1);
                    checkLpnRegParams.setDate("trx_date", masterDaoHelper.getServerDateTime());//获取当前时间
                    checkLpnRegParams.setString("trx_type", "BS0037");
                    checkLpnRegParams.setInt("o_inf_type", 1);
                    checkLpnRegParams.setString("lpn_id", thisBsLpnStock.getString("lpn_id"));
                    checkLpnRegParams.setString("lpn", thisBsLpnStock.getString("lpn"));
                    checkLpnRegParams.setString("mtrl_code",mtrlCode);
                    checkLpnRegParams.setString("store_code",thisBsLpnStock.getString("store_code"));
                    checkLpnRegParams.setNumeric("quantity",quantity);
                    checkLpnRegParams.setInt("opt_src_type", 68);
                    checkLpnRegParams.setString("rma_code",rmaCode);
                    checkLpnRegParams.setString("erp_lotno", thisBsLpnStock.getString("erp_lotno"));
                    checkLpnRegParams.setString("sku_code",thisBsLpnStock.getString("sku_code"));
                    checkLpnRegParams.setString("trx_post", "n");
                    checkLpnRegParams.setNumeric("post_num", BigDecimal.ZERO);
                    checkLpnRegParams.setString("is_del", "n");
                    checkLpnRegParams.setLong("ref_trx_seq", 0);// 参考异动序号
                    checkLpnRegParams.setNumeric("merge_qty",BigDecimal.ZERO);
                    // The kept LPN is reported as BS0036 with the merged total and each other LPN
                    // as BS0037 with its own quantity; this overwrites the trx_type and quantity
                    // set above.
                    if( i == mergeLpnList.size()-1){
                        checkLpnRegParams.setString("trx_type", "BS0036");
                        checkLpnRegParams.setNumeric("quantity",params.getNumeric("lpn_qty"));
                    }else{
                        checkLpnRegParams.setString("trx_type", "BS0037");
                        checkLpnRegParams.setNumeric("quantity",quantity);
                    }
                    masterDaoHelper.insertTable("bs_queue", checkLpnRegParams);

                }else{ //如果找到物料，说明是半成品，物料需从半成品转为原材料，数量进行转换
                    // For complex material, slpn_qty in params adds up the quantities of every LPN
                    // but the last, before that LPN's component rows are written.
                    if(i!=mergeLpnList.size()-1){
                        if(params.exists("slpn_qty")){ //主lpn前面的lpn叠加数量
                            params.setNumeric("slpn_qty",NumberUtils.add(params.getNumeric("slpn_qty"),thisBsLpnStock.getNumeric("lpn_qty")));
                        }else{
                            params.setNumeric("slpn_qty",thisBsLpnStock.getNumeric("lpn_qty"));
                        }

                    }
                    for(int j=0;j<bsComplexMtrlTable.size();j++){ //根据原材料个数循环插入异动信息
                        mtrlCode = bsComplexMtrlTable.get(j).getString("mtrl_code");// 原材料编号
                        // lpn_attr中，lpnattr_type=1-RMA单编号，取出RMA单编号对应的值
                        codeParams.clear();
                        codeParams.setString("model_code", "bs_lpn_attr");
                        codeParams.setString("lpn_id",thisBsLpnStock.getString("lpn_id"));
                        codeParams.setInt("lpnattr_type",1);
                        codeParams.setLong("check_type", 0L);// 校验 参数
                        DataRow getBsLpnAttr = checkHelper.checkData(codeParams);
                        String rmaCode = "";
                        if(getBsLpnAttr != null){
                            rmaCode = getBsLpnAttr.getString("lpnattr_value");
                        }
                        //写入bs_queue 异动信息表
                        checkLpnRegParams.clear();
                        checkLpnRegParams.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                        checkLpnRegParams.setString("trx_by", requestHelper.getUser().getUserCode());
                        checkLpnRegParams.setString("org_code", thisBsLpnStock.getString("org_code"));
                        checkLpnRegParams.setString("trx_code", aTrxCode);//异动代码
                        checkLpnRegParams.setLong("trx_seq", 1);
                        checkLpnRegParams.setDate("trx_date", masterDaoHelper.getServerDateTime());//获取当前时间
                        checkLpnRegParams.setInt("o_inf_type", 1);
                        checkLpnRegParams.setString("lpn_id", thisBsLpnStock.getString("lpn_id"));
                        checkLpnRegParams.setString("lpn", thisBsLpnStock.getString("lpn"));
                        checkLpnRegParams.setString("mtrl_code",mtrlCode);
                        checkLpnRegParams.setString("store_code",thisBsLpnStock.getString("store_code"));

                        checkLpnRegParams.setInt("opt_src_type", 68);
                        checkLpnRegParams.setString("rma_code",rmaCode);
                        checkLpnRegParams.setString("erp_lotno", thisBsLpnStock.getString("erp_lotno"));
                        checkLpnRegParams.setString("sku_code",thisBsLpnStock.getString("sku_code"));
                        checkLpnRegParams.setString("trx_post", "n");
                        checkLpnRegParams.setNumeric("post_num", BigDecimal.ZERO);
                        checkLpnRegParams.setString("is_del", "n");
                        checkLpnRegParams.setLong("ref_trx_seq", 0);// 参考异动序号
                        checkLpnRegParams.setInt("merge_qty", 0);
                        // Each component row's quantity is an LPN quantity times board_qty; for
                        // the last LPN the summed slpn_qty of earlier complex LPNs is used.
                        // Example: A 10 and B 20 with board_qty 2 give rows of 20 and 40, and the
                        // last LPN's row is 30 × 2 = 60.
                        if( i == mergeLpnList.size()-1){
                            quantity = NumberUtils.multiply(params.getNumeric("slpn_qty"),bsComplexMtrlTable.get(j).getNumeric("board_qty"));
                            checkLpnRegParams.setString("trx_type", "BS0036");
                        }else{
                            quantity = NumberUtils.multiply(thisBsLpnStock.getNumeric("lpn_qty"),bsComplexMtrlTable.get(j).getNumeric("board_qty"));
                            checkLpnRegParams.setString("trx_type", "BS0037");
                        }

                        checkLpnRegParams.setNumeric("quantity",quantity);
                        masterDaoHelper.insertTable("bs_queue", checkLpnRegParams);
                    }

                    // slpn_qty is removed after the last LPN so it does not remain in params after
                    // the save.
                    if(i == mergeLpnList.size()-1){
                        params.remove("slpn_qty");
                    }

                }
            }
            // Looks up whether a bs_queue row was written for this LPN under this merge's code.
            String getBsQueue = "select distinct trx_code from bs_queue where lpn =:lpn and trx_code =:trx_code";
            checkLpnRegParams.clear();
            checkLpnRegParams.setString("lpn", mergeLpnList.get(i));
            checkLpnRegParams.setString("trx_code", aTrxCode);
            DataRow getBsQueueRow = masterDaoHelper.selectOne(getBsQueue,checkLpnRegParams);
            String qTrxCode = null;
            // With bsp064 equal to 1, the transaction row takes the trx_code found in bs_queue,
            // which stays null when no queue row was found; otherwise it takes the generated code.
            if(1 == getBsp064 && getBsQueueRow!=null){
                qTrxCode = getBsQueueRow.getString("trx_code");
            }
            // 添加库存交易记录
            checkLpnRegParams.clear();
            checkLpnRegParams.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
            checkLpnRegParams.setString("org_code", thisBsLpnStock.getString("org_code"));
            checkLpnRegParams.setString("trx_code", 1 == getBsp064 ? qTrxCode:aTrxCode);//异动代码
            checkLpnRegParams.setLong("trx_seq", 1);
            checkLpnRegParams.setDate("trx_date", masterDaoHelper.getServerDateTime());//获取当前时间
            checkLpnRegParams.setString("trx_by", requestHelper.getUser().getUserCode());
            checkLpnRegParams.setInt("opt_src_type",68);
            // The io_type 2 set just below is overwritten in both branches. Each emptied LPN
            // records its own quantity out; the kept LPN records trxQty in, so in the example A 10
            // and B 20 go out and C takes in 30.
            checkLpnRegParams.setNumeric("trx_qty", thisBsLpnStock.getNumeric("lpn_qty"));
            checkLpnRegParams.setInt("io_type", 2);
            checkLpnRegParams.setString("lpn_id", thisBsLpnStock.getString("lpn_id"));
            checkLpnRegParams.setString("lpn", thisBsLpnStock.getString("lpn"));
            checkLpnRegParams.setString("mtrl_code", thisBsLpnStock.getString("mtrl_code"));
            checkLpnRegParams.setString("store_code", thisBsLpnStock.getString("store_code"));
            checkLpnRegParams.setString("erp_lotno", thisBsLpnStock.getString("erp_lotno"));
            checkLpnRegParams.setString("sku_code",thisBsLpnStock.getString("sku_code"));
            checkLpnRegParams.setString("is_vmtran", "n");
            if( i == mergeLpnList.size()-1){
                checkLpnRegParams.setString("trx_type", "BS0036");
                checkLpnRegParams.setInt("io_type",1);
                checkLpnRegParams.setNumeric("trx_qty",trxQty);
            }else{
                checkLpnRegParams.setString("trx_type", "BS0037");
                checkLpnRegParams.setInt("io_type",2);
            }
            masterDaoHelper.insertTable("bs_mtrl_tran", checkLpnRegParams);
            // 添加库位交易记录
            DataRow bsStorelocTranRow = DataRowImpl.create();
            // 有库位时才记录
            if (thisBsLpnStock.isNotNull("storeloc_code")) {
                // Only LPNs with a storage location get a location transaction, using the values
                // read before the stock update. The row is added to the list before lpn_id, lpn
                // and io_type are set; the list holds the row itself, so these later values are
                // still written.
                bsStorelocTranRow.setLong("loctran_inc",masterDaoHelper.getSequenceValue("loctran_inc"));
                bsStorelocTranRow.setString("org_code", thisBsLpnStock.getString("org_code"));
                bsStorelocTranRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                bsStorelocTranRow.setString("trx_by", requestHelper.getUser().getUserCode());
                bsStorelocTranRow.setInt("opt_src_type", 68);
                bsStorelocTranRow.setNumeric("trx_qty", thisBsLpnStock.getNumeric("lpn_qty"));
                bsStorelocTranRow.setString("mtrl_code", thisBsLpnStock.getString("mtrl_code"));
                bsStorelocTranRow.setString("store_code", thisBsLpnStock.getString("store_code"));
                bsStorelocTranRow.setString("storeloc_code", thisBsLpnStock.getString("storeloc_code"));
                storelocCode.add(bsStorelocTranRow);
                bsStorelocTranRow.setString("lpn_id", thisBsLpnStock.getString("lpn_id"));
                bsStorelocTranRow.setString("lpn", thisBsLpnStock.getString("lpn"));
                // The kept LPN's location row gets io_type 1 and trxQty; every other row keeps its
                // own quantity with io_type 2.
                if (i == mergeLpnList.size() - 1) {
                    bsStorelocTranRow.setInt("io_type", 1);
                    bsStorelocTranRow.setNumeric("trx_qty",trxQty);
                } else {
                    bsStorelocTranRow.setInt("io_type",2);
                }
            }

            // One stock log per LPN under event EVT_WMS00053, holding the quantity before
            // (lpn_qty_bf) and a bs_lpn_stock child row of old and new values.
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", thisBsLpnStock.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_WMS00053");
            bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
            bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
            bsLogDto.getBody().setString("lpn_id", thisBsLpnStock.getString("lpn_id"));
            bsLogDto.getBody().setString("lpn", thisBsLpnStock.getString("lpn"));
            bsLogDto.getBody().setString("mtrl_code", thisBsLpnStock.getString("mtrl_code"));
            bsLogDto.getBody().setNumeric("lpn_qty_bf", thisBsLpnStock.getNumeric("lpn_qty"));

            DataRow otherRow = bsLogDto.add("bs_lpn_stock");
            otherRow.setNumeric("old_lpn_qty", thisBsLpnStock.getNumeric("lpn_qty"));
            if (i == mergeLpnList.size() - 1) {
                // The kept LPN's log mirrors its stock update: the total quantity, and exp_date
                // and review_times under the same conditions as the update above.
                bsLogDto.getBody().setNumeric("lpn_qty",params.getNumeric("lpn_qty"));
                otherRow.setNumeric("lpn_qty",params.getNumeric("lpn_qty"));
                if (params.exists("min_exp_date")) {
                    if (thisBsLpnStock.existsAndNotEmpty("exp_date")
                            && DateTimeUtils.less(params.getDate("min_exp_date"), thisBsLpnStock.getDate("exp_date"))) {
                        otherRow.setObject("old_exp_date", thisBsLpnStock.getObject("exp_date"));
                        otherRow.setObject("exp_date", params.getObject("min_exp_date"));
                    } else if (thisBsLpnStock.isNull("exp_date")) {
                        otherRow.setObject("old_exp_date", thisBsLpnStock.getObject("exp_date"));
                        otherRow.setObject("exp_date", params.getObject("min_exp_date"));
                    }
                }
                if (params.exists("max_review_times")) {
                    if (thisBsLpnStock.existsAndNotEmpty("review_times")
                            && NumberUtils.less(thisBsLpnStock.getNumeric("review_times"), params.getNumeric("max_review_times"))) {
                        otherRow.setObject("old_review_times", thisBsLpnStock.getObject("review_times"));
                        otherRow.setObject("review_times", params.getObject("max_review_times"));
                    } else if (thisBsLpnStock.isNull("review_times")) {
                        otherRow.setObject("old_review_times", thisBsLpnStock.getObject("review_times"));
                        otherRow.setObject("review_times", params.getObject("max_review_times"));
                    }
                }
                // Only the kept LPN gets an IMS log, of type m and keyed by its lpn; the remark
                // joins the column.new_value_text message, a colon, the digit 0 and a full stop.
                DataRow imsLogInsertParams = DataRowImpl.create(); // 操作日志参数
                imsLogInsertParams.setObject("log_type", "m"); // 单据类型
                imsLogInsertParams.setObject("doc_code", thisBsLpnStock.getObject("lpn"));
                String remark = messageHelper.get("column.new_value_text")
                        + messageHelper.get("common.colon") + 0 + messageHelper.get("common.fullstop");
                imsLogInsertParams.setString("remark",remark);
                masterDaoHelper.insertImsLog(imsLogInsertParams);
            } else {
                // Each emptied LPN logs quantity 0, is_useup y and lock type 3, matching its stock
                // update.
                bsLogDto.getBody().setNumeric("lpn_qty",BigDecimal.ZERO);
                otherRow.setNumeric("lpn_qty",BigDecimal.ZERO);
                otherRow.setString("old_is_useup", thisBsLpnStock.getString("is_useup"));
                otherRow.setString("is_useup","y");
                otherRow.setInt("old_lpn_lock_type", thisBsLpnStock.getInt("lpn_lock_type"));
                otherRow.setInt("lpn_lock_type", 3);
            }

            // The stock log is written per LPN inside the loop, not once for the merge.
            bsService.insertBsLog(bsLogDto);

        }
        //排序
        if (storelocCode.size()>0){
            // Sorting by storeloc_code puts rows of one location next to each other; no row has a
            // null storeloc_code, since only LPNs with a location were added.
            Collections.sort(storelocCode, new Comparator<DataRow>() {
                @Override
                public int compare(DataRow o1, DataRow o2) {
                    return o1.getString("storeloc_code").compareTo(o2.getString("storeloc_code"));
                }
            });
        }
        //相同时数量相加
        for (int i = 0; i < storelocCode.size()-1; i++) {
            // Adjacent rows with equal storeloc_code and equal lpn_id have the earlier trx_qty
            // added into the later one; Objects.equals lets two null lpn_ids match.
            if (storelocCode.get(i).getString("storeloc_code").equals(storelocCode.get(i+1).getString("storeloc_code"))
                    && Objects.equals(storelocCode.get(i).getString("lpn_id"), storelocCode.get(i+1).getString("lpn_id"))){
                storelocCode.get(i+1).setNumeric("trx_qty",NumberUtils.add(storelocCode.get(i+1).getNumeric("trx_qty"),storelocCode.get(i).getNumeric("trx_qty")));
            }
        }
        //save
        for (DataRow row : storelocCode) {
            // Each collected row is inserted into bs_storeloc_tran with the quantity it holds
            // after the combining step.
            masterDaoHelper.insertTable("bs_storeloc_tran", row);
        }

    }
    /**
     *  获取移动端打印标签使用的模板
     * */
    public DataRow getPdaPrintLabelTempCode(DataRow params){
        // Only org_code is passed on to the template lookup; every other key in params is ignored.
        DataRow inParams = DataRowImpl.create().setString("org_code",params.getString("org_code"));
        return bsLpnCommonService.getPdaPrintLabelTempCode(inParams);
    }

}
