/*
 * Binds storage locations (storeloc_code) to stock in two ways: by quantity, for spare stock that
 * has no location yet, and by a single scanned code for a device, tool or spare. In the quantity
 * flow, queryNotBindSpareNidStock supplies candidate rows under ds_nid_stock and
 * checkBeforeSaveByQty validates the request. saveByQty then either rebinds the first candidate
 * row or splits it. In the code flow, checkBeforeSaveById runs checkStorelocCode, which writes the
 * location's store codes into the row, and then checkEamCode, which resolves the code and writes
 * atag and store_code for saveById to use. All state passes through the caller's DataRow, which
 * the checks change in place, so their order matters.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EamStorelocBindService extends BaseService {

    /**
     * Used only in checkEamCode, to look up a spare by code and to check the current user's access
     * to the item's store.
     */
    @Autowired
    private BsService bsService;

    /**
     * 保存数量绑定
     */
    @MasterTransactional
    public void saveByQty(DataRow dataRow) {
        // Each required value is read and checked first; the next check keeps qty between zero and
        // DbConstants.INT_MAX_VALUE.
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String storelocCode = checkHelper.checkParamsAndGetValue(dataRow, "storeloc_code", 3L, String.class);
        BigDecimal inQty = checkHelper.checkParamsAndGetValue(dataRow, "qty", 3L, BigDecimal.class);
        checkHelper.checkNumberDataRow(dataRow, "qty", 65536L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
        DataTable dsNidStock = checkHelper.checkParamsAndGetValue(dataRow, "ds_nid_stock", 3L, DataTable.class);
        // Only the first candidate row is used. getSelSpareNidStock is the method that asserts
        // ds_nid_stock is not empty, so callers are expected to pass one selected row.
        DataRow spareNidStoreRow = dsNidStock.get(0);
        BigDecimal spareQty = spareNidStoreRow.getNumeric("spare_qty");
        DataRow updateRow = DataRowImpl.create();
        // The existing stock row is passed under the old_ key, the same form the other updates in
        // this class use for the row being changed.
        updateRow.setObject("old_nid_stock_id", spareNidStoreRow.getObject("nid_stock_id"));
        // With stock 5 and qty 5, the row keeps its id and only gets the new location. With qty 3,
        // a new row of 3 is created at the location and the original drops to 2, still with no
        // location. If qty exceeds the stock, neither branch runs and nothing is written;
        // checkInputQuantity is where that case is rejected.
        if (NumberUtils.equal(inQty, spareQty)) {
            // 1.输入的数量等于库存数量，则直接在原库存上绑定库位 SwhSmd开放库位
            // 旧库位
            updateRow.setObject("old_storeloc_code", spareNidStoreRow.getObject("storeloc_code"));
            updateRow.setObject("storeloc_code", storelocCode);
            masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
        } else if (NumberUtils.less(inQty, spareQty)) {
            // 2.输入的数量小于库存数量，则拆分; 创建新的无码备件库存
            DataRow insertRow = DataRowImpl.create();
            // The split row gets a fresh id and copies the org, item, store and status of its
            // source row, so it stays the same kind of stock, now placed at a location.
            insertRow.setObject("nid_stock_id", uuidHelper.next());
            insertRow.setObject("org_code", spareNidStoreRow.getObject("org_code"));
            insertRow.setObject("smd_code", spareNidStoreRow.getObject("smd_code"));
            insertRow.setObject("store_code", spareNidStoreRow.getObject("store_code"));
            insertRow.setObject("storeloc_code", storelocCode);
            insertRow.setObject("spare_qty", inQty);
            insertRow.setObject("spare_stat", spareNidStoreRow.getObject("spare_stat"));
            masterDaoHelper.insertTable("bs_spare_nid_stock", insertRow);

            // 添加日志
            DataRow logParams = new DataRowImpl();
            // Log type "a" goes with the inserted row here, while the later update is logged as
            // "m".
            logParams.setString("log_type", "a");
            logParams.setObject("log_data", insertRow);
            // The log's document code is the smd_code from the request, not from the stock row.
            logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "smd_code"));
            masterDaoHelper.insertImsLog(logParams);

            // 减库存
            updateRow.setObject("old_spare_qty", spareQty);
            // The remainder stays on the unbound row. Because qty is strictly less than stock in
            // this branch, the result is always above zero.
            updateRow.setObject("spare_qty", spareQty.subtract(inQty));
            masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);

            // 添加日志
            logParams = new DataRowImpl();
            logParams.setString("log_type", "m");
            logParams.setObject("log_data", updateRow);
            logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "smd_code"));
            masterDaoHelper.insertImsLog(logParams);
        }
    }

    /**
     * 保存数量前校验
     */
    public void checkBeforeSaveByQty(DataRow dataRow) {
        // 1.校验是否有组织、仓库权限
        checkOrgAndStore(dataRow);
        // 2.校验库位是否是开放库 SwhSmd
        checkStorelocCodeByQty(dataRow);
        // 3.校验物料编码是否需要绑定
        checkSmdCodeOfBindByQty(dataRow);
        // 4.校验输入的数量
        checkInputQuantity(dataRow);
    }

    /**
     * 校验输入的数量
     */
    public void checkInputQuantity(DataRow dataRow) {
        BigDecimal inQty = dataRow.getNumeric("qty");
        DataTable spareNidStoreTable = dataRow.getObject("ds_nid_stock", DataTable.class);
        DataRow spareNidStoreRow = spareNidStoreTable.get(0);
        BigDecimal spareQty = spareNidStoreRow.getNumeric("spare_qty");
        // 输入数量不能<=0且不能超过未绑定库位的库存数量bs_spare_nid_stock
        boolean flag = NumberUtils.lessEqual(inQty, 0) || NumberUtils.greater(inQty, spareQty);
        BusinessAssertion.isFalse(flag, this.messageHelper.getAsFormat("eam.msg.0201", spareQty));
    }

    /**
     * 查询选中的未绑定库位库存
     */
    public void getSelSpareNidStock(DataRow dataRow) {
        // The screen's selected row is required. Its quantity is copied to the top level of the
        // request as spare_qty so it can be shown or checked there.
        DataTable table = dataRow.getObject("ds_nid_stock", DataTable.class);
        BusinessAssertion.isFalse(table.isEmpty(), this.messageHelper.getAsFormat("eam.msg.0078"));
        DataRow row = table.get(0);
        dataRow.setNumeric("spare_qty", row.getNumeric("spare_qty"));
    }

    /**
     * 查询未绑定库位库存信息
     */
    public DataRow queryNotBindSpareNidStock(DataRow dataRow) {
        // All three keys are required because they are the SQL bind parameters.
        checkHelper.checkDataRow(dataRow, new String[]{"org_code", "store_code", "smd_code"}, 3L);
        // Candidates are rows with no location, spare_stat 0 or 6, and a positive quantity. The
        // left join keeps stock rows whose item has no master record, leaving smd_name empty for
        // them.
        String sql = "select ns.*, md.smd_name "
                + " from  bs_spare_nid_stock ns "
                + " left join bs_spare_md md on ns.org_code=md.org_code and ns.smd_code=md.smd_code "
                + "where ns.org_code=:org_code and ns.smd_code=:smd_code and ns.store_code=:store_code "
                + "and ns.storeloc_code is null and ns.spare_stat in(0,6) and ns.spare_qty>0 ";
        DataTable dsNidStock = masterDaoHelper.select(sql, dataRow);
        DataRow result = DataRowImpl.create();
        // Wrapped under ds_nid_stock, the key that saveByQty, checkInputQuantity and
        // getSelSpareNidStock read.
        result.setObject("ds_nid_stock", dsNidStock);
        return result;
    }

    /**
     * 检查物料编码是否需要绑定
     */
    public void checkSmdCodeOfBindByQty(DataRow dataRow) {
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(dataRow, "store_code", 3L, String.class);
        String smdCode = checkHelper.checkParamsAndGetValue(dataRow, "smd_code", 3L, String.class);
        // 1.校验smd_code是否在备件物料档案中存在
        DataRow smdDb = checkHelper.checkData("bs_spare_md", dataRow, 2057L);
        // 2.校验smd_code是否有未绑定库位的数据
        String sql = "select 1 from  bs_spare_nid_stock where org_code=:org_code and smd_code=:smd_code and store_code=:store_code and storeloc_code is null and spare_stat in(0,6) and spare_qty>0 ";
        boolean hasData = masterDaoHelper.hasData(sql, dataRow);
        if (!hasData) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0198", new Object[]{smdCode}));
        }
        // smd_name is written back into the request for later steps or the response.
        dataRow.setObject("smd_name", smdDb.getObject("smd_name"));
    }

    /**
     * 校验库位是否为开放库位
     */
    public void checkStorelocCodeByQty(DataRow params) {
        DataRow storeLocRow = checkHelper.checkData("bs_storeloc", params, 9L);
        List<Integer> swhDmdTypeList = Arrays.asList(2, 3);
        // 库位属性is_swh_loc=y且库位类型dmd_type in (2,3)
        boolean flag = "n".equals(storeLocRow.getString("is_swh_loc")) || ("y".equals(storeLocRow.getString("is_swh_loc"))) && swhDmdTypeList.contains(storeLocRow.getInt("swh_dmd_type"));
        if (!flag) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0201", storeLocRow.getString("storeloc_code")));
        }
    }

    /**
     * 检查操作用户是否有该组织、仓库的权限
     */
    public void checkOrgAndStore(DataRow params) {
        // Checks the org first, then the store; the numeric codes choose what checkHelper tests
        // for each table.
        checkHelper.checkData("ims_org", params, 9L);
        checkHelper.checkData("bs_store", params, 328713L);
    }

    /**
     * 保存前校验
     */
    public void checkBeforeSaveById(DataRow dataRow) {
        // 1.校验组织是否存在且启用
        checkHelper.checkData("ims_org", dataRow, 9L);
        // 2.1校验库位是否为开放库
        checkStorelocCode(dataRow);
        // 2.2校验动设备/工器具/备件代码
        checkEamCode(dataRow);
    }

    /**
     * 库位绑定动设备/工器具/备件代码
     */
    @MasterTransactional
    public void saveById(DataRow dataRow) {
        // atag is normally the value checkEamCode wrote: 1 device, 2 tool, 3 spare.
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String aeamCode = checkHelper.checkParamsAndGetValue(dataRow, "aeam_code", 3L, String.class);
        int atag = checkHelper.checkParamsAndGetValue(dataRow, "atag", 3L, Integer.class);
        String storelocCode = checkHelper.checkParamsAndGetValue(dataRow, "storeloc_code", 3L, String.class);
        DataRow updateRow = DataRowImpl.create();
        // These key values pick out the row to update. A null old location matches checkEamCode's
        // rule that the item must not have a location yet.
        updateRow.setObject("old_org_code", orgCode);
        updateRow.setObject("old_storeloc_code", null);
        updateRow.setObject("storeloc_code", storelocCode);
        // For any other atag, no table is updated but the log row below is still written.
        if (1 == atag) {
            updateRow.setObject("old_dev_code", aeamCode);
            masterDaoHelper.updateTable("bs_dev", updateRow);
        } else if (2 == atag) {
            updateRow.setObject("old_mtool_code", aeamCode);
            masterDaoHelper.updateTable("bs_mtool", updateRow);
        } else if (3 == atag) {
            // The spare branch uses spare_code, which checkEamCode copied from the spare lookup
            // result, rather than the scanned aeam_code.
            updateRow.setObject("old_spare_code", dataRow.getString("spare_code"));
            masterDaoHelper.updateTable("bs_spare", updateRow);
        }
        // 添加日志
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateRow);
        // The log's document code is the new location.
        logParams.setString("doc_code", CoreUtils.getColumnValue(updateRow, "storeloc_code"));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 校验动设备/工器具/备件代码
     */
    public void checkEamCode(DataRow dataRow) {
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String aeamCode = checkHelper.checkParamsAndGetValue(dataRow, "aeam_code", 3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(dataRow, "store_code", 3L, String.class);
        String storelocCode = checkHelper.checkParamsAndGetValue(dataRow, "storeloc_code", 3L, String.class);
        // atag records which record type matched so far (0 means none); astoreCode holds that
        // item's store.
        int atag = 0;
        String astoreCode = "";
        // 1.校验动设备代码
        String sql = "select b.dev_code,b.dmd_code,b.dev_stat,b.store_code,b.storeloc_code,md.dmd_name "
                + " from bs_dev b "
                + " left join bs_dev_md md on b.org_code=md.org_code and b.dmd_code=md.dmd_code "
                + " where b.org_code=:org_code and b.dev_code=:aeam_code ";
        // A device, tool and spare are looked up in that order, and a code found in more than one
        // of these record types is rejected.
        DataRow devRow = masterDaoHelper.selectOne(sql, dataRow);
        if (devRow != null) {
            atag = 1;
            // A device must have dev_stat 2, a store, and no location yet.
            if (2 != devRow.getInt("dev_stat")) {
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(devRow, "dev_code", "dev_stat"));
            } else if (StringUtils.isBlank(devRow.getString("store_code"))) {
                //动设备代码在动设备仓库档案有但无所在仓库;//动设备档案里没有'dev_code(('+:SAFE_NAM+'))'或者所在仓库为空，不允许操作
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0393", messageHelper.get("column.dev_code"), devRow.getString("dev_code")));
            } else if (StringUtils.isNotBlank(devRow.getString("storeloc_code"))) {
                //动设备代码在动设备仓库档案有且'+:SAFE_NAM+'已绑定了'+:SAFE_NAM2+'仓库'+:SAFE_NAM3+'库位，不能重复绑定
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0182", aeamCode, devRow.getString("store_code"), devRow.getString("storeloc_code")));
            }
            // The device's codes and model name are copied into the request for later steps.
            astoreCode = devRow.getString("store_code");
            dataRow.setString("dev_code", aeamCode);
            dataRow.setString("dmd_code", devRow.getString("dmd_code"));
            dataRow.setString("dmd_name", devRow.getString("dmd_name"));
        }
        // 2.校验工器具代码
        sql = "select b.mtool_code,b.mmd_code,b.mtool_stat,b.loc_stat,b.store_code,b.storeloc_code,md.mmd_name "
                + " from bs_mtool b "
                + " left join bs_mtool_md md on b.org_code=md.org_code and b.mmd_code=md.mmd_code "
                + " where b.org_code=:org_code and b.mtool_code=:aeam_code ";
        DataRow mtoolRow = masterDaoHelper.selectOne(sql, dataRow);
        // 工器具档案定义代码
        if (mtoolRow != null) {
            // A code that is both a device and a tool is rejected.
            if (atag == 1) {
                //扫码代码'+:SAFE_NAM+'在多个档案中存在，不能操作
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0185", aeamCode));
            }
            atag = 2;
            // A tool must have mtool_stat 0, loc_stat 1, a store, and no location yet.
            if (0 != mtoolRow.getInt("mtool_stat")) {
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(mtoolRow, "mtool_code", "mtool_stat"));
            } else if (1 != mtoolRow.getInt("loc_stat")) {
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(mtoolRow, "mtool_code", "loc_stat"));
            } else if (StringUtils.isBlank(mtoolRow.getString("store_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0393", messageHelper.get("column.mtool_code"), mtoolRow.getString("mtool_code")));
            } else if (StringUtils.isNotBlank(mtoolRow.getString("storeloc_code"))) {
                //工器具档案有'+:SAFE_NAM+'但已绑定了'+:SAFE_NAM2+'仓库'+:SAFE_NAM3+'库位，不能重复绑定
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0183", aeamCode, mtoolRow.getString("store_code"), mtoolRow.getString("storeloc_code")));
            }
            astoreCode = mtoolRow.getString("store_code");
            dataRow.setString("mtool_code", aeamCode);
            dataRow.setString("mmd_code", mtoolRow.getString("mmd_code"));
            dataRow.setString("mmd_name", mtoolRow.getString("mmd_name"));
        }
        // 3.校验spare_code备件代码
        DataRow spareParam = DataRowImpl.create();
        spareParam.setString("org_code", orgCode);
        spareParam.setString("spare_code", aeamCode);
        // The spare comes back wrapped; its row sits under dsspare and is null when no spare
        // matched.
        DataRow bsGetSpare = bsService.bsGetSpareDataRow(spareParam);
        DataRow spareRow = bsGetSpare.getObject("dsspare", DataRow.class);
        if (spareRow != null) {
            // A spare code that also matched a device or a tool gets a message naming the earlier
            // match.
            if (atag == 1) {
                //扫码代码'+:SAFE_NAM+'为动设备代码，不能操作
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0186", aeamCode));
            } else if (atag == 2) {
                //扫码代码'+:SAFE_NAM+'为工器具代码，不能操作
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0187", aeamCode));
            }
            atag = 3;
            // A spare has the same rules as a tool: stat 0, loc_stat 1, a store, and no location
            // yet.
            if (0 != spareRow.getInt("spare_stat")) {
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(spareRow, "spare_code", "spare_stat"));
            } else if (1 != spareRow.getInt("loc_stat")) {
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(spareRow, "spare_code", "loc_stat"));
            } else if (StringUtils.isBlank(spareRow.getString("store_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0393", messageHelper.get("column.spare_code"), spareRow.getString("spare_code")));
            } else if (StringUtils.isNotBlank(spareRow.getString("storeloc_code"))) {
                //备件档案有'+:SAFE_NAM+'但已绑定了'+:SAFE_NAM2+'仓库'+:SAFE_NAM3+'库位，不能重复绑定
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0184", aeamCode, spareRow.getString("store_code"), spareRow.getString("storeloc_code")));
            }
            astoreCode = spareRow.getString("store_code");
            dataRow.setString("spare_code", spareRow.getString("spare_code"));
            dataRow.setString("smd_code", spareRow.getString("smd_code"));
            dataRow.setString("smd_name", spareRow.getString("smd_name"));
        }
        // 4.动设备/工器具/备件都不存在时提示错误
        if (atag == 0) {
            //扫码代码'+:SAFE_NAM+'在组织 '+:SAFE_NAM2+'下不存在
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0188", aeamCode, orgCode));
        }
        // store_code here is the list that checkStorelocCode joined with "、". For "S1、S2", an item
        // in S2 passes and an item in S3 fails with a not-configured message built from org, store
        // and location.
        String[] storeCodeArr = storeCode.split("、");
        List<String> storeCodeList = Arrays.asList(storeCodeArr);
        if (!storeCodeList.contains(astoreCode)) {
            //该【仓库编码、库位编码】在【主数据】警告：没有配置
            DataRow tempRow = DataRowImpl.create();
            tempRow.setString("storeloc_code", storelocCode);
            tempRow.setString("store_code", astoreCode);
            tempRow.setString("org_code", orgCode);
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(tempRow, "org_code", "store_code", "storeloc_code"));
        }
        DataRow params = DataRowImpl.create();
        params.setString("org_code", orgCode);
        params.setString("store_code", astoreCode);
        params.setString("user_code", requestHelper.getUser().getUserCode());
        // Checks that the logged-in user has access to the item's store, not to every store in the
        // list.
        bsService.bsCheckUserStorePower(params);
        // The joined store list is replaced by the item's single store, and atag tells saveById
        // which table to update.
        dataRow.setInt("atag", atag);
        dataRow.setString("store_code", astoreCode);
    }

    /**
     * 校验库位是否为开放库
     */
    public void checkStorelocCode(DataRow dataRow) {
        // 1.查询库位与所在仓库
        checkHelper.checkDataRow(dataRow, "org_code", 3L);
        String storelocCode = checkHelper.checkParamsAndGetValue(dataRow, "storeloc_code", 3L, String.class);
        // The same location code can return several rows, one for each store or joined record, so
        // each later filter works on the whole list.
        String sql = "select store_code,is_swh_loc,storeloc_type,c.swh_dmd_type,a.is_valid \n"
                + "from bs_storeloc a\n"
                + "left join bs_swh_dev b on a.swh_dev_code=b.swh_dev_code \n"
                + "left join bs_swh_dmd c on b.swh_dmd_code=c.swh_dmd_code \n"
                + "where a.org_code=:org_code \n"
                + "and a.storeloc_code=:storeloc_code";
        DataTable dsLoc = masterDaoHelper.select(sql, dataRow);
        // storeloc_code在【bs_storeloc】 警告：没有配置
        BusinessAssertion.isFalse(dsLoc.isEmpty(), this.checkHelper.getColumnUndefinedMsg(dataRow, "storeloc_code", "org_code"));
        List<DataRowImpl> dsLocList = dsLoc.getRows();
        // Only rows with is_valid "y" are kept; if none remain, the location is reported as not
        // enabled.
        dsLocList = dsLocList.stream().filter(el -> {
            // 库位是否有效
            return "y".equals(el.getString("is_valid"));
        }).collect(Collectors.toList());
        // 是否启用
        if (dsLocList == null || dsLocList.size() == 0) {
            throw new BusinessException(this.checkHelper.getColumnNotEnableMsg(dataRow, "org_code", "storeloc_code"));
        }
        List<Integer> swhDmdTypeList = Arrays.asList(2, 3);
        // A row passes if it is not a "y" location, including an empty is_swh_loc, or if its
        // swh_dmd_type is 2 or 3.
        dsLocList = dsLocList.stream().filter(el -> {
            // 防止is_swh_loc字段为空，所以找非y的情况
            // 库位属性is_swh_loc=y且库位类型dmd_type in (2,3)
            boolean f = !"y".equals(el.getString("is_swh_loc")) || swhDmdTypeList.contains(el.getInt("swh_dmd_type"));
            return f;
        }).collect(Collectors.toList());
        if (dsLocList == null || dsLocList.size() == 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0201", storelocCode));
        }
        // 库位类型不能为3
        dsLocList = dsLocList.stream().filter(el -> 3 != el.getInt("storeloc_type")).collect(Collectors.toList());
        if (dsLocList == null || dsLocList.size() == 0) {
            // storeloc_type is set to 3 in the request so the status message can name the value
            // that blocked it.
            dataRow.setObject("storeloc_type", 3);
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "storeloc_code", "storeloc_type"));
        }
        // The remaining rows' store codes are joined with "、", for example "S1、S2", so
        // checkEamCode can split them again.
        String stroeCode = dsLocList.stream().map(e -> e.getString("store_code")).collect(Collectors.joining("、"));
        dataRow.setString("store_code", stroeCode);
    }
}
