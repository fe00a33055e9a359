/*
 * Processes SMT IoT device messages. doMessageByIot runs three steps in order: the device process
 * refresh, automatic feeder loading for devices whose bs_dev_joint row has auto_ld_type 1, then
 * the production process API call. upBackoffGetIotMessge turns one message into a copy addressed
 * to the device's IoT code. The copy's body carries feeder and nozzle rows that
 * getMoMtrllocFeederAndNozzlesInfo builds from the current production order's main material
 * stations and board counts. Feeder loading errors are logged and swallowed, and the splitting
 * path returns the original message whenever no copy can be built.
 */
package com.renvevex.ims.common.service.smt.cutqtymanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceAutoLdFeederService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceCutQtyCommonService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceDevCutQtyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.iot.util.DriverUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Smt iot message dispatch service
 */
public class SmtIotMsgDispatchService extends BaseService {
    /**
     * Log
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Used for both the process refresh step and the production process API step.
     */
    @Autowired
    private SmtProduceDevCutQtyService smtProduceDevCutQtyService;

    @Autowired
    private SmtProduceAutoLdFeederService smtProduceAutoLdFeederService;

    /**
     * Looks up the device row and the current production order row for both feeder loading and
     * message splitting.
     */
    @Autowired
    private SmtProduceCutQtyCommonService smtProduceCutQtyCommonService;

    /**
     * Backend logic to handle iot machines
     */
    public void doMessageByIot(BaseMessage iotBaseMessage) {
        //device packing process data refresh service
        smtProduceDevCutQtyService.smtPrdProcessByIot(iotBaseMessage);
        //Automatic feeding cycle processing service
        iotAutoldFeederProcessor(iotBaseMessage);
        //Device production process api service
        smtProduceDevCutQtyService.smtPrdProcessApi(iotBaseMessage);
    }

