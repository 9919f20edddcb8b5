/*
 * Drives four screens through Robolectric shadows, each built from its own intent or setup call.
 * They are a web page with a loading image, a three-page guide, an image loader that copies what
 * it reads into the splash folder, and a web page whose back handling depends on its history. Each
 * test reads results from the shadows of the WebView, the activity or the files on disk.
 */
package cn.prisator.app;

import static cn.prisator.app.TestSupport.backgroundRes;
import static cn.prisator.app.TestSupport.started;
import static cn.prisator.app.TestSupport.swipeLeft;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.prisator.app.util.AsyncImageLoader;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens from other versions that nothing starts, each run by an intent. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@Test
	public void defaultActivityOpensItsHomeThenTheUrlItIsGiven() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), DefaultActivity.class)
				.putExtra("openUrl", "http://m.club.example/m/service/about");
		DefaultActivity page = Robolectric.buildActivity(DefaultActivity.class, it).setup().get();
		WebView web = page.findViewById(R.id.main_webview);
		assertEquals("http://m.club.example/m/service/about", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, page.findViewById(R.id.main_image).getVisibility());
		// The finished address is not the one loaded, and the image and loading views still hide.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.app-host.example/m");
		assertEquals(View.GONE, page.findViewById(R.id.main_image).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.empty_loading).getVisibility());
	}

	@Test
	public void startViewDirectIsAThreePageGuideThatEndsAtHome() {
		StartViewDirect guide = Robolectric.setupActivity(StartViewDirect.class);
		ViewPager pager = guide.findViewById(R.id.view_pager_start);
		LinearLayout dots = guide.findViewById(R.id.linear_layout_point);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		// Jumping to the last page lights its dot and dims the first but starts nothing. Only the
		// swipe past it opens home.
		pager.setCurrentItem(2);
		assertEquals(R.drawable.focuse_point, backgroundRes(dots.getChildAt(2)));
		assertEquals(R.drawable.no_focuse_point, backgroundRes(dots.getChildAt(0)));
		assertNull(started(guide));
		swipeLeft(pager);
		assertEquals(HomeActivity.class.getName(), started(guide));
		assertNull("home is opened once", started(guide));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void asyncImageLoaderKeepsTheImageAndHandsOnAReadableStream() throws Exception {
		// The SD path is set first, and every file below is placed under it.
		MetaData.getInstance().setSDPATH();
		File splash = new File(MetaData.getInstance().getSDPATH() + "prisator/splash");
		// The splash folder is made here, so the test does not rely on the loader creating it.
		splash.mkdirs();
		File image = new File(splash.getParentFile(), "downloaded.dat");
		byte[] bytes = "the image's bytes".getBytes(StandardCharsets.UTF_8);
		Files.write(image.toPath(), bytes);
		// A file URI lets the loader read the bytes locally. The stream it returns must yield them
		// unchanged, and the try block closes it.
		try (InputStream in = AsyncImageLoader.loadImageFromUrl(image.toURI().toString())) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		// Besides the stream, the loader has written the same bytes to prisator_splash_image.png
		// in the splash folder.
		assertArrayEquals(bytes, Files.readAllBytes(new File(splash, "prisator_splash_image.png").toPath()));
	}

	@Test
	public void otherGoodsStepsBackUntilItsFirstPage() {
		String first = "http://m.portal.example/m/goods/other/1";
		Intent it = new Intent(RuntimeEnvironment.getApplication(), OtherGoodsActivity.class)
				.putExtra("url", first).putExtra("title", "商品");
		OtherGoodsActivity goods = Robolectric.buildActivity(OtherGoodsActivity.class, it).setup().get();
		WebView web = goods.findViewById(R.id.other_webview);
		assertEquals(first, shadowOf(web).getLastLoadedUrl());
		assertEquals("商品", ((TextView) goods.findViewById(R.id.bar_title_center_text)).getText().toString());

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.portal.example/m/goods/other/2");
		assertEquals("links load in place", "http://m.portal.example/m/goods/other/2", shadowOf(web).getLastLoadedUrl());
		// With history marked as available, the left bar button calls goBack once and keeps the
		// screen open.
		shadowOf(web).setCanGoBack(true);
		goods.findViewById(R.id.bar_title_left_layout).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(goods.isFinishing());

		// canGoBack is still true here, so closing on back depends on the page being back at the
		// first URL, not on the history flag.
		web.loadUrl(first);
		goods.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue("at its first page back closes", goods.isFinishing());
	}
}
