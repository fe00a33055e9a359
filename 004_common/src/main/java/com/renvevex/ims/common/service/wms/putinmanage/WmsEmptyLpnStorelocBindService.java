/*
 * Validates and saves the binding between an empty container (LPN) and a storage location, and
 * removes that binding again. Binding runs emptyStorelocBindSelectStoreCheck, then
 * scanStorelocCodeStepCheck, then bindCheckStepScanLpn; bindTotalControlCheck chains all three,
 * and saveBindContainer then writes the result in a master transaction. Unbinding runs
 * checkStepOrgCode and unbindCheckStepScanLpn, then saveUnBindContainer. The params DataRow is
 * shared state: the checks write lpn_md_code, pack_lpn, store_code and storeloc_code into it.
 * Warnings the user may override are raised as ClientConfirmException and pass once the client
 * resends the matching confirmation key set to "y".
 */
package com.renvevex.ims.common.service.wms.putinmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Uses checkHelper, masterDaoHelper, messageHelper and requestHelper, which are not declared here
 * and come from the BaseService hierarchy.
 */
public class WmsEmptyLpnStorelocBindService extends BaseService{

    //库存
    @Autowired
    private BsLpnStockService bsLpnStockService;
    //设置参数
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    //单号
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    //通用LPN
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    /**
     * Turns stored codes such as lpn_use_type, swh_dmd_type and mn_src_type into display names for
     * error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    //确认代码
    private static final String CONFIRM_EXIST_BIND_LPN = "confirm_exist_bind_lpn";
    private static final String CONFIRM_EXIST_MTRL_CODE = "confirm_exist_mtrl_code";

    /**
     *   绑定环节:工厂+存储区
     */
    public void emptyStorelocBindSelectStoreCheck(DataRow params) {
        //工厂检查
        checkHelper.checkData("ims_org", params, 1L);
        //存储区检查
        checkHelper.checkData("bs_store", params, 262153L);
    }
    
