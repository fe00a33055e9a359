/*
 * Compares the material lists of two products' BOMs and returns them merged with a comparison
 * result per material. excuteCompare loads A's and B's bs_bom_mtrl rows with one query template,
 * optionally filtered by BOM version and by is_main. compareMtrl matches each A row against B by
 * material code. It writes the result and B's columns into the A row and removes matched rows from
 * B's table. Rows left in B are appended as B-only, and the merged list is numbered from 1.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * BOM比对
 * 
 */
@DataModel("bs/bsBomCompare")
public class BsBomCompareModel extends QueryDataModel {

    /**
     * bsService is not referenced in this class.
     */
    @Autowired
    private BsService bsService;

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public BsBomCompareModel() {
        this.setModelCode("bs_bom_compare");
        // The base query lists BOM material rows with their BOM header's org, product and version
        // and the creator and updater names.
        this.setBaseSelectSql("select bs_bom_mtrl.* ,\n"
                + "bs_bom.org_code,bs_bom.prod_code,bs_bom.bom_ver, \n"
                + "vi_created_name.created_name, \n"
                + "vi_updated_name.updated_name \n"
                + "from bs_bom_mtrl \n"
                + "left join bs_bom on bs_bom.bom_id =bs_bom_mtrl.bom_id \n"
                + "left join ims_org on bs_bom.org_code = ims_org.org_code \n"
                + "left join vi_created_name on bs_bom.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on bs_bom.updated_by=vi_updated_name.user_code \n");
    }

    @ResponseBody
    @RequestMapping(value = "/excuteCompare", method = RequestMethod.POST)
    public DataRow excuteCompare(@RequestBody Params params) {
        // All four keys are checked at level 3 and the two versions at level 1, so a version may
        // be left empty to compare all versions of a product.
        checkHelper.checkParams(params, new String[]{"org_code", "prod_code_a", "prod_code_b", "cpr_bom_type"}, 3L);
        checkHelper.checkParams(params, new String[]{"bom_ver_a", "bom_ver_b"}, 1L);
        int cprBomType = params.getInt("cpr_bom_type");
        
        DataRow result = DataRowImpl.create();
        
        // 获取A的数据
        String sql = "select bb.org_code ,bb.prod_code ,bb.bom_ver, \n" +
                        "bbm.mtrl_code as mtrl_code_a ,bm.mtrl_name as mtrl_name_a , bm.is_bomver_ctrl,\n" +
                        "bbm.point_str as point_str_a ,bbm.dosage as dosage_a  \n" +
                        "from bs_bom_mtrl bbm \n" +
                        "left join bs_bom bb on bb.bom_id =bbm.bom_id  \n" +
                        "left join bs_mtrl bm on bm.org_code =bb.org_code and bbm.mtrl_code =bm.mtrl_code  \n" +
                        "where 1=1 \n" +
                        "and bb.org_code =:org_code and bb.prod_code =:prod_code ";
        
        StringBuilder strBuil = new StringBuilder(sql);
        // The version filter is added only when bom_ver_a has a value; otherwise rows from every
        // BOM version of the product are returned.
        if (params.existsAndNotEmpty("bom_ver_a")) {
            strBuil.append(" and bb.bom_ver =:bom_ver ");
        }
        // cpr_bom_type 1 restricts both sides to main materials (is_main = 'y'); any other value
        // keeps all materials.
        if(cprBomType == 1) {
            strBuil.append(" and bbm.is_main ='y' ");
        }
        // The parameter row is reused for B: only prod_code and bom_ver are overwritten below,
        // org_code stays.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("prod_code", params.getString("prod_code_a"));
        p.setString("bom_ver", params.getString("bom_ver_a"));
        //A的BOM（A料件+A的BOM底下的所有用料）
        DataTable dsMtrlATable = masterDaoHelper.select(strBuil.toString(), p);
        
        // 获取B的数据
        sql = "select bb.org_code ,bb.prod_code ,bb.bom_ver, \n" +
                        "bbm.mtrl_code as mtrl_code_b ,bm.mtrl_name as mtrl_name_b , bm.is_bomver_ctrl,\n" +
                        "bbm.point_str as point_str_b ,bbm.dosage as dosage_b  \n" +
                        "from bs_bom_mtrl bbm \n" +
                        "left join bs_bom bb on bb.bom_id =bbm.bom_id  \n" +
                        "left join bs_mtrl bm on bm.org_code =bb.org_code and bbm.mtrl_code =bm.mtrl_code  \n" +
                        "where 1=1 \n" +
                        "and bb.org_code =:org_code and bb.prod_code =:prod_code ";
        
        strBuil = new StringBuilder(sql);
        if (params.existsAndNotEmpty("bom_ver_b")) {
            strBuil.append(" and bb.bom_ver =:bom_ver ");
        }
        if(cprBomType == 1) {
            strBuil.append(" and bbm.is_main ='y' ");
        }
        p.setString("prod_code", params.getString("prod_code_b"));
        p.setString("bom_ver", params.getString("bom_ver_b"));
        //B的BOM（B料件+B的BOM底下的所有用料）
        DataTable dsMtrlBTable = masterDaoHelper.select(strBuil.toString(), p);
        
        // A rows go first, in query order, followed by the B rows that matched nothing.
        List<DataRow> dsMergeMtrl = new ArrayList<>(16);
        // 从A的Table中取数据和B的做比较
        for (DataRow rsMtrlA : dsMtrlATable.getRows()) {
            // 和B表比较
            compareMtrl(rsMtrlA, dsMtrlBTable);
            
            // B中没有相同料号时,清空B的字段
            if (rsMtrlA.notExistsOrIsEmpty("has_same_mtrl")) {
                rsMtrlA.setString("cpr_rst", messageHelper.get("bs.msg.2417")); // 只有A、没B
                // Clearing the _b fields leaves an A-only row with empty B columns in the merged
                // result.
                rsMtrlA.setObject("mtrl_code_b", null);
                rsMtrlA.setObject("mtrl_name_b", null);
                rsMtrlA.setObject("point_str_b", null);
                rsMtrlA.setObject("dosage_b", null);
            }
        }
        
        dsMergeMtrl.addAll(dsMtrlATable.getRows());
        // 将B中剩余的数据(没有在A中出现的数据)写入DS中
        for (DataRow rsMtrlB : dsMtrlBTable.getRows()) {
            rsMtrlB.setString("cpr_rst", messageHelper.get("bs.msg.2417")); // 只有B、没A
            rsMtrlB.setObject("mtrl_code_a", null);
            rsMtrlB.setObject("mtrl_name_a", null);
            rsMtrlB.setObject("point_str_a", null);
            rsMtrlB.setObject("dosage_a", null);
            dsMergeMtrl.add(rsMtrlB);
        }
        
        // 序号赋值
        for (int i = 0; i < dsMergeMtrl.size(); i++) {
            DataRow row = dsMergeMtrl.get(i);
            row.setObject("custom_seq", (i + 1)); //自增序号
        }
        result.setObject("ds_merge_mtrl", dsMergeMtrl);
        
        return result;
    }
    
