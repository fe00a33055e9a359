/*
 * Connects the smart shelf's template methods to the vendor API service and turns vendor replies
 * into business errors or PDA screens. The supported hooks (bind, put-in, take-out and cancel,
 * location status, warning mode, illegal-material query) hand params to
 * ruiweiInductShelfPostApiService. The other hooks throw a BusinessException saying the brand does
 * not support that function. Each public action first calls the base class's template method,
 * which wraps the hook in beforePost and afterPost, and then reads status fields from the result.
 * The warning-info action builds a PDA form and table from the illegal-material reply plus a stock
 * lookup per location.
 */
package com.renvevex.ims.bs.wcs.inductshelf.ruiwei.service;

import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiIllegalInfoDto;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.dto.RuiweiIllegalInfoRespApiDto;
import com.renvevex.ims.bs.wcs.inductshelf.service.BaseInductShelfPostService;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 锐唯的intelligent_shelf_post业务方法实现类
 *
 */
public class RuiweiInductShelfPostImplService extends BaseInductShelfPostService {

    /**
     * Does the real vendor calls; every hook this class supports delegates to it with the params
     * row prepared by beforePost.
     */
    @Autowired
    protected RuiweiInductShelfPostApiService ruiweiInductShelfPostApiService;

    @Override
    protected DataRow userAndShelfBindImpl(DataRow params) {
        return ruiweiInductShelfPostApiService.userShelfBind(params);
    }

    @Override
    protected DataRow putInImpl(DataRow params) {
        return ruiweiInductShelfPostApiService.putIn(params);
    }

    @Override
    protected DataRow cancelPutInImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.2063");
        // Unsupported-function message: the brand column label, the display name for the numeric
        // swh_dmd_brand in params, and this function's name fill bs.msg.0489, so params must
        // already carry swh_dmd_brand.
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"), columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    protected DataRow takeOutForMpImpl(DataRow params, DataTable dsStoreloc) {
        //库位分组信息放入参数中，供接口调用和后续处理使用
        params.setObject("swh_queue_inc_group", dsStoreloc);

