/*
 * Validates and records putting EAM tools (molds, stencils, scrapers, cutters, plates) onto
 * production positions and taking them off again. Each direction has a check method and a save
 * method. The check loads the bs_mtool row by org and tool code and rejects a tool that is
 * missing, disabled, of another mmd_type than requested, or already in (or not in) an online
 * state. The online check also hands the stock, location and stocktake rules to
 * eamCheckMtoolForLy, choosing its flags from org parameter bsp049 and the model's is_mtool_rcvtn.
 * Each save takes the tool snapshot from its check and, in a fixed order, updates and logs
 * bs_mtool, may write an eam_mmd_trans stock movement, maintains eam_mtool_online and appends an
 * eam_mtool_us history row.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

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
 * EAM设备治具-Service.
 *
 */
public class EamMtoolCommonService extends BaseService {


    /**
     * Turns a stored column value into its display name, as done for mtool_stat, loc_stat and
     * mmd_type when building error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Supplies the tool times-and-days check and the generation of transaction codes by numbering
     * rule (BS_TRX_CODE).
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads organization parameters; bsp049 and bsp046 are lists of mmd_type values, and a tool is
     * subject to the matching rule only when its type is in the list.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;


    /**
     * 检查模具(模板/钢网/刀具)
     *
     * @param inParams 输入参数
     * @return 检查结果
     */
    public DataRow eamCheckMtoolForLy(DataRow inParams) {

        DataRow result = DataRowImpl.create();
        // These three keys are mandatory. aloc_stat and ais_mtool_rcvtn below become mandatory
        // only when their matching check flag is "y"; otherwise they are read loosely and may be
        // null.
        String orgCode = checkHelper.checkParamsAndGetValue(inParams, "aorg_code",
                3L, String.class);
        String mtoolCode = checkHelper.checkParamsAndGetValue(inParams, "amtool_code",
                3L, String.class);
        String checkLocStat = checkHelper.checkParamsAndGetValue(inParams, "check_loc_stat",
                3L, String.class);

        Integer locStat = inParams.getInt("aloc_stat");
        // Only the exact value "y" turns the location check on; any other value, including "Y",
        // leaves aloc_stat optional and skips the location comparison later.
        if (checkLocStat.equals("y")) {
            locStat = checkHelper.checkParamsAndGetValue(inParams, "aloc_stat",
                    3L, Integer.class);
        }

        //是否为领用
        String checkIsMtoolRcvtn = checkHelper.checkParamsAndGetValue(inParams, "check_is_mtool_rcvtn",
                3L, String.class);
        String aisMtoolRcvtn = inParams.getString("ais_mtool_rcvtn");
        if (checkIsMtoolRcvtn.equals("y")) {
            aisMtoolRcvtn = checkHelper.checkParamsAndGetValue(inParams, "ais_mtool_rcvtn",
                    3L, String.class);
        }


        // aName only picks the label key used in messages (column.<aName>); the lookup below
        // always uses mtool_code. For example, ammd_type 2 gives column.stencil_code, and an
        // unlisted type such as 5 falls back to mtool_code.
        String aName = "mtool_code";
        boolean ammdTypeBool = inParams.existsAndNotEmpty("ammd_type");
        if (ammdTypeBool) {
            int aMmdType = inParams.getInt("ammd_type");
            if ( aMmdType == 2) {// 工艺类型为钢网
                aName = "stencil_code";
            } else if (aMmdType == 3) {// 工艺类型为刮刀
                aName = "scraper_code";
            } else if (aMmdType == 1) {
                aName = "mtool_code_m";
            } else if (aMmdType == 4) { // 工艺类型为切刀
                aName = "bs_cutter_code";
            } else if (7 == aMmdType) {
                aName = "dummy_plate_code";
            } else if (8 == aMmdType) {
                aName = "activation_plate_code";
            } else {
                aName = "mtool_code";
            }
        }

        // 判断模具是否存在
        DataRow pjParams = DataRowImpl.create();
        // model_code names the table that checkData looks up; the check_type value is explained
        // below.
        pjParams.setString("model_code", "bs_mtool");
        pjParams.setString("org_code", orgCode);
        pjParams.setString("mtool_code", mtoolCode);
        // Status参数默认为0，若为模具信息，需要验证模具Status=0选择数据(启用中)
        pjParams.setLong("check_type", 0);

        // A null result is reported as undefined for the org through the assertion that follows,
        // so dsMtool is non-null after it.
        DataRow dsMtool = checkHelper.checkData(pjParams);
        BusinessAssertion.isNotNull(dsMtool, messageHelper.getAsFormat("common.undefined.with.org"
                , messageHelper.get("column." + aName), mtoolCode, orgCode));
        // Only an explicit "n" counts as disabled; a null is_valid passes this test.
        BusinessAssertion.isFalse("n".equals(dsMtool.getString("is_valid")),
                messageHelper.getAsFormat("common.not.enabled.with.org", messageHelper.get("column." + aName),
                        mtoolCode, orgCode));
        // 模具状态(出库库存状态)
        boolean mtoolStatBool = dsMtool.getInt("mtool_stat") == 0;
        // The tool must be at mtool_stat 0. Any other value raises common.column.stat.not.opt,
        // naming the tool label, the code and the status display name.
        if (!mtoolStatBool) {
            String columMtoolCode = messageHelper.get("column." + aName);
            String columnMtoolStat = messageHelper.get("column.mtool_stat");
            String columnValueName = columnMapHelper.getColumnValueName("mtool_stat", dsMtool.getInt("mtool_stat"));
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", columMtoolCode,
                    mtoolCode, columnMtoolStat, columnValueName);
            throw new BusinessException(message);
        }
        // 取组织参数bsp049 设定要管理模具仓库的模具类型, 判断模具是否为仓库状态。若没有勾选,则不判断对应的模具仓库状态
        boolean bsp049 = bsOrgPrmService.getList(orgCode, "bsp049", false).contains(dsMtool.getString("mmd_type"));
        // On this branch the passed aloc_stat is ignored and the tool must be at loc_stat 1,
        // whatever check_loc_stat says.
        if (bsp049) { //  启用了组织参数bsp049 "设定要管理模具仓库的模具类型",验证模具状态必须为仓库状态
            // bsp049 was matched against mmd_type read as a String, so the parameter entries must
            // equal that text form. With the type listed, the stored location must be 1, and
            // eam.msg.0311 names the actual location.
            boolean locStatBool = dsMtool.getInt("loc_stat") == 1; // 模具位置状态 1：仓库 2：机台 3：借出
            BusinessAssertion.isTrue(locStatBool, messageHelper.getAsFormat("eam.msg.0311",
                    messageHelper.get("column." + aName), mtoolCode, messageHelper.get("column.loc_stat"),
                    columnMapHelper.getColumnValueName("loc_stat", dsMtool.getInt("loc_stat"))));
        } else {
            // 没有启用了组织参数bsp049 "设定要管理模具仓库的模具类型" 则验证模具状态和入口参数check_loc_stat规定的模具状态相同
            boolean checkLocStatBool = checkLocStat.equals("y");
            // With bsp049 off and check_loc_stat "y", the passed aloc_stat must equal the stored
            // loc_stat; for example, aloc_stat 2 against a stored 1 fails with eam.msg.0311.
            // locStat was required above on this path, so the unboxed comparison has a value.
            if (checkLocStatBool) {
                boolean logStatBool = locStat == dsMtool.getInt("loc_stat"); // 模具位置状态 1：仓库 2：机台 3：借出
                BusinessAssertion.isTrue(logStatBool,
                        messageHelper.getAsFormat("eam.msg.0311", messageHelper.get("column." + aName),
                                mtoolCode, messageHelper.get("column.loc_stat"),
                                columnMapHelper.getColumnValueName("loc_stat", dsMtool.getInt("loc_stat"))));
            }
        }

