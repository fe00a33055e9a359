package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Data model for bs/bsMoSmt. On insert it builds the MO's material, schedule, progress and process
 * rows. On update it reworks line and route data, and on delete it clears scan rows.
 */
@DataModel(value="bs/bsMoSmt", supportAtt=true)
public class BsMoSmtModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsMoService bsMoService;

    /**
     * Runs after each row is saved. Steps within the insert branch depend on rows written earlier
     * in the same branch, so their order matters.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        // Events raised for other models are passed through untouched.
        if(event.getModel() == this) {
            if("insert".equals(event.getUpdateType())) {
                String moCode = event.getCurrentRow().getString("mo_code");
                String orgCode = event.getCurrentRow().getString("org_code");
                int moType = event.getCurrentRow().getInt("mo_type");
                String prodCode = event.getCurrentRow().getString("prod_code");
                DataTable dsMnMtrlForMtrlloc = new DataTable();
                DataTable dsOptsForMtrlloc = new DataTable();
                // Material supplied on the row is checked here and serves as the starting set for
                // the loading-position step. This method does not insert it.
                if(event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")) {
                    dsMnMtrlForMtrlloc = event.getCurrentRow().getObject("bs_mn_mtrl", DataTable.class);
                    // judeMoTyeToBsMnMtrl is called only for mo_type 1 or 2. The call is repeated
                    // for each material source below.
                    if(1 == moType || 2 == moType) {
                        DataRow params = DataRowImpl.create();
                        params.setString("prod_code", prodCode);
                        params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                        params.setInt("mo_type", moType);
                        bsService.judeMoTyeToBsMnMtrl(params);
                    }
                    judgeMnMtrlTablePointEq(dsMnMtrlForMtrlloc);
                    judgeMnMtrlPoint(dsMnMtrlForMtrlloc,
                            event.getCurrentRow().getString("prod_code"),
                            event.getCurrentRow().getString("org_code"));
                }
                if(event.getCurrentRow().existsAndNotEmpty("bs_mn_opts")) {
                    dsOptsForMtrlloc = (DataTable) event.getCurrentRow().getObject("bs_mn_opts");
                }
                int bomSide = event.getCurrentRow().getInt("bom_side");
                //加载库房
                if(event.getCurrentRow().notExistsOrIsEmpty("bs_mn_store")) {
                    // An insert whose current row has no bs_mn_store rows is refused. The material
                    // checks at 61 and 62 have already run by then.
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
                }
                if(event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    //读取代工计划主档
                    DataRow wplanParams = DataRowImpl.create();
                    wplanParams.setString("org_code", orgCode);
                    wplanParams.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                    DataRow dsWplanDt = this.getWplanInfo(wplanParams);

                    //计划状态为0时，由代工计划生成工单用料
                    if(0 == dsWplanDt.getInt("wplan_stat")){
                        DataRow param = new DataRowImpl();
                        param.setString("org_code", orgCode);
                        param.setString("mn_code", moCode);
                        param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                        param.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                        param.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                        param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                        param.setInt("mo_type", event.getCurrentRow().getInt("mo_type"));
                        param.setInt("bom_side", event.getCurrentRow().getInt("bom_side"));
                        param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                        param.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                        DataRow dataRow = this.bsCrtWplanMnForSmt(param);
                        if(0 == bomSide) {
                            DataTable tmpMn = dataRow.getObject("tmp_mn", DataTable.class);
                            DataTable tmpOpts = dataRow.getObject("tmp_opts", DataTable.class);
                            // An empty material list is an error only for mo_type 0. Other types
                            // may carry no material.
                            if(tmpMn.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
                            }
                            // The requirement date is set on generated material before the
                            // material-type and point checks run.
                            this.setFlDayForTmpMn(event.getCurrentRow(), tmpMn);
                            if(1 == moType || 2 == moType) {
                                DataRow params = DataRowImpl.create();
                                params.setString("prod_code", prodCode);
                                params.setObject("bs_mn_mtrl", tmpMn);
                                params.setInt("mo_type", moType);
                                bsService.judeMoTyeToBsMnMtrl(params);
                            }
                            judgeMnMtrlTablePointEq(tmpMn);
                            judgeMnMtrlPoint(tmpMn,
                                    event.getCurrentRow().getString("prod_code"),
                                    event.getCurrentRow().getString("org_code"));
                            DataRow judgeParam = new DataRowImpl();
                            judgeParam.setObject("bs_mn_mtrl", tmpMn);
                            judgeParam.setObject("bs_mn_opts", tmpOpts);
                            // The cross check of material against options runs before the inserts
                            // below.
                            bsService.judgeMnMtrlWithMnOpts(judgeParam);

                            masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
                            masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
                            // Generated rows are added to the tables that go to bsCrtMtrllocForSmt
                            // at 462. Those tables therefore hold every material row created in
                            // this event.
                            dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
                            dsOptsForMtrlloc.addRows(tmpOpts.getRows());
                        }else{
                            DataTable tmpSideMn = dataRow.getObject("tmp_side_mn", DataTable.class);
                            DataTable tmpSideOpts = dataRow.getObject("tmp_side_opts", DataTable.class);
                            DataTable tmpMn = new DataTable();
                            DataTable tmpOpts = new DataTable();
                            Map<Long, Long> needChangeMnSeq = new HashMap<>(16);

                            // Only rows of the requested board side are kept, and their seq values
                            // are renumbered from 1. The new numbers follow the key order of the
                            // HashMap built by groupingBy, not the old seq order.
                            List<DataRowImpl> tmpSideMnList = tmpSideMn.stream().filter(row -> bomSide == row.getInt("bom_side")).collect(Collectors.toList());
                            Map<Long, List<DataRowImpl>> seqRowEqBomSideMap = tmpSideMnList.stream().collect(Collectors.groupingBy(row -> row.getLong("seq")));
                            Set<Long> seqKeys = seqRowEqBomSideMap.keySet();
                            long mnSeq = 1L;
                            for(Long seqKey : seqKeys) {
                                needChangeMnSeq.put(seqKey, mnSeq++);
                            }
                            // Options are kept only for seq values that survived the side filter.
                            // They are renumbered through the same map, so each option still
                            // points to its material row.
                            List<DataRowImpl> tmpSideOptsList = tmpSideOpts.stream().filter(row -> seqKeys.contains(row.getLong("seq"))).collect(Collectors.toList());
                            tmpSideMnList.forEach(row -> {
                                row.setInt("mn_src_type", 2);
                                row.setString("not_merge", "n");
                                row.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                                row.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                                row.setLong("seq", needChangeMnSeq.get(row.getLong("seq")));
                            });
                            tmpSideOptsList.forEach(row -> {
                                row.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                                row.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                                row.setLong("seq", needChangeMnSeq.get(row.getLong("seq")));
                            });
                            tmpMn.addRows(tmpSideMnList);
                            tmpOpts.addRows(tmpSideOptsList);
                            if(1 == moType || 2 == moType) {
                                DataRow params = DataRowImpl.create();
                                params.setString("prod_code", prodCode);
                                params.setObject("bs_mn_mtrl", tmpMn);
                                params.setInt("mo_type", moType);
                                bsService.judeMoTyeToBsMnMtrl(params);
                            }
                            this.setFlDayForTmpMn(event.getCurrentRow(), tmpMn);
                            this.judgeMnMtrlTablePointEq(tmpMn);
                            this.judgeMnMtrlPoint(tmpMn,
                                    event.getCurrentRow().getString("prod_code"),
                                    event.getCurrentRow().getString("org_code"));
                            DataRow judgeParam = new DataRowImpl();
                            judgeParam.setObject("bs_mn_mtrl", tmpMn);
                            judgeParam.setObject("bs_mn_opts", tmpOpts);
                            bsService.judgeMnMtrlWithMnOpts(judgeParam);

                            masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
                            masterDaoHelper.insertTable("bs_mn_opts", tmpOpts);
                            dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
                            dsOptsForMtrlloc.addRows(tmpOpts.getRows());
                        }
                    }

                    // When the plan is at status 2 and a single side is requested, that side's
                    // material and options are copied from bs_wplan_mn_mtrl and
                    // bs_wplan_mn_mtrl_opts instead of being generated. Status 0 and status 2
                    // cannot both hold, so at most one of the two plan branches runs.
                    if((2 == dsWplanDt.getInt("wplan_stat")) && (0 != bomSide)) {
                        String tmpSideMnSql = "select bs_wplan_mn_mtrl.* \n" +
                                "from bs_wplan_mn_mtrl \n" +
                                "where org_code=:org_code \n" +
                                "and wplan_code=:wplan_code \n" +
                                "and bom_side=:bom_side";
                        String tmpSideMnOptsSql = " select bs_wplan_mn_mtrl_opts.* \n" +
                                "from bs_wplan_mn_mtrl_opts \n" +
                                "where org_code=:org_code \n" +
                                "and wplan_code=:wplan_code \n" +
                                "and exists(select bs_wplan_mn_mtrl.* \n" +
                                "from bs_wplan_mn_mtrl \n" +
                                "where bs_wplan_mn_mtrl_opts.org_code=bs_wplan_mn_mtrl.org_code \n" +
                                "and bs_wplan_mn_mtrl_opts.wplan_code=bs_wplan_mn_mtrl.wplan_code \n" +
                                "and bs_wplan_mn_mtrl_opts.seq=bs_wplan_mn_mtrl.seq \n" +
                                "and bs_wplan_mn_mtrl.bom_side=:bom_side)";
                        DataRow sideParam = DataRowImpl.create();
                        sideParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                        sideParam.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                        sideParam.setInt("bom_side", bomSide);
                        DataTable tmpSideMn = masterDaoHelper.select(tmpSideMnSql, sideParam);
                        DataTable tmpSideMnOpts = masterDaoHelper.select(tmpSideMnOptsSql, sideParam);
                        Map<Long, Long> needChangeMnSeq = new HashMap<>(16);
                        // Here the side filter is done in SQL. The options query uses the same
                        // bom_side in its exists clause, so every option seq has an entry in
                        // needChangeMnSeq.
                        Map<Long, List<DataRowImpl>> seqRowEqBomSideMap = tmpSideMn.stream().collect(Collectors.groupingBy(row -> row.getLong("seq")));
                        Set<Long> seqKeys = seqRowEqBomSideMap.keySet();
                        long mnSeq = 1L;
                        for(Long seqKey : seqKeys) {
                            needChangeMnSeq.put(seqKey, mnSeq++);
                        }
                        // The rows come straight from the plan tables, so org_code and mn_code are
                        // overwritten with this MO before the insert.
                        tmpSideMn.stream().forEach(row -> {
                            row.setString("org_code", orgCode);
                            row.setString("mn_code", event.getCurrentRow().getString("mo_code"));
                            row.setInt("mn_src_type", 2);
                            row.setString("not_merge", "n");
                            row.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                            row.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                            row.setLong("seq", needChangeMnSeq.get(row.getLong("seq")));
                        });
                        tmpSideMnOpts.stream().forEach(row -> {
                            row.setString("mn_code", event.getCurrentRow().getString("mo_code"));
                            row.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                            row.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                            row.setLong("seq", needChangeMnSeq.get(row.getLong("seq")));
                        });
                        if(1 == moType || 2 == moType) {
                            DataRow params = DataRowImpl.create();
                            params.setString("prod_code", prodCode);
                            params.setObject("bs_mn_mtrl", tmpSideMn);
                            params.setInt("mo_type", moType);
                            bsService.judeMoTyeToBsMnMtrl(params);
                        }
                        this.setFlDayForTmpMn(event.getCurrentRow(), tmpSideMn);
                        this.judgeMnMtrlTablePointEq(tmpSideMn);
                        this.judgeMnMtrlPoint(tmpSideMn,
                                event.getCurrentRow().getString("prod_code"),
                                event.getCurrentRow().getString("org_code"));
                        DataRow judgeParam = new DataRowImpl();
                        judgeParam.setObject("bs_mn_mtrl", tmpSideMn);
                        judgeParam.setObject("bs_mn_opts", tmpSideMnOpts);
                        bsService.judgeMnMtrlWithMnOpts(judgeParam);
                        masterDaoHelper.insertTable("bs_mn_mtrl", tmpSideMn);
                        masterDaoHelper.insertTable("bs_mn_opts", tmpSideMnOpts);
                        dsMnMtrlForMtrlloc.addRows(tmpSideMn.getRows());
                        dsOptsForMtrlloc.addRows(tmpSideMnOpts.getRows());
                    }
                }
                // Material is generated from the product only when there is neither a plan nor
                // material supplied on the row.
                if(event.getCurrentRow().notExistsOrIsEmpty("wplan_code")
                        && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {
                    DataRow createDataRow = this.createData(event.getCurrentRow());
                    DataTable bsMnMtrl = createDataRow.getObject("bs_mn_mtrl", DataTable.class);
                    DataTable bsMnOpts = createDataRow.getObject("bs_mn_opts", DataTable.class);
                    for(int i = 0; i < bsMnMtrl.size(); i++) {
                        bsMnMtrl.get(i).setString("mn_code", moCode);
                        bsMnMtrl.get(i).setString("org_code", orgCode);
                        bsMnMtrl.get(i).setString("global_id", uuidHelper.next());
                        bsMnMtrl.get(i).setString("not_merge", "n");
                    }
                    // As at 98, an empty result fails only for mo_type 0.
                    if(bsMnMtrl.isEmpty() && 0 == event.getCurrentRow().getInt("mo_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
                    }
                    // The second condition always holds here because of 241. So the else branch
                    // runs exactly when createData returned no material.
                    if (bsMnMtrl.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_mtrl")) {
                        if (1 == moType || 2 == moType) {
                            DataRow params = DataRowImpl.create();
                            params.setString("prod_code", prodCode);
                            params.setObject("bs_mn_mtrl", bsMnMtrl);
                            params.setInt("mo_type", moType);
                            bsService.judeMoTyeToBsMnMtrl(params);
                        }
                        judgeMnMtrlTablePointEq(bsMnMtrl);
                        judgeMnMtrlPoint(bsMnMtrl,
                                event.getCurrentRow().getString("prod_code"),
                                event.getCurrentRow().getString("org_code"));
                        DataRow judgeParam = new DataRowImpl();
                        judgeParam.setObject("bs_mn_mtrl", bsMnMtrl);
                        judgeParam.setObject("bs_mn_opts", bsMnOpts);
                        bsService.judgeMnMtrlWithMnOpts(judgeParam);

                        masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
                        dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
                    } else {
                        if (1 == moType || 2 == moType) {
                            DataRow params = DataRowImpl.create();
                            params.setString("prod_code", prodCode);
                            params.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                            params.setInt("mo_type", moType);
                            bsService.judeMoTyeToBsMnMtrl(params);
                        }
                    }
                    // Options are inserted only when createData returned some and the row carried
                    // none.
                    if (bsMnOpts.isNotEmpty() && event.getCurrentRow().notExistsOrIsEmpty("bs_mn_opts")) {
                        masterDaoHelper.insertTable("bs_mn_opts", bsMnOpts);
                        dsOptsForMtrlloc.addRows(bsMnOpts.getRows());
                    }
                }

                //读取线体物料上料来源
                String bsPlSmtSql = "select smt_mtrlloc_src \n" +
                        "from bs_pl_smt \n" +
                        "where org_code = :org_code \n" +
                        "and pl_code = :pl_code ";
                DataRow bsPlSmtParam = DataRowImpl.create();
                bsPlSmtParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                bsPlSmtParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                DataRow bsPlSmtRow = masterDaoHelper.selectOne(bsPlSmtSql, bsPlSmtParam);
                //线体上料来源为1时，is_prochk设为y
                String isProchk = "n";
                // If the line has no bs_pl_smt row, it counts as a source other than 1, so
                // is_prochk stays n.
                if(bsPlSmtRow != null && 1 == bsPlSmtRow.getInt("smt_mtrlloc_src")) {
                    isProchk = "y";
                }
                event.getCurrentRow().setString("is_prochk", isProchk);
                // prochk_by and prochk_date are set only for y. For n they keep whatever the row
                // already had.
                if("y".equals(isProchk)) {
                    event.getCurrentRow().setString("prochk_by", requestHelper.getUser().getUserCode());
                    event.getCurrentRow().setDate("prochk_date", masterDaoHelper.getServerDateTime());
                }
                //新增到bs_mo_sched
                DataRow schedParam = DataRowImpl.create();
                schedParam.setString("org_code", orgCode);
                schedParam.setString("mo_code", moCode);
                schedParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                schedParam.setDate("pbdate", event.getCurrentRow().getDate("init_pbdate"));
                schedParam.setDate("pedate", event.getCurrentRow().getDate("init_pedate"));
                schedParam.setNumeric("person_num", BigDecimal.ZERO);
                schedParam.setString("is_slock", "n");
                // cal_res_type 1 takes std_cy from the row. Any other value reads it through
                // getMoCyForDiscrete by product, phase and route.
                if(1 == event.getCurrentRow().getInt("cal_res_type")) {
                    schedParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                } else {
                    DataRow param = DataRowImpl.create();
                    param.setString("org_code", orgCode);
                    param.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    param.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    param.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    DataRow stdCyRow = bsService.getMoCyForDiscrete(param);
                    schedParam.setNumeric("std_cy", stdCyRow.getNumeric("std_cy"));
                }
                masterDaoHelper.insertTable("bs_mo_sched", schedParam);
                // joined_board is checked against the bounds 0 and 500. The second check at 335
                // runs only when phase parameter mesp0093 is 0 or the line's loading source is 1.
                checkHelper.checkNumberDataRow(event.getCurrentRow(), "joined_board",
                        34817L, BigDecimal.ZERO,
                        new BigDecimal(500));
                int mesp0093Value = bsPhasePrmService.getInt(orgCode, event.getCurrentRow().getString("phase_code"), "mesp0093", false);
                if(0 == mesp0093Value
                        || (bsPlSmtRow != null && 1 == bsPlSmtRow.getInt("smt_mtrlloc_src"))) {
                    checkHelper.checkNumberDataRow(event.getCurrentRow(), "joined_board",
                            98305L, BigDecimal.ZERO,
                            new BigDecimal(500));
                }
                DataRow moSmtParam = DataRowImpl.create();
                moSmtParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                moSmtParam.setString("mo_code", event.getCurrentRow().getString("mo_code"));
                moSmtParam.setInt("bom_side", event.getCurrentRow().getInt("bom_side"));
                moSmtParam.setNumeric("joined_board", event.getCurrentRow().getNumeric("joined_board"));
                moSmtParam.setInt("joined_type", event.getCurrentRow().getInt("joined_type"));
                moSmtParam.setInt("joined_mult", event.getCurrentRow().getInt("joined_mult"));
                moSmtParam.setInt("t_qty_type", event.getCurrentRow().getInt("t_qty_type"));
                moSmtParam.setInt("twoway_whole_type", event.getCurrentRow().getInt("twoway_whole_type"));
                moSmtParam.setInt("lbstat_type", event.getCurrentRow().getInt("lbstat_type"));
                moSmtParam.setString("remark", event.getCurrentRow().getString("remark"));
                // bs_mo_smt is written before the bom_side query at 660, so that query also sees
                // this MO's side.
                masterDaoHelper.insertTable("bs_mo_smt", moSmtParam);
                //查询工单用料
                String mnMtrlSql = "select bs_mn_mtrl.* \n" +
                        "from bs_mn_mtrl \n" +
                        "where org_code = :org_code \n" +
                        "and mn_code = :mn_code ";
                DataRow mnMtrlParam = DataRowImpl.create();
                mnMtrlParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                mnMtrlParam.setString("mn_code", event.getCurrentRow().getString("mo_code"));
                // Material is read back from the table, so the check covers every material row
                // stored for this MO, not only the rows handled above.
                DataTable bsMnMtrlTable = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
                DataRow checkParam = DataRowImpl.create();
                checkParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                checkParam.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                checkParam.setObject("bs_mn_mtrl", bsMnMtrlTable);
                this.checkMnMtrlIsPcbOrIsPcbTnQtyIsZore(checkParam);
                if("y".equals(event.getCurrentRow().getString("is_complex_mo"))) {
                    DataRow params = DataRowImpl.create();
                    params.setString("org_code", orgCode);
                    params.setString("mo_code", moCode);
                    params.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    params.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                    params.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                    params.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                    params.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    params.setInt("mo_type", event.getCurrentRow().getInt("mo_type"));
                    params.setInt("bom_side", event.getCurrentRow().getInt("bom_side"));
                    params.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                    this.isComplexMo(params);
                }

                DataRow moProdParam = DataRowImpl.create();
                moProdParam.setString("org_code", orgCode);
                moProdParam.setString("mo_code", moCode);
                moProdParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                // A missing std_cy becomes 0 for bs_mo_prog, while bs_mo_sched at 318 takes the
                // row value as it is.
                if(event.getCurrentRow().notExistsOrIsEmpty("std_cy")) {
                    moProdParam.setNumeric("std_cy", BigDecimal.ZERO);
                }else {
                    moProdParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                }
                DataRow seqParam = DataRowImpl.create();
                seqParam.setString("org_code", orgCode);
                seqParam.setString("mo_code", moCode);
                // The seq chosen here is also passed as aseq to bsCrtMoPrewk at 410.
                moProdParam.setLong("seq", this.getMaxSql("bs_mo_prog", new String[]{"org_code", "mo_code"}, seqParam));
                moProdParam.setNumeric("t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("top_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("bot_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("one_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("two_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("scrap_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("ld_dpart", BigDecimal.ZERO);
                moProdParam.setNumeric("od_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_top_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_bot_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_one_t_qty", BigDecimal.ZERO);
                moProdParam.setNumeric("od_two_t_qty", BigDecimal.ZERO);
                masterDaoHelper.insertTable("bs_mo_prog", moProdParam);
                //工单工序资源配置表
                DataRow bsCrtMoPrewkParam = DataRowImpl.create();
                bsCrtMoPrewkParam.setString("aorg_code", moProdParam.getString("org_code"));
                bsCrtMoPrewkParam.setString("amo_code", moProdParam.getString("mo_code"));
                bsCrtMoPrewkParam.setLong("aseq", moProdParam.getLong("seq"));
                bsCrtMoPrewkParam.setInt("abom_side", event.getCurrentRow().getInt("bom_side"));
                bsService.bsCrtMoPrewk(bsCrtMoPrewkParam);
                DataTable dsMtool = new DataTable();
                // Tools are generated only when the row carries no bs_wpmtool_dt. When it does
                // carry it, dsMtool stays empty and every process gets wp_mtld_stat 10 at 538.
                if(event.getCurrentRow().notExistsOrIsEmpty("bs_wpmtool_dt")){
                    DataRow mtoolParam = DataRowImpl.create();
                    mtoolParam.setString("org_code", orgCode);
                    mtoolParam.setString("mo_code", moCode);
                    mtoolParam.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    mtoolParam.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                    mtoolParam.setInt("bom_side", event.getCurrentRow().getInt("bom_side"));
                    mtoolParam.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    mtoolParam.setString("tn_flg", "y");
                    DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);
                    if(dsMtoolObject.existsAndNotEmpty("ds_mtool")) {
                        dsMtool = dsMtoolObject.getObject("ds_mtool", DataTable.class);
                        for(int i = 0; i < dsMtool.size(); i++) {
                            DataRow dsMtoolRow = dsMtool.get(i);
                            dsMtoolRow.setString("org_code", orgCode);
                            dsMtoolRow.setString("mo_code", moCode);
                            dsMtoolRow.setString("created_by", requestHelper.getUser().getUserCode());
                            dsMtoolRow.setDate("created_date", masterDaoHelper.getServerDateTime());
                        }
                        masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);
                    }
                }
                DataTable dsPst = new DataTable();
                // Posts work the same way: when bs_mo_mn_post is on the row, dsPst stays empty and
                // every process gets wp_pstld_stat 10 at 550.
                if(event.getCurrentRow().notExistsOrIsEmpty("bs_mo_mn_post")){
                    DataRow postParam = DataRowImpl.create();
                    postParam.setString("org_code", orgCode);
                    postParam.setString("mo_code", moCode);
                    postParam.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                    postParam.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                    postParam.setInt("bom_side", event.getCurrentRow().getInt("bom_side"));
                    postParam.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                    postParam.setString("tn_flg", "y");
                    DataRow dsPstObject = bsService.getMoPostTn(postParam);
                    if(dsPstObject.existsAndNotEmpty("ds_pst")) {
                        dsPst = dsPstObject.getObject("ds_pst", DataTable.class);
                        for(int i = 0; i < dsPst.size(); i++) {
                            DataRow dsPstRow = dsPst.get(i);
                            dsPstRow.setString("org_code", orgCode);
                            dsPstRow.setString("mo_code", moCode);
                        }
                        masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);
                    }
                }
                // Loading positions are created only when the line's loading source is 1. They are
                // built from the material and options collected in memory during this event.
                if("y".equals(isProchk)){
                    DataRow crtMtrllocForSmtParam = DataRowImpl.create();
                    crtMtrllocForSmtParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                    crtMtrllocForSmtParam.setString("mo_code", event.getCurrentRow().getString("mo_code"));
                    crtMtrllocForSmtParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    crtMtrllocForSmtParam.setObject("bs_mn_mtrl", dsMnMtrlForMtrlloc);
                    crtMtrllocForSmtParam.setObject("bs_mn_opts", dsOptsForMtrlloc);
                    DataTable dsMtrlloc = (DataTable) bsService.bsCrtMtrllocForSmt(crtMtrllocForSmtParam).getObject("ds_mtrlloc", DataTable.class);
                    DataRow addMtrllocForSmtParam= DataRowImpl.create();
                    addMtrllocForSmtParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                    addMtrllocForSmtParam.setString("mo_code", event.getCurrentRow().getString("mo_code"));
                    addMtrllocForSmtParam.setObject("ds_mtrlloc", dsMtrlloc);
                    bsService.bsAddMtrllocForSmt(addMtrllocForSmtParam);
                }
                //工单产品工艺流程生成与资源配置表、工单工序
                Params paramsReFreshMoTpForMes = new Params();
                paramsReFreshMoTpForMes.setString("org_code", orgCode);
                paramsReFreshMoTpForMes.setString("mo_code", moCode);
                paramsReFreshMoTpForMes.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                paramsReFreshMoTpForMes.setString("prod_code", event.getCurrentRow().getString("prod_code"));
                paramsReFreshMoTpForMes.setString("cust_code", event.getCurrentRow().getString("cust_code"));
                if(event.getCurrentRow().existsAndNotEmpty("bom_ver")){
                    paramsReFreshMoTpForMes.setString("bom_ver", event.getCurrentRow().getString("bom_ver"));
                }
                if(event.getCurrentRow().existsAndNotEmpty("tp_code")) {
                    paramsReFreshMoTpForMes.setString("tp_code", event.getCurrentRow().getString("tp_code"));
                }
                if(event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
                    paramsReFreshMoTpForMes.setInt("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                }
                DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
                bsService.insertMoWithPsplFstType(event.getCurrentRow());
                DataTable dsWpWu = new DataTable();
                DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
                DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);
                // Each process row is expanded into one row per work unit with the same wp_code.
                // Example: process A with units U1 and U2 gives two rows. Process B with no units
                // gives one row with wu_code "-" and cn 0.
                Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(row -> row.getString("wp_code")));
                Set<String> dsWuKey = dsWuMap.keySet();
                for(int i = 0; i < dsTpWp.size(); i++) {
                    DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
                    if(dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {
                        List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                        for(int j = 0; j < dsWuList.size(); j++) {
                            DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                            String wuCode = dsWuList.get(j).getString("wu_code");
                            int cn = dsWuList.get(j).getInt("cn");
                            // An empty wu_code is stored as "-", the same placeholder used for
                            // processes without units.
                            dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                            dsWpWuRow.setInt("cn", cn);
                            dsWpWu.add(dsWpWuRow);
                        }
                    } else {
                        DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                        String wuCode = "-";
                        int cn = 0;
                        dsWpWuRow.setString("wu_code", wuCode);
                        dsWpWuRow.setInt("cn", cn);
                        dsWpWu.add(dsWpWuRow);
                    }
                }
                DataTable bsMoSchedWpTmpl = new DataTable();
                DataRow getMaxSeqParam = DataRowImpl.create();
                getMaxSeqParam.setString("org_code", orgCode);
                getMaxSeqParam.setString("mo_code", moCode);
                long seqBsMoSchedWp = this.getMaxSql("bs_mo_sched_wp", new String[] {"org_code", "mo_code"}, getMaxSeqParam);
                DataRow getMoProgMaxSeqParam = DataRowImpl.create();
                getMoProgMaxSeqParam.setString("org_code", orgCode);
                getMoProgMaxSeqParam.setString("mo_code", moCode);
                long seqBsMoProgWp = this.getMaxSql("bs_mo_prog_wp", new String[] {"org_code", "mo_code"}, getMoProgMaxSeqParam);
                for(int i = 0; i < dsWpWu.size(); i++) {
                    DataRow dsWpWuRow = dsWpWu.get(i);
                    DataRow bsMoProdWpParam = DataRowImpl.create();
                    bsMoProdWpParam.setString("org_code", orgCode);
                    bsMoProdWpParam.setString("mo_code", moCode);
                    bsMoProdWpParam.setLong("seq", ++seqBsMoProgWp);
                    bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                    bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                    // include_pos 1 gives wp_ld_stat 0. Any other value gives 10.
                    if(1 == event.getCurrentRow().getInt("include_pos")){
                        bsMoProdWpParam.setInt("wp_ld_stat", 0);
                    } else {
                        bsMoProdWpParam.setInt("wp_ld_stat", 10);
                    }
                    if(dsMtool.isEmpty()){
                        bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                    } else {
                        DataTable dsSubMtool = new DataTable();
                        // wp_mtld_stat is 0 only when some tool row has this process's wp_code.
                        List<DataRowImpl> subMtoolList = dsMtool.stream().filter(row -> dsWpWuRow.getString("wp_code").equals(row.getString("wp_code"))).collect(Collectors.toList());
                        dsSubMtool.addRows(subMtoolList);
                        if(dsSubMtool.isNotEmpty()){
                            bsMoProdWpParam.setInt("wp_mtld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                        }
                    }
                    if(dsPst.isEmpty()){
                        bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                    } else {
                        DataTable dsSubPst = new DataTable();
                        List<DataRowImpl> subPstList = dsPst.stream().filter(row -> dsWpWuRow.getString("wp_code").equals(row.getString("wp_code"))).collect(Collectors.toList());
                        dsSubPst.addRows(subPstList);
                        if(dsSubPst.isNotEmpty()){
                            bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                        }
                    }
                    if(1 == event.getCurrentRow().getInt("cal_res_type")){
                        bsMoProdWpParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
                    } else {
                        DataRow rowParam = DataRowImpl.create();
                        rowParam.setString("aorg_code", event.getCurrentRow().getString("org_code"));
                        if(event.getCurrentRow().existsAndNotEmpty("pl_code")) {
                            rowParam.setString("apl_code", event.getCurrentRow().getString("pl_code"));
                        }
                        if(event.getCurrentRow().existsAndNotEmpty("cy_num")) {
                            rowParam.setNumeric("acy_num", event.getCurrentRow().getNumeric("cy_num"));
                        }
                        rowParam.setString("aprod_code", event.getCurrentRow().getString("prod_code"));
                        rowParam.setString("aphase_code", event.getCurrentRow().getString("phase_code"));
                        // The standard cycle is always looked up with side 0 here, whatever
                        // bom_side the MO has.
                        rowParam.setInt("abom_side", 0);
                        rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
                        rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));
                        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                        // 根据工序中是否做异常工序(n)判断设置什么标示位
                        if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                            if(stdCyDataTable.isEmpty()) {
                                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2399", prodCode, dsWpWuRow.getString("wu_code")));
                            } else {
                                bsMoProdWpParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
                            }
                        }else {
                            bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                        }
                    }
                    bsMoProdWpParam.setInt("wp_stat", 1);
                    bsMoProdWpParam.setString("is_cancel", "n");
                    bsMoProdWpParam.setNumeric("wp_tqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_psqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_fpsqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_ngqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_scqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_rwqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_mjqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_flqty", BigDecimal.ZERO);
                    bsMoProdWpParam.setNumeric("wp_clqty", BigDecimal.ZERO);
                    masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProdWpParam);
                    BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
                    // Only processes with is_ngdeal_wp n get a bs_mo_sched_wp row.
                    if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                        DataRowImpl bsMoSchedWpParam = new DataRowImpl();
                        bsMoSchedWpParam.setString("org_code", orgCode);
                        bsMoSchedWpParam.setString("mo_code", moCode);
                        // The schedule seq is taken before it is incremented, so the first row
                        // gets the value getMaxSql returned. The progress seq at 529 is
                        // incremented first. Marked rows keep the seq given here even though they
                        // are inserted later, at 648.
                        bsMoSchedWpParam.setLong("seq", seqBsMoSchedWp++);
                        bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                        bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                        //如果工序多行 需要按比例设置 多行值为-1
                        if(dsWpWuRow.getInt("cn") > 1) {
                            bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
                        } else {
                            bsMoSchedWpParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                        }
                        bsMoSchedWpParam.setDate("wp_pbdate", event.getCurrentRow().getDate("init_pbdate"));
                        bsMoSchedWpParam.setDate("wp_pedate", event.getCurrentRow().getDate("init_pedate"));
                        bsMoSchedWpParam.setNumeric("std_cy", stdCy);
                        bsMoSchedWpParam.setString("is_cancel", "n");
                        bsMoSchedWpTmpl.add(bsMoSchedWpParam);
                        if(NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                            masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                        }
                    }
                }
                // Only the rows marked -1 are picked up again. Rows already inserted at 622 are
                // not touched here.
                List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(row -> NumberUtils.equal(new BigDecimal(-1), row.getNumeric("p_qty"))).collect(Collectors.toList());
                DataTable bsMoSchedWpFinal = new DataTable();
                // Grouping by mo_tpwp_id keeps each split inside one process. Each group's shares
                // add up to the full p_qty of the MO.
                Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(row -> row.getString("mo_tpwp_id")));
                Set<String> moTpWpIdKey = moTpWpId.keySet();
                for(String key : moTpWpIdKey) {
                    List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
                    // Sorting by wu_code fixes which work unit gets the remainder, so the same
                    // units always split the same way.
                    moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(row -> row.getString("wu_code"))).collect(Collectors.toList());
                    BigDecimal sumStdCy = moTpWpIdList.stream().map(row -> row.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal otherSumPqty = BigDecimal.ZERO;
                    for(int i = 0; i < moTpWpIdList.size(); i++) {
                        // The last row in wu_code order takes p_qty minus the sum of the earlier
                        // shares. So the shares always add up to p_qty exactly, even though each
                        // earlier share was rounded down.
                        if(i == moTpWpIdList.size() - 1) {
                            moTpWpIdList.get(i).setNumeric("p_qty", NumberUtils.subtract(event.getCurrentRow().getNumeric("p_qty"), otherSumPqty));
                        } else {
                            // Splits the MO quantity over the work units of one process in
                            // proportion to their std_cy, cutting each share down to the scale of
                            // ColumnDescDef.INT. Example: p_qty 100 over std_cy 2, 3 and 5 gives a
                            // factor of 100 / 10 = 10 and shares of 20 and 30. The last unit then
                            // takes 100 - 50 = 50. The exact factor depends on NumberUtils.divide.
                            BigDecimal tmpl = NumberUtils.divide(event.getCurrentRow().getNumeric("p_qty"), sumStdCy);
                            BigDecimal moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl)
                                    .setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
                            otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
                        }
                    }
                    bsMoSchedWpFinal.addRows(moTpWpIdList);
                }
                masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);
                if(event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    // A double-sided MO (bom_side 0) sets the plan straight to status 1, passing 0
                    // as the old status.
                    if(0 == event.getCurrentRow().getInt("bom_side")) {
                        //更新代工计划
                        DataRow wplanParam = DataRowImpl.create();
                        wplanParam.setInt("wplan_stat", 1);
                        wplanParam.setObject("old_wplan_stat", 0);
                        wplanParam.setObject("old_org_code", event.getCurrentRow().getString("org_code"));
                        wplanParam.setObject("old_wplan_code", event.getCurrentRow().getString("wplan_code"));
                        masterDaoHelper.updateTable("bs_wplan", wplanParam);
                    } else {
                        //按已生成工单的板面更新代工计划状态
                        String bomSideSql = "select bs_mo_smt.bom_side \n" +
                                "from bs_mo \n" +
                                "left join bs_mo_smt on bs_mo.org_code=bs_mo_smt.org_code and bs_mo.mo_code=bs_mo_smt.mo_code \n" +
                                "where bs_mo.org_code=:org_code \n" +
                                "and bs_mo.wplan_code=:wplan_code \n" +
                                "and bs_mo.phase_Code=:phase_code \n" +
                                "group by bs_mo_smt.bom_side";
                        DataRow bomSideParam = DataRowImpl.create();
                        bomSideParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                        bomSideParam.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                        bomSideParam.setString("phase_code", event.getCurrentRow().getString("phase_code"));
                        DataTable dsBomSide = masterDaoHelper.select(bomSideSql, bomSideParam);
                        //标准单身检查
                        DataRow wplanRowParam = DataRowImpl.create();
                        wplanRowParam.setString("model_code", "bs_wplan");
                        wplanRowParam.setLong("check_type", 1L);
                        wplanRowParam.setString("org_code", event.getCurrentRow().getString("org_code"));
                        wplanRowParam.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                        DataRow wpalnRow = checkHelper.checkData(wplanRowParam);
                        Map<Integer, List<DataRowImpl>> bomSideMap = dsBomSide.stream().collect(Collectors.groupingBy(row -> row.getInt("bom_side")));
                        Set<Integer> bomSideKeys = bomSideMap.keySet();
                        // The plan counts as complete (status 1) once its MOs for this phase
                        // include side 0, or both side 1 and side 2. Otherwise it gets status 2.
                        // Example: sides {1} give 2, and sides {1, 2} give 1.
                        boolean bomSideJude = bomSideKeys.contains(0) || (bomSideKeys.contains(1) && bomSideKeys.contains(2));
                        DataRow wplanParam = DataRowImpl.create();
                        // The previous status comes from the plan row read through
                        // checkHelper.checkData.
                        wplanParam.setObject("old_wplan_stat", wpalnRow.getInt("wplan_stat"));
                        wplanParam.setObject("old_org_code", event.getCurrentRow().getString("org_code"));
                        wplanParam.setObject("old_wplan_code", event.getCurrentRow().getString("wplan_code"));
                        if(bomSideJude) {
                            wplanParam.setInt("wplan_stat", 1);
                        }else {
                            wplanParam.setInt("wplan_stat", 2);
                        }
                        masterDaoHelper.updateTable("bs_wplan", wplanParam);
                    }
                }
                DataRow judgeParam = DataRowImpl.create();
                judgeParam.setString("org_code", orgCode);
                judgeParam.setString("mn_code", moCode);
                // Material and options are read back after all inserts, so the final cross check
                // and importVerification13 see everything stored for this MO.
                String mnOptsSql = bsMoService.getMnOptsSql() +
                        "where bs_mn_opts.org_code = :org_code  \n" +
                        "and bs_mn_opts.mn_code = :mn_code";
                DataTable dsMnOpts = masterDaoHelper.select(mnOptsSql, judgeParam);
                DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, judgeParam);
                DataRow judgeMnMtrlWithMnOpts = DataRowImpl.create();
                judgeMnMtrlWithMnOpts.setObject("bs_mn_mtrl", dsMnMtrl);
                judgeMnMtrlWithMnOpts.setObject("bs_mn_opts", dsMnOpts);
                bsService.judgeMnMtrlWithMnOpts(judgeMnMtrlWithMnOpts);
                String mnMtrlJudgeSql = "select bs_mn_mtrl.*,  \n" +
                        "bs_mtrl.mtrl_name, \n" +
                        "bs_mtrl.mtrl_desc, \n" +
                        "bs_mtrl.mtrl_spcl, \n" +
                        "bs_mtrl.mtrl_lev, \n" +
                        "bs_mtrl.munit, \n" +
                        "bs_mtrl.is_use_sku, \n" +
                        "bs_mtrl.is_bomver_ctrl, \n" +
                        "bs_mtrl.mg_type, \n" +
                        "bs_mtrl.is_led \n" +
                        "from bs_mn_mtrl  \n" +
                        "left join bs_mtrl on  bs_mn_mtrl.org_code = bs_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
                        "where bs_mn_mtrl.org_code = :org_code  \n" +
                        "and bs_mn_mtrl.mn_code = :mn_code  ";
                DataTable dsMnMtrljudge = masterDaoHelper.select(mnMtrlJudgeSql, judgeParam);
                if(dsMnMtrljudge.isNotEmpty()) {
                    bsService.importVerification13(dsMnMtrljudge, "n");
                }
                //日志
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("org_code"));
                bsLogDto.getBody().setString("evt_code", "EVT_BS00016");
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("mo_code"));
                bsLogDto.getBody().setInt("doc_src_type", 3);
                DataRow dataLog = DataRowImpl.create();
                // The log copies the whole current row except the internal _update_type_ key.
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                bsLogDto.add("bs_mo").addAll(dataLog);
                // The plan entry in the log always records a change from status 0 to 1, whichever
                // branch above ran.
                if(event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                    DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
                    otherWpalnRow.setObject("wplan_stat", 1);
                    otherWpalnRow.setObject("old_wplan_stat", 0);
                }
                bsService.insertBsDocLog(bsLogDto);
                bsService.saveBsMoTpwpAttrForMo(event.getCurrentRow());
            }
            if("update".equals(event.getUpdateType())) {
                DataRow moSmtRow = new DataRowImpl();
                moSmtRow.addAll(event.getCurrentRow());
                moSmtRow.remove("old_bom_side");
                masterDaoHelper.updateTable("bs_mo_smt", moSmtRow);
                //加载库房
                String mnStoreSql = "select 1 \n" +
                        "from bs_mn_store \n" +
                        "where org_code = :org_code \n" +
                        "and mn_code = :mn_code";
                DataRow mnStoreParam = DataRowImpl.create();
                mnStoreParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                mnStoreParam.setString("mn_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                // On update, store rows are checked in the database rather than on the current
                // row.
                if(!masterDaoHelper.hasData(mnStoreSql, mnStoreParam)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
                }
                // A pl_code present on the current row is treated as a line change.
                boolean plCodeRealChange = event.getCurrentRow().existsAndNotEmpty("pl_code");
                if(plCodeRealChange) {
                    Params changePlCodeParam = new Params();
                    changePlCodeParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    changePlCodeParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    changePlCodeParam.setString("old_pl_code", event.getCurrentRow().getString("old_pl_code"));
                    changePlCodeParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    changePlCodeParam.setDate("pbdate", DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                    changePlCodeParam.setDate("pedate", DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                    DataRow plParam = DataRowImpl.create();
                    plParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    plParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
                    DataRow plDt = this.getPlDt(plParam);
                    // Only lines with pl_type 1 keep a person count. Other lines use 0, both for
                    // the schedule and for the cycle lookup at 790.
                    if(1 == plDt.getInt("pl_type")) {
                        if(event.getCurrentRow().existsAndNotEmpty("person_num")) {
                            changePlCodeParam.setNumeric("person_num", event.getCurrentRow().getNumeric("person_num"));
                        } else {
                            changePlCodeParam.setNumeric("person_num", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                        }
                    } else {
                        changePlCodeParam.setNumeric("person_num", BigDecimal.ZERO);
                    }
                    changePlCodeParam.setString("is_slock", "n");
                    DataRow rowParam = DataRowImpl.create();
                    rowParam.setString("aorg_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    rowParam.setString("apl_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                    rowParam.setString("aprod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    rowParam.setString("aphase_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                    rowParam.setInt("abom_side", DataRowUtils.getIntOrOld(event.getCurrentRow(), "bom_side"));
                    if(1 == plDt.getInt("pl_type")) {
                        rowParam.setNumeric("acy_num", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                    }else {
                        rowParam.setNumeric("acy_num", BigDecimal.ZERO);
                    }
                    DataTable stdCyTable = bsService.bsGetStdCyDataSet(rowParam);
                    // The first standard cycle row is used, so the lookup must return at least one
                    // row.
                    changePlCodeParam.setNumeric("std_cy", stdCyTable.get(0).getNumeric("std_cy"));
                    bsService.updatePlCode(changePlCodeParam);
                    bsService.changePlCodeForMoSched(changePlCodeParam);
                }
                // A route change is handled only when both tp_code and old_tp_code are present.
                // bs_mo_tp and bs_mo_tpstru are deleted for the old route only. The other tables
                // lose every row of this MO and are rebuilt below.
                if(event.getCurrentRow().existsAndNotEmpty("tp_code") && event.getCurrentRow().existsAndNotEmpty("old_tp_code")) {
                    String moTpSql = "delete from bs_mo_tp where org_code = :org_code and mo_code = :mo_code and tp_code = :tp_code";
                    String moTpStruSql = "delete from bs_mo_tpstru where org_code = :org_code and mo_code = :mo_code and tp_code = :tp_code";
                    String moLbStdAccSql = "delete from bs_mo_lb_stdacc where org_code = :org_code and mo_code = :mo_code ";
                    String moTpWpSql = "delete from bs_mo_tpwp where org_code = :org_code and mo_code = :mo_code ";
                    String moMnMtoolSql = "delete from bs_mo_mn_mtool where org_code = :org_code and mo_code = :mo_code ";
                    String moMnPostSql = "delete from bs_mo_mn_post where org_code = :org_code and mo_code = :mo_code ";
                    String moSchedWpSql = "delete from bs_mo_sched_wp where org_code = :org_code and mo_code = :mo_code ";
                    String moProgWpSql = "delete from bs_mo_prog_wp where org_code = :org_code and mo_code = :mo_code ";
                    DataRow delParam = DataRowImpl.create();
                    delParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    delParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    delParam.setString("tp_code", event.getCurrentRow().getString("old_tp_code"));
                    masterDaoHelper.update(moTpSql, delParam);
                    masterDaoHelper.update(moTpStruSql, delParam);
                    masterDaoHelper.update(moLbStdAccSql, delParam);
                    masterDaoHelper.update(moTpWpSql, delParam);
                    masterDaoHelper.update(moMnMtoolSql, delParam);
                    masterDaoHelper.update(moMnPostSql, delParam);
                    masterDaoHelper.update(moSchedWpSql, delParam);
                    masterDaoHelper.update(moProgWpSql, delParam);
                    DataTable dsMtool = new DataTable();
                    DataRow mtoolParam = DataRowImpl.create();
                    mtoolParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    mtoolParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    mtoolParam.setString("prod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    mtoolParam.setString("bom_ver", DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    mtoolParam.setString("tp_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    mtoolParam.setString("tn_flg", "y");
                    // Tools are fetched with bom_side 0, while posts at 845 use the MO's own
                    // bom_side.
                    mtoolParam.setInt("bom_side", 0);
                    DataRow dsMtoolObject = bsService.getMoMtoolTn(mtoolParam);
                    if (dsMtoolObject.existsAndNotEmpty("ds_mtool")) {
                        dsMtool = dsMtoolObject.getObject("ds_mtool", DataTable.class);
                        for (int i = 0; i < dsMtool.size(); i++) {
                            DataRow dsMtoolRow = dsMtool.get(i);
                            dsMtoolRow.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            dsMtoolRow.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                            dsMtoolRow.setString("created_by", requestHelper.getUser().getUserCode());
                            dsMtoolRow.setDate("created_date", masterDaoHelper.getServerDateTime());
                        }
                        masterDaoHelper.insertTable("bs_mo_mn_mtool", dsMtool);
                    }
                    DataTable dsPst = new DataTable();
                    DataRow postParam = DataRowImpl.create();
                    postParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    postParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    postParam.setString("prod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    postParam.setString("bom_ver", DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    postParam.setInt("bom_side", DataRowUtils.getIntOrOld(event.getCurrentRow(), "bom_side"));
                    postParam.setString("tp_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    postParam.setString("tn_flg", "y");
                    DataRow dsPstObject = bsService.getMoPostTn(postParam);
                    if (dsPstObject.existsAndNotEmpty("ds_pst")) {
                        dsPst = dsPstObject.getObject("ds_pst", DataTable.class);
                        for (int i = 0; i < dsPst.size(); i++) {
                            DataRow dsPstRow = dsPst.get(i);
                            dsPstRow.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            dsPstRow.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        }
                        masterDaoHelper.insertTable("bs_mo_mn_post", dsPst);
                    }
                    //工单产品工艺流程生成
                    DataTable reFeshBsMoTp = new DataTable();

                    //工单产品流程配置资源表（工单模板）
                    Params paramsReFreshMoTpForMes = new Params();
                    paramsReFreshMoTpForMes.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    paramsReFreshMoTpForMes.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    paramsReFreshMoTpForMes.setString("phase_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                    paramsReFreshMoTpForMes.setString("prod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                    paramsReFreshMoTpForMes.setString("cust_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "cust_code"));
                    paramsReFreshMoTpForMes.setString("bom_ver", DataRowUtils.getStringOrOld(event.getCurrentRow(), "bom_ver"));
                    paramsReFreshMoTpForMes.setString("tp_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "tp_code"));
                    // When pspl_fst_type is missing from the row, it is read from the stored MO.
                    if(event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
                        paramsReFreshMoTpForMes.setInt("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
                    } else  {
                        DataRow moParam = DataRowImpl.create();
                        moParam.setString("model_code", "bs_mo");
                        moParam.setLong("check_type", 1L);
                        moParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        moParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        DataRow moRow = checkHelper.checkData(moParam);
                        int psplFstType = moRow.getInt("pspl_fst_type");
                        paramsReFreshMoTpForMes.setInt("pspl_fst_type", psplFstType);
                    }
                    DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);//调用刷新工单工艺流程方法
                    DataTable dsWpWu = new DataTable();
                    DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
                    DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);
                    Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(row -> row.getString("wp_code")));
                    Set<String> dsWuKey = dsWuMap.keySet();
                    for(int i = 0; i < dsTpWp.size(); i++) {
                        DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
                        if(dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {
                            List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                            for(int j = 0; j < dsWuList.size(); j++) {
                                DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                                String wuCode = dsWuList.get(j).getString("wu_code");
                                int cn = dsWuList.get(j).getInt("cn");
                                dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                                dsWpWuRow.setInt("cn", cn);
                                dsWpWu.add(dsWpWuRow);
                            }
                        } else {
                            DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                            String wuCode = "-";
                            int cn = 0;
                            dsWpWuRow.setString("wu_code", wuCode);
                            dsWpWuRow.setInt("cn", cn);
                            dsWpWu.add(dsWpWuRow);
                        }
                    }
                    DataRow moParam = DataRowImpl.create();
                    moParam.setString("model_code", "bs_mo");
                    moParam.setLong("check_type", 1L);
                    moParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    moParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    DataRow moRow = checkHelper.checkData(moParam);
                    DataTable bsMoSchedWpTmpl = new DataTable();
                    // The schedule seq starts again at 1 because every bs_mo_sched_wp row of this
                    // MO was deleted at 816.
                    long seq = 1L;
                    for(int i = 0; i < dsWpWu.size(); i++) {
                        DataRow dsWpWuRow = dsWpWu.get(i);
                        DataRow bsMoProdWpParam = DataRowImpl.create();
                        bsMoProdWpParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                        bsMoProdWpParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                        // getMaxSql is called again for every row, keyed by the org_code and
                        // mo_code of this same row. Each insert at 996 runs before the next call,
                        // so each lookup sees the row written just before.
                        bsMoProdWpParam.setLong("seq", this.getMaxSql("bs_mo_prog_wp", new String[]{"org_code", "mo_code"}, bsMoProdWpParam));
                        bsMoProdWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                        bsMoProdWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                        if (1 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "include_pos")) {
                            bsMoProdWpParam.setInt("wp_ld_stat", 0);
                        } else {
                            bsMoProdWpParam.setInt("wp_ld_stat", 10);
                        }
                        if (dsMtool.isEmpty()) {
                            bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                        } else {
                            DataTable dsSubMtool = new DataTable();
                            List<DataRowImpl> subMtoolList = dsMtool.stream().filter(row -> dsWpWuRow.getString("wp_code").equals(row.getString("wp_code"))).collect(Collectors.toList());
                            dsSubMtool.addRows(subMtoolList);
                            if (dsSubMtool.isNotEmpty()) {
                                bsMoProdWpParam.setInt("wp_mtld_stat", 0);
                            } else {
                                bsMoProdWpParam.setInt("wp_mtld_stat", 10);
                            }
                        }
                        if (dsPst.isEmpty()) {
                            bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                        } else {
                            DataTable dsSubPst = new DataTable();
                            List<DataRowImpl> subPstList = dsPst.stream().filter(row -> dsWpWuRow.getString("wp_code").equals(row.getString("wp_code"))).collect(Collectors.toList());
                            dsSubPst.addRows(subPstList);
                            if (dsSubPst.isNotEmpty()) {
                                bsMoProdWpParam.setInt("wp_pstld_stat", 0);
                            } else {
                                bsMoProdWpParam.setInt("wp_pstld_stat", 10);
                            }
                        }
                        if (1 == DataRowUtils.getIntOrOld(event.getCurrentRow(), "cal_res_type")) {
                            bsMoProdWpParam.setNumeric("std_cy", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "std_cy"));
                        } else {
                            DataRow rowParam = DataRowImpl.create();
                            rowParam.setString("aorg_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            // The line code is passed only when old_pl_code is present, that is,
                            // when the line was changed. The person count likewise depends on
                            // old_person_num.
                            if (event.getCurrentRow().existsAndNotEmpty("old_pl_code")) {
                                rowParam.setString("apl_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "pl_code"));
                            }
                            if (event.getCurrentRow().existsAndNotEmpty("old_person_num")) {
                                rowParam.setNumeric("acy_num", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                            }
                            rowParam.setString("aprod_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
                            rowParam.setString("aphase_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "phase_code"));
                            rowParam.setInt("abom_side", 0);
                            rowParam.setString("awp_code", dsWpWuRow.getString("wp_code"));
                            rowParam.setString("awu_code", dsWpWuRow.getString("wu_code"));
                            DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
                            // Unlike the insert path, a missing standard cycle gives 0 instead of
                            // an error. The lookup runs for every process, including those with
                            // is_ngdeal_wp y.
                            if (stdCyDataTable.isEmpty()) {
                                bsMoProdWpParam.setNumeric("std_cy", BigDecimal.ZERO);
                            } else {
                                bsMoProdWpParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
                            }
                        }
                        // For MOs with mo_stat 2 or 3, processes get wp_stat 2 and are stamped
                        // with the current user and the server time. For other MOs they start at
                        // 1.
                        boolean judgeMoStat = 2 == moRow.getInt("mo_stat") || 3 == moRow.getInt("mo_stat");
                        if(judgeMoStat) {
                            bsMoProdWpParam.setInt("wp_stat", 2);
                            bsMoProdWpParam.setDate("tb_date", masterDaoHelper.getServerDateTime());
                            bsMoProdWpParam.setString("tb_user", requestHelper.getUser().getUserCode());
                        } else {
                            bsMoProdWpParam.setInt("wp_stat", 1);
                        }
                        bsMoProdWpParam.setString("is_cancel", "n");
                        bsMoProdWpParam.setNumeric("wp_tqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_psqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_fpsqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_ngqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_scqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_rwqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_mjqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_flqty", BigDecimal.ZERO);
                        bsMoProdWpParam.setNumeric("wp_clqty", BigDecimal.ZERO);
                        masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProdWpParam);
                        BigDecimal stdCy = bsMoProdWpParam.getNumeric("std_cy");
                        if("n".equals(dsWpWuRow.getString("is_ngdeal_wp"))) {
                            DataRow bsMoSchedWpParam = DataRowImpl.create();
                            bsMoSchedWpParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                            bsMoSchedWpParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                            bsMoSchedWpParam.setLong("seq", seq++);
                            bsMoSchedWpParam.setString("mo_tpwp_id", dsWpWuRow.getString("mo_tpwp_id"));
                            bsMoSchedWpParam.setString("wu_code", dsWpWuRow.getString("wu_code"));
                            //如果工序多行 需要按比例设置 多行值为-1
                            if(dsWpWuRow.getInt("cn") > 1) {
                                bsMoSchedWpParam.setNumeric("p_qty", new BigDecimal(-1));
                            } else {
                                bsMoSchedWpParam.setNumeric("p_qty", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"));
                            }
                            bsMoSchedWpParam.setDate("wp_pbdate", DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pbdate"));
                            bsMoSchedWpParam.setDate("wp_pedate", DataRowUtils.getDateOrOld(event.getCurrentRow(), "init_pedate"));
                            bsMoSchedWpParam.setNumeric("std_cy", stdCy);
                            // person_num is copied only when the row carries it.
                            if(event.getCurrentRow().existsAndNotEmpty("person_num")) {
                                bsMoSchedWpParam.setNumeric("person_num", DataRowUtils.getNumericOrOld(event.getCurrentRow(), "person_num"));
                            }
                            bsMoSchedWpParam.setString("is_cancel", "n");
                            bsMoSchedWpTmpl.add((DataRowImpl) bsMoSchedWpParam);
                            if(NumberUtils.notEqual(new BigDecimal(-1), bsMoSchedWpParam.getNumeric("p_qty"))) {
                                masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
                            }
                        }
                    }
                    List<DataRowImpl> pQty = bsMoSchedWpTmpl.stream().filter(row -> NumberUtils.equal(new BigDecimal(-1), row.getNumeric("p_qty"))).collect(Collectors.toList());
                    DataTable bsMoSchedWpFinal = new DataTable();
                    Map<String, List<DataRowImpl>> moTpWpId = pQty.stream().collect(Collectors.groupingBy(row -> row.getString("mo_tpwp_id")));
                    Set<String> moTpWpIdKey = moTpWpId.keySet();
                    for(String key : moTpWpIdKey) {
                        List<DataRowImpl> moTpWpIdList = moTpWpId.get(key);
                        // As at 632, sorting by wu_code fixes which work unit gets the remainder.
                        moTpWpIdList = moTpWpIdList.stream().sorted(Comparator.comparing(row -> row.getString("wu_code"))).collect(Collectors.toList());
                        BigDecimal sumStdCy = moTpWpIdList.stream().map(row -> row.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        BigDecimal otherSumPqty = BigDecimal.ZERO;
                        for(int i = 0; i < moTpWpIdList.size(); i++) {
                            if(i == moTpWpIdList.size() - 1) {
                                moTpWpIdList.get(i).setNumeric("p_qty", NumberUtils.subtract(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"), otherSumPqty));
                            } else {
                                BigDecimal tmpl = BigDecimal.ZERO;
                                BigDecimal moTpWpIdPqty = BigDecimal.ZERO;
                                // When every std_cy in the group is zero, each row but the last
                                // gets 0 and the last gets the whole p_qty. Unlike the insert
                                // path, these shares are not rounded down.
                                if(NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {
                                    tmpl = NumberUtils.divide(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "p_qty"), sumStdCy);
                                    moTpWpIdPqty = NumberUtils.multiply(moTpWpIdList.get(i).getNumeric("std_cy"), tmpl);
                                }
                                moTpWpIdList.get(i).setNumeric("p_qty", moTpWpIdPqty);
                                otherSumPqty = NumberUtils.add(otherSumPqty, moTpWpIdPqty);
                            }
                        }
                        bsMoSchedWpFinal.addRows(moTpWpIdList);
                    }
                    masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpFinal);
                }
                //更新pspl_fst_type
                bsService.updateMoWithPsplFstTypeOrPsplColum(event.getCurrentRow());
                bsService.updateInitPbdateOrInitPedate(event.getCurrentRow());
                //日志
                BsLogDto bsLogDto = new BsLogDto();
                // On update, the log keys come from old_org_code and old_mo_code.
                bsLogDto.getBody().setString("org_code", event.getCurrentRow().getString("old_org_code"));
                bsLogDto.getBody().setString("evt_code", "EVT_BS00017");
                bsLogDto.getBody().setString("doc_code", event.getCurrentRow().getString("old_mo_code"));
                bsLogDto.getBody().setInt("doc_src_type", 3);
                DataRow dataLog = DataRowImpl.create();
                dataLog.addAll(event.getCurrentRow());
                dataLog.remove("_update_type_");
                bsLogDto.add("bs_mo").addAll(dataLog);
                bsService.insertBsDocLog(bsLogDto);
            }
            boolean insertOrUpdate = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());

            // The bonded checks run on insert and update only when is_bonded is on the row.
            if(insertOrUpdate && event.getCurrentRow().existsAndNotEmpty("is_bonded")) {
                /*
                    此事件主要功能是判断当前正在保存的工单是否为保税工单
                 */
                    if(event.getCurrentRow().existsAndNotEmpty("is_bonded")) {
                        bsService.checkMoShouldEqMnStoreIsBonded(event.getCurrentRow());
                    }

                    /*
                        查询工单用料并按阶别参数检查
                     */

                    String mnMtrlSql =  bsMoService.getMnMtrlSql() +
                            "where org_code = :org_code \n" +
                            "and mn_code = :mo_code ";
                    DataRow mnMtrlParam = DataRowImpl.create();
                    mnMtrlParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                    mnMtrlParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
                    DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);

                    if(dsMnMtrl.isNotEmpty()){
                        // This changes the current row: bs_mn_mtrl is replaced with the stored
                        // material before the row goes to checkMnMtrlTableForPhasePrm.
                        event.getCurrentRow().setObject("bs_mn_mtrl", dsMnMtrl);
                        bsService.checkMnMtrlTableForPhasePrm(event.getCurrentRow());
                    }

                }
            // Deleting the MO also removes its mes_mo_sub_scan rows.
            if("delete".equals(event.getUpdateType())){
                String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
                String moCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code");
                String delSql = "delete from mes_mo_sub_scan where org_code=:org_code and mo_code=:mo_code";
                DataRow delParam = DataRowImpl.create();
                delParam.setString("org_code", orgCode);
                delParam.setString("mo_code", moCode);
                masterDaoHelper.update(delSql, delParam);
            }
        }
    }
}
