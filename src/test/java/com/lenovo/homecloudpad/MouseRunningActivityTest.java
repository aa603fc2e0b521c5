/*
 * Tests the two mouse screens, loaded by class name, against a MouseHost whose commands queue
 * collects each command the screens send. @Before skips the tests through Assume unless both
 * classes load, and only then starts the receiver. connected() builds a screen and waits until its
 * connect step hides the input box. Touches are dispatched as MotionEvents stamped with the
 * current uptime. Looper time and real sleeps are mixed because some timings use the wall clock.
 * expect() takes commands off the queue in order, so they must arrive exactly in the order
 * asserted.
 */
package com.lenovo.homecloudpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import mouse.MouseHost;

/**
 * The Wi-Fi mouse job on both screens, against the receiver stand-in. The screens are named by string: they reach
 * the build only once the screen base they extend does, and until then this test is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class MouseRunningActivityTest {
	/**
	 * Kept as strings so that this class compiles and loads even when the screen classes are
	 * absent; built() checks for them at run time.
	 */
	private static final String PAD = "com.lenovo.homecloudpad.MouseRunningActivity";
	private static final String BUTTONS = "com.lenovo.homecloudpad.MouseRunningActivityButton";
	private final MouseHost receiver = new MouseHost();

	@Before
	public void startReceiver() throws Exception {
		// A failed assumption marks the test as skipped, not failed, and the receiver is then
		// never started.
		Assume.assumeTrue(built(PAD) && built(BUTTONS));
		receiver.start();
	}

	@After
	public void stopReceiver() {
		// @After still runs after a failed assumption, so the receiver is stopped only when it
		// could have been started.
		if (built(PAD)) {
			receiver.stop();
		}
	}

	@Test
	public void gesturesAndKeysOnBothScreensReachTheRenderer() throws Exception {
		// As the play control opens it for the current renderer.
		Intent open = new Intent().setClassName(RuntimeEnvironment.getApplication(), PAD)
				.putExtra("connectIp", MouseHost.HOST).putExtra("device_name", "Home Cloud");
		Activity pad = connected(open);
		View touchpad = pad.findViewById(R.id.scroll_mouse);
		// The raw delta is 10, -4. The asserted "move 16 -6" is what the screen sends for that
		// movement.
		touch(touchpad, MotionEvent.ACTION_DOWN, 100, 100);
		touch(touchpad, MotionEvent.ACTION_MOVE, 110, 96);
		idle(Duration.ofMillis(10));
		// A lift within 150 ms (wall clock) of the touch is a tap as well.
		Thread.sleep(160);
		touch(touchpad, MotionEvent.ACTION_UP, 110, 96);
		expect("move 16 -6");
		// A down and an up at once, with no movement, make a click.
		touch(touchpad, MotionEvent.ACTION_DOWN, 50, 50);
		touch(touchpad, MotionEvent.ACTION_UP, 50, 50);
		expect("click");
		touch(touchpad, MotionEvent.ACTION_DOWN, 50, 50);
		// Advancing the looper past the long-press timeout triggers the long press, which sends a
		// right button down and up.
		idle(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		Thread.sleep(160);
		touch(touchpad, MotionEvent.ACTION_UP, 50, 50);
		expect("right button down", "right button up");
		View wheel = pad.findViewById(R.id.wheel_mouse);
		// Moving 20 px down the wheel strip sends "wheel down", and moving back 10 px sends "wheel
		// up".
		touch(wheel, MotionEvent.ACTION_DOWN, 10, 100);
		touch(wheel, MotionEvent.ACTION_MOVE, 10, 120);
		expect("wheel down");
		touch(wheel, MotionEvent.ACTION_MOVE, 10, 110);
		expect("wheel up");
		type(pad);

		pad.findViewById(R.id.change_moues).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.menu_list);
		// Menu item 1 switches to the button screen: the pad finishes and starts BUTTONS, whose
		// intent is then built as well.
		menu.performItemClick(null, 1, 1);
		assertTrue(pad.isFinishing());
		Intent next = shadowOf(pad).getNextStartedActivity();
		assertEquals(BUTTONS, next.getComponent().getClassName());
		Activity buttons = connected(next);
		int[] ids = { R.id.Up_moues, R.id.Down_moues, R.id.Left_moues, R.id.Right_moues, R.id.OK_moues,
				R.id.return_moues, R.id.home_moues };
		// The seven buttons are clicked in the same order as the keys expected below.
		for (int id : ids) {
			buttons.findViewById(id).performClick();
		}
		expect("key UP", "key DW", "key LF", "key RT", "key RTN", "key BAS", "key F4");
		type(buttons);

		buttons.findViewById(R.id.left_button).performClick();
		assertTrue(buttons.isFinishing());
		// Leaving through left_button must send nothing: the queue stays empty for 200 ms.
		assertNull(receiver.commands.poll(200, TimeUnit.MILLISECONDS));
	}

	/** Past 30 characters the box empties, and on both screens the next character goes alone. */
	@Test
	public void theCharacterAfterALongTextGoesWithoutASpace() throws Exception {
		for (String screen : new String[] { PAD, BUTTONS }) {
			Activity s = connected(new Intent().setClassName(RuntimeEnvironment.getApplication(), screen)
					.putExtra("connectIp", MouseHost.HOST).putExtra("device_name", "Home Cloud"));
			s.findViewById(R.id.pop_softbroad).performClick();
			EditText input = (EditText) s.findViewById(R.id.editText);
			// The text is 31 characters, one past the limit of 30. "!" must then go out alone,
			// without a leading space.
			input.setText("a long line of text past thirty");
			input.append("!");
			expect("text a long line of text past thirty", "text !");
		}
	}

	/** Starts the screen and waits for its connect step, which hides the input box. */
	private static Activity connected(Intent intent) throws Exception {
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		View input = screen.findViewById(R.id.editText);
		// Up to 300 rounds of a 10 ms real sleep plus idling the looper, about 3 s. The screen is
		// returned even if the box is still visible, and later expect calls then fail.
		for (int i = 0; input.getVisibility() == View.VISIBLE && i < 300; i++) {
			Thread.sleep(10);
			idle(Duration.ZERO);
		}
		return screen;
	}

	/** Opens the keyboard, types "hi", then "!", deletes it and presses Enter. */
	private void type(Activity screen) throws Exception {
		screen.findViewById(R.id.pop_softbroad).performClick();
		EditText input = (EditText) screen.findViewById(R.id.editText);
		input.setText("hi");
		input.append("!");
		// The cursor is put at the end, so the delete key removes the appended "!" and is sent as
		// "key BAS".
		input.setSelection(input.length());
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		expect("text hi", "text !", "key BAS", "key RTN");
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down time and event time are both the current uptime, with meta state 0.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	private void expect(String... commands) throws InterruptedException {
		for (String c : commands) {
			// Each command waits up to 2 s. A timeout gives null, which fails the comparison.
			assertEquals(c, receiver.commands.poll(2, TimeUnit.SECONDS));
		}
	}

	private static boolean built(String className) {
		try {
			// Class.forName also initializes the class when it is found.
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
