/*
 * Binds the dial pad layout to a DialPadFragment. `inject` looks up each required view in `source`
 * through the ButterKnife `Finder`. It stores five of them in the fragment's fields and attaches
 * click and long-click listeners that forward to the fragment's handlers. `reset` later clears
 * those five fields. `inject` must run before the fragment touches any bound field, and `reset`
 * undoes only the field assignments.
 */
package cz.ixnenia.android.hipmo.app.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.widget.CheckableImageView;

/**
 * The type parameter lets the same binder serve DialPadFragment and any subclass of it, because it
 * only touches members declared on DialPadFragment.
 */
public class DialPadFragment$$ViewInjector<T extends DialPadFragment> implements ButterKnife.Injector<T> {
  /**
   * `source` is the object the views are searched in, here the fragment's inflated layout. The
   * local `view` is reused for every lookup, so each listener must be attached before the next
   * `findRequiredView` reassigns it.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // `findRequiredView` fails with an exception when the id is absent, and the quoted description
    // names the missing binding in that message. So a layout without `errorTextView` stops
    // injection here.
    view = finder.findRequiredView(source, R.id.errorTextView, "field 'mErrorTextView'");
    // `castView` converts the found view to the field's declared type and reports the same
    // description if the view is of another type.
    target.mErrorTextView = finder.castView(view, R.id.errorTextView, "field 'mErrorTextView'");
    view = finder.findRequiredView(source, R.id.editTextNumber, "field 'mEditTextNumber'");
    target.mEditTextNumber = finder.castView(view, R.id.editTextNumber, "field 'mEditTextNumber'");
    // The delete button backs a field and two handlers, so its description lists all three for the
    // error message.
    view = finder.findRequiredView(source, R.id.delete, "field 'mDelete', method 'clickDelete', and method 'onLongClickDelete'");
    target.mDelete = finder.castView(view, R.id.delete, "field 'mDelete'");
    // ButterKnife's debouncing listener drops a click that arrives in quick succession after
    // another before calling `doClick`, so a fast double tap deletes one character.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.clickDelete();
        }
      });
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        // The value returned here tells Android whether the long press was consumed.
        // `onLongClickDelete` returns true, so clearing the whole number is not followed by a
        // plain click deleting a character.
        @Override public boolean onLongClick(View p0) {
          return target.onLongClickDelete();
        }
      });
    // The call button gets only a debounced click, so one quick double tap starts a single call
    // attempt.
    view = finder.findRequiredView(source, R.id.call, "field 'mCallButton' and method 'onCallClick'");
    target.mCallButton = finder.castView(view, R.id.call, "field 'mCallButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onCallClick();
        }
      });
    view = finder.findRequiredView(source, R.id.side_dial_overlay, "field 'mOverlay'");
    target.mOverlay = finder.castView(view, R.id.side_dial_overlay, "field 'mOverlay'");
    // Digit keys have no field, only a click handler.
    view = finder.findRequiredView(source, R.id.number_0, "method 'clickOnNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          // `castParam` converts the clicked view to the ImageButton that `clickOnNumber` expects,
          // failing with the named method and parameter position if it is another widget.
          target.clickOnNumber(finder.<ImageButton>castParam(p0, "doClick", 0, "clickOnNumber", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.number_1, "method 'clickOnNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.clickOnNumber(finder.<ImageButton>castParam(p0, "doClick", 0, "clickOnNumber", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.number_2, "method 'clickOnNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.clickOnNumber(finder.<ImageButton>castParam(p0, "doClick", 0, "clickOnNumber", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.number_3, "method 'clickOnNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.clickOnNumber(finder.<ImageButton>castParam(p0, "doClick", 0, "clickOnNumber", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.number_4, "method 'clickOnNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.clickOnNumber(finder.<ImageButton>castParam(p0, "doClick", 0, "clickOnNumber", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.number_5, "method 'clickOnNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.clickOnNumber(finder.<ImageButton>castParam(p0, "doClick", 0, "clickOnNumber", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.number_6, "method 'clickOnNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.clickOnNumber(finder.<ImageButton>castParam(p0, "doClick", 0, "clickOnNumber", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.number_7, "method 'clickOnNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.clickOnNumber(finder.<ImageButton>castParam(p0, "doClick", 0, "clickOnNumber", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.number_8, "method 'clickOnNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.clickOnNumber(finder.<ImageButton>castParam(p0, "doClick", 0, "clickOnNumber", 0));
        }
      });
    view = finder.findRequiredView(source, R.id.number_9, "method 'clickOnNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.clickOnNumber(finder.<ImageButton>castParam(p0, "doClick", 0, "clickOnNumber", 0));
        }
      });
    // The star key is the eleventh button bound to `clickOnNumber`. All eleven keys share one
    // handler, which tells them apart only through the button it receives.
    view = finder.findRequiredView(source, R.id.number_star, "method 'clickOnNumber'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.clickOnNumber(finder.<ImageButton>castParam(p0, "doClick", 0, "clickOnNumber", 0));
        }
      });
  }

  /**
   * Only the five fields are nulled. The listeners stay on the views and go away with the layout
   * they belong to.
   */
  @Override public void reset(T target) {
    target.mErrorTextView = null;
    target.mEditTextNumber = null;
    target.mDelete = null;
    target.mCallButton = null;
    target.mOverlay = null;
  }
}
