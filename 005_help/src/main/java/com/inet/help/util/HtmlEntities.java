package com.inet.help.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Utility class that converts characters to valid entities.
 */
public class HtmlEntities
{
    /**
     * Pads to at least three digits and adds no grouping: 65 becomes "065", 8364 stays "8364".
     */
    private static final DecimalFormat codeFormat = new DecimalFormat( "000", DecimalFormatSymbols.getInstance( Locale.ROOT ) );

    /**
     * Named HTML entities by character.
     */
    public static final Map<Character, String> entityNames = new HashMap<>();

    /**
     * Keys are chars. Every code listed is below 65536, so the cast in putEntity keeps each value
     * exact.
     */
    static
    {
        // Only these five characters below 160 have names. All other named entries are 160 or
        // higher.
        putEntity( 34, "&quot;" ); // " for XML compatibility
        putEntity( 38, "&amp;" ); // & for XML compatibility
        putEntity( 39, "&apos;" ); // ' for XML compatibility
        putEntity( 60, "&lt;" ); // < for XML compatibility
        putEntity( 62, "&gt;" ); // > for XML compatibility
        putEntity( 160, "&nbsp;" ); // no-break space = non-breaking space
        putEntity( 161, "&iexcl;" ); // inverted exclamation mark
        putEntity( 162, "&cent;" ); // cent sign
        putEntity( 163, "&pound;" ); // pound sign
        putEntity( 164, "&curren;" ); // currency sign
        putEntity( 165, "&yen;" ); // yen sign = yuan sign
        putEntity( 166, "&brvbar;" ); // broken bar = broken vertical bar
        putEntity( 167, "&sect;" ); // section sign
        putEntity( 168, "&uml;" ); // diaeresis = spacing diaeresis
        putEntity( 169, "&copy;" ); // copyright sign
        putEntity( 170, "&ordf;" ); // feminine ordinal indicator
        putEntity( 171, "&laquo;" ); // left-pointing double angle quotation mark
        putEntity( 172, "&not;" ); // not sign
        putEntity( 173, "&shy;" ); // soft hyphen = discretionary hyphen
        putEntity( 174, "&reg;" ); // registered sign = registered trade mark sign
        putEntity( 175, "&macr;" ); // macron = spacing macron = overline = APL overbar
        putEntity( 176, "&deg;" ); // degree sign
        putEntity( 177, "&plusmn;" ); // plus-minus sign = plus-or-minus sign
        putEntity( 178, "&sup2;" ); // superscript two = superscript digit two = squared
        putEntity( 179, "&sup3;" ); // superscript three = superscript digit three = cubed
        putEntity( 180, "&acute;" ); // acute accent = spacing acute
        putEntity( 181, "&micro;" ); // micro sign
        putEntity( 182, "&para;" ); // pilcrow sign = paragraph sign
        putEntity( 183, "&middot;" ); // middle dot = Georgian comma
        putEntity( 184, "&cedil;" ); // cedilla = spacing cedilla
        putEntity( 185, "&sup1;" ); // superscript one = superscript digit one
        putEntity( 186, "&ordm;" ); // masculine ordinal indicator
        putEntity( 187, "&raquo;" ); // right-pointing double angle quotation mark
        putEntity( 188, "&frac14;" ); // vulgar fraction one quarter
        putEntity( 189, "&frac12;" ); // vulgar fraction one half
        putEntity( 190, "&frac34;" ); // vulgar fraction three quarters
        putEntity( 191, "&iquest;" ); // inverted question mark
        putEntity( 192, "&Agrave;" ); // uppercase a, grave accent
        putEntity( 193, "&Aacute;" ); // uppercase a, acute accent
        putEntity( 194, "&Acirc;" ); // uppercase a, circumflex accent
        putEntity( 195, "&Atilde;" ); // uppercase a, tilde
        putEntity( 196, "&Auml;" ); // uppercase a, umlaut
        putEntity( 197, "&Aring;" ); // uppercase a, ring
        putEntity( 198, "&AElig;" ); // uppercase ae
        putEntity( 199, "&Ccedil;" ); // uppercase c, cedilla
        putEntity( 200, "&Egrave;" ); // uppercase e, grave accent
        putEntity( 201, "&Eacute;" ); // uppercase e, acute accent
        putEntity( 202, "&Ecirc;" ); // uppercase e, circumflex accent
        putEntity( 203, "&Euml;" ); // uppercase e, umlaut
        putEntity( 204, "&Igrave;" ); // uppercase i, grave accent
        putEntity( 205, "&Iacute;" ); // uppercase i, acute accent
        putEntity( 206, "&Icirc;" ); // uppercase i, circumflex accent
        putEntity( 207, "&Iuml;" ); // uppercase i, umlaut
        putEntity( 208, "&ETH;" ); // uppercase eth, Icelandic
        putEntity( 209, "&Ntilde;" ); // uppercase n, tilde
        putEntity( 210, "&Ograve;" ); // uppercase o, grave accent
        putEntity( 211, "&Oacute;" ); // uppercase o, acute accent
        putEntity( 212, "&Ocirc;" ); // uppercase o, circumflex accent
        putEntity( 213, "&Otilde;" ); // uppercase o, tilde
        putEntity( 214, "&Ouml;" ); // uppercase o, umlaut
        putEntity( 215, "&times;" ); // multiplication sign
        putEntity( 216, "&Oslash;" ); // uppercase o, slash
        putEntity( 217, "&Ugrave;" ); // uppercase u, grave accent
        putEntity( 218, "&Uacute;" ); // uppercase u, acute accent
        putEntity( 219, "&Ucirc;" ); // uppercase u, circumflex accent
        putEntity( 220, "&Uuml;" ); // uppercase u, umlaut
        putEntity( 221, "&Yacute;" ); // uppercase y, acute accent
        putEntity( 222, "&THORN;" ); // uppercase THORN, Icelandic
        putEntity( 223, "&szlig;" ); // lowercase sharps, German
        putEntity( 224, "&agrave;" ); // lowercase a, grave accent
        putEntity( 225, "&aacute;" ); // lowercase a, acute accent
        putEntity( 226, "&acirc;" ); // lowercase a, circumflex accent
        putEntity( 227, "&atilde;" ); // lowercase a, tilde
        putEntity( 228, "&auml;" ); // lowercase a, umlaut
        putEntity( 229, "&aring;" ); // lowercase a, ring
        putEntity( 230, "&aelig;" ); // lowercase ae
        putEntity( 231, "&ccedil;" ); // lowercase c, cedilla
        putEntity( 232, "&egrave;" ); // lowercase e, grave accent
        putEntity( 233, "&eacute;" ); // lowercase e, acute accent
        putEntity( 234, "&ecirc;" ); // lowercase e, circumflex accent
        putEntity( 235, "&euml;" ); // lowercase e, umlaut
        putEntity( 236, "&igrave;" ); // lowercase i, grave accent
        putEntity( 237, "&iacute;" ); // lowercase i, acute accent
        putEntity( 238, "&icirc;" ); // lowercase i, circumflex accent
        putEntity( 239, "&iuml;" ); // lowercase i, umlaut
        putEntity( 240, "&eth;" ); // lowercase eth, Icelandic
        putEntity( 241, "&ntilde;" ); // lowercase n, tilde
        putEntity( 242, "&ograve;" ); // lowercase o, grave accent
        putEntity( 243, "&oacute;" ); // lowercase o, acute accent
        putEntity( 244, "&ocirc;" ); // lowercase o, circumflex accent
        putEntity( 245, "&otilde;" ); // lowercase o, tilde
        putEntity( 246, "&ouml;" ); // lowercase o, umlaut
        putEntity( 247, "&divide;" ); // division sign
        putEntity( 248, "&oslash;" ); // lowercase o, slash
        putEntity( 249, "&ugrave;" ); // lowercase u, grave accent
        putEntity( 250, "&uacute;" ); // lowercase u, acute accent
        putEntity( 251, "&ucirc;" ); // lowercase u, circumflex accent
        putEntity( 252, "&uuml;" ); // lowercase u, umlaut
        putEntity( 253, "&yacute;" ); // lowercase y, acute accent
        putEntity( 254, "&thorn;" ); // lowercase thorn, Icelandic
        putEntity( 255, "&yuml;" ); // lowercase y, umlaut
        putEntity( 402, "&fnof;" ); // latin small f with hook = function = florin
        putEntity( 913, "&Alpha;" ); // uppercase alpha
        putEntity( 914, "&Beta;" ); // uppercase beta
        putEntity( 915, "&Gamma;" ); // uppercase gamma
        putEntity( 916, "&Delta;" ); // uppercase delta
        putEntity( 917, "&Epsilon;" ); // uppercase epsilon
        putEntity( 918, "&Zeta;" ); // uppercase zeta
        putEntity( 919, "&Eta;" ); // uppercase eta
        putEntity( 920, "&Theta;" ); // uppercase theta
        putEntity( 921, "&Iota;" ); // uppercase iota
        putEntity( 922, "&Kappa;" ); // uppercase kappa
        putEntity( 923, "&Lambda;" ); // uppercase lambda
        putEntity( 924, "&Mu;" ); // uppercase mu
        putEntity( 925, "&Nu;" ); // uppercase nu
        putEntity( 926, "&Xi;" ); // uppercase xi
        putEntity( 927, "&Omicron;" ); // uppercase omicron
        putEntity( 928, "&Pi;" ); // uppercase pi
        putEntity( 929, "&Rho;" ); // uppercase rho
        putEntity( 931, "&Sigma;" ); // uppercase sigma
        putEntity( 932, "&Tau;" ); // uppercase tau
        putEntity( 933, "&Upsilon;" ); // uppercase upsilon
        putEntity( 934, "&Phi;" ); // uppercase phi
        putEntity( 935, "&Chi;" ); // uppercase chi
        putEntity( 936, "&Psi;" ); // uppercase psi
        putEntity( 937, "&Omega;" ); // uppercase omega
        putEntity( 945, "&alpha;" ); // lowercase alpha
        putEntity( 946, "&beta;" ); // lowercase beta
        putEntity( 947, "&gamma;" ); // lowercase gamma
        putEntity( 948, "&delta;" ); // lowercase delta
        putEntity( 949, "&epsilon;" ); // lowercase epsilon
        putEntity( 950, "&zeta;" ); // lowercase zeta
        putEntity( 951, "&eta;" ); // lowercase eta
        putEntity( 952, "&theta;" ); // lowercase theta
        putEntity( 953, "&iota;" ); // lowercase iota
        putEntity( 954, "&kappa;" ); // lowercase kappa
        putEntity( 955, "&lambda;" ); // lowercase lambda
        putEntity( 956, "&mu;" ); // lowercase mu
        putEntity( 957, "&nu;" ); // lowercase nu
        putEntity( 958, "&xi;" ); // lowercase xi
        putEntity( 959, "&omicron;" ); // lowercase omicron
        putEntity( 960, "&pi;" ); // lowercase pi
        putEntity( 961, "&rho;" ); // lowercase rho
        putEntity( 962, "&sigmaf;" ); // lowercase final sigma
        putEntity( 963, "&sigma;" ); // lowercase sigma
        putEntity( 964, "&tau;" ); // lowercase tau
        putEntity( 965, "&upsilon;" ); // lowercase upsilon
        putEntity( 966, "&phi;" ); // lowercase phi
        putEntity( 967, "&chi;" ); // lowercase chi
        putEntity( 968, "&psi;" ); // lowercase psi
        putEntity( 969, "&omega;" ); // lowercase omega
        putEntity( 977, "&thetasym;" ); // lowercase theta symbol
        putEntity( 978, "&upsih;" ); // uppercase upsilon with hook symbol
        putEntity( 982, "&piv;" ); // lowercase pi symbol
        putEntity( 8226, "&bull;" ); // bullet = black small circle, U+2022 ISOpub
        putEntity( 8230, "&hellip;" ); // horizontal ellipsis = three dot leader, U+2026 ISOpub
        putEntity( 8242, "&prime;" ); // prime = minutes = feet, U+2032 ISOtech
        putEntity( 8243, "&Prime;" ); // double prime = seconds = inches, U+2033 ISOtech
        putEntity( 8254, "&oline;" ); // overline = spacing overscore, U+203E NEW
        putEntity( 8260, "&frasl;" ); // fraction slash, U+2044 NEW
        putEntity( 8472, "&weierp;" ); // script capital P = power set = Weierstrass p, U+2118 ISOamso
        putEntity( 8465, "&image;" ); // blackletter capital I = imaginary part, U+2111 ISOamso
        putEntity( 8476, "&real;" ); // blackletter capital R = real part symbol, U+211C ISOamso
        putEntity( 8482, "&trade;" ); // trade mark sign, U+2122 ISOnum
        putEntity( 8501, "&alefsym;" ); // alef symbol = first transfinite cardinal, U+2135 NEW
        putEntity( 8592, "&larr;" ); // leftwards arrow, U+2190 ISOnum
        putEntity( 8593, "&uarr;" ); // upwards arrow, U+2191 ISOnum
        putEntity( 8594, "&rarr;" ); // rightwards arrow, U+2192 ISOnum
        putEntity( 8595, "&darr;" ); // downwards arrow, U+2193 ISOnum
        putEntity( 8596, "&harr;" ); // left right arrow, U+2194 ISOamsa
        putEntity( 8629, "&crarr;" ); // downwards arrow with corner leftwards = carriage return, U+21B5 NEW
        putEntity( 8656, "&lArr;" ); // leftwards double arrow, U+21D0 ISOtech
        putEntity( 8657, "&uArr;" ); // upwards double arrow, U+21D1 ISOamsa
        putEntity( 8658, "&rArr;" ); // rightwards double arrow, U+21D2 ISOtech
        putEntity( 8659, "&dArr;" ); // downwards double arrow, U+21D3 ISOamsa
        putEntity( 8660, "&hArr;" ); // left right double arrow, U+21D4 ISOamsa
        putEntity( 8704, "&forall;" ); // for all, U+2200 ISOtech
        putEntity( 8706, "&part;" ); // partial differential, U+2202 ISOtech
        putEntity( 8707, "&exist;" ); // there exists, U+2203 ISOtech
        putEntity( 8709, "&empty;" ); // empty set = null set, U+2205 ISOamso
        putEntity( 8711, "&nabla;" ); // nabla = backward difference, U+2207 ISOtech
        putEntity( 8712, "&isin;" ); // element of, U+2208 ISOtech
        putEntity( 8713, "&notin;" ); // not an element of, U+2209 ISOtech
        putEntity( 8715, "&ni;" ); // contains as member, U+220B ISOtech
        putEntity( 8719, "&prod;" ); // n-ary product, U+220F ISOamsb
        putEntity( 8721, "&sum;" ); // n-ary sumation, U+2211 ISOamsb
        putEntity( 8722, "&minus;" ); // minus sign, U+2212 ISOtech
        putEntity( 8727, "&lowast;" ); // asterisk operator, U+2217 ISOtech
        putEntity( 8730, "&radic;" ); // square root = radical sign, U+221A ISOtech
        putEntity( 8733, "&prop;" ); // proportional to, U+221D ISOtech
        putEntity( 8734, "&infin;" ); // infinity, U+221E ISOtech
        putEntity( 8736, "&ang;" ); // angle, U+2220 ISOamso
        putEntity( 8743, "&and;" ); // logical and = wedge, U+2227 ISOtech
        putEntity( 8744, "&or;" ); // logical or = vee, U+2228 ISOtech
        putEntity( 8745, "&cap;" ); // intersection = cap, U+2229 ISOtech
        putEntity( 8746, "&cup;" ); // union = cup, U+222A ISOtech
        putEntity( 8747, "&int;" ); // integral, U+222B ISOtech
        putEntity( 8756, "&there4;" ); // therefore, U+2234 ISOtech
        putEntity( 8764, "&sim;" ); // tilde operator = varies with = similar to, U+223C ISOtech
        putEntity( 8773, "&cong;" ); // approximately equal to, U+2245 ISOtech
        putEntity( 8776, "&asymp;" ); // almost equal to = asymptotic to, U+2248 ISOamsr
        putEntity( 8800, "&ne;" ); // not equal to, U+2260 ISOtech
        putEntity( 8801, "&equiv;" ); // identical to, U+2261 ISOtech
        putEntity( 8804, "&le;" ); // less-than or equal to, U+2264 ISOtech
        putEntity( 8805, "&ge;" ); // greater-than or equal to, U+2265 ISOtech
        putEntity( 8834, "&sub;" ); // subset of, U+2282 ISOtech
        putEntity( 8835, "&sup;" ); // superset of, U+2283 ISOtech
        putEntity( 8836, "&nsub;" ); // not a subset of, U+2284 ISOamsn
        putEntity( 8838, "&sube;" ); // subset of or equal to, U+2286 ISOtech
        putEntity( 8839, "&supe;" ); // superset of or equal to, U+2287 ISOtech
        putEntity( 8853, "&oplus;" ); // circled plus = direct sum, U+2295 ISOamsb
        putEntity( 8855, "&otimes;" ); // circled times = vector product, U+2297 ISOamsb
        putEntity( 8869, "&perp;" ); // up tack = orthogonal to = perpendicular, U+22A5 ISOtech
        putEntity( 8901, "&sdot;" ); // dot operator, U+22C5 ISOamsb
        putEntity( 8968, "&lceil;" ); // left ceiling = APL upstile, U+2308 ISOamsc
        putEntity( 8969, "&rceil;" ); // right ceiling, U+2309 ISOamsc
        putEntity( 8970, "&lfloor;" ); // left floor = APL downstile, U+230A ISOamsc
        putEntity( 8971, "&rfloor;" ); // right floor, U+230B ISOamsc
        putEntity( 9001, "&lang;" ); // left-pointing angle bracket = bra, U+2329 ISOtech
        putEntity( 9002, "&rang;" ); // right-pointing angle bracket = ket, U+232A ISOtech
        putEntity( 9674, "&loz;" ); // lozenge, U+25CA ISOpub
        putEntity( 9824, "&spades;" ); // black spade suit, U+2660 ISOpub
        putEntity( 9827, "&clubs;" ); // black club suit = shamrock, U+2663 ISOpub
        putEntity( 9829, "&hearts;" ); // black heart suit = valentine, U+2665 ISOpub
        putEntity( 9830, "&diams;" ); // black diamond suit, U+2666 ISOpub
        // The table is not in numeric order. A HashMap does not need it, but a repeated code would
        // replace the earlier name.
        putEntity( 338, "&OElig;" ); // latin capital ligature OE, U+0152 ISOlat2
        putEntity( 339, "&oelig;" ); // latin small ligature oe, U+0153 ISOlat2
        putEntity( 352, "&Scaron;" ); // latin capital letter S with caron, U+0160 ISOlat2
        putEntity( 353, "&scaron;" ); // latin small letter s with caron, U+0161 ISOlat2
        putEntity( 376, "&Yuml;" ); // latin capital letter Y with diaeresis, U+0178 ISOlat2
        putEntity( 710, "&circ;" ); // modifier letter circumflex accent, U+02C6 ISOpub
        putEntity( 732, "&tilde;" ); // small tilde, U+02DC ISOdia
        putEntity( 8194, "&ensp;" ); // en space, U+2002 ISOpub
        putEntity( 8195, "&emsp;" ); // em space, U+2003 ISOpub
        putEntity( 8201, "&thinsp;" ); // thin space, U+2009 ISOpub
        putEntity( 8204, "&zwnj;" ); // zero width non-joiner, U+200C NEW RFC 2070
        putEntity( 8205, "&zwj;" ); // zero width joiner, U+200D NEW RFC 2070
        putEntity( 8206, "&lrm;" ); // left-to-right mark, U+200E NEW RFC 2070
        putEntity( 8207, "&rlm;" ); // right-to-left mark, U+200F NEW RFC 2070
        putEntity( 8211, "&ndash;" ); // en dash, U+2013 ISOpub
        putEntity( 8212, "&mdash;" ); // em dash, U+2014 ISOpub
        putEntity( 8216, "&lsquo;" ); // left single quotation mark, U+2018 ISOnum
        putEntity( 8217, "&rsquo;" ); // right single quotation mark, U+2019 ISOnum
        putEntity( 8218, "&sbquo;" ); // single low-9 quotation mark, U+201A NEW
        putEntity( 8220, "&ldquo;" ); // left double quotation mark, U+201C ISOnum
        putEntity( 8221, "&rdquo;" ); // right double quotation mark, U+201D ISOnum
        putEntity( 8222, "&bdquo;" ); // double low-9 quotation mark, U+201E NEW
        putEntity( 8224, "&dagger;" ); // dagger, U+2020 ISOpub
        putEntity( 8225, "&Dagger;" ); // double dagger, U+2021 ISOpub
        putEntity( 8240, "&permil;" ); // per mille sign, U+2030 ISOtech
        putEntity( 8249, "&lsaquo;" ); // single left-pointing angle quotation mark, U+2039 ISO proposed
        putEntity( 8250, "&rsaquo;" ); // single right-pointing angle quotation mark, U+203A ISO proposed
        putEntity( 8364, "&euro;" ); // euro sign, U+20AC NEW
    }

