/*
 * Assembles device command rows for an IoT command layer without sending anything. Every comb
 * method copies org_code, pl_code and dev_code into a fresh row and calls getIotDevParam to
 * resolve the target IoT device code. It then adds org_code and dev_code to that result and stores
 * a CommandDto under "command_dto". The CommandDto carries a command type, the "device" sub type,
 * a payload object and a params string. getIotDevParam reads the production line's third_iot_code
 * when sys_iot_type is 1, and the bs_dev row's iot_dev_code otherwise. Several methods fill null
 * payload fields in place, so the caller's DTO is changed.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.provier;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.CommonIotCommandService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamAVL;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamBD;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamBDList;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamFINDBD;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamPartReg;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDBCommandParamSL;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.FujiDbCommandParamLpn;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.MessageText;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.PartsSupply;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.dto.StopEquip;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.iot.message.CommandDto;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper, checkHelper and masterDaoHelper are used below but declared nowhere in this
 * class, so they come from BaseService.
 */
public class FujiCombIotParamService extends BaseService {

	private Logger logger = LoggerFactory.getLogger(FujiCombIotParamService.class);

	/**
	 * Used only by getIotDevParam, to load the production line row for the line-level lookup.
	 */
	@Autowired
	private SmtDevDepthDockCommonService smtDevDepthDockCommonService;

    @Autowired
    private CommonIotCommandService commonIotCommandService;

    /**
     * Returns a new row whose only key is iot_dev_code. params must hold org_code, dev_code and
     * sys_iot_type; pl_code is needed only on the line-level path. The comb methods always call
     * this first, so its BusinessExceptions stop a command from being built.
     */
    public DataRow getIotDevParam(DataRow params) {
		DataRow result = DataRowImpl.create();
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String devCode = params.getString("dev_code");
		int sysIotType = params.getInt("sys_iot_type");
		// A value of 1 takes the code from the production line record. Any other value, including
		// the 2 used by the event commands, reads the device table instead.
		if (sysIotType == 1) {
			DataRow sysPlRow = this.smtDevDepthDockCommonService.getSysPlByOrgPl(orgCode, plCode);
			if (sysPlRow == null) {
				// Reached when no line row matches org_code and pl_code. The message is formatted
				// with the line code and device code, so the user sees which pair failed.
				throw new BusinessException(messageHelper.getAsFormat("smt.msg.1463", new Object[]{plCode, devCode}));
			}
			//iot代码
			if (sysPlRow.notExistsOrIsEmpty("third_iot_code")) {
				// The error names the missing column by its display label, plus the line's
				// line_code name and value, so the user can find the line to configure.
				String colMsg = messageHelper.getColumn("third_iot_code");
				String plMsg = checkHelper.getColumnNameAndValue(sysPlRow, new String[] { "line_code" });
				String msg = messageHelper.getAsFormat("smt.msg.1464", new Object[]{colMsg, plMsg});
				throw new BusinessException(msg);
			}
			result.setString("iot_dev_code", sysPlRow.getString("third_iot_code"));
		} else {
			// Only :org_code and :dev_code are bound, so pl_code plays no part on this path.
			String sql = "select iot_dev_code from bs_dev where org_code=:org_code and  dev_code=:dev_code ";
			// The named parameters are taken from params, which here is the fresh row built by the
			// caller and not the caller's original input.
			DataRow devRow = masterDaoHelper.selectOne(sql, params);
			result.setString("iot_dev_code", devRow.getString("iot_dev_code"));
		}
		return result;
	}


	/**
	 * Builds the PARTSSUPPLY event command. sys_iot_type 2 sends getIotDevParam to bs_dev, so the
	 * device must have an iot_dev_code there rather than a line-level code.
	 */
	public DataRow combIotPartsSupply(DataRow params, PartsSupply dto) {
		DataRow p = DataRowImpl.create();
		// Copying into a fresh row keeps sys_iot_type out of the caller's params and hands
		// getIotDevParam exactly the keys it reads.
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 2);
		DataRow commandParams = getIotDevParam(p);
		// The row from getIotDevParam held only iot_dev_code, so org_code and dev_code are added
		// here. pl_code is not carried into the command row.
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("PARTSSUPPLY");
		commandDto.setSubType("device");
		// Event commands repeat the command type as the payload's event name; the ACT_ commands
		// below set no event name.
		dto.setEventName("PARTSSUPPLY");


		// Defaults apply only to null fields, so an empty string is sent as is. For example, a dto
		// with groupNo null and stageNo "2" goes out with groupNo "1" and stageNo "2".
		if (dto.getGroupNo() == null) dto.setGroupNo("1");
		if (dto.getSubSlotNo() == null) dto.setSubSlotNo("0");
		if (dto.getPartType() == null) dto.setPartType("-1");
		if (dto.getManualPermission() == null) dto.setManualPermission("0");
		if (dto.getVerifyType() == null) dto.setVerifyType("0");
		if (dto.getTrayCount() == null) dto.setTrayCount("no.");
		if (dto.getStageNo() == null) dto.setStageNo("1");

