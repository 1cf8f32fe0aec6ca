/* Stand-in for YukinoaAPI's IRandom: random strings. */
package pers.tany.yukinoaapi.interfacepart.other;

import java.security.SecureRandom;

public interface IRandom {
    /** length random letters (both cases) and digits. */
    static String createRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}
