package com.renvevex.ims.common.service.mes.prodmanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class MesPreTranService extends BaseService {

	@Autowired
	private BsService bsService;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	// 查询MO对应的仓位
	private void analystReDsOldMoLoc(DataRow params, DataRow row) {
		DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
		String sql =
			"select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n" + 
			" case when b.is_use_sku='y' then a.sku_code else null end sku_code\n" + 
			"from bs_mo_mtrlloc a \n" + 
			" inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n" + 
			"where a.org_code=:org_code \n" + 
			"and a.mo_code =:mo_code \n" + 
			"and b.mtrl_spcl in (1,4,5)";
		String temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" + 
			"and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code) ";
		
		
		int bsp0001 = bsPhasePrmService.getInt(
				params.getString("org_code"), bsMoHd.getString("phase_code"),
				"bsp0001",
				true);
		
		// With bsp0001 set to 0 the material must also have a positive tn_qty in bs_mn_mtrl; any
		// other value only requires that it appears there.
		if(0 == bsp0001) {
			
			temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" + 
				"and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0) ";
		}
		
		DataRow in = new DataRowImpl();
		in.setObject("org_code", bsMoHd.getObject("org_code"));
		in.setObject("mo_code", bsMoHd.getObject("mo_code"));
		
		// The exists clause is appended after the base where, so it is ANDed with the other
		// filters.
		sql = sql + temp;
		
		DataTable dts = this.masterDaoHelper.select(sql, in);
		
		// An empty result is an error, so ds_old_mo_loc never holds an empty table.
		if(dts.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
			
		}

		row.setObject("ds_old_mo_loc", dts);
	}
	
	// 分析更新MO参数
	private void analystReMoDataParams(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "mo_code", "init_pbdate", "init_pedate", "tf_mo_stat"}, 3);
		checkHelper.checkParams(params,
				new String[] { "pt_list", "pl_list"}, 1);
		
	}
	
	// 查询新MO的数据
	private void analystReDsNewMo(DataRow params, DataRow row) {
		DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
		setPtOrPlList(params);
		List<String> ptList = params.getObject("pt_list", List.class);
		List<String> plList = params.getObject("pl_list", List.class);
		String sql =
			"select a.mo_type,cast (0 as numeric(10,2)) mes_tj_rate,\n" + 
			"cast(0 as numeric(10, 2))  mes_mtrl_rate,\n" + 
			"cast(0 as numeric(10, 2))  mes_mtrl_wp_rate,\n" + 
			"cast(1 as numeric(4))  mes_tj_mtrl_tf_type,\n" + 
			"a.mo_code,a.cust_code,b.pl_code,e.mtrl_code prod_code,a.mo_stat,b.pbdate, b.pedate,a.pt_code,a.mo_grp \n" + 
			",e.mtrl_name as prod_name, e.mtrl_desc as prod_desc, a.init_pbdate ,a.init_pedate \n" + 
			"from bs_mo a\n" + 
			"  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n" + 
			"left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n" + 
			"where a.mo_type in (0,3) \n" + 
			"  and a.mo_stat in (1,2,5) \n" + 
			"  and a.phase_code=:phase_code \n" + 
			"  and a.is_prochk=:is_prochk \n" + 
			"  and a.include_pos=1 " + 
			"  and a.is_cancel=:is_cancel\n" + 
			"  and a.mo_code<>:mo_code\n" + 
			"  and a.org_code=:org_code\n" + 
			"  and b.pbdate between :start and :end\n" + 
			"  and a.created_date >:created_date";
		
		DataRow in = new DataRowImpl();
		in.setObject("org_code", bsMoHd.getObject("org_code"));
		in.setObject("mo_code", bsMoHd.getObject("mo_code"));
		in.setObject("phase_code", bsMoHd.getObject("phase_code"));
		// Only MOs created within the last 180 days of server time are candidates.
		in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		in.setObject("start", params.getObject("init_pbdate"));
		in.setObject("end", params.getObject("init_pedate"));
		in.setObject("is_prochk", "y");
		in.setObject("is_cancel", "n");
		
		// An empty list adds no clause, so there is no filter on that column; adding it would give
		// an empty IN list.
		if(!ptList.isEmpty()) {
			sql =  sql + " and a.pt_code in (:pt_list) ";
			in.setObject("pt_list", ptList);
		}
		
		if(!plList.isEmpty()) {
			sql =  sql + " and b.pl_code in (:pl_list) ";
			in.setObject("pl_list", plList);
		}
		
		// When the old MO has no group, only MOs without a group match; comparing with "= null"
		// would match nothing.
		if(bsMoHd.existsAndNotEmpty("mo_grp")) {
			sql = sql + " and a.mo_grp = :mo_grp";
			in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
		} else {
			sql =  sql + " and a.mo_grp is null";
		}
		
		if(params.existsAndNotEmpty("cust_code")) {
			sql = sql + " and a.cust_code = :cust_code";
			in.setObject("cust_code", params.getObject("cust_code"));
		}
		
		// The order by must stay the last thing appended, because every filter above is added to
		// the end of the string.
		sql = sql + " order by b.pbdate ";
		
		
		DataTable dts = this.masterDaoHelper.select(sql, in);
		
		// An empty result is an error, so ds_new_mo never holds an empty table.
		if(dts.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
			
		}
		
		row.setObject("ds_new_mo", dts);
	}
	
	// 检查产品线和计划线列表，两者都有值时标记结束
	private void ckPtOrPlList(DataRow params) {
		if (params.notExistsOrIsEmpty("pt_list")) {
			List<String> ptList = new ArrayList<>();
			params.setObject("pt_list", ptList);
		}
		
		if (params.notExistsOrIsEmpty("pl_list")) {
			List<String> plList = new ArrayList<>();
			params.setObject("pl_list", plList);
		}
		List<String> ptList = params.getObject("pt_list", List.class);
		List<String> plList = params.getObject("pl_list", List.class);
		boolean flag = true;
		if(ptList.isEmpty() || plList.isEmpty()) {
			flag = false;
		}
		if(flag) {
			params.setString("end", "y");
		} 
	}
	
	// 计算产品分作业线的参数
	private void setPtOrPlListParams(DataRow params) {
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 3);
	}
	
	// 列表为空时，用MO的产品线和排程的计划线补充
	private void setList(DataRow params) {
		List<String> ptList = params.getObject("pt_list", List.class);
		List<String> plList = params.getObject("pl_list", List.class);
		DataRow row = params.getObject("temp_row", DataRow.class);
		if(ptList.isEmpty()) {
			DataRow moHd = row.getObject("bs_mo_fm_hd", DataRow.class);
			if(moHd.existsAndNotEmpty("pt_code")) {
				ptList.add(moHd.getString("pt_code"));
			}
		}
		
		if(plList.isEmpty()) {
			// With is_pl_list_null set to y, pl_list stays empty even though pt_list may already
			// have been filled above.
			if(params.existsAndNotEmpty("is_pl_list_null") && "y".equals(params.getString("is_pl_list_null"))) {
				return;
			}
			DataRow dataRow = row.getObject("mo_sched_hd", DataRow.class);
			if(dataRow.existsAndNotEmpty("pl_code")) {
				plList.add(dataRow.getString("pl_code"));
			}
		}
	}
	
	/**
	 * Lookups are cached in temp_row and run only when their key is absent, so repeated calls
	 * query each table once.
	 */
	private void setArGetData(DataRow params) {
		if(params.notExists("temp_row")) {
			params.setObject("temp_row", DataRowImpl.create());
		}
		
		DataRow row = params.getObject("temp_row", DataRow.class);
		// 查询MO排程，用于获取计划线
		if(row.notExists("mo_sched_hd")) {
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo_sched");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			// 查询明细数据
			in.setLong("check_type", 1);
			DataRow dataRow = checkHelper.checkData(in);
			row.setObject("mo_sched_hd", dataRow);
		}
		 
		// 查询MO主表
		if(row.notExists("bs_mo_fm_hd")) {
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			// 查询明细数据
			in.setLong("check_type", 1);
			DataRow dataRow = checkHelper.checkData(in);
			row.setObject("bs_mo_fm_hd", dataRow);
		}
		 
	}

	// 查询mo主表数据
	private void analystReGetMo(DataRow params, DataRow row) {
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("mo_hd", dataRow);
		
	}

	// 记录日志
	private void cancelMotfsAddLog(DataRow params) {
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code",
				params.getObject("org_code"));
		bsLogDto.getBody().setObject(
				"evt_code",
				"EVT_MES00019");
		bsLogDto.getBody().setObject("doc_code", params.getObject("mo_code"));
		bsLogDto.getBody().setObject("doc_src_type", 3);
		bsLogDto.getBody().setObject("remark",
				messageHelper.get("mes.msg.0322"));
		bsService.insertBsDocLog(bsLogDto);
	}
	
	// 删除转换信息
	private void cancelMotfsDelMoTf(DataRow params)
	{
		DataRow del = new DataRowImpl();
		// Delete is keyed by old_tf_code, the same key name the update path sets.
		del.setObject("old_tf_code", params.getObject("tf_code"));
		masterDaoHelper.deleteTable("bs_mo_tf", del);
		
		DataRow logParams = new DataRowImpl();
		logParams.setObject("log_type", "d");
		logParams.setObject("log_data", del);
		logParams.setObject("doc_code", params.getObject("mo_code"));
		logParams.setObject("remark", messageHelper.get("mes.msg.0322"));
		masterDaoHelper.insertImsLog(logParams);
	}
	
	//新增转换单日志
	private void saveUpMoTfsLog(DataRow params) {
        

        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code",
                "EVT_MES00018");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        

        DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
        otherBsLogRow.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        otherBsLogRow.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        otherBsLogRow.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        otherBsLogRow.setObject("post_tf_type", params.getObject("post_tf_type"));
        otherBsLogRow.setObject("is_rx_bind_k", "n");
        otherBsLogRow.setObject("is_rx_bind_c", "n");
        

        // The old_ values can be logged only when an existing record was loaded; a new record is
        // logged with the new values alone.
        if (row.notExists("bs_mo_tf_is_empty")) {
            DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
            

            otherBsLogRow.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
            otherBsLogRow.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
            otherBsLogRow.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
            otherBsLogRow.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
            otherBsLogRow.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
            otherBsLogRow.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
            
        }
        

        bsLogDto.getBody().setObject("remark", messageHelper.get("mes.msg.0241"));
        bsService.insertBsDocLog(bsLogDto);
        
    }
	
	//修改转换单
	private void saveUpMoTfsUp(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);

        // Update runs only when an existing record was loaded into bs_mo_tf_hd; with the marker
        // present there is nothing to compare against, so the insert path handles it.
        if (row.exists("bs_mo_tf_is_empty")) {
            return;
        }

        DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_tf_code", bsMoTfHd.getObject("tf_code"));
        up.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
        up.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        

        up.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
        up.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        

        up.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
        // Both rx bind flags are always reset to n on save, matching the insert path and the log.
        up.setObject("is_rx_bind_k", "n");
        

        up.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
        up.setObject("is_rx_bind_c", "n");
        

        up.setObject("old_btf_user", bsMoTfHd.getObject("btf_user"));
        up.setObject("btf_user", requestHelper.getUser().getUserCode());
        

        up.setObject("old_btf_date", bsMoTfHd.getObject("btf_date"));
        up.setObject("btf_date", masterDaoHelper.getServerDateTime());
        

        up.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
        up.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        up.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
        up.setObject("post_tf_type", params.getObject("post_tf_type"));
        
        // When mo_code_t is given, row must already hold mo_hd_new, because its code, product and
        // plan line are copied from there.
        if (params.existsAndNotEmpty("mo_code_t")) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            

            up.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            up.setObject("old_mo_code_t", bsMoTfHd.getObject("mo_code_t"));
            

            up.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            up.setObject("old_prod_code_t", bsMoTfHd.getObject("prod_code_t"));
            

            up.setObject("pl_code_t", moHdNew.getObject("pl_code"));
            up.setObject("old_pl_code_t", bsMoTfHd.getObject("pl_code_t"));
            
        } else {
            // With no target MO, the target fields are set to null while their old values are
            // still carried alongside.
            up.setNull("mo_code_t");
            up.setObject("old_mo_code_t", bsMoTfHd.getObject("mo_code_t"));
            

            up.setNull("prod_code_t");
            up.setObject("old_prod_code_t", bsMoTfHd.getObject("prod_code_t"));
            

            up.setNull("pl_code_t");
            up.setObject("old_pl_code_t", bsMoTfHd.getObject("pl_code_t"));
            
        }

        masterDaoHelper.updateTable("bs_mo_tf", up);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", up);
        logParams.setObject("doc_code", tf.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);

    
}
	
	//插入转换单
    private void saveUpMoTfsAdd(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);

        // Insert runs only when the bs_mo_tf_is_empty marker is present in row, the exact opposite
        // of the update path, so calling both saves acts exactly once.
        if (row.notExists("bs_mo_tf_is_empty")) {
            return;
        }

        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", tf.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        String tfCode = bsService.createCode(selParams);

        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        // Copies only the named keys from tf, then the four transfer types from params.
        in.addAll(tf, new String[] { "org_code", "mo_code", "prod_code", "pl_code" });
        in.addAll(params, new String[] { "mtrl_tf_type", "tf_mo_stat", "mtool_tf_type", "post_tf_type" });
        in.setObject("is_rx_bind_k", "n");
        in.setObject("is_rx_bind_c", "n");
        // New records start with tf_stat 1; records with tf_stat 2 are refused by
        // checkUpMoTfsTfIsNotEmpty.
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        in.setObject("btf_date", masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("mo_code_t")) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            
            in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            in.setObject("pl_code_t", moHdNew.getObject("pl_code"));
            
        }
        masterDaoHelper.insertTable("bs_mo_tf", in);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "a");
        logParams.setObject("log_data", in);
        logParams.setObject("doc_code", tf.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);

    }
	
    //保存MO转换单参数
    private void saveUpMoTfsParams(DataRow params) {
        checkHelper.checkParams(params, new String[] { "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type", "tf", "row" }, 3);
    }
    
    // 检查bs_mo主表数据
    private void checkUpMoTfsBsMo(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", tf.getObject("org_code"));
        in.setObject("mo_code", tf.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = this.checkHelper.checkData(in);
        // MOs with mo_stat 4 cannot be saved.
        if ((4) == dataRow.getInt("mo_stat")) {
            throw new BusinessException(
                    checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
        }
        if ("y".equals(dataRow.getString("is_tf_lock"))) {
            Date tfLockDate = dataRow.getDate("tf_lock_date");
            // A lock flag without a lock date is treated as incomplete data and refused.
            if (null == tfLockDate) {
                String msg = messageHelper
                        .getAsFormat("common.detail.not.empty",
                                messageHelper.getColumn("tf_lock_date"));
                throw new BusinessException(msg);
            }
            Date currTime = masterDaoHelper.getServerDateTime();
            // The lock only blocks while it is fresh: 3 * 60 * 1000 = 180000 ms, so a lock set 2
            // minutes ago is rejected and one set 4 minutes ago lets the save go on.
            if ((currTime.getTime() - tfLockDate.getTime()) <= 3 * 60 * 1000) {
                String msg = messageHelper.getAsFormat("mes.msg.0319",
                        tf.getObject("mo_code"));
                throw new BusinessException(msg);
            }
        }
        // MOs with is_prochk n are refused, which matches the candidate query that only selects
        // is_prochk y.
        if ("n".equals(dataRow.getString("is_prochk"))) {
            String paramMoCode = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0220",
                    paramMoCode, dataRow.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        if ("y".equals(dataRow.getString("is_cancel"))) {
            String paramMoCode = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0321",
                    paramMoCode, dataRow.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        // saveUpMoTfsLog reads mo_hd from this row, so this check must run before the log is
        // written.
        DataRow row4 = params.getObject("row", DataRow.class);
        row4.setObject("mo_hd", dataRow);

    }

    //检查bs_mo_tf数据
    private void checkUpMoTfsTfIsNotEmpty(DataRow params) {
        DataRow tf = params.getObject("tf", DataRow.class);

        // Without a tf_code no existing record is looked up, and bs_mo_tf_hd stays unset.
        if (tf.notExistsOrIsEmpty("tf_code")) {
            return;
        }

        String tfCode = tf.getString("tf_code");
        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        in.setObject("org_code", tf.getObject("org_code"));
        String sql = "select tf_code, org_code, mo_code, prod_code, pl_code, mtrl_tf_type, tf_mo_stat, is_rx_bind_k, is_rx_bind_c, mo_code_t, prod_code_t, pl_code_t, tf_stat, btf_user, btf_date, tf_user, tf_date, mtool_tf_type, post_tf_type from bs_mo_tf where tf_code =:tf_code and org_code = :org_code";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);

        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("mes.msg.0318",
                    tf.getObject("mo_code"));
            throw new BusinessException(msg);
        }

        if ((2) == dataRow.getInt("tf_stat")) {
            throw new BusinessException(
                    checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "tf_stat"));
        }


        // saveUpMoTfsUp and saveUpMoTfsLog read bs_mo_tf_hd from here, so this lookup must come
        // before them.
        DataRow row2 = params.getObject("row", DataRow.class);
        row2.setObject("bs_mo_tf_hd", dataRow);

    }
}
