/*
 * Robolectric tests that fix UnitFormatter's output: degrees, minutes and seconds with a
 * hemisphere letter, and a slash-joined triple built from whole parts.
 */
package app.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitFormatterTest {

    @Test
    public void coordinatesGetHemisphereLettersAndKeepWholeSeconds() {
        UnitFormatter formatter = new UnitFormatter(RuntimeEnvironment.getApplication());
        // Worked: 0.520008° × 60 = 31.20048', and 0.20048 × 60 = 12.0288", shown as 12.028, so
        // seconds are cut to three places, not rounded.
        assertArrayEquals(new String[]{"52°31'12.028\"N", "13°24'17.834\"E"},
                formatter.formatCoordinates(52.520008, 13.404954));
        assertArrayEquals(new String[]{"33°30'0\"S", "151°15'0\"E"},
                formatter.formatCoordinates(-33.5, 151.25));
        // 0.515625° gives 30.9375', then 56.25"; zero seconds print as a bare 0.
        assertArrayEquals(new String[]{"0°30'56.25\"N", "0°15'0\"W"},
                formatter.formatCoordinates(0.515625, -0.25));
    }

    @Test
    public void slashTripleKeepsTheWholePartOfDecimalValues() {
        UnitFormatter formatter = new UnitFormatter(RuntimeEnvironment.getApplication());
        // The output order is the second, first and third argument, and 45.7 becomes 45, not 46.
        assertEquals("45/12/3", formatter.formatSlashTriple("12.5", "45.7", "3.2").toString());
    }
}