		// The payload is the caller's own dto, so the defaults filled above remain on it after the
		// call.
		commandDto.setExtendData(dto);
		// The event commands send an empty params string, where the ACT_ commands send a named
		// string.
		commandDto.setParams("");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}


	/**
	 * Builds the STOPEQUIP event command, resolving the device through bs_dev the same way as
	 * PARTSSUPPLY.
	 */
	public DataRow combIotStopEquip(DataRow params, StopEquip dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 2);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("STOPEQUIP");
		commandDto.setSubType("device");
		dto.setEventName("STOPEQUIP");
		// Seven null fields get defaults. For instance, a dto carrying only actionType "1" goes
		// out with stageNo "1", laneNo "12", targetUnitType "5", releaseType "1" and both ids
		// "99".
		if (dto.getStageNo() == null) dto.setStageNo("1");
		if (dto.getLaneNo() == null) dto.setLaneNo("12");
		if (dto.getTargetUnitType() == null) dto.setTargetUnitType("5");
		if (dto.getActionType() == null) dto.setActionType("3");
		if (dto.getReleaseType() == null) dto.setReleaseType("1");
		if (dto.getApplicationId() == null) dto.setApplicationId("99");
		if (dto.getTransactionId() == null) dto.setTransactionId("99");

		commandDto.setExtendData(dto);
		commandDto.setParams("");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Builds the MESSAGETEXT event command through bs_dev. Its applicationId and transactionId
	 * default to "2", not the "99" used by STOPEQUIP.
	 */
	public DataRow combIotMessageText(DataRow params, MessageText dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 2);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("MESSAGETEXT");
		commandDto.setSubType("device");
		dto.setEventName("MESSAGETEXT");
		if (dto.getStageNo() == null) dto.setStageNo("1");
		if (dto.getLaneNo() == null) dto.setLaneNo("12");
		if (dto.getApplicationId() == null) dto.setApplicationId("2");
		if (dto.getTransactionId() == null) dto.setTransactionId("2");

		commandDto.setExtendData(dto);
		commandDto.setParams("");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}


	/**
	 * Builds ACT_BD. sys_iot_type 1 means the line must exist and have a non-empty third_iot_code,
	 * or a BusinessException is thrown before any payload work.
	 */
	public DataRow combIotFeederBind(DataRow params, FujiDBCommandParamBD dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_BD");
		commandDto.setSubType("device");
		// These payload fields are numeric, so the defaults are integers, not the strings used by
		// the event DTOs.
		if (dto.getStageNo() == null) dto.setStageNo(1);
		if (dto.getSubSlotNo() == null) dto.setSubSlotNo(0);
		commandDto.setExtendData(dto);
		// Most ACT_ commands here use "PROD_DB". ACT_SL and ACT_FINDNZ use "PRO_BL_DB", while
		// ACT_AVL and ACT_FINDPMADC use "PRO_DB".
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Builds ACT_JB from the same payload type as ACT_BD, with one extra default.
	 */
	public DataRow combIotFeederUnBind(DataRow params, FujiDBCommandParamBD dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_JB");
		commandDto.setSubType("device");
		// Only the unbind commands default idstt, to -99; bind and ACT_BDUP leave a null idstt as
		// it is.
		if (dto.getIdstt() == null) dto.setIdstt(-99);
		if (dto.getStageNo() == null) dto.setStageNo(1);
		if (dto.getSubSlotNo() == null) dto.setSubSlotNo(0);
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Builds ACT_JBALL for many rows at once. The wrapper, not the individual rows, becomes the
	 * payload, so the rows are sent in list order.
	 */
	public DataRow combIotFeederUnBindBatch(DataRow params, FujiDBCommandParamBDList dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_JBALL");
		commandDto.setSubType("device");
		// An empty list still yields a command with no rows, and a null list throws
		// NullPointerException in the loop.
		List<FujiDBCommandParamBD> dtoList = dto.getData();
		// Each row gets the same three defaults as a single ACT_JB, so mixed rows come out
		// uniform. For example, a row with only idstt 5 becomes idstt 5, stageNo 1, subSlotNo 0.
		for (FujiDBCommandParamBD dtoRow : dtoList) {
			if (dtoRow.getIdstt() == null) dtoRow.setIdstt(-99);
			if (dtoRow.getStageNo() == null) dtoRow.setStageNo(1);
			if (dtoRow.getSubSlotNo() == null) dtoRow.setSubSlotNo(0);
		}
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}


	/**
	 * Builds ACT_BDUP with the same defaults as ACT_BD; idstt is not defaulted.
	 */
	public DataRow combIotUpdateFeederBind(DataRow params, FujiDBCommandParamBD dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_BDUP");
		commandDto.setSubType("device");
		if (dto.getStageNo() == null) dto.setStageNo(1);
		if (dto.getSubSlotNo() == null) dto.setSubSlotNo(0);
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}


	/**
	 * Builds ACT_FINDBDBYFEEDER with the payload exactly as given, with no defaults.
	 */
	public DataRow combIotQryFeederBindByFeeder(DataRow params, FujiDBCommandParamFINDBD dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_FINDBDBYFEEDER");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Identical to the feeder query except for the ACT_FINDBDBYDID command type; both take the
	 * same payload type.
	 */
	public DataRow combIotQryFeederBindByLpn(DataRow params, FujiDBCommandParamFINDBD dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_FINDBDBYDID");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * ACT_REG and the three methods after it differ only in command type, and none of them fills
	 * any payload defaults.
	 */
	public DataRow combIotMtrlReg(DataRow params, FujiDBCommandParamPartReg dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_REG");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Builds ACT_REGUP from the same payload type as ACT_REG.
	 */
	public DataRow combIotMtrlRegUp(DataRow params, FujiDBCommandParamPartReg dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_REGUP");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Builds ACT_REGTRAY from the same payload type as ACT_REG.
	 */
	public DataRow combIotMtrlRegTray(DataRow params, FujiDBCommandParamPartReg dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_REGTRAY");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Builds ACT_REGTRAYUP from the same payload type as ACT_REG.
	 */
	public DataRow combIotMtrlRegTrayUp(DataRow params, FujiDBCommandParamPartReg dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_REGTRAYUP");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}


	/**
	 * Builds ACT_SL, one of the two commands sent with "PRO_BL_DB".
	 */
	public DataRow combIotGetSl(DataRow params, FujiDBCommandParamSL dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_SL");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PRO_BL_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Builds ACT_FINDNZ, taking the same payload type and params string as ACT_SL.
	 */
	public DataRow combIotFindNz(DataRow params, FujiDBCommandParamSL dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_FINDNZ");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PRO_BL_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Builds ACT_AVL, one of the two commands sent with "PRO_DB".
	 */
	public DataRow combIotInsertAvl(DataRow params, FujiDBCommandParamAVL dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_AVL");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PRO_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Builds ACT_FINDPMADC, taking the same payload type and params string as ACT_AVL.
	 */
	public DataRow combIotFindPmadc(DataRow params, FujiDBCommandParamAVL dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_FINDPMADC");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PRO_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Builds ACT_FINDDID from a caller-supplied payload, passed on unchanged.
	 */
	public DataRow combIotGetPsn(DataRow params, FujiDbCommandParamLpn dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_FINDDID");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Builds ACT_PSUNDO with the same payload type as ACT_FINDDID, also unchanged.
	 */
	public DataRow combIotPsUndo(DataRow params, FujiDbCommandParamLpn dto) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_PSUNDO");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}

	/**
	 * Unlike the methods above, this builds its own payload from params, so callers pass plain row
	 * values instead of a DTO.
	 */
	public DataRow combIotClearTloc(DataRow params) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		FujiDbCommandParamLpn dto = new FujiDbCommandParamLpn();
		// The row's lpn value becomes the payload's did field.
		dto.setDid(params.getString("lpn"));
		// dev_queue_inc and async are copied only when present and non-empty. Otherwise the
		// payload keeps whatever its own default is.
		if (params.existsAndNotEmpty("dev_queue_inc")) dto.setDevQueueInc(params.getLong("dev_queue_inc"));
		if (params.existsAndNotEmpty("async")) dto.setAsync(params.getString("async"));
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_CLEARTLOC");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}



	/**
	 * Builds ACT_CHECKREG the same way as ACT_CLEARTLOC, but never copies async, even when params
	 * holds it.
	 */
	public DataRow combIotCheckReg(DataRow params) {
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "pl_code", "dev_code"});
		p.setInt("sys_iot_type", 1);
		DataRow commandParams = getIotDevParam(p);
		BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"org_code", "dev_code"});
		FujiDbCommandParamLpn dto = new FujiDbCommandParamLpn();
		dto.setDid(params.getString("lpn"));
		if (params.existsAndNotEmpty("dev_queue_inc")) dto.setDevQueueInc(params.getLong("dev_queue_inc"));
		CommandDto commandDto = new CommandDto();
		commandDto.setCommandType("ACT_CHECKREG");
		commandDto.setSubType("device");
		commandDto.setExtendData(dto);
		commandDto.setParams("PROD_DB");
		commandParams.setObject("command_dto", commandDto);
		return commandParams;
	}


}
