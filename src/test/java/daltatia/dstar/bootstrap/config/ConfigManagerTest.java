/*
 * Checks that ConfigManager saves and reloads the server URL and tracks first launch. Each test
 * points user.home at a shared temp dir and deletes boot-config.json, so every test starts with no
 * saved file.
 */
package daltatia.dstar.bootstrap.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {
  /**
   * Static, so one dir is shared by all tests in the class; that is why the file is deleted before
   * each test.
   */
  @TempDir
  static Path home;

  @BeforeEach
  void useTempHome() throws Exception {
    // ConfigManager 在类加载时读取 user.home
    System.setProperty("user.home",home.toString());
    Files.deleteIfExists(home.resolve(".dstar-launcher/boot-config.json"));
  }

  @Test
  void savedServerUrlIsReadBackAndEndsFirstLaunch() {
    // With no config file this is a first launch; saving a fresh instance creates the file and
    // ends it.
    assertTrue(ConfigManager.isFirstLaunch());
    new ConfigManager().saveConfig();
    assertFalse(ConfigManager.isFirstLaunch());
    // 从已有文件加载的配置只在改动后才写回
    ConfigManager configManager=new ConfigManager();
    configManager.setLastServerUrl("http://127.0.0.1:8000/");
    configManager.saveConfig();
    assertEquals("http://127.0.0.1:8000/",new ConfigManager().getLastServerUrl());
  }

  @Test
  void emptyOrBrokenConfigFileFallsBackToDefaults() throws Exception {
    Files.createDirectories(home.resolve(".dstar-launcher"));
    // 空文件，以及写到一半的文件
    for(String content:new String[] {"","{\"lastServerUrl\": \"http://127.0.0.1:8000/"}) {
      Files.writeString(home.resolve(".dstar-launcher/boot-config.json"),content);
      ConfigManager configManager=new ConfigManager();
      // Both cases fall back to the default server URL and to a cache path of ~/.dstar-launcher.
      assertEquals("https://updates.example/update/",configManager.getLastServerUrl());
      assertEquals(home.resolve(".dstar-launcher"),configManager.getUpdateCachePath());
    }
  }
}
