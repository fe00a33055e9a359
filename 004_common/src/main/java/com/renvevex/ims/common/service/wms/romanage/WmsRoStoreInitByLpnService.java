/*
 * Receives a single LPN package into a warehouse for the first time. The public check steps
 * validate each scanned value, and checkBeforeSave runs them together in a fixed order. saveByLpn
 * then writes the receipt header, material line, box line and LPN line, plus optional
 * extra-attribute and code-map rows, and hands the result to the shared putaway logic. Every
 * method reads from and writes back into one params DataRow. addWmsRoHdOne generates ro_code into
 * params, so it must run before the other writers that copy ro_code.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsMtrlSkuService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 全仓首次扫描的LPN包事务处理类
 */
public class WmsRoStoreInitByLpnService extends BaseService {
    /**
     * 识别标识获取服务类
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * LPN包通用服务类
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * 仓库策略获取服务类
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * 按LPN收货通用服务类
     */
    @Autowired
    private WmsRoByLpnService wmsRoByLpnService;

    /**
     * RC单服务类
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * 格式化帮助类
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 公共服务类
     */
    @Autowired
    private BsService bsService;

    /**
     * 货品SKU服务类
     */
    @Autowired
    private BsMtrlSkuService bsMtrlSkuService;

    /**
     * 字段值映射帮助类
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 货位绑定服务类
     */
    @Autowired
    private WmsStorelocBindService wmsStorelocBindService;

    /**
     * WMS模块中自定义接口服务封装类
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * 基础保存事务处理方法
     *
     * @param params 包含参数信息
     */
    @MasterTransactional
    public void saveByLpn(DataRow params) {
        //写表操作
        addWmsRoHdOne(params);
        // Runs after addWmsRoHdOne so it copies the ro_code that the header step just generated
        // into params.
        addWmsRoMtrlDtOne(params);
        // ext_lpn falls back to an empty string when the key is missing or empty, so the box
        // writer never receives null from here.
        String extLpn = "";
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        //调用共通写表
        wmsRoByLpnService.addWmsRoBoxDtOne(params, extLpn, extLpn);
        // Writes the LPN row with seq 1, matching the single material line inserted just before.
        addWmsRoLpnDtOneAndOther(params);
        wmsRoByLpnService.addBsLpnTreeListByLpn(params);
        // The custom-interface hook sees params only after all rows are written. ro_menu_src
        // defaults to 5 only when the caller sent none; this matches rosrc_type 5 on the header.
        checkHelper.checkCustomInterfaceCall(() -> {
            if (params.notExists("ro_menu_src")) {
                // 收货单来源为 首次全仓入库
                params.setInt("ro_menu_src", 5);
            }
            wmsServiceIntercept.wmsSaveDataForRoApi(params);
        });
        //需要上架时，存储绑定货位
        if (params.existsAndNotEmpty("storeloc_code")) {
            // The scanned location is copied under abind_storeloc_code, the key the comment above
            // marks as the location to bind for putaway.
            params.setString("abind_storeloc_code", params.getString("storeloc_code"));
        }

        // The flag is forced to "n" on every call from this path, whatever the caller sent, before
        // the shared putaway runs.
        params.setString("check_ext_lpn_in_store", "n");
        //上架逻辑
        wmsRoByLpnService.pullToCheck(params);
    }

