/*
 * Declares the bs_aps_wp_sched_hd table, the header of process plan scheduling, by building the
 * whole schema in a no-argument constructor on top of Table. The constructor runs in a fixed
 * order: it passes the table name and description to the superclass, then sets the subsystem code,
 * adds every column, adds the indexes and finally sets the partitioning. Indexes and the partition
 * setting name columns only by their code strings, so renaming a column means updating every
 * string that refers to it.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

/**
 * 工序计划排程主表
 */
@DbMetaData
public class BsApsWpSchedHdTable extends Table {

	/**
	 * Rows are distinguished by aps_wp_code, seq and org_code together, so plan code A with seq 1
	 * may exist once per organisation code. The dates come as pbdate/pedate, def_pbdate and the
	 * aps_pbdate/aps_pedate pair, all built with false as the third Column argument.
	 */
	public BsApsWpSchedHdTable() {
		// 1.表名,2.功能描述
		super("bs_aps_wp_sched_hd", "工序计划排程主表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// 组织编码	
		this.addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
		// 计划代码	
		this.addColumn(new Column("aps_wp_code",BsColumnDescDef.APS_WP_CODE,false));
		// 序号	
		this.addColumn(new Column("seq",BsColumnDescDef.SEQ,false));
		// 待引用订单号	
		this.addColumn(new Column("mo_code",BsColumnDescDef.MO_CODE,false));
		// 订单状态	
		this.addColumn(new Column("mo_stat",BsColumnDescDef.MO_STAT,false)).setDefValue(1);
		// 是否新增	
		this.addColumn(new Column("is_thisnew",BsColumnDescDef.IS_THISNEW,false)).setDefValue("n");
		// 所选阶段代码	
		this.addColumn(new Column("phase_code",BsColumnDescDef.PHASE_CODE,false));
		// 计划批号


		this.addColumn(new Column("wplan_code",BsColumnDescDef.WPLAN_CODE));
		// 父计划批号


		this.addColumn(new Column("wplan_code_par",BsColumnDescDef.WPLAN_CODE_PAR));
		// ERP订单号


		this.addColumn(new Column("erp_mo",BsColumnDescDef.ERP_MO));
		// 订单类型	
		this.addColumn(new Column("mo_type",BsColumnDescDef.MO_TYPE,false)).setDefValue(0);
		// 订单性质	
		this.addColumn(new Column("mo_mp_stat",BsColumnDescDef.MO_MP_STAT,false)).setDefValue(0);
		// 产品代码
		this.addColumn(new Column("prod_code",BsColumnDescDef.PROD_CODE,false));
		// 客户代码 *
		this.addColumn(new Column("cust_code",BsColumnDescDef.CUST_CODE));
		// 开始生产日期
		this.addColumn(new Column("pbdate",BsColumnDescDef.PBDATE,false));
		// 计划生产日期
		this.addColumn(new Column("pedate",BsColumnDescDef.PEDATE,false));
		// 计划生产量
		this.addColumn(new Column("p_qty",BsColumnDescDef.P_QTY,false));
		// 产品交付日期
		this.addColumn(new Column("delivery_date",BsColumnDescDef.DELIVERY_DATE));
		// bom代码
		this.addColumn(new Column("tp_code",BsColumnDescDef.TP_CODE));
		// 工艺路线
		this.addColumn(new Column("pt_code",BsColumnDescDef.PT_CODE));
		// 生产场地代码
		this.addColumn(new Column("pl_code",BsColumnDescDef.PL_CODE));
		// bom面别
		this.addColumn(new Column("bom_side",BsColumnDescDef.BOM_SIDE,false)).setDefValue(0);
		// 站别仓库
		this.addColumn(new Column("vm_store_code",BsColumnDescDef.VM_STORE_CODE));
		// 标准开始生产日期
		this.addColumn(new Column("def_pbdate",BsColumnDescDef.DEF_PBDATE,false));
		// 优化开始生产时间
		this.addColumn(new Column("aps_pbdate",BsColumnDescDef.APS_PBDATE,false));
		// 优化结束生产时间
		this.addColumn(new Column("aps_pedate",BsColumnDescDef.APS_PEDATE,false));
		// 备注
		this.addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// 5.定义索引
		this.addIndex(new Index("pk_bs_aps_wp_sched_hd",IndexType.PRIMARY_KEY,new String[]{"aps_wp_code","seq","org_code"}));
		// Each secondary index below covers one column and is non-unique, so lookups by ERP order,
		// product, order status, phase or order code do not need the three-column key.
		this.addIndex(new Index("ix_bs_aps_wp_sched_hd_1",IndexType.NON_UNIQUE,new String[]{"erp_mo"}));
		this.addIndex(new Index("ix_bs_aps_wp_sched_hd_2",IndexType.NON_UNIQUE,new String[]{"prod_code"}));
		this.addIndex(new Index("ix_bs_aps_wp_sched_hd_3",IndexType.NON_UNIQUE,new String[]{"mo_stat"}));
		this.addIndex(new Index("ix_bs_aps_wp_sched_hd_4",IndexType.NON_UNIQUE,new String[]{"phase_code"}));
		this.addIndex(new Index("ix_bs_aps_wp_sched_hd_5",IndexType.NON_UNIQUE,new String[]{"mo_code"}));
		// 6.定义表分区配置
		this.setPartitionColumnCode("created_date");
		// The cycle type and cycle value go together: here a YEAR cycle with value 1, whereas
		// bs_clt_data uses MONTH with 6.
		this.setPartitionCycleType(PartitionCycleType.YEAR);
		this.setCycleValue(1);
	}

}
