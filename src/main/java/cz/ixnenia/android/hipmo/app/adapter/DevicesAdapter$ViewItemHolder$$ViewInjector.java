/*
 * Binds a ViewItemHolder's two text views, its flip-capable circle image and its edit image to the
 * views with matching ids in a device row, and reset sets them back to null. The button-row binder
 * calls into this one before it binds its own fields.
 */
package cz.ixnenia.android.hipmo.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;
import cz.ixnenia.android.hipmo.app.widget.FlipCircleImageView;

public class DevicesAdapter$ViewItemHolder$$ViewInjector<T extends DevicesAdapter.ViewItemHolder>
        implements ButterKnife.Injector<T>  {

    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.textView1, "field 'mTextLineOne'");
        target.mTextLineOne = finder.castView(view, R.id.textView1, "field 'mTextLineOne'");
        view = (View) finder.findRequiredView(source, R.id.textView2, "field 'mTextLineTwo'");
        target.mTextLineTwo = finder.castView(view, R.id.textView2, "field 'mTextLineTwo'");
        view = (View) finder.findRequiredView(source, R.id.circleImageView, "field 'mCircleImageView'");
        // castView converts the found view to the field's declared type, here FlipCircleImageView,
        // so the circleImageView id must refer to a view of that type.
        target.mCircleImageView =  finder.castView(view, R.id.circleImageView, "field 'mCircleImageView'");
        view = (View) finder.findRequiredView(source, R.id.editImage, "field 'mEditImage'");
        target.mEditImage = finder.castView(view, R.id.editImage, "field 'mEditImage'");
    }

    @Override public void reset(T target) {
        target.mTextLineOne = null;
        target.mTextLineTwo = null;
        target.mCircleImageView = null;
        target.mEditImage = null;
    }
}
