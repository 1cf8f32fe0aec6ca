/*
 * Stand-in helper of the NBT-API stand-in (no public counterpart): writes tag values as SNBT text and
 * parses it back, as the game's text form of NBT.
 * Written: {key:value,...} with keys bare when they are [A-Za-z0-9._+-]+ and quoted otherwise;
 * [v,...] lists; strings in double quotes (single quotes when the text holds a double quote and no
 * single one), escaping \ and the quote; 1b byte, 1s short, 1 int, 1L long, 1.0f float, 1.0d double;
 * [B;1B,2B] [I;1,2] [L;1L,2L] arrays.
 * Read: the same, plus whitespace between tokens, either quote style for keys and strings, suffixes
 * in either case, true/false as bytes 1/0, an unsuffixed decimal (1.5, 2., 1e3) as a double, and
 * any other bare word as a string. List elements must all be of one kind.
 */
package de.tr7zw.nbtapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Writes a value by recursing through maps, lists, strings, arrays and boxed numbers, with every
 * key or string that needs quotes going through quote(), which picks the quote character. Parsing
 * uses one instance per text as a cursor: value() looks at the next character and hands off to
 * compound, list, array, quoted or bare, each of which skips whitespace and advances pos; any
 * mismatch throws IllegalArgumentException naming the position. A bare word goes through literal,
 * which tries booleans, then whole numbers, then suffixed NaN or Infinity, then decimals. For
 * example, "5" gives an Integer, "1e3" a Double, and "128b", too big for a byte, stays the string
 * "128b".
 */
