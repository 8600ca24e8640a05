/*
 * Holds three view identifier constants, each assigned once in the static initializer.
 */
package ids;

public abstract class ViewIds {
    public static final int firstViewId;
    public static final int secondViewId;
    public static final int thirdViewId;

    static {
        firstViewId = 2131296625;
        secondViewId = 2131297008;
        thirdViewId = 2131297117;
    }
}
