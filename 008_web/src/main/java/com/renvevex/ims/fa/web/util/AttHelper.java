/*
 * Routes attachment requests to a storage backend chosen by the att_st_type code, with "d" and "f"
 * registered at startup. Every public method first writes defaults into the caller's DataRow, such
 * as att_table_name "ims", compress_flg "z" and a storage type read from the parameter table, and
 * the caller can see these afterwards. It then checks the required fields, looks up the backend
 * and delegates to it. An unknown storage type raises a SystemException. The att_table_name value
 * picks the per-table limits and the attribute table, and a name outside the four constants fails.
 * copyAtt copies attachments segment by segment through getData and upLoad. A preview request adds
 * a size limit and an optional intercept call.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.impl.DbAttOperationImpl;
import com.renvevex.ims.fa.web.impl.FileSystemAttOperationImpl;

import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

public class AttHelper {

	/* 是否获取全部数据：fetch_all_data */
	public static final String FETCH_ALL_DATA = "fetch_all_data";

	/**
	 * Equals 1024*1024 bytes.
	 */
	public static final int BUFFER_SIZE = 1048576;

	/* 单附件最大数量 */
	public static final int ATT_MAX_COUNT = 65535;

	//附件表
	public static final String ATT_TABLE_IMS = "ims";
	/**
	 * The four ATT_TABLE values are the only names the private lookup methods below accept; any
	 * other name raises sys.msg.0306.
	 */
	public static final String ATT_TABLE_IMS_IOT = "ims_iot";
	public static final String ATT_TABLE_IMS_MES = "ims_mes";
	// 存研更新附件表
	public static final String ATT_TABLE_IMS_IM = "ims_im";

	//附件信息表
	public static final String ATT_IMS_ATTS = "ims_atts";
	/**
	 * checkAndGetAttTableName maps each ATT_TABLE name to the matching _atts table named here.
	 */
	public static final String ATT_IMS_IOT_ATTS = "ims_iot_atts";
	public static final String ATT_IMS_MES_ATTS = "ims_mes_atts";
	// 存研更新附件表
	public static final String ATT_IMS_IM_ATTS = "ims_im_atts";

	//附件数据表
	public static final String ATT_IMS_ATTS_DATA = "ims_atts_data";
	public static final String ATT_IMS_IOT_ATTS_DATA = "ims_iot_atts_data";
	public static final String ATT_IMS_MES_ATTS_DATA = "ims_mes_atts_data";
	// 存研更新附件表
	public static final String ATT_IMS_IM_ATTS_DATA = "ims_im_atts_data";


	/**
	 * Keyed by att_st_type code. The concurrent map lets backends be registered while requests are
	 * looking them up.
	 */
	private Map<String, AttOperation> operations = new ConcurrentHashMap<>();

	@Autowired private CheckHelper checkHelper;

	@Autowired private ParamHelper paramHelper;

	@Autowired private DbAttOperationImpl dbAttOperationImpl;

	@Autowired private FileSystemAttOperationImpl fileSystemAttOperationImpl;

	// 消息提示操作辅助
	@Autowired 
	private MessageHelper messageHelper;

	//数据访问操作辅助
	@Autowired
	private MasterDaoHelper masterDaoHelper;

	/**
	 * Optional bean, left null when none exists, so getData checks for null before calling it.
	 */
	@Autowired(required=false)
	private AttHelperIntercept attHelperIntercept;

	public void registerOperation(final String attStType, final AttOperation attOperation) {
		// A second registration under the same code replaces the earlier backend.
		operations.put(attStType, attOperation);
	}

	@PostConstruct
	public void init() {
		// Runs after injection, so a registration of "d" or "f" made before init would be
		// overwritten here.
		registerOperation("d",dbAttOperationImpl);
		registerOperation("f",fileSystemAttOperationImpl);
	}

	public DataRow upLoad(final DataRow params) {
		// The default is written into the caller's row, and the next step depends on it.
		if(params.notExistsOrIsEmpty("att_table_name")) {
			params.setString("att_table_name", ATT_TABLE_IMS);
		}

		if(params.notExistsOrIsEmpty("att_st_type")) {
			// Must follow the table default because getAttStType reads the table name; an unknown
			// table fails here.
			params.setString("att_st_type", getAttStType(params));
		}

		if(params.notExistsOrIsEmpty("compress_flg")) {
			params.setString("compress_flg", "z");
		}

		// These field checks run before the size and count limits, so a missing name, data or seq
		// is reported first.
		checkHelper.checkParams(params, "att_name", 3L);
		checkHelper.checkParams(params, "att_data", 5L);
		checkHelper.checkParams(params, "seq", 3L);

		// 附件上传大小检查
		int maxAttSizeMb = getSingleMaxAttSize(params);
		// Converts MB to bytes, for example 10 gives 10485760.
		int singleMaxAttSize = maxAttSizeMb*1024*1024;
		// Only checked when the caller sends this_att_size. copyAtt sends 0, so copied segments
		// always pass.
		if(params.existsAndNotEmpty("this_att_size") && params.getInt("this_att_size")>singleMaxAttSize) {
			throw new SystemException(messageHelper.getAsFormat("common.att.size.overflow.error",new Object[]{maxAttSizeMb}));
		}

		// 附件上传个数检查
		int maxAttCount = getMaxAttCount(params);
		// Only checked when att_count is sent. For ims_im the limit is 1, so an att_count of 2
		// fails.
		if(params.existsAndNotEmpty("att_count") && params.getInt("att_count")>maxAttCount) {
			throw new SystemException(messageHelper.getAsFormat("common.att.count.overflow.error",new Object[]{maxAttCount}));
		}

		// The defaults above guarantee att_st_type is set; an unregistered code gives a null here.
		AttOperation operation = operations.get(params.getString("att_st_type"));

		if(operation==null) {
			throw new SystemException(messageHelper.getAsFormat("common.att.st.type.not.support",new Object[]{params.getString("att_st_type")}));
		}

		return operation.upLoad(params);
	}

	public void downLoad(final DataRow params, final HttpServletResponse response) {
		// Unlike upLoad, download does not default att_st_type, so the caller must send it.
		checkHelper.checkParams(params, "att_code", 3L);

		checkHelper.checkParams(params, "att_st_type", 3L);

		if(params.notExistsOrIsEmpty("att_table_name")) {
			params.setString("att_table_name", ATT_TABLE_IMS);
		}

		AttOperation operation = operations.get(params.getString("att_st_type"));

		if(operation==null) {
			throw new SystemException(messageHelper.getAsFormat("common.att.st.type.not.support",new Object[]{params.getString("att_st_type")}));
		}

		// Preview reads the whole content through getData, which enforces the preview size limit,
		// and writes it here. Otherwise the backend writes the response itself.
		if(params.exists("preview") && "y".equals(params.getString("preview"))
				) {
			DataRow responseParams = getData(params);
			try {
				OutputStream oStream = response.getOutputStream();
				// Headers are set from the name and byte length before any body bytes are written,
				// since a committed response can no longer change its headers.
				checkHelper.setDownLoadResponseHeader(response, responseParams.getString("att_name"), responseParams.getBytes("att_data").length);
				oStream.write(responseParams.getBytes("att_data"));
				oStream.flush();
			} catch (Exception ex) {
				// Any I/O failure is rethrown as SystemException with the original as cause.
				throw new SystemException(ex.getMessage(), ex);
			}
		} else {
			operation.downLoad(params, response);
		}
	}

	public DataRow getData(final DataRow params) {
		checkHelper.checkParams(params, "att_code", 3L);

		checkHelper.checkParams(params, "att_st_type", 3L);

		// Set before the preview branch, which may override it to y.
		if(params.notExistsOrIsEmpty("fetch_all_data")) {
			params.setString("fetch_all_data", "n");
		}

		if(params.notExistsOrIsEmpty("att_table_name")) {
			params.setString("att_table_name", ATT_TABLE_IMS);
		}

		AttOperation operation = operations.get(params.getString("att_st_type"));

		if(operation==null) {
			throw new SystemException(messageHelper.getAsFormat("common.att.st.type.not.support",new Object[]{params.getString("att_st_type")}));
		}

		if(params.exists("preview") && "y".equals(params.getString("preview"))
				) {

			// Preview overrides any caller value of fetch_all_data with y before the info and data
			// reads.
			params.setString("fetch_all_data", "y");

			// The limit is compared with att_raw_size from getInfo. With a 5 MB limit (5242880
			// bytes), a raw size of 6000000 fails with sys.msg.0415 before any data is read.
			DataRow info = getInfo(params);
			int previewMaxSizeMb  = getSinglePreviewMaxSize(params);
			int previewMaxSize = previewMaxSizeMb*1024*1024;
			if(info.getLong("att_raw_size")>previewMaxSize) {
				throw new SystemException(messageHelper.getAsFormat("sys.msg.0415",new Object[]{previewMaxSizeMb}));
			}
			DataRow responseParams= operation.getData(params);
			//附件-预览拦截接口-beforePreview
			if(attHelperIntercept!=null) {
				// Runs after the data read, receiving both the request row and the row returned by
				// the backend, through CoreUtils.checkCustomInterfaceCall.
				CoreUtils.checkCustomInterfaceCall(() ->attHelperIntercept.beforePreview(params,responseParams));
			}
			return responseParams;
		} else {
			return operation.getData(params);
		}
	}

	public DataRow getInfo(final DataRow params) {
		checkHelper.checkParams(params, "att_code", 3L);

		checkHelper.checkParams(params, "att_st_type", 3L);

		if(params.notExistsOrIsEmpty("att_table_name")) {
			params.setString("att_table_name", ATT_TABLE_IMS);
		}

		AttOperation operation = operations.get(params.getString("att_st_type"));

		if(operation==null) {
			throw new SystemException(messageHelper.getAsFormat("common.att.st.type.not.support",new Object[]{params.getString("att_st_type")}));
		}

		return operation.getInfo(params);
	}

	public DataTable copyAtt(final DataRow params) {
		// global_id selects the source attachments whose att_ref_id equals it.
		checkHelper.checkParams(params, "global_id", 3L);

		if(params.notExistsOrIsEmpty("compress_flg")) {
			params.setString("compress_flg", "z");
		}

		if(params.notExistsOrIsEmpty("att_table_name")) {
			params.setString("att_table_name", ATT_TABLE_IMS);
		}

		// The target storage type comes from params or the table default, not from the source row,
		// so a copy may move data to another backend.
		if(params.notExistsOrIsEmpty("att_st_type")) {
			params.setString("att_st_type", getAttStType(params));
		}

		DataTable resultTable = new DataTable();

		String tableName = checkAndGetAttTableName(params);

		// The table name is one of the four fixed _atts names from checkAndGetAttTableName, while
		// global_id is bound as a named parameter.
		String sql = "select * from "+tableName+"\n"
				+ "where att_ref_id=:global_id";

		DataTable sourceTable= masterDaoHelper.select(sql,params);

		// Gives the result table the same column attributes as the source query.
		resultTable.assignedColumnAttribute(sourceTable);

		// Every upload in the copy reports the number of source attachments as att_count, so the
		// count limit is checked against it, for example 2 rows against the ims_im limit of 1.
		int att_count = sourceTable.size();

		sourceTable.forEach((attRow)->{
			// Each source attachment restarts its new segment numbering at 1.
			int seq = 1;

			long attSize = 0L;

			DataRow downRow = null;
			DataRow upRow = null;

			// The first read sends no seq; later reads add the next_seq returned by the previous
			// read.
			DataRow downParams = new DataRowImpl();
			downParams.setString("att_table_name", params.getString("att_table_name"));
			downParams.setString("att_code", attRow.getString("att_code"));
			downParams.setString("att_st_type", attRow.getString("att_st_type"));
			downParams.setString("att_name", attRow.getString("att_name"));
			downParams.setString("compress_flg", attRow.getString("compress_flg"));
			downParams.setString("att_spec", attRow.getString("att_spec"));
			// 按分段逐段读取源附件并上传为新附件
			do { 
				if(downRow!=null) {
					downParams.setString("seq", downRow.getString("next_seq"));
				}

				// The do-while loop ends when a read returns no next_seq, so at least one segment
				// is copied per source row.
				downRow = getData(downParams);

				DataRow upParams = new DataRowImpl();

				// From the second segment on, the att_code and att_spec of the previous upload are
				// passed so that the segments join one new attachment; the first segment has
				// neither.
				if(upRow!=null) {
					upParams.setString("att_code", upRow.getString("att_code"));
					upParams.setString("att_spec", upRow.getString("att_spec"));
				}

				upParams.setString("att_table_name", params.getString("att_table_name"));
				upParams.setString("att_st_type", params.getString("att_st_type"));
				upParams.setString("att_name", attRow.getString("att_name"));
				upParams.setString("compress_flg", params.getString("compress_flg"));
				// Zero keeps the single-size check in upLoad from rejecting copied segments.
				upParams.setLong("this_att_size",0);
				upParams.setInt("seq", seq++);
				upParams.setInt("att_count",att_count);
				upParams.setBytes("att_data", downRow.getBytes("att_data"));

				upRow = upLoad(upParams);

				// Sums the stored size of each segment, for example 1048576 plus 300 gives
				// 1048876.
				attSize+=upRow.getInt("att_size");
			} while(downRow.exists("next_seq"));

			//将新附件信息加入结果集
			DataRowImpl dataRow = new DataRowImpl();
			// upRow is never null here, because the do-while always runs at least once. The last
			// upload supplies the new code and spec.
			dataRow.setString("att_code", upRow.getString("att_code"));
			dataRow.setString("att_name", attRow.getString("att_name"));
			dataRow.setString("att_st_type", upRow.getString("att_st_type"));
			dataRow.setString("compress_flg", upRow.getString("compress_flg"));
			dataRow.setString("att_spec", upRow.getString("att_spec"));
			dataRow.setLong("att_size", attSize);

			resultTable.add(dataRow);
		});

		// Empty when no attachment refers to global_id.
		return resultTable;
	}

	public DataRow delete(final DataRow params) {
		// Same default-and-dispatch steps as getInfo, ending in the backend's delete.
		checkHelper.checkParams(params, "att_code", 3L);

		checkHelper.checkParams(params, "att_st_type", 3L);

		if(params.notExistsOrIsEmpty("att_table_name")) {
			params.setString("att_table_name", ATT_TABLE_IMS);
		}

		AttOperation operation = operations.get(params.getString("att_st_type"));

		if(operation==null) {
			throw new SystemException(messageHelper.getAsFormat("common.att.st.type.not.support",new Object[]{params.getString("att_st_type")}));
		}

		return operation.delete(params);
	}

	public DataRow commit(final DataRow params) {
		// Same steps again, ending in the backend's commit.
		checkHelper.checkParams(params, "att_code", 3L);

		checkHelper.checkParams(params, "att_st_type", 3L);

		if(params.notExistsOrIsEmpty("att_table_name")) {
			params.setString("att_table_name", ATT_TABLE_IMS);
		}

		AttOperation operation = operations.get(params.getString("att_st_type"));

		if(operation==null) {
			throw new SystemException(messageHelper.getAsFormat("common.att.st.type.not.support",new Object[]{params.getString("att_st_type")}));
		}

		return operation.commit(params);
	}

	// 单附件允许最大尺寸(MB)
	private int getSingleMaxAttSize(final DataRow params) {
		// Returns a size in MB that is read from the parameter table for each table name.
		String attTableName = params.getString("att_table_name");

		if(ATT_TABLE_IMS.equals(attTableName)) {
			return paramHelper.getInt("param_single_max_att_size");
		}else if(ATT_TABLE_IMS_IOT.equals(attTableName)) {
			return paramHelper.getInt("param_iot_single_max_att_size");
		} else if(ATT_TABLE_IMS_MES.equals(attTableName)) {
			return paramHelper.getInt("param_mes_single_max_att_size");
		} else if(ATT_TABLE_IMS_IM.equals(attTableName)) {
			//存研更新附件表
			return paramHelper.getInt("param_im_single_max_att_size");
		} else {
			throw new SystemException(messageHelper.getAsFormat("sys.msg.0306",new Object[]{attTableName}));
		}
	}

	// 单附件允许预览最大尺寸(MB)
	private int getSinglePreviewMaxSize(final DataRow params) {
		// ims and ims_im share the same preview size parameter.
		String attTableName = params.getString("att_table_name");

		if(ATT_TABLE_IMS.equals(attTableName)) {
			return paramHelper.getInt("param_att_preview_size");
		}else if(ATT_TABLE_IMS_IOT.equals(attTableName)) {
			return paramHelper.getInt("param_iot_att_preview_size");
		} else if(ATT_TABLE_IMS_MES.equals(attTableName)) {
			return paramHelper.getInt("param_mes_att_preview_size");
		} else if(ATT_TABLE_IMS_IM.equals(attTableName)) {
			//存研更新附件表
			return paramHelper.getInt("param_att_preview_size");
		} else {
			throw new SystemException(messageHelper.getAsFormat("sys.msg.0306",new Object[]{attTableName}));
		}
	}

	private int getMaxAttCount(final DataRow params) {
		// ims reads its limit from a parameter, iot and mes use ATT_MAX_COUNT (65535), and ims_im
		// is fixed at 1.
		String attTableName = params.getString("att_table_name");

		if(ATT_TABLE_IMS.equals(attTableName)) {
			return paramHelper.getInt("param_doc_max_att_count");
		} else if(ATT_TABLE_IMS_IOT.equals(attTableName)) {
			return ATT_MAX_COUNT;
		} else if(ATT_TABLE_IMS_MES.equals(attTableName)) {
			return ATT_MAX_COUNT;
		} else if(ATT_TABLE_IMS_IM.equals(attTableName)) {
			//存研更新附件个数
			return 1;
		} else {
			throw new SystemException(messageHelper.getAsFormat("sys.msg.0306",new Object[]{attTableName}));
		}
	}

	// 获取附件存储方式类型
	private String getAttStType(final DataRow params) {
		// Supplies the default storage code, which must match a registered key such as "d" or "f"
		// or upLoad rejects it.
		String attTableName = params.getString("att_table_name");

		if(ATT_TABLE_IMS.equals(attTableName)) {
			return paramHelper.getString("param_att_st_type");
		} else if(ATT_TABLE_IMS_IOT.equals(attTableName)) {
			return paramHelper.getString("param_iot_att_st_type");
		} else if(ATT_TABLE_IMS_MES.equals(attTableName)) {
			return paramHelper.getString("param_mes_att_st_type");
		} else if(ATT_TABLE_IMS_IM.equals(attTableName)) {
			//存研更新附件表
			return paramHelper.getString("param_im_att_st_type");
		} else {
			throw new SystemException(messageHelper.getAsFormat("sys.msg.0306",new Object[]{attTableName}));
		}
	}

	/** 检查并返回附件属性表名 */
	private String checkAndGetAttTableName(final DataRow params) {
		// Returns the attribute table used by copyAtt's select.
		String attTableName = params.getString("att_table_name");

		if(ATT_TABLE_IMS.equals(attTableName)) {
			return ATT_IMS_ATTS;
		} else if(ATT_TABLE_IMS_IOT.equals(attTableName)) {
			return ATT_IMS_IOT_ATTS;
		} else if(ATT_TABLE_IMS_MES.equals(attTableName)) {
			return ATT_IMS_MES_ATTS;
		} else if(ATT_TABLE_IMS_IM.equals(attTableName)) {
			//存研更新附件表
			return ATT_IMS_IM_ATTS;
		} else {
			throw new SystemException(messageHelper.getAsFormat("sys.msg.0306",new Object[]{attTableName}));
		}
	}

}