    /**
     * 将A Table中数据和B表中数据比较
     * @param rsMtrlA
     * @param dsMtrlBTable
     */
    private void compareMtrl(DataRow rsMtrlA, DataTable dsMtrlBTable) {
        
        // The explicit iterator is needed so it.remove() can drop rows while scanning.
        Iterator<DataRowImpl> it = dsMtrlBTable.iterator();
        while(it.hasNext()) {
            // 获取B Table中的数据
            DataRow rsMtrlB = (DataRow)it.next();
            
            // 找出 A表中和 B表中的相同料号
            String mtrlCodeA = rsMtrlA.getString("mtrl_code_a");
            String mtrlCodeB = rsMtrlB.getString("mtrl_code_b");
            if (mtrlCodeA.equals(mtrlCodeB)) {
                rsMtrlA.setString("has_same_mtrl", "y"); // 2个都有
                
                // 判断是否批次
                if ("y".equals(rsMtrlA.getString("is_bomver_ctrl"))) { //是批次判断批次是否一致
                    if (!StringUtils.equals(rsMtrlA.getString("bom_ver"), rsMtrlB.getString("bom_ver"))) {
                        rsMtrlA.setString("cpr_rst", messageHelper.get("bs.msg.2414")); //批次不同
                    } else {
                        //相同批次
                        this.dealPointStr(rsMtrlA, rsMtrlB);
                    }
                } else {
                    //非批次比较位号
                    this.dealPointStr(rsMtrlA, rsMtrlB);
                }
                
                // 为A的各个字段从B表中赋值
                BsUtils.setColumnCodeAndValueFromRow(rsMtrlA, rsMtrlB, 
                        new String[]{"mtrl_code_b","mtrl_name_b","point_str_b","dosage_b"});
                
                // 删除相同的料,以便接下来遍历剩余的料 （即Row从B中删除）
                it.remove();
            }
        }
    }
    
    /**
     * 比较位号
     * @param rsMtrlA
     * @param rsMtrlB
     */
    private void dealPointStr(DataRow rsMtrlA, DataRow rsMtrlB) {
        if (rsMtrlA.notExistsOrIsEmpty("point_str_a") && rsMtrlB.notExistsOrIsEmpty("point_str_b")) {
            rsMtrlA.setString("cpr_rst", messageHelper.get("bs.msg.2415"));
        } else if (rsMtrlA.notExistsOrIsEmpty("point_str_a") || rsMtrlB.notExistsOrIsEmpty("point_str_b")) {
            rsMtrlA.setString("cpr_rst", messageHelper.get("bs.msg.2416"));
        } else {
            // 2边位号都有就拆分判断
            String pointStrA = rsMtrlA.getString("point_str_a");
            String pointStrB = rsMtrlB.getString("point_str_b");
            // Entries are split on commas and compared as they are, with no trimming, so "R1, R2"
            // and "R1,R2" differ.
            List<String> dsPointA = Arrays.asList(pointStrA.split(","));
            List<String> dsPointB = Arrays.asList(pointStrB.split(","));
            
            // Sorting makes order irrelevant: "R2,R1" and "R1,R2" both become "R1,R2" and compare
            // equal; duplicates are kept, so "R1,R1" differs from "R1".
            Collections.sort(dsPointA);
            Collections.sort(dsPointB);
            
            String sortPointStrA = dsPointA.stream().collect(Collectors.joining(","));
            String sortPointStrB = dsPointB.stream().collect(Collectors.joining(","));
            
            if (sortPointStrA.equals(sortPointStrB)) {
                //相同
                rsMtrlA.setString("cpr_rst", messageHelper.get("bs.msg.2415"));
            } else {
                //不相同
                rsMtrlA.setString("cpr_rst", messageHelper.get("bs.msg.2416"));
            }
        }
    }
}
