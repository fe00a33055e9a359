/*
 * Validates and records putting a tool whose model type is 3 online on a production line for a
 * work order. The caller runs checkStepScansSraperCode, which first calls checkStepSelectMoCode to
 * check the organization, line and order. It then optionally checks the device with
 * checkStepScanSilkCode, validates the tool through either the EAM service or the bs_mtool tables,
 * and applies the per-order and per-device limits in checkDsEam. saveSraperOnlineData then updates
 * the tool's location and inserts a mes_mo_eam link row. All steps share state only through the
 * params DataRow, so the keys one step writes are the inputs of the next.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtScraperOnlineService extends BaseService {
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    @Autowired
    private EamMtoolCommonService eamMtoolCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Used both as the request key the client sends back after confirming and as the key of the
     * ClientConfirmException that asks for that confirmation.
     */
    private final static String CONFIRM_BY_WARN="confirm_by_warn";

    /**
     * Checks that the given device is of type 3 and is bound to the line, then writes its code,
     * name and model into params. The matching scraper-capable rows for that device go into
     * ds_sub_gd_data.
     */
    public void checkStepScanSilkCode(DataRow params) {
        DataRow checkParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "pl_code", "dev_code"});
        DataRow bsDevRow = checkHelper.checkData("bs_dev", checkParams, 9L);
        int dmdType = bsDevRow.getInt("dmd_type");
        String devCode = bsDevRow.getString("dev_code");
        if(3 != bsDevRow.getInt("dmd_type")) {
            String msg = messageHelper.getAsFormat("bs.msg.1170", new Object[]{
                    messageHelper.getColumn("dev_code"),
                    devCode,
                    messageHelper.getColumn("dmd_code"),
                    bsDevRow.getString("dmd_code"),
                    messageHelper.getColumn("dmd_type"),
                    columnMapHelper.getColumnValueName("dmd_type",dmdType)

            });
            throw new BusinessException(msg);
        }
        // With this check level a missing line-device binding comes back as null rather than
        // throwing, so the null test below produces the specific binding message.
        DataRow bsPlDevRow = checkHelper.checkData("bs_pl_dev", checkParams, 0L);
        if(null==bsPlDevRow){
            //该线别[线别: #{线别}]上没有设备[设备: #{设备}]，请确认[线别: #{线别}]与[设备: #{设备}]是否存在绑定关系
            String msgVal=checkHelper.getColumnNameAndValue(checkParams,new String[]{"org_code", "pl_code", "dev_code"});
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3333",new Object[]{msgVal,messageHelper.get("bs.msg.0250")}));
        }
        // checkParams carries dev_code, so the query is already narrowed to this device; the
        // filter keeps only rows whose dev_code equals the device's code.
        DataTable gdData = getScraperData(checkParams);
        List<DataRowImpl> dsSubGd = gdData.stream().filter(a ->StringUtils.equals(devCode,a.getString("dev_code"))).collect(Collectors.toList());
        BsUtils.setColumnCodeAndValueFromRow(params, bsDevRow, new String[]{"dev_code", "dev_name", "dmd_code"});
        params.setObject("ds_sub_gd_data", dsSubGd);
    }

    /**
     * Returns the distinct device and tool-model pairs on the line where the device model is type
     * 3, the tool model bound to it is type 3, and the device model has a positive scraper_qty. An
     * empty table means no device on the line accepts any such tool model.
     */
    public DataTable getScraperData(DataRow params) {
        String sql = " select distinct b.dev_code,b.dev_name,c.dmd_code,c.dmd_name,e.mmd_code,e.mmd_name \n" +
                " from bs_pl_dev a \n" +
                " inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code \n" +
                " inner join bs_dev_md c on a.org_code=c.org_code and b.dmd_code=c.dmd_code \n" +
                " inner join bs_dev_md_gd d on a.org_code=d.org_code and b.dmd_code=d.dmd_code \n" +
                " inner join bs_mtool_md e on a.org_code=e.org_code and d.mmd_code=e.mmd_code and e.mmd_type=3 \n" +
                " inner join bs_dev_md_silk f on a.org_code=f.org_code and b.dmd_code=f.dmd_code and f.scraper_qty>0 \n" +
                " where a.org_code=:org_code \n" +
                " and a.pl_code=:pl_code \n" +
                " and c.dmd_type=3 ";
        if(params.existsAndNotEmpty("dev_code")) {
            // The base SQL ends with a trailing space after c.dmd_type=3, which keeps this
            // appended condition separated from it.
            sql += "and b.dev_code =:dev_code \n";
        }
        return masterDaoHelper.select(sql, params);
    }

    /**
     * Runs in one master transaction, so a failure in either write or in the custom interface
     * rolls back both.
     */
    @MasterTransactional
    public void saveSraperOnlineData(DataRow params) {
        // Copies the input before the two write steps change params, so the custom interface
        // receives both the original values and the mutated row.
        DataRow custInParams = DataRowImpl.create();
        custInParams.addAll(params);
        // Must run before insertMesMoEamData, because it leaves bs_mtool_row in params for that
        // method to read.
        updateBsMtoolData(params);
        insertMesMoEamData(params);
        checkHelper.checkCustomInterfaceCall(() ->
                smtServiceIntercept.smtScraperOnLineSaveForApi(custInParams,params)
        );
    }

    /**
     * Marks the tool as on the line. With EAM enabled, the EAM service does this from the
     * a-prefixed keys and the tool row. Otherwise bs_mtool is updated directly and an IMS log and
     * an EAM event log are written.
     */
    private void updateBsMtoolData(DataRow params) {
        DataRow bsMtoolRow = smtEquipCommonService.checkBsMtoolDataByScraperCode(params);
        String defaultWpCode = smtEquipCommonService.getPhasePrmMesp0010(params);
        if(grantHelper.enableEam()) {
            DataRow eamSaveMtoolData = new DataRowImpl();
            eamSaveMtoolData.setObject("aorg_code",params.getObject("org_code"));
            eamSaveMtoolData.setObject("amtool_code",params.getObject("scraper_code"));
            eamSaveMtoolData.setObject("apl_code", params.getObject("pl_code"));
            if(StringUtils.isNotBlank(defaultWpCode)) {
               eamSaveMtoolData.setObject("awp_code", defaultWpCode);
            } else {
                eamSaveMtoolData.setNull("awp_code");
            }
            eamSaveMtoolData.setObject("dsmtool", bsMtoolRow);
            eamMtoolCommonService.eamSaveMtoolForOnline(eamSaveMtoolData);
        } else {
            DataRow updateParams = DataRowImpl.create();
            // Seeds the update row from the tool's current values for these columns. The lines
            // below then overwrite the location state with 2, clear the store location, set the
            // work phase and set the line.
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, bsMtoolRow, new String[]{"org_code", "mtool_code", "storeloc_code", "wp_code", "pl_code", "loc_stat"});
            updateParams.setObject("loc_stat", 2);
            updateParams.setNull("storeloc_code");
            // A blank default phase from the MESP0010 setting stores null rather than an empty
            // string.
            if(StringUtils.isNotBlank(defaultWpCode)) {
                updateParams.setObject("wp_code", defaultWpCode);
            } else {
                updateParams.setNull("wp_code");
            }
            updateParams.setObject("pl_code", params.getObject("pl_code"));
            masterDaoHelper.updateTable("bs_mtool", updateParams);
            //写入IMS日志
            DataRow imsLogParams = new DataRowImpl();
            imsLogParams.setString("log_type", "m");
            imsLogParams.setObject("log_data", updateParams);
            imsLogParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "mtool_code"));
            masterDaoHelper.insertImsLog(imsLogParams);
            //写入EAM日志
            BsLogDto logDto = new BsLogDto();
            logDto.getBody().setString("org_code", params.getString("org_code"));
            logDto.getBody().setString("evt_code", "EVT_EAM000001");
            logDto.getBody().setString("eam_code", bsMtoolRow.getString("mtool_code"));
            logDto.getBody().setString("eam_model_code", bsMtoolRow.getString("mmd_code"));
            logDto.getBody().setInt("eam_model_src", 2);
            logDto.add("bs_mtool").addAll(updateParams);
            bsService.insertBsEamLog(logDto);
        }
        // Hands the validated tool row to insertMesMoEamData; that method removes it again after
        // use.
        params.setObject("bs_mtool_row", bsMtoolRow);
    }

    /**
     * Inserts the link between the work order and the tool as an active, main relation with source
     * 2. It copies the tool's usage counters at the time of going online.
     */
    private void insertMesMoEamData(DataRow params) {
        String defaultWpCode = smtEquipCommonService.getPhasePrmMesp0010(params);
        DataRow insertMesMoEamRow = DataRowImpl.create();
        insertMesMoEamRow.setObject("moeam_inc", masterDaoHelper.getSequenceValue("moeam_inc"));
        BsUtils.setColumnCodeAndValueFromRow(insertMesMoEamRow
                , params
                , new String[]{"org_code", "mo_code", "pl_code"});
        insertMesMoEamRow.setObject("eam_code", params.getObject("scraper_code"));
        insertMesMoEamRow.setInt("eam_src", 2);
        insertMesMoEamRow.setString("is_rel_mo", "y");
        insertMesMoEamRow.setString("eam_is_main", "y");
        insertMesMoEamRow.setString("is_set_zero", "n");
        insertMesMoEamRow.setInt("iot_flag_stat", 0);
        insertMesMoEamRow.setObject("rel_by", requestHelper.getUser().getUserCode());
        insertMesMoEamRow.setObject("rel_date", masterDaoHelper.getServerDateTime());
        if(StringUtils.isNotBlank(defaultWpCode)) {
            insertMesMoEamRow.setObject("wp_code", defaultWpCode);
        } else {
            insertMesMoEamRow.setNull("wp_code");
        }
        insertMesMoEamRow.setObject("is_tail_cmp", "n");
        // Requires updateBsMtoolData to have run first in the same call; without it this row is
        // absent.
        DataRow bsMtoolRow = params.getObject("bs_mtool_row", DataRow.class);
        insertMesMoEamRow.setObject("tot_used_times", bsMtoolRow.getObject("tot_used_times"));
        insertMesMoEamRow.setObject("uk_used_times", bsMtoolRow.getObject("uk_used_times"));
        // When no device was chosen, the link stores an empty device code. checkDsEam then counts
        // such links as one group under that empty code.
        insertMesMoEamRow.setObject("rel_dev_code", DataRowUtils.getStringOrDef(params, "dev_code", ""));
        masterDaoHelper.insertTable("mes_mo_eam", insertMesMoEamRow);
        params.remove("bs_mtool_row");
    }

    /**
     * The steps run in order, and each check throws a BusinessException on failure, so later steps
     * can rely on valid rows.
     */
    public void checkStepSelectMoCode(DataRow params) {
        //1/组织校验//
        smtEquipCommonService.checkImsOrgData(params);
        //2/线别校验//
        DataRow bsPlRow = smtEquipCommonService.checkBsPlData(params);
        //3/mo_code校验//
        DataRow bsMoRow = smtEquipCommonService.checkBsMoData(params);
        //4/根据线别取工段，根据工单取产品和线别放入参数
        BsUtils.setColumnCodeAndValueFromRow(params, bsPlRow, new String[]{"phase_code"});
        // The line from the work order is written into params, so the scraper query below and
        // later checks run against the order's line.
        BsUtils.setColumnCodeAndValueFromRow(params, bsMoRow, new String[]{"prod_code", "prod_name", "pl_code"});
        //5/查询数据集
        DataTable dsGd=getScraperData(params);
        Set<String> devSet = dsGd.stream().map(a -> a.getString("dev_code")).collect(Collectors.toSet());
        // Gives y when at least two distinct devices on the line accept scrapers, for example
        // devices A and B, and n for zero or one.
        params.setString("show_new_silk_button", BsUtils.convertBooleanToYN(devSet.size()>=2));
    }

    @SuppressWarnings("Duplicates")
    public void checkStepScansSraperCode(DataRow params) {
        // Fills phase, product and line before the device check and the capacity query, which both
        // read pl_code from params.
        checkStepSelectMoCode(params);
        //已指定设备时校验设备
        if(params.existsAndNotEmpty("dev_code")) {
            checkStepScanSilkCode(params);
        }
        DataRow custInParams = DataRowImpl.create();
        custInParams.addAll(params);
        //查询线别上设备的刮刀绑定数量
        String querySql = "select b.dmd_code,a.dev_code,case when d.scraper_qty is null then 0 else d.scraper_qty end scraper_qty, \n" +
                          "sum(d.scraper_qty) over() qtys from \n" +
                          "bs_pl_dev a \n" +
                          "  inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n" +
                          "  inner join bs_dev_md c on a.org_code=c.org_code and b.dmd_code=c.dmd_code\n" +
                          "  left join bs_dev_md_silk d on a.org_code=d.org_code and c.dmd_code=d.dmd_code\n" +
                          "  where a.org_code =:org_code and a.pl_code =:pl_code  and c.dmd_type= 3";
        DataTable silkData = masterDaoHelper.select(querySql, params);
        //线别上没有对应设备
        if(silkData.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0001", new Object[]{params.getString("pl_code")}));
        }
        //判断线别上设备的刮刀绑定数量是否全部为0
        DataRow silkFirstRow = silkData.get(0);
        // A total of zero or less means no device on the line can hold a scraper; the message
        // lists their distinct device models.
        if (NumberUtils.lessEqual(silkFirstRow.getNumeric("qtys"), BigDecimal.ZERO)) {
            String dmdCodes=silkData.stream().map(e->e.getString("dmd_code")).distinct().collect(Collectors.joining(messageHelper.get("common.stopsign")));
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0002", new Object[]{params.getString("pl_code"), dmdCodes}));
        }
        // cq is the line-wide scraper capacity that checkDsEam compares against the order's linked
        // count.
        params.setNumeric("cq",silkFirstRow.getNumeric("qtys"));
        //校验刮刀
        DataRow checkResult = DataRowImpl.create();
        if(grantHelper.enableEam()) {
            DataRow checkMtoolOnlineParams = smtEquipCommonService.callEamMethodConvertParams(params);
            // Optional state and receiving checks are passed on to the EAM check only when the
            // caller supplied them.
            if (params.existsAndNotEmpty("check_loc_stat")) {
                checkMtoolOnlineParams.setObject("check_loc_stat", params.getObject("check_loc_stat"));
            }
            if (params.existsAndNotEmpty("aloc_stat")) {
                checkMtoolOnlineParams.setObject("aloc_stat", params.getObject("aloc_stat"));
            }
            if (params.existsAndNotEmpty("check_is_mtool_rcvtn")) {
                checkMtoolOnlineParams.setObject("check_is_mtool_rcvtn", params.getObject("check_is_mtool_rcvtn"));
            }
            if (params.existsAndNotEmpty("ais_mtool_rcvtn")) {
                checkMtoolOnlineParams.setObject("ais_mtool_rcvtn", params.getObject("ais_mtool_rcvtn"));
            }
            checkResult = eamMtoolCommonService.eamCheckMtoolForOnline(checkMtoolOnlineParams);
            DataRow bsMtoolRow = checkResult.getObject("dsmtool", DataRow.class);
            params.setString("mmd_code", bsMtoolRow.getString("mmd_code"));
        } else {
            DataRow checkMtoolParams = DataRowImpl.create();
            checkMtoolParams.setObject("org_code", params.getString("org_code"));
            checkMtoolParams.setObject("mtool_code", params.getString("scraper_code"));
            // Restricts the lookup to tools whose mtool_stat is 0.
            checkMtoolParams.setObject("_stat_values_in_mtool_stat", Collections.singletonList(0));
            //校验刮刀是否存在且状态为0
            DataRow bsMtoolRow = checkHelper.checkData("bs_mtool", checkMtoolParams, 41L);
            //校验刮刀型号及其类型
            DataRow bsMtoolMdRow = checkHelper.checkData("bs_mtool_md", bsMtoolRow, 1L);
            // The tool's model must be type 3, the same model type the line's devices are bound
            // to.
            checkHelper.checkStat(bsMtoolMdRow, "mmd_code", "mmd_type", 3);
            DataRow checkMtoolTimesParams = DataRowImpl.create();
            checkMtoolTimesParams.setObject("aorg_code", params.getString("org_code"));
            checkMtoolTimesParams.setObject("dsmtool", bsMtoolRow);
            checkMtoolTimesParams.setObject("dsmmd", bsMtoolMdRow);
            checkMtoolTimesParams.setObject("ammd_type", 3);
            // Returns the result row whose warnmsg, if any, drives the confirmation step below.
            checkResult = bsService.bsCheckMtoolTimesAndDays(checkMtoolTimesParams);
            params.setString("mmd_code", bsMtoolRow.getString("mmd_code"));
        }
        // checkDsEam reads ds_scr for the per-device scraper quantities.
        params.setObject("ds_scr", silkData);
        //校验工单已关联刮刀数量及刮刀型号绑定范围
        checkDsEam(params);
        //有警告信息时要求客户端确认
        if (params.exists("need_confirm") && checkResult.existsAndNotEmpty("warnmsg")) {
            params.setObject("warnmsg", checkResult.getObject("warnmsg"));
            if (params.notExistsOrIsEmpty(CONFIRM_BY_WARN) ||
                    "n".equals(params.getString(CONFIRM_BY_WARN))) {
                 throw new ClientConfirmException(CONFIRM_BY_WARN, messageHelper.getAsFormat("bs.msg.0755", new Object[]{params.getString("warnmsg")}));
            }
        }
        checkHelper.checkCustomInterfaceCall(() ->
                smtServiceIntercept.smtScraperOnLineCheckForApi(custInParams,params)
        );
    }
    /**
     * Enforces three rules in order: the tool is not already linked to an order, the order has not
     * reached its line or device capacity, and the tool model is one the line's devices accept.
     */
    @SuppressWarnings("unchecked")
    private void checkDsEam(DataRow params) {
        String scraperCode = params.getString("scraper_code");
        String moCode = params.getString("mo_code");
        BigDecimal cq = params.getNumeric("cq");
        //刮刀已关联工单时不允许再上线
        String querySql = "select max(pl_code) pl_code from mes_mo_eam where org_code=:org_code and is_rel_mo='y'\n" +
                "and eam_src=2 and eam_code=:scraper_code \n";
        DataRow resultRow = masterDaoHelper.selectOne(querySql, params);
        if(resultRow != null && resultRow.existsAndNotEmpty("pl_code")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0003", new Object[]{scraperCode, params.getString("pl_code")}));
        }
        // Counts the order's active scraper links per stored device code, including the empty code
        // written when no device was chosen.
        querySql = "select a.rel_dev_code dev_code,count(1) cn  from mes_mo_eam a  \n" +
                   "inner join bs_mtool b on a.org_code=b.org_code and a.eam_code=b.mtool_code  \n" +
                   "inner join bs_mtool_md c on  a.org_code=c.org_code and b.mmd_code=c.mmd_code \n" +
                   "where a.org_code=:org_code and a.is_rel_mo='y' and a.eam_src=2 and c.mmd_type=3 \n" +
                   "and a.mo_code=:mo_code  group by a.rel_dev_code \n";
        DataTable dsEam = masterDaoHelper.select(querySql, params);
        DataTable dsScr = params.getObject("ds_scr", DataTable.class);
        // When the order has no links yet, both capacity checks are skipped, since a count of zero
        // cannot reach any positive capacity.
        if(dsEam.isNotEmpty()) {
            //工单已关联刮刀数量不能达到可绑数量
            BigDecimal dsCns = dsEam.stream().map(dataRow -> dataRow.getNumeric("cn")).reduce(BigDecimal.ZERO, BigDecimal::add);
            params.setNumeric("cn",dsCns);
            if (NumberUtils.greaterEqual(dsCns, cq)) {
                // The message reports how many devices on the line have a positive scraper_qty,
                // next to the total capacity.
                long silkCount = dsScr.stream().filter(a -> NumberUtils.greater(a.getNumeric("scraper_qty"), BigDecimal.ZERO)).count();
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0004", new Object[]{moCode, silkCount, cq}));
            }
            //指定设备已关联刮刀数量不能达到设备绑定数量
            if (params.existsAndNotEmpty("dev_code")) {
                String devCode = params.getString("dev_code");
                // A device with no links, or one missing from ds_scr, falls back to zero. A device
                // absent from ds_scr therefore has capacity 0 and is rejected once the order has
                // any link.
                DataRow dsSubEamRow = dsEam.stream().filter(a -> StringUtils.equals(a.getString("dev_code"), devCode)).findFirst()
                                .orElse(new DataRowImpl());
                BigDecimal dsSubEamCn = DataRowUtils.getNumericOrDef(dsSubEamRow, "cn", BigDecimal.ZERO);
                DataRow dsScubScrRow = dsScr.stream().filter(a -> StringUtils.equals(a.getString("dev_code"), devCode)).findFirst().orElse(new DataRowImpl());
                BigDecimal scraperQty = DataRowUtils.getNumericOrDef(dsScubScrRow, "scraper_qty", BigDecimal.ZERO);
                // For example, a device with scraper_qty 1 that already has 1 link is rejected.
                if (NumberUtils.greaterEqual(dsSubEamCn, scraperQty)) {
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.0051", new Object[]{moCode, devCode, scraperQty}));
                }
            }
        }
        //刮刀型号须在线别设备绑定的刮刀型号范围内
        DataTable gdData = getScraperData(params);
        if(gdData.isNotEmpty()) {
            String mmdCode = params.getString("mmd_code");
            boolean existFlg = gdData.stream().anyMatch(a -> StringUtils.equals(a.getString("mmd_code"), mmdCode));
            if(!existFlg) {
                List<String> devCodeList = gdData.stream().map(a -> a.getString("dev_code")).distinct().collect(Collectors.toList());
                String msg = messageHelper.getAsFormat("smt.msg.0050", new Object[]{scraperCode,StringUtils.join(devCodeList,",")});
                throw new BusinessException(msg);
            }
        }
    }
}
