/*
 * Implements the steps of a material return flow, each taking one shared `DataRow` that earlier
 * steps fill for later ones (`lpn`, `lpn_type`, `pack_lpn`, `ext_lpn`, `is_back_by_seq_lpn`,
 * `def_back_qty`). `checkScanLpnQrCode` resolves the scanned code to an lpn and branches. For
 * `lpn_type` 2 it loads the pack's contents through `getPackMtrlDataTable` and may demand a
 * distinct new pack lpn. Otherwise it runs the common lpn step checks. The quantity, store,
 * location and sn steps delegate to `wmsBackLpnCommonService`, and `saveBack` re-runs the pre-save
 * check before saving. Separate helpers store a per-menu, per-user reprint setting as JSON and
 * assemble label print parameters.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 退料基础服务
 */
public class BaseWmsBackMtrlService extends BaseService {
    /**
     * Built in the constructor from the runtime class, so subclasses log under their own class
     * name.
     */
    private final Logger logger;
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    @Autowired
    protected BsLpnCommonService bsLpnCommonService;
    @Autowired
    protected WmsStrategyService wmsStrategyService;
    @Autowired
    protected WmsBackCommonService wmsBackCommonService;
    @Autowired
    protected WmsBackLpnCommonService wmsBackLpnCommonService;
    @Autowired
    protected BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    protected BsService bsService;
    @Autowired
    protected BsLpnStockService bsLpnStockService;
    @Autowired
    protected WmsServiceIntercept wmsServiceIntercept;

    /**
     * Params key for a `DataTable` of pack rows; when present and non-empty its first row is
     * merged into params, and `checkByLpnApi` also runs for type 2 lpns.
     */
    public static final String PACK_MTRL_DT_TABLE = "pack_mtrl_dt_table";

    public BaseWmsBackMtrlService() {
        logger = LoggerFactory.getLogger(this.getClass());
    }

