package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMoService extends BaseService {
	
	@Autowired
    private BsService bsService;
	
	@Autowired
	BsServiceIntercept bsServiceIntercept;
	
	/**
	 * Saves a work order created outside IMS. It assigns the code, then inserts store, material,
	 * operation and schedule rows, then bs_mo, marks the plan and writes the document log. The
	 * method writes into param along the way, and param itself becomes the bs_mo row. Returns the
	 * stored bs_mo row under "bs_mo".
	 */
	@MasterTransactional
	public DataRow saveNotImsMo(DataRow param) {
		DataRow result = new DataRowImpl();

        // 如果没有设置计划单号。则按单号规则生成
        if (param.notExistsOrIsEmpty("wplan_code")) {
            DataRow params = new DataRowImpl();
            params.setString("org_code", param.getString("org_code"));
            params.setString("dn_rule_code", "BS_MO_CODE");
            param.setString("mo_code", bsService.createCode(params));
        }
        // 如果设置了计划单号。则 生成默认单号
        else {
            StringBuilder moCode = new StringBuilder();
            // With a plan code, the default code is the plan code plus a fixed suffix, e.g.
            // "WP001" gives "WP001-UD".
            moCode.append(param.getString("wplan_code"))
                    .append("-")
                    .append("UD");

            param.setString("mo_code", moCode.toString());
        }
        
        // 生产工单号产生回调开始
        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code", param.getString("org_code"));
        inParams.setString("aphase_code", param.getString("phase_code"));
        inParams.setString("amo_code", param.getString("mo_code"));
        if(param.existsAndNotEmpty("wplan_code")) {
        	inParams.setString("awplan_code", param.getString("wplan_code"));
		} else {
			// The callback always receives awplan_code, set explicitly to null when there is no
			// plan.
			inParams.setNull("awplan_code");
		}
        
        DataRow outParams = DataRowImpl.create();
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams,outParams));

        // 获取出参单号
        if(outParams.existsAndNotEmpty("new_mo_code")) {
	        // The callback may replace the generated code, so this override must come before
	        // mo_code is read below. Every store, material, schedule, log and bs_mo row uses the
	        // final value.
	        param.setString("mo_code", outParams.getString("new_mo_code"));
        }
        // 生产工单号产生回调结束
                
        String moCode = param.getString("mo_code");
        String orgCode = param.getString("org_code");
        int moType = param.getInt("mo_type");
        String prodCode = param.getString("prod_code");
        DataTable dsMnMtrlForMtrlloc = new DataTable();
        DataTable dsOptsForMtrlloc = new DataTable();
        if (param.existsAndNotEmpty("bs_mn_mtrl")) {
            dsMnMtrlForMtrlloc = (DataTable)param.getObject("bs_mn_mtrl",DataTable.class);
        }
        if (param.existsAndNotEmpty("bs_mn_opts")) {
        	dsOptsForMtrlloc = (DataTable)param.getObject("bs_mn_opts",DataTable.class);
        }

        // 1、根据查询条件，获取bs_pt_store的table.并赋值生产工单和组织
        if (param.notExistsOrIsEmpty("bs_mn_store")) {
            Params storeParam = new Params();
            storeParam.setString("org_code", orgCode);
            storeParam.setString("pt_code", param.getString("pt_code"));
            storeParam.setString("phase_code", param.getString("phase_code"));
            DataRow dsMnStoreResult = bsService.querBsPtStore(storeParam);
            DataTable dsMnStore = (DataTable)dsMnStoreResult.getObject("bs_pt_store",DataTable.class);
            // With no preset store rows and no store configuration for the product and phase,
            // saving stops before anything is inserted.
            if (dsMnStore.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0578"));
            }
            // Store rows from the lookup and from the caller are both stamped with the final order
            // code and organization before insert.
            dsMnStore.forEach(row -> {
                row.setString("org_code", orgCode);
                row.setString("mn_code", moCode);
            });
            masterDaoHelper.insertTable("bs_mn_store", dsMnStore);
        } else {
        	DataTable dsMnStore = (DataTable)param.getObject("bs_mn_store",DataTable.class);
        	dsMnStore.forEach(row -> {
        		row.setString("org_code", orgCode);
        		row.setString("mn_code", moCode);
        	});
            masterDaoHelper.insertTable("bs_mn_store", dsMnStore);
        }

	
        // 若存在计划单
        if (param.existsAndNotEmpty("wplan_code")) {	
        	// 根据生产计划重新分组，获取bs_mn_mtrl和bs_mn_opts的table.并赋值生产工单和组织
    		Params regroupWplanParam = new Params();
    		regroupWplanParam.setString("org_code", orgCode);
    		regroupWplanParam.setString("mo_code", moCode);
    		regroupWplanParam.setString("wplan_code", param.getString("wplan_code"));
    		regroupWplanParam.setString("phase_code", param.getString("phase_code"));
    		DataRow dataRow = bsService.regroupWplanForNotIms(regroupWplanParam);
    		DataTable tmpMn = (DataTable)dataRow.getObject("tmpMn",DataTable.class);
    		DataTable dsOpts = (DataTable)dataRow.getObject("dsOpts",DataTable.class);
        	
            // 根据计划单查询标识
            DataRow wplanParam = DataRowImpl.create();
            wplanParam.setString("org_code", param.getString("org_code"));
            wplanParam.setString("wplan_code", param.getString("wplan_code"));
            wplanParam.setString("model_code", "bs_wplan");
            wplanParam.setLong("check_type", 20481L);
            DataRow wplanInfo = checkHelper.checkData(wplanParam);
            param.setString("bom_ver", wplanInfo.getString("bom_ver"));
            String isVmWplan = wplanInfo.getString("is_vm_wplan");
            // Only an exact "n" gives a non-complex order here; a missing or other value gives
            // "y".
            if ("n".equals(isVmWplan)) {
                param.setString("is_complex_mo", "n");
            } else {
                param.setString("is_complex_mo", "y");
            }
            
            if (wplanInfo.existsAndNotEmpty("prod_lotno")) {
                param.setString("prod_lotno", wplanInfo.getString("prod_lotno"));
            }
            if (wplanInfo.existsAndNotEmpty("prod_sku_code")) {
                param.setString("prod_sku_code", wplanInfo.getString("prod_sku_code"));
            }

            // An empty regrouped material list is rejected only for mo_type 0. Types 1 and 2 pass
            // their rows through judeMoTyeToBsMnMtrl before insert. Other types are inserted
            // without either step.
            if (tmpMn.isEmpty() && 0==param.getInt("mo_type")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));
            }
            if(1==moType || 2==moType) {
            	DataRow params = DataRowImpl.create();
            	params.setString("prod_code", prodCode);
            	params.setObject("bs_mn_mtrl", tmpMn);
            	params.setInt("mo_type", moType);
            	bsService.judeMoTyeToBsMnMtrl(params);
            }
            // 插入bs_mn_mtrl
            masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
            // 插入bs_mn_opts
            masterDaoHelper.insertTable("bs_mn_opts", dsOpts);
            
            dsMnMtrlForMtrlloc.addRows(tmpMn.getRows());
            dsOptsForMtrlloc.addRows(dsOpts.getRows());
        }

        // 若不存在计划单
        if (param.notExistsOrIsEmpty("wplan_code")) {
            param.setString("is_complex_mo", "n");
            
            // Material rows are generated only when the caller supplied none. Generated rows get
            // the order code, organization, a new global_id and not_merge "n".
            if(dsMnMtrlForMtrlloc.isEmpty()) {
                // 调用createDataForNotIms 生成bs_mn_mtrl
            	DataRow createDataRow = createDataForNotIms(param);
            	DataTable bsMnMtrl = (DataTable) createDataRow.getObject("bs_mn_mtrl", DataTable.class);
            	for (int i = 0; i < bsMnMtrl.size(); i++) {
                	bsMnMtrl.get(i).setString("mn_code", moCode);
                	bsMnMtrl.get(i).setString("org_code", orgCode);
                	bsMnMtrl.get(i).setString("global_id", uuidHelper.next());
                	bsMnMtrl.get(i).setString("not_merge", "n");
                }
            	// As in the plan branch, an empty generated list is an error only for mo_type 0.
            	if (bsMnMtrl.isEmpty() && 0==param.getInt("mo_type")) {
            		throw new BusinessException(messageHelper.getAsFormat("bs.msg.0599"));            	
            	}
            	if(bsMnMtrl.isNotEmpty()&&param.notExistsOrIsEmpty("bs_mn_mtrl")) {	
            		if(1==moType || 2==moType) {
            			DataRow params = DataRowImpl.create();
            			params.setString("prod_code", prodCode);
            			params.setObject("bs_mn_mtrl", bsMnMtrl);
            			params.setInt("mo_type", moType);
            			bsService.judeMoTyeToBsMnMtrl(params);
            		}
            		masterDaoHelper.insertTable("bs_mn_mtrl", bsMnMtrl);
            		dsMnMtrlForMtrlloc.addRows(bsMnMtrl.getRows());
            	}
            }
        }

        // --- 保存基础数据
         // bs_mo
         if (param.existsAndNotEmpty("wplan_code")) {
            DataRow wplanParams = DataRowImpl.create();
            wplanParams.setString("model_code", "bs_wplan");
            wplanParams.setLong("check_type", 1L);
            wplanParams.setString("org_code", param.getString("org_code"));
            wplanParams.setString("wplan_code", param.getString("wplan_code"));
            DataRow dsWplanDt = checkHelper.checkData(wplanParams);
            // This recomputes is_complex_mo and overwrites the value set earlier: only an exact
            // "y" marks a complex order. A missing flag ends up "n".
            if ("y".equals(dsWplanDt.getString("is_vm_wplan"))) {
                param.setString("is_complex_mo","y");
            } else {
            	param.setString("is_complex_mo","n");
            }
        } else {
        	param.setString("is_complex_mo","n");
        }

        DataRow schedParam = DataRowImpl.create();
        schedParam.setString("org_code", param.getString("org_code"));
        schedParam.setString("mo_code", moCode);
        schedParam.setString("pl_code", param.getString("pl_code"));
        schedParam.setDate("pbdate", param.getDate("init_pbdate"));
        schedParam.setDate("pedate", param.getDate("init_pedate"));
        schedParam.setNumeric("person_num", BigDecimal.ZERO);
        schedParam.setString("is_slock", "n");

        DataRow rowParam = DataRowImpl.create();
        rowParam.setString("aorg_code", param.getString("org_code"));
        if(param.existsAndNotEmpty("pl_code")){
            rowParam.setString("apl_code", param.getString("pl_code"));
        }
        rowParam.setString("aprod_code", param.getString("prod_code"));
        rowParam.setString("aphase_code", param.getString("phase_code"));
        rowParam.setInt("abom_side",0);
        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
        // Without a standard cycle row std_cy is 0; otherwise the first row's value is used.
        if(stdCyDataTable.isEmpty()) {
            schedParam.setNumeric("std_cy", BigDecimal.ZERO);
        }
        else{
            schedParam.setNumeric("std_cy", stdCyDataTable.get(0).getNumeric("std_cy"));
        }

        // The schedule row is written before bs_mo, so both carry the same mo_code.
        masterDaoHelper.insertTable("bs_mo_sched", schedParam);
        
        if ("y".equals(param.getString("is_complex_mo"))) {
            // 更新计划子件信息
            DataRow params = DataRowImpl.create();
            params.setString("org_code", param.getString("org_code"));
            params.setString("mo_code", param.getString("mo_code"));
            params.setString("wplan_code", param.getString("wplan_code"));
            isComplexMo(params);
        }
        // Status flags start as "n" and mtrl_mp_stat as 0. Everything set on param above, such as
        // bom_ver, prod_lotno and is_complex_mo, is inserted too.
        param.setString("is_over", "n");
        param.setString("is_prochk", "n");
        param.setString("is_tf_lock", "n");
        param.setString("is_mtrlover", "n");
        param.setString("is_cancel", "n");
        param.setString("have_paused", "n");
        param.setInt("mtrl_mp_stat", 0);
        masterDaoHelper.insertTable("bs_mo", param);

        DataRow moParam = DataRowImpl.create();
        moParam.setString("model_code", "bs_mo");
        moParam.setString("mo_code", moCode);
        moParam.setString("org_code", orgCode);
        moParam.setLong("check_type", 1L);
        // The row is read back after the insert so the caller receives what was stored.
        DataRow moRow = checkHelper.checkData(moParam);
        
        if (param.existsAndNotEmpty("wplan_code")) {
            // 更新计划单状态
            DataRow wplanParam = DataRowImpl.create();
            // The plan moves from status 0 to 1; the log entry below records the same change.
            wplanParam.setInt("wplan_stat", 1);
            wplanParam.setObject("old_wplan_stat", 0);
            wplanParam.setObject("old_org_code", param.getString("org_code"));
            wplanParam.setObject("old_wplan_code", param.getString("wplan_code"));
            masterDaoHelper.updateTable("bs_wplan", wplanParam);
        }

        // 写入单据日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code",param.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00016");
        bsLogDto.getBody().setString("doc_code", param.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);

        // The log snapshot is the whole param row, including the flags set just above.
        bsLogDto.add("bs_mo").addAll(param);
        if(param.existsAndNotEmpty("wplan_code")) {
            DataRow otherWpalnRow = bsLogDto.add("bs_wplan");
            otherWpalnRow.setObject("wplan_stat",1);
            otherWpalnRow.setObject("old_wplan_stat",0);
        }

        bsService.insertBsDocLog(bsLogDto);

        result.setObject("bs_mo", moRow);
        return result;
    }

}
