/*
 * Registered through @JsonComponent as the counterpart of CustomTimeZoneDeserializer, it writes
 * each Date as a string rendered in the current request's time zone.
 */
package com.renvevex.ims.fa.web.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.renvevex.ims.fa.core.util.DateTimeUtils;

import java.io.IOException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jackson.JsonComponent;

/**
自定义TimeZone的序列化器
 */
@JsonComponent
public class CustomTimeZoneSerializer extends JsonSerializer<Date> {
    @Autowired
    private RequestHelper requestHelper;

    @Override
    public void serialize(final Date date, final JsonGenerator jsonGenerator, final SerializerProvider serializerProvider) throws IOException {
        // DateTimeUtils applies the zone from RequestHelper, so one instant prints differently for
        // requests in different zones.
        jsonGenerator.writeString(DateTimeUtils.dateToStrWithTimeZone(date, requestHelper.getTimeZone()));
    }
}
