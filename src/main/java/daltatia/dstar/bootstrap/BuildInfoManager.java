/*
 * Reads version and build.serial from build-info.properties in several places and turns them into
 * a BuildInfo, falling back to the BuildInfo sentinels. The bootstrap loader reads a classpath
 * resource. The JRE and current-running loaders look for files under ~/.dstar-launcher and fall
 * back to the bootstrap loader. The path and module loaders read a file they are given. Missing
 * keys become UNKNOWN_VERSION, and read errors print a stack trace and yield UNKNOWN.
 */
package daltatia.dstar.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.update4j.Configuration;

public class BuildInfoManager {

  /**
   * 加载打包进 Bootstrap 自身的构建信息。
   */
  public static BuildInfo loadBootstrapBuildInfo() {
    // Looks the resource up at the classpath root through Bootstrap's class loader. If it is
    // absent, the result is BUILT_IN, not UNKNOWN.
    try(InputStream is=Bootstrap.class.getResourceAsStream("/build-info.properties")){
      if(is==null) {
        return BuildInfo.BUILT_IN;
      }
      Properties props=new Properties();
      props.load(is);
      var ver=props.getProperty("version",BuildInfo.UNKNOWN_VERSION);
      // The serial also defaults to UNKNOWN_VERSION, so a file with neither key prints as the
      // unknown label through BuildInfo.toString.
      var serial=props.getProperty("build.serial",BuildInfo.UNKNOWN_VERSION);
      return new BuildInfo(ver,serial);
    }catch(Exception e) {
      e.printStackTrace();
      return BuildInfo.UNKNOWN;
    }
  }

  /**
   * 加载 JRE 的构建信息。
   */
  public static BuildInfo loadJreBuildInfo() {
    try {
      Path jreInfoPath=Paths.get(System.getProperty("user.home"))
        .resolve(".dstar-launcher/jre/build-info.properties");
      if(Files.exists(jreInfoPath)) {
        Properties props=new Properties();
        try(InputStream is=Files.newInputStream(jreInfoPath)){
          props.load(is);
          var ver=props.getProperty("version",BuildInfo.UNKNOWN_VERSION);
          var serial=props.getProperty("build.serial",BuildInfo.UNKNOWN_VERSION);
          return new BuildInfo(ver,serial);
        }
      }
      // With no JRE info file, the JRE reports the same info as the bootstrap's own resource.
      return loadBootstrapBuildInfo();
    }catch(Exception e) {
      e.printStackTrace();
      return BuildInfo.UNKNOWN;
    }
  }

  /**
   * 从指定路径加载构建信息。
   */
  public static BuildInfo loadBuildInfoFromPath(Path infoPath) {
    try {
      // Unlike loadInstalledModuleBuildInfo, a missing file here gives UNKNOWN rather than
      // NOT_INSTALLED.
      if(!Files.exists(infoPath)) {
        System.out.println("Build info文件不存在: "+infoPath);
        return BuildInfo.UNKNOWN;
      }
      Properties props=new Properties();
      try(InputStream is=Files.newInputStream(infoPath)){
        props.load(is);
        var ver=props.getProperty("version",BuildInfo.UNKNOWN_VERSION);
        var serial=props.getProperty("build.serial",BuildInfo.UNKNOWN_VERSION);

        System.out.println("从路径加载Build info成功: "+infoPath);
        System.out.println("  版本: "+ver+", 序列号: "+serial);

        return new BuildInfo(ver,serial);
      }
    }catch(Exception e) {
      e.printStackTrace();
      System.err.println("从路径读取构建信息失败 "+infoPath+": "+e.getMessage());
      return BuildInfo.UNKNOWN;
    }
  }

