/*
 * update4j UpdateHandler that mirrors update progress into a Swing progress bar, a status label
 * and an optional log area. update4j calls init first, then the check callbacks, then the per-file
 * download callbacks. doneCheckUpdates records how many files need updating, so the per-file
 * messages can show "n/total". Every UI change is queued with invokeLater, so callbacks may arrive
 * on any thread.
 */
package daltatia.dstar.bootstrap;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.update4j.FileMetadata;
import org.update4j.UpdateContext;
import org.update4j.service.UpdateHandler;

public class SwingUpdateHandler implements UpdateHandler {

  private final JProgressBar progressBar;
  private final JLabel statusLabel;
  private final JTextArea logArea;
  /**
   * Set in init and read by doneCheckUpdates, so init must come first.
   */
  private UpdateContext context;
  /**
   * Counts startDownloadFile calls since the last completed check, which resets it to 0.
   */
  private int fileIndex=0;
  private int totalFiles=0;

  public SwingUpdateHandler(JProgressBar progressBar,JLabel statusLabel,JTextArea logArea) {
    this.progressBar=progressBar;
    this.statusLabel=statusLabel;
    this.logArea=logArea;
  }

  @Override
  public void init(UpdateContext context) {
    this.context=context;
    appendLog("更新处理器初始化完成...");
  }

  @Override
  public void startCheckUpdates() {
    updateStatus("正在检查更新...",-1);
    appendLog("开始检查更新...");
  }

  @Override
  public void doneCheckUpdates() {
    totalFiles=context.getRequiresUpdate().size();
    fileIndex=0;
    if(totalFiles>0) {
      updateStatus("检查完成，发现 "+totalFiles+" 个更新。",0);
      appendLog("检查完成，发现 "+totalFiles+" 个文件需要更新。");
    }else {
      // When nothing needs updating, the bar shows 100%.
      updateStatus("检查完成，已是最新版本。",100);
      appendLog("检查完成，未发现需要更新的文件。");
    }
  }

  @Override
  public void startDownloads() {
    updateStatus("开始下载更新...",0);
    appendLog("开始下载...");
  }

  @Override
  public void startDownloadFile(FileMetadata file) {
    fileIndex++;
    updateStatus(String.format("正在下载 (%d/%d): %s",fileIndex,totalFiles,file.getPath().getFileName()),0);
  }

  @Override
  public void updateDownloadFileProgress(FileMetadata file,float p) {
    // p is a fraction, so 0.456 becomes 45. Comparing with the bar's current value skips posting
    // identical updates; that value reflects only updates the event thread has already applied.
    int percent=(int)(p*100);
    if(progressBar.getValue()!=percent) {
      updateStatus(String.format("正在下载 (%d/%d): %s",fileIndex,totalFiles,file.getPath().getFileName()),percent);
    }
  }

  @Override
  public void doneDownloadFile(FileMetadata file,Path tempFile) {
    appendLog("  - 下载完成: "+file.getPath().getFileName());
    updateStatus(String.format("下载完成 (%d/%d): %s",fileIndex,totalFiles,file.getPath().getFileName()),100);
  }

  @Override
  public void doneDownloads() {
    updateStatus("所有文件下载完成，正在安装...",-1);
    appendLog("所有文件下载完成。");
    appendLog("正在安装更新...");
  }

  @Override
  public void failed(Throwable t) {
    // Unwraps one level of cause so the message names the underlying exception, while the full
    // trace of t is still logged below.
    Throwable cause=t.getCause()!=null?t.getCause():t;
    String errorMessage="更新失败: "+cause.getClass().getSimpleName()+" - "+cause.getLocalizedMessage();
    updateStatus(errorMessage,0);
    // The bar stays red afterward, since no method in this class resets its color.
    progressBar.setForeground(Color.RED);
    appendLog("\n--- 错误 ---");
    appendLog(errorMessage);
    var sw=new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    appendLog(sw.toString());
    appendLog("------------");
  }

  @Override
  public void succeeded() {
    appendLog("更新成功。");
  }

  private void updateStatus(String message,int progress) {
    SwingUtilities.invokeLater(() -> {
      statusLabel.setText(message);
      // A negative progress, such as the -1 used while checking and installing, switches to an
      // indeterminate bar with empty text.
      if(progress>=0) {
        progressBar.setIndeterminate(false);
        progressBar.setValue(progress);
        progressBar.setString(progress+"%");
      }else {
        progressBar.setIndeterminate(true);
        progressBar.setString("");
      }
    });
  }

  private void appendLog(String message) {
    // Without a log area, status and progress updates still happen.
    if(logArea==null) return;// 如果 logArea 为 null，则不执行任何操作
    SwingUtilities.invokeLater(() -> {
      logArea.append(message+"\n");
      // Moving the caret to the end keeps the newest line in view.
      logArea.setCaretPosition(logArea.getDocument().getLength());
    });
  }
}
