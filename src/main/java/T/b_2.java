// The minified name under which GpsApp extends android.app.Application.
package T;

import android.app.Application;

public class b_2 extends Application {
}
