/*
 * Binds a ViewButtonHolder's widgets to the views in its row layout. inject first lets the
 * ViewItemHolder binder fill the inherited fields. It then points the holder's own same-named
 * fields at the same text, circle-image and edit views, and adds the reload image. reset clears
 * both sets of fields in the same way.
 */
package cz.ixnenia.android.hipmo.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import cz.ixnenia.android.hipmo.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class DevicesAdapter$ViewButtonHolder$$ViewInjector<T extends DevicesAdapter.ViewButtonHolder>
        extends DevicesAdapter$ViewItemHolder$$ViewInjector<T>  {

    @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
        super.inject(finder, target, source);

        View view;
        // findRequiredView fails with an error that names the field when the id is absent, so the
        // row layout must contain every id bound here, including reloadImage.
        view = (View) finder.findRequiredView(source, R.id.textView1, "field 'mTextLineOne'");
        target.mTextLineOne = finder.castView(view, R.id.textView1, "field 'mTextLineOne'");
        view = (View) finder.findRequiredView(source, R.id.textView2, "field 'mTextLineTwo'");
        target.mTextLineTwo = finder.castView(view, R.id.textView2, "field 'mTextLineTwo'");
        view = (View) finder.findRequiredView(source, R.id.circleImageView, "field 'mImage'");
        target.mImage = finder.castView(view, R.id.circleImageView, "field 'mImage'");
        view = (View) finder.findRequiredView(source, R.id.editImage, "field 'mEditIcon'");
        target.mEditIcon = finder.castView(view, R.id.editImage, "field 'mEditIcon'");
        view = (View) finder.findRequiredView(source, R.id.reloadImage, "field 'mReloadIcon'");
        target.mReloadIcon = finder.castView(view, R.id.reloadImage, "field 'mReloadIcon'");
    }

    @Override public void reset(T target) {
        super.reset(target);

        target.mTextLineOne = null;
        target.mTextLineTwo = null;
        target.mImage = null;
        target.mEditIcon = null;
        target.mReloadIcon = null;
    }
}
