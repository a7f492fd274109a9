/*
 * Launches the home activity under Robolectric as a logged-in user, with one newest-notice answer
 * queued on the mock service. It waits until the notice content shows, then lays the window out at
 * 480 by 800, prints every visible non-empty text and saves a PNG of the screen. The login is
 * saved before the activity is built because the request sent on start carries the saved user id.
 */
package com.valbedor.heartmark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbedor.heartmark.activity.XdoctorActivity;
import com.valbedor.heartmark.business.LoginManager;

import java.io.File;
import java.io.FileOutputStream;

import model.LoginInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the launcher activity under Robolectric, its service answered by a
 * local MockWebServer. Prints the texts the screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Rule
	public ServiceRule service = new ServiceRule();

	@Test
	public void start() throws Exception {
		// the patient's login as the login screen hands it on
		LoginInfo loginInfo = new LoginInfo();
		// Both the string and the numeric form of the user id are set.
		loginInfo.setUserid("1001");
		loginInfo.setUserId(1001);
		loginInfo.setLogintoken("token");
		LoginManager.save(loginInfo);
		// the newest notice, as the v3 service answers getMyDoctorNewNoticeList
		service.enqueue("{\"Result\":{\"Status\":\"200\",\"ListInfo\":[{\"NoticeID\":1,\"DoctorID\":7,"
				+ "\"DoctorName\":\"王医生\",\"Content\":\"明天上午门诊\",\"RecordCreateTime\":\"2026-12-01 08:30:00\"}]}}");

		// setup runs the lifecycle up to resume; the notice answer arrives asynchronously, so the
		// content view may still be empty at this point.
		final XdoctorActivity activity = Robolectric.buildActivity(XdoctorActivity.class).setup().get();
		final TextView content = (TextView) activity.findViewById(com.example.heartmark.R.id.content);
		// Polls the main looper until the notice content is filled, failing after ten seconds.
		ServiceRule.idleUntil(() -> content.getText().length() > 0);

		View decor = activity.getWindow().getDecorView();
		// Measured with exact specs and laid out at 480 by 800 so that the drawn tree matches the
		// bitmap created below.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		printTexts(decor);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory; the target directory must
		// already exist, or opening the stream fails.
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is not visible skips its whole subtree, so texts set inside a hidden group
		// are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		// Depth-first, with the parent before its children and children in index order.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
