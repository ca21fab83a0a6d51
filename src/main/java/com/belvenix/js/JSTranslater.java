package com.belvenix.js;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.Writer;
import java.time.temporal.TemporalAccessor;

/**
 * Translates Java objects to JSON text and JSON or JavaScript object literals back to Java:
 * objects become LinkedHashMaps, arrays ArrayLists. Dates are written as ISO-8601 text.
 */
public class JSTranslater {

    private static final ObjectMapper mapper = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_SINGLE_QUOTES,
                    JsonReadFeature.ALLOW_TRAILING_COMMA, JsonReadFeature.ALLOW_JAVA_COMMENTS,
                    JsonReadFeature.ALLOW_YAML_COMMENTS, JsonReadFeature.ALLOW_NON_NUMERIC_NUMBERS,
                    JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS, JsonReadFeature.ALLOW_LEADING_DECIMAL_POINT_FOR_NUMBERS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS, SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .addModule(new SimpleModule().addSerializer(TemporalAccessor.class, ToStringSerializer.instance))
            .build();

    private boolean prettyPrinting = false;

    public JSTranslater() {
    }

    /** A new translater (each holds its own pretty-printing choice). */
    public static JSTranslater get() {
        return new JSTranslater();
    }

    public void enablePrettyPrinting(boolean enable) {
        prettyPrinting = enable;
    }

    public String toJS(Object value) throws Exception {
        return prettyPrinting ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value)
                : mapper.writeValueAsString(value);
    }

    public void toJS(Object value, Writer out) throws Exception {
        out.write(toJS(value));
        out.flush();
    }

    /** Reads JSON or a JavaScript literal (unquoted keys, single quotes, trailing commas, comments). */
    public Object fromJS(String text) throws Exception {
        if (text == null || text.trim().isEmpty()) return null;
        return mapper.readValue(text, Object.class);
    }
}