    private static void putEntity( int code, String entity )
    {
        // put() overwrites, so the last registration for a character wins.
        entityNames.put( (char)code, entity );
    }

    /**
     * Encode the provided char.
     * 
     * @param codePoint char
     * @param firstEntityOnly true to use the entity name where one exists for the given codePoint,
     *            otherwise a numeric reference is used.
     * 
     * @return the encoded character.
     */
    public static String encodeChar( int codePoint, boolean firstEntityOnly )
    {
        // Lookup is done on the char, while numericReference below is given the full int code
        // point.
        char c = (char)codePoint;
        String entity = codePoint == c ? entityNames.get( c ) : null;
        if( entity != null )
        {
            // With firstEntityOnly false, even named characters become numeric: '&' (38) gives
            // "&#038;" instead of "&amp;".
            return firstEntityOnly ? entity : numericReference( codePoint );
        }
        else
        {
            // Characters below 160 without a name pass through unchanged, including the range 128
            // to 159. Example: 'A' stays "A".
            if( codePoint < 160 )
            {
                return new String( new char[]
                { c } );
            }
            else
            {
                // Every unnamed character from 160 up becomes a numeric reference. Example: 8500
                // gives "&#8500;".
                return numericReference( codePoint );
            }
        }
    }

    /**
     * Converts the codePoint to an numeric XML/HTML entity.
     * 
     * @param codePoint must be a real codepoint and not a surrogate code unit
     * @return XML/HTML entity string
     */
    public static String numericReference( int codePoint )
    {
        // Decimal with at least three digits. Leading zeros are valid in numeric references: 38
        // gives "&#038;", 8364 gives "&#8364;".
        synchronized( codeFormat )
        {
            return "&#" + codeFormat.format( codePoint ) + ";";
        }
    }

    /**
     * Encodes the string to an HTML string. So all not allowed chars are replaced with XML entities
     * (US_ASCII).
     * 
     * @param encode is the html string that should be encode
     * @param firstEntityOnly true to use the entity name where one exists for a codePoint,
     *            otherwise a numeric reference is used.
     * @return an encoded string
     */
    public static String encode( @Nonnull String encode, boolean firstEntityOnly )
    {
        // Double the input length is only an initial capacity. The builder grows when entities
        // make the output longer.
        StringBuilder result = new StringBuilder( encode.length() * 2 );

        for( int i = 0, length = encode.length(); i < length; )
        {
            // Walks by code point, not by char, so a surrogate pair reaches encodeChar as one
            // value and i advances by 2.
            int codePoint = encode.codePointAt( i );
            i += Character.charCount( codePoint );
            // Example: "a<é" gives "a&lt;&eacute;" with firstEntityOnly true, and "a&#060;&#233;"
            // with false.
            result.append( encodeChar( codePoint, firstEntityOnly ) );
        }
        return result.toString();
    }
}
