/*
 * Hooks the host method found under the anchor key video_set_path and copies each newly seen
 * playback URL from its first argument to the clipboard, with a toast. The original call always
 * proceeds. install looks up the method and registers the hook. The hook skips empty or repeated
 * URLs using lastUrl, then hands off to copyToClipboard, which posts the clipboard write to the
 * main looper.
 */
package io.github.zallador.tiebaquiet.feature.phase2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import anchor.AnchorLookup
import io.github.libxposed.api.XposedInterface
import io.github.zallador.tiebaquiet.feature.Feature
import io.github.zallador.tiebaquiet.feature.HookEnv

/**
 * 视频直链复制。
 *
 * 锚点：anchor_key=video_set_path —— 取该方法第一个参数中的播放 URL，复制到剪贴板并 Toast。
 *
 * 设计：Hooker 只做"取 URL 第一参 + 写剪贴板 + proceed"。剪贴板写入切主线程。
 * 去抖：同一 URL 只复制一次。
 */
object VideoLinkFeature : Feature(
  key = "video_link",
  name = "视频直链复制",
  description = "播放视频时自动复制直链到剪贴板",
  phase = 2,
  defaultEnabled = true,
) {

  /**
   * Volatile because hooks may fire on any thread. Only the latest URL is kept, so playing A, then
   * B, then A copies three times.
   */
  @Volatile
  private var lastUrl: String? = null

  private fun copyToClipboard(url: String) {
    // With no host context the copy is skipped, but lastUrl is already set, so the same URL is not
    // retried.
    val ctx = HostApp.context() ?: return
    Handler(Looper.getMainLooper()).post { copyToClipboardOnMain(ctx, url) }
  }

  private fun copyToClipboardOnMain(ctx: Context, url: String) {
    // Any exception from the clipboard or the toast is swallowed here.
    try {
      val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      cm.setPrimaryClip(ClipData.newPlainText("video", url))
      Toast.makeText(ctx, "视频直链已复制", Toast.LENGTH_SHORT).show()
    } catch (_: Throwable) {
    }
  }

  override fun install(env: HookEnv): Boolean {
    // A missing anchor makes install return false.
    val method = AnchorLookup.findAnchorMethod(env, "env", "video_set_path") ?: return false
    // intercept：提取 url（args[0]）→ 去抖后剪贴板 + Toast，返回原值。
    return hook(env, method) { chain: XposedInterface.Chain ->
      (chain.args.getOrNull(0) as? String)?.takeIf { it.isNotEmpty() && it != lastUrl }?.let {
        lastUrl = it
        copyToClipboard(it)
      }
      // Runs whether or not a copy happened and returns the original result.
      chain.proceed()
    }
  }
}
