/*
 * Validates a material scan against an order (keyed by org_code and ro_code) and then saves it,
 * handing most checks and the save itself to WmsRoByLpnService. checkDataAndSaveCommonForRoByMtrl
 * checks required keys, then runs the step checks in order (order code, material code, attributes,
 * SKU, quantity), then a custom interface hook, then saveByMtrl. Every method reads and writes
 * keys on one caller-supplied DataRow, so earlier steps leave values such as mg_type that later
 * steps read. saveByMtrl fills defaults and, for lot-managed materials, generates an ERP lot
 * number before delegating. scanMtrlFindRo finds an open order holding a material, or throws a
 * message that narrows down why none matched.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no state of its own beyond the injected services, so results travel only through the
 * params DataRow passed between calls.
 */
public class WmsRoByMtrlService extends BaseService {

    @Autowired
    private BsService bsService;
    
    @Autowired
    private WmsStrategyService wmsStrategyService;
    
    @Autowired
    private WmsRoByLpnService wmsRoByLpnService;

    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;
    
    /**
     * 扫描物料校验并保存
     * 
     * @param params
     */
    public void checkDataAndSaveCommonForRoByMtrl(DataRow params) {
        // Required keys are checked before any lookup; seq and sub_seq are demanded only when
        // is_src_third is exactly lowercase "y".
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "ro_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "lpn_qty", 5L);
        if (params.existsAndNotEmpty("is_src_third") && "y".equals(params.getString("is_src_third"))) {
            checkHelper.checkParams(params, "seq", 5L);
            checkHelper.checkParams(params, "sub_seq", 5L);
        }

        // Order matters: checkStepScanMtrlCode copies mg_type into params, and createErpLotno
        // reads it again inside saveByMtrl, so saving must come after this chain.
        checkStepSelectRoCode(params);
        checkStepScanMtrlCode(params);
        checkStepScanMtrlAttr(params);
        checkStepScanMtrlSkuCode(params);
        checkStepScanMtrlQty(params);
        
        //自定义接口校验
        checkHelper.checkCustomInterfaceCall(() -> {
            // ro_menu_src defaults to 2 only when absent, so a value set by the caller is kept;
            // the hook sees params after all step checks have added their keys.
            if (params.notExists("ro_menu_src")) {
                params.setInt("ro_menu_src", 2);
            }
            wmsServiceIntercept.wmsCheckLpnForRoApi(params);
        });
        
        // Reached only if no check above threw a BusinessException.
        saveByMtrl(params);
    }

    @MasterTransactional
    public void saveByMtrl(DataRow params) {
        // Default scan model 4 is written only when the caller set none.
        if (params.notExists("menu_scan_model")) {
            params.setObject("menu_scan_model", 4);
        }
        
        // 创建ERP批次号
        createErpLotno(params);
        // Repeats the default so direct callers of saveByMtrl also hand ro_menu_src 2 to saveByLpn
        // unless they chose another value.
        if (params.notExists("ro_menu_src")) {
            params.setInt("ro_menu_src", 2);
        }
        // Persistence happens in saveByLpn; this class only prepares params, including any
        // generated erp_lotno.
        wmsRoByLpnService.saveByLpn(params);
    }

    /**
     * 扫描物料校验数量
     * 
     * @param params
     */
    public void checkStepScanMtrlQty(DataRow params) {
        wmsRoByLpnService.checkStepScanMtrlQty(params);
    }
    
    /**
     * Runs the SKU check, then the order-line work-order pointing check; checkStepScanMtrlCode
     * runs the latter itself when is_show_sku_code is "n".
     */
    public void checkStepScanMtrlSkuCode(DataRow params){
        wmsRoByLpnService.checkMtrlSkuCode(params);
        wmsRoByLpnService.checkProdRoMtrlPointToMo(params);
    }

    /**
     * 扫描物料校验批次号
     * 
     * @param params
     */
    public void checkStepScanMtrlAttr(DataRow params) {
        wmsRoByLpnService.checkStepScanMtrlAttr(params);
    }

