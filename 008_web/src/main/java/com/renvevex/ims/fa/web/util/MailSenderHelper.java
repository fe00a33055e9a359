/*
 * Sends plain text mail with a sender that is built lazily from the mail parameters and cached in
 * a volatile field. reset drops the cache so the next send rebuilds it. The from address is read
 * again on every send.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.util.ParamHelper;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * 邮件发送帮助类<br/>
 * 按邮件设置参数（email_host、email_port、email_from、email_user、email_pass）发送文本邮件。
 * 发送器在首次发送时建立，参数变更后由 reset 丢弃，下次发送时按新参数重建。
 */
public class MailSenderHelper {

    @Autowired
    private ParamHelper paramHelper;

    private volatile JavaMailSenderImpl mailSender = null;

    /**
     * 发送文本邮件
     *
     * @param to      收件人，多个以逗号分隔
     * @param subject 主题
     * @param text    内容
     */
    public void send(final String to, final String subject, final String text) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom(this.paramHelper.getString("email_from"));
        // Recipients are split on commas; StringUtils.split drops empty parts, so "a,,b" yields
        // two recipients.
        message.setTo(StringUtils.split(to, ','));
        message.setSubject(subject);
        message.setText(text);
        getMailSender().send(message);
    }

    /**
     * 丢弃当前发送器（邮件参数变更后调用）
     */
    public void reset() {
        this.mailSender = null;
    }

    private JavaMailSenderImpl getMailSender() {
        // Read once into a local, so the null test and the return use the same value even if reset
        // runs in between.
        JavaMailSenderImpl result = this.mailSender;
        // Not locked: two first sends at once may each build a sender, and the field keeps the one
        // assigned last.
        if (result == null) {
            result = new JavaMailSenderImpl();
            result.setHost(this.paramHelper.getString("email_host"));
            result.setPort(this.paramHelper.getIntDef("email_port", 25));
            result.setDefaultEncoding("UTF-8");
            // Authentication is used only when an account is set.
            if (StringUtils.isNotEmpty(this.paramHelper.getString("email_user"))) {
                result.setUsername(this.paramHelper.getString("email_user"));
                result.setPassword(this.paramHelper.getString("email_pass"));
                Properties properties = new Properties();
                properties.setProperty("mail.smtp.auth", "true");
                result.setJavaMailProperties(properties);
            }
            this.mailSender = result;
        }
        return result;
    }
}
