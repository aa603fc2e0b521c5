/*
 * Checks that the layout turns its own height changes into keyboard states: a listener records
 * each reported state, and four layout passes with fixed bounds act out the first layout, the
 * keyboard showing, the keyboard hiding and a rotation.
 */
package com.lenovo.homecloudpad.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardListenRelativeLayoutTest {

    @Test
    public void shrinkingReportsShownGrowingReportsHiddenOtherChangesNothing() {
        KeyboardListenRelativeLayout layout = new KeyboardListenRelativeLayout(RuntimeEnvironment.getApplication(), null);
        final List<Integer> states = new ArrayList<Integer>();
        layout.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                states.add(state);
            }
        });
        layout.layout(0, 0, 800, 1200); // first layout
        layout.layout(0, 0, 800, 700); // keyboard shows
        layout.layout(0, 0, 800, 1200); // keyboard hides
        layout.layout(0, 0, 1200, 800); // rotation
        // Shrinking reports -3 and growing back reports -2; neither the first layout nor the
        // rotation, where the width changes too, adds a state.
        assertEquals(List.of(-3, -2), states);
    }
}
