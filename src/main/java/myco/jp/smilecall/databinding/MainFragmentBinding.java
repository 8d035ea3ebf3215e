/*
 * Abstract data binding class for the main_fragment layout: it exposes the layout's four child
 * views and a bindable MainFragment handler, and offers static inflate and bind factories. Every
 * factory ends in DataBindingUtil.inflate or ViewDataBinding.bind with R.layout.main_fragment.
 * DataBinderMapperImpl then chooses MainFragmentBindingImpl from the root tag.
 */
package myco.jp.smilecall.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import myco.jp.smilecall.ui.main.MainFragment;

public abstract class MainFragmentBinding extends ViewDataBinding {
  @NonNull
  public final Button help;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final RecyclerView listService;

  @NonNull
  public final Button logout;

  /**
   * Written only by the subclass's setHandler; getHandler returns it unchanged, and it is null
   * until then.
   */
  @Bindable
  protected MainFragment mHandler;

  /**
   * localFieldCount is the number of observable fields the subclass tracks;
   * MainFragmentBindingImpl passes 0.
   */
  protected MainFragmentBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
      Button help, ImageView imageView2, RecyclerView listService, Button logout) {
    super(bindingComponent, root, localFieldCount);
    this.help = help;
    this.imageView2 = imageView2;
    this.listService = listService;
    this.logout = logout;
  }

  public abstract void setHandler(@Nullable MainFragment handler);

  @Nullable
  public MainFragment getHandler() {
    return mHandler;
  }

  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The overloads without a component pass DataBindingUtil's default one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable DataBindingComponent bindingComponent) {
    return DataBindingUtil.<MainFragmentBinding>inflate(inflater, myco.jp.smilecall.R.layout.main_fragment, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static MainFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent bindingComponent) {
    // Inflates with no parent and without attaching the result.
    return DataBindingUtil.<MainFragmentBinding>inflate(inflater, myco.jp.smilecall.R.layout.main_fragment, null, false, bindingComponent);
  }

  public static MainFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static MainFragmentBinding bind(@NonNull View view,
      @Nullable DataBindingComponent bindingComponent) {
    // In DataBinderMapperImpl, a view with no tag throws RuntimeException, and a tag other than
    // layout/main_fragment_0 throws IllegalArgumentException.
    return (MainFragmentBinding)bind(bindingComponent, view, myco.jp.smilecall.R.layout.main_fragment);
  }
}
