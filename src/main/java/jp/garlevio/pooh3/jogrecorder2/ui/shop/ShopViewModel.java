/*
 * Holds a fixed placeholder string in LiveData for observers; it is set once in the constructor
 * and nothing here changes it afterwards.
 */
package jp.garlevio.pooh3.jogrecorder2.ui.shop;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ShopViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public ShopViewModel() {
        mText = new MutableLiveData<>();
        // setValue is used, so the constructor must run on the main thread.
        mText.setValue("This is notifications fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
