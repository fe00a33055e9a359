/*
 * Supports operator screens for induct-shelf storage devices: it lists a device's locations,
 * validates a scanned location or device, and sends cancel-alarm, clean and status-query commands
 * through WmsSwhDevApiService. For a status check, it compares IMS stock against the device's
 * reply and can then reset chosen locations in batch. State passes between calls only through the
 * params DataRow. The check methods copy device fields such as swh_dmd_brand, swhapi_url and
 * swhapi_key into params for later calls. excuteCompareStoreloc rewrites the comp_storeloc_table
 * held in params, and checkBeforeCompareStorelocSave and compareStorelocSave then work on that
 * table.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocCleanStorelocRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.noc.dto.NocQryStorelocRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiCommonRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiQryStorelocRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiSingleInfoApiDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, masterDaoHelper and messageHelper are used throughout but not declared here, so
 * they come from BaseService.
 */
public class WmsInductShelfSynthOperaService extends BaseService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private WmsSwhDevApiService wmsSwhDevApiService;

    @Autowired
    private WmsInductShelfCommonService wmsInductShelfCommonService;

    /**
     * Key under which queryExceptionStoreloc returns the abnormal-location table, and under which
     * both batch clear methods expect the user's chosen rows back in params.
     */
    public static final String EXPT_STORELOC_TABLE = "expt_storeloc_table";

    /**
     * Key for the comparison table. queryCompareStoreloc returns it, excuteCompareStoreloc reads
     * the user's selection from it and refills it in place, and compareStorelocSave and
     * changeCompareRetSingle read it afterwards.
     */
    public static final String COMP_STORELOC_TABLE = "comp_storeloc_table";

    /**
     * Key for the rows the user chose to initialise; checkBeforeCompareStorelocSave and
     * compareStorelocSave read it.
     */
    public static final String INIT_STORELOC_TABLE = "init_storeloc_table";

    /**
     * Key for the list of compared rows that excuteCompareStoreloc and compareStorelocSave return.
     */
    public static final String DS_NEW_LOC_LIST = "ds_new_loc_list";

    /**
     * 查询异常货位
     * @param params
     * @return
     */
    public DataRow queryExceptionStoreloc(DataRow params) {
        // Both org_code and swh_dev_code are needed because the SQL binds them as named
        // parameters.
        checkHelper.checkDataRow(params, new String[]{"org_code", "swh_dev_code"},
                3L);
        // Only valid induct-shelf locations of the device with swh_loc_stat 2 are selected. The
        // left join to stock rows with positive quantity can give one row per LPN, and rw=1 keeps
        // a single row per store and location, so a location holding two LPNs is listed once with
        // one of them. Empty locations still appear, with null lpn and material columns. Rows are
        // ordered by layer and then location number.
        String sql = "select x.*,c.store_name,d.mtrl_name,d.mtrl_desc\n"
                + "from (\n"
                + "  select a.org_code,a.swh_devlayer_no,a.swh_loc_no,a.storeloc_code,a.swh_errmsg,a.store_code,a.swh_dev_code,a.swh_loc_stat,\n"
                + "    b.lpn,b.mtrl_code,b.lpn_qty,\n"
                + "    row_number() over(partition by a.store_code,a.storeloc_code order by a.store_code,a.storeloc_code) rw\n"
                + "  from bs_storeloc a\n"
                + "    left join bs_lpn_stock b on b.org_code=:org_code and a.store_code=b.store_code \n"
                + "      and a.storeloc_code=b.storeloc_code and b.lpn_qty>0\n"
                + "  where a.org_code=:org_code\n"
                + "    and a.swh_dev_code=:swh_dev_code\n"
                + "    and a.is_swh_loc='y'\n"
                + "    and a.is_valid='y'\n"
                + "    and a.swh_loc_stat=2\n"
                + ") x\n"
                + "  left join bs_store c on x.org_code=c.org_code and x.store_code=c.store_code\n"
                + "  left join bs_mtrl d on x.org_code=d.org_code and x.mtrl_code=d.mtrl_code\n"
                + "where x.rw=1\n"
                + "order by x.swh_devlayer_no,x.swh_loc_no";
        DataTable dateTable = masterDaoHelper.select(sql, params);
        DataRow result = DataRowImpl.create();
        result.setObject(EXPT_STORELOC_TABLE, dateTable);//返回异常货位数据表到前端，供用户选择操作
        return result;
    }

    /**
     * 查询并返回 异常货位 数据列表
     * @param params
     * @return
     */
    public DataTable queryExceptionStorelocDatatable(DataRow params) {
        // Same query, but an empty result is turned into a BusinessException (mes.msg.2651 with
        // the device code) instead of returning an empty table.
        DataTable dataTable = this.queryExceptionStoreloc(params)
                .getObject(EXPT_STORELOC_TABLE, DataTable.class);
        if (dataTable == null || dataTable.isEmpty()) {
            String errMsg = this.messageHelper.getAsFormat("mes.msg.2651", params.getString("swh_dev_code"));
            throw new BusinessException(errMsg);
        }
        return dataTable;
    }

    /**
     * 查询传入的 货架
     * @param params 传入的参数
     * @return 返回
     */
    public DataRow queryCompareStoreloc(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "swh_dev_code"},
                3L);
        // Same location query without the swh_loc_stat filter, so every valid location of the
        // device is listed. It also adds lpn_id and lpn_type, plus the placeholder columns
        // swh_info, ims_stat and swh_stat, which the compare methods overwrite.
        String sql = "select x.*,c.store_name,d.mtrl_name,d.mtrl_desc,null swh_info,0 ims_stat,0 swh_stat \n"
                + "from (\n"
                + "  select a.org_code,a.swh_devlayer_no,a.swh_loc_no,a.storeloc_code,a.swh_errmsg,a.store_code,a.swh_dev_code,a.swh_loc_stat,"
                + "    b.lpn_id,b.lpn,b.mtrl_code,b.lpn_qty,b.lpn_type,\n"
                + "    row_number() over(partition by a.store_code,a.storeloc_code order by a.store_code,a.storeloc_code) rw\n"
                + "  from bs_storeloc a\n"
                + "    left join bs_lpn_stock b on b.org_code=:org_code and a.store_code=b.store_code \n"
                + "      and a.storeloc_code=b.storeloc_code and b.lpn_qty>0\n"
                + "  where a.org_code=:org_code \n"
                + "    and a.swh_dev_code=:swh_dev_code\n"
                + "    and a.is_swh_loc='y'\n"
                + "    and a.is_valid='y'\n"
                + ") x\n"
                + "  left join bs_store c on x.org_code=c.org_code and x.store_code=c.store_code\n"
                + "  left join bs_mtrl d on x.org_code=d.org_code and x.mtrl_code=d.mtrl_code\n"
                + "where x.rw=1\n"
                + "order by x.swh_devlayer_no,x.swh_loc_no";
        DataTable dateTable = masterDaoHelper.select(sql, params);
        // The placeholder and counter columns get the "i" column attribute; later code reads and
        // writes them with getInt and setInt.
        dateTable.setColumnAttribute(new ColumnAttribute("ims_stat", "i"));
        dateTable.setColumnAttribute(new ColumnAttribute("swh_stat", "i"));
        dateTable.setColumnAttribute(new ColumnAttribute("rw", "i"));
        dateTable.setColumnAttribute(new ColumnAttribute("lpn_type", "i"));
        DataRow result = DataRowImpl.create();
        result.setObject(COMP_STORELOC_TABLE, dateTable);
        return result;
    }

    /**
     * Validates a scanned location code: it must exist, be valid, be an induct-shelf location and
     * have a device, and that device must exist, have a demand type, be valid and have demand type
     * 4. On success, location and device fields are copied into params for
     * sendCommandAfterScanStoreloc.
     */
    public void checkScanStoreloc(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "storeloc_code"},
                3L);
        String orgCode = params.getString("org_code");
        String storelocCode = params.getString("storeloc_code");
        String sql = "select a.org_code,a.store_code,a.storeloc_code,a.swh_dev_code,a.is_swh_loc,a.swh_loc_no,a.swh_loc_stat,a.is_valid \n"
                + "  from bs_storeloc a\n"
                + "  where a.org_code=:org_code \n"
                + "    and a.storeloc_code=:storeloc_code\n";
        DataTable dsStorelocTable = masterDaoHelper.select(sql, params);
        if (dsStorelocTable.isEmpty()) {
            String msg = checkHelper.getColumnUndefinedMsg(params, new String[]{"storeloc_code", "org_code"});
            throw new BusinessException(msg);
        }
        // The lookup uses only org_code and storeloc_code, so the same location code in two stores
        // of one organisation is rejected instead of picking one.
        if (dsStorelocTable.size() >= 2) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1517", storelocCode, orgCode));
        }
        DataRow storelocRow = dsStorelocTable.get(0);
        if (!"y".equals(storelocRow.getString("is_valid"))) {
            throw new BusinessException(
                    checkHelper.getColumnNotEnableMsg(storelocRow, new String[]{"org_code", "store_code", "storeloc_code"}));
        }
        // 检查货位是否为输送库货位
        if (!"y".equals(storelocRow.getString("is_swh_loc"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1505", storelocCode, orgCode,
                    storelocRow.getString("store_code")));
        }
        if (storelocRow.notExistsOrIsEmpty("swh_dev_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1520", orgCode, storelocRow.getString("store_code"), storelocCode));
        }
        // 检查输送设备是否存在、启用
        String swhDevCode = storelocRow.getString("swh_dev_code");
        // The device is looked up by code alone. The left join keeps a device without a matching
        // demand record, leaving swh_dmd_type null, which the next check reports.
        sql = "select a.swh_dev_code,a.swh_dmd_code,b.swh_dmd_type,\n"
                + "   a.swhapi_url,a.swhapi_key,a.is_valid \n"
                + " from bs_swh_dev a    \n"
                + "   left join bs_swh_dmd b on a.swh_dmd_code=b.swh_dmd_code \n"
                + " where a.swh_dev_code=:swh_dev_code ";
        DataRow p = DataRowImpl.create();
        p.setString("swh_dev_code", swhDevCode);
        DataRow drSwh = masterDaoHelper.selectOne(sql, p);
        if (drSwh == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1800",
                    storelocCode, swhDevCode));
        }
        // 检查输送需求编码属性
        if (drSwh.notExistsOrIsEmpty("swh_dmd_type")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2320",
                    storelocCode, drSwh.getString("swh_dmd_code")));
        }
        // 检查输送设备是否是可用
        if (!"y".equals(drSwh.getString("is_valid"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2303",
                    storelocCode, drSwh.getString("swh_dev_code")));
        }
        // 检查设备需求类型
        if (drSwh.getInt("swh_dmd_type") != 4) {
            // Only demand type 4 is accepted; any other type is reported using its display name
            // from columnMapHelper.
            throw new BusinessException(
                    messageHelper.getAsFormat("bs.msg.2392", storelocCode, drSwh.getString("swh_dmd_code"),
                            columnMapHelper.getColumnValueName("swh_dmd_type", drSwh.getInt("swh_dmd_type"))));
        }
        // swh_loc_stat copied here decides in sendCommandAfterScanStoreloc whether a confirmation
        // is needed. The device connection fields go along for the command calls.
        BsUtils.setColumnCodeAndValueFromRow(params, storelocRow, new String[]{"swh_loc_no", "swh_loc_stat"});
        BsUtils.setColumnCodeAndValueFromRow(params, drSwh, new String[]{"swh_dev_code",
                "swh_dmd_code", "swhapi_url", "swhapi_key"});
    }

    public void sendCommandAfterScanStoreloc(DataRow params) {
        // opera_type 1 cancels the alarm and 2 cleans the location; any other value sends nothing.
        int operaType = params.getInt("opera_type");
        if (operaType == 1) {
            // 取消异常（取消报警），非异常货位需二次确认
            if (params.getInt("swh_loc_stat") != 2) {
                // A location not in status 2 needs cancel_alarm_confirm set to y. Example:
                // swh_loc_stat 1 with no flag throws ClientConfirmException naming that field, and
                // only a repeat call carrying y reaches cancelAlarmForInductShelf. A location with
                // status 2 goes straight through.
                boolean confirmFlag = params.existsAndNotEmpty("cancel_alarm_confirm") && "y".equals(params.getString("cancel_alarm_confirm"));
                if (!confirmFlag) {
                    String msg = messageHelper.getAsFormat("wms.msg.2326", params.getString("storeloc_code"));
                    throw new ClientConfirmException("cancel_alarm_confirm", msg);
                }
            }
            wmsSwhDevApiService.cancelAlarmForInductShelf(params);
        } else if (operaType == 2) {
            // 清空货位
            wmsSwhDevApiService.cleanStorelocForInductShelf(params);
        }
    }

    /**
     * Validates a scanned device: it must exist, belong to the caller's org_code, be valid, have a
     * demand code with a demand type, and the type must be 4. It then copies swh_dmd_brand and the
     * API fields into params. The brand later decides how compare and clean responses are read.
     */
    public void checkScanInductShelf(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "swh_dev_code"},
                3L);
        String orgCode = params.getString("org_code");
        String swhDevCode = params.getString("swh_dev_code");
        String sql = "select a.org_code,a.swh_dev_code,a.swh_dmd_code,b.swh_dmd_type,\n"
                + "   a.swhapi_url,a.swhapi_key,a.is_valid,b.swh_dmd_brand from bs_swh_dev a   \n"
                + "   left join bs_swh_dmd b on a.swh_dmd_code=b.swh_dmd_code \n"
                + "where a.swh_dev_code=:swh_dev_code \n";
        DataRow p = DataRowImpl.create();
        p.setString("swh_dev_code", params.getString("swh_dev_code"));
        // The message builders below receive p with the column wms_shelf_code, so the same device
        // code is stored under that name for their messages.
        p.setString("wms_shelf_code", params.getString("swh_dev_code")); //容错column_name
        DataRow drSwh = masterDaoHelper.selectOne(sql, p);
        // 检查输送设备是否存在、启用
        if (drSwh == null) {
            String msg = checkHelper.getColumnUndefinedMsg(p, new String[]{"wms_shelf_code"});
            throw new BusinessException(msg);
        }
        // The query does not filter by organisation, so a device of another organisation is found
        // and rejected here with wms.msg.1880.
        if (!drSwh.getString("org_code").equals(params.getString("org_code"))) {
            String message = messageHelper.getAsFormat("wms.msg.1880", drSwh.getString("swh_dev_code"),
                    drSwh.getString("org_code"));
            throw new BusinessException(message);
        }

        // 检查输送设备是否可用
        if (!"y".equals(drSwh.getString("is_valid"))) {
            String msg = checkHelper.getColumnNotEnableMsg(p, new String[]{"wms_shelf_code"});
            throw new BusinessException(msg);
        }
        // 检查输送设备需求编码属性
        if (drSwh.notExistsOrIsEmpty("swh_dmd_code")) {
            // A missing demand code and a demand code with no demand record are told apart. In the
            // second case the left join leaves swh_dmd_type empty.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2327", swhDevCode));
        }
        if (drSwh.notExistsOrIsEmpty("swh_dmd_type")) {
            String msg = checkHelper.getColumnUndefinedMsg(drSwh, new String[]{"swh_dmd_code"});
            throw new BusinessException(msg);
        }
        // 检查设备需求类型
        if (drSwh.getInt("swh_dmd_type") != 4) {
            throw new BusinessException(
                    messageHelper.getAsFormat("wms.msg.1808", swhDevCode, drSwh.getString("swh_dmd_code"),
                            columnMapHelper.getColumnValueName("swh_dmd_type", drSwh.getInt("swh_dmd_type"))));
        }
        // Runs the check helper's bs_swh_dev data checks on the device row before any fields are
        // copied.
        checkHelper.checkData("bs_swh_dev", drSwh, 32769L);
        BsUtils.setColumnCodeAndValueFromRow(params, drSwh, new String[]{"swh_dmd_code", "swhapi_url",
                "swhapi_key", "swh_dmd_brand"});
    }

    /**
     * 调用 wms_swh_dev_api 的测试连接功能
     * @param params
     */
    public void sendCommandOfTestConnect(DataRow params) {
        wmsSwhDevApiService.testConnectForInductShelf(params);
        // The success text is set only if the test call returns without throwing.
        params.setString("test_result", this.messageHelper.get("common.ui.cs.connect.success"));
    }

    /**
     * 清除异常货位信息（批量）
     * @param params
     */
    @Deprecated
    public void clearImsExceptionSave(DataRow params) {
        // The chosen abnormal rows must be present in params as a DataTable.
        checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code", EXPT_STORELOC_TABLE},
                3L);
        DataTable exptStorelocTable = params.getObject(EXPT_STORELOC_TABLE, DataTable.class);

        // Nothing is cleared until the client repeats the call with clear_expt_confirm set to y.
        boolean confirmFlag = params.existsAndNotEmpty("clear_expt_confirm") && "y".equals(params.getString("clear_expt_confirm"));
        if (!confirmFlag) {
            String msg = messageHelper.get("wms.msg.1924");
            throw new ClientConfirmException("clear_expt_confirm", msg);
        }

        int totalCount = exptStorelocTable.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        // Each row is cleared on its own. A failure is logged and counted and does not stop the
        // loop, and only the first three error messages are kept, one per line.
        for (DataRow row : exptStorelocTable.getRows()) {
            try {
                wmsInductShelfCommonService.clearExceptionSingle(params, row);
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;
                if (ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }

        }

        String message="";
        // Example: 5 rows with 2 failures give the error template filled with 5, 3, 2, followed by
        // the two messages. With no failures the plain batch template is used.
        if (ngNum == 0) {
             message = messageHelper
                    .getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper
                    .getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum)
                    + "\n" + errMsg;
        }
        params.setString("message", message);

        // 再一次查询异常货位
        DataTable newExptStorelocTable = this.queryExceptionStoreloc(params)
                .getObject(EXPT_STORELOC_TABLE, DataTable.class);
        // The abnormal locations are queried again, and the number still left is returned as
        // expt_table_size.
        params.setObject("expt_table_size", newExptStorelocTable.size());
    }

    /**
     * 核对货架状态
     * @param params
     * @return
     */
    public DataRow excuteCompareStoreloc(DataRow params) {
        // swh_dmd_brand is read from params too; checkScanInductShelf is what copies it there.
        checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code", COMP_STORELOC_TABLE},
                3L);
        DataTable compStorelocTable = params.getObject(COMP_STORELOC_TABLE, DataTable.class);
        int swhDmdBrand = params.getInt("swh_dmd_brand");

        // Fresh rows are queried from the database, and the client's table is used only to know
        // which locations were selected.
        DataTable newCompStorelocTable = this.queryCompareStoreloc(params)
                .getObject(COMP_STORELOC_TABLE, DataTable.class);
        // 只保留用户所选货位的最新数据，对比结果使用这份数据
        List<String> selStorelocList = compStorelocTable.stream()
                .map(e -> e.getString("store_code") + ":" + e.getString("storeloc_code"))
                .collect(Collectors.toList());
        // Selection is matched on a "store_code:storeloc_code" key, for example "S1:L01". Fresh
        // rows whose key was not selected are dropped, and kept rows stay in the query's layer and
        // location order.
        List<DataRow> dsNewLocList = new ArrayList<>(16);
        for (DataRow row : newCompStorelocTable.getRows()) {
            String key = row.getString("store_code") + ":" + row.getString("storeloc_code");
            if (selStorelocList.contains(key)) {
                dsNewLocList.add(row);
            }
        }

        DataRow result = DataRowImpl.create();

        // 调用 查询货架状态
        DataRow apiRet = wmsSwhDevApiService.queryStorelocStatusForInductShelf(params);
        // The status query is sent for every brand, but its response is only read for brand 4
        // (compareStorelocOfNoc) and brand 5 (compareStorelocOfRuiwei). Other brands keep the
        // query's placeholder stats and a null swh_info.
        if (swhDmdBrand == 4) {
            // noc
            compareStorelocOfNoc(params, dsNewLocList, apiRet);
        } else if (swhDmdBrand == 5) {
            // 睿蔚
            compareStorelocOfRuiwei(params, dsNewLocList, apiRet);
        }

        // 异常货位排到前面展示
        String swhInfo = messageHelper.get("smt.msg.0642");
        // Rows whose swh_info equals the smt.msg.0642 text compare as greater, so every other row
        // moves ahead of them. List.sort is stable, so each group keeps its query order. Example:
        // [normal A, mismatch B, normal C] becomes [B, A, C].
        dsNewLocList.sort(new Comparator<DataRow>() {
            @Override
            public int compare(DataRow o1, DataRow o2) {
                if (swhInfo.equals(o1.getString("swh_info"))
                        && swhInfo.equals(o2.getString("swh_info"))) {
                    return 0;
                } else if (swhInfo.equals(o1.getString("swh_info"))) {
                    return 1;
                } else if (swhInfo.equals(o2.getString("swh_info"))) {
                    return -1;
                }
                return 0;
            }
        });
        // The client's comparison table is emptied and refilled with new row objects built from
        // the compared rows. Unselected locations drop out, so later save calls see only the
        // compared set.
        compStorelocTable.clearRows();
        for (DataRow newLocRow : dsNewLocList) {
            DataRowImpl rowImpl = new DataRowImpl();
            rowImpl.addAll(newLocRow);
            compStorelocTable.add(rowImpl);
        }

        result.setObject(DS_NEW_LOC_LIST, dsNewLocList);
        return result;
    }

    /**
     * Gives fixed stats: the first row gets ims_stat 0 and swh_stat 1, and every later row gets 0
     * and 0. Through getSwhInfo this makes only the first row non-normal.
     */
    private void compareStorelocOfMockTest(DataRow params, List<DataRow> dsNewLocList) {
        int i = 0;
        for (DataRow row : dsNewLocList) {
            int aimsStat = 0;
            int aswhStat = 0;
            if (i == 0) {
                aimsStat = 0;
                aswhStat = 1;
            }
            String swhInfo = getSwhInfo(aimsStat, aswhStat);
            row.setObject("ims_stat", aimsStat);
            row.setObject("swh_stat", aswhStat);
            row.setObject("swh_info", swhInfo);
            i++;
        }
    }

    /**
     * 睿蔚 货架货位状态对比
     * @param params
     * @param dsNewLocList
     */
    private void compareStorelocOfRuiwei(DataRow params, List<DataRow> dsNewLocList, DataRow apiRet) {
        // If the response carries no data list, an empty list is used, so every row keeps swh_stat
        // 0.
        RuiweiQryStorelocRespApiDto respApiDto = apiRet.getObject("response_data", RuiweiQryStorelocRespApiDto.class);
        List<RuiweiSingleInfoApiDto> respDataList = respApiDto.getData();
        if (respDataList == null) {
            respDataList = new ArrayList<>(16);
        }
        for (DataRow row : dsNewLocList) {
            int aimsStat = 0;
            int aswhStat = 0;
            // 当前货位号
            String astorelocCode = row.getString("storeloc_code");
            // ims_stat is 1 when IMS holds an LPN on the location, and 0 otherwise.
            if(row.existsAndNotEmpty("lpn")) {
                aimsStat = 1; // 货位有标签
            }

            // A device entry belongs to a row when its position info equals the row's
            // storeloc_code; only the first such entry is used.
            Optional<RuiweiSingleInfoApiDto> dataOpt = respDataList.stream()
                    .filter(e -> astorelocCode.equals(e.getPositionInfo()))
                    .findFirst();
            if (dataOpt.isPresent()) {
                RuiweiSingleInfoApiDto data = dataOpt.get();
                // A matching reel id gives swh_stat 2, and any other id gives 3. Example: a
                // location with a device entry but no LPN in IMS compares against null and gets 3,
                // so (0,3) is shown as non-normal. A location missing from the response keeps
                // swh_stat 0.
                if (data.getReelId().equals(row.getString("lpn"))) {
                    aswhStat = 2;  // 货位与标签对应，货位正常
                } else {
                    aswhStat = 3; // 货位异常（货位与标签号不对应）
                }
            }
            String swhInfo = getSwhInfo(aimsStat, aswhStat);
            row.setObject("ims_stat", aimsStat);
            row.setObject("swh_stat", aswhStat);
            row.setObject("swh_info", swhInfo);
        }
    }

    /**
     * noc 货架核对货位比较
     * @param params
     * @param dsNewLocList
     */
    private void compareStorelocOfNoc(DataRow params, List<DataRow> dsNewLocList, DataRow apiRet) {
        NocQryStorelocRespApiDto respApiDto = apiRet.getObject("response_data", NocQryStorelocRespApiDto.class);
        // ledAddress holds the device's location numbers as integers, and each row's swh_loc_no is
        // autoboxed to look itself up in it.
        List<Integer> ledAddress = respApiDto.getLedAddress();
        for (DataRow row : dsNewLocList) {
            // noc 判断规则
            // aims_stat = null ：初始化状态
            // aims_stat = 0 : 货位空闲，即货位没有标签
            // aims_stat = 1 : 货位占用，即货位有标签
            // aims_stat = -1 : 货位有标签且 在 noc系统中已经被停用
            // 代码中暂时用不到-1 状态
            int aimsStat = 0;
            // aswh = 1 : noc系统中货位被停用
            // aswh = null ：初始化状态
            // aswh = 0: 货位正常使用
            int aswhStat = 0;
            if(row.existsAndNotEmpty("lpn")) {
                aimsStat = 1; // 货位有标签
            }
            int swhLocNo = row.getInt("swh_loc_no");
            // A location number absent from ledAddress gives swh_stat 1. Example: swh_loc_no 17
            // with an LPN and not in the list gives (1,1), which getSwhInfo treats as normal,
            // while the same number without an LPN gives (0,1), which is not normal.
            if (!ledAddress.contains(swhLocNo)) {
                aswhStat = 1; // noc中停用货位
            }
            String swhInfo = getSwhInfo(aimsStat, aswhStat);
            row.setObject("ims_stat", aimsStat);
            row.setObject("swh_stat", aswhStat);
            row.setObject("swh_info", swhInfo);
        }
    }

    /**
     * Returns the smt.msg.0642 text for (0,0) and for ims_stat 1 with swh_stat 1 or 2. Any other
     * pair joins the texts for in_shelf_ims_stat.<ims>, common.comma and in_shelf_swh_stat.<swh>;
     * for example (1,3) uses in_shelf_ims_stat.1 and in_shelf_swh_stat.3.
     */
    private String getSwhInfo(int aimsStat, int aswhStat) {
        String aswhInfo = null;
        List<Integer> swhStatList = Arrays.asList(1, 2);
        boolean isTrue = (aimsStat == 0 && aswhStat == 0)
                || (aimsStat == 1 && swhStatList.contains(aswhStat));
        if (isTrue) {
            aswhInfo = messageHelper.get("smt.msg.0642");  // '正常'
        } else {
            aswhInfo = messageHelper.get("in_shelf_ims_stat." + aimsStat)
                    + messageHelper.get("common.comma") + messageHelper.get("in_shelf_swh_stat." + aswhStat);
        }
        return aswhInfo;
    }


    /**
     * 核对货位-保存前检查：
     * 核对结果为正常的货位或状态为 -1 的货位不允许初始化，检查通过后需二次确认
     * @param params
     */
    public void checkBeforeCompareStorelocSave(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "swh_dev_code"},
                3L);
        checkHelper.checkParams(params, new String[]{INIT_STORELOC_TABLE, }, 3L);
        DataTable initStorelocTable = params.getObject(INIT_STORELOC_TABLE, DataTable.class);

        for (DataRow row : initStorelocTable.getRows()) {
            // The stats come back from the client as strings. A missing or non-numeric value makes
            // Integer.valueOf throw NumberFormatException. The parsed ints are written back so
            // that sendCleanStorelocSingle can read them with getInt.
            int aimsStat = Integer.valueOf(row.getString("ims_stat"));
            int aswhStat = Integer.valueOf(row.getString("swh_stat"));
            row.setInt("ims_stat", aimsStat);
            row.setInt("swh_stat", aswhStat);
            List<Integer> swhStatList = Arrays.asList(1, 2);
            // Uses the same rule as getSwhInfo: a single row that compares as normal, such as
            // (1,2), aborts the whole check with wms.msg.2322. A row with ims_stat -1 is rejected
            // after it.
            boolean isMtrlTrue = (aimsStat == 0 && aswhStat == 0)
                    || (aimsStat == 1 && swhStatList.contains(aswhStat));
            if (isMtrlTrue) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.2322",
                        row.getString("storeloc_code"),
                        row.getString("swh_info")));
            }
            if (aimsStat == -1) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.2323",
                        row.getString("storeloc_code")));
            }
        }

        // 二次确认
        boolean confirmFlag = params.existsAndNotEmpty("init_storeloc_confirm") && "y".equals(params.getString("init_storeloc_confirm"));
        // The confirmation is asked for only after every row has passed, so the client sees row
        // errors before the prompt.
        if (!confirmFlag) {
            String msg = messageHelper.get("wms.msg.2324");
            throw new ClientConfirmException("init_storeloc_confirm", msg);
        }
    }

    /**
     * 核对货位-保存到数据库
     * @param params
     * @return
     */
    public DataRow compareStorelocSave(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "swh_dev_code"},
                3L);
        checkHelper.checkParams(params, new String[]{INIT_STORELOC_TABLE}, 3L);
        DataTable initStorelocTable = params.getObject(INIT_STORELOC_TABLE, DataTable.class);
        // The comparison table is not in the required-key check, yet changeCompareRetSingle and
        // the loop below read it, so it must already be in params from excuteCompareStoreloc.
        DataTable compStorelocTable = params.getObject(COMP_STORELOC_TABLE, DataTable.class);

        int totalCount = initStorelocTable.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        // The order of steps matters: the device clean runs first, then the IMS initialisation,
        // then the reset of the displayed row. If an earlier step throws, the later steps are
        // skipped for that row and it is counted as failed, so only rows where all steps succeeded
        // show as normal.
        for (DataRow row : initStorelocTable.getRows()) {
            try {
                sendCleanStorelocSingle(params, row);
                wmsInductShelfCommonService.initStorelocSingle(params, row);
                changeCompareRetSingle(params, row);
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;
                if (ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }

        }

        String message="";
        if (ngNum == 0) {
             message = messageHelper
                    .getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper
                    .getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum)
                    + "\n" + errMsg;
        }
        params.setString("message", message);

        // 用于指示核对是否完成
        // 判断核对结果未全部正常，标识为未完成（n- 否）
        // 判断核对结果全部正常，标识为完成（y- 是）
        String isCompareDone = "y";
        // is_compare_done is y only if every row in the comparison table now shows the normal
        // text. Example: three rows, two mismatched and both initialised, give y; if one
        // initialisation failed, its row keeps its old info and the result is n.
        for (DataRow row : compStorelocTable.getRows()) {
            String rightMsg = this.messageHelper.get("smt.msg.0642");  // 正常
            if (!rightMsg.equals(row.getString("swh_info"))) {
                isCompareDone = "n";
            }
        }

        params.setString("is_compare_done", isCompareDone);

        DataRow result = DataRowImpl.create();
        // Every comparison row is returned, not only the initialised ones.
        result.setObject(DS_NEW_LOC_LIST, compStorelocTable.getRows());
        return result;
    }

    /**
     * 重置核对结果数据（还原初始值）
     * @param params
     * @param row
     */
    private void changeCompareRetSingle(DataRow params, DataRow row) {
        // Every comparison row with the same store_code and storeloc_code is reset. The stock and
        // material columns are cleared so it shows as an empty, normal location.
        DataTable compStorelocTable = params.getObject(COMP_STORELOC_TABLE, DataTable.class);
        for (DataRow compRow : compStorelocTable.getRows()) {
            if (compRow.getString("store_code").equals(row.getString("store_code"))
                && compRow.getString("storeloc_code").equals(row.getString("storeloc_code"))) {
                // 货位状态：初始化操作，货位置空，标识空闲
                compRow.setInt("ims_stat", 0); // 0 :货位空闲
                compRow.setInt("swh_stat", 0); // 0: 货位正常使用
                compRow.setInt("swh_loc_stat", 1); // 1- 正常
                compRow.setNull("swh_errmsg"); // 货架货位报错信息
                compRow.setString("swh_info", messageHelper.get("smt.msg.0642")); // 状态信息
                compRow.setNull(new String[]{"lpn", "lpn_qty", "mtrl_code", "mtrl_name", "mtrl_desc"});
            }
        }
    }

    public void sendCleanStorelocSingle(DataRow params, DataRow row) {
        // swh_dmd_brand is read from params; it decides how the clean response is checked below.
        int swhDmdBrand = params.getInt("swh_dmd_brand");
        int swhStat = row.getInt("swh_stat");
        List<Integer> swhStatList = Arrays.asList(1, 2, 3);
        // Only swh_stat 1, 2 or 3 sends a clean command to the device. A row with swh_stat 0 makes
        // no device call and is only initialised in IMS.
        if(swhStatList.contains(swhStat)) {
            DataRow p = DataRowImpl.create();
            // The command gets its own small parameter row with only the organisation, device,
            // location code and location number, plus is_custom_msg set to y.
            BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "swh_dev_code"});
            BsUtils.setColumnCodeAndValueFromRow(p, row, new String[]{"storeloc_code", "swh_loc_no"});
            p.setString("is_custom_msg", "y");
            DataRow apiRet = wmsSwhDevApiService.cleanStorelocForInductShelf(p);
            // A clean rejected by the device (status false for brand 4, non-zero status for brand
            // 5) throws wms.msg.2325 with the device's message, which compareStorelocSave counts
            // as a failure. For other brands the response is not checked.
            if(swhDmdBrand == 4) {
                NocCleanStorelocRespApiDto respApiDto = apiRet.getObject("response_data", NocCleanStorelocRespApiDto.class);
                if (!respApiDto.isStatus()) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.2325",
                            p.getString("storeloc_code"), respApiDto.getMessage()));
                }
            } else if (swhDmdBrand == 5){
                RuiweiCommonRespApiDto respApiDto = apiRet.getObject("response_data", RuiweiCommonRespApiDto.class);
                if (respApiDto.getStatus() != 0) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.2325",
                            p.getString("storeloc_code"), respApiDto.getMsg()));
                }
            }
        }
    }

    /**
     * 清除异常货位信息（批量）[带结果信息返回]
     * @param params
     */
    public DataRow clearExceptionWithResultMsg(DataRow params) {
        // Runs the same confirmed, per-row batch clear as clearImsExceptionSave, but returns the
        // message and the failed rows instead of re-querying the remaining count.
        checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code", EXPT_STORELOC_TABLE},
                3L);
        DataTable exptStorelocTable = params.getObject(EXPT_STORELOC_TABLE, DataTable.class);

        boolean confirmFlag = params.existsAndNotEmpty("clear_expt_confirm") && "y".equals(params.getString("clear_expt_confirm"));
        if (!confirmFlag) {
            String msg = messageHelper.get("wms.msg.1924");
            throw new ClientConfirmException("clear_expt_confirm", msg);
        }
        // 用于单独处理失败的数据
        List<DataRow> failureRowList = new ArrayList<>();
        int totalCount = exptStorelocTable.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        for (DataRow row : exptStorelocTable.getRows()) {
            try {
                wmsInductShelfCommonService.clearExceptionSingle(params, row);
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // Failed rows are kept as the same row objects from the input table, so the caller
                // gets them back unchanged.
                failureRowList.add(row);
                ngNum++;
                if (ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }

        String message="";
        if (ngNum == 0) {
            message = messageHelper
                    .getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper
                    .getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum)
                    + "\n" + errMsg;
        }
        params.setString("message", message);

        DataRow resultRow = DataRowImpl.create();
        resultRow.setObject("result_msg", message);
        resultRow.setObject("failure_row_list", failureRowList);
        return resultRow;
    }


}
