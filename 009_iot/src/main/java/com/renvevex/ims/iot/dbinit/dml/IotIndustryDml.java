/*
 * Registers ten industry categories through the inherited add, coded DU001 to DU010 with
 * three-digit zero-padded numbers and an empty third argument.
 */
package com.renvevex.ims.iot.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.iot.util.BaseIotIndustryDml;

/**
 * IOT_INDUSTRY 插入语句集合
 *
 */
@DbMetaData
public class IotIndustryDml extends BaseIotIndustryDml {

	public IotIndustryDml() {
		this.add("DU001", "制造行业", "");

		this.add("DU002", "运输/物流/仓储", "");

		this.add("DU003", "政府/事业单位", "");

		this.add("DU004", "建筑业", "");

		this.add("DU005", "农/林/牧/渔业", "");

		this.add("DU006", "水利/环境/公共设施", "");

		this.add("DU007", "电/热/煤/水业", "");

		this.add("DU008", "采矿业", "");

		this.add("DU009", "IT互联网行业", "");

		// DU010 is the catch-all other category and the highest number in use.
		this.add("DU010", "其他", "");
	}

}
