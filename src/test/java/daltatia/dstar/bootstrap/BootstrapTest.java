/*
 * Runs the real launcher window end to end against a local HTTP server. Setup points user.home at
 * a temp dir and compiles a one-line Launched class into a jar under publish/launcher. It adds
 * build info, serves the publish dir on loopback, generates the launcher config.xml, then starts
 * Bootstrap.main and locates widgets by type. Tests drive buttons on the event thread and poll the
 * table model with waitFor. The window, model and checkbox are shared across tests, so each test
 * resets the force checkbox first.
 */
package daltatia.dstar.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * 通过 Bootstrap 创建的真实窗口，对 127.0.0.1 上的发布目录执行检查、安装、启动和自动化命令。
 */
class BootstrapTest {
  /**
   * Row indices match the MODULES order in Bootstrap: boot, jre, launcher.
   */
  private static final int BOOT=0;
  private static final int LAUNCHER=2;

  @TempDir
  static Path dir;
  static HttpServer server;
  static Container window;
  static TableModel model;
  static JCheckBox forceUpdate;

  @BeforeAll
  static void startWindowAndServer() throws Exception {
    // This must be set before Bootstrap.main and ConfigGenerator, so logs, saved config and the
    // ${user.home} install path all land in the temp dir.
    System.setProperty("user.home",dir.resolve("home").toString());
    // launcher 模块：一个运行时记录自己被启动的主类，外加构建信息
    Path src=Files.writeString(dir.resolve("Launched.java"),
      "public class Launched { public static void main(String[] a) { System.setProperty(\"launched\",\"yes\"); } }");
    // A return value of 0 means the compile succeeded. Without -d, javac writes Launched.class
    // next to the source, which is where the next step copies it from.
    assertEquals(0,ToolProvider.getSystemJavaCompiler().run(null,null,null,src.toString()));
    Path module=Files.createDirectories(dir.resolve("publish/launcher"));
    try(JarOutputStream jar=new JarOutputStream(Files.newOutputStream(module.resolve("app-2.0.0.jar")))){
      jar.putNextEntry(new JarEntry("Launched.class"));
      Files.copy(dir.resolve("Launched.class"),jar);
    }
    // The jar's module dir also holds build-info.properties, so after install the installed column
    // reads "v2.0.0 (SN: 42)".
    Files.writeString(module.resolve("build-info.properties"),"version=2.0.0\nbuild.serial=42\n");

    // Port 0 lets the system choose a free port, and the server listens on loopback only.
    server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0);
    server.createContext("/",exchange -> {
      // The request path maps onto publish: "/launcher/config.xml" becomes
      // publish/launcher/config.xml. Only launcher is published, so the boot and jre checks get
      // 404 and fail.
      Path file=dir.resolve("publish").resolve(exchange.getRequestURI().getPath().substring(1));
      if(Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(200,Files.size(file));
        Files.copy(file,exchange.getResponseBody());
      }else {
        // A length of -1 sends the status with no body.
        exchange.sendResponseHeaders(404,-1);
      }
      exchange.close();
    });
    server.start();
    String url="http://127.0.0.1:"+server.getAddress().getPort()+"/";
    // Arguments are the module dir, base URI, install base path, main class, output file, version
    // and build serial.
    ConfigGenerator.main(new String[] {module.toString(),url+"launcher/","${user.home}/.dstar-launcher/launcher",
      "Launched",module.resolve("config.xml").toString(),"2.0.0","42"});

