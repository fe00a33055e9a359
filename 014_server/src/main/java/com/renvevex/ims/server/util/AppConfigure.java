package com.renvevex.ims.server.util;

import com.renvevex.ims.fa.web.util.BaseWebAppConfigure;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Web 应用的配置类, 额外加载 mock.properties.
 */
@Configuration
@PropertySource("classpath:mock.properties")
public class AppConfigure extends BaseWebAppConfigure {
}