        // dsOut stays null unless the receive check is on and bsp049 lists the type;
        // eamCheckMtoolForOnline treats a non-null dsout as the tool being on a stocktake line.
        DataRow dsOut = null;
        // The model row is loaded on every path, because the receive check and the times-and-days
        // check below both use it.
        DataRow dsMmd = getBsMtoolMd(orgCode, dsMtool.getString("mmd_code"));

        // 验证模具是否允许领用退库
        if (checkIsMtoolRcvtn.equals("y")) {
            // The caller's flag must equal the model's is_mtool_rcvtn exactly; for example, "y"
            // against a model with "n" raises eam.msg.0316 with the model and org codes.
            boolean isMtoolRcvtnBool = Objects.equals(aisMtoolRcvtn, dsMmd.getString("is_mtool_rcvtn"));
            BusinessAssertion.isTrue(isMtoolRcvtnBool, messageHelper.getAsFormat("eam.msg.0316", dsMtool.getString("mmd_code"), dsMtool.getString("org_code")));

            // 启用了组织参数bsp049 "设定要管理模具仓库的模具类型",验证模具没在盘点单中
            if (bsp049) {
                DataRow dsOutParams = DataRowImpl.create();
                dsOutParams.setObject("org_code", orgCode);
                dsOutParams.setObject("audit_stat", 2);
                dsOutParams.setObject("audit_type", 2);
                dsOutParams.setObject("enable_eam_rcv", "y");
                dsOutParams.setObject("is_eam_rcv", "n");
                dsOutParams.setObject("mtool_code", mtoolCode);

                // Finds a tool line for this tool under a stocktake header with audit_stat 2 and
                // audit_type 2, whose detail line has enable_eam_rcv "y" and whose tool line has
                // is_eam_rcv "n". The three tables join on org and audit code, and the tool lines
                // also join on seq.
                String sql = "select c.org_code,c.audit_code,c.seq,c.sub_seq\n" +
                        "from eam_au_mmd_hd a \n" +
                        "  inner join eam_au_mmd_dt b on a.org_code=b.org_code and a.audit_code=b.audit_code\n" +
                        "  inner join eam_au_mtool_dt c on a.org_code=c.org_code and a.audit_code=c.audit_code and b.seq=c.seq\n" +
                        "where a.org_code = :org_code\n" +
                        " and a.audit_stat = :audit_stat\n" +
                        "  and a.audit_type = :audit_type\n" +
                        "  and b.enable_eam_rcv= :enable_eam_rcv\n" +
                        "  and c.is_eam_rcv= :is_eam_rcv\n" +
                        "  and c.mtool_code= :mtool_code\n";
                // The single matching row, or null when none matches, is returned to the caller as
                // dsout.
                dsOut = masterDaoHelper.selectOne(sql, dsOutParams);
            }

            // 启用了组织参数bsp046 "设定要监控外协送修的模具类型",验证模具外协状态必须是在送修中
            boolean bsp046 = bsOrgPrmService.getList(orgCode, "bsp046", false).contains(dsMtool.getString("mmd_type"));
            // bsp046 is consulted only under the receive check. A listed type must be at
            // mdt_pas_stat 2; 4 or any other value fails with eam.msg.0410.
            if (bsp046) {
                boolean pasStatBool = dsMtool.getInt("mdt_pas_stat") == 2;// 借出时外协状态 2：送修中 4：外购中
                BusinessAssertion.isTrue(pasStatBool, messageHelper.getAsFormat("eam.msg.0410", messageHelper.get("column." + aName), mtoolCode));
            }
        }


