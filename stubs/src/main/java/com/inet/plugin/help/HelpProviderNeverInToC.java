// Stand-in for the host's com.inet.plugin.help.HelpProviderNeverInToC: only the members the help plugin calls.
package com.inet.plugin.help;

/** Marks a help provider whose pages never show in the table of contents. */
public interface HelpProviderNeverInToC {
}
