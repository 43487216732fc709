/*
 * Holds the launcher's settings in one ConfigData object, parsed by Gson from boot-config.json
 * under the user's home at construction and written back as pretty-printed JSON. Setters change
 * the object and raise isDirty when a value differs; saveConfig writes only while that flag is set
 * and clears it after a successful write. loadConfig falls back to defaults, fills null or empty
 * fields and creates the update cache directory.
 */
package daltatia.dstar.bootstrap.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.Objects;

/**
 * 配置管理器
 * <p>
 * 负责持久化存储和管理启动器的配置信息，如最近启动的游戏列表等。
 * </p>
 */
public class ConfigManager {

    // 配置文件存储位置（用户目录）
    // This is also the default update cache location, so config and cache share one directory
    // unless the cache path is changed.
    private static final Path CONFIG_DIR=Paths.get(System.getProperty("user.home"),".dstar-launcher");
    /**
     * isFirstLaunch checks only this file, so a run counts as first until saveConfig has written
     * it once.
     */
    private static final Path CONFIG_FILE=CONFIG_DIR.resolve("boot-config.json");

    // Gson实例，用于序列化和反序列化
    private final Gson gson;

    /**
     * Non-null once loadConfig returns, because it falls back to a fresh ConfigData.
     */
    private ConfigData config;
    /**
     * A freshly created default config starts dirty, so the first saveConfig writes the file.
     */
    private boolean isDirty=false;

    /**
     * 配置数据结构
     */
    public static class ConfigData {
        LinkedList<RecentGameEntry> recentGames;
        String updateCachePath;
        String lastServerUrl;
        boolean showDeveloperSplash;// 开发者启动界面显示开关

        public ConfigData() {
            this.recentGames=new LinkedList<>();
            this.updateCachePath=Paths.get(System.getProperty("user.home"),".dstar-launcher").toString();
            this.lastServerUrl="https://updates.example/update/";
            this.showDeveloperSplash=false;// 默认不显示
        }
    }

    /**
     * 游戏记录条目
     */
    public record RecentGameEntry(String gameId,long timestamp) {

        /**
         * Equality and hashCode use gameId alone, so ("a",1) equals ("a",5); both methods must
         * stay on the same field for hash-based collections to work.
         */
        @Override
        public boolean equals(Object o) {
            if(this==o) return true;
            if(o==null||getClass()!=o.getClass()) return false;
            RecentGameEntry that=(RecentGameEntry)o;
            return Objects.equals(gameId,that.gameId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(gameId);
        }
    }

    public static boolean isFirstLaunch() {
        return !Files.exists(CONFIG_FILE);
    }

    /**
     * 构造函数
     * <p>
     * 初始化配置目录并加载配置文件
     * </p>
     */
    public ConfigManager() {
        this.gson=new GsonBuilder().setPrettyPrinting().create();
        // gson must be assigned before loadConfig, which uses it to parse the file.
        loadConfig();
    }

    /**
     * 加载配置文件
     * <p>
     * 从用户目录加载配置，如果文件不存在或读取失败则创建默认配置
     * </p>
     */
    public void loadConfig() {
        // 确保配置目录存在
        try {
            Files.createDirectories(CONFIG_DIR);

            if(Files.exists(CONFIG_FILE)) {
                try(FileReader reader=new FileReader(CONFIG_FILE.toFile())) {
                    // fromJson returns null for an empty file, which the check below treats like a
                    // missing one; malformed JSON throws JsonParseException, which is caught and
                    // leaves config as it was.
                    this.config=gson.fromJson(reader,ConfigData.class);
                    System.out.println("配置文件加载成功: "+CONFIG_FILE);
                }
            }
        } catch(IOException|JsonParseException e) {
            System.err.println("加载配置文件失败: "+e.getMessage());
            // 不做任何事，配置将在下面创建
        }

        // 如果加载失败或文件不存在，创建默认配置
        if(this.config==null) {
            System.out.println("创建新的配置数据");
            this.config=new ConfigData();
            // Marking dirty lets the next saveConfig write the defaults, which creates the file
            // and ends first-launch status.
            isDirty=true;
        }

        // 确保列表已初始化
        if(this.config.recentGames==null) {
            // These repairs do not set isDirty, so repaired values reach disk only together with a
            // later change.
            this.config.recentGames=new LinkedList<>();
        }

        // 确保更新缓存路径已设置
        if(this.config.updateCachePath==null||this.config.updateCachePath.isEmpty()) {
            this.config.updateCachePath=Paths.get(System.getProperty("user.home"),".dstar-launcher").toString();
        }

        // 确保服务器URL已设置
        if(this.config.lastServerUrl==null||this.config.lastServerUrl.isEmpty()) {
            this.config.lastServerUrl="https://updates.example/update/";// 使用默认值
        }

        // 确保更新缓存目录存在
        try {
            Path cachePath=Paths.get(this.config.updateCachePath);
            // A failure here is only logged; getUpdateCachePath still returns the configured path.
            Files.createDirectories(cachePath);
            System.out.println("更新缓存目录: "+cachePath);
        } catch(IOException e) {
            System.err.println("创建更新缓存目录失败: "+e.getMessage());
        }
    }

