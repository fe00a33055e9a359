/*
 * Validates one production line (pl) record against request parameters, running only the checks
 * whose bits are set in the check_type parameter. check reads check_type once and calls each
 * selected private check in a fixed order. The first failing check throws a BusinessException, and
 * the checks after it do not run. Most checks only compare values or query related tables, but a
 * few also write derived values back into dataRow (prod_pl_cy_pnum, std_cy, cy_pnum), so a caller
 * can read those fields after check returns. Error texts are built from message keys through
 * messageHelper, and coded values are turned into display names through columnMapHelper.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsPlCheckDataIntercept extends AbstractCheckDataIntercept {

    /**
     * Resolves message keys and column display names for every error text built here.
     */
    @Autowired
    protected MessageHelper messageHelper;

    @Autowired
    private CheckHelper checkHelper;

    /**
     * Holds the user line-permission check and the standard-capacity lookup used by
     * checkUserPlPower, checkPlStdCy and checkPlStdCyMes.
     */
    @Autowired
    private BsService bsService;

    @Autowired
    protected RequestHelper requestHelper;
    /**
     * Runs the raw SQL existence and select queries, with named parameters bound from a DataRow.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    /**
     * Turns coded column values such as phase_type, cal_res_type and bom_side into display names
     * for messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    public String getModelCode() {
        return "bs_pl";
    }

    /**
     * Binds org_code and pl_code from params and left-joins the phase and SMT line tables, so
     * phase_type, cal_res_type, is_twoway, dev_model and smt_mtrlloc_src come back null when the
     * line has no matching phase or SMT row.
     */
    public String getSql(DataRow params) {
        String sql = "select bs_pl.*,bs_phase.phase_type, bs_pl_smt.is_twoway,\n bs_pl_smt.dev_model, bs_pl_smt.smt_mtrlloc_src,bs_phase.cal_res_type \n" +
                "from bs_pl left join bs_phase on bs_pl.org_code = bs_phase.org_code  and bs_pl.phase_code = bs_phase.phase_code left join bs_pl_smt on bs_pl_smt.org_code = bs_pl.org_code and bs_pl_smt.pl_code = bs_pl.pl_code \n" +
                "where bs_pl.org_code =:org_code and bs_pl.pl_code = :pl_code ";
        return sql;
    }

    @Override
    public void check(DataRow params, DataRow dataRow) {
        // check_type is read as a BigInteger so that flags above 2^31 can be tested, such as
        // 2147483648 and 4294967296. Each bit is tested on its own, so check_type 1536 (512 +
        // 1024) runs checkPlPhase and then checkPlProdPhaseCodeEq.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // With a null dataRow, no check runs and the method returns without error.
        if (dataRow != null) {

            // 检查制程的cal_res_type不为2 dataRow: cal_res_type,phase_code
            if (CoreUtils.bitIsSet(checkType, 67108864L)) {
                checkPhaseCalResTypePl(params, dataRow);
            }

            // 获取总码字数 params:prod_code,pl_code dataRow pl_code
            if (CoreUtils.bitIsSet(checkType, 33554432L)) {
                getProdPlNum(params, dataRow);
            }

            // 检查加工单表身制程与表头制程一致 params:phase_code,pl_code_mo  dataRow: phase_code,pl_code
            if (CoreUtils.bitIsSet(checkType, 8388608L)) {
                checkMoPlPhaseCodeEq(params, dataRow);
            }

            // 检查pl中的phase_type是否是组装 dataRow(bs_pl left join bs_phase)
            if (CoreUtils.bitIsSet(checkType, 4194304L)) {
                checkPlPhaseTypeIsCom(dataRow);
            }

            //检查制程是否一致 params:phase_code dataRow: pl_code,phase_code
            if (CoreUtils.bitIsSet(checkType, 512L)) {
                checkPlPhase(params, dataRow);
            }

            // 检查参号与制程是否相等 params:prod_code,phase_code dataRow: pl_code,phase_code
            if (CoreUtils.bitIsSet(checkType, 1024L)) {
                checkPlProdPhaseCodeEq(params, dataRow);
            }

            // 检查PL中的phase_type不是3
            if (CoreUtils.bitIsSet(checkType, 2048L)) {
                checkPlPhaseTypeNotSmtCls(dataRow);
            }

            // 检查用户pl权限
            if (CoreUtils.bitIsSet(checkType, 4096L)) {
                checkUserPlPower(dataRow);
            }

            // 检查pl微指令码是否相等 params:pt_code dataRow: pl_code,pt_code
            if (CoreUtils.bitIsSet(checkType, 8192L)) {
                checkPlPtCodeEq(params, dataRow);
            }

            // 检查pl的phase是否和参数一致 params: phase_code dataRow：pl_code,phase_code
            if (CoreUtils.bitIsSet(checkType, 16384L)) {
                checkPlPhaseCodeEq(params, dataRow);
            }

            // 检查pl_code下的dev_code是否存在丝网 dataRow: org_code,pl_code
            if (CoreUtils.bitIsSet(checkType, 32768L)) {
                checkPlDevExistSilk(dataRow);
            }


            //检查表身制程与表头制程类型是否一致 params: phase_type(表身) dataRow phase_type(表头)
            if (CoreUtils.bitIsSet(checkType, 65536L)) {
                checkPlPhaseTypeEquals(params, dataRow);
            }

            // 检查线别不等于加工单线别
            // params:pl_code_mo, mo_code
            // dataRow: pl_code
            if (CoreUtils.bitIsSet(checkType, 131072L)){
                checkPlNotPl(params,dataRow);
            }

            // 检查制程类型是否是贴片
            // dataRow: phase_type
            if (CoreUtils.bitIsSet(checkType, 262144L)){
                checkPlPhaseTypeIsSmt(dataRow);
            }

            // 检查制程相等
            // params: mo_code, phase_code
            // dataRow: phase_code
            if (CoreUtils.bitIsSet(checkType, 524288L)){
                checkPlEqPlPhase(params,dataRow);
            }

            // 取标准产能系数
            if (CoreUtils.bitIsSet(checkType, 1048576L)) {
                checkPlStdCy(params, dataRow);
            }

            // 取标准产能、码子系数
            if (CoreUtils.bitIsSet(checkType, 2097152L)) {
                checkPlStdCyMes(params, dataRow);
            }
            // 检查pl中的phase_type是否是5
            if (CoreUtils.bitIsSet(checkType, 134217728L)) {
                checkPlPhaseTypeIsMas(dataRow);
            }
            // 检查pl在近180天未结案的加工单中存在特殊物料料站
            if (CoreUtils.bitIsSet(checkType, 268435456L)) {
                checkPlBsMoMtrllocExistSg(dataRow);
            }
            // 检查pl是否存在切换设备
            // params:swh_dev_code
            // dataRow : org_code,pl_code
            if (CoreUtils.bitIsSet(checkType, 536870912L)) {
                checkPlExistsSwhDev(params,dataRow);
            }

            // 检查pl已经维护元件类型
            if (CoreUtils.bitIsSet(checkType, 1073741824L)){
                // The component-type check runs only when wp_code is present and non-empty.
                // Without it, this flag passes silently.
                if (params.existsAndNotEmpty("wp_code")){
                    String sql = "select 1 from pcb_component_type  \n" +
                            "where org_code = :org_code and pl_code = :pl_code and wp_code =:wp_code";

                    // org_code and pl_code are taken from params here, not from dataRow, so they
                    // must be supplied by the caller.
                    checkHelper.checkParams(params,new String[]{"org_code", "pl_code", "wp_code"},5L);

                    String errMsg = messageHelper.getAsFormat("bs.msg.3333",new Object[]{
                            checkHelper.getColumnNameAndValue(params,"pl_code"),
                            checkHelper.getColumnNameAndValue(params,new String[]{"org_code","wp_code"})
                    });

                    // The assertion fails with the bs.msg.3333 text when no pcb_component_type row
                    // exists for this org, line and wp_code.
                    BusinessAssertion.isTrue(masterDaoHelper.hasData(sql,params),errMsg);
                }
            }

            // 检查pl的phase_type只能是4
            // dataRow: pl_code,phase_type,
            if (CoreUtils.bitIsSet(checkType, 2147483648L)) {
                // A missing or empty phase_type lets this check pass. Only a present value other
                // than 4 fails.
                if (dataRow.existsAndNotEmpty("phase_type")){
                    int phaseType = dataRow.getInt("phase_type");

                    if (4 != phaseType){
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2407",new Object[]{
                                dataRow.getString("pl_code"),
                                dataRow.getString("phase_code"),
                                columnMapHelper.getColumnValueName("phase_type", dataRow.getInt("phase_type"))}));
                    }
                }
            }

            //检查pl没有维护确认元件
            if (CoreUtils.bitIsSet(checkType, 4294967296L)) {
                // Queries with params, not dataRow. Any pcb_component_type row for the line fails
                // the check, and the selected row supplies the wp_code shown in the message.
                String sql = "select wp_code from pcb_component_type\n" +
                        "where org_code=:org_code and pl_code=:pl_code";
                DataRow wpData = masterDaoHelper.selectOne(sql, params);
                if (wpData != null) {
                    // A temporary row carries pl_code and the found wp_code so that checkHelper
                    // can format both as name and value pairs.
                    DataRow errorDr = new DataRowImpl();
                    errorDr.setString("pl_code", params.getString("pl_code"));
                    errorDr.setString("wp_code", wpData.getString("wp_code"));
                    throw new BusinessException(messageHelper.getAsFormat("common.record.exists.with", new Object[]{
                            checkHelper.getColumnNameAndValue(errorDr, "pl_code"),
                            checkHelper.getColumnNameAndValue(errorDr, "wp_code")}));
                }
            }
        }
    }

    /**
     * Passes only if the line holds at least one material-location row on a work order where all
     * of these hold: the material has mtrl_spcl 2 or 3, the order's mo_stat is not 4, is_cancel
     * and is_over are both 'n', and both the row and the order were created between 180 days ago
     * and tomorrow. It throws bs.msg.2437 when no such row is found. org_code and pl_code are
     * bound from dataRow.
     */
    private void checkPlBsMoMtrllocExistSg(DataRow dataRow) {
        String querySql =
                "  select 1 from bs_mo_mtrlloc x,bs_mtrl y ,bs_mo z  \n" +
                        "  where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code \n"+
                        "  and x.org_code=z.org_code and x.mo_code=z.mo_code\n"+
                        "  and x.pl_code=:pl_code and x.org_code=:org_code \n"+
                        "  and y.mtrl_spcl in (2,3) \n"+
                        "  and z.mo_stat<>4 \n"+
                        "  and z.is_cancel='n' \n"+
                        "  and z.is_over='n' \n"+
                        "  and x.created_date between current_date-180 and current_date+1 \n"+
                        "  and z.created_date between current_date-180 and current_date+1 \n";

        if (!masterDaoHelper.hasData(querySql, dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2437", new Object[]{
                    dataRow.getString("pl_code")}));
        }
    }

    /**
     * Fails only when cal_res_type equals 2, and shows its display name. The pl_code comes from
     * params, while phase_code comes from dataRow.
     */
    private void checkPhaseCalResTypePl(DataRow params, DataRow dataRow) {

        if (2 == dataRow.getInt("cal_res_type")) {

            String val = columnMapHelper.getColumnValueName("cal_res_type", dataRow.getInt("cal_res_type"));
            String msg = messageHelper.getAsFormat("bs.msg.2574", new Object[]{
                    params.getString("pl_code"), dataRow.getString("phase_code"), val});

            throw new BusinessException(msg);

        }
    }

    /**
     * Requires prod_code and pl_code in params. It queries standard capacity for bom_side 0 only.
     * The parameters are copied into temp so that org_code is bound as well.
     */
    private void getProdPlNum(DataRow params, DataRow dataRow) {
        //检查条件
        checkHelper.checkDataRow(params, "prod_code", "pl_code", 5L);
        DataRow temp = new DataRowImpl();
        temp.addAll(params);

        String sql = "select cy_pnum,std_cy\n" +
                "from bs_std_cy \n" +
                "where org_code=:org_code \n" +
                "  and prod_code=:prod_code\n" +
                "  and bom_side=0\n" +
                "  and pl_code=:pl_code\n";

        DataTable dataTable = masterDaoHelper.select(sql, temp);
        // Only an exact single match sets prod_pl_cy_pnum. With zero or several rows, dataRow is
        // left unchanged and no error is raised.
        if (dataTable.size() == 1) {
            dataRow.setObject("prod_pl_cy_pnum", dataTable.get(0).getObject("cy_pnum"));
        }
    }

    /**
     * Requires phase_code and pl_code_mo in params. It fails when the phase given in params
     * differs from this line's phase.
     */
    private void checkMoPlPhaseCodeEq(DataRow params, DataRow dataRow) {
        checkHelper.checkDataRow(params, "phase_code", "pl_code_mo", 5L);
        if (dataRow != null && !params.getString("phase_code").equals(dataRow.getString("phase_code"))) {
            // The message shows the order's line and phase first, then this line and its phase, so
            // the eight arguments are passed to bs.msg.0372 in that order.
            String oldPlName = messageHelper.get("column.pl_code");
            String oldPlCode = params.getString("pl_code_mo");
            String oldPhaseName = messageHelper.get("column.phase_code");
            String oldPhaseCode = params.getString("phase_code");
            String newPlName = messageHelper.get("bs.msg.0828");
            String newPlCode = dataRow.getString("pl_code");
            String newPhaseName = messageHelper.get("column.phase_code");
            String newPhaseCode = dataRow.getString("phase_code");
            String message = messageHelper.getAsFormat("bs.msg.0372", new Object[]{oldPlName, oldPlCode,
                    oldPhaseName, oldPhaseCode, newPlName, newPlCode,
                    newPhaseName, newPhaseCode});
            throw new BusinessException(message);
        }
    }

    /**
     * Passes only when phase_type is 1. Every other value fails with bs.msg.2407 and the type's
     * display name.
     */
    private void checkPlPhaseTypeIsCom(DataRow dataRow) {
        int phaseType = dataRow.getInt("phase_type");
        if (dataRow != null && 1 != phaseType) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2407", new Object[]{
                    dataRow.getString("pl_code"),
                    dataRow.getString("phase_code"),
                    columnMapHelper.getColumnValueName
                            ("phase_type", dataRow.getInt("phase_type"))}));
        }
    }
    /**
     * Passes only when phase_type is 5. It uses the same bs.msg.2407 message as the other
     * phase-type checks.
     */
    private void checkPlPhaseTypeIsMas(DataRow dataRow) {
        int phaseType = dataRow.getInt("phase_type");
        if (dataRow != null && 5 != phaseType) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2407", new Object[]{
                    dataRow.getString("pl_code"),
                    dataRow.getString("phase_code"),
                    columnMapHelper.getColumnValueName
                            ("phase_type", dataRow.getInt("phase_type"))}));
        }
    }

    /**
     * Requires phase_code and mo_code in params. The line's phase_code must be non-null, because
     * equals is called on it.
     */
    private void checkPlEqPlPhase(DataRow params,DataRow dataRow){
        //phase_code mo_code
        checkHelper.checkParams(params,new String[]{"phase_code","mo_code"},5L);
        String phaseCode = dataRow.getString("phase_code");

        if (!phaseCode.equals(params.getString("phase_code"))){
            // The message pairs the line and its phase with the work order and the phase given for
            // it.
            String msg = messageHelper.getAsFormat("bs.msg.2532",new Object[]{
                    messageHelper.getColumn("pl_code"),dataRow.getString("pl_code"),
                    messageHelper.getColumn("phase_code"),dataRow.getString("phase_code"),
                    messageHelper.getColumn("mo_code"),params.getString("mo_code"),
                    messageHelper.getColumn("phase_code"),params.getString("phase_code")});

            throw new BusinessException(msg);
        }
    }

    /**
     * Requires pl_code_mo and mo_code in params. This check fails when the line is the same as the
     * work order's line, so a different line is required.
     */
    private void checkPlNotPl(DataRow params,DataRow dataRow){

        checkHelper.checkParams(params,
                new String[]{"pl_code_mo", "mo_code"},
                5L);

        String plCodeSrc = dataRow.getString("pl_code");

        if (plCodeSrc.equals(params.getString("pl_code_mo"))){
            String plCode = params.getString("pl_code_mo");

            String msg = messageHelper.getAsFormat("bs.msg.0823",new Object[]{
                    messageHelper.getColumn("pl_code"), plCodeSrc,
                    messageHelper.getColumn("mo_code"), params.getObject("mo_code"),
                    messageHelper.getColumn("pl_code"), plCode
            });

            throw new BusinessException(msg);
        }
    }

    /**
     * Passes only if at least one device bound to the line has a device model with dmd_type 3. The
     * WHERE filter on bs_dev_md drops unmatched left-join rows, so a device with no model never
     * counts. org_code and pl_code are bound from dataRow.
     */
    private void checkPlDevExistSilk(DataRow dataRow) {
        String querySql = "select 1 from bs_pl_dev left join bs_dev on bs_pl_dev.org_code = bs_dev.org_code and bs_pl_dev.dev_code = bs_dev.dev_code \n" +
                "left join bs_dev_md on bs_dev.org_code = bs_dev_md.org_code and bs_dev.dmd_code = bs_dev_md.dmd_code \n" +
                "where bs_pl_dev.org_code =:org_code and bs_pl_dev.pl_code =:pl_code and  bs_dev_md.dmd_type = 3";
        DataRow silkDevRow = masterDaoHelper.selectOne(querySql, dataRow);
        // BusinessAssertion raises smt.msg.0001 with the line code when no such device exists.
        BusinessAssertion.isTrue(silkDevRow != null, messageHelper.getAsFormat("smt.msg.0001", new Object[]{dataRow.getString("pl_code")}));
    }

    /**
     * Requires prod_code and phase_code in params. It reuses bs.msg.0372, but the first pair
     * describes the product instead of the work order's line.
     */
    private void checkPlProdPhaseCodeEq(DataRow params, DataRow dataRow) {
        checkHelper.checkDataRow(params, "prod_code", 5L);
        checkHelper.checkDataRow(params, "phase_code", 5L);
        if (dataRow != null && !params.getString("phase_code").equals(dataRow.getString("phase_code"))) {
            String messageProdCode = messageHelper.getColumn("prod_code");
            String prodCode = params.getString("prod_code");
            String messagePhaseCode = messageHelper.getColumn("phase_code");
            String phaseCode = params.getString("phase_code");
            String messageTpCode = messageHelper.getColumn("pl_code");
            String tpCode = dataRow.getString("pl_code");
            String messagePhaseCode2 = messageHelper.getColumn("phase_code");
            String phaseCode2 = dataRow.getString("phase_code");
            String message = messageHelper.getAsFormat("bs.msg.0372", new Object[]
                    {messageProdCode, prodCode, messagePhaseCode, phaseCode, messageTpCode, tpCode,
                            messagePhaseCode2, phaseCode2});
            throw new BusinessException(message);
        }
    }

    /**
     * Requires phase_code in params. It fails with common.column.stat.not.opt, showing the line
     * and its own phase, when the two phases differ.
     */
    private void checkPlPhase(DataRow params, final DataRow dataRow) {
        checkHelper.checkParams(params, "phase_code", 5L);
        if (dataRow != null && !params.getString("phase_code").equals(dataRow.getString("phase_code"))) {
            String columnPhaseCode = messageHelper.getColumn("phase_code");
            String columnTpCode = messageHelper.getColumn("pl_code");
            String phaseCode = dataRow.getString("phase_code");
            String tpCode = dataRow.getString("pl_code");
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    new Object[]{columnTpCode, tpCode, columnPhaseCode, phaseCode});
            throw new BusinessException(message);
        }
    }

    /**
     * This is the inverse of the other phase-type checks: only phase_type 3 fails, and every other
     * value passes.
     */
    private void checkPlPhaseTypeNotSmtCls(final DataRow dataRow) {
        int phaseType = dataRow.getInt("phase_type");
        if (3 == phaseType) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2407", new Object[]{
                    dataRow.getString("pl_code"),
                    dataRow.getString("phase_code"),
                    columnMapHelper.getColumnValueName
                            ("phase_type", phaseType)}));
        }
    }

    /**
     * Builds a fresh parameter row from the line's org and code plus the current request user's
     * code. Whether access is refused is decided inside bsCheckUserPlPower.
     */
    private void checkUserPlPower(final DataRow dataRow) {
        String orgCode = dataRow.getString("org_code");
        String plCode = dataRow.getString("pl_code");
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("pl_code", plCode);
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserPlPower(paramsPower);
    }

    /**
     * Runs only when pt_code is present and non-empty in params. It then fails if the line's
     * pt_code differs, including when the line has none.
     */
    private void checkPlPtCodeEq(DataRow params, DataRow dataRow) {
        if (params.existsAndNotEmpty("pt_code")) {
            if (dataRow != null && !params.getString("pt_code")
                    .equals(dataRow.getString("pt_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0749", new Object[]{
                        dataRow.getString("pl_code"),
                        dataRow.getString("pt_code")
                }));
            }
        }
    }

    /**
     * Requires phase_code in params. This check has the same comparison as checkPlPhase but
     * reports bs.msg.0750, which shows only the line and its phase.
     */
    private void checkPlPhaseCodeEq(DataRow params, DataRow dataRow) {
        checkHelper.checkDataRow(params, "phase_code", 5L);
        if (dataRow != null && !params.getString("phase_code")
                .equals(dataRow.getString("phase_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0750", new Object[]{
                    dataRow.getString("pl_code"),
                    dataRow.getString("phase_code")
            }));
        }
    }

    /**
     * Requires phase_type in params and compares it as an int with the line's phase_type. For
     * example, a param of 2 against a line value of 1 fails and shows the display name of type 1.
     */
    private void checkPlPhaseTypeEquals(DataRow params, DataRow dataRow) {
        checkHelper.checkParams(params, new String[]{"phase_type"}, 5L);
        int phaseTypeParam = params.getInt("phase_type");
        int phaseTypeData = dataRow.getInt("phase_type");

        if (phaseTypeData != phaseTypeParam) {
            String plCode = dataRow.getString("pl_code");
            String phaseCode = dataRow.getString("phase_code");
            String plCodeName = messageHelper.getColumn("pl_code");
            String phaseCodeName = messageHelper.getColumn("phase_code");
            String phaseTypeName = messageHelper.getColumn("phase_type");
            String phaseTypeValueName = columnMapHelper
                    .getColumnValueName("phase_type", phaseTypeData);
            String msg = messageHelper.getAsFormat("wms.msg.1038", new Object[]{plCodeName, plCode, phaseCodeName, phaseCode, phaseTypeName,
                    phaseTypeValueName});
            throw new BusinessException(msg);
        }
    }

    /**
     * Passes only when phase_type is 2.
     */
    private void checkPlPhaseTypeIsSmt(final DataRow dataRow) {
        int phaseType = dataRow.getInt("phase_type");
        if (dataRow != null && 2 != phaseType) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2407", new Object[]{
                    dataRow.getString("pl_code"),
                    dataRow.getString("phase_code"),
                    columnMapHelper.getColumnValueName(
                            "phase_type", dataRow.getInt("phase_type"))}));
        }
    }

    /**
     * Applies only to lines with pl_type 0, and other line types skip the lookup. It requires
     * org_code, prod_code, bom_side, pl_code and phase_code in params.
     */
    private void checkPlStdCy(DataRow params, DataRow dataRow) {
        if (dataRow!=null){
            if (0 == dataRow.getInt("pl_type")) {
                checkHelper.checkDataRow(params, new String[]{
                        "org_code", "prod_code", "bom_side", "pl_code", "phase_code"},
                        5L);
                // The service expects its inputs under keys with an "a" prefix, so each value is
                // copied under its renamed key.
                DataRow rowParam = DataRowImpl.create();
                rowParam.setString("aorg_code", params.getString("org_code"));
                rowParam.setString("apl_code", params.getString("pl_code"));
                rowParam.setString("aprod_code", params.getString("prod_code"));
                rowParam.setString("aphase_code", params.getString("phase_code"));
                rowParam.setInt("abom_side", params.getInt("bom_side"));
                DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                // An empty result fails with bs.msg.2563, which shows the product, the bom_side
                // display name and the line.
                if (stdCyDataTable.isEmpty()) {
                    String m1 = columnMapHelper
                            .getColumnValueName("bom_side", params.getInt("bom_side"));
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2563",
                            new Object[]{params.getString("prod_code"),
                                    m1, params.getString("pl_code")}));
                }
                // Only the first returned row is used. Its std_cy is written into dataRow for the
                // caller.
                dataRow.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
            }
        }

    }

    /**
     * Works the same way as checkPlStdCy, but an empty result raises bs.msg.0598 without bom_side.
     * Both std_cy and cy_pnum from the first row are copied into dataRow.
     */
    private void checkPlStdCyMes(DataRow params, DataRow dataRow) {
        if (dataRow!=null){
            if (0 == dataRow.getInt("pl_type")) {
                checkHelper.checkDataRow(params, new String[]{
                        "org_code", "prod_code", "bom_side", "pl_code", "phase_code"},
                        5L);
                DataRow rowParam = DataRowImpl.create();
                rowParam.setString("aorg_code", params.getString("org_code"));
                rowParam.setString("apl_code", params.getString("pl_code"));
                rowParam.setString("aprod_code", params.getString("prod_code"));
                rowParam.setString("aphase_code", params.getString("phase_code"));
                rowParam.setInt("abom_side", params.getInt("bom_side"));
                rowParam.setString("aphase_code", params.getString("phase_code"));
                DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                if (stdCyDataTable.isEmpty()) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0598",
                            new Object[]{params.getString("prod_code"),
                                    params.getString("pl_code")}));
                }
                dataRow.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
                dataRow.setNumeric("cy_pnum", stdCyDataTable.get(0).getNumeric("cy_pnum"));
            }
        }

    }

    /**
     * Requires swh_dev_code in params. org_code and pl_code come from the loaded line row, not
     * from params.
     */
    private void checkPlExistsSwhDev(DataRow params, DataRow dataRow) {
        checkHelper.checkParams(params,new String[]{"swh_dev_code"},
                7L);
        String swhDevCode = params.getString("swh_dev_code");

        String sql = "select 1 from bs_pl_swh \n" +
                " where org_code=:org_code and pl_code=:pl_code \n" +
                " and swh_dev_code=:swh_dev_code \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",dataRow.getObject("org_code"));
        p.setObject("pl_code",dataRow.getObject("pl_code"));
        p.setObject("swh_dev_code",swhDevCode);

        Boolean hasData = masterDaoHelper.hasData(sql,p);

        // When no bs_pl_swh row links the line to that switch device, the error lists all three
        // key values as undefined.
        if (!hasData){
            String columnUndefinedMsg = checkHelper.getColumnUndefinedMsg(p, new String[]{"org_code","pl_code","swh_dev_code"});
            throw new BusinessException(columnUndefinedMsg);
        }
    }
}