    /**
     * 判断是否是按批次管理
     * 
     * @param params
     * @return
     */
    private boolean isMgTypeForLotno(DataRow params) {
        // Only mg_type 3 counts as lot-managed; mg_type 2, which scanMtrlFindRo also accepts,
        // yields false here.
        if (3 == params.getInt("mg_type")) {// 参数已经通过checkData获取
            return true;
        }
        return false;
    }

    /**
     * 扫描物料编码时校验
     * 
     * @param params
     */
    public void checkStepScanMtrlCode(DataRow params) {
        // The bs_mtrl row supplies name, description, mg_type and is_use_sku, copied into params
        // so later steps and createErpLotno can read them without another lookup.
        DataRow mtrlDto = checkHelper.checkData("bs_mtrl", params, 524289L);
        params.setString("mtrl_name", mtrlDto.getString("mtrl_name"));
        params.setString("mtrl_desc", mtrlDto.getString("mtrl_desc"));
        params.setInt("mg_type", mtrlDto.getInt("mg_type"));
        params.setString("is_use_sku", mtrlDto.getString("is_use_sku"));
        // Header check runs after the material fields are set, followed by SKU display rules and
        // the strategy lookups, all of which receive the same params.
        checkHelper.checkData("wms_ro_hd", params, 17409L);
        wmsRoByLpnService.checkShowAndRequireSkuCode(params);

        // 获取物料交易模式
        wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, null);
        
        // 获取单据参数 ro0006 / ro0009 / ro0008 的校验策略
        wmsStrategyService.getRoMfCheckStrategy(params, null, null);
        wmsStrategyService.getRoCustCheckStrategy(params, null, null);
        wmsStrategyService.getRoSupCheckStrategy(params, null, null);

        // 按批次管理
        if (isMgTypeForLotno(params)) {
            // 参数[ro0010] 为2时 ERP批号由规则生成
            int ro0010 = wmsStrategyService.getRoMtrlErpLotnoSrcTypeStrategy(params, null, null);
            // With ro0010 equal to 2 no real lot number exists yet: erp_lotno holds a display
            // message here, and createErpLotno overwrites it with a rule-generated code at save
            // time.
            if (2 == ro0010) {
                wmsStrategyService.getBsPrmMtrlAutoCreateErpLotnoRuleStrategy(params, null);
                params.setString("erp_lotno", messageHelper.get("ro0010.2"));       // 生成规则
            }
        }

        // 通用校验具体物料信息
        wmsRoByLpnService.checkRcMtrl(params);

