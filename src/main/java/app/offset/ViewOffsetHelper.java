/*
 * One class serving three unrelated roles, fixed at construction by kind. The two int fields and
 * payload change meaning with the kind, so a reader must check kind before interpreting them. Only
 * kind 1 has its own toString; the other kinds fall back to Object's.
 */
package app.offset;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import app.constraint.ConstraintSet;
import app.constraint.Styleable;

/**
 * Holds one of three kinds of state, selected by {@link #kind}:
 * 0 - recorded offsets of a View, 1 - a signature check result,
 * 2 - a constraint state read from XML.
 */
public final class ViewOffsetHelper {

    public final int kind;
    public final Object payload;
    /**
     * Kind 0: the view's top. Kind 1: the status code. Kind 2: the resource id from attribute
     * index 0.
     */
    public int referenceId;
    /**
     * Kind 0: the view's left. Kind 1: the reason code. Kind 2: the resource id from attribute
     * index 1, or -1 when that attribute is absent.
     */
    public int layoutId;
    /** Kind 2: the constraints cloned from the layout that layoutId names, or null. */
    public ConstraintSet constraintSet;

    public ViewOffsetHelper(View view) {
        kind = 0;
        payload = view;
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1: {
                String status;
                // Status codes outside 1 to 4 print as the text null.
                switch (referenceId) {
                    case 1: status = "OK"; break;
                    case 2: status = "MISMATCH"; break;
                    case 3: status = "UNKNOWN"; break;
                    case 4: status = "ERROR"; break;
                    default: status = "null"; break;
                }
                String reason;
                // Reason codes outside 1 to 9 also print as the text null.
                switch (layoutId) {
                    case 1: reason = "MATCH"; break;
                    case 2: reason = "CERT_MISMATCH"; break;
                    case 3: reason = "NO_CERT"; break;
                    case 4: reason = "SIGNER_COUNT"; break;
                    case 5: reason = "NO_SIGNING_INFO"; break;
                    case 6: reason = "EXPECTED_EMPTY"; break;
                    case 7: reason = "PACKAGE_NOT_FOUND"; break;
                    case 8: reason = "QUERY_FAILED"; break;
                    case 9: reason = "HASH_FAILED"; break;
                    default: reason = "null"; break;
                }
                String actual = (String) payload;
                // For example, status 2, reason 2 and actual x give
                // SignatureCheckCore.Result{MISMATCH, CERT_MISMATCH, actual=x}. A null actual
                // drops the third part.
                return "SignatureCheckCore.Result{" + status + ", " + reason
                        + (actual == null ? "" : ", actual=" + actual) + "}";
            }
            default:
                return super.toString();
        }
    }

    public ViewOffsetHelper(int status, int reason, String actual) {
        kind = 1;
        referenceId = status;
        layoutId = reason;
        payload = actual;
    }

    public ViewOffsetHelper(Context context, XmlResourceParser parser) {
        kind = 2;
        payload = new ArrayList<>();
        // Stays -1 unless the XML sets attribute index 1.
        layoutId = -1;
        TypedArray attributes = context.obtainStyledAttributes(Xml.asAttributeSet(parser), Styleable.State);
        int count = attributes.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = attributes.getIndex(i);
            // Indexes are positions in the Styleable.State array, and only attributes the XML
            // actually sets are visited.
            if (index == 0) {
                referenceId = attributes.getResourceId(index, referenceId);
            } else if (index == 1) {
                layoutId = attributes.getResourceId(index, layoutId);
                String typeName = context.getResources().getResourceTypeName(layoutId);
                context.getResources().getResourceName(layoutId);
                // Only a layout resource is inflated. Its root must be a ConstraintLayout, or the
                // cast throws before the ConstraintSet clones it.
                if ("layout".equals(typeName)) {
                    constraintSet = new ConstraintSet();
                    constraintSet.cloneFrom((ConstraintLayout) LayoutInflater.from(context).inflate(layoutId, null));
                }
            }
        }
        // Recycled only after the loop, so every index has been read first.
        attributes.recycle();
    }

}
