package com.renvevex.ims.fa.web.util;

import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;

public class Nio2WebServerFactoryCustomizer implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

    public Nio2WebServerFactoryCustomizer() {
    }

    /**
     * Customize the given {@link WebServerFactory}.
     *
     * @param factory the web server factory to customize
     */
    @Override
    public void customize(final TomcatServletWebServerFactory factory) {
        // The protocol is given as a class name, so the class must be on the classpath when Tomcat
        // starts.
        factory.setProtocol("org.apache.coyote.http11.Http11Nio2Protocol");
    }
}