        // 获取物料显示 参数类型
        wmsRoByLpnService.getCurMtrlCodeShowInfo(params);
        // When the SKU code is hidden the SKU step check may not cover this, so the pointing check
        // is run directly here.
        if ("n".equals(params.getString("is_show_sku_code"))) {
            wmsRoByLpnService.checkProdRoMtrlPointToMo(params);
        }
    }

    /**
     * 创建ERP批次号
     * 
     * @param params
     */
    private void createErpLotno(DataRow params) {
        // 按批次管理
        if (isMgTypeForLotno(params)) {
            // 参数[ro0010] 为2时 按标签规则创建ERP批号
            int ro0010 = wmsStrategyService.getRoMtrlErpLotnoSrcTypeStrategy(params, null, null);
            // Same ro0010 test as in checkStepScanMtrlCode, so the placeholder set there is
            // replaced whenever that branch was taken.
            if (2 == ro0010) {
                String labelRuleCode = wmsStrategyService.getBsPrmMtrlAutoCreateErpLotnoRuleStrategy(params, null);
                // A separate row is built so only the rule code, count and listed fields reach
                // createLabelCode; count 1 requests a single code, and the first element returned
                // becomes erp_lotno.
                DataRow codeParams = new DataRowImpl();
                codeParams.setString("label_rule_code", labelRuleCode);
                codeParams.setInt("count", 1);
                // Fields missing from params are sent as empty strings, so the label rule always
                // receives every listed key.
                copyNotBlankOrBlankValue(params, codeParams, new String[] { 
                    "mtrl_code", "sup_code", "cust_code", "country_code", "org_code", "sup_mtrl_code"});
                List<String> erpLotnos = bsService.createLabelCode(codeParams);
                params.setString("erp_lotno", erpLotnos.get(0));
            }
        }
        
    }

    /**
     * Copies each listed key from source into params, overwriting any existing value; missing or
     * empty keys become "", e.g. source with mtrl_code "M1" and no sup_code gives mtrl_code "M1"
     * and sup_code "".
     */
    public void copyNotBlankOrBlankValue(DataRow source, DataRow params, String[] columnCodes) {
        for (String columnCode : columnCodes) {
            if (source.existsAndNotEmpty(columnCode)) {
                params.setObject(columnCode, source.getObject(columnCode));
            } else {
                params.setObject(columnCode, "");
            }
        }
    }

    /**
     * 扫描物料行校验
     * 
     * @param params
     */
    public void checkStepSelectMtrlTable(DataRow params) {
        // 组织参数
        params.setString("is_mtrl_manage", "y");// 按物料管理

        // Marks params as material-managed, then requires org and order codes; wms_ro_hd is read
        // from params rather than queried, so it must already be there.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String roCode = checkHelper.checkParamsAndGetValue(params, "ro_code", 3L, String.class);
        DataRow wmsRoHdDto = params.getObject("wms_ro_hd", DataRow.class);

        DataTable mtrlDtTable = this.getWmsRoMtrlDtTable(params);
        // Three separate empty checks (order lines, missing selection, empty selection) all fail
        // with the same message wms.msg.0135.
        if (mtrlDtTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("wms.msg.0135"));
        }
        
        if (params.notExists("wms_ro_mtrl_dt_table")) {
            throw new BusinessException(messageHelper.get("wms.msg.0135"));
        }
        DataTable selectMtrlDtTable = params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
        // 表体无数据 抛异常
        if (selectMtrlDtTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("wms.msg.0135"));
        }

        // Only the first selected row is validated.
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        
        String mtrlCode = selectMtrlDtRow.getString("mtrl_code");
        String roTypeCode = wmsRoHdDto.getString("ro_type_code");

        // 参数[ro0015]为2时 明细工令不能为空
        int ro0015 = wmsStrategyService.getRoMtrlPointStrategy(params, null, null);
        // With ro0015 equal to 2 a selected row lacking mo_code fails, formatted with the order
        // and material codes.
        if (2 == ro0015 && selectMtrlDtRow.notExistsOrIsEmpty("mo_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0136", roCode, mtrlCode));
        }
        
        String ro0004 = wmsStrategyService.getRoCollectTypeStrategy(params, null, null);
    }

    /**
     * 扫描单号获取相关信息
     * 
     * @param params
     */
    public void checkStepSelectRoCode(DataRow params) {
        wmsRoByLpnService.checkStepSelectRoCode(params);
    }
    
    /**
     * 查询单号物料其中一行获取物料
     * 
     * @param params 参数
     * 
     * @return DataRow 获取单据物料信息
     */
    public DataRow getWmsRoMtrlDt(DataRow params) {
        // 组织参数
        params.setString("is_mtrl_manage", "y");// 按物料管理
        // Sets is_mtrl_manage to "y" on the caller's row before delegating, so the flag stays in
        // params afterwards.
        return wmsRoByLpnService.getWmsRoMtrlDt(params);
    }

    /**
     * 查询单号下物料信息
     * 
     * @param params 参数
     * 
     * @return DataTable 获取单据下物料信息
     */
    public DataTable getWmsRoMtrlDtTable(DataRow params) {
        // 组织参数
        params.setString("is_mtrl_manage", "y");// 按物料管理
        // Same flag as getWmsRoMtrlDt; checkStepSelectMtrlTable relies on this table being
        // non-empty.
        return wmsRoByLpnService.getWmsRoMtrlDtTable(params);
    }

    /**
     * 根据物料编码匹配对应的单号 未找到单号时抛出异常
     * 
     * @param params 参数
     * {
     *   "org_code": 组织,
     *   "mtrl_code": 物料编码
     * }
     * @return DataRow {
     *   "ro_code": 单号,
     *   "org_code": 组织
     * }
     */
    public DataRow scanMtrlFindRo(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        // 校验是否有此物料编码
        checkHelper.checkData("bs_mtrl", params, 524289L);
        // 查询包含该物料的可用单据
        StringBuilder query = new StringBuilder();
        // Matches open headers (ro_stat 1) in the org whose audit status, null read as 0, is not
        // 3; when the type's ro0017 is '2' the audit status must also equal 2, e.g. null gives 0
        // and is excluded, while no ro0017 row gives the else value 2 and passes.
        query.append("select wms_ro_hd.ro_code,wms_ro_hd.org_code\n");
        query.append("from wms_ro_hd\n");
        query.append("left join wms_ro_type_prm on wms_ro_hd.ro_type_code =wms_ro_type_prm.ro_type_code\n");
        query.append("and wms_ro_hd.org_code =wms_ro_type_prm.org_code and ro_prm_code ='ro0002'\n");
        query.append("left join wms_ro_type_prm prm0017 on wms_ro_hd.ro_type_code =prm0017.ro_type_code \n");
        query.append("  and wms_ro_hd.org_code =prm0017.org_code and prm0017.ro_prm_code ='ro0017'\n");
        query.append("where wms_ro_hd.ro_stat =1\n");
        query.append("and case when ro_audit_stat is null then 0 else ro_audit_stat end  <> 3 \n");
        query.append("and(case when prm0017.ro_prm_value='2' then case when ro_audit_stat is null then 0 else ro_audit_stat end  else 2 end ) =2\n");
        // The exists clause needs an open line (mtrl_ro_stat 1) for this material with mg_type 2
        // or 3; when the type's ro0002 is '2' that line's smqc_stat must be 2.
        query.append("and exists (\n");
        query.append("select 1 from wms_ro_mtrl_dt\n");
        query.append("inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code\n");
        query.append("where bs_mtrl.mg_type in (2,3)\n");
        query.append("and wms_ro_mtrl_dt.mtrl_ro_stat =1\n");
        query.append("and case when wms_ro_type_prm.ro_prm_value='2' then smqc_stat else 2 end =2\n");
        query.append("and wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code and wms_ro_mtrl_dt.org_code =wms_ro_hd.org_code\n");
        query.append("and wms_ro_mtrl_dt.mtrl_code =:mtrl_code \n");
        query.append(")\n");
        query.append("and wms_ro_hd.org_code =:org_code\n");
        // Descending order means the highest ro_code is the one returned.
        query.append("order by wms_ro_hd.ro_code desc\n");
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", orgCode);
        selParams.setObject("mtrl_code", mtrlCode);
        DataTable dataTable = masterDaoHelper.select(query.toString(), selParams);

        if (dataTable.isNotEmpty()) {
            return dataTable.get(0);
        }
        // Fallback diagnosis: each query below narrows why nothing matched and throws a distinct
        // message.
        String sql = "select 1 from wms_ro_mtrl_dt where org_code=:org_code and mtrl_code =:mtrl_code";
        // No order line with this material in the org at all gives wms.msg.0044.
        if (!masterDaoHelper.hasData(sql, selParams)) {
            // 单据明细中不存在该物料
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0044", mtrlCode));
        }
        // Open headers containing the material, ignoring audit, line status and mg_type, with each
        // header's ro0002 value.
        sql = "select wms_ro_hd.ro_code,wms_ro_hd.ro_stat,wms_ro_hd.ro_audit_stat,wms_ro_type_prm.ro_prm_value ro0002\n" +
        "  from wms_ro_hd \n" +
        "  left join wms_ro_type_prm on wms_ro_hd.ro_type_code =wms_ro_type_prm.ro_type_code \n" +
        "  and wms_ro_hd.org_code =wms_ro_type_prm.org_code and ro_prm_code ='ro0002'\n" +
        "  where wms_ro_hd.org_code=:org_code \n" +
        "  and exists (select 1 from wms_ro_mtrl_dt \n" +
        "    where wms_ro_hd.org_code =wms_ro_mtrl_dt.org_code and wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code\n" +
        "    and mtrl_code =:mtrl_code\n" +
        "  )\n" +
        "  and wms_ro_hd.ro_stat=1";
        // 查询包含该物料的单据状态
        DataTable roStatFailTable = masterDaoHelper.select(sql, selParams);
        if (roStatFailTable.isNotEmpty()) {
            // 存在参数ro0002为2的单据时 校验物料明细的smqc_stat
            boolean hasRo0002 = roStatFailTable.stream().anyMatch(r-> BsUtils.includeElement(r.getString("ro0002"), 2));
            // Among headers of an ro0002 '2' type, any open one whose line for this material still
            // has smqc_stat 1 raises wms.msg.1536.
            if (hasRo0002) {
                sql = "select 1\n"+
                "  from wms_ro_hd \n" +
                "  inner join wms_ro_type_prm on wms_ro_hd.ro_type_code =wms_ro_type_prm.ro_type_code \n" +
                "    and wms_ro_hd.org_code =wms_ro_type_prm.org_code and ro_prm_code ='ro0002' and ro_prm_value='2'\n" +
                "  where wms_ro_hd.org_code=:org_code \n" +
                "  and exists (select 1 from wms_ro_mtrl_dt \n" +
                "    where wms_ro_hd.org_code =wms_ro_mtrl_dt.org_code and wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code\n" +
                "    and mtrl_code =:mtrl_code\n" +
                "    and smqc_stat=1\n" +
                "  )\n" +
                "  and wms_ro_hd.ro_stat=1";
                if(masterDaoHelper.hasData(sql, selParams)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1536", mtrlCode));
                }
            }
            // 筛选审核状态为2的单据
            List<DataRowImpl> roAuditStatCheckedList = roStatFailTable.stream().filter(r->r.getInt("ro_audit_stat") == 2).collect(Collectors.toList());
            // When no header has audit status 2, the first row decides the message: status 3 gives
            // wms.msg.1534, anything else wms.msg.1535.
            if (roAuditStatCheckedList.isEmpty()) {
                // 取ro_audit_stat第一个数据
                if (roStatFailTable.get(0).getInt("ro_audit_stat") == 3) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1534", mtrlCode));
                }
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1535", mtrlCode));
            }
        }
        // Reached when no open header holds the material, or when a header audited as 2 was still
        // excluded by the main query; the method never returns normally past the first query.
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0043", mtrlCode));
    }

    /**
     * RMA单号校验
     * 
     * @param params
     */
    public void checkStepScanRmaCode(DataRow params) {
        checkHelper.checkParams(params, "rma_code", 3L);
    }

    /**
     * Runs the same checks as checkDataAndSaveCommonForRoByMtrl without saving, adding validation
     * of the selected material row and an RMA presence check, and branching on lot management.
     */
    public void checkBeforeSave(DataRow params) {
        // 校验单号
        checkStepSelectRoCode(params);
        // 校验并获取物料信息
        checkStepSelectMtrlTable(params);
        // RMA只校验是否存在
        if (params.existsAndNotEmpty("rma_code")) {
            checkStepScanRmaCode(params);
        }
        // 校验扫描物料
        checkStepScanMtrlCode(params);
        // mg_type comes from checkStepScanMtrlCode just above; lot-managed materials check
        // attributes, others check SKU only when sku_code was given.
        if (isMgTypeForLotno(params)) {
            // 校验批号信息
            checkStepScanMtrlAttr(params);
        } else {
            if (params.existsAndNotEmpty("sku_code")) {
                // 校验SKU信息
                checkStepScanMtrlSkuCode(params);
            }
        }
        checkStepScanMtrlQty(params);
        
        //自定义接口校验
        checkHelper.checkCustomInterfaceCall(() -> {
            // Same ro_menu_src default and hook as the save path, so both entry points present the
            // hook with identical defaults.
            if (params.notExists("ro_menu_src")) {
                params.setInt("ro_menu_src", 2);
            }
            wmsServiceIntercept.wmsCheckLpnForRoApi(params);
        });

    }
}