        // After the hook returns, afterPost reads swh_queue_inc_group and saves queue data only if
        // some group row has swh_queue_inc, so the table must be stored before the call.
        return ruiweiInductShelfPostApiService.takeOut(params, dsStoreloc);
    }

    @Override
    protected DataRow cancelTakeOutForMpImpl(DataRow params, DataTable dsStoreloc) {
        //库位分组信息放入参数中，供接口调用和后续处理使用
        params.setObject("swh_queue_inc_group", dsStoreloc);

        // Same handoff as take-out: the location group must be in params before the template's
        // afterPost runs.
        return ruiweiInductShelfPostApiService.cancelTakeOut(params, dsStoreloc);
    }

    @Override
    protected DataRow alarmImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.2066");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"), columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    protected DataRow cancelAlarmImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.2067");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"), columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    protected DataRow enableVoiceImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.2068");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"), columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    protected DataRow disableVoiceImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.2069");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"), columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    protected DataRow queryStorelocStatusImpl(DataRow params) {
        return ruiweiInductShelfPostApiService.qryStorelocStatus(params);
    }

    @Override
    protected DataRow cleanShelfStorelocImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.2071");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"), columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    protected DataRow testConnectImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.2072");
        String message = messageHelper.getAsFormat("bs.msg.0489", messageHelper.get("column.swh_dmd_brand"), columnMapHelper.getColumnValueName("swh_dmd_brand", params.getInt("swh_dmd_brand")), fucName);
        throw new BusinessException(message);
    }

    @Override
    protected DataRow enterCancelWarningModeImpl(DataRow params) {
        return ruiweiInductShelfPostApiService.enterCancelWarningMode(params);
    }

    @Override
    public DataRow getMaterialIllegalInfoImpl(DataRow params) {
        return ruiweiInductShelfPostApiService.getMaterialIllegalInfo(params);
    }

    @Override
    public void sendUserShelfBindAction(DataRow params) {
        //check
        checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code", "swh_dmd_brand"}, 3L);
        // userAndShelfBind runs beforePost, the vendor call and afterPost in that order; the
        // result then goes to WcsUtils.throwWcsException before its status is read.
        DataRow result = userAndShelfBind(params);
        WcsUtils.throwWcsException(result);

        //校验返回结果
        if (result.existsAndNotEmpty("status") && result.getInt("status") != 0) {
            String message;
            // A missing, empty or 0 status counts as success. Statuses 1, 2 and 3 map to fixed
            // messages. Any other nonzero value puts the vendor's msg into wms.msg.2302; for
            // example status 7 with msg "busy" throws 2302 formatted with "busy".
            int status = result.getInt("status");
            if (status == 1) {
                message = messageHelper.get("wms.msg.2306");
            } else if (status == 2) {
                message = messageHelper.get("wms.msg.2307");
            } else if (status == 3) {
                message = messageHelper.get("wms.msg.2308");
            } else {
                message = messageHelper.getAsFormat("wms.msg.2302", result.getString("msg"));
            }
            throw new BusinessException(message);
        }
    }

    @Override
    public DataRow sendShelfPutInAction(DataRow params, DataRow drSwhQueue) {
        // Put-in uses the same status check as binding but with its own messages 2309 to 2311; the
        // result is returned only when the status passes.
        DataRow result = putIn(params);
        WcsUtils.throwWcsException(result);

        //校验返回结果
        if (result.existsAndNotEmpty("status") && result.getInt("status") != 0) {
            String message;
            int status = result.getInt("status");
            if (status == 1) {
                message = messageHelper.get("wms.msg.2309");
            } else if (status == 2) {
                message = messageHelper.get("wms.msg.2310");
            } else if (status == 3) {
                message = messageHelper.get("wms.msg.2311");
            } else {
                message = messageHelper.getAsFormat("wms.msg.2302", result.getString("msg"));
            }
            throw new BusinessException(message);
        }
        return result;
    }

    @Override
    public DataRow takeOutForMpAction(DataRow params, DataTable dsStoreloc, StringBuilder failExists) {
        // Failures do not throw. When result_status exists and is not 1, result_msg plus a newline
        // is appended to failExists, so one builder can collect errors across several calls; a
        // result without result_status is treated as success.
        DataRow result = takeOutForMp(params, dsStoreloc);
        if (result.exists("result_status") && 1 != result.getInt("result_status")) {
            failExists.append(result.getString("result_msg")).append("\n");
        }
        return result;
    }

    @Override
    public DataRow cancelTakeOutForMpAction(DataRow params, DataTable dsStoreloc, StringBuilder failExists) {
        // Uses the same failure collection as take-out, with a result_status of 1 meaning success.
        DataRow result = cancelTakeOutForMp(params, dsStoreloc);
        if (result.exists("result_status") && 1 != result.getInt("result_status")) {
            failExists.append(result.getString("result_msg")).append("\n");
        }
        return result;
    }

    @Override
    public void showShelfWarningInfoTableAction(DataRow params, PdaHtmlVo vo) {
        checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code"}, 3L);
        // The header span shows wms.msg.1574 formatted with the device code and is not required
        // input.
        FormComponent formComp = new FormComponentHandler().build()
                .addComponent(new SpanComponentHandler().build()
                        .setName("enter_warn_mode")
                        .setLabel("")
                        .setDefaultValue(messageHelper.getAsFormat("wms.msg.1574", params.getString("swh_dev_code")))
                        .setRequire("n")
                );
        vo.setFormComponent(formComp);

        // The table has five columns; the two lpn columns and reason get captions from the message
        // resources.
        TableComponent tableComp = new TableComponentHandler().build();
        tableComp.setName("shelf_warning_info_table");
        tableComp.addColModel("swh_dev_code", "n", null, null);
        tableComp.addColModel("storeloc_code", "n", null, null);
        tableComp.addColModel("shelf_lpn", "n", null, null, messageHelper.get("wms.msg.1577"));
        tableComp.addColModel("stock_lpn", "n", null, null, messageHelper.get("wms.msg.1578"));
        tableComp.addColModel("reason", "n", null, null, messageHelper.getColumn("exce_hand_cause"));

        // request_url is dropped from the shared params row before it enters the template's
        // beforePost, hook and afterPost.
        params.remove("request_url");
        DataRow result = getMaterialIllegalInfo(params);
        // response_data must hold a RuiweiIllegalInfoRespApiDto. A null data list throws
        // wms.msg.1576 with the device code, while an empty list still adds an empty table.
        RuiweiIllegalInfoRespApiDto respApiDto = result.getObject("response_data", RuiweiIllegalInfoRespApiDto.class);
        List<RuiweiIllegalInfoDto> respDataList = respApiDto.getData();

        List<DataRow> dsErrorInfoList = new ArrayList<>(16);
        if (respDataList == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1576", params.getString("swh_dev_code")));
        } else {
            for (RuiweiIllegalInfoDto infoDto : respDataList) {
                DataRow row = DataRowImpl.create();
                row.setString("org_code", params.getString("org_code"));
                row.setString("swh_dev_code", params.getString("swh_dev_code"));
                row.setString("storeloc_code", infoDto.getPositionInfo());
                row.setString("shelf_lpn", infoDto.getReelId());

                // The row being built doubles as the bind source, so org_code and storeloc_code
                // must be set before this query. It takes the lpn at that location with loc_stat 1
                // and lpn_lock_type other than 3; when no row matches, stock_lpn is null.
                String sql = "select lpn from bs_lpn_stock where org_code=:org_code and storeloc_code=:storeloc_code and loc_stat =1 and lpn_lock_type <>3";
                DataRow oneRow = masterDaoHelper.selectOne(sql, row);
                row.setString("stock_lpn", oneRow == null ? null : oneRow.getString("lpn"));
                row.setString("reason", infoDto.getReason());

                dsErrorInfoList.add(row);
            }
            // Rows are attached only after every location has been looked up, so a failing lookup
            // leaves the table out of the view.
            tableComp.setRows(dsErrorInfoList);
            vo.addTableComponent(tableComp);
        }
    }
}
