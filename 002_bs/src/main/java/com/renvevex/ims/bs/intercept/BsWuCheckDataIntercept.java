/*
 * Validates a work-unit row from bs_wu against caller parameters and, for some requests, adds
 * extra columns to that row. getSql supplies the lookup query keyed by :org_code and :wu_code.
 * check then runs a fixed sequence of independent blocks, each gated by one power-of-two mask on
 * the check_type parameter. A block either writes values into dataRow (work-centre data, device,
 * standard cycle, order step) or queries the master database and throws BusinessException on the
 * first rule that fails, which skips every later block. The private helpers hold the longer
 * queries shared by several bits; params is read throughout and is also written by the 67108864
 * block.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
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

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class BsWuCheckDataIntercept extends AbstractCheckDataIntercept {
    /**
     * Spring-injected collaborators. messageHelper formats the error texts, masterDaoHelper runs
     * the SQL with named parameters taken from a DataRow, checkHelper runs the generic model
     * checks and builds standard messages, bsService supplies the std_cy rows, and columnMapHelper
     * gives the value name used in one message.
     */
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * The same string is passed as model_code in the nested work-unit check under bit 8192.
     */
    public String getModelCode() {
        return "bs_wu";
    }

    /**
     * Builds the single-row lookup for a work unit, bound by :org_code and :wu_code. Every join is
     * a left join on both the code and org_code, so the bs_wu row is still returned when its
     * phase, wp, pt, pl or org rows are missing, with those columns null. bs_wp_wu is joined
     * without restricting wp_code, so a work unit linked to several steps yields one row per link.
     * The selected columns, such as phase_type, phase_code, pl_code and org_code, are the ones
     * check reads from dataRow.
     */
    public String getSql(final DataRow params) {
        return "select bs_wu.wu_code,\n" + "bs_wu.wu_name,\n" + "bs_wp_wu.wp_code,\n" + "bs_wp.wp_name,\n" + "bs_wu.wu_type,\n" + "bs_wu.phase_code,\n" +
                "bs_phase.phase_name,\n" + "bs_phase.phase_type,\n" + "bs_wu.pt_code,\n" + "bs_pt.pt_name,\n" + "bs_wu.pl_code,\n" + "bs_pl.pl_name,\n" + "bs_wu.ref_code,\n" +
                "bs_wu.is_valid,\n" + "bs_wu.org_code,\n" + "ims_org.org_name,\n" + "bs_wu.remark\n" + "from bs_wu\n" + "left join ims_org on bs_wu.org_code = ims_org.org_code\n" +
                "left join bs_phase on bs_wu.phase_code = bs_phase.phase_code \n" + "and bs_wu.org_code=bs_phase.org_code\n" +
                "left join bs_wp_wu on bs_wu.wu_code = bs_wp_wu.wu_code and bs_wu.org_code = bs_wp_wu.org_code\n" +
                "left join bs_wp on bs_wp_wu.wp_code = bs_wp.wp_code and bs_wp_wu.org_code = bs_wp.org_code\n" +
                "left join bs_pt on bs_wu.pt_code = bs_pt.pt_code and bs_wu.org_code=bs_pt.org_code\n" + "left join bs_pl on bs_wu.pl_code = bs_pl.pl_code and bs_wu.org_code=bs_pl.org_code\n" +
                "left join bs_dev on bs_wu.org_code = bs_dev.org_code and bs_wu.ref_code=bs_dev.dev_code\n" + "where bs_wu.org_code = :org_code and bs_wu.wu_code = :wu_code";
    }

    /**
     * Runs the requested checks in source order. Every mask is a distinct power of two from 2^9 up
     * to 2^31, so one check_type can request several checks; for example 512 + 4096 = 4608 enables
     * both phase comparisons. 2147483648 does not fit in an int, which is why the value is read as
     * a BigInteger and the masks are long literals. Most blocks also require dataRow to be
     * non-null. The 2147483648 and 536870912 blocks do not, because their helpers read only
     * params.
     */
    @Override
    public void check(DataRow params, DataRow dataRow) {
        final BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (dataRow != null) {
            //工序类型为5时,补充工位主数据及工作中心
            int phaseType = dataRow.getInt("phase_type");
            if (5 == phaseType) {
                String sql = "select a.wc_code,a.is_bp,a.wait_loc_code,b.wc_name \n" +
                        "from bs_wu_mas a \n" +
                        "left join bs_wc b on a.org_code = b.org_code and a.wc_code = b.wc_code \n" +
                        "where a.org_code =:org_code and a.wu_code =:wu_code \n";
                // dataRow itself supplies :org_code and :wu_code. When the master row exists, its
                // wc_code, is_bp, wait_loc_code and wc_name columns are added to dataRow;
                // otherwise dataRow is left as it is.
                DataRow result = this.masterDaoHelper.selectOne(sql, dataRow);
                if (result != null) {
                    dataRow.addAll(result);
                }
            }
            // Bit 4194304 is tested inside the non-null dataRow block, so it has no effect when no
            // work unit was found. The helper fills the order-step fields only when it finds
            // exactly one step.
            if (CoreUtils.bitIsSet(checkType, 4194304L)) {
                getInvestMoWuWp(params, dataRow);
            }
        }
        // Bit 2097152 copies is_bp and wait_loc_code from the work-unit master row, which
        // checkHelper finds using only org_code and wu_code. A null result is treated as no master
        // row and changes nothing.
        if (CoreUtils.bitIsSet(checkType, 2097152L) && dataRow != null) {
            DataRow bsWuMasParams = new DataRowImpl();
            bsWuMasParams.setString("org_code", dataRow.getString("org_code"));
            bsWuMasParams.setString("wu_code", dataRow.getString("wu_code"));
            DataRow bsWuMasRow = this.checkHelper.checkData("bs_wu_mas", bsWuMasParams, 0L);
            if (bsWuMasRow != null) {
                dataRow.setString("is_bp", bsWuMasRow.getString("is_bp"));
                dataRow.setString("wait_loc_code", bsWuMasRow.getString("wait_loc_code"));
                // The work centre is looked up only when the master row carries a wc_code. Its
                // wc_code and wc_name are then written into dataRow, replacing any values already
                // there.
                if (bsWuMasRow.existsAndNotEmpty("wc_code")) {
                    DataRow wcRow = this.checkHelper.checkData("bs_wc", bsWuMasRow, 1L);
                    dataRow.setString("wc_code", wcRow.getString("wc_code"));
                    dataRow.setString("wc_name", wcRow.getString("wc_name"));
                }
            }
        }
        // 校验1048576需要取设备的主要参数
        if (CoreUtils.bitIsSet(checkType, 1048576L) && dataRow != null) {
            // Fills dev_code and dev_name only when exactly one valid device matches the work
            // unit; see getWuDevData.
            getWuDevData(params, dataRow);
        }
        // 校验512 参数工序需与工位工序一致
        if (CoreUtils.bitIsSet(checkType, 512L) && dataRow != null) {
            // params.exists is used rather than existsAndNotEmpty. An empty phase_code supplied by
            // the caller is therefore still compared with the work unit's phase, while an absent
            // key skips the comparison.
            if (params.exists("phase_code") && !dataRow.getString("phase_code").equals(params.getString("phase_code"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2625", new Object[]{dataRow.getString("wu_code"),
                        dataRow.getString("phase_code")}));
            }
        }
        //32768 pl_code判断
        if (CoreUtils.bitIsSet(checkType, 32768L)) {
            if (dataRow != null) {
                // Follows the same pattern as the 512 check but compares pl_code. The message
                // pairs the work unit's pl_code with the one from params, labelled with the
                // wu_code and mo_code column names.
                if (params.exists("pl_code") && !dataRow.getString("pl_code").equals(params.getString("pl_code"))) {
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0087",
                            new Object[]{this.messageHelper.get("column.wu_code"),
                                    this.checkHelper.getColumnNameAndValue(dataRow, new String[]{"pl_code"}), this.messageHelper.get("column.mo_code"),
                                    this.checkHelper.getColumnNameAndValue(params, new String[]{"pl_code"})}));
                }
            }
        }

        //65536 工位须存在于订单工序排程中
        if (CoreUtils.bitIsSet(checkType, 65536L) && dataRow != null && params.existsAndNotEmpty("mo_code") && params.existsAndNotEmpty("wp_code")) {
            // When cal_res_type is absent, empty or any value other than 2, this block passes
            // without querying. Schedule rows whose wu_code is '-' or that are cancelled are
            // excluded. For example, schedule codes [W1, W2] with a dataRow wu_code of W3 throws
            // mes.msg.0044.
            if (params.existsAndNotEmpty("cal_res_type")) {
                if (params.getInt("cal_res_type") == 2) {
                    String sql = "select bs_mo_sched_wp.wu_code from bs_mo\n" +
                            " left join bs_mo_tpwp on bs_mo.org_code = bs_mo_tpwp.org_code and bs_mo.mo_code = bs_mo_tpwp.mo_code\n" +
                            " left join bs_mo_sched_wp on bs_mo_tpwp.org_code = bs_mo_sched_wp.org_code and bs_mo_tpwp.mo_code = bs_mo_sched_wp.mo_code and bs_mo_tpwp.mo_tpwp_id = bs_mo_sched_wp.mo_tpwp_id" +
                            " where bs_mo.cal_res_type = 2 and bs_mo.mo_code =:mo_code and bs_mo_tpwp.wp_code =:wp_code and bs_mo_sched_wp.wu_code != '-' and bs_mo_sched_wp.is_cancel = 'n'";
                    DataTable dataTable = this.masterDaoHelper.select(sql, params);
                    // Collecting into a list and using contains handles several schedule rows. The
                    // SQL filter drops null wu_code values, so an empty result always fails the
                    // check.
                    List<String> wuCodeList = dataTable.stream().map(wu -> wu.getString("wu_code")).collect(Collectors.toList());
                    if (!wuCodeList.contains(dataRow.getString("wu_code"))) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0044", new Object[]{params.getString("mo_code"), params.getString("wp_code"), dataRow.getString("wu_code")}));
                    }
                }
            }
        }

        //524288
        if (CoreUtils.bitIsSet(checkType, 524288L)) {
            if (dataRow != null) {
                if ((params.existsAndNotEmpty("mo_code")) && (params.existsAndNotEmpty("wp_code"))) {
                    // Mirrors the 65536 check, but against bs_mo_prog_wp instead of
                    // bs_mo_sched_wp. It uses the same cal_res_type = 2 gate and the same '-' and
                    // cancel filters, but reports through getColumnUndefinedMsg over org_code,
                    // mo_code, wp_code and wu_code.
                    if (params.existsAndNotEmpty("cal_res_type") && (params.getInt("cal_res_type") == 2)) {
                        //工位须存在于订单工序进度中
                        String sql = "select bs_mo_prog_wp.wu_code from bs_mo\n" +
                                " left join bs_mo_tpwp on bs_mo.org_code = bs_mo_tpwp.org_code and bs_mo.mo_code = bs_mo_tpwp.mo_code\n" +
                                " left join bs_mo_prog_wp on bs_mo_tpwp.org_code = bs_mo_prog_wp.org_code and bs_mo_tpwp.mo_code = bs_mo_prog_wp.mo_code and bs_mo_tpwp.mo_tpwp_id = bs_mo_prog_wp.mo_tpwp_id" +
                                " where bs_mo.cal_res_type = 2 and bs_mo.mo_code =:mo_code and bs_mo_tpwp.wp_code =:wp_code and bs_mo_prog_wp.wu_code != '-' and bs_mo_prog_wp.is_cancel = 'n'";
                        DataTable dataTable = this.masterDaoHelper.select(sql, params);
                        List<String> wuCodeList = dataTable.stream().map(wu -> wu.getString("wu_code")).collect(Collectors.toList());
                        if (!wuCodeList.contains(dataRow.getString("wu_code"))) {
                            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code"}));
                        }
                    }
                }
            }
        }

        //4096 工位工序与参数工序一致
        if (CoreUtils.bitIsSet(checkType, 4096L)) {
            if (dataRow != null) {
                // Runs only when dataRow has a phase_code key; unlike the 512 check, it does not
                // require phase_code in params. The message sets wp_code and phase_code from
                // params against wu_code from params and phase_code from dataRow.
                if (dataRow.exists("phase_code")) {
                    if (!dataRow.getString("phase_code").equals(params.getString("phase_code"))) {
                        String mes1 = this.messageHelper.get("column.wp_code");
                        String mes2 = this.messageHelper.get("column.phase_code");
                        String wpCode = params.getString("wp_code");
                        String phaseCode = params.getString("phase_code");
                        String mes3 = this.messageHelper.get("column.wu_code");
                        String mes4 = this.messageHelper.get("column.phase_code");
                        String wuCode = params.getString("wu_code");
                        String phaseCode2 = dataRow.getString("phase_code");
                        String message = this.messageHelper.getAsFormat("bs.msg.0372",
                                new Object[]{mes1, wpCode, mes2, phaseCode, mes3, wuCode, mes4, phaseCode2});
                        throw new BusinessException(message);
                    }
                }
            }
        }

        //8192
        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            // Bit 8192 first checks the step/work-unit link when wp_code is given. It then
            // re-checks the work unit through the generic checker with model_code bs_wu and
            // check_type 9 (bits 1 and 8). This class adds no message of its own for either step.
            if (dataRow != null) {
                final String orgCode = params.getString("org_code");
                final String wuCode = params.getString("wu_code");
                final String wpCode = params.getString("wp_code");
                if (params.existsAndNotEmpty("wp_code")) {
                    DataRow checkParams = DataRowImpl.create();
                    // Only org_code, wp_code and wu_code are copied from params into a fresh row,
                    // so other keys in params do not reach the bs_wp_wu check.
                    BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[]{"org_code", "wp_code", "wu_code"});
                    this.checkHelper.checkData("bs_wp_wu", checkParams, 1L);
                }

                DataRow wuParam = DataRowImpl.create();
                wuParam.setString("model_code", "bs_wu");
                wuParam.setLong("check_type", 9L);
                wuParam.setString("org_code", orgCode);
                wuParam.setString("wu_code", wuCode);
                this.checkHelper.checkData(wuParam);
            }
        }

        //16384工艺取标准节奏
        if (CoreUtils.bitIsSet(checkType, 16384L) && dataRow != null) {
            // The standard-cycle service takes its keys with an a prefix. abom_side is fixed at 0,
            // and awu_code is set only for a real work unit, so a wu_code of '' or '-' leaves it
            // out of the parameters.
            final String orgCode = params.getString("org_code");
            final String wuCode = params.getString("wu_code");
            String wpCode = params.getString("wp_code");
            DataRow rowParam = DataRowImpl.create();
            rowParam.setString("aorg_code", orgCode);
            rowParam.setString("aprod_code", params.getString("prod_code"));
            rowParam.setString("aphase_code", params.getString("phase_code"));
            rowParam.setInt("abom_side", 0);
            rowParam.setString("awp_code", wpCode);
            if (!wuCode.isEmpty() && !"-".equals(wuCode)) {
                rowParam.setString("awu_code", wuCode);
            }

            // Only the first returned row is used, and its std_cy is written to dataRow. An empty
            // result fails with bs.msg.0598, naming prod_code and pl_code from params.
            DataTable stdCyDataTable = this.bsService.bsGetStdCyDataSet(rowParam);
            if (stdCyDataTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0598", new Object[]{params.getString("prod_code"), params.getString("pl_code")}));
            } else {
                dataRow.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
            }
        }
        //1024
        if (CoreUtils.bitIsSet(checkType, 1024L) && dataRow != null) {
            // 工位须存在于工序工位关系中
            if (params.existsAndNotEmpty("wp_code")) {
                // Runs the same link check as the first part of bit 8192, without the follow-up
                // work-unit check. With no wp_code in params, nothing is checked.
                DataRow checkParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[]{"org_code", "wp_code", "wu_code"});
                this.checkHelper.checkData("bs_wp_wu", checkParams, 1L);
            }
        }
        // 131072 检查工位是否属于工作中心
        if (CoreUtils.bitIsSet(checkType, 131072L) && dataRow != null) {
            // Runs only when the caller names a work centre. The work unit's master row must then
            // carry exactly that wc_code.
            if (params.existsAndNotEmpty("wc_code")) {
                String sql = "select 1 from bs_wu_mas where org_code =:org_code and wu_code =:wu_code and wc_code =:wc_code" ;
                if (!masterDaoHelper.hasData(sql, params)){
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2036", new Object[]{params.getString("wu_code"), params.getString("wc_code")}));
                }
            }
        }
         //134217728 检查工位是否未关联工作中心
        if (CoreUtils.bitIsSet(checkType, 134217728L) && dataRow != null) {
            // The reverse of 131072: with no wc_code in params, the master row must have a null
            // wc_code. The shared message bs.msg.2036 shows the common.ui.null text in place of a
            // centre code.
            if (params.notExistsOrIsEmpty("wc_code")) {
                String sql = "select 1 from bs_wu_mas where org_code =:org_code and wu_code =:wu_code and wc_code is null" ;
                if (!masterDaoHelper.hasData(sql, params)){
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2036", new Object[]{params.getString("wu_code"), this.messageHelper.get("common.ui.null")}));
                }
            }
        }


        // 2147483648 (二级校验)
        if (CoreUtils.bitIsSet(checkType, 2147483648L)) {
            // The two order checks are built in checkWuProgWp2 and checkWuProgWp, which differ
            // only in searching the schedule table or the progress table. Both return silently
            // when mo_code is missing, whatever dataRow holds.
            checkWuProgWp2(params, dataRow);
        }
        // 536870912 ( 先查自建订单工艺路线与工序,再与本地工序对比;如果自建订单没有就直接返回不再与本地工序对比)
        if (CoreUtils.bitIsSet(checkType, 536870912L)) {
            checkWuProgWp(params, dataRow);
        }

        //262144 检查订单工序工位
        if (CoreUtils.bitIsSet(checkType, 262144L) && dataRow != null) {
            // 工位须存在于订单工序进度中
            String sql = "select a.wu_code, b.wp_code, a.wp_stat, a.is_cancel \n" +
                    "from bs_mo_prog_wp a \n" +
                    "inner join bs_mo_tpwp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
                    "where b.org_code =:org_code \n" +
                    "  and b.mo_code =:mo_code\n" +
                    "  and b.wp_code =:wp_code and a.wu_code = :wu_code order by a.seq desc";
            // mo_code and wp_code come from params, while org_code and wu_code come from dataRow,
            // so the looked-up work unit is checked even if params carries a different wu_code.
            // Ordering by seq descending puts the highest seq first for selectOne. A missing row,
            // a cancelled row (is_cancel y) and a wp_stat of 4 each fail with a different message.
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("mo_code", params.getString("mo_code"));
            checkParams.setString("org_code", dataRow.getString("org_code"));
            checkParams.setString("wp_code", params.getString("wp_code"));
            checkParams.setString("wu_code", dataRow.getString("wu_code"));
            DataRow oneRow = this.masterDaoHelper.selectOne(sql, checkParams);
            if (oneRow == null) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2632",
                        new Object[]{checkParams.getString("wu_code"), checkParams.getString("mo_code")}));
            } else if ("y".equals(oneRow.getString("is_cancel"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2159",
                        new Object[]{checkParams.getString("wp_code")}));
            } else if (4 == oneRow.getInt("wp_stat")) {
                throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(oneRow, "wp_code", "wp_stat"));
            }

        }

        // 8388608 通过工艺工序ID
        if (CoreUtils.bitIsSet(checkType, 8388608L) && dataRow != null &&
                params.existsAndNotEmpty("mo_tpwp_id") && params.existsAndNotEmpty("mo_code")) {
            // The step row is read only to get wp_code for the message. If the order has no such
            // mo_tpwp_id, the method returns here, so every later block in check is skipped for
            // this call.
            String wpSql =
                    "select * from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id ";
            DataRow wp = masterDaoHelper.selectOne(wpSql, params);
            if (null == wp) return;
            String sql =
                    "select 1 from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code=:wu_code and is_cancel = 'n'";
            // The work unit must have a non-cancelled schedule entry for that exact mo_tpwp_id.
            // Every bind, including wu_code, comes from params.
            if (!masterDaoHelper.hasData(sql, params))
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0231",
                        new Object[]{params.getString("mo_code"), wp.getString("wp_code"), params.getString("wu_code")}));
        }

        // 16777216 校验工序是否已发布
        if (CoreUtils.bitIsSet(checkType, 16777216L) && dataRow != null) {
            // checkWpStat throws on a missing or cancelled row, or on a wp_stat of 4. Beyond that,
            // bit 16777216 accepts only a wp_pstld_stat of 0 or 2, so a stat of 1 fails while 2
            // passes. A failure reports the status through its value name.
            DataRow oneRow = this.checkWpStat(dataRow, params);
            if (oneRow != null) {
                if (oneRow.getInt("wp_pstld_stat") != 0 && oneRow.getInt("wp_pstld_stat") != 2) {
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2741",
                            new Object[]{params.getString("mo_code"), params.getString("wp_code"), params.getString("wu_code"),
                                    this.columnMapHelper.getColumnValueName("wp_pstld_stat", oneRow.getInt("wp_pstld_stat"))}));
                }
            }
        }



        // 33554432 校验工序是否已发布提示
        if (CoreUtils.bitIsSet(checkType, 33554432L) && dataRow != null) {
            // Bit 33554432 applies only the checks inside checkWpStat and discards the returned
            // row.
            this.checkWpStat(dataRow, params);
        }

        // 67108864 校验工位属于工序
        if (CoreUtils.bitIsSet(checkType, 67108864L) && dataRow != null && params.existsAndNotEmpty("wp_code")) {
            // Writes the work unit's wu_code into the caller's params before the link check. The
            // value stays in params after this call, so the blocks after this one and the caller
            // see the replaced wu_code.
            params.setString("wu_code", dataRow.getString("wu_code"));
            DataRow row1 = this.checkHelper.checkData("bs_wp_wu", params, 0L);
            if (null == row1) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2042",
                        new Object[]{dataRow.getString("wu_code"), dataRow.getString("org_code"), params.getString("wp_code")}));
            }

        }
        // 检查订单工序工位操作状态   1073741824
        if (CoreUtils.bitIsSet(checkType, 1073741824L) && dataRow != null && params.existsAndNotEmpty("mo_code")
                && params.existsAndNotEmpty("wp_code") && params.existsAndNotEmpty("wu_code")) {
            // Gated like the 65536 block on cal_res_type = 2. Non-cancelled progress rows are
            // ordered by created_date descending, so only the most recently created row decides.
            // That row must have a wp_stat of 2, otherwise mes.msg.1219 is raised; no row at all
            // gives the undefined-column message.
            if (params.existsAndNotEmpty("cal_res_type")) {
                if (params.getInt("cal_res_type") == 2) {
                    String sql = "select bs_mo_prog_wp.wp_stat from bs_mo_prog_wp left join bs_mo_tpwp on bs_mo_tpwp.org_code = bs_mo_prog_wp.org_code " +
                            "and bs_mo_tpwp.mo_code = bs_mo_prog_wp.mo_code and bs_mo_tpwp.mo_tpwp_id = bs_mo_prog_wp.mo_tpwp_id where bs_mo_prog_wp.org_code =:org_code " +
                            "and bs_mo_prog_wp.mo_code =:mo_code and bs_mo_tpwp.wp_code =:wp_code and bs_mo_prog_wp.wu_code =:wu_code and bs_mo_prog_wp.is_cancel = 'n' " +
                            "order by bs_mo_prog_wp.created_date desc";
                    DataTable dataTable = this.masterDaoHelper.select(sql, params);
                    if (dataTable.isEmpty()) {
                        throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code"}));
                    } else {
                        DataRow bsMoProgWp = dataTable.get(0);
                        if (2 != bsMoProgWp.getInt("wp_stat")) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1219",
                                    new Object[]{params.getString("mo_code"), params.getString("wp_code"), params.getString("wu_code")}));
                        }
                    }
                }
            }
        }
        //268435456 校验有效工位是否存在（可按pt_code、wc_code过滤）
        if (CoreUtils.bitIsSet(checkType, 268435456L) && dataRow != null && params.existsAndNotEmpty("wu_code")) {
            // The query grows with the filters. An absent pt_code or wc_code adds no condition, a
            // present but empty one requires a null column, and a non-empty one requires equality.
            // Because bs_wu_mas is left joined, wc_code is null also matches work units with no
            // master row. The message shows the common.ui.null text for any filter without a
            // non-empty value; for example, an absent pt_code with wc_code WC1 gives (wu_code,
            // WC1, null text).
            StringBuilder sql = new StringBuilder();
            sql.append("select 1 from bs_wu\n");
            sql.append("left join bs_wu_mas on bs_wu.wu_code=bs_wu_mas.wu_code and bs_wu.org_code=bs_wu_mas.org_code\n");
            sql.append("where bs_wu.is_valid ='y' and bs_wu.org_code =:org_code and bs_wu.wu_code=:wu_code \n");
            String ptCode = this.messageHelper.get("common.ui.null");
            String wcCode = this.messageHelper.get("common.ui.null");
            if (params.existsAndNotEmpty("pt_code")) {
                sql.append(" and bs_wu.pt_code =:pt_code ");
                ptCode = params.getString("pt_code");
            } else if (params.existsAndIsEmpty("pt_code")) {
                sql.append(" and bs_wu.pt_code is null ");
            }
            if (params.existsAndNotEmpty("wc_code")) {
                sql.append(" and bs_wu_mas.wc_code=:wc_code ");
                wcCode = params.getString("wc_code");
            } else if (params.existsAndIsEmpty("wc_code")) {
                sql.append(" and bs_wu_mas.wc_code is null ");
            }
            if (!masterDaoHelper.hasData(sql.toString(), params)) {
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.1210",
                        new Object[]{params.getString("wu_code"), wcCode, ptCode}));
            }
        }
    }

    //2147483648 校验工位是否在订单排程工序中
    private void checkWuProgWp2(DataRow params, DataRow dataRow) {
        // Returns without checking when mo_code is absent or empty. Only org_code, mo_code and
        // wu_code are copied into the bind row t. wc_code and wp_code are added only together with
        // the clause that uses them, so every bind has a matching placeholder.
        if (params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "mo_code", "wu_code"});
        String sql =
                "select 1 from bs_wu \n" +
                        "join bs_wu_mas on bs_wu.wu_code =bs_wu_mas.wu_code and bs_wu.org_code =bs_wu_mas.org_code \n" +
                        "where  bs_wu.org_code =:org_code \n" +
                        "and bs_wu.is_valid ='y' ";
        //按工作中心过滤
        if (params.existsAndNotEmpty("wc_code")) {
            sql += " and bs_wu_mas.wc_code =:wc_code ";
            t.setObject("wc_code", params.getObject("wc_code"));
        }
        // With is_mo_checkbox set to y, the order tables are not consulted at all. The work unit
        // only needs to be valid, in the optional work centre and, if wp_code is given, linked to
        // that step in bs_wp_wu. Otherwise it must have a non-cancelled bs_mo_sched_wp entry for
        // mo_code, optionally for that wp_code. Each appended fragment depends on the previous one
        // ending with a space or newline.
        boolean isMoCheckBox = params.existsAndNotEmpty("is_mo_checkbox") && "y".equals(params.getString("is_mo_checkbox"));
        if (isMoCheckBox) {
            if (params.existsAndNotEmpty("wp_code")) {
                sql += " and exists (select 1 from bs_wp_wu bw where bw.wp_code =:wp_code \n" +
                        "and bw.wu_code =bs_wu.wu_code and bw.org_code =bs_wu.org_code) \n";
                t.setObject("wp_code", params.getObject("wp_code"));
            }
            sql += " and bs_wu.wu_code =:wu_code ";
        } else {
            // The exists subquery is left open so the optional wp_code condition can be appended
            // inside it before the closing parenthesis is added.
            sql +=
                    "and exists (select 1\n" +
                            "from  bs_mo_sched_wp bm \n" +
                            "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n" +
                            "where   bs_wu.org_code =bm.org_code and bs_wu.wu_code =bm.wu_code and bm.is_cancel ='n' \n" +
                            " and bm.mo_code =:mo_code \n";
            if (params.existsAndNotEmpty("wp_code")) {
                sql += " and t.wp_code =:wp_code ";
                t.setObject("wp_code", params.getObject("wp_code"));
            }
            sql += " ) and bs_wu.wu_code =:wu_code ";
        }
        // Any matching row lets the check pass. No match fails with mas.msg.2127, naming the
        // wu_code column and the value from params.
        Boolean b = this.masterDaoHelper.hasData(sql, t);
        if(b){
            return;
        };
        throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.2127",new Object[]{messageHelper.getColumn("wu_code"),params.getString("wu_code")}));

    }


    //536870912 ( 先查自建订单工艺路线与工序,再与本地工序对比;如果自建订单没有就直接返回不再与本地工序对比)
    private void checkWuProgWp(DataRow params, DataRow dataRow) {
        // Built the same way as checkWuProgWp2, except that the order branch looks in
        // bs_mo_prog_wp instead of bs_mo_sched_wp. The is_mo_checkbox branch is identical, and a
        // missing mo_code again skips the check.
        if (params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "mo_code", "wu_code"});
        String sql =
                "select 1 from bs_wu \n" +
                        "join bs_wu_mas on bs_wu.wu_code =bs_wu_mas.wu_code and bs_wu.org_code =bs_wu_mas.org_code \n" +
                        "where  bs_wu.org_code =:org_code \n" +
                        "and bs_wu.is_valid ='y' ";
        //按工作中心过滤
        if (params.existsAndNotEmpty("wc_code")) {
            sql += " and bs_wu_mas.wc_code =:wc_code ";
            t.setObject("wc_code", params.getObject("wc_code"));
        }
        boolean isMoCheckBox = params.existsAndNotEmpty("is_mo_checkbox") && "y".equals(params.getString("is_mo_checkbox"));
        if (isMoCheckBox) {
            if (params.existsAndNotEmpty("wp_code")) {
                sql += " and exists (select 1 from bs_wp_wu bw where bw.wp_code =:wp_code \n" +
                        "and bw.wu_code =bs_wu.wu_code and bw.org_code =bs_wu.org_code) \n";
                t.setObject("wp_code", params.getObject("wp_code"));
            }
            sql += " and bs_wu.wu_code =:wu_code ";
        } else {
            sql +=
                    "and exists (select 1\n" +
                            "from  bs_mo_prog_wp bm \n" +
                            "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n" +
                            "where   bs_wu.org_code =bm.org_code and bs_wu.wu_code =bm.wu_code and bm.is_cancel ='n' \n" +
                            " and bm.mo_code =:mo_code \n";
            if (params.existsAndNotEmpty("wp_code")) {
                sql += " and t.wp_code =:wp_code ";
                t.setObject("wp_code", params.getObject("wp_code"));
            }
            sql += " ) and bs_wu.wu_code =:wu_code ";
        }
        Boolean b = this.masterDaoHelper.hasData(sql, t);
        if(b){
            return;
        };
        throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.2127",new Object[]{messageHelper.getColumn("wu_code"),params.getString("wu_code")}));

    }

    /**
     * With is_heat set to y, only devices whose bs_dev_md row has dmd_type 10 qualify. Otherwise
     * any valid device whose wu_code matches does.
     */
    private void getWuDevData(DataRow params, DataRow dataRow) {
        String sql = "";
        // 判断是否是热处理
        if (params.existsAndNotEmpty("is_heat") && "y".equals(params.getString("is_heat"))) {
            sql =
                    "select a.org_code,a.dev_code,a.dev_name from bs_dev a left join bs_dev_md b on a.dmd_code =b.dmd_code \n" +
                            "and a.org_code =b.org_code \n" +
                            "where a.org_code =:org_code and a.wu_code =:wu_code and a.is_valid = 'y'\n" +
                            "and b.dmd_type =10";
        } else {
            sql =
                    "select org_code,dev_code,dev_name from bs_dev where org_code =:org_code and wu_code =:wu_code and is_valid = 'y'";
        }

        DataTable dataTable = this.masterDaoHelper.select(sql, params);
        // Zero or several matching devices leave dataRow unchanged, so a device is filled in only
        // when exactly one matches. For example, two valid devices on one work unit give no
        // dev_code.
        if (dataTable.isNotEmpty() && dataTable.size() == 1) {
            dataRow.setObject("dev_code", dataTable.get(0).getObject("dev_code"));
            dataRow.setObject("dev_name", dataTable.get(0).getObject("dev_name"));
        }
    }

    /**
     * Runs only when both mo_code and wu_code are present and non-empty. It finds the order's
     * steps that have a progress row for this work unit. When exactly one step matches, its
     * wp_code and wp_name are written into dataRow; zero or several matches leave dataRow
     * unchanged.
     */
    private void getInvestMoWuWp(DataRow params, DataRow dataRow) {
        if (!params.notExistsOrIsEmpty("mo_code") &&
                !params.notExistsOrIsEmpty("wu_code")) {
            String sql =
                    "select a.global_id,a.wp_code,c.wp_name from " +
                            "bs_mo_tpwp a \n" +
                            "left join bs_wp c on a.org_code=c.org_code and a.wp_code=c.wp_code  \n" +
                            "where a.mo_code =:mo_code and a.org_code =:org_code \n" +
                            "and exists (select 1 from bs_mo_prog_wp b \n" +
                            "where a.org_code= b.org_code and a.mo_code= b.mo_code and a.mo_tpwp_id= b.mo_tpwp_id and \n" +
                            "b.wu_code =:wu_code)";
            // The bind row holds only the three keys the query names.
            DataRow temp = new DataRowImpl();
            temp.addAll(params, new String[]{"org_code", "mo_code", "wu_code"});
            DataTable dts = this.masterDaoHelper.select(sql, temp);
            if (dts.isEmpty()) {
                return;
            }
            if (dts.size() == 1) {
                dataRow.setString("invest_mo_wu_wp_code", dts.get(0).getString("wp_code"));
                dataRow.setString("invest_mo_wu_wp_name", dts.get(0).getString("wp_name"));
            }
        }
    }

    //查询工序是否存在，以及工序状态是否为取消
    private DataRow checkWpStat(DataRow dataRow, DataRow params) {
        //检查参数 校验生产订单号与工序号
        this.checkHelper.checkParams(params, new String[]{"mo_code", "wp_code"}, 3L);

        // checkParams with 3L runs first on mo_code and wp_code. org_code and wu_code are then
        // taken from dataRow, and mo_code and wp_code from params. Ordering by seq descending puts
        // the highest seq first. The query matches the one in the 262144 block, but failures here
        // use bs.msg.2740, 2743 and 2742, which carry mo_code, wp_code and wu_code.
        String sql = "select * \n" +
                "from bs_mo_prog_wp a \n" +
                "inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "where b.org_code=:org_code \n" +
                "  and b.mo_code=:mo_code\n" +
                "  and b.wp_code=:wp_code and a.wu_code = :wu_code order by a.seq desc";
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("mo_code", params.getString("mo_code"));
        checkParams.setString("org_code", dataRow.getString("org_code"));
        checkParams.setString("wp_code", params.getString("wp_code"));
        checkParams.setString("wu_code", dataRow.getString("wu_code"));
        DataRow oneRow = this.masterDaoHelper.selectOne(sql, checkParams);
        if (oneRow == null) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2740",
                    new Object[]{checkParams.getString("mo_code"), checkParams.getString("wp_code"), checkParams.getString("wu_code")}));
        } else if ("y".equals(oneRow.getString("is_cancel"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2743",
                    new Object[]{checkParams.getString("mo_code"), checkParams.getString("wp_code"), checkParams.getString("wu_code")}));
        } else if (4 == oneRow.getInt("wp_stat")) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2742",
                    new Object[]{checkParams.getString("mo_code"), checkParams.getString("wp_code"), checkParams.getString("wu_code")}));
        }
        // Reached only when the row exists, is not cancelled and has a wp_stat other than 4.
        // Callers therefore get a usable progress row or an exception, never null.
        return oneRow;
    }
}
