/*
 * Supplies the BaseRcsPostService subclass for this RCS, so every call still passes through the
 * base class's beforePost, hook and afterPost sequence. Its pause, resume, pallet-bind and
 * pallet-unbind hooks each reject the call with a localized BusinessException built from the same
 * message key, differing only in the function name inserted into it.
 */
package com.renvevex.ims.bs.wcs.agv.lingdong.service;

import com.renvevex.ims.bs.wcs.agv.service.BaseRcsPostService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 灵动AGV请求到RCS软件的实现类
 * @Title LdRcsPostImplService
 */
public class LdRcsPostImplService extends BaseRcsPostService
{

    @Autowired
    private LdRcsPostApiService ldRcsPostApiService;

    @Override
    protected DataRow createRcsTaskImpl(DataRow params) {
        return null;
    }

    @Override
    protected DataRow continueRcsTaskImpl(DataRow params) {
        return null;
    }

    @Override
    protected DataRow cancelRcsTaskImpl(DataRow params) {
        return null;
    }

    /**
     * Throwing here means the base template's afterPost never runs, so no AGV API log row is
     * written for this call, although beforePost's validation has already run.
     */
    @Override
    protected DataRow stopRcsRobotImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.0490");// 机器人暂停
        // The message comes from key bs.msg.0489 with three arguments: the rcs_type column label,
        // the display name that columnMapHelper gives the request's rcs_type number, and the
        // function name read just above.
        String message = messageHelper.getAsFormat("bs.msg.0489",
                new Object[] {messageHelper.get("column.rcs_type"), columnMapHelper.getColumnValueName("rcs_type", params.getInt("rcs_type")), fucName});
        throw new BusinessException(message); // 不支持的功能
    }

    /**
     * Same rejection as stopRcsRobotImpl, differing only in the function name key.
     */
    @Override
    protected DataRow recoverRcsRobotImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.0491");// 机器人恢复
        String message = messageHelper.getAsFormat("bs.msg.0489",
                new Object[] {messageHelper.get("column.rcs_type"), columnMapHelper.getColumnValueName("rcs_type", params.getInt("rcs_type")), fucName});
        throw new BusinessException(message); // 不支持的功能
    }

    /**
     * Same rejection as stopRcsRobotImpl, with the pallet-and-point binding function name.
     */
    @Override
    protected DataRow bindRcsPackLpnPointImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.0492");// 绑定托盘和点位
        String message = messageHelper.getAsFormat("bs.msg.0489",
                new Object[] {messageHelper.get("column.rcs_type"), columnMapHelper.getColumnValueName("rcs_type", params.getInt("rcs_type")), fucName});
        throw new BusinessException(message); // 不支持的功能
    }

    /**
     * Same rejection as stopRcsRobotImpl, with the pallet-and-point unbinding function name.
     */
    @Override
    protected DataRow unbindRcsPackLpnPointImpl(DataRow params) {
        String fucName = messageHelper.get("bs.msg.0493");// 托盘点位解绑
        String message = messageHelper.getAsFormat("bs.msg.0489",
                new Object[] {messageHelper.get("column.rcs_type"), columnMapHelper.getColumnValueName("rcs_type", params.getInt("rcs_type")), fucName});
        throw new BusinessException(message); // 不支持的功能
    }
}
