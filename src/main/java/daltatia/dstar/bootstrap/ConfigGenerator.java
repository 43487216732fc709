/*
 * Command-line tool that builds an update4j Configuration for the files in a publish directory and
 * writes it as XML to the output file. The arguments set the remote base URI, the client base
 * path, the main-class property, and the optional version and serial properties. Files are
 * streamed from the directory. config.xml and jars whose embedded version differs from the given
 * version are dropped. The rest get relative paths and classpath/modulepath flags before build().
 */
package daltatia.dstar.bootstrap;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.update4j.Configuration;
import org.update4j.FileMetadata;

public class ConfigGenerator {
  /**
   * Returns the first dash-separated piece of the name without ".jar" that is exactly three dotted
   * numbers, e.g. "core-1.2.3-win.jar" and "core-1.2.3.jar" give "1.2.3". Returns null when no piece
   * matches.
   */
  private static String extractVersionFromFilename(String filename) {
    // 匹配版本号模式: 模块名-版本号.jar 或 模块名-版本号-平台.jar
    if(filename.matches(".*-\\d+\\.\\d+\\.\\d+.*\\.jar")) {
      // Splitting on "-" or a trailing ".jar" turns "core-1.2.3-win.jar" into "core", "1.2.3",
      // "win", and the loop returns the first piece that is three dotted numbers.
      String[] parts=filename.split("-|\\.jar$");
      for(String part:parts) {
        if(part.matches("\\d+\\.\\d+\\.\\d+")) {
          return part;
        }
      }
    }
    return null;
  }

  public static void main(String[] args) throws IOException {
    if(args.length<5) {
      System.err.println("Usage: java ConfigGenerator <publishDir> <remoteBaseUrl> <clientBasePath> <mainClass> <outputFile> [version] [buildSerial]");
      System.exit(1);
    }

    Path publishDir=Paths.get(args[0]);
    String remoteBaseUrl=args[1];
    String clientBasePath=args[2];
    String mainClass=args[3];
    Path outputFile=Paths.get(args[4]);
    // With only five arguments, the version is "0.0.0", so only versioned jars named with 0.0.0
    // survive the filter below.
    String version=args.length>5?args[5]:"0.0.0";
    String buildSerial=args.length>6?args[6]:"N/A";

    Configuration.Builder builder=Configuration.builder()
      .baseUri(remoteBaseUrl)
      .basePath(clientBasePath)
      .property("default.launcher.main.class",mainClass)
      .property("version",version)
      .property("build.serial",buildSerial);

    // 第 1 步: 流式传入所有在 publish 目录中找到的文件。
    // 第 2 步: 在文件元数据生成后，根据文件名决定其加载方式（classpath或modulepath）。
    builder.files(FileMetadata
      .streamDirectory(publishDir)
      .filter(ref -> !ref.getSource().getFileName().toString().equals("config.xml"))
      // 按版本号过滤：只包含绑定客户端版本的模块文件
      .filter(ref -> {
        // With version "1.2.3", app-1.2.3.jar is kept, app-1.2.4.jar is dropped, and lib-utils.jar
        // is kept because it has no three-number piece.
        String fileName=ref.getSource().getFileName().toString();
        // 如果文件名包含版本号，检查是否匹配客户端版本
        if(fileName.endsWith(".jar")&&fileName.contains("-")) {
          String fileVersion=extractVersionFromFilename(fileName);
          if(fileVersion!=null) {
            // 只有版本匹配的文件才包含
            return fileVersion.equals(version);
          }
        }
        // 非版本化文件总是包含
        return true;
      })
      .peek(ref -> {
        // 设置相对路径
        ref.path(publishDir.relativize(ref.getSource()));

        // The relative path lets the client recreate the publish directory's subfolders under the
        // base path.
        String fileName=ref.getSource().getFileName().toString();
        if(fileName.endsWith(".jar")) {
          // 所有 JAR 文件都在 classpath 中，但只有启动器模块在 modulepath 中。
          ref.classpath(true);
          // Any jar whose name contains "bootstrap" anywhere also goes on the module path.
          if(fileName.contains("bootstrap")) {
            ref.modulepath(true);
          }
        }
      }));

    Configuration configuration=builder.build();

    // toAbsolutePath keeps getParent non-null when the output is a bare file name such as
    // "config.xml".
    Files.createDirectories(outputFile.toAbsolutePath().getParent());
    try(Writer writer=Files.newBufferedWriter(outputFile)){
      configuration.write(writer);
    }

    System.out.println("Successfully generated config.xml (version: "+version+", serial: "+buildSerial+") at: "+outputFile);
  }
}
