// Stand-in for the host's web API: only the members the help plugin calls.
package com.inet.plugin.webapi.api;

/** HTTP method of a web API action. */
public enum ApiHttpMethod
{
    GET, POST
}
