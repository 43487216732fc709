/*
 * Copies everything written to System.out and System.err into a timestamped log file under
 * <baseDir>/logs while still printing to the console. init must run first; redirectSystemStreams
 * calls it with ~/.dstar-launcher when it has not run. init zips and deletes old .log files once
 * there are five or more, then creates the new file with a header. The console streams are
 * captured at class load, so archive messages and errors still reach the console after
 * redirection.
 */
package daltatia.dstar.bootstrap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LauncherLogger {

  // 配置：保留多少个旧日志后开始归档
  private static final int LOGS_TO_KEEP_BEFORE_ARCHIVING=5;
  private static final DateTimeFormatter FILE_TIMESTAMP_FORMAT=DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

  /**
   * Captured when the class initializes, so these are whatever streams System held at that moment.
   */
  private static final PrintStream originalOut=System.out;
  private static final PrintStream originalErr=System.err;

  private static Path currentLogFile;
  /**
   * Stays false if init hits an IOException, which makes redirectSystemStreams leave output on the
   * console only.
   */
  private static boolean initialized=false;

  public static void init(Path baseDir) {
    if(initialized) return;
    try {
      Path logsDir=baseDir.resolve("logs");
      Files.createDirectories(logsDir);

      // 归档旧日志
      archiveOldLogs(logsDir);

      // 创建新的日志文件
      String logFileName="launcher-"+LocalDateTime.now().format(FILE_TIMESTAMP_FORMAT)+".log";
      currentLogFile=logsDir.resolve(logFileName);

      // 写入头信息
      String header="--- DStar Launcher Log Initialized at "+LocalDateTime.now()+" ---\n\n";
      // CREATE with APPEND means a second file name in the same second gets another header
      // appended rather than being overwritten.
      Files.writeString(currentLogFile,header,StandardOpenOption.CREATE,StandardOpenOption.APPEND);

      initialized=true;
    }catch(IOException e) {
      // 如果日志初始化失败，只能在控制台打印错误
      e.printStackTrace(originalErr);
    }
  }

  public static void redirectSystemStreams() {
    if(!initialized) {
      // 如果没有初始化，使用默认路径
      System.err.println("Logger not explicitly initialized, using default path.");
      // This message reaches only the console, since the streams are not redirected yet.
      init(Path.of(System.getProperty("user.home"),".dstar-launcher"));
      // 日志初始化失败时只保留控制台输出
      if(!initialized) return;
    }

    try {
      // 创建一个TeeOutputStream，它会同时写入文件和原始控制台
      FileOutputStream fos=new FileOutputStream(currentLogFile.toFile(),true);
      // Both tees share this one file stream. Its autoflush pushes data to the file at each
      // newline, and stdout and stderr bytes interleave in write order.
      PrintStream fileOut=new PrintStream(new BufferedOutputStream(fos),true);

      PrintStream newOut=new PrintStream(new TeeOutputStream(originalOut,fileOut));
      PrintStream newErr=new PrintStream(new TeeOutputStream(originalErr,fileOut));

      System.setOut(newOut);
      System.setErr(newErr);
    }catch(IOException e) {
      e.printStackTrace(originalErr);
    }
  }

  private static void archiveOldLogs(Path logsDir) {
    try(Stream<Path> stream=Files.list(logsDir)){
      List<Path> logFiles=stream
        .filter(p -> p.getFileName().toString().endsWith(".log"))
        .sorted(Comparator.comparing(p -> {
          try {
            return Files.getLastModifiedTime(p);
          }catch(IOException e) {
            return null;// 忽略
          }
        }))
        .collect(Collectors.toList());

      if(logFiles.size()>=LOGS_TO_KEEP_BEFORE_ARCHIVING) {
        originalOut.println("Archiving old logs...");
        // The archive name uses the same per-second timestamp format as the log files.
        Path archiveFile=logsDir.resolve("logs-archive-"+LocalDateTime.now().format(FILE_TIMESTAMP_FORMAT)+".zip");

        try(ZipOutputStream zos=new ZipOutputStream(Files.newOutputStream(archiveFile))){
          for(Path logFile:logFiles) {
            originalOut.println("  - Zipping: "+logFile.getFileName());
            // Entry names are bare file names, so the zip is flat.
            zos.putNextEntry(new ZipEntry(logFile.getFileName().toString()));
            Files.copy(logFile,zos);
            zos.closeEntry();
          }
        }

        // The originals are deleted only after the zip stream has closed; an exception while
        // zipping skips deletion entirely.
        for(Path logFile:logFiles) {
          Files.delete(logFile);
        }
        originalOut.println("Archiving complete. Old logs moved to "+archiveFile.getFileName());
      }
    }catch(IOException e) {
      e.printStackTrace(originalErr);
    }
  }

  /**
   * Writes each byte to both streams in turn. close() closes the second stream even if closing the
   * first throws.
   */
  private static class TeeOutputStream extends OutputStream {
    private final OutputStream out1;
    private final OutputStream out2;

    public TeeOutputStream(OutputStream out1,OutputStream out2) {
      this.out1=out1;
      this.out2=out2;
    }

    @Override
    public void write(int b) throws IOException {
      out1.write(b);
      out2.write(b);
    }

    @Override
    public void flush() throws IOException {
      out1.flush();
      out2.flush();
    }

    @Override
    public void close() throws IOException {
      try {
        out1.close();
      }finally {
        out2.close();
      }
    }
  }
}
