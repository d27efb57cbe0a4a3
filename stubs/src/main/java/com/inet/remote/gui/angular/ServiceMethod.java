// Stand-in for the host's remote GUI service method: only the members the help plugin calls.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A method of an {@link AngularApplicationServlet} the client calls by name: JSON argument of type I in, O out as JSON.
 * @param <I> argument type
 * @param <O> result type
 */
public abstract class ServiceMethod<I, O> {

    /**
     * @return the name the client calls
     */
    public abstract String getMethodName();

    /**
     * @return 1 = the result is sent as JSON, 2 = the method writes the response itself
     */
    public abstract short getMethodType();

    /**
     * @param request the request
     * @param response the response
     * @param data the decoded argument, null if none
     * @return the result
     * @throws IOException on errors
     */
    public abstract O invoke( HttpServletRequest request, HttpServletResponse response, I data ) throws IOException;

    /**
     * @return the type I of the argument, read from the subclass' type arguments (Object if not given)
     */
    public Type getArgumentType() {
        Class<?> cls = getClass();
        while( cls.getSuperclass() != ServiceMethod.class ) {
            cls = cls.getSuperclass();
        }
        Type type = cls.getGenericSuperclass();
        return type instanceof ParameterizedType ? ( (ParameterizedType)type ).getActualTypeArguments()[0] : Object.class;
    }
}
