/*
 * Turns SMT device production messages from IOT into output, material-consumption and status
 * records. smtPrdProcessByIot first stores the message and finds the device and work order. It
 * then runs produceDevCutQty and finally writes the error state, work order and remark back to the
 * message's bs_iot_data row. produceDevCutQty runs its stages in order on one shared commonParams
 * row: changeover clearing, material-lock writeback, then output, OEE and consumption when stageId
 * is 1, and after that the sub/position check and nozzle counts. Exceptions in these stages are
 * written into the remark rather than thrown. smtLpnUseUp separately closes out a used-up reel and
 * sends its consumption to a writer chosen by position type.
 */
package com.renvevex.ims.common.service.smt.cutqtymanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.iot.message.BaseMessage;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 实现说明：设备产量生成服务-SMT
 */
public class SmtProduceDevCutQtyService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    @Autowired
    private SmtProduceCutQtyCommonService smtProduceCutQtyCommonService;

    @Autowired
    private SmtProduceCutForeachDsService smtProduceCutForeachDsService;

    @Autowired
    private SmtProduceExc068Service smtProduceExc068Service;

    /**
     * <p>说明：生产数据处理-API<br/></p>
     *
     * @param iotBaseMessage
     */
    public void smtPrdProcessApi(final BaseMessage iotBaseMessage) {
        // The message is wrapped under iot_data and handed to the intercept through
        // checkCustomInterfaceCall, with no processing done here.
        DataRow rowData = DataRowImpl.create();
        rowData.setObject("iot_data", iotBaseMessage);
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtPrdProcessApi(rowData));
    }

    /**
     * <p>说明：生产数据处理-SMT(IOT)</p>
     *
     * @param iotBaseMessage
     */
    public void smtPrdProcessByIot(final BaseMessage iotBaseMessage) {
        String iotDevCode = iotBaseMessage.getIotDevCode();//获取设备编码
        String iotMsgId = iotBaseMessage.getId();
        DataRow moDataRow = null;
        // The device row may be null. insertBsIotData is still called with it, and a missing
        // device is only reported further down.
        DataRow bsDevDataRow = smtProduceCutQtyCommonService.findBsDevRow(iotBaseMessage);
        boolean isAddIotData = smtProduceCutQtyCommonService.insertBsIotData(iotBaseMessage, bsDevDataRow);
        //未新增IOT数据，不进行后续处理，直接跳出
        if (!isAddIotData) {
            return;
        }

        DataRow commonParams = DataRowImpl.create();
        String errInfo = "";
        // Only messages of type "content" get a device and work order lookup. Every other type is
        // recorded with error smt.msg.1401, and moDataRow stays null.
        if ("content".equals(iotBaseMessage.getType())) {//content数据包：判断IOT设备是否有维护，没有则抛异常，有则继续执行
            try {
                if (bsDevDataRow == null) {
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.0168", new Object[]{iotDevCode}));
                }
                commonParams.setObject("bs_dev", bsDevDataRow);
                commonParams.setObject("org_code", bsDevDataRow.getObject("org_code"));
                moDataRow = smtProduceCutQtyCommonService.findMoDataRow(commonParams);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                errInfo = e.getMessage();
            }
        } else {
            errInfo = messageHelper.get("smt.msg.1401");
        }

        /**查询数据*/
        DataRow oldIotDataRow = checkHelper.checkData("bs_iot_data",
                DataRowImpl.create().setString("iot_id", iotMsgId), 1L);//查询旧IOT数据行
        DataRow upIotDataRow = DataRowImpl.create(); // 修改的IOT数据参数行
        // An error sets iotd_stat to 1 and err_msg. It also records their stored values under old_
        // keys next to the new ones.
        if (StringUtils.isNotBlank(errInfo)) {
            upIotDataRow.setObject("iotd_stat", 1);//状态有更改
            upIotDataRow.setObject("err_msg", errInfo); // 记录此消息，写入涉及字段
            /* 旧值 */
            upIotDataRow.setObject("old_iotd_stat", oldIotDataRow.getObject("iotd_stat"));
            upIotDataRow.setObject("old_err_msg", oldIotDataRow.getObject("err_msg"));
        }
        // moDataRow is non-null only for a content message whose lookup succeeded.
        // produceDevCutQty may then add remark and old_remark to upIotDataRow.
        if (moDataRow != null) {
            commonParams.setObject("aiot_data", iotBaseMessage);
            commonParams.setObject("amsg_body", iotBaseMessage.getBody());
            commonParams.setObject("bs_mo", moDataRow);
            commonParams.setObject("up_bs_iot_data", upIotDataRow);
            commonParams.setObject("old_bs_iot_data", oldIotDataRow);
            produceDevCutQty(commonParams);
        }
        // The update is skipped only when there was no error and no work order, which leaves
        // upIotDataRow empty.
        if (upIotDataRow.size() > 0 || moDataRow != null) {
            if (moDataRow != null) {
                upIotDataRow.setObject("mo_code", moDataRow.getObject("mo_code"));
                /* 旧值 */
                upIotDataRow.setObject("old_mo_code", oldIotDataRow.getObject("mo_code"));
            }
            //处理一下remark字段的长度，varchar(500)
            if (upIotDataRow.existsAndNotEmpty("remark") && upIotDataRow.getString("remark").length() > 500) {
                // The column holds 500 characters, so a 650-character remark keeps its first 500.
                // substring counts UTF-16 units.
                upIotDataRow.setString("remark", upIotDataRow.getString("remark").substring(0, 500));
            }
            // iot_id is copied from the stored row in the same old-value form as the fields above,
            // and updateTable then applies upIotDataRow to bs_iot_data.
            BsUtils.setOldColumnCodeAndValueFromRow(upIotDataRow, oldIotDataRow, new String[]{"iot_id"});

            masterDaoHelper.updateTable("bs_iot_data", upIotDataRow);
        }
    }

    /**
     * <p>说明：物料卷用完</p>
     */
    @MasterTransactional
    public void smtLpnUseUp(final DataRow params) {
        // All seven keys are required. mtrl_ld_dr must carry org_code, ld_inc and pos_type.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code", "mtrl_ld_dr", "us_qty", "ls_qty", "aneed_update_ld", "aneed_track"}, 3L);
        String orgCode = params.getString("aorg_code");
        BigDecimal usQty = params.getNumeric("us_qty");
        BigDecimal lsQty = params.getNumeric("ls_qty");
        String aneedTrack = params.getString("aneed_track");
        String aneedUpdateLd = params.getString("aneed_update_ld");

        DataRow mtrlLdDr = params.getObject("mtrl_ld_dr", DataRow.class);// 为卷的行

        String sql = " select global_id,org_code,suck_qty,remain_qty,used_qty,loss_qty,ld_inc,ld_stat,lpn_id,lpn,mn_inc,mo_code,mtrl_code \n"
                + " from mes_mo_mtrl_ld \n"
                + " where org_code = :org_code and ld_inc =:ld_inc";
        DataRow mtrlLdParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrlLdParam, mtrlLdDr, new String[]{"org_code", "ld_inc"});
        DataRow mtrlLdRow = masterDaoHelper.selectOne(sql, mtrlLdParam);

        // When no lock row matches the given org_code and ld_inc, the method returns without any
        // update or consumption write.
        if (null == mtrlLdRow) return;

        // The lock row changes only when aneed_update_ld is exactly "y". Any other value leaves
        // the quantities as stored.
        if ("y".equals(aneedUpdateLd)) {// 更新锁料表
            DataRow upRow = DataRowImpl.create();
            // suck_qty, remain_qty and used_qty move by us_qty, loss_qty by ls_qty. With remain_qty
            // 100, used_qty 20 and us_qty 30, remain_qty becomes 70 and used_qty 50. suck_qty also
            // rises by 30, loss_qty rises by ls_qty, and ld_stat becomes 2.
            upRow.setObject("suck_qty", NumberUtils.add(mtrlLdRow.getNumeric("suck_qty"), params.getNumeric("us_qty")));
            upRow.setObject("remain_qty", NumberUtils.subtract(mtrlLdRow.getNumeric("remain_qty"), params.getNumeric("us_qty")));
            upRow.setObject("used_qty", NumberUtils.add(mtrlLdRow.getNumeric("used_qty"), params.getNumeric("us_qty")));
            upRow.setObject("loss_qty", NumberUtils.add(mtrlLdRow.getNumeric("loss_qty"), params.getNumeric("ls_qty")));
            upRow.setObject("ld_stat", 2);// 已使用

            // Old values are passed for the keys and for every changed column, so the update
            // carries both the new and the prior state.
            BsUtils.setOldColumnCodeAndValueFromRow(upRow, mtrlLdRow,
                    new String[]{"org_code", "ld_inc", "global_id", "suck_qty", "remain_qty", "used_qty", "loss_qty", "ld_stat"});
            masterDaoHelper.updateTable("mes_mo_mtrl_ld", upRow);

        }

        // Reading again gives useUpTubeTape the quantities just written when the update ran.
        // Otherwise it sees the same stored values.
        mtrlLdRow = masterDaoHelper.selectOne(sql, mtrlLdParam);//更改数据后，重新查询锁料行
        // 先处理物料管带用完
        smtProduceCutForeachDsService.useUpTubeTape(mtrlLdRow);

        // pos_type is read from the caller's mtrl_ld_dr row, not from the freshly read lock row.
        int posType = mtrlLdDr.getInt("pos_type");// 物料上料属性：0/4-手工与PCB，1/3-管带，2-料盘
        DataRow lsParamRow = DataRowImpl.create();
        lsParamRow.setObject("org_code", orgCode);
        lsParamRow.setObject("ld_inc", mtrlLdRow.getObject("ld_inc"));
        lsParamRow.setObject("global_id", mtrlLdRow.getObject("global_id"));
        // suck_qty and loss_qty here hold only this event's us_qty and ls_qty, not the cumulative
        // totals written to the lock row.
        lsParamRow.setObject("suck_qty", usQty);
        lsParamRow.setObject("loss_qty", lsQty);
        lsParamRow.setObject("aneed_track", aneedTrack);

        if (params.existsAndNotEmpty("filter_column")) {
            BsUtils.setColumnCodeAndValueFromRow(lsParamRow, params, new String[]{"filter_column"});
        }
        // Types 0, 4 and 2 zero the loss before writing. Types 1 and 3 keep ls_qty and forward any
        // location and line tables the caller supplied. Any other value writes nothing.
        switch (posType) {
            case 0:// Handscrew
            case 4:// pcb
                lsParamRow.setObject("loss_qty", BigDecimal.ZERO);
                smtProduceCutForeachDsService.writeMesMoWpEtHandAndPcb(lsParamRow);
                break;
            case 1:// 卷
            case 3:// 料架
                if (params.existsAndNotEmpty("ds_loc_table")) {
                    BsUtils.setColumnCodeAndValueFromRow(lsParamRow,
                            params, new String[]{"ds_loc_table"});
                }
                if (params.existsAndNotEmpty("bs_mo_mtrlloc_table")) {
                    BsUtils.setColumnCodeAndValueFromRow(lsParamRow,
                            params, new String[]{"bs_mo_mtrlloc_table"});
                }
                if (params.existsAndNotEmpty("bs_pl_smt_row")) {
                    BsUtils.setColumnCodeAndValueFromRow(lsParamRow,
                            params, new String[]{"bs_pl_smt_row"});
                }
                smtProduceCutForeachDsService.writeMesMoWpEtTubetape(lsParamRow);
                break;
            case 2:
                lsParamRow.setObject("loss_qty", BigDecimal.ZERO);
                smtProduceCutForeachDsService.writeMesMoWpEtTray(lsParamRow);//料盘
                break;
            default:
                //其他类型不做处理
        }
    }

    // +++++++++++++private begin+++++++++++++

    /**
     * <p>说明：SMT设备数据生成</p>
     *
     * @param commonParams
     */
    private void produceDevCutQty(DataRow commonParams) {
        // Every listed key must already be on commonParams, including bs_pl, which the caller path
        // has to supply.
        checkHelper.checkParams(commonParams, new String[]{"aiot_data", "amsg_body", "bs_mo", "org_code", "bs_dev", "bs_pl", "old_bs_iot_data", "up_bs_iot_data"}, 3L);
        // The message body is cast to a Map, and stageId is read from it below.
        Map<String, Object> smtBodyMapRow = (Map<String, Object>) commonParams.getObject("amsg_body", Map.class);//获取消息体
        String orgCode = commonParams.getString("org_code");

        DataRow bsMoRow = commonParams.getObject("bs_mo", DataRow.class);
        DataRow oldIotDataRow = commonParams.getObject("old_bs_iot_data", DataRow.class);//旧IOT数据行(IOT插入的数据)
        DataRow upIotDataRow = commonParams.getObject("up_bs_iot_data", DataRow.class); // 修改的IOT数据参数行，这里的是更新不是插入

        /** 按工单阶段取参数mesp0010 */
        String awpCode = bsPhasePrmService.getString(orgCode, bsMoRow.getString("phase_code"), "mesp0010", true);

        DataRow bsMoSmtParams = DataRowImpl.create();
        bsMoSmtParams.setObject("org_code", orgCode);
        bsMoSmtParams.setObject("mo_code", bsMoRow.getObject("mo_code"));
        // The order's SMT row supplies joined_board and t_qty_type for the stages that follow.
        DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", bsMoSmtParams, 1L);

        // An empty or zero joined_board becomes 1 before the row is shared. For example, 0 becomes
        // 1. This change is made only on the row that goes into commonParams.
        if (bsMoSmtRow.existsAndIsEmpty("joined_board") || NumberUtils.equal(bsMoSmtRow.getNumeric("joined_board"), BigDecimal.ZERO)) {
            bsMoSmtRow.setObject("joined_board", BigDecimal.ONE);
        }

        commonParams.setObject("mesp0010_value", awpCode);
        commonParams.setObject("bs_mo_smt", bsMoSmtRow);

        /*设备转产待清零处理*/
        try {
            // A false result ends processing with nothing written to the remark. An exception also
            // ends it, but records its remark first.
            boolean isDevTranClear = smtProduceCutQtyCommonService.validateDevTranClear(commonParams);
            if (!isDevTranClear) {
                logger.error("----设备转产待清零over---");
                return;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The remark has the form "SimpleName:message:[first stack frame]". A null message
            // appears as the text "null".
            StringBuffer sb = new StringBuffer(e.getClass().getSimpleName());
            sb.append(":").append(e.getMessage());
            if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
                sb.append(":[").append(e.getStackTrace()[0]).append("]");// 这里选择第一行错误信息
            }
            upIotDataRow.setObject("remark", sb.toString());
            /* 旧值 */
            upIotDataRow.setObject("old_remark", oldIotDataRow.getObject("remark"));
            return;
        }

        /*产量生成*/
        try {
            // A failure here is recorded but does not stop the later stages. A later failure
            // overwrites this remark.
            smtProduceCutQtyCommonService.produceDevCutMtrlLd(commonParams);//生成设备物料锁料回写处理
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            StringBuffer sb = new StringBuffer(e.getClass().getSimpleName());
            sb.append(":").append(e.getMessage());
            if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
                sb.append(":[").append(e.getStackTrace()[0]).append("]");// 这里选择第一行错误信息
            }
            upIotDataRow.setObject("remark", sb.toString());
            /* 旧值 */
            upIotDataRow.setObject("old_remark", oldIotDataRow.getObject("remark"));
        }

        try {
            // stageId is compared as a string with "1". Any other value skips output, OEE and
            // consumption, and goes straight to the sub/position check and nozzles.
            if (BigDecimal.ONE.toString().equals(CurrencyMapUtils.getString(smtBodyMapRow, "stageId"))) { /*stageId为1时处理产量*/
                smtProduceCutQtyCommonService.productDevCutOee(commonParams);
                boolean isOpeTr = smtProduceCutQtyCommonService.produceDevCutTqty(commonParams);
                // ls_pcb_count, ls_top_pcb_count and ls_bot_pcb_count are read from commonParams
                // after produceDevCutTqty has run on it.
                BigDecimal pcbCount = commonParams.getNumeric("ls_pcb_count");

                // When produceDevCutTqty returns true, hand/PCB, tray, scraper and steel mesh
                // consumption all run on pcbCount. Otherwise only the tray runs, and only when
                // t_qty_type is 1 or 2.
                if (isOpeTr){
                    BigDecimal topPcbCount = commonParams.getNumeric("ls_top_pcb_count");
                    BigDecimal botPcbCount = commonParams.getNumeric("ls_bot_pcb_count");
                    smtProduceCutQtyCommonService.productDevCutHandAndPcbMtrl(commonParams,pcbCount);
                    smtProduceCutQtyCommonService.productDevCutTray(commonParams,pcbCount,topPcbCount,botPcbCount);
                    smtProduceCutQtyCommonService.productDevCutScraper(commonParams,pcbCount);
                    smtProduceCutQtyCommonService.productDevCutSteelMesh(commonParams,pcbCount);
                }else {
                    //t_qty_type为1或2时仍处理料盘
                    DataRow bsMoSmtDataRow = commonParams.getObject("bs_mo_smt",DataRow.class);
                    if (bsMoSmtDataRow.getInt("t_qty_type") == 1 || bsMoSmtDataRow.getInt("t_qty_type") == 2 ) {
                        BigDecimal topPcbCount = commonParams.getNumeric("ls_top_pcb_count");
                        BigDecimal botPcbCount = commonParams.getNumeric("ls_bot_pcb_count");
                        smtProduceCutQtyCommonService.productDevCutTray(commonParams, pcbCount, topPcbCount, botPcbCount);
                    }
                }
                // The output ledger runs for stageId 1 whichever branch was taken above.
                smtProduceCutQtyCommonService.produceWpBoard(commonParams, pcbCount); // 产量台账处理
            }
            // The sub/position check and the nozzle counts run for every stage, but they are
            // skipped when an earlier step in this try block throws.
            smtProduceExc068Service.checkSubAndPosData(commonParams);

            smtProduceCutQtyCommonService.produceAddNozzles(commonParams); // 吸嘴产量计算
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            StringBuffer sb = new StringBuffer(e.getClass().getSimpleName());
            sb.append(":").append(e.getMessage());
            if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
                sb.append(":[").append(e.getStackTrace()[0]).append("]");// 这里选择第一行错误信息
            }
            upIotDataRow.setObject("remark", sb.toString());
            /* 旧值 */
            upIotDataRow.setObject("old_remark", oldIotDataRow.getObject("remark"));
        }
    }
}