    /**
     * 保存写表wms_ro_lpn_dt
     *
     * @param params 包含参数信息
     */
    private void addWmsRoLpnDtOneAndOther(DataRow params) {

        // Only non-blank values are copied, so absent optional attributes stay off the row instead
        // of being written as empty strings.
        DataRow insertLpnDtRow = DataRowImpl.create();
        String userCode = requestHelper.getUser().getUserCode();
        Date curDate = masterDaoHelper.getServerDateTime();
        BsUtils.copyNotBlankValue(params, insertLpnDtRow, new String[]{
                "lpn", "lpn_qty", "ext_lpn", "org_code", "ro_code", "mtrl_code", "po_code",
                "lotno", "erp_lotno", "dc", "mf_code", "mf_mtrl_code", "mf_date",
                "cust_code", "cust_mtrl_code", "sup_code", "sup_mtrl_code", "sku_code",
                "rma_code", "country_code"});
        // seq and sub_seq are both fixed at 1 because this flow receives exactly one LPN on one
        // material line.
        insertLpnDtRow.setObject("sub_seq", 1);
        insertLpnDtRow.setObject("seq", 1);
        // scan_mode 2 matters later: checkRoAndStockAttr ignores existing rows with scan_mode 1
        // but rejects rows like this one. With ro_lpn_stat 1, even an RMA repeat of this LPN fails
        // with wms.msg.0175.
        insertLpnDtRow.setInt("ro_lpn_stat", 1);
        insertLpnDtRow.setInt("scan_mode", 2);
        insertLpnDtRow.setString("ro_user", userCode);
        insertLpnDtRow.setDate("ro_date", curDate);
        // du_code stores the raw QR code. getRoLpnDataByAnalyLpnQrcode searches this column, so
        // the same QR code is refused afterwards unless an rma_code is given.
        insertLpnDtRow.setString("du_code", params.getString("lpn_qrcode"));
        // ERP lot defaults to the internal lot. For example, lotno "L1" with no erp_lotno stores
        // erp_lotno "L1". A given erp_lotno is kept unchanged.
        if (insertLpnDtRow.existsAndNotEmpty("lotno") && insertLpnDtRow.notExistsOrIsEmpty("erp_lotno")) {
            insertLpnDtRow.setString("erp_lotno", insertLpnDtRow.getString("lotno"));
        }
        // A missing or null manufacture date is filled with the server time read at the start of
        // this method.
        if (insertLpnDtRow.notExistsOrIsNull("mf_date")) {
            insertLpnDtRow.setDate("mf_date", curDate);
        }

        // This insert must precede the lot registration update below, which is given this same
        // row.
        masterDaoHelper.insertTable("wms_ro_lpn_dt", insertLpnDtRow);


        //更新批次登记属性
        wmsRoByLpnService.updateBsLotnoRegDataTable(insertLpnDtRow);

        // The extra-attribute row is written only when at least one of the four metallurgical
        // attributes is present. Otherwise no wms_ro_lpn_dt_mas row exists for this LPN.
        if (params.existsAndNotEmpty("heat_code") || params.existsAndNotEmpty("heat_lotno")
                || params.existsAndNotEmpty("cast_no") || params.existsAndNotEmpty("frgd_lotno")) {
            DataRow insertMasLpnDtRow = DataRowImpl.create();
            BsUtils.copyNotBlankValue(params, insertMasLpnDtRow, new String[]{
                    //冶炼码
                    "heat_code",
                    //冶炼批次号
                    "heat_lotno",
                    //铸坯号
                    "cast_no",
                    //母卷批次号
                    "frgd_lotno",
                    "ro_code",
                    "org_code"
            });
            // Takes the same seq and sub_seq (1 and 1) as the LPN row so the two rows line up.
            insertMasLpnDtRow.setObject("sub_seq", insertLpnDtRow.getObject("sub_seq"));
            insertMasLpnDtRow.setObject("seq", insertLpnDtRow.getObject("seq"));
            masterDaoHelper.insertTable("wms_ro_lpn_dt_mas", insertMasLpnDtRow);
        }
        //如果是标签码复制对应表记录
        if (!insertLpnDtRow.getString("du_code").equals(insertLpnDtRow.getString("lpn"))) {
            // Reached only when the scanned QR code differs from the parsed LPN. The mapping row
            // records which LPN that QR code stands for.
            DataRow insertBsCodeMapRow = DataRowImpl.create();
            // If du_code is empty, the LPN itself is used as the mapped code.
            insertBsCodeMapRow.setString("du_code", insertLpnDtRow.existsAndNotEmpty("du_code") ?
                    insertLpnDtRow.getString("du_code") : insertLpnDtRow.getString("lpn"));
            insertBsCodeMapRow.setString("si_doc", insertLpnDtRow.getString("lpn"));
            // du_class is fixed to 1 for every mapping row written here.
            insertBsCodeMapRow.setInt("du_class", 1);
            //不存在才写数据
            DataRow bsCodeMapRow = checkHelper.checkData("bs_code_map", insertBsCodeMapRow, 0L);
            // checkData is used here only as a lookup that returns null when no match exists, so
            // an existing QR-to-LPN mapping is not inserted a second time.
            if (bsCodeMapRow == null) {
                masterDaoHelper.insertTable("bs_code_map", insertBsCodeMapRow);
            }
        }

        // Runs last, after every row for this LPN has been inserted, and uses the LPN as stored on
        // the detail row.
        String lpn = insertLpnDtRow.getString("lpn");
        wmsRoByLpnService.updateBsLpnRegAttrIsLpnUsedTrue(lpn);

    }

