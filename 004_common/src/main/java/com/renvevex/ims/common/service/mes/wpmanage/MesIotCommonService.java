/*
 * Turns one IoT device message into label work-step checks and submissions for the manufacturing
 * execution system. checkIotLbData validates the message and resolves the device and the work
 * procedures it serves. It then reads barcodes from the body according to the device type,
 * building one work context per label or label batch plus a bs_iot_data status row. iotCheckLbWp
 * checks the order's routing for those procedures and evaluates device-reported attribute values,
 * which can raise exception records or block the message. It then runs check and, when submitting,
 * submit for every procedure and context, collects labels to print and writes one bs_iot_data row
 * per procedure. addIotMesLbwpinfo turns those rows into iot_mes_lbwpinfo notices, and errors
 * raised while a context is processed are gathered into err_msg text instead of being thrown to
 * the caller.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.iot.message.Attachment;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;
import com.renvevex.ims.fa.core.iot.util.IotParamHelper;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.util.AttHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service built on BaseService; masterDaoHelper, checkHelper and messageHelper are used
 * throughout but not declared here, so they come from the base class chain.
 */
@Service
public class MesIotCommonService extends BaseService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;
    @Autowired
    private MesAccWpScanService mesAccWpScanService;
    @Autowired
    private AttHelper attHelper;
    @Autowired
    private ConvertHelper convertHelper;
    @Autowired
    private MesQcWpScanService mesQcWpScanService;
    @Autowired
    private MesPackWpScanService mesPackWpScanService;
    /**
     * A second injection of MesAccWpScanService under another field name; this one is used only to
     * create accessory labels in the ATTACHED branch of iotCheckLbWp, while the other field serves
     * PACK/TRANS label creation and accessory checks.
     */
    @Autowired
    private MesAccWpScanService mesAccWpScanservice;
    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsService bsService;
    @Autowired
    private IotExceHandleManageService iotExceHandleManageService;
    @Autowired
    protected UuidHelper uuidHelper;
    /**
     * Consulted once per message to decide whether evaluated attribute rows are written to
     * iot_mes_devparam (parameter GMDATA_SAVE containing GENERAL).
     */
    @Autowired
    private IotParamHelper iotParamHelper;


    /**
     * Returns a row with bs_iot_data (a table of status rows) and print_data (null unless a print
     * was prepared). Every early exit inserts its error row whatever submit is; on the main path
     * rows are inserted and returned only when submit is true, so a check-only call that gets
     * through returns an empty bs_iot_data table.
     */
    public DataRow iotCheckLbWp(BaseMessage iotBaseMessage, boolean submit) {
        DataRow resultDataRow = DataRowImpl.create();
        DataTable iotDataTable = new DataTable();

        // Always yields bs_iot_data; only when parsing reached its end does it also carry
        // mes_wp_context, bs_dev_wp and an accumulated err_msg, which may be an empty string.
        DataRow iotLbData = this.checkIotLbData(iotBaseMessage);
        if (iotLbData.existsAndNotEmpty("bs_iot_data")) {
            DataRow bsIotData = iotLbData.getObject("bs_iot_data", DataRow.class);
            // Status 1 here means checkIotLbData stopped early with an error, and the row is
            // stored as it is. An existing record is returned without being stored again. No
            // label is processed. On these paths there is no mes_wp_context to continue with.
            boolean storedBefore = "y".equals(iotLbData.getString("iot_data_stored"));
            if (storedBefore || 1 == bsIotData.getInt("iotd_stat")) {
                iotDataTable.add((DataRowImpl) bsIotData);
                if (!storedBefore) {
                    masterDaoHelper.insertTable("bs_iot_data", bsIotData);
                }
                resultDataRow.setObject("bs_iot_data", iotDataTable);
                return resultDataRow;
            }
        }
        // Reaching here means iotd_stat is 0, which checkIotLbData sets only at its end, so the
        // context list and the device procedure table are present.
        DataRow bsIotData = iotLbData.getObject("bs_iot_data", DataRow.class);
        List<DataRow> mesWpContextList = iotLbData.getObject("mes_wp_context", List.class);

        // The list is empty when every check was skipped with an error, or the body held no
        // checks. The gathered text is then stored as the failure and cut to at most 508
        // characters: a 600-character text keeps its first 508.
        if (mesWpContextList.size() == 0) {
            String errMsg = iotLbData.getObject("err_msg", String.class);
            if (errMsg.length() > 508) {
                errMsg = errMsg.substring(0, 508);
            }
            bsIotData.setInt("iotd_stat", 1);
            bsIotData.setString("err_msg", errMsg);
            iotDataTable.add((DataRowImpl) bsIotData);
            masterDaoHelper.insertTable("bs_iot_data", bsIotData);
            resultDataRow.setObject("bs_iot_data", iotDataTable);
            return resultDataRow;
        }

        DataRow bsMoDataRow;
        // Procedure codes the device serves; they limit the routing query below to steps this
        // device can perform.
        DataTable devWpList = iotLbData.getObject("bs_dev_wp", DataTable.class);
        List<String> temp = devWpList.stream()
                .map(devWp -> devWp.getString("wp_code"))
                .collect(Collectors.toList());

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", bsIotData.getString("org_code"));
        dataRow.setString("mo_code", bsIotData.getString("mo_code"));
        dataRow.setObject("wp_code", temp);

        // Loads the order row for the message's order; its pl_code later goes onto exception
        // records. The same parameter row, with the device's procedure list under wp_code, then
        // binds the routing query.
        bsMoDataRow = checkHelper.checkData("bs_mo", dataRow, 1L);

        // Routing steps of the order that the device serves, ordered by seq; this order decides
        // the order in which procedures are evaluated and submitted. No matching step stores
        // mes.msg.1128 naming the order and device.
        String sql = "select org_code, mo_code, mo_tpwp_id, wp_code, lb_stdqty, new_lbtype_code, label_temp_code\n" +
                " from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and wp_code in (:wp_code) order by seq";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isEmpty()) {
            String errMsg = messageHelper.getAsFormat("mes.msg.1128", bsIotData.getString("mo_code"), bsIotData.getString("dev_code"));
            bsIotData.setString("err_msg", errMsg);
            bsIotData.setInt("iotd_stat", 1);
            masterDaoHelper.insertTable("bs_iot_data", bsIotData);
            iotDataTable.add((DataRowImpl) bsIotData);
            resultDataRow.setObject("bs_iot_data", iotDataTable);
            return resultDataRow;
        }
        // Procedure codes in routing order; attribute checks walk this list, so a procedure
        // without attribute definitions is simply passed over.
        List<String> wpCodeList = dataTable.stream()
                .map(bsMoTpwp1 -> bsMoTpwp1.getString("wp_code"))
                .collect(Collectors.toList());
        List<String> errWpCodeList = new ArrayList<>();
        List<String> ngWpCodeList = new ArrayList<>();
        DataTable mesMoLbTpAttrDataTable = new DataTable();

        // Bound under a separate name so the wp_code list above stays as it is; only attribute
        // definitions with attr_src 1 are evaluated against device data.
        dataRow.setObject("chk_wp_code", wpCodeList);
        sql = "select * from bs_mo_tpwp_attr where org_code=:org_code and mo_code=:mo_code and wp_code in (:chk_wp_code) and attr_src = 1";
        DataTable attrDataTable = masterDaoHelper.select(sql, dataRow);
        // The whole attribute evaluation runs only when at least one definition exists; otherwise
        // processing goes straight to the per-procedure label loop with no attribute rows.
        if (attrDataTable.isNotEmpty()) {
            Set<String> attrKeySet = new HashSet<>();
            List<Map<String, String>> iotAttrMapList = new ArrayList<>();

            // Reported values are read from body.gmStorageObject.value. When the first entry of
            // that map is itself a map, its rows list becomes iotAttrMapList, and each row maps
            // attribute codes to reported values.
            Map<?, ?> bodyMap = (Map<?, ?>) iotBaseMessage.getBody();
            if (bodyMap != null && CurrencyMapUtils.exists(bodyMap, "gmStorageObject")) {
                Map<String, Object> gmStorageMap = CurrencyMapUtils.getObject(bodyMap, "gmStorageObject", Map.class);
                if (gmStorageMap != null && !gmStorageMap.isEmpty() && null != gmStorageMap.get("value")) {
                    Map<String, Object> keyMap = CurrencyMapUtils.getObject(gmStorageMap, "value", Map.class);
                    Set<String> keys = keyMap.keySet();
                    // The loop breaks after its first key, so only the first entry of the value
                    // map is ever read; a non-map first entry leaves iotAttrMapList empty.
                    for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
                        String columnCode = (String) iterator.next();

                        if (keyMap.get(columnCode) instanceof LinkedHashMap) {
                            Map<String, Object> iotAttrDataTable = CurrencyMapUtils.getObject(keyMap, columnCode, Map.class);
                            iotAttrMapList = CurrencyMapUtils.getObject(iotAttrDataTable, "rows", List.class);
                        }
                        break;
                    }
                }
            }

            // Known attribute codes come from the first reported row only; a code missing from
            // that row counts as unreported for every row.
            if (iotAttrMapList.size() > 0) {
                Map<String, String> firstIotAttr = iotAttrMapList.get(0);
                attrKeySet = firstIotAttr.keySet();
            }

            StringBuilder allErrMsg = new StringBuilder();

            // For each procedure, every attribute definition adds result rows to
            // mesMoLbTpAttrDataTable, one per reported row (or one when nothing was reported),
            // with tp_attr_rs 1 for pass and 0 for fail.
            for (String chkWpCode : wpCodeList) {
                List<DataRowImpl> chkWpAttrList = attrDataTable.stream().filter(bsMoTpwpAttr -> bsMoTpwpAttr.getString("wp_code").equals(chkWpCode)).collect(Collectors.toList());
                if (chkWpAttrList.size() > 0) {

                    StringBuilder chkWpErrMsg = new StringBuilder();
                    boolean errWp = false;
                    boolean ngWp = false;
                    boolean addExce = false;

                    // tpAttrRs is the verdict for this attribute: 99 while nothing has decided it,
                    // 0 once any row fails, 1 when every evaluated row passed.
                    for (DataRow chkWpAttr : chkWpAttrList) {
                        String tpAttrCode = chkWpAttr.getString("tp_attr_code");
                        int tpAttrRs = 99;
                        // A required attribute the device did not report fails outright, adding
                        // one failure row and one mes.msg.1231 message per reported row, or a
                        // single one when nothing was reported at all.
                        if ("y".equals(chkWpAttr.getString("tp_attr_required")) && attrKeySet.contains(tpAttrCode) == false) {
                            if (iotAttrMapList.size() > 0) {
                                for (Map<String, String> iotAttr : iotAttrMapList) {
                                    tpAttrRs = 0;
                                    DataRowImpl rsDataRow = new DataRowImpl();
                                    rsDataRow.addAll(chkWpAttr);
                                    rsDataRow.setInt("tp_attr_rs", tpAttrRs);

                                    mesMoLbTpAttrDataTable.add(rsDataRow);

                                    chkWpErrMsg.append(messageHelper.getAsFormat("mes.msg.1231", tpAttrCode) + "\n");
                                }
                            } else {
                                tpAttrRs = 0;
                                DataRowImpl rsDataRow = new DataRowImpl();
                                rsDataRow.addAll(chkWpAttr);
                                rsDataRow.setInt("tp_attr_rs", tpAttrRs);

                                mesMoLbTpAttrDataTable.add(rsDataRow);

                                chkWpErrMsg.append(messageHelper.getAsFormat("mes.msg.1231", tpAttrCode) + "\n");
                            }
                        }
                        // Reported attributes are judged per reported row. Type 1 is a numeric
                        // range check; any other type checks only that a required value is
                        // present.
                        if (attrKeySet.contains(tpAttrCode)) {
                            if (chkWpAttr.getInt("tp_attr_type") == 1) {
                                tpAttrRs = 1;
                                for (Map<String, String> iotAttr : iotAttrMapList) {
                                    int curTpAttrRs = 99;
                                    // A blank value fails the row, but adds the missing-value
                                    // message only when the attribute is required.
                                    if (StringUtils.isBlank(iotAttr.get(tpAttrCode))) {
                                        tpAttrRs = 0;
                                        curTpAttrRs = 0;
                                        if ("y".equals(chkWpAttr.getString("tp_attr_required"))) {
                                            chkWpErrMsg.append(messageHelper.getAsFormat("mes.msg.1231", tpAttrCode) + "\n");
                                        }
                                    } else {
                                        DataRow result = DataRowImpl.create();
                                        result.setString("iscomppass", "n");
                                        // The parse test decides whether the range service is
                                        // called. result starts with iscomppass n, so a value such
                                        // as abc fails with mes.msg.1222 without the call, while
                                        // 12.5 parses and is compared against tp_attr_std by
                                        // bsService.valueWithInStdRange.
                                        boolean match = true;
                                        try {
                                            new BigDecimal(iotAttr.get(tpAttrCode));
                                        } catch (Exception e) {

                                            match = false;
                                        }
                                        if (match) {
                                            DataRow params = DataRowImpl.create();
                                            params.setString("astdvalue", chkWpAttr.getString("tp_attr_std"));
                                            params.setNumeric("acompvalue", new BigDecimal(iotAttr.get(tpAttrCode)));
                                            result = bsService.valueWithInStdRange(params);
                                        }
                                        // With two rows reporting 12.5 (in range) and abc, the
                                        // rows get tp_attr_rs 1 and 0, and the attribute verdict
                                        // becomes 0.
                                        if ("n".equals(result.getString("iscomppass"))) {
                                            tpAttrRs = 0;
                                            curTpAttrRs = 0;
                                            chkWpErrMsg.append(messageHelper.getAsFormat("mes.msg.1222",
                                                    new Object[]{tpAttrCode, iotAttr.get(tpAttrCode), chkWpAttr.getString("tp_attr_std")}));
                                        } else {
                                            curTpAttrRs = 1;
                                        }
                                    }
                                    DataRowImpl rsDataRow = new DataRowImpl();
                                    rsDataRow.addAll(chkWpAttr);
                                    rsDataRow.setString("tp_attr_value", iotAttr.get(tpAttrCode));
                                    rsDataRow.setInt("tp_attr_rs", curTpAttrRs);

                                    mesMoLbTpAttrDataTable.add(rsDataRow);
                                }
                            } else {
                                // Non-numeric types pass unless required and blank; the reported
                                // value is copied into tp_attr_value either way.
                                tpAttrRs = 1;
                                for (Map<String, String> iotAttr : iotAttrMapList) {
                                    int curTpAttrRs = 1;
                                    if ("y".equals(chkWpAttr.getString("tp_attr_required"))) {
                                        if (StringUtils.isBlank(iotAttr.get(tpAttrCode))) {
                                            tpAttrRs = 0;
                                            curTpAttrRs = 0;
                                            chkWpErrMsg.append(messageHelper.getAsFormat("mes.msg.1231", tpAttrCode) + "\n");
                                        }
                                    }
                                    DataRowImpl rsDataRow = new DataRowImpl();
                                    rsDataRow.addAll(chkWpAttr);
                                    rsDataRow.setString("tp_attr_value", iotAttr.get(tpAttrCode));
                                    rsDataRow.setInt("tp_attr_rs", curTpAttrRs);
                                    mesMoLbTpAttrDataTable.add(rsDataRow);
                                }
                            }
                        }
                        // A verdict still at 99 happens only for an optional attribute the device
                        // did not report. It is recorded as failed rows and then goes through the
                        // attr_mode handling below like any other failure.
                        if (tpAttrRs == 99) {
                            if (iotAttrMapList.size() > 0) {
                                for (Map<String, String> iotAttr : iotAttrMapList) {
                                    tpAttrRs = 0;
                                    DataRowImpl rsDataRow = new DataRowImpl();
                                    rsDataRow.addAll(chkWpAttr);
                                    rsDataRow.setInt("tp_attr_rs", tpAttrRs);

                                    mesMoLbTpAttrDataTable.add(rsDataRow);
                                }
                            } else {
                                tpAttrRs = 0;
                                DataRowImpl rsDataRow = new DataRowImpl();
                                rsDataRow.addAll(chkWpAttr);
                                rsDataRow.setInt("tp_attr_rs", tpAttrRs);
                                mesMoLbTpAttrDataTable.add(rsDataRow);
                            }
                        }
                        // attr_mode picks the reaction to a failure: 2 blocks the message, 3
                        // raises an exception record, 4 raises an exception record and forces the
                        // QC result to NG. Other values only record the result. These flags are
                        // kept for the whole procedure, not reset per attribute.
                        if (tpAttrRs == 0) {
                            int attrMode = chkWpAttr.getInt("attr_mode");
                            switch (attrMode) {
                                case 2:
                                    errWp = true;
                                    break;
                                case 3:
                                    addExce = true;
                                    break;
                                case 4:
                                    ngWp = true;
                                    addExce = true;
                                    break;
                            }
                        }
                        // Reactions fire only when message text has been gathered for this
                        // procedure. With errWp the text joins allErrMsg, which later rejects the
                        // message.
                        if (chkWpErrMsg.length() > 0) {
                            if (errWp) {
                                allErrMsg.append(chkWpErrMsg);
                                errWpCodeList.add(chkWpCode);
                            }
                            // An exception record is raised only if exception type exce_088 is
                            // defined and valid for the organisation. It carries the order,
                            // procedure, line, device and the gathered text, with state 0, and
                            // takes its key from sequence exce_hand_inc.
                            if (addExce) {

                                dataRow.setString("exce_code", "exce_088");
                                sql = "select 1 from bs_exce where org_code =:org_code and exce_code =:exce_code and is_valid = 'y'";
                                if (masterDaoHelper.hasData(sql, dataRow)) {

                                    DataRow bsExceHandleDto = DataRowImpl.create();

                                    bsExceHandleDto.setLong(
                                            "exce_hand_inc",
                                            masterDaoHelper.getSequenceValue("exce_hand_inc")
                                    );
                                    bsExceHandleDto.setString("org_code", bsIotData.getString("org_code"));
                                    bsExceHandleDto.setString("doc_code", bsIotData.getString("mo_code"));
                                    bsExceHandleDto.setString("exce_code", "exce_088");
                                    bsExceHandleDto.setString("wp_code", chkWpCode);
                                    bsExceHandleDto.setString("pl_code", bsMoDataRow.getString("pl_code"));
                                    bsExceHandleDto.setString("dev_code", bsIotData.getString("dev_code"));
                                    bsExceHandleDto.setInt("exce_hand_stat", 0);
                                    bsExceHandleDto.setInt("exce_src", 0);
                                    bsExceHandleDto.setString("exce_info", chkWpErrMsg.toString());
                                    iotExceHandleManageService.addExc(bsExceHandleDto);

                                }

                            }
                            // Procedures listed here get their QC final result forced to 0 in the
                            // label loop, even when passQc itself passed.
                            if (ngWp) {
                                ngWpCodeList.add(chkWpCode);
                            }
                            // Emptying the buffer makes each message blocked, reported or raised
                            // once; text from later attributes of the same procedure starts fresh.
                            chkWpErrMsg.setLength(0);
                        }

                    }
                }
            }
            // Parameter rows are stored before the blocking decision, so a message rejected by a
            // mode-2 failure still keeps its evaluated values.
            if (iotParamHelper.contain("GMDATA_SAVE", new Object[]{"GENERAL"})) {
                insertIotMesDevparam(mesMoLbTpAttrDataTable, iotBaseMessage, bsIotData);

            }
            // Any blocking failure stops the message before any label is checked, storing status 1
            // with all blocking messages.
            if (allErrMsg.length() > 0) {
                bsIotData.setString("err_msg", allErrMsg.toString());
                bsIotData.setInt("iotd_stat", 1);
                masterDaoHelper.insertTable("bs_iot_data", bsIotData);
                iotDataTable.add((DataRowImpl) bsIotData);
                resultDataRow.setObject("bs_iot_data", iotDataTable);
                return resultDataRow;
            }
        }
        // printLbData lives outside the procedure loop. The default print branch appends current
        // labels to it across contexts and procedures, while the ATTACHED, PACK and TRANS branches
        // replace it.
        DataRow printData = null;
        DataTable printLbData = new DataTable();

        // One pass per routing step. bsIotData is reused as a single mutable row: wp_code and
        // wu_code change per step, and when submitting, a copy is returned and iot_id renewed at
        // the end of each pass, giving one stored row per procedure.
        for (DataRowImpl bsMoTpwp : dataTable.getRows()) {
            bsIotData.setString("wp_code", bsMoTpwp.getString("wp_code"));

            // There is always a match, since routing steps were selected only among the device's
            // procedures; wu_code is taken from the first matching device row.
            List<DataRow> bsDevWpList = devWpList.stream().filter(bsDevWp -> bsDevWp.getString("wp_code").equals(bsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
            bsIotData.setString("wu_code", bsDevWpList.get(0).getString("wu_code"));
            StringBuilder errorMsg = new StringBuilder();
            // Messages for checks skipped during parsing are attached only to the first
            // procedure's record; nulling them keeps later procedures from repeating them.
            if (iotLbData.existsAndNotEmpty("err_msg")) {
                String errMsg = iotLbData.getObject("err_msg", String.class);
                errorMsg.append(errMsg);
                iotLbData.setObject("err_msg", null);
            }

            // All contexts handled for this procedure share one batch id; the next procedure gets
            // a new one.
            String batLbwpId = uuidHelper.next();
            // The same context objects are reused for every procedure, with procedure, device and
            // unit overwritten each time. Keys removed after the try therefore affect only the
            // first procedure that reaches that removal.
            for (DataRow mesWpContext : mesWpContextList) {
                mesWpContext.setInt("lbwp_src_type", 2);

                mesWpContext.setString("wp_code", bsMoTpwp.getString("wp_code"));
                mesWpContext.setString("dev_code", bsIotData.getString("dev_code"));
                mesWpContext.setString("wu_code", bsDevWpList.get(0).getString("wu_code"));
                mesWpContext.setString("is_wp_need", "n");
                mesWpContext.setString("bat_lbwp_id", batLbwpId);
                // Device type maps to wp_type as GM 1, QC 2, TRANS 3, PACK 4, ATTACHED 5, INANDOUT
                // 6; any other type leaves wp_type untouched.
                if ("GM".equals(iotBaseMessage.getDeviceType())) {
                    mesWpContext.setInt("wp_type", 1);
                } else if ("QC".equals(iotBaseMessage.getDeviceType())) {
                    mesWpContext.setInt("wp_type", 2);
                } else if ("ATTACHED".equals(iotBaseMessage.getDeviceType())) {
                    mesWpContext.setInt("wp_type", 5);
                } else if ("INANDOUT".equals(iotBaseMessage.getDeviceType())) {
                    mesWpContext.setInt("wp_type", 6);
                } else if ("TRANS".equals(iotBaseMessage.getDeviceType())) {
                    mesWpContext.setInt("wp_type", 3);
                } else if ("PACK".equals(iotBaseMessage.getDeviceType())) {
                    mesWpContext.setInt("wp_type", 4);
                }

                // Any exception inside this block is caught below, so one failing context adds its
                // message to errorMsg while the remaining contexts and procedures still run.
                try {
                    // A non-null row from checkSampleQC means the label is a QC sample. An NG
                    // sample must carry QC items or mes.msg.1198 is raised. On submit it is saved
                    // by saveSampleQC, and the continue skips every later step, including the key
                    // removal after the try.
                    if ("QC".equals(iotBaseMessage.getDeviceType())) {
                        DataRow mesSampleDataRow = mesLbScanCheckService.checkSampleQC(mesWpContext);
                        if (null != mesSampleDataRow) {
                            if (0 == mesWpContext.getInt("wp_rs") && mesWpContext.notExistsOrIsEmpty("lbwp_qcs")) {
                                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1198"));
                            }
                            if (submit) {
                                mesQcWpScanService.saveSampleQC(mesWpContext, mesSampleDataRow);
                                continue;
                            }
                        }
                    }

                    // is_lb_mp becomes y when the message's prod_code exists in vi_bs_prod; the
                    // lookup binds org_code and prod_code from bsIotData. Every current label is
                    // stamped with the server time as old_lbwp_pbdate.
                    if ("PACK".equals(iotBaseMessage.getDeviceType())) {
                        mesWpContext.setString("is_lb_mp", "n");
                        sql = "select 1 from vi_bs_prod where org_code =:org_code and prod_code =:prod_code";
                        if (masterDaoHelper.hasData(sql, bsIotData)) {
                            mesWpContext.setString("is_lb_mp", "y");
                        }
                        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
                        curLbs.forEach(curLb1 -> curLb1.setDate("old_lbwp_pbdate", masterDaoHelper.getServerDateTime()));

                        // Auto-generation for PACK requires lb_stdqty and new_lbtype_code on the
                        // routing step, creates a single label (trans_total 1) and makes its first
                        // returned code the only new label.
                        if (mesWpContext.existsAndNotEmpty("is_auto_generate_lb")) {
                            checkHelper.checkDataRow(bsMoTpwp, new String[]{"lb_stdqty", "new_lbtype_code"}, 2L);

                            DataRow params = new DataRowImpl();
                            params.setString("org_code", mesWpContext.getString("org_code"));
                            params.setString("mo_code", mesWpContext.getString("mo_code"));
                            params.setObject("trans_total", 1);
                            params.setObject("lb_stdqty", bsMoTpwp.getNumeric("lb_stdqty"));
                            params.setObject("lbtype_code", bsMoTpwp.getString("new_lbtype_code"));
                            params.setObject("wp_code", bsMoTpwp.getString("wp_code"));


                            params.setObject("diy_type", 2);
                            params.setObject("is_check_qty", "n");

                            DataRow result = mesAccWpScanService.lbCreate(params);
                            List<String> newTfLbs = result.getObject("new_tf_lbs", List.class);
                            DataTable newLbs = new DataTable();
                            DataRowImpl newlb = new DataRowImpl();
                            newLbs.add(newlb);
                            newlb.setObject("lb_code", newTfLbs.get(0));
                            mesWpContext.setObject("new_lbs", newLbs);
                        }
                        // On submit, PACK labels go through submitLb instead of the general check
                        // and submit. With auto-print, the new labels become the print set, and
                        // continue skips the rest of this pass.
                        if (submit) {
                            mesPackWpScanService.submitLb(mesWpContext);
                            if (mesWpContext.existsAndNotEmpty("is_auto_print_lb")) {
                                printLbData = mesWpContext.getObject("new_lbs", DataTable.class);
                                mesWpContext.remove("is_auto_generate_lb");
                            }

                            continue;
                        }
                    }
                    // Auto-generation for TRANS splits the first current label's quantity into new
                    // labels of the standard quantity, and every returned code becomes a new
                    // label.
                    if ("TRANS".equals(iotBaseMessage.getDeviceType())) {
                        if (mesWpContext.existsAndNotEmpty("is_auto_generate_lb")) {
                            checkHelper.checkDataRow(bsMoTpwp, new String[]{"lb_stdqty", "new_lbtype_code"}, 2L);
                            DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
                            DataRow curLb = curLbs.get(0);
                            BigDecimal lbQty = curLb.getNumeric("lb_qty");
                            // The quantity must divide exactly: lb_qty 100 with lb_stdqty 25 gives
                            // remainder 0 and trans_total 100, while 110 leaves 10 and raises
                            // mes.msg.1711. A zero lb_stdqty makes divideAndRemainder throw
                            // ArithmeticException, which the catch below records.
                            BigDecimal[] bigDecimals = lbQty.divideAndRemainder(bsMoTpwp.getNumeric("lb_stdqty"));
                            BigDecimal remainder = bigDecimals[1];
                            if (NumberUtils.notEqual(remainder, BigDecimal.ZERO)) {
                                throw new BusinessException(messageHelper.get("mes.msg.1711"));
                            }
                            DataRow params = new DataRowImpl();
                            params.setString("org_code", mesWpContext.getString("org_code"));
                            params.setString("mo_code", mesWpContext.getString("mo_code"));
                            params.setObject("trans_total", lbQty);
                            params.setObject("lb_stdqty", bsMoTpwp.getNumeric("lb_stdqty"));
                            params.setObject("lbtype_code", bsMoTpwp.getString("new_lbtype_code"));
                            params.setObject("wp_code", bsMoTpwp.getString("wp_code"));
                            params.setObject("diy_type", 2);
                            params.setObject("is_check_qty", "n");

                            DataRow result = mesAccWpScanService.lbCreate(params);
                            List<String> newTfLbs = result.getObject("new_tf_lbs", List.class);
                            DataTable newLbs = new DataTable();
                            for (String newLbCode : newTfLbs) {
                                DataRowImpl newlb = new DataRowImpl();
                                newlb.setObject("lb_code", newLbCode);
                                newLbs.add(newlb);
                            }

                            mesWpContext.setObject("new_lbs", newLbs);
                        }
                    }
                    // The general label check runs for every device type that did not continue
                    // above; it fills context entries such as mo_info, wp_info and lb_info that
                    // later steps read.
                    mesLbScanCheckService.check(mesWpContext);

                    // When the check asks for production confirmation, moWpProduction runs,
                    // mo_info is reloaded with production_confirm n and the check runs a second
                    // time against the reloaded order.
                    if (mesWpContext.existsAndNotEmpty("production_confirm")) {
                        if ("y".equals(mesWpContext.getString("production_confirm"))) {
                            mesLbScanSubmitService.moWpProduction(mesWpContext);
                            if (mesWpContext.existsAndNotEmpty("mo_info")) {
                                DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
                                moInfo = mesLbScanCheckService.getMoInfo(moInfo.getString("org_code"), moInfo.getString("mo_code"));
                                if (null != moInfo) {
                                    moInfo.setString("production_confirm", "n");
                                    mesWpContext.setObject("mo_info", moInfo);
                                }
                            }
                            mesWpContext.setString("production_confirm", "n");
                            mesLbScanCheckService.check(mesWpContext);
                        }
                    }

                    // enable_wrule is set before passQc. An NG result without QC items is rejected
                    // with mes.msg.1198. A procedure flagged by a mode-4 attribute failure forces
                    // a passing result to 0: passQc returning 1 becomes 0 on both lb_info and the
                    // context.
                    if ("QC".equals(iotBaseMessage.getDeviceType())) {
                        mesWpContext.setString("enable_wrule", "y");

                        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
                        int finalRs = mesQcWpScanService.passQc(mesWpContext, lbInfo);
                        if (0 == finalRs && mesWpContext.notExistsOrIsEmpty("lbwp_qcs")) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1198"));
                        }
                        if (ngWpCodeList.contains(bsMoTpwp.getString("wp_code"))) {
                            if (0 != finalRs) {
                                finalRs = 0;
                                lbInfo.setInt("cur_rs", finalRs);
                                lbInfo.setInt("final_rs", finalRs);
                            }
                        }
                        mesWpContext.setInt("final_rs", finalRs);
                    }

                    // Accessory binding needs the required accessory list in wp_info.acc_lbs from
                    // the check; without it bs.msg.1017 names the procedure.
                    if ("ATTACHED".equals(iotBaseMessage.getDeviceType())) {
                        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
                        DataRow curLb = curLbs.get(0);
                        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
                        if (wpInfo.notExistsOrIsEmpty("acc_lbs")) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1017", bsMoTpwp.getString("wp_code")));
                        }
                        List<DataRowImpl> bsMoLbStdaccDataRows = wpInfo.getObject("acc_lbs", List.class);

                        // With auto-generation, each required accessory row whose acclb_code key
                        // is present but empty and whose lb_crt_type is 1 or 2 gets a newly
                        // created accessory label (diy_type 3) for its stdacc id and sub type.
                        // Every row then must hold a code, or mes.msg.0872 is raised.
                        if (mesWpContext.existsAndNotEmpty("is_auto_generate_lb")) {
                            for (DataRowImpl wpAccDataRow : bsMoLbStdaccDataRows) {
                                wpAccDataRow.setString("lb_code", curLb.getString("lb_code"));
                                if (wpAccDataRow.existsAndIsEmpty("acclb_code") == true &&
                                        (1 == wpAccDataRow.getInt("lb_crt_type") || 2 == wpAccDataRow.getInt("lb_crt_type"))) {

                                    DataRow params = new DataRowImpl();
                                    params.addAll(bsMoTpwp, new String[]{"org_code", "mo_code", "wp_code"});
                                    params.setObject("diy_type", 3);
                                    DataRowImpl accDataRow = new DataRowImpl();
                                    accDataRow.setString("bs_mo_lb_stdacc_id", wpAccDataRow.getString("bs_mo_lb_stdacc_id"));
                                    accDataRow.setString("sub_lbtype_code", wpAccDataRow.getString("sub_lbtype_code"));
                                    DataTable accDataTable = new DataTable();
                                    accDataTable.add(accDataRow);
                                    params.setObject("acc_lbs", accDataTable);

                                    DataRow result = mesAccWpScanservice.lbCreate(params);

                                    List<String> newAccLbs = result.getObject("new_acc_lbs", List.class);
                                    wpAccDataRow.setString("acclb_code", newAccLbs.get(0));

                                }
                            }
                            for (DataRowImpl wpAccDataRow : bsMoLbStdaccDataRows) {
                                if (wpAccDataRow.notExistsOrIsEmpty("acclb_code")) {

                                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0872"));
                                }
                            }
                            DataTable accDataTable = new DataTable();
                            accDataTable.addRows(bsMoLbStdaccDataRows);
                            mesWpContext.setObject("acc_lbs", accDataTable);
                        } else {
                            DataTable accLbs = mesWpContext.getObject("acc_lbs", DataTable.class);
                            if (accLbs.size() != bsMoLbStdaccDataRows.size()) {
                                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0874", bsMoLbStdaccDataRows.size()));
                            }
                            // accLbCheck attaches candidate definitions under bs_mo_lb_stdaccs;
                            // the first candidate's id, material and is_chk_ootime are copied onto
                            // each scanned accessory.
                            mesAccWpScanService.accLbCheck(mesWpContext);
                            DataTable accDataTable = mesWpContext.getObject("acc_lbs", DataTable.class);
                            accDataTable.forEach(accLb -> {
                                if (accLb.existsAndNotEmpty("bs_mo_lb_stdaccs")) {
                                    List<DataRowImpl> bsMoLbStdaccList = accLb.getObject("bs_mo_lb_stdaccs", List.class);
                                    if (bsMoLbStdaccList.size() > 0) {
                                        DataRow bsMoLbStdacc = bsMoLbStdaccList.get(0);
                                        accLb.setString("bs_mo_lb_stdacc_id", bsMoLbStdacc.getString("bs_mo_lb_stdacc_id"));
                                        accLb.setString("mtrl_code", bsMoLbStdacc.getString("mtrl_code"));
                                        accLb.setString("is_chk_ootime", bsMoLbStdacc.getString("is_chk_ootime"));
                                    }
                                }
                            });

                            // Codes scanned more than once are gathered without repeats: scans A,
                            // A, B give duplicates [A].
                            List<String> acclbCodeList = accDataTable.stream().map(accLb -> accLb.getString("acclb_code")).collect(Collectors.toList());
                            List<String> duplicates = acclbCodeList.stream().filter(acclbCode -> Collections.frequency(acclbCodeList, acclbCode) > 1).distinct().collect(Collectors.toList());
                            if (duplicates.size() > 0) {
                                DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
                                // Phase parameter mesp0125 set to 2 rejects any duplicate
                                // accessory code. Otherwise a duplicate is rejected only when one
                                // of its rows has is_chk_ootime y.
                                int mesp0125 = bsPhasePrmService.getInt(
                                        moInfo.getString("org_code"),
                                        moInfo.getString("phase_code"),
                                        "mesp0125",
                                        false
                                );
                                for (String accLbCode : duplicates) {
                                    if (mesp0125 == 2) {
                                        DataRow param = DataRowImpl.create();
                                        param.setString("acclb_code", accLbCode);
                                        String msg = messageHelper.getAsFormat(
                                                "common.record.multi.column.exists",
                                                checkHelper.getColumnNameAndValue(param, new String[]{"acclb_code"})
                                        );
                                        throw new BusinessException(msg);
                                    }
                                    List<String> existsAccList = accDataTable.stream().filter(accSub -> accSub.existsAndNotEmpty("acclb_code") && accSub.getString("acclb_code").equals(accLbCode)).map(accSub -> accSub.getString("is_chk_ootime")).collect(Collectors.toList());
                                    if (existsAccList.contains("y")) {
                                        DataRow param = DataRowImpl.create();
                                        param.setString("acclb_code", accLbCode);
                                        String msg = messageHelper.getAsFormat(
                                                "common.record.multi.column.exists",
                                                checkHelper.getColumnNameAndValue(param, new String[]{"acclb_code"})
                                        );
                                        throw new BusinessException(msg);
                                    }
                                }
                            }

                        }
                    }

                    // TRANS stamps old_lbwp_pbdate on its current labels after the checks, while
                    // PACK stamps it before them.
                    if ("TRANS".equals(iotBaseMessage.getDeviceType())) {
                        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
                        curLbs.forEach(curLb1 -> curLb1.setDate("old_lbwp_pbdate", masterDaoHelper.getServerDateTime()));
                    }

                    // Entering a stage with INANDOUT marks each label and its grouped labels with
                    // final_rs 99 and drops auto-print, so nothing is printed when a label enters.
                    if ("INANDOUT".equals(iotBaseMessage.getDeviceType()) && mesWpContext.existsAndNotEmpty("is_start_lbwp") && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
                        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
                        curLbs.forEach(curLb1 -> {
                            curLb1.setInt("final_rs", 99);
                            if(curLb1.existsAndNotEmpty("grp_other_lbs")){
                                List<DataRow> lbsGrpList = curLb1.getObject("grp_other_lbs",List.class);
                                for (DataRow lbGrp : lbsGrpList)
                                {
                                    lbGrp.setInt("final_rs",99);
                                }
                            }
                        });
                        mesWpContext.remove("is_auto_print_lb");
                    }

                    // Submission attaches only this procedure's attribute rows as
                    // mes_mo_lb_tp_attr, then runs submit followed by lbwpForSmtSubQtyType.
                    if (submit) {


                        if (mesMoLbTpAttrDataTable.isNotEmpty()) {
                            List<DataRowImpl> mesMoLbTpAttrList = mesMoLbTpAttrDataTable.stream().filter(mesMoLbTpAttr -> mesMoLbTpAttr.getString("wp_code").equals(bsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
                            if (mesMoLbTpAttrList.size() > 0) {
                                DataTable tpAttrDataTable = new DataTable();
                                tpAttrDataTable.addRows(mesMoLbTpAttrList);
                                mesWpContext.setObject("mes_mo_lb_tp_attr", tpAttrDataTable);
                            }
                        }

                        mesLbScanSubmitService.submit(mesWpContext);

                        mesLbScanSubmitService.lbwpForSmtSubQtyType(mesWpContext);

                        // The print set depends on device type: accessory labels for ATTACHED, new
                        // labels for PACK or TRANS, otherwise current labels plus their grouped
                        // labels appended to whatever was collected before.
                        if (mesWpContext.existsAndNotEmpty("is_auto_print_lb")) {
                            if ("ATTACHED".equals(iotBaseMessage.getDeviceType())) {
                                printLbData = mesWpContext.getObject("acc_lbs", DataTable.class);

                            } else if ("PACK".equals(iotBaseMessage.getDeviceType()) || "TRANS".equals(iotBaseMessage.getDeviceType())) {
                                printLbData = mesWpContext.getObject("new_lbs", DataTable.class);

                            } else {
                                DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);

                                printLbData.addRows(curLbs.getRows());
                                for (DataRow curLb : curLbs.getRows()) {
                                    if (curLb.existsAndNotEmpty("grp_other_lbs")){
                                        printLbData.addRows(curLb.getObject("grp_other_lbs",List.class));
                                    }
                                }

                            }
                        }
                    }
                } catch (Exception exception) {
                    logger.error(exception.getMessage());
                    String errMsg = exception.getMessage();
                    errorMsg.append(errMsg);
                }
                // Clearing these keys after each pass keeps a reused context from generating or
                // printing labels, or reattaching files, when the next procedure processes it.
                mesWpContext.remove("is_auto_generate_lb");
                mesWpContext.remove("is_auto_print_lb");
                mesWpContext.remove("ims_mes_atts");
                mesWpContext.remove("ims_mes_ng_atts");
            }

            // errorMsg is per procedure; this flag records whether any error existed before
            // printing, and the later flag whether one existed after it. addIotMesLbwpinfo reads
            // both.
            bsIotData.setString("print_data_before_err", "n");
            if (StringUtils.isNotBlank(errorMsg)) {
                bsIotData.setString("print_data_before_err", "y");
            }
            // Printing is prepared only when labels were collected and this procedure has no
            // error. print_data is overwritten by each procedure that prints, so the result holds
            // the last one prepared.
            if (printLbData.isNotEmpty() && StringUtils.isBlank(errorMsg)) {
                DataRow printDataRow = DataRowImpl.create();
                printDataRow.setString("org_code", bsMoTpwp.getString("org_code"));
                printDataRow.setString("mo_code", bsMoTpwp.getString("mo_code"));
                if (bsMoTpwp.existsAndNotEmpty("label_temp_code")) {
                    printDataRow.setString("label_temp_code", bsMoTpwp.getString("label_temp_code"));
                }
                printDataRow.setInt("print_method", 1);
                // Accessory labels print as type 2, all others as type 1; wp_type uses the same
                // device-type mapping as the contexts.
                if ("ATTACHED".equals(iotBaseMessage.getDeviceType())) {
                    printDataRow.setInt("type", 2);
                } else {
                    printDataRow.setInt("type", 1);
                }
                printDataRow.setObject("select_data", printLbData);
                printDataRow.setString("is_preview", "n");
                if ("GM".equals(iotBaseMessage.getDeviceType())) {
                    printDataRow.setInt("wp_type", 1);
                } else if ("QC".equals(iotBaseMessage.getDeviceType())) {
                    printDataRow.setInt("wp_type", 2);
                } else if ("ATTACHED".equals(iotBaseMessage.getDeviceType())) {
                    printDataRow.setInt("wp_type", 5);
                } else if ("INANDOUT".equals(iotBaseMessage.getDeviceType())) {
                    printDataRow.setInt("wp_type", 6);
                } else if ("TRANS".equals(iotBaseMessage.getDeviceType())) {
                    printDataRow.setInt("wp_type", 3);
                } else if ("PACK".equals(iotBaseMessage.getDeviceType())) {
                    printDataRow.setInt("wp_type", 4);
                }
                printDataRow.setString("iot_dev_code", iotBaseMessage.getIotDevCode());

                // A print failure becomes this procedure's error, so a run whose labels succeeded
                // can still end with status 1.
                try {
                    printData = mesLbScanCommonService.getPrintData(printDataRow);
                } catch (Exception exception) {
                    String errMsg = exception.getMessage();
                    errorMsg.append(errMsg);
                }
            }
            bsIotData.setString("print_data_after_err", "n");
            if (StringUtils.isNotBlank(errorMsg)) {
                bsIotData.setString("print_data_after_err", "y");
            }
             // Errors only after printing mean the labels were processed and only printing failed,
             // so the success message is built as well and both texts reach the notice.
             if("n".equals(bsIotData.getString("print_data_before_err")) && "y".equals(bsIotData.getString("print_data_after_err"))){
                Set<String> allLbCodeList = new HashSet<>();
                for (DataRow mesWpContext : mesWpContextList) {
                    DataTable mesMoLbDataTable = new DataTable();
                    DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
                    mesMoLbDataTable.addRows(curLbs.getRows());
                    for (DataRow curLb : curLbs.getRows()) {
                        if (curLb.existsAndNotEmpty("grp_other_lbs")){
                            mesMoLbDataTable.addRows(curLb.getObject("grp_other_lbs",List.class));
                        }
                    }
                    List<String> curLbCodeList = mesMoLbDataTable.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
                    allLbCodeList.addAll(curLbCodeList);
                }
                // Codes come from every context's current and grouped labels and are deduplicated
                // in a HashSet. Labels A, B with grouped B, C give A, B and C joined by commas in
                // no fixed order.
                String lbCodeStr = allLbCodeList.stream().collect(Collectors.joining(","));
                bsIotData.setString("success_msg", messageHelper.getAsFormat("mes.msg.1520", lbCodeStr));
            }

            // Status 1 stores the error cut to 508 characters; status 2 means no error for this
            // procedure.
            if (submit) {

                if (StringUtils.isNotBlank(errorMsg)) {
                    String errMsg = errorMsg.toString();
                    if (errMsg.length() > 508) {
                        errMsg = errMsg.substring(0, 508);
                    }
                    bsIotData.setInt("iotd_stat", 1);
                    bsIotData.setString("err_msg", errMsg);
                } else {
                    bsIotData.setInt("iotd_stat", 2);
                }
                // For status 2 the success message is built after this insert, so it reaches the
                // copy returned below.
                masterDaoHelper.insertTable("bs_iot_data", bsIotData);
                if (bsIotData.getInt("iotd_stat") == 2) {
                    Set<String> allLbCodeList = new HashSet<>();
                    for (DataRow mesWpContext : mesWpContextList) {
                        DataTable mesMoLbDataTable = new DataTable();
                        DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
                        mesMoLbDataTable.addRows(curLbs.getRows());
                        for (DataRow curLb : curLbs.getRows()) {
                            if (curLb.existsAndNotEmpty("grp_other_lbs")){
                                mesMoLbDataTable.addRows(curLb.getObject("grp_other_lbs",List.class));
                            }
                        }
                        List<String> curLbCodeList = mesMoLbDataTable.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
                        allLbCodeList.addAll(curLbCodeList);
                    }
                    String lbCodeStr = allLbCodeList.stream().collect(Collectors.joining(","));
                    bsIotData.setString("success_msg", messageHelper.getAsFormat("mes.msg.1520", lbCodeStr));
                }

                // The returned copy keeps both print flags, err_msg and success_msg, which
                // addIotMesLbwpinfo needs.
                DataRowImpl newBsIotData = new DataRowImpl();
                newBsIotData.addAll(bsIotData);
                iotDataTable.add(newBsIotData);

                // A new iot_id and stripped flags let the next procedure's row start clean under a
                // different id.
                bsIotData.setString("iot_id", DriverUtils.getId());
                bsIotData.remove(new String[]{"print_data_before_err", "print_data_after_err", "err_msg", "success_msg"});
            }
        }

        resultDataRow.setObject("bs_iot_data", iotDataTable);
        resultDataRow.setObject("print_data", printData);

        return resultDataRow;
    }

    /**
     * Builds one iot_mes_lbwpinfo notice per status row, copying organisation, device and audit
     * columns, and inserts them in one batch; an empty table inserts nothing.
     */
    @Transactional
    public void addIotMesLbwpinfo(DataTable iotDataTable, String iotMsgId) {
        List<DataRow> insertList = new ArrayList<>(16);
        for (DataRow iotData : iotDataTable.getRows()) {
            DataRow lbInfo = DataRowImpl.create();
            lbInfo.setString("lbwpinfo_id", uuidHelper.next());
            lbInfo.setString("iot_msg_id", iotMsgId);
            BsUtils.setColumnCodeAndValueFromRow(lbInfo, iotData, new String[]{
                    "org_code", "iot_dev_code", "created_by", "created_date", "updated_by", "updated_date", "remark"
            });
            lbInfo.setObject("info_stat", 0);
            // An error counts as the notice's outcome (info_stat 2) when the row came from an
            // early exit, which carries no print flag, or when the error existed before printing.
            if (iotData.existsAndNotEmpty("err_msg")) {
                if (iotData.notExists("print_data_before_err")){
                    lbInfo.setString("lbwp_msg", iotData.getString("err_msg"));
                    lbInfo.setObject("info_stat", 2);
                } else if (iotData.existsAndNotEmpty("print_data_before_err") && "y".equals(iotData.getString("print_data_before_err"))){
                    lbInfo.setString("lbwp_msg", iotData.getString("err_msg"));
                    lbInfo.setObject("info_stat", 2);
                }
            }
            // A success message wins with info_stat 1, with any error appended: a print-only
            // failure gives the label list followed by the print error.
            if (iotData.existsAndNotEmpty("success_msg")) {
                String info = iotData.getString("success_msg");
                if (iotData.existsAndNotEmpty("err_msg")) {
                    info = info + iotData.getString("err_msg");
                }
                lbInfo.setString("lbwp_msg", info);
                lbInfo.setObject("info_stat", 1);
            }
            insertList.add(lbInfo);
        }
        if (!insertList.isEmpty()) {
            masterDaoHelper.insertTable("iot_mes_lbwpinfo", insertList);
        }
    }

    /**
     * Uploads one attachment's bytes to the ims_mes attachment store as a single file with seq 1
     * and auto_commit n; getAtt only calls it for non-empty data.
     */
    private DataRow upLoadAttachment(final Attachment attachment) {
        DataRow params = new DataRowImpl();
        params.setString("att_table_name", "ims_mes");
        params.setString("auto_commit", "n");
        params.setInt("seq", 1);
        params.setInt("this_att_size", attachment.getData().length);
        params.setInt("att_count", 1);

        params.setString("att_name", attachment.getName());
        params.setBytes("att_data", attachment.getData());
        return attHelper.upLoad(params);
    }

    /**
     * Check-only variant that discards the result; error rows from the early exits in iotCheckLbWp
     * are still inserted.
     */
    public void iotCheckLbWp(BaseMessage iotBaseMessage) {
        iotCheckLbWp(iotBaseMessage, false);
    }

    /**
     * Submit variant whose result carries the stored status rows and any print data.
     */
    public DataRow iotSubmitLbWp(BaseMessage iotBaseMessage) {
        return iotCheckLbWp(iotBaseMessage, true);
    }

    /**
     * Returns bs_iot_data, plus on success mes_wp_context, bs_dev_wp and err_msg. Each validation
     * failure returns at once with status 1 and err_msg; only a full parse sets status 0.
     */
    public DataRow checkIotLbData(BaseMessage iotBaseMessage) {
        DataRow result = DataRowImpl.create();

        String orgCode = iotBaseMessage.getOrgCode();
        String iotId = iotBaseMessage.getId();
        DataRow iotDataParam = DataRowImpl.create();
        iotDataParam.setObject("org_code", orgCode);
        iotDataParam.setObject("iot_id", iotId);
        // A message id already stored for the organisation is returned as it is with
        // iot_data_stored y, so a repeated delivery is not processed twice. The null test shows a
        // missing row comes back as null.
        DataRow iotDataRow = checkHelper.checkData("bs_iot_data", iotDataParam, 0L);
        if (null != iotDataRow) {
            result.setObject("bs_iot_data", iotDataRow);
            result.setString("iot_data_stored", "y");
            return result;
        }
        // The row starts at status 1 so that any early return below already reads as a failure.
        DataRow bsIotData = DataRowImpl.create();
        bsIotData.setString("iot_id", iotId);
        bsIotData.setString("org_code", orgCode);
        bsIotData.setString("iot_msg_type", iotBaseMessage.getType());
        bsIotData.setString("iot_dev_code", iotBaseMessage.getIotDevCode());
        bsIotData.setString("is_bqty_flg", "n");
        bsIotData.setInt("iotd_stat", 1);
        result.setObject("bs_iot_data", bsIotData);
        // Only messages of type content carry label data; any other type fails with mes.msg.1120.
        if (!"content".equals(iotBaseMessage.getType())) {
            String errMsg = messageHelper.getAsFormat("mes.msg.1120", iotBaseMessage.getType());
            bsIotData.setString("err_msg", errMsg);
            return result;
        }
        iotDataParam = DataRowImpl.create();
        iotDataParam.setObject("org_code", orgCode);
        iotDataParam.setObject("iot_dev_code", iotBaseMessage.getIotDevCode());

        String sql = "select org_code, dev_code, dev_name\n" +
                " from bs_dev\n" +
                " where org_code =:org_code and iot_dev_code =:iot_dev_code";
        // The device is found by its IoT code; no match reports org_code and iot_dev_code as
        // undefined.
        DataRow bsDevDataRow = masterDaoHelper.selectOne(sql, iotDataParam);
        if (null == bsDevDataRow) {
            String errMsg = checkHelper.getColumnUndefinedMsg(iotDataParam, new String[]{"org_code", "iot_dev_code"});
            bsIotData.setString("err_msg", errMsg);
            return result;
        }
        // The device row itself binds org_code and dev_code; a device serving no procedure fails
        // with mes.msg.1121.
        sql = "select wp_code, wu_code from bs_dev_wp where org_code =:org_code and dev_code =:dev_code";
        DataTable dataTable = masterDaoHelper.select(sql, bsDevDataRow);
        if (dataTable.isEmpty()) {
            String errMsg = messageHelper.getAsFormat("mes.msg.1121", orgCode, bsDevDataRow.getString("dev_code"));
            bsIotData.setString("err_msg", errMsg);
            return result;
        }
        String devCode = bsDevDataRow.getString("dev_code");
        bsIotData.setString("dev_code", devCode);

        Collection<Attachment> attachments = iotBaseMessage.getAtts();
        Map<?, ?> bodyMap = (Map<?, ?>) iotBaseMessage.getBody();

        List<DataRow> mesWpContextList = new ArrayList<>();
        StringBuilder errorMsg = new StringBuilder();

        // PACK and TRANS put all source checks into one context, each barcode becoming a cur_lbs
        // row; lb_code ends up holding the last barcode.
        if ("PACK".equals(iotBaseMessage.getDeviceType()) || "TRANS".equals(iotBaseMessage.getDeviceType())) {
            DataRow mesWpContext = DataRowImpl.create();
            mesWpContext.setString("org_code", orgCode);

            mesWpContext.setInt("wp_rs", 1);
            List<Map<String, Object>> sourceChecksList = CurrencyMapUtils.getObject(bodyMap, "sourceChecks", List.class);
            DataTable curLbs = new DataTable();
            String lbGrp = null;
            String moCode = null;
            String prodCode = null;
            for (Map<String, Object> pcbCheck : sourceChecksList) {
                DataRowImpl curLb = new DataRowImpl();

                String maxBarcode = CurrencyMapUtils.getString(pcbCheck, "barCode");
                String minBarcode = CurrencyMapUtils.getString(pcbCheck, "pcbBarCode");



                DataRow mesMoLb = null;
                // A pair of different barCode and pcbBarCode means a grouped label. The first pair
                // looks up the label and fixes lbGrp when its lb_grp equals barCode. Later pairs
                // must carry the same barCode: G1 then G2 fails with mes.msg.1123.
                if (StringUtils.isNotBlank(maxBarcode) && StringUtils.isNotBlank(minBarcode) &&
                        !maxBarcode.equals(minBarcode)) {
                    if (StringUtils.isBlank(lbGrp)) {
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("org_code", orgCode);
                        dataRow.setString("lb_code", minBarcode);
                        sql = "select a.*, b.cal_res_type, b.prod_code, c.prod_name, c.prod_desc from mes_mo_lb a\n" +
                                " inner join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                                " left join vi_bs_prod c on b.org_code = c.org_code and b.prod_code = c.prod_code \n" +
                                " where a.org_code =:org_code and a.lb_code=:lb_code order by a.created_date desc, a.global_id desc";
                        mesMoLb = masterDaoHelper.selectOne(sql, dataRow);
                        if (null == mesMoLb) {
                            String errMsg = checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "lb_code"});
                            bsIotData.setString("err_msg", errMsg);
                            return result;
                        }
                        if (mesMoLb.existsAndIsEmpty("lb_grp")) {
                            String errMsg = messageHelper.getAsFormat("mes.msg.1122", minBarcode);
                            bsIotData.setString("err_msg", errMsg);
                            return result;
                        }
                        // If the first label's group differs from barCode, lbGrp stays null and
                        // the check just below fails at once.
                        if (maxBarcode.equals(mesMoLb.getString("lb_grp"))) {
                            lbGrp = mesMoLb.getString("lb_grp");
                        }
                        mesWpContext.setString("mo_code", mesMoLb.getString("mo_code"));
                        moCode = mesMoLb.getString("mo_code");
                        prodCode = mesMoLb.getString("prod_code");
                    }
                    if (!maxBarcode.equals(lbGrp)) {

                        String errMsg = messageHelper.getAsFormat("mes.msg.1123");
                        bsIotData.setString("err_msg", errMsg);
                        return result;
                    }
                    mesWpContext.setString("lb_code", minBarcode);
                } else if (StringUtils.isNotBlank(maxBarcode)) {
                    mesWpContext.setString("lb_code", maxBarcode);
                } else if (StringUtils.isNotBlank(minBarcode)) {
                    mesWpContext.setString("lb_code", minBarcode);
                }
                if (mesWpContext.notExistsOrIsEmpty("lb_code")) {
                    String errMsg = messageHelper.getAsFormat("mes.msg.1124");
                    bsIotData.setString("err_msg", errMsg);
                    return result;
                }
                // Only the first label is looked up. Once moCode is known, later barcodes skip the
                // query, so only the first current label gets lb_qty, which TRANS auto-generation
                // reads.
                if (null == mesMoLb && StringUtils.isBlank(moCode)) {
                    sql = "select a.*, b.cal_res_type, b.prod_code, c.prod_name, c.prod_desc from mes_mo_lb a\n" +
                            " left join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                            " left join vi_bs_prod c on b.org_code = c.org_code and b.prod_code = c.prod_code \n" +
                            " where a.org_code =:org_code and a.lb_code =:lb_code order by a.created_date desc, a.global_id desc ";
                    mesMoLb = masterDaoHelper.selectOne(sql, mesWpContext);
                    if (null == mesMoLb) {
                        String errMsg = checkHelper.getColumnUndefinedMsg(mesWpContext, new String[]{"org_code", "lb_code"});
                        bsIotData.setString("err_msg", errMsg);
                        return result;
                    }
                    moCode = mesMoLb.getString("mo_code");
                    prodCode = mesMoLb.getString("prod_code");
                }
                if (null != mesMoLb) {
                    curLb.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
                }

                curLb.setString("lb_code", mesWpContext.getString("lb_code"));
                curLbs.add(curLb);

                // An NG result sets wp_rs 0 and turns badItems into QC rows: spl_item_rs 2 for ng,
                // 1 for ok, unset otherwise, with the item text as remark. A later NG check
                // replaces the earlier QC rows.
                String checkResult = CurrencyMapUtils.getString(pcbCheck, "checkResult");
                if (null != checkResult) {
                    if ("ng".equalsIgnoreCase(checkResult)) {
                        mesWpContext.setInt("wp_rs", 0);

                        List<Map<String, Object>> badItemList = CurrencyMapUtils.getObject(pcbCheck, "badItems", List.class);
                        if (null != badItemList) {
                            DataTable mesMoLbwpQcDataTable = new DataTable();
                            for (Map<String, Object> badItem : badItemList) {
                                DataRowImpl mesMoLbwpQc = new DataRowImpl();
                                mesMoLbwpQc.setString("ng_item_code", String.valueOf(badItem.get("code")));
                                mesMoLbwpQc.setString("spl_point_loc", String.valueOf(badItem.get("loc")));
                                String qcCheckResult = String.valueOf(badItem.get("checkResult"));
                                if ("ng".equalsIgnoreCase(qcCheckResult)) {
                                    mesMoLbwpQc.setInt("spl_item_rs", 2);

                                }
                                if ("ok".equalsIgnoreCase(qcCheckResult)) {
                                    mesMoLbwpQc.setInt("spl_item_rs", 1);
                                }
                                mesMoLbwpQc.setString("remark", badItem.toString());
                                mesMoLbwpQcDataTable.add(mesMoLbwpQc);
                            }
                            mesWpContext.setObject("lbwp_qcs", mesMoLbwpQcDataTable);
                        }
                    }
                }
            }
            mesWpContext.setObject("cur_lbs", curLbs);
            // Label creation and printing are set up only when no check was NG. CREATE_LB
            // generates and prints, PRINT_LB prints the pcbBarCode values of targetChecks, and any
            // other value uses those values as new labels without printing.
            if (mesWpContext.getInt("wp_rs") == 1) {
                String crtPrtType = CurrencyMapUtils.getObject(bodyMap, "crtPrtType", String.class);
                if ("CREATE_LB".equals(crtPrtType) || "PRINT_LB".equals(crtPrtType)) {
                    mesWpContext.setString("is_auto_print_lb", "y");
                }
                if ("CREATE_LB".equals(crtPrtType)) {
                    mesWpContext.setString("is_auto_generate_lb", "y");
                } else {
                    List<Map<String, Object>> targetChecksList = CurrencyMapUtils.getObject(bodyMap, "targetChecks", List.class);

                    DataTable newLbs = new DataTable();
                    for (Map<String, Object> pcbCheck : targetChecksList) {
                        DataRowImpl newLb = new DataRowImpl();
                        String minBarcode = CurrencyMapUtils.getString(pcbCheck, "pcbBarCode");

                        newLb.setString("lb_code", minBarcode);
                        newLbs.add(newLb);
                    }
                    mesWpContext.setObject("new_lbs", newLbs);
                }
            }
            // The first label's order and product are copied to bsIotData, which iotCheckLbWp uses
            // for the order lookup and the product test.
            mesWpContext.setString("mo_code", moCode);

            // Attachments are uploaded here, during parsing, before any label check runs.
            DataTable imsMesAtt = getAtt(attachments);
            mesWpContext.setObject("ims_mes_atts", imsMesAtt);

            bsIotData.setString("mo_code", moCode);
            bsIotData.setString("prod_code", prodCode);

            mesWpContextList.add(mesWpContext);
        } else if ("ATTACHED".equals(iotBaseMessage.getDeviceType())) {
            List<Map<String, Object>> pcbChecksList = CurrencyMapUtils.getObject(bodyMap, "pcbChecks", List.class);
            Map<String, List<String>> map = new HashMap<>();
            for (Map<String, Object> pcbCheck : pcbChecksList) {
                String barCode = CurrencyMapUtils.getString(pcbCheck, "barCode");
                String accLbCode = CurrencyMapUtils.getString(pcbCheck, "attBarCode");
                if (map.containsKey(barCode)) {
                    List<String> accLbList = map.get(barCode);
                    accLbList.add(accLbCode);
                } else {
                    List<String> accLbList = new ArrayList<>();
                    accLbList.add(accLbCode);
                    map.put(barCode, accLbList);
                }
            }
            // Each main label must exist or the whole message fails. getAtt runs once per context,
            // so every attachment is uploaded again for each main label, and bsIotData ends with
            // the last label's order and product.
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                String lbCode = entry.getKey();
                List<String> accLbList = entry.getValue();
                DataRow mesWpContext = DataRowImpl.create();
                mesWpContext.setString("org_code", orgCode);
                mesWpContext.setString("lb_code", lbCode);
                sql = "select a.*, b.cal_res_type, b.prod_code, c.prod_name, c.prod_desc from mes_mo_lb a\n" +
                        " left join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        " left join vi_bs_prod c on b.org_code = c.org_code and b.prod_code = c.prod_code \n" +
                        " where a.org_code =:org_code and a.lb_code =:lb_code order by a.created_date desc, a.global_id desc";
                DataRow mesMoLb = masterDaoHelper.selectOne(sql, mesWpContext);
                if (null == mesMoLb) {
                    String errMsg = checkHelper.getColumnUndefinedMsg(mesWpContext, new String[]{"org_code", "lb_code"});
                    bsIotData.setString("err_msg", errMsg);
                    return result;
                }
                mesWpContext.setString("mo_code", mesMoLb.getString("mo_code"));

                DataTable curLbs = new DataTable();
                DataRowImpl curLb = new DataRowImpl();
                curLb.setString("lb_code", lbCode);
                curLbs.add(curLb);
                mesWpContext.setObject("cur_lbs", curLbs);
                String crtPrtType = CurrencyMapUtils.getObject(bodyMap, "crtPrtType", String.class);
                if ("CREATE_LB".equals(crtPrtType) || "PRINT_LB".equals(crtPrtType)) {
                    mesWpContext.setString("is_auto_print_lb", "y");
                }
                if ("CREATE_LB".equals(crtPrtType)) {
                    mesWpContext.setString("is_auto_generate_lb", "y");
                } else {
                    DataTable accLbDataTable = new DataTable();
                    for (String accLbCode : accLbList) {
                        DataRowImpl accLb = new DataRowImpl();
                        accLb.setString("acclb_code", accLbCode);
                        accLbDataTable.add(accLb);
                    }
                    mesWpContext.setObject("acc_lbs", accLbDataTable);
                }

                DataTable imsMesAtt = getAtt(attachments);
                mesWpContext.setObject("ims_mes_atts", imsMesAtt);

                mesWpContextList.add(mesWpContext);

                bsIotData.setString("mo_code", mesMoLb.getString("mo_code"));
                bsIotData.setString("prod_code", mesMoLb.getString("prod_code"));

            }

        } else {
            List<Map<String, Object>> pcbChecksList =
                    CurrencyMapUtils.getObject(bodyMap, "pcbChecks", List.class);
            String crtPrtType = CurrencyMapUtils.getObject(bodyMap, "crtPrtType", String.class);
            String isLbwpByGrp = CurrencyMapUtils.getObject(bodyMap, "isLbwpByGrp", String.class);
            // Attachment ids named in a check's badImages or otherFiles belong to that check;
            // every other attachment counts as a batch-level file.
            if (pcbChecksList.size() > 0) {
                DataTable imsMesAtt = getAtt(attachments);
                List<String> originalAttList = new ArrayList<>();
                List<String> curAllAttList = new ArrayList<>();
                for (Map<String, Object> pcbCheck : pcbChecksList) {
                    if (null != pcbCheck && null != pcbCheck.get("badImages")) {
                        List<Map<String, Object>> badImages = CurrencyMapUtils.getObject(pcbCheck, "badImages", List.class);
                        if (badImages.size() > 0) {
                            for (Map map : badImages) {
                                curAllAttList.add(map.get("id").toString());
                            }
                        }
                    }
                    if (null != pcbCheck && null != pcbCheck.get("otherFiles")) {
                        List<Map<String, Object>> otherFiles = CurrencyMapUtils.getObject(pcbCheck, "otherFiles", List.class);
                        if (otherFiles.size() > 0) {
                            for (Map map : otherFiles) {
                                curAllAttList.add(map.get("id").toString());
                            }
                        }
                    }
                }
                // attachments not referenced by any check belong to the whole batch
                if (null != attachments) {
                    for (Attachment attachment : attachments) {
                        if (!curAllAttList.contains(attachment.getId())) {
                            originalAttList.add(attachment.getId());
                        }
                    }
                }


                // Unlike the PACK branch, later pairs of the same group are each looked up below
                // by their own label code, so every context gets its own order.
                String lbGrp = null;
                for (Map<String, Object> pcbCheck : pcbChecksList) {
                    DataRow mesWpContext = DataRowImpl.create();
                    mesWpContext.setString("org_code", orgCode);

                    String mtoolList = CurrencyMapUtils.getObject(pcbCheck, "mtoolList", String.class);
                    if (StringUtils.isNotBlank(mtoolList)) {
                        mesWpContext.setString("mtool_list", mtoolList);
                    }
                    if (StringUtils.isNotBlank(isLbwpByGrp)) {
                        mesWpContext.setString("is_lbwp_by_grp", isLbwpByGrp);
                    }

                    String maxBarcode = CurrencyMapUtils.getString(pcbCheck, "barCode");
                    String minBarcode = CurrencyMapUtils.getString(pcbCheck, "pcbBarCode");
                    // subType IN marks entry into a stage, which iotCheckLbWp uses for INANDOUT.
                    mesWpContext.setInt("wp_rs", 1);
                    String subType = CurrencyMapUtils.getObject(bodyMap, "subType", String.class);
                    if ("IN".equals(subType)) {
                        mesWpContext.setString("is_start_lbwp", "y");
                    }
                    if ("CREATE_LB".equals(crtPrtType) || "PRINT_LB".equals(crtPrtType)) {
                        mesWpContext.setString("is_auto_print_lb", "y");
                    }

                    DataRow mesMoLb = null;
                    // Grouped pairs are honoured only when isLbwpByGrp is blank or y; with n a
                    // pair is treated as the single barCode.
                    if (StringUtils.isNotBlank(maxBarcode) && StringUtils.isNotBlank(minBarcode) &&
                            !maxBarcode.equals(minBarcode) && (StringUtils.isBlank(isLbwpByGrp) || "y".equals(isLbwpByGrp))) {
                        if (StringUtils.isBlank(lbGrp)) {
                            DataRow dataRow = DataRowImpl.create();
                            dataRow.setString("org_code", orgCode);
                            dataRow.setString("lb_code", minBarcode);
                            sql = "select a.*, b.cal_res_type, b.prod_code, c.prod_name, c.prod_desc from mes_mo_lb a\n" +
                                    " inner join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                                    " left join vi_bs_prod c on b.org_code = c.org_code and b.prod_code = c.prod_code \n" +
                                    " where a.org_code =:org_code and a.lb_code=:lb_code order by a.created_date desc, a.global_id desc";
                            mesMoLb = masterDaoHelper.selectOne(sql, dataRow);
                            if (null == mesMoLb) {
                                String errMsg = checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code", "lb_code"});
                                if (pcbChecksList.size() == 1) {
                                    bsIotData.setString("err_msg", errMsg);
                                    return result;
                                }
                                errorMsg.append(errMsg);
                                continue;

                            }
                            if (mesMoLb.existsAndIsEmpty("lb_grp")) {
                                String errMsg = messageHelper.getAsFormat("mes.msg.1122", minBarcode);
                                if (pcbChecksList.size() == 1) {
                                    bsIotData.setString("err_msg", errMsg);
                                    return result;
                                }
                                errorMsg.append(errMsg);
                                continue;
                            }
                            // A first pair whose lb_grp differs from barCode leaves lbGrp blank,
                            // so the next pair retries the group lookup.
                            if (maxBarcode.equals(mesMoLb.getString("lb_grp"))) {
                                lbGrp = mesMoLb.getString("lb_grp");
                            }
                            mesWpContext.setString("mo_code", mesMoLb.getString("mo_code"));
                        }
                        if (!maxBarcode.equals(lbGrp)) {
                            String errMsg = messageHelper.getAsFormat("mes.msg.1123");
                            if (pcbChecksList.size() == 1) {
                                bsIotData.setString("err_msg", errMsg);
                                return result;
                            }
                            errorMsg.append(errMsg);
                            continue;
                        }
                        mesWpContext.setString("lb_code", minBarcode);
                    } else if (StringUtils.isNotBlank(maxBarcode)) {
                        mesWpContext.setString("lb_code", maxBarcode);
                    } else if (StringUtils.isNotBlank(minBarcode)) {
                        mesWpContext.setString("lb_code", minBarcode);
                    }
                    if (mesWpContext.notExistsOrIsEmpty("lb_code")) {
                        String errMsg = messageHelper.getAsFormat("mes.msg.1124");
                        if (pcbChecksList.size() == 1) {
                            bsIotData.setString("err_msg", errMsg);
                            return result;
                        }
                        errorMsg.append(errMsg);
                        continue;
                    }
                    // Labels found neither by group nor above are looked up by lb_code, with the
                    // order and product joined in only when they exist.
                    if (null == mesMoLb) {
                        sql = "select a.*, b.cal_res_type, b.prod_code, c.prod_name, c.prod_desc from mes_mo_lb a\n" +
                                " left join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                                " left join vi_bs_prod c on b.org_code = c.org_code and b.prod_code = c.prod_code \n" +
                                " where a.org_code =:org_code and a.lb_code =:lb_code order by a.created_date desc, a.global_id desc";
                        mesMoLb = masterDaoHelper.selectOne(sql, mesWpContext);
                        if (null == mesMoLb) {
                            if (mesWpContext.existsAndNotEmpty("is_lbwp_by_grp") && "y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
                                // only the group barcode was sent: look the label up by its group
                                if (StringUtils.isNotBlank(maxBarcode) && StringUtils.isBlank(minBarcode)) {
                                    sql = "select a.*, b.cal_res_type, b.prod_code, c.prod_name, c.prod_desc from mes_mo_lb a\n" +
                                            " left join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                                            " left join vi_bs_prod c on b.org_code = c.org_code and b.prod_code = c.prod_code \n" +
                                            " where a.org_code =:org_code and a.lb_grp =:lb_code order by a.created_date desc, a.global_id desc";
                                    mesMoLb = masterDaoHelper.selectOne(sql, mesWpContext);
                                }
                                // With isLbwpByGrp y and only barCode sent, the group lookup may
                                // find a label; lb_code stays the group code while the order comes
                                // from that label.
                                if (null == mesMoLb) {
                                    String errMsg = checkHelper.getColumnUndefinedMsg(mesWpContext, new String[]{"org_code", "lb_code"});
                                    if (pcbChecksList.size() == 1) {
                                        bsIotData.setString("err_msg", errMsg);
                                        return result;
                                    }
                                    errorMsg.append(errMsg);
                                    continue;
                                }


                            } else {
                                String errMsg = checkHelper.getColumnUndefinedMsg(mesWpContext, new String[]{"org_code", "lb_code"});
                                if (pcbChecksList.size() == 1) {
                                    bsIotData.setString("err_msg", errMsg);
                                    return result;
                                }
                                errorMsg.append(errMsg);
                                continue;
                            }
                        }

                    }

                    // Each context carries a single current label and the order of the row found.
                    DataTable curLbs = new DataTable();
                    DataRowImpl curLb = new DataRowImpl();
                    curLb.setString("lb_code", mesWpContext.getString("lb_code"));
                    curLbs.add(curLb);
                    mesWpContext.setString("mo_code", mesMoLb.getString("mo_code"));

                    mesWpContext.setObject("cur_lbs", curLbs);

                    // A check result other than ok or ng, in any case, is rejected with
                    // mes.msg.1125; a blank result leaves wp_rs 1.
                    String checkResult = CurrencyMapUtils.getString(pcbCheck, "checkResult");
                    if (StringUtils.isNotBlank(checkResult)) {
                        if (!("ok".equalsIgnoreCase(checkResult) || "ng".equalsIgnoreCase(checkResult))) {
                            String errMsg = messageHelper.getAsFormat("mes.msg.1125", checkResult);
                            if (pcbChecksList.size() == 1) {
                                bsIotData.setString("err_msg", errMsg);
                                return result;
                            }
                            errorMsg.append(errMsg);
                            continue;
                        } else {
                            if ("ng".equalsIgnoreCase(checkResult)) {
                                mesWpContext.setInt("wp_rs", 0);
                            }
                        }
                    }

                    List<Map<String, Object>> badItemList = CurrencyMapUtils.getObject(pcbCheck, "badItems", List.class);
                    if (null != badItemList) {
                        DataTable mesMoLbwpQcDataTable = new DataTable();
                        for (Map<String, Object> badItem : badItemList) {
                            DataRowImpl mesMoLbwpQc = new DataRowImpl();
                            mesMoLbwpQc.setString("ng_item_code", String.valueOf(badItem.get("code")));
                            mesMoLbwpQc.setString("spl_point_loc", String.valueOf(badItem.get("loc")));
                            String qcCheckResult = String.valueOf(badItem.get("checkResult"));
                            if ("ng".equalsIgnoreCase(qcCheckResult)) {
                                mesMoLbwpQc.setInt("spl_item_rs", 2);

                            }
                            if ("ok".equalsIgnoreCase(qcCheckResult)) {
                                mesMoLbwpQc.setInt("spl_item_rs", 1);
                            }
                            mesMoLbwpQc.setString("remark", badItem.toString());
                            mesMoLbwpQcDataTable.add(mesMoLbwpQc);

                        }
                        mesWpContext.setObject("lbwp_qcs", mesMoLbwpQcDataTable);
                    }


                    // The check's own attachment ids select its rows from the uploaded set into
                    // ims_mes_ng_atts.
                    List<String> curAtt = new ArrayList<>();
                    if (null != pcbCheck && null != pcbCheck.get("badImages")) {
                        List<Map<String, Object>> badImages = CurrencyMapUtils.getObject(pcbCheck, "badImages", List.class);
                        if (badImages.size() > 0) {
                            for (Map map : badImages) {
                                curAtt.add(map.get("id").toString());
                            }
                        }
                    }
                    if (null != pcbCheck && null != pcbCheck.get("otherFiles")) {
                        List<Map<String, Object>> otherFiles = CurrencyMapUtils.getObject(pcbCheck, "otherFiles", List.class);
                        if (otherFiles.size() > 0) {
                            for (Map map : otherFiles) {
                                curAtt.add(map.get("id").toString());
                            }
                        }
                    }
                    // Batch-level attachments go to the first context that passes all checks; the
                    // list is then cleared, even when no uploaded row matched.
                    if (originalAttList.size() > 0) {
                        List<DataRowImpl> batLbWpIdAttList = imsMesAtt.stream().filter(mesAtt -> originalAttList.contains(mesAtt.getString("att_id"))).collect(Collectors.toList());
                        DataTable batLbwpIdMesAtt = new DataTable();
                        batLbwpIdMesAtt.addRows(batLbWpIdAttList);
                        if (batLbwpIdMesAtt.isNotEmpty()) {
                            mesWpContext.setObject("ims_mes_atts", batLbwpIdMesAtt);
                        }
                        originalAttList.clear();
                    }
                    if (curAtt.size() > 0) {
                        List<DataRowImpl> globalIdIdAttList = imsMesAtt.stream().filter(mesAtt -> curAtt.contains(mesAtt.getString("att_id"))).collect(Collectors.toList());
                        DataTable globalIdMesAtt = new DataTable();
                        globalIdMesAtt.addRows(globalIdIdAttList);
                        if (globalIdMesAtt.isNotEmpty()) {
                            mesWpContext.setObject("ims_mes_ng_atts", globalIdMesAtt);
                        }

                    }
                    bsIotData.setString("mo_code", mesMoLb.getString("mo_code"));
                    bsIotData.setString("prod_code", mesMoLb.getString("prod_code"));

                    mesWpContextList.add(mesWpContext);
                }
            }
        }
        // Status 0 tells iotCheckLbWp that parsing finished. err_msg holds messages of skipped
        // checks, possibly empty, and bs_dev_wp passes on the device's procedures.
        bsIotData.setInt("iotd_stat", 0);
        result.setObject("err_msg", errorMsg.toString());
        result.setObject("bs_iot_data", bsIotData);
        result.setObject("mes_wp_context", mesWpContextList);
        result.setObject("bs_dev_wp", dataTable);

        return result;
    }

    /**
     * Uploads every attachment with non-empty data; a null or empty collection gives an empty
     * table.
     */
    private DataTable getAtt(Collection<Attachment> attachments) {
        DataTable imsMesAtt = new DataTable();
        if (null != attachments && !attachments.isEmpty()) {
            for (Attachment attachment : attachments) {
                if (null != attachment.getData() && attachment.getData().length > 0) {
                    DataRow retRow = upLoadAttachment(attachment);
                    DataRowImpl dataRow = new DataRowImpl();
                    dataRow.setString("att_name", attachment.getName());
                    dataRow.setString("att_id", attachment.getId());
                    // The upload result is merged after att_name and att_id are set, so any key it
                    // returns with those names replaces them.
                    dataRow.addAll(retRow);
                    imsMesAtt.add(dataRow);
                }
            }
        }
        return imsMesAtt;
    }

    /**
     * Writes one iot_mes_devparam row per evaluated attribute row, each with a new id plus the
     * message id and IoT device code.
     */
    private void insertIotMesDevparam(DataTable mesMoLbTpAttrDataTable, BaseMessage iotBaseMessage, DataRow bsIotData) {
        Collection<DataRow> dataRowList = new ArrayList<>(16);
        mesMoLbTpAttrDataTable.stream().forEach(row -> {
            DataRow iotMesDevRow = DataRowImpl.create();
            iotMesDevRow.setObject("devparam_id", uuidHelper.next());
            iotMesDevRow.setObject("iot_msg_id", iotBaseMessage.getId());
            iotMesDevRow.setObject("iot_dev_code", iotBaseMessage.getIotDevCode());

            // The attribute row is copied second, so where it copies dev_code or pl_code it
            // replaces the value taken from bsIotData.
            BsUtils.copyNotBlankValue(bsIotData, iotMesDevRow, new String[]{
                    "dev_code",
                    "pl_code",
            });

            BsUtils.copyNotBlankValue(row, iotMesDevRow, new String[]{
                    "org_code",
                    "dev_code",
                    "pl_code",
                    "mo_code",
                    "wp_code",
                    "tp_attr_code",
                    "tp_attr_name",
                    "tp_attr_value",
                    "unit",
                    "tp_attr_type",
                    "tp_attr_std",
                    "tp_attr_rs"
            });
            dataRowList.add(iotMesDevRow);
        });
        // All rows are inserted in one batch through checkHelper.doMasterTransactionWrapper.
        checkHelper.doMasterTransactionWrapper(() -> masterDaoHelper.insertTable("iot_mes_devparam", dataRowList));
    }
}