        // 检验模具次数、天数
        DataRow dataRow = DataRowImpl.create();
        // The times-and-days check gets the tool row, the model row and, when given, ammd_type.
        // Its warnmsg is carried back to the caller without ending this check.
        dataRow.setString("aorg_code", orgCode);
        dataRow.setObject("dsmtool", dsMtool);
        dataRow.setObject("dsmmd", dsMmd);
        if (ammdTypeBool) {
            dataRow.setObject("ammd_type", inParams.getInt("ammd_type"));
        }
        DataRow bsCheckMtoolResult = bsService.bsCheckMtoolTimesAndDays(dataRow);


        // Result keys are lowercase (dsmtool, dsmmd, dsout, warnmsg); eamCheckMtoolForOnline
        // returns this row unchanged.
        result.setObject("dsmtool", dsMtool);
        result.setObject("dsmmd", dsMmd);
        result.setObject("dsout", dsOut);
        result.setObject("warnmsg", bsCheckMtoolResult.getString("warnmsg"));

        return result;
    }


    /**
     * Loads the bs_mtool_md row for the tool's model, keyed by org and the tool's mmd_code.
     */
    private DataRow getBsMtoolMd(String orgCode, String mmdCode) {
        // 获取模具资料
        DataRow mtoolParams = DataRowImpl.create();
        mtoolParams.setString("model_code", "bs_mtool_md");
        mtoolParams.setString("mmd_code", mmdCode);
        mtoolParams.setString("org_code", orgCode);
        // status参数为11，验证的是模具型号Status=0选择数据(启用中)和1选择数据(停用中)
        mtoolParams.setLong("check_type", 11);
        return checkHelper.checkData(mtoolParams);
    }

    /**
     * 获取EAM上线的模具设备.
     *
     * @param params 入参
     * @return 成功
     */
    public DataRow eamCheckMtoolForOnline(DataRow params) {
        // Only org and tool code are mandatory; ammd_type, the four flags passed on to
        // eamCheckMtoolForLy and the placement codes are optional.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amtool_code"}, 3L);
        String aorgCode = params.getString("aorg_code");
        String amtoolCode = params.getString("amtool_code");
        List<String> bsp049List = bsOrgPrmService.getList(aorgCode, "bsp049", false);
        // acode serves both as the message label and as an extra key on the lookup row. For
        // ammd_type 2 it becomes stencil_code, and the caller's params gain a stencil_code entry
        // holding the same code.
        String acode = "mtool_code";
        String aname = messageHelper.get("column.mtool_code");
        if (params.existsAndNotEmpty("ammd_type")) {
            if (2 == params.getInt("ammd_type")) {
                acode = "stencil_code";
                aname = messageHelper.get("column.stencil_code");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            } else if (3 == params.getInt("ammd_type")) {
                acode = "scraper_code";
                aname = messageHelper.get("column.scraper_code");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            } else if (1 == params.getInt("ammd_type")) {
                acode = "mtool_code_m";
                aname = messageHelper.get("column.mtool_code_m");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            } else if (4 == params.getInt("ammd_type")) {
                acode = "bs_cutter_code";
                aname = messageHelper.get("column.bs_cutter_code");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            } else if (7 == params.getInt("ammd_type")) {
                acode = "dummy_plate_code";
                aname = messageHelper.get("column.dummy_plate_code");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            } else if (8 == params.getInt("ammd_type")) {
                acode = "activation_plate_code";
                aname = messageHelper.get("column.activation_plate_code");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            }
        }
        // 获取设备
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("org_code", aorgCode);
        paramsRow.setString("mtool_code", amtoolCode);
        // paramsRow already holds mtool_code, so this adds a key only when acode differs, such as
        // stencil_code for type 2. The extra key travels into checkData and into the messages
        // built from paramsRow.
        if (!paramsRow.exists(acode)) {
            paramsRow.setString(acode, amtoolCode);
        }
        DataRow mtoolDb = checkHelper.checkData("bs_mtool", paramsRow, 0);
        // A missing tool fails first, so mtoolDb is non-null on every later line; as in the ly
        // check, only an explicit "n" counts as disabled.
        BusinessAssertion.isFalse(mtoolDb == null, checkHelper.getColumnUndefinedMsg(paramsRow, acode, "org_code"));
        BusinessAssertion.isFalse("n".equals(mtoolDb.getString("is_valid")),
                checkHelper.getColumnNotEnableMsg(paramsRow, acode, "org_code"));
        // 模具工艺类型不一致
        int smdType = mtoolDb.getInt("mmd_type");
        // A given ammd_type must equal the stored mmd_type. For example, asking for a stencil (2)
        // with a tool stored as type 3 raises eam.msg.0383, which shows the real type's display
        // name.
        boolean typeFlag = params.existsAndNotEmpty("ammd_type") && smdType != params.getInt("ammd_type");
        if (typeFlag) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0383", messageHelper.get("column." + acode),
                    mtoolDb.getString("mtool_code"), mtoolDb.getString("mmd_code"),
                    columnMapHelper.getColumnValueName("mmd_type", smdType)));
        }
        // 设备已上线
        StringBuilder msgSb = new StringBuilder();
        // Any non-blank pl_code, wp_code or dev_code means the tool is already placed. The fields
        // that are set are joined with " 、" into eam.msg.0314, so the user sees every current
        // position at once.
        if (StringUtils.isNotBlank(mtoolDb.getString("pl_code"))) {
            msgSb.append(checkHelper.getColumnNameAndValue(mtoolDb, "pl_code"));
        }
        if (StringUtils.isNotBlank(mtoolDb.getString("wp_code"))) {
            if (StringUtils.isNotBlank(msgSb)) {
                msgSb.append(" 、");
            }
            msgSb.append(checkHelper.getColumnNameAndValue(mtoolDb, "wp_code"));
        }
        if (StringUtils.isNotBlank(mtoolDb.getString("dev_code"))) {
            if (StringUtils.isNotBlank(msgSb)) {
                msgSb.append(" 、");
            }
            msgSb.append(checkHelper.getColumnNameAndValue(mtoolDb, "dev_code"));
        }
        BusinessAssertion.isTrue(StringUtils.isBlank(msgSb),
                messageHelper.getAsFormat("eam.msg.0314", aname, amtoolCode, msgSb.toString()));
        // 设备已上线-双重校验
        DataRow onlindeDb = checkHelper.checkData("eam_mtool_online", mtoolDb, 0);
        // A second test against eam_mtool_online uses the tool row as keys. Any row found fails
        // even when bs_mtool had all three fields blank, and the message then lists that row's
        // wp_code and dev_code, which may both be empty.
        if (onlindeDb != null) {
            msgSb = new StringBuilder();
            if (StringUtils.isNotBlank(onlindeDb.getString("wp_code"))) {
                msgSb.append(checkHelper.getColumnNameAndValue(onlindeDb, "wp_code"));
            }
            if (StringUtils.isNotBlank(onlindeDb.getString("dev_code"))) {
                if (StringUtils.isNotBlank(msgSb)) {
                    msgSb.append(" 、");
                }
                msgSb.append(checkHelper.getColumnNameAndValue(onlindeDb, "dev_code"));
            }
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0314", aname, amtoolCode, msgSb.toString()));
        }

        // 获取模具资料
        DataRow mmdDb = checkHelper.checkData("bs_mtool_md", mtoolDb, 0);
        // The model must exist and have is_valid exactly "y"; unlike the tool check, a null
        // is_valid fails here.
        if (mmdDb == null) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0313", aname, amtoolCode,
                    mtoolDb.getString("mmd_code"), aorgCode));
        }
        if (!"y".equals(mmdDb.getString("is_valid"))) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0394", aname, amtoolCode,
                    mtoolDb.getString("mmd_code"), aorgCode));

        }
        // The model's is_mtool_rcvtn, together with bsp049, picks the default flags for the ly
        // check below.
        String acheckIsMtoolRcvtn = mmdDb.getString("is_mtool_rcvtn");

        // 调用EamCheckMtoolForLy包
        DataRow lyRet = null;
        DataRow lyParams = DataRowImpl.create();
        lyParams.setObject("aorg_code", aorgCode);
        lyParams.setObject("amtool_code", amtoolCode);
        if (params.existsAndNotEmpty("ammd_type")) {
            lyParams.setObject("ammd_type", params.getObject("ammd_type"));
        }
        // bsp049 entries are compared with mmd_type converted from int to String; for example,
        // type 2 matches the entry "2".
        boolean bsp049Bool = bsp049List.contains(String.valueOf(mtoolDb.getInt("mmd_type")));
        // Defaults: with the type in bsp049, loc_stat is 1 and the receive flags follow the model.
        // Without it, a receivable model ("y") gets loc_stat 2 and a non-receivable one gets 1. A
        // model flag other than "y" or "n" sets no defaults, so the four keys then exist only if
        // the caller sent them.
        if (bsp049Bool && "y".equals(acheckIsMtoolRcvtn)) {
            // 启用了bsp049，并且是领料
            lyParams.setObject("check_loc_stat", "y"); // ACheckLocStat
            lyParams.setObject("aloc_stat", 1); // ALocStat
            lyParams.setObject("check_is_mtool_rcvtn", "y"); // ACheckIsMtoolRcvtn
            lyParams.setObject("ais_mtool_rcvtn", "y"); // AIsMtoolRcvtn
        } else if (bsp049Bool && "n".equals(acheckIsMtoolRcvtn)) {
            // 启用了bsp049，并且是非领料
            lyParams.setObject("check_loc_stat", "y"); // ACheckLocStat
            lyParams.setObject("aloc_stat", 1); // ALocStat
            lyParams.setObject("check_is_mtool_rcvtn", "n"); // ACheckIsMtoolRcvtn
            lyParams.setObject("ais_mtool_rcvtn", "n"); // AIsMtoolRcvtn
        } else if (!bsp049Bool && "y".equals(acheckIsMtoolRcvtn)) {
            // 未启用bsp049，并且是领料
            lyParams.setObject("check_loc_stat", "y"); // ACheckLocStat
            lyParams.setObject("aloc_stat", 2); // ALocStat
            lyParams.setObject("check_is_mtool_rcvtn", "y"); // ACheckIsMtoolRcvtn
            lyParams.setObject("ais_mtool_rcvtn", "y"); // AIsMtoolRcvtn
        } else if (!bsp049Bool && "n".equals(acheckIsMtoolRcvtn)) {
            // 未启用bsp049，并且是非领料
            lyParams.setObject("check_loc_stat", "y"); // ACheckLocStat
            lyParams.setObject("aloc_stat", 1); // ALocStat
            lyParams.setObject("check_is_mtool_rcvtn", "n"); // ACheckIsMtoolRcvtn
            lyParams.setObject("ais_mtool_rcvtn", "n"); // AIsMtoolRcvtn
        }

        // Caller-supplied values override each default key on its own. For example, sending only
        // aloc_stat 3 keeps check_loc_stat "y" but compares against 3, which matters only when
        // bsp049 does not list the type.
        if (params.existsAndNotEmpty("check_loc_stat")) {
            lyParams.setObject("check_loc_stat", params.getObject("check_loc_stat")); // ACheckLocStat
        }
        if (params.existsAndNotEmpty("aloc_stat")) {
            lyParams.setObject("aloc_stat", params.getObject("aloc_stat")); // ALocStat
        }
        if (params.existsAndNotEmpty("check_is_mtool_rcvtn")) {
            lyParams.setObject("check_is_mtool_rcvtn", params.getObject("check_is_mtool_rcvtn")); // ACheckIsMtoolRcvtn
        }
        if (params.existsAndNotEmpty("ais_mtool_rcvtn")) {
            lyParams.setObject("ais_mtool_rcvtn", params.getObject("ais_mtool_rcvtn")); // AIsMtoolRcvtn
        }
        // Runs every status, location, receive and stocktake rule of eamCheckMtoolForLy on the
        // same tool; any exception it throws ends this check.
        lyRet = this.eamCheckMtoolForLy(lyParams);

        // 验证模具不在盘点单中
        DataRow dsOut = lyRet.getObject("dsout", DataRow.class);
        // dsout is non-null only when the receive check and bsp049 both apply, so this rejects a
        // tool on a matching stocktake line. The whole ly result, including warnmsg, is returned
        // for the save step.
        BusinessAssertion.isTrue(dsOut == null,
                messageHelper.getAsFormat("eam.msg.0353", aname, amtoolCode));
        return lyRet;
    }

    /**
     * 保存EAM上线的模具设备.
     *
     * @param params 入参
     * @return 成功
     */
    @MasterTransactional
    public DataRow eamSaveMtoolForOnline(DataRow params) {
        // Requires dsMtool, the tool snapshot from the check step, which the helpers read under
        // "dsmtool". The four writes run in this order under @MasterTransactional, and the stock
        // movement step reads the snapshot's loc_stat, not the value just written.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amtool_code", "dsMtool"}, 3L);
        updateMtoolForOnline(params);
        insertEamMmdTransForOnline(params);
        insertEamMtoolOnlineForOnline(params);
        insertEamMtoolUsForOnline(params);
        DataRow result = DataRowImpl.create();
        return result;
    }

    /**
     * Appends a history row with a fresh id from uuidHelper and mtool_us_stat 1 (the offline save
     * writes 2). wp_code and dev_code come from the request, null when absent or empty, not from
     * the snapshot.
     */
    private void insertEamMtoolUsForOnline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsMtool = params.getObject("dsmtool", DataRow.class);
        String adevCode = params.existsAndNotEmpty("adev_code") ? params.getString("adev_code") : null;
        String awpCode = params.existsAndNotEmpty("awp_code") ? params.getString("awp_code") : null;

        // 记录模具履历
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("mtool_us_id", uuidHelper.next());
        insertRow.setObject("org_code", aorgCode);
        insertRow.setObject("mtool_code", dsMtool.getObject("mtool_code"));
        insertRow.setObject("mmd_code", dsMtool.getObject("mmd_code"));
        insertRow.setObject("wp_code", awpCode);
        insertRow.setObject("dev_code", adevCode);
        insertRow.setObject("qty", 1);
        insertRow.setObject("mtool_us_stat", 1);
        masterDaoHelper.insertTable("eam_mtool_us", insertRow);
    }

    /**
     * Inserts the eam_mtool_online row that the online check's second test and the offline check
     * look up by org and tool code; qty is always 1.
     */
    private void insertEamMtoolOnlineForOnline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsMtool = params.getObject("dsmtool", DataRow.class);
        String adevCode = params.existsAndNotEmpty("adev_code") ? params.getString("adev_code") : null;
        String awpCode = params.existsAndNotEmpty("awp_code") ? params.getString("awp_code") : null;

        // 维护上线表
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("org_code", aorgCode);
        insertRow.setObject("mtool_code", dsMtool.getObject("mtool_code"));
        insertRow.setObject("mmd_code", dsMtool.getObject("mmd_code"));
        insertRow.setObject("wp_code", awpCode);
        insertRow.setObject("dev_code", adevCode);
        insertRow.setObject("qty", 1);
        masterDaoHelper.insertTable("eam_mtool_online", insertRow);
    }

    /**
     * Writes an outbound stock movement only when the snapshot's loc_stat is 1. A tool with any
     * other stored location produces no movement, and it is also exempt from the store_code
     * requirement.
     */
    private void insertEamMmdTransForOnline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsMtool = params.getObject("dsmtool", DataRow.class);

        if (1 == dsMtool.getInt("loc_stat")) { // 如果模具的loc_stat是1, 记录mmdtrans
            if (dsMtool.notExistsOrIsEmpty("store_code")) { // 报错模具编码没有库位
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0298",
                        messageHelper.get("column.mtool_code"), dsMtool.getString("mtool_code")));
            }
            // 生成事务编码
            DataRow codeParams = DataRowImpl.create();
            // Each movement gets a new trx_code from rule BS_TRX_CODE, a single line with seq 1,
            // trx_type EAM0004 and qty 1. trx_date comes from the database server rather than the
            // application clock.
            codeParams.setString("org_code", aorgCode);
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            String aTrxCode = bsService.createCode(codeParams);
            // 记录模工具事务表
            DataRow transDataRow = DataRowImpl.create();
            transDataRow.setObject("org_code", aorgCode);
            transDataRow.setObject("trx_code", aTrxCode); // trx_code
            transDataRow.setObject("seq", 1);
            transDataRow.setObject("trx_type", "EAM0004");
            transDataRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
            transDataRow.setObject("mmd_code", dsMtool.getObject("mmd_code"));
            transDataRow.setObject("mtool_code", dsMtool.getObject("mtool_code"));
            transDataRow.setObject("io_type", 2); // 出库
            transDataRow.setObject("store_code", dsMtool.getString("store_code"));
            transDataRow.setObject("qty", 1); // 出库1个设备
            masterDaoHelper.insertTable("eam_mmd_trans", transDataRow);
        }
    }

    /**
     * Builds one update row holding the new placement (loc_stat 2, storeloc_code cleared,
     * wp/pl/dev from the request, null when absent or empty) plus old_ values from the snapshot.
     * The only entries naming the tool are old_org_code and old_mtool_code.
     */
    private void updateMtoolForOnline(DataRow params) {
        DataRow dsMtool = params.getObject("dsmtool", DataRow.class);
        String aorgCode = params.getString("aorg_code");
        String amtoolCode = params.getString("amtool_code");
        String aplCode = params.existsAndNotEmpty("apl_code") ? params.getString("apl_code") : null;
        String adevCode = params.existsAndNotEmpty("adev_code") ? params.getString("adev_code") : null;
        String awpCode = params.existsAndNotEmpty("awp_code") ? params.getString("awp_code") : null;

        // 更新模具资料
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("loc_stat", 2); // 机台
        updateRow.setObject("storeloc_code", null);
        updateRow.setObject("wp_code", awpCode);
        updateRow.setObject("pl_code", aplCode);
        updateRow.setObject("dev_code", adevCode);

        // 记录修改前值
        updateRow.setObject("old_loc_stat", dsMtool.getObject("loc_stat"));
        updateRow.setObject("old_storeloc_code", dsMtool.getObject("storeloc_code"));
        updateRow.setObject("old_wp_code", dsMtool.getObject("wp_code"));
        updateRow.setObject("old_pl_code", dsMtool.getObject("pl_code"));
        updateRow.setObject("old_dev_code", dsMtool.getObject("dev_code"));
        updateRow.setObject("old_org_code", dsMtool.getObject("org_code"));
        updateRow.setObject("old_mtool_code", dsMtool.getObject("mtool_code"));


        masterDaoHelper.updateTable("bs_mtool", updateRow);

        //记录日志
        DataRow logParams = new DataRowImpl();
        // The same update row, carrying both new and old values, is stored as log_data with the
        // requested tool code as doc_code.
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateRow);
        logParams.setString("doc_code", CoreUtils.getColumnValue(params, "amtool_code"));
        masterDaoHelper.insertImsLog(logParams);
    }


    /*************************下线***************************/

    /**
     * 获取EAM下线的模具设备.
     *
     * @param params 入参
     * @return 成功
     */
    public DataRow eamCheckMtoolForOffline(DataRow params) {
        // Repeats the online check's lookup, enable test and type test; it differs only in
        // requiring the tool to be placed, and it runs no ly or model checks.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amtool_code"}, 3L);
        String aorgCode = params.getString("aorg_code");
        String amtoolCode = params.getString("amtool_code");
        String acode = "mtool_code";
        String aname = messageHelper.get("column.mtool_code");
        if (params.existsAndNotEmpty("ammd_type")) {
            if (2 == params.getInt("ammd_type")) {
                acode = "stencil_code";
                aname = messageHelper.get("column.stencil_code");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            } else if (3 == params.getInt("ammd_type")) {
                acode = "scraper_code";
                aname = messageHelper.get("column.scraper_code");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            } else if (1 == params.getInt("ammd_type")) {
                acode = "mtool_code_m";
                aname = messageHelper.get("column.mtool_code_m");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            } else if (4 == params.getInt("ammd_type")) {
                acode = "bs_cutter_code";
                aname = messageHelper.get("column.bs_cutter_code");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            } else if (7 == params.getInt("ammd_type")) {
                acode = "dummy_plate_code";
                aname = messageHelper.get("column.dummy_plate_code");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            } else if (8 == params.getInt("ammd_type")) {
                acode = "activation_plate_code";
                aname = messageHelper.get("column.activation_plate_code");
                params.setString(acode, amtoolCode); //mtool_code扔是传入的值
            }
        }
        // 获取设备
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("org_code", aorgCode);
        paramsRow.setString("mtool_code", amtoolCode);
        if (!paramsRow.exists(acode)) {
            paramsRow.setString(acode, amtoolCode);
        }
        DataRow mtoolDb = checkHelper.checkData("bs_mtool", paramsRow, 0);
        BusinessAssertion.isFalse(mtoolDb == null, checkHelper.getColumnUndefinedMsg(paramsRow, acode, "org_code"));
        BusinessAssertion.isFalse("n".equals(mtoolDb.getString("is_valid")),
                checkHelper.getColumnNotEnableMsg(paramsRow, acode, "org_code"));
        // 模具工艺类型不一致
        int smdType = mtoolDb.getInt("mmd_type");
        boolean typeFlag = params.existsAndNotEmpty("ammd_type") && smdType != params.getInt("ammd_type");
        if (typeFlag) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0383", messageHelper.get("column." + acode),
                    mtoolDb.getString("mtool_code"), mtoolDb.getString("mmd_code"),
                    columnMapHelper.getColumnValueName("mmd_type", smdType)));
        }

        // 设备未上线
        boolean mtoolNotOnline = false;
        // The tool counts as not online only if pl_code, wp_code and dev_code are all blank and no
        // eam_mtool_online row exists. Either source alone is enough to pass, so a tool whose
        // bs_mtool fields were cleared but whose online row remains can still go offline.
        mtoolNotOnline = StringUtils.isBlank(mtoolDb.getString("pl_code"))
                && StringUtils.isBlank(mtoolDb.getString("wp_code"))
                && StringUtils.isBlank(mtoolDb.getString("dev_code"));
        if (mtoolNotOnline) {
            // 未上线的再用eam_mtool_online比对一遍
            String esoSql = "select 1 from eam_mtool_online where org_code=:org_code and mtool_code=:mtool_code ";
            // mtoolDb supplies org_code and mtool_code as the query's named parameters.
            DataRow mtoolOnlindDb = masterDaoHelper.selectOne(esoSql, mtoolDb);
            if (mtoolOnlindDb == null) {
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0321", aname, amtoolCode));

            }
        }

        // The snapshot is returned under "dsMtool" for the save step, with no warning or stocktake
        // data.
        DataRow result = DataRowImpl.create();
        result.setObject("dsMtool", mtoolDb);
        return result;
    }

    /**
     * 保存EAM下线的模具设备.
     *
     * @param params 入参
     * @return 成功
     */
    @MasterTransactional
    public DataRow eamSaveMtoolForOffline(DataRow params) {
        // updateMtoolForOffline must run first. It may merge the model columns into the snapshot,
        // and it stores update_mtool_row in params, which insertEamMmdTransForOffline reads; in
        // any other order that key would be absent.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amtool_code", "dsMtool"}, 3L);
        updateMtoolForOffline(params);
        insertEamMmdTransForOffline(params);
        deleteEamMtoolOnlineForOffline(params);
        insertEamMtoolUsForOffline(params);
        DataRow result = DataRowImpl.create();
        return result;
    }

    /**
     * Same history row as the online save, but with mtool_us_stat 2; wp_code and dev_code again
     * come from the request.
     */
    private void insertEamMtoolUsForOffline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsMtool = params.getObject("dsmtool", DataRow.class);
        String adevCode = params.existsAndNotEmpty("adev_code") ? params.getString("adev_code") : null;
        String awpCode = params.existsAndNotEmpty("awp_code") ? params.getString("awp_code") : null;

        // 记录模具履历
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("mtool_us_id", uuidHelper.next());
        insertRow.setObject("org_code", aorgCode);
        insertRow.setObject("mtool_code", dsMtool.getObject("mtool_code"));
        insertRow.setObject("mmd_code", dsMtool.getObject("mmd_code"));
        insertRow.setObject("wp_code", awpCode);
        insertRow.setObject("dev_code", adevCode);
        insertRow.setObject("qty", 1);
        insertRow.setObject("mtool_us_stat", 2);
        masterDaoHelper.insertTable("eam_mtool_us", insertRow);
    }

    /**
     * Deletes every online row for the org and tool code, whatever device or workplace the row
     * names.
     */
    private void deleteEamMtoolOnlineForOffline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsMtool = params.getObject("dsmtool", DataRow.class);
        String adevCode = params.existsAndNotEmpty("adev_code") ? params.getString("adev_code") : null;
        String awpCode = params.existsAndNotEmpty("awp_code") ? params.getString("awp_code") : null;

        // 删除上线表
        String sql = "delete from eam_mtool_online where org_code=:org_code and mtool_code=:mtool_code ";
        DataRow delRow = DataRowImpl.create();
        delRow.setObject("org_code", aorgCode);
        delRow.setObject("mtool_code", dsMtool.getObject("mtool_code"));
        masterDaoHelper.update(sql, delRow);
    }

    /**
     * Driven by the update row rather than the snapshot: a movement is written only when the
     * update set loc_stat to 1. Tools kept in place by isStayStat in updateMtoolForOffline get no
     * movement and need no store_code.
     */
    private void insertEamMmdTransForOffline(DataRow params) {
        String aorgCode = params.getString("aorg_code");
        DataRow dsMtool = params.getObject("dsmtool", DataRow.class);
        DataRow updateMtoolRow = params.getObject("update_mtool_row", DataRow.class);

        if (updateMtoolRow.existsAndNotEmpty("loc_stat") && 1 == updateMtoolRow.getInt("loc_stat")) { // 库位是1, 入库, 记录一条入库履历
            if (dsMtool.notExistsOrIsEmpty("store_code")) { // 报错模具编码没有库位
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0298",
                        messageHelper.get("column.mtool_code"), dsMtool.getString("mtool_code")));
            }
            // 生成事务编码
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", aorgCode);
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            // Mirrors the online movement with trx_type EAM0029 and io_type 1 (stock in), again
            // with a new BS_TRX_CODE and qty 1.
            String aTrxCode = bsService.createCode(codeParams);
            // 记录模工具事务表
            DataRow transDataRow = DataRowImpl.create();
            transDataRow.setObject("org_code", aorgCode);
            transDataRow.setObject("trx_code", aTrxCode); // trx_code
            transDataRow.setObject("seq", 1);
            transDataRow.setObject("trx_type", "EAM0029");
            transDataRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
            transDataRow.setObject("mmd_code", dsMtool.getObject("mmd_code"));
            transDataRow.setObject("mtool_code", dsMtool.getObject("mtool_code"));
            transDataRow.setObject("io_type", 1); // 入库
            transDataRow.setObject("store_code", dsMtool.getString("store_code"));
            transDataRow.setObject("qty", 1); // 入库1个设备
            masterDaoHelper.insertTable("eam_mmd_trans", transDataRow);
        }
    }

    private void updateMtoolForOffline(DataRow params) {
        DataRow dsMtool = params.getObject("dsmtool", DataRow.class);
        String aorgCode = params.getString("aorg_code");
        String amtoolCode = params.getString("amtool_code");
        String aplCode = params.existsAndNotEmpty("apl_code") ? params.getString("apl_code") : null;
        String adevCode = params.existsAndNotEmpty("adev_code") ? params.getString("adev_code") : null;
        String awpCode = params.existsAndNotEmpty("awp_code") ? params.getString("awp_code") : null;

        // When the snapshot lacks is_mtool_rcvtn, the model row is loaded and all its columns are
        // merged into the snapshot. Every later step of this save, including the history insert,
        // therefore reads the merged row.
        if (dsMtool.notExistsOrIsEmpty("is_mtool_rcvtn")) {
            DataRow mdParam = DataRowImpl.create();
            mdParam.setString("org_code", dsMtool.getString("org_code"));
            mdParam.setString("mmd_code", dsMtool.getString("mmd_code"));
            DataRow mdDb = checkHelper.checkData("bs_mtool_md", mdParam, 0x9);
            dsMtool.addAll(mdDb);
        }
        String isMtoolRcvtn = dsMtool.getString("is_mtool_rcvtn");
        // 更新模具资料
        DataRow updateRow = DataRowImpl.create();
        // The tool goes back to the warehouse (loc_stat 1) unless its model is receivable or
        // bsp049 lists its type. For example, model "n" with type 2 not in bsp049 gives loc_stat 1
        // and later a stock-in movement, while model "y" leaves loc_stat and old_loc_stat out of
        // the update.
        boolean isStayStat = "y".equals(isMtoolRcvtn) ||
                bsOrgPrmService.contain(aorgCode, "bsp049", new Object[]{dsMtool.getInt("mmd_type")});
        if (!isStayStat) {
            updateRow.setObject("loc_stat", 1); // 仓库
            updateRow.setObject("old_loc_stat", dsMtool.getObject("loc_stat")); // old_loc_stat
        }
        // The placement fields are always cleared; unlike the online update, storeloc_code is not
        // written here.
        updateRow.setObject("wp_code", null);
        updateRow.setObject("pl_code", null);
        updateRow.setObject("dev_code", null);

        // 记录修改前值
        updateRow.setObject("old_wp_code", dsMtool.getObject("wp_code")); // old_wp_code
        updateRow.setObject("old_pl_code", dsMtool.getObject("pl_code")); // old_pl_code
        updateRow.setObject("old_dev_code", dsMtool.getObject("dev_code")); // old_dev_code
        updateRow.setObject("old_org_code", dsMtool.getObject("org_code"));//old_org_code
        updateRow.setObject("old_mtool_code", dsMtool.getObject("mtool_code"));//old_mtool_code


        masterDaoHelper.updateTable("bs_mtool", updateRow);

        //记录日志
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateRow);
        logParams.setString("doc_code", CoreUtils.getColumnValue(params, "amtool_code"));
        masterDaoHelper.insertImsLog(logParams);

        // Hands the update row to insertEamMmdTransForOffline through params, which is why this
        // method must run before it.
        params.setObject("update_mtool_row", updateRow);
    }

}
