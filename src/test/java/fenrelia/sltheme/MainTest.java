package fenrelia.sltheme;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void opens() {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        assertEquals("APPLY THEME", ((Button) activity.findViewById(R.id.getSL)).getText().toString());
    }
}