  /**
   * 加载远程模块已安装到本地的构建信息。
   */
  public static BuildInfo loadInstalledModuleBuildInfo(Configuration remoteConfig) {
    // The outcomes are as follows: a null config gives UNKNOWN; a null basePath or a missing file
    // gives NOT_INSTALLED; a readable file gives its values; an I/O error gives UNKNOWN.
    if(remoteConfig==null) {
      System.out.println("远程配置为null，返回未知状态");
      return BuildInfo.UNKNOWN;
    }
    Path basePath=remoteConfig.getBasePath();
    if(basePath==null) {
      System.out.println("配置的basePath为null，视为未安装");
      return BuildInfo.NOT_INSTALLED;
    }

    try {
      Path infoPath=basePath.resolve("build-info.properties");
      System.out.println("检查模块安装状态，build-info路径: "+infoPath);

      if(!Files.exists(infoPath)) {
        System.out.println("Build info文件不存在，模块未安装: "+infoPath);
        return BuildInfo.NOT_INSTALLED;
      }

      try(InputStream is=Files.newInputStream(infoPath)){
        Properties props=new Properties();
        props.load(is);
        var ver=props.getProperty("version",BuildInfo.UNKNOWN_VERSION);
        var serial=props.getProperty("build.serial",BuildInfo.UNKNOWN_VERSION);

        System.out.println("成功加载模块版本信息:");
        System.out.println("  路径: "+infoPath);
        System.out.println("  版本: "+ver+", 序列号: "+serial);

        if(ver!=null&&serial!=null) {
          return new BuildInfo(ver,serial);
        }
      }
    }catch(Exception e) {
      e.printStackTrace();
      System.err.println("读取本地模块 "+remoteConfig.getBasePath()
        +" 的 build-info.properties 失败: "+e.getMessage());
      return BuildInfo.UNKNOWN;
    }
    return BuildInfo.UNKNOWN;
  }

  /**
   * 加载当前正在运行的 Bootstrap 的构建信息（智能检测）。
   */
  public static BuildInfo loadCurrentRunningBootstrapBuildInfo() {
    try {
      // 获取当前JAR的路径
      String jarPath=BuildInfoManager.class.getProtectionDomain()
        .getCodeSource()
        .getLocation()
        .toURI()
        .getPath();

      if(jarPath!=null) {
        // 处理Windows路径问题
        if(System.getProperty("os.name").toLowerCase().contains("win")&&jarPath.matches("^/[a-zA-Z]:/.*")) {
          jarPath=jarPath.substring(1);
        }

        Path jarFile=Paths.get(jarPath);
        Path bootDir=Paths.get(System.getProperty("user.home"))
          .resolve(".dstar-launcher/boot");

        // 检查当前运行的JAR是否在boot目录下
        if(Files.exists(jarFile)&&Files.exists(bootDir)) {
          try {
            // toRealPath resolves links so both sides are compared in canonical form.
            // Path.startsWith matches whole name elements, so a directory named "boot2" does not
            // count as inside "boot".
            if(jarFile.toRealPath().startsWith(bootDir.toRealPath())) {
              System.out.println("当前运行的是boot目录下的JAR，读取boot版本信息");
              // 查找boot目录下的build-info.properties
              Path bootInfoFile=bootDir.resolve("build-info.properties");
              // If the jar is under boot but this file is missing, control falls through to the
              // bootstrap resource at the end.
              if(Files.exists(bootInfoFile)) {
                Properties props=new Properties();
                try(InputStream is=Files.newInputStream(bootInfoFile)){
                  props.load(is);
                  String ver=props.getProperty("version",BuildInfo.UNKNOWN_VERSION);
                  String serial=props.getProperty("build.serial",BuildInfo.UNKNOWN_VERSION);
                  System.out.println("从boot目录加载版本信息: "+ver+", 序列号: "+serial);
                  return new BuildInfo(ver,serial);
                }
              }
            }
          }catch(IOException e) {
            // An error from toRealPath is logged and also falls through to the bootstrap resource.
            System.out.println("检查当前JAR路径时出错: "+e.getMessage());
          }
        }
      }
    }catch(Exception e) {
      e.printStackTrace();
      System.out.println("检查当前运行版本时出错: "+e.getMessage());
    }

    // 回退到原始方法
    return loadBootstrapBuildInfo();
  }
}
