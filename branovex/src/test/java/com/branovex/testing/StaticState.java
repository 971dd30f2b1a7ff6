package com.branovex.testing;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the static fields of classes back as they were, so what a test registers (plugins in
 * PlayerSDK's registries, a swapped PlayerSDK.HTTP_DATASOURCE_BUILDER, crash reporters) does not
 * reach later tests in the same sandbox. Take it in @Before, before registering; restore it in
 * @After. Fields get their old values back, and collections and maps their old contents.
 */
public final class StaticState {

    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private final List<Object> contents = new ArrayList<>();

    private StaticState() {
    }

    public static StaticState take(Class<?>... classes) {
        StaticState state = new StaticState();
        try {
            for (Class<?> c : classes) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(null);
                    Object content = null;
                    if (value instanceof Collection) {
                        content = new ArrayList<>((Collection<?>) value);
                    } else if (value instanceof Map) {
                        content = new HashMap<>((Map<?, ?>) value);
                    } else if (Modifier.isFinal(mod)) {
                        continue;
                    }
                    state.fields.add(field);
                    state.values.add(value);
                    state.contents.add(content);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void restore() {
        try {
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                Object value = values.get(i);
                Object content = contents.get(i);
                if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, value);
                }
                if (content instanceof Collection && !content.equals(new ArrayList<>((Collection) value))) {
                    ((Collection) value).clear();
                    ((Collection) value).addAll((Collection) content);
                } else if (content instanceof Map && !content.equals(value)) {
                    ((Map) value).clear();
                    ((Map) value).putAll((Map) content);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
