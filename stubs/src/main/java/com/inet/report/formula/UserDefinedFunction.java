// Stand-in for the host's report engine: only the members the help plugin calls.
package com.inet.report.formula;

/**
 * Marker of an extension whose public methods are formula functions; the engine passes itself as the last argument.
 */
public interface UserDefinedFunction
{
}
