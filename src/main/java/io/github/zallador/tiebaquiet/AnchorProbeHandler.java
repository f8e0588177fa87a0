/*
 * Serves three unrelated roles through one target field, and each method casts target to its own
 * type. refresh expects an EndIconHolder, probeWithBackoff expects the message String, and
 * onApplyWindowInsets expects a BarInsetsController. The probe sends the encoded message over a
 * local socket on the report sender pool and rate-limits attempts through the shared SinkGate. The
 * insets handler caches the combined system and stable bar insets on the controller.
 */
package io.github.zallador.tiebaquiet;

import android.net.LocalSocket;
import android.view.View;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.internal.CheckableImageButton;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import callback.Refreshable;
import common.TaggedValue;
import crashreport.OwnedSocket;
import crashreport.ReportConfig;
import crashreport.ReportSender;
import crashreport.SinkGate;
import crashreport.SocketProbeCall;
import crashreport.SocketReportServer;
import systembars.BarGroup;
import systembars.BarInsetsController;
import textinput.EndIconHolder;
import util.EntryCastError;
import util.ReportEncoder;

public final class AnchorProbeHandler implements HookMarker, Refreshable, OnApplyWindowInsetsListener {
  public final Object target;

  public AnchorProbeHandler(Object target) {
    this.target = target;
  }

  @Override
  public void refresh() {
    EndIconHolder state = (EndIconHolder) this.target;
    CheckableImageButton toggleButton = state.iconButton;
    TooltipCompat.setTooltipText(toggleButton, toggleButton.getContentDescription());
  }

  public boolean probeWithBackoff() {
    String message = (String) this.target;
    ReportConfig reportConfig = ReporterSetup.REPORT_CONFIG;
    boolean ok = false;
    if (reportConfig == null) {
      // 只读取发送线程池（会触发其初始化）
      ExecutorService senderPool = ReportSender.SENDER_POOL;
      return false;
    }
    SinkGate socketGate = ReportSender.sinkGate;
    // A millisecond clock derived from nanoTime, which is monotonic, so the backoff is not
    // affected by wall-clock changes.
    long now = System.nanoTime() / 1_000_000L;
    TaggedValue ctx = new TaggedValue(22, reportConfig);
    // With no gate or an unencodable message, the method returns false without touching the
    // backoff state.
    if (socketGate != null && ReportEncoder.encode(message) != null) {
      boolean allowed;
      synchronized (socketGate) {
        // Only the comparison is made under the gate's lock; concurrent callers may both pass and
        // send.
        allowed = now >= socketGate.nextAttemptAt;
      }
      if (allowed) {
        byte[] bytes = ReportEncoder.encode(message);
        if (bytes != null) {
          try {
            LocalSocket socket = new LocalSocket();
            OwnedSocket client = new OwnedSocket(socket, true);
            SocketProbeCall sendTask = new SocketProbeCall(client, reportConfig, bytes);
            ExecutorService senderPool = ReportSender.SENDER_POOL;
            Future future = senderPool.submit(sendTask);
            boolean sent;
            try {
              sent = ReportSender.awaitSendResult(future, reportConfig, ctx);
            } finally {
              future.cancel(true);
              client.close();
            }
            ok = sent;
          } catch (Throwable failure) {
            String desc = SocketReportServer.describeThrowable(failure);
            ReportSender.logSinkFailure(reportConfig, ctx, desc);
          }
        }
        // 发送失败时推迟下一次尝试
        if (ok) {
          synchronized (socketGate) {
            // Success resets the gate to 0, so the next call may send at once.
            socketGate.nextAttemptAt = 0L;
          }
        } else {
          // Example: retryDelayMs 5000 at now 10000 sets nextAttemptAt to 15000, and calls before
          // then return false without sending; a negative delay counts as 0.
          long base = reportConfig.retryDelayMs;
          long next = now + Math.max(0L, base);
          synchronized (socketGate) {
            socketGate.nextAttemptAt = next;
          }
        }
        return ok;
      }
    }
    return false;
  }

  @Override
  public WindowInsetsCompat onApplyWindowInsets(View ignoredView, WindowInsetsCompat in) {
    BarInsetsController controller = (BarInsetsController) this.target;
    ArrayList bars = controller.groups;
    Insets sysBars = Insets.max(in.getInsets(519), in.getInsets(64));
    Insets stableBars =
        Insets.max(in.getInsetsIgnoringVisibility(519), in.getInsetsIgnoringVisibility(64));
    // Cached values are replaced only when the system or stable bar insets differ from the last
    // seen ones; unchanged insets skip the group walk.
    if (!sysBars.equals(controller.insets) || !stableBars.equals(controller.stableInsets)) {
      controller.insets = sysBars;
      controller.stableInsets = stableBars;
      for (int i = bars.size() - 1; i >= 0; --i) {
        ArrayList entries = ((BarGroup) bars.get(i)).entries;
        int last = entries.size() - 1;
        if (last >= 0) {
          throw EntryCastError.of(entries, last);
        }
      }
    }
    // The incoming insets are returned unchanged, so views further down still receive them.
    return in;
  }
}
