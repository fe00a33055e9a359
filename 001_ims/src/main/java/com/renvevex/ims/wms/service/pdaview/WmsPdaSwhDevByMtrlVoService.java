/*
 * Builds the PDA page descriptions for a multi-step scanning workflow. saveCommonByMtrl reads the
 * current and next step names from params and routes to one of the getPdaHtmlVoBy* builders. Each
 * builder puts form, table, info and button components into a PdaHtmlVo, records the step
 * transition, and writes it into result through PdaUtils.convertToStepVueJsonObj. Checks,
 * recommendations, lock info and table data come from the service returned by getBaseService, and
 * LPN locking from getWmsLockLpnRecThreadInterface. params is shared mutable state: steps remove
 * keys, refreshMpInfos writes rec_* values and reads the "_recommend_result_" row, and
 * saveCommonByMtrl removes that row before returning.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByMnOtherService;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Description PDA按物流名称操作的页面构建服务
 */
public class WmsPdaSwhDevByMtrlVoService extends BaseService {
    /**
     * Key of the material detail table. getPdaHtmlVoByStepSelectMtrlTable uses it to name the
     * table component, refreshMpInfos reads a DataTable under this key from params, and
     * getPdaHtmlVoByEndToStep passes it as the table to refresh.
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";
    /**
     * Name of the recommendation table component; only getPdaHtmlVoByStepShowRecommendTable uses
     * it.
     */
    private static final String RECOMMEND_DT_TABLE = "recommend_dt_table";
    /**
     * Key of the LPN stock table. When params carries it, refreshMpInfos lets the first row's
     * mtrl_code override the one from the material table.
     */
    protected static final String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";

    /**
     * Translates coded column values into display names: in addInfo, for the "ctu" option label,
     * and for the pmn_type name in getMnMpSuccessMsg.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    /**
     * Decides through isUsedCtuShelfByStrategy whether the CTU shelf strategy applies. That
     * decision gates the lock info lines, the "ctu" out-way option and the select_mn_out_way
     * button on the scan page.
     */
    @Autowired
    protected WmsStrategyService wmsStrategyService;
    /**
     * Lock service handed out by getWmsLockLpnRecThreadInterface.
     */
    @Autowired
    protected WmsLockLpnRecThreadByMnOtherService wmsLockLpnRecThreadByMnOtherService;
    /**
     * Hook target for customising the material table component. It is called only from
     * wmsGetMtrlMpTableComponentApi, and only when pmn_type maps to a source number.
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * Supplies the service behind every step check, getRecommendOne, getTowerAndLightLockInfo and
     * the two data getters at the end of the class. Each of those paths dereferences the returned
     * object directly, so it has to be non-null whenever they run.
     */
    protected WmsSwhDevByLpnService getBaseService() {
        return null;
    }

