/*
 * Wraps an InputConnection so that content an input method commits, such as an image URI, goes to
 * the host view's content receiver. commitContent unpacks the InputContentInfo, grants temporary
 * read permission when flag 1 is set, and builds a ClipData payload with source 2. It falls back
 * to the wrapped connection when the permission request fails or the receiver returns leftover
 * content.
 */
package ime.content;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import io.github.zallador.tiebaquiet.ReportTask;

import widget.InputConnectionHost;

import content.ContentBuilder;
import content.ContentBuilderCompat;
import content.ContentInserter;

import util.HolderPair;

public final class CommitContentConnection extends InputConnectionWrapper {

	public final ReportTask host;

	public CommitContentConnection(InputConnection target, ReportTask host) {
		// Passing false makes the wrapped target fixed for this wrapper's lifetime.
		super(target, false);
		this.host = host;
	}

	@Override
	public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
		HolderPair content = inputContentInfo == null ? null :
			new HolderPair(22, new HolderPair(21, inputContentInfo));

		InputConnectionHost host = (InputConnectionHost)this.host.target;

		Bundle extras;
		if ((flags & 1) != 0) {
			// Flag 1 asks for temporary read access to the content URI.
			try {
				((InputContentInfo)((HolderPair)content.value).value).requestPermission();
			} catch (Exception e) {
				Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
				return super.commitContent(inputContentInfo, flags, opts);
			}

			InputContentInfo grantedInfo = (InputContentInfo)((HolderPair)content.value).value;
			// A copy is made so the caller's Bundle isn't altered when the info extra is added.
			extras = opts == null ? new Bundle() : new Bundle(opts);
			extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", grantedInfo);
		} else {
			extras = opts;
		}

		InputContentInfo info = (InputContentInfo)((HolderPair)content.value).value;
		ClipData clip = new ClipData(info.getDescription(), new ClipData.Item(info.getContentUri()));

		ContentBuilder copy;

		// Android 12 and later use the platform-backed builder; earlier versions fill the compat
		// builder's fields directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			copy = new HolderPair(clip, 2);

		} else {
			ContentBuilderCompat compat = new ContentBuilderCompat();
			copy = compat;
			compat.clip = clip;
			compat.source = 2;
		}

		copy.setLinkUri(info.getLinkUri());
		copy.setExtras(extras);

		// A null result means the receiver consumed everything, which is reported as true;
		// otherwise the wrapped connection handles the commit.
		return ContentInserter.receiveContent(host, copy.build()) == null ? true : super.commitContent(inputContentInfo, flags, opts);
	}
}
