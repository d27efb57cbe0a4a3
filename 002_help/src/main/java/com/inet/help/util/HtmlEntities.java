/*
 * Encodes characters as HTML entities, either named ones from a fixed table or decimal numeric
 * ones. A static initializer fills the entities map once at class load, so the table is complete
 * before any encode method runs. encodeString splits a string into code points and passes each one
 * to encodeCodePoint. encodeCodePoint chooses between the named entity, the numeric entity from
 * numericEntity and the unchanged character. numericEntity shares one DecimalFormat across all
 * callers and guards it with a lock.
 */
package com.inet.help.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A list with HTML entities.
 *
 */
public class HtmlEntities
{

    /**
     * The pattern "000" zero-pads to at least three digits and never truncates, so 60 gives "060"
     * and 8364 gives "8364". With no grouping in the pattern, large numbers get no separators, and
     * Locale.ROOT symbols keep ASCII digits whatever the default locale is.
     */
    private static final DecimalFormat numberFormat = new DecimalFormat("000", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * A map with all HTML entities, keyed by their character.
     */
    public static final Map<Character, String> entities = new HashMap<Character, String>();

    /**
     * The int is narrowed to char, which loses nothing because every code point put into the table
     * is at most 0xFFFF. A second call with the same code point replaces the earlier name, since
     * the map keeps one entry per key.
     */
    private static void putEntity( int ch, String string )
    {
        entities.put(Character.valueOf((char)ch), string);
    }

    /**
     * Runs once when the class is loaded, before encodeCodePoint can read the map. The entries
     * cover a few markup characters, every code point from 0xA0 to 0xFF, Greek letters and a range
     * of symbols and punctuation. Map order is irrelevant because lookups are by key only.
     */
    static
    {
        // These five are the only table entries below 0xA0. Every other character under 0xA0 has
        // no named entity and is returned unchanged by encodeCodePoint.
        putEntity(0x22, "&quot;");
        putEntity(0x26, "&amp;");
        putEntity(0x27, "&apos;");
        putEntity(0x3C, "&lt;");
        putEntity(0x3E, "&gt;");
        // From here on, every code point from 0xA0 to 0xFF has a named entry. For this range the
        // final numeric fallback in encodeCodePoint is never reached.
        putEntity(0xA0, "&nbsp;");
        putEntity(0xA1, "&iexcl;");
        putEntity(0xA2, "&cent;");
        putEntity(0xA3, "&pound;");
        putEntity(0xA4, "&curren;");
        putEntity(0xA5, "&yen;");
        putEntity(0xA6, "&brvbar;");
        putEntity(0xA7, "&sect;");
        putEntity(0xA8, "&uml;");
        putEntity(0xA9, "&copy;");
        putEntity(0xAA, "&ordf;");
        putEntity(0xAB, "&laquo;");
        putEntity(0xAC, "&not;");
        putEntity(0xAD, "&shy;");
        putEntity(0xAE, "&reg;");
        putEntity(0xAF, "&macr;");
        putEntity(0xB0, "&deg;");
        putEntity(0xB1, "&plusmn;");
        putEntity(0xB2, "&sup2;");
        putEntity(0xB3, "&sup3;");
        putEntity(0xB4, "&acute;");
        putEntity(0xB5, "&micro;");
        putEntity(0xB6, "&para;");
        putEntity(0xB7, "&middot;");
        putEntity(0xB8, "&cedil;");
        putEntity(0xB9, "&sup1;");
        putEntity(0xBA, "&ordm;");
        putEntity(0xBB, "&raquo;");
        putEntity(0xBC, "&frac14;");
        putEntity(0xBD, "&frac12;");
        putEntity(0xBE, "&frac34;");
        putEntity(0xBF, "&iquest;");
        putEntity(0xC0, "&Agrave;");
        putEntity(0xC1, "&Aacute;");
        putEntity(0xC2, "&Acirc;");
        putEntity(0xC3, "&Atilde;");
        putEntity(0xC4, "&Auml;");
        putEntity(0xC5, "&Aring;");
        putEntity(0xC6, "&AElig;");
        putEntity(0xC7, "&Ccedil;");
        putEntity(0xC8, "&Egrave;");
        putEntity(0xC9, "&Eacute;");
        putEntity(0xCA, "&Ecirc;");
        putEntity(0xCB, "&Euml;");
        putEntity(0xCC, "&Igrave;");
        putEntity(0xCD, "&Iacute;");
        putEntity(0xCE, "&Icirc;");
        putEntity(0xCF, "&Iuml;");
        putEntity(0xD0, "&ETH;");
        putEntity(0xD1, "&Ntilde;");
        putEntity(0xD2, "&Ograve;");
        putEntity(0xD3, "&Oacute;");
        putEntity(0xD4, "&Ocirc;");
        putEntity(0xD5, "&Otilde;");
        putEntity(0xD6, "&Ouml;");
        putEntity(0xD7, "&times;");
        putEntity(0xD8, "&Oslash;");
        putEntity(0xD9, "&Ugrave;");
        putEntity(0xDA, "&Uacute;");
        putEntity(0xDB, "&Ucirc;");
        putEntity(0xDC, "&Uuml;");
        putEntity(0xDD, "&Yacute;");
        putEntity(0xDE, "&THORN;");
        putEntity(0xDF, "&szlig;");
        putEntity(0xE0, "&agrave;");
        putEntity(0xE1, "&aacute;");
        putEntity(0xE2, "&acirc;");
        putEntity(0xE3, "&atilde;");
        putEntity(0xE4, "&auml;");
        putEntity(0xE5, "&aring;");
        putEntity(0xE6, "&aelig;");
        putEntity(0xE7, "&ccedil;");
        putEntity(0xE8, "&egrave;");
        putEntity(0xE9, "&eacute;");
        putEntity(0xEA, "&ecirc;");
        putEntity(0xEB, "&euml;");
        putEntity(0xEC, "&igrave;");
        putEntity(0xED, "&iacute;");
        putEntity(0xEE, "&icirc;");
        putEntity(0xEF, "&iuml;");
        putEntity(0xF0, "&eth;");
        putEntity(0xF1, "&ntilde;");
        putEntity(0xF2, "&ograve;");
        putEntity(0xF3, "&oacute;");
        putEntity(0xF4, "&ocirc;");
        putEntity(0xF5, "&otilde;");
        putEntity(0xF6, "&ouml;");
        putEntity(0xF7, "&divide;");
        putEntity(0xF8, "&oslash;");
        putEntity(0xF9, "&ugrave;");
        putEntity(0xFA, "&uacute;");
        putEntity(0xFB, "&ucirc;");
        putEntity(0xFC, "&uuml;");
        putEntity(0xFD, "&yacute;");
        putEntity(0xFE, "&thorn;");
        putEntity(0xFF, "&yuml;");
        // Entries above 0xFF follow. Without these entries, such characters would only ever come
        // out as numeric entities.
        putEntity(0x192, "&fnof;");
        putEntity(0x391, "&Alpha;");
        putEntity(0x392, "&Beta;");
        putEntity(0x393, "&Gamma;");
        putEntity(0x394, "&Delta;");
        putEntity(0x395, "&Epsilon;");
        putEntity(0x396, "&Zeta;");
        putEntity(0x397, "&Eta;");
        putEntity(0x398, "&Theta;");
        putEntity(0x399, "&Iota;");
        putEntity(0x39A, "&Kappa;");
        putEntity(0x39B, "&Lambda;");
        putEntity(0x39C, "&Mu;");
        putEntity(0x39D, "&Nu;");
        putEntity(0x39E, "&Xi;");
        putEntity(0x39F, "&Omicron;");
        putEntity(0x3A0, "&Pi;");
        putEntity(0x3A1, "&Rho;");
        putEntity(0x3A3, "&Sigma;");
        putEntity(0x3A4, "&Tau;");
        putEntity(0x3A5, "&Upsilon;");
        putEntity(0x3A6, "&Phi;");
        putEntity(0x3A7, "&Chi;");
        putEntity(0x3A8, "&Psi;");
        putEntity(0x3A9, "&Omega;");
        putEntity(0x3B1, "&alpha;");
        putEntity(0x3B2, "&beta;");
        putEntity(0x3B3, "&gamma;");
        putEntity(0x3B4, "&delta;");
        putEntity(0x3B5, "&epsilon;");
        putEntity(0x3B6, "&zeta;");
        putEntity(0x3B7, "&eta;");
        putEntity(0x3B8, "&theta;");
        putEntity(0x3B9, "&iota;");
        putEntity(0x3BA, "&kappa;");
        putEntity(0x3BB, "&lambda;");
        putEntity(0x3BC, "&mu;");
        putEntity(0x3BD, "&nu;");
        putEntity(0x3BE, "&xi;");
        putEntity(0x3BF, "&omicron;");
        putEntity(0x3C0, "&pi;");
        putEntity(0x3C1, "&rho;");
        putEntity(0x3C2, "&sigmaf;");
        putEntity(0x3C3, "&sigma;");
        putEntity(0x3C4, "&tau;");
        putEntity(0x3C5, "&upsilon;");
        putEntity(0x3C6, "&phi;");
        putEntity(0x3C7, "&chi;");
        putEntity(0x3C8, "&psi;");
        putEntity(0x3C9, "&omega;");
        putEntity(0x3D1, "&thetasym;");
        putEntity(0x3D2, "&upsih;");
        putEntity(0x3D6, "&piv;");
        putEntity(0x2022, "&bull;");
        putEntity(0x2026, "&hellip;");
        putEntity(0x2032, "&prime;");
        putEntity(0x2033, "&Prime;");
        putEntity(0x203E, "&oline;");
        putEntity(0x2044, "&frasl;");
        putEntity(0x2118, "&weierp;");
        putEntity(0x2111, "&image;");
        putEntity(0x211C, "&real;");
        putEntity(0x2122, "&trade;");
        putEntity(0x2135, "&alefsym;");
        putEntity(0x2190, "&larr;");
        putEntity(0x2191, "&uarr;");
        putEntity(0x2192, "&rarr;");
        putEntity(0x2193, "&darr;");
        putEntity(0x2194, "&harr;");
        putEntity(0x21B5, "&crarr;");
        putEntity(0x21D0, "&lArr;");
        putEntity(0x21D1, "&uArr;");
        putEntity(0x21D2, "&rArr;");
        putEntity(0x21D3, "&dArr;");
        putEntity(0x21D4, "&hArr;");
        putEntity(0x2200, "&forall;");
        putEntity(0x2202, "&part;");
        putEntity(0x2203, "&exist;");
        putEntity(0x2205, "&empty;");
        putEntity(0x2207, "&nabla;");
        putEntity(0x2208, "&isin;");
        putEntity(0x2209, "&notin;");
        putEntity(0x220B, "&ni;");
        putEntity(0x220F, "&prod;");
        putEntity(0x2211, "&sum;");
        putEntity(0x2212, "&minus;");
        putEntity(0x2217, "&lowast;");
        putEntity(0x221A, "&radic;");
        putEntity(0x221D, "&prop;");
        putEntity(0x221E, "&infin;");
        putEntity(0x2220, "&ang;");
        putEntity(0x2227, "&and;");
        putEntity(0x2228, "&or;");
        putEntity(0x2229, "&cap;");
        putEntity(0x222A, "&cup;");
        putEntity(0x222B, "&int;");
        putEntity(0x2234, "&there4;");
        putEntity(0x223C, "&sim;");
        putEntity(0x2245, "&cong;");
        putEntity(0x2248, "&asymp;");
        putEntity(0x2260, "&ne;");
        putEntity(0x2261, "&equiv;");
        putEntity(0x2264, "&le;");
        putEntity(0x2265, "&ge;");
        putEntity(0x2282, "&sub;");
        putEntity(0x2283, "&sup;");
        putEntity(0x2284, "&nsub;");
        putEntity(0x2286, "&sube;");
        putEntity(0x2287, "&supe;");
        putEntity(0x2295, "&oplus;");
        putEntity(0x2297, "&otimes;");
        putEntity(0x22A5, "&perp;");
        putEntity(0x22C5, "&sdot;");
        putEntity(0x2308, "&lceil;");
        putEntity(0x2309, "&rceil;");
        putEntity(0x230A, "&lfloor;");
        putEntity(0x230B, "&rfloor;");
        putEntity(0x2329, "&lang;");
        putEntity(0x232A, "&rang;");
        putEntity(0x25CA, "&loz;");
        putEntity(0x2660, "&spades;");
        putEntity(0x2663, "&clubs;");
        putEntity(0x2665, "&hearts;");
        putEntity(0x2666, "&diams;");
        putEntity(0x152, "&OElig;");
        putEntity(0x153, "&oelig;");
        putEntity(0x160, "&Scaron;");
        putEntity(0x161, "&scaron;");
        putEntity(0x178, "&Yuml;");
        putEntity(0x2C6, "&circ;");
        putEntity(0x2DC, "&tilde;");
        putEntity(0x2002, "&ensp;");
        putEntity(0x2003, "&emsp;");
        putEntity(0x2009, "&thinsp;");
        putEntity(0x200C, "&zwnj;");
        putEntity(0x200D, "&zwj;");
        putEntity(0x200E, "&lrm;");
        putEntity(0x200F, "&rlm;");
        putEntity(0x2013, "&ndash;");
        putEntity(0x2014, "&mdash;");
        putEntity(0x2018, "&lsquo;");
        putEntity(0x2019, "&rsquo;");
        putEntity(0x201A, "&sbquo;");
        putEntity(0x201C, "&ldquo;");
        putEntity(0x201D, "&rdquo;");
        putEntity(0x201E, "&bdquo;");
        putEntity(0x2020, "&dagger;");
        putEntity(0x2021, "&Dagger;");
        putEntity(0x2030, "&permil;");
        putEntity(0x2039, "&lsaquo;");
        putEntity(0x203A, "&rsaquo;");
        putEntity(0x20AC, "&euro;");
    }

    /**
     * @param codePoint the code point to encode
     * @param escape If true the named entity is returned, otherwise the numeric entity
     * @return the named or numeric entity of the code point. A character without named entity below 0xA0 is
     *         returned as it is, any other character without named entity as numeric entity.
     */
    public static String encodeCodePoint( int codePoint, boolean escape )
    {
        // Code points above 0xFFFF have no named entity; below that the cast loses nothing.
        // Numeric entities are built from the full code point.
        if( codePoint > 0xFFFF )
        {
            // Supplementary characters skip the table. 0x1F600 gives "&#128512;", with the full
            // value and not a truncated char.
            return numericEntity(codePoint);
        }
        // Safe to narrow here because codePoint is at most 0xFFFF at this point. Lone surrogate
        // values such as 0xD800 also arrive here, and since they are not in the table they become
        // "&#55296;".
        char c = (char)codePoint;
        // A null result means the character has no named entity. Three outcomes follow: named,
        // numeric or unchanged.
        String charCode = entities.get(Character.valueOf(c));
        if( charCode != null )
        {
            // With escape false, characters that have a named entity still become numeric: '<'
            // gives "&#060;" rather than "&lt;".
            if( escape )
            {
                // For example, 0xE9 with escape true gives "&eacute;".
                return charCode;
            }
            return numericEntity(codePoint);
        }

        // No named entity: characters below 0xA0 are returned as they are.
        if( c < 0xa0 )
        {
            // Plain text such as 'a', digits and control characters like tab come back unchanged
            // even with escape true. Of the characters below 0xA0, only the five table entries are
            // ever encoded.
            return new String(new char[]{c});
        }
        // A character without a named entity gives the same result whatever escape is, e.g. 0x4E2D
        // gives "&#20013;".
        return numericEntity(codePoint);
    }

    /**
     * @param codePoint the code point to encode
     * @return the numeric entity for given codepoint.
     */
    public static String numericEntity( int codePoint )
    {
        // The number is decimal, not hex: 0xE9 gives "&#233;".
        synchronized( numberFormat )
        {
            // DecimalFormat is not thread-safe, so the shared instance is used under its own lock.
            // Without the lock, concurrent calls could produce corrupted digits. The output is
            // always "&#", at least three decimal digits and ";".
            return "&#" + numberFormat.format(codePoint) + ";";
        }
    }

    /**
     * @param s the string to encode
     * @param escape if true the named entities are used
     * @return the string with its characters encoded as entities.
     */
    public static String encodeString( @Nonnull String s, boolean escape )
    {
        // Capacity is only a starting guess, twice the input length. Entities longer than two
        // chars per character make the builder grow as needed.
        StringBuilder sb = new StringBuilder(s.length() * 2);
        for( int i = 0, imax = s.length(); i < imax; )
        {
            // codePointAt joins a valid surrogate pair into one code point, so an emoji becomes
            // one numeric entity and not two. An unpaired surrogate is returned alone and encoded
            // as its own value.
            int codePoint = s.codePointAt(i);

            // Advances by one or two chars to match what codePointAt consumed. Without this, the
            // low surrogate of a pair would be encoded a second time on its own.
            i += Character.charCount(codePoint);

            // "a<é" gives "a&lt;&eacute;" with escape true and "a&#060;&#233;" with escape false.
            // An empty string gives "".
            sb.append(encodeCodePoint(codePoint, escape));
        }
        // Characters below 0xA0 without a named entity pass through unchanged. This includes plain
        // ASCII letters, so encoding "abc" returns "abc".
        return sb.toString();
    }
}
