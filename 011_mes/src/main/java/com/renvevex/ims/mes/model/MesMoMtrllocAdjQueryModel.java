/*
 * Serves lookups of MO material-allocation adjustment documents stored in mes_mo_mtrlloc_adj. The
 * instance initializer registers a model code and a base select that the inherited query support
 * uses, joining organization, MO, phase, material, product and updater name onto each document
 * row. The getMoMtrllocBak endpoint checks the request parameters, then collects three things into
 * one DataRow: the backup rows for the document, a single form row whose extra columns and joins
 * sqlBuilder chooses from adj_type, and, for some types, a sub-table. Every query binds :org_code
 * and :adj_code from the same Params object.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * bs_mo_mtrlloc MO作业BOM材料取替代和增补修改申请单的查询
 *
 */
@DataModel("mes/mesMoMtrllocAdjQuery")
public class MesMoMtrllocAdjQueryModel extends QueryDataModel {

      /**
       * Injected DAO that runs every query in getMoMtrllocBak; the named parameters in each SQL
       * string are filled from the Params passed with it.
       */
      @Autowired
      protected MasterDaoHelper masterDaoHelper;

      {
            // 事务处理的表码
            setModelCode("mes_mo_mtrlloc_adj");

            // Product names come through the MO rather than from the adjustment row: prod joins on
            // mo.prod_code and bp on mo.phase_code. If no bs_mo row matches, the left joins still
            // return the adjustment row, with null product and phase columns.
            String baseSelectSql = "select m.*,\n"
                        + "mt.mtrl_name,mt.mtrl_desc,\n"
                        + "prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n"
                        + "r.org_name,vun.updated_name,bp.phase_type\n"
                        + "from mes_mo_mtrlloc_adj m\n"
                        + "left join ims_org r on r.org_code =m.org_code\n"
                        + "left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code\n"
                        + "left join bs_phase bp on bp.org_code =mo.org_code and bp.phase_code =mo.phase_code\n"
                        + "left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code \n"
                        + "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code\n"
                        + "left join vi_updated_name vun on vun.user_code = m.updated_by";
            // The statement has no where clause, so conditions added by the inherited query
            // support decide which rows are returned.
            setBaseSelectSql(baseSelectSql);

      }

