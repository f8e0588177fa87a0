/*
 * Dispatches a click to one of four behaviours chosen by kind, each casting target to a different
 * type. Kind 0 forwards to MainActivity; kind 1 clears a field's text; kind 2 forwards to an icon
 * delegate; any other kind toggles password masking. A target of the wrong type for its kind fails
 * with ClassCastException on click.
 */
package io.github.zallador.tiebaquiet;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import textinput.ClearTextDelegate;
import textinput.IconClickDelegate;
import textinput.PasswordToggleDelegate;

public final class ClickActionListener implements View.OnClickListener {
  public final Object target;
  public final int kind;

  public ClickActionListener(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onClick(View view) {
    switch (this.kind) {
      case 0:
        MainActivity.onActionClick((MainActivity) this.target, view);
        break;
      case 1:
        {
          ClearTextDelegate fragment = (ClearTextDelegate) this.target;
          EditText edit = fragment.editText;
          if (edit == null) break;
          Editable text = edit.getText();
          // When the clicked view holds focus, focus is handed to the edit field before its text
          // is cleared.
          if (view.hasFocus()) {
            fragment.editText.requestFocus();
          }
          if (text != null) {
            text.clear();
          }
          // Called after clearing, so the delegate's state reflects the now-empty field.
          fragment.refreshState();
          break;
        }
      case 2:
        {
          IconClickDelegate fragment = (IconClickDelegate) this.target;
          fragment.handleClick();
          break;
        }
      default:
        {
          PasswordToggleDelegate fragment = (PasswordToggleDelegate) this.target;
          TextView passwordInput = fragment.editText;
          if (passwordInput == null) break;
          // The caret position is saved first because swapping the transformation method can move
          // it; it is restored below when valid.
          int selectionEnd = passwordInput.getSelectionEnd();
          TextView inputView2 = fragment.editText;
          if (inputView2 != null
              && inputView2.getTransformationMethod() instanceof PasswordTransformationMethod) {
            fragment.editText.setTransformationMethod(null);
          } else {
            fragment.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
          }
          // A negative selection end means there was no selection, so the caret is left where the
          // swap put it.
          if (selectionEnd >= 0) {
            fragment.editText.setSelection(selectionEnd);
          }
          fragment.refreshState();
          break;
        }
    }
  }
}
