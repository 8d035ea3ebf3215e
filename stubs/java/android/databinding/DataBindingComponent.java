package android.databinding;

/**
 * Stand-in for the interface that the data-binding compiler generates. No binding adapter of this
 * project needs an instance, so it has no members.
 */
public interface DataBindingComponent {
}