    /**
     * 写表wms_ro_mtrl_dt
     *
     * @param params 包含参数信息
     */
    private void addWmsRoMtrlDtOne(DataRow params) {

        // Both m_qty and ac_qty take the LPN quantity, and the inspection and confirmation figures
        // start at zero. For example, lpn_qty 50 gives m_qty 50, ac_qty 50 and g_qty 0.
        DataRow row = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, row, new String[]{"ro_code", "org_code", "store_code", "mtrl_code"
                , "po_code", "sku_code"});

        row.setObject("seq", 1);
        //数量
        row.setNumeric("m_qty", params.getNumeric("lpn_qty"));
        //已入库数量
        row.setNumeric("g_qty", BigDecimal.ZERO);
        //实到数量
        row.setNumeric("ac_qty", params.getNumeric("lpn_qty"));
        //检验数量
        row.setNumeric("smqc_qty", BigDecimal.ZERO);
        //收货行状态
        row.setInt("mtrl_ro_stat", 2);
        //检验状态
        row.setInt("smqc_stat", 1);
        //是否紧急
        row.setString("is_urgent", "n");
        //确认数量
        row.setNumeric("scfm_qty", BigDecimal.ZERO);
        //允收数量
        row.setNumeric("smqc_ok_qty", BigDecimal.ZERO);
        //拒收数量
        row.setNumeric("smqc_ng_qty", BigDecimal.ZERO);

