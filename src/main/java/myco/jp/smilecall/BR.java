/*
 * Integer IDs for bindable variables, which DataBinderMapperImpl maps back to their names.
 */
package myco.jp.smilecall;

public class BR {
  public static final int _all = 0;

  public static final int handler = 1;

  public static final int vm = 2;
}
