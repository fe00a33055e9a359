/*
 * Validates spare parts and records them going onto and coming off a line, work position or
 * device, working on the bs_spare row, its bs_spare_md material row and the eam_spare_online
 * table. The check methods look a spare up through bsService and reject unknown, disabled or
 * wrongly typed spares. The online check then hands off to eamCheckSpareForLy, choosing its
 * location and return flags from the org parameter bsp058 and the material's is_spare_rcvtn. The
 * two save methods take the checked dsspare row and run four writes in a fixed order: the bs_spare
 * update plus log, an eam_smd_trans row, the eam_spare_online insert or delete, and an
 * eam_spare_us row. The offline save passes the bs_spare update row from its first step to its
 * second through the params key update_spare_row.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 备件管理公共服务
 */
public class EamSpareCommonService extends BaseService {

    /**
     * Turns stored code values such as spare_stat, loc_stat and smd_type into display names for
     * error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Supplies the spare lookup (result under dsspare), transaction code generation from a
     * numbering rule, and the times-and-days check whose warnmsg is returned.
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads per-org parameter lists; bsp058 and bsp055 are compared with the spare's smd_type to
     * switch which checks apply.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * 校验备件状态（领用/退料），返回备件、物料信息及退料中记录
     */
    public DataRow eamCheckSpareForLy(DataRow inParams) {
        // Output keys are lowercase dsspare, dssmd, dsout and warnmsg.
        DataRow result = DataRowImpl.create();
        // The three keys read here are mandatory. aloc_stat and ais_spare_rcvtn become mandatory
        // only when their matching check_ flag is exactly "y".
        String orgCode = this.checkHelper.checkParamsAndGetValue(inParams, "aorg_code", 3L, String.class);
        String spareCode = this.checkHelper.checkParamsAndGetValue(inParams, "aspare_code", 3L, String.class);
        String checkLocStat = this.checkHelper.checkParamsAndGetValue(inParams, "check_loc_stat", 3L, String.class);
        Integer locStat = null;
        if ("y".equals(checkLocStat)) {
            locStat = this.checkHelper.checkParamsAndGetValue(inParams, "aloc_stat", 3L, Integer.class);
        }
        String checkIsSpareRcvtn = this.checkHelper.checkParamsAndGetValue(inParams, "check_is_spare_rcvtn", 3L, String.class);
        // Stays empty unless the return check is on; it is only compared inside that same "y"
        // branch, so the empty value is never used in a check.
        String aisSpareRcvtn = "";
        if ("y".equals(checkIsSpareRcvtn)) {
            aisSpareRcvtn = this.checkHelper.checkParamsAndGetValue(inParams, "ais_spare_rcvtn", 3L, String.class);
        }
        // Picks the column label for messages: asmd_type 2 gives "column.feeder_code", 5 gives
        // "column.tray_code", and anything else, or no asmd_type, keeps "column.spare_code". The
        // lookup always uses spare_code.
        String aName = "spare_code";
        boolean asmdTypeBool = inParams.existsAndNotEmpty("asmd_type");
        if (asmdTypeBool) {
            int asmdType = inParams.getInt("asmd_type"); //备件属性
            if (asmdType == 2) {
                aName = "feeder_code";

            } else if (asmdType == 5) {
                aName = "tray_code";
            }
        }

        //组织参数，调用 bs_get_spare 校验备件是否存在/启用
        DataRow params = DataRowImpl.create();
        params.setString("org_code", orgCode);
        params.setString("spare_code", spareCode);
        DataRow bsGetSpare = this.bsService.bsGetSpareDataRow(params);
        DataRow dsSpare = bsGetSpare.getObject("dsspare", DataRow.class);  //备件信息
        // A missing dsspare stops the call here, before any dsSpare field is read.
        BusinessAssertion.isFalse((dsSpare == null), this.messageHelper.getAsFormat("common.undefined.with.org", this.messageHelper.get("column." + aName), spareCode, orgCode));
        // True when is_valid is "n", so the assertion fails for a disabled spare. Any other value,
        // including an empty one, passes.
        boolean valid = "n".equals(dsSpare.getString("is_valid"));
        BusinessAssertion.isFalse(valid, this.messageHelper.getAsFormat("common.not.enabled.with.org", this.messageHelper.get("column." + aName), spareCode, orgCode));

        // spare_stat must be 0. Any other value fails, and the message names the current status
        // through columnMapHelper.
        boolean spareStatBool = 0 == dsSpare.getInt("spare_stat");
        BusinessAssertion.isTrue(spareStatBool, this.messageHelper.getAsFormat("common.column.stat.not.opt", this.messageHelper.get("column." + aName), spareCode, this.messageHelper.get("column.spare_stat"), columnMapHelper.getColumnValueName("spare_stat", dsSpare.getInt("spare_stat"))));

        // When the spare's smd_type is in the org's bsp058 list, loc_stat must be 2 whatever the
        // caller passed. The caller's aloc_stat is compared only for other types, and only when
        // check_loc_stat is "y".
        boolean bsp058 = this.bsOrgPrmService.getList(orgCode, "bsp058", false).contains(dsSpare.getString("smd_type"));   //获取三线属性判断
        if (bsp058) {
            boolean locStatBool = 2 == dsSpare.getInt("loc_stat");
            BusinessAssertion.isTrue(locStatBool, this.messageHelper.getAsFormat("common.column.stat.not.opt", this.messageHelper.get("column." + aName), spareCode, this.messageHelper.get("column.loc_stat"), columnMapHelper.getColumnValueName("loc_stat", dsSpare.getInt("loc_stat"))));
        } else {
            boolean checkLocStatBool = "y".equals(checkLocStat);
            if (checkLocStatBool) {
                // Unboxing is only reached when check_loc_stat is "y", and in that case aloc_stat
                // was required earlier, so locStat is set.
                boolean logStatBool = (locStat.intValue() == dsSpare.getInt("loc_stat"));
                BusinessAssertion.isTrue(logStatBool, this.messageHelper.getAsFormat("common.column.stat.not.opt", this.messageHelper.get("column." + aName), spareCode, this.messageHelper.get("column.loc_stat"), columnMapHelper.getColumnValueName("loc_stat", dsSpare.getInt("loc_stat"))));
            }
        }

        // Remains null unless both the return check and bsp058 apply and a pending return record
        // is found.
        DataRow dsOut = null;
        //校验已领用备件是否已退料，是则报错
        DataRow dsSmd = getBsSpareMd(orgCode, dsSpare.getString("smd_code"));
        if ("y".equals(checkIsSpareRcvtn)) {
            // The material's is_spare_rcvtn must equal the caller's ais_spare_rcvtn. For example,
            // passing "y" for a material whose flag is "n" fails with eam.msg.0300.
            boolean isSpareRcvtnBool = Objects.equals(aisSpareRcvtn, dsSmd.getString("is_spare_rcvtn"));
            BusinessAssertion.isTrue(isSpareRcvtnBool, this.messageHelper.getAsFormat("eam.msg.0300", new Object[]{dsSpare.getString("smd_code"),dsSpare.getString("org_code")}));
            //校验是否退料中
            if (bsp058) {
                // Looks for this spare on an audit with audit_stat 2 and audit_type 2, whose
                // detail has enable_eam_rcv "y" and whose spare line has is_eam_rcv "n". A row
                // found here goes back to the caller as dsout.
                DataRow dsOutParams = DataRowImpl.create();
                dsOutParams.setObject("org_code", orgCode);
                dsOutParams.setObject("audit_stat", 2);
                dsOutParams.setObject("audit_type", 2);
                dsOutParams.setObject("enable_eam_rcv", "y");
                dsOutParams.setObject("is_eam_rcv", "n");
                dsOutParams.setObject("spare_code", dsSpare.getObject("spare_code"));
                String sql = "select c.org_code,c.audit_code,c.seq,c.sub_seq\n" +
                        "from eam_au_smd_hd a \n" +
                        "  inner join eam_au_smd_dt b on a.org_code=b.org_code and a.audit_code=b.audit_code\n" +
                        "  inner join eam_au_spare_dt c on a.org_code=c.org_code and a.audit_code=c.audit_code and b.seq=c.seq\n" +
                        "where a.org_code = :org_code\n" +
                        " and a.audit_stat = :audit_stat\n" +
                        "  and a.audit_type = :audit_type\n" +
                        "  and b.enable_eam_rcv= :enable_eam_rcv\n" +
                        "  and c.is_eam_rcv= :is_eam_rcv\n" +
                        "  and c.spare_code= :spare_code\n";
                // The row holds only the audit's org_code, audit_code, seq and sub_seq.
                dsOut = this.masterDaoHelper.selectOne(sql, dsOutParams);
            }

            // For smd_type values listed in bsp055, mdt_pas_stat must be 2. This check is nested
            // in the return branch, so it is skipped when check_is_spare_rcvtn is not "y".
            boolean bsp055 = this.bsOrgPrmService.getList(orgCode, "bsp055", false).contains(dsSpare.getString("smd_type"));
            if (bsp055) {
                boolean pasStatBool = 2 == dsSpare.getInt("mdt_pas_stat");
                BusinessAssertion.isTrue(pasStatBool, this.messageHelper.getAsFormat("eam.msg.0410", new Object[]{this.messageHelper.get("column." + aName), spareCode}));
            }
        }

        // Input for the times-and-days check. asmd_type is copied only when the caller supplied
        // it.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("aorg_code", orgCode);
        dataRow.setObject("dsspare", dsSpare);
        dataRow.setObject("dsSmd", dsSmd);
        if (asmdTypeBool) {
            dataRow.setObject("asmd_type", inParams.getObject("asmd_type"));
        }
        DataRow bsCheckSpareResult = this.bsService.bsCheckSpareTimesAndDays(dataRow);
        result.setObject("dsspare", dsSpare);
        result.setObject("dssmd", dsSmd);
        result.setObject("dsout", dsOut);
        // Only warnmsg is taken from the times-and-days result; the rest of that row is dropped.
        result.setObject("warnmsg", bsCheckSpareResult.getString("warnmsg"));
        return result;
    }

