/*
 * Covers how installed versions are read. BuildInfoManager takes build-info.properties from a
 * configuration's base path, and BuildInfo prints named sentinels or "v<version> (SN: <serial>)".
 * VersionManager reports BUILT_IN, "旧版" or a version.properties value, depending on which files
 * exist.
 */
package daltatia.dstar.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.update4j.Configuration;
import org.update4j.FileMetadata;

class VersionsTest {

  @Test
  void installedBuildInfoComesFromBuildInfoProperties(@TempDir Path base) throws Exception {
    Configuration config=Configuration.builder().basePath(base).build();
    // An empty base path has no build-info.properties, which gives NOT_INSTALLED.
    assertEquals(BuildInfo.NOT_INSTALLED,BuildInfoManager.loadInstalledModuleBuildInfo(config));
    Files.writeString(base.resolve("build-info.properties"),"version=2.0.0\nbuild.serial=42\n");
    assertEquals(new BuildInfo("2.0.0","42"),BuildInfoManager.loadInstalledModuleBuildInfo(config));
  }

  @Test
  void buildInfoShowsSentinelsByName() {
    assertEquals("内置",BuildInfo.BUILT_IN.toString());
    assertEquals("未安装",BuildInfo.NOT_INSTALLED.toString());
    assertEquals("未知",BuildInfo.UNKNOWN.toString());
    assertEquals("v2.0.0 (SN: 42)",new BuildInfo("2.0.0","42").toString());
  }

  @Test
  void installedVersionDependsOnFilesAndVersionProperties(@TempDir Path dir) throws Exception {
    Path source=Files.writeString(dir.resolve("app.jar"),"app");
    Path base=dir.resolve("client");
    Configuration config=Configuration.builder().baseUri("http://127.0.0.1:8000/").basePath(base)
      .file(FileMetadata.readFrom(source).path("app.jar")).build();
    // The configured app.jar is not in the base path yet, which gives BUILT_IN.
    assertEquals(VersionManager.BUILT_IN,VersionManager.getInstalledVersion(config));
    Files.createDirectories(base);
    Files.copy(source,base.resolve("app.jar"));
    // The file is present but version.properties is not, which gives "旧版".
    assertEquals("旧版",VersionManager.getInstalledVersion(config));
    Files.writeString(base.resolve("version.properties"),"version=3.1.0\n");
    // Once version.properties exists, its version value is returned.
    assertEquals("3.1.0",VersionManager.getInstalledVersion(config));
  }
}
