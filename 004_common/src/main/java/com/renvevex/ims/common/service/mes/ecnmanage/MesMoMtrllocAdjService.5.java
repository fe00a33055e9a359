package com.renvevex.ims.common.service.mes.ecnmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @desc 调整生产单发料位置信息
 */
public class MesMoMtrllocAdjService extends BaseService {
    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;

    /**
     * 添加或更新单个生产单原料表和原料详情表
     *
     * @param params          参数信息
     * @param bsMoDb          生产单详情
     * @param extParam        扩展参数集合
     * @param singleBomMtrloc 公共变量
     */
    private void addOrUpdateBsMnMtrlAndOptsOfSingleMo(DataRow params, DataRow bsMoDb, DataRow extParam, DataRow singleBomMtrloc) {
        String orgCode = params.getString("org_code");
        //生产单号
        String moCode = bsMoDb.getString("mo_code");
        //投料数量
        BigDecimal qty = singleBomMtrloc.getNumeric("qty");
        //单个发料位置的的原料表
        DataTable bsMnMtrlTable = (DataTable) singleBomMtrloc.getObject("bs_mn_mtrl_datatable", DataTable.class);
        // curMtrlCode and mainCode must be non-null, since equals is called on them.
        String curMtrlCode = singleBomMtrloc.getString("cur_mtrl_code");
        String mainCode = singleBomMtrloc.getString("main_code");
        //需要修改的原料信息
        DataRow curMnMtrlRow = null;
        //循环遍历找到对应的的原料
        if (bsMnMtrlTable.isNotEmpty()) {
            // Only the first row matching both codes is used. Any later duplicates are left as
            // they are.
            Optional<DataRowImpl> mnMtrlOpt = bsMnMtrlTable.stream().filter(e ->
                    //需要修改的原料代码相等并且主料号相等
                    curMtrlCode.equals(e.getString("mtrl_code")) && mainCode.equals(e.getString("main_code"))
            ).findFirst();
            if (mnMtrlOpt.isPresent()) {
                curMnMtrlRow = mnMtrlOpt.get();
            }
        }
        // A new material row gets no bs_mn_opts details here. Only the update branch redistributes
        // the details.
        if (curMnMtrlRow == null) {
            //如果没有找到相同的原材料，需要新增原料
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mn_code", moCode);
            //获取bs_mn_mtrl最大的序号
            long maxSeq = getMaxSeqOfBsMnMtrl(p);
            DataRow insertMnMtrlRow = DataRowImpl.create();
            insertMnMtrlRow.setObject("org_code", orgCode);
            insertMnMtrlRow.setObject("mn_code", moCode);
            insertMnMtrlRow.setObject("seq", maxSeq);
            //原料来源类型 1BOM表原料以及替代料;2新增原料
            insertMnMtrlRow.setObject("mn_src_type", 2);
            insertMnMtrlRow.setObject("mtrl_code", curMtrlCode);
            insertMnMtrlRow.setObject("main_code", mainCode);
            insertMnMtrlRow.setObject("dosage", params.getObject("dosage"));
            //如果需要修改的原料代码和主料号相等是主料
            if (curMtrlCode.equals(mainCode)) {
                insertMnMtrlRow.setObject("is_main", "y");
                //如果是主料，计划的数量就是和投料的数量相等
                insertMnMtrlRow.setObject("nn_qty", qty);
                insertMnMtrlRow.setObject("tn_qty", qty);
            } else {
                insertMnMtrlRow.setObject("is_main", "n");
                insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            //原料换料信息
            insertMnMtrlRow.setObject("nn_qty_s", qty);
            insertMnMtrlRow.setObject("tn_qty_s", qty);
            // p is reused, so it is cleared to keep mn_code out of the lead-day query.
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("mtrl_code", curMtrlCode);
            BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
            insertMnMtrlRow.setObject("fl_day", flDay);
            //物料不可拆分并且生产单有合并组时，不合并
            boolean notMergeFlag = nomergeMtrlHasData(p) && bsMoDb.existsAndNotEmpty("mo_grp");
            //替代料中有不可拆分的物料时，不合并
            boolean repNotMergeFlag = false;
            // The first replacement material found in the no-merge data is enough to mark the row
            // as not mergeable.
            if (singleBomMtrloc.existsAndNotEmpty("rep_mtrl_list")) {
                List<DataRowImpl> repMtrlList = (List<DataRowImpl>) singleBomMtrloc.getObject("rep_mtrl_list", List.class);
                for (DataRow repMtrl : repMtrlList) {
                    p.clear();
                    p.setString("org_code", orgCode);
                    p.setString("mtrl_code", repMtrl.getString("mtrl_code"));
                    boolean repHasData = nomergeMtrlHasData(p);
                    if (repHasData) {
                        repNotMergeFlag = true;
                        break;
                    }
                }
            }
            // not_merge is "n" only when neither the material nor any replacement material blocks
            // merging.
            if (!notMergeFlag && !repNotMergeFlag) {
                insertMnMtrlRow.setObject("not_merge", "n");
            } else {
                insertMnMtrlRow.setObject("not_merge", "y");
            }
            masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
        } else {
            //如果找到相同的原材料，更新原材料使用量，其他信息不变
            DataRow upateMnMtrlRow = DataRowImpl.create();
            // The new dosage is added to the existing dosage rather than replacing it.
            upateMnMtrlRow.setObject("dosage", NumberUtils.add(curMnMtrlRow.getNumeric("dosage"), params.getNumeric("dosage")));
            //原料来源类型
            upateMnMtrlRow.setObject("mn_src_type", 2);
            //如果需要修改的原料代码和主料号相等是主料
            if (curMtrlCode.equals(mainCode)) {
                upateMnMtrlRow.setObject("nn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty"), qty));
                upateMnMtrlRow.setObject("tn_qty", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty"), qty));
            } else {
                upateMnMtrlRow.setObject("nn_qty", curMnMtrlRow.getNumeric("nn_qty"));
                upateMnMtrlRow.setObject("tn_qty", curMnMtrlRow.getNumeric("tn_qty"));
            }
            //原料换料信息
            upateMnMtrlRow.setObject("nn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("nn_qty_s"), qty));
            upateMnMtrlRow.setObject("tn_qty_s", NumberUtils.add(curMnMtrlRow.getNumeric("tn_qty_s"), qty));

            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[]{"org_code", "mn_code", "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage", "mn_src_type"});
            masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);
            // The updated and original rows are passed through singleBomMtrloc because
            // updateMnOptsOfSingleMnMtrl reads them from there. They must be set before that call.
            singleBomMtrloc.setObject("update_mn_mtrl_row", upateMnMtrlRow);
            singleBomMtrloc.setObject("cur_mn_mtrl_row", curMnMtrlRow);
            //更新原料详情表
            updateMnOptsOfSingleMnMtrl(params, bsMoDb, extParam, singleBomMtrloc);
        }
    }

    /**
     * 更新单个生产单原料的详情
     *
     * @param params          参数信息
     * @param bsMoDb          生产单详情
     * @param extParam        扩展参数集合
     * @param singleBomMtrloc 公共变量
     */
    private void updateMnOptsOfSingleMnMtrl(DataRow params, DataRow bsMoDb, DataRow extParam, DataRow singleBomMtrloc) {
        String orgCode = params.getString("org_code");
        //生产单号
        String moCode = bsMoDb.getString("mo_code");
        DataRow bsMtrlMainDb = (DataRow) extParam.getObject("bs_mtrl_main_db", DataRow.class);
        //是否使用SKU-y/n
        String isUseSku = bsMtrlMainDb.getString("is_use_sku");
        //更新后的原料信息
        DataRow upateMnMtrlRow = (DataRow) singleBomMtrloc.getObject("update_mn_mtrl_row", DataRow.class);
        DataRow curMnMtrlRow = (DataRow) singleBomMtrloc.getObject("cur_mn_mtrl_row", DataRow.class);
        // For a non-main material tn_qty is unchanged, so the details are redistributed over the
        // same total.
        BigDecimal q = upateMnMtrlRow.getNumeric("tn_qty");
        //按原有SKU用量的比例重新分配投料数量
        DataRow mnOptsParam = DataRowImpl.create();
        mnOptsParam.setString("org_code", orgCode);
        mnOptsParam.setString("mo_code", moCode);
        mnOptsParam.setObject("seq", curMnMtrlRow.getObject("seq"));
        DataTable mnOptsTable = queryBsMnOptsOfOneMnMtrl(mnOptsParam);
        //计算所有的sku_mn_qty之和
        BigDecimal totalSkuQty = mnOptsTable.stream().map(e -> e.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < mnOptsTable.size(); i++) {
            DataRow curOpts = mnOptsTable.get(i);
            BigDecimal newSkuMnQty = BigDecimal.ZERO;
            //最后一条记录直接为两者之差
            if (i == mnOptsTable.size() - 1) {
                newSkuMnQty = NumberUtils.subtract(q, sum);
            } else {
                //如果原来数字是整数，则取整数
                boolean isIntFlag = CoreUtils.isInteger(String.valueOf(upateMnMtrlRow.getObject("tn_qty"))) && CoreUtils.isInteger(String.valueOf(curMnMtrlRow.getObject("dosage"))) && CoreUtils.isInteger(String.valueOf(bsMoDb.getObject("p_qty")));
                boolean totalSkuQtyIsZero = NumberUtils.equal(totalSkuQty, BigDecimal.ZERO);
                //分母如果为0就直接为0
                if (totalSkuQtyIsZero) {
                    newSkuMnQty = BigDecimal.ZERO;
                } else if (isIntFlag) {
                    // RoundingMode.DOWN truncates each share, so any rounding loss lands on the
                    // last row.
                    newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q), totalSkuQty, 0, RoundingMode.DOWN);
                } else {
                    //按比例分配的SKU用量按数量精度截取小数位数
                    newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q), totalSkuQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                }
            }
            sum = NumberUtils.add(sum, newSkuMnQty);
            DataRow updateOptsRow = DataRowImpl.create();
            updateOptsRow.setObject("sku_mn_qty", newSkuMnQty);
            BsUtils.setOldColumnCodeAndValueFromRow(updateOptsRow, curOpts, new String[]{"sku_mn_qty", "org_code", "mn_code", "seq", "sub_seq"});
            masterDaoHelper.updateTable("bs_mn_opts", updateOptsRow);
        }
    }

    /**
     * 查询单条生产单原料的详情记录
     *
     * @param params 参数信息
     * @return 详情记录
     */
    private DataTable queryBsMnOptsOfOneMnMtrl(DataRow params) {
        String sql = "select global_id,org_code,mn_code,seq,sub_seq,mtrl_code,lotno,sku_code,sku_grp_code,sup_code,sku_mn_qty,\n" +
                "audit_uncmp_qty,audit_cmp_qty,remark,created_by,created_date,updated_by,updated_date\n" +
                "from bs_mn_opts a\n" +
                "where a.org_code=:org_code and a.mn_code=:mo_code \n" +
                "and a.seq=:seq";
        DataTable result = masterDaoHelper.select(sql, params);
        return result;
    }

    /**
     * 获取生产单的原料子表当前最大的序号
     *
     * @param params 参数集合
     *               1.org_code 公司代码,mn_code 生产单号
     * @return 返回最大的序号+1
     */
    private long getMaxSeqOfBsMnMtrl(DataRow params) {
        //异常参数校验
        checkHelper.checkDataRow(params, new String[]{"org_code", "mn_code"}, 3L);
        // The query returns the highest seq plus one, or 1 when the order has no material rows
        // yet.
        String sql = "select \n" +
                "case  \n" +
                "when max(seq)+1 is null then 1 else max(seq)+1 \n" +
                "end max_seq \n" +
                "from \n" +
                "bs_mn_mtrl \n" +
                "where \n" +
                "org_code = :org_code \n" +
                "and mn_code = :mn_code";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        return row.getLong("max_seq");
    }

    /**
     * 查询BOM原料子表中主料为指定料号的记录
     *
     * @param params 参数集合
     *               1.org_code 公司代码
     *               2.prod_code 产品代码，必传
     *               3.bom_ver BOM版本，可不传
     *               4.mtrl_code 料号，必传
     * @return 返回满足的BOM原料记录
     */
    private DataTable queryBomMtrlAndReplMtrl(DataRow params) {
        String extSql = "";
        // Without bom_ver, only BOMs whose version is null match, not BOMs of every version.
        if (params.existsAndNotEmpty("bom_ver")) {
            extSql = "and b.bom_ver=:bom_ver ";
        } else {
            extSql = "and b.bom_ver is null";
        }
        String sql = "select a.global_id,a.bom_id,a.seq,a.mtrl_code,a.is_main,a.main_code,a.dosage,a.point_str,a.mbom_ver,\n" +
                "a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date\n" +
                "from bs_bom_mtrl a\n" +
                "inner join bs_bom b on a.bom_id = b.bom_id where b.org_code=:org_code \n" +
                "and b.prod_code=:prod_code \n" +
                "and a.main_code=:mtrl_code " + extSql;
        return masterDaoHelper.select(sql, params);
    }

    /**
     * 查询转移后的生产单剩余待投入数量
     *
     * @param params 参数集合
     *               1.org_code 公司代码
     *               2.mo_code  生产单号
     *               3.wp_code  新的工序代码
     * @return 查询到的返回值
     */
    private DataRow getRemainPtQty(DataRow params) {
        DataRow result = DataRowImpl.create();
        // The remaining quantity is p_qty minus the summed wp_tqty, clamped at zero. For example,
        // 100 - 120 gives 0. The inner joins mean that with no progress rows the difference is
        // null, which also yields 0 rather than p_qty.
        String sql = "select case when max(c.p_qty) - sum(b.wp_tqty) is null or max(c.p_qty) - sum(b.wp_tqty) < 0 then 0 else max(c.p_qty) - sum(b.wp_tqty) end mes_remain_p_tqty\n" +
                "from bs_mo_tpwp a\n" +
                "  inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "  inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" +
                "where c.org_code=:org_code\n" +
                "  and c.mo_code=:mo_code\n" +
                "  and a.wp_code=:wp_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        // With no result row, the returned row lacks mes_remain_p_tqty entirely.
        if (dataRow != null) {
            result.setNumeric("mes_remain_p_tqty", dataRow.getNumeric("mes_remain_p_tqty"));
        }
        return result;
    }

    /**
     * This sets dosage_new on every location row whose main_code equals mtrl_code for the given
     * device and process. The row's current dosage and id go into the old_ keys alongside the new
     * dosage.
     */
    private void updateBsMoMtrllocByDosageAdjust(DataRow params) {
        String sql = "select mtrlloc_id, dosage\n" +
                "from bs_mo_mtrlloc\n" +
                "where\n" +
                "  org_code = :org_code\n" +
                "  and mo_code = :mo_code\n" +
                "  and dev_code = :dev_code\n" +
                "  and main_code = :mtrl_code\n" +
                "  and wp_code = :wp_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        dataTable.forEach(row -> {
            DataRow updateBsMoMtrlloc = DataRowImpl.create();
            updateBsMoMtrlloc.setObject("dosage", params.getObject("dosage_new"));
            updateBsMoMtrlloc.setObject("old_dosage", row.getObject("dosage"));
            updateBsMoMtrlloc.setObject("old_mtrlloc_id", row.getObject("mtrlloc_id"));
            masterDaoHelper.updateTable("bs_mo_mtrlloc", updateBsMoMtrlloc);
        });
    }
}
