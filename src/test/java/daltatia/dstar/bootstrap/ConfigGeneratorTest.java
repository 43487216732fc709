/*
 * Checks that ConfigGenerator publishes only the files for one version. A folder is set up with
 * jars of two versions, a text file and a stale config.xml, and the generator runs for 2.0.0. The
 * result is read back with update4j, and its base URI, base path, properties and each file's
 * classpath/modulepath flags are compared.
 */
package daltatia.dstar.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.update4j.Configuration;
import org.update4j.FileMetadata;

class ConfigGeneratorTest {

  @Test
  void publishesOnlyFilesOfTheGivenVersion(@TempDir Path dir) throws Exception {
    // core-1.9.0.jar has another version, and config.xml is overwritten as the output; neither is
    // expected in the file list.
    for(String name:new String[] {"core-1.9.0.jar","core-2.0.0-win.jar","dstar-bootstrap-2.0.0.jar","readme.txt","config.xml"}) {
      if(name.endsWith(".jar")) {
        // update4j 只把真正的 jar 放上 modulepath
        new JarOutputStream(Files.newOutputStream(dir.resolve(name)),new Manifest()).close();
      }else {
        Files.writeString(dir.resolve(name),name);
      }
    }
    Path output=dir.resolve("config.xml");
    ConfigGenerator.main(new String[] {dir.toString(),"http://127.0.0.1:8000/launcher/",dir.resolve("client").toString(),
      "app.Main",output.toString(),"2.0.0","42"});

    Configuration config;
    try(Reader reader=Files.newBufferedReader(output)){
      config=Configuration.read(reader);
    }
    assertEquals(URI.create("http://127.0.0.1:8000/launcher/"),config.getBaseUri());
    assertEquals(dir.resolve("client"),config.getBasePath());
    assertEquals("app.Main",config.getResolvedProperty("default.launcher.main.class"));
    assertEquals("2.0.0",config.getResolvedProperty("version"));
    assertEquals("42",config.getResolvedProperty("build.serial"));
    // 文件名 -> classpath/modulepath
    Map<String,String> files=new TreeMap<>();
    for(FileMetadata file:config.getFiles()) {
      // Each value reads "classpath/modulepath", for example "true/false".
      files.put(file.getPath().getFileName().toString(),file.isClasspath()+"/"+file.isModulepath());
    }
    // Expected: jars of version 2.0.0 are on the classpath, only the bootstrap jar is also on the
    // modulepath, and readme.txt is published with neither flag.
    assertEquals(Map.of("core-2.0.0-win.jar","true/false","dstar-bootstrap-2.0.0.jar","true/true","readme.txt","false/false"),files);
  }
}
