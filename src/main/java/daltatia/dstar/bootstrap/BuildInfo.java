/*
 * Immutable version/serial pair with three sentinel instances, whose toString shows a bare
 * sentinel label instead of the formatted "v<version> (SN: <serial>)".
 */
package daltatia.dstar.bootstrap;

public record BuildInfo(String version,String serial) {

  public static final String UNKNOWN_VERSION="未知";
  public static final String BUILT_IN_SERIAL="内置";
  public static final String NOT_INSTALLED_SERIAL="未安装";

  public static final BuildInfo UNKNOWN=new BuildInfo(UNKNOWN_VERSION,"未知");
  // 代表主启动器内置版本的常量
  public static final BuildInfo BUILT_IN=new BuildInfo(BUILT_IN_SERIAL,BUILT_IN_SERIAL);
  // 代表远程有但本地未安装的模块
  public static final BuildInfo NOT_INSTALLED=new BuildInfo("N/A",NOT_INSTALLED_SERIAL);

  @Override
  public String toString() {
    // Sentinels are detected by serial first, then by version. For example, new
    // BuildInfo("1.2","7") prints "v1.2 (SN: 7)", while NOT_INSTALLED prints only its serial
    // label.
    if(BUILT_IN_SERIAL.equals(serial)) {
      return BUILT_IN_SERIAL;
    }
    if(NOT_INSTALLED_SERIAL.equals(serial)) {
      return NOT_INSTALLED_SERIAL;
    }
    if(UNKNOWN_VERSION.equals(version)) {
      return UNKNOWN_VERSION;
    }
    return "v"+version+" (SN: "+serial+")";
  }
}