    /**
     * 绑定环节：货位
     */
    public void scanStorelocCodeStepCheck(DataRow params) {
        //存储区检查
      checkHelper.checkData("bs_store",params, 262153L);
        //检验货位，再确认货位上的绑定容器与物料
      bindCheckStepScanStoreloc(params);
      // Runs only after the location itself has passed its checks. Each confirmation throws
      // separately, so a location that is both bound and stocked prompts twice, once per retry.
      checkBindStorelocExists(params);
      checkBindMtrlExists(params);
    }
    /**
     * 绑定环节：货位
     */
    private void bindCheckStepScanStoreloc(DataRow params) {
        // An empty storeloc_code skips the location checks, so this step can be called before a
        // location has been scanned.
        if (params.notExistsOrIsEmpty("storeloc_code")) {
            return;
        }

        //工厂+存储区+货位
        checkHelper.checkDataRow(params,new String[]{"org_code","store_code","storeloc_code"},3L);
        
        // The left joins keep the location row when it has no linked device or demand record.
        String queryInfoByStorelocCodeSql = " select a.store_code, \n" +
                "a.storeloc_type, \n" +
                "a.is_swh_loc, \n" +
                "a.swh_dev_code, \n" +
                "c.swh_dmd_code, \n" +
                "c.swh_dmd_type, \n" +
                "a.is_valid, \n" +
                "a.storeloc_code\n" +
                "from bs_storeloc a\n" +
                "left join bs_swh_dev b on b.swh_dev_code = a.swh_dev_code \n" +
                "left join bs_swh_dmd c on c.swh_dmd_code = b.swh_dmd_code\n" +
                "where a.org_code = :org_code \n" +
                "and a.store_code = :store_code and a.storeloc_code = :storeloc_code";
        DataRow topDataRow = masterDaoHelper.selectOne(queryInfoByStorelocCodeSql, params);
        // No row means the org/store/location combination is undefined; is_valid "n" means it
        // exists but is disabled.
        if(topDataRow == null){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"store_code","storeloc_code","org_code"}));
        }else if ("n".equals(topDataRow.getString("is_valid"))) {
            throw new BusinessException(checkHelper.getColumnNotEnableMsg(params, new String[]{"store_code","storeloc_code","org_code"}));
        }else{
            // Type 3 locations are refused with the status-not-operable message, built from the
            // fetched row with storeloc_type as the status column.
            if(topDataRow.getInt("storeloc_type") == 3){
                topDataRow.setString("'old_storeloc_code", topDataRow.getString("storeloc_code"));
                topDataRow.setInt("'old_storeloc_type", topDataRow.getInt("storeloc_type"));
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(topDataRow, "storeloc_code","storeloc_type"));
            }
            // The location must be flagged as a device location (is_swh_loc not "n"), otherwise
            // wms.msg.1021 names it.
            if ("n".equals(topDataRow.getString("is_swh_loc"))) {
                String errStorelocCode = topDataRow.getString("storeloc_code");
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1021", new Object[]{errStorelocCode}));
            }
            // Only demand types 2 and 3 are accepted. For example, swh_dmd_type 1 fails, and the
            // message shows the display name for 1 from columnMapHelper.
            List<Integer> swhDmdType = new ArrayList<>(Arrays.asList(
                    Integer.valueOf(2),
                    Integer.valueOf(3)));
            if(!swhDmdType.contains(topDataRow.getInt("swh_dmd_type"))){
                String errStorelocCode = topDataRow.getString("storeloc_code");
                int errSwhDmdType = topDataRow.getInt("swh_dmd_type");
                String message = messageHelper.getAsFormat("wms.msg.1017",
                        new Object[]{errStorelocCode, columnMapHelper.getColumnValueName("swh_dmd_type",errSwhDmdType)});
                throw new BusinessException(message);
            }
        }

    }
   
    /**
     * 货位检验后确认：
     * 1.货位检验后需提示用户：此货位已经绑定外部容器LPN为***，是否确认要继续绑定？（在关系表中是否有记录）
     */
    private void checkBindStorelocExists(DataRow params) {
        // Any row in the binding table for this location triggers the prompt. selectOne yields a
        // single row, whose lpn is shown in wms.msg.1018.
        String queryDsBindLpn = "select a.lpn \n" +
                "from bs_agv_lpn_storeloc a\n" +
                "where a.org_code = :org_code \n" +
                "and a.store_code = :store_code and a.storeloc_code = :storeloc_code";
        DataRow storelocCodeBindInfoDataRow = masterDaoHelper.selectOne(queryDsBindLpn, params);
        // If the key is absent or holds anything but "y" (for example "n"), the user is prompted
        // again.
        if(storelocCodeBindInfoDataRow != null) {
            // 是否已确认替换
            boolean isConfirm = params.existsAndNotEmpty(CONFIRM_EXIST_BIND_LPN)
                    && "y".equals(params.getString(CONFIRM_EXIST_BIND_LPN));
            if(!isConfirm) {
                String message = messageHelper.getAsFormat("wms.msg.1018", new Object[]{
                        params.getString("storeloc_code"), storelocCodeBindInfoDataRow.getString("lpn")});
                throw new ClientConfirmException(CONFIRM_EXIST_BIND_LPN, message);
            }
        }
    }

    /**
     * 货位检验后确认：
     * 1.货位下还有物料（在库存表中是否有记录）
     */
    private void checkBindMtrlExists(DataRow params) {
        // Only stock rows with lpn_qty > 0 count, so rows at zero quantity do not trigger the
        // material prompt.
        String queryDsBindLpn = "select a.mtrl_code \n" +
                "from bs_lpn_stock a\n" +
                "where a.org_code = :org_code \n" +
                "and a.store_code = :store_code and a.storeloc_code = :storeloc_code\n" +
                "and a.lpn_qty > 0";
        DataRow mtrlBindInfoDataRow = masterDaoHelper.selectOne(queryDsBindLpn, params);
        if(mtrlBindInfoDataRow != null) {
            // 是否已确认替换
            boolean isConfirm = params.existsAndNotEmpty(CONFIRM_EXIST_MTRL_CODE)
                    && "y".equals(params.getString(CONFIRM_EXIST_MTRL_CODE));
            if(!isConfirm) {
                String message = messageHelper.getAsFormat("wms.msg.1019", new Object[]{
                        params.getString("storeloc_code"), mtrlBindInfoDataRow.getString("mtrl_code")});
                throw new ClientConfirmException(CONFIRM_EXIST_MTRL_CODE, message);
            }
        }
    }

    /**
     * 绑定环节步骤3：扫描 （外部）容器编码
     */
    public void bindCheckStepScanLpn(DataRow params){
        // 保存校验
        checkLpnExists(params);
        // The emptiness check comes first; it also copies lpn into pack_lpn, which stays in params
        // afterwards.
        checkLpn(params);
    }

    /**
     * 绑定保存前校验
     */
    public void bindTotalControlCheck(DataRow params) {
        //步骤1：工厂检验
        emptyStorelocBindSelectStoreCheck(params);
        //步骤2：货位检验
        scanStorelocCodeStepCheck(params);
        //步骤3：外部容器检验
        bindCheckStepScanLpn(params);
    }
    /**
     * 解绑前的步骤工厂检验
     * @param params
     */
    public void checkStepOrgCode(DataRow params){
        //工厂检验
        checkHelper.checkData("ims_org",params,3L);
    }
    /**
     * 解绑保存前校验
     */
    public void unBindTotalControlCheck(DataRow params) {
        // 保存校验
        checkStepOrgCode(params);
        // No location is scanned when unbinding; unbindCheckStepScanLpn takes the location from
        // the existing binding instead.
        unbindCheckStepScanLpn(params);
    }

    /**
     * Unbind validation: the container must be empty, of use type 2, and currently bound. The
     * bound location is then written back into params.
     */
    public void unbindCheckStepScanLpn(DataRow params) {
        // 保存校验
        checkLpnExists(params);

        // A non-empty registration row must have lpn_use_type 2; otherwise wms.msg.1012 shows the
        // lpn and its use-type display name.
        DataRow lpnUseTypeRow = checkHelper.checkData("bs_lpn_reg", params, 1L);
        if(!lpnUseTypeRow.isEmpty()){
            // 容器使用类型为外部
            if(2 != lpnUseTypeRow.getInt("lpn_use_type")){
                String errLpn = lpnUseTypeRow.getString("lpn");
                String errLpnUseType = columnMapHelper.getColumnValueName("lpn_use_type", lpnUseTypeRow.getString("lpn_use_type"));
                String message = messageHelper.getAsFormat("wms.msg.1012", new Object[]{errLpn, errLpnUseType});
                throw new BusinessException(message);
            }
        }
        // 检验容器货位绑定关系表，解绑操作，关系必须存在
        DataRow bsAgvLpnStorelocRow = checkHelper.checkData("bs_agv_lpn_storeloc", params, 0L);
        // A null result means the container has no binding, so there is nothing to unbind.
        if(bsAgvLpnStorelocRow == null){
            String message = messageHelper.getAsFormat("wms.msg.1020",new Object[]{params.getString("lpn")});
            throw new BusinessException(message);
        }
        // Overwrites any store and location sent by the client with the values from the binding
        // row, so later steps use the bound location.
        params.setString("store_code", bsAgvLpnStorelocRow.getString("store_code"));
        params.setString("storeloc_code", bsAgvLpnStorelocRow.getString("storeloc_code"));
    }

    /**
     * 空容器绑定货位步骤三 空容器编码检验
     * 1.校验容器编码存在
     * 2.外部容器
     * 3.容器模版 有
     * 4.绑定关系 无
     */
    private void checkLpn(DataRow params) {
        //1.容器编码（存在）
        DataRow dsLpnReg = checkHelper.checkData("bs_lpn_reg", params,
                1L);
        // A null registration row means the lpn is undefined.
        if(dsLpnReg == null){
            // 容器编码不存在
            String[] keyColumnCodes = { "lpn" };
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, keyColumnCodes));
        }
        // Stored in params before the remaining checks. saveBindContainer reads lpn_md_code from
        // its row when it inserts the binding.
        params.setString("lpn_md_code",dsLpnReg.getString("lpn_md_code"));

        //2.容器类型（外部）
        if(2 != dsLpnReg.getInt("lpn_use_type")){
            String message = messageHelper.getAsFormat("wms.msg.1012",new Object[]{
                    dsLpnReg.getString("lpn"), columnMapHelper.getColumnValueName(
                            "lpn_use_type", dsLpnReg.getString("lpn_use_type"))
            });
            throw new BusinessException(message);
        }
        // 3.容器模版 有
        if(StringUtils.isEmpty(dsLpnReg.getString("lpn_md_code"))){
            String message = messageHelper.getAsFormat("wms.msg.1013",new Object[]{
                    dsLpnReg.getString("lpn"),
                    columnMapHelper.getColumnValueName("lpn_md_code",
                            messageHelper.getColumn("lpn_md_code"))
            });
            throw new BusinessException(message);
        }
        // 4.绑定关系 无
        DataRow dsBindLpn = checkHelper.checkData("bs_agv_lpn_storeloc", params, 0L);
        if(dsBindLpn != null){
            String message = messageHelper.getAsFormat("wms.msg.1057", new Object[]{
                    dsLpnReg.getString("lpn"),
                    columnMapHelper.getColumnValueName("storeloc_code",dsBindLpn.getString("storeloc_code"))
            });
            throw new BusinessException(message);
        }
    }

    /**
     * 公共 - 保存校验容器编码
     */
    private void checkLpnExists(DataRow params) {
        // checkPackLpnIsEmpty reads pack_lpn, so the scanned lpn is copied there first.
        params.setString("pack_lpn", params.getString("lpn"));
        DataRow checkResult = bsLpnCommonService.checkPackLpnIsEmpty(params);
        int tag = checkResult.getInt("tag");
        String packLpn = params.getString("pack_lpn");
        String message = "";

        // Only is_empty "y" with tag 0 returns early. "n" with tags 1 to 4 each throws its own
        // message. Any other combination, such as "y" with tag 2, reaches the end without
        // throwing.
        if ("y".equals(checkResult.getString("is_empty")) && tag == 0) {
            // ok
            return;
        }else if ("n".equals(checkResult.getString("is_empty")) && tag == 1) {
            // Tag 1 reports the store holding the container's stock through wms.msg.1014.
            String errColumnName = messageHelper.getColumn("store_code");
            String errStoreCode = checkResult.getString("store_code");
            message = messageHelper.getAsFormat("wms.msg.1014", new Object[]{packLpn, errColumnName,errStoreCode});
            throw new BusinessException(message);
        }else if ("n".equals(checkResult.getString("is_empty")) && tag == 2){
            // Tag 2 reports the mn_code and the display name of its mn_src_type through
            // wms.msg.1015.
            String errColumnNameMnCode = messageHelper.getColumn("mn_code");
            String errMnCode = checkResult.getString("mn_code");
            String errColumnNameMnSrcType = messageHelper.getColumn("mn_src_type");
            String errMnSrcType = columnMapHelper.getColumnValueName("mn_src_type",checkResult.getInt("mn_src_type"));
            message = messageHelper.getAsFormat("wms.msg.1015",new Object[]{packLpn,errColumnNameMnCode,errMnCode,errColumnNameMnSrcType,errMnSrcType});
            throw new BusinessException(message);
        }else if ("n".equals(checkResult.getString("is_empty")) && tag == 3){
            // Tag 3 reports the ro_code through wms.msg.1016.
            message = messageHelper.getAsFormat("wms.msg.1016", new Object[]{packLpn, checkResult.getString("ro_code")});
            throw new BusinessException(message);
        } else if ("n".equals(checkResult.getString("is_empty")) && tag == 4) {
            // Tag 4 reuses wms.msg.1014, with the scfm_code column name and value in place of the
            // store.
            String errColumnName = messageHelper.getColumn("scfm_code");
            String errScfmCode = checkResult.getString("scfm_code");
            message = messageHelper.getAsFormat("wms.msg.1014", new Object[]{packLpn, errColumnName,errScfmCode});
            throw new BusinessException(message);
        }
    }

    /**
     * 绑定 - 空容器与货位绑定 生效
     */
    @MasterTransactional
    public void saveBindContainer(DataRow dataRow) {
        // 11.更新容器状态 （容器状态为2时改为1）
        String querySql = "select a.lpn_loc_stat\n" +
                "from bs_lpn_reg a\n" +
                "where a.org_code = :org_code  and a.lpn = :lpn";
        // Reads the current lpn_loc_stat. Only the value 2 is changed, and it is set to 1.
        DataRow dsLpnLocStat = masterDaoHelper.selectOne(querySql,dataRow);
        if(2 == dsLpnLocStat.getInt("lpn_loc_stat")){
            DataRow updateParams = DataRowImpl.create();
            // The old_ entries hold org, lpn and the status just read; lpn_loc_stat holds the new
            // value 1.
            updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
            updateParams.setObject("old_lpn", dataRow.getObject("lpn"));
            updateParams.setObject("old_lpn_loc_stat", dsLpnLocStat.getObject("lpn_loc_stat"));
            updateParams.setObject("lpn_loc_stat", 1);
            masterDaoHelper.updateTable("bs_lpn_reg",updateParams);
            // 增加日志
            DataRow imsLogParams = new DataRowImpl();
            // Log type "m" records the status change, with the lpn as doc_code.
            imsLogParams.setObject("log_type", "m");
            imsLogParams.setObject("menu_code", requestHelper.getMenuCode());
            imsLogParams.setObject("doc_code", dataRow.getObject("lpn"));
            masterDaoHelper.insertImsLog(imsLogParams);
        }

        //12.关系表-新增
        DataRow saveRow = DataRowImpl.create();
        saveRow.setObject("lpn", dataRow.getObject("lpn"));
        saveRow.setObject("org_code", dataRow.getObject("org_code"));
        saveRow.setObject("store_code", dataRow.getObject("store_code"));
        saveRow.setObject("storeloc_code", dataRow.getObject("storeloc_code"));
        saveRow.setObject("lpn_md_code", dataRow.getObject("lpn_md_code"));
        masterDaoHelper.insertTable("bs_agv_lpn_storeloc", saveRow);

        //13.预锁表 删除该容器的预锁记录
        DataRow drLpnPrelock = checkHelper.checkData("bs_agv_storeloc_prelock",dataRow,0L);
        if(drLpnPrelock != null){
            DataRow deletePreLock = new DataRowImpl();
            BsUtils.setOldColumnCodeAndValueFromRow(deletePreLock,drLpnPrelock,new String[]{"lpn"});
            masterDaoHelper.deleteTable("bs_agv_storeloc_prelock",deletePreLock);
        }
        // 增加日志
        DataRow imsLogParams = new DataRowImpl();
        // Log type "a" records the insert; log_data carries the inserted binding row.
        imsLogParams.setObject("log_type", "a");
        imsLogParams.setObject("menu_code", requestHelper.getMenuCode());
        imsLogParams.setObject("doc_code", dataRow.getObject("lpn"));
        imsLogParams.setObject("log_data", saveRow);
        masterDaoHelper.insertImsLog(imsLogParams);
    }

    /**
     * 解绑 - 空容器与货位的绑定关系作废
     */
    @MasterTransactional
    public void saveUnBindContainer(DataRow dataRow) {

        // Checks again that the binding exists, because this save can be called without
        // unbindCheckStepScanLpn having run first.
        DataRow bsAgvLpnStorelocRow = checkHelper.checkData("bs_agv_lpn_storeloc",
                dataRow, 0L);
        if(bsAgvLpnStorelocRow == null){
            String message = messageHelper.getAsFormat("wms.msg.1020",new Object[]{dataRow.getString("lpn")});
            throw new BusinessException(message);
        }

        //14.关系表-删除
        dataRow.setObject("old_lpn", dataRow.getObject("lpn"));
        masterDaoHelper.deleteTable("bs_agv_lpn_storeloc", dataRow);

        // 增加日志
        DataRow imsLogParams = new DataRowImpl();
        // Log type "d" records the deletion, with the lpn as doc_code.
        imsLogParams.setObject("log_type", "d");
        imsLogParams.setObject("menu_code", requestHelper.getMenuCode());
        imsLogParams.setObject("doc_code", dataRow.getString("lpn"));

        // logData is stored as the log_data of the deletion entry.
        DataRow logData =  DataRowImpl.create();
        // 新增一条删除容器与货位绑定关系日志
        BsUtils.setOldColumnCodeAndValueFromRow(bsAgvLpnStorelocRow,logData);
        imsLogParams.setObject("log_data", logData);
        masterDaoHelper.insertImsLog(imsLogParams);
    }

}
