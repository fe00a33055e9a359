/*
 * Shared helpers for Fuji docking: reading the board side and PCB counts from a registration
 * request, writing paired queue rows, and keeping the smt_idata log of each request. Request data
 * is a map whose "body" carries an "extendData" JSON string, which each method parses again to get
 * laneNo, the used-component list or seqId. addSmtIdata creates the log row with is_pass "n" and
 * stores it on the processor parameter. updateSmtIdata later reads that row back, along with the
 * parameter's update row and any stored exception, and writes the outcome and the previous values.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceCutQtyCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FujiCommonService extends BaseService {
    private Logger logger = LoggerFactory.getLogger(FujiCommonService.class);

    @Autowired
    private SmtDevDepthDockCommonService smtDevDepthDockCommonService;

    @Autowired
    private SmtProduceCutQtyCommonService smtProduceCutQtyCommonService;

    /**
     * Writes the same row twice, first as queue type 1 and then as type 2; the row object is
     * reused, so it ends with smtqueue_type 2.
     */
    @MasterTransactional
    public void insertSmtQueueOfPcbCheckOut(DataRow insertSmtQueueRow) {
        insertSmtQueueRow.setInt("smtqueue_type", 1);
        smtDevDepthDockCommonService.insertSmtQueue(insertSmtQueueRow);

        insertSmtQueueRow.setInt("smtqueue_type", 2);
        smtDevDepthDockCommonService.insertSmtQueue(insertSmtQueueRow);
    }

    /**
     * 上下线区分 0为上下 1为上 2为下
     *
     * @param params
     * @return bomSide
     */
    public int getBomSide(DataRow params) {
        Map<String, Object> requestData = params.getObject("req_data", Map.class);
        Map<String, Object> reqBody = CurrencyMapUtils.getObject(requestData, "body", Map.class);
        String extendDataStr = CurrencyMapUtils.getString(reqBody, "extendData");
        Map<String, Object> extendData = CoreUtils.jsonToObject(extendDataStr, Map.class);
        // laneNo only matters when the fallback plan lookup gives side 1 or 2.
        int laneNo = CurrencyMapUtils.getInt(extendData, "laneNo");

        int bomSide = 0;
        // 优先从工单拣货单获取
        String sql = "select bom_side from bs_mo_smt where org_code=:org_code and mo_code=:mo_code ";
        // params must hold org_code and mo_code for the named SQL parameters.
        DataRow bsMoSmtRow = masterDaoHelper.selectOne(sql, params);
        if (bsMoSmtRow != null && bsMoSmtRow.existsAndNotEmpty("bom_side")) {
            bomSide = bsMoSmtRow.getInt("bom_side");
        }
        // 如无工单拣货单取生产计划或维修计划的bom面
        if (bomSide == 0) {
            sql = "select b.first_bom_side from bs_mo a \n"
                    + " left join bs_wplan b on b.org_code=a.org_code and b.wplan_code = a.wplan_code \n"
                    + " where a.org_code=:org_code and a.mo_code=:mo_code ";
            DataRow bsWplanRow = masterDaoHelper.selectOne(sql, params);
            if (null != bsWplanRow) {
                // 1 A面 2 B面
                Integer firstBomSide = bsWplanRow.getInt("first_bom_side");
                // Example: first_bom_side 1 on lane 2 gives side 1, and on any other lane side 2;
                // first_bom_side 2 swaps these. Other values leave bomSide at 0.
                if (firstBomSide == 0) {
                    // 双面
                    bomSide = 0;
                } else if (firstBomSide == 1) {
                    // A面
                    if (2 == laneNo) {
                        bomSide = 1;
                    } else {
                        bomSide = 2;
                    }
                } else if (firstBomSide == 2) {
                    // B面
                    if (2 == laneNo) {
                        bomSide = 2;
                    } else {
                        bomSide = 1;
                    }
                }
            }
        }
        return bomSide;
    }


    public DataRow calcPcbCount(DataRow params) {
        // 初始化返回值
        DataRow result = DataRowImpl.create();
        BigDecimal pcbCount = BigDecimal.ZERO;
        BigDecimal oneTrackPcbCount = BigDecimal.ZERO;
        BigDecimal twoTrackPcbCount = BigDecimal.ZERO;
        BigDecimal topPcbCount = BigDecimal.ZERO;
        BigDecimal botPcbCount = BigDecimal.ZERO;

        //从registrtion里获取pcb信息和轨道信息，布局号，使用数量
        Map<String, Object> requestData = params.getObject("req_data", Map.class);
        Map<String, Object> reqBody = CurrencyMapUtils.getObject(requestData, "body", Map.class);
        String extendDataStr = CurrencyMapUtils.getString(reqBody, "extendData");
        Map<String, Object> extendData = CoreUtils.jsonToObject(extendDataStr, Map.class);

        String programName = CurrencyMapUtils.getString(extendData, "programName");
        String laneNo = CurrencyMapUtils.getString(extendData, "laneNo");

        List<Map<String, Object>> useCompList = CurrencyMapUtils.getObject(extendData, "usedComponentsVIIList", List.class);
        // bs_mo_smt取bom_side
        int bomSide = getBomSide(params);
        // 轨道区分
        Integer trackNum = 0;
        // A numeric laneNo wins; otherwise the track follows the board side (1 to track 1, 2 to
        // track 2), and side 0 leaves track 0.
        if (CoreUtils.isNumeric(laneNo)) {
            trackNum = Integer.valueOf(laneNo);
        } else if (bomSide == 1) {
            trackNum = 1;
        } else if (bomSide == 2) {
            trackNum = 2;
        }

        if (useCompList != null && useCompList.size() > 0) {
            // Counts distinct blockNo values, so entries with blockNo 1, 1 and 2 give a PCB count
            // of 2; an empty or absent list leaves the count at zero.
            Set<String> posSet = useCompList.stream().map(e -> CurrencyMapUtils.getString(e, "blockNo")).collect(Collectors.toSet());
            pcbCount = BigDecimal.valueOf(posSet.size());
        }
        // 调用拼版换算的方法算出相应的值
        DataRow calParam = DataRowImpl.create();
        // Copies columns from the listed source groups in params into the calculation input, then
        // adds org_code separately.
        BsUtils.setColumnCodeAndValueFromRow(calParam, params, new String[]{"bs_mo", "bs_mo_smt", "bs_dev", "bs_pl", "mesp0010_value"});
        calParam.setString("org_code", params.getString("org_code"));

        Map<String, Object> prodQty = new HashMap<>(16);
        prodQty.put("panelQty", 1);
        prodQty.put("pcbQty", pcbCount);
        // One panel is always reported. Only track 1 uses the first-track keys, so tracks 0 and 2
        // both go to the second-track keys.
        if (trackNum == 1) {
            prodQty.put("firstTrackPanelQty", 1);
            prodQty.put("firstTrackPcbQty", pcbCount);
        } else {
            prodQty.put("secondTrackPanelQty", 1);
            prodQty.put("secondTrackPcbQty", pcbCount);
        }
        calParam.setObject("prod_qty", prodQty);

        // The zero-initialised result is replaced entirely by the cut-quantity service's answer.
        result = smtProduceCutQtyCommonService.calcPcbCount(calParam);

        return result;
    }

    public void addSmtIdata(DevDepthDockProcessorParam x) {
        Map<String, Object> requestMap = x.getRequestData();
        Map<String, Object> reqBody = CurrencyMapUtils.getObject(requestMap, "body", Map.class);
        String extendDataStr = CurrencyMapUtils.getString(reqBody, "extendData");
        Map<String, Object> extendData = CoreUtils.jsonToObject(extendDataStr, Map.class);
        // seqId from the extension JSON becomes the interface record id, kept apart from the
        // generated primary key.
        String intfIdataId = CurrencyMapUtils.getString(extendData, "seqId");

        DataRow smtIdataRow = DataRowImpl.create();
        // 主键，UUID，与标识串不同
        smtIdataRow.setString("idata_id", uuidHelper.next());
        // 机构编码，标识串获取不到填-
        smtIdataRow.setString("org_code", "-");
        // 接口记录ID，标识串
        smtIdataRow.setString("intf_idata_id", intfIdataId);
        // 接口名称，如singleRegistrationChecking
        smtIdataRow.setString("intf_name", x.getApiName());
        // 接口数据，报文原文
        smtIdataRow.setString("intf_data", x.getRequestBody());
        // 是否处理成功，y/n
        smtIdataRow.setString("is_pass", "n");
        // The inserted row is kept on x so that updateSmtIdata can later read its original values.
        masterDaoHelper.insertTable("smt_idata", smtIdataRow);

        x.setSmtIdataRow(smtIdataRow);
    }

    public void updateSmtIdata(DevDepthDockProcessorParam x) {
        DataRow smtIdataRow = x.getSmtIdataRow();
        DataRow updateIdataRow = x.getUpdateIdataRow();
        // Without an update row from the processor, nothing is written.
        if (updateIdataRow == null) {
            return;
        }

        // Failure path: the message plus lines appended by the common service go to err_info, and
        // the stored row's err_info is saved as old_err_info. is_pass is left as the update row
        // already has it.
        if (x.getException() != null) {
            Exception e = x.getException();
            StringBuilder errMsg = new StringBuilder();
            errMsg.append(e.getMessage());
            smtDevDepthDockCommonService.appendExceptionImportLine(e, errMsg);
            updateIdataRow.setObject("err_info", errMsg.toString());
            updateIdataRow.setObject("old_err_info", smtIdataRow.getObject("err_info"));
        } else {
            // 自动处理成功
            updateIdataRow.setObject("is_pass", "y");
            // On success the previous is_pass is always recorded, but old_err_info only when the
            // update row brings its own err_info.
            updateIdataRow.setObject("old_is_pass", smtIdataRow.getString("is_pass"));
            // 如果需要赋值自动处理失败的错误信息,err_info需要从dto获取,没有的话为初始新增请求值
            if (updateIdataRow.existsAndNotEmpty("err_info")) {
                updateIdataRow.setObject("old_err_info", smtIdataRow.getObject("err_info"));
            }
        }
        /**
         * 老参数，如有值不替换，如无值赋当前参数即可
         * (修改行参数有值,老参数没值的,才需要赋值老参数)
         */
        if(updateIdataRow.existsAndNotEmpty("org_code")) {
        	if(updateIdataRow.notExistsOrIsEmpty("old_org_code")) {
        		updateIdataRow.setObject("old_org_code", smtIdataRow.getObject("org_code"));
        	}
        }
        if(updateIdataRow.existsAndNotEmpty("mo_code")) {
        	if(updateIdataRow.notExistsOrIsEmpty("old_mo_code")) {
        		updateIdataRow.setObject("old_mo_code", smtIdataRow.getObject("mo_code"));
        	}
        }
        if(updateIdataRow.existsAndNotEmpty("lpn")) {
        	if(updateIdataRow.notExistsOrIsEmpty("old_lpn")) {
        		updateIdataRow.setObject("old_lpn", smtIdataRow.getObject("lpn"));
        	}
        }
        if(updateIdataRow.existsAndNotEmpty("remark")) {
        	if(updateIdataRow.notExistsOrIsEmpty("old_remark")) {
        		updateIdataRow.setObject("old_remark", smtIdataRow.getObject("remark"));
        	}
        }
        // old_result_info and old_idata_id are always set from the stored row, so x must carry the
        // row added earlier.
        updateIdataRow.setObject("old_result_info", smtIdataRow.getObject("result_info"));
        // 填充当前数据的ID
        updateIdataRow.setObject("old_idata_id", smtIdataRow.getObject("idata_id"));

        masterDaoHelper.updateTable("smt_idata", updateIdataRow);
    }


}
