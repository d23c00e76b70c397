// Stand-in for XhsEmoticonsKeyboard's FuncLayout (com.github.w446108264:XhsEmoticonsKeyboard, served by no registry): the panel area under
// the input bar; it shows at most one of its panels (by key) and tells its listeners.
package sj.keyboard.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FuncLayout extends LinearLayout {
    public static final int DEF_KEY = Integer.MIN_VALUE;

    public interface OnFuncKeyBoardListener {
        void OnFuncPop(int height);

        void OnFuncClose();
    }

    public interface OnFuncChangeListener {
        void onFuncChange(int key);
    }

    private final SparseArray<View> funcViews = new SparseArray<>();
    private final List<OnFuncKeyBoardListener> listeners = new ArrayList<>();
    private OnFuncChangeListener changeListener;
    private int currentFuncKey = DEF_KEY;

    public FuncLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    public void addFuncView(int key, View view) {
        funcViews.put(key, view);
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addOnKeyBoardListener(OnFuncKeyBoardListener listener) {
        listeners.add(listener);
    }

    public void setOnFuncChangeListener(OnFuncChangeListener listener) {
        changeListener = listener;
    }

    public int getCurrentFuncKey() {
        return currentFuncKey;
    }

    public void setFuncHeight(int height) {
        getLayoutParams().height = height;
        requestLayout();
    }

    public void showFuncView(int key) {
        if (funcViews.get(key) == null) {
            return;
        }
        for (int i = 0; i < funcViews.size(); i++) {
            funcViews.valueAt(i).setVisibility(funcViews.keyAt(i) == key ? VISIBLE : GONE);
        }
        currentFuncKey = key;
        setVisibility(VISIBLE);
        if (changeListener != null) {
            changeListener.onFuncChange(key);
        }
        for (OnFuncKeyBoardListener l : listeners) {
            l.OnFuncPop(getLayoutParams().height);
        }
    }

    public void hideAllFuncView() {
        boolean wasShown = currentFuncKey != DEF_KEY;
        for (int i = 0; i < funcViews.size(); i++) {
            funcViews.valueAt(i).setVisibility(GONE);
        }
        currentFuncKey = DEF_KEY;
        setVisibility(GONE);
        if (wasShown) {
            if (changeListener != null) {
                changeListener.onFuncChange(DEF_KEY);
            }
            for (OnFuncKeyBoardListener l : listeners) {
                l.OnFuncClose();
            }
        }
    }
}
