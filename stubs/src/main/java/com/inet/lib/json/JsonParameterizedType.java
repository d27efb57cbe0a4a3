// Stand-in for the host's JsonParameterizedType: only the members the help plugin calls.
package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A generic type such as {@code ArrayList<HashMap>} given to {@link Json#fromJson(String, Type, java.util.Map)}.
 */
public class JsonParameterizedType implements ParameterizedType {

    private final Class<?> rawType;
    private final Type[]   arguments;

    /**
     * @param rawType the generic class, e.g. ArrayList.class
     * @param arguments its type arguments, e.g. HashMap.class
     */
    public JsonParameterizedType( Class<?> rawType, Type... arguments ) {
        this.rawType = rawType;
        this.arguments = arguments.clone();
    }

    @Override
    public Type[] getActualTypeArguments() {
        return arguments.clone();
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