final class Snbt {
    private static final Pattern BARE = Pattern.compile("[A-Za-z0-9._+-]+");
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)([bslBSL]?)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:[eE][-+]?[0-9]+)?([fdFD]?)");
    private static final Pattern NON_FINITE = Pattern.compile("(?:NaN|[-+]?Infinity)([fdFD])");

    private final String text;
    private int pos;

    private Snbt(String text) {
        this.text = text;
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                String key = String.valueOf(e.getKey());
                sb.append(sep);
                if (BARE.matcher(key).matches()) sb.append(key); else quote(sb, key);
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, l.get(i));
            }
            sb.append(']');
        } else if (v instanceof String s) {
            quote(sb, s);
        } else if (v instanceof byte[] a) {
            sb.append("[B;");
            for (int i = 0; i < a.length; i++) sb.append(i > 0 ? "," : "").append(a[i]).append('B');
            sb.append(']');
        } else if (v instanceof int[] a) {
            sb.append("[I;");
            for (int i = 0; i < a.length; i++) sb.append(i > 0 ? "," : "").append(a[i]);
            sb.append(']');
        } else if (v instanceof long[] a) {
            sb.append("[L;");
            for (int i = 0; i < a.length; i++) sb.append(i > 0 ? "," : "").append(a[i]).append('L');
            sb.append(']');
        } else {
            sb.append(v);
            if (v instanceof Byte) sb.append('b');
            else if (v instanceof Short) sb.append('s');
            else if (v instanceof Long) sb.append('L');
            else if (v instanceof Float) sb.append('f');
            else if (v instanceof Double) sb.append('d');
        }
    }

    private static void quote(StringBuilder sb, String s) {
        char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
        sb.append(q);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == q) sb.append('\\');
            sb.append(c);
        }
        sb.append(q);
    }

    /** Parses text that must be exactly one compound. */
    static Map<String, Object> parseCompound(String text) {
        if (text == null) throw new IllegalArgumentException("no SNBT text");
        Snbt r = new Snbt(text);
        r.skip();
        if (r.peek() != '{') throw r.error("expected '{'");
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) r.value();
        r.skip();
        if (r.pos < text.length()) throw r.error("trailing text");
        return map;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("Bad SNBT at " + pos + ": " + message + " in " + text);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) {
        skip();
        if (peek() != c) throw error("expected '" + c + "'");
        pos++;
    }

    private Object value() {
        skip();
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') {
            if (pos + 2 < text.length() && "BIL".indexOf(text.charAt(pos + 1)) >= 0 && text.charAt(pos + 2) == ';') {
                return array();
            }
            return list();
        }
        if (c == '"' || c == '\'') return quoted();
        return literal(bare());
    }

    private Map<String, Object> compound() {
        expect('{');
        Map<String, Object> map = new LinkedHashMap<>();
        skip();
        if (peek() == '}') {
            pos++;
            return map;
        }
        while (true) {
            skip();
            String key = peek() == '"' || peek() == '\'' ? quoted() : bare();
            expect(':');
            map.put(key, value());
            skip();
            if (peek() == ',') {
                pos++;
            } else {
                expect('}');
                return map;
            }
        }
    }

    private List<Object> list() {
        expect('[');
        List<Object> list = new ArrayList<>();
        skip();
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            Object v = value();
            if (!list.isEmpty() && NBTType.of(v) != NBTType.of(list.get(0))) throw error("mixed list element kinds");
            list.add(v);
            skip();
            if (peek() == ',') {
                pos++;
            } else {
                expect(']');
                return list;
            }
        }
    }

    private Object array() {
        char kind = text.charAt(pos + 1);
        pos += 3;
        List<Long> values = new ArrayList<>();
        skip();
        if (peek() != ']') {
            while (true) {
                Object v = value();
                if (!(v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long)) {
                    throw error("array element is no whole number");
                }
                values.add(((Number) v).longValue());
                skip();
                if (peek() == ',') pos++; else break;
            }
        }
        expect(']');
        int n = values.size();
        if (kind == 'B') {
            byte[] a = new byte[n];
            for (int i = 0; i < n; i++) a[i] = values.get(i).byteValue();
            return a;
        }
        if (kind == 'I') {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) a[i] = values.get(i).intValue();
            return a;
        }
        long[] a = new long[n];
        for (int i = 0; i < n; i++) a[i] = values.get(i);
        return a;
    }

    private String quoted() {
        char q = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) throw error("unterminated string");
            char c = text.charAt(pos++);
            if (c == q) return sb.toString();
            if (c == '\\') {
                if (pos >= text.length()) throw error("unterminated string");
                c = text.charAt(pos++);
            }
            sb.append(c);
        }
    }

    private String bare() {
        skip();
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) && text.charAt(pos) < 128
                || "._+-".indexOf(text.charAt(pos)) >= 0)) pos++;
        if (start == pos) throw error("expected a value");
        return text.substring(start, pos);
    }

    /** A bare word as a number, a boolean byte or, failing those, a string. */
    private static Object literal(String s) {
        if (s.equalsIgnoreCase("true")) return (byte) 1;
        if (s.equalsIgnoreCase("false")) return (byte) 0;
        try {
            var m = INT.matcher(s);
            if (m.matches()) {
                String n = s.substring(0, s.length() - m.group(1).length());
                switch (Character.toLowerCase(m.group(1).isEmpty() ? ' ' : m.group(1).charAt(0))) {
                    case 'b': return Byte.parseByte(n);
                    case 's': return Short.parseShort(n);
                    case 'l': return Long.parseLong(n);
                    default: return Integer.parseInt(n);
                }
            }
            m = NON_FINITE.matcher(s);
            if (!m.matches()) m = DECIMAL.matcher(s);
            if (m.matches()) {
                String n = s.substring(0, s.length() - m.group(1).length());
                if (m.group(1).equalsIgnoreCase("f")) return Float.parseFloat(n);
                if (m.group(1).equalsIgnoreCase("d") || n.matches(".*[.eE].*")) return Double.parseDouble(n);
            }
        } catch (NumberFormatException outOfRange) {
            // too big for its kind: kept as text, as the game does
        }
        return s;
    }
}
