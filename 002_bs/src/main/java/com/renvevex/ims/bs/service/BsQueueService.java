/*
 * Updates bs_queue rows and turns second counts into readable durations. setCompelDelete flags a
 * queue row as deleted with the caller's reason, the current user and the server time.
 * setSubmitTimesClear first loads the row and rejects it when it is posted or deleted, then resets
 * post_num to zero. convertToDayHourMinutesSecond splits seconds into day, hour, minute and second
 * parts, each followed by a label from messageHelper.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

public class BsQueueService extends BaseService {

    @MasterTransactional
    public void setCompelDelete(DataRow p) {
        String sql = "update bs_queue\n" +
                "set is_del='y', del_reason=:del_reason, updated_by=:user_code, updated_date=:date1 \n" +
                "where queue_inc=:queue_inc ";
        // The caller supplies del_reason and queue_inc in p; user_code and date1 are added to the
        // same row so every named parameter of the statement resolves from it.
        p.setObject("user_code", requestHelper.getUser().getUserCode());
        p.setObject("date1", masterDaoHelper.getServerDateTime());
        masterDaoHelper.update(sql, p);
    }

    @MasterTransactional
    public void setSubmitTimesClear(DataRow p) {
        //检查必要输入参数
        checkHelper.checkParams(p, new String[]{"queue_inc"}, 3L);

        // 检查队列数据
        DataRow ds = checkHelper.checkData("bs_queue", p, 1L);

        // 已过账的任务单不能提交
        // 已删除的任务单不能提交
        if ("y".equals(ds.getString("trx_post"))) {
            // Posted is tested before deleted, so a row that is both gets the posted message; each
            // message carries queue_inc.
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0468", new Object[]{ds.getLong("queue_inc")}));
        } else if ("y".equals(ds.getString("is_del"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0469", new Object[]{ds.getLong("queue_inc")}));
        }

        //更新
        DataRow row = DataRowImpl.create();
        // post_num is the only column given a new value; the old_ prefixed entries pair the key
        // with the post_num value just read by checkData.
        row.setObject("post_num", BigDecimal.ZERO);

        row.setObject("old_queue_inc", p.getObject("queue_inc"));
        row.setObject("old_post_num", ds.getObject("post_num"));
        masterDaoHelper.updateTable("bs_queue", row);
    }

    /**
     * 根据秒为单位的时长，返回国际化的天小时分钟秒
     */
    public String convertToDayHourMinutesSecond(Long second) {
        StringBuilder stringBuilder = new StringBuilder();
        // Null and zero both return the plain string "0" instead of an empty string.
        if (second == null || second == 0) {
            return "0";
        }

        // Each part is the remainder at its own unit: 90061 seconds gives 1 day, 1 hour, 1 minute
        // and 1 second, while 3600 yields only "1" plus the hour label because zero parts are not
        // appended.
        long days = second / 60 / 60 / 24;
        long hours = second / 60 / 60 % 24;
        long minutes = second / 60 % 60;
        long seconds = second % 60;

        String days2 = String.valueOf(days);
        String hours2 = String.valueOf(hours);
        String minutes2 = String.valueOf(minutes);
        String seconds2 = String.valueOf(seconds);
        // Java division and % keep the dividend's sign, so -3661 gives parts 0, -1, -1, -1; the
        // sign is written once as "- " and Math.abs strips it from each part.
        if (second < 0) {
            stringBuilder.append("- ");
            days2 = String.valueOf(Math.abs(days));
            hours2 = String.valueOf(Math.abs(hours));
            minutes2 = String.valueOf(Math.abs(minutes));
            seconds2 = String.valueOf(Math.abs(seconds));

            if (days != 0) {
                // 天
                stringBuilder.append(days2).append(messageHelper.getColumn("day"));
            }
            if (hours != 0) {
                // 小时
                stringBuilder.append(hours2).append(messageHelper.getColumn("hour"));
            }
            if (minutes != 0) {
                // 分钟
                stringBuilder.append(minutes2).append(messageHelper.getColumn("minute"));
            }
            if (seconds != 0) {
                // 秒
                stringBuilder.append(seconds2).append(messageHelper.getColumn("second"));
            }
        } else {
            // Parts are appended back to back, with no separator between a label and the next
            // number.
            if (days != 0) {
                // 天
                stringBuilder.append(days2).append(messageHelper.getColumn("day"));
            }
            if (hours != 0) {
                // 小时
                stringBuilder.append(hours2).append(messageHelper.getColumn("hour"));
            }
            if (minutes != 0) {
                // 分钟
                stringBuilder.append(minutes2).append(messageHelper.getColumn("minute"));
            }
            if (seconds != 0) {
                // 秒
                stringBuilder.append(seconds2).append(messageHelper.getColumn("second"));
            }
        }
        return stringBuilder.toString();
    }

}
