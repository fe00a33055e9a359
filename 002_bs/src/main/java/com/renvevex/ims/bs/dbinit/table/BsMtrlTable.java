/*
 * Describes bs_mtrl, the main material table for system code bs, keyed by mtrl_code and org_code.
 * The constructor registers every column in one pass. Many of them are "y"/"n" flags defaulting to
 * "n" or numeric fields defaulting to 0 or BigDecimal.ZERO, and six trailing columns for product
 * and main-material details are flagged setStore(false). Four indexes follow: the primary key and
 * non-unique lookups on mtype_code, prod_model and updated_date.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsMtrlTable extends Table {

    /**
     * Exactly half of the 42 columns get defaults: nine is_ flags plus nctl_ld start at "n",
     * mtrl_spcl and mg_type at 1, mtrl_lev at 3, and mtrl_ptype and domain_type at 0. The six
     * quantity, capacity and rate columns start at BigDecimal.ZERO. is_valid is built with false
     * as its third argument but gets no default here, unlike in bs_mtrl_type.
     */
    public BsMtrlTable()
    {
        // super takes the physical table name and a label; setSystemCode then files the table
        // under bs, like the other bs_ tables here.
        super("bs_mtrl", "物料信息主表");
        setSystemCode("bs");

        //事业部
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        //物料编码
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        //品名
        addColumn(new Column("mtrl_name", BsColumnDescDef.MTRL_NAME, false));
        //规格
        addColumn(new Column("mtrl_desc", BsColumnDescDef.MTRL_DESC));
        //ERP物料编码
        addColumn(new Column("erp_mtrl_code", BsColumnDescDef.ERP_MTRL_CODE, false));
        //物料种类
        addColumn(new Column("mtype_code", BsColumnDescDef.MTYPE_CODE));
        //物料特性
        addColumn(new Column("mtrl_spcl", BsColumnDescDef.MTRL_SPCL, false)).setDefValue(1);
        //物料属性
        addColumn(new Column("mtrl_ptype", BsColumnDescDef.MTRL_PTYPE, false)).setDefValue(0);
        //物料性质
        addColumn(new Column("phase_code", BsColumnDescDef.PHASE_CODE));
        //机种型号
        addColumn(new Column("prod_model", BsColumnDescDef.PROD_MODEL));
        //包装数量
        addColumn(new Column("pack_qty", BsColumnDescDef.PACK_QTY, false)).setDefValue(BigDecimal.ZERO);
        //安全库存数量
        addColumn(new Column("min_sk_qty", BsColumnDescDef.MIN_SK_QTY, false)).setDefValue(BigDecimal.ZERO);
        //最大库存数量
        addColumn(new Column("max_sk_qty", BsColumnDescDef.MAX_SK_QTY, false)).setDefValue(BigDecimal.ZERO);
        //MSL分类
        addColumn(new Column("mtrl_lev", BsColumnDescDef.MTRL_LEV, false)).setDefValue(3);
        //管控类型
        addColumn(new Column("mg_type", BsColumnDescDef.MG_TYPE, false)).setDefValue(1);
        //是否启用SKU
        addColumn(new Column("is_use_sku", BsColumnDescDef.IS_USE_SKU, false)).setDefValue("n");
        //单位
        addColumn(new Column("munit", BsColumnDescDef.MUNIT));
        //容量（Ah）
        addColumn(new Column("pkg_cap", BsColumnDescDef.PKG_CAP, false)).setDefValue(BigDecimal.ZERO);
        //是否MSD
        addColumn(new Column("is_msd", BsColumnDescDef.IS_MSD, false)).setDefValue("n");
        //是否LED保护膜
        addColumn(new Column("is_led", BsColumnDescDef.IS_LED, false)).setDefValue("n");
        //分料特性
        addColumn(new Column("sl_code", BsColumnDescDef.SL_CODE));
        //是否控制来自同一CRS
        addColumn(new Column("is_mtrl_crs", BsColumnDescDef.IS_MTRL_CRS, false)).setDefValue("n");
        //是否管控BOM版本
        addColumn(new Column("is_bomver_ctrl", BsColumnDescDef.IS_BOMVER_CTRL, false)).setDefValue("n");
        //非管控/快速发料
        addColumn(new Column("nctl_ld", BsColumnDescDef.NCTL_LD, false)).setDefValue("n");
        //初件良率
        addColumn(new Column("std_warn_fpy", BsColumnDescDef.STD_WARN_FPY, false)).setDefValue(BigDecimal.ZERO);
        //初件维修率
        addColumn(new Column("std_warn_fr", BsColumnDescDef.STD_WARN_FR, false)).setDefValue(BigDecimal.ZERO);
        //来料是否检查三方标签
        addColumn(new Column("is_lb_mp", BsColumnDescDef.IS_LB_MP)).setDefValue("n");
        // 来料是否检查防呆标示
        addColumn(new Column("is_ld_qc", BsColumnDescDef.IS_LD_QC)).setDefValue("n");
        //默认来料库位
        addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE));
        //料件种类
        addColumn(new Column("domain_type", BsColumnDescDef.DOMAIN_TYPE)).setDefValue(0);
        //是否需要放行检查
        addColumn(new Column("is_sample_qc", BsColumnDescDef.IS_SAMPLE_QC)).setDefValue("n");
        //前工单类型
        addColumn(new Column("prewk_type_code", BsColumnDescDef.PREWK_TYPE_CODE));
        //是否静电物料
        addColumn(new Column("is_esd", BsColumnDescDef.IS_ESD)).setDefValue("n");
        //SPECS编码
        addColumn(new Column("specs_code", BsColumnDescDef.SPECS_CODE));
        //是否启用
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
        //备注
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        //机种
        addColumn(new Column("prod_name", BsColumnDescDef.PROD_NAME)).setStore(false);
        //机种描述
        addColumn(new Column("prod_desc", BsColumnDescDef.PROD_DESC)).setStore(false);
        //主台料名称
        addColumn(new Column("main_name", BsColumnDescDef.MAIN_NAME)).setStore(false);
        //主台料描述
        addColumn(new Column("main_desc", BsColumnDescDef.MAIN_DESC)).setStore(false);
        //主台料特性
        addColumn(new Column("main_spcl", BsColumnDescDef.MAIN_SPCL)).setStore(false);
        //共用代替
        addColumn(new Column("is_share", BsColumnDescDef.IS_SHARE)).setStore(false);

        // Each material code is unique within an org_code; the same mtrl_code may exist once in
        // each org.
        addIndex(new Index("pk_bs_mtrl", IndexType.PRIMARY_KEY, new String[]{"mtrl_code", "org_code"}));
        // Non-unique lookup by mtype_code, the column that also keys bs_mtrl_type together with
        // org_code.
        addIndex(new Index("ix_bs_mtrl_1", IndexType.NON_UNIQUE, new String[]{"mtype_code"}));
        // Non-unique lookup on prod_model alone, since many materials may share one value.
        addIndex(new Index("ix_bs_mtrl_2", IndexType.NON_UNIQUE, new String[]{"prod_model"}));
        // Non-unique index on updated_date alone, so rows can be scanned by that date.
        addIndex(new Index("ix_bs_mtrl_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
    }
}
