/*
 * Runs a multi-step PDA screen flow for checking containers against a scrap audit. Each request
 * carries a step name, and masContainerService methods run in a fixed order to load, check and
 * save data. One of four builders then assembles a PdaHtmlVo, and PdaUtils.convertToStepVueJsonObj
 * writes it into result. The builders share state only through params: after the service calls,
 * params holds a row entry with header rows (mas_cont_au_hd, mas_cont_md_hd, mas_cont_au_dt_hd and
 * an optional store_hd), which the builders read and then remove. After a container scan,
 * temp_type_code in that row decides whether the screen loops back to scanning or returns to
 * organisation selection.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.conttramanage.MasContainerService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Uses messageHelper and authorityHelper without declaring them, so both are inherited from
 * BaseService or its superclasses.
 */
public class MasPdaContScrapIdVoService extends BaseService {
    /**
     * Turns the integer cont_md_type of the mas_cont_md_hd row into its display name for the info
     * panels.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * All loading, checking and saving of scrap-audit data is delegated to this service; the
     * builders read row, dts and msg from params after calling it.
     */
    @Autowired
    private MasContainerService masContainerService;

    /**
     * 容器核报废（pda）
     *
     * @param params data内容
     * @param result 返回结果
     * @return 返回结果
     */
    public DataRow masPdaContScrapId(DataRow params, DataRow result) {
        // The case labels scan_store_dts and scan_store_dts_skip are also names of buttons
        // declared in setScan. A step that matches no case falls through the switch, and result is
        // returned as passed in.
        String step = PdaUtils.getCurrentStep(params);
        switch (step) {
            case "start": {
                // getPdaHtmlVoByStartStep takes params first, while the other builders take result
                // first; both are DataRow, so swapping them still compiles but writes the screen
                // into the wrong row.
                this.getPdaHtmlVoByStartStep(params, result);
                break;
            }
            case "select_org_code": {
                // No service call comes before this builder, and it never reads row, so this case
                // works without a row entry in params.
                this.getPdaHtmlVoByStepStoreDts(result, params);
                break;
            }
            case "scan_store_dts_skip": {
                //读取容器编码初始数据
                masContainerService.scanStoreDtsSkip(params);
                //核报废检查
                masContainerService.checkContScrapAu(params);
                // Rendering comes last because getPdaHtmlVoByStepStockloc reads row from params
                // and dereferences its header entries without null checks.
                this.getPdaHtmlVoByStepStockloc(result, params);
                break;
            }
            // Unlike the skip case, this path sets cont_mg_type to 1 and validates cached data
            // instead of loading initial data; it then runs the same check and builds the same
            // screen.
            case "scan_store_dts": {
                //设置容器管理类型
                params.setInt("cont_mg_type", 1);
                //验证缓存数据
                masContainerService.checkCacheScrapDatas(params);
                //核报废检查
                masContainerService.checkContScrapAu(params);
                //报废核查扫描容器编码
                this.getPdaHtmlVoByStepStockloc(result, params);
                break;
            }
            // The old-detail and forecast calls run first, both checks run before
            // saveContScrapAuData, and the screen builder runs last, after the save.
            case "scan_cont": {
                //容器报废核查保存，并返回结果
                masContainerService.setOldDts(params);
                //提示用户下一次要扫描的数据
                masContainerService.getNextScanForecastData(params);
                //核报废检查
                masContainerService.checkContScrapAu(params);
                //核报废检查
                masContainerService.checkContScrapAuData(params);
                //保存容器核查数据（容器明细数据）
                masContainerService.saveContScrapAuData(params);
                //返回下一次扫描界面
                this.getPdaHtmlVoByStepStockAuditCont(result, params);
                break;
            }
        }
        // Returns the same result instance that was passed in, filled by convertToStepVueJsonObj
        // in whichever builder ran.
        return result;
    }