      /**
       * 获取相关单数据
       * 
       * @param params 请求参数
       * @return 返回各表数据值
       */
      @ResponseBody
      @RequestMapping("/getMoMtrllocBak")
      public DataRow getMoMtrllocBak(@RequestBody final Params params) {

            // org_code and adj_code are only validated here, not read into locals. Every query
            // below uses them as the named parameters :org_code and :adj_code, taken straight from
            // params.
            checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
            checkHelper.checkParamsAndGetValue(params, "adj_code", 3L, String.class);

            // adj_type picks the form columns in sqlBuilder and decides which sub-table query
            // runs. It is unboxed in the switch and in the comparisons below, so a null value
            // would throw NullPointerException.
            Integer adjType = checkHelper.checkParamsAndGetValue(params, "adj_type", 3L, Integer.class);
            // phase_type is read for every request but only used when adj_type is 4, where it
            // chooses between the device-based and the process-based backup columns.
            Integer phaseType = checkHelper.checkParamsAndGetValue(params, "phase_type", 3L, Integer.class);

            // Holds one entry per result section under a fixed key, so the caller finds each
            // dataset by name rather than by position.
            DataRow result = DataRowImpl.create();

            // 查询bs_mo_mtrlloc_bak备份数据
            String sql = "select b.*,sku.sku_name,\n" + "pl.pl_name ,wp.wp_name ,dev.dev_name ,mtrl.mtrl_name ,mtrl.mtrl_desc ,main.mtrl_name bs_main_name,r.org_name ,vcn.created_name,vun.updated_name\n"
                        + "from bs_mo_mtrlloc_bak b\n"
                        + "left join bs_mtrl_sku_hd sku on sku.org_code =b.org_code and sku.sku_code =b.sku_code and sku.mtrl_code =b.mtrl_code \n"
                        + "left join bs_pl pl on pl.org_code =b.org_code and pl.pl_code =b.pl_code \n"
                        + "left join bs_wp wp on wp.org_code =b.org_code and wp.wp_code =b.wp_code \n"
                        + "left join bs_dev dev on dev.org_code =b.org_code and dev.dev_code =b.dev_code \n"
                        + "left join bs_mtrl mtrl on mtrl.org_code =b.org_code and mtrl.mtrl_code =b.mtrl_code \n"
                        + "left join bs_mtrl main on main.org_code =b.org_code and main.mtrl_code =b.main_code \n"
                        + "left join ims_org r on r.org_code =b.org_code \n"
                        + "left join vi_created_name vcn on vcn.user_code = b.created_by \n"
                        + "left join vi_updated_name vun on vun.user_code = b.updated_by\n"
                        + "where 1=1 " + "and b.org_code =:org_code and b.adj_code =:adj_code\n";
            // Runs for every adjustment type. It returns all backup rows for this document, with
            // names joined in from SKU, production line, process, device, material, main material,
            // organization and user views.
            result.setObject("bs_mo_mtrlloc_bak", masterDaoHelper.select(sql, params));

            // 查询调整单表单数据
            StringBuilder sqlForm = new StringBuilder();
            // The select list ends in a comma, so the text appended by sqlBuilder must start with
            // a column and must also supply the from clause with alias a. The joins added last by
            // sqlBuilder use that alias.
            sqlForm.append("select a.global_id,a.adj_type,a.adj_cause,a.audit_user,u.user_name audit_name,\n"
                        + " a.created_by,a.created_date,vcn.created_name,a.updated_by,a.updated_date,vun.updated_name,a.remark,\n");

            // Appends the type-specific columns, the from clause and the type-specific joins, then
            // the audit/creator/updater joins and the where clause that every type shares.
            sqlBuilder(sqlForm, adjType);
            
            // selectOne returns a single form row. The where clause filters on org_code and
            // adj_code only, so it assumes one adjustment row per document.
            result.setObject("mtrlloc_adj_form", masterDaoHelper.selectOne(sqlForm.toString(), params));


            // 调整类型13、14、15、19查询调整单子表
            if (adjType == 13 || adjType == 14 || adjType == 15 || adjType == 19) {
                  // For these four types the detail lines are kept in mes_mo_mtrlloc_adj_sub. The
                  // mm join matches on org, adjustment code and seq, and adds old/new auto-load
                  // and auto-mp values. adj_user_qty and remark come back as smt_tj_qty and
                  // smt_recom_tj_qty, the same aliases used for types 3 and 4 in the form query.
                  sql = "select m.global_id ,m.mtrl_code,mt.mtrl_name , mt.mtrl_desc ,m.sub_code ,m.pos_code,\n"
                              + "m.dev_code,dev.dev_name,m.loc_old,m.loc_new,m.dosage dosage_new,\n"
                              + "m.wp_code,wp.wp_name,m.nctl_ld_old,m.nctl_ld_new,\n"
                              + "mm.auto_ld_old,mm.auto_ld_new,mm.auto_mp_old,mm.auto_mp_new,\n"
                              + "m.adj_user_qty smt_tj_qty,\n" + "m.remark smt_recom_tj_qty,\n"
                              + "m.adj_cause\n" + "from mes_mo_mtrlloc_adj_sub m\n"
                              + "left join mes_mo_mtrlloc_adj_sub_mas mm on mm.org_code =m.org_code and mm.adj_code=m.adj_code and mm.seq=m.seq\n"
                              + "left join bs_mtrl mt on mt.org_code =m.org_code and mt.mtrl_code =m.mtrl_code\n"
                              + "left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code\n"
                              + "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code\n"
                              + "where m.org_code =:org_code and m.adj_code =:adj_code";
                  // Types 4, 13, 14, 15 and 19 share the key adj_sub_table. The two type checks
                  // never overlap, so at most one query sets it. For any other type the key is
                  // never set.
                  result.setObject("adj_sub_table", masterDaoHelper.select(sql, params));
            }


            // 调整类型4从备份表查询子表数据
            if (4 == adjType) {
                  // 按阶段类型选择查询字段
                  if (2 == phaseType) {
                        // With phase_type 2, the rows come from the backup table and are keyed by
                        // device, sub and position codes with their point strings. Example:
                        // adj_type 4 and phase_type 2 selects this branch.
                        sql = "select m.global_id,m.dev_code,m.sub_code,m.pos_code,m.point_str,dev.dev_name \n"
                                    + "from bs_mo_mtrlloc_bak m\n"
                                    + "left join bs_dev dev on dev.org_code =m.org_code and dev.dev_code =m.dev_code \n"
                                    + "where m.org_code =:org_code and m.adj_code =:adj_code";
                  } else {
                        // For any phase_type other than 2, the same backup rows are described by
                        // process, dosage and SKU. The SKU join matches on material as well as SKU
                        // code.
                        sql = "select m.global_id,m.wp_code ,wp.wp_name ,m.dosage ,m.sku_code ,sku.sku_name \n"
                                    + "from bs_mo_mtrlloc_bak m\n"
                                    + "left join bs_wp wp on wp.org_code =m.org_code and wp.wp_code =m.wp_code \n"
                                    + "left join bs_mtrl_sku_hd sku on sku.org_code =m.org_code and sku.mtrl_code =m.mtrl_code and sku.sku_code =m.sku_code \n"
                                    + "where m.org_code =:org_code and m.adj_code =:adj_code\n";
                  }
                  // Type 4 reads bs_mo_mtrlloc_bak a second time. bs_mo_mtrlloc_bak above returns
                  // every column; this result keeps only the columns for the chosen phase.
                  result.setObject("adj_sub_table", masterDaoHelper.select(sql, params));

            }
            // Always holds bs_mo_mtrlloc_bak and mtrlloc_adj_form. adj_sub_table is present only
            // for types 4, 13, 14, 15 and 19.
            return result;
      }