    /**
     * Automatic feeding processing for an iot message
     */
    private void iotAutoldFeederProcessor(final BaseMessage iotBaseMessage) {
        //Query the device data of the iot message
        DataRow bsDevRow = smtProduceCutQtyCommonService.findBsDevRow(iotBaseMessage);
        //Skip when no bs_dev is found
        if (bsDevRow != null) {
            //Obtain multi device joint data set based on multi device joint cycle feeding
            DataRow jointParam = DataRowImpl.create();
            // Builds the lookup key for the device's bs_dev_joint row from its org_code and
            // dev_code.
            BsUtils.setColumnCodeAndValueFromRow(jointParam, bsDevRow, "org_code", "dev_code");
            jointParam.setObject("org_code", bsDevRow.getObject("org_code"));
            jointParam.setObject("dev_code", bsDevRow.getObject("dev_code"));
            //Obtain the setting data of multi device joint
            DataRow jointRow = checkHelper.checkData("bs_dev_joint", jointParam, 0);
            //Only when the automatic loading type is 1
            if (jointRow != null && 1 == jointRow.getInt("auto_ld_type")) {
                DataRow moDataRow = null;
                try {
                    //Obtain the production order based on the device
                    DataRow moParams = DataRowImpl.create();
                    moParams.setObject("bs_dev", bsDevRow);
                    moParams.setObject("org_code", bsDevRow.getObject("org_code"));
                    moParams.setObject("is_thow_err", "n");
                    //Obtain the production order currently produced by the SMT factory
                    moDataRow = smtProduceCutQtyCommonService.findMoDataRow(moParams);
                    //Assemble the automatic loading parameters with the iot message data
                    DataRow commonParams = DataRowImpl.create();
                    // One parameter row carries the original message and the device codes to both
                    // feeder services; the same object is passed to each, so anything the first
                    // call puts into it is seen by the second.
                    commonParams.setObject("aiot_data", iotBaseMessage);
                    commonParams.setObject("aorg_code", bsDevRow.getObject("org_code"));
                    commonParams.setObject("adev_code", bsDevRow.getObject("dev_code"));
                    //Set the production order info when one exists
                    if (!moDataRow.isEmpty()) {
                        // Order codes are added only when the order row is non-empty; otherwise
                        // the feeder services get the message and device codes alone.
                        commonParams.setObject("amo_code", moDataRow.getObject("mo_code"));
                        commonParams.setObject("aphase_code", moDataRow.getObject("phase_code"));
                    }
                    smtProduceAutoLdFeederService.smtAutoLdForFeederByIot(commonParams);
                    smtProduceAutoLdFeederService.smtAutoLdForFeederByIotBaiting(commonParams);
                } catch (Exception e) {
                    // Only the message is logged, without the stack trace; a failure in the first
                    // feeder call also skips the baiting call.
                    logger.error("SmtIotAutoLdFeederProcessor.iotAutoldFeederProcessor(),err:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Build per device iot messages with feeder and nozzle data
     */
    public List<BaseMessage> upBackoffGetIotMessge(final BaseMessage iotBaseMessage) {
        // Holds the per device copies; it is never returned empty, since the original message is
        // added as a fallback.
        List<BaseMessage> resultList = new ArrayList<>(16);
        DataRow commonParams = DataRowImpl.create();
        try {
            //Obtain the device data of the iot message
            DataRow bsDevDataRow = smtProduceCutQtyCommonService.findBsDevRow(iotBaseMessage);
            if (bsDevDataRow != null) {
                String orgCode = bsDevDataRow.getString("org_code");
                String devCode = bsDevDataRow.getString("dev_code");
                // Unlike the feeder loading path, no is_thow_err flag is set for findMoDataRow
                // here; a null order row leads to the fallback.
                commonParams.setObject("bs_dev", bsDevDataRow);
                commonParams.setObject("org_code", bsDevDataRow.getObject("org_code"));
                //Obtain the production order being manufactured based on the device information
                DataRow moDataRow = smtProduceCutQtyCommonService.findMoDataRow(commonParams);
                if (moDataRow != null) {
                    String moCode = moDataRow.getString("mo_code");
                    //Original message body
                    Map<?, ?> smtBodyMap = (Map<?, ?>) iotBaseMessage.getBody();
                    // prodQty is read from the message body as a map; its panelQty and pcbQty
                    // become the board counts used to size mountQty.
                    Map<String, Object> sdsProdDataMap = (Map<String, Object>) CurrencyMapUtils.getObject(smtBodyMap, "prodQty", Map.class);
                    // Obtain the feeder and nozzle data based on the production order
                    DataRow feederParams = DataRowImpl.create();
                    feederParams.setString("org_code", orgCode);
                    feederParams.setString("mo_code", moCode);
                    feederParams.setNumeric("panel_qty", CurrencyMapUtils.getNumeric(sdsProdDataMap, "panelQty"));
                    feederParams.setNumeric("pcb_qty", CurrencyMapUtils.getNumeric(sdsProdDataMap, "pcbQty"));
                    Map<String, Map<String, List<DataRow>>> feederMapList = getMoMtrllocFeederAndNozzlesInfo(feederParams);
                    // With no station data built, the original message is returned alone.
                    if (feederMapList.isEmpty()) {
                        resultList.add(iotBaseMessage);
                        return resultList;
                    }
                    Iterator<Map.Entry<String, Map<String, List<DataRow>>>> mapIterator = feederMapList.entrySet().iterator();
                    while (mapIterator.hasNext()) {
                        Map.Entry<String, Map<String, List<DataRow>>> devEntry = mapIterator.next();
                        String bsDevCode = devEntry.getKey();
                        // Only the entry for the message's own device is used; map keys are
                        // unique, so at most one copy is produced.
                        if (!bsDevCode.equals(devCode)) {
                            continue;
                        }
                        Map<String, List<DataRow>> dataList = devEntry.getValue();
                        //Check the device and its iot device code
                        DataRow devParam = DataRowImpl.create();
                        devParam.setString("org_code", orgCode);
                        devParam.setString("dev_code", bsDevCode);
                        DataRow bsDevRow = this.checkHelper.checkData("bs_dev", devParam, 1);
                        // Devices without an iot_dev_code produce no copy, leaving the fallback to
                        // return the original message.
                        if (StringUtils.isNotEmpty(bsDevRow.getString("iot_dev_code"))) {
                            Map<String, Object> iobBodyMap = (Map<String, Object>) iotBaseMessage.getBody();
                            // The body is copied into a new map, so adding feeders and nozzles
                            // does not change the original message's body map.
                            Map<String, Object> newIobBodyMap = new HashMap<>(iobBodyMap);
                            newIobBodyMap.put("feeders", dataList.get("feeders"));
                            newIobBodyMap.put("nozzles", dataList.get("nozzles"));
                            // The copy gets a new message id and is addressed to the device's IoT
                            // code; time, device type and org code are set from the source.
                            BaseMessage newIotBaseMessage = new BaseMessage(DriverUtils.getId(), bsDevRow.getString("iot_dev_code"), newIobBodyMap, iotBaseMessage.getAtts());
                            newIotBaseMessage.setTime(iotBaseMessage.getTime());
                            newIotBaseMessage.setDeviceType(iotBaseMessage.getDeviceType());
                            newIotBaseMessage.setOrgCode(orgCode);
                            resultList.add(newIotBaseMessage);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a body that is not a map, is logged and ends in the fallback
            // below.
            logger.error(e.getMessage(), e);
        }
        if (resultList.isEmpty()) {
            resultList.add(iotBaseMessage);
        }
        return resultList;
    }

    /**
     * Obtaining factory production job machines, head, nozzle data based on multiple machines
     */
    public Map<String, Map<String, List<DataRow>>> getMoMtrllocFeederAndNozzlesInfo(final DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "is_pros_and_cons"}, 2);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        Map<String, Map<String, List<DataRow>>> resultMap = new HashMap<>(16);
        //Obtain the SMT settings of the production order
        DataRow bsMoSmtParams = DataRowImpl.create();
        bsMoSmtParams.setObject("org_code", orgCode);
        bsMoSmtParams.setObject("mo_code", moCode);
        DataRow bsMoSmtRow = this.checkHelper.checkData("bs_mo_smt", bsMoSmtParams, 1);
        // If joined_board is empty or zero, default it to 1
        if (bsMoSmtRow.existsAndIsEmpty("joined_board")
                || NumberUtils.equal(bsMoSmtRow.getNumeric("joined_board"), BigDecimal.ZERO)) {
            // An empty or zero joined_board is forced to 1, so dividing the pcb count by it below
            // never divides by zero.
            bsMoSmtRow.setObject("joined_board", BigDecimal.ONE);
        }
        // An absent panel_qty counts as zero, which switches the calculation to pcb_qty.
        BigDecimal panelCount = DataRowUtils.getNumericOrOldDef(params, "panel_qty", BigDecimal.ZERO);
        BigDecimal pcbCount = BigDecimal.ZERO;
        boolean isPcbCount = false;
        //Use the pcb quantity when no panel quantity is given
        if (!NumberUtils.greater(panelCount,BigDecimal.ZERO)) {
            // A panel count above zero is used as given; otherwise pcb_qty is converted to a panel
            // count below.
            pcbCount=params.getNumeric("pcb_qty");
            isPcbCount = true;
        }
        if (isPcbCount){
            //Total board number
            if (1 == bsMoSmtRow.getInt("joined_type")) {
                //Both Sided
                pcbCount = NumberUtils.divide(pcbCount,  new BigDecimal(2), 6, RoundingMode.DOWN);
            } else if (2 == bsMoSmtRow.getInt("joined_type")) {
                //Up and down Sided
                pcbCount = NumberUtils.multiply( pcbCount, bsMoSmtRow.getNumeric("joined_mult") );
            } else if (3 == bsMoSmtRow.getInt("joined_type")) {
                //Special plate both sides
                pcbCount = NumberUtils.divide(NumberUtils.multiply( pcbCount, bsMoSmtRow.getNumeric("joined_mult") ), new BigDecimal(2) , 6, RoundingMode.DOWN);
            }
            // joined_type 1 halves the pcb count, 2 multiplies it by joined_mult, 3 multiplies by
            // joined_mult then halves, and other types leave it unchanged. The result is divided
            // by joined_board and rounded up at the scale given by the INT column precision. For
            // example, type 1 with pcb_qty 9 gives 4.5 (scale 6, rounded down), and joined_board 2
            // then gives 2.25 before rounding up.
            panelCount =NumberUtils.divide(pcbCount, bsMoSmtRow.getNumeric("joined_board"), ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        }
        //Obtain the station materials of the production order
        String adsLocSql = " select dev_code,sub_code,pos_code,dosage,track_num,mtrl_code from bs_mo_mtrlloc where org_code=:aorg_code and mo_code=:amo_code and is_main=:is_main  and pos_type in (1,3)";
        // Reads the order's main station rows (is_main y) whose pos_type is 1 or 3; each row of a
        // joint device becomes one feeder and one nozzle entry.
        DataRow adsLocParam = DataRowImpl.create();
        adsLocParam.setObject("aorg_code", orgCode);
        adsLocParam.setObject("amo_code", moCode);
        adsLocParam.setObject("is_main","y");
        DataTable adsLocTable = this.masterDaoHelper.select(adsLocSql, adsLocParam);
        if (adsLocTable.isNotEmpty()) {
            //Obtain the joint devices among the station devices
            List<String> devCodsList = adsLocTable.stream().map(mtrlloc -> mtrlloc.getString("dev_code")).collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
            // Only station devices that also have a bs_dev_joint row appear in the result; the
            // distinct dev codes are bound as an IN list.
            String devJointSql = "select dev_code from bs_dev_joint where org_code = :org_code  and dev_code in(:dev_codes)";
            DataRow devJoinParams = DataRowImpl.create();
            devJoinParams.setObject("org_code", orgCode);
            devJoinParams.setObject("dev_codes", devCodsList);
            devJoinParams.setObject("reg_count", "y");
            DataTable regCountDevTable = this.masterDaoHelper.select(devJointSql, devJoinParams);
            // A final copy is needed because panelCount is reassigned above and the lambdas below
            // capture it.
            BigDecimal finalPanelCount = panelCount;
            regCountDevTable.forEach(regDevCodeRow -> {
                // One entry per joint device, holding a feeders list and a nozzles list built from
                // that device's station rows.
                Map<String, List<DataRow>> dataMap = new HashMap<>(16);
                List<DataRow> feedersList = new ArrayList<>(16);
                List<DataRow> nozzlesList = new ArrayList<>(16);
                //Assemble the station materials of the device into feeder and nozzle data
                List<DataRow> devSubPostMtrllocList = adsLocTable.stream().filter(mtrllocRow -> Objects.equals(mtrllocRow.getString("dev_code"), regDevCodeRow.getString("dev_code"))).collect(Collectors.toList());
                devSubPostMtrllocList.forEach(devSubPostRow -> {
                    DataRow feederRow = CaseSensitiveDataRowImpl.create();
                    feederRow.setString("subId", devSubPostRow.getString("sub_code"));
                    feederRow.setString("posLoc", devSubPostRow.getString("pos_code"));
                    feederRow.setString("partNo", "");
                    feederRow.setString("serailNo", "");
                    feederRow.setString("devSeq", "");
                    // mountQty is the panel count times the station dosage, truncated by intValue;
                    // 3 panels at dosage 2.5 give 7.
                    feederRow.setInt("mountQty", NumberUtils.multiply( finalPanelCount,devSubPostRow.getNumeric("dosage")).intValue());
                    // All loss and running total counters are sent as zero.
                    feederRow.setInt("lossQty", 0);
                    feederRow.setInt("takeUpMissQty", 0);
                    feederRow.setInt("chipRcgMissQty", 0);
                    feederRow.setInt("otherLossQty", 0);
                    feederRow.setInt("totalMountQty", 0);
                    feederRow.setInt("totalLossQty", 0);
                    feederRow.setInt("totalTakeUpMissQty", 0);
                    feederRow.setInt("totalChipRcgMissQty", 0);
                    feederRow.setInt("totalOtherLossQty", 0);
                    // The server time is read once per station row, so rows built in one call can
                    // differ in devTime.
                    feederRow.setString("devTime", CoreUtils.formatDate(this.masterDaoHelper.getServerDateTime(), "yyyy-MM-dd HH:mm:ss"));
                    feederRow.setInt("operateType", 0);
                    // extendData joins mountQty and lossQty with a comma, for example 7,0.
                    String extendData = String.valueOf(feederRow.getInt("mountQty")) + "," + String.valueOf(feederRow.getInt("lossQty"));
                    feederRow.setString("extendData", extendData);
                    feedersList.add(feederRow);
                    //*Processing nozzle data
                    DataRow nozzlesRow = CaseSensitiveDataRowImpl.create();
                    nozzlesRow.setString("subId", devSubPostRow.getString("sub_code"));
                    nozzlesRow.setString("posLoc", devSubPostRow.getString("pos_code"));
                    nozzlesRow.setString("nozzleName", "");
                    // The nozzle row repeats the feeder's counters, devTime and extendData for the
                    // same sub and position codes.
                    BsUtils.setColumnCodeAndValueFromRow(nozzlesRow, feederRow, "mountQty", "lossQty", "takeUpMissQty",
                            "chipRcgMissQty", "otherLossQty", "totalMountQty", "totalLossQty", "totalTakeUpMissQty",
                            "totalChipRcgMissQty", "totalOtherLossQty", "devTime", "extendData");
                    nozzlesList.add(nozzlesRow);
                });
                dataMap.put("feeders", feedersList);
                dataMap.put("nozzles", nozzlesList);
                // A dev_code listed several times in bs_dev_joint overwrites its entry with lists
                // built from the same station rows.
                resultMap.put(regDevCodeRow.getString("dev_code"), dataMap);
            });
        }
        // Empty when the order has no matching station rows or none of their devices has a
        // bs_dev_joint row.
        return resultMap;
    }
}
