/*
 * Checks that FunctionAdapter rows show the function title and that only the selected position is
 * painted gold, including after a row view is recycled or the selection is cleared, and checks
 * Function's title-to-command lookup.
 */
package selrirel.bluetoothmanager;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunctionAdapterTest {
    /**
     * Assumes the row background is a ColorDrawable; any other background makes the cast throw.
     */
    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void showsTitlesAndHighlightsOnlySelectedRow() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        FunctionAdapter adapter = new FunctionAdapter(RuntimeEnvironment.getApplication(),
                R.layout.function_item, Function.FaceFunctions);

        adapter.setSelected(2);
        View selected = adapter.getView(2, null, parent);
        // A recycled row loses the highlight it had.
        View other = adapter.getView(3, selected, parent);

        // Position 3 of FaceFunctions carries this title, so the recycled view was rebound to the
        // new item.
        assertEquals("左箭头", ((TextView) other.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(Color.TRANSPARENT, background(other));
        assertEquals(Color.rgb(255, 215, 0), background(adapter.getView(2, null, parent)));
        // With -1 no position matches, so a freshly built row for position 2 is transparent again.
        adapter.setSelected(-1);
        assertEquals(Color.TRANSPARENT, background(adapter.getView(2, null, parent)));
    }

    @Test
    public void commandByTitleIsListedCommandOrEmpty() {
        assertEquals("a5 07 1a 00 FF 00 5a", Function.getCommandByFuncName("亮侧绿灯"));
        // An unknown title gives an empty string, not null.
        assertEquals("", Function.getCommandByFuncName("do"));
    }
}
