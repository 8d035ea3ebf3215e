/*
 * Concrete binding for main_fragment that wires the help and logout buttons to the MainFragment
 * handler's onClickHelp and onClickLogout. The constructor maps the inflated views into a
 * five-slot array and marks everything dirty. setHandler sets a dirty bit and requests a rebind.
 * executeBindings later reads and clears the bits under the object lock and installs or removes
 * the click listeners, using two reusable listener objects that hold the current handler.
 */
package myco.jp.smilecall.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;

import myco.jp.smilecall.BR;
import myco.jp.smilecall.ui.main.MainFragment;

public class MainFragmentBindingImpl extends MainFragmentBinding  {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // imageView2 and list_service go to slots 3 and 4; slot 0 is the root, and slots 1 and 2 are
    // the help and logout buttons read in the constructor below.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(myco.jp.smilecall.R.id.imageView2, 3);
    sViewsWithIds.put(myco.jp.smilecall.R.id.list_service, 4);
  }
  // views
  @NonNull
  private final android.support.constraint.ConstraintLayout mboundView0;
  // variables
  private MainFragmentBindingImpl.OnClickListenerImpl mHandlerOnClickLogoutAndroidViewViewOnClickListener;
  private MainFragmentBindingImpl.OnClickListenerImpl1 mHandlerOnClickHelpAndroidViewViewOnClickListener;

  public MainFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The array size of 5 is the highest slot index, 4, plus one.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private MainFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // With 0 observable fields, onFieldChange never has a change to report.
    super(bindingComponent, root, 0
        , (android.widget.Button) bindings[1]
        , (android.widget.ImageView) bindings[3]
        , (android.support.v7.widget.RecyclerView) bindings[4]
        , (android.widget.Button) bindings[2]
        );
    // The mapping tags are cleared on the buttons and the root, and setRootTag then stores this
    // binding on the root.
    this.help.setTag(null);
    this.logout.setTag(null);
    this.mboundView0 = (android.support.constraint.ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Forces the first executeBindings to run, so listeners are set (to null) even if no handler
    // is ever supplied.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // This assigns rather than ORs; 0x2 on its own still falls inside the 0x3 mask that
        // executeBindings checks.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only BR.handler (1) is accepted; BR.vm and BR._all return false.
    if (BR.handler == variableId) {
      setHandler((MainFragment) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setHandler(@Nullable MainFragment Handler) {
    this.mHandler = Handler;
    synchronized(this) {
      // Bit 0x1 marks the handler as changed, and requestRebind schedules executeBindings.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.handler);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Taking and clearing the flags under the lock means a setHandler during the rebind sets a
      // fresh bit for the next pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // localize variables for thread safety
    java.lang.Object handlerOnClickHelp3AndroidViewViewOnClickListener = null;
    java.lang.Object handlerOnClickLogout4AndroidViewViewOnClickListener = null;
    myco.jp.smilecall.ui.main.MainFragment handler = mHandler;
    MainFragmentBindingImpl.OnClickListenerImpl handlerOnClickLogoutAndroidViewViewOnClickListener = null;
    MainFragmentBindingImpl.OnClickListenerImpl1 handlerOnClickHelpAndroidViewViewOnClickListener = null;

    if ((dirtyFlags & 0x3L) != 0) {



        // Each listener instance is created once and reused, with setValue swapping in the current
        // handler; a second setHandler call, for example, points the same two objects at the new
        // fragment.
        if (handler != null) {
            // read handler::onClickLogout
            handlerOnClickLogoutAndroidViewViewOnClickListener = (((mHandlerOnClickLogoutAndroidViewViewOnClickListener == null) ? (mHandlerOnClickLogoutAndroidViewViewOnClickListener = new MainFragmentBindingImpl.OnClickListenerImpl()) : mHandlerOnClickLogoutAndroidViewViewOnClickListener).setValue(handler));
            // read handler::onClickHelp
            handlerOnClickHelpAndroidViewViewOnClickListener = (((mHandlerOnClickHelpAndroidViewViewOnClickListener == null) ? (mHandlerOnClickHelpAndroidViewViewOnClickListener = new MainFragmentBindingImpl.OnClickListenerImpl1()) : mHandlerOnClickHelpAndroidViewViewOnClickListener).setValue(handler));
        }
        if((dirtyFlags & 0x3L) != 0) {
            // A null handler leaves both listeners null, which removes click handling from the
            // buttons.
            if(handler == null) {
                    handlerOnClickHelp3AndroidViewViewOnClickListener = null;
                    handlerOnClickLogout4AndroidViewViewOnClickListener = null;
            }
            else {
                    handlerOnClickHelp3AndroidViewViewOnClickListener = handlerOnClickHelpAndroidViewViewOnClickListener;
                    handlerOnClickLogout4AndroidViewViewOnClickListener = handlerOnClickLogoutAndroidViewViewOnClickListener;
            }
        }
    }
    if ((dirtyFlags & 0x3L) != 0) {

        // Runs for any dirty bit: flags are 0x2 after construction and include 0x1 after
        // setHandler.
        this.help.setOnClickListener(((View.OnClickListener)handlerOnClickHelp3AndroidViewViewOnClickListener));
        this.logout.setOnClickListener(((View.OnClickListener)handlerOnClickLogout4AndroidViewViewOnClickListener));
    }
  }

    // callback impls
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private myco.jp.smilecall.ui.main.MainFragment value;
        public OnClickListenerImpl1 setValue(myco.jp.smilecall.ui.main.MainFragment value) {
            this.value = value;
            // Returning null for a null value is what lets executeBindings pass null to
            // setOnClickListener.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // value is whatever setValue last stored, and this object is installed only while that
            // value is non-null.
            this.value.onClickHelp(arg0); 
        }
    }
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private myco.jp.smilecall.ui.main.MainFragment value;
        public OnClickListenerImpl setValue(myco.jp.smilecall.ui.main.MainFragment value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClickLogout(arg0); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): handler
        flag 1 (0x2L): null
    flag mapping end*/
}
