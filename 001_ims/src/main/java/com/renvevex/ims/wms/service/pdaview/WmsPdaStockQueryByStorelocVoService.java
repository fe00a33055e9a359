/*
 * Runs a PDA step wizard that looks up stock by storage location. stockQueryByStoreloc reads the
 * current step from params and hands off to one page builder, and each builder fills a PdaHtmlVo
 * that PdaUtils writes into result. When the user has exactly one selectable org, the start
 * builder puts org_code and the step markers into params, and the entry method calls itself again,
 * so the scan page is built in the same request. Scanning sends params to the stock service, and
 * the end page lists each returned row with overall sums of bs_lpn_qty and bs_lpn_count.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.reportmanage.WmsStockQueryByStorelocService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA-WMS库存管理-按库位库存查询
 */
public class WmsPdaStockQueryByStorelocVoService extends BaseService {
    @Autowired
    protected AuthorityHelper authorityHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    WmsStockQueryByStorelocService wmsStockQueryByStorelocService;


    /**
     * 按库存查询-按库位扫码查询
     *
     * @param params 参数
     * @param result 返回结果
     * @return 返回结果
     */
    public DataRow stockQueryByStoreloc(final DataRow params, final DataRow result) {
        // The step comes from params. A value that matches no case goes to default, and result
        // comes back without a page.
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start":
                //开始
                getPdaHtmlVoByStartStep(params, result);
                // The start builder's single-org shortcut sets current_step to select_org_code and
                // builds no page. Calling the dispatcher again then builds the scan page, so the
                // org selector is never shown.
                if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    //跳过了之后不是返回上一步，而是进入下一步的开始
                    return stockQueryByStoreloc(params, result);
                }
                break;
            // The org has been submitted, so this builds the scan page that shows the chosen
            // org_code.
            case "select_org_code":
                //选择库存组织步骤
                getPdaHtmlVoByStepScanStorelocCode(params, result);
                break;
            case "scan_storeloc_code":
                //扫描库位后执行操作
                //查询库存
                DataTable queryStockResult = wmsStockQueryByStorelocService.checkStorelocExists(params);
                //步骤-结束
                getPdaHtmlVoByStepEnd(params, result, queryStockResult);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 获得到开始步骤的PDA页面
     */
    @SuppressWarnings("DuplicatedCode")
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        //判断是否出现选择组织组件
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // Exactly one org takes the shortcut. Zero orgs or more than one fall through and render
        // the selector.
        if (orgCodes.size() == 1) {
            //如果只有一个值可选择的情况下
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            //校验填入的字段是否合法
            checkHelper.checkData("ims_org", params, 3L);
            // These markers let the dispatcher's second call land in the select_org_code case.
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_storeloc_code");
            //进入下一步查询
            return;
        }
        // The selector is required and starts on the user's default org for "select".
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code")).setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y").setValueType("s"));
        //PdaHtmlVo类
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_storeloc_code";
        // The step model makes select_org_code current and scan_storeloc_code next.
        // setButtonComponent reads the current step from it, so addStep must run first.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        setButtonComponent(vo);
        //参数转化为Json返回给前端
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描步骤的PDA页面
     */
    private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
        //扫描库位
        //获取该步骤PDA表单组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.storeloc_code")}))
                        .setName("storeloc_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        //获取该步骤PDA信息组件
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        //PdaHtmlVo类
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_storeloc_code";
        // The last step is select_org_code, and the current step is repeated as the next step, so
        // each submit of the scan form stays on scanning.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo);
        //参数转化为Json返回给前端
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 获取PDA功能页面按钮组件
     */
    @SuppressWarnings("DuplicatedCode")
    private void setButtonComponent(PdaHtmlVo vo) {
        // The org list is read again here only to decide whether going back to org selection makes
        // sense.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // On the org page, a hidden button jumps back to select_org_code through skipToStep,
            // "last" stays hidden and only "next" is visible.
            case "select_org_code":
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("select_org_code").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));
                break;
            case "scan_storeloc_code":
                //按钮组件添加显示
                if (orgCodes.size() > 1) {
                    //在上面选择库存组织组件情况下，选择完可以返回
                    vo.addShowButtonComponent(new String[]{"select_org_code"});
                }
                break;
            default:
                break;
        }
    }

    /**
     * 结束步骤的PDA页面
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result, DataTable queryStockResult) {
        //PdaHtmlVo类
        PdaHtmlVo vo = new PdaHtmlVo();
        // totals holds, for each store_code, the running sums of bs_lpn_qty and bs_lpn_count.
        Map<String, Map<String, BigDecimal>> totals = new HashMap<>(16);
        //初始化
        BigDecimal bsAllLpnQty = BigDecimal.ZERO;
        BigDecimal bsAllLpnCount = BigDecimal.ZERO;
        // index adds a suffix to every info key so rows don't collide, for example store_code0 and
        // store_code1. After the loop it equals the row count and suffixes the summary keys.
        int index = 0;

        if (queryStockResult.isNotEmpty()) {
            //根据查询结果求出此步骤PDA信息组件的值
            InfoComponent detailInfoComponent = new AppendInfosComponentHandler().build()
                    .setLabel("").setName("scanInfo");

            detailInfoComponent.addInfoBlankRow("blank");

            for (DataRow row : queryStockResult.getRows()) {
                // A store_code seen before adds this row's values to its running sums. A new
                // store_code starts a map holding this row's own values.
                if (totals.containsKey(row.getString("store_code"))) {
                    Map<String, BigDecimal> storeColumnSum = totals.get(row.getString("store_code"));
                    BigDecimal bsLpnQty = storeColumnSum.get("bs_lpn_qty");
                    BigDecimal bsLpnCount = storeColumnSum.get("bs_lpn_count");

                    storeColumnSum.put("bs_lpn_qty", NumberUtils.add(bsLpnQty, row.getNumeric("bs_lpn_qty")));
                    storeColumnSum.put("bs_lpn_count", NumberUtils.add(bsLpnCount, row.getNumeric("bs_lpn_count")));
                    totals.put(row.getString("store_code"), storeColumnSum);
                } else {
                    Map<String, BigDecimal> storeColumnSum = new HashMap<>(16);
                    storeColumnSum.put("bs_lpn_qty", row.getNumeric("bs_lpn_qty"));
                    storeColumnSum.put("bs_lpn_count", row.getNumeric("bs_lpn_count"));
                    totals.put(row.getString("store_code"), storeColumnSum);
                }

                // The overall sums cover every row whatever its store. For example, rows with qty
                // 5 and 3 give bsAllLpnQty 8.
                bsAllLpnQty = NumberUtils.add(bsAllLpnQty, row.getNumeric("bs_lpn_qty"));
                bsAllLpnCount = NumberUtils.add(bsAllLpnCount, row.getNumeric("bs_lpn_count"));

                detailInfoComponent.addInfo(messageHelper.get("column.store_code"), row.getString("store_code"), "store_code" + index);
                detailInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), row.getString("storeloc_code"), "storeloc_code" + index);
                detailInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"), "mtrl_code" + index);
                detailInfoComponent.addInfo(messageHelper.get("column.qty"), row.getNumeric("bs_lpn_qty"), "bs_lpn_qty" + index);
                detailInfoComponent.addInfo(messageHelper.get("wms.msg.2360"), row.getNumeric("bs_lpn_count"), "bs_lpn_count" + index);
                detailInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"), "mtrl_name" + index);
                // A blank row separates one stock record from the next.
                detailInfoComponent.addInfoBlankRow();
                index++;

            }
            vo.addInfoComponent(detailInfoComponent);
        } else {
            //查询结果为空
            //获取该步骤PDA信息组件
            InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                    .setLabel("").setName("scanInfo")
                    .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
            vo.addInfoComponent(scanInfoComponent);
        }

        // The summary block, labelled by wms.msg.1408, is added in both cases.
        InfoComponent sumInfo = new InfosComponentHandler().build();
        sumInfo.setBaseData(messageHelper.get("wms.msg.1408"), "sumInfo");

        if (queryStockResult.isNotEmpty()) {
            //查询出的结果中的store_code
            List<String> storeCodeList = new ArrayList<>(16);
            queryStockResult.forEach(row -> storeCodeList.add(row.getString("store_code")));

            //求出出现次数>=1的store_code集合
            Map<String, Long> mapForMainCodeBomSide = storeCodeList.stream()
                    .collect(Collectors.groupingBy(e -> e, Collectors.counting()))
                    .entrySet().stream()
                    .filter(e -> e.getValue() > 1 || e.getValue() == 1)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            //查询结果中的store_code
            Set<String> storeCodeSet = mapForMainCodeBomSide.keySet();
            String storeCodeToString = String.join(",", storeCodeSet);

            sumInfo.addInfo(messageHelper.get("column.store_code"), storeCodeToString, "store_code" + index);
        } else {
            // With no rows, the store code value is null and both totals stay ZERO, with index 0
            // as the suffix.
            sumInfo.addInfo(messageHelper.get("column.store_code"), null, "store_code" + index);
        }

        sumInfo.addInfo(messageHelper.get("column.total_qty"), bsAllLpnQty, "total_qty" + index);
        sumInfo.addInfo(messageHelper.get("column.bs_all_lpn_count"), bsAllLpnCount, "bs_all_lpn_count" + index);

        String currentStep = "scan_storeloc_code";
        //设置步骤组件
        vo.addStep("scan_storeloc_code", currentStep, currentStep, "scan_storeloc_code");
        //添加此步骤的PDA信息组件
        vo.addInfoComponent(sumInfo);
        // The success dialog jumps back to the scan step, clears storeloc_code for the next scan
        // and closes after the time 2000.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep("scan_storeloc_code")
                .addClearComponent(new String[]{"storeloc_code"}).setCloseTime(2000));
        //参数转化为Json返回给前端
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
