/*
 * Hosts an embedded web view that opens the shop start page and runs keyword searches chosen in
 * ItemSearchDialog from the options menu. A search builds a URL from a per-shop string resource
 * plus the UTF-8 encoded keyword, remembers it in urlSearch and loads it. The web view client
 * keeps navigation inside the view only for URLs under the shop page or under the last search URL.
 * Any other link is handed to an external viewer through an intent, and links matching one of the
 * three shop targets are first wrapped in that shop's affiliate prefix.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.shop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.garlevio.pooh3.jogrecorder2.R;
import jp.garlevio.pooh3.jogrecorder2.ui.common.CommonFragment;
import jp.garlevio.pooh3.jogrecorder2.util.LogUtil;

/**
 * ショップフラグメント
 */
public class ShopFragment extends CommonFragment {
    /** ウェブビュー */
    private WebView webView;
    /** 検索時URL */
    private String urlSearch = null;

    public ShopFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.shop_fragment, container, false);

        // カメラは無効にする
        setCameraEnabled(false);

        // レイアウト設定
        webView = root.findViewById(R.id.webViewShop);
        // Must run after webView is bound, because it installs the client and loads the start
        // page.
        initWebView();

        // 検索オプションメニューを追加
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // 検索メニューを追加
        inflater.inflate(R.menu.search, menu);
        getActivity().getWindow().getDecorView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item opens the dialog; every item, including this one, still falls through to
        // the superclass call below.
        switch (item.getItemId()) {
        case R.id.menu_search:
            // 商品検索ダイアログを表示
            new ItemSearchDialog(getContext()) {
                @Override
                protected void onClickOk(String strKeyword, int shopId) {

                    // 検索
                    switch (shopId) {
                    // shopId is the checked radio button id. Any id other than the Rakuten and
                    // Yahoo buttons, including -1 when nothing is checked, uses the Amazon URL.
                    case R.id.radioButtonRakuten:
                        search(R.string.url_rakuten, strKeyword);
                        break;
                    case R.id.radioButtonYahoo:
                        search(R.string.url_yahoo, strKeyword);
                        break;
                    default:
                        search(R.string.url_amazon, strKeyword);
                    }
                }

                @Override
                protected void onClickCancel() {
                }
            }.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * ウェブビュー初期化。<br>
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView.setWebViewClient(new WebViewClient() {

            /*
             * （非 Javadoc）
             * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
             * android.webkit.WebResourceRequest)
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // Returning false lets the web view load the URL itself. Because && binds tighter
                // than ||, the search-prefix check applies only once urlSearch has been set by a
                // search.
                if (url.startsWith(getString(R.string.url_shop))
                        || (urlSearch != null) && url.startsWith(urlSearch)) {
                    // ブラウザによる検索、商品リンク
                    return false;

                } else {
                    // 外部へ遷移
                    if (url.contains(getString(R.string.url_target_rakuten))) {
                        // The whole target URL is encoded and appended to the affiliate prefix;
                        // for example, "?" and "&" in it become %3F and %26.
                        url = getString(R.string.url_affiliate_rakuten) + URLEncoder.encode(url);

                    } else if (url.contains(getString(R.string.url_target_yahoo))) {
                        url = getString(R.string.url_affiliate_yahoo) + URLEncoder.encode(url);

                    } else if (url.contains(getString(R.string.url_target_amazon))) {
                        url = getString(R.string.url_affiliate_amazon) + URLEncoder.encode(url);
                    }

                    // A URL matching none of the three targets is opened unchanged.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    // Returning true stops the web view from loading the URL, since the intent has
                    // already handed it off.
                    return true;
                }
            }

        });

        WebSettings webSettings = webView.getSettings();

        // JavaScript使用許可
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(getString(R.string.url_shop));
    }

    /**
     * ショップ検索を行う。
     * 
     * @param resId URL ID
     * @param strKeyword 検索キーワード
     */
    private void search(int resId, String strKeyword) {
        try {
            // For example, the keyword "running shoes" becomes running+shoes, because URLEncoder
            // encodes spaces as +. urlSearch is set before loading so the client keeps the results
            // page and any link that starts with it inside the view.
            urlSearch = getString(resId) + URLEncoder.encode(strKeyword, "UTF-8");
            webView.loadUrl(urlSearch);

        } catch (UnsupportedEncodingException ex) {
            LogUtil.e(ex);
        }
    }

}
