/*
 * Shows a numeric string by counting up to it from zero with a ValueAnimator, in either integer
 * mode or two-decimal mode. setContent decides whether a new value animates, and animateNumber
 * picks the mode. Each animate method first cancels the previous animator held in numberAnimator,
 * so only one animation writes the text at a time. Values below a minimum threshold, and strings
 * that fail to parse, are set as plain text. Decimal frames are interpolated as BigDecimal, then
 * formatted with two decimals and optional comma grouping.
 */
package com.altavel.dating.bbw.wink.presentation.view;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.altavel.dating.bbw.wink.StyleAttrs;
import com.altavel.dating.bbw.wink.tool.AppHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 展示数字动态效果增加动感的TextView
 */
public class NumberRunningTextView extends AppCompatTextView {
    /**
     * US symbols keep the decimal separator a '.', which the comma-grouping in
     * addThousandsSeparators relies on.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));//格式化小数,不足的补0
    private ValueAnimator numberAnimator;
    /*
     * int=1 float=0
     */
    private int mode;//模式
    private String content;
    private boolean animateOnChange;//数字变化之后是否动画展示，当内容一样时不动画
    private boolean useThousandsSeparator;//是否使用千分符
    private float minAnimateFloat;//可以开始动画的Float
    private int minAnimateInt;//可以开始动画的int
    /**
     * Animation length in milliseconds; the default is 1000.
     */
    private int duration;


    public NumberRunningTextView(Context context) {
        this(context, null);
    }

    public NumberRunningTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public NumberRunningTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by their index within the StyleAttrs.NumberRunningTextView array.
        // The second argument of each call is the default used when the attribute is not set.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.NumberRunningTextView);
        duration = a.getInt(0, 1000);
        mode = a.getInt(5, 0);
        useThousandsSeparator = a.getBoolean(6, true);
        animateOnChange = a.getBoolean(4, true);
        minAnimateInt = a.getInt(3, 3);
        minAnimateFloat = a.getFloat(2, 0.1f);
        a.recycle();
    }

    /**
     * 添加千分符
     */
    private String addThousandsSeparators(String content) {
        // Groups are cut from the reversed string, so the first 3-character group is the two
        // decimals plus the point. For example, "1234567.00" reversed is "00.7654321", which is
        // grouped to "00.,765,432,1".
        String reverse = new StringBuilder(content).reverse().toString();
        if (reverse.equals("0")) {
            return reverse;
        }
        String thousands = "";
        int count = 3;
        for (int i = 0; i < reverse.length(); i++) {
            // When fewer than 3 characters remain, they end the string with no comma. An exact fit
            // leaves a trailing comma instead, which is trimmed below.
            if (i * count + count > reverse.length()) {//大于之后位移动
                thousands += reverse.substring(i * count, reverse.length());
                break;
            }
            thousands += reverse.substring(i * count, i * count + count) + ",";
        }
        if (thousands.endsWith(",")) {
            thousands = thousands.substring(0, thousands.length() - 1);
        }
        String thousandsReverse = new StringBuilder(thousands).reverse().toString();
        // Reversing gives "1,234,567,.00". The last comma is the one placed just before the
        // decimal point, so removing it yields "1,234,567.00". This relies on the "0.00" shape
        // produced by decimalFormat.
        return thousandsReverse.substring(0, thousandsReverse.lastIndexOf(",")) + thousandsReverse.substring(thousandsReverse.lastIndexOf(",") + 1, thousandsReverse.length());
    }

    /**
     * 动画展示
     */
    private void animateNumber(String content) {
        // Any mode other than 0 or 1 leaves the text unchanged.
        if (mode == 0) {
            animateDecimal(content);
        } else if (mode == 1) {
            animateInteger(content);
        }
    }

    /**
     * 展示整型
     */
    public void animateInteger(String content) {
        if (numberAnimator != null) {
            numberAnimator.cancel();
        }
        // Commas and minus signs are stripped before parsing, so the count runs up to the
        // magnitude. For example, "-1,200" animates to 1200.
        String text = content.replace(",", "").replace("-", "");
        try {
            final int integer = Integer.parseInt(text);
            // Below minAnimateInt (default 3), the original string is shown at once, with its
            // commas and sign.
            if (integer < minAnimateInt) {
                setText(content);
                return;
            }
            ValueAnimator animator = new ValueAnimator();
            animator = animator.ofInt(0, integer);
            numberAnimator = animator;
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    // Every frame, including the last, is plain digits with no separators.
                    setText(String.valueOf(value));
                }
            });
            animator.start();

        } catch (NumberFormatException e) {
            e.printStackTrace();
            setText(content);
        }

    }

    /**
     * 展示浮点型
     */
    public void animateDecimal(String content) {
        if (numberAnimator != null) {
            numberAnimator.cancel();
        }
        String text = content.replace(",", "").replace("-", "");
        try {
            final BigDecimal decimal = new BigDecimal(text);
            // The threshold check compares the float value against minAnimateFloat, whose default
            // is 0.1.
            if (decimal.floatValue() < minAnimateFloat) {
                setText(content);
                return;
            }
            // BigDecimalEvaluator interpolates between BigDecimal 0 and the target on each frame.
            ValueAnimator anim = ValueAnimator.ofObject(new BigDecimalEvaluator(),
                    new BigDecimal(0), decimal);
            numberAnimator = anim;
            anim.setDuration(duration);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    BigDecimal value = (BigDecimal) animation.getAnimatedValue();
                    // Each frame is converted through a double and formatted to two decimals, so
                    // 6.2 shows as "6.20".
                    String format = decimalFormat.format(Double.parseDouble(value.toString()));
                    if (useThousandsSeparator) {
                        String s = addThousandsSeparators(format);
                        setText(s);
                    } else {
                        setText(format);
                    }


                }
            });
            anim.start();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            setText(content);
        }
    }

    /**
     * 与当前数据对比是否有更新
     */
    public void setContent(String content) {
        if (animateOnChange) {
            // The first value, when the stored content is empty, always animates. After that, an
            // identical string is ignored.
            if (AppHelper.isEmptyValue(this.content)) {
                this.content = content;
                animateNumber(content);
                return;
            }
            if (this.content.equals(content)) return;
            this.content = content;
        }
        // With animateOnChange off, every call animates and the stored content is never updated.
        animateNumber(content);

    }


    /**
     * 估值器计算差值
     */
    class BigDecimalEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            BigDecimal startBigDecimal = (BigDecimal) startValue;
            BigDecimal endBigDecimal = (BigDecimal) endValue;
            BigDecimal subtract = endBigDecimal.subtract(startBigDecimal);
            // The float fraction passes through its decimal string, so the BigDecimal holds the
            // printed value of the float.
            BigDecimal multiply = subtract.multiply(new BigDecimal("" + fraction));
            BigDecimal add = multiply.add(startBigDecimal);
            return add;
        }
    }
}
