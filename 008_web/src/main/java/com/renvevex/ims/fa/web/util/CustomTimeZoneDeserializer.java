/*
 * Registered with Spring Boot's Jackson setup through @JsonComponent, it turns JSON text into a
 * Date, reading the text in the time zone that RequestHelper reports for the current request.
 */
package com.renvevex.ims.fa.web.util;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.renvevex.ims.fa.core.util.DateTimeUtils;

import java.io.IOException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jackson.JsonComponent;

/**
自定义TimeZone的反序列化器
 */
@JsonComponent
public class CustomTimeZoneDeserializer extends JsonDeserializer<Date> {
    @Autowired
    private RequestHelper requestHelper;

    @Override
    public Date deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException, JacksonException {
        // getText reads the current token as text, and DateTimeUtils applies the request's zone
        // while parsing, so the same text gives different instants for different zones.
        return DateTimeUtils.convertDateWithTimeZone(jsonParser.getText(), requestHelper.getTimeZone());
    }
}
