/*
 * Seeds table bs_agv_scene with preset AGV dispatch scenes. The constructor names the table and
 * sets scene_code as the key used to match existing rows, then passes each code and name to add,
 * which builds one INSERT row.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * AGV调度场景配置表（is_preset 标记为预制数据）。
 */
@DbMetaData
public class BsAgvSceneDml extends Dml {

	public BsAgvSceneDml() {
		super("bs_agv_scene");

		// 设置主键（用于比较数据是否存在/有变更）。
		setKeyColumns("scene_code");

		// 添加记录的简便方式。
		this.add("SAME_FLOOR_TRANSPORT", "同楼房同楼层配送");
		this.add("CROSS_FLOOR_TRANSPORT", "同楼房跨楼层配送");
		this.add("CTU_IN", "CTU储位上架");
		this.add("CTU_OUT", "CTU储位下架");
		this.add("CTU_MOVE", "CTU储位转移");
	}

	public ScriptParams add(String sceneCode,String sceneName) {
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
		dataRow.setString("scene_code", sceneCode);
		dataRow.setString("scene_name", sceneName);
		// Every row that goes through this add is flagged as preset data with is_preset = y.
		dataRow.setString("is_preset", "y");		
		return super.add(dataRow);
	}
}