    Bootstrap.main(new String[0]);
    // The window is created later by invokeLater, so its appearance is polled.
    waitFor(() -> Frame.getFrames().length>0&&Frame.getFrames()[0].isShowing());
    window=Frame.getFrames()[0];
    model=find(window,JTable.class).get(0).getModel();
    forceUpdate=find(window,JCheckBox.class).get(0);
    // The URL is replaced on the event thread, overriding whatever ConfigManager supplied.
    SwingUtilities.invokeAndWait(() -> find(window,JTextField.class).get(0).setText(url));
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  @Test
  void checksInstallsAndLaunchesModules() throws Exception {
    Path installed=dir.resolve("home/.dstar-launcher/launcher/app-2.0.0.jar");
    SwingUtilities.invokeAndWait(() -> forceUpdate.setSelected(false));
    click("检查更新");
    // Row updates are posted in MODULES order, so once launcher (the last row) shows its value,
    // the boot row has been filled too.
    waitFor(() -> "v2.0.0 (SN: 42)".equals(model.getValueAt(LAUNCHER,3)));
    assertEquals("未安装",model.getValueAt(LAUNCHER,2));
    assertEquals(true,model.getValueAt(LAUNCHER,0));
    assertEquals("未知",model.getValueAt(BOOT,3));
    assertEquals(false,model.getValueAt(BOOT,0));

    click("安装所选");
    waitFor(() -> "v2.0.0 (SN: 42)".equals(model.getValueAt(LAUNCHER,2)));
    assertTrue(Files.exists(installed));

    // 已是最新：再次检查后不再勾选
    click("检查更新");
    // Installed now equals latest, so without force the row is unticked.
    waitFor(() -> Boolean.FALSE.equals(model.getValueAt(LAUNCHER,0)));

    // 强制更新：重新勾选，并补回被删除的文件
    Files.delete(installed);
    SwingUtilities.invokeAndWait(() -> forceUpdate.setSelected(true));
    click("检查更新");
    waitFor(() -> Boolean.TRUE.equals(model.getValueAt(LAUNCHER,0)));
    click("安装所选");
    waitFor(() -> Files.exists(installed));

    click("启动");
    // Launched.main sets a system property, which this JVM only sees if launch ran the class
    // in-process.
    waitFor(() -> "yes".equals(System.getProperty("launched")));
  }

  @Test
  void automationNeedsThePrintedSecret() throws Exception {
    SwingUtilities.invokeAndWait(() -> forceUpdate.setSelected(false));
    Path log;
    try(var files=Files.list(dir.resolve("home/.dstar-launcher/logs"))){
      // 新的 user.home 里只有这次启动的日志
      log=files.findFirst().orElseThrow();
    }
    // The automation server's line reaches the log through the redirected console; its fields are
    // split on "|" as port and secret.
    waitFor(() -> Files.readString(log).contains("AUTOMATION_LISTENING|"));
    String[] parts=Files.readAllLines(log).stream().filter(line -> line.startsWith("AUTOMATION_LISTENING|"))
      .findFirst().orElseThrow().split("\\|");
    int port=Integer.parseInt(parts[1]);

    assertEquals("ERROR: Invalid secret",send(port,"wrong force_update_on"));
    // An empty invokeAndWait drains the event queue, so any toggle wrongly queued by the rejected
    // command would already show.
    SwingUtilities.invokeAndWait(() -> {});
    assertFalse(forceUpdate.isSelected());
    assertTrue(send(port,parts[2]+" force_update_on").startsWith("OK"));
    // The accepted command toggles the checkbox asynchronously, so it is polled rather than
    // asserted at once.
    waitFor(forceUpdate::isSelected);
  }

  /**
   * Each command uses a fresh connection and reads only the first reply line.
   */
  private static String send(int port,String line) throws Exception {
    try(Socket socket=new Socket(InetAddress.getLoopbackAddress(),port);
      PrintWriter out=new PrintWriter(socket.getOutputStream(),true);
      BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()))){
      out.println(line);
      return in.readLine();
    }
  }

  private static void click(String text) throws Exception {
    for(AbstractButton button:find(window,AbstractButton.class)) {
      // Every button with matching text is clicked, each on the event thread and waiting for its
      // handler to return.
      if(text.equals(button.getText())) SwingUtilities.invokeAndWait(button::doClick);
    }
  }

  /**
   * Searches depth-first in component order, so get(0) is the first match in layout order.
   */
  private static <T> List<T> find(Container root,Class<T> type) {
    List<T> found=new ArrayList<>();
    for(Component child:root.getComponents()) {
      if(type.isInstance(child)) found.add(type.cast(child));
      if(child instanceof Container container) found.addAll(find(container,type));
    }
    return found;
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 50 ms and fails with "等待超时" after 20 seconds.
    long end=System.currentTimeMillis()+20000;
    while(!condition.call()) {
      assertTrue(System.currentTimeMillis()<end,"等待超时");
      Thread.sleep(50);
    }
  }
}
