/*
 * Drives the shop tab, whose WebView loads a shop page and search results, together with the
 * search dialog, its keyword history and the WebView client that decides which links leave the
 * app. The search helpers open the dialog from the menu and keep it in the search field, so
 * keyword() only works after openSearch. History order comes from the wall clock, so the tests
 * sleep between adds to keep entries apart. The last test calls the client directly with a
 * hand-built request and reads the Intent the activity starts.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import jp.garlevio.pooh3.jogrecorder2.AppDriver;
import jp.garlevio.pooh3.jogrecorder2.MainActivity;
import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.db.SearchHistoryDBAccess;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private MainActivity activity;
    /**
     * The search dialog most recently opened by openSearch.
     */
    private AlertDialog search;

    private WebView webView() {
        return activity.findViewById(R.id.webViewShop);
    }

    private void openShop() {
        activity = AppDriver.start();
        AppDriver.click(activity, R.id.navigation_shop);
    }

    private EditText keyword() {
        return search.findViewById(R.id.editTextViewKeyword);
    }

    private void openSearch() {
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        AppDriver.idle();
        search = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void search(String word, int shopId) {
        openSearch();
        // The keyword is typed and the shop chosen before the search button is pressed; the dialog
        // is then left as it ends up, open or closed.
        keyword().setText(word);
        ((RadioGroup) search.findViewById(R.id.radioGroupShopping)).check(shopId);
        search.findViewById(R.id.imageButtonSearch).performClick();
        AppDriver.idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static void sleep() {
        try {
            // Without a gap, two adds could carry the same time and their order in the history
            // could not be checked.
            Thread.sleep(2);   // the history is ordered by the wall clock
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void searchLoadsTheChosenShopAndRemembersKeywordAndShop() {
        openShop();
        assertEquals(activity.getString(R.string.url_shop), shadowOf(webView()).getLastLoadedUrl());

        openSearch();
        // The first time, the dialog proposes a keyword with a trailing space and the first shop
        // option.
        assertEquals("Running ", keyword().getText().toString());
        assertEquals(R.id.radioButtonRakuten, ((RadioGroup) search.findViewById(R.id.radioGroupShopping)).getCheckedRadioButtonId());
        keyword().setText("running shoes");
        search.findViewById(R.id.imageButtonSearch).performClick();
        // The keyword is appended to the chosen shop's search URL in URL-encoded form, so the
        // space becomes "+".
        assertEquals(activity.getString(R.string.url_rakuten) + "running+shoes", shadowOf(webView()).getLastLoadedUrl());
        assertFalse(search.isShowing());

        search("cap", R.id.radioButtonYahoo);
        assertEquals(activity.getString(R.string.url_yahoo) + "cap", shadowOf(webView()).getLastLoadedUrl());
        search("gloves", R.id.radioButtonAmazon);
        assertEquals(activity.getString(R.string.url_amazon) + "gloves", shadowOf(webView()).getLastLoadedUrl());

        openSearch();
        // The dialog opens with the last keyword and shop used, not the first-time defaults.
        assertEquals("gloves", keyword().getText().toString());
        assertEquals(R.id.radioButtonAmazon, ((RadioGroup) search.findViewById(R.id.radioGroupShopping)).getCheckedRadioButtonId());
    }

    @Test
    public void anEmptyKeywordIsRefused() {
        openShop();
        // A full-width ideographic space and an ASCII space count as no keyword at all.
        search("\u3000 ", R.id.radioButtonRakuten);
        assertEquals("Enter a keyword.", ShadowToast.getTextOfLatestToast());
        assertTrue(search.isShowing());
        // The page is unchanged: still the shop page loaded when the tab opened.
        assertEquals(activity.getString(R.string.url_shop), shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void historyListsPicksAndDeletesKeywords() {
        openShop();
        openSearch();
        search.findViewById(R.id.imageButtonHistory).performClick();
        // With nothing stored yet, the history button only shows a toast.
        assertEquals("There is no search history.", ShadowToast.getTextOfLatestToast());

        for (String word : new String[]{"shoes", "cap", "socks", "gloves"}) {
            search(word, R.id.radioButtonRakuten);
            sleep();
        }
        openSearch();
        search.findViewById(R.id.imageButtonHistory).performClick();
        AlertDialog history = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = history.findViewById(R.id.ListViewHistory);
        // Newest first, so the last search, "gloves", is at position 0.
        assertEquals("gloves", list.getItemAtPosition(0));
        assertEquals(4, list.getCount());

        // Delete one row, then the two checked ones.
        list.getAdapter().getView(3, null, list).findViewById(R.id.ImageViewDelete).performClick();
        confirm();
        // getView with a null convertView builds a fresh row, so it is kept to press its delete
        // icon after ticking the boxes.
        android.view.View first = list.getAdapter().getView(0, null, list);
        first.findViewById(R.id.checkBoxDelete).performClick();
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkBoxDelete).performClick();
        // The delete icon of a ticked row removes all the ticked rows, here "gloves" and "socks",
        // and leaves only "cap".
        first.findViewById(R.id.ImageViewDelete).performClick();
        confirm();
        assertEquals(1, list.getCount());
        assertEquals(List.of("cap"), new SearchHistoryDBAccess(AppDriver.app()).getHistories(ItemSearchDialog.KIND));

        // Picking one puts it in the keyword field and closes the list.
        ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.TextViewHistory)).performClick();
        assertEquals("cap", keyword().getText().toString());
        assertFalse(history.isShowing());
    }

    /**
     * Calls the history store directly, without the dialog.
     */
    @Test
    public void historyTrimsCountsAndKeepsTheNewestThirty() {
        AppDriver.start();
        SearchHistoryDBAccess db = new SearchHistoryDBAccess(AppDriver.app());
        db.addHistory("k", " run ");
        db.addHistory("k", "run");
        // Surrounding spaces are trimmed, so " run " and "run" are stored as one keyword with a
        // count of 2.
        assertEquals(2, db.getCount("k", "run"));
        for (int i = 1; i <= 35; i++) {
            sleep();
            db.addHistory("k", "word" + i);
        }
        List<String> history = db.getHistories("k");
        // 35 new words are added after "run"; only the 30 newest, word35 down to word6, are
        // returned, so "run" and word1 to word5 drop out.
        assertEquals(30, history.size());
        assertEquals("word35", history.get(0));
        assertEquals("word6", history.get(29));
    }

    @Test
    public void linksOutsideTheShopGoThroughTheAffiliatePrefixToAViewer() throws Exception {
        openShop();
        search("shoes", R.id.radioButtonRakuten);
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        String shop = activity.getString(R.string.url_shop);
        String item = "https://item.rakuten.co.jp/store/shoes-1/";
        String other = "https://example.org/page";

        // Links inside the shop page or the chosen shop's search stay in the WebView, so the
        // client returns false.
        assertFalse(client.shouldOverrideUrlLoading(webView(), request(shop + "page2")));
        assertFalse(client.shouldOverrideUrlLoading(webView(), request(activity.getString(R.string.url_rakuten) + "shoes&p=2")));
        assertTrue(client.shouldOverrideUrlLoading(webView(), request(item)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A shop item link is wrapped: the affiliate prefix followed by the item URL, URL-encoded
        // as UTF-8, opened with ACTION_VIEW.
        assertEquals(activity.getString(R.string.url_affiliate_rakuten) + URLEncoder.encode(item, "UTF-8"),
                view.getData().toString());
        // Any other link is handed out unchanged to another app.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request(other)));
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a user gesture; the tests vary only the URL.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
