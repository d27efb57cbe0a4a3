// Stand-in for the host's web API: only the members the help plugin calls.
package com.inet.plugin.webapi.api;

/**
 * Registers a class annotated with {@link com.inet.plugin.webapi.api.annotation.ApiEndpoint} with the web API;
 * {@link WebApiServlet} serves every registered class.
 */
public class ApiEndpointRegistration
{
    private final Class<?> endpointClass;

    public ApiEndpointRegistration( Class<?> endpointClass )
    {
        this.endpointClass = endpointClass;
    }

    public Class<?> getEndpointClass()
    {
        return endpointClass;
    }
}
