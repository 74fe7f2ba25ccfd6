/* Stand-in for the data-binding runtime's DataBindingComponent (shrunk name f). */
package android.databinding;

public interface f {
}
