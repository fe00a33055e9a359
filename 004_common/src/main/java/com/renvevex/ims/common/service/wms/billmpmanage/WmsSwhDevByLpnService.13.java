package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSwhDevByLpnService extends BaseService {
    @Autowired
    protected BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    protected BsLpnCommonService bsLpnCommonService;
    @Autowired
    protected WmsStrategyService wmsStrategyService;
    @Autowired
    protected WmsServiceIntercept wmsServiceIntercept;
    @Autowired
    protected WmsInStorePartByLpnService wmsInStorePartByLpnService;
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * @Description :材料需求单明细(按材料)表
     * 参数列表 org_code/mn_code/ob_rute/mg_type/show_all/store_code
     */
    public DataTable getWmsMnMtrlDtTableByMnProd(DataRow params) {
        int apointTag = wmsStrategyService.getAllPointMtrlNeedStrategy(params, null, null);
        params.setInt("apoint_tag", apointTag);

        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);

        //是否按材料分配
        boolean isObRuteByMtrl = "mtrl_code".equals(params.getString("ob_rute"));

        //是否按储位分配
        boolean isObRuteByStoreloc = "storeloc_code".equals(params.getString("ob_rute"));

        // 默认n：只显示仍有剩余需求的明细
        String showAll = params.notExistsOrIsEmpty("show_all") ? "n" : params.getString("show_all");

        //sql处理部分
        StringBuilder query = new StringBuilder();
        //tmp_mn数据范围处理部分
        query.append("with tmp_mn as (\n");
        query.append("select a.mtrl_code,a.is_main,a.main_code,\n");
        // With apoint_tag 1 the whole group's demand moves to the main row. Example: main A needs
        // 4 and B needs 6, so A shows 10 and B shows 0. Any tag other than 0 or 1 yields 0.
        query.append("case when 0=:apoint_tag then a.tn_qty\n");
        query.append("when 1=:apoint_tag and is_main='y' then tn_qty_s else 0 end tn_qty,\n");//apoint_tag为1时需求汇总到主物料，其余物料为0
        query.append("a.tn_qty_s,\n");
        query.append("b.mtrl_name,b.mtrl_desc\n");
        query.append("from (select org_code,mtrl_code,is_main,main_code,tn_qty,\n");
        // This window sums across every row of this document that shares the main_code.
        query.append("sum(tn_qty) over(partition by main_code) tn_qty_s\n");//按主物料汇总需求数量
        query.append("from bs_mn_mtrl\n");
        query.append("where org_code=:org_code\n");
        query.append("and mn_code=:mn_code) a\n");
        query.append("inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n");
        // mg_type defaults to 1. Any other value selects types 2 and 3.
        if (1 == DataRowUtils.getNumericOrDef(params, "mg_type", BigDecimal.valueOf(1)).intValue()) {
            query.append("where b.mg_type=1\n");
        } else {
            query.append("where b.mg_type in (2,3)\n");
        }
        //排除汇总需求为0的材料
        query.append("and a.tn_qty_s>0\n");
        if (isPointTag) {
            //排除需求为0的明细
            query.append("and a.tn_qty>0\n");
        }
        query.append("),\n");
        if (isObRuteByMtrl) {
            query.append("tmp_loc as (\n");
            // tmp_loc is always joined later, so this no-row placeholder keeps the query valid and
            // leaves storeloc_code null. ob_rute must be mtrl_code or storeloc_code for tmp_loc to
            // exist.
            query.append("select null mtrl_code,null storeloc_code\n");
            query.append("from bs_mn_mtrl\n");
            query.append("where 1=0\n");
            query.append("),\n");
        }
        if (isObRuteByStoreloc) {
            //按储位分配：取可用库存中该材料的最大储位
            query.append("tmp_loc as (\n");
            // Taking the max keeps one row per material, so the left join cannot duplicate demand
            // rows.
            query.append("select mtrl_code,max(storeloc_code) storeloc_code\n");
            query.append("from bs_lpn_stock a\n");
            query.append("where a.org_code=:org_code\n");
            query.append("and loc_stat=1 and qlty_stat=2 and lpn_qty>0 and is_rc='n' and lpn_lock_type=0 and storeloc_code is not null \n");
            query.append("and exists(select 1 from tmp_mn x where a.mtrl_code=x.mtrl_code)\n");

            if (params.existsAndNotEmpty("store_code")) {
                query.append("and a.store_code=:store_code \n");
            } else {
                // With no store given, only stores linked to this document are searched.
                query.append("and exists(select 1 from bs_mn_store x where a.org_code=x.org_code and a.store_code=x.store_code and x.mn_code=:mn_code)\n");
            }

            query.append("group by mtrl_code\n");
            query.append("),\n");
        }

        //汇总当前单据的已出库数量
        if (isPointTag) {
            query.append("tmp_lpn as (\n");
            query.append("select mtrl_code,main_code,sum(lpn_init_qty-bk_qty) bl_qty\n");
            query.append("from bs_mn_lpn\n");
            query.append("where org_code=:org_code\n");
            query.append("and mn_code=:mn_code\n");
            // Only outbound records from the last 180 days of server time count. The cutoff is
            // written back into params.
            params.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            query.append("and mn_out_date>=:mn_out_date\n");
            query.append("group by mtrl_code,main_code\n");
            query.append(")\n");//前面是CTE生成的范围，后面的是SELECT部分
            query.append("select null sku_code,null lotno,mtrl_code,main_code,is_main,tn_qty mn_qty,tn_qty_s,mtrl_name,mtrl_desc,re_qty sub_qty,over_qty,storeloc_code,bl_qty out_qty from (\n");
            query.append("select a.*,b.storeloc_code,\n");
            query.append("case when c.bl_qty is null then 0 else c.bl_qty end bl_qty,\n");
            query.append("case when c.bl_qty is null then a.tn_qty\n");
            // sub_qty is max(tn_qty - shipped, 0) and over_qty is max(shipped - tn_qty, 0).
            // Example: 10 needed and 12 shipped gives 0 and 2.
            query.append("when a.tn_qty-c.bl_qty>=0 then a.tn_qty-c.bl_qty else 0 end re_qty ,\n");
            query.append("case when c.bl_qty is null or c.bl_qty-a.tn_qty<0 then 0 else c.bl_qty-a.tn_qty end over_qty\n");
            query.append("from tmp_mn a\n");
            query.append("left join tmp_loc b on a.mtrl_code=b.mtrl_code\n");
            query.append("left join tmp_lpn c on a.mtrl_code=c.mtrl_code and a.main_code=c.main_code\n");
            query.append("where 1=1\n");
            if ("n".equals(showAll)) {
                query.append("and case when c.bl_qty is null then a.tn_qty else a.tn_qty-c.bl_qty end>0\n");
            }
            query.append("order by\n");
            // Both flags test the same ob_rute value, so at most one sort column is appended.
            if (isObRuteByMtrl) {
                query.append("a.mtrl_code\n");
            }
            if (isObRuteByStoreloc) {
                query.append("b.storeloc_code\n");
            }
            query.append(") a\n");
        } else {
            query.append("tmp_lpn_mtrl as (\n");
            query.append("select mtrl_code,main_code,sum(lpn_init_qty-bk_qty) bl_qty\n");
            query.append("from bs_mn_lpn\n");
            query.append("where org_code=:org_code\n");
            query.append("and mn_code=:mn_code\n");
            params.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            query.append("and mn_out_date>=:mn_out_date \n");
            query.append("group by mtrl_code,main_code \n");
            query.append("),\n");

            query.append("tmp_lpn as (\n");
            query.append("select main_code,sum(bl_qty) bl_qty\n");
            query.append("from tmp_lpn_mtrl\n");
            query.append("group by main_code\n");
            query.append(")\n");
            query.append("select null sku_code,null lotno,mtrl_code,main_code,is_main,tn_qty mn_qty,tn_qty_s,mtrl_name,mtrl_desc,re_qty sub_qty,over_qty,storeloc_code,bl_qty out_qty from (\n");
            query.append("select a.*,b.storeloc_code,\n");
            query.append("case when d.bl_qty is null then 0 else d.bl_qty end bl_qty,\n");
            // Without point tagging, the remaining and excess quantities sit on the main material
            // only; other rows get 0. Example: main A and B share tn_qty_s 10 with apoint_tag 1,
            // and A shipped 3 and B shipped 5, so c.bl_qty is 8 and A shows sub_qty 2, over_qty 0.
            query.append("case when a.is_main='n' then 0\n");
            query.append("when c.bl_qty is null then a.tn_qty\n");
            query.append("when a.tn_qty-c.bl_qty>=0 then a.tn_qty-c.bl_qty else 0 end re_qty ,\n");
            query.append("case when a.is_main='n' then 0\n");
            query.append("when c.bl_qty is null or c.bl_qty-a.tn_qty<0 then 0 else c.bl_qty-a.tn_qty end over_qty\n");
            query.append("from tmp_mn a\n");
            query.append("left join tmp_loc b on a.mtrl_code=b.mtrl_code\n");
            // c pools the shipped quantity of every material under the same main_code, while d
            // keeps each material's own figure for out_qty.
            query.append("left join tmp_lpn c on a.main_code=c.main_code\n");
            query.append("left join tmp_lpn_mtrl d on a.main_code=d.main_code and a.mtrl_code=d.mtrl_code\n");
            query.append("where 1=1\n");
            if ("n".equals(showAll)) {
                //按主物料汇总需求扣减已出库数量
                query.append("and case when c.bl_qty is null then a.tn_qty_s else a.tn_qty_s-c.bl_qty end>0\n");
            }
            query.append("order by\n");
            if (isObRuteByMtrl) {
                query.append("a.mtrl_code\n");
            }
            if (isObRuteByStoreloc) {
                query.append("b.storeloc_code\n");
            }
            query.append(") a\n");
        }
        DataTable result = masterDaoHelper.select(query.toString(), params);
        //支持在查询物料需求明细信息表后进行接口调用
        wmsGetMtrlMpTableDataApi(params, result);
        return result;
    }

    /**
     * 支持在查询物料需求明细信息表后进行接口调用
     */
    protected void wmsGetMtrlMpTableDataApi(DataRow params, DataTable dataTable) {
        Integer mtrlMpTableSrc = getMtrlMpTableSrc(params);
        // With no table source there is no custom interface call.
        if (mtrlMpTableSrc == null) {
            return;
        }
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsGetMtrlMpTableDataApi(params, dataTable, mtrlMpTableSrc));
    }

    /**
     * @Description :校验第二步的扫码内容
     */
    public void checkStepScanCode(DataRow params) {
        String scanCode = (String) checkHelper.checkParamsAndGetValue(params, "scan_code", 3L, String.class);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));

        //1.物料编码校验
        checkParams.setString("mtrl_code", scanCode);
        // The lookup order sets priority. A code that is both a material and a storage location is
        // handled as a material, and anything matching neither is treated as a barcode.
        DataRow oneRow = checkHelper.checkData("bs_mtrl", checkParams, 0L);
        if (oneRow != null) {
            checkStepScanCodeForMtrlCode(params);
            return;
        }
        //2.储位码校验
        checkParams.setString("store_code", params.getString("store_code"));
        checkParams.setString("storeloc_code", scanCode);
        oneRow = checkHelper.checkData("bs_storeloc", checkParams, 0L);
        if (oneRow != null) {
            checkStepScanCodeForStorelocCode(params);
            return;
        }

        //3.默认考虑为条码，所以扫码内容为条码
        checkStepScanCodeForCtuExtLpn(params);
    }

    //1.扫码内容为物料编码
    private void checkStepScanCodeForMtrlCode(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("model_code", "bs_mtrl");
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", params.getString("scan_code"));
        // Only materials of mg_type 2 or 3 are accepted here.
        checkParams.setObject("_stat_values_in_mg_type", Arrays.asList(2, 3));
        long checkType = 41L;
        //需要时追加用户物料权限校验
        if (isCheckUserMtrlPower(params)) {
            // The user material permission flag is OR-ed into the base check type.
            checkParams.setObject("check_type", CoreUtils.bitOr(checkType, BsCheckType.BsMtrl.CHECK_USER_MTRL_POWER));
            checkParams.setObject("auser_ctl_item", 3);
        } else {
            checkParams.setObject("check_type", checkType);
        }
        checkHelper.checkData(checkParams);
        setScanCodeTypeValue(params, "mtrl_code", params.getString("scan_code"));
    }

    //2.储位码校验
    private void checkStepScanCodeForStorelocCode(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("store_code", params.getString("store_code"));
        checkParams.setString("storeloc_code", params.getString("scan_code"));
        checkHelper.checkData("bs_storeloc", checkParams, 9L);
        setScanCodeTypeValue(params, "storeloc_code", params.getString("scan_code"));
    }

    //3.默认考虑为条码，所以扫码内容为条码
    private void checkStepScanCodeForCtuExtLpn(DataRow params) {
        //条码校验..
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("lpn_qrcode", params.getString("scan_code"));
        // The scanned QR content is resolved to an LPN, and that LPN must be registered.
        String lpn = bsIdQrcodeService.getLpn(checkParams);
        checkParams.setString("lpn", lpn);
        DataRow oneRow = checkHelper.checkData("bs_lpn_reg", checkParams, 0L);
        if (oneRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0349", params.getString("scan_code"), params.getString("org_code")));
        }
        //必须为包装箱
        bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
        //取包装箱在树结构中的节点
        oneRow = bsLpnCommonService.getBsLpnTreeDataRow(lpn, params.getString("org_code"));
        if (oneRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006", messageHelper.getColumn("pack_lpn"), lpn));
        }
        setScanCodeTypeValue(params, "ext_lpn", lpn);
        //用于匹配该包装箱节点下的所有包装箱
        String nodePathLike = oneRow.getString("node_path") + "%";
        params.setString("node_path_like", nodePathLike);
    }

    //记录扫码内容的类型及对应的值
    protected void setScanCodeTypeValue(DataRow params, String type, String value) {
        // The type is recorded as a key scan_code_<type>, and isScanCodeType only tests that key
        // for a non-empty value.
        params.setString("scan_code_" + type, value);
    }

    //扫码为包装箱时返回解析出的LPN，否则返回原扫码内容
    protected String getScanCodeValue(DataRow params) {
        // For a box scan this returns the resolved LPN, not the raw QR text.
        if (isScanCodeType(params, "ext_lpn")) {
            return params.getString("scan_code_ext_lpn");
        }
        return params.getString("scan_code");
    }

    //判断扫码内容是否为指定类型
    protected boolean isScanCodeType(DataRow params, String type) {
        return params.existsAndNotEmpty("scan_code_" + type);
    }

    //按拆分数量拆分LPN，并保存
    protected String saveBySplitMtrl(DataRow params, BigDecimal splitQty) {
        DataRow splitParams = DataRowImpl.create();
        splitParams.setNumeric("asplit_qty", splitQty);
        // Only these six keys are passed on, renamed through BsUtils.addColumnCodePrefixA.
        splitParams.addAll(BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "lpn_id", "old_lpn_qty", "opt_src_type", "evt_code", "mg_type"}));
        return wmsInStorePartByLpnService.saveByMtrlThird(splitParams);
    }

    /**
     * @return 单据类型名称
     */
    protected String getPmnTypeName(DataRow params) {
        int pmnType = params.getInt("pmn_type");
        return columnMapHelper.getColumnValueName("pmn_type", pmnType);
    }

    /**
     * @return wms_mn整行
     * @Description :扫描包装箱查找对应的需求单
     * <p>
     * 优先取该包装箱最近一次出库所属的单据，否则按包装箱的材料查找单号最小的单据
     */
    public DataRow scanLpnFindMn(DataRow params) {

        // The scanned value is treated as QR content, and lpn_qrcode and lpn in the caller's
        // params are overwritten.
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_pmn_code"));
        String lpn = bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);

        StringBuilder query = new StringBuilder();
        //tmp_mtrl数据范围处理部分
        query.append("with tmp_mtrl as (\n");
        query.append("select org_code,mtrl_code\n");
        query.append("from bs_lpn_stock a\n");
        query.append("where org_code=:org_code\n");
        // Stock with lpn_lock_type 3 does not contribute materials.
        query.append("and lpn=:lpn and lpn_lock_type<>3\n");
        query.append(")\n");
        // With no matching document the aggregate still returns one row whose pmn_code is null, so
        // callers test the column for emptiness rather than only the row for null.
        query.append("select min(a.pmn_code) pmn_code\n");//只返回一个单据
        query.append("from wms_mn a\n");
        query.append("where a.pmn_type =:pmn_type \n");
        query.append("and a.pmn_audit_stat=2\n");
        query.append("and exists(\n");
        query.append("select 1\n");
        query.append("from bs_mn_mtrl x,tmp_mtrl y\n");
        query.append("where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code\n");
        query.append("and a.org_code=x.org_code and a.pmn_code=x.mn_code)\n");


        //该包装箱最近一次出库所属的单据
        String sql = "select mn_code from bs_mn_lpn where lpn=:lpn order by mn_inc desc";
        if (params.notExistsOrIsEmpty("pmn_type")) {
            // :pmn_type is bound in both queries, so it defaults to the fixed type 1 before either
            // runs.
            params.setInt("pmn_type", getFixParamsByPmnType().getInt("pmn_type"));
        }
        DataRow oneRow = masterDaoHelper.selectOne(sql, params);
        if (oneRow != null) {
            params.setString("pmn_code", oneRow.getString("mn_code"));
            // The document from the latest outbound record must still pass the type, audit status
            // 2 and material checks; if it fails, an error is thrown and the material-based search
            // is not tried.
            String oneSql = query.toString() + " and a.pmn_code=:pmn_code";
            DataRow wmsMnRow = masterDaoHelper.selectOne(oneSql, params);
            if (wmsMnRow == null || !wmsMnRow.existsAndNotEmpty("pmn_code")) {
                throw new BusinessException(messageHelper.get("wms.msg.0050"));
            }
            //返回补充org_code
            wmsMnRow.setString("org_code", params.getString("org_code"));
            return wmsMnRow;
        }

        //无出库记录时按包装箱的材料查找
        DataRow wmsMnRow = masterDaoHelper.selectOne(query.toString(), params);
        if (wmsMnRow == null || wmsMnRow.notExistsOrIsEmpty("pmn_code")) {
            throw new BusinessException(messageHelper.get("wms.msg.0050"));
        }
        wmsMnRow.setString("org_code", params.getString("org_code"));
        return wmsMnRow;
    }

    /**
     * These are fixed parameter values for document type 1. Only pmn_type is read in this class.
     */
    protected DataRow getFixParamsByPmnType() {
        DataRow fixParams = DataRowImpl.create();
        fixParams.setInt("pmn_type", 1);
        fixParams.setString("evt_code", "EVT_WMS00016");
        fixParams.setInt("doc_src_type", 1);
        fixParams.setInt("mn_src_type", 1);
        fixParams.setString("trx_type", "BS0039");
        fixParams.setInt("opt_src_type", 11);
        return fixParams;
    }
}
