/*
 * Renders the about screen's links into a single TextView as tappable text spans. Each link's
 * label goes on its own line, and a later link whose key was already seen is dropped. Link color
 * and the open-failure message come from the owning AboutFragment's resources.
 */
package io.github.zallador.tiebaquiet;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.HashSet;
import java.util.List;

import links.AboutLink;

public final class AboutLinksPreference extends Preference {
  public final AboutFragment fragment;
  public final List links;

  public AboutLinksPreference(AboutFragment fragment, Context ctx, List links) {
    super(ctx, null);
    this.fragment = fragment;
    this.links = links;
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    TextView linksView = (TextView) holder.findViewById(R.id.core_ui_about_links);
    // Layouts without the links view are left untouched.
    if (linksView == null) return;
    int linkColor = fragment.requireContext().getColor(R.color.core_ui_color_link);
    Context context = linksView.getContext();
    SpannableStringBuilder builder = new SpannableStringBuilder();
    if (context != null) {
      if (links != null && !links.isEmpty()) {
        // 相同 key 的链接只显示一次
        HashSet<String> seen = new HashSet<>();
        boolean first = true;
        for (AboutLink link : (List<AboutLink>) links) {
          if (link == null) continue;
          String key = link.key;
          // Links with a null key are never deduplicated, so each one is shown.
          if (key != null && !seen.add(key)) continue;
          if (!first) {
            builder.append('\n');
          }
          int start = builder.length();
          builder.append(link.label);
          int end = builder.length();
          // The span covers exactly this label and does not grow into text appended after it.
          builder.setSpan(new LinkSpan(fragment, link.url, linkColor), start, end,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          first = false;
        }
      }
    }
    // Always set, even when empty or when the context was null, so a rebound view does not keep
    // the links from a previous binding.
    linksView.setText(builder);
    linksView.setMovementMethod(LinkMovementMethod.getInstance());
    // A transparent highlight stops a tapped link from showing a selection background.
    linksView.setHighlightColor(0);
  }
}
