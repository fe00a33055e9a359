/*
 * Runs a light test on a smart storage device and records which colours are in use.
 * checkBeforeSave checks the organisation, then either one storage location (test_extent 4) or a
 * whole shelf device, then the chosen colour when lighting. The location and shelf checks load the
 * device and its model, require model type 1, and write store_code, ds_swh_row, swh_dmd_code and
 * colour_row back into the shared params row. testUpOrOffLight and saveLightShelf later read those
 * values. testUpOrOffLight calls the device API to switch lights off when test_items is 2 and on
 * otherwise. saveLightShelf must run after the checks on the same params; the colour usage it
 * records or clears is what getSwhColour later excludes.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 快速测试灯柜Service类
 *
 */
public class WmsLightShelfTestService extends BaseService {

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private WmsSmartstoreUnLockCommonService wmsSmartstoreUnLockCommonService;

    /**
     * Turns a swh_dmd_type value into its display name for the wrong-model-type error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Device API that testUpOrOffLight uses to switch lights on or off for one location or a list
     * of locations.
     */
    @Autowired
    private WmsSwhDevApiService wmsSwhDevService;

    /**
     * checkStepStoreloc
     * <p>业务说明：检查库位
     *
     */
    public void checkStepStoreloc(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "storeloc_code",}, 5L);
        // 据货位编码+机构编码获取库位信息
        String storelocSql = "select store_code,storeloc_code,swh_dev_code,org_code,is_swh_loc,is_valid from bs_storeloc "
                + "where org_code=:org_code and storeloc_code = :storeloc_code";
        DataTable storelocTable = masterDaoHelper.select(storelocSql, params);
        BusinessAssertion.isFalse(storelocTable.isEmpty(), checkHelper.getColumnUndefinedMsg(params, new String[]{"storeloc_code", "org_code",}));
        // The organisation and location code pair must match exactly one row; two or more matches
        // are rejected rather than using the first one.
        if (storelocTable.size() >= 2) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1517", new Object[]{params.getString("storeloc_code"), params.getString("org_code")}));
        }
        DataRow bsStorelocRow = storelocTable.get(0);
        // Only the literal "n" blocks here; any other value, including null, passes this check and
        // the device-location check below.
        if ("n".equals(bsStorelocRow.getString("is_valid"))) {
            throw new BusinessException(
                    messageHelper.getAsFormat("common.multi.column.not.enabled", new Object[]{checkHelper.getColumnNameAndValue(bsStorelocRow, new String[]{"org_code", "store_code", "storeloc_code",})}));
        }
        if ("n".equals(bsStorelocRow.getString("is_swh_loc"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1519", new Object[]{bsStorelocRow.getString("storeloc_code"), bsStorelocRow.getString("org_code"),
                    bsStorelocRow.getString("store_code"),}));
        }
        // A location whose device code column is present but blank has no device to test, so the
        // device lookup below would have nothing to match.
        if (bsStorelocRow.existsAndIsEmpty("swh_dev_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1520", new Object[]{bsStorelocRow.getString("org_code"), bsStorelocRow.getString("store_code"),
                    bsStorelocRow.getString("storeloc_code"),}));
        }
        // 存放设备
        String dsSwhSql = " select a.swh_dev_code,a.swh_dmd_code,b.swh_dmd_type,a.swhapi_url,a.swhapi_key,bs.store_code from bs_swh_dev a "
                + "left join bs_swh_dmd b on a.swh_dmd_code = b.swh_dmd_code  left join bs_storeloc bs "
                + "on bs.swh_dev_code = a.swh_dev_code and bs.org_code = a.org_code where a.swh_dev_code = :swh_dev_code ";
        DataRow dsParam = DataRowImpl.create();
        dsParam.setString("swh_dev_code", bsStorelocRow.getString("swh_dev_code"));
        // A null result means the location's device code has no bs_swh_dev row.
        DataRow dsSwhRow = masterDaoHelper.selectOne(dsSwhSql, dsParam);
        if (dsSwhRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1800", new Object[]{bsStorelocRow.getString("storeloc_code"), bsStorelocRow.getString("swh_dev_code"),}));
        }
        if (dsSwhRow.existsAndIsEmpty("swh_dmd_type")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1806", new Object[]{bsStorelocRow.getString("storeloc_code"), dsSwhRow.getString("swh_dmd_code"),}));
        }
        // Only model type 1 may be tested; any other type is reported with its display name, not
        // its number.
        if (1 != dsSwhRow.getInt("swh_dmd_type")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1801",
                    new Object[]{bsStorelocRow.getString("storeloc_code"), dsSwhRow.getString("swh_dmd_code"), columnMapHelper.getColumnValueName("swh_dmd_type", dsSwhRow.getInt("swh_dmd_type")),}));
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("aswh_dmd_code", dsSwhRow.getString("swh_dmd_code"));
        // getSwhColour returns only valid colours of this model that are not already in use, so an
        // empty table means none are set up or all are taken.
        DataTable colourDataTable = getSwhColour(checkParams);
        if (colourDataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1802", new Object[]{bsStorelocRow.getString("storeloc_code"), dsSwhRow.getString("swh_dmd_code")}));
        }
        // Colour class 1 is the colour used to switch lights off; it is required only when
        // test_items is 2, the switch-off test.
        boolean isOffExit = colourDataTable.stream().anyMatch(row -> row.getInt("swh_colour_cls") == 1);
        if (!isOffExit) {
            if (2 == params.getInt("test_items")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1803", new Object[]{bsStorelocRow.getString("storeloc_code"), dsSwhRow.getString("swh_dmd_code")}));
            }
        }
        // These values must be set before the light test below: testUpOrOffLight reads store_code
        // and swh_colour_code, and saveLightShelf reads ds_swh_row.
        params.setObject("store_code", bsStorelocRow.getString("store_code"));
        params.setObject("ds_swh_row", dsSwhRow);
        params.setObject("swh_dmd_code", dsSwhRow.getString("swh_dmd_code"));
        params.setObject("colour_row", colourDataTable.getRows());
        if (2 == params.getInt("test_items")) {
            // get() cannot fail here, because the check above has already thrown when test_items
            // is 2 and no class-1 colour exists.
            Optional<DataRowImpl> offRow = colourDataTable.stream().filter(row -> row.getInt("swh_colour_cls") == 1).findFirst();
            params.setString("swh_colour_code", offRow.get().getString("swh_colour_code"));
            // 测试灯柜
            testUpOrOffLight(params);
        }
    }

    /**
     * checkStepOrgCode
     * <p>业务说明：检查机构
     *
     */
    public void checkStepOrgCode(DataRow params) {
        checkHelper.checkData("ims_org", params, 3L);
    }

    /**
     * checkStepShelf
     * <p>业务说明：检查料架
     *
     */
    public void checkStepShelf(DataRow params) {
        String orgCode = params.getString("org_code");
        String swhDevCode = params.getString("swh_dev_code");
        // 根据料架编码，查询关联的仓库设备信息
        String dsSwhSql = " select a.swh_dev_code,a.swh_dmd_code,b.swh_dmd_type,a.swhapi_url,a.swhapi_key,a.org_code,bs.store_code from bs_swh_dev a "
                + "left join bs_swh_dmd b on a.swh_dmd_code = b.swh_dmd_code  left join bs_storeloc bs "
                + "on bs.swh_dev_code = a.swh_dev_code and bs.org_code = a.org_code where a.swh_dev_code = :swh_dev_code ";
        DataRow dsParam = DataRowImpl.create();
        dsParam.setString("swh_dev_code", swhDevCode);
        // Same device query as the location path, but it also returns org_code so the device's
        // organisation can be compared with the caller's.
        DataRow dsSwhRow = masterDaoHelper.selectOne(dsSwhSql, dsParam);
        if (dsSwhRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1804", new Object[]{swhDevCode}));
        }
        // 料架与仓库设备不在同机构中，不能进行操作
        if (!orgCode.equals(dsSwhRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1805", new Object[]{swhDevCode, dsSwhRow.getString("org_code")}));
        }
        if (dsSwhRow.existsAndIsEmpty("swh_dmd_type")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1807", new Object[]{swhDevCode, dsSwhRow.getString("swh_dmd_code")}));
        }
        if (1 != dsSwhRow.getInt("swh_dmd_type")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1808",
                    new Object[]{swhDevCode, dsSwhRow.getString("swh_dmd_code"), columnMapHelper.getColumnValueName("swh_dmd_type", dsSwhRow.getInt("swh_dmd_type")),}));
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("aswh_dmd_code", dsSwhRow.getString("swh_dmd_code"));
        // 根据料架编码，从仓库设备信息获取仓库需求编码，在根据仓库需求编码+数据有效性，从仓库颜色配置信息中获取指定配置信息
        DataTable colourDataTable = getSwhColour(checkParams);
        if (colourDataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1809", new Object[]{swhDevCode, dsSwhRow.getString("swh_dmd_code")}));
        }
        boolean isOffExit = colourDataTable.stream().anyMatch(row -> row.getInt("swh_colour_cls") == 1);
        if (!isOffExit) {
            if (2 == params.getInt("test_items")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1810", new Object[]{swhDevCode, dsSwhRow.getString("swh_dmd_code")}));
            }
        }
        // Unlike the location path, store_code comes from the left-joined bs_storeloc row, so it
        // is null when the device has no location in its own organisation.
        params.setObject("store_code", dsSwhRow.getString("store_code"));
        params.setObject("ds_swh_row", dsSwhRow);
        params.setObject("swh_dmd_code", dsSwhRow.getString("swh_dmd_code"));
        params.setObject("colour_row", colourDataTable.getRows());
        if (2 == params.getInt("test_items")) {
            Optional<DataRowImpl> offRow = colourDataTable.stream().filter(row -> row.getInt("swh_colour_cls") == 1).findFirst();
            params.setString("swh_colour_code", offRow.get().getString("swh_colour_code"));
            // 测试灯柜
            testUpOrOffLight(params);
        }
    }

    /**
     * checkStepColour
     * <p>业务说明：检查颜色
     *
     */
    public void checkStepColour(DataRow params) {
        // 所有指示灯配置中，根据灯颜色表主键，获取指定配置信息，不存在报错，提示：【#{灯颜色}】的灯颜色指定信息不存在！
        DataRow colorRow = checkHelper.checkData("bs_swh_colour", params, 9L);
        // Only the name is copied; testUpOrOffLight reads swh_colour_code straight from params, so
        // the caller must supply it.
        params.setString("swh_colour_name", colorRow.getString("swh_colour_name"));
        // 测试灯柜
        testUpOrOffLight(params);
    }

    /**
     * saveLightShelf
     * <p>业务说明：保存灯柜
     *
     */
    @MasterTransactional
    public void saveLightShelf(DataRow params) {
        // ds_swh_row exists only after checkStepStoreloc or checkStepShelf has run on these same
        // params, so checkBeforeSave must be called first.
        DataRow dsSwhRow = params.getObject("ds_swh_row", DataRow.class);
        int items = params.getInt("test_items");
        // 测试范围
        int extent = params.getInt("test_extent");
        // Only test_extent 1, the unfiltered whole-device range, persists anything; other extents
        // only exercise the lights.
        if (items == 1) {
            // 点亮指示灯，新增仓库颜色使用记录信息
            if (extent == 1) {
                DataRow addRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(addRow, dsSwhRow, new String[]{"swh_dev_code", "swh_dmd_code",});
                addRow.setString("swh_colour_code", params.getString("swh_colour_code"));
                addRow.setString("is_flash", "n");
                // Each lighting inserts a new usage row with a fresh id, so getSwhColour stops
                // offering this colour for the model.
                addRow.setString("swh_colour_use_id", uuidHelper.next());
                masterDaoHelper.insertTable("bs_swh_colour_use", addRow);
            }
        } else {
            // 熄灭指示灯，删除该仓库需求的颜色使用记录信息
            if (extent == 1) {
                // Deletes every usage row of the model, not just one colour, so all its valid
                // colours become available again.
                String sql = " delete from bs_swh_colour_use where swh_dmd_code = :swh_dmd_code";
                DataRow sqlParam = DataRowImpl.create();
                sqlParam.setObject("swh_dmd_code", dsSwhRow.getObject("swh_dmd_code"));
                masterDaoHelper.update(sql, sqlParam);
            }
        }
    }

    /**
     * Returns colours of the model passed as aswh_dmd_code whose is_valid is "y" and that have no
     * bs_swh_colour_use row with the same model and colour code; the subquery needs both codes to
     * match.
     */
    public DataTable getSwhColour(DataRow params) {
        String sql = " select a.swh_colour_code,a.swh_colour_name,a.swh_colour_cls from bs_swh_colour a "
                + "where a.swh_dmd_code=:aswh_dmd_code and a.is_valid =:is_valid and not exists( "
                + "select 1 from bs_swh_colour_use x where a.swh_dmd_code = x.swh_dmd_code and a.swh_colour_code = x.swh_colour_code) ";
        DataRow selectParam = DataRowImpl.create();
        selectParam.setString("aswh_dmd_code", params.getString("aswh_dmd_code"));
        selectParam.setString("is_valid", "y");
        return masterDaoHelper.select(sql, selectParam);
    }

    /**
     * checkBeforeSave
     * <p>业务说明：保存前检查
     *
     */
    public void checkBeforeSave(DataRow params) {
        // 先做基础检查
        this.checkStepOrgCode(params);
        int items = params.getInt("test_items");
        // 测试范围
        if (4 == params.getInt("test_extent")) {
            this.checkStepStoreloc(params);
        } else {
            this.checkStepShelf(params);
        }
        // With test_items 1 the light is tested in checkStepColour using the caller's colour; with
        // 2 the location or shelf step has already tested using the off colour. Each call
        // therefore tests the lights at most once.
        if (items == 1) {
            this.checkStepColour(params);
        }
    }

    /**
     * testUpOrOffLight
     * <p>业务说明：测试灯柜
     *
     */
    private void testUpOrOffLight(DataRow params) {
        int extent = params.getInt("test_extent");
        DataRow lightRow = DataRowImpl.create();
        // store_code and swh_colour_code are placed in params by the check steps, so this method
        // relies on them having run first.
        BsUtils.setColumnCodeAndValueFromRow(lightRow, params, new String[]{"org_code", "store_code", "swh_colour_code",});
        if (extent == 4) {
            // 根据以下参数找到指定的仓库设备和货位信息
            BsUtils.setColumnCodeAndValueFromRow(lightRow, params, new String[]{"storeloc_code",});
            if (2 == params.getInt("test_items")) {
                wmsSwhDevService.lightOffShelfStorelocOne(lightRow);
            } else {
                // 点亮指示灯
                wmsSwhDevService.lightOnShelfStorelocOne(lightRow);
            }
        } else {
            // The base query takes every location of the device in the given organisation and
            // store; extents 2 and 3 then narrow it by whether stock exists.
            StringBuilder sql = new StringBuilder(
                    " select a.swh_dev_code,a.storeloc_code from bs_storeloc a left join bs_lpn_stock b on a.org_code = b.org_code and a.store_code = b.store_code and a.storeloc_code = b.storeloc_code\n"
                            + " where a.org_code=:org_code\n" + " and a.store_code=:store_code\n" + " and a.swh_dev_code = :swh_dev_code\n");
            DataRow selectParam = DataRowImpl.create();
            // 根据以下参数找到指定的货位，货位信息，以及货位在库存表的关联库存信息。
            BsUtils.setColumnCodeAndValueFromRow(selectParam, params, new String[]{"org_code", "store_code", "swh_dev_code",});
            if (extent == 2) {
                // 只取存在库存信息的货位
                sql.append("and exists(select 1 from bs_lpn_stock x where x.org_code=a.org_code and a.store_code=x.store_code and x.storeloc_code = b.storeloc_code)\n");
            } else if (extent == 3) {
                // 只取不存在库存信息的货位
                sql.append("and not exists(select 1 from bs_lpn_stock x where x.org_code=a.org_code and a.store_code=x.store_code and x.storeloc_code = b.storeloc_code)\n");
            }
            // Each row carries swh_dev_code and storeloc_code, and the whole table is handed to
            // the device API as storeloc_codes.
            DataTable storelocTable = masterDaoHelper.select(sql.toString(), selectParam);
            // When no location matches, no device call is made and the step ends without an error.
            if (storelocTable.isNotEmpty()) {
                lightRow.setObject("storeloc_codes", storelocTable);
                if (2 == params.getInt("test_items")) {
                    wmsSwhDevService.lightOffShelfStorelocs(lightRow);
                } else {
                    wmsSwhDevService.lightOnShelfStorelocs(lightRow);
                }
            }
        }
    }
}
