/*
 * Defines four global parameters, gp0001 to gp0004, each built as a BsGlobalPrmDto with a name,
 * control type and default, then handed to add from BaseBsGlobalPrmDml. The two int parameters
 * also get a PrmRuleDto with a range and nullable = n. One prmDto variable is reassigned for each
 * parameter.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsGlobalPrmDml;
import com.renvevex.ims.bs.util.BsGlobalPrmDto;
import com.renvevex.ims.bs.util.PrmRuleDto;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.CoreUtils;

@DbMetaData
public class BsGlobalPrmDml extends BaseBsGlobalPrmDml {

	public BsGlobalPrmDml() {

		BsGlobalPrmDto prmDto = null;		
		
		prmDto = new BsGlobalPrmDto("gp0001", "单据编码缓存大小");
		prmDto.setPrmDesc("预先产生多个编码缓存，提高系统性能，取值范围 [1 ~ 100]。");
		prmDto.setControlType("int");
		// The range set on this rule, 1 to 100, is the same one quoted in the description. The
		// minimum is passed as an int and the maximum as a double.
		prmDto.setRuleDto(new PrmRuleDto());
		prmDto.getRuleDto().setMinValue(1);
		prmDto.getRuleDto().setMaxValue(100.0);
		prmDto.setDefaultValue(50);
		prmDto.getRuleDto().setNullable("n");
		this.add(prmDto);
		
		prmDto = new BsGlobalPrmDto("gp0002", "启用系统");
		prmDto.setControlType("listCombox");
		prmDto.addMapValue("sup", "供应商标签管理系统");
		prmDto.addMapValue("wms", "仓库管理系统");
		prmDto.addMapValue("qc", "质量控制系统");
		prmDto.addMapValue("mes", "制造执行系统");
		prmDto.addMapValue("eam", "企业资产管理系统");
		prmDto.addMapValue("iot", "设备联网平台");
		prmDto.addMapValue("smt", "电子信息行业套件");
		prmDto.addMapValue("mas", "机加装备行业套件");
		prmDto.addMapValue("pcb", "PCB行业套件");
		prmDto.addMapValue("pls", "注塑行业套件");
		// The default is the same ten option keys added above, in the same order, passed to
		// CoreUtils.concat with a comma separator.
		prmDto.setDefaultValue(CoreUtils.concat(",", "sup", "wms", "qc", "mes", "eam", "iot", "smt", "mas", "pcb", "pls"));
		prmDto.setPrmDesc("");
		this.add(prmDto);
		
		prmDto = new BsGlobalPrmDto("gp0003", "CloudLabel 服务端地址");
		prmDto.setPrmDesc("示例：http://xxx.xxx.xxx:xxxx，如果不用CloudLabel 打印标签可以不用设置。");
		prmDto.setControlType("textbox");
		prmDto.setDefaultValue("");
		this.add(prmDto);
		
		prmDto = new BsGlobalPrmDto("gp0004", "打印客户端默认端口");
		prmDto.setPrmDesc("本地打印客户端的默认端口，取值范围 [100 ~ 50000]。");
		prmDto.setControlType("int");
		prmDto.setRuleDto(new PrmRuleDto());
		prmDto.getRuleDto().setMinValue(100);
		prmDto.getRuleDto().setMaxValue(50000.0);
		// 14589 lies inside the 100 to 50000 range set on the rule just above.
		prmDto.setDefaultValue(14589);
		prmDto.getRuleDto().setNullable("n");
		this.add(prmDto);
	}
}