    /**
     * 更新补打设置数据,并返回更新参数
     *
     * @param params 参数
     * @return 更新参数
     */
    public DataRow updateBsLocalPrmForReprint(DataRow params) {
        // Only this key in the stored JSON is overwritten; any other keys already saved for this
        // menu and user are kept.
        String updateColumnCode = "reprint_enabled";
        DataRow localPrmParams = DataRowImpl.create();
        localPrmParams.setString("local_prm_code", requestHelper.getMenuCode());
        localPrmParams.setString("user_code", requestHelper.getUser().getUserCode());
        // The settings row is keyed by the current menu code and user code; when none exists
        // `localValRow` stays an empty row.
        DataRow localPrmRow = checkHelper.checkData("bs_local_prm", localPrmParams, 0L);
        DataRowImpl localValRow = new DataRowImpl();
        if (localPrmRow != null) {
            // If parsing throws, the error is only logged and `localValRow` keeps its empty row,
            // so the saved JSON will then hold just `reprint_enabled`.
            try {
                localValRow = CoreUtils.jsonToObject(localPrmRow.getString("local_prm_value"), DataRowImpl.class);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        //覆盖原有的
        localValRow.setString(updateColumnCode, DataRowUtils.getStringOrDef(params, updateColumnCode, "n"));
        localPrmParams.setString("local_prm_value", CoreUtils.objectToJson(localValRow));
        // The returned row is the one just saved: menu code, user code and the rebuilt JSON value.
        bsService.updateBsLocalPrm(localPrmParams);
        return localPrmParams;
    }

    /**
     * 校验新箱号是否合法
     *
     * @param params 参数
     */
    public void checkScanNewPackLpn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "new_pack_lpn"}, 3L);
        // `new_pack_lpn` is copied to `ext_lpn` because the common step check reads `ext_lpn`.
        params.setString("ext_lpn", params.getString("new_pack_lpn"));
        wmsBackLpnCommonService.checkStepScanExtLpn(params);
    }

    /**
     * 校验lpn二维码是否合法
     *
     * @param params 参数
     */
    public void checkScanLpnQrCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode"}, 3L);

        // The lpn decoded from the QR code is stored in params for every later step.
        String lpn = bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);

        DataRow checkLpnParams = DataRowImpl.create();
        checkLpnParams.setString("lpn", lpn);
        DataRow drLpnReg = checkHelper.checkData("bs_lpn_reg", checkLpnParams, 0L);
        // An lpn with no `bs_lpn_reg` row is handled exactly like a registered lpn whose
        // `lpn_type` is not 2.
        if (drLpnReg != null) {
            if (2 == drLpnReg.getInt("lpn_type")) {
                // May throw before `lpn_type` is set, so a failed pack check leaves `lpn_type`
                // unset.
                checkNeedInputNewPackLpn(params);
                params.setInt("lpn_type", 2);
            } else {
                params.setString("is_back_by_seq_lpn", "y");
                params.setInt("lpn_type", 1);
                wmsBackLpnCommonService.checkStepScanLpn(params);
            }
        } else {
            params.setString("is_back_by_seq_lpn", "y");
            params.setInt("lpn_type", 1);
            wmsBackLpnCommonService.checkStepScanLpn(params);
        }

        // Type 1 lpns always get this check; type 2 only when `checkNeedInputNewPackLpn` found
        // pack rows in params.
        if (1 == params.getInt("lpn_type")
                || params.existsAndNotEmpty(PACK_MTRL_DT_TABLE)) {
            wmsBackLpnCommonService.checkByLpnApi(params, getMtrlMpTableSrc());
        }

        //若存在制令，校验该制令是否开启在线抽检
        if (params.existsAndNotEmpty("mn_inc")) {
            // The whole params row is passed as lookup criteria; when the matched row has
            // `is_online_chk` "y", its `online_chk_qty` becomes the default return quantity.
            DataRow mnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", params, 0L);
            if (mnLpnQcRow != null && "y".equals(mnLpnQcRow.getString("is_online_chk"))) {
                params.setNumeric("def_back_qty", mnLpnQcRow.getNumeric("online_chk_qty"));
            }
        }
    }

    /**
     * Source value handed to `checkByLpnApi`; subclasses can override it.
     */
    protected int getMtrlMpTableSrc() {
        return 32;
    }

    /**
     * 扫码箱号后校验是否需要输入箱号再校验lpn
     *
     * @param params 参数
     */
    protected void checkNeedInputNewPackLpn(DataRow params) {
        /*-------------step_id校验块:校验是否需要继续扫描外部箱号---------------*/
        checkHelper.checkParams(params, new String[]{"lpn"}, 3L);
        String lpn = params.getString("lpn");

        // Required because `getPackMtrlDataTable` checks for `org_code` and `pack_lpn`.
        params.setString("pack_lpn", params.getString("lpn"));
        //最开始是没有做第一个检测点的,在这里至少要执行或者校验一次
        DataTable packMtrlTable = getPackMtrlDataTable(params);

        boolean isExistNewPackLpn = params.existsAndNotEmpty("new_pack_lpn");

        //若只存在一笔数据就不需要输入两次箱号了
        if (packMtrlTable.size() == 1) {
            //未设置新箱号,直接把lpn作为新箱号
            if (!isExistNewPackLpn) {
                params.setString("ext_lpn", lpn);
            }
        }
        //多笔数据
        else {
            //没有扫描新箱号,提示需要输入新箱号
            if (!isExistNewPackLpn) {
                // With several rows the user must scan a new pack lpn; the message is formatted
                // with the scanned lpn.
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1372", new Object[]{lpn}));
            }
            //判断新旧箱号不能相同
            if (lpn.equals(params.getString("new_pack_lpn"))) {
                // The new pack lpn must differ from the one being returned.
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.not.eq", new Object[]{
                        //当前要退的箱号
                        checkHelper.getColumnNameAndValue(params, "lpn"),
                        //新箱号
                        messageHelper.getColumn("new_pack_lpn")}));
            }
        }
        // The queried table is used here only for its size; the rows checked come from params.
        if (params.existsAndNotEmpty(PACK_MTRL_DT_TABLE)) {
            DataTable checkedDataTable = params.getObject(PACK_MTRL_DT_TABLE, DataTable.class);
            // The first row's columns are copied into params so `checkByLpnId` sees that row's lpn
            // data.
            params.addAll(checkedDataTable.get(0));
            checkByLpnId(params);
        }

    }

    /**
     * 校验lpn_id
     *
     * @param params 参数
     */
    public void checkByLpnId(DataRow params) {
        wmsBackLpnCommonService.checkLpnForNotAnalysisQrCode(params);
    }

    /**
     * 校验输入的退回数量
     *
     * @param params 参数
     */
    public void checkInputBackQty(DataRow params) {
        wmsBackLpnCommonService.checkStepScanBackQty(params);
    }

    /**
     * 校验扫描的库区信息
     *
     * @param params 参数
     */
    public void checkStoreCode(DataRow params) {
        wmsBackLpnCommonService.checkStepScanStoreCode(params);
    }

    /**
     * 校验扫描的货位
     *
     * @param params 参数
     */
    public void checkStorelocCode(DataRow params) {
        // The store code is checked again first, then the location.
        wmsBackLpnCommonService.checkStepScanStoreCode(params);
        wmsBackLpnCommonService.checkStepScanStorelocCode(params);
    }

    /**
     * 获取退回的信息
     *
     * @param params 参数
     * @return 获取的值
     */
    public DataTable getPackMtrlDataTable(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pack_lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String packLpn = params.getString("pack_lpn");
        String message;
        /*-------------------处理任务明细-----------------*/
        //1.校验lpn是否存在
        DataRow drLpnReg = new DataRowImpl();
        drLpnReg.setString("org_code", orgCode);
        drLpnReg.setString("lpn", packLpn);
        // Called only for its check that the lpn exists in this org; the returned row is not used.
        checkHelper.checkData("bs_lpn_reg", drLpnReg, 2561L);

        //3.存在lpn树才查询
        DataRow drLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(packLpn, orgCode);
        // Without a tree node there is no `node_path` to scope the query, so the step fails with
        // `wms.msg.0615`.
        if (drLpnTree == null) {
            message = messageHelper.getAsFormat("wms.msg.0615", new Object[]{packLpn});
            throw new BusinessException(message);
        }

        //5.查询具体信息
        String queryMn = "select a.org_code, a.mn_code,a.mn_src_type,a.wp_code,a.mtrl_code,a.lpn,a.lpn_id,a.mn_inc,a.lpn_mp_stat,a.remain_qty, \n" +
                "  a.lpn_init_qty, b.sku_code, a.lotno, a.wu_code,a.dev_code,c.mtrl_name,c.mtrl_desc,d.is_online_chk,d.in_qc_stat,null remark \n" +
                "  from bs_mn_lpn a \n" +
                "  inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and b.lpn_type=2\n" +
                "  inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code and c.mtrl_spcl not in (2,3)\n" +
                "  left join bs_mn_lpn_qc d on a.mn_inc=d.mn_inc  \n" +
                "  where a.org_code = :org_code \n" +
                "  and a.mn_out_date between :before_date and :after_date \n" +
                "  and exists(select 1 from bs_lpn_tree x where x.org_code = :org_code and x.node_path like :node_path and b.ext_lpn=x.lpn)\n" +
                "  and a.lpn_out_stat=1 and a.lpn_mp_stat in (0,1,2,3,4,6)"
        ;
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        // With `node_path` P the LIKE pattern is P%, matching P and every path beginning with P.
        // Stock whose `ext_lpn` is anywhere in that subtree is included.
        queryParams.setString("node_path", drLpnTree.getString("node_path") + '%');

        // `mn_out_date` must lie between `beforeOfDay(now, 180)` and `afterOfDay(now, 1)`; server
        // time is fetched once for each bound.
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        // The `mo_code` filter is appended only when the `by_mo_code` key exists, whatever its
        // value, and `mo_code` is non-empty. It is ANDed after the last condition.
        if (params.exists("by_mo_code") && params.existsAndNotEmpty("mo_code")) {
            queryMn += " and a.mn_code = :mo_code";
            queryParams.setString("mo_code", params.getString("mo_code"));
        }
        DataTable dsExt = masterDaoHelper.select(queryMn, queryParams);

        //6.未查询到数据，未执行制令或者出现其他情况
        if (dsExt.isEmpty()) {
            message = messageHelper.getAsFormat("wms.msg.1133", new Object[]{packLpn});
            throw new BusinessException(message);
        }

        return dsExt;
    }

    /**
     * 校验输入的sn_id
     *
     * @param params 参数
     */
    public void checkScanSn(DataRow params) {
        wmsBackLpnCommonService.checkStepScanSn(params);
    }

    /**
     * 校验保存
     *
     * @param params 参数
     */
    public void checkBeforeSave(DataRow params) {
        wmsBackLpnCommonService.checkBeforeSave(params);
    }

    /**
     * 进行退回
     *
     * @param params 参数
     */
    public void saveBack(DataRow params) {
        // The pre-save check runs inside `saveBack`, so callers need not call it first.
        checkBeforeSave(params);
        wmsBackLpnCommonService.saveByLpnAndApi(params, 32);
    }

    /**
     * 获取打印信息
     *
     * @param params 参数
     * @return 获取的值
     */
    public Params getPrintData(DataRow params) {
        //获取标签模板信息
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", params.getString("org_code"));
        queryParams.setString("lpn_id", params.getString("lpn_id"));
        queryParams.setString("mtrl_ptype_from_lpn", "y");
        queryParams.setString("user_code", requestHelper.getUser().getUserCode());
        // The menu key is the current menu code joined to the org code with "-".
        queryParams.setString("_menu_code_", requestHelper.getMenuCode() + "-" + params.getString("org_code"));
        // The label template is looked up by org, `lpn_id`, user and menu key, with the material
        // type taken from the lpn.
        DataRow lpnLabelTempRow = bsLpnCommonService.getPdaPrintLabelTempCode(queryParams);
        //组装打印
        Params printData = new Params();
        // `lpn_id` and `back_qty` are passed through unchanged as the print id and quantity.
        printData.setObject("print_lpn_id", params.getObject("lpn_id"));
        printData.setObject("print_lpn_qty", params.getObject("back_qty"));
        printData.setString("label_temp_code", lpnLabelTempRow.getString("label_temp_code"));
        printData.setLong("check_type", 32768L);
        // Always "y" here, independent of the value stored by `updateBsLocalPrmForReprint`.
        printData.setString("reprint_enabled", "y");
        return printData;
    }
}
