/* Stand-in for YukinoaAPI's Version: the server version class; the stand-in server is a modern (not LOW) one. */
package pers.tany.yukinoaapi.realizationpart.server;

public class Version {
    /** LOW: versions before 1.9 (no off hand). */
    public enum VersionType {
        LOW, HIGH;

        public boolean isLOW() {
            return this == LOW;
        }
    }

    public static VersionType getType() {
        return VersionType.HIGH;
    }
}
