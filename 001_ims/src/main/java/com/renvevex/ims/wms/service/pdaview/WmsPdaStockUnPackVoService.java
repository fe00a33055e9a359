/*
 * Drives a step-by-step handheld screen for splitting stock, either a loose split (unpack_type 1)
 * or a box split (unpack_type 2). saveUnPack is the single entry point. It reads the current step
 * from params, runs the service checks and saves for that step, then calls one private page
 * builder. Each builder assembles form, info, table and button components into a PdaHtmlVo and
 * writes it into result along with the step names for the next request. The class keeps no state
 * of its own, so everything a later step needs (ext_lpn, inner_lpn_data_table, batch_remove,
 * print_unpack_label, the selected tree tables) must come back in params from earlier pages. The
 * three public show methods return the data for the tree and label-template tables.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsStockPackService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsStockUnPackService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.RadioComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 移动端拆分操作服务VO
 *              按步骤构建移动端拆分页面（零拆、箱拆），并执行拆分保存和拆后标签打印。
 */
public class WmsPdaStockUnPackVoService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Used only in the box-split branch of scan_ext_lpn, to list the child boxes of the scanned
     * outer box.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    /**
     * Supplies the label-template table, the print-needed decision and the default template code
     * used by the printing paths.
     */
    @Autowired
    private WmsStockPackService wmsStockPackService;
    /**
     * Every check and save of the split itself goes through this service; this class only chooses
     * which call to make for each step.
     */
    @Autowired
    private WmsStockUnPackService wmsStockUnPackService;

    //region  移动端页面交互部分  执行
    /**
     * 交互步骤如下：
     * 1.start步骤展示拆分类型选择页面。
     * 2.select_unpack_type步骤选择拆分类型。
     * 3.scan_ext_lpn步骤扫描外箱。
     * 4.scan_inner_lpn1步骤扫描内箱1。
     * 5.scan_inner_lpn2步骤扫描内箱2。
     * 6.scan_new_pack_lpn步骤扫描拆后新箱号。
     * 7.save_unpack步骤完成拆分操作。
     */
    public DataRow saveUnPack(DataRow params, DataRow result) {
        // Inner-box scan steps carry a running suffix (scan_inner_lpn1, scan_inner_lpn2, ...), so
        // they have no case of their own and are caught by the prefix test in the default branch.
        String currentStep = PdaUtils.getCurrentStep(params);
        //清除上次选择的标签模板，并要求校验用户物料权限
        params.remove(new String[]{"label_temp_code", "show_label_print_temp_table"});
        // Set on every request before any service call, so each check and save in the switch
        // receives the flag.
        params.setString("is_check_user_mtrl_power_by_stock_pack", "y");
        //判断当前步骤是否扫描内箱
        boolean isCurStepScanInnerLpn = currentStep.startsWith("scan_inner_lpn");
        // Only ClientConfirmException is caught and turned into a confirmation response built from
        // params; any other exception propagates to the caller with result left as partly built.
        try {
            switch (currentStep) {
                case "start":
                    //进入start节点，展示拆分类型操作页面
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_unpack_type":
                    //进入scan_ext_lpn节点，展示外箱号扫描页面
                    getPdaHtmlVoByStepScanExtLpn(params, result);
                    break;
                case "scan_ext_lpn":
                    //检测外箱号是否能做操作，不能做操作抛出异常
                    wmsStockUnPackService.checkExtLpn(params);
                    //将嵌套的DataRow统一转换为Params
                    dataRowImplCastToParams(params);
                    //拆分类型
                    int unpackType = params.getInt("unpack_type");
                    //外箱类型
                    int extLpnType = params.getInt("ext_lpn_type");
                    //箱拆
                    if (unpackType == 2) {
                        // A fresh row is built so that only org_code and the scanned outer box
                        // reach the child-box lookup.
                        DataRow queryParams = new DataRowImpl();
                        queryParams.setString("org_code", params.getString("org_code"));
                        queryParams.setString("lpn", params.getString("ext_lpn"));
                        //获取当前外箱的下级箱号
                        List<String> childPackLpnList = bsLpnCommonService.getChildExtLpnsForCurrentNode(queryParams);
                        //是否为箱物料
                        boolean isPackMtrl = params.existsAndNotEmpty("is_pack_mtrl") && "y".equals(params.getString("is_pack_mtrl"));
                        //下级箱为空或仅有一个，且不是箱物料，则扫描内箱；否则展示箱号树
                        boolean isAllSeq = (CollectionUtils.isEmpty(childPackLpnList) || childPackLpnList.size() == 1) && !isPackMtrl;
                        // Example: one child box and not box material gives isAllSeq true, so
                        // inner boxes are scanned one by one; three child boxes, or any count with
                        // is_pack_mtrl "y", show the box tree instead.
                        if (isAllSeq) {
                            //扫描内箱
                            getPdaHtmlVoByStepScanInnerLpn(params, result);
                        } else {
                            //展示箱号树
                            params.setString("show_tree_table", "y");
                            // show_tree_table is only written here; this class never reads it
                            // back.
                            getPdaHtmlVoByShowLpnTreeTable(params, result);
                        }
                    } else {
                        //零拆
                        if (extLpnType == 1 && "y".equals(params.getString("batch_remove"))) {
                            //批量拆分，展示串号树
                            getPdaHtmlVoByShowSnTreeTable(params, result);
                        }
                        if (extLpnType == 1 && !"y".equals(params.getString("batch_remove"))) {
                            //逐个拆分，跳转内箱扫描节点
                            getPdaHtmlVoByStepScanInnerLpn(params, result);
                        }
                        // If ext_lpn_type is neither 1 nor 2 in a loose split, no page is built
                        // and result is returned as received.
                        if (extLpnType == 2) {
                            //展示箱号树
                            getPdaHtmlVoByShowLpnTreeTable(params, result);
                        }
                    }
                    break;
                case "input_unpack_qty":
                    //需要打印时先展示可选的标签模板，否则直接保存
                    if (isPrint(params)) {
                        boolean isShowLabelTable = params.exists("show_label_print_temp_table");
                        params.remove("show_label_print_temp_table");
                        if (isShowLabelTable) {
                            DataTable dsLabelPrintTemp = wmsStockPackService.getLabelPrintTempTable(params);
                            if (dsLabelPrintTemp.isNotEmpty()) {
                                //进入展示标签打印模板节点，展示可选的标签和打印方式
                                getPdaHtmlVoByShowPrintLabelTempTable(params, result);
                            } else {
                                // The quantity is always checked before saveSingleLpnUnpack, in
                                // each of the three save paths of this step.
                                wmsStockUnPackService.checkUnpackQty(params);
                                wmsStockUnPackService.saveSingleLpnUnpack(params);
                                getPdaHtmlVoByStepEnd(params, result);
                            }
                        } else {
                            wmsStockUnPackService.checkUnpackQty(params);
                            wmsStockUnPackService.saveSingleLpnUnpack(params);
                            getPdaHtmlVoByStepEnd(params, result);
                        }
                    } else {
                        wmsStockUnPackService.checkUnpackQty(params);
                        wmsStockUnPackService.saveSingleLpnUnpack(params);
                        getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                case "scan_new_pack_lpn":
                    //扫描新箱号
                    DataTable dsInnerLpn = params.getObject("inner_lpn_data_table", DataTable.class);
                    // Each inner box is checked separately on a new row made from params, with
                    // that box's lpn as inner_lpn_qrcode and without the table itself; params does
                    // not receive the per-box qrcode.
                    dsInnerLpn.forEach(drInnerLpn -> {
                        //校验内箱拆箱-更换外箱
                        DataRow checkParams = DataRowImpl.create().addAll(params).setString("inner_lpn_qrcode", drInnerLpn.getString("lpn"));
                        checkParams.remove("inner_lpn_data_table");
                        wmsStockUnPackService.checkInnerSeqLpnForPackChange(checkParams);
                    });
                    //保存前校验新箱号
                    wmsStockUnPackService.checkNewPackLpnForPackChange(params);
                    // The new box number is checked only after every inner box has passed, and the
                    // split is saved only after both checks.
                    wmsStockUnPackService.saveUnpack(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                case "save_unpack":
                    //需要打印时先展示可选的标签模板，否则直接保存
                    if (isPrint(params)) {
                        boolean isShowLabelTable = params.exists("show_label_print_temp_table");
                        params.remove("show_label_print_temp_table");
                        if (isShowLabelTable) {
                            DataTable dsLabelPrintTemp = wmsStockPackService.getLabelPrintTempTable(params);
                            if (dsLabelPrintTemp.isNotEmpty()) {
                                //进入展示标签打印模板节点，展示可选的标签和打印方式
                                getPdaHtmlVoByShowPrintLabelTempTable(params, result);
                            } else {
                                wmsStockUnPackService.saveUnpack(params);
                                getPdaHtmlVoByStepEnd(params, result);
                            }
                        } else {
                            wmsStockUnPackService.saveUnpack(params);
                            getPdaHtmlVoByStepEnd(params, result);
                        }
                    } else {
                        wmsStockUnPackService.saveUnpack(params);
                        getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                case "print_label":
                    //从label_print_temp_table中获取选中的第一行
                    DataRow selectRow = params.getObject("label_print_temp_table", DataTable.class).get(0);
                    params.setString("label_temp_code", selectRow.getString("label_temp_code"));
                    //批量拆分按批量保存，否则按单箱拆分保存
                    boolean isBatchRemove = params.existsAndNotEmpty("batch_remove") && "y".equals(params.getString("batch_remove"));
                    if (isBatchRemove) {
                        wmsStockUnPackService.saveUnpack(params);
                    } else {
                        wmsStockUnPackService.checkUnpackQty(params);
                        wmsStockUnPackService.saveSingleLpnUnpack(params);
                    }
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    // A step that matches no case and does not start with scan_inner_lpn falls
                    // through, and result is returned as received.
                    if (isCurStepScanInnerLpn) {
                        // When the posted next step is scan_new_pack_lpn, as set by the newPackLpn
                        // button, this submit opens the new-box page instead of checking another
                        // inner box; an inner box must have been entered first.
                        if ("scan_new_pack_lpn".equals(PdaUtils.getNextStep(params))) {
                            //判断上一步页面存在内箱数据
                            if (params.notExistsOrIsEmpty("inner_lpn")) {
                                throw new BusinessException(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.inner_lpn")));
                            }
                            getPdaHtmlVoByStepScanNewPackLpn(params, result);
                        } else {
                            //校验外箱
                            wmsStockUnPackService.checkExtLpn(params);
                            // Outer boxes of type 2 loop back to another inner-box scan, and the
                            // step suffix grows by one each time; other types check the inner box
                            // for a loose split and ask for a quantity.
                            if (2 == params.getInt("ext_lpn_type")) {
                                //箱拆时校验内箱能否更换外箱
                                if (2 == params.getInt("unpack_type")) {
                                    wmsStockUnPackService.checkInnerSeqLpnForPackChange(params);
                                }
                                getPdaHtmlVoByStepScanInnerLpn(params, result);
                            } else {
                                //校验内箱后输入拆分数量
                                wmsStockUnPackService.checkInnerSeqLpnForUnpack(params);
                                getPdaHtmlVoByStepInputUnpackQty(params, result);
                            }
                        }
                    }
            }
            return result;
        } catch (ClientConfirmException e) {
            //二次确认
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 进入start节点，展示拆分类型操作页面
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        //表单
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName("selectTsCodeForm")
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s")
                )
        ;
        //拆分类型单选
        CheckBoxComponent radioComponent = new RadioComponentHandler().build();
        //1=零拆，2=箱拆
        radioComponent.setBaseData("radio", messageHelper.get("wms.msg.0634"), "unpack_type").setValueType("n");
        // The option values 1 and 2 are the unpack_type numbers that every branch in this class
        // compares against.
        radioComponent.addParams(1, messageHelper.get("wms.msg.0624"), "y");
        radioComponent.addParams(2, messageHelper.get("wms.msg.0266"));
        formComponent.addComponent(radioComponent);
        //构建输出格式对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // This page is posted back as select_unpack_type, which the switch routes to the outer-box
        // scan page.
        String currentStep = "select_unpack_type";
        vo.addStep(currentStep, currentStep, "scan_ext_lpn", currentStep);
        vo.setFormComponent(formComponent);
        // Later pages show these buttons by name (lastButton, nextButton, newPackLpn, save,
        // select_unpack_type) through addShowButtonComponent. newPackLpn and save submit with
        // their target step, and select_unpack_type jumps back to type selection.
        vo.addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                .setName("lastButton")
                .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton")
                .setHide("n")
        ).addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.return"))
                .setName("returnButton")
                .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                .setName("refreshButton")
                .setHide("y")
        ).addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("wms.msg.0268")) //换箱
                .setName("newPackLpn")
                .setHide("y")
                .setTrigger("click")
                .setAfterToolBtnFn("submitNextStep")
                .setSkipToStep("scan_new_pack_lpn")
        ).addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.button.ok"))
                .setName("save")
                .setHide("y")
                .setTrigger("click")
                .setAfterToolBtnFn("submitNextStep")
                .setSkipToStep("save_unpack")
        ).addButtonComponent(new ButtonComponentHandler()
                .build()
                .setLabel(messageHelper.get("wms.msg.0633")) //拆分类型
                .setName("select_unpack_type")
                .setHide("y")
                .setTrigger("click")
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_unpack_type")
        );
        // Writes the assembled page and step data into result, which saveUnPack then returns.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 进入scan_ext_lpn节点，展示外箱号扫描页面
     */
    private void getPdaHtmlVoByStepScanExtLpn(DataRow params, DataRow result) {
        //构建子界面组件
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.getAsFormat("wms.msg.2030", messageHelper.getColumn("ext_lpn"))))
                        .setName("ext_lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        // unpack_type comes from the radio on the start page and decides both the info label and
        // whether the batch box is offered.
        int unpackType = params.getInt("unpack_type");
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("wms.msg.0634"), getPackTypeValueName(unpackType));
        // Only loose splits offer batch_remove, and scan_ext_lpn later compares it with "y" to
        // choose between the serial tree and single inner scans.
        if (unpackType == 1) {
            //零拆
            CheckBoxComponent batchRemove = new CheckBoxComponentHandler().build();
            batchRemove.setBaseData("checkbox", "", "batch_remove");
            batchRemove.addParams("y", messageHelper.get("wms.msg.1079"), "n");
            formComponent.addComponent(batchRemove);
        }
        //构建输出格式对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // The previous step and the fourth step argument are both select_unpack_type, so going
        // back from here returns to type selection.
        String lastStep = "select_unpack_type";
        String currentStep = "scan_ext_lpn";
        String nextStep = "scan_inner_lpn";
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        vo.addShowButtonComponent("select_unpack_type");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 进入scan_inner_lpn节点，展示内箱扫描页面。
     * 显示外箱号和已扫描的内箱号，步骤名按已扫描的内箱数递增。
     */
    private void getPdaHtmlVoByStepScanInnerLpn(DataRow params, DataRow result) {
        //构建子界面组件
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.getAsFormat("wms.msg.2030", messageHelper.getColumn("inner_lpn"))))
                        .setName("inner_lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        //零拆时显示打印拆后标签选项，默认不勾选
        int unpackType = params.getInt("unpack_type");
        // The print checkbox appears only for loose splits; isPrint later reads print_unpack_label
        // from params.
        if (unpackType == 1) {
            CheckBoxComponent printUnpackLabel = new CheckBoxComponentHandler().build();
            printUnpackLabel.setBaseData("checkbox", "", "print_unpack_label");
            printUnpackLabel.addParams("y", messageHelper.get("wms.msg.0679"), "n");
            formComponent.addComponent(printUnpackLabel);
        }
        // Starts at 1 when no inner boxes have been collected, so the first scan step is
        // scan_inner_lpn1.
        int index = 1;
        //页面区块定义
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.ext_lpn"), params.getString("ext_lpn"), params.getString("ext_lpn"));
        if (params.existsAndNotEmpty("inner_lpn_data_table")) {
            DataTable innerLpnTable = params.getObject("inner_lpn_data_table", DataTable.class);
            innerLpnTable.forEach(innerLpnRow -> {
                String innerLpn = innerLpnRow.getString("lpn");
                scanInfoComponent.addInfo(messageHelper.get("column.inner_lpn"), innerLpn, innerLpn);
            });
            // Example: two rows already in inner_lpn_data_table give index 3 and step
            // scan_inner_lpn3, and each collected box is listed in the info block.
            index = innerLpnTable.size() + 1;
        }
        //构建输出格式对象
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_inner_lpn" + index;
        // For a box split the next step uses the pre-incremented index, so with index 3 it is
        // scan_inner_lpn4. The change-box button appears only once at least one inner box is in
        // the table.
        if (unpackType == 2) {
            //箱拆
            vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_inner_lpn" + ++index, "select_unpack_type");
            if (params.existsAndNotEmpty("inner_lpn_data_table")) {
                vo.addShowButtonComponent("select_unpack_type", "newPackLpn", "lastButton");
            } else {
                vo.addShowButtonComponent("select_unpack_type", "lastButton");
            }
        } else {
            //零拆
            vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "save_unpack", "select_unpack_type");
            // A loose split names save_unpack as its next step, so it shows no change-box button.
            vo.addShowButtonComponent("select_unpack_type", "lastButton");
        }
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Nested row values are converted just before serialization, so the page data carries
        // Params rather than other DataRow types.
        dataRowImplCastToParams(params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 进入input_unpack_qty节点，展示输入拆分数量操作界面
     */
    private void getPdaHtmlVoByStepInputUnpackQty(DataRow params, DataRow result) {
        //构建子界面组件
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(
                        new IntComponentHandler().build().setBaseDataOverride("number", messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.1080")), "unpack_qty")
                                .setRequire("y")
                                .setFocus("y")
                                .setKeyBoard("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                                .setDefaultValue(params.getObject("default_unpack_qty"))
                );
        //页面区块定义
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("inner_lpn"), params.getString("inner_lpn"));
        //构建输出格式对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // The quantity box is prefilled from default_unpack_qty, which this class never sets
        // itself.
        String currentStep = "input_unpack_qty";
        // The next step passed here is scan_inner_lpn, although this page is posted back under the
        // name input_unpack_qty, which the switch routes to the quantity check and save.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_inner_lpn", "select_unpack_type");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("lastButton", "select_unpack_type");
        dataRowImplCastToParams(params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 进入scan_new_pack_lpn节点，展示移动端扫描拆分后新箱号操作界面
     */
    private void getPdaHtmlVoByStepScanNewPackLpn(DataRow params, DataRow result) {
        //构建子界面组件
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.new_pack_lpn")))
                        .setName("new_pack_lpn")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );
        //页面区块定义
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo");
        //构建输出格式对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // The info block is left empty, and the step passed after the current one is
        // scan_inner_lpn.
        String lastStep = "scan_inner_lpn";
        String currentStep = "scan_new_pack_lpn";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, lastStep, "select_unpack_type");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("select_unpack_type", "lastButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 拆分完成后展示本次操作信息，并返回外箱扫描节点。
     * 需要打印时附带打印数据。
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        //页面区块定义
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")) //最终操作信息
                .setName("historyInfo");

        //构建输出格式对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // These defaults apply to loose splits; for both types the page returns to scan_ext_lpn,
        // so a new outer box can be scanned straight away.
        String lastStep = "select_unpack_type";
        String currentStep = "scan_ext_lpn";
        String nextStep = "scan_inner_lpn";
        //箱零拆控制
        int unpackType = params.getInt("unpack_type");
        // For a box split the next step is also scan_ext_lpn rather than scan_inner_lpn.
        if (unpackType == 2) {
            //箱拆
            currentStep = "scan_ext_lpn";
            nextStep = "scan_ext_lpn";
        }
        //添加提示信息
        historyInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        if (unpackType == 2) {
            //箱拆
            historyInfoComponent.addInfo(messageHelper.get("wms.msg.0634"), messageHelper.get("wms.msg.0266"));
            historyInfoComponent.addInfo(messageHelper.get("column.ext_lpn"), params.getString("ext_lpn"));
            if (params.existsAndNotEmpty("inner_lpn_data_table")) {
                DataTable historyInnerLpn = params.getObject("inner_lpn_data_table", DataTable.class);
                historyInnerLpn.forEach(innerLpn -> historyInfoComponent.addInfo(messageHelper.get("column.inner_lpn"), innerLpn.getString("lpn")));
            }
            if (params.existsAndNotEmpty("new_pack_lpn")) {
                historyInfoComponent.addInfo(messageHelper.get("column.new_pack_lpn"), params.getString("new_pack_lpn"));
            }
        } else {
            //零拆
            historyInfoComponent.addInfo(messageHelper.get("wms.msg.0634"), messageHelper.get("wms.msg.0624"));
            historyInfoComponent.addInfo(messageHelper.get("column.ext_lpn"), params.getString("ext_lpn"));
            //扫描内箱仅在零拆逐个扫描内箱时才有效
            if (params.existsAndIsEmpty("batch_remove") && 1 == params.getInt("ext_lpn_type") && params.existsAndNotEmpty("inner_lpn")) {
                historyInfoComponent.addInfo(messageHelper.get("column.inner_lpn"), params.getString("inner_lpn"));
            }
        }
        // Rows selected in either tree are listed after the type-specific lines, whatever the
        // split type.
        if (params.existsAndNotEmpty("bs_lpn_tree_table")) {
            //获取批量的拆分信息
            DataTable historyInnerLpn = params.getObject("bs_lpn_tree_table", DataTable.class);
            historyInnerLpn.forEach(innerLpn ->
                    historyInfoComponent.addInfo(messageHelper.get("column.inner_lpn"), innerLpn.getString("lpn"))
            );
        }
        if (params.existsAndNotEmpty("bs_sn_tree_table")) {
            //获取批量的拆分信息
            DataTable historyInnerLpn = params.getObject("bs_sn_tree_table", DataTable.class);
            historyInnerLpn.forEach(innerLpn ->
                    historyInfoComponent.addInfo(messageHelper.get("column.inner_lpn"), innerLpn.getString("lpn"))
            );
        }
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        vo.addInfoComponent(historyInfoComponent);
        // The success dialog jumps to currentStep, which is scan_ext_lpn for both types, and
        // closes itself after the given close time.
        vo.setDialogComponent(new ScanTipComponentHandler()
                .build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .setCloseTime(2000)
        );

        //勾选打印拆后标签且需要打印时，弹窗附带打印数据
        if (isPrint(params)) {
            // Only the batch flag decides which print payload is built below.
            boolean isBatchRemove = params.existsAndNotEmpty("batch_remove") && "y".equals(params.getString("batch_remove"));
            //优先使用选中的标签模板，没有则取默认模板
            String labelTempCode = DataRowUtils.getStringOrDef(params, "label_temp_code", "");
            if (StringUtils.isEmpty(labelTempCode)) {
                labelTempCode = wmsStockPackService.getDetailLpnPrintTempCode(params);
            }
            Params printData = new Params();
            // check_type is fixed for this print and is sent with the template code to the page's
            // pda_print step.
            printData.setLong("check_type", 0x4000);//拆分打印
            printData.setString("label_temp_code", labelTempCode);
            // Batch splits that posted a serial tree send the whole table; in every other case
            // only the single inner_lpn value is sent.
            if (isBatchRemove && params.existsAndNotEmpty("bs_sn_tree_table")) {
                //零拆批量，取sn树
                DataTable dsInnerLpn = params.getObject("bs_sn_tree_table", DataTable.class);
                printData.setObject("after_unpack_inner_lpn_table", dsInnerLpn);
            } else {
                //零拆逐笔
                printData.setString("after_unpack_inner_lpn", params.getString("inner_lpn"));
            }
            vo.getDialogComponent().setPrintData(printData).setAfterDialogFn("pda_print");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 进入save_unpack节点，展示串号树。
     */
    private void getPdaHtmlVoByShowSnTreeTable(DataRow params, DataRow result) {
        //表格
        TableComponent treeTableComponent = new TableComponentHandler().build();
        // The table is named bs_sn_tree_table, the key the end page and the print data later read
        // for the selected rows.
        treeTableComponent.setBaseData("table", messageHelper.get("wms.msg.0625"), "bs_sn_tree_table");
        treeTableComponent.addColModel("sn_tree_node", "y", null, null);
        treeTableComponent.addColModel("node_path", "y", null, null);
        treeTableComponent.addColModel("node_level", "y", null, null);
        treeTableComponent.addColModel("tree_node", "y", null, null);
        treeTableComponent.addColModel("parent_tree_node", "y", null, null);
        treeTableComponent.addColModel("level", "y", null, null, messageHelper.getColumn("node_level"));
        treeTableComponent.addColModel("lpn", "n", null, null);
        treeTableComponent.addColModel("lpn_r_qty", "n", null, null, messageHelper.getColumn("lpn_qty"));
        treeTableComponent.addColModel("ext_lpn", "n", null, null);
        treeTableComponent.addColModel("extend", "y", null, null);
        // Rows are not filled here; the table loads them from this URL and allows several rows to
        // be selected.
        treeTableComponent.setUrl("/wms/wmsStockManageAttr/pdaStockUnPack/showSnTree");
        treeTableComponent.setMultiSelect("y");

        //表单
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName(PdaConstants.PDA_FORM)
                .setScanForm("n");
        //零拆时显示打印拆后标签选项，默认不勾选
        int unpackType = params.getInt("unpack_type");
        // unpack_type is always 1 on this path, so the print checkbox is always added here.
        if (unpackType == 1) {
            CheckBoxComponent printUnpackLabel = new CheckBoxComponentHandler().build();
            printUnpackLabel.setBaseData("checkbox", "", "print_unpack_label");
            printUnpackLabel.addParams("y", messageHelper.get("wms.msg.0679"), "n");
            formComponent.addComponent(printUnpackLabel);
        }

        //构建输出格式对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // The current step is save_unpack, so the save button submits to the save_unpack case; the
        // next step passed here is scan_ext_lpn.
        String lastStep = "scan_ext_lpn";
        String currentStep = "save_unpack";
        vo.addStep(lastStep, currentStep, lastStep, "select_unpack_type");
        vo.setFormComponent(formComponent);
        vo.addTableComponent(treeTableComponent);
        vo.addShowButtonComponent("lastButton", "save");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 进入save_unpack节点，展示箱号树。
     */
    private void getPdaHtmlVoByShowLpnTreeTable(DataRow params, DataRow result) {
        //表格
        TableComponent treeTableComponent = new TableComponentHandler().build();
        // Named bs_lpn_tree_table, which the end page reads to list the selected boxes.
        treeTableComponent.setBaseData("table", messageHelper.get("wms.msg.0626"), "bs_lpn_tree_table");
        treeTableComponent.addColModel("global_id", "y", null, null);
        treeTableComponent.addColModel("level", "y", null, null, messageHelper.getColumn("node_level"));
        treeTableComponent.addColModel("tree_node", "y", null, null);
        treeTableComponent.addColModel("parent_tree_node", "y", null, null);
        treeTableComponent.addColModel("lpn", "n", null, null);
        treeTableComponent.addColModel("lpn_type", "n", "lpn_type", null);
        treeTableComponent.addColModel("lpn_qty", "n", null, null);
        treeTableComponent.addColModel("mtrl_code", "n", null, null);
        treeTableComponent.addColModel("ext_lpn", "n", null, null);
        treeTableComponent.addColModel("extend", "y", null, null);
        treeTableComponent.addColModel("update_condition", "y", null, null);
        // Rows load from this URL with multi-select on, just like the serial tree.
        treeTableComponent.setUrl("/wms/wmsStockManageAttr/pdaStockUnPack/showLpnTree");
        treeTableComponent.setMultiSelect("y");

        //构建输出格式对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // There is no form on this page, so no print checkbox is posted from it; save leads to the
        // save_unpack case.
        String lastStep = "scan_ext_lpn";
        String currentStep = "save_unpack";
        vo.addStep(lastStep, currentStep, lastStep, "select_unpack_type");
        vo.addTableComponent(treeTableComponent);
        vo.addShowButtonComponent("lastButton", "save");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 进入print_label节点，展示可选的标签模板和打印方式。
     */
    private void getPdaHtmlVoByShowPrintLabelTempTable(DataRow params, DataRow result) {
        //表格
        TableComponent treeTableComponent = new TableComponentHandler().build();
        // Named label_print_temp_table, the key the print_label case reads its first row from and
        // the key showPrintLabelTempTable returns the data under.
        treeTableComponent.setBaseData("table", messageHelper.get("bs.msg.2056"), "label_print_temp_table"); //标签打印模板
        treeTableComponent.addColModel("label_temp_code", "n", null, null);
        treeTableComponent.addColModel("label_temp_name", "n", null, null);
        treeTableComponent.addColModel("label_temp_type", "n", "label_temp_type", null);
        treeTableComponent.addColModel("prt_tool_type", "n", "prt_tool_type", null);
        treeTableComponent.addColModel("label_class", "n", null, null);
        treeTableComponent.addColModel("is_valid", "n", null, null);
        treeTableComponent.addColModel("remark", "n", null, null);
        treeTableComponent.setUrl("/wms/wmsStockManageAttr/pdaStockUnPack/showLabelPrintTemp");

        //构建输出格式对象
        PdaHtmlVo vo = new PdaHtmlVo();
        // Posted back as print_label, where the first row is taken and the split is saved.
        String currentStep = "print_label";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_ext_lpn", "select_unpack_type");
        vo.addTableComponent(treeTableComponent);
        vo.addShowButtonComponent("lastButton", "nextButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    //endregion

    /**
     * 调用service从库中获取串号树
     */
    public DataRow showSnTreeTable(DataRow params) {
        // Passes the request straight to the service and returns its row unchanged.
        return wmsStockUnPackService.showBsSnTreeTable(params);
    }

    /**
     * 调用service从库中获取库存树
     */
    public DataRow showLpnTreeTable(DataRow params) {
        // Passes the request straight to the service and returns its row unchanged.
        return wmsStockUnPackService.showBsLpnTreeTable(params);
    }

    /**
     * 调用service从库中获取显示label_print_temp_table 展示允许打印的标签
     */
    public DataRow showPrintLabelTempTable(DataRow params) {
        // The template rows are wrapped under label_print_temp_table, the name given to the table
        // on the label-template page.
        DataTable dsLabelTemp = wmsStockPackService.getLabelPrintTempTable(params);
        return DataRowImpl.create().setObject("label_print_temp_table", dsLabelTemp);
    }

    //region private method
    private boolean isPrint(DataRow params) {
        // True only when print_unpack_label is exactly "y" and isNeedPrint also agrees;
        // isNeedPrint is not called when the box is unchecked.
        boolean isPrint = false;
        boolean isCheckedPrint = params.existsAndNotEmpty("print_unpack_label") && "y".equals(params.getString("print_unpack_label"));
        if (isCheckedPrint) {
            //勾选打印后，再判断是否需要打印
            boolean isNeedPrint = wmsStockPackService.isNeedPrint(params);
            if (isNeedPrint) {
                isPrint = true;
            }
        }
        return isPrint;
    }

    /**
     * Any type other than 1 or 2 gives an empty string, so the info line shows a blank value.
     */
    private String getPackTypeValueName(int unpackType) {
        String unpackTypeName = "";
        if (unpackType == 1) {
            unpackTypeName = messageHelper.get("wms.msg.0624");
        } else if (unpackType == 2) {
            unpackTypeName = messageHelper.get("wms.msg.0266");
        }
        return unpackTypeName;
    }

    /**
     * Only values directly under params are checked, and each value that is a DataRow is replaced
     * in place by a new Params built from it, under the same key.
     */
    private void dataRowImplCastToParams(DataRow params) {
        //将DataRow值转为Params存入
        params.forEach((k, v) -> {
            if (params.getObject(k) instanceof DataRow) {
                DataRow castParams = new Params((DataRow) v);
                params.setObject(k, castParams);
            }
        });
    }
    //endregion
}
