package com.sylevia.firstbase.inbox;

import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A link inside a TextView's text that runs a ClickSpan.OnClickListener when tapped.
 */
public class ClickSpan extends ClickableSpan {

  public interface OnClickListener {
    void onClick();
  }

  private OnClickListener mListener;

  public ClickSpan(OnClickListener listener) {
    mListener = listener;
  }

  @Override
  public void onClick(View widget) {
    if (mListener != null) {
      mListener.onClick();
    }
  }

  /**
   * Turns the first occurrence of clickableText in the view's text into a link to listener. Links
   * made by earlier calls on the same view are kept. Does nothing when the text is not there.
   */
  public static void clickify(TextView view, String clickableText, ClickSpan.OnClickListener listener) {
    CharSequence text = view.getText();
    int start = text.toString().indexOf(clickableText);
    if (start == -1) {
      return;
    }
    int end = start + clickableText.length();

    Spannable s = Spannable.Factory.getInstance().newSpannable(text);
    s.setSpan(new ClickSpan(listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    view.setText(s);

    MovementMethod m = view.getMovementMethod();
    if (!(m instanceof LinkMovementMethod)) {
      view.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

}