    /**
     * Returns the injected lock service. saveCommonByMtrl calls lockLpnByRecommend on it only when
     * the pickdesk check has set is_run_lock_lpn.
     */
    protected WmsLockLpnRecThreadInterface getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByMnOtherService;
    }

    /**
     * 按当前步骤和下一步骤构建PDA页面
     */
    public DataRow saveCommonByMtrl(final DataRow params, final DataRow result) {
        // Both step names come from params. currentStep selects the case, and nextStep chooses the
        // branch within a case. A null currentStep makes the string switch throw
        // NullPointerException. Unknown names fall to the default case, which throws
        // BusinessException with both names in the message.
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        switch (currentStep) {
            // On the out-way page, a next step of scan_code means going back to scanning. Any
            // other next step validates the chosen out-way and then builds the page for that
            // out-way.
            case "select_mn_out_way":
                if ("scan_code".equals(nextStep)) {
                    // Dropping mn_out_way means the scan page and any later out-way selection
                    // start without the earlier choice.
                    params.remove("mn_out_way");
                    getPdaHtmlVoByStepScanCode(params, result);
                } else {
                    // The check runs before any page building, so a rejected out-way throws and no
                    // page is produced.
                    getBaseService().checkStepSelectMnOutWayByMtrl(params);
                    getPdaHtmlVoByStepSelectMnOutWayNext(params, result);
                }
                break;
            // After an extension LPN is entered, it is checked and the scan page is rebuilt.
            // showOrHideExtLpnInfo then shows the scanned ext_lpn in the scan info area.
            case "scan_ext_lpn":
                getBaseService().checkStepScanExtLpnByMtrl(params);
                getPdaHtmlVoByStepScanCode(params, result);
                break;
            // Only two transitions leave the scan page through this method: to the out-way choice
            // or to extension LPN scanning. Any other nextStep is rejected.
            case "scan_code":
                if ("select_mn_out_way".equals(nextStep)) {
                    getPdaHtmlVoByStepSelectMnOutWay(params, result);
                } else if ("scan_ext_lpn".equals(nextStep)) {
                    getPdaHtmlVoByStepScanExtLpn(params, result);
                } else {
                    throw new BusinessException("功能VoService中，未定义currentStep=" + currentStep + "并且nextStep=" + nextStep + "的情况");
                }
                break;
            // From the pickdesk page the user can jump to extension LPN scanning. Otherwise the
            // pickdesk code is validated, locking may run, and the scan page follows.
            case "scan_pickdesk_code":
                if ("scan_ext_lpn".equals(nextStep)) {
                    // 显示扫描扩展LPN页面
                    getPdaHtmlVoByStepScanExtLpn(params, result);
                } else {
                    // The flag is cleared first so that only a value set by this call's
                    // checkStepScanPickdeskCode can trigger locking. A flag left in params by an
                    // earlier request would otherwise lock again.
                    params.remove("is_run_lock_lpn");
                    getBaseService().checkStepScanPickdeskCode(params);
                    // Locking happens only when the check asked for it. The second check then runs
                    // against the state after locking, before the scan page is built.
                    if (params.existsAndNotEmpty("is_run_lock_lpn")) {
                        getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
                        // 锁定后重新检查拣货台
                        getBaseService().checkStepScanPickdeskCode(params);
                    }
                    // The scan page calls refreshMpInfos, which fetches the recommendation into
                    // params under "_recommend_result_".
                    getPdaHtmlVoByStepScanCode(params, result);
                }
                break;
            default:
                throw new BusinessException("功能VoService中，未定义currentStep=" + currentStep + "并且nextStep=" + nextStep + "的情况");
        }
        // 删除推荐LPN的中间变量
        params.remove("_recommend_result_");
        // The recommendation row was removed just above, so a later request does not reuse it. An
        // exception thrown inside the switch skips that removal.
        return result;
    }

    /**
     * Routes on the chosen mn_out_way. Only "ctu" is handled, and it leads to pickdesk scanning;
     * every other value throws BusinessException naming it. is_run_lock_lpn is removed so that the
     * pickdesk step starts without a lock request.
     */
    private void getPdaHtmlVoByStepSelectMnOutWayNext(DataRow params, DataRow result) {
        // 移除是否运行分配和锁定LPN
        params.remove("is_run_lock_lpn");
        switch (params.getString("mn_out_way")) {
            case "ctu":
                getPdaHtmlVoByStepScanPickdeskCode(params, result);
                break;
            default:
                throw new BusinessException("不支持当前出库方式：" + params.getString("mn_out_way"));
        }
    }

    /**
     * Builds a page with a single required pickdesk_code text box that submits on Enter. There are
     * no info or table components. The step model records the request's current step,
     * scan_pickdesk_code, and the step names scan_lpn and select_mtrl_table.
     */
    private void getPdaHtmlVoByStepScanPickdeskCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.pickdesk_code")}))
                        .setName("pickdesk_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置步骤
        String currentStep = "scan_pickdesk_code";
        // setMpCommonButtonComponent reads the current step from the step model, so addStep has to
        // come before it. For scan_pickdesk_code it shows only returnButton and lastButton.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        // 设置按钮
        setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds a page holding only the LPN stock table, with its rows loaded from tableUrl. lpn_id
     * is the only column passed "y" as the second addColModel argument;
     * getPdaHtmlVoByStepSelectMtrlTable fills that same argument from its hideMainCode flag. The
     * table is marked setNullTableNotToNext "y" and given the wms.msg.0050 empty-data message, as
     * the recommendation table is.
     */
    protected void getPdaHtmlVoByStepSelectLpnStockTable(final DataRow params, final DataRow result, final String tableUrl) {
        TableComponent roMtrlDtTable = new TableComponentHandler()
                .build()
                .setName(BS_LPN_STOCK_TABLE)
                .addColModel("lpn_id", "y", null, null)
                .addColModel("store_code", "n", null, null)
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("lpn_qty", "n", null, null)
                .addColModel("lotno", "n", null, null)
                .addColModel("sku_code", "n", null, null)
                .addColModel("sku_name", "n", null, null)
                .addColModel("fifo_date", "n", null, null)
                .setNullTableNotToNext("y")
                .setNullDataMessage(messageHelper.get("wms.msg.0050"))
                .setUrl(tableUrl);
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置步骤
        String currentStep = "select_lpn_stock_table";
        // From this table the page records scan_select_out_qty and scan_code as the other step
        // names. The buttons shown are lastButton and nextButton.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_select_out_qty", "scan_code");
        vo.addTableComponent(roMtrlDtTable);
        // 设置按钮
        setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the material selection page: a non-scan form with a show_all checkbox, plus the
     * material detail table loaded from tableUrl. mn_qty, out_qty, sub_qty and over_qty use column
     * labels from the bs_mn_mtrl_* message keys. sku_code and lotno get the same "y" flag that the
     * main_code column gets when it is hidden.
     */
    protected void getPdaHtmlVoByStepSelectMtrlTable(final DataRow params, final DataRow result, final String tableUrl) {
        // 复选框
        FormComponent formComponent = new FormComponentHandler().build()
                .setName(PdaConstants.PDA_FORM)
                .setScanForm("n")
                .addComponent(new CheckBoxComponentHandler()
                        .build()
                        .setLabel("")
                        .setName("show_all")
                        .setTrigger("click")
                        .addParams("y", messageHelper.get("common.ui.pda.showsuccessmtrl"))
                );
        // 按单据类型隐藏主物流名称
        String hideMainCode = "n";
        // The three ifs all set the same flag. pmn_type 2, 3 or 6 gives "y", and so main_code is
        // flagged. Any other value, or a missing or empty pmn_type, leaves "n". For example,
        // pmn_type 4 keeps main_code shown.
        if (params.existsAndNotEmpty("pmn_type")) {
            int pmnType = params.getInt("pmn_type");
            if (2 == pmnType) {
                hideMainCode = "y";
            }
            if (6 == pmnType) {
                hideMainCode = "y";
            }
            if (3 == pmnType) {
                hideMainCode = "y";
            }
        }
        // 表格
        TableComponent roMtrlDtTable = new TableComponentHandler().build()
                .setName(WMS_MN_MTRL_DT_TABLE)
                .setLabel(messageHelper.get("wms.msg.0469"))
                .addColModel("mtrl_code", "n", null, null)
                .addColModel("main_code", hideMainCode, null, null)
                .addColModel("mn_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_mn_qty"))
                .addColModel("out_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_out_qty"))
                .addColModel("sub_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_sub_qty"))
                .addColModel("over_qty", "n", null, null, messageHelper.getColumn("bs_mn_mtrl_over_qty"))
                .addColModel("storeloc_code", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null)
                .addColModel("sku_code", "y", null, null)
                .addColModel("lotno", "y", null, null)
                .setUrl(tableUrl);
        // The hook runs after every column and the URL are set, so it receives the fully
        // configured table before the vo takes it.
        wmsGetMtrlMpTableComponentApi(params, roMtrlDtTable);
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置步骤
        String currentStep = "select_mtrl_table";
        // setMpCommonButtonComponent shows select_bill, nextButton, refreshButton and
        // recommendButton for select_mtrl_table.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "select_mn_out_way", "select_bill");
        vo.setFormComponent(formComponent);
        vo.addTableComponent(roMtrlDtTable);
        // 设置按钮
        setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Runs the custom table hook only when pmn_type maps to a source number. With no mapping it
     * returns at once. Otherwise checkHelper.checkCustomInterfaceCall wraps the intercept call,
     * which receives params, the table and the mapped number.
     */
    protected void wmsGetMtrlMpTableComponentApi(DataRow params, TableComponent tableComponent) {
        Integer mtrlMpTableSrc = getMtrlMpTableSrc(params);
        if (mtrlMpTableSrc == null) {
            return;
        }
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsGetMtrlMpTableComponentApi(params, tableComponent, mtrlMpTableSrc));
    }

    /**
     * Maps pmn_type to a source number. Values 1 to 6 become 13 to 18, and 11 becomes 19; for
     * example, pmn_type 4 gives 16. Any other value, or a pmn_type that is absent or null, yields
     * null, and wmsGetMtrlMpTableComponentApi then skips the hook.
     */
    private Integer getMtrlMpTableSrc(DataRow params) {
        Integer mtrlMpTableSrc = null;
        if (params.existsAndNotNull("pmn_type")) {
            switch (params.getInt("pmn_type")) {
                case 1:
                    mtrlMpTableSrc = 13;
                    break;
                case 2:
                    mtrlMpTableSrc = 14;
                    break;
                case 3:
                    mtrlMpTableSrc = 15;
                    break;
                case 4:
                    mtrlMpTableSrc = 16;
                    break;
                case 5:
                    mtrlMpTableSrc = 17;
                    break;
                case 6:
                    mtrlMpTableSrc = 18;
                    break;
                case 11:
                    mtrlMpTableSrc = 19;
                    break;
                default:
                    break;
            }
        }
        return mtrlMpTableSrc;
    }

    /**
     * Builds the recommendation page: one table with a fixed column list loaded from url, and no
     * form. The table uses the same empty-data settings as the LPN stock table.
     */
    protected void getPdaHtmlVoByStepShowRecommendTable(final DataRow params, final DataRow result, final String url) {
        // 推荐的表格
        TableComponent roMtrlDtTable = new TableComponentHandler()
                .build()
                .setName(RECOMMEND_DT_TABLE)
                .setLabel(messageHelper.get("common.ui.pda.recommendmtrl"))
                .addColModelsList(new String[]{"mtrl_code", "lpn_qty", "storeloc_code",
                        "storerack_code", "storesub_code", "store_code", "lotno", "sku_code", "sku_name", "mtrl_name", "mtrl_desc"})
                .setNullTableNotToNext("y")
                .setNullDataMessage(messageHelper.get("wms.msg.0050"))
                .setUrl(url);
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置步骤
        String currentStep = "show_recommend_table";
        // show_recommend_table is passed as both the second and the third step name. For this step
        // only returnButton and refreshButton are shown.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
        vo.addTableComponent(roMtrlDtTable);
        // 设置按钮
        setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the main scan page: a required scan_code text box that submits on Enter, plus the
     * three info areas that refreshMpInfos produces. Several routes lead here, such as from the
     * out-way choice, from extension LPN entry and after pickdesk validation.
     */
    protected void getPdaHtmlVoByStepScanCode(final DataRow params, final DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // 扫码文本框
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("wms.msg.0319")}))
                        .setName("scan_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );
        // 刷新PDA信息区域内容
        refreshMpInfos(params, vo);
        // 设置步骤
        String currentStep = "scan_code";
        // The step names recorded from here are select_lpn_stock_table and select_mtrl_table. The
        // scan_code button list may add select_mn_out_way under the CTU shelf strategy.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "select_lpn_stock_table", "select_mtrl_table");
        vo.setFormComponent(formComponent);
        // 设置按钮
        setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Fills three info areas on vo: scanInfo, recInfo and a per-pmn_type detail area. The
     * displayed mtrl_code is taken with rising priority from params mtrl_code, the first row of
     * the material table, the first row of the LPN stock table, and the cache component's selected
     * row. getRecommendOne has to leave a DataRow under "_recommend_result_" in params. The
     * totals, rec_data and main_infos all come from that row without null checks.
     */
    private void refreshMpInfos(DataRow params, PdaHtmlVo vo) {
        // 初始化物流名称编号
        String thisMtrlCode = params.getString("mtrl_code");
        // The material table is read without an exists check, unlike the stock table below, and
        // only its first row is consulted.
        DataTable selectMtrlDtTable = params.getObject(WMS_MN_MTRL_DT_TABLE, DataTable.class);
        if (selectMtrlDtTable.isNotEmpty()) {
            thisMtrlCode = selectMtrlDtTable.get(0).getString("mtrl_code");
        }
        // The stock table is optional. When it is present and non-empty, its first row overrides
        // the code taken from the material table.
        if (params.exists(BS_LPN_STOCK_TABLE)) {
            selectMtrlDtTable = params.getObject(BS_LPN_STOCK_TABLE, DataTable.class);
            if (selectMtrlDtTable.isNotEmpty()) {
                thisMtrlCode = selectMtrlDtTable.get(0).getString("mtrl_code");
            }
        }
        // pmn_type is read once here and decides which extra scan lines appear below. Its value
        // also drives setMpInfoComponentByPmnType.
        int pmnType = params.getInt("pmn_type");
        // 缓存中有选中行
        if (vo.getCacheComponent() != null && vo.getCacheComponent().getSelectRow() != null) {
            // 取当前选中行的数据，放入到params中
            DataRow selectMtrlDtRow = vo.getCacheComponent().getSelectRow();
            params.setString("rec_mtrl_code", selectMtrlDtRow.getString("mtrl_code"));
            params.setString("rec_main_code", selectMtrlDtRow.getString("main_code"));
            // rec_rma_code gets a blank string in place of a null rma_code. check_rma_code and
            // rma_code take getString's result directly.
            if (selectMtrlDtRow.exists("rma_code")) {
                params.setObject("rec_rma_code", getStringOrDefaultBlank(selectMtrlDtRow, "rma_code"));
                // 表格里可能带出RMA单号，放入检测RMA单号中
                params.setString("check_rma_code", selectMtrlDtRow.getString("rma_code"));
                // 在页面显示出来
                params.setString("rma_code", selectMtrlDtRow.getString("rma_code"));
            }
            if (selectMtrlDtRow.exists("so_code")) {
                // so单号放入到params中
                params.setObject("so_code", selectMtrlDtRow.getObject("so_code"));
            }
            // The cached selected row has the last word on the displayed mtrl_code.
            thisMtrlCode = selectMtrlDtRow.getString("mtrl_code");
        }
        // Must run before the read of "_recommend_result_" below, since that row is produced from
        // the params as they stand at this point, rec_* values included.
        getBaseService().getRecommendOne(params);
        // 信息区
        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo");
        // rec is dereferenced below without a null check, so the recommendation call has to store
        // a row here on every path.
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        // 添加塔和轻货架锁定的LPN信息
        addTowerAndLightLockInfo(scanInfoComponent, params);
        // 添加组织
        addInfo(scanInfoComponent, params, "org_code");
        // 添加单号
        addInfo(scanInfoComponent, params, "pmn_code");
        // 添加收货仓点确认信息
        if (5 == pmnType && params.existsAndNotEmpty("pmn_io_type")) {
            // inc_store_code is the last entry added, so setLastInfoHide hides it when it is
            // empty. pmn_io_type stays visible.
            addInfo(scanInfoComponent, params, "pmn_io_type");
            addInfo(scanInfoComponent, params, "inc_store_code");
            scanInfoComponent.setLastInfoHide(params.existsAndNotEmpty("inc_store_code") ? "n" : "y");
        }
        // 补货回供应商
        if (4 == pmnType) {
            // 供应商编码
            addInfo(scanInfoComponent, params, "sup_code");
            // 供应商名称
            addInfo(scanInfoComponent, params, "sup_name");
        }
        // 成品出货
        if (11 == pmnType) {
            // The initial empty row is replaced in both branches. so_code and rma_code come from
            // the recommendation's rec_data when it is present. Otherwise they come from params,
            // where the selected-row branch may have put them.
            DataRow infoPrams = DataRowImpl.create();
            if (rec.existsAndNotEmpty("rec_data")) {
                infoPrams = rec.getObject("rec_data", DataRow.class);
            } else {
                infoPrams = params;
            }
            // so单号显示
            addInfo(scanInfoComponent, infoPrams, "so_code");
            // Each setLastInfoHide call follows the addInfo for its own column, so so_code and
            // rma_code are hidden independently when they are empty.
            scanInfoComponent.setLastInfoHide(infoPrams.existsAndNotEmpty("so_code") ? "n" : "y");
            // RMA单号显示
            addInfo(scanInfoComponent, infoPrams, "rma_code");
            scanInfoComponent.setLastInfoHide(infoPrams.existsAndNotEmpty("rma_code") ? "n" : "y");
        }
        // 客户标签物料
        if (6 == pmnType) {
            // pmn_type 6 shows sup_code and cust_code, with column-mapped values through addInfo.
            addInfo(scanInfoComponent, params, "sup_code");
            // 客户编号
            addInfo(scanInfoComponent, params, "cust_code");
        }
        // 物流名称
        scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), thisMtrlCode, "mtrl_code");
        //  "合计需收货 | 已收货和欠多(或欠收)"
        BigDecimal totalMnQty = rec.getNumeric("total_mn_qty");
        BigDecimal totalMpQty = rec.getNumeric("total_mp_qty");
        // 合计
        scanInfoComponent.addInfo(messageHelper.get("column.bs_mn_mtrl_mn_qty"), rec.getString("total_mn_qty"), "total_mn_qty");
        // The second value is the shortfall or the excess, and the label pairs wms.msg.0474 with
        // wms.msg.0476 or wms.msg.0477 to match. For example, total_mn_qty 100 and total_mp_qty 80
        // show 80 and 20 through the first branch. Totals of 100 and 120 show 120 and 20 through
        // the second.
        if (totalMnQty.compareTo(totalMpQty) >= 0) {
            scanInfoComponent.addInfo(
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{messageHelper.get("wms.msg.0474"), messageHelper.get("wms.msg.0476")}),
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{totalMpQty, totalMnQty.subtract(totalMpQty)}),     // 已收货 //欠收货
                    "mp_and_sub_qty");
        } else {
            scanInfoComponent.addInfo(
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{messageHelper.get("wms.msg.0474"), messageHelper.get("wms.msg.0477")}),
                    messageHelper.getAsFormat("common.ui.pda.oneandother",
                            new Object[]{totalMpQty, totalMpQty.subtract(totalMnQty)}),     // 已收货 //超收货
                    "mp_and_sub_qty");
        }
        // 扩展LPN
        showOrHideExtLpnInfo(scanInfoComponent, params);
        // 如果没有保存单据或者未勾选按LPN收货操作都要显示；同时lpn编辑框不为空才显示。
        if (params.notExistsOrIsEmpty("is_save") || "n".equals(params.getString("is_save"))) {
            if (params.existsAndNotNull("scan_code") && params.exists("lotno")) {
                scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), params.getString("lotno"), "lotno");
            }
            if (params.existsAndNotNull("scan_code") && params.existsAndNotEmpty("old_lpn_qty")) {
                scanInfoComponent.addInfo(messageHelper.get("column.stock_qty"), params.getString("old_lpn_qty"), "old_lpn_qty");
            }
        }
        // 推荐信息区
        InfoComponent recInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.recommendinfo"))
                .setName("recInfo");
        // 没有推荐数据时显示提示信息
        if (rec.notExistsOrIsNull("rec_data")) {
            // With no rec_data, recInfo holds a single line keyed rec_lpn with the wms.msg.1282
            // text. No location lines are added.
            recInfoComponent.addInfo("", messageHelper.get("wms.msg.1282"), "rec_lpn");
        } else {
            // Store with storesub, and rack with location, are each shown as one paired line.
            // getStringOrDefaultBlank substitutes "" for any missing part, so a pair with no
            // storesub still renders.
            DataRow recData = rec.getObject("rec_data", DataRow.class);
            // 收货仓点
            recInfoComponent.addInfo(
                    messageHelper.getAsFormat(
                            "common.ui.pda.oneandother",
                            new Object[]{
                                    messageHelper.get("bsp035.1"),
                                    messageHelper.getColumn("storesub_code")
                            }
                    ),
                    messageHelper.getAsFormat(
                            "common.ui.pda.oneandother",
                            new Object[]{
                                    getStringOrDefaultBlank(recData, "store_code"),
                                    getStringOrDefaultBlank(recData, "storesub_code")
                            }
                    ),
                    "store_and_storesub_code"
            );
            // 收货库位
            recInfoComponent.addInfo(
                    messageHelper.getAsFormat(
                            "common.ui.pda.oneandother",
                            new Object[]{
                                    messageHelper.get("wms.msg.0475"),
                                    messageHelper.getColumn("storeloc_code")
                            }
                    ),
                    messageHelper.getAsFormat(
                            "common.ui.pda.oneandother",
                            new Object[]{
                                    getStringOrDefaultBlank(recData, "storerack_code"),
                                    getStringOrDefaultBlank(recData, "storeloc_code")
                            }
                    ),
                    "storerack_and_storeloc_code"
            );
            // 塔编码
            if (recData.existsAndNotEmpty("tower_code")) {
                // Tower and light shelf lines are added only when rec_data carries a non-empty
                // value, so the number of recInfo entries varies.
                addInfo(recInfoComponent, recData, "tower_code");
            }
            // 轻货架编码
            if (recData.existsAndNotEmpty("light_shelf_code")) {
                // Values are translated through columnMapHelper when light_shelf_code is a mapped
                // column, as for every addInfo call.
                addInfo(recInfoComponent, recData, "light_shelf_code");
            }
            // 收货数量
            addInfo(recInfoComponent, recData, "lpn_qty");
            // 批号
            addInfo(recInfoComponent, recData, "lotno");
            // 如果启用sku，显示sku信息
            if (recData.existsAndNotEmpty("is_use_sku") && "y".equals(recData.getString("is_use_sku"))) {
                // SKU编号
                addInfo(recInfoComponent, recData, "sku_code");
            }
            // 物流名称编号
            addInfo(recInfoComponent, recData, "mtrl_code");
            // 物流名称名称
            addInfo(recInfoComponent, recData, "mtrl_name");
        }
        // 物流名称信息区
        InfoComponent mpInfoComponent = new InfosComponentHandler().build();
        // The detail area is created without a name. setMpInfoComponentByPmnType names and fills
        // it. With no pmn_type it stays unnamed and empty, and an unsupported pmn_type throws and
        // aborts the whole page.
        setMpInfoComponentByPmnType(params, mpInfoComponent);
        // 添加组件
        vo.addInfoComponent(scanInfoComponent);
        vo.addInfoComponent(recInfoComponent);
        vo.addInfoComponent(mpInfoComponent);
    }

    /**
     * Dispatches on pmn_type 1, 2, 3, 4, 5, 6 or 11 to a helper that names the area mpInfo and
     * fills it from main_infos. Any other non-empty value throws BusinessException. A missing or
     * empty pmn_type adds nothing.
     */
    private void setMpInfoComponentByPmnType(DataRow params, InfoComponent mpInfoComponent) {
        if (params.existsAndNotEmpty("pmn_type")) {
            int pmnType = params.getInt("pmn_type");
            switch (pmnType) {
                case 1:
                    setMpInfoComponentByMnProd(params, mpInfoComponent);
                    break;
                case 2:
                    setMpInfoComponentByMnOther(params, mpInfoComponent);
                    break;
                case 3:
                    setMpInfoComponentByMnBad(params, mpInfoComponent);
                    break;
                case 4:
                    setMpInfoComponentByMnSupSr(params, mpInfoComponent);
                    break;
                case 5:
                    setMpInfoComponentByMnScrap(params, mpInfoComponent);
                    break;
                case 6:
                    setMpInfoComponentByMnCustom(params, mpInfoComponent);
                    break;
                case 11:
                    setMpInfoComponentByMnProdShip(params, mpInfoComponent);
                    break;
                default:
                    throw new BusinessException("请自己补全代码！");
            }
        }
    }

    /**
     * Label wms.msg.0762. One line is added for each main_infos row that has a sku_code or a
     * lotno, and the area is hidden when no row qualifies. The Scrap, SupSr, ProdShip, Bad and
     * Other helpers repeat this logic, so a change made to one is not picked up by the others.
     */
    private void setMpInfoComponentByMnCustom(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0762"))
                .setName("mpInfo");
        // main_infos has to be a List of DataRow. The enhanced for loop throws
        // NullPointerException if the list is null.
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        // Starts hidden and flips to "n" at the first row that produces a line. For example, rows
        // with (sku S1, no lot) and (no sku, no lot) give one line, and the area is visible.
        String hideInfo = "y";
        for (DataRow mainInfo : mainInfos) {
            if (!mainInfo.existsAndNotEmpty("sku_code") && !mainInfo.existsAndNotEmpty("lotno")) {
                continue;
            }
            hideInfo = "n";
            addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
        }
        mpInfoComponent.setHide(hideInfo);
    }

    /**
     * Same as setMpInfoComponentByMnCustom, used for pmn_type 5.
     */
    private void setMpInfoComponentByMnScrap(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0762"))
                .setName("mpInfo");
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        String hideInfo = "y";
        for (DataRow mainInfo : mainInfos) {
            if (!mainInfo.existsAndNotEmpty("sku_code") && !mainInfo.existsAndNotEmpty("lotno")) {
                continue;
            }
            hideInfo = "n";
            addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
        }
        mpInfoComponent.setHide(hideInfo);
    }

    /**
     * Same as setMpInfoComponentByMnCustom, used for pmn_type 4.
     */
    private void setMpInfoComponentByMnSupSr(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0762"))
                .setName("mpInfo");
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        String hideInfo = "y";
        for (DataRow mainInfo : mainInfos) {
            if (!mainInfo.existsAndNotEmpty("sku_code") && !mainInfo.existsAndNotEmpty("lotno")) {
                continue;
            }
            hideInfo = "n";
            addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
        }
        mpInfoComponent.setHide(hideInfo);
    }

    /**
     * Same as setMpInfoComponentByMnCustom, used for pmn_type 11.
     */
    private void setMpInfoComponentByMnProdShip(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0762"))
                .setName("mpInfo");
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        String hideInfo = "y";
        for (DataRow mainInfo : mainInfos) {
            if (!mainInfo.existsAndNotEmpty("sku_code") && !mainInfo.existsAndNotEmpty("lotno")) {
                continue;
            }
            hideInfo = "n";
            addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
        }
        mpInfoComponent.setHide(hideInfo);
    }

    /**
     * Same as setMpInfoComponentByMnCustom, used for pmn_type 3.
     */
    private void setMpInfoComponentByMnBad(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0762"))
                .setName("mpInfo");
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        String hideInfo = "y";
        for (DataRow mainInfo : mainInfos) {
            if (!mainInfo.existsAndNotEmpty("sku_code") && !mainInfo.existsAndNotEmpty("lotno")) {
                continue;
            }
            hideInfo = "n";
            addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
        }
        mpInfoComponent.setHide(hideInfo);
    }

    /**
     * Same as setMpInfoComponentByMnCustom, used for pmn_type 2.
     */
    private void setMpInfoComponentByMnOther(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0762"))
                .setName("mpInfo");
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        String hideInfo = "y";
        for (DataRow mainInfo : mainInfos) {
            if (!mainInfo.existsAndNotEmpty("sku_code") && !mainInfo.existsAndNotEmpty("lotno")) {
                continue;
            }
            hideInfo = "n";
            addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
        }
        mpInfoComponent.setHide(hideInfo);
    }

    /**
     * Used for pmn_type 1 with label wms.msg.0478. Each distinct mtrl_code gets one header line
     * with mn_qtys: the main label when main_code equals mtrl_code, the sub label otherwise. Every
     * row that has a sku_code or lotno also adds its detail line. Unlike the other variants, this
     * area is never hidden.
     */
    private void setMpInfoComponentByMnProd(DataRow params, InfoComponent mpInfoComponent) {
        DataRow rec = params.getObject("_recommend_result_", DataRow.class);
        mpInfoComponent.setLabel(messageHelper.get("wms.msg.0478"))
                .setName("mpInfo");
        List<DataRow> mainInfos = (List<DataRow>) rec.getObject("main_infos", List.class);
        // Used as a set of mtrl_codes already given a header. For rows (M1 main M1 sku A), (M1
        // main M1 sku B), (C2 main M1), the output is: main header M1, line A, line B, sub header
        // C2.
        DataRow showMtrlRow = CaseSensitiveDataRowImpl.create();
        for (DataRow mainInfo : mainInfos) {
            if (showMtrlRow.notExistsOrIsEmpty(mainInfo.getString("mtrl_code"))) {
                // equals is called on main_code, so each main_infos row needs a non-null
                // main_code.
                if (mainInfo.getString("main_code").equals(mainInfo.getString("mtrl_code"))) {
                    // 主物流名称
                    mpInfoComponent.addInfo(messageHelper.get("wms.msg.0479"),
                            messageHelper.getAsFormat("common.ui.pda.oneandother",
                                    new Object[]{
                                            getStringOrDefaultBlank(mainInfo, "main_code"),
                                            getStringOrDefaultBlank(mainInfo, "mn_qtys")
                                    }));
                } else {
                    // 子物流名称
                    mpInfoComponent.addInfo(messageHelper.get("wms.msg.0480"),
                            messageHelper.getAsFormat("common.ui.pda.oneandother",
                                    new Object[]{
                                            getStringOrDefaultBlank(mainInfo, "mtrl_code"),
                                            getStringOrDefaultBlank(mainInfo, "mn_qtys")
                                    }));
                }
                // Marking the code after its header keeps later rows with the same mtrl_code from
                // repeating it. Their sku and lot lines are still added.
                showMtrlRow.setString(mainInfo.getString("mtrl_code"), "y");
            }
            if (!mainInfo.existsAndNotEmpty("sku_code") && !mainInfo.existsAndNotEmpty("lotno")) {
                continue;
            }
            addSkuCodeAndLotnoMnQtyInfo(mainInfo, mpInfoComponent);
        }
    }

    /**
     * Lock info is fetched on every call, but lines are added only under the CTU shelf strategy.
     * lock_ctu_bind_ext_lpn is always added then, hidden with a null value when it is empty.
     * pickdesk_code is added only when params holds one.
     */
    private void addTowerAndLightLockInfo(InfoComponent infoComponent, DataRow params) {
        DataRow lockInfoRow = getBaseService().getTowerAndLightLockInfo(params);
        if (wmsStrategyService.isUsedCtuShelfByStrategy(params, null)) {
            if (lockInfoRow.existsAndNotEmpty("lock_ctu_bind_ext_lpn")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(
                        messageHelper.get("wms.msg.0818"),
                        lockInfoRow.getString("lock_ctu_bind_ext_lpn"), "lock_ctu_bind_ext_lpn")
                        .setHide("n"));
            } else {
                infoComponent.addInfo(new InfoComponent.InfoEntity(
                        messageHelper.get("wms.msg.0818"), null, "lock_ctu_bind_ext_lpn")
                        .setHide("y"));
            }
            if (params.existsAndNotEmpty("pickdesk_code")) {
                infoComponent.addInfo(new InfoComponent.InfoEntity(
                        messageHelper.get("column.pickdesk_code"),
                        params.getString("pickdesk_code"),
                        "pickdesk_code")
                        .setHide("n"));
            }
        }
    }

    /**
     * Adds one line indented by four spaces. When both sku_code and lotno are present, sku, lot
     * and mn_qty fill the oneandtwoandother pattern; for example, S1, L1 and 5. Otherwise the
     * single present column and mn_qty fill the oneandother pattern.
     */
    private void addSkuCodeAndLotnoMnQtyInfo(DataRow mainInfo, InfoComponent mpInfoComponent) {
        if (mainInfo.existsAndNotEmpty("sku_code") && mainInfo.existsAndNotEmpty("lotno")) {
            mpInfoComponent.addInfo("    " + messageHelper.getAsFormat("common.ui.pda.oneandtwoandother",
                            new Object[]{
                                    messageHelper.getColumn("sku_code"),
                                    messageHelper.getColumn("lotno"),
                                    messageHelper.get("column.bs_mn_mtrl_mn_qty")
                            }),
                    messageHelper.getAsFormat("common.ui.pda.oneandtwoandother",
                            new Object[]{
                                    getStringOrDefaultBlank(mainInfo, "sku_code"),
                                    getStringOrDefaultBlank(mainInfo, "lotno"),
                                    getStringOrDefaultBlank(mainInfo, "mn_qty")
                            }));
        } else {
            // At most one of the two columns is non-empty in this branch. columnCode stays "" when
            // neither is, and then nothing is added.
            String columnCode = "";
            if (mainInfo.existsAndNotEmpty("sku_code")) {
                columnCode = "sku_code";
            }
            if (mainInfo.existsAndNotEmpty("lotno")) {
                columnCode = "lotno";
            }
            if (StringUtils.isNotEmpty(columnCode)) {
                mpInfoComponent.addInfo("    " + messageHelper.getAsFormat("common.ui.pda.oneandother",
                                new Object[]{messageHelper.getColumn(columnCode), messageHelper.get("column.bs_mn_mtrl_mn_qty")}),
                        messageHelper.getAsFormat("common.ui.pda.oneandother",
                                new Object[]{getStringOrDefaultBlank(mainInfo, columnCode), getStringOrDefaultBlank(mainInfo, "mn_qty")}));
            }
        }
    }

    /**
     * 增加信息，带转换option字段
     */
    private void addInfo(InfoComponent scanInfoComponent, DataRow rec, String columnCode) {
        // Values of columns known to columnMapHelper are replaced by display names. A string that
        // passes isInteger is looked up as an int (for example, "2" is looked up as 2), and any
        // other string is looked up as a string. Unmapped columns show the raw value.
        String value = rec.getString(columnCode);
        if (columnMapHelper.exists(columnCode)) {
            if (CoreUtils.isInteger(value)) {
                value = columnMapHelper.getColumnValueName(columnCode, Integer.parseInt(value));
            } else {
                value = columnMapHelper.getColumnValueName(columnCode, value);
            }
        }
        scanInfoComponent.addInfo(messageHelper.getColumn(columnCode), value, columnCode);
    }

    /**
     * Removing ext_lpn first makes showOrHideExtLpnInfo, reached through refreshMpInfos, add a
     * hidden empty entry instead of the old value. The text box is not required, so the form can
     * be submitted empty.
     */
    protected void getPdaHtmlVoByStepScanExtLpn(DataRow params, DataRow result) {
        params.remove("ext_lpn");
        FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat(
                                "common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("new_pack_lpn")}))
                        .setName("ext_lpn")
                        .setRequire("n")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );
        PdaHtmlVo vo = new PdaHtmlVo();
        // 刷新PDA信息区域内容
        refreshMpInfos(params, vo);
        // 设置步骤
        String currentStep = "scan_ext_lpn";
        // The request's current step is passed as both the first and the third step name. For
        // scan_ext_lpn only returnButton is shown.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, PdaUtils.getCurrentStep(params), "select_mtrl_table");
        vo.setFormComponent(formComponent);
        setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Clears ext_lpn and pickdesk_code so that a new out-way choice starts without the earlier
     * extension LPN or pickdesk. It then offers the out-way combobox, and the scan info area holds
     * only the ext_lpn entry.
     */
    protected void getPdaHtmlVoByStepSelectMnOutWay(DataRow params, DataRow result) {
        // 移除扩展LPN和拣货台
        params.remove(new String[]{"ext_lpn", "pickdesk_code"});
        // 选择框
        CheckBoxComponent mnOutWayComponent = new ComboxComponentHandler()
                .build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseselect", new Object[]{messageHelper.get("column.mn_out_way")}))
                .setName("mn_out_way");
        String defaultValue = "";
        // "ctu" is offered, with its label from the swh_dmd_type mapping for 2, only under the CTU
        // shelf strategy. Without it the combobox has no options.
        if (wmsStrategyService.isUsedCtuShelfByStrategy(params, null)) {
            mnOutWayComponent.addParams("ctu", columnMapHelper.getColumnValueName("swh_dmd_type", 2));
            // Options are joined into defaultValue with "-". For example, a value "x" already
            // present would become "x-ctu", and no default would be set then.
            if (StringUtils.isBlank(defaultValue)) {
                defaultValue = "ctu";
            } else {
                defaultValue = defaultValue + "-" + "ctu";
            }
        }
        // 只有一种出库方式时才设置默认值
        if (defaultValue.indexOf("-") == -1) {
            // With no option, defaultValue is "", which has no "-", so an empty default is still
            // set.
            mnOutWayComponent.setDefaultValue(defaultValue);
        }
        // 只显示选择框
        FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(mnOutWayComponent.setRequire("y"));
        // 信息区追加
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo");
        // 添加扩展LPN信息
        showOrHideExtLpnInfo(scanInfoComponent, params);
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置步骤
        String currentStep = "select_mn_out_way";
        // select_mn_out_way is passed as both the second and the third step name. Buttons shown
        // are returnButton, scan_code and nextButton.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Always adds an ext_lpn entry, keyed ext_lpn. The check is exists, not non-empty, so a
     * present but empty ext_lpn is shown visibly with an empty value. An absent one gives a hidden
     * entry with a null value.
     */
    protected void showOrHideExtLpnInfo(InfoComponent scanInfoComponent, DataRow params) {
        if (params.exists("ext_lpn")) {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(
                    messageHelper.get("column.new_pack_lpn"),
                    params.getString("ext_lpn"),
                    "ext_lpn"));
        } else {
            scanInfoComponent.addInfo(new InfoComponent.InfoEntity(
                    messageHelper.get("column.new_pack_lpn"),
                    null,
                    "ext_lpn")
                    .setHide("y"));
        }
    }

    protected void setMpCommonButtonComponent(PdaHtmlVo vo, DataRow params) {
        // The current step is read from the step model, so this method has to run after addStep.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // Only select_bill adds button definitions; cacheConfirmButton is the only one
            // visible. Every other case just lists names of these buttons to show. The
            // skip-to-step buttons submit through submitNextStep toward show_recommend_table,
            // select_mn_out_way, scan_ext_lpn or scan_code.
            case "select_bill":
                // 上一步, 选择单据
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_bill".toString()).setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_bill")
                        )
                        // 上一步
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                        // 返回
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
                        // 下一步
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
                        // 缓存确认
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("cacheConfirmButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("blindButton").setHide("y"))
                        // 刷新
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
                        // 推荐LPN
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.recommendmtrl")).setName("recommendButton")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("show_recommend_table")
                                .setHide("y"))
                        // 跳过
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton").setHide("y"))
                        // 出库方式
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("column.mn_out_way")).setName("select_mn_out_way")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("select_mn_out_way")
                                .setHide("y"))
                        // 新包装外部LPN
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.newextlpn")).setName("scan_ext_lpn")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("scan_ext_lpn")
                                .setHide("y"))
                        // 扫描LPN
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0315")).setName("scan_code")
                                .setTrigger("click")
                                .setAfterToolBtnFn("submitNextStep")
                                .setSkipToStep("scan_code")
                                .setHide("y")
                        );
                break;
            case "select_mtrl_table":
                // The material table shows navigation back to bill selection, plus next, refresh
                // and recommendation.
                vo.addShowButtonComponent(new String[]{
                        // 上一步, 选择单据
                        "select_bill",
                        // 下一步
                        "nextButton",
                        // 刷新
                        "refreshButton",
                        // 推荐LPN
                        "recommendButton"
                });
                break;
            case "show_recommend_table":
                // The recommendation table offers only return and refresh.
                vo.addShowButtonComponent(new String[]{
                        // 返回
                        "returnButton",
                        // 刷新
                        "refreshButton"
                });
                break;
            case "scan_ext_lpn":
                // Extension LPN entry offers only return; its text box submits on Enter.
                vo.addShowButtonComponent(new String[]{
                        // 返回
                        "returnButton"
                });
                break;
            case "select_mn_out_way":
                // The out-way choice offers return, a jump back to scan_code (the case in
                // saveCommonByMtrl that removes mn_out_way), and next.
                vo.addShowButtonComponent(new String[]{
                        // 返回
                        "returnButton",
                        "scan_code",
                        // 下一步
                        "nextButton"
                });
                break;
            case "scan_pickdesk_code":
            case "scan_select_out_qty":
            case "scan_split_out_qty":
                // The pickdesk, select-out-quantity and split-out-quantity steps share the same
                // return and last-step buttons.
                vo.addShowButtonComponent(new String[]{
                        // 返回
                        "returnButton",
                        "lastButton"
                });
                break;
            case "select_lpn_stock_table":
                // The LPN stock table offers last and next, but no return.
                vo.addShowButtonComponent(new String[]{
                        // 上一步
                        "lastButton",
                        // 下一步
                        "nextButton"
                });
                break;
            case "scan_code":
                // The scan page always offers return, extension LPN entry and skip.
                vo.addShowButtonComponent(new String[]{
                        // 返回
                        "returnButton",
                        "scan_ext_lpn",
                        // 跳过
                        "skipButton"
                });
                // The select_mn_out_way button is listed only under the CTU shelf strategy, the
                // same condition that makes getPdaHtmlVoByStepSelectMnOutWay offer "ctu".
                if (wmsStrategyService.isUsedCtuShelfByStrategy(params, null)) {
                    vo.addShowButtonComponent(new String[]{
                            "select_mn_out_way"
                    });
                }
                break;
            default:
                // Any other step, including steps set by builders that never call this method,
                // gets no button instructions.
                break;
        }
    }

    protected void getPdaHtmlVoByStepScanSelectOutQty(final DataRow params, final DataRow result) {
        // need_lpn_qty is preferred whenever it exists; otherwise old_lpn_qty is used. For
        // example, need_lpn_qty 30 and old_lpn_qty 50 give a default of 30.
        BigDecimal defaultLpnQty = params.exists("need_lpn_qty") ? params.getNumeric("need_lpn_qty") : params.getNumeric("old_lpn_qty");
        // 数量
        FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new NumberComponentHandler()
                        .build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[]{messageHelper.get("wms.msg.0416")}))
                        .setName("select_out_qty")
                        .setDefaultValue(defaultLpnQty)
                        .setRequire("y")
                        .setFocus("y")
                        .setTrigger("enter")
                        .setAfterToolBtnFn("submitNextStep")
                );
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置步骤
        String currentStep = "scan_select_out_qty";
        // The first step name is fixed to scan_code instead of being read from params.
        vo.addStep("scan_code", currentStep, currentStep, "select_mtrl_table");
        vo.setFormComponent(formComponent);
        // 刷新PDA信息区域内容
        refreshMpInfos(params, vo);
        // 缓存选择行、更新提示信息
        CacheComponent cacheComponent = new CacheComponent();
        // The cache component asks for the info areas to be updated, with mpInfo and recInfo set
        // to replace, and addHide "n".
        cacheComponent.setUpdateInfos("y");
        cacheComponent.addInfoComponentDesc("mpInfo", "replace")
                .addInfoComponentDesc("recInfo", "replace")
                .addHide("n");
        vo.setCacheComponent(cacheComponent);
        // recInfo was added visible by refreshMpInfos and is hidden here afterwards, by name. That
        // only works because this loop runs after the refresh.
        if (!vo.getInfoComponents().isEmpty()) {
            // 隐藏推荐信息区
            for (InfoComponent infoComponent : vo.getInfoComponents()) {
                if ("recInfo".equals(infoComponent.getName())) {
                    infoComponent.setHide("y");
                }
            }
        }
        // 设置按钮
        setMpCommonButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Delegates to the base service and returns its row unchanged.
     */
    public DataRow getWmsMnBsLpnStockDt(DataRow params) {
        return getBaseService().getWmsMnBsLpnStockDt(params);
    }

    /**
     * Delegates to the base service and returns its row unchanged.
     */
    public DataRow getRecommendDt(DataRow params) {
        return getBaseService().getRecommendDt(params);
    }

    /**
     * Final page after an operation completes. A dialog with getMnMpSuccessMsg jumps back to
     * select_bill and clears the pmn_code, store_code and storesub_code components. The history
     * area shows what was last done. No form or button components are added.
     */
    protected void getPdaHtmlVoByEndToStepSelectPmnCode(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置步骤
        String currentStep = "select_bill";
        vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
        // 设置弹窗
        vo.setDialogComponent(new DialogComponentHandler()
                .build()
                .setMessage(getMnMpSuccessMsg(params))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent(new String[]{"pmn_code", "store_code", "storesub_code"})
        );
        // 设置历史信息
        setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Shows the final_* values from params together with org_code and pmn_code. A sku line is
     * added only when is_use_sku is exactly "y".
     */
    protected void setHistoryInfoComponent(final DataRow params, final PdaHtmlVo vo) {
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("pmn_code"), params.getString("pmn_code"))
                .addInfo(messageHelper.get("wms.msg.0416"), params.getString("final_lpn_qty"))
                .addInfo(messageHelper.getColumn("mtrl_code"), params.getString("final_mtrl_code"))
                .addInfo(messageHelper.getColumn("mtrl_name"), params.getString("final_mtrl_name"))
                .addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("final_mtrl_desc"))
                .addInfo(messageHelper.getColumn("lotno"), params.getString("final_lotno"));
        if ("y".equals(params.getString("is_use_sku"))) {
            // 如果启用sku, 显示历史信息中的sku信息
            historyInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("final_sku_code"));
        }
        vo.addInfoComponent(historyInfoComponent);
    }

    protected String getKey(final DataRow row, final String[] columnCodes) {
        // Builds the string key that matching in this class relies on, both in isEqualsMainAndMtrl
        // and as a lookup into the not_success_row entries.
        return BsUtils.getKey(row, columnCodes);
    }

    protected boolean isEqualsMainAndMtrl(final DataRow compareRow, final DataRowImpl row) {
        // Both keys are built from getCompareKey, so an override of getCompareKey changes matching
        // here, in setUpdateCacheComponent and in getNextByShowAllAndCurSuccess. getKey must
        // return non-null for equals to be called.
        String curValue = getKey(row, getCompareKey());
        String compareValue = getKey(compareRow, getCompareKey());
        if (curValue.equals(compareValue)) {
            return true;
        }
        return false;
    }

    /**
     * Page after a successful single operation. A dialog returns to scan_code and clears the
     * scan_code field. setUpdateCacheComponent picks the row to select next and refreshes the info
     * areas. The history area is added last.
     */
    protected void getPdaHtmlVoByEndToStep(DataRow params, DataRow result, DataTable unShowAllDataTable, DataTable showAllDataTable) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // 设置步骤
        String currentStep = "scan_code";
        vo.addStep("select_mtrl_table", currentStep, "select_lpn_stock_table", "select_mtrl_table");
        // 设置弹窗
        vo.setDialogComponent(new DialogComponentHandler()
                .build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent(new String[]{"scan_code"})
        );
        // 缓存选择行、更新表格
        setUpdateCacheComponent(params, WMS_MN_MTRL_DT_TABLE, true, vo, unShowAllDataTable, showAllDataTable);
        // 设置历史信息
        setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected void setUpdateCacheComponent(DataRow params, String tableName, boolean isUpdateInfos, PdaHtmlVo vo, DataTable unShowAllDataTable, DataTable showAllDataTable) {
        // compareRow holds the key columns from params that identify the row just operated on.
        String[] compareKey = getCompareKey();
        DataRow compareRow = BsUtils.deepCopyColumnValueRow(params, compareKey);
        // 当前：物流名称是否上架完成
        boolean isCurRowMpSuccess = "y".equals(params.getString("cur_mtrl_mp_stat"));
        // Rows whose getKey string has a non-empty entry here count as not finished. This row is
        // read only in getNextByShowAllAndCurSuccess.
        DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
        CacheComponent cacheComponent = new CacheComponent();
        // rownum is 1-based. It stays 0 and newRow stays null when no row is chosen.
        int rownum = 0;
        DataRowImpl newRow = null;
        DataRow queryParams = DataRowImpl.create();
        queryParams.addAll(params);
        // 显示全部物流名称
        if ("y".equals(params.getString("show_all"))) {
            // 当前物流名称未上架完
            if (!isCurRowMpSuccess) {
                for (int i = 0; i < showAllDataTable.size(); i++) {
                    DataRowImpl row = showAllDataTable.getRows().get(i);
                    if (isEqualsMainAndMtrl(compareRow, row)) {
                        newRow = row;
                        rownum = i + 1;
                        // Non-empty sel_sku_code and sel_lotno from params overwrite the chosen
                        // row's sku_code and lotno before it is cached.
                        setSkuCodeAndLotno(params, newRow);
                        break;
                    }
                }
            }
            // 当前物流名称上架完成
            else {
                getNextByShowAllAndCurSuccess(showAllDataTable, notSuccessRow, cacheComponent, compareRow);
            }
        } else {
            // 当前物流名称未上架完
            if (!isCurRowMpSuccess) {
                // 没有未完成的，取全部中对应的数据
                if (unShowAllDataTable.isEmpty()) {
                    for (int i = 0; i < showAllDataTable.size(); i++) {
                        DataRowImpl row = showAllDataTable.getRows().get(i);
                        if (isEqualsMainAndMtrl(compareRow, row)) {
                            newRow = row;
                            rownum = i + 1;
                            setSkuCodeAndLotno(params, newRow);
                            break;
                        }
                    }
                } else {
                    // 有未上架完成的数据
                    for (int i = 0; i < unShowAllDataTable.size(); i++) {
                        DataRowImpl row = unShowAllDataTable.getRows().get(i);
                        if (isEqualsMainAndMtrl(compareRow, row)) {
                            newRow = row;
                            rownum = i + 1;
                            setSkuCodeAndLotno(params, newRow);
                            break;
                        }
                    }
                    // When the current row is not among the unfinished rows, the first unfinished
                    // row is selected with rownum 1.
                    if (newRow == null) {
                        newRow = unShowAllDataTable.getRows().get(0);
                        rownum = 1;
                    }
                }
            } else {
                // 当前物流名称是上架完成的
                if (!unShowAllDataTable.isEmpty()) {
                    for (int i = 0; i < unShowAllDataTable.size(); i++) {
                        DataRowImpl row = unShowAllDataTable.getRows().get(i);
                        if (isEqualsMainAndMtrl(compareRow, row)) {
                            newRow = row;
                            rownum = i + 1;
                            setSkuCodeAndLotno(params, newRow);
                            break;
                        }
                    }
                    // The current row is finished, so the loop above only matches when the
                    // unfinished table still lists it. Otherwise selection falls to the first
                    // unfinished row.
                    if (newRow == null) {
                        newRow = unShowAllDataTable.getRows().get(0);
                        rownum = 1;
                    }
                }
                // 都上架成功
                else {
                    // With every row finished, the choice goes to the full-table scan, which may
                    // fall back to the current row.
                    getNextByShowAllAndCurSuccess(showAllDataTable, notSuccessRow, cacheComponent, compareRow);
                }
            }
        }
        // getNextByShowAllAndCurSuccess sets updateInfos itself, so this block fills the cache
        // only for the other branches. It relies on a new CacheComponent reporting null
        // updateInfos.
        if (cacheComponent.getUpdateInfos() == null) {
            cacheComponent.setRownum(String.valueOf(rownum));
            cacheComponent.setUpdateInfos("y");
            cacheComponent.setUpdateTable("y");
            cacheComponent.setSelectRow(newRow);
        }
        // The cache is set before the refresh, so refreshMpInfos copies the chosen row's codes
        // into params. When newRow is null, its selected-row branch is skipped.
        vo.setCacheComponent(cacheComponent);
        // 刷新PDA信息区域内容
        refreshMpInfos(params, vo);
    }

    protected String[] getCompareKey() {
        // Default key columns. Their order feeds getKey and so the key strings looked up in
        // not_success_row.
        return new String[]{"mtrl_code", "main_code"};
    }

    private void setSkuCodeAndLotno(final DataRow params, final DataRowImpl newRow) {
        // Empty or missing selections leave the row's own sku_code and lotno unchanged.
        if (params.existsAndNotEmpty("sel_sku_code")) {
            newRow.setString("sku_code", params.getString("sel_sku_code"));
        }
        if (params.existsAndNotEmpty("sel_lotno")) {
            newRow.setString("lotno", params.getString("sel_lotno"));
        }
    }

    /**
     * Chooses the next unfinished row after the current row. If there is none, it wraps to the
     * first unfinished row, and failing that it keeps the current row. For rows [A finished, B
     * unfinished, C current, D finished, E unfinished], E is chosen with rownum 5. If E were
     * finished, B would be chosen with rownum 2. With no unfinished rows, C is kept with rownum 3.
     */
    private void getNextByShowAllAndCurSuccess(DataTable dataTable, DataRow notSuccessRow, CacheComponent cacheComponent, DataRow compareRow) {
        int rownum = 0;
        DataRowImpl newRow = null;
        int curRownum = -1;
        DataRowImpl firstNotSuccessRow = null;
        int firstNotSuccessRownum = 0;
        for (int i = 0; i < dataTable.size(); i++) {
            DataRowImpl row = dataTable.getRows().get(i);
            // 选择未完成的物流名称+批属性的第一行
            if (notSuccessRow.existsAndNotEmpty(getKey(row, getCompareKey()))) {
                if (firstNotSuccessRow == null) {
                    firstNotSuccessRow = row;
                    firstNotSuccessRownum = i + 1;
                }
                // 选择当前行下面的未完成物流名称
                if (curRownum > -1) {
                    newRow = row;
                    rownum = i + 1;
                    break;
                }
            }
            if (isEqualsMainAndMtrl(compareRow, row)) {
                curRownum = i;
            }
        }
        // Wrap-around: no unfinished row follows the current row, so the first unfinished row in
        // the table is used.
        if (newRow == null) {
            newRow = firstNotSuccessRow;
            rownum = firstNotSuccessRownum;
        }
        // The current row must be in the table for this fallback. Otherwise curRownum is still -1
        // when get is called.
        if (newRow == null) {
            newRow = dataTable.getRows().get(curRownum);
            rownum = curRownum + 1;
        }
        // The cache is filled here, which makes setUpdateCacheComponent skip its own fill.
        cacheComponent.setRownum(String.valueOf(rownum));
        cacheComponent.setUpdateInfos("y");
        cacheComponent.setUpdateTable("y");
        cacheComponent.setSelectRow(newRow);
    }

    protected void getPdaHtmlVoByStepScanLpnBlindNext(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // 刷新PDA信息区域内容
        if ("y".equals(params.getString("blind"))) {
            refreshMpInfos(params, vo);
        }
        String currentStep = PdaUtils.getCurrentStep(params);
        // Records the request's last step and its current step, with the current step repeated as
        // the third name. No form or button components are added.
        vo.addStep(PdaUtils.getLastStep(params), currentStep, currentStep, "select_mtrl_table");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    protected String getMnMpSuccessMsg(DataRow params) {
        // pmn_type is shown by its mapped display name. The message also uses mn_code, not
        // pmn_code, from params.
        int pmnType = params.getInt("pmn_type");
        // 单别
        String pmnTypeName = columnMapHelper.getColumnValueName("pmn_type", pmnType);
        return messageHelper.getAsFormat("wms.msg.0959", new Object[]{pmnTypeName, params.getString("mn_code")});
    }

    protected String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        // Returns "" instead of null, so the message patterns above never receive null for a
        // missing column.
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

}
