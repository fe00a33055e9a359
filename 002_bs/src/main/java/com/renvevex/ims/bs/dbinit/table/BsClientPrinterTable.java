/*
 * Declares the bs_client_printer table, which maps a remote printer code to a name, a client
 * connection and a physical printer code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 远程打印机表
 */
@DbMetaData
public class BsClientPrinterTable extends Table {

	/**
	 * client_printer_code alone is the key, so one physical printer_code may sit behind several
	 * remote printer entries. is_valid gets "y" through setDefValue, and remark is the only column
	 * built without the false argument.
	 */
	public BsClientPrinterTable() {
		// 1.表名,2.功能描述
		super("bs_client_printer", "远程打印机表");
		// 3.子系统编码
		this.setSystemCode("bs");
		// 4.定义字段
		// 远程打印机编号	
		this.addColumn(new Column("client_printer_code",BsColumnDescDef.CLIENT_PRINTER_CODE,false));
		// 名称	
		this.addColumn(new Column("client_printer_name",BsColumnDescDef.CLIENT_PRINTER_NAME,false));
		// 客户端连接	
		this.addColumn(new Column("client_addr",BsColumnDescDef.CLIENT_ADDR,false));
		// 物理打印机	
		this.addColumn(new Column("printer_code",BsColumnDescDef.PRINTER_CODE,false));
		// 是否可用	
		this.addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
		// 备注	
		this.addColumn(new Column("remark",BsColumnDescDef.REMARK));
		// 5.定义索引
		this.addIndex(new Index("pk_bs_client_printer",IndexType.PRIMARY_KEY,new String[]{"client_printer_code"}));
	}

}
