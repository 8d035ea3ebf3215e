/*
 * Abstract data binding class for the setting_fragment layout. It exposes two EditText fields, an
 * image, a save button and a plain View, plus two bindable variables: a SettingViewModel and a
 * SettingFragment handler. The static inflate and bind factories all go through
 * DataBindingUtil.inflate or ViewDataBinding.bind with R.layout.setting_fragment.
 * DataBinderMapperImpl returns SettingFragmentBindingImpl when the root tag is
 * layout/setting_fragment_0.
 */
package myco.jp.smilecall.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import myco.jp.smilecall.ui.setting.SettingFragment;
import myco.jp.smilecall.ui.setting.SettingViewModel;

public abstract class SettingFragmentBinding extends ViewDataBinding {
  @NonNull
  public final EditText id;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final EditText pass;

  @NonNull
  public final Button save;

  @NonNull
  public final View view;

  /**
   * Bound as BR.vm (2) and set only through the subclass's setVm.
   */
  @Bindable
  protected SettingViewModel mVm;

  /**
   * Bound as BR.handler (1), the same ID MainFragmentBinding uses for its handler.
   */
  @Bindable
  protected SettingFragment mHandler;

  /**
   * The subclass passes in the child views already cast; this constructor only stores them.
   */
  protected SettingFragmentBinding(DataBindingComponent bindingComponent, View root,
      int localFieldCount, EditText id, ImageView imageView, EditText pass, Button save, View view) {
    super(bindingComponent, root, localFieldCount);
    this.id = id;
    this.imageView = imageView;
    this.pass = pass;
    this.save = save;
    this.view = view;
  }

  public abstract void setVm(@Nullable SettingViewModel vm);

  @Nullable
  public SettingViewModel getVm() {
    return mVm;
  }

  public abstract void setHandler(@Nullable SettingFragment handler);

  @Nullable
  public SettingFragment getHandler() {
    return mHandler;
  }

  @NonNull
  public static SettingFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The overloads without a component use DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SettingFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable DataBindingComponent bindingComponent) {
    return DataBindingUtil.<SettingFragmentBinding>inflate(inflater, myco.jp.smilecall.R.layout.setting_fragment, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static SettingFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SettingFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent bindingComponent) {
    // Inflates with no parent and without attaching the result.
    return DataBindingUtil.<SettingFragmentBinding>inflate(inflater, myco.jp.smilecall.R.layout.setting_fragment, null, false, bindingComponent);
  }

  public static SettingFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static SettingFragmentBinding bind(@NonNull View view,
      @Nullable DataBindingComponent bindingComponent) {
    // In DataBinderMapperImpl, a view with no tag throws RuntimeException, and a tag other than
    // layout/setting_fragment_0 throws IllegalArgumentException.
    return (SettingFragmentBinding)bind(bindingComponent, view, myco.jp.smilecall.R.layout.setting_fragment);
  }
}
