/*
 * Connects Retrofit 1 to Jackson. fromBody turns a response stream into whatever Java type the
 * interface method declares, and toBody serialises a request object into bytes labelled as UTF-8
 * JSON. Both directions use the same injected mapper, so its settings apply to each.
 */
package com.zenmebex.dcent.wallet.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit 1 converter that reads and writes JSON bodies with the given Jackson ObjectMapper.
 */
public class JacksonConverter implements Converter {
    private static final String MIME_TYPE = "application/json; charset=UTF-8";

    private final ObjectMapper objectMapper;

    public JacksonConverter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // try-with-resources closes the body stream even when parsing fails.
        try (InputStream in = body.in()) {
            // constructType keeps generic parameters such as List<Foo>, which a raw Class would
            // lose.
            return objectMapper.readValue(in, objectMapper.getTypeFactory().constructType(type));
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        try {
            return new TypedByteArray(MIME_TYPE, objectMapper.writeValueAsBytes(object));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
