/*
 * Exposes the ims_up_pack table as a master data model with two child models, package info and
 * package detail rows, plus endpoints that upload and download packages through CoreService. An
 * upload hands the data to CoreService. Once the caller marks it complete, the package is
 * assembled into a temporary zip file and installed into the database, and both the zip and the
 * collected package data are then removed. beforeUpdateRow invalidates other valid packages of the
 * same project type when one is set valid, and deletes stored package data when a detail row is
 * removed.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.Constants;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.system.service.CoreService;

import java.io.File;
import java.io.FileOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/** 升级包代码 */
@DataModel("system/imsUpPack")
public class ImsUpPackModel extends MasterDataModel {
	
	@Autowired private EventHelper eventHelper;
	
	@Autowired private GrantHelper grantHelper;
	
	@Autowired private CoreService coreService;
	
	public ImsUpPackModel() {
		
		this.setModelCode("ims_up_pack");
		this.setBaseSelectSql("select ims_up_pack.*,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from ims_up_pack\n" + 
				"left join vi_created_name on ims_up_pack.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on ims_up_pack.updated_by=vi_updated_name.user_code");
		
		this.setCheckOrgAuthority("n");
		this.setUpdateWhereColumns(new String[]{"up_project_type"});
		
		SubDataModel imsUpPackInfoModel = new SubDataModel("ims_up_pack_info");
		imsUpPackInfoModel.setBaseSelectSql("select * from ims_up_pack_info where up_pack_code=:up_pack_code");
		this.add(imsUpPackInfoModel);
		
		SubDataModel imsUpPackDtModel = new SubDataModel("ims_up_pack_dt");
		imsUpPackDtModel.setBaseSelectSql("select ims_up_pack_dt.*,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from ims_up_pack_dt\n" + 
				"left join vi_created_name on ims_up_pack_dt.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on ims_up_pack_dt.updated_by=vi_updated_name.user_code\n" + 
				"where ims_up_pack_dt.up_pack_code=:up_pack_code");
		this.add(imsUpPackDtModel);
	}
	
	/** 上传升级包 */
	@ResponseBody
	@RequestMapping(value="/upLoadPack", method=RequestMethod.POST)
	public DataRow upLoadPack(@RequestBody final Params param) {
		
		// Every call, complete or not, goes through CoreService first. Its returned row is the
		// response, extended below with the install result.
		DataRow upPackRec = this.coreService.upLoadPack(param);
		
		// 输出升级包
		if (param.exists("is_complete") && "y".equals(param.getString("is_complete"))) {
			
			this.checkHelper.checkParams(param, "att_code", 3L);
			String tempDirName = Constants.APP_TMP_DIR + File.separator + "up_pack";
			File tmpDir = new File(tempDirName);
			tmpDir.mkdirs();
			// A fresh uuid file name gives each upload its own zip.
			File tempZipFile = new File(tempDirName + File.separator + this.uuidHelper.next());
			try {
				// 1. 得到升级包
				try (FileOutputStream zipFileOutputStream = new FileOutputStream(tempZipFile)) {
					this.coreService.upPackDataTo(param, zipFileOutputStream);
				} catch (Exception ex) {
					throw new SystemException(ex.getMessage(), ex);
				}
				// 2. 安装升级包
				DataRow upRec = this.coreService.unPackToDb(tempZipFile, param.getString("att_name"));
				upPackRec.addAll(upRec);
			} finally {
				tempZipFile.delete();
				this.coreService.deletePackData(param);
			}
		}
		return upPackRec;
	}
	
	/** 下载升级包 */
	@ResponseBody
	@RequestMapping(value="/downLoadPack", method=RequestMethod.POST)
	public void downLoadPack(@RequestBody final Params param, final HttpServletResponse response) {
		
		this.coreService.downLoadPack(param, response);
	}
	
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		
		if (event.getModel() == this) {
			// Only updates that set is_valid matter. Setting it to y first sets every valid
			// package of the row's old project type to n, so after the row's own update it is the
			// only valid one of that type.
			if ("update".equals(event.getUpdateType()) && event.getCurrentRow().existsAndNotEmpty("is_valid")) {
				String isValue = event.getCurrentRow().getString("is_valid");
				if ("y".equals(isValue)) {
					String updateSql = "update ims_up_pack set is_valid=:is_valid\n" + 
							" where is_valid=:old_is_valid and up_project_type=:old_up_project_type";
					DataRow params = new DataRowImpl();
					params.setString("is_valid", "n");
					params.setString("old_is_valid", "y");
					params.setString("old_up_project_type", event.getCurrentRow().getString("old_up_project_type"));
					this.masterDaoHelper.update(updateSql, params);
				}
			}
		} else if (event.getModel() == this.getModel("ims_up_pack_dt")) {
			if ("delete".equals(event.getUpdateType())) {
				// Deleting a detail row also deletes its stored data, matched on the row's old
				// att_code.
				String deleteSql = "delete from ims_up_pack_data where att_code=:old_att_code";
				this.masterDaoHelper.update(deleteSql, event.getCurrentRow());
			}
		}
	}
}
