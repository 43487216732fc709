/*
 * Checks that LauncherLogger.init packs existing .log files into one zip and starts a new log.
 * After redirectSystemStreams, console output must appear in that new log.
 */
package daltatia.dstar.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherLoggerTest {

  @Test
  void archivesOldLogsAndCopiesConsoleIntoNewLog(@TempDir Path base) throws Exception {
    Path logs=Files.createDirectories(base.resolve("logs"));
    for(int i=1;i<=5;i++) {
      Files.writeString(logs.resolve("old-"+i+".log"),"旧日志 "+i);
    }
    LauncherLogger.init(base);
    List<Path> files;
    try(var stream=Files.list(logs)){
      files=stream.toList();
    }
    // One zip of the old logs plus the new log file.
    assertEquals(2,files.size());
    Path archive=files.stream().filter(p -> p.toString().endsWith(".zip")).findFirst().orElseThrow();
    try(ZipFile zip=new ZipFile(archive.toFile())){
      // One zip entry per old log.
      assertEquals(5,zip.size());
    }

    LauncherLogger.redirectSystemStreams();
    System.out.println("控制台输出标记");
    // The new log is taken from the listing made before redirection.
    Path log=files.stream().filter(p -> p.toString().endsWith(".log")).findFirst().orElseThrow();
    assertTrue(Files.readString(log).contains("控制台输出标记"));
  }
}