    /**
     * Fetches the bs_spare_md row for the given org and material code through
     * checkHelper.checkData with check type 3.
     */
    private DataRow getBsSpareMd(String orgCode, String smdCode) {
        DataRow spareParams = DataRowImpl.create();
        spareParams.setString("model_code", "bs_spare_md");
        spareParams.setString("smd_code", smdCode);
        spareParams.setString("org_code", orgCode);
        spareParams.setLong("check_type", 3L);
        return this.checkHelper.checkData(spareParams);
    }

    /**
     * 备件上线校验
     */
    public DataRow eamCheckSpareForOnline(DataRow params) {
        // Both keys are mandatory. When asmd_type is 2 or 5, the code is also written back into
        // the caller's params under feeder_code or tray_code.
        this.checkHelper.checkParams(params, new String[]{"aorg_code", "aspare_code"}, 3L);
        String aorgCode = params.getString("aorg_code");
        String aspareCode = params.getString("aspare_code");
        List<String> bsp058List = this.bsOrgPrmService.getList(aorgCode, "bsp058", false);
        String acode = "spare_code";
        String aname = this.messageHelper.get("column.spare_code");
        if (params.existsAndNotEmpty("asmd_type")) {
            if (2 == params.getInt("asmd_type")) {
                acode = "feeder_code";
                aname = this.messageHelper.get("column.feeder_code");
                params.setString(acode, aspareCode);
            }
            if (5 == params.getInt("asmd_type")) {
                acode = "tray_code";
                aname = this.messageHelper.get("column.tray_code");
                params.setString(acode, aspareCode);
            }
        }

        //Step1：校验备件（bs_get_spare）
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("org_code", aorgCode);
        paramsRow.setString("spare_code", aspareCode);
        // Only feeder spares get feeder_code added to the lookup parameters. Tray spares are
        // looked up by spare_code alone, and the tray_code key is used only for messages.
        if ("feeder_code".equals(acode)) {
            paramsRow.setString("feeder_code", aspareCode);
        }
        DataRow bsGetSpare = this.bsService.bsGetSpareDataRow(paramsRow);
        DataRow spareDb = bsGetSpare.getObject("dsspare", DataRow.class);
        BusinessAssertion.isFalse(spareDb == null, this.checkHelper.getColumnUndefinedMsg(paramsRow, acode,"org_code"));
        BusinessAssertion.isFalse("n".equals(spareDb.getString("is_valid")), this.checkHelper.getColumnNotEnableMsg(paramsRow, acode,"org_code"));
        int smdType = spareDb.getInt("smd_type");
        // A supplied asmd_type must match the stored smd_type. For example, asmd_type 2 against a
        // spare whose smd_type is 5 throws eam.msg.0383 naming the actual type.
        boolean typeFlag = (params.existsAndNotEmpty("asmd_type") && smdType != params.getInt("asmd_type"));
        if (typeFlag) {
            throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0383",
                    new Object[]{
                            this.messageHelper.get("column." + acode),
                            spareDb.getString("spare_code"),
                            spareDb.getString("smd_code"),
                            this.columnMapHelper.getColumnValueName("smd_type", smdType)}));
        }


        //Step2：判断备件是否线上备件（eam_spare_online）
        StringBuilder msgSb = new StringBuilder();
        //判断台帐、线上、设备编号
        if (StringUtils.isNotBlank(spareDb.getString("pl_code"))) {
            msgSb.append(this.checkHelper.getColumnNameAndValue(spareDb, "pl_code"));
        }
        if (StringUtils.isNotBlank(spareDb.getString("wp_code"))) {
            if (StringUtils.isNotBlank(msgSb)) {
                msgSb.append(" 、");
            }
            msgSb.append(this.checkHelper.getColumnNameAndValue(spareDb, "wp_code"));
        }
        if (StringUtils.isNotBlank(spareDb.getString("dev_code"))) {
            if (StringUtils.isNotBlank(msgSb)) {
                msgSb.append(" 、");
            }
            msgSb.append(this.checkHelper.getColumnNameAndValue(spareDb, "dev_code"));
        }
        BusinessAssertion.isTrue(StringUtils.isBlank(msgSb), this.messageHelper.getAsFormat("eam.msg.0314", new Object[]{aname, aspareCode, msgSb.toString()}));

        //判断备件是否已在线上，避免重复使用
        String esoSql = "select wp_code,dev_code from eam_spare_online where org_code=:org_code and spare_code=:spare_code ";
        // The spare row itself supplies the org_code and spare_code binds. Any row found here
        // means the spare is already online, so the block below always throws, naming the wp_code
        // and dev_code recorded there.
        DataRow spareOnlindDb = this.masterDaoHelper.selectOne(esoSql, spareDb);
        if (spareOnlindDb != null) {
            msgSb = new StringBuilder();
            //判断线上
            if (StringUtils.isNotBlank(spareOnlindDb.getString("wp_code"))) {
                msgSb.append(this.checkHelper.getColumnNameAndValue(spareOnlindDb, "wp_code"));
            }
            if (StringUtils.isNotBlank(spareOnlindDb.getString("dev_code"))) {
                if (StringUtils.isNotBlank(msgSb)) {
                    msgSb.append(" 、");
                }
                msgSb.append(this.checkHelper.getColumnNameAndValue(spareOnlindDb, "dev_code"));
            }
            throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0314", new Object[]{aname, aspareCode, msgSb.toString()}));
        }

        //Step3：获取物料类型（bs_spare_md）
        DataRow smdDb = this.checkHelper.checkData("bs_spare_md", spareDb, 4105L);
        String acheckIsSpareRcvtn = smdDb.getString("is_spare_rcvtn");

        DataRow lyRet = null;
        //Step4: 到库状态/已被领用/到库
        DataRow lyParams = DataRowImpl.create();
        lyParams.setObject("aorg_code", aorgCode);
        lyParams.setObject("aspare_code", aspareCode);
        if (params.existsAndNotEmpty("asmd_type")) {
            lyParams.setObject("asmd_type", params.getObject("asmd_type"));
        }
        // Picks the eamCheckSpareForLy flags. The return check mirrors the material's
        // is_spare_rcvtn ("y" or "n"). aloc_stat is 2 only for a non-bsp058 type with
        // is_spare_rcvtn "y" and 1 in the other three cases, though for bsp058 types
        // eamCheckSpareForLy requires loc_stat 2 regardless.
        boolean bsp058Bool = bsp058List.contains(String.valueOf(spareDb.getInt("smd_type")));
        if (bsp058Bool && "y".equals(acheckIsSpareRcvtn)) {
            lyParams.setObject("check_loc_stat", "y");
            lyParams.setObject("aloc_stat", 1);
            lyParams.setObject("check_is_spare_rcvtn", "y");
            lyParams.setObject("ais_spare_rcvtn", "y");
            lyRet = eamCheckSpareForLy(lyParams);
        } else if (bsp058Bool && "n".equals(acheckIsSpareRcvtn)) {
            lyParams.setObject("check_loc_stat", "y");
            lyParams.setObject("aloc_stat", 1);
            lyParams.setObject("check_is_spare_rcvtn", "n");
            lyParams.setObject("ais_spare_rcvtn", "n");
            lyRet = eamCheckSpareForLy(lyParams);

        } else if (!bsp058Bool && "y".equals(acheckIsSpareRcvtn)) {
            lyParams.setObject("check_loc_stat", "y");
            lyParams.setObject("aloc_stat", 2);
            lyParams.setObject("check_is_spare_rcvtn", "y");
            lyParams.setObject("ais_spare_rcvtn", "y");
            lyRet = eamCheckSpareForLy(lyParams);
        } else if (!bsp058Bool && "n".equals(acheckIsSpareRcvtn)) {
            lyParams.setObject("check_loc_stat", "y");
            lyParams.setObject("aloc_stat", 1);
            lyParams.setObject("check_is_spare_rcvtn", "n");
            lyParams.setObject("ais_spare_rcvtn", "n");
            lyRet = eamCheckSpareForLy(lyParams);
        }

        // The spare is rejected with eam.msg.0353 when a return record is reported; otherwise the
        // full result from eamCheckSpareForLy becomes this method's result.
        DataRow dsOut = lyRet.getObject("dsOut", DataRow.class);
        BusinessAssertion.isTrue(dsOut == null, this.messageHelper.getAsFormat("eam.msg.0353", new Object[]{aname, aspareCode}));
        return lyRet;
    }


    /**
     * 提交备件上线
     */
    @MasterTransactional
    public DataRow eamSaveSpareForOnline(DataRow params) {
        // dsspare must be the spare row from the online check. The transaction step reads its
        // loc_stat and store_code as they were before the bs_spare update, since the update builds
        // a separate row. A missing store_code throws in step 2, after step 1 has already issued
        // its update.
        this.checkHelper.checkParams(params, new String[]{"aorg_code", "aspare_code", "dsspare"}, 3L);

        //Step1：更新备件主信息
        updateSpareForOnline(params);

        //Step2：写备件流转表
        insertEamSmdTransForOnline(params);

        //Step3：写机台上线信息
        insertEamSpareOnlineForOnline(params);

        //Step4：新增备件使用
        insertEamSpareUsForOnline(params);

        // An empty row is returned; callers get no keys back.
        DataRow result = DataRowImpl.create();
        return result;
    }

    /**
     * Records the usage as spare_us_stat 1, quantity 1, with a fresh uuid key. wp_code and
     * dev_code are null when the request omitted them or left them empty.
     */
    private void insertEamSpareUsForOnline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsSpare = params.getObject("dsspare", DataRow.class);
        String adevCode = params.existsAndNotEmpty("adev_code") ? params.getString("adev_code") : null;
        String awpCode = params.existsAndNotEmpty("awp_code") ? params.getString("awp_code") : null;

        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("spare_us_id", this.uuidHelper.next());
        insertRow.setObject("org_code", aorgCode);
        insertRow.setObject("spare_code", dsSpare.getObject("spare_code"));
        insertRow.setObject("smd_code", dsSpare.getObject("smd_code"));
        insertRow.setObject("wp_code", awpCode);
        insertRow.setObject("dev_code", adevCode);
        insertRow.setObject("qty", 1);
        insertRow.setObject("spare_us_stat", 1);

        this.masterDaoHelper.insertTable("eam_spare_us", insertRow);
    }

    /**
     * Adds the online record that the online check later looks up to block reuse and that the
     * offline save deletes. Org comes from the request, while spare and material codes come from
     * dsspare.
     */
    private void insertEamSpareOnlineForOnline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsSpare = params.getObject("dsspare", DataRow.class);
        String adevCode = params.existsAndNotEmpty("adev_code") ? params.getString("adev_code") : null;
        String awpCode = params.existsAndNotEmpty("awp_code") ? params.getString("awp_code") : null;

        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("spare_online_id", this.uuidHelper.next());
        insertRow.setObject("org_code", aorgCode);
        insertRow.setObject("spare_code", dsSpare.getObject("spare_code"));
        insertRow.setObject("smd_code", dsSpare.getObject("smd_code"));
        insertRow.setObject("wp_code", awpCode);
        insertRow.setObject("dev_code", adevCode);
        insertRow.setObject("qty", 1);

        masterDaoHelper.insertTable("eam_spare_online", insertRow);
    }

    /**
     * Writes an outbound row (io_type 2, trx_type EAM0005, seq 1, quantity 1) only when the
     * pre-update loc_stat is 1. Any other loc_stat writes nothing. A spare at loc_stat 1 without
     * store_code throws eam.msg.0298.
     */
    private void insertEamSmdTransForOnline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsSpare = params.getObject("dsspare", DataRow.class);
        //Table: eam_smd_trans
        if (1 == dsSpare.getInt("loc_stat")) { //正常流程，该编码应始终为1
            if (dsSpare.notExistsOrIsEmpty("store_code")) {
                throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0298", new Object[]{this.messageHelper.get("column.spare_code"), dsSpare.getString("spare_code")}));
            }
            //生成流转单号
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", aorgCode);
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            // A new trx_code is generated from the org's BS_TRX_CODE numbering rule on each call,
            // so one online save gives one transaction document.
            String aTrxCode = this.bsService.createCode(codeParams);

            DataRow transDataRow = DataRowImpl.create();
            transDataRow.setObject("org_code", aorgCode);
            transDataRow.setObject("trx_code", aTrxCode);
            transDataRow.setObject("seq", 1);
            transDataRow.setObject("trx_type", "EAM0005");
            transDataRow.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
            transDataRow.setObject("smd_code", dsSpare.getObject("smd_code"));
            transDataRow.setObject("spare_code", dsSpare.getObject("spare_code"));
            transDataRow.setObject("io_type", 2);
            transDataRow.setObject("store_code", dsSpare.getString("store_code"));
            transDataRow.setObject("qty", 1);

            masterDaoHelper.insertTable("eam_smd_trans", transDataRow);
        }

    }

    /**
     * Sets loc_stat 2 and clears storeloc_code. wp_code, pl_code and dev_code are taken from the
     * request and become null when absent, so existing values are overwritten.
     */
    private void updateSpareForOnline(DataRow params) {
        DataRow dsSpare = params.getObject("dsspare", DataRow.class);
        String aorgCode = params.getString("aorg_code");
        String aspareCode = params.getString("aspare_code");
        String aplCode = params.existsAndNotEmpty("apl_code") ? params.getString("apl_code") : null;
        String adevCode = params.existsAndNotEmpty("adev_code") ? params.getString("adev_code") : null;
        String awpCode = params.existsAndNotEmpty("awp_code") ? params.getString("awp_code") : null;

        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("loc_stat", 2);
        updateRow.setObject("storeloc_code",null);
        updateRow.setObject("wp_code", awpCode);
        updateRow.setObject("pl_code", aplCode);
        updateRow.setObject("dev_code", adevCode);

        //Add old data to log
        updateRow.setObject("old_loc_stat", dsSpare.getObject("loc_stat"));
        updateRow.setObject("old_storeloc_code", dsSpare.getObject("storeloc_code"));
        updateRow.setObject("old_wp_code", dsSpare.getObject("wp_code"));
        updateRow.setObject("old_pl_code", dsSpare.getObject("pl_code"));
        updateRow.setObject("old_dev_code", dsSpare.getObject("dev_code"));

        // old_org_code and old_spare_code are taken from the checked spare row, not from aorg_code
        // and aspare_code in the request.
        updateRow.setObject("old_org_code", dsSpare.getObject("org_code"));
        updateRow.setObject("old_spare_code", dsSpare.getObject("spare_code"));
        this.masterDaoHelper.updateTable("bs_spare", updateRow);
        //log
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateRow);
        logParams.setString("doc_code", CoreUtils.getColumnValue(params, "aspare_code"));
        this.masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 备件下线校验
     */
    public DataRow eamCheckSpareForOffline(DataRow params) {
        // Same prelude as the online check: mandatory keys, asmd_type 2 or 5 writing the code back
        // into params, then the existence, enabled and type checks.
        this.checkHelper.checkParams(params, new String[]{"aorg_code", "aspare_code"}, 3L);
        String aorgCode = params.getString("aorg_code");
        String aspareCode = params.getString("aspare_code");
        String acode = "spare_code";
        String aname = this.messageHelper.get("column.spare_code");
        if (params.existsAndNotEmpty("asmd_type")) {
            if (2 == params.getInt("asmd_type")) {
                acode = "feeder_code";
                aname = this.messageHelper.get("column.feeder_code");
                params.setString(acode, aspareCode);
            }
            if (5 == params.getInt("asmd_type")) {
                acode = "tray_code";
                aname = this.messageHelper.get("column.tray_code");
                params.setString(acode, aspareCode);
            }
        }

        //Step1：校验备件（bs_get_spare）
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("org_code", aorgCode);
        paramsRow.setString("spare_code", aspareCode);
        if ("feeder_code".equals(acode)) {
            paramsRow.setString("feeder_code", aspareCode);
        }
        DataRow bsGetSpare = this.bsService.bsGetSpareDataRow(paramsRow);
        DataRow spareDb = bsGetSpare.getObject("dsspare", DataRow.class);
        BusinessAssertion.isFalse(spareDb == null, this.checkHelper.getColumnUndefinedMsg(paramsRow, acode,"org_code"));
        BusinessAssertion.isFalse("n".equals(spareDb.getString("is_valid")), this.checkHelper.getColumnNotEnableMsg(paramsRow, acode,"org_code"));
        int smdType = spareDb.getInt("smd_type");
        boolean typeFlag = (params.existsAndNotEmpty("asmd_type") && smdType != params.getInt("asmd_type"));
        if (typeFlag) {
            throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0383",
                    new Object[]{
                            this.messageHelper.get("column." + acode),
                            spareDb.getString("spare_code"),
                            spareDb.getString("smd_code"),
                            this.columnMapHelper.getColumnValueName("smd_type", smdType)}));
        }

        //Step2：判断备件是否线上备件（eam_spare_online）
        //判断线上
        boolean spareNotOnline = false;
        // A spare counts as offline only when pl_code, wp_code and dev_code are all blank. If any
        // of them is set, the eam_spare_online table is not consulted and the check passes.
        spareNotOnline = ((StringUtils.isBlank(spareDb.getString("pl_code"))) && (StringUtils.isBlank(spareDb.getString("wp_code"))) && (StringUtils.isBlank(spareDb.getString("dev_code"))));
        if (spareNotOnline) {
            String esoSql = "select 1 from eam_spare_online where org_code=:org_code and spare_code=:spare_code ";
            DataRow spareOnlindDb = this.masterDaoHelper.selectOne(esoSql, spareDb);
            // With no location codes and no eam_spare_online row, the spare is not online
            // anywhere, so eam.msg.0321 is thrown.
            if (spareOnlindDb == null) {
                throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0321", aname, aspareCode));
            }
        }

        DataRow result = DataRowImpl.create();
        // Only the spare row is returned, under dsspare. No material row or warning is added here,
        // unlike the online check.
        result.setObject("dsspare", spareDb);
        return result;
    }


    /**
     * 提交备件下线
     */
    @MasterTransactional
    public DataRow eamSaveSpareForOffline(DataRow params) {
        // Step 1 must run first: it stores its bs_spare update row in params under
        // update_spare_row, and step 2 reads that key to decide whether a return-to-store
        // transaction is needed.
        this.checkHelper.checkParams(params, new String[]{"aorg_code", "aspare_code", "dsspare"}, 3L);
        //Step1：更新备件主信息
        updateSpareForOffline(params);
        //Step2：写备件流转表
        insertEamSmdTransForOffline(params);
        //Step3：删除线上备件信息（eam_spare_online）
        deleteEamSpareOnlineForOffline(params);
        //Step4：新增备件使用记录（eam_spare_us）
        insertEamSpareUsForOffline(params);

        DataRow result = DataRowImpl.create();
        return result;
    }

    /**
     * Same record as the online usage row, but with spare_us_stat 2.
     */
    private void insertEamSpareUsForOffline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsSpare = params.getObject("dsspare", DataRow.class);
        String adevCode = params.existsAndNotEmpty("adev_code") ? params.getString("adev_code") : null;
        String awpCode = params.existsAndNotEmpty("awp_code") ? params.getString("awp_code") : null;

        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("spare_us_id", this.uuidHelper.next());
        insertRow.setObject("org_code", aorgCode);
        insertRow.setObject("spare_code", dsSpare.getObject("spare_code"));
        insertRow.setObject("smd_code", dsSpare.getObject("smd_code"));
        insertRow.setObject("wp_code", awpCode);
        insertRow.setObject("dev_code", adevCode);
        insertRow.setObject("qty", 1);
        insertRow.setObject("spare_us_stat", 2);
        this.masterDaoHelper.insertTable("eam_spare_us", insertRow);
    }

    /**
     * Removes every eam_spare_online row for the org and spare code. Org comes from the request
     * and spare code from dsspare; no row found simply deletes nothing.
     */
    private void deleteEamSpareOnlineForOffline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsSpare = params.getObject("dsspare", DataRow.class);
        String sql = "delete from eam_spare_online where org_code=:org_code and spare_code=:spare_code ";
        DataRow delRow = DataRowImpl.create();
        delRow.setObject("org_code", aorgCode);
        delRow.setObject("spare_code", dsSpare.getObject("spare_code"));
        this.masterDaoHelper.update(sql, delRow);
    }

    /**
     * updateSpareRow is the row built in updateSpareForOffline. Its loc_stat is present and 1 only
     * when the spare goes back to store, and only then is an inbound row written (io_type 1,
     * trx_type EAM0030).
     */
    private void insertEamSmdTransForOffline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsSpare = params.getObject("dsspare", DataRow.class);
        DataRow updateSpareRow = params.getObject("update_spare_row", DataRow.class);
        //Table: eam_smd_trans
        if (updateSpareRow.existsAndNotEmpty("loc_stat") && 1 == updateSpareRow.getInt("loc_stat")) { //正常流程，该编码应始终为1
            // store_code is read from dsspare, which may already hold the material columns merged
            // during the update step.
            if (dsSpare.notExistsOrIsEmpty("store_code")) {
                throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0298", new Object[]{this.messageHelper.get("column.spare_code"), dsSpare.getString("spare_code")}));
            }
            //生成流转单号
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", aorgCode);
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            String aTrxCode = this.bsService.createCode(codeParams);

            DataRow transDataRow = DataRowImpl.create();
            transDataRow.setObject("org_code", aorgCode);
            transDataRow.setObject("trx_code", aTrxCode);
            transDataRow.setObject("seq", 1);
            transDataRow.setObject("trx_type", "EAM0030");
            transDataRow.setObject("trx_date", this.masterDaoHelper.getServerDateTime());
            transDataRow.setObject("smd_code", dsSpare.getObject("smd_code"));
            transDataRow.setObject("spare_code", dsSpare.getObject("spare_code"));
            transDataRow.setObject("io_type", 1);
            transDataRow.setObject("store_code", dsSpare.getString("store_code"));
            transDataRow.setObject("qty", 1);
            this.masterDaoHelper.insertTable("eam_smd_trans", transDataRow);
        }

    }

    /**
     * Clears wp_code, pl_code and dev_code, and moves the spare back to loc_stat 1 unless it must
     * keep its location status.
     */
    private void updateSpareForOffline(DataRow params) {
        DataRow dsSpare = params.getObject("dsspare", DataRow.class);
        String aorgCode = params.getString("aorg_code");
        String aspareCode = params.getString("aspare_code");
        String aplCode = params.existsAndNotEmpty("apl_code") ? params.getString("apl_code") : null;
        String adevCode = params.existsAndNotEmpty("adev_code") ? params.getString("adev_code") : null;
        String awpCode = params.existsAndNotEmpty("awp_code") ? params.getString("awp_code") : null;
        //判断是否是退料且退料后继续到库
        if (dsSpare.notExistsOrIsEmpty("is_spare_rcvtn")) {
            DataRow mdParam = DataRowImpl.create();
            mdParam.setString("org_code", dsSpare.getString("org_code"));
            mdParam.setString("smd_code", dsSpare.getString("smd_code"));
            DataRow mdDb = this.checkHelper.checkData("bs_spare_md", mdParam, 9L);
            dsSpare.addAll(mdDb);
        }
        String isSpareRcvtn = dsSpare.getString("is_spare_rcvtn");

        DataRow updateRow = DataRowImpl.create();
        // The location status is kept when the material's is_spare_rcvtn is "y" or the smd_type is
        // in the org's bsp058 list. For example, "n" with an unlisted type sets loc_stat 1, which
        // leads step 2 to write an inbound transaction; "y" leaves loc_stat out of the row, and no
        // transaction is written.
        boolean isStayStat = ("y".equals(isSpareRcvtn) || bsOrgPrmService.contain(aorgCode, "bsp058", new Object[]{dsSpare.getInt("smd_type")}));
        if (!isStayStat) {
            updateRow.setObject("loc_stat", 1);
            updateRow.setObject("old_loc_stat", dsSpare.getObject("loc_stat"));
        }
        updateRow.setObject("wp_code", null);
        updateRow.setObject("pl_code", null);
        updateRow.setObject("dev_code", null);

        //Add old data to log
        updateRow.setObject("old_wp_code", dsSpare.getObject("wp_code"));
        updateRow.setObject("old_pl_code", dsSpare.getObject("pl_code"));
        updateRow.setObject("old_dev_code", dsSpare.getObject("dev_code"));

        // As in the online update, the old_ values from dsspare go into the log row. old_loc_stat
        // is present only when loc_stat is being changed.
        updateRow.setObject("old_org_code", dsSpare.getObject("org_code"));
        updateRow.setObject("old_spare_code", dsSpare.getObject("spare_code"));
        this.masterDaoHelper.updateTable("bs_spare", updateRow);
        //log
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateRow);
        logParams.setString("doc_code", CoreUtils.getColumnValue(params, "aspare_code"));
        this.masterDaoHelper.insertImsLog(logParams);
        // Stored for insertEamSmdTransForOffline, which throws on a missing row if this method has
        // not run first.
        params.setObject("update_spare_row", updateRow);
    }


}
