package com.inet.help.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Replace characters with HTML entities
 */
public class HtmlEntities
{
  /**
   * Pads to at least three digits and never cuts longer numbers. For example, 9 gives "009", 233
   * gives "233" and 8364 gives "8364". The pattern has no grouping separator.
   */
  private static final DecimalFormat codeFormat = new DecimalFormat( "000", DecimalFormatSymbols.getInstance( Locale.ROOT ) );

  /**
   * Map of characters to convert
   */
  public static final Map<Character, String> entities = new HashMap<>();

  /**
   * Runs once when the class is loaded, so the map is complete before the first encode or
   * encodeChar call.
   */
  static
  {
    /* C0 and C1 Controls and Basic Latin */
    addEntity( 34, "&quot;" );
    // Together with 34 above, these are the only entries below 0xA0. Quote, ampersand, apostrophe
    // and the two angle brackets are therefore the only characters under 0xA0 that encoding
    // changes.
    addEntity( 38, "&amp;" );
    addEntity( 39, "&apos;" );
    addEntity( 60, "&lt;" );
    addEntity( 62, "&gt;" );

    /* Latin-1 Supplement */
    addEntity( 160, "&nbsp;" ); // no-break space = non-breaking space
    // Together with 160 above, every code from 160 to 255 has an entry. In that range, named mode
    // therefore never falls back to a numeric entity.
    addEntity( 161, "&iexcl;" ); // inverted exclamation mark
    addEntity( 162, "&cent;" ); // cent sign
    addEntity( 163, "&pound;" ); // pound sign
    addEntity( 164, "&curren;" ); // currency sign
    addEntity( 165, "&yen;" ); // yen sign = yuan sign
    addEntity( 166, "&brvbar;" ); // broken bar = broken vertical bar
    addEntity( 167, "&sect;" ); // section sign
    addEntity( 168, "&uml;" ); // diaeresis = spacing diaeresis
    addEntity( 169, "&copy;" ); // copyright sign
    addEntity( 170, "&ordf;" ); // feminine ordinal indicator
    addEntity( 171, "&laquo;" ); // left-pointing double angle quotation mark = left pointing guillemet
    addEntity( 172, "&not;" ); // not sign = angled dash
    addEntity( 173, "&shy;" ); // soft hyphen = discretionary hyphen
    addEntity( 174, "&reg;" ); // registered sign = registered trade mark sign
    addEntity( 175, "&macr;" ); // macron = spacing macron = overline = APL overbar
    addEntity( 176, "&deg;" ); // degree sign
    addEntity( 177, "&plusmn;" ); // plus-minus sign = plus-or-minus sign
    addEntity( 178, "&sup2;" ); // superscript two = superscript digit two = squared
    addEntity( 179, "&sup3;" ); // superscript three = superscript digit three = cubed
    addEntity( 180, "&acute;" ); // acute accent = spacing acute
    addEntity( 181, "&micro;" ); // micro sign
    addEntity( 182, "&para;" ); // pilcrow sign = paragraph sign
    addEntity( 183, "&middot;" ); // middle dot = Georgian comma = Greek middle dot
    addEntity( 184, "&cedil;" ); // cedilla = spacing cedilla
    addEntity( 185, "&sup1;" ); // superscript one = superscript digit one
    addEntity( 186, "&ordm;" ); // masculine ordinal indicator
    addEntity( 187, "&raquo;" ); // right-pointing double angle quotation mark = right pointing guillemet
    addEntity( 188, "&frac14;" ); // vulgar fraction one quarter = vulgar fraction one fourth = fraction one quarter
    addEntity( 189, "&frac12;" ); // vulgar fraction one half = vulgar fraction one second = fraction one half 
    addEntity( 190, "&frac34;" ); // vulgar fraction three quarters = vulgar fraction three fourths = fraction three quarters 
    addEntity( 191, "&iquest;" ); // inverted question mark = turned question mark 
    addEntity( 192, "&Agrave;" ); // Latin capital letter A with grave = Latin capital letter A grave 
    addEntity( 193, "&Aacute;" ); // Latin capital letter A with acute 
    addEntity( 194, "&Acirc;" ); // Latin capital letter A with circumflex 
    addEntity( 195, "&Atilde;" ); // Latin capital letter A with tilde 
    addEntity( 196, "&Auml;" ); // Latin capital letter A with diaeresis 
    addEntity( 197, "&Aring;" ); // Latin capital letter A with ring above = Latin capital letter A ring 
    addEntity( 198, "&AElig;" ); // Latin capital letter AE = Latin capital ligature AE 
    addEntity( 199, "&Ccedil;" ); // Latin capital letter C with cedilla 
    addEntity( 200, "&Egrave;" ); // Latin capital letter E with grave 
    addEntity( 201, "&Eacute;" ); // Latin capital letter E with acute 
    addEntity( 202, "&Ecirc;" ); // Latin capital letter E with circumflex 
    addEntity( 203, "&Euml;" ); // Latin capital letter E with diaeresis 
    addEntity( 204, "&Igrave;" ); // Latin capital letter I with grave 
    addEntity( 205, "&Iacute;" ); // Latin capital letter I with acute 
    addEntity( 206, "&Icirc;" ); // Latin capital letter I with circumflex 
    addEntity( 207, "&Iuml;" ); // Latin capital letter I with diaeresis 
    addEntity( 208, "&ETH;" ); // Latin capital letter ETH 
    addEntity( 209, "&Ntilde;" ); // Latin capital letter N with tilde 
    addEntity( 210, "&Ograve;" ); // Latin capital letter O with grave 
    addEntity( 211, "&Oacute;" ); // Latin capital letter O with acute 
    addEntity( 212, "&Ocirc;" ); // Latin capital letter O with circumflex 
    addEntity( 213, "&Otilde;" ); // Latin capital letter O with tilde 
    addEntity( 214, "&Ouml;" ); // Latin capital letter O with diaeresis 
    addEntity( 215, "&times;" ); // multiplication sign 
    addEntity( 216, "&Oslash;" ); // Latin capital letter O with stroke = 
                                  //  Latin capital letter O slash 
    addEntity( 217, "&Ugrave;" ); // Latin capital letter U with grave 
    addEntity( 218, "&Uacute;" ); // Latin capital letter U with acute 
    addEntity( 219, "&Ucirc;" ); // Latin capital letter U with circumflex 
    addEntity( 220, "&Uuml;" ); // Latin capital letter U with diaeresis 
    addEntity( 221, "&Yacute;" ); // Latin capital letter Y with acute 
    addEntity( 222, "&THORN;" ); // Latin capital letter THORN 
    addEntity( 223, "&szlig;" ); // Latin small letter sharp s = ess-zed 
    addEntity( 224, "&agrave;" ); // Latin small letter a with grave = Latin small letter a grave 
    addEntity( 225, "&aacute;" ); // Latin small letter a with acute 
    addEntity( 226, "&acirc;" ); // Latin small letter a with circumflex 
    addEntity( 227, "&atilde;" ); // Latin small letter a with tilde 
    addEntity( 228, "&auml;" ); // Latin small letter a with diaeresis 
    addEntity( 229, "&aring;" ); // Latin small letter a with ring above = Latin small letter a ring 
    addEntity( 230, "&aelig;" ); // Latin small letter ae = Latin small ligature ae 
    addEntity( 231, "&ccedil;" ); // Latin small letter c with cedilla 
    addEntity( 232, "&egrave;" ); // Latin small letter e with grave 
    addEntity( 233, "&eacute;" ); // Latin small letter e with acute 
    addEntity( 234, "&ecirc;" ); // Latin small letter e with circumflex 
    addEntity( 235, "&euml;" ); // Latin small letter e with diaeresis 
    addEntity( 236, "&igrave;" ); // Latin small letter i with grave 
    addEntity( 237, "&iacute;" ); // Latin small letter i with acute 
    addEntity( 238, "&icirc;" ); // Latin small letter i with circumflex 
    addEntity( 239, "&iuml;" ); // Latin small letter i with diaeresis 
    addEntity( 240, "&eth;" ); // Latin small letter eth 
    addEntity( 241, "&ntilde;" ); // Latin small letter n with tilde 
    addEntity( 242, "&ograve;" ); // Latin small letter o with grave 
    addEntity( 243, "&oacute;" ); // Latin small letter o with acute 
    addEntity( 244, "&ocirc;" ); // Latin small letter o with circumflex 
    addEntity( 245, "&otilde;" ); // Latin small letter o with tilde 
    addEntity( 246, "&ouml;" ); // Latin small letter o with diaeresis 
    addEntity( 247, "&divide;" ); // division sign 
    addEntity( 248, "&oslash;" ); // Latin small letter o with stroke, = Latin small letter o slash 
    addEntity( 249, "&ugrave;" ); // Latin small letter u with grave 
    addEntity( 250, "&uacute;" ); // Latin small letter u with acute 
    addEntity( 251, "&ucirc;" ); // Latin small letter u with circumflex 
    addEntity( 252, "&uuml;" ); // Latin small letter u with diaeresis 
    addEntity( 253, "&yacute;" ); // Latin small letter y with acute 
    addEntity( 254, "&thorn;" ); // Latin small letter thorn 
    addEntity( 255, "&yuml;" ); // Latin small letter y with diaeresis 

    /* Latin Extended-B */
    addEntity( 402, "&fnof;" ); // Latin Extended-B 

    /* Greek */
    addEntity( 913, "&Alpha;" ); // Greek capital letter alpha 
    addEntity( 914, "&Beta;" ); // Greek capital letter beta 
    addEntity( 915, "&Gamma;" ); // Greek capital letter gamma 
    addEntity( 916, "&Delta;" ); // Greek capital letter delta 
    addEntity( 917, "&Epsilon;" ); // Greek capital letter epsilon 
    addEntity( 918, "&Zeta;" ); // Greek capital letter zeta 
    addEntity( 919, "&Eta;" ); // Greek capital letter eta 
    addEntity( 920, "&Theta;" ); // Greek capital letter theta 
    addEntity( 921, "&Iota;" ); // Greek capital letter iota 
    addEntity( 922, "&Kappa;" ); // Greek capital letter kappa 
    addEntity( 923, "&Lambda;" ); // Greek capital letter lambda 
    addEntity( 924, "&Mu;" ); // Greek capital letter mu 
    addEntity( 925, "&Nu;" ); // Greek capital letter nu 
    addEntity( 926, "&Xi;" ); // Greek capital letter xi 
    addEntity( 927, "&Omicron;" ); // Greek capital letter omicron 
    addEntity( 928, "&Pi;" ); // Greek capital letter pi 
    addEntity( 929, "&Rho;" ); // Greek capital letter rho 
    // there is no Sigmaf, and no U+03A2 character either 
    addEntity( 931, "&Sigma;" ); // Greek capital letter sigma 
    // 930 has no entry, so encodeChar returns "&#930;" for it in both modes.
    addEntity( 932, "&Tau;" ); // Greek capital letter tau 
    addEntity( 933, "&Upsilon;" ); // Greek capital letter upsilon 
    addEntity( 934, "&Phi;" ); // Greek capital letter phi 
    addEntity( 935, "&Chi;" ); // Greek capital letter chi 
    addEntity( 936, "&Psi;" ); // Greek capital letter psi 
    addEntity( 937, "&Omega;" ); // Greek capital letter omega 
    addEntity( 945, "&alpha;" ); // Greek small letter alpha 
    addEntity( 946, "&beta;" ); // Greek small letter beta 
    addEntity( 947, "&gamma;" ); // Greek small letter gamma 
    addEntity( 948, "&delta;" ); // Greek small letter delta 
    addEntity( 949, "&epsilon;" ); // Greek small letter epsilon 
    addEntity( 950, "&zeta;" ); // Greek small letter zeta 
    addEntity( 951, "&eta;" ); // Greek small letter eta 
    addEntity( 952, "&theta;" ); // Greek small letter theta 
    addEntity( 953, "&iota;" ); // Greek small letter iota 
    addEntity( 954, "&kappa;" ); // Greek small letter kappa 
    addEntity( 955, "&lambda;" ); // Greek small letter lambda 
    addEntity( 956, "&mu;" ); // Greek small letter mu 
    addEntity( 957, "&nu;" ); // Greek small letter nu 
    addEntity( 958, "&xi;" ); // Greek small letter xi 
    addEntity( 959, "&omicron;" ); // Greek small letter omicron 
    addEntity( 960, "&pi;" ); // Greek small letter pi 
    addEntity( 961, "&rho;" ); // Greek small letter rho 
    addEntity( 962, "&sigmaf;" ); // Greek small letter final sigma 
    addEntity( 963, "&sigma;" ); // Greek small letter sigma 
    addEntity( 964, "&tau;" ); // Greek small letter tau 
    addEntity( 965, "&upsilon;" ); // Greek small letter upsilon 
    addEntity( 966, "&phi;" ); // Greek small letter phi 
    addEntity( 967, "&chi;" ); // Greek small letter chi 
    addEntity( 968, "&psi;" ); // Greek small letter psi 
    addEntity( 969, "&omega;" ); // Greek small letter omega 
    addEntity( 977, "&thetasym;" ); // Greek small letter theta symbol 
    addEntity( 978, "&upsih;" ); // Greek upsilon with hook symbol 
    addEntity( 982, "&piv;" ); // Greek pi symbol

    /* General Punctuation */
    addEntity( 8226, "&bull;" ); // bullet = black small circle 
    // bullet is NOT the same as bullet operator, U+2219 
    addEntity( 8230, "&hellip;" ); // horizontal ellipsis = three dot leader 
    addEntity( 8242, "&prime;" ); // prime = minutes = feet 
    addEntity( 8243, "&Prime;" ); // double prime = seconds = inches 
    addEntity( 8254, "&oline;" ); // overline = spacing overscore 
    addEntity( 8260, "&frasl;" ); // fraction slash 

    /* Letterlike Symbols */
    addEntity( 8472, "&weierp;" ); // script capital P = power set = Weierstrass p 
    // The put calls need not be in code order, since lookups go by key. Adding 8465 after 8472
    // makes no difference. A repeated code would replace the earlier entity.
    addEntity( 8465, "&image;" ); // blackletter capital I = imaginary part 
    addEntity( 8476, "&real;" ); // blackletter capital R = real part symbol 
    addEntity( 8482, "&trade;" ); // trademark sign 
    addEntity( 8501, "&alefsym;" ); // alef symbol = first transfinite cardinal 
    // alef symbol is NOT the same as hebrew letter alef, 
    // U+05D0 although the same glyph could be used to depict both characters 

    /* Arrows */
    addEntity( 8592, "&larr;" ); // leftwards arrow 
    addEntity( 8593, "&uarr;" ); // upwards arrow 
    addEntity( 8594, "&rarr;" ); // rightwards arrow 
    addEntity( 8595, "&darr;" ); // downwards arrow 
    addEntity( 8596, "&harr;" ); // left right arrow 
    addEntity( 8629, "&crarr;" ); // downwards arrow with corner leftwards = carriage return 
    addEntity( 8656, "&lArr;" ); // leftwards double arrow 
    addEntity( 8657, "&uArr;" ); // upwards double arrow 
    addEntity( 8658, "&rArr;" ); // rightwards double arrow 
    addEntity( 8659, "&dArr;" ); // downwards double arrow 
    addEntity( 8660, "&hArr;" ); // left right double arrow 

    /* Mathematical Operators */
    addEntity( 8704, "&forall;" ); // for all 
    addEntity( 8706, "&part;" ); // partial differential 
    addEntity( 8707, "&exist;" ); // there exists 
    addEntity( 8709, "&empty;" ); // empty set = null set 
    addEntity( 8711, "&nabla;" ); // nabla = backward difference 
    addEntity( 8712, "&isin;" ); // element of 
    addEntity( 8713, "&notin;" ); // not an element of 
    addEntity( 8715, "&ni;" ); // contains as member 
    addEntity( 8719, "&prod;" ); // n-ary product = product sign 
    // prod is NOT the same character as U+03A0 'greek capital letter pi' though 
    // the same glyph might be used for both 
    addEntity( 8721, "&sum;" ); // n-ary summation 
    // sum is NOT the same character as U+03A3 'greek capital letter sigma' 
    // though the same glyph might be used for both 
    addEntity( 8722, "&minus;" ); // minus sign 
    addEntity( 8727, "&lowast;" ); // asterisk operator 
    addEntity( 8730, "&radic;" ); // square root = radical sign 
    addEntity( 8733, "&prop;" ); // proportional to 
    addEntity( 8734, "&infin;" ); // infinity 
    addEntity( 8736, "&ang;" ); // angle 
    addEntity( 8743, "&and;" ); // logical and = wedge 
    addEntity( 8744, "&or;" ); // logical or = vee 
    addEntity( 8745, "&cap;" ); // intersection = cap 
    addEntity( 8746, "&cup;" ); // union = cup 
    addEntity( 8747, "&int;" ); // integral 
    addEntity( 8756, "&there4;" ); // therefore 
    addEntity( 8764, "&sim;" ); // tilde operator = varies with = similar to 
    // tilde operator is NOT the same character as the tilde, U+007E, 
    // although the same glyph might be used to represent both 
    addEntity( 8773, "&cong;" ); // approximately equal to 
    addEntity( 8776, "&asymp;" ); // almost equal to = asymptotic to 
    addEntity( 8800, "&ne;" ); // not equal to 
    addEntity( 8801, "&equiv;" ); // identical to 
    addEntity( 8804, "&le;" ); // less-than or equal to 
    addEntity( 8805, "&ge;" ); // greater-than or equal to 
    addEntity( 8834, "&sub;" ); // subset of 
    addEntity( 8835, "&sup;" ); // superset of 
    // nsup, 'not a superset of, U+2283' is not included 
    addEntity( 8836, "&nsub;" ); // not a subset of 
    addEntity( 8838, "&sube;" ); // subset of or equal to 
    addEntity( 8839, "&supe;" ); // superset of or equal to 
    addEntity( 8853, "&oplus;" ); // circled plus = direct sum 
    addEntity( 8855, "&otimes;" ); // circled times = vector product 
    addEntity( 8869, "&perp;" ); // up tack = orthogonal to = perpendicular 
    addEntity( 8901, "&sdot;" ); // dot operator 
    // dot operator is NOT the same character as U+00B7 middle dot 

    /* Miscellaneous Technical */
    addEntity( 8968, "&lceil;" ); // left ceiling = APL upstile 
    addEntity( 8969, "&rceil;" ); // right ceiling 
    addEntity( 8970, "&lfloor;" ); // left floor = APL downstile 
    addEntity( 8971, "&rfloor;" ); // right floor 
    addEntity( 9001, "&lang;" ); // left-pointing angle bracket = bra 
    // lang is NOT the same character as U+003C 'less than' 
    // or U+2039 'single left-pointing angle quotation mark' 
    addEntity( 9002, "&rang;" ); // right-pointing angle bracket = ket 
    // rang is NOT the same character as U+003E 'greater than' 
    // or U+203A 'single right-pointing angle quotation mark' 

    /* Geometric Shapes */
    addEntity( 9674, "&loz;" ); // lozenge 

    /* Miscellaneous Symbols */
    addEntity( 9824, "&spades;" ); // black spade suit 
    // black here seems to mean filled as opposed to hollow 
    addEntity( 9827, "&clubs;" ); // black club suit = shamrock 
    addEntity( 9829, "&hearts;" ); // black heart suit = valentine 
    addEntity( 9830, "&diams;" ); // black diamond suit 

    /* Latin Extended-A */
    addEntity( 338, "&OElig;" ); // -- latin capital ligature OE,  U+0152 ISOlat2 
    addEntity( 339, "&oelig;" ); // -- latin small ligature oe, U+0153 ISOlat2 
    addEntity( 352, "&Scaron;" ); // -- latin capital letter S with caron,  U+0160 ISOlat2 
    addEntity( 353, "&scaron;" ); // -- latin small letter s with caron, U+0161 ISOlat2 
    addEntity( 376, "&Yuml;" ); // -- latin capital letter Y with diaeresis,  U+0178 ISOlat2 

    /* Spacing Modifier Letters */
    addEntity( 710, "&circ;" ); // -- modifier letter circumflex accent,  U+02C6 ISOpub 
    addEntity( 732, "&tilde;" ); // small tilde, U+02DC ISOdia 

    /* General Punctuation */
    addEntity( 8194, "&ensp;" ); // en space,  U+2002 ISOpub 
    // This second General Punctuation block shares no code with the first one, so none of the
    // earlier entries is overwritten.
    addEntity( 8195, "&emsp;" ); // em space,  U+2003 ISOpub 
    addEntity( 8201, "&thinsp;" ); // thin space,  U+2009 ISOpub 
    addEntity( 8204, "&zwnj;" ); // zero width non-joiner,  U+200C NEW RFC 2070 
    addEntity( 8205, "&zwj;" ); // zero width joiner,  U+200D NEW RFC 2070 
    addEntity( 8206, "&lrm;" ); // left-to-right mark,  U+200E NEW RFC 2070 
    addEntity( 8207, "&rlm;" ); // right-to-left mark,  U+200F NEW RFC 2070 
    addEntity( 8211, "&ndash;" ); // en dash,  U+2013 ISOpub 
    addEntity( 8212, "&mdash;" ); // em dash,  U+2014 ISOpub 
    addEntity( 8216, "&lsquo;" ); // left single quotation mark,  U+2018 ISOnum 
    addEntity( 8217, "&rsquo;" ); // right single quotation mark,  U+2019 ISOnum 
    addEntity( 8218, "&sbquo;" ); // single low-9 quotation mark, U+201A NEW 
    addEntity( 8220, "&ldquo;" ); // left double quotation mark,  U+201C ISOnum 
    addEntity( 8221, "&rdquo;" ); // right double quotation mark,  U+201D ISOnum 
    addEntity( 8222, "&bdquo;" ); // double low-9 quotation mark, U+201E NEW 
    addEntity( 8224, "&dagger;" ); // dagger,  U+2020 ISOpub 
    addEntity( 8225, "&Dagger;" ); // double dagger,  U+2021 ISOpub 
    addEntity( 8240, "&permil;" ); // per mille sign,  U+2030 ISOtech 
    addEntity( 8249, "&lsaquo;" ); // single left-pointing angle quotation mark,  U+2039 
    addEntity( 8250, "&rsaquo;" ); // single right-pointing angle quotation mark,  U+203A 

    /* Currency Symbols */
    addEntity( 8364, "&euro;" ); // -- euro sign,  U+20AC NEW 

  }

