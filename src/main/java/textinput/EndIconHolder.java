/* A text field's end icon button. */
package textinput;

import com.google.android.material.internal.CheckableImageButton;

public class EndIconHolder {
    public CheckableImageButton iconButton;
}
