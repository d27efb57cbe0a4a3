// Stand-in for the host's HTML parser: only the members the help plugin calls (the JDK's Swing HTML parser).
package com.inet.editor.parser;

/**
 * HTML parser of the host; the stand-in is the JDK's {@link javax.swing.text.html.parser.ParserDelegator}.
 */
public class ParserDelegator extends javax.swing.text.html.parser.ParserDelegator {
}