    /**
     * 扫描容器编码（容器核报废）
     */
    private void getPdaHtmlVoByStepStockAuditCont(DataRow result, DataRow params) {
        //获取容器类型 保存后刷新需要
        masContainerService.getContScrapContMd(params);
        //扫描容器编码
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("cont_code")))
                                .setName("cont_code")
                                .setRequire("n")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );
        //定义核报废扫描中的info数据
        DataRow row = params.getObject("row", DataRow.class);
        // The scan panel has an empty label and lists organisation, audit code, model code,
        // optional store code, scrap quantity, completed/uncompleted counts, model name and model
        // type.
        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo");
        //加入组织编码
        scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        //赋值
        DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
        // row must hold mas_cont_au_hd, mas_cont_md_hd and mas_cont_au_dt_hd, because each is
        // dereferenced below without a null check; store_hd is optional and guarded.
        DataRow masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
        DataRow stockHd = null;
        if (row.existsAndNotEmpty("store_hd")) {
            //已扫描库位编码
            stockHd = row.getObject("store_hd", DataRow.class);
        }
        DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
        //记录盘点单据
        scanInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"));
        //容器型号编码
        scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_code"), masContAuDtHd.getString("cont_md_code"));
        if (stockHd != null) {
            scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), stockHd.getString("store_code"));
        }
        //将扫描容器数量添加进去
        scanInfoComponent.addInfo(messageHelper.getColumn("scrap_qty"), masContAuDtHd.getString("qty"));
        DataRow qtyRow = new DataRowImpl();
        // The uncompleted count is qty minus cmp_qty, stored in a scratch DataRow so it can be
        // read back with getString. For example, qty 10 and cmp_qty 4 give the text 4/6.
        qtyRow.setNumeric("qty1", NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")));
        scanInfoComponent.addInfo(messageHelper.getColumn("cmp_qty") + "/" + messageHelper.getColumn("uncmp_qty"), masContAuDtHd.getString(
                "cmp_qty") + "/" + qtyRow.getString(
                "qty1"));
        //记录容器编码的信息
        scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_name"), masContMdHd.getString("cont_md_name"));
        // Maps the integer model type to its display name through columnMapHelper; the
        // mas.msg.2104 message supplies the label.
        String contMdTypeName = columnMapHelper.getColumnValueName("cont_md_type", masContMdHd.getInt("cont_md_type"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), contMdTypeName);

        //***************** 历史记录显示 开始
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo");
        //加入组织编码
        historyInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        //记录盘点单据
        historyInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"));
        // The history panel values are read here, before getNextScanData and
        // queryContStockIdNotDatas run further down, so they reflect the state at this point. The
        // model code is also kept in contMdCodeTemp for the partial-audit dialog text.
        String contMdCodeTemp = masContAuDtHd.getString("cont_md_code");
        //拿到核查的容器
        historyInfoComponent.addInfo(messageHelper.getColumn("cont_md_code"), contMdCodeTemp);
        //无论是scan_store还是scan_container，都应该显示容器，这里要传参数过来
        historyInfoComponent.addInfo(messageHelper.getColumn("cont_code"), params.getString("cont_code"));
        if (stockHd != null) {
            // Only these two history entries pass a third argument naming their field; the other
            // entries pass two.
            historyInfoComponent.addInfo(messageHelper.getColumn("store_code"), stockHd.getString("store_code"), "store_code");
            historyInfoComponent.addInfo(messageHelper.getColumn("store_name"), stockHd.getString("store_name"), "store_name");
        }
        //记录容器编码的信息
        historyInfoComponent.addInfo(messageHelper.getColumn("cont_md_name"), masContMdHd.getString("cont_md_name"));
        String last_contMdTypeName = columnMapHelper.getColumnValueName("cont_md_type", masContMdHd.getInt("cont_md_type"));
        historyInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), last_contMdTypeName);
        //***************** 历史记录显示 结束

        // 设置界面内容
        PdaHtmlVo vo = new PdaHtmlVo();
        // scan_cont is passed as both the current and the next step, and select_org_code fills the
        // first and last arguments of addStep.
        String currentStep = "scan_cont";
        String nextStep = "scan_cont";// 扫描步骤
        String selectOrgCode = "select_org_code";// 选择货主
        vo.addStep(selectOrgCode, currentStep, nextStep, selectOrgCode);
        vo.setFormComponent(formComponent);
        //重新初始话该对象  预计将要扫描的数据
        masContainerService.getNextScanData(params);
        // temp_type_code in row selects the outcome. Values 1 and 2 stay on scan_cont with a
        // dialog that clears cont_code. Any other value shows the message from getContMdSuccesMsg,
        // jumps back to select_org_code and clears audit_code.
        if (1 == row.getInt("temp_type_code")) {//正常核报废
            //主键
            String[] tableKey = {"cont_md_code"};
            //查询当前容器明细表中未核报废库位的数据(此时表数据为已核报废库位数据)
            masContainerService.queryContStockIdNotDatas(params);
            //未核报废的数据集
            DataTable dts = params.getObject("dts", DataTable.class);
            // dts is read from params right after queryContStockIdNotDatas and is dereferenced, so
            // it must be present. The cache table is set up only when dts has rows; it is keyed by
            // cont_md_code and also receives masContAuDtHd.
            if (dts.isNotEmpty()) {
                // 待处理的第一个表格组件
                PdaUtils.setUpdateCacheComponent(params, "dts", true, masContAuDtHd, tableKey, dts, vo);
                // getCacheComponent is read straight after setUpdateCacheComponent has received
                // vo, and setUpdateTable("y") marks that cached table for update.
                vo.getCacheComponent().setUpdateTable("y");
            }
            //正常核报废，成功后提示弹窗
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                            .setMessage(messageHelper.get("common.ui.pda.operatesuccess")) //
                            .setAfterToolBtnFn("skipToStep") //
                            .setSkipToStep("scan_cont") //
                            .addClearComponent(new String[]{
                                    "cont_code"
                            }) //
                            .setCloseTime(2000)//
            );
            // Panels are added in a fixed order: the scan panel first, then history.
            vo.addInfoComponent(scanInfoComponent);
            //加入历史记录显示
            vo.addInfoComponent(historyInfoComponent);
        } else if (2 == row.getInt("temp_type_code")) {//部分核
            // The partial branch runs checkContScrapAu again and then rebuilds scanInfo from
            // header rows read again from row; the scanInfo built above is discarded.
            masContainerService.checkContScrapAu(params);
            //定义核报废扫描中的info数据
            scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
            //加入组织编码
            scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
            //赋值
            masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
            masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
            if (row.existsAndNotEmpty("store_hd")) {
                stockHd = row.getObject("store_hd", DataRow.class);
            }
            masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
            // The dialog text formats mas.msg.2147 with the model code captured before the
            // repeated check, not with the re-read masContAuDtHd.
            String msg = messageHelper.getAsFormat("mas.msg.2147", contMdCodeTemp);
            //非正常核报废容器
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                    .setMessage(msg) //
                    .setAfterToolBtnFn("skipToStep") //
                    .setSkipToStep("scan_cont") //
                    .addClearComponent(new String[]{"cont_code"}) //
                    .setCloseTime(2000)//
            );

            //主键
            String[] tableKey = {"cont_md_code"};
            //查询当前容器明细表中未核报废库位的数据(此时表数据为已核报废库位数据)
            masContainerService.queryContStockIdNotDatas(params);
            //未核报废的数据集
            DataTable dts = params.getObject("dts", DataTable.class);
            // Uses the same cache-table setup as the normal branch, but with the re-read
            // masContAuDtHd.
            if (dts.isNotEmpty()) {
                // 待处理的第一个表格组件
                PdaUtils.setUpdateCacheComponent(params, "dts", true, masContAuDtHd, tableKey, dts, vo);
                vo.getCacheComponent().setUpdateTable("y");
            }
            //记录盘点单据
            scanInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"));
            //容器型号编码
            scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_code"), masContAuDtHd.getString("cont_md_code"));
            if (stockHd != null) {
                scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), stockHd.getString("store_code"));
            }
            //将扫描容器数量添加进去
            scanInfoComponent.addInfo(messageHelper.getColumn("scrap_qty"), masContAuDtHd.getString("qty"));
            // qty2 is a second key in the same scratch row, computed like qty1 from the re-read
            // detail. For example, qty 8 and cmp_qty 8 show 8/0.
            qtyRow.setNumeric("qty2", NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")));
            scanInfoComponent.addInfo(messageHelper.getColumn("cmp_qty") + "/" + messageHelper.getColumn("uncmp_qty"), masContAuDtHd.getString(
                    "cmp_qty") + "/" + qtyRow.getString(
                    "qty2"));
            //记录容器编码的信息
            scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_name"), masContMdHd.getString("cont_md_name"));
            contMdTypeName = columnMapHelper.getColumnValueName("cont_md_type", masContMdHd.getInt("cont_md_type"));
            scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), contMdTypeName);
            //能显示正常的盘点单据
            vo.addInfoComponent(scanInfoComponent);
            //****** 历史记录显示 开始
            vo.addInfoComponent(historyInfoComponent);
            //****** 历史记录显示 结束
        } else {
            // cont_mg_type is set to 1 before getContMdSuccesMsg, and the dialog text is then read
            // from params under msg.
            params.setInt("cont_mg_type", 1);
            masContainerService.getContMdSuccesMsg(params);
            //检验完弹窗提示框
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                    .setMessage(params.getString("msg")) //
                    .setAfterToolBtnFn("skipToStep") //
                    .setSkipToStep("select_org_code") //
                    .addClearComponent(new String[]{"audit_code"}) //
                    .setCloseTime(2000)//
            );
            // The scan panel is still added but marked hidden, while the history panel stays
            // visible beside the completion dialog.
            scanInfoComponent.setHide("y");
            vo.addInfoComponent(scanInfoComponent);
            //加入历史记录显示
            vo.addInfoComponent(historyInfoComponent);
        }
        //显示按钮
        vo.addShowButtonComponent(new String[]{
                "returnButton"
        });
        // 移除掉row
        if (params.exists("row")) {
            // row is taken out of params before params goes to convertToStepVueJsonObj, so that
            // call never receives it; the next request's builder depends on the service calls
            // placing a fresh row.
            params.remove("row");
        }
        // Writes vo into result under scan_cont, together with the remaining params.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 核报废数据表
     */
    private void getPdaHtmlVoByStepStoreDts(DataRow result, DataRow params) {
        //创建 容器核报废提醒数据表
        TableComponent lpnStockTableComponent = new TableComponentHandler().build();
        // Rows come from the queryContScrapIdDatas URL set below, with dts as the data key.
        // Columns given a fifth argument use another label: sin_lb_qty shows as scrap_qty and
        // mas_qty as audit_uncmp_qty. The cont_md_type column also passes cont_md_type as its
        // third argument.
        lpnStockTableComponent.setBaseData("table", messageHelper.get("wms.msg.0323"), "dts");
        //容器
        lpnStockTableComponent.addColModel("cont_md_code", "n", null, null);
        //报废数量
        lpnStockTableComponent.addColModel("sin_lb_qty", "n", null, null, messageHelper.getColumn("scrap_qty"));
        //已核数量
        lpnStockTableComponent.addColModel("cmp_qty", "n", null, null);
        //未核数量
        lpnStockTableComponent.addColModel("mas_qty", "n", null, null, messageHelper.getColumn("audit_uncmp_qty"));
        //库位代码
        lpnStockTableComponent.addColModel("store_code", "n", null, null);
        //描述
        lpnStockTableComponent.addColModel("cont_md_name", "n", null, null);
        //容器类型
        lpnStockTableComponent.addColModel("cont_md_type", "n", "cont_md_type", null);
        //数据地址
        lpnStockTableComponent.setUrl("/mas/masContManage/queryContScrapIdDatas");
        // 组织页面内容
        PdaHtmlVo vo = new PdaHtmlVo();
        String selectOrgCode = "select_org_code";// 选择货主
        // scan_storeloc is passed as both the current and the next step; the switch has no case
        // with that name.
        String currentStep = "scan_storeloc";// 扫描库位
        vo.addStep(selectOrgCode, currentStep, currentStep, selectOrgCode);
        // The shown buttons returnButton, refreshButton and scan_store_dts are all declared hidden
        // in setScan, and scan_store_dts is also a switch case name.
        vo.addTableComponent(lpnStockTableComponent);
        //显示按钮
        vo.addShowButtonComponent(new String[]{
                "returnButton", "refreshButton", "scan_store_dts"
        });
        // 移除掉row
        if (params.exists("row")) {
            // This builder never reads row, but it still removes row so that params reaches the
            // conversion in the same form as in the other builders.
            params.remove("row");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 页面表单
     *
     * @param result 返回数据
     * @param params 参数
     */
    private void getPdaHtmlVoByStepStockloc(DataRow result, DataRow params) {
        // 扫描容器编码
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").addComponent(
                new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn(
                        "cont_code"))) //
                        .setName("cont_code") //
                        .setRequire("y") //
                        .setFocus("y") //
                        .setTriggerOverride("enter") //
                        .setAfterToolBtnFnOverride("submitNextStep"));
        //定义库位info数据
        DataRow row = params.getObject("row", DataRow.class);
        // Builds the same scan panel as getPdaHtmlVoByStepStockAuditCont without the history
        // panel, so it needs the same three header rows in row.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
        //加入组织编码
        scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        //赋值
        DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
        DataRow masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
        DataRow stockHd = null;
        if (row.existsAndNotEmpty("store_hd")) {
            //已扫描库位编码
            stockHd = row.getObject("store_hd", DataRow.class);
        }
        DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
        //记录盘点单据
        scanInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"));
        //容器型号编码
        scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_code"), masContAuDtHd.getString("cont_md_code"));
        if (stockHd != null) {
            scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), stockHd.getString("store_code"));
        }
        //将扫描容器数量添加进去
        scanInfoComponent.addInfo(messageHelper.getColumn("scrap_qty"), masContAuDtHd.getString("qty"));
        DataRow qtyRow = new DataRowImpl();
        // Uses the same remaining-quantity calculation as the audit builder; for example, qty 5
        // with cmp_qty 0 shows 0/5.
        qtyRow.setNumeric("qty1", NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")));
        scanInfoComponent.addInfo(messageHelper.getColumn("cmp_qty") + "/" + messageHelper.getColumn("uncmp_qty"), masContAuDtHd.getString(
                "cmp_qty") + "/" + qtyRow.getString(
                "qty1"));
        //记录容器编码的信息
        scanInfoComponent.addInfo(messageHelper.getColumn("cont_md_name"), masContMdHd.getString("cont_md_name"));
        String contMdTypeName = columnMapHelper.getColumnValueName("cont_md_type", masContMdHd.getInt("cont_md_type"));
        scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), contMdTypeName);

        // 设置界面内容
        PdaHtmlVo vo = new PdaHtmlVo();
        // Unlike the audit builder, the next step here is scan_audit while the current step is
        // scan_cont, and the container-code field is marked required.
        String currentStep = "scan_cont";
        String nextStep = "scan_audit";
        //选择货主
        String selectOrgCode = "select_org_code";
        vo.addStep(selectOrgCode, currentStep, nextStep, selectOrgCode);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Shows scan_go_dts and scan_store_dts_skip; scan_store_dts_skip is also the name of the
        // switch case that runs scanStoreDtsSkip.
        vo.addShowButtonComponent(new String[]{
                "scan_go_dts", "scan_store_dts_skip"
        });
        // 移除掉row
        if (params.exists("row")) {
            params.remove("row");
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 选择仓库编码
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Both selectors are required. org_code lists ims_org and defaults to authorityHelper's
        // default code for "select"; audit_code lists mas_cont_au_stock.
        FormComponent formComponent = new FormComponentHandler()//
                .build()//
                .setLabel("")//
                .setName("selectOrgCodeForm")//
                //org_code
                .addComponent(new SelectorBoxComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.get("column.org_code"))//
                        .setName("org_code")//
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))//
                        .setSelectorCode("ims_org")//
                        .setRequire("y")//
                        .setValueType("s"))//
                //audit_code
                .addComponent(new SelectorBoxComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.getColumn("audit_code"))//
                        .setName("audit_code")//
                        .setSelectorCode("mas_cont_au_stock")//
                        .setRequire("y")//
                        .setValueType("s"));


        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";// 选择货主
        String nextStep = "scan_storeloc";// 扫描库位
        // select_org_code is passed as the first, second and fourth arguments, with scan_storeloc
        // as the next step.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Only this step calls setScan, so the buttons that later screens name in
        // addShowButtonComponent are declared here.
        this.setScan(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置按钮
     */
    private void setScan(PdaHtmlVo vo) {
        // Seven buttons are added in order, and all start hidden except nextButton. Later builders
        // name returnButton, refreshButton, scan_store_dts, scan_go_dts and scan_store_dts_skip in
        // addShowButtonComponent; lastButton is named in none of them.
        vo//
                .addButtonComponent(new ButtonComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.get("common.ui.pda.selectbill"))//
                        .setName("returnButton")//
                        .setHide("y"))//
                .addButtonComponent(new ButtonComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))//
                        .setName("lastButton")//
                        .setHide("y"))//
                .addButtonComponent(new ButtonComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.get("common.ui.pda.refresh"))//
                        .setName("refreshButton")//
                        .setHide("y"))//
                .addButtonComponent(new ButtonComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.get("eam.msg.0239"))//
                        .setName("scan_store_dts")//
                        .setHide("y"))//
                .addButtonComponent(new ButtonComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.get("common.ui.pda.return"))//
                        .setName("scan_go_dts")//
                        .setHide("y"))//
                .addButtonComponent(new ButtonComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.get("common.ui.pda.skip"))//
                        .setName("scan_store_dts_skip")//
                        .setHide("y"))//
                .addButtonComponent(new ButtonComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))//
                        .setName("nextButton")//
                        .setHide("n"));
    }

}
