/*
 * Reports two version strings for display: the bootstrap's own, read from version.properties on
 * its classpath, and the installed game's, read from version.properties in the update4j
 * configuration's base path. Any exception is printed and turned into UNKNOWN, never rethrown.
 */
package daltatia.dstar.bootstrap;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.update4j.Configuration;

public class VersionManager {

    public static final String BUILT_IN="内置";
    public static final String UNKNOWN="未知";

    /**
     * 获取引导器版本
     */
    public static String getBootstrapVersion() {
        try(InputStream is=Bootstrap.class.getResourceAsStream("/version.properties")) {
            // A missing resource or a missing version key both yield BUILT_IN.
            if(is==null) return BUILT_IN;
            var props=new Properties();
            props.load(is);
            return props.getProperty("version",BUILT_IN);
        }catch(Exception e) {
            e.printStackTrace();
            return UNKNOWN;
        }
    }

    /**
     * 获取已安装游戏版本
     */
    public static String getInstalledVersion(Configuration config) {
        if(config==null) return UNKNOWN;
        try {
            String basePath=config.getBasePath().toString();
            if(basePath==null) return UNKNOWN;

            // 检查是否有任何文件存在（未安装的标记）
            if(config.getFiles().stream().noneMatch(f->Files.exists(f.getPath()))) {
                // noneMatch is also true for an empty file list, so a configuration listing no
                // files counts as not installed.
                return BUILT_IN;
            }

            // 读取版本文件
            Path versionFile=Paths.get(basePath,"version.properties");
            if(!Files.exists(versionFile)) return "旧版"; // 文件存在但无版本记录

            var props=new Properties();
            try(var in=Files.newInputStream(versionFile)) {
                props.load(in);
            }
            // A file without a version key gives UNKNOWN, unlike the bootstrap lookup, which falls
            // back to BUILT_IN.
            return props.getProperty("version",UNKNOWN);
        }catch(Exception e) {
            e.printStackTrace();
            return UNKNOWN;
        }
    }
}
