package com.renvevex.ims.pcb.util;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDesc;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;

/**
 * PCB行定义
 *
 */
public interface PcbColumnDescDef extends BsColumnDescDef {

    ColumnDesc PROD_MI_ID = new ColumnDesc("产品工程代码", ColumnDescDef.CODE);

    ColumnDesc PRET_RES_PER = new ColumnDesc("内层前处理预留比例(%)", ColumnDescDef.QTY);

    /**
     * Per the labels, lengths, widths and thickness are in millimetres and copper thickness is in
     * micrometres.
     */
    ColumnDesc BASE_MTRL_LENGTH = new ColumnDesc("基材长度(毫米)", ColumnDescDef.QTY);

    ColumnDesc BASE_MTRL_WIDTH = new ColumnDesc("基材宽度(毫米)", ColumnDescDef.QTY);

    ColumnDesc BASE_MTRL_THICK = new ColumnDesc("基材厚度(毫米)", ColumnDescDef.QTY);

    ColumnDesc BASE_MTRL_COP_THICK = new ColumnDesc("基板铜厚(微米)", ColumnDescDef.QTY);
    /**
     * Stored as a status code where 1 is sales order and 2 is work order; other values have no
     * label here.
     */
    ColumnDesc YIELD_TYPE = new ColumnDesc("良率类型", ColumnDescDef.STAT, column -> {
        column.addMapValue(1, "销售订单");
        column.addMapValue(2, "工单");
    });
}
