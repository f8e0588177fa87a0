package io.github.zallador.tiebaquiet;

import android.net.LocalSocket;
import android.view.View;

import com.google.android.material.internal.CheckableImageButton;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import viewinsets.InsetsImpl;
import viewinsets.WindowInsetsHolder;
import util.EntryCastError;

/**
 * 多个回调共用的实现；target 的实际类型取决于所调用的回调。
 */
public final class ReportTask implements ReportSink, callback.IconCallback, viewinsets.InsetsListener {
    /**
     * target's type must match the callback used: IconLayout for onIconUpdated, String for
     * sendReport, InsetsDispatcher for onApplyInsets.
     */
    public final Object target;

    public ReportTask(Object target) {
        this.target = target;
    }

    @Override
    public void onIconUpdated() {
        CheckableImageButton button = ((textfield.IconLayout) this.target).iconButton;
        viewutil.TooltipUtil.applyTooltip(button, button.getContentDescription());
    }

    /** 以 4 字节长度前缀 + UTF-8 文本的格式通过本地 socket 发送报告。 */
    public boolean sendReport() {
        String text = (String) this.target;
        app.report.ReportConfig cfg = ReportSetup.reportConfig;
        ExecutorService probeExecutor = app.report.ReportSender.probeExecutor;
        boolean delivered = false;
        // Without a config nothing is sent.
        if (cfg == null) {
            return false;
        }
        common.TaggedValue tag = new common.TaggedValue(18, cfg);
        byte[] payload = null;
        encode: {
            // Null, empty or text longer than 65536 chars sends nothing. The byte length is
            // checked again after encoding because UTF-8 can exceed the char count.
            if (text != null && !text.isEmpty() && text.length() <= 65536) {
                int length;
                byte[] raw;
                try {
                    CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
                    // REPORT makes unpaired surrogates throw, so such text is dropped rather than
                    // sent altered.
                    CodingErrorAction action = CodingErrorAction.REPORT;
                    ByteBuffer encoded = encoder
                            .onMalformedInput(action)
                            .onUnmappableCharacter(action)
                            .encode(CharBuffer.wrap(text));
                    length = encoded.remaining();
                    raw = new byte[length];
                    encoded.get(raw);
                    if (length <= 0 || length > 65536) {
                        break encode;
                    }
                } catch (CharacterCodingException ignored) {
                    break encode;
                }
                payload = new byte[length + 4];
                ByteBuffer lenBuf = ByteBuffer.wrap(payload);
                // ByteBuffer writes big-endian. For example, 5 bytes of text give a 9-byte payload
                // starting 00 00 00 05.
                lenBuf.putInt(length);
                System.arraycopy(raw, 0, payload, 4, length);
            }
        }
        if (payload != null) {
            try {
                app.report.PeerSocket socket = new app.report.PeerSocket(new LocalSocket(), true);
                app.report.ProbeCallable probeJob = new app.report.ProbeCallable(socket, cfg, payload);
                Future probeFuture = probeExecutor.submit(probeJob);
                boolean replied;
                try {
                    replied = app.report.ReportSender.awaitReply(probeFuture, cfg, tag);
                } finally {
                    probeFuture.cancel(true);
                    socket.close();
                }
                delivered = replied;
            } catch (Throwable t) {
                // Any failure, including one from submit, is logged and returns false.
                app.report.ReportSender.logSinkFailure(cfg, tag, app.report.ReportSocketHelper.describeThrowable(t));
            }
        }
        return delivered;
    }

    @Override
    public WindowInsetsHolder onApplyInsets(View v, WindowInsetsHolder insets) {
        dispatch.InsetsDispatcher inset = (dispatch.InsetsDispatcher) this.target;
        ArrayList mListenerList = inset.listeners;
        InsetsImpl compat = insets.impl;
        geometry.InsetValues current = geometry.InsetValues.combine(compat.getInsets(519), compat.getInsets(64));
        geometry.InsetValues ignoring = geometry.InsetValues.combine(
                compat.getInsetsIgnoringVisibility(519), compat.getInsetsIgnoringVisibility(64));
        // Listeners are visited only when either inset set changed since the last call. The stored
        // values are updated before the visit, and groups are walked from last to first.
        if (!current.equals(inset.lastInsets) || !ignoring.equals(inset.lastInsetsIgnoringVisibility)) {
            inset.lastInsets = current;
            inset.lastInsetsIgnoringVisibility = ignoring;
            for (int i = mListenerList.size() - 1; i >= 0; i--) {
                ArrayList members = ((dispatch.InsetsGroup) mListenerList.get(i)).members;
                int last = members.size() - 1;
                if (last >= 0) {
                    throw EntryCastError.of(members, last);
                }
            }
        }
        return insets;
    }
}
