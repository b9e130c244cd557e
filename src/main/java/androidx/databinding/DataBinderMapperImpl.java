/*
 * Turns a layout id and its inflated root view into the matching binding object for three bound
 * layouts; any other layout gets null. The array form accepts only a single root view and passes
 * it on to the single-view form.
 */
package androidx.databinding;

import android.view.View;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.databinding.ActivityEndUserLicenceBinding;
import com.quaritec.massagechair.databinding.ActivityWelcomeBinding;
import com.quaritec.massagechair.databinding.FragmentHomeBinding;

/**
 * The mapper DataBindingUtil loads by this name, as the data-binding compiler generates it: it
 * maps each bound layout to its binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Layout ids are compared one at a time. Each binding's constructor then finds its own
        // child views under the given root.
        if (layoutId == R.layout.activity_end_user_licence) {
            return new ActivityEndUserLicenceBinding(component, view);
        } else if (layoutId == R.layout.activity_welcome) {
            return new ActivityWelcomeBinding(component, view);
        } else if (layoutId == R.layout.fragment_home) {
            return new FragmentHomeBinding(component, view);
        }
        // Null tells the caller this layout has no binding here.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Any view count other than one, including an empty array, yields null. views[0] is read
        // only when the length is exactly one.
        return views.length == 1 ? getDataBinder(component, views[0], layoutId) : null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Every tag yields 0, so no layout is found by its tag.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // No variable ids are named, so every id maps to null.
        return null;
    }
}