        // One material line per receipt, keyed by ro_code with seq 1. The LPN row written later
        // uses the same seq.
        masterDaoHelper.insertTable("wms_ro_mtrl_dt", row);

    }

    /**
     * 写表wms_ro_hd
     *
     * @param params 包含参数信息
     */
    private void addWmsRoHdOne(DataRow params) {
        // The receipt number comes from the WMS_RO_CODE numbering rule scoped to the organization.
        // It overwrites any ro_code already in params.
        DataRow selParams = new DataRowImpl();
        selParams.setString("org_code", params.getString("org_code"));
        //收货单号码规则
        selParams.setString("dn_rule_code", "WMS_RO_CODE");
        // Writing ro_code back into params is what lets the material, box and LPN writers, which
        // run later, share the same number.
        params.setString("ro_code", bsService.createCode(selParams));
        // Supplier, customer and ASN are copied only when non-blank, so a header can be created
        // with just ro_code and org_code.
        DataRow insertWmsRoHdRow = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, insertWmsRoHdRow, new String[]{"ro_code", "org_code", "ro_type_code"
                , "sup_code", "cust_code", "asn"});
        //是否紧急
        insertWmsRoHdRow.setString("is_urgent", "n");
        //收货来源类型
        insertWmsRoHdRow.setInt("rosrc_type", 5);
        //收货单状态
        insertWmsRoHdRow.setInt("ro_stat", 1);
        //审核状态
        insertWmsRoHdRow.setInt("ro_audit_stat", 2);
        // The receipt is created already posted and audited by the current user. The post and
        // audit times come from two separate server-time calls.
        insertWmsRoHdRow.setObject("post_by", requestHelper.getUser().getUserCode());
        insertWmsRoHdRow.setObject("post_date", masterDaoHelper.getServerDateTime());
        insertWmsRoHdRow.setObject("audit_by", requestHelper.getUser().getUserCode());
        insertWmsRoHdRow.setObject("audit_date", masterDaoHelper.getServerDateTime());

        masterDaoHelper.insertTable("wms_ro_hd", insertWmsRoHdRow);

    }

    /**
     * 选择机构校验数据
     *
     * @param params 包含参数信息
     */
    public void checkStepSelectOrgCode(DataRow params) {
        //校验收货类型存在
        checkHelper.checkData("wms_ro_type", params, 521L);
        //校验收货仓库存在
        DataRow bsStoreRow = checkHelper.checkData("bs_store", params, 66057L);
        //补充参数收货仓库名称
        params.setString("store_name", bsStoreRow.getString("store_name"));
    }

    /**
     * RMA退货码
     *
     * @param params 包含参数信息
     */
    public void checkStepScanRmaCode(DataRow params) {
        // Only checks that rma_code is supplied. Whether the code exists is not looked up here.
        checkHelper.checkParams(params, "rma_code", 3L);

    }

    /**
     * 外部包号码
     *
     * @param params 包含参数信息
     */
    public void checkStepScanExtLpn(DataRow params) {
        //需要扫描并非必输，所以要及时校验数据是否可用，防止用户点击下一步才报错
        //读取参数中的外部包号码
        String extLpn = "";
        // An absent or empty ext_lpn leaves extLpn empty, and the blank check below then ends the
        // step.
        if (params.existsAndNotEmpty("ext_lpn")) {
            extLpn = params.getString("ext_lpn");
        }
        //为空直接退出
        if (StringUtils.isBlank(extLpn)) {
            // External package codes are optional, so a blank value skips both package checks.
            return;
        }
        //检查外部包号是否可用
        bsLpnCommonService.checkPackLpn(extLpn, params.getString("org_code"));

        //检查外部包中存储货主仓库唯一性
        this.checkOnlyOneStoreInPackLpn(params);

    }

    /**
     * 同一托盘不允许存在多个仓库
     *
     * @param params 包含参数信息
     */
    private void checkOnlyOneStoreInPackLpn(DataRow params) {
        //查询外部包所在树状结构
        String sql = "select tree_node ,org_code ,lpn ,ext_lpn ,node_path ,node_level  from bs_lpn_tree where lpn=:ext_lpn and org_code=:org_code ";
        // Looks up the external package as a node in the LPN tree. A package that is not in the
        // tree skips the store-consistency check entirely.
        DataRow bsLpnTreeDataRow = masterDaoHelper.selectOne(sql, params);
        //存在树状结构
        if (bsLpnTreeDataRow != null) {
            //查询当前外部包所在树下所有子外部包号
            List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(bsLpnTreeDataRow);
            // Queries stock for all child external packages under the node, limited to the
            // organization, looking for any store other than the current one.
            DataRow lpnStockParams = DataRowImpl.create();
            lpnStockParams.setString("store_code", params.getString("store_code"));
            lpnStockParams.setString("org_code", params.getString("org_code"));
            lpnStockParams.setObject("ext_lpn", extLpns);
            //查询是否存在与本托盘不同仓库的lpn库存
            sql = "select store_code from bs_lpn_stock where org_code=:org_code and ext_lpn in (:ext_lpn) and store_code<>:store_code and lpn_lock_type <> 3";
            // Stock rows with lpn_lock_type 3 are not counted. For example, pallet P with children
            // C1 and C2 scanned for store S1 fails when C2 still has unlocked stock in S2.
            DataRow oneRow = masterDaoHelper.selectOne(sql, lpnStockParams);
            // The error names the scanned package and the first other store found.
            if (oneRow != null) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1335",
                        new Object[]{params.getString("ext_lpn"), oneRow.getString("store_code")}));
            }

        }
    }


    /**
     * 扫描LPN码校验步骤
     *
     * @param params 包含参数信息
     */
    public void checkStepScanLpn(DataRow params) {
        //机构网点
        checkHelper.checkParams(params, "org_code", 3L);
        //LPN二维码
        checkHelper.checkParams(params, "lpn_qrcode", 3L);
        //查询二维码是否已加入收货表中 存在的话 不允许在收货
        this.getRoLpnDataByAnalyLpnQrcode(params);
        // The LPN is read only after the QR-code step, which parses the scanned code and runs the
        // shared analysis check.
        String lpn = params.getString("lpn");
        // LPN为排队单据时不可收货
        bsLpnCommonService.checkSeqLpnForRo(lpn, params.getString("org_code"));
        // 解析出的lpn是否存在在树中 如果存在 则不允许收
        wmsRoByLpnService.checkLpnInBsSnTree(params, lpn);
        //检查外部包是否允许和当前货品绑定
        this.checkExtLpnAndMtrlCodeRelation(params);
        //检查LPN码是否允许收货
        this.checkRoAndStockAttr(params);
        //校验LPN码在系统中存在且为LPN管理货品
        DataRow bsMtrlRow = wmsRoByLpnService.checkMtrlCodeByMgTypeIsLpn(params);
        //取得物料名称，带出规格
        params.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
        // The material name and description are put into params for the client to display.
        params.setString("mtrl_desc", bsMtrlRow.getString("mtrl_desc"));
        //处理生产日期格式
        setMfdDateFormat(params);
        //校验LPN货品是否超过有效期
        wmsRoByLpnService.checkOverExpirateDateManage(params);
        //检验LPN货品是否超过最大库存
        wmsRoByLpnService.checkOverMaxStockManage(params);
        //检查货品是否存在RC单
        this.checkRcMtrl(params);
        // 检查是否显示SKU码  是否需要录入SKU码
        this.checkShowAndRequireSkuCode(params);
        //SKU码设置了显示才需要校验
        if ("y".equals(params.getString("is_show_sku_code"))) {
            //页面未录入sku_code不作校验
            if (!params.notExists("sku_code")) {
                // The SKU code is validated only when the SKU field is shown and a sku_code key
                // was sent.
                this.checkMtrlSkuCode(params);
            } else {
                // When the SKU field is shown but no sku_code key was sent, the method returns
                // here, and the location checks below do not run in that call.
                return;
            }
        }
        //校验货位锁定状态
        if (params.existsAndNotEmpty("storeloc_code")) {
            // 获取要绑定的箱码、托盘是否已经存在仓库货位。 如果存在则判断是否被锁定
            wmsStorelocBindService.checkStorelocIsTsLock(params);
            //校验货品是否可以上架该货位
            DataRow checkParams = BsUtils.addColumnCodePrefixA(params,
                    new String[]{"org_code", "mtrl_code", "store_code", "storeloc_code"});
            // The material-to-location check receives a-prefixed copies of organization, material,
            // store and location, the same prefix style used for the RC query parameters below.
            bsService.bsCheckMtrlStoreloc(checkParams);
        }
    }

    /**
     * 检查数据中 包号和货品在绑定数据中是否存在  存在必须一一对应才允许操作
     *
     * @param params 包含参数信息
     */
    private void checkExtLpnAndMtrlCodeRelation(DataRow params) {
        // The package–material checks apply only when an external package was scanned. Otherwise
        // this method does nothing.
        if (params.existsAndNotEmpty("ext_lpn")) {

            DataRow selParams = DataRowImpl.create();
            selParams.setString("ext_lpn", params.getString("ext_lpn"));
            selParams.setString("mtrl_code", params.getString("mtrl_code"));
            selParams.setString("lpn", params.getString("lpn"));
            selParams.setString("org_code", params.getString("org_code"));

            //判断外部包号和行数据是否存在关联
            bsLpnCommonService.checkPackAndMtrlRelation(selParams);
            //判断外部包内是否只存在一个货品编码
            bsLpnCommonService.checkOnlyOneMtrlCodeInPackLpn(selParams);
        }

    }

    /**
     * 校验SKU码
     *
     * @param params 包含参数信息
     */
    private void checkMtrlSkuCode(DataRow params) {
        // Organization and material are always set; sku_code is added to the lookup only when
        // non-empty.
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("mtrl_code", params.getString("mtrl_code"));

        //不等于空时候才查询SKU相关信息
        if (params.existsAndNotEmpty("sku_code")) {

            // The SKU must exist in bs_mtrl_sku_hd for this organization and material, or
            // checkData raises error 9.
            selParams.setString("sku_code", params.getString("sku_code"));
            //从bs_mtrl_sku_hd中校验 sku_code
            checkHelper.checkData("bs_mtrl_sku_hd", selParams, 9L);
        }
        //sku_code直接赋值
        params.setString("select_mtrl_dt_sku_code", params.getString("sku_code"));


    }

    /**
     * 检查 是否显示SKU码
     *
     * @param params 包含参数信息
     */
    private void checkShowAndRequireSkuCode(DataRow params) {
        // The material must exist; its is_use_sku flag decides whether the SKU field appears.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        //如果物料不属于sku管理 直接return
        if ("n".equals(mtrlRow.getString("is_use_sku"))) {
            //不显示
            params.setString("is_show_sku_code", "n");
            //非必输
            params.setString("require_sku_code", "n");
            // Materials with is_use_sku "n" neither show nor require a SKU.
            return;
        }

        //是否存在没有关联SKU
        params.setString("has_null_sku_code", "y");
        //显示SKU码
        params.setString("is_show_sku_code", "y");
        //sku默认非必输
        params.setString("require_sku_code", "n");


        // For SKU-managed materials, the SKU becomes required only when this service call returns
        // true. Otherwise it stays optional.
        boolean b = bsMtrlSkuService.hasNotFtpSkuByMtrlCode(params);
        //true 存在需要sku码
        if (b) {
            //sku必输
            params.setString("require_sku_code", "y");
        }
    }

    /**
     * 检查货品是否存在RC单
     *
     * @param params 包含参数信息
     */
    private void checkRcMtrl(DataRow params) {

        // This works as a two-pass confirmation. Strategy 2 throws a ClientConfirmException keyed
        // confirm_allow_rc, the client resends with confirm_allow_rc "y", and this guard then
        // skips the check.
        if (params.existsAndNotEmpty("confirm_allow_rc") &&
                "y".equals(params.getString("confirm_allow_rc"))) {
            //如果已经确认过弹框 则不再校验
            return;
        }


        // The WMS_RO_0009 strategy decides the check: 1 skips it, 2 asks for confirmation, 3
        // blocks. Any other value queries RC orders but throws nothing.
        int ro0009 = wmsStrategyService.getRoRcMtrlManageTypeStrategy(params, null, null);
        //【收货策略】RC退料单物料收货管理类型  （WMS_RO_0009） =1  不检验
        if (1 == ro0009) {
            return;
        }
        //【收货策略】RC退料单物料收货管理类型  （WMS_RO_0009） =2 /=3
        DataRow selParams = DataRowImpl.create();
        selParams.setString("aorg_code", params.getString("org_code"));
        selParams.setString("amtrl_code", params.getString("mtrl_code"));
        // Supplier, manufacturer, lot and date code narrow the RC lookup only when their keys
        // exist. Otherwise each filter is null.
        selParams.setString("asup_code", params.exists("sup_code") ?
                params.getString("sup_code") : null);
        selParams.setString("amf_code", params.exists("mf_code") ?
                params.getString("mf_code") : null);
        selParams.setString("alotno", params.exists("lotno") ?
                params.getString("lotno") : null);
        selParams.setString("adc", params.exists("dc") ?
                params.getString("dc") : null);
        //校验所有的数据
        selParams.setString("all_flg", "y");
        // all_flg "y" is set on the lookup parameters, and the result decides the outcome. A null
        // or empty list means no matching RC order.
        List<DataRowImpl> dataRows = bsRcService.bsGetMtrlRcCodeDataSet(selParams);

        //不存在数据 返回
        if (dataRows == null || dataRows.isEmpty()) {
            return;
        }

        // Only the first matching RC order number appears in the blocking message.
        if (3 == ro0009) {
            //存在RC单 不允许收货
            throw new BusinessException(messageHelper.getAsFormat(
                    "wms.msg.0161",
                    new Object[]{params.getString("mtrl_code"), dataRows.get(0).getString("rc_code")}));
        } else if (2 == ro0009) {
            //存在RC单 弹框确认是否继续收货
            String confirmMsg = messageHelper
                    .getAsFormat("wms.msg.0162", new Object[]{params.getString("mtrl_code")});
            // The exception name matches the flag checked at the top, so the client's confirmed
            // retry passes.
            throw new ClientConfirmException("confirm_allow_rc", confirmMsg);

        }

    }

    /**
     * 校验新增LPN是否已存在
     *
     * @param params 包含参数信息
     */
    private void checkRoAndStockAttr(DataRow params) {
        // Three independent checks follow: existing stock, the registered-used flag, and the
        // latest receipt line. Only an allowed RMA repeat can get past the first two.
        String mtrlCode = params.getString("mtrl_code");
        //是否可以通过退料申请操作
        boolean isCanRepeatRmaRo = false;
        // The caller may pre-grant an RMA repeat with is_can_repeat_rma_ro "y". The stock check
        // below can also grant it.
        if (params.existsAndNotEmpty("is_can_repeat_rma_ro")) {
            isCanRepeatRmaRo = "y".equals(params.getString("is_can_repeat_rma_ro"));
        }


        //该LPN码已存在库存
        if (params.existsAndNotEmpty("lpn")) {
            //获取LPN库存信息
            DataRow bsLpnStockDto = wmsRoByLpnService.getValidBsLpnStockDto(params);
            // When valid stock exists, receiving is allowed only as an RMA return of fully
            // consumed stock.
            if (bsLpnStockDto != null) {
                //lpn库存已存在且没有RMA退货码 则不允许收货
                if (params.notExistsOrIsEmpty("rma_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180",
                            new Object[]{params.getString("lpn")}));
                }
                //获取lpn_qty 如果大于0 则不允许收货
                if (bsLpnStockDto.getNumeric("lpn_qty").compareTo(BigDecimal.ZERO) > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180",
                            new Object[]{params.getString("lpn")}));
                }

                // Repeat receipt is granted only when loc_stat is 2, is_useup is "y", the material
                // is the same and qlty_stat is not 1. Missing any one of these falls through to
                // the rejection below unless the caller already granted it.
                if (params.existsAndNotEmpty("rma_code")
                        && 2 == bsLpnStockDto.getInt("loc_stat")
                        && "y".equals(bsLpnStockDto.getString("is_useup"))
                        && StringUtils.equals(bsLpnStockDto.getString("mtrl_code"), mtrlCode)// 货品编码相同
                        && 1 != bsLpnStockDto.getInt("qlty_stat")) {
                    //如果来自于退料申请并且满足以上条件，则可进行收货
                    isCanRepeatRmaRo = true;
                }

                //不能被RMA单重复收货
                if (!isCanRepeatRmaRo) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180",
                            new Object[]{params.getString("lpn")}));
                }

            }

            String sql;
            //查询lpn已收货标识
            sql = "select 1 from bs_lpn_reg where lpn=:lpn and is_lpn_used='y' ";
            // An LPN registered with is_lpn_used "y" is rejected unless an RMA repeat was granted.
            if (masterDaoHelper.hasData(sql, params)) {
                if (!isCanRepeatRmaRo) {
                    //LPN码已收货，不允许重复收货
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0181",
                            new Object[]{params.getString("lpn")}));
                }
            }

            //查询收货明细表中是否存在该LPN码
            sql = "select ro_code,scan_mode,ro_lpn_stat from wms_ro_lpn_dt where lpn=:lpn and org_code=:org_code order by created_date desc";
            // Only the newest receipt line for this LPN is examined, and lines with scan_mode 1
            // are ignored.
            DataRow lpnDtRow = masterDaoHelper.selectOne(sql, params);
            if (lpnDtRow != null && 1 != lpnDtRow.getInt("scan_mode")) {
                // Outside an RMA repeat, any such line blocks. Within one, ro_lpn_stat 2 gives
                // wms.msg.1413, stat 1 or 3 gives wms.msg.0175, and any other status passes.
                if (!isCanRepeatRmaRo) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175",
                            new Object[]{params.getString("lpn")}));
                }
                // 按收货行状态判断是否允许收货
                if (2 == lpnDtRow.getInt("ro_lpn_stat")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1413",
                            new Object[]{params.getString("lpn")}));
                }
                if (1 == lpnDtRow.getInt("ro_lpn_stat")
                        || 3 == lpnDtRow.getInt("ro_lpn_stat")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175",
                            new Object[]{params.getString("lpn")}));

                }
            }

        }

    }


    /**
     * 根据LPN二维码查询 检查条件进入跳转相关收货单
     *
     * @param params 包含参数信息
     */

    private void getRoLpnDataByAnalyLpnQrcode(DataRow params) {
        //获取lpn_qrcode
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode", 3L, String.class);
        // Checks the newest receipt line whose du_code equals this QR code, the column saveByLpn
        // fills from lpn_qrcode.
        String sql = "select lpn from wms_ro_lpn_dt where org_code=:org_code and du_code=:lpn_qrcode order by created_date desc";
        //查询是否存在收货单明细中
        DataRow wmsRoLpnDtRow = masterDaoHelper.selectOne(sql, params);

        //有RMA退货码时 允许已存在的二维码
        if (wmsRoLpnDtRow != null && !params.existsAndNotEmpty("rma_code")) {
            String lpn = wmsRoLpnDtRow.getString("lpn");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0175",
                    new Object[]{lpn}));
        }

        //查询并获取二维码解析规则
        DataRow anaParams = DataRowImpl.create();
        // The parsing rule code comes from the warehouse strategy, and the raw QR code is parsed
        // by it into a separate row.
        anaParams.setString("lpn_qrcode", lpnQrcode);
        //查询二维码解析规则
        anaParams.setString("qrcode_code", wmsStrategyService.getBsPrmLpnQrcodeAnalysisRuleStrategy(params, null));
        //调用二维码解析服务 获取解析后数据
        DataRow anaDataRow = bsIdQrcodeService.analysisLpnQrcodeData(anaParams);

        //业务层校验LPN解析数据
        wmsRoByLpnService.checkAnalysisLpnData(anaDataRow, params);


    }

    /**
     * 处理生产日期格式
     *
     * @param params 包含参数信息
     */
    private void setMfdDateFormat(DataRow params) {
        // Delegates the time-zone formatting of the manufacture date to the shared LPN receiving
        // service.
        wmsRoByLpnService.setMfdDateFormatTimeZone(params);
    }

    /**
     * 检查数据
     *
     * @param params 包含参数信息
     */
    public void checkBeforeSave(DataRow params) {
        //选择机构步骤数据校验
        this.checkStepSelectOrgCode(params);
        // The order matters: organization and store first, then optional RMA and package checks,
        // then location, then the LPN. checkStepScanLpn relies on store_code and storeloc_code
        // already being validated.
        if (params.existsAndNotEmpty("rma_code")) {
            //校验RMA退货码是否存在
            this.checkStepScanRmaCode(params);
        }
        if (params.existsAndNotEmpty("ext_lpn")) {
            //校验外部包号码
            this.checkStepScanExtLpn(params);
        }

        //校验货位编码
        this.checkStepScanStoreloc(params);

        //校验LPN码
        this.checkStepScanLpn(params);

        // The same custom hook and ro_menu_src default as in saveByLpn, here calling the check
        // interface instead of the save interface.
        checkHelper.checkCustomInterfaceCall(() -> {
            if (params.notExists("ro_menu_src")) {
                // 收货单来源为 首次全仓入库
                params.setInt("ro_menu_src", 5);
            }
            wmsServiceIntercept.wmsCheckLpnForRoApi(params);
        });
    }

    /**
     * 校验货位编码信息
     *
     * @param params 包含参数信息
     */
    public void checkStepScanStoreloc(DataRow params) {

        //外部包存在时 校验外部包与货位的绑定关系
        if (params.existsAndNotEmpty("ext_lpn")) {
            //增加a
            DataRow checkParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "ext_lpn"});
            //外部包存在才会检验货位数据
            checkParams.setString("acheck_storeloc_code", DataRowUtils.getStringOrDef(params, "storeloc_code", ""));
            //校验外部包和货位是否存在相互绑定
            wmsStorelocBindService.checkStorelocBindPackLpnForThird(checkParams);
        }

        //如果不传入货位编码，直接不进行查询
        if (params.notExistsOrIsEmpty("storeloc_code")) {
            // Without a location code, only the package binding check above runs. That check then
            // receives an empty acheck_storeloc_code.
            return;
        }
        // Looking up the location and the device rules below applies only when a code was given.
        String storelocCode = params.getString("storeloc_code");
        //检查货位是否存在
        DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", params, 521L);
        //货位有设备时的校验
        if (bsStorelocRow.existsAndNotEmpty("swh_dev_code")) {
            //有设备不允许有外部包
            if (params.existsAndNotEmpty("ext_lpn")) {
                // A location attached to a device cannot receive an external package.
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1357",
                        new Object[]{storelocCode}));

            }
            //获取货位可用类型
            params.setInt("swh_dmd_type", bsStorelocRow.getInt("swh_dmd_type"));

            //判断是否为上架货位
            if (1 != bsStorelocRow.getInt("swh_dmd_type")) {

                // Device locations must have swh_dmd_type 1. The message shows the display name of
                // the actual type.
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1355",
                        new Object[]{storelocCode,
                                columnMapHelper.getColumnValueName("swh_dmd_type", bsStorelocRow.getInt("swh_dmd_type"))}));

            }

            //校验货位是否可用
            checkHelper.checkStat(bsStorelocRow, "storeloc_code", "swh_loc_stat", 1);
            //判断货位是否被占用
            String sql = "select lpn from bs_lpn_stock where org_code=:org_code and storeloc_code=:storeloc_code and store_code=:store_code and lpn_lock_type <>3";
            // The occupancy query takes its parameters from the location row, not from params, so
            // org_code, storeloc_code and store_code are the location's own values.
            DataRow oneRow = masterDaoHelper.selectOne(sql, bsStorelocRow);
            if (oneRow != null) {
                // Any stock on the device location, other than lock type 3, makes it occupied. The
                // first LPN found is reported.
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1356",
                        new Object[]{storelocCode, oneRow.getString("lpn")}));
            }
        }
    }


}
