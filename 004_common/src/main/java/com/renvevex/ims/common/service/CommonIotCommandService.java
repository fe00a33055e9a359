/*
 * Sends IoT command messages built from a DataRow, either at once through IotCommonService or
 * later through a bounded queue of 128 that one background thread started in init drains.
 * smtStartCommand and smtStopCommand resolve the target device code from bs_dev, preferring its
 * ibox_code, and then call postCommand. postCommand builds the CommandMessage and picks the path
 * from the async flag. Async calls return an empty row straight away; sync calls return the upload
 * result.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.service.iot.IotCommonService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.iot.message.CommandDto;
import com.renvevex.ims.fa.core.iot.message.CommandMessage;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.Executeable;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;
import com.renvevex.ims.fa.web.util.ThreadContextHolder;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 用于保存指令
 */
public class CommonIotCommandService extends BaseService {

    public static final int MAX_QUEUE_SIZE = 128;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Shared between postCommand callers, which add messages, and the single worker thread, which
     * removes them.
     */
    private final BlockingQueue<CommandMessage> commandQueue = new ArrayBlockingQueue<>(MAX_QUEUE_SIZE);

    @Autowired
    private IotCommonService iotCommonService;

    @Autowired
    private SystemThreadHelper systemThreadHelper;

    @Autowired
    private AppBeanContext appBeanContext;

    @PostConstruct
    public void init () {
        // The worker runs endlessly on a thread from systemThreadHelper, so it sets its own thread
        // context: locale, client type "w", an empty client address and a flag that skips
        // authority checks.
        systemThreadHelper.submit(new Executeable<Object>() {
            @Override
            public Object execute() throws Exception {
                ThreadContextHolder.getAttributes().setAttribute("_locale_", Locale.getDefault().toString());
                ThreadContextHolder.getAttributes().setAttribute("_client_type_", "w");
                ThreadContextHolder.getAttributes().setAttribute("_client_address_", "");

                //忽略权限检查
                ThreadContextHolder.getAttributes().setAttribute("_ignoreAuthority_check_", "y");

                do {
                    try {
                        // A guest user is created only while the thread has no user; a non-empty
                        // configured locale on it replaces the default locale set above.
                        if (ThreadContextHolder.getAttributes().getAttribute("_user_") == null) {
                            UserDto userDto = appBeanContext.getUserCacheHelper().createGuestUser();
                            ThreadContextHolder.getAttributes().setAttribute("_user_", userDto);
                            if (StringUtils.isNotEmpty(userDto.getConfigLocaleCode()))
                                ThreadContextHolder.getAttributes().setAttribute("_locale_", userDto.getConfigLocaleCode());
                        }

                        // take blocks until a message arrives; the message is then wrapped with
                        // the same keys the synchronous path in postCommand uses.
                        CommandMessage message = commandQueue.take();
                        DataRow params = new DataRowImpl();
                        params.setObject("message_object", message);
                        params.setString("message", CoreUtils.objectToJson(message));
                        params.setString("type", "command");

                        iotCommonService.uploadMessage(params);
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }

                    //一直等待线程结束
                } while (true);
            }
        });
    }

    public DataRow smtClearCommand(final DataRow params) {
        // Passes straight through, so postCommand itself resolves the device from
        // bs_dev.iot_dev_code when no iot_dev_code is given.
        return postCommand(params);
    }

    public DataRow smtStartCommand(final DataRow params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "dev_code", 3L);
        checkHelper.checkParams(params, "command_dto", 5L);

        // A dev_code of "-" with a non-empty ibox_code skips bs_dev: dev_code "-" and ibox_code
        // "B1" give iot_dev_code "B1".
        if ("-".equals(params.getString("dev_code")) && params.existsAndNotEmpty("ibox_code")) {
            params.setString("iot_dev_code", params.getString("ibox_code"));
        } else {
            // Otherwise the bs_dev row is looked up; its ibox_code is used when set, else dev_code
            // itself becomes iot_dev_code.
            DataRow devRow = checkHelper.checkData("bs_dev", params, 9L);
            if (StringUtils.isEmpty(devRow.getString("ibox_code")))
                params.setString("iot_dev_code", params.getString("dev_code"));
            else
                params.setString("iot_dev_code", devRow.getString("ibox_code"));
        }

        return postCommand(params);
    }

    public DataRow smtStopCommand(final DataRow params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "dev_code", 3L);
        checkHelper.checkParams(params, "command_dto", 5L);

        // Same resolution as smtStartCommand but without the "-" shortcut.
        DataRow devRow = checkHelper.checkData("bs_dev", params, 9L);
        if (StringUtils.isEmpty(devRow.getString("ibox_code")))
            params.setString("iot_dev_code", params.getString("dev_code"));
        else
            params.setString("iot_dev_code", devRow.getString("ibox_code"));

        return postCommand(params);
    }

    public DataRow postCommand(final DataRow params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "command_dto", 5L);

        // async defaults to "n"; only the exact value "y" queues the message, and any other value
        // uploads at once.
        if (params.notExistsOrIsEmpty("async"))
            params.setString("async", "n");

        params.setString("collect_post_type", "iot");

        CommandMessage message = new CommandMessage();
        message.setOrgCode(params.getString("org_code"));

        // With no iot_dev_code from the caller, the code comes from bs_dev.iot_dev_code, not
        // ibox_code, and an empty value raises smt.msg.1405 with the dev_code.
        if (params.notExistsOrIsEmpty("iot_dev_code")) {
            checkHelper.checkParams(params, "dev_code", 3L);

            DataRow devRow = checkHelper.checkData("bs_dev", params, 9L);
            message.setIotDevCode(devRow.getString("iot_dev_code"));

            if (StringUtils.isEmpty(message.getIotDevCode()))
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.1405", params.getObject("dev_code")));
        } else {
            message.setIotDevCode(params.getString("iot_dev_code"));
        }

        message.setBody(params.getObject("command_dto", CommandDto.class));

        if ("y".equals(params.getString("async"))) {
            try {
                // offer waits up to 5 seconds for space; if the queue is still full, or the wait
                // is interrupted, a SystemException is thrown and nothing is queued.
                if (!commandQueue.offer(message, 5, TimeUnit.SECONDS))
                    throw new SystemException("command queue is full");
            } catch (InterruptedException ex) {
                throw new SystemException(ex.getMessage(), ex);
            }

            // Empty row because the upload happens later on the worker thread.
            return DataRowImpl.create();
        } else {
            // The message is stored both as an object and as JSON with type "command", the same
            // shape the worker builds for queued messages.
            params.setObject("message_object", message);
            params.setString("message", CoreUtils.objectToJson(message));
            params.setString("type", "command");

            return iotCommonService.uploadMessage(params);
        }
    }
}
