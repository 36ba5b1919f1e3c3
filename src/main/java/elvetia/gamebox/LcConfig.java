/*
 * Holds the log level and directory in volatile statics, so a value set on one thread is seen on
 * others.
 */
package elvetia.gamebox;

/**
 * 日志配置: 级别与目录
 */
public class LcConfig {
    private static volatile int sLevel;
    private static volatile String sDir;

    public static void setLevel(int level) {
        sLevel = level;
    }

    public static void setDir(String dir) {
        sDir = dir;
    }
}
