/*
 * Turns objects into plain maps for template contexts by round-tripping them through one shared
 * Jackson ObjectMapper: serialize to JSON bytes, then read them back as a Map. Nested objects come
 * back as nested maps and lists. A failure is logged and yields an empty map, and a collection
 * becomes an array of such maps.
 */
package com.dordedor.twofactor.core.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@UtilityClass
@Slf4j
public class VelocityTemplateContextUtil {

    private static final ObjectMapper APPLICATION_OBJECT_MAPPER = new ObjectMapper();

    @SuppressWarnings("unchecked")
    public static Map<Object, Object> convertToJson(Object object) {
        try {
            return APPLICATION_OBJECT_MAPPER.readValue(APPLICATION_OBJECT_MAPPER.writeValueAsBytes(object), Map.class);
        } catch (IOException exception) {
            log.error("Converting issues", exception);
            return Collections.emptyMap();
        }
    }

    public static Object[] convertToPrimitiveArray(Collection<?> objects) {
        return objects.stream().map(VelocityTemplateContextUtil::convertToJson).toArray();
    }
}
