package io.github.zallador.tiebaquiet;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

/** 多处共用的 View.OnClickListener，index 决定 target 的类型与点击行为。 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int index;
    public final Object target;

    /**
     * target must match index: 0 needs MainActivity, 1 ClearTextDelegate, 2 IconDelegate, and any
     * other index PasswordToggleDelegate. A mismatch throws ClassCastException on click.
     */
    public ClickDispatcher(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        if (index == 0) {
            MainActivity.handleBackPress((MainActivity) target, view);
        } else if (index == 1) {
            // 清空输入框内容
            textfield.ClearTextDelegate delegate = (textfield.ClearTextDelegate) target;
            EditText editText = delegate.editText;
            if (editText != null) {
                Editable text = editText.getText();
                // Focus moves to the field only if the clicked view holds focus, so input stays in
                // the field after clearing.
                if (view.hasFocus()) {
                    delegate.editText.requestFocus();
                }
                if (text != null) {
                    text.clear();
                }
                delegate.refreshIconState();
            }
        } else if (index == 2) {
            (((textfield.IconDelegate) target)).handleIconClick();
        } else {
            // 切换密码明文/掩码显示，并保持光标位置
            textfield.PasswordToggleDelegate delegate = (textfield.PasswordToggleDelegate) target;
            EditText editText = delegate.editText;
            if (editText != null) {
                // The cursor is read before the transformation swap so it can be restored
                // afterwards. A value of -1 (no selection) is not restored.
                int selectionEnd = editText.getSelectionEnd();
                EditText current = delegate.editText;
                // Anything other than a PasswordTransformationMethod, including none, counts as
                // plain, so the click masks the text.
                if (current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod) {
                    delegate.editText.setTransformationMethod(null);
                } else {
                    delegate.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                if (selectionEnd >= 0) {
                    delegate.editText.setSelection(selectionEnd);
                }
                delegate.refreshIconState();
            }
        }
    }
}
