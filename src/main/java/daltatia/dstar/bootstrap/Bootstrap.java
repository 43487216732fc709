/*
 * Starts the launcher. It sets up logging and console redirection under ~/.dstar-launcher, loads
 * the saved settings, then builds a Swing window on the event thread with one table row per
 * module. The check handler reads each module's config.xml from the server URL on a background
 * thread and fills the shared configs map. The install and launch handlers only act on configs
 * that a previous check stored in that map, so a check must run first. Every table and label
 * change is posted back to the event thread.
 */
package daltatia.dstar.bootstrap;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.update4j.Configuration;

import daltatia.dstar.bootstrap.config.ConfigManager;

/**
 * 程序入口：初始化日志和配置，显示模块列表窗口，并启动自动化服务器。
 */
public class Bootstrap {
  // 与服务器上的目录名和本地 ~/.dstar-launcher 下的目录名一致
  private static final String[] MODULES={"boot","jre","launcher"};

  public static void main(String[] args) {
    // Logging is set up before anything else writes output, and streams are redirected only after
    // init, so console output from here on reaches the log file.
    LauncherLogger.init(Path.of(System.getProperty("user.home"),".dstar-launcher"));
    LauncherLogger.redirectSystemStreams();
    ConfigManager configManager=new ConfigManager();
    // Swing components must be created on the event dispatch thread, so the whole window is built
    // there.
    SwingUtilities.invokeLater(() -> createWindow(configManager));
  }

