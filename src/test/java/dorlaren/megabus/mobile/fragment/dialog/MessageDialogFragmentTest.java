/*
 * Shows a MessageDialogFragment over the launched activity, with a title string resource id and a
 * message in its arguments. It checks the AlertDialog the fragment builds and that OK closes it.
 */
package dorlaren.megabus.mobile.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dorlaren.megabus.mobile.AppHost;
import dorlaren.megabus.mobile.R;
import dorlaren.megabus.mobile.WheresMyMegaBus;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogFragmentTest {

	@After
	public void stop() {
		AppHost.stopServer();
	}

	@Test
	public void showsItsTitleAndMessageUntilOk() throws Exception {
		AppHost.serve(AppHost.DATA, AppHost.todayAt(9, 0));
		WheresMyMegaBus activity = AppHost.launch().get();
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putInt("titleResourceId", R.string.saved_trips_title);
		args.putString("message", "Nothing saved yet.");
		fragment.setArguments(args);
		fragment.show(activity.getSupportFragmentManager(), "message");
		// Settles pending work, since show only commits a fragment transaction and the dialog
		// appears once that runs.
		AppHost.settle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved trips", shadowOf(dialog).getTitle().toString());
		assertEquals("Nothing saved yet.", shadowOf(dialog).getMessage().toString());
		// Not cancelable, so back and outside taps do not dismiss it, and the positive button is
		// pressed instead.
		assertFalse(fragment.isCancelable());
		AppHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
	}
}
