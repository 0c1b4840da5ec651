// Stand-in for the Qt engine's activity class (the Qt engine is not part of this project and is not
// rebuilt): a plain Activity that adds nothing.
package org.qtproject.qt.android;

import android.app.Activity;

public class QtActivityBase extends Activity {
}
