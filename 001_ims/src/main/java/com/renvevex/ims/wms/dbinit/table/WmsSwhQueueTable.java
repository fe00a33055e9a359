/*
 * Describes wms_swh_queue, a queue of storage-device commands. Each row is keyed by swh_queue_inc
 * and names a device, batch, layer, location, store location and LPN. It then tracks three stages,
 * send, exec and ims, each with its own status, payload, reply and date columns. is_del,
 * del_reason and queue_status record the row's overall state. The table is partitioned on
 * created_date and indexed by device code and lpn_id.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
* 仓储设备指令队列表表字典
*/
@DbMetaData
public class WmsSwhQueueTable extends Table {
	public WmsSwhQueueTable() {
		super("wms_swh_queue", "仓储设备指令队列表");
		this.setSystemCode("wms");
		this.addColumn(new Column("swh_queue_inc", WmsColumnDescDef.SWH_QUEUE_INC, false));
		this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("swh_lotno", WmsColumnDescDef.SWH_LOTNO, false));
		this.addColumn(new Column("swh_dev_code", WmsColumnDescDef.SWH_DEV_CODE, false));
		this.addColumn(new Column("swh_dmd_type", WmsColumnDescDef.SWH_DMD_TYPE, false));
		// swh_devlayer_no and swh_loc_no default to BigDecimal.ZERO.
		this.addColumn(new Column("swh_devlayer_no", WmsColumnDescDef.SWH_DEVLAYER_NO, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("swh_loc_no", WmsColumnDescDef.SWH_LOC_NO, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE, false));
		this.addColumn(new Column("storeloc_code", WmsColumnDescDef.STORELOC_CODE, false));
		this.addColumn(new Column("ref_code", WmsColumnDescDef.REF_CODE, false));
		// swhsrc_type, swh_area and swh_loc_layer take their descriptions from BsColumnDescDef.
		// All other columns here use WmsColumnDescDef.
		this.addColumn(new Column("swhsrc_type", BsColumnDescDef.SWHSRC_TYPE, false));
		this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		this.addColumn(new Column("main_code", WmsColumnDescDef.MAIN_CODE));
		this.addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
		this.addColumn(new Column("lpn", WmsColumnDescDef.LPN));
		this.addColumn(new Column("ext_lpn", WmsColumnDescDef.EXT_LPN));
		this.addColumn(new Column("mo_grp", WmsColumnDescDef.MO_GRP));
		this.addColumn(new Column("swh_op_type", WmsColumnDescDef.SWH_OP_TYPE, false));
		// The send stage consists of send_status, send_data, send_date, send_re_data and
		// send_re_time. Unlike exec_status and ims_status, send_status is given no default value.
		this.addColumn(new Column("send_status", WmsColumnDescDef.SEND_STATUS, false));
		this.addColumn(new Column("send_data", WmsColumnDescDef.SEND_DATA));
		this.addColumn(new Column("send_date", WmsColumnDescDef.SEND_DATE));
		this.addColumn(new Column("send_re_data", WmsColumnDescDef.SEND_RE_DATA));
		// send_re_time is built without the trailing false flag, whereas ims_time below has it.
		// Both default to BigDecimal.ZERO.
		this.addColumn(new Column("send_re_time", WmsColumnDescDef.SEND_RE_TIME)).setDefValue(BigDecimal.ZERO);
		// exec_status, ims_status and queue_status default to the integer 0, not the
		// BigDecimal.ZERO used by the count columns.
		this.addColumn(new Column("exec_status", WmsColumnDescDef.EXEC_STATUS, false)).setDefValue(0);
		this.addColumn(new Column("exec_re_data", WmsColumnDescDef.EXEC_RE_DATA));
		this.addColumn(new Column("exec_date", WmsColumnDescDef.EXEC_DATE));
		// ims_type, ims_status, swh_data, ims_re_msg, ims_date and ims_time form a third status
		// group beside the send and exec groups.
		this.addColumn(new Column("ims_type", WmsColumnDescDef.IMS_TYPE,false));
		this.addColumn(new Column("ims_status", WmsColumnDescDef.IMS_STATUS,false)).setDefValue(0);
		this.addColumn(new Column("swh_data", WmsColumnDescDef.SWH_DATA));
		this.addColumn(new Column("ims_re_msg", WmsColumnDescDef.IMS_RE_MSG));
		this.addColumn(new Column("ims_date", WmsColumnDescDef.IMS_DATE));
		this.addColumn(new Column("ims_time", WmsColumnDescDef.IMS_TIME, false)).setDefValue(BigDecimal.ZERO);
		// is_del defaults to the lowercase string "n", and del_reason is optional.
		this.addColumn(new Column("is_del", WmsColumnDescDef.IS_DEL, false)).setDefValue("n");
		this.addColumn(new Column("del_reason", WmsColumnDescDef.DEL_REASON));
		this.addColumn(new Column("queue_status", WmsColumnDescDef.QUEUE_STATUS, false)).setDefValue(0);
		// wp_code through wu_code, together with mn_inc and swh_opt_side, are optional and get no
		// index here.
		this.addColumn(new Column("wp_code", WmsColumnDescDef.WP_CODE));
		this.addColumn(new Column("dev_code", WmsColumnDescDef.DEV_CODE));
		this.addColumn(new Column("sub_code", WmsColumnDescDef.SUB_CODE));
		this.addColumn(new Column("pos_code", WmsColumnDescDef.POS_CODE));
		this.addColumn(new Column("wu_code", WmsColumnDescDef.WU_CODE));
		this.addColumn(new Column("swh_area", BsColumnDescDef.SWH_AREA));
		this.addColumn(new Column("swh_loc_layer", BsColumnDescDef.SWH_LOC_LAYER));
		this.addColumn(new Column("mn_inc", WmsColumnDescDef.MN_INC));
		this.addColumn(new Column("swh_opt_side", WmsColumnDescDef.SWH_OPT_SIDE));
		this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		// Partitioning is on created_date with MONTH and cycle value 6, as in the
		// store-confirmation line tables.
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
		// Any lookup of this key by name must use pk_wms_swh_quque exactly as written, which
		// differs from the table name.
		this.addIndex(new Index("pk_wms_swh_quque", IndexType.PRIMARY_KEY, new String[]{"swh_queue_inc"}));
		// Only swh_dev_code and lpn_id get secondary indexes. None of the status columns is
		// indexed.
		this.addIndex(new Index("ix_wms_swh_queue_1", IndexType.NON_UNIQUE, new String[]{"swh_dev_code"}));
		this.addIndex(new Index("ix_wms_swh_queue_2", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
	}
}
