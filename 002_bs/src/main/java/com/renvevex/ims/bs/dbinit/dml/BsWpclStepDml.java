/*
 * Seeds the step definitions for scan-driven process flows: the constructor makes one inherited
 * add call per step, 49 in all, each giving a step code, a display name, an operator prompt and
 * the same trailing values 1, 1 and 5. The four basic steps use start_step, end_step and the
 * bs_step_ prefix, and the production steps run from mes_step_0001 to mes_step_0045 without gaps.
 * These are grouped by process, and most groups open with a process-code step followed by a
 * work-order step.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsWpclStepDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;

/**
 * 过程步骤初始化数据
 *
 */
@DbMetaData
public class BsWpclStepDml extends BaseBsWpclStepDml{
	
	public BsWpclStepDml() {
		
		//基础步骤
		add("start_step","起始步骤", null, 1, 1, 5);
		add("end_step","结束步骤", null, 1, 1, 5);
		add("bs_step_0001","用户编码","请扫描用户编码#", 1, 1, 5);
		add("bs_step_0002","工单编码","请扫描工单编码#", 1, 1, 5);
		
		//生产工序
		
		add("mes_step_0001","通用工序-工序编码","请扫描工序编码#", 1, 1, 5);
		// Unlike the process-code step above it, this work-order prompt also accepts the character
		// y instead of a scan, as do the work-order steps of the QC, label-conversion,
		// attached-label, in/out and repair groups, but not the packing one at mes_step_0015.
		add("mes_step_0002","通用工序-工单编码","请扫描工单编码或字符y跳过#", 1, 1, 5);
		add("mes_step_0003","通用工序-标签编码","请扫描标签编码#", 1, 1, 5);
		
		add("mes_step_0004","QC工序-工序编码","请扫描工序编码#", 1, 1, 5);
		add("mes_step_0005","QC工序-工单编码","请扫描工单编码或字符y跳过#", 1, 1, 5);
		// Yes/no steps like this one, and the later confirm-generate and confirm-bind steps, ask
		// for a typed y or n rather than a scanned code.
		add("mes_step_0006","QC工序-工序结果","请确认工序结果字符（y：合格/n：不合格）#", 1, 1, 5);
		add("mes_step_0007","QC工序-缺陷编码","请扫描缺陷编码#", 1, 1, 5);
		add("mes_step_0008","QC工序-标签编码","请扫描标签编码#", 1, 1, 5);
		
		add("mes_step_0009","转换标签工序-工序编码","请扫描工序编码#", 1, 1, 5);
		add("mes_step_0010","转换标签工序-工单编码","请扫描工单编码或字符y跳过#", 1, 1, 5);
		add("mes_step_0011","转换标签工序-标签编码","请扫描标签编码#", 1, 1, 5);
		add("mes_step_0012","转换标签工序-转换标签编码","请扫描转换标签编码#", 1, 1, 5);
		
		add("mes_step_0013","确认自动生成转换标签","请输入字符确认生成转换标签（y：生成/n：不生成）#", 1, 1, 5);
		
		add("mes_step_0014","包装工序-工序编码","请扫描工序编码#", 1, 1, 5);
		add("mes_step_0015","包装工序-工单编码","请扫描工单编码#", 1, 1, 5);
		add("mes_step_0016","包装工序-标签编码","请扫描标签编码#", 1, 1, 5);
		add("mes_step_0017","包装工序-外层标签","请扫描外层标签编码#", 1, 1, 5);
		
		add("mes_step_0018","确认绑定栈板LPN","请输入字符确认绑定栈板LPN（y：绑定/n：不绑定）#", 1, 1, 5);
		add("mes_step_0019","包装工序-栈板LPN","请扫描栈板LPN#", 1, 1, 5);
		add("mes_step_0020","确认自动生成外层标签","请输入字符确认生成外层标签（y：生成/n：不生成）#", 1, 1, 5);
		
		add("mes_step_0021","附属标签工序-工序编码","请扫描工序编码#", 1, 1, 5);
		add("mes_step_0022","附属标签工序-工单编码","请扫描工单编码或字符y跳过#", 1, 1, 5);
		add("mes_step_0023","附属标签工序-主标签编码","请扫描主标签编码#", 1, 1, 5);
		add("mes_step_0024","附属标签工序-附属标签编码","请扫描附属标签编码#", 1, 1, 5);
		add("mes_step_0025","确认自动生成附属标签","请输入字符确认生成附属标签（y：生成/n：不生成）#", 1, 1, 5);
		
		add("mes_step_0026","进出采集工序-工序编码","请扫描工序编码#", 1, 1, 5);
		add("mes_step_0027","进出采集工序-工单编码","请扫描工单编码或字符y跳过#", 1, 1, 5);
		add("mes_step_0028","进出采集工序-标签编码进站","请扫描标签编码#", 1, 1, 5);
		add("mes_step_0029","进出采集工序-工序结果","请输入字符确认工序结果（y：合格/n：不合格）#", 1, 1, 5);
		add("mes_step_0030","进出采集工序-缺陷编码","请扫描缺陷编码#", 1, 1, 5);
		add("mes_step_0031","进出采集工序-标签编码出站","请扫描标签编码#", 1, 1, 5);

		add("mes_step_0032","维修工序-工序编码","请扫描工序编码#", 1, 1, 5);
		add("mes_step_0033","维修工序-工单编码","请扫描工单编码或字符y跳过#", 1, 1, 5);
		add("mes_step_0034","维修工序-标签编码","请扫描标签编码#", 1, 1, 5);
		// The five numbered answers match the outcomes named in parentheses in mes_step_0036 to
		// mes_step_0039 and, out of sequence, in mes_step_0044, which is defined further down.
		add("mes_step_0035","维修工序-维修结果","请输入字符确认维修结果（1：维修/2：误判/3：报废/4：返工/5：维修子工艺）#", 1, 1, 5);
		add("mes_step_0036","维修工序-下工序编码（维修）","维修-请扫描下工序编码#", 1, 1, 5);
		add("mes_step_0037","维修工序-下工序编码（误判）","误判-请扫描下工序编码#", 1, 1, 5);
		add("mes_step_0038","维修工序-提交结果（报废）","报废-请回车提交结果#", 1, 1, 5);
		add("mes_step_0039","维修工序-提交结果（返工）","返工-请回车提交结果#", 1, 1, 5);

		
		add("mes_step_0040","工序回撤-工序编码","请扫描工序编码#", 1, 1, 5);
		add("mes_step_0041","工序回撤-标签编码","请扫描标签编码#", 1, 1, 5);

		
		add("mes_step_0042","工位编码","请扫描工位编码或字符y跳过#", 1, 1, 5);
		add("mes_step_0043","维修子工艺编码","请扫描维修子工艺编码#", 1, 1, 5);
		add("mes_step_0044","维修工序-下工序编码（维修子工艺）","维修子工艺-请扫描下工序编码#", 1, 1, 5);
		add("mes_step_0045","工单工序投产","工单或工序未投产，请输入字符确认投产（y：投产/n：不投产）#", 1, 1, 5);
	}
	

}
