package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for androidx.viewbinding, which no registry here serves: the one member that the
 * generated bindings call.
 */
public interface ViewBinding {
  View getRoot();
}
