package elvetia.gamebox;

/**
 * SDK 运行设置
 */
public class SdkSettings {

    /**
     * 当前进程是否 64 位, 决定下载 64 位还是 32 位 so
     */
    public static Boolean getFlag() {
        String arch = System.getProperty("os.arch", "");
        return arch.contains("64");
    }
}
