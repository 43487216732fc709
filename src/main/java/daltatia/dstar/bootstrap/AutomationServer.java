/*
 * Runs a one-line command server that lets another process drive three Swing controls. run() opens
 * a socket on a system-chosen port and prints the port and this instance's random secret on one
 * stdout line. It then serves one connection at a time: it reads a single line, checks the leading
 * secret, queues the matching control action on the event dispatch thread and replies. getPort
 * returns a real port only after run() has opened the socket.
 */
package daltatia.dstar.bootstrap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

public class AutomationServer implements Runnable {
  private ServerSocket serverSocket;
  /**
   * Each request must start with exactly this string as its first space-separated token.
   */
  private final String secret=UUID.randomUUID().toString();// 每个实例生成唯一的随机密钥
  private final JCheckBox forceUpdateCheckBox;
  private final JButton checkButton;
  private final JButton installButton;

  public AutomationServer(
    JCheckBox forceUpdateCheckBox,
    JButton checkButton,
    JButton installButton
  ) {
    this.forceUpdateCheckBox=forceUpdateCheckBox;
    this.checkButton=checkButton;
    this.installButton=installButton;
  }

  public String getSecret() {
    return secret;
  }

  public int getPort() {
    // Returns -1 before run() has created the socket, or if creating it failed.
    return serverSocket!=null?serverSocket.getLocalPort():-1;
  }

  @Override
  public void run() {
    try {
      // 使用 0 端口让系统自动分配一个可用端口
      serverSocket=new ServerSocket(0);
      System.out.println("自动化服务器已启动。");
      // 输出端口和密钥，供调用方连接使用
      System.out.println("AUTOMATION_LISTENING|"+getPort()+"|"+getSecret());

      while(!serverSocket.isClosed()) {
        try(Socket socket=serverSocket.accept();
          PrintWriter out=new PrintWriter(socket.getOutputStream(),true);
          BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));){

          String line=in.readLine();
          // A client that closes without sending a line gets no reply; try-with-resources closes
          // the socket and the loop waits for the next client.
          if(line==null) continue;

          // For example, "abc check_updates" gives secret "abc" and command "check_updates". A
          // line with no space gives an empty command, which ends up in the default branch.
          String[] parts=line.split(" ",2); // 以第一个空格分割
          String providedSecret=parts[0];
          String command=parts.length>1?parts[1]:"";

          if(!secret.equals(providedSecret)) {
            System.err.println("自动化指令失败：密钥无效。");
            out.println("ERROR: Invalid secret");
            continue;
          }

          // 在EDT线程中安全地执行UI操作
          SwingUtilities.invokeLater(()->{
            switch(command) {
              case "force_update_on" -> forceUpdateCheckBox.setSelected(true);
              case "force_update_off" -> forceUpdateCheckBox.setSelected(false);
              case "check_updates" -> checkButton.doClick();
              case "install_selected" -> installButton.doClick();
              default -> System.err.println("自动化指令失败：未知命令 '"+command+"'");
            }
          });
          out.println("OK: Command '"+command+"' received.");
        }catch(Exception e) {
          // Closing the socket from another thread makes accept() throw. isClosed() tells that
          // case apart from an error with a single client.
          if(serverSocket.isClosed()) break; // 服务器已关闭，正常退出
          System.err.println("自动化服务器客户端连接出错: "+e.getMessage());
        }
      }
    }catch(Exception e) {
      System.err.println("自动化服务器启动失败: "+e.getMessage());
    }finally {
      System.out.println("自动化服务器已关闭。");
    }
  }

}