  private static void createWindow(ConfigManager configManager) {
    JLabel infoLabel=new JLabel("引导器: "+BuildInfoManager.loadCurrentRunningBootstrapBuildInfo()
      +"    JRE: "+BuildInfoManager.loadJreBuildInfo());
    JTextField urlField=new JTextField(configManager.getLastServerUrl());
    // Boolean as the class of column 0 makes JTable draw it as a checkbox, and only that column is
    // editable, so the user can toggle selection but not the version texts.
    DefaultTableModel model=new DefaultTableModel(new Object[] {"选择","模块","已安装","最新"},0) {
      @Override
      public Class<?> getColumnClass(int column) {
        return column==0?Boolean.class:String.class;
      }

      @Override
      public boolean isCellEditable(int row,int column) {
        return column==0;
      }
    };
    // Rows follow MODULES order, and the handlers rely on row index i matching MODULES[i].
    for(String module:MODULES) {
      model.addRow(new Object[] {false,module,"",""});
    }
    // 最近一次检查读到的各模块配置，读取失败的模块不在其中
    Map<String,Configuration> configs=new ConcurrentHashMap<>();
    JCheckBox forceUpdateCheckBox=new JCheckBox("强制更新");
    JButton checkButton=new JButton("检查更新");
    JButton installButton=new JButton("安装所选");
    JButton launchButton=new JButton("启动");
    JProgressBar progressBar=new JProgressBar(0,100);
    progressBar.setStringPainted(true);
    JLabel statusLabel=new JLabel(" ");
    JTextArea logArea=new JTextArea(12,60);
    logArea.setEditable(false);

    // The URL text and force flag are read here on the event thread, before the worker thread
    // starts.
    checkButton.addActionListener(e -> {
      String url=urlField.getText().trim();
      boolean force=forceUpdateCheckBox.isSelected();
      new Thread(() -> {
        // The URL is saved before any fetch, so it is remembered even if every module fails.
        configManager.setLastServerUrl(url);
        configManager.saveConfig();
        for(int i=0;i<MODULES.length;i++) {
          String module=MODULES[i];
          Configuration config=null;
          BuildInfo latest=BuildInfo.UNKNOWN;
          // resolve keeps a trailing-slash base as a directory: ".../update/" gives
          // ".../update/launcher/config.xml", while ".../update" without the slash gives
          // ".../launcher/config.xml".
          try(Reader reader=new InputStreamReader(URI.create(url).resolve(module+"/config.xml").toURL().openStream(),
            StandardCharsets.UTF_8)){
            config=Configuration.read(reader);
            latest=new BuildInfo(config.getResolvedProperty("version"),config.getResolvedProperty("build.serial"));
            configs.put(module,config);
          }catch(Exception ex) {
            // Removing the entry means a stale config from an earlier successful check cannot be
            // installed or launched after this one failed.
            configs.remove(module);
            report(statusLabel,logArea,"模块 "+module+" 检查失败: "+ex);
          }
          BuildInfo installed=BuildInfoManager.loadInstalledModuleBuildInfo(config);
          // A row is ticked only if its config was read. Then it is ticked either when forced or
          // when versions differ, for example installed "未安装" against latest "v2.0.0 (SN: 42)".
          boolean selected=config!=null&&(force||!installed.equals(latest));
          String latestText=latest.toString();
          int row=i;
          SwingUtilities.invokeLater(() -> {
            model.setValueAt(selected,row,0);
            model.setValueAt(installed.toString(),row,2);
            model.setValueAt(latestText,row,3);
          });
        }
      }).start();
    });

    installButton.addActionListener(e -> {
      // The selection is snapshotted on the event thread. LinkedHashMap keeps row order, so
      // modules install as boot, jre, launcher.
      Map<Integer,Configuration> selected=new LinkedHashMap<>();
      for(int i=0;i<MODULES.length;i++) {
        Configuration config=configs.get(MODULES[i]);
        // Ticked rows whose last check failed have no config and are skipped.
        if(Boolean.TRUE.equals(model.getValueAt(i,0))&&config!=null) {
          selected.put(i,config);
        }
      }
      // A single worker installs the modules one after another, so the shared progress bar reports
      // one module at a time.
      new Thread(() -> selected.forEach((row,config) -> {
        // update4j's update downloads the configuration's files into its base path and reports
        // progress through the handler.
        config.update(new SwingUpdateHandler(progressBar,statusLabel,logArea));
        // Installed info is re-read after the update, so the column reflects what actually landed
        // on disk.
        String installed=BuildInfoManager.loadInstalledModuleBuildInfo(config).toString();
        SwingUtilities.invokeLater(() -> model.setValueAt(installed,row,2));
      })).start();
    });

    launchButton.addActionListener(e -> {
      Configuration config=configs.get("launcher");
      // Launching needs the launcher config stored by a successful check.
      if(config==null) {
        report(statusLabel,logArea,"请先检查更新，launcher 模块不可用");
        return;
      }
      new Thread(() -> {
        try {
          // launch runs on a worker so the window stays responsive, and failures go to report
          // instead of the event thread.
          config.launch();
        }catch(Exception ex) {
          report(statusLabel,logArea,"启动失败: "+ex);
        }
      }).start();
    });

    JPanel top=new JPanel(new GridLayout(0,1));
    top.add(infoLabel);
    top.add(urlField);
    JPanel buttons=new JPanel();
    buttons.add(forceUpdateCheckBox);
    buttons.add(checkButton);
    buttons.add(installButton);
    buttons.add(launchButton);
    top.add(buttons);
    JTable table=new JTable(model);
    // The viewport is sized to the table itself, so all rows show without extra empty space.
    table.setPreferredScrollableViewportSize(table.getPreferredSize());
    JPanel center=new JPanel(new BorderLayout());
    center.add(new JScrollPane(table),BorderLayout.NORTH);
    center.add(new JScrollPane(logArea),BorderLayout.CENTER);
    JPanel bottom=new JPanel(new GridLayout(0,1));
    bottom.add(progressBar);
    bottom.add(statusLabel);

    JFrame frame=new JFrame("DStar 启动器");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.add(top,BorderLayout.NORTH);
    frame.add(center,BorderLayout.CENTER);
    frame.add(bottom,BorderLayout.SOUTH);
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);

    // The automation server gets the force checkbox and the check and install buttons. It runs on
    // its own thread, started after the window is shown.
    new Thread(new AutomationServer(forceUpdateCheckBox,checkButton,installButton)).start();
  }

  /**
   * 把消息写到状态栏、日志区和控制台（控制台输出也进入日志文件）。
   */
  private static void report(JLabel statusLabel,JTextArea logArea,String message) {
    // This can be called from any thread: the console write happens at once, and the widget
    // updates are queued for the event thread.
    System.err.println(message);
    SwingUtilities.invokeLater(() -> {
      statusLabel.setText(message);
      logArea.append(message+"\n");
    });
  }
}
