/*
 * Registers the nine behaviors mes_behavior_0001 to mes_behavior_0009 through the add inherited
 * from BaseBsWpclBehaviorDml, all inside the constructor. These are the codes whose api links
 * BsWpclBehaviorApiDml seeds.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsWpclBehaviorDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

@DbMetaData
public class BsWpclBehaviorDml extends BaseBsWpclBehaviorDml {

	public BsWpclBehaviorDml() {
		// Every call passes the same 1, "n", 5, "n". Only the code, the display name and a
		// classpath .json resource, whose file name repeats the code, change from row to row.
		add("mes_behavior_0001", "通用扫描工序", 1, "n", 5, "n", "com/renvevex/ims/bs/dbinit/resource/behavior/mes_behavior_0001.json");
		add("mes_behavior_0002", "通用QC工序", 	1, "n", 5, "n", "com/renvevex/ims/bs/dbinit/resource/behavior/mes_behavior_0002.json");
		add("mes_behavior_0003", "附属标签工序", 1, "n", 5, "n", "com/renvevex/ims/bs/dbinit/resource/behavior/mes_behavior_0003.json");
		add("mes_behavior_0004", "转换标签工序", 1, "n", 5, "n", "com/renvevex/ims/bs/dbinit/resource/behavior/mes_behavior_0004.json");
		add("mes_behavior_0005", "简易不良品维修工序", 1, "n", 5, "n", "com/renvevex/ims/bs/dbinit/resource/behavior/mes_behavior_0005.json");
		add("mes_behavior_0006", "进出采集工序-进站", 1, "n", 5, "n", "com/renvevex/ims/bs/dbinit/resource/behavior/mes_behavior_0006.json");
		add("mes_behavior_0007", "进出采集工序-出站", 1, "n", 5, "n", "com/renvevex/ims/bs/dbinit/resource/behavior/mes_behavior_0007.json");
		add("mes_behavior_0008", "通用包装工序", 1, "n", 5, "n", "com/renvevex/ims/bs/dbinit/resource/behavior/mes_behavior_0008.json");
		add("mes_behavior_0009", "通用工序回撤", 1, "n", 5, "n", "com/renvevex/ims/bs/dbinit/resource/behavior/mes_behavior_0009.json");
	}
	
}
