/*
 * Configures and starts the Spring Boot application, scanning the web framework and server
 * packages and enabling scheduled tasks. main initializes the run mode first, then builds and runs
 * the context.
 */
package com.renvevex.ims.server;

import com.renvevex.ims.fa.core.util.RunModeUtils;
import com.renvevex.ims.fa.web.util.BaseServerApplication;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 用于 Spring 的配置和启动应用.
 */
@SpringBootApplication(scanBasePackages = { "com.renvevex.ims.fa.web", "com.renvevex.ims.server" })
@EnableScheduling
public class Application extends BaseServerApplication {
    public static void main(final String[] args) {
        // Run mode is set up before the context starts, using the same servlet check as the web
        // type below.
        RunModeUtils.initialize(args, isServlet(args), true);
        SpringApplicationBuilder appBuilder = new SpringApplicationBuilder(Application.class);
        // The servlet check decides whether a servlet web server starts or the context runs
        // without one.
        appBuilder.web(isServlet(args) ? WebApplicationType.SERVLET : WebApplicationType.NONE).run(args);
    }
}
