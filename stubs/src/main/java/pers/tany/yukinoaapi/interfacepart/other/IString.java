/* Stand-in for YukinoaAPI's IString: colour codes. */
package pers.tany.yukinoaapi.interfacepart.other;

public interface IString {
    /** '&' followed by a colour or format code (0-9, a-f, k-o, r, x; any case) becomes '§' and the code in lower case. */
    static String color(String text) {
        if (text == null) return null;
        char[] c = text.toCharArray();
        for (int i = 0; i + 1 < c.length; i++) {
            if (c[i] == '&' && "0123456789abcdefklmnorx".indexOf(Character.toLowerCase(c[i + 1])) >= 0) {
                c[i] = '§';
                c[i + 1] = Character.toLowerCase(c[i + 1]);
            }
        }
        return new String(c);
    }
}
