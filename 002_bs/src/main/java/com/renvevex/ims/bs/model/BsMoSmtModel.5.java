package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 部件生产单(SMT生产单)
 */
@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsMoService bsMoService;

    /**
     * Trims SMT BOM detail to the CAD point locations of the BOM side. It only touches rows with
     * mtrl_spcl = 1 and edits ds_bom_dt in place, with clear then addRows, so the caller's table
     * sees the result.
     */
    private void dealDsBomDt(DataRow param) {

        DataTable dsBomDt = param.getObject("ds_bom_dt", DataTable.class);
        DataRow row = param.getObject("row", DataRow.class);

        String orgCode = row.getString("org_code");
        String prodCode = row.getString("prod_code");
        String phaseCode = row.getString("phase_code");
        int bomSide = row.getInt("bom_side");

        //mesp0077：贴片物料是否按cad料站过滤
        int mesp0077Value = this.bsPhasePrmService.getInt(orgCode, phaseCode,"mesp0077",false);

        // Side 0 (both sides), or mesp0077 off for this org and phase, leaves the BOM as it is.
        if (0==bomSide || 0==mesp0077Value) {
            return;
        }

        DataTable dsSubBom = new DataTable();

        dsSubBom.addRows(dsBomDt.stream().filter(o -> 1 ==o.getInt("mtrl_spcl")).collect(Collectors.toList()));

        if (dsSubBom.isEmpty()) {
            return;
        }

        //查找cad料站
        String dsCadSql  = "select point_loc \n" +
                "from bs_cad_point \n" +
                "where org_code=:org_code \n" +
                "and prod_code=:prod_code \n" +
                "and side_flag=:bom_side";

        DataRow dsCadParam  = DataRowImpl.create();
        dsCadParam.setString("org_code", orgCode);
        dsCadParam.setString("prod_code", prodCode);
        dsCadParam.setInt("bom_side", bomSide);

        DataTable dsCad = this.masterDaoHelper.select(dsCadSql, dsCadParam);

        // No points for this side. The product must still have a CAD record, otherwise it is an
        // error. If it has one, every mtrl_spcl row is dropped from the BOM.
        if (dsCad.isEmpty()) {
            String existCadSql  = "select 1 \n" +
                    "from bs_cad \n" +
                    "where org_code=:org_code \n" +
                    "and prod_code=:prod_code";

            boolean hasDataCad = this.masterDaoHelper.hasData(existCadSql, dsCadParam);
            if (!hasDataCad) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2383",orgCode, prodCode));
            }
            // Rows are matched by seq. The seq list is taken before dsBomDt is cleared.
            List<Long> subSeqList = dsSubBom.stream().map(o -> o.getLong("seq")).collect(Collectors.toList());
            List<DataRowImpl> notEqSeq =  dsBomDt.stream().filter(o -> !subSeqList.contains(o.getLong("seq"))).collect(Collectors.toList());
            dsBomDt.clear();
            dsBomDt.addRows(notEqSeq);
            return;
        }
        //获取物料信息
        DataTable dsMtrl  = new DataTable();
        List<String> mtrlCodeList = dsSubBom.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toList());
        String mtrlSql  = this.bsMoService.getMtrlSql() +
                " where org_code = :org_code and mtrl_code in (:mtrl_code_list)";

        // Material codes go in batches of 500 to bound the size of the IN list. mtrlParam is
        // reused, and only the code list changes per batch.
        List<List<String>> mtrlCodeListForLoop = BsUtils.splitList(mtrlCodeList, 500);
        //查询物料信息
        DataRow mtrlParam  = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        for (List<String> mtrlCodeListGroup : mtrlCodeListForLoop) {
            mtrlParam.setObject("mtrl_code_list", mtrlCodeListGroup);
            DataTable dsMtrlGroup = this.masterDaoHelper.select(mtrlSql, mtrlParam);
            dsMtrl.addRows(dsMtrlGroup.getRows());
        }

        for (int i = 0; i < dsSubBom.size(); i++) {
            DataRow dsSubBomRow = dsSubBom.get(i);
            boolean judge = dsMtrl.stream().anyMatch(o ->orgCode.equals(o.getString("org_code")) && dsSubBomRow.getString("mtrl_code").equals(o.getString("mtrl_code")));
            // A special row whose material is not found keeps its original point_str and dosage.
            if (judge) {
                List<DataRow> dsMtrlList = dsMtrl.stream().filter(o -> orgCode.equals(o.getString("org_code")) && dsSubBomRow.getString("mtrl_code").equals(o.getString("mtrl_code"))).collect(Collectors.toList());
                DataRow mtrlDt = dsMtrlList.get(0);
                String pointStr = dsSubBomRow.getString("point_str");
                // A special row needs a point string. The message depends on whether the material
                // is BOM-version controlled, which adds bom_ver to it.
                if (pointStr.isEmpty()) {
                   if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
                       throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2385",dsSubBomRow.getString("mtrl_code"), prodCode, row.getString("bom_ver")));
                   }else {
                       throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2384", dsSubBomRow.getString("mtrl_code"),prodCode));
                   }
                }
                String[] pointArr = pointStr.split(",");
                List<String> pointList = Arrays.asList(pointArr);
                List<String> cadList = dsCad.stream().map(o -> o.getString("point_loc")).collect(Collectors.toList());
                // Keeps the order of point_str and any repeated points. Example: "R1,R2,R3"
                // against CAD points R1 and R3 gives "R1,R3", and dosage becomes 2.
                List<String> existDsCade = pointList.stream().filter(cadList::contains).collect(Collectors.toList());
                // No point is on this side, so the detail row is removed.
                if (existDsCade.isEmpty()) {
                    //删除该明细
                    List<DataRowImpl> notEqSeqResult = dsBomDt.stream().filter(o -> o.getLong("seq") != dsSubBomRow.getLong("seq")).collect(Collectors.toList());
                    dsBomDt.clear();
                    dsBomDt.addRows(notEqSeqResult);
                }else {
                    //重赋值bom明细point_str和dosage
                    String newStr = String.join(",", existDsCade);
                    dsBomDt.stream().filter(o -> dsSubBomRow.getLong("seq") == o.getLong("seq")).forEach(row21 -> {
                        row21.setString("point_str",newStr);
                        row21.setNumeric("dosage", BigDecimal.valueOf(existDsCade.size())) ;
                    });
                }
            }
        }
    }

    /**
     * Splits a complex MO into one MO per child work plan. Children are plans whose vm_wplan_code
     * is this plan, excluding the plan itself. At least two are required: none raises 0540 and one
     * raises 0541.
     */
    private void isComplexMo(DataRow params){

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String prodCode = params.getString("prod_code");
        params.getString("bom_ver");

        String wplanCode = params.getString("wplan_code");
        String phaseCode = params.getString("phase_code");
        String tpCode = params.getString("tp_code");
        int moType = params.getInt("mo_type");
        int bomSide = params.getInt("bom_side");
        BigDecimal pQty = params.getNumeric("p_qty");

        DataRow wplanParam = DataRowImpl.create();

        wplanParam.setString("org_code", orgCode);

        wplanParam.setString("wplan_code", wplanCode);
        String sonWplanSql =
                "select bs_wplan.* \n" +
                "from bs_wplan \n" +
                "where org_code= :org_code \n" +
                "and vm_wplan_code= :wplan_code \n" +
                "and wplan_code<> :wplan_code";

        DataTable dsWplan = this.masterDaoHelper.select(sonWplanSql, wplanParam);
        if (dsWplan.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0540",wplanCode));
        }

        if (dsWplan.size() == 1) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0541",wplanCode));
        }

        //生成生产单
        dsWplan.forEach((row) -> {

            DataTable dsSubMn = new DataTable();
            DataTable dsSubOpts = new DataTable();
            DataRow regroupWplanParam = DataRowImpl.create();


            regroupWplanParam.setString("org_code", orgCode);
            regroupWplanParam.setString("prod_code", row.getString("prod_code"));
            regroupWplanParam.setString("bom_ver", row.getString("bom_ver"));

            regroupWplanParam.setString("mn_code", moCode);

            regroupWplanParam.setString("tp_code", tpCode);
            regroupWplanParam.setString("wplan_code", row.getString("wplan_code"));
            regroupWplanParam.setString("phase_code", row.getString("phase_code"));
            regroupWplanParam.setInt("mo_type", moType);
            regroupWplanParam.setInt("bom_side", bomSide);
            regroupWplanParam.setNumeric("p_qty", pQty);
            DataRow wplanMnForSmt = this.bsCrtWplanMnForSmt(regroupWplanParam);

            // Side 0 takes the full detail and options. Side 1 or 2 keeps only that side's detail
            // rows, and only the options whose seq belongs to those rows.
            if (0 == bomSide){
                dsSubMn = wplanMnForSmt.getObject("tmp_mn", DataTable.class);
                dsSubOpts =  wplanMnForSmt.getObject("tmp_opts", DataTable.class);

                dsSubMn.stream().forEach(o -> {
                    o.setInt("mn_src_type", 3);
                    o.setString("not_merge", "n");
                    o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                    o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                });

                dsSubOpts.stream().forEach(o -> {
                    o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                    o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                });
            } else {
                DataTable tmpSideMn = wplanMnForSmt.getObject("tmp_side_mn", DataTable.class);
                DataTable tmpSideOpts =  wplanMnForSmt.getObject("tmp_side_opts", DataTable.class);
                List<DataRowImpl> tmpSideMnList = tmpSideMn.stream().filter(o -> bomSide==o.getInt("bom_side")).collect(Collectors.toList());
                dsSubMn.addRows(tmpSideMnList);


                Map<Long, List<DataRowImpl>> seqRowEqBomSideMap = tmpSideMnList.stream().collect(Collectors.groupingBy(o -> o.getLong("seq") ));
                Set<Long> seqKeys = seqRowEqBomSideMap.keySet();

                List<DataRowImpl> tmpSideOptsList = tmpSideOpts.stream().filter(o -> seqKeys.contains(o.getLong("seq"))).collect(Collectors.toList());
                dsSubOpts.addRows(tmpSideOptsList);

                dsSubMn.stream().forEach(o -> {
                            o.setInt("mn_src_type", 2);
                            o.setString("not_merge", "n");
                            o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                            o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                        });

                dsSubOpts.stream().forEach(o -> {
                            o.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                            o.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
                        });
            }

            String wplanCodeRow = row.getString("wplan_code");
            // A child with no material detail for this side stops the whole split.
            if(dsSubMn.isEmpty()){
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0542", wplanCode,wplanCodeRow));
            }

            DataRow bsMoParam = DataRowImpl.create();
            // Example: child plan W1, phase P1, side 1 gives mo_code "W1-P1-T". Side 2 gives
            // "W1-P1-B". The phase in the code is the parent's, while phase_code stored below is
            // the child's.
            if (1 == bomSide) {
                bsMoParam.setString("mo_code", new StringBuilder(wplanCodeRow).append("-").append(phaseCode).append("-T").toString());
            } else if (2== bomSide) {
                bsMoParam.setString("mo_code", new StringBuilder(wplanCodeRow).append("-").append(phaseCode).append("-B").toString());
            } else {
                bsMoParam.setString("mo_code", new StringBuilder(wplanCodeRow).append("-").append(phaseCode).toString());
            }

            bsMoParam.setString("org_code", row.getString("org_code"));
            //生产单的工序需与包装单对应
            bsMoParam.setString("phase_code", row.getString("phase_code"));

            bsMoParam.setString("wplan_code", row.getString("wplan_code"));

            bsMoParam.setString("erp_mo", row.getString("erp_mo"));

            bsMoParam.setInt("mo_type", row.getInt("mo_type"));

            bsMoParam.setString("prod_code", row.getString("prod_code"));

            bsMoParam.setString("cust_code", row.getString("cust_code"));

            bsMoParam.setNumeric("p_qty", row.getNumeric("p_qty"));

            bsMoParam.setDate("init_pbdate", row.getDate("pbdate"));

            bsMoParam.setDate("init_pedate", row.getDate("pedate"));

            bsMoParam.setDate("delivery_date", row.getDate("delivery_date"));

            bsMoParam.setString("is_outs", row.getString("is_outs"));

            bsMoParam.setString("sup_code", row.getString("sup_code"));

            bsMoParam.setString("bom_ver", row.getString("bom_ver"));

            bsMoParam.setString("prod_sku_code", row.getString("prod_sku_code"));

            bsMoParam.setString("prod_lotno", row.getString("prod_lotno"));

            bsMoParam.setString("mtrl_lotno", row.getString("mtrl_lotno"));

            bsMoParam.setString("is_cancel", "y");

            bsMoParam.setString("is_complex_mo", "n");

            bsMoParam.setString("complex_mo_code", moCode);

            bsMoParam.setString("is_over", "n");

            bsMoParam.setString("is_bonded", "n");

            bsMoParam.setString("is_prochk", "n");

            bsMoParam.setString("is_tf_lock", "n");

            bsMoParam.setString("have_paused", "n");

            bsMoParam.setString("is_mtrlover", "n");

            bsMoParam.setInt("lbcre_type", 10);

            bsMoParam.setNumeric("lb_stdqty", BigDecimal.ZERO);

            bsMoParam.setInt("pspl_fst_type", 0);

            bsMoParam.setInt("cal_res_type", 1);

            bsMoParam.setInt("mo_stat", 1);

            bsMoParam.setInt("fl_rule", 1);

            bsMoParam.setInt("include_pos", 1);
            bsMoParam.setInt("mtrl_mp_stat", 0);
            /** 保存生产单 */
            this.masterDaoHelper.insertTable("bs_mo", bsMoParam);

            /** 物料明细关联到新生产单 */
            for (int i = 0; i < dsSubMn.size(); i++) {
                DataRow dsSubMnRow = dsSubMn.get(i);
                dsSubMnRow.setString("mn_code", bsMoParam.getString("mo_code"));
                // Every detail row inserted goes in with mn_src_type 2, overriding the value set
                // in either branch above.
                dsSubMnRow.setInt("mn_src_type", 2);
            }


            // Only MO types 1 and 2 go through this check, and it uses the parent's prod_code, not
            // the child's.
            if (1 == moType || 2 == moType){
                DataRow judeParams = DataRowImpl.create();
                judeParams.setString("prod_code", prodCode);
                judeParams.setObject("bs_mn_mtrl", dsSubMn);
                judeParams.setInt("mo_type", moType);
                this.bsService.judeMoTyeToBsMnMtrl(judeParams);
            }

            // Both checks run on the detail after mn_code is set and before it is inserted.
            this.judgeMnMtrlTablePointEq(dsSubMn);
            this.judgeMnMtrlPoint(dsSubMn, prodCode, orgCode);

            this.masterDaoHelper.insertTable("bs_mn_mtrl", dsSubMn);

            for (int i = 0; i < dsSubOpts.size(); i++) {
                DataRow dsSunOptsRow = dsSubOpts.get(i);
                dsSunOptsRow.setString("mn_code", bsMoParam.getString("mo_code"));
            }
            this.masterDaoHelper.insertTable("bs_mn_opts", dsSubOpts);
        });
    }

    /**
     * 按物料代码获取物料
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
     * 获取生产单组
     */
    private DataRow getMoGroup(Params params) {
        this.checkHelper.checkParams(params, "org_code",3L);
        this.checkHelper.checkParams(params, "phase_code",3L);

        // 返回结果
        DataRow result = new DataRowImpl();
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.mo_grp \n")
                .append("from bs_mo a \n")
                .append("left join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n")
                .append("left join bs_pl d on c.org_code=d.org_code and c.pl_code=d.pl_code \n")
                .append("where a.org_code=:org_code \n")
                .append("and a.phase_code=:phase_code \n")
                .append("and a.mo_stat<>4 \n")
                .append("and a.is_cancel='n' \n")
                .append("and a.is_over='n' \n")
                .append("and case when a.mo_grp='' or a.mo_grp is null then N'-' else a.mo_grp end <> N'-' ");

        // 产线
        if (params.existsAndNotEmpty("pl_code")) {
            // The filter is on the left-joined line, so only MOs scheduled on that line remain.
            querySql.append(" and d.pl_code=:pl_code ");
        }

        querySql.append(" group by a.mo_grp order by a.mo_grp desc ");

        DataTable moGroupTable = this.masterDaoHelper.select(querySql.toString(), params);
        result.setObject("mo_grp", moGroupTable);
        return result;
    }

    private DataRow getMoGrpTypeByMoGrp(Params params) {
        DataRow result = DataRowImpl.create();
        String sql = "select mo_grp, mo_grp_type \n" +
                "from bs_mo \n" +
                "where org_code = :org_code \n" +
                "and mo_grp = :mo_grp";

        DataRow dsMoParam = DataRowImpl.create();
        dsMoParam.setString("org_code", params.getString("org_code"));
        dsMoParam.setString("mo_grp", params.getString("mo_grp"));
        DataTable bsMo = this.masterDaoHelper.select(sql, dsMoParam);

        // An existing group keeps the type from its first row and becomes read-only. A new group
        // defaults to type 1 and stays editable.
        if (bsMo.isNotEmpty()) {
            result.setInt("mo_grp_type", bsMo.get(0).getInt("mo_grp_type"));
            result.setString("readonly", "y");
        } else {
            result.setInt("mo_grp_type", 1);
            result.setString("readonly", "n");
        }
        return result;
    }
    /**
     * 加入生产单组
     */
    private DataRow addToMoGrps(Params params) {
        // Marks the request as SMT before passing it on.
        params.setString("is_smt", "y");
        return this.bsService.addToMoGrps(params);
    }

    /**
     * 查询生产单组明细
     */
    private DataRow getMoGroupDt(Params params) {
        this.checkHelper.checkParams(params, "org_code", 3L);
        this.checkHelper.checkParams(params, "mo_grp", 3L);
        // 返回结果
        DataRow result = new DataRowImpl();
        // Asks for group detail of phase type 2.
        params.setInt("phase_type", 2);
        // 获取生产单组
        DataRow groupDtResult = this.bsService.getMoGrpDt(params);
        result.setObject("group_dt", groupDtResult.getObject("group_dt", DataTable.class));
        return result;
    }

    /**
     * 计算相似度
     */
    private DataRow calculateSimilarity(Params params) {
        this.checkHelper.checkParams(params, "org_code", 3L);
        return this.getSimilarity(params);
    }

    /**
     * 计算相似度
     */
    private DataRow getSimilarity(Params params) {
        /** 获取生产单组 */
        DataTable dsMoGrpDt = params.getObject("ds_mo_grp_dt", DataTable.class);
        List<String> moCodeList = new ArrayList<>();
        int count = 0;
        // An empty group binds a placeholder so the IN list is never empty. count stays 0, and
        // since HAVING count(1)=0 never holds, tmp_same is empty and the rate is 0.
        if (dsMoGrpDt.getRows().size() == 0){
            moCodeList.add("''");
        }else {
            // The rate is the share of distinct materials present in every listed MO. tmp_mtrl
            // groups by MO and material, so a material counts once per MO, and reaching :count
            // means it appears in all of them. Only rows with quantity above 0 count: tn_qty when
            // bsp0001 is '0' or missing, otherwise tn_qty_s. Example: 3 MOs, 10 distinct
            // materials, 4 shared by all three gives 4*100/10 = 40.00.
            moCodeList = dsMoGrpDt.stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
            // count is the list size, not the number of distinct MOs found. A duplicated mo_code,
            // or an MO with no qualifying rows, makes :count unreachable, so the rate is 0.
            count = moCodeList.size();
        }

        /** 查询当前生产单组（根据审核参数，过滤掉数量可为0的部件） */
        StringBuilder str = new StringBuilder();
        str.append("with tmp_mtrl as ").append("\n")
                .append("(select a.mo_code, b.mtrl_code ").append("\n")
                .append("from bs_mo a ").append("\n")
                .append("inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code ").append("\n")
                .append("left join bs_phase_prm c on a.org_code=c.org_code and a.phase_code=c.phase_code and c.phase_prm_code='bsp0001' ").append("\n")
                .append("where 1=1 and a.org_code=:org_code ").append("\n")
                .append("and a.mo_code in (:mo_code_list) ");
        /** 审核参数过滤是否可为0 */
        str.append(" and case when c.phase_prm_value='0' or c.phase_prm_code is null or c.phase_prm_code='' then b.tn_qty else b.tn_qty_s end >0 ")
                //分组
                .append("group by a.mo_code,b.mtrl_code), ").append("\n")
                //所有生产单共有的物料
                .append("tmp_same as ( ").append("\n")
                .append("select mtrl_code ").append("\n")
                .append("from tmp_mtrl ").append("\n")
                .append("group by mtrl_code ")
                .append("having count(1)=:count ")
                .append("), ").append("\n")
                // 当前生产单各部件物料所有成分
                .append("tmp_all as ( ").append("\n")
                .append("select mtrl_code from tmp_mtrl ")
                .append("group by mtrl_code ").append(") ").append("\n")
                .append("select round(case when a.all_cn is null or a.all_cn = 0 or b.same_cn is null then 0 else b.same_cn*100/a.all_cn end,2) save_raet ").append("\n")
                .append("from (select count(1) all_cn from tmp_all) a left join (select count(1) same_cn from tmp_same) b on 1=1");
        DataRow queryParam = DataRowImpl.create();
        queryParam.setString("org_code", params.getString("org_code"));
        queryParam.setObject("mo_code_list", moCodeList);
        queryParam.setInt("count", count);
        DataRow groupDt = this.masterDaoHelper.selectOne(str.toString(), queryParam);
        return groupDt;
    }

}
