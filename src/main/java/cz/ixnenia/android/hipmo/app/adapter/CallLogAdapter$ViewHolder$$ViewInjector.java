/*
 * Binds the six view fields of a CallLogAdapter.ViewHolder to views in its row and clears them
 * again. inject runs once per holder and fills each field in two steps: look the view up by its
 * resource id, then cast it to the field's type. reset sets the same six fields back to null so
 * the holder no longer refers to the row's views.
 */
package cz.ixnenia.android.hipmo.app.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class CallLogAdapter$ViewHolder$$ViewInjector<T extends CallLogAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails if the id is missing from source, and castView fails if the view is of
   * the wrong type; the quoted field name is used to describe which binding failed.
   */
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textView1, "field 'mTextLineOne'");
    target.mTextLineOne = (TextView) finder.castView(view, R.id.textView1, "field 'mTextLineOne'");
    view = finder.findRequiredView(source, R.id.textView2, "field 'mTextLineTwo'");
    target.mTextLineTwo = (TextView) finder.castView(view, R.id.textView2, "field 'mTextLineTwo'");
    view = finder.findRequiredView(source, R.id.circleImageView, "field 'mCircleImageView'");
    target.mCircleImageView = (CircleImageView) finder.castView(view, R.id.circleImageView, "field 'mCircleImageView'");
    view = finder.findRequiredView(source, R.id.editImage, "field 'mEditImage'");
    target.mEditImage = (ImageView) finder.castView(view, R.id.editImage, "field 'mEditImage'");
    view = finder.findRequiredView(source, R.id.playCallRecord, "field 'mPlayRecordButton'");
    target.mPlayRecordButton = (ImageButton) finder.castView(view, R.id.playCallRecord, "field 'mPlayRecordButton'");
    view = finder.findRequiredView(source, R.id.callFromCallRecord, "field 'mCallFromCallRecordButton'");
    target.mCallFromCallRecordButton = (ImageButton) finder.castView(view, R.id.callFromCallRecord, "field 'mCallFromCallRecordButton'");
  }

  /**
   * Nulls exactly the fields that inject filled, in the same order.
   */
  @Override public void reset(T target) {
    target.mTextLineOne = null;
    target.mTextLineTwo = null;
    target.mCircleImageView = null;
    target.mEditImage = null;
    target.mPlayRecordButton = null;
    target.mCallFromCallRecordButton = null;
  }
}
