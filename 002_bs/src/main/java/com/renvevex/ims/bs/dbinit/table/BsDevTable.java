/*
 * Defines the bs_dev device master table for system code bs. It holds device identity, supplier
 * and maker, location (department, line, work unit, store and store location), dates, usage
 * counters, IoT links and status flags. Rows are keyed by dev_code within org_code, so the same
 * device code may exist in different organizations. Several columns get defaults: dev_stat 2,
 * uk_used_times and tot_used_times BigDecimal.ZERO, is_bjoint and is_sick "n", mdt_pas_stat and
 * dev_src_type 0, and is_valid "y". Three non-unique indexes support lookups by maker serial
 * number, by dmd_code and by updated_date.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 设备表.
 */
@DbMetaData
public class BsDevTable extends Table {

    /**
     * constructor method.
     */
    public BsDevTable() {
        // The name and description are set first, then columns are added one per addColumn call.
        // The indexes further down refer to those columns by the same string names, so renaming a
        // column means changing the index arrays too.
        super("bs_dev", "设备表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // 组织代码
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // 定义层级代码
        this.addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        // 设备编号
        this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        // 设备名称
        this.addColumn(new Column("dev_name", BsColumnDescDef.DEV_NAME, false));
        // 制造商设备序列号
        this.addColumn(new Column("mf_dev_sn", BsColumnDescDef.MF_DEV_SN));
        // 供应商编号
        this.addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
        // 制造商名称
        this.addColumn(new Column("mf_code", BsColumnDescDef.MF_CODE));
        // 固定资产编号
        this.addColumn(new Column("asset_code", BsColumnDescDef.ASSET_CODE));
        // 部门代码
        this.addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE));
        // 产线代码
        this.addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        // 工位代码
        this.addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE));
        // 设备状态
        this.addColumn(new Column("dev_stat", BsColumnDescDef.DEV_STAT, false)).setDefValue(2);
        // 设备废弃时间
        this.addColumn(new Column("scrap_time", BsColumnDescDef.SCRAP_TIME));
        // 制造日期
        this.addColumn(new Column("mf_date", BsColumnDescDef.MF_DATE));
        // 采购日期
        this.addColumn(new Column("pur_date", BsColumnDescDef.PUR_DATE));
        // 投入使用日期
        this.addColumn(new Column("inst_date", BsColumnDescDef.INST_DATE));
        // 上次保养日期
        this.addColumn(new Column("last_uk_date", BsColumnDescDef.LAST_UK_DATE));
        // 当前保养周期用时
        this.addColumn(new Column("uk_used_times", BsColumnDescDef.UK_USED_TIMES, false)).setDefValue(BigDecimal.ZERO); // 期初默认值
        // 设备总利用次数（time）
        this.addColumn(new Column("tot_used_times", BsColumnDescDef.TOT_USED_TIMES, false)).setDefValue(BigDecimal.ZERO); // 期初默认值
        // IOT设备编号
        this.addColumn(new Column("iot_dev_code", BsColumnDescDef.IOT_DEV_CODE));
        // IOT盒代码
        this.addColumn(new Column("ibox_code", BsColumnDescDef.IBOX_CODE));
        // 是否为联线设备
        this.addColumn(new Column("is_bjoint", BsColumnDescDef.IS_BJOINT, false)).setDefValue("n");
        // 进线调剂时间（软删时间)
        this.addColumn(new Column("iadj_date", BsColumnDescDef.IADJ_DATE));
        // 去线调剂时间（软删启用的时间）
        this.addColumn(new Column("oadj_date", BsColumnDescDef.OADJ_DATE));
        // 低温暴露总时长
        this.addColumn(new Column("msd_bx_te", BsColumnDescDef.MSD_BX_TE, false));
        // 仓库代码
        this.addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE));
        // 仓位代码
        this.addColumn(new Column("storeloc_code", BsColumnDescDef.STORELOC_CODE));
        // 是否抽检
        this.addColumn(new Column("is_sick", BsColumnDescDef.IS_SICK)).setDefValue("n");
        // 程序上传状态
        this.addColumn(new Column("mdt_pas_stat", BsColumnDescDef.MDT_PAS_STAT)).setDefValue(0);
        // 设备来源类型
        this.addColumn(new Column("dev_src_type", BsColumnDescDef.DEV_SRC_TYPE, false)).setDefValue(0);
        // 是否有效：y/n
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
       
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_dev", IndexType.PRIMARY_KEY, new String[] {"dev_code", "org_code"}));
        // 索引：ix_bs_dev_1 / ix_bs_dev_2 / ix_bs_dev_fixed
        this.addIndex(new Index("ix_bs_dev_1", IndexType.NON_UNIQUE, new String[] {"mf_dev_sn"}));
        // dmd_code is indexed on its own because it is not in the primary key, which begins with
        // dev_code. A lookup by dmd_code alone therefore cannot use pk_bs_dev.
        this.addIndex(new Index("ix_bs_dev_2", IndexType.NON_UNIQUE, new String[] {"dmd_code"}));
        // The fixed index covers updated_date alone. It is non-unique because many devices can
        // share the same update time.
        this.addIndex(new Index("ix_bs_dev_fixed", IndexType.NON_UNIQUE, new String[] {"updated_date"}));
        
    }

}