    /**
     * 保存配置到文件
     * <p>
     * 只有当配置数据发生变化时才执行保存操作
     * </p>
     */
    public void saveConfig() {
        if(!isDirty) {
            return;// 没有变化，不需要保存
        }

        try {
            Files.createDirectories(CONFIG_DIR);
            // isDirty is cleared only when toJson returns without an IOException, so a failed save
            // is retried by the next call.
            try(FileWriter writer=new FileWriter(CONFIG_FILE.toFile())) {
                gson.toJson(config,writer);
                isDirty=false;
                System.out.println("ConfigManager: 配置已成功保存到 "+CONFIG_FILE);
            }
        } catch(IOException e) {
            System.err.println("保存配置文件失败: "+e.getMessage());
        }
    }

    /**
     * 获取更新缓存目录路径
     *
     * @return 更新缓存目录路径
     */
    public Path getUpdateCachePath() {
        return Paths.get(config.updateCachePath);
    }

    /**
     * 设置更新缓存目录路径
     *
     * @param updateCachePath 新的更新缓存目录路径
     */
    public void setUpdateCachePath(String updateCachePath) {
        // loadConfig guarantees the stored value is non-null, so equals is safe to call and a null
        // argument counts as a change. This setter saves at once, before creating the directory,
        // so the new path is persisted even if that creation fails.
        if(!this.config.updateCachePath.equals(updateCachePath)) {
            this.config.updateCachePath=updateCachePath;
            this.isDirty=true;
            saveConfig();

            // 确保新的更新缓存目录存在
            try {
                Path cachePath=Paths.get(updateCachePath);
                Files.createDirectories(cachePath);
                System.out.println("更新缓存路径已更改为: "+cachePath);
            } catch(IOException e) {
                System.err.println("创建新的更新缓存目录失败: "+e.getMessage());
            }
        }
    }

    /**
     * 获取上次使用的服务器URL
     *
     * @return 服务器URL
     */
    public String getLastServerUrl() {
        return config.lastServerUrl;
    }

    /**
     * 设置上次使用的服务器URL
     *
     * @param lastServerUrl 新的服务器URL
     */
    public void setLastServerUrl(String lastServerUrl) {
        // Only marks the change; it is written by the next saveConfig.
        if(!this.config.lastServerUrl.equals(lastServerUrl)) {
            this.config.lastServerUrl=lastServerUrl;
            this.isDirty=true;
            System.out.println("上次使用的服务器URL已更新为: "+lastServerUrl);
        }
    }

    /**
     * 获取是否显示开发者启动界面
     *
     * @return 开关状态
     */
    public boolean getShowDeveloperSplash() {
        return config.showDeveloperSplash;
    }

    /**
     * 设置是否显示开发者启动界面
     *
     * @param showDeveloperSplash 新的开关状态
     */
    public void setShowDeveloperSplash(boolean showDeveloperSplash) {
        // Like the URL setter, this relies on a later saveConfig to persist.
        if(this.config.showDeveloperSplash!=showDeveloperSplash) {
            this.config.showDeveloperSplash=showDeveloperSplash;
            this.isDirty=true;
            System.out.println("开发者启动界面设置已更改为: "+(showDeveloperSplash?"启用":"禁用"));
        }
    }
}
