package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * BS MO service: it writes MO progress rows, runs the checks before feeding material, builds
 * material lists from the BOM and splits a complex MO into child MOs.
 */
public class BsMoService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private ColumnMapHelper columnMapHelper;


    /**
     * 写入bs_mo_prog
     * @param param
     * @param dsSched
     * @param newStdCy
     */
    private void addToBsMoProg(DataRow param, DataRow dsSched, BigDecimal newStdCy, DataRow dsMo) {
        // 写入bs_mo_prog
        long seq = 1;
        String qureySql = "select max(seq) seq from bs_mo_prog where org_code = :org_code and mo_code = :mo_code";
        DataRow maxSeqRow = this.masterDaoHelper.selectOne(qureySql, param);
        // With no progress rows yet, max(seq) comes back empty and seq stays 1. If the highest seq
        // for this org and MO is 3, the new row gets 4.
        if (maxSeqRow != null && maxSeqRow.existsAndNotEmpty("seq"))
            seq = maxSeqRow.getLong("seq") + 1;
        DataRow insertParam = DataRowImpl.create();
        insertParam.setString("org_code", param.getString("org_code"));
        insertParam.setString("mo_code", param.getString("mo_code"));
        insertParam.setLong("seq", seq);
        insertParam.setString("pl_code", dsSched.getString("pl_code"));
        insertParam.setNumeric("std_cy", newStdCy);
        // Every progress quantity starts at zero. A fresh row therefore never trips the t_qty > 0
        // check in checkBsMoProg.
        insertParam.setNumeric("t_qty", BigDecimal.ZERO);

        insertParam.setNumeric("top_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("bot_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("one_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("two_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("scrap_qty", BigDecimal.ZERO);
        insertParam.setNumeric("ld_dpart", BigDecimal.ZERO);
        insertParam.setNumeric("od_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("od_top_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("od_bot_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("od_one_t_qty", BigDecimal.ZERO);
        insertParam.setNumeric("od_two_t_qty", BigDecimal.ZERO);

        this.masterDaoHelper.insertTable("bs_mo_prog", insertParam);

        // These keys are copied from the row just inserted, so the org, MO and seq match that
        // bs_mo_prog row.
        DataRow bsCrtMoPrewkParam = DataRowImpl.create();
        bsCrtMoPrewkParam.setString("aorg_code", insertParam.getString("org_code"));
        bsCrtMoPrewkParam.setString("amo_code", insertParam.getString("mo_code"));
        bsCrtMoPrewkParam.setLong("aseq", insertParam.getLong("seq"));

        DataRow phaseParam = new DataRowImpl();
        phaseParam.setString("model_code", "bs_phase");
        phaseParam.setLong("check_type", 9L);
        phaseParam.setString("org_code", dsMo.getString("org_code"));
        phaseParam.setString("phase_code", dsMo.getString("phase_code"));
        // The phase lookup uses dsMo's org and phase, not param's.
        DataRow phaseRow = this.checkHelper.checkData(phaseParam);
        // 阶段为smt
        if (2 == phaseRow.getInt("phase_type")) {
            DataRow moSmtParam = DataRowImpl.create();
            moSmtParam.setString("org_code", dsMo.getString("org_code"));
            moSmtParam.setString("mo_code", dsMo.getString("mo_code"));
            String bsMoSmtSql =
                    "select org_code, \n" +
                            "mo_code, \n" +
                            "bom_side \n" +
                            "from bs_mo_smt \n" +
                            "where org_code = :org_code \n" +
                            "and mo_code = :mo_code ";
            DataRow moSmtRow = this.masterDaoHelper.selectOne(bsMoSmtSql, moSmtParam);
            // If there is no bs_mo_smt row or bom_side is empty, side 0 is passed.
            if (moSmtRow != null && moSmtRow.existsAndNotEmpty("bom_side")) {
                bsCrtMoPrewkParam.setInt("abom_side", moSmtRow.getInt("bom_side"));
            } else {
                bsCrtMoPrewkParam.setInt("abom_side", 0);
            }
        }
        // The pre-work step runs after the progress row is inserted and receives the seq just
        // assigned.
        bsService.bsCrtMoPrewk(bsCrtMoPrewkParam);
    }

    /**
     * 校验工单
     * @param param
     * @return
     */
    private DataRow checkMo(DataRow param) {
        // 制令单编号+组织代码校验制令单
        DataRow moParam = new DataRowImpl();
        moParam.setString("model_code", "bs_mo");
        moParam.setLong("check_type", 1L);
        moParam.setString("org_code", param.getString("org_code"));
        moParam.setString("mo_code", param.getString("mo_code"));
        DataRow moRow = this.checkHelper.checkData(moParam);
        // 校验工单状态
        this.checkHelper.checkStat(moRow, "mo_code", "mo_stat", 1);

        DataRow moRowJudge = DataRowImpl.create();
        moRowJudge.setString("org_code", param.getString("org_code"));
        moRowJudge.setString("mo_code", param.getString("mo_code"));
        moRowJudge.setString("model_code", "bs_mo");
        moRowJudge.setLong("check_type", 6145L);
        this.checkHelper.checkData(moRowJudge);
        // 校验阶段类型
        DataRow phaseParam = new DataRowImpl();
        phaseParam.setString("model_code", "bs_phase");
        phaseParam.setLong("check_type", 9L);
        phaseParam.setString("org_code", param.getString("org_code"));
        // The phase is read from the stored MO row, so the MO check must run first.
        phaseParam.setString("phase_code", moRow.getString("phase_code"));
        DataRow phaseRow = this.checkHelper.checkData(phaseParam);

        this.checkHelper.checkStatNot(phaseRow, "phase_code", "phase_type", 3);

        // The phase type is copied onto the returned MO row, so callers do not need to look up the
        // phase again.
        moRow.setInt("phase_type", phaseRow.getInt("phase_type"));
        return moRow;
    }

    /**
     * 检查来料状态
     *
     * @param param
     */

    private void checkMesMoLb(DataRow param) {
        String sql = "select 1 from mes_mo_lb where org_code=:org_code and mo_code=:mo_code";
        // Any matching row is enough to reject the MO, and the message shows its mo_code.
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2352", param.getString("mo_code")));
        }
    }

    /**
     * 校验原料使用状态
     *
     * @param param
     */

    private void checkBsMnLb(DataRow param) {
        // 存在投料lot时不允许投料
        String sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code";
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2353", param.getString("mo_code")));
        }
    }

    /**
     * 检查工单发料
     *
     * @param param
     */

    private void checkMesMoEam(DataRow param) {
        // Only issues with is_rel_mo 'y' and eam_src 2 block the MO.
        String sql = "select 1 from mes_mo_eam where org_code=:org_code and mo_code=:mo_code and is_rel_mo='y' and eam_src = 2";
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2354", param.getString("mo_code")));
        }
    }

    /**
     * 校验工单上料状态
     */

    private void checkMesMoPostLd(DataRow param) {
        // Only loading records with pstld_stat 1 block the MO.
        String sql = "select 1 from mes_mo_post_ld where org_code=:org_code and mo_code=:mo_code and pstld_stat = 1";
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2355", param.getString("mo_code")));
        }
    }

    /**
     * 检查工单投产计划进度
     *
     * @param param
     */

    private void checkBsMoProg(DataRow param) {
        // 检查MO是否存在工单进度，且投入数量大于0，不允许投料
        String sql = "select 1 from bs_mo_prog where org_code=:org_code and mo_code=:mo_code and t_qty > 0";
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2356", param.getString("mo_code")));
        }
    }

    /**
     * 检查工单投产进度
     *
     * @param param
     */

    private void checkBsMoProgWp(DataRow param) {
        // 检查MO是否存在工单进度，且投入数量大于0，不允许投料
        String sql = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_tqty > 0";
        // This uses the same message as checkBsMoProg, so a plan quantity and a per-process
        // quantity above zero report alike.
        if (this.masterDaoHelper.hasData(sql, param)) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2356", param.getString("mo_code")));
        }
    }

    /**
     * 制令单分析异常检查
     */
    private void checkBsAnayInfo() {
        // This has no org filter, so an open record of type 1, 2 or 5 in any org blocks the
        // caller. With open types 2 and 5, type 2 is the one reported.
        String sql = "select min(anay_info_type) anay_info_type from bs_anay_info where anay_info_stat=1 and anay_info_type in (1,2,5)";
        DataRow dsAnaly = this.masterDaoHelper.selectOne(sql);
        // When there are no open records, min() gives an empty value and nothing is thrown.
        if (dsAnaly != null && dsAnaly.existsAndNotEmpty("anay_info_type")) {
            String anayInfoType = this.columnMapHelper.getColumnValueName("anay_info_type", dsAnaly.getInt("anay_info_type"));
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0753", anayInfoType));
        }
    }

    //判断建立子工单对原料的处理
    private DataRow createData(DataRow row) {
        DataTable dsBomDt = new DataTable();
        DataTable moMnMtrl = new DataTable();
        DataRow result = new DataRowImpl();

        // 校验
        this.checkHelper.checkParams(row, "org_code", 5L);
        this.checkHelper.checkParams(row, "prod_code", 5L);
        // 查询物料BOM并处理
        StringBuilder querSql = new StringBuilder();
        querSql.append("select a.is_valid, \n" +
                "b.*, \n" +
                "0 nn_qty, \n" +
                "0 tn_qty \n" +
                "from bs_bom a \n" +
                "left join bs_bom_mtrl b on a.bom_id=b.bom_id \n" +
                "where a.org_code=:org_code \n" +
                "and a.prod_code=:prod_code \n" +
                "and a.is_valid = :is_valid \n");
        String mtrlCode = row.getString("prod_code");
        String orgCode = row.getString("org_code");
        String phaseCode = row.getString("phase_code");
        String prodCode = row.getString("prod_code");
        String bomVer = row.getString("bom_ver");
        String tpCode = row.getString("tp_code");

        // 是否有效
        row.setString("is_valid", "y");
        // 物料控制
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("mtrl_code", mtrlCode);
        mtrlParam.setString("org_code", orgCode);
        DataRow mtrlDt = this.getMtrlByMtrlCode(mtrlParam);
        // 物料启用版本控制
        if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
            // Materials with version control only match a BOM of exactly the given bom_ver. Other
            // materials only match BOMs with no version, either null or empty.
            querSql.append(" and a.bom_ver=:bom_ver ");
        } else {
            querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
        }
        // The query binds :is_valid. That value was set to "y" on the caller's row above, so the
        // caller's row is changed too.
        dsBomDt = this.masterDaoHelper.select(querSql.toString(), row);
        System.out.println("dsBomDt查询出来的数据: " + dsBomDt.getRows());
        // The left join returns a row with an empty bom_id when a matching BOM header has no
        // material lines. Such a row is treated like a missing BOM and raises the same error.
        List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id"))
                .collect(Collectors.toList());
        // BOM为空或存在无用料的行时报错
        if (dsBomDt.isEmpty() || dsBomDtIsNullJude.size() > 0) {
            if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
            } else {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
            }
        }
        // 处理BomDt
        DataRow dealBomDtParam = DataRowImpl.create();
        dealBomDtParam.setObject("row", row);
        dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
        dealBomDtParam.setObject("mtrl_dt", mtrlDt);

        // Only the presence of is_smt on the row counts. Its value is ignored and "y" is always
        // passed on.
        if (row.exists("is_smt")) {
            dealBomDtParam.setString("is_smt", "y");
        }

        moMnMtrl = this.bsService.createDataForDsBomDt(dealBomDtParam);

        System.out.println("dsBomDt处理后的数据: " + moMnMtrl.getRows());
        result.setObject("bs_mn_mtrl", moMnMtrl);

        // 根据生成的用料计算sku信息
        Params params = new Params();
        params.setString("org_code", orgCode);
        params.setString("prod_code", prodCode);
        params.setString("phase_code", phaseCode);
        params.setObject("ds_mn_mtrl", moMnMtrl);
        params.setString("tp_code", tpCode);
        params.setString("bom_ver", bomVer);

        // SKU options are worked out from the materials generated above, so this call has to come
        // after createDataForDsBomDt.
        DataTable tmpOpts = this.bsService.bsGetMoSkuTn(params);
        result.setObject("bs_mn_opts", tmpOpts);
        return result;
    }

    //判断建立子工单对原料的处理（更简化）
    private DataRow createDataForNotIms(DataRow row) {
        DataTable dsBomDt = new DataTable();
        DataTable dsMnMtrl = new DataTable();
        DataRow result = new DataRowImpl();


        // 校验
        this.checkHelper.checkParams(row, "org_code", 5L);
        this.checkHelper.checkParams(row, "prod_code", 5L);
        // 查询物料BOM并处理
        StringBuilder querSql = new StringBuilder();
        // Unlike createData, this query has no is_valid filter and no is_smt flag. It also returns
        // only bs_mn_mtrl, with no SKU options.
        querSql.append("select a.is_valid, \n" +
                "b.*, \n" +
                "0 nn_qty, \n" +
                "0 tn_qty \n" +
                "from bs_bom a \n" +
                "left join bs_bom_mtrl b on a.bom_id=b.bom_id \n" +
                "where a.org_code=:org_code \n" +
                "and a.prod_code=:prod_code ");
        String mtrlCode = row.getString("prod_code");
        String orgCode = row.getString("org_code");
        String bomVer = row.getString("bom_ver");
        String prodCode = row.getString("prod_code");
        // 物料控制
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("mtrl_code", mtrlCode);
        mtrlParam.setString("org_code", orgCode);
        DataRow mtrlDt = this.getMtrlByMtrlCode(mtrlParam);
        // 物料启用版本控制
        if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
            querSql.append(" and a.bom_ver=:bom_ver ");
        } else {
            querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
        }
        dsBomDt = this.masterDaoHelper.select(querSql.toString(), row);
        List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id"))
                .collect(Collectors.toList());
        // BOM为空或存在无用料的行时报错
        if (dsBomDt.isEmpty() || dsBomDtIsNullJude.size() > 0) {
            if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
            } else {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
            }
        }
        // 处理BomDt
        DataRow dealBomDtParam = DataRowImpl.create();
        dealBomDtParam.setObject("row", row);
        dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
        dealBomDtParam.setObject("mtrl_dt", mtrlDt);

        dsMnMtrl = this.bsService.createDataForDsBomDt(dealBomDtParam);

        result.setObject("bs_mn_mtrl", dsMnMtrl);
        return result;
    }

    private void isComplexMo(DataRow params) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wplanCode = params.getString("wplan_code");
        int moType = params.getInt("mo_type");
        String prodCode = params.getString("prod_code");
        DataRow wplanParam = DataRowImpl.create();
        wplanParam.setString("org_code", orgCode);
        wplanParam.setString("wplan_code", wplanCode);

        // Child plans are those that point at this plan through vm_wplan_code, with the plan
        // itself left out.
        String sonWplanSql = "select * from bs_wplan where org_code= :org_code and vm_wplan_code= :wplan_code and wplan_code<> :wplan_code";
            // 筛选出vm_wplan_code字段等于输入排产计划的记录
        DataTable dsWplan = this.masterDaoHelper.select(sonWplanSql, wplanParam);

        if (dsWplan.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0540", wplanCode));
        }

        // A complex MO needs at least two child plans. None gives 0540 and exactly one gives 0541.
        if (dsWplan.size() == 1) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0541", wplanCode));
        }

        // Only material lines with bom_side 0 are copied to the children. Option lines have no
        // bom_side filter.
        String dsMnSql = "select * from bs_wplan_mn_mtrl a where exists(select 1 from bs_wplan x " +
                "where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code=:org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code) and bom_side=0";
        String dsOptsSql = "select * from bs_wplan_mn_mtrl_opts a where exists(select 1 from bs_wplan x " +
                "where a.org_code=x.org_code and a.wplan_code=x.wplan_code and x. org_code= :org_code and x.vm_wplan_code= :wplan_code and x.wplan_code<> :wplan_code)";

        DataTable dsMn = this.masterDaoHelper.select(dsMnSql, wplanParam);
        DataTable dsOpts = this.masterDaoHelper.select(dsOptsSql, wplanParam);
            // 遍历计划
        dsWplan.forEach(wplanRow -> {
                String wplanCodeRow = wplanRow.getString("wplan_code");
                DataTable dsSubMn = new DataTable();
                DataTable dsSubOpts = new DataTable();
            // The materials and options loaded once for all children are split here by wplan_code,
            // one child plan at a time.
            for (int i = 0; i < dsMn.size(); i++) {
                DataRow dsMnRow = dsMn.get(i);
                String wplanCodeMn = dsMnRow.getString("wplan_code");
                if (wplanCodeMn.equals(wplanCodeRow)) {
                    dsSubMn.add((DataRowImpl) dsMnRow);
                }
            }
            for (int i = 0; i < dsOpts.size(); i++) {
                DataRow dsOptsRow = dsOpts.get(i);
                    String wplanCodeOpts = dsOptsRow.getString("wplan_code");
                if (wplanCodeOpts.equals(wplanCodeRow)) {
                    dsSubOpts.add((DataRowImpl) dsOptsRow);
                }
            }

                // A child plan with no bom_side-0 material lines stops the loop, and no MO is
                // inserted for it or for any later child.
                if (dsSubMn.isEmpty()) {
                    throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0542", wplanCode, wplanCodeRow));
                }

                // 新增子工单
                DataRow bsMoParam = DataRowImpl.create();
                // The child MO code is the child plan code, a dash, then its phase, so plan "W1"
                // in phase "P1" gives "W1-P1".
                bsMoParam.setString("mo_code",
                        new StringBuilder(wplanRow.getString("wplan_code"))
                                .append("-")
                                .append(wplanRow.getString("phase_code")).toString());
                bsMoParam.setString("org_code", wplanRow.getString("org_code"));
                bsMoParam.setString("phase_code", wplanRow.getString("phase_code"));
                bsMoParam.setString("wplan_code", wplanRow.getString("wplan_code"));
                bsMoParam.setString("erp_mo", wplanRow.getString("erp_mo"));
                bsMoParam.setInt("mo_type", wplanRow.getInt("mo_type"));
                bsMoParam.setString("prod_code", wplanRow.getString("prod_code"));
                bsMoParam.setString("cust_code", wplanRow.getString("cust_code"));
                bsMoParam.setNumeric("p_qty", wplanRow.getNumeric("p_qty"));
                bsMoParam.setDate("delivery_date", wplanRow.getDate("delivery_date"));
                bsMoParam.setString("is_outs", wplanRow.getString("is_outs"));
                bsMoParam.setString("sup_code", wplanRow.getString("sup_code"));
                bsMoParam.setString("bom_ver", wplanRow.getString("bom_ver"));
                bsMoParam.setString("prod_sku_code", wplanRow.getString("prod_sku_code"));
                bsMoParam.setString("prod_lotno", wplanRow.getString("prod_lotno"));
                bsMoParam.setString("mtrl_lotno", wplanRow.getString("mtrl_lotno"));
                bsMoParam.setInt("mtrl_mp_stat", 0);
                bsMoParam.setString("is_cancel", "y");
                // Each child is linked back to the complex MO through complex_mo_code.
                bsMoParam.setString("complex_mo_code", moCode);
                this.masterDaoHelper.insertTable("bs_mo", bsMoParam);
                // 处理用料
            for (int i = 0; i < dsSubMn.size(); i++) {
                DataRow dsSubMnRow = dsSubMn.get(i);
                // The plan's material rows are changed in place so they belong to the new child
                // MO. mn_src_type 3 marks them as created this way.
                dsSubMnRow.setString("mn_code", bsMoParam.getString("mo_code"));
                dsSubMnRow.setInt("mn_src_type", 3);
            }
                // The mo_type tested here comes from the complex MO's params, not from the child
                // plan's own mo_type.
                if (1 == moType || 2 == moType) {
                    DataRow judeParams = DataRowImpl.create();
                    judeParams.setString("prod_code", prodCode);
                    judeParams.setObject("bs_mn_mtrl", dsSubMn);
                    judeParams.setInt("mo_type", moType);
                    this.bsService.judeMoTyeToBsMnMtrl(judeParams);
                }
                this.masterDaoHelper.insertTable("bs_mn_mtrl", dsSubMn);
            for (int i = 0; i < dsSubOpts.size(); i++) {
                DataRow dsSunOptsRow = dsSubOpts.get(i);
                // Option rows are renamed to the child MO code the same way before they are
                // inserted.
                dsSunOptsRow.setString("mn_code", bsMoParam.getString("mo_code"));
            }
                this.masterDaoHelper.insertTable("bs_mn_opts", dsSubOpts);

        });
    }

    /**
     * 获取seq字段最大值加一
     *
     * @param tableName 表名
     * @param refCodes  字段引用
     */
    private long getMaxSql(String tableName, String[] refCodes, DataRow param) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select max(seq) seq from ").append(tableName).append(" where ");
        for (String refCode : refCodes) {
            sqlBuilder.append(refCode).append("= :").append(refCode).append(" and ");
        }
        // 去掉最后一个and
        sqlBuilder.delete(sqlBuilder.length() - 4, sqlBuilder.length());
        DataTable result = this.masterDaoHelper.select(sqlBuilder.toString(), param);
        // When no row matches, the max is empty and the next seq starts at 1. Otherwise it is max
        // plus one, so a max of 7 gives 8.
        if (0 == result.get(0).getLong("seq")) {
            return 1;
        } else {
            return result.get(0).getLong("seq") + 1L;
        }

    }

    /**
     * 通过物料编号获取物料
     *
     * @param params
     * @return
     */
    private DataRow getMtrlByMtrlCode(DataRow params) {
        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 1L);
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow result = this.checkHelper.checkData(mtrlParams);
        return result;
    }

    /**
     * 判断数值是否为整数
     *
     * @param bs
     * @return
     */
    private boolean isIntValue(BigDecimal bs) {
        // The value is truncated toward zero at the scale given by ColumnDescDef.INT's precision,
        // then compared with the original. Any non-zero digit that gets cut off makes the result
        // false.
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    /**
     * 通过wplancode获取所有信息
     */
    private DataRow getWplanInfo(DataRow params) {
        DataRow wplanParams = DataRowImpl.create();
        wplanParams.setString("model_code", "bs_wplan");
        wplanParams.setLong("check_type", 1L);
        wplanParams.setString("org_code" , params.getString("org_code"));
        wplanParams.setString("wplan_code" , params.getString("wplan_code"));
        DataRow result = this.checkHelper.checkData(wplanParams);
        return result;
    }
}