  /**
   * Narrows the int to a char. Every code added in the static block is below 0x10000, so each one
   * survives the cast unchanged. A later call with the same code replaces the earlier entity.
   */
  private static void addEntity( int code, String entityCode )
  {
    entities.put( (char)code, entityCode );
  }

  /**
   * @param i The character as an int
   * @param named True if named entities should be used, else &#xxx style is used.
   * @return The encoded char
   */
  public static String encodeChar( int i, boolean named )
  {
    // The map lookup and the 0xA0 test apply only when narrowing to char keeps the value. The
    // numeric entity built in the final fallback uses the original int i.
    char character = (char)i;
    String entity = character == i ? entities.get( character ) : null;
    if( entity != null )
    {
      // Named mode returns the table text, while numeric mode returns the code. For example, 38
      // gives "&amp;" or "&#038;".
      if( named )
      {
        return entity;
      }
      else
      {
        return toNumericEntity( i );
      }
    }
    /* Characters below 0xA0 without an entity are kept as they are */
    else if( character == i && 0xA0 > character )
    {
      // Returned as a one-char string. Control characters such as tab (9) and newline (10)
      // therefore pass through unescaped.
      return new String( new char[]{character} );
    }
    // Reached in either mode for codes from 0xA0 upward that have no entry. For example, 256 gives
    // "&#256;" and 9731 gives "&#9731;".
    return toNumericEntity( i );
  }

  /**
   * @param i The character as an int
   * @return The character as numeric entity like &#xxx
   */
  public static String toNumericEntity( int i )
  {
    // The code is written in decimal, not hex, with zero padding. For example, 34 gives "&#034;"
    // and 233 gives "&#233;".
    synchronized( codeFormat )
    {
      return "&#" + codeFormat.format( i ) + ';';
    }
  }

  /**
   * Encodes HTML characters within a String
   * @param s The string to convert
   * @param named True if named entities should be used, else &#xxx style is used.
   * @return The encoded String
   */
  public static String encode( @Nonnull String s, boolean named )
  {
    // The initial capacity is twice the input length, and the builder grows when entities make the
    // output longer. An empty string gives an empty result.
    StringBuilder sb = new StringBuilder( s.length() * 2 );

    int len = s.length();
    for( int i = 0; i < len; )
    {
      // Walks by code point, so a surrogate pair reaches encodeChar as a single value. The index
      // then advances by one or two chars.
      int codePoint = s.codePointAt( i );
      i += Character.charCount( codePoint );
      // Each code point produces exactly one piece of output, so input order is kept and nothing
      // is dropped.
      sb.append( encodeChar( codePoint, named ) );
    }
    return sb.toString();
  }
}