      /**
       * 拼接调整单表单的查询语句
       * 
       * @param sqlForm 表单查询语句
       * @param adjType 调整类型
       */
      private void sqlBuilder(StringBuilder sqlForm, Integer adjType) {
            // 按调整类型拼接查询字段和关联表
            switch (adjType) {

                  // The backup join matches the old device, sub and position codes, so loc_old is
                  // the point string before the adjustment and loc_new is the one stored on the
                  // adjustment. bs_dev is joined twice, as g for the old device and h for the new
                  // one.
                  case 1:// 电子型-位号取替代
                        sqlForm.append("a.dev_code_old,g.dev_name mes_dev_name_old,a.sub_code_old,a.pos_code_old,\n"
                                    + "a.dev_code_new,h.dev_name mes_dev_name_new,a.sub_code_new,a.pos_code_new,\n"
                                    + "bak.point_str loc_old,a.dosage_old,a.point_str loc_new,a.dosage dosage_new\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_mo_mtrlloc_bak bak on bak.adj_code =a.adj_code and a.dev_code_old = bak.dev_code and a.sub_code_old = bak.sub_code and a.pos_code_old = bak.pos_code\n"
                                    + "left join bs_dev g on g.org_code =a.org_code and g.dev_code = a.dev_code_old\n"
                                    + "left join bs_dev h on h.org_code =a.org_code and h.dev_code = a.dev_code_new\n");
                        break;
                  // Uses the same old/new device pair as type 1 but reads no backup table, so it
                  // returns no point strings or dosages.
                  case 2:// 电子型-位号/材料替换
                        sqlForm.append("a.dev_code_old,g.dev_name mes_dev_name_old,a.sub_code_old,a.pos_code_old,\n"
                                    + "a.dev_code_new,h.dev_name mes_dev_name_new,a.sub_code_new,a.pos_code_new\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_dev h on h.org_code =a.org_code and h.dev_code = a.dev_code_new\n"
                                    + "left join bs_dev g on g.org_code =a.org_code and g.dev_code = a.dev_code_old\n");
                        break;
                  // The device name is resolved from the old device code, and the old sub and
                  // position codes are returned without the _old suffix.
                  case 3:// 电子型-微观贴片删除
                        sqlForm.append("g.dev_code,g.dev_name,a.sub_code_old sub_code,a.pos_code_old pos_code,\n"
                                    + "a.adj_user_qty smt_tj_qty,a.remark smt_recom_tj_qty\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_dev g on g.org_code =a.org_code and g.dev_code = a.dev_code_old\n");
                        break;
                  // Returns only material and process values plus the main-material flag and code.
                  // The sub-table for this type comes from the backup query in getMoMtrllocBak.
                  case 4: // 电缆型-微观导线材料取替代
                        sqlForm.append("a.mtrl_code,i.mtrl_name,i.mtrl_desc,a.wp_code,e.wp_name,a.adj_is_main,a.adj_main_code,\n"
                                    + "a.adj_user_qty smt_tj_qty,a.remark smt_recom_tj_qty\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_mtrl i on i.org_code =a.org_code and i.mtrl_code = a.mtrl_code\n"
                                    + "left join bs_wp e on e.org_code =a.org_code and a.wp_code = e.wp_code\n");
                        break;
                  // Quantity and remark are aliased mes_tn_addqty and mes_recom_tn_addqty here,
                  // while the other types use their own alias names for the same two columns.
                  case 5: // 电缆型-微观导线_绑扎点_物料增补
                        sqlForm.append("a.wp_code,e.wp_name,h.dev_code,h.dev_name,a.sub_code_new sub_code,a.pos_code_new pos_code,a.mtrl_code,i.mtrl_name,\n"
                                    + "i.mtrl_desc,a.point_str,a.dosage,a.adj_user_qty mes_tn_addqty,a.remark mes_recom_tn_addqty\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_dev h on h.org_code =a.org_code and h.dev_code = a.dev_code_new\n"
                                    + "left join bs_mtrl i on i.org_code =a.org_code and i.mtrl_code = a.mtrl_code\n"
                                    + "left join bs_wp e on e.org_code =a.org_code and a.wp_code = e.wp_code\n");
                        break;
                  // Joins bs_mtrl twice, as i for the original material (returned as main_code)
                  // and j for the replacement material.
                  case 6: // 电缆型 -宏观导线/材料取替代
                        sqlForm.append("a.mtrl_code main_code,i.mtrl_name main_name,a.repl_mtrl_code,\n"
                                    + "j.mtrl_name repl_mtrl_name,j.mtrl_desc as repl_mtrl_desc\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_mtrl i on i.org_code =a.org_code and i.mtrl_code = a.mtrl_code\n"
                                    + "left join bs_mtrl j on j.org_code =a.org_code and j.mtrl_code = a.repl_mtrl_code\n");
                        break;
                  // The backup join matches on material plus the new device, sub and position
                  // codes. This pairs the stored point string (mes_point_str_old) with the added
                  // one (mes_add_point_str).
                  case 8: // 电缆型 -捆扎点增补
                        sqlForm.append("h.dev_code,h.dev_name,a.sub_code_new sub_code,a.pos_code_new pos_code,a.mtrl_code main_code,\n"
                                    + "i.mtrl_name main_name,bak.point_str mes_point_str_old,a.point_str mes_add_point_str,\n"
                                    + "a.dosage mes_add_dosage,a.adj_user_qty mes_nn_qty_add,a.remark mes_recom_nn_qty_add\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_mo_mtrlloc_bak bak on bak.adj_code =a.adj_code and a.mtrl_code = bak.mtrl_code and a.dev_code_new = bak.dev_code and a.sub_code_new = bak.sub_code and a.pos_code_new = bak.pos_code\n"
                                    + "left join bs_mtrl i on i.org_code =a.org_code and i.mtrl_code = a.mtrl_code\n"
                                    + "left join bs_dev h on h.org_code =a.org_code and h.dev_code = a.dev_code_new\n");
                        break;
                  // Uses the same backup join as type 8, but the values are aliased as removals
                  // (mes_del_*, mes_nn_qty_subtract) instead of additions.
                  case 9: // 电缆型 -捆扎点删减
                        sqlForm.append("h.dev_code,h.dev_name,a.sub_code_new sub_code,a.pos_code_new pos_code,a.mtrl_code,i.mtrl_name,\n"
                                    + "i.mtrl_desc,bak.point_str mes_point_str_old,a.point_str mes_del_point_str,\n"
                                    + "a.dosage mes_del_dosage,a.adj_user_qty mes_nn_qty_subtract,a.remark mes_recom_nn_qty_subtract\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_mo_mtrlloc_bak bak on bak.adj_code =a.adj_code and a.mtrl_code = bak.mtrl_code and a.dev_code_new = bak.dev_code and a.sub_code_new = bak.sub_code and a.pos_code_new = bak.pos_code\n"
                                    + "left join bs_mtrl i on i.org_code =a.org_code and i.mtrl_code = a.mtrl_code\n"
                                    + "left join bs_dev h on h.org_code =a.org_code and h.dev_code = a.dev_code_new\n");
                        break;
                  // Joins bs_wp twice, as f for the old process code and e for the new one, so
                  // both names appear in the single form row.
                  case 10: // 电缆型 -图号变更
                        sqlForm.append("a.wp_code_old,f.wp_name mes_wp_name_old,a.mtrl_code,i.mtrl_name,i.mtrl_desc,a.dosage,\n"
                                    + "a.wp_code mes_wp_code_new,e.wp_name mes_wp_name_new\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_mtrl i on i.org_code =a.org_code and i.mtrl_code = a.mtrl_code\n"
                                    + "left join bs_wp e on e.org_code =a.org_code and a.wp_code = e.wp_code\n"
                                    + "left join bs_wp f on f.org_code =a.org_code and a.wp_code_old = f.wp_code\n");
                        break;
                  // Returns only the old and new pole values, along with the device and material
                  // they apply to.
                  case 11: // 电缆型 -等电位值调整
                        sqlForm.append("h.dev_code,h.dev_name,a.sub_code_new sub_code,a.pos_code_new pos_code,a.mtrl_code,\n"
                                    + "i.mtrl_name,i.mtrl_desc,a.pole_value_old,a.pole_value_new\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_mtrl i on i.org_code =a.org_code and i.mtrl_code = a.mtrl_code\n"
                                    + "left join bs_dev h on h.org_code =a.org_code and h.dev_code = a.dev_code_new\n");
                        break;
                  // Joins bs_mtrl_sku_hd twice, as l and m, keyed by material plus the old or the
                  // new SKU code, so both SKU names resolve. i.is_led comes from the material
                  // master.
                  case 12: // 电缆型 -微观同细层级替代,多项指标修改
                        sqlForm.append("h.dev_code,h.dev_name,a.sub_code_new sub_code,a.pos_code_new pos_code,a.mtrl_code,i.mtrl_name,\n"
                                    + "i.mtrl_desc,a.wp_code,e.wp_name,i.is_led,a.sku_code_old,l.sku_name mes_sku_name_old,\n"
                                    + "a.sku_code_new,m.sku_name mes_sku_name_new\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_mtrl i on i.org_code =a.org_code and i.mtrl_code = a.mtrl_code\n"
                                    + "left join bs_dev h on h.org_code =a.org_code and h.dev_code = a.dev_code_new\n"
                                    + "left join bs_wp e on e.org_code =a.org_code and a.wp_code = e.wp_code\n"
                                    + "left join bs_mtrl_sku_hd l on l.org_code =a.org_code and l.mtrl_code =a.mtrl_code and l.sku_code =a.sku_code_old \n"
                                    + "left join bs_mtrl_sku_hd m on m.org_code =a.org_code and m.mtrl_code =a.mtrl_code and m.sku_code =a.sku_code_new\n");
                        break;
                  // Returns only the device. The details for this type come from the adj_sub_table
                  // query in getMoMtrllocBak.
                  case 13: // 电子型-贴片预排
                        sqlForm.append("g.dev_code,g.dev_name\n" + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_dev g on g.org_code =a.org_code and g.dev_code = a.dev_code_old\n");
                        break;
                  case 14: // 电子型-样品退换修改物料
                        sqlForm.append("a.mtrl_code,i.mtrl_name,i.mtrl_desc\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_mtrl i on i.org_code =a.org_code and i.mtrl_code = a.mtrl_code\n");
                        break;
                  // Type 15 has no break, so it falls through to type 19's code. Both return MO,
                  // product and production line, and both get the same sub-table query.
                  case 15: // 电子型-样品制作增发SMT
                  case 19: // 电子型-常规小批量SMT生产
                        sqlForm.append("a.mo_code,a.prod_code,c.mtrl_name prod_name,a.pl_code,pl.pl_name\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_mtrl c on c.org_code =a.org_code and a.prod_code = c.mtrl_code\n"
                                    + "left join bs_pl pl on pl.org_code =a.org_code and pl.pl_code = a.pl_code\n");
                        break;
                  // Returns the old and new verb codes together with the device position and
                  // material they apply to.
                  case 17: // 电缆型-加工型绑扎修改
                        sqlForm.append("h.dev_code,h.dev_name,a.sub_code_new sub_code,a.pos_code_new pos_code,a.mtrl_code main_code,\n"
                                    + "i.mtrl_name main_name,a.verb_code_old,a.verb_code_new\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_dev h on h.org_code =a.org_code and h.dev_code = a.dev_code_new\n"
                                    + "left join bs_mtrl i on i.org_code =a.org_code and i.mtrl_code = a.mtrl_code\n");
                        break;
                  case 18: // 电缆型-导线取替代
                        // The same material, quantity and remark values appear under two aliases
                        // each, for the add and subtract names. The backup join matches
                        // adjustment, material and process (type 18 stores no old device, sub
                        // or position codes).
                        sqlForm.append("g.dev_code,g.dev_name,a.sub_code_old sub_code,a.pos_code_old pos_code,a.mtrl_code main_code,\n"
                                    + "i.mtrl_name main_name,a.mtrl_code,i.mtrl_name,i.mtrl_desc,a.wp_code,e.wp_name,a.dosage_old,\n"
                                    + "a.dosage dosage_new,a.adj_user_qty mes_nn_qty_add,a.remark mes_recom_nn_qty_add,\n"
                                    + "a.adj_user_qty mes_nn_qty_subtract,a.remark mes_recom_nn_qty_subtract,a.point_str loc_new,bak.point_str loc_old\n"
                                    + "from mes_mo_mtrlloc_adj a\n"
                                    + "left join bs_mo_mtrlloc_bak bak on bak.adj_code =a.adj_code and a.mtrl_code = bak.mtrl_code and a.wp_code = bak.wp_code\n"
                                    + "left join bs_mtrl i on i.org_code =a.org_code and i.mtrl_code = a.mtrl_code\n"
                                    + "left join bs_dev g on g.org_code =a.org_code and g.dev_code = a.dev_code_old\n"
                                    + "left join bs_wp e on e.org_code =a.org_code and a.wp_code = e.wp_code\n");
                        break;
                  default:
                        break;
            }
            // Appended after every case. It supplies the u, vcn and vun aliases that the
            // select-list prefix refers to, and it restricts the result to the requested
            // organization and adjustment code.
            sqlForm.append("left join ims_user u on u.user_code = a.audit_user \n"
                        + "left join vi_created_name vcn on vcn.user_code = a.created_by \n"
                        + "left join vi_updated_name vun on vun.user_code = a.updated_by \n"
                        + "where a.org_code =:org_code and a.adj_code=:adj_code");
      }
}
