/*
 * Defines bs_sup, the supplier master table. The constructor registers it with system code bs. It
 * adds the supplier code, names and ERP code, barcode parsing and management values, authorisation
 * state and fields, company details, address, validity, remark, alias and an outsourcing flag. It
 * then registers a primary key on sup_code alone. Defaults are set for sup_manage, authe_state,
 * is_valid and can_outsource.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * <p>供应商表 </p>
 *
 */
@DbMetaData
public class BsSupTable extends Table {

    public BsSupTable(){
        super("bs_sup","供应商主表");
        super.setSystemCode("bs");
        //供应商编码
        Column column_sup_code = new Column("sup_code",BsColumnDescDef.SUP_CODE,false);
        // The table has no org_code column, so each supplier code appears once, whatever the
        // organisation.
        super.addColumn(column_sup_code);
        //供应商名称
        Column column_sup_name = new Column("sup_name",BsColumnDescDef.SUP_NAME,false);
        super.addColumn(column_sup_name);
        //ERP供应商编码
        Column column_erp_sup_code = new Column("erp_sup_code",BsColumnDescDef.ERP_SUP_CODE,false);
        // erp_sup_code carries the false flag, like sup_code and sup_name, but it is not part of
        // the key.
        super.addColumn(column_erp_sup_code);
        //供应商条码解析码
        Column column_lpn_barcode_ana_code = new Column("lpn_barcode_ana_code",BsColumnDescDef.LPN_BARCODE_ANA_CODE);
        // lpn_barcode_ana_code uses the two-argument constructor and has no default.
        super.addColumn(column_lpn_barcode_ana_code);
        //供应商管录
        Column column_sup_manage = new Column("sup_manage",BsColumnDescDef.SUP_MANAGE,false);
        column_sup_manage.setDefValue(0);
        // sup_manage carries the false flag and gets the integer default 0.
        super.addColumn(column_sup_manage);
        //国际代码
        Column column_country_code = new Column("country_code",BsColumnDescDef.COUNTRY_CODE);
        super.addColumn(column_country_code);
        //授权状态
        Column column_authe_state = new Column("authe_state",BsColumnDescDef.AUTHE_STATE,false);
        column_authe_state.setDefValue(2);
        // authe_state carries the false flag and gets the integer default 2. authe_man and
        // authe_date below have no defaults.
        super.addColumn(column_authe_state);
        //授权人
        Column column_authe_man = new Column("authe_man",BsColumnDescDef.AUTHE_MAN);
        super.addColumn(column_authe_man);
        //授权时间
        Column column_authe_date = new Column("authe_date",BsColumnDescDef.AUTHE_DATE);
        super.addColumn(column_authe_date);
        //法定代表人
        Column column_legal_person = new Column("legal_person",BsColumnDescDef.LEGAL_PERSON);
        super.addColumn(column_legal_person);
        //电话号码
        Column column_tel_no = new Column("tel_no",BsColumnDescDef.TEL_NO);
        super.addColumn(column_tel_no);
        //网址
        Column column_web_addr = new Column("web_addr",BsColumnDescDef.WEB_ADDR);
        super.addColumn(column_web_addr);
        //企业性质
        Column column_ent_nature = new Column("ent_nature",BsColumnDescDef.ENT_NATURE);
        super.addColumn(column_ent_nature);
        //经营范围
        Column column_bus_scope = new Column("bus_scope",BsColumnDescDef.BUS_SCOPE);
        super.addColumn(column_bus_scope);
        //成立时间
        Column column_est_date = new Column("est_date",BsColumnDescDef.EST_DATE);
        super.addColumn(column_est_date);
        //注册资本
        Column column_reg_capital = new Column("reg_capital",BsColumnDescDef.REG_CAPITAL);
        super.addColumn(column_reg_capital);
        //员工人数
        Column column_emp_nums = new Column("emp_nums",BsColumnDescDef.EMP_NUMS);
        super.addColumn(column_emp_nums);
        //供应商地址
        Column column_sup_addr = new Column("sup_addr",BsColumnDescDef.SUP_ADDR);
        super.addColumn(column_sup_addr);
        //是否有效
        Column column_is_valid = new Column("is_valid",BsColumnDescDef.IS_VALID,false);
        column_is_valid.setDefValue("y");
        // is_valid defaults to "y".
        super.addColumn(column_is_valid);
        //备注
        Column column_remark = new Column("remark",BsColumnDescDef.REMARK);
        super.addColumn(column_remark);
        //供应商别名
        Column column_sup_name_alias = new Column("sup_name_alias",BsColumnDescDef.SUP_NAME_ALIAS);
        super.addColumn(column_sup_name_alias);
        //是否可以委外加工
        Column column_can_outsource = new Column("can_outsource",BsColumnDescDef.CAN_OUTSOURCE);
        column_can_outsource.setDefValue("n");
        // can_outsource uses the two-argument constructor and still gets the default "n".
        super.addColumn(column_can_outsource);

        //主键索引
        Index index_bs_sup = new Index("pk_bs_sup",IndexType.PRIMARY_KEY,new String[]{"sup_code"});
        // sup_code is the whole key, so a second row with the same supplier code is rejected.
        super.addIndex(index_bs_sup);
    }

}
