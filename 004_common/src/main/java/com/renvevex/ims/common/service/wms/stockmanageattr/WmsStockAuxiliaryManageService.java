/*
 * Validates a barcode (lpn) for a stock lock, then writes the lock onto barcode stock rows
 * (bs_lpn_stock). The check methods run in order on a shared DataRow kept under params "row".
 * First the scanned code is resolved. Then the registration picks one of two paths: a container
 * path that gathers the open child stock rows, or a single-stock path that reads one stock row.
 * Both paths end in lock and permission checks. For container barcodes the first call only fills a
 * confirmation message and flag, and a later call that sends the flag as "y" passes. The save
 * method reads the rows left in "row", stamps one generated lock code on each, and writes two log
 * entries per row.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 库存锁相关的操作
 */
public class WmsStockAuxiliaryManageService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Key in the shared row holding "y" or "n". "y" sends the barcode down the container path, so
     * the single-stock step returns at once; "n" leaves the work to the single-stock step.
     */
    private static final String STOCKLOCKCHECK0 = "is_bs_lpn_reg";

    /**
     * Param key of the confirmation flag. A value of "y" makes the confirmation step skip the
     * message; any other value leads to a new message being built.
     */
    private static final String STOCK_LOCK_CHECK_1 = "affirm_lpns_confirm";

    /**
     * Param key under which the confirmation text is handed back to the caller.
     */
    private static final String STOCK_LOCK_CHECK1_MESSAGE = "affirm_lpns_message";

    /**
     * Row key for the DataTable of child stock rows found on the container path; the save method
     * locks each of these rows.
     */
    private static final String STOCK_LOCK_CHECK_2 = "bs_lpn_stock_saves";

    /**
     * Row key for the single stock row. Both the single-stock check and the PC check store it
     * here, and the save method locks it.
     */
    private static final String STOCK_LOCK_CHECK_3 = "bs_lpn_stock_save";
    
    /**
     * Entry check for a scanned barcode; it needs org_code and lpn_qrcode. The steps must run in
     * this order: the scan step rewrites lpn_qrcode, the registration step sets the flag that the
     * next two steps read, and the last step reads the s_p row that one of them stored. Results
     * stay in params "row" for saveStockLockCheckLpn.
     */
    public void stockLockCheckLpn(DataRow params) {
        //1 变量 及 必传项目 检查
        this.stockLockCkLpnParams(params);

        // 扫码
        this.checkStepScanLpn(params);
        
        //2 查找条码登记
        this.skLkCkLpnGetBsLpnReg(params);

        //3 有条码登记时 验证条码登记下 父级条码是否为容器 状态是否为空 (series)
        this.skLkCkLpnBsLpnReg(params);

        //4 当条码登记不存在 或者条码登记状态为空板 查找下级结存
        this.skLkCkLpnBsLpnStock(params);

        //sp 判断用户权限
        this.skLkCkLpnBsLpnStockSp(params);

    }

    /**
     * PC check by lpn_id instead of a scanned code. A fresh row replaces any row already in
     * params, so only the single stock row is left for a later save.
     */
    public void checkStockLockLpnPc(DataRow params) {
        DataRow row = DataRowImpl.create();
        params.setObject("row", row);

        //1 PC变量检查
        this.stockLockCkLpnPcParams(params);

        //2 检查条码结存的条码锁
        this.skLkCkLpnBsLpnStockPc(params, row);
    }

    /**
     * The lock code is generated once per call, so every row locked in one save shares the same
     * ref_lock_code. The updates and log inserts for all rows run under this annotation.
     */
    @MasterTransactional
    public void saveStockLockCheckLpn(DataRow params) {
        DataRow row = DataRowImpl.create();

        //1 验证外部程序 传入参数
        this.saveStockLockCkLpnParams(params, row);

        // 保存对应的条码结存
        this.saveStockLockCheckLpnBslpnStock(params);
    }

    /**
     * Hands params to checkData for the ims_org model; any rejection comes from that helper.
     */
    public void checkOrgCode(DataRow params) {
        checkHelper.checkData("ims_org", params, 3L);
    }

    /**
     * 条码结存 条码根据权限验证
     * @param params
     */
    private void skLkCkLpnBsLpnStockSp(DataRow params) {
        // s_p was stored either by getBsLpnStock or by the container stock step. It holds
        // org_code, store_code and the current user code, so the store check runs on the store of
        // the stock actually found.
        DataRow row = params.getObject("row",DataRow.class);
       DataRow sp = row.getObject("s_p", DataRow.class);

       bsService.bsCheckUserStorePower(sp);
    }

    /**
     * 条码结存锁验证
     * @param params
     * @param row
     */
    private void skLkCkLpnBsLpnStockPc(DataRow params, DataRow row) {
        // The lock lookup uses the lpn_id of the row read by getBsLpnStockPc. lpn_qrcode is used
        // only in the error text and is not among the required PC keys.
        getBsLpnStockPc(params, row);

        DataRow lpn_qrcode = row.getObject(STOCK_LOCK_CHECK_3, DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("lpn_id", lpn_qrcode.getObject("lpn_id"));
        temp.setObject("lpn_qrcode", params.getObject("lpn_qrcode"));

        // 3-验证锁
        stockLockCkLpnLock(temp, row);
    }

        /**
         * PC 处理读取条码结存
         * @param params
         * @param row
         */
        private void getBsLpnStockPc(DataRow params, DataRow row){
            // Reads the stock row by org_code and lpn_id through checkData with its own check
            // type. The result is kept under the single-row key so that a save can lock it.
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_lpn_stock");
            in.setString("org_code", params.getString("org_code"));
            in.setString("lpn_id", params.getString("lpn_id"));
            in.setLong("check_type", 8594277385L);
            DataRow b_lpn_stock_save = checkHelper.checkData(in);
            row.setObject(STOCK_LOCK_CHECK_3,b_lpn_stock_save);
        }

        /**
         * 处理外部传入的参数
         * @param params
         */
        private void stockLockCkLpnPcParams(DataRow params) {
            String[] keys = {"org_code", "lpn_id"};
            // PC callers give lpn_id rather than a scanned code, so lpn_qrcode is not required
            // here.
            checkHelper.checkParams(params, keys, 3L);
        }

        /**
         * 3 没有条码登记 按查找到的下一级条码的 条码结存数据检查
         * @param params
         */
        private void skLkCkLpnBsLpnStock(DataRow  params) {
            // Runs only when the registration step left the flag at something other than "y". That
            // means either no registration was found, or the registration is not a container.
            DataRow row = params.getObject("row",DataRow.class);

            if ("y".equals(row.getString(STOCKLOCKCHECK0))) {
                return;
            }

            // 1、查询条码结存
            // 1.3-如果存在 获取对应 org_code ；lpn_qrcode
            this.getBsLpnStock(params, row);

            // 1-读取条码结存
            DataRow tempBsLpnStock = row.getObject(STOCK_LOCK_CHECK_3, DataRow.class);

            // 2-条码类型 是否为容器
            this.checkBsLpnStockLpnType(params, tempBsLpnStock);

            //    判断所选择的产品物料是否存在禁用 如存在禁用 则直接提示不能进行操作
            disBsCheckMtrlUserPower(params);

            // 4 条码结存属性验证
            DataRow bs_lpn_stock = DataRowImpl.create();
            // The attribute check receives the stock row's quality, location, lock type and
            // quantity together with the resolved barcode. It uses a check type separate from the
            // one used for the lookup.
            bs_lpn_stock.setString("lpn", params.getString("lpn_qrcode"));
            bs_lpn_stock.setString("lpn_id", tempBsLpnStock.getString("lpn_id"));
            bs_lpn_stock.setString("org_code", params.getString("org_code"));
            bs_lpn_stock.setInt("qlty_stat", tempBsLpnStock.getInt("qlty_stat"));
            bs_lpn_stock.setInt("loc_stat", tempBsLpnStock.getInt("loc_stat"));
            bs_lpn_stock.setInt("lpn_lock_type", tempBsLpnStock.getInt("lpn_lock_type"));
            bs_lpn_stock.setObject("lpn_qty", tempBsLpnStock.getObject("lpn_qty"));
            bs_lpn_stock.setLong("check_type", 8594276353L);
            bsLpnStockService.checkBsLpnStockAttributeByLpn(bs_lpn_stock);

            // The lock lookup uses the stock row's lpn_id; lpn_qrcode only goes into the error
            // text.
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("lpn_id", tempBsLpnStock.getObject("lpn_id"));
            temp.setObject("lpn_qrcode", params.getObject("lpn_qrcode"));

            // 3-验证锁
            stockLockCkLpnLock(temp, row);

        }

    private void disBsCheckMtrlUserPower(DataRow params) {
        // Returns quietly when no single stock row is stored. Otherwise it checks only that row's
        // material, for the row's own org, with control item 2. The return value is not read, so
        // any rejection has to come from bsCheckMtrlUserPower itself.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty(STOCK_LOCK_CHECK_3)) {
            return;
        }

        DataRow bs_lpn_stock_save = row.getObject(STOCK_LOCK_CHECK_3, DataRow.class);
        DataRow temp = new DataRowImpl();
        List<String> mtrlCodes = new ArrayList();
        mtrlCodes.add(bs_lpn_stock_save.getString("mtrl_code"));
        temp.setObject("aorg_code", bs_lpn_stock_save.getObject("org_code"));
        temp.setObject("amtrl_codes", mtrlCodes);
        temp.setObject("auser_code", this.requestHelper.getUser().getUserCode());
        temp.setObject("auser_ctl_item", 2);
        bsService.bsCheckMtrlUserPower(temp);
    }

    /**
         * 条码锁验证
         * @param params
         * @param row
         */
        private void stockLockCkLpnLock(DataRow params, DataRow row) {
            // Looks up lock info for the org and lpn_id. When is_lock is "y", the error carries
            // the barcode, the ts_code and the formatted ts_lock_date; any other value passes.
            DataRow in = new DataRowImpl();
            in.setObject("aorg_code", params.getObject("org_code"));
            in.setObject("alpn_id", params.getObject("lpn_id"));
            DataRow row1 = wmsTsHdCustomService.getLpnLockInfo(in);

            if ("y".equals(row1.getString("is_lock"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0247",
                        params.getString("lpn_qrcode"),
                        row1.getString("ts_code"),
                        this.formatHelper.formatDateTime(row1.getDate("ts_lock_date"))));
            }
        }

        /**
         * 读取条码结存
         * @param params
         * @param row
         */
    private void getBsLpnStock(DataRow params, DataRow row) {

            // Reads the stock row by org_code and the resolved barcode. checkSeqLpn is given the
            // same input row just before checkData.
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_lpn_stock");
            in.setString("org_code", params.getString("org_code"));
            in.setString("lpn", params.getString("lpn_qrcode"));
            in.setLong("check_type", 5129L);
            // 0. 符合序列号规则的 Lpn信息
            bsLpnCommonService.checkSeqLpn(in) ;

            DataRow tempBsLpnStock = checkHelper.checkData(in);

            // 1-查仓库权限
            DataRow s_p = DataRowImpl.create();
            s_p.setString("org_code", tempBsLpnStock.getString("org_code"));
            s_p.setString("store_code", tempBsLpnStock.getString("store_code"));
            s_p.setString("user_code", requestHelper.getUser().getUserCode());
            row.setObject("s_p",s_p);
            row.setObject(STOCK_LOCK_CHECK_3, tempBsLpnStock);
    }

        /**
         * 检查 条码注册
         * @param params
         */
        private void skLkCkLpnBsLpnReg(DataRow params) {
            // Skips when no registration was found. A found registration must be a container (type
            // 2) to continue. Any other type flips the flag to "n", so the single-stock step
            // handles the barcode instead.
            DataRow row = params.getObject("row", DataRow.class);
            if ("n".equals(row.getString(STOCKLOCKCHECK0))) {
                return;
            }

            //1、验证当前条码是否已注册
            this.stockLockCheckLpnBsLpnRegOrg(params, row);

            DataRow tempbsLpnRegDataRow = row.getObject("bs_lpn_reg", DataRow.class);
            // 2、 获取条码类型，不等于容器不做任何处理
            if (2 != tempbsLpnRegDataRow.getInt("lpn_type")) {
                row.setString(STOCKLOCKCHECK0, "n");
                return;
            }
            //3、验证当前条码状态是否不等于已结转来验证
            this.skLkCkLpnBsLpnRegLocStat(params, tempbsLpnRegDataRow);

            //4、验证当前条码树是否存在
            this.skLkCkLpnBsLpnRegBsLpnTree(params);

            //5、验证结存
            this.skLkCkLpnBsLpnRegBsLpnStock(params, row);
        }

        /**
         * Order matters here. The rows are collected first, the material filter may then shrink
         * them, and the confirmation message is built from the filtered rows.
         */
        private void skLkCkLpnBsLpnRegBsLpnStock(DataRow params, DataRow row) {
            // 1、获取所有存在的结存数据
            this.skLkCkLpnBsLpnRegBsLpnSv(params, row);

            // 2、对所有存在的结存数据进行权限控制
            disBsGetMtrlUserPower(params,row);

            // 3、生成确认提示信息
            skLkCkLpnBsLpnRegBsLpnSp(params, row);
        }

        /**
         * 过滤无物料权限的结存数据
         * @param params
         * @param row
         */
        private void disBsGetMtrlUserPower(DataRow params, DataRow row) {
            // Collects the distinct material codes of the rows and asks bsGetMtrlUserPower about
            // them; codes returned with power_tag 2 are dropped. For example, with rows of
            // materials A, A, B, C and tag 2 for B, the table becomes the rows A, A, C. If tag 2
            // comes back for A, B and C, the barcode is rejected. An empty result, or one without
            // tag 2, leaves the table unchanged.
            DataTable dts = row.getObject("bs_lpn_stock_saves",DataTable.class);
            if(dts.isEmpty()){
                return;
            }

            DataRow temp = new DataRowImpl();
            List<String> mtrlCodes = new ArrayList();
            dts.forEach(b ->{
                if(mtrlCodes.contains(b.getString("mtrl_code"))){
                    return;
                }
                mtrlCodes.add(b.getString("mtrl_code"));
            });

            temp.setObject("aorg_code",params.getObject("org_code"));
            temp.setObject("amtrl_codes",mtrlCodes);
            temp.setObject("auser_code",this.requestHelper.getUser().getUserCode());
            temp.setObject("auser_ctl_item",2);
            DataTable powerMap = bsService.bsGetMtrlUserPower(temp);
            if(powerMap.isEmpty()){
                return;
            }

            List<String> mtrlList =  powerMap.stream().filter(b -> b.getInt("power_tag") == 2)
                    .map(b -> b.getString("mtrl_code")).collect(Collectors.toList());
            if(mtrlList.isEmpty()){
                return;
            }
            mtrlCodes.removeAll(mtrlList);

            if(mtrlCodes.isEmpty()){
                // 物料禁用
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2244",
                        this.requestHelper.getUser().getUserCode(),
                        params.getString("lpn_qrcode"),this.columnMapHelper.getColumnValueName("user_ctl_range", 2)));
            }else{

                // Rebuilding the table keeps the original row order. Rows are kept by material
                // code, not by lpn.
                DataTable tempDts = new DataTable();
                for (DataRowImpl dtsRow : dts.getRows()) {
                    //判断如果物料存在可用范围中则数据保留
                    String mtrlCode = dtsRow.getString("mtrl_code");
                    if (mtrlCodes.contains(mtrlCode)) {
                        tempDts.add(dtsRow);
                    }
                }
                row.setObject("bs_lpn_stock_saves",tempDts);
            }
        }

        /**
         * 校对
         * @param params
         * @param row
         */
        protected void skLkCkLpnBsLpnRegBsLpnSp(DataRow params, DataRow row) {
            // Confirmation handshake: when the caller sends affirm_lpns_confirm as "y", the flag
            // and _error_message_ are removed and no message is built, so the check ends without a
            // prompt.
            if (params.existsAndNotEmpty(STOCK_LOCK_CHECK_1) && "y".equals(params.getString(STOCK_LOCK_CHECK_1))) {
                params.remove(new String[]{STOCK_LOCK_CHECK_1, "_error_message_"});
                return;
            }

            DataTable dataTable = row.getObject(STOCK_LOCK_CHECK_2, DataTable.class);

            String lpnMessage = this.messageHelper.get("column.lpn");
            String lpn = params.getString("lpn_qrcode");
            String message = this.messageHelper.getAsFormat("wms.msg.0008", lpnMessage, lpn);

            StringBuilder tempMessage = new StringBuilder();
            List<DataRow> countMtrl = new ArrayList();

            // Groups rows by material. The first row of each material is kept in countMtrl, and
            // later rows of that material add their lpn_qty onto it. For example, rows A 5, B 3, A
            // 2 give A 7 and B 3, with one message line each in first-seen order.
            dataTable.forEach(b -> {
                if (countMtrl.isEmpty()) {
                    countMtrl.add(b);
                    return;
                }

                List<DataRow> collect = countMtrl.stream().filter(k -> k.getString("mtrl_code").equals(b.getString("mtrl_code"))).collect(Collectors.toList());
                if (collect.isEmpty()) {
                    countMtrl.add(b);
                    return;
                }
                collect.get(0).setNumeric("lpn_qty", NumberUtils.add(collect.get(0).getNumeric("lpn_qty"), b.getNumeric("lpn_qty")));
            });

            for (int i = 0; i < countMtrl.size(); i++) {
                DataRow dataRow = countMtrl.get(i);
                String s = this.messageHelper.getAsFormat("wms.msg.0343", dataRow.getString("mtrl_code"), dataRow.getObject("lpn_qty"));
                tempMessage.append(s + this.messageHelper.get("common.semicolon") + "\n");
            }

            // Each line ends with the semicolon text and a newline. The last two characters are
            // cut before the full stop is added. This removes the final newline and, when the
            // semicolon text is one character, the last semicolon.
            message =  message + "\n" +tempMessage.substring(0, tempMessage.length() - 2)
                    + this.messageHelper.get("common.fullstop") + "\n";
            message = message + this.messageHelper.getAsFormat("wms.msg.0344", lpnMessage, lpn);

            params.setString(STOCK_LOCK_CHECK1_MESSAGE, message);
            // The flag is set to the key's own name, not "y", so the caller has to answer with "y"
            // before a repeat check goes through without a prompt.
            params.setString(STOCK_LOCK_CHECK_1, STOCK_LOCK_CHECK_1);
        }

        /**
         * 获取所有存在的结存数据
         * @param params
         * @param row
         */
        private void skLkCkLpnBsLpnRegBsLpnSv(DataRow params,DataRow row){
            // 获取所有存在的条码
            getExtLpns(params);

            // 1-验证条码是否 有下级条码
            String sql = "select org_code,lpn_id,lpn,lpn_type,mtrl_code,lpn_qty,qlty_stat,lpn_lock_type,ref_lock_code \n" +
                    "from bs_lpn_stock where org_code =:org_code and ext_lpn in (:lpns) and loc_stat=:loc_stat \n" +
                    "and lpn_qty > :lpn_qty and qlty_stat !=:qlty_stat and lpn_lock_type = :lpn_lock_type";
            DataRow inSql = new DataRowImpl();

            // Only rows under the child barcodes with loc_stat 1, lpn_qty above 0, qlty_stat other
            // than 1 and lpn_lock_type 0 are taken; these are the rows the save later locks.
            inSql.setObject("loc_stat",1);
            inSql.setObject("lpn_qty",0);
            inSql.setObject("qlty_stat",1);
            inSql.setObject("lpn_lock_type",0);
            inSql.setObject("org_code",params.getObject("org_code"));
            inSql.setObject("lpns",params.getObject("lpns"));

            DataTable dts = masterDaoHelper.select(sql, inSql);
            // No matching row means nothing under the container can be locked, so the check fails.
            if (dts.isEmpty()) {
                String lpnMessage = this.messageHelper.get("column.lpn");
                String lpn = params.getString("lpn_qrcode");
                String message = this.messageHelper.getAsFormat("wms.msg.0007", lpnMessage, lpn);
                throw new BusinessException(message);
            }
            row.setObject(STOCK_LOCK_CHECK_2, dts);

            // The store for the permission check comes from the first collected row only, read
            // through checkData with check type 1.
            DataRow stockParam = DataRowImpl.create();
            stockParam.setString("model_code", "bs_lpn_stock");
            stockParam.setString("lpn_id", dts.get(0).getString("lpn_id"));
            stockParam.setLong("check_type", 1L);
            DataRow stockRow = checkHelper.checkData(stockParam);
            DataRow sp = DataRowImpl.create();
            sp.setString("org_code", stockRow.getString("org_code"));
            sp.setString("store_code", stockRow.getString("store_code"));
            sp.setString("user_code", requestHelper.getUser().getUserCode());
            row.setObject("s_p",sp);

            // Every collected row is checked for a lock. A single locked row fails the whole
            // barcode, with the same message as the empty case.
            dts.forEach(b -> {
                DataRow temp = new DataRowImpl();
                temp.setObject("aorg_code", params.getObject("org_code"));
                temp.setObject("alpn_id", b.getObject("lpn_id"));
                DataRow row1 = wmsTsHdCustomService.getLpnLockInfo(temp);

                // 5、判断条码是否存在盘点行为
                if ("y".equals(row1.getString("is_lock"))) {
                    String lpnMessage = this.messageHelper.get("column.lpn");
                    String lpn = params.getString("lpn_qrcode");
                    String message = this.messageHelper.getAsFormat("wms.msg.0007", lpnMessage, lpn);
                    throw new BusinessException(message);
                }

            });
        }

        /**
         * 获取所有存在的条码
         */
        private void getExtLpns(DataRow params) {

            // Reads the tree node whose lpn equals the resolved barcode; the value is bound under
            // the name ext_lpn. The node's child ext_lpn values become params "lpns" for the IN
            // clause of the stock query.
            String lpnTreeSql ="select tree_node, org_code, lpn, ext_lpn, node_path, node_level from bs_lpn_tree where lpn=:ext_lpn and org_code=:org_code ";

            DataRow temp = new DataRowImpl();
            temp.setObject("ext_lpn", params.getObject("lpn_qrcode"));
            temp.setObject("org_code", params.getObject("org_code"));

            DataRow bsLpnTreeDataRow = masterDaoHelper.selectOne(lpnTreeSql, temp);

            //检索当前条码的所有子ext_lpn
            List<String>  extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(bsLpnTreeDataRow);
            params.setObject("lpns", extLpns);
        }

        private void skLkCkLpnBsLpnRegBsLpnTree(DataRow params) {
            // Binds straight from params, so org_code and the resolved lpn_qrcode must be present.
            // A container without a tree node fails.
            String sql = "select org_code,tree_node,lpn from bs_lpn_tree where org_code =:org_code and lpn =:lpn_qrcode ";
            if (!this.masterDaoHelper.hasData(sql, params)) {
                String lpnMessage = this.messageHelper.get("column.lpn");
                String lpn = params.getString("lpn_qrcode");
                String message = this.messageHelper.getAsFormat("wms.msg.0006", lpnMessage, lpn);
                throw new BusinessException(message);
            }
        }

        private void skLkCkLpnBsLpnRegLocStat(DataRow params, DataRow lpnRow) {
            // Only lpn_loc_stat 1 passes. The error shows the display name of the actual status,
            // taken from columnMapHelper.
            int locStat = lpnRow.getInt("lpn_loc_stat");
            if (1 != locStat) {
                String lpnMessage = this.messageHelper.get("column.lpn");
                String lpnTypeMessage = this.messageHelper.get("column.loc_stat");
                String lpn = params.getString("lpn_qrcode");
                String value = this.columnMapHelper.getColumnValueName("loc_stat", locStat);
                String message = this.messageHelper.getAsFormat("common.column.stat.not.opt",
                        lpnMessage, lpn, lpnTypeMessage, value);
                throw new BusinessException(message);
            }
        }

        private void stockLockCheckLpnBsLpnRegOrg(DataRow params, DataRow row) {
            // Guards the container path against a missing registration row. The message uses
            // data_org_code, which is set together with bs_lpn_reg.
            if (!row.exists("bs_lpn_reg")) {
                String lpnMessage = this.messageHelper.get("column.lpn");
                String orgCodeMessage = this.messageHelper.get("column.org_code");
                String lpn = params.getString("lpn_qrcode");
                String orgCode = params.getString("data_org_code");
                String message = this.messageHelper.getAsFormat("common.column.stat.not.opt",
                        lpnMessage, lpn, orgCodeMessage, orgCode);
                throw new BusinessException(message);
            }
        }

        /**
         * 2 查找条码登记
         *
         * @param params
         */
        private void skLkCkLpnGetBsLpnReg(DataRow params) {
            // The query is not filtered by org, so the code can tell an unregistered barcode from
            // one registered elsewhere. For example, with registrations in orgs X and Y, request
            // org Y uses the Y row, while request org Z fails and names X, the org of the first
            // row. No registration at all sets the flag to "n".
            DataRow row = params.getObject("row", DataRow.class);

            // 1、查找条码登记

            //参考组织
            String orgCode = params.getString("org_code");


            String sql = "select org_code,lpn,lpn_type,lpn_loc_stat,mtrl_code,lpn_qty\n" +
                    "from bs_lpn_reg where lpn =:lpn_qrcode ";
            DataTable dataTable = masterDaoHelper.select(sql,params);
            if (dataTable.isEmpty()) {
                row.setString(STOCKLOCKCHECK0, "n");
                return;
            }

            List<DataRowImpl> orgs = dataTable.stream().filter(b -> b.getString("org_code").equals(orgCode)).collect(Collectors.toList());
            if(orgs.isEmpty()){
                String msg = this.messageHelper.getAsFormat("bs.msg.0608",params.getString("lpn_qrcode"),dataTable.get(0).getString("org_code"));
                throw new BusinessException(msg);
            }

            row.setString(STOCKLOCKCHECK0, "y");
            row.setObject("bs_lpn_reg",orgs.get(0));

            params.setString("data_org_code",orgs.get(0).getString("org_code"));

        }

        private void checkStepScanLpn(DataRow params) {
            // Replaces lpn_qrcode with the barcode getLpn resolves for the org, so every later
            // query and message uses the resolved barcode rather than the raw scan.
            String lpnQrcode = params.getString("lpn_qrcode");
            String orgCode = params.getString("org_code");

            DataRow strategyDataRow = DataRowImpl.create();
            strategyDataRow.setString("org_code",orgCode);
            strategyDataRow.setString("lpn_qrcode",lpnQrcode);

            String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
            params.setString("lpn_qrcode",lpn);
        }

        private String getBsStockLockCode(DataRow params) {
            // Builds a new lock code from the BS_STOCK_LOCK_CODE numbering rule for the org.
            DataRow par = new DataRowImpl();
            par.setString("org_code", params.getString("org_code"));
            par.setString("dn_rule_code", "BS_STOCK_LOCK_CODE");
            return bsService.createCode(par);
        }

        /**
         * 判断当前条码是否为容器
         * @param params
         * @param lpnRow
         */
        private void checkBsLpnStockLpnType(DataRow params, DataRow lpnRow) {
            // The single-stock path accepts only lpn_type 1, whereas the container path requires
            // type 2 from the registration.
            int lpnType = lpnRow.getInt("lpn_type");
            if (1 != lpnType) {
                String lpnMessage = this.messageHelper.get("column.lpn");
                String lpnTypeMessage = this.messageHelper.get("column.lpn_type");
                String lpn = params.getString("lpn_qrcode");
                String value = this.columnMapHelper.getColumnValueName("lpn_type", lpnType);
                String message = this.messageHelper.getAsFormat("common.column.stat.not.opt",
                        lpnMessage, lpn, lpnTypeMessage, value);
                throw new BusinessException(message);
            }
        }

        private void stockLockCkLpnParams(DataRow params) {
            // A non-empty "row" already in params is kept, so values from an earlier call stay in
            // it; a missing or empty one is replaced by a new row.
            String[] keys = {"org_code", "lpn_qrcode"};
            checkHelper.checkParams(params, keys, 3L);
            if(params.notExistsOrIsEmpty("row")){
            DataRow row = DataRowImpl.create();
            params.setObject("row",row);
        } }

        private void saveStockLockCkLpnParams(DataRow params, DataRow row) {
            //验证外部程序 传入参数
            String[] keys = {"org_code", "lpn_qrcode", "row"};
            checkHelper.checkParams(params, keys, 3L);
        }

        private void saveStockLockCheckLpnBslpnStock(DataRow params) {
            // Locks the container rows when present, then the single row when present.
            // lpn_type_msg gets the display name of type 2 or type 1; if both keys were present,
            // the type 1 name is the one that remains.
            DataRow row = params.getObject("row", DataRow.class);

            String alockCode = getBsStockLockCode(params);
            if(row.exists(STOCK_LOCK_CHECK_2)){
                DataTable dts = row.getObject(STOCK_LOCK_CHECK_2,DataTable.class);
                dts.forEach(b -> {
                    saveStockLockCkLpnBslpnStocka(b, alockCode,params);
                });

                params.setString("lpn_type_msg",this.columnMapHelper.getColumnValueName("lpn_type",2));
            }

            if (row.exists(STOCK_LOCK_CHECK_3)) {
                DataRow dataRow = row.getObject(STOCK_LOCK_CHECK_3, DataRow.class);

                saveStockLockCkLpnBslpnStocka(dataRow, alockCode,params);

                params.setString("lpn_type_msg",this.columnMapHelper.getColumnValueName("lpn_type",1));

            }
        }

        private void saveStockLockCkLpnBslpnStocka(DataRow bsLpnStock,String alockCode,DataRow params) {
            // The old_ values are the ones read during the check. They go to updateTable for
            // bs_lpn_stock together with the new lock type 4 and the new lock code.
            DataRow upRow = new DataRowImpl();
            upRow.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
            upRow.setObject("old_org_code", bsLpnStock.getObject("org_code"));

            upRow.setObject("old_lpn_qty", bsLpnStock.getObject("lpn_qty"));
            upRow.setObject("old_qlty_stat", bsLpnStock.getObject("qlty_stat"));

            upRow.setObject("old_lpn_lock_type", bsLpnStock.getObject("lpn_lock_type"));
            upRow.setObject("lpn_lock_type", 4);

            upRow.setObject("old_ref_lock_code",  bsLpnStock.getObject("ref_lock_code"));
            upRow.setObject("ref_lock_code", alockCode);

            this.masterDaoHelper.updateTable("bs_lpn_stock", upRow);

            //对于锁定加入两个日志 第一个ims_log锁定日志
            DataRow logRow = DataRowImpl.create();
            logRow.setString("log_type","m");
            logRow.setObject("log_data", CoreUtils.objectToJsonBytes(upRow));
            logRow.setString("doc_code",bsLpnStock.getString("lpn"));
            masterDaoHelper.insertImsLog(logRow);

            //第二个是bs_log其他单据关联
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));//组织
            bsLogDto.getBody().setObject("evt_code", "EVT_WMS00041");//wms条码锁定
            bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));//被操作物料
            bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));//被操作条码主表ID
            bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));
            DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
            otherBsLogRow.setObject("old_lpn_lock_type", bsLpnStock.getObject("lpn_lock_type"));
            otherBsLogRow.setObject("lpn_lock_type", 4);
            otherBsLogRow.setObject("old_ref_lock_code", bsLpnStock.getObject("ref_lock_code"));
            otherBsLogRow.setObject("ref_lock_code", alockCode);
            bsService.insertBsLog(bsLogDto);
    }
}
