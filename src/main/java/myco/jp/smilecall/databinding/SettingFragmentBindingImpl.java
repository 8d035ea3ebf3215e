/*
 * Binds the settings screen layout to a SettingViewModel and a SettingFragment. The id and pass
 * EditTexts show vm.id and vm.pass and write edits back into those fields, and the save button
 * calls the fragment's onLogin. Setters and invalidateAll record which inputs changed as bits in
 * mDirtyFlags and request a rebind. executeBindings later takes and clears those bits under the
 * lock and updates only the views that depend on them. The model fields are plain and not
 * observed, so code that changes vm.id or vm.pass must call setVm or invalidateAll for the screen
 * to show the change.
 */
package myco.jp.smilecall.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import myco.jp.smilecall.R;

public class SettingFragmentBindingImpl extends SettingFragmentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids without binding expressions to fixed slots in the bindings array:
        // imageView goes to slot 4 and view to slot 5.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.imageView, 4);
        sViewsWithIds.put(R.id.view, 5);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // variables
    private OnClickListenerImpl mHandlerOnLoginAndroidViewViewOnClickListener;
    /**
     * Fires on each text change in the id EditText and copies the current text into the model,
     * which gives the field two-way binding.
     */
    private android.databinding.InverseBindingListener idandroidTextAttrChanged = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the edited text back to viewModel.id
            java.lang.String callbackArg_0 = android.databinding.adapters.TextViewBindingAdapter.getTextString(id);
            // localize variables for thread safety
            // viewModel
            myco.jp.smilecall.ui.setting.SettingViewModel viewModel = mVm;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;


            // Text typed while no model is set is dropped, not stored.
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModel.id = ((java.lang.String) (callbackArg_0));
            }
        }
    };
    /**
     * Same write-back as the id listener, for the pass EditText and vm.pass.
     */
    private android.databinding.InverseBindingListener passandroidTextAttrChanged = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the edited text back to viewModel.pass
            java.lang.String callbackArg_0 = android.databinding.adapters.TextViewBindingAdapter.getTextString(pass);
            // localize variables for thread safety
            // viewModel
            myco.jp.smilecall.ui.setting.SettingViewModel viewModel = mVm;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;


            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModel.pass = ((java.lang.String) (callbackArg_0));
            }
        }
    };

    public SettingFragmentBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a six-slot array: slot 0 is the root LinearLayout, slots 1 to 3 are
        // the id, pass and save views found through their tags, and slots 4 and 5 come from
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private SettingFragmentBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.EditText) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.EditText) bindings[2]
            , (android.widget.Button) bindings[3]
            , (android.view.View) bindings[5]
            );
        // The tags were only needed to locate the views during mapping, so they are cleared here.
        this.id.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.pass.setTag(null);
        this.save.setTag(null);
        setRootTag(root);
        // Runs last so the first rebind sees every view field already assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, replacing the all-ones start value. Bit 0x4 falls
                // inside both the 0x5 and 0x6 masks, so a full invalidation refreshes text and
                // click listener and also attaches the text watchers.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a rebind is still due.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 2 routes to the model and id 1 to the handler; any other id returns false
        // and changes nothing.
        if (2 == variableId) {
            setVm((myco.jp.smilecall.ui.setting.SettingViewModel) variable);
        }
        else if (1 == variableId) {
            setHandler((myco.jp.smilecall.ui.setting.SettingFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setVm(@Nullable myco.jp.smilecall.ui.setting.SettingViewModel Vm) {
        // The field is stored before its dirty bit is set, so the rebind that requestRebind
        // schedules reads the new value.
        this.mVm = Vm;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setHandler(@Nullable myco.jp.smilecall.ui.setting.SettingFragment Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no field change ever triggers a rebind on its
        // own.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under the lock means a setter called during binding adds fresh
            // bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String vmId = null;
        myco.jp.smilecall.ui.setting.SettingViewModel vm = mVm;
        myco.jp.smilecall.ui.setting.SettingFragment handler = mHandler;
        java.lang.String vmPass = null;
        android.view.View.OnClickListener handlerOnLoginAndroidViewViewOnClickListener = null;

        // Mask 0x5 covers a model change or a full invalidation.
        if ((dirtyFlags & 0x5L) != 0) {



                // With no model, vmId and vmPass stay null and null is passed to setText.
                if (vm != null) {
                    // read vm.id
                    vmId = vm.id;
                    // read vm.pass
                    vmPass = vm.pass;
                }
        }
        // Mask 0x6 covers a handler change or a full invalidation.
        if ((dirtyFlags & 0x6L) != 0) {

                if (handler != null) {
                    // read handler::onLogin
                    handlerOnLoginAndroidViewViewOnClickListener = (((mHandlerOnLoginAndroidViewViewOnClickListener == null) ? (mHandlerOnLoginAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mHandlerOnLoginAndroidViewViewOnClickListener).setValue(handler));
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.id, vmId);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.pass, vmPass);
        }
        // Only a full invalidation attaches the watchers, so they are added once. For example, a
        // later setVm sets 0x1: 0x1 & 0x5 is nonzero, so the text is refreshed; 0x1 & 0x4 is zero,
        // so the watchers are skipped; 0x1 & 0x6 is zero, so the click listener is kept.
        if ((dirtyFlags & 0x4L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.id, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, idandroidTextAttrChanged);
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.pass, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, passandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // When the handler is null this installs null, which removes the click action from
            // save.
            this.save.setOnClickListener(handlerOnLoginAndroidViewViewOnClickListener);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private myco.jp.smilecall.ui.setting.SettingFragment value;
        /**
         * Returning null for a null fragment lets the caller install no listener rather than one
         * that would call onLogin on null.
         */
        public OnClickListenerImpl setValue(myco.jp.smilecall.ui.setting.SettingFragment value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // Reached only through an instance installed after setValue received a non-null
            // fragment.
            this.value.onLogin(view); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vm
        flag 1 (0x2L): handler
        flag 2 (0x4L): null
    flag mapping end*/
}
