/*
 * Checks SearchActivity's search bar, sort popup and link handling by reading what its WebView
 * last loaded. A keyword builds the search URL, and each sort row reloads it with an order value.
 * Detail links open ArticleActivity, and the page bridge named prisator is added only for the
 * site's own pages.
 */
package cn.prisator.app;

import static cn.prisator.app.HtmlActivityTest.web;
import static cn.prisator.app.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	/**
	 * The typed keyword in URL-encoded form, with the space as a plus. It ends in an empty sort
	 * value that the sort rows fill in.
	 */
	private static final String SEARCH = "http://m.playground.example/m/search?key=%E7%AF%AE%E7%90%83+%E9%9E%8B&sort=";

	@Test
	public void emptyKeywordIsRefused() {
		SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
		search.findViewById(R.id.bar_search_right_text).performClick();
		assertEquals("请填写搜索关键词", ShadowToast.getTextOfLatestToast());
		// A refused keyword leaves the WebView with nothing loaded at all.
		assertNull(shadowOf(web(search)).getLastLoadedUrl());
	}

	@Test
	public void keywordSearchesAndTheSortRowsReorderWithACheckMark() {
		SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
		((EditText) search.findViewById(R.id.search_key)).setText("篮球 鞋");
		search.findViewById(R.id.bar_search_right_text).performClick();
		assertEquals(SEARCH, shadowOf(web(search)).getLastLoadedUrl());
		View sort = search.findViewById(R.id.bar_search_right_button);
		assertEquals(View.VISIBLE, sort.getVisibility());

		// The three arrays line up by index: the row, the order appended to the search URL, and
		// the check mark that must be the only one shown. Row 01 comes last so the order returns
		// to empty.
		int[] rows = { R.id.llayout02, R.id.llayout03, R.id.llayout04, R.id.llayout01 };
		String[] orders = { "countsLike_desc", "price_asc", "price_desc", "" };
		int[] checks = { R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView1 };
		for (int i = 0; i < rows.length; i++) {
			sort.performClick();
			// The latest popup is fetched on each pass and must be showing after the press.
			PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(pop.isShowing());
			View list = pop.getContentView();
			list.findViewById(rows[i]).performClick();
			assertEquals(SEARCH + orders[i], shadowOf(web(search)).getLastLoadedUrl());
			for (int check : checks) {
				assertEquals(check == checks[i] ? View.VISIBLE : View.GONE, list.findViewById(check).getVisibility());
			}
		}
	}

	@Test
	public void resultLinksOpenArticles() {
		SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
		((EditText) search.findViewById(R.id.search_key)).setText("篮球 鞋");
		search.findViewById(R.id.bar_search_right_text).performClick();
		shadowOf(web(search)).getWebViewClient().shouldOverrideUrlLoading(web(search), "http://m.portal.example/m/goods/detail/3");
		Intent article = shadowOf(search).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		// The article gets the detail address with a uid query appended, whatever the uid's value.
		assertTrue(article.getStringExtra("url").startsWith("http://m.portal.example/m/goods/detail/3?uid="));

		// The search results address itself starts no screen.
		shadowOf(web(search)).getWebViewClient().shouldOverrideUrlLoading(web(search), SEARCH);
		assertNull(started(search));
	}

	@Test
	public void onlyTheSitesPagesGetTheBridge() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("url", "http://elsewhere.example/");
		SearchActivity outside = Robolectric.buildActivity(SearchActivity.class, it).setup().get();
		// A url extra pointing outside the site gets no bridge, while the default start gets one.
		assertNull(shadowOf(web(outside)).getJavascriptInterface("prisator"));
		SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
		assertNotNull(shadowOf(web(search)).getJavascriptInterface("prisator"));
	}
}
